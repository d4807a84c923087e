/*
 * Shows a CTD test selection result as a test plan window, with an extra button that explains
 * which original tests were removed. The constructor gives the superclass a CtdSolutionWrapper
 * built from the selection's solution and input processor. It then builds an
 * EnhanceSelectCtdSolutionWrapper, which both the export holder and the explain action read.
 * getSummaryPanel renders, for each path, the selected count against the given plan size and the
 * preserved coverage, and adds a holes button when coverage is below 100.
 * initTestPlanExporterAndHolder and getReportInput are overrides called through TestPlanGUI.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.TestPlanExporter;
import com.ibm.focus.gui.export.ExporterHolder;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.LicenseConfirmer;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.reports.CTDTestSelection;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.reports.CtdSolutionWrapper;
import com.ibm.focus.reports.EnhanceSelectCtdSolutionWrapper;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.usage.UsageReportSender;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Displays a {@link CTDTestSelection}
 */
public class CTDTestSelectionGUI extends TestPlanGUI {

	private CTDTestSelection compData;
	/**
	 * Set by initEnhanceSelectInfo; if that fails, the error is shown and the field stays null.
	 */
	private EnhanceSelectCtdSolutionWrapper enSelectSolutionForExport;
	private JButton explainButton;

	
	/**
	 * Reads enSelectSolutionForExport only when export data is requested, so the holder can exist
	 * before initEnhanceSelectInfo has run.
	 */
	public class TestSelectionExporterHolder implements ExporterHolder {
		
		@Override
		public TestPlanExporter.TestPlanExporterData getExportData() {
			return enSelectSolutionForExport.getExportData();
		}
	}
	
	/**
	 * @param compData the test selection to display
	 */
	CTDTestSelectionGUI(CTDTestSelection compData, final CartesianProductModel model) {
		// The superclass displays the wrapped selection solution; the same input processor is
		// passed both inside the wrapper and separately.
		super(new CtdSolutionWrapper(compData.solution, null, /* alwaysTakeUniqueGoodFromGoodProductCoverageReport */ false, compData.inputProcessor), 
				compData.inputProcessor,
				model, "Displaying Selected Tests", PATH_TYPE.BOTH, 
				/* displayOnlyReducedTestPlanToUser */ true, true, /* insertHtmlInDescription */ null, null, /* suppressPathTypeSelectionButtons */ false);
		this.compData = compData;
				
		// initialize enhance select info according to overridden methods
		initEnhanceSelectInfo();
		
		// prepare additional help menu option
		final JMenu helpMenu = new JMenu("Help");
		// This window gets its own menu bar with a coverage calculation help entry.
		final JMenuItem helpItem1 = new JMenuItem ("Total Coverage");
		helpItem1 .addActionListener(new HelpItem("totalCoverageCalculation", this));
		helpMenu.add(helpItem1 );
		final JMenuBar menuBar = new JMenuBar();
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);
		
		explainButton = new JButton("Explain removed tests");
		explainButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				UsageReportSender.sendReport("Explain Removed Tests", model);
				// An IllegalArgumentException from building the explanation is shown as an error
				// dialog instead of propagating on the event thread.
				try {
					explainRedundantTestsGUI();
				} catch (IllegalArgumentException ex) {
					GeneralExceptionHandler.showErrorMessageDialog(CTDTestSelectionGUI.this, ex.getMessage());
				}
			}
		});
		explainButton.setEnabled(true); // TODO: enable only when needed
		explainButton.setToolTipText("press this to see how this test covered the original set");
		buttonsPanel.add(explainButton);
		// Packs again after the explain button is added, so the window fits the extra button.
		pack();
	}

	@Override
	protected void initTestPlanExporterAndHolder() {
		// Uses the selection-specific exporter, built from the model.
		testPlanExporter = new CTDTestSelection.TestSelectionExporter(model);
		testPlanExporterHolder = new TestSelectionExporterHolder();
	}
	
	/**
	 * Each failure type is reported in a dialog and not rethrown, so the window still opens
	 * without export or explain data.
	 */
	private void initEnhanceSelectInfo() {
		try {
			enSelectSolutionForExport = new EnhanceSelectCtdSolutionWrapper(compData, /* withProgressBar */ false);
		} catch (IOException ex) {
			GeneralExceptionHandler.showErrorMessageDialog(this, ex.getMessage());
		} catch (ErrorMessageException ex) {
			ex.showMessageDialog(this);
		} catch (DifferentAttributesEncounteredException ex) {
			GeneralExceptionHandler.showErrorMessageDialog(this, ex.getMessage());
		}
		
	}
	
	
	private void explainRedundantTestsGUI() {
		// A declined license confirmation returns without opening the explanation window.
		if (LicenseConfirmer.getConfirmation(this) != JOptionPane.OK_OPTION)
			return;
		// The explanation window receives separate removal reports for good path and bad path
		// tests.
		new ExplainRemovedTestsGUI(model, enSelectSolutionForExport.getGoodPathExplainRemovedReport(), enSelectSolutionForExport.getBadPathExplainRemovedReport());
	}
	
	@Override
	JPanel getSummaryPanel(boolean goodPath, boolean hasRestrictions) {
		// The cast holds for test selection solutions; the totals come from the original plan, and
		// the sizes come from the selected lists.
		final CTDTestSelection.CtdTestSelectionSolution solution = (CTDTestSelection.CtdTestSelectionSolution)theData.getSolution();
		final long givenTestPlanSize = goodPath ? solution.totalGoodPathTests : solution.totalBadPathTests; 
		final int solutionSize = goodPath ? theData.getSolution().goodPathSolution.size() : theData.getSolution().badPathSolution.size();
		final double coverage = goodPath ? solution.goodPathCoverage : solution.badPathCoverage;
		JPanel summary = new JPanel(new GridBagLayout());
		summary.setAlignmentX(Component.LEFT_ALIGNMENT);
		String pathText = "";
		// Bad path summaries are always labelled; a good path summary is labelled only when a bad
		// path selection also exists, so a good-path-only result reads just "tests".
		if (!goodPath){
			pathText = " bad path";
		}
		else
			pathText = solution.badPathSolution.size() > 0 ? " good path": "";
		
		// For example, 5 selected of 20 good-path tests at 97.5 coverage gives "selected 5 out of
		// 20 good path tests to preserve 97.50% coverage". The %% prints a literal percent sign,
		// and the &nbsp; entities pad the space before the holes button.
		String text = String.format("<html><b>Summary:</b> selected %d out of %d%s tests%s</html>", 
				solutionSize, givenTestPlanSize, pathText,
				hasRestrictions? String.format(" to preserve %.2f%% coverage&nbsp;&nbsp;&nbsp;&nbsp;", coverage):"" );
		final JLabel summaryLabel = new JLabel(text);
		final GridBagConstraints constr = new GridBagConstraints();
		constr.gridx=0; 
		constr.weightx=0;
		constr.insets = new Insets(10, 0, 10, 0);
		summary.add(summaryLabel, constr);
		// With restrictions and coverage at 97.5, for example, a holes button goes in column 1,
		// and an empty label with weightx 1 in column 2 takes the spare width so the label and
		// button stay on the left.
		if (hasRestrictions && coverage < 100){
			constr.gridx++;
			final JComponent button = getHolesButton(goodPath);
			summary.add(button, constr);
			constr.gridx++;
			constr.weightx=1;
			summary.add(new JLabel(), constr);
		}
		return summary;
	}

	// TODO: get rid of this ugly hack when refactoring the report computational part w.r.t. the GUI part
		@Override
		CombinatorialAlgorithmsInputProcessor getReportInput() {
			// Returns the same input processor the superclass received in the constructor.
			return compData.inputProcessor;
		}
		
}

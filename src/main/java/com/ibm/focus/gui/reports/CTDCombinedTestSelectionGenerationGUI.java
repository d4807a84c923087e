/*
 * Shows the tests chosen by a combined CTD test selection and generation run in the shared test
 * plan window, adding a Help menu and a summary for each path. The constructor keeps the run data
 * so getReportInput can return its input processor. getSummaryPanel reads good-path or bad-path
 * figures from the run's solution. It shows the test count, total coverage, how many selected
 * combinations are in use with the reduction against those in the given files, and notes about
 * trace rows that were skipped or reinterpreted.
 */
package com.ibm.focus.gui.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.reports.CTDCombinedTestSelectionGeneration;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.reports.CtdSolutionWrapper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class CTDCombinedTestSelectionGenerationGUI extends TestPlanGUI {
	private CTDCombinedTestSelectionGeneration compData;

	public CTDCombinedTestSelectionGenerationGUI(CTDCombinedTestSelectionGeneration compData, CartesianProductModel model) {
        super(new CtdSolutionWrapper(compData.solution, null, false, compData.inputProcessor), 
                compData.inputProcessor, 
                model, 
                "Displaying Selected Tests", 
                TestPlanGUI.PATH_TYPE.BOTH, 
                true, 
                true, 
                null, null, false);
		this.compData = compData;
		JMenu helpMenu = new JMenu("Help");
		JMenuItem helpItem1 = new JMenuItem("Total Coverage");
		helpItem1.addActionListener(new HelpItem("totalCoverageCalculation", this));
		helpMenu.add(helpItem1);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);
		pack();
	}

	@Override
	JPanel getSummaryPanel(boolean goodPath, boolean hasRestrictions) {
        // This cast requires the held solution to be a CTDCombinedSelectionGenerationSolution.
        // Each figure below is then taken from the good-path or bad-path field according to
        // goodPath.
        CTDCombinedTestSelectionGeneration.CTDCombinedSelectionGenerationSolution solution = 
	        (CTDCombinedTestSelectionGeneration.CTDCombinedSelectionGenerationSolution) theData.getSolution();
        List<Task> onePathSolution = goodPath ? solution.goodPathSolution : solution.badPathSolution;
		double coverage = goodPath ? solution.goodPathCoverage : solution.badPathCoverage;
		int selectedCombinations = 
				goodPath ? solution.goodPathSelectedCombinations : solution.badPathSelectedCombinations;
		JPanel summary = new JPanel();
		summary.setLayout(new BoxLayout(summary, BoxLayout.Y_AXIS));
		String pathTitleText = "";
		// The bad path is always labelled. The good path is labelled only when a bad-path solution
		// exists, so a good-path-only result shows a plain "Summary".
		if (!goodPath) {
			pathTitleText = " (bad path)";
		} else if (! solution.badPathSolution.isEmpty()) {
			pathTitleText = " (good path)";
		}
		String summaryTitle = String.format("<html><br><b>Summary%s</b></html>", pathTitleText);
		JLabel label = new JLabel(summaryTitle);
		label.setAlignmentX(0f);
		summary.add(label);
		summary.add(new JLabel("    # tests: " + onePathSolution.size()));
		JPanel coveragePanel;
		coveragePanel = new JPanel(new GridBagLayout());
		coveragePanel.setAlignmentX(0f);
		JLabel coverageLabel = new JLabel(String.format("    Total coverage: %.2f%%    ", coverage));
		// Below full coverage, a holes button sits beside the coverage label. The trailing empty
		// label with weightx 1 takes the spare width, so the label and button stay on the left.
		if (coverage < 100.00) {
			GridBagConstraints constr = new GridBagConstraints();
			constr.gridx = 0; constr.weightx = 0;
			coveragePanel.add(coverageLabel, constr);
			constr.gridx++;
			JComponent button = getHolesButton(goodPath);
			coveragePanel.add(button, constr);
			constr.gridx++; constr.weightx = 1.0d;
			coveragePanel.add(new JLabel(), constr);
			summary.add(coveragePanel);
		} else {
			summary.add(coverageLabel);
		}
		// Guards the percentage against division by zero. For example, 200 combinations in the
		// files with 50 in use shows a 75.0% reduction.
		if (solution.totalSelectionCombinations == 0) 
		{
			label = new JLabel(String.format("    # selected combinations in use: %d", selectedCombinations));
		} else {
			label = new JLabel(String.format(
				"    # selected combinations in use: %d (%.1f%% reduction from the %d combinations appearing in the given files)",
				selectedCombinations, 100.0d * (solution.totalSelectionCombinations - selectedCombinations) / solution.totalSelectionCombinations, 
				solution.totalSelectionCombinations));
		}
		label.setAlignmentX(0f);
		summary.add(label);
		summary.add(Box.createVerticalStrut(5));
		// The note block appears only if at least one of the two trace problems was met, and each
		// problem adds its own line.
		if (solution.missingEntriesInSelectionCombinations || solution.missingNonFreeAttributesEncountered) 
		{
			summary.add(new JLabel("<html><b><u>Note:</u></b></html>"));
			if (solution.missingNonFreeAttributesEncountered) {
				summary.add(new JLabel("   * Some non-free attributes were missing from the trace, therefore treated as free attributes."));
				summary.add(Box.createVerticalStrut(5));
			}
			if (solution.missingEntriesInSelectionCombinations) {
				summary.add(new JLabel("   * Rows in the trace containing missing entries for non-free attributes were skipped - "));
				summary.add(new JLabel("      this report does not support such entries."));
	            summary.add(Box.createVerticalStrut(5));
			}	
			summary.add(Box.createVerticalStrut(5));
		}	
		return summary;
	}

	@Override
    CombinatorialAlgorithmsInputProcessor getReportInput() {
        return compData.inputProcessor;
    }
		
}

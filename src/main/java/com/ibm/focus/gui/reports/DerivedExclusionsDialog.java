package com.ibm.focus.gui.reports;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.reports.DerivedExclusions;
import com.ibm.focus.usage.UsageReportSender;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * This class is a dialog for creating a derived exclusion report.
 * Its constructor builds all the necessary GUI components.
 * The inner class {@link computer} starts a new thread for computing the report and opening its window.
 */
public class DerivedExclusionsDialog extends UIUtil.CenteredDialog {

	/**
	 * The CP model of which these aggregate reports are computed.
	 */
	private CartesianProductModel model;

	/**
	 * Button for starting the computation and creating the report.
	 */
	private JButton createButton;

	/**
	 * Combo box for the selection of a coverage reqs alternative for this report.
	 */
	private JComboBox<String> covReqsCombo;

	/**
	 * Constructor. Builds the dialog and all its GUI components
	 * 
	 * @param guiFrame		the main frame, needed for centering the dialog
	 * @param model			the {@link CartesianProductModel} model for which this report is generated
	 */
	public DerivedExclusionsDialog(Frame guiFrame, CartesianProductModel model) {
		super(guiFrame);
		/* set title */
		setTitle("Prepare derived exclusions report");
		/* save model */
		this.model = model;
		/* create button; this triggers the computation and creation of the report */
		createButton = new JButton("Create Report");
		createButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createReport();
			}
		});
		/* close button; disposes this dialog */
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		/* buttons */
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.add(createButton);
		buttonsPanel.add(closeButton);
		// The string constraints match BorderLayout.SOUTH and BorderLayout.CENTER of the dialog's
		// content pane.
		add(buttonsPanel, "South");

		/* options panel */
		Box reqPanel = getRequirementsPanel();
		add(reqPanel, "Center");

		/* menu */
		JMenuItem helpItem = new JMenuItem("Derived Exclusions Report Generation");
		helpItem.addActionListener(new HelpItem("derived-help", this));

		JMenu helpMenu = new JMenu("Help");
		helpMenu.add(helpItem);

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(helpMenu);

		setJMenuBar(menuBar);

		// Packing runs after the panels and menu bar are added, so the dialog size accounts for
		// all of them.
		pack();
	}

	/**
	 * Builds and returns the center panel of this dialog; this returns the panel that allows the user to choose
	 * the coverage requirements for this report.
	 * 
	 * @return {@link Box}
	 */
	protected Box getRequirementsPanel() {
		Box reqsBox = new Box(BoxLayout.Y_AXIS);
		JPanel reqsPanel = new JPanel();

		// coverage requirements
		covReqsCombo = new JComboBox<String>(model.getCoverageRequirementsAlternatives()
												  .getCoverageRequirementsAlternativesNamesArray());
		// If the default name is not among the listed alternatives, a non-editable combo box keeps
		// its current selection.
		covReqsCombo.setSelectedItem(model.getCoverageRequirementsAlternatives()
										  .getDefaultCoverageRequirementsAlternativeName());
		reqsPanel.add(new JLabel("Coverage Requirements for this Report:"));
		reqsPanel.add(covReqsCombo);

		// BoxLayout ignores the "Center" constraint, so the panel simply stacks vertically.
		reqsBox.add(reqsPanel, "Center");
		// The empty border adds 10 pixels of space above the requirements row only.
		reqsBox.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

		return reqsBox;
	}

	/**
	 * Starts a new thread for computing the report and opening its GUI window.
	 */
	private void createReport() {
		// The report is computed off the event dispatch thread so the dialog stays responsive.
		// Each click starts its own independent thread.
		new computer().start();
	}

	/**
	 * This thread computes the report (in the constructor of {@link DerivedExclusions}) and
	 * opens its GUI window.
	 */
	private class computer extends Thread {
		public void run() {
			/* switch to wait cursor */
			// The wait cursor covers the usage report, the lookup and the report computation. The
			// finally block restores it when the last running computation ends, on every exit,
			// including the error returns.
			beginWaitCursor();

			/* send usage report */
			UsageReportSender.sendReport("DerivedExclusions", model);

			JFrame reportFrame;
			try {
				// The selected name is looked up again, so it must match an alternative name of
				// the model.
				CoverageRequirements coverageReqs = model.getCoverageRequirementsAlternativeByName(
						(String)covReqsCombo.getSelectedItem());
				DerivedExclusions report = new DerivedExclusions(model, coverageReqs);
				// open a new window
				reportFrame = new DerivedExclusionsGUI(report);
			} catch (ErrorMessageException e) {
				GeneralExceptionHandler.showErrorMessageDialog(DerivedExclusionsDialog.this, 
																      e.getMessage());

				// Returning here is what leaves reportFrame definitely assigned at the setVisible
				// call. The finally block still restores the cursor on this path.
				return;
			} catch (IOException e) {
				GeneralExceptionHandler.showErrorMessageDialog(DerivedExclusionsDialog.this, 
																      e.getMessage());
				return;
			} finally {
				/* switch back to original cursor */
				endWaitCursor();
			}

			// This is reached only when the report was built, and only after the original cursor
			// has been restored.
			reportFrame.setVisible(true);
		}
	}
}

/*
 * Collects a CSV test plan, a coverage requirements alternative and an optional set of free
 * attributes in a two-tab dialog, then runs test selection on a background thread and opens the
 * resulting report window. The constructor builds the first tab from the test plan row and the
 * requirements row, and the second tab from an attribute selection panel. The tabbed pane will not
 * leave the first tab while the test plan field is empty. createReport checks the path and the
 * license confirmation, sends a usage report and starts CTDTestSelectionComputer. That thread
 * imports the file into the project, builds the input processor, and then runs either plain
 * selection or combined selection-generation, depending on whether any free attributes were
 * chosen.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.utils.AttributeSelectionsPanel;
import com.ibm.focus.gui.utils.FileDialogUtil;
import com.ibm.focus.gui.utils.GUIDifferentAttributesReporter;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.GraphicalProgressMonitor;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.LicenseConfirmer;
import com.ibm.focus.gui.utils.PanelWithTitle;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.DontCareCombinations;
import com.ibm.focus.reports.CTDCombinedTestSelectionGeneration;
import com.ibm.focus.reports.CTDTestSelection;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IllegalTaskInfo;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.IProgressListener;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.OperationInterruptedException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Dialog for input selection for the CTD test selection report
 */
public class CTDTestSelectionDialog extends UIUtil.CenteredDialog {

	/**
	 * Source of the attributes, coverage alternatives, negative requirements, don't-care
	 * combinations and project used by the computation.
	 */
	private final CartesianProductModel model;
	private final JPanel buttonsPanel;
	private final JTabbedPane mainPanel;
	/**
	 * Holds the test plan row and the requirements row; verifyPanelCompletionBeforeExit recognises
	 * the first tab by comparing a tab's inner panel with this box's parent, firstTabPanel.
	 */
	private final Box defaultPanel;
	/**
	 * Its selections decide which report is built: an empty selection gives plain test selection,
	 * a non-empty one gives combined selection-generation.
	 */
	private AttributeSelectionsPanel freeAttributesPanel;
	
	private final JTextField testPlanField;
	
	private final JButton createButton;
	/**
	 * Assigned only by the worker thread, and only in the combined branch.
	 */
	private IProgressListener graphicalMonitor;
	private JComboBox<String> covReqsCombo; // representation of the coverage requirements input
	
	/**
	 * Names sent with the usage report; createReport picks one from the free attribute selection.
	 */
	final static String REPORT_NAME = "CTD Test Selection";
	final static String COMBINED_REPORT_NAME = "Combined Test Selection-Generation";
	
	public CTDTestSelectionDialog(Frame owner, final CartesianProductModel cpModel) {
		super(owner);
		setTitle("Prepare n-wise combinations based test selection report");
		model = cpModel;
		
		// Also assigns covReqsCombo, which the worker thread later reads to find the chosen
		// alternative.
		final Box reqPanel = getRequirementsPanel();
		
		final JLabel testPlanLabel = new JLabel("Test Plan/Coverage Matrix:");
		testPlanField = new JTextField(40);
		final JButton browseTestPlanButton = new JButton("Browse");
		browseTestPlanButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				selectTestPlan();
			}
		});
		final Box testPlanPanel = new Box(BoxLayout.X_AXIS);
		testPlanPanel.add(testPlanLabel);
		testPlanPanel.add(testPlanField);
		testPlanPanel.add(browseTestPlanButton);
		
		createButton = new JButton("Create Report");
		createButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				createReport();
			}
		});		
		// Starts disabled because the field is empty; selectTestPlan enables it once a file has
		// been chosen.
		createButton.setEnabled(false); 
		final JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		
		buttonsPanel = new JPanel();
		buttonsPanel.add(createButton);
		buttonsPanel.add(closeButton);
		
		final JMenuItem helpItem = new JMenuItem ("nwiseBasedTestSelectionReport");
		helpItem.addActionListener(new HelpItem("nwiseTestSelection-help", this));
		final JMenu helpMenu = new JMenu("Help");
		helpMenu.add(helpItem);
		final JMenuBar menuBar = new JMenuBar();
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);

		defaultPanel = new Box(BoxLayout.Y_AXIS);
		defaultPanel.add(testPlanPanel);
		defaultPanel.add(reqPanel);

		JPanel firstTabPanel = new JPanel(new GridBagLayout());
		final GridBagConstraints gbConstraints = new GridBagConstraints();
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.gridwidth = 3;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 0;
		gbConstraints.weightx = 0;
		gbConstraints.weighty = 0;
		firstTabPanel.add(defaultPanel, gbConstraints);
		
		// Every tab is added through addSettingsPanel and wrapped in a PanelWithTitle, so the cast
		// of the selected component holds.
		mainPanel = new JTabbedPane() {
			//overriden in order to verify completion before leaving a tab
			@Override
			public void setSelectedIndex(int index) {
				// Returning early keeps the current tab; the user gets an error box instead of
				// switching.
				if (!verifyPanelCompletionBeforeExit((PanelWithTitle) getSelectedComponent())) return;
				super.setSelectedIndex(index);
			}
			
		};
		
		// First tab contain the main parameters
		addSettingsPanel(firstTabPanel, "Test Plan and Coverage Requirements", "Specify existing test plan and coverage requirements");
		
		// Offers every model attribute, with its description, as a possible free attribute; reset
		// runs before the panel is added as a tab.
		freeAttributesPanel = new AttributeSelectionsPanel(model.getAttributes().getNames(), model.getAttributes().getDescriptions(), "");
		freeAttributesPanel.reset();
		addSettingsPanel(freeAttributesPanel, "Free Attributes",  "Specify attributes that may be assigned values by CTD, regardless of their values in the given test plan");

		// enable the create button only once a test plan is given
		updateButtons();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		// Runs after all components are added, so the dialog is sized to fit both tabs and the
		// button row.
		pack();
	}

	/**
	 * @return panel for entering the required coverage information
	 */
	protected Box getRequirementsPanel() {
		final Box reqsPanel = new Box(BoxLayout.X_AXIS);
		// Lists the alternative names only; the worker maps the selected name back to
		// CoverageRequirements with getCoverageRequirementsAlternativeByName.
		covReqsCombo = new JComboBox<String>(model.getCoverageRequirementsAlternatives().getCoverageRequirementsAlternativesNamesArray());
		covReqsCombo.setSelectedItem(model.getCoverageRequirementsAlternatives().getDefaultCoverageRequirementsAlternativeName());
		reqsPanel.add(new JLabel("Coverage Requirements for this Report:"));
		reqsPanel.add(covReqsCombo);
		return reqsPanel;
	}

	private void addSettingsPanel(Component content, String title,
			String subtitle) {
		// The title doubles as the tab label.
		mainPanel.add(title, new PanelWithTitle(content, title, subtitle));
	}
	
	/**
	 * Checks that all steps of the panel have been performed
	 * @param panel
	 * @return false iff verification failed and caused a warning message
	 */
	private boolean verifyPanelCompletionBeforeExit(PanelWithTitle panel) {
		// Null when no tab is selected yet, for example while the first tab is being added;
		// switching is then allowed.
		if (panel == null) return true;
		// Only the first tab has a completion rule; leaving any other tab is always allowed.
		if (panel.panel == defaultPanel.getParent()) {
			if (testPlanField.getText().length() == 0){
				JOptionPane.showMessageDialog(this, "Please provide a test plan first", "N-Wise Combinations Based Test Selection", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			return true;
		}
		return true;
	}
	
	private void createReport() {
		// start the report computation in the background
		
		if (testPlanField.getText().length() == 0){
			// Guards against an empty path even when the button is enabled, since the text field
			// can be edited directly.
			GeneralExceptionHandler.showErrorMessageDialog(this, "Please provide a test plan");
			return;
		}
		
		// Cancelling the license confirmation stops before the usage report is sent and before any
		// computation starts.
		if (LicenseConfirmer.getConfirmation(this) != JOptionPane.OK_OPTION)
			return;	
		
		UsageReportSender.sendReport(freeAttributesPanel.getSelections().isEmpty() ? REPORT_NAME : COMBINED_REPORT_NAME, model);
		
		// The computation runs on a new thread, and the dialog stays open, so further reports can
		// be started from it.
		new CTDTestSelectionComputer().start();
	}
	
	/**
	 * Opens in the model directory when the field is empty, otherwise at the current path; a
	 * cancelled chooser leaves both the field and the button unchanged.
	 */
	private void selectTestPlan() {
		String testPlan = testPlanField.getText();
		final JFileChooser chooser;
		if (testPlan.length() == 0)
			chooser = new JFileChooser(model.getDir());
		else
			chooser = new JFileChooser(testPlan);
		// Removing the accept-all filter leaves .csv as the only offered filter.
		chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
		chooser.addChoosableFileFilter(new FileDialogUtil.ExtensionFileFilters(
				Collections.singletonList(".csv"), 
				"csv files"));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setDialogTitle("Choose test plan/Coverage Matrix");
		final int result = chooser.showOpenDialog(this);
		if (result != JFileChooser.APPROVE_OPTION) return;
		testPlan = chooser.getSelectedFile().getAbsolutePath();
		testPlanField.setText(testPlan);
		createButton.setEnabled(true);
	}
	
	private void updateButtons() {
		// TODO: externalize GUI enable/disable decisions
		createButton.setEnabled(testPlanField.getText().length() != 0);
	}

	/**
	 * Runs one report computation. Any error is shown in a dialog or was already reported, and the
	 * wait cursor is released in every case.
	 */
	private class CTDTestSelectionComputer extends Thread {
		
		@Override
		public void run() {
			final DontCareCombinations dontCares = model.getDontCares();
			// Fixed choice, with no UI control behind it.
			final CombinatorialAlgorithmsInputProcessor.BadPathHandling badPath = CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS;
			// The finally block restores the cursor on every exit path when the last running
			// computation ends.
			beginWaitCursor();
			CombinatorialAlgorithmsInputProcessor inputProcessor = null;
			final GuiIllegalTasksReporter illegalsReporter = new GuiIllegalTasksReporter(CTDTestSelectionDialog.this); 
			final GUIDifferentAttributesReporter differentAttributesReporter = new GUIDifferentAttributesReporter(CTDTestSelectionDialog.this);
			try {
				// The bad path requirements always come from the model's negative requirements;
				// only the good path requirements follow the combo box.
				final CoverageRequirements goodPathReqs = model.getCoverageRequirementsAlternativeByName((String)covReqsCombo.getSelectedItem());
				final CoverageRequirements badPathReqs = model.getNegativeCoverageRequirements();
				// The input processor reads the test plan from the project's reportsInputs folder, so it is copied there first.
				if (!new TraceFilesImporterUtil(CTDTestSelectionDialog.this, model.getParentProject(),
						Collections.singletonList(new File(testPlanField.getText()))).importTraceFilesToProject())
					return;
				// A null input source, together with the single test plan file, makes the
				// processor read its inputs from that existing plan.
				inputProcessor = new CombinatorialAlgorithmsInputProcessor(model,
						null, // source of inputs is an existing test plan
						goodPathReqs, // TODO: GUI -these should be combo boxes
						badPathReqs,
						Collections.singletonList(new File(testPlanField.getText())),
						/* avoidFaulty */ false, 
						/* finitify */ false, badPath, dontCares,
						illegalsReporter,
						differentAttributesReporter);
				final TestPlanGUI reportFrame;
				// Mirrors the report name choice in createReport: no free attributes means plain
				// selection, otherwise selection combined with generation for the chosen
				// attributes.
				if (freeAttributesPanel.getSelections().isEmpty()) {
					final CTDTestSelection result = new CTDTestSelection(model, inputProcessor, illegalsReporter);
					reportFrame = new CTDTestSelectionGUI(result, model);
				} else {
					// Only the combined computation gets a progress monitor; an interruption
					// through it arrives as OperationInterruptedException below.
					graphicalMonitor = new GraphicalProgressMonitor(CTDTestSelectionDialog.this, 
							"Test selection in progress", "", 10L);
					final CTDCombinedTestSelectionGeneration result = new CTDCombinedTestSelectionGeneration(model, inputProcessor, 
							freeAttributesPanel.getSelections(),
							illegalsReporter, graphicalMonitor);
					reportFrame = new CTDCombinedTestSelectionGenerationGUI(result, model);
				}
				// The report frame is shown only after the computation inside its constructor
				// chain has finished without an exception.
				reportFrame.setVisible(true);
			} catch (ErrorMessageException e) {
				GeneralExceptionHandler.showErrorMessageDialog(CTDTestSelectionDialog.this, 
						"Problem in preparing test selection input: " + e.getMessage());
			} catch (IOException e) {
				GeneralExceptionHandler.showErrorMessageDialog(CTDTestSelectionDialog.this, 
						"I/O Problem in preparing test selection input: " + e.getMessage());
			} catch (IllegalTaskInfo.IllegalTasksEncounteredException e) {
				// message box was already created
			} catch (DifferentAttributesEncounteredException e) {
				// message box was already created
			} catch (OperationInterruptedException e) {
				// Parent progress monitor already reported interruption
			} catch (LimitedVersionExceptions.DisabledFeatureException e) {
				// This case is only printed to standard error, with no dialog for the user.
				e.printStackTrace();
			} catch (VirtualMachineError e) {
				// Catches OutOfMemoryError and the other VirtualMachineError types, and reports
				// them as a heap-space problem.
				GeneralExceptionHandler.showErrorMessageDialog(CTDTestSelectionDialog.this, 
						"Insufficient heap space for generating this report: " + e.getMessage() +
						"\nTry reducing model size to resolve the issue." );
			} finally {
				endWaitCursor();
			}
		}
	}
}

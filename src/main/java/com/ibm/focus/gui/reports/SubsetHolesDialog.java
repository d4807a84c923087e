/*
 * Gathers the inputs for a subset-holes coverage report: trace files or database traces, a named
 * coverage-requirements alternative and, optionally, whether don't-care combinations are excluded.
 * The computation then runs on a background thread. The Create Report button stays disabled until
 * ExistingTestsBox reports a ready trace selection; updateButtons re-checks this on each selection
 * change. After the license prompt is accepted, SubsetHolesComputer builds a
 * CombinatorialAlgorithmsInputProcessor for the chosen source and wraps it in SubsetHolesInput. It
 * then computes SubsetHoles under a progress monitor and opens a SubsetHolesGUI frame; caught
 * failures end the thread without a frame.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.utils.GUIDifferentAttributesReporter;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.GraphicalProgressMonitor;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.LicenseConfirmer;
import com.ibm.focus.gui.utils.PanelWithTitle;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.DontCareCombinations;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.reports.SubsetHoles;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IllegalTaskInfo;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.IProgressListener;
import com.ibm.focus.utils.OperationInterruptedException;
import com.ibm.focus.utils.WeakHashSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class SubsetHolesDialog extends UIUtil.CenteredDialog {

	/**
	 * Usage-report name sent in addition to the general one when traces come from the database
	 * rather than from files.
	 */
	public static final String HOLES_FROMDB_REPORT_NAME = "FOCUSData_HoleAnalysis";
	
	private final CartesianProductModel model;
	private final JPanel buttonsPanel;
	private JTabbedPane mainPanel;
	private Box defaultPanel;
	private JButton createButton;
	/**
	 * Stays null when the model has no don't-care combinations; the computer thread treats null
	 * the same as an unchecked box.
	 */
	private JCheckBox considerDontCaresButton = null;

	private JComboBox<String> covReqsCombo;
	
	private ExistingTestsBox existingTestsPanel;

	/** Constructor */
	public SubsetHolesDialog(Frame owner, CartesianProductModel model_) {
		super(owner);
		setTitle("Prepare subset holes report");
		this.model = model_;

		createButton = new JButton("Create Report");
		createButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				createReport();
			}
		});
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

		// The model directory is the fallback: if creating the project's reports-inputs subfolder
		// fails, the error is shown and the dialog still opens using the model folder.
		File tracesFolder = model.getDir(); // As default folder, if failed to create on project
		try {
			tracesFolder = model.getParentProject().createAndGetArtifactSubFolder(CartesianProductModelProject.ModelProjectArtifactType.REPORTS_INPUTS);
		} catch (ErrorMessageException e) {
			e.showMessageDialog(this);		
		}
		existingTestsPanel = new ExistingTestsBox(tracesFolder);
		existingTestsPanel.addTraceSelectionListener(new ExistingTestsBox.TraceSelectionListener() {
			@Override
			public void traceSelectionChanged() {
				updateButtons();				
			}
		});
		final Box reqPanel = getRequirementsPanel();

		final JMenuItem helpItem = new JMenuItem("Subsets Report Generation");
		helpItem.addActionListener(new HelpItem("subsets-help", this));
		final JMenu helpMenu = new JMenu("Help");
		helpMenu.add(helpItem);
		final JMenuBar menuBar = new JMenuBar();
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);

		defaultPanel = new Box(BoxLayout.Y_AXIS);
		defaultPanel.add(existingTestsPanel);
		defaultPanel.add(reqPanel);
		DontCareCombinations dontCares = model.getDontCares();
		// The checkbox is added, preselected, only when the model defines at least one don't-care
		// combination.
		if (dontCares!=null&&!dontCares.isEmpty()) {
			considerDontCaresButton = new JCheckBox("Do not report don't care combinations as holes");
			considerDontCaresButton.setSelected(true);
			defaultPanel.add(considerDontCaresButton);
		}
		
		mainPanel = new JTabbedPane();
		
		addSettingsPanel(defaultPanel, "Traces and Coverage Requirements", "Specify traces and coverage requirements");
		
		// Must run after both createButton and existingTestsPanel exist; it sets the button's
		// initial enabled state from the current trace selection.
		updateButtons();		
		
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

		getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		pack();
	}

	protected Box getRequirementsPanel() {
		final Box reqsBox = new Box(BoxLayout.Y_AXIS);

		final JPanel reqsPanel = new JPanel();
		// Lists every coverage-requirements alternative name of the model and preselects the
		// default one; the computer thread later looks the selected name up again.
		this.covReqsCombo = new JComboBox<>(this.model.getCoverageRequirementsAlternatives().getCoverageRequirementsAlternativesNamesArray());
		this.covReqsCombo.setSelectedItem(this.model.getCoverageRequirementsAlternatives().getDefaultCoverageRequirementsAlternativeName());
		reqsPanel.add(new JLabel("Coverage Requirements for this Report:"));
		reqsPanel.add(this.covReqsCombo);
		reqsBox.add(reqsPanel, BorderLayout.CENTER);

		reqsBox.setBorder(BorderFactory.createTitledBorder("Select requirements"));

		return reqsBox;
	}


	private void addSettingsPanel(Component content, String title, String subtitle) {
		mainPanel.add(title, new PanelWithTitle(content, title, subtitle));
	}

	protected String title() {
		return "prepare coverage holes report:";
	}

	private void createReport() {
		// The computation starts only when the confirmation returns OK_OPTION; any other answer
		// leaves the dialog unchanged.
		if (LicenseConfirmer.getConfirmation(this)==JOptionPane.OK_OPTION) {
			new SubsetHolesComputer().start();			
		} else {
			return;
		}
	}
	
	/**
	 * Runs as its own Thread, so the report is computed off the event dispatch thread that handled
	 * the button click.
	 */
	private class SubsetHolesComputer extends Thread {
		private GraphicalProgressMonitor monitor;

		@Override
		public void run() {
			// The finally block restores the saved cursor when the last running computation ends,
			// on every exit path, including each early return.
			beginWaitCursor();
			
			
			// STEP 1: USAGE REPORT
			UsageReportSender.sendReport("Subset Holes", model);
			
			JFrame reportFrame;
			try {
				// STEP 2: LOADING TRACES
				DontCareCombinations dontCares = (considerDontCaresButton==null||!considerDontCaresButton.isSelected()) ? null : model.getDontCares();
				CombinatorialAlgorithmsInputProcessor.BadPathHandling badPath = CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS;
				CoverageRequirements goodPathReqs = model.getCoverageRequirementsAlternativeByName((String)SubsetHolesDialog.this.covReqsCombo.getSelectedItem());
				CoverageRequirements badPathReqs = model.getNegativeCoverageRequirements();
				
				CombinatorialAlgorithmsInputProcessor inputProcessor; 
				// Trace files are first copied into the project. If importTraceFilesToProject
				// returns false the thread ends with no report; an exception from it is shown as
				// an error and processing continues with the same files.
				if (existingTestsPanel.isTraceFromFiles()){
					// Trace import only
					
					// importing input files into the project
					List<File> inputFiles = existingTestsPanel.getTraceFiles();
					TraceFilesImporterUtil inputFilesImporter = new TraceFilesImporterUtil(SubsetHolesDialog.this, SubsetHolesDialog.this.model.getParentProject(), inputFiles);					
					try {
						boolean isInputProjectSet = inputFilesImporter.importTraceFilesToProject();
						if (!isInputProjectSet) {
							return;
						}
					} catch (Exception e) {
						GeneralExceptionHandler.showErrorMessageDialog(SubsetHolesDialog.this, 
								String.format("Error occurred while copying input files into the model project's 'reportsInputs' folder: %s", 
										e.getMessage()));
					}
					
					inputProcessor = new CombinatorialAlgorithmsInputProcessor(SubsetHolesDialog.this.model, null, goodPathReqs, badPathReqs, inputFiles, false, false, badPath, dontCares, new GuiIllegalTasksReporter(SubsetHolesDialog.this), new GUIDifferentAttributesReporter(SubsetHolesDialog.this));	
				} else {
					// loading traces selected from the DB
					
					UsageReportSender.sendReport(HOLES_FROMDB_REPORT_NAME, model);
					// The database path reads traces through the box's DB details and, unlike the
					// file path, passes no different-attributes reporter.
					inputProcessor = new CombinatorialAlgorithmsInputProcessor(SubsetHolesDialog.this.model, SubsetHolesDialog.this.existingTestsPanel.getDbDetails(), false, null, goodPathReqs, badPathReqs, badPath, dontCares, new GuiIllegalTasksReporter(SubsetHolesDialog.this));
				}
				this.monitor = new GraphicalProgressMonitor(SubsetHolesDialog.this, "Calculating Coverage Holes", "", 10); 
				SubsetHoles.SubsetHolesInput input = new SubsetHoles.SubsetHolesInput(SubsetHolesDialog.this.model, inputProcessor, goodPathReqs, badPathReqs, badPath, null, 0);
				// The monitor is registered as a progress listener only while SubsetHoles and the
				// SubsetHolesGUI are constructed, and is removed afterwards.
				WeakHashSet<IProgressListener> progressListeners = new WeakHashSet<IProgressListener>();
				progressListeners.add(this.monitor);
				reportFrame = new SubsetHolesGUI(new SubsetHoles(input, progressListeners), SubsetHolesDialog.this.model, input);
				progressListeners.remove(this.monitor);
				
			} catch (IOException e) {
				GeneralExceptionHandler.showErrorMessageDialog(SubsetHolesDialog.this, e.getMessage());
				return;
			} catch (ErrorMessageException e) {
				e.showMessageDialog(SubsetHolesDialog.this);		
				return;
			} catch (OperationInterruptedException e) {
				return;
			} catch (IllegalTaskInfo.IllegalTasksEncounteredException e) {
				return;
			} catch (DifferentAttributesEncounteredException e) {
				return;	
			} catch (VirtualMachineError e) {
				GeneralExceptionHandler.showErrorMessageDialog(SubsetHolesDialog.this, "Insufficient heap space for generating this report: " + e.getMessage() + "\nTry reducing model size to resolve the issue.");
				return;
			} finally {
				endWaitCursor();
			}
			// Reached only when the try block completed without a caught exception, so reportFrame
			// is assigned and the wait cursor has already been ended.
			reportFrame.setVisible(true);
		}
	}
	
	/**
	 * Create Report is enabled exactly when ExistingTestsBox reports its trace selection as ready.
	 */
	private void updateButtons(){
		createButton.setEnabled(existingTestsPanel.traceSelectionReady());
	}
}

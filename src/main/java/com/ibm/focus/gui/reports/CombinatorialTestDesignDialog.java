/*
 * Collects the settings for a combinatorial test design report in a dialog and, when Create Report
 * is pressed, computes the design on a background thread and opens the result in a report window.
 * The constructor sets the model first, then builds the button row, the test-count limits and two
 * tabs: coverage requirements with report options, and existing tests. These controls are kept as
 * fields and later read by the worker thread. After a license confirmation, the thread builds an
 * input processor from either database details or imported trace files, caps the good-path and
 * bad-path test counts, and runs the design with a fresh progress monitor. It may then show an
 * explanation dialog for illegal negative combinations before opening the report.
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
import com.ibm.focus.model.cp.decoration.Decoration;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.reports.CombinatorialTestDesign;
import com.ibm.focus.reports.ExplainIllegals;
import com.ibm.focus.reports.ctdInputs.CtdEnhancementInput;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IllegalTaskInfo;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.IProgressListener;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.OperationInterruptedException;
import com.ibm.focus.utils.WeakHashSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

public class CombinatorialTestDesignDialog extends UIUtil.CenteredDialog
{
	/**
	 * Usage report name sent in addition to the general one, only when the existing tests come
	 * from a database rather than from files.
	 */
	public static final String CTD_DBTRACE_REPORT_NAME = "FOCUSData_CTDWithDBTrace"; 
	
	//  Data members 
	//  ============
	
    protected CartesianProductModel model;

    /**
     * Tab container filled by addSettingsPanel; tabs appear in the order initPanels adds them.
     */
    private JTabbedPane mainPanel;

    /**
     * Created in getTracesPanel; the worker thread asks it whether tests come from a database or
     * from files.
     */
    protected ExistingTestsBox traceSelectionPanel;
    protected JButton createReportButton;
    
    /**
     * Spinner values start at 1 with a minimum of 1 and no upper bound; it is enabled only while
     * its checkbox is ticked.
     */
    private JSpinner maxGoodPathTestsNumber;	// number of additional tests allowed to be produced in good-path
    /**
     * Created, like its checkbox, only when the model has negative combinations; otherwise it
     * stays null.
     */
    private JSpinner maxBadPathTestsNumber;		// number of additional tests allowed to be produced in bad-path
    private JCheckBox maxNumGoodPathTestsCheckBox;
    private JCheckBox maxNumBadPathTestsCheckBox = null;   // will have value only if model has negative-combinations

    protected GraphicalProgressMonitor progressListener;
    protected JComboBox<String> covReqsCombo;
    protected Frame parentFrame;
    protected JCheckBox seedingCheckBox;
    protected JCheckBox genConcValuesCheckBox;
    /**
     * Stays null unless the model has a non-empty descriptions decoration; the worker thread
     * checks for null before reading it.
     */
    private JComboBox<Decoration.DecorationType> decTypeCombo = null;
    
    //  Constructor
    //  ===========

    public CombinatorialTestDesignDialog(Frame owner, CartesianProductModel model)
    {
        // The model must be assigned before initTestNumPanel and initPanels run, because both read
        // it to decide which controls to create.
        super(owner);
        setTitle("Prepare Combinatorial Test Design report");
        this.model = model;
        this.parentFrame = owner;
        progressListener = new GraphicalProgressMonitor(this);
        getContentPane().setLayout(new BorderLayout());

        mainPanel = new JTabbedPane();

        JPanel buttonPanel = new JPanel();
        JSeparator separator = new JSeparator();
        Box buttonBox = new Box(BoxLayout.X_AXIS);

        buttonPanel.setLayout(new BorderLayout());
        buttonPanel.add(separator, BorderLayout.NORTH);

        buttonBox.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));

        // Created before initPanels, since initPanels calls updateButtons, which uses this button.
        createReportButton = new JButton("Create Report");
        createReportButton.addActionListener(new ActionListener()
        		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				createReport();
			}
        		});
        buttonBox.add(createReportButton);

        buttonBox.add(Box.createHorizontalStrut(30));

        JButton cancelButton = new JButton("Close");
        cancelButton.addActionListener(new ActionListener()
        {
        	public void actionPerformed(ActionEvent e)
		{
		        dispose();
        	}
        });
        buttonBox.add(cancelButton);
        
        buttonPanel.add(buttonBox, BorderLayout.EAST);
        
        // Places the test-count limits at the west of the button row, to the left of the Create
        // Report and Close buttons.
        initTestNumPanel(buttonPanel);

        initPanels();
        
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        JMenuItem ddHelpItem = new JMenuItem("Combinatorial Test Design");
        ddHelpItem.addActionListener(new HelpItem("CTDReport", this));

        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        helpMenu.add(ddHelpItem);

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(helpMenu);

        setJMenuBar(menuBar);
        // Builds the layout, then pack sizes the dialog from the preferred sizes of all components
        // added above.
        updateButtons();
        pack();
    }
    
    /**
     * Builds one row for the good-path limit and, only if the model has negative combinations, a
     * second row for the bad-path limit. Each row is a checkbox, a spinner and a label. Ticking a
     * checkbox enables its spinner through updateNumberOfTestsButtons.
     */
    protected  void initTestNumPanel(JPanel buttonPanel) {
    	JPanel testsNumPanel = new JPanel();
    	testsNumPanel.setLayout(new GridBagLayout());
    	GridBagConstraints panelConstr = new GridBagConstraints();
    	
    	// first row - positive combinations 
    	JPanel posTestsNumPanel = new JPanel();
    	posTestsNumPanel.setLayout(new GridBagLayout());
    	GridBagConstraints constr = new GridBagConstraints();
    	
    	maxNumGoodPathTestsCheckBox = new JCheckBox("Create at most ");
    	constr.gridx = 0;
    	constr.gridy = 1;
    	constr.gridwidth = 1;
    
    	constr.fill = GridBagConstraints.HORIZONTAL;
    	posTestsNumPanel.add(maxNumGoodPathTestsCheckBox, constr);
    	maxNumGoodPathTestsCheckBox.addActionListener(new ActionListener()
    			{
    		@Override
    		public void actionPerformed(ActionEvent e)
    		{
    			updateNumberOfTestsButtons();
    		}
    			});
    	
       	// The null maximum in SpinnerNumberModel leaves the count unbounded above, and the minimum
       	// of 1 rules out zero or negative limits.
       	maxGoodPathTestsNumber = new JSpinner(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
        ((JSpinner.DefaultEditor)maxGoodPathTestsNumber.getEditor()).getTextField().setColumns(4);
    	maxGoodPathTestsNumber.setEnabled(false);
        constr.gridx = 1;
        posTestsNumPanel.add(maxGoodPathTestsNumber, constr);
        JLabel maxNumberExtraTxt = new JLabel("  good path tests");
        constr.gridx = 2;
        posTestsNumPanel.add(maxNumberExtraTxt, constr);
     	
        panelConstr.gridx = 1;
        panelConstr.gridy = 0;
        panelConstr.gridwidth = 3;
        panelConstr.insets = new Insets(0, 6, 0, 0);
        // The good-path row sits in grid row 0 and the optional bad-path row in grid row 2, both
        // spanning three columns from column 1.
        testsNumPanel.add(posTestsNumPanel, panelConstr);
        
        // second row - negative combinations 
        if(!model.getNegativeCombinations().isEmpty()) {
        	JPanel negTestsNumPanel = new JPanel();
        	negTestsNumPanel.setLayout(new GridBagLayout());
        	GridBagConstraints negConstr = new GridBagConstraints();
        	maxNumBadPathTestsCheckBox = new JCheckBox( "Create at most ");
        	negConstr.gridx = 0;
        	negConstr.gridy = 1;
        	negConstr.gridwidth = 1;
        	negTestsNumPanel.add(maxNumBadPathTestsCheckBox, negConstr);
        	maxNumBadPathTestsCheckBox.addActionListener(new ActionListener()
        			{
        		@Override
        		public void actionPerformed(ActionEvent e)
        		{
        			updateNumberOfTestsButtons();
        		}
        			});
        	
        	maxBadPathTestsNumber = new JSpinner(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
        	maxBadPathTestsNumber.setEnabled(false);
            ((JSpinner.DefaultEditor)maxBadPathTestsNumber.getEditor()).getTextField().setColumns(4);
            negConstr.gridx = 1;
            negTestsNumPanel.add(maxBadPathTestsNumber, negConstr);
            JLabel maxNegNumberExtraTxt = new JLabel("  bad path tests");
            negConstr.gridx = 2;
            negTestsNumPanel.add(maxNegNumberExtraTxt, negConstr);

            panelConstr.gridx = 1;
            panelConstr.gridy = 2;
            panelConstr.gridwidth = 3;
            panelConstr.insets = new Insets(0, 0, 0, 0);
            testsNumPanel.add(negTestsNumPanel, panelConstr);
        }
        buttonPanel.add(testsNumPanel, BorderLayout.WEST);
    }
    
    /**
     * Keeps each spinner's enabled state equal to its checkbox's selection; the bad-path pair is
     * skipped when it was never created.
     */
    private void updateNumberOfTestsButtons() {
    	maxGoodPathTestsNumber.setEnabled(maxNumGoodPathTestsCheckBox.isSelected());
        if(maxNumBadPathTestsCheckBox != null ) {
        	maxBadPathTestsNumber.setEnabled(maxNumBadPathTestsCheckBox.isSelected());
        }
    }
    
    /**
     * Called whenever the trace selection changes.
     */
    private void updateSeedingButton() {
    	// 'initialize missing values' should be activated or deactivated depending on the "tests to evolve" traceFile/s chosen. 
    	seedingCheckBox.setEnabled(traceSelectionPanel.traceSelectionReady());
    	// Clears the seeding tick when no trace selection is ready and otherwise keeps the user's
    	// choice, so a stale tick cannot carry into a run with no existing tests.
    	seedingCheckBox.setSelected(!traceSelectionPanel.traceSelectionReady() ? false : seedingCheckBox.isSelected());
    }
    
    // Inner Classes & Methods
    // =======================
    
    /*
	 * Handles the option that the user has clicked the 'CreateReport' button. 
	 * 
	 * Will ask user to confirm the operation, and only if user doesn't
	 * cancel - invoke the 'CTDComputer' thread
	 */
	protected void createReport() {  
		// Any result other than 0 from the confirmation aborts before a usage report is sent or a
		// computation starts.
		if(LicenseConfirmer.getConfirmation(this) != 0) {
        	return;
        }

		// Sent once per confirmed Create Report, before the worker thread starts.
		UsageReportSender.sendReport("BDD-Based CTD", model);
		(new CTDComputer()).start();
		
	}
    
	/**
	 * Does all report work off the Swing event thread. It reads the dialog's controls when it
	 * starts, builds the CTD input, computes the solution and opens the report frame. Every
	 * exception type caught below ends the run without rethrowing.
	 */
	private class CTDComputer extends Thread
    {
		@Override
		public void run()
        {
        		// The cursor is restored in the finally block when the last running computation
        		// ends. That includes the early return after a failed import and every caught exception.
        		beginWaitCursor();
            
            try {
				// This dialog always asks for both good and bad paths; the limits below only cap
				// the number of tests per path.
				CombinatorialAlgorithmsInputProcessor.BadPathHandling badPath = CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS;
	            // The combo holds names, so the selected string is looked up again as a coverage
	            // requirements alternative on the model.
	            CoverageRequirements goodPathReqs = model.getCoverageRequirementsAlternativeByName((String) covReqsCombo.getSelectedItem());
	            CoverageRequirements badPathReqs = model.getNegativeCoverageRequirements();
            	
            	// Applied to the model before the input processor is built from it, so the
            	// processor works with the decoration type chosen in the combo.
            	if(decTypeCombo != null){
            		// apply the descriptions decoration type chosen for this report
            		model.switchDecorationType(((Decoration.DecorationType)decTypeCombo.getSelectedItem()));	
            	}
                            	
            	CombinatorialAlgorithmsInputProcessor inputProcessor;
                // Takes the database branch only when the database source is chosen and details
                // exist; otherwise it falls through to the file branch, even with the database
                // option selected.
                if(traceSelectionPanel.isTraceFromDB() && traceSelectionPanel.getDbDetails() != null){
                	
                	UsageReportSender.sendReport(CTD_DBTRACE_REPORT_NAME, model);
                	
                	inputProcessor = new CombinatorialAlgorithmsInputProcessor(model, traceSelectionPanel.getDbDetails(), seedingCheckBox.isSelected(),
                		null, goodPathReqs, badPathReqs, badPath, model.getDontCares(),new GuiIllegalTasksReporter(CombinatorialTestDesignDialog.this));
                	
                } else{
                	
                	// prepare input file: import GUI-selected existing files to the project's reportsInputs folder
                	List<File> inputFiles = traceSelectionPanel.getTraceFiles();
                	// Copies the chosen files into the project. A false result stops the run, and
                	// the finally block still runs.
                	TraceFilesImporterUtil inputFilesImporter = new TraceFilesImporterUtil(CombinatorialTestDesignDialog.this, model.getParentProject(), inputFiles);
                	try{
                		if(!inputFilesImporter.importTraceFilesToProject())
                			return; // import was not completed - terminate
                	}catch (Exception e) {
	                	// report error to user. No further blocking of flows in this case
                		GeneralExceptionHandler.showErrorMessageDialog(CombinatorialTestDesignDialog.this, String.format("Error occurred while copying input files into the model project's 'reportsInputs' folder: %s",e.getMessage()));
                	}

                	// The original file list, not the imported copies, is handed to the processor,
                	// and this branch also gets a reporter for differing attributes.
                	inputProcessor = new CombinatorialAlgorithmsInputProcessor(model, null, 
                		goodPathReqs, badPathReqs, inputFiles, seedingCheckBox.isSelected(),false, badPath, 
                		model.getDontCares(),new GuiIllegalTasksReporter(CombinatorialTestDesignDialog.this),
						new GUIDifferentAttributesReporter(CombinatorialTestDesignDialog.this));                	
                }	
                                  	         		
				// An unticked checkbox gives -1. Later, a value other than -1 tells the report
				// frame that a limit was applied; for example, ticked with 25 passes 25 and true.
				int maxNumGoodPathTests = maxNumGoodPathTestsCheckBox.isSelected() ? ((Integer)(maxGoodPathTestsNumber.getModel().getValue())) : -1;
	            int maxNumBadPathTests = -1;
	            // The bad-path limit stays -1 when the model has no negative combinations, because
	            // no checkbox exists then.
	            if(maxNumBadPathTestsCheckBox != null) {
	            	maxNumBadPathTests = maxNumBadPathTestsCheckBox.isSelected() ? ((Integer)(maxBadPathTestsNumber.getModel().getValue())) : -1;
	            } 
                
                CtdEnhancementInput ctdInput = 
                	new CtdEnhancementInput(model, null, inputProcessor, null, false, 
                		 	maxNumGoodPathTests, maxNumBadPathTests, 0, 0, null);

    			// Each run replaces the monitor created in the constructor. A local reference
    			// keeps this run's monitor so it can be removed from the result afterwards.
    			GraphicalProgressMonitor runMonitor = new GraphicalProgressMonitor(CombinatorialTestDesignDialog.this, "Calculating CTD Solution", "", 10L);
    			// Assigning the field lets other code in the dialog see the monitor of the latest
    			// run.
    			progressListener = runMonitor;
    			WeakHashSet<IProgressListener> progressListeners = new WeakHashSet<IProgressListener>(); 
    			progressListeners.add(runMonitor);
    			// The constructor runs the computation itself. Interruptions and the various
    			// failures arrive as the exceptions caught at the end of run.
    			CombinatorialTestDesign result = 
    				new CombinatorialTestDesign(ctdInput, progressListeners);
    			
    			StringBuilder titleBuilder = new StringBuilder();		
    			// Example: 12 good-path tests of which 3 are seeds, and 4 bad-path tests with no
    			// seeds, give "Displaying CTD solution: 12 tests (out of which 3 modified
    			// existing) in good path, 4 tests in bad path".
    			titleBuilder.append(String.format("Displaying CTD solution: %d tests%s",
    					result.solution.goodPathSolution.size(),
    					result.solution.goodPathSeedSolution.size() == 0 ? "" : 
    						String.format(" (out of which %d modified existing)", result.solution.goodPathSeedSolution.size())));
    			// With an empty bad-path solution, the title omits both the bad-path count and the
    			// words "in good path".
    			if (result.solution.badPathSolution.size() > 0){
    				titleBuilder.append(String.format(" in good path, %d tests%s in bad path", 
    						result.solution.badPathSolution.size(), 
    						result.solution.badPathSeedSolution.size() == 0 ? "" : 
    							String.format(" (out of which %d modified existing)", result.solution.badPathSeedSolution.size())));
    			}
    			
    			// If the explanation step throws, this stays null, and the report is shown without
    			// the explanation dialog.
    			ExplainIllegals illegalNCExplanations = null;
    			try {
    				illegalNCExplanations = result.checkAndExplainIllegalNegativeCombinationsInSolution();
    			}
    			catch (Exception e) {
    				// report error to user. No further blocking of flows in this case
    				GeneralExceptionHandler.showErrorMessageDialog(CombinatorialTestDesignDialog.this, String.format("Error occurred while calculating explanation for illegal negative combination/s: %s", e.getMessage()));
    			}
    			boolean showReport = true;
    			if (illegalNCExplanations != null) {
    				ExplainIllegalNegativeCombinationsDialog illegalNCDialog = new ExplainIllegalNegativeCombinationsDialog(parentFrame, illegalNCExplanations);
    				// The dialog is made modal so that setVisible blocks this thread until the
    				// user decides; isContinueToReport is read only after it closes.
    				illegalNCDialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
    				illegalNCDialog.setVisible(true);
    				showReport = illegalNCDialog.isContinueToReport();
    			}
    			
    			if (showReport) {
    				// The two limit flags come from the -1 sentinels. The concrete-values flag is
    				// false when the model has no concretization mapping, because the checkbox
    				// then stays unticked.
    				CombinatorialTestDesignGUI reportFrame = new CombinatorialTestDesignGUI(result, titleBuilder.toString(),
    						maxNumGoodPathTests != -1, maxNumBadPathTests != -1, genConcValuesCheckBox.isSelected());
    				reportFrame.setVisible(true);
    				// The monitor is detached only when the report is shown; when the user
    				// declines, it stays registered on the result.
    				result.removeProgressListener(runMonitor);
    			}
    		} catch (LimitedVersionExceptions.DisabledFeatureException e) {
     		// A disabled feature in a limited version gets a fixed message instead of the
     		// exception text.
     		GeneralExceptionHandler.showErrorMessageDialog(CombinatorialTestDesignDialog.this,
				"You are using a limited version of IBM FOCUS in which this feature is not supproted.");
    		} catch (ErrorMessageException e) {
    			// These exceptions carry their own message and show it themselves.
    			e.showMessageDialog(CombinatorialTestDesignDialog.this);
    		} catch (IOException e) {
			// Any other I/O failure from the computation is reported with its message.
			GeneralExceptionHandler.showErrorMessageDialog(CombinatorialTestDesignDialog.this,String.format("problem in internal file: %s", e.getMessage()));
    		} catch (OperationInterruptedException e) { // do nothing here - this exception is just used in order to quick-return after user already knows about interruption
			} catch (IllegalTaskInfo.IllegalTasksEncounteredException e) {
			} catch (DifferentAttributesEncounteredException e) {
			} catch(VirtualMachineError e){
			// Catches VirtualMachineError, which includes running out of heap memory, so a model
			// too large for memory produces a message rather than an uncaught error on the thread.
			GeneralExceptionHandler.showErrorMessageDialog(CombinatorialTestDesignDialog.this, new StringBuilder("Insufficient heap space for generating this report: ").append(e.getMessage())
					.append("\nTry reducing model size to resolve the issue.").toString());
    		} finally{
    			endWaitCursor();
    		}
        }
    }

	/**
	 * Enables Create Report unconditionally; it is called from both the constructor and
	 * initPanels.
	 */
	protected void updateButtons()
    {
        createReportButton.setEnabled(true);
    }

    protected boolean verifyPanelCompletionBeforeExit(PanelWithTitle panel)
    {
        // every panel is currently treated as valid
        return true;
    }

    // Layout: initializing panels according to the conceptual structure
    // =================================================================

    protected  void initPanels()
    {

        // The requirements tab is added before the existing-tests tab, so it is the first tab
        // shown.
        JPanel covReqsPanel = getRequirementsPanel();
        addSettingsPanel(covReqsPanel, "Interaction Coverage Requirements and Report Options",
        	"Specify interaction coverage requirements and report options");

        Box tracesPanel = getTracesPanel();
        addSettingsPanel(tracesPanel, "Existing tests", "Select existing tests");

        updateButtons();
    }

    /**
     * Uses the title both as the tab label and in the PanelWithTitle header, with the subtitle
     * beneath it.
     */
    protected void  addSettingsPanel(Component content, String title, String subtitle) {
        mainPanel.add(title, new PanelWithTitle(content, title, subtitle));
    }

    // Getting panel for specifying coverage requirements and report options
    // =====================================================================

    protected  JPanel getRequirementsPanel()
    {
        // Stacks three rows vertically: coverage requirements, then the optional decoration type,
        // then the optional concrete-values checkbox.
        JPanel result = new JPanel(new GridBagLayout());
        GridBagConstraints gbConstraints = new GridBagConstraints();   
        gbConstraints.fill = GridBagConstraints.HORIZONTAL;
    	gbConstraints.gridwidth = 2;
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 0;
        gbConstraints.weightx = 0;
        gbConstraints.weighty = 0;
        Box reqsBox = new Box(BoxLayout.Y_AXIS);

        Box reqsPanel = new Box(BoxLayout.X_AXIS);
        // Fills the combo with the names of the model's coverage requirement alternatives and
        // preselects the default one.
        covReqsCombo = new JComboBox<String>(model.getCoverageRequirementsAlternatives().getCoverageRequirementsAlternativesNamesArray());
        covReqsCombo.setSelectedItem(model.getCoverageRequirementsAlternatives().getDefaultCoverageRequirementsAlternativeName());

        reqsPanel.add(new JLabel("Coverage Requirements for this Report:"));
        reqsPanel.add(covReqsCombo);
        reqsBox.add(reqsPanel);
        reqsBox.add(Box.createVerticalStrut(10));
        
        // options (which appear only if model has non-empty descriptions decorations) for which of them would be included in the report
        if(model.hasNonEmptyDescriptionsDecoration()) {
        	Decoration.DecorationType[] decTypes = model.getNonEmptyDescriptionsDecorationTypes();
        	Box decTypeBox = new Box(BoxLayout.X_AXIS);
        	decTypeCombo = new JComboBox<Decoration.DecorationType>(decTypes);
        	Decoration.DecorationType currType = model.getDecoration().getDecorationType();
        	// When the current type is TCNAME, the first non-empty type is preselected instead;
        	// any other current type is kept.
        	if(currType != Decoration.DecorationType.TCNAME)
        		decTypeCombo.setSelectedItem(currType);
        	else decTypeCombo.setSelectedItem(decTypes[0]);
        	
        	decTypeBox.add(new JLabel("Test Generation Descriptions Type for this Report:"));
        	decTypeBox.add(decTypeCombo);
        	reqsBox.add(decTypeBox);
            reqsBox.add(Box.createVerticalStrut(10));
        }
        
        // option for concrete value generation
        String concText = "Generate concrete values and replace abstract values in the report with concrete ones"; 
        Box genConcValuesBox = new Box(BoxLayout.X_AXIS);
        genConcValuesCheckBox = new JCheckBox(concText);
        genConcValuesCheckBox.setSelected(false);
    	// if model has concretization mapping defined - activate by default and show the option, otherwise hide it
        if(!model.getParentProject().getAtcMapping().isEmpty()) {
        	genConcValuesCheckBox.setSelected(true);
        	genConcValuesBox.add(genConcValuesCheckBox);  
        }
        reqsBox.add(genConcValuesBox);
        result.add(reqsBox, gbConstraints);
        
        result.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        return result;
    }

    // Getting panel for specifying source of existing tests
    // =====================================================

    protected Box getTracesPanel()
    {
    	// Stacks the existing-tests selector above the seeding checkbox.
    	Box tracePanel = new Box(BoxLayout.Y_AXIS);
    	
    	// file browser should start the user from project's 'reportsInputs' folder
    	File tracesFolder = model.getDir();
		try {
			// If the project's reports-inputs folder cannot be created, the error is shown and the
			// browser starts from the model's own directory instead.
			tracesFolder = model.getParentProject().createAndGetArtifactSubFolder(CartesianProductModelProject.ModelProjectArtifactType.REPORTS_INPUTS);
		} catch (ErrorMessageException e) {
			e.showMessageDialog(CombinatorialTestDesignDialog.this);
		}
    	traceSelectionPanel = new ExistingTestsBox(tracesFolder);
        tracePanel.add(traceSelectionPanel);
        
        // The checkbox is created before the listener is registered, because updateSeedingButton
        // uses it on every selection change.
        seedingCheckBox = new JCheckBox("Initialize missing values in existing tests");
        // Starts disabled because no traces are selected yet; updateSeedingButton enables it once
        // a selection is ready.
        seedingCheckBox.setEnabled(false);	// initial state
        traceSelectionPanel.addTraceSelectionListener(new ExistingTestsBox.TraceSelectionListener() {
			@Override
			public void traceSelectionChanged() {
				updateSeedingButton();
			}
        });
        tracePanel.add(seedingCheckBox);
        
        tracePanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        return tracePanel;
    }
}

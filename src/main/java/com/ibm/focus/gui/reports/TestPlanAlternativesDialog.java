/*
 * A Swing dialog that collects trace files, a coverage requirements alternative and a set of
 * report kinds, then computes a test plan alternatives report on a background thread. initPanels
 * builds two settings pages, one for traces and requirements and one for report content, plus the
 * modify options whose radio buttons switch allowChangingValues and show or hide the change limits
 * and attribute selection. updateButtons keeps the create button disabled until traces are ready
 * and at least one report kind is checked. createReport asks for license confirmation and then
 * starts ReportComputer. ReportComputer imports the trace files, builds TestPlanAlternatives from
 * the checkbox, spinner and selection state, and opens the result window.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.utils.AttributeSelectionsPanel;
import com.ibm.focus.gui.utils.GUIDifferentAttributesReporter;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.GraphicalProgressMonitor;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.LicenseConfirmer;
import com.ibm.focus.gui.utils.PanelWithTitle;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.reports.ExplainIllegals;
import com.ibm.focus.reports.TestPlanAlternatives;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IllegalTaskInfo;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.IProgressListener;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.OperationInterruptedException;
import com.ibm.focus.utils.WeakHashSet;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class TestPlanAlternativesDialog extends CombinatorialTestDesignDialog {

	private JCheckBox ctdCheckBox;
	private JCheckBox holesCheckBox;
	private JCheckBox testSelectionCheckBox;
	private JCheckBox enhancementCheckBox;
	private JCheckBox enhanceSelectCheckBox;
	private JCheckBox modifyEnhanceSelectCheckBox;
	private JPanel reqsAndTracesPanel;
	private Box existingTestsChangeSettingsPanel;
	private AttributeSelectionsPanel attrSelectPanel;
	private JSpinner maxTestsToChangeNumber;
	private JSpinner maxChangesPerTestNumber;
	/**
	 * Set only by the two radio buttons in initPanels and starts false, matching the default "add
	 * only" choice. While it is false, ReportComputer passes zero limits and null attribute
	 * selections instead of reading the spinners and the attribute panel.
	 */
	private boolean allowChangingValues = false;

	/**
	 * Adds a Help menu, reachable with Alt+H, holding one item wired to a HelpItem listener for
	 * the TestPlanAlternatives topic.
	 */
	public TestPlanAlternativesDialog( Frame owner, CartesianProductModel model ) {
		super( owner, model );
		setTitle( "Prepare test plan alternatives report" );
		JMenuItem ddHelpItem = new JMenuItem( "Test Plan Alternatives" );
		ddHelpItem.addActionListener(new HelpItem( "TestPlanAlternatives", this ) );
		JMenu helpMenu = new JMenu( "Help" );
		helpMenu.setMnemonic( KeyEvent.VK_H );
		helpMenu.add( ddHelpItem );
		JMenuBar menuBar = new JMenuBar();
		menuBar.add( helpMenu );
		setJMenuBar( menuBar );
	}

	/**
	 * Overridden with an empty body, so this dialog adds nothing to the button panel at this
	 * point.
	 */
	@Override
	protected void initTestNumPanel( JPanel buttonPanel ) {

	}


	@Override
	protected void initPanels() {
		JPanel coverageRequirementsPanel = getRequirementsPanel();
		coverageRequirementsPanel.setBorder(BorderFactory.createTitledBorder("Select requirements and report options"));
		Box tracesPanel = getTracesPanel();
		// Seeding does not apply to this report, so the inherited checkbox stays built but hidden.
		seedingCheckBox.setVisible(false);
		reqsAndTracesPanel = new JPanel();
		reqsAndTracesPanel.setLayout( new BoxLayout( reqsAndTracesPanel, BoxLayout.Y_AXIS ) );
		reqsAndTracesPanel.add( tracesPanel );
		reqsAndTracesPanel.add( coverageRequirementsPanel );
		addSettingsPanel(reqsAndTracesPanel, "Traces and Coverage Requirements", "Specify traces and coverage requirements");
		// This runs before getContentPanel has created the report checkboxes, so updateButtons
		// sees a null ctdCheckBox and applies only the trace-readiness check.
		updateButtons();

		/* the panel for changing values of existing tests */
		initExistingTestsChangeSettingsPanel();

		/* the panel for the modify-enhance-select options */
		Box modifySettingsPanel = new Box( BoxLayout.Y_AXIS );
		final JPanel modifyOptionsPanel = new JPanel( new GridBagLayout() );
		modifyOptionsPanel.setBorder( BorderFactory.createTitledBorder( "Modify-enhance-select option can:" ) );

		// The radio listeners toggle this panel, so it is created before they are attached. It
		// stays hidden until "change existing values" is chosen.
		attrSelectPanel =  new AttributeSelectionsPanel( model.getAttributes().getNames(), model.getAttributes().getDescriptions(),
														 "Select attributes whose values are allowed to change" );
		attrSelectPanel.setVisible( false );

		Box modifyTypesBox = new Box( BoxLayout.Y_AXIS );
		JRadioButton addOnly = new JRadioButton("Add missing values to existing tests");
		JRadioButton alsoChange = new JRadioButton("Add missing values and change existing values in existing tests");
		// The ButtonGroup makes the two options exclusive. "Add only" is selected at start to
		// agree with the initial false value of allowChangingValues.
		addOnly.setSelected(true);
		alsoChange.setSelected(false);
		ButtonGroup modifyTypes = new ButtonGroup();
		modifyTypes.add(addOnly);
		modifyTypes.add(alsoChange);
		modifyTypesBox.add(addOnly);
		modifyTypesBox.add(alsoChange);

		GridBagConstraints gbConstraints = new GridBagConstraints();
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.anchor = GridBagConstraints.NORTH;
		gbConstraints.gridwidth = 1;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 0;
		gbConstraints.weightx = 0.0;
		gbConstraints.weighty = 0;

		modifyOptionsPanel.add(modifyTypesBox, gbConstraints);

		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.gridwidth = 1;
		gbConstraints.gridx = 0;
		// Row 1 is left empty. GridBagLayout gives an empty row no height, so the change settings
		// sit directly under the radio buttons.
		gbConstraints.gridy = 2;
		gbConstraints.weightx = 0.0;
		gbConstraints.weighty = 0.0;

		modifyOptionsPanel.add (existingTestsChangeSettingsPanel, gbConstraints);

		alsoChange.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				allowChangingValues = true;
				existingTestsChangeSettingsPanel.setVisible(true);
				attrSelectPanel.setVisible( true );
			}
		});

		addOnly.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				allowChangingValues = false;
				existingTestsChangeSettingsPanel.setVisible(false);
				attrSelectPanel.setVisible( false );
			}
		});

		modifySettingsPanel.add( modifyOptionsPanel );
		modifySettingsPanel.add( attrSelectPanel );


		// Adding or removing traces re-runs updateButtons, so the create button follows trace
		// readiness.
		traceSelectionPanel.addTraceSelectionListener( new ExistingTestsBox.TraceSelectionListener() {

			@Override
			public void traceSelectionChanged() {
				updateButtons();
			}
		});

		addSettingsPanel( getContentPanel(), "Report Content", "Choose what to include in the generated report" );
	}


	/**
	 * Builds two rows of the form "Change at most [n] ...". The test limit tops out at 10. The
	 * per-test limit tops out at the model's attribute count, so a model with 6 attributes allows
	 * 1 to 6. The panel starts hidden.
	 */
	private void initExistingTestsChangeSettingsPanel (){

		existingTestsChangeSettingsPanel = new Box( BoxLayout.Y_AXIS );

		maxTestsToChangeNumber = new JSpinner();
		maxChangesPerTestNumber = new JSpinner();

		existingTestsChangeSettingsPanel.add( initSingleSetting( " tests", 10, maxTestsToChangeNumber ) );
		// Requires at least one attribute, because SpinnerNumberModel rejects a start value of 1
		// above a maximum of 0.
		existingTestsChangeSettingsPanel.add( initSingleSetting( " existing values per test", model.getAttributes().size(), maxChangesPerTestNumber ) );
		existingTestsChangeSettingsPanel.setVisible( false );
	}


	/**
	 * Configures the caller's spinner in place, with a minimum, start and step of 1, and returns a
	 * row holding a leading label, the spinner and labelTitle.
	 */
	private Box initSingleSetting  ( String labelTitle, int maxValue, JSpinner spinner ) {
		Box singleSettingPanel = new Box( BoxLayout.X_AXIS );
		JLabel maxNumTestsToChangeLabel1 = new JLabel ( "Change at most ");
		singleSettingPanel.add( maxNumTestsToChangeLabel1 );
		// setModel replaces the editor with a NumberEditor, which is a DefaultEditor subclass. The
		// cast on the next line therefore holds only because this call comes first.
		spinner.setModel( new SpinnerNumberModel(1, 1, maxValue, 1) );
		((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns( 4 );
		singleSettingPanel.add( spinner );
		JLabel maxNumTestsToChangeLabel2 = new JLabel (labelTitle);
		singleSettingPanel.add( maxNumTestsToChangeLabel2 );


		return singleSettingPanel;
	}


	@Override
	protected boolean verifyPanelCompletionBeforeExit( PanelWithTitle panel ) {
		// A null panel always passes. Otherwise the inherited checks must pass first.
		if (panel == null) return true;
		if (!super.verifyPanelCompletionBeforeExit(panel))
			return false;
		// Only the traces and requirements page has an extra rule: the user cannot leave it until
		// a trace selection is ready.
		if (panel.panel == reqsAndTracesPanel) {
			boolean noTraces = !traceSelectionPanel.traceSelectionReady();
			if (noTraces) {
				JOptionPane.showMessageDialog(this,
							     "Please add trace files first",
							     "Test Plan Alternatives",
							     JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}


	/**
	 * All six report kinds start selected, and each click re-runs updateButtons.
	 */
	private JPanel getContentPanel() {
		JPanel ret = new JPanel(new BorderLayout());
		Box panel = new Box(BoxLayout.Y_AXIS);

		// ctdCheckBox is assigned first, and updateButtons treats it as the sign that all six
		// boxes exist. setSelected fires no action events, so no listener runs while the later
		// boxes are still null.
		ctdCheckBox = new ExplainedCheckBox("Test plan from scratch", "ignores any existing tests, generates an effective test plan that achieves 100% coverage of the requirements");
		ActionListener updateButtonsAction = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				updateButtons();
			}
		};
		ctdCheckBox.addActionListener(updateButtonsAction);
		ctdCheckBox.setSelected(true);
		panel.add(ctdCheckBox);

		holesCheckBox = new ExplainedCheckBox("Subset holes", "reports interactions required by the coverage requirements, yet uncovered by the existing tests");
		holesCheckBox.addActionListener(updateButtonsAction);
		holesCheckBox.setSelected(true);
		panel.add(holesCheckBox);

		testSelectionCheckBox = new ExplainedCheckBox("Test selection", "selects a subset of existing tests that maintains the same coverage of the requirements as the existing set");
		testSelectionCheckBox.addActionListener(updateButtonsAction);
		testSelectionCheckBox.setSelected(true);
		panel.add(testSelectionCheckBox);

		enhancementCheckBox = new ExplainedCheckBox("Test enhancement", "creates tests that close the interaction coverage gaps in the existing test suite");
		enhancementCheckBox.addActionListener(updateButtonsAction);
		enhancementCheckBox.setSelected(true);
		panel.add(enhancementCheckBox);

		enhanceSelectCheckBox = new ExplainedCheckBox("Enhance-select", "generates a test plan that achieves 100% coverage of the requirements while reusing existing tests as much as possible");
		enhanceSelectCheckBox.addActionListener(updateButtonsAction);
		enhanceSelectCheckBox.setSelected(true);
		panel.add(enhanceSelectCheckBox);

		modifyEnhanceSelectCheckBox = new ExplainedCheckBox("Modify-Enhance-select", "generates a test plan that achieves 100% coverage of the requirements while augmenting existing tests with missing values and reusing existing tests as much as possible");
		modifyEnhanceSelectCheckBox.addActionListener(updateButtonsAction);
		modifyEnhanceSelectCheckBox.setSelected(true);
		panel.add(modifyEnhanceSelectCheckBox);

		panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		ret.add(panel);

		return ret;
	}

	@Override
	protected void createReport() {
		// Any nonzero confirmation result cancels the report without starting the worker thread.
		if (LicenseConfirmer.getConfirmation(this) != 0) 			
			return;
		new ReportComputer().start();
	}
	
	@Override
	protected void updateButtons() {
		// After the inherited logic, this method only ever disables the button. The button stays
		// enabled only if the base class enabled it, the traces are ready and at least one box is
		// checked. With all six unchecked, it is disabled even when traces are ready.
		super.updateButtons();
		if (!traceSelectionPanel.traceSelectionReady())
			createReportButton.setEnabled(false);
		if (ctdCheckBox == null) return;
		boolean someReport = ctdCheckBox.isSelected() || holesCheckBox.isSelected() || testSelectionCheckBox.isSelected() ||
				             enhancementCheckBox.isSelected() || enhanceSelectCheckBox.isSelected() || modifyEnhanceSelectCheckBox.isSelected();
		if (!someReport)
			createReportButton.setEnabled(false);
	}
	
	/**
	 * The label is HTML, with the name on one line and the explanation in parentheses below it. It
	 * is drawn black when the box is enabled and gray when disabled.
	 */
	private static class ExplainedCheckBox extends JCheckBox {
		private String text;
		private String explanation;
		
		private ExplainedCheckBox(String text, String explanation) {
			this.text = text;
			this.explanation = explanation;
			updateText();
		}
		
		private void updateText() {
			setText("<html><font color=\""+(isEnabled()?"black":"gray")+"\">"+text+"<br>("+explanation+")</font></html>");
		}
		
		/**
		 * Rebuilds the label on every enable change, so the text colour follows the state.
		 */
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			updateText();
		}
	}
	
	/**
	 * The report runs on its own thread rather than the event thread. The finally block restores
	 * the saved cursor when the last running report ends, on every exit, including the early
	 * returns after a failed import or a declined illegal-combinations dialog.
	 */
	private class ReportComputer extends Thread {
		
		public void run() {
			UsageReportSender.sendReport("Test Plan Alternatives", model) ;
			beginWaitCursor();
			try {
				// A report kind counts only if its box is both selected and enabled. A checked box
				// that has been disabled is ignored.
				boolean computeCtd = ctdCheckBox.isSelected() && ctdCheckBox.isEnabled();
				boolean computeSubsetHoles = holesCheckBox.isSelected() && holesCheckBox.isEnabled();
				boolean computeTestSelection = testSelectionCheckBox.isSelected() && testSelectionCheckBox.isEnabled();
				boolean computeEnhancement = enhancementCheckBox.isSelected() && enhancementCheckBox.isEnabled();
				boolean computeEnhanceSelect = enhanceSelectCheckBox.isSelected() && enhanceSelectCheckBox.isEnabled();
				boolean computeModifyEnhanceSelect = modifyEnhanceSelectCheckBox.isSelected() && modifyEnhanceSelectCheckBox.isEnabled();
				
				// The monitor is stored in the inherited progressListener field and also passed to
				// TestPlanAlternatives through the set.
				GraphicalProgressMonitor runMonitor = new GraphicalProgressMonitor(TestPlanAlternativesDialog.this, "Calculating CTD Solution", "", 10L);
				progressListener = runMonitor;
				WeakHashSet<IProgressListener> progressListenerSet = new WeakHashSet<>();
				progressListenerSet.add(runMonitor);
				CoverageRequirements goodPathReqs = model.getCoverageRequirementsAlternativeByName((String) covReqsCombo.getSelectedItem());
				CoverageRequirements badPathReqs = model.getNegativeCoverageRequirements();
				// Negative coverage requirements decide the mode. If any exist, both good and bad
				// paths are created. If there are none, only the good path is created.
				CombinatorialAlgorithmsInputProcessor.BadPathHandling badPath = !badPathReqs.isEmpty() ? CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS: CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_ONLY_GOOD_PATH;
				TraceFilesImporterUtil inputFilesImporter = new TraceFilesImporterUtil(TestPlanAlternativesDialog.this, model.getParentProject(), traceSelectionPanel.getTraceFiles());
				try {
					// A false result ends the run with no report. An exception here only shows an
					// error, and the run then goes on to build the report.
					if (!inputFilesImporter.importTraceFilesToProject()) return;
				} catch (Exception e) {
					GeneralExceptionHandler.showErrorMessageDialog(TestPlanAlternativesDialog.this, 
							String.format("Error occurred while copying input files into the model project's 'reportsInputs' folder: %s", e.getMessage()));
				}
				// The spinner values are Integer objects because their models were built from int
				// arguments. With allowChangingValues false, the limits are 0 and the attribute
				// selection is null.
				TestPlanAlternatives alternatives = new TestPlanAlternatives(model, computeCtd, computeSubsetHoles, computeTestSelection, computeEnhancement,
																			 computeEnhanceSelect, computeModifyEnhanceSelect, null,
																			 goodPathReqs, badPathReqs, badPath,
																			 traceSelectionPanel.getTraceFiles(), traceSelectionPanel.getDbDetails(),
																			 allowChangingValues,(allowChangingValues ? (Integer)maxTestsToChangeNumber.getValue() : 0),
																			 (allowChangingValues ? (Integer)maxChangesPerTestNumber.getValue() : 0),
																			 (allowChangingValues ? attrSelectPanel.getSelections() : null),
																			 new GuiIllegalTasksReporter(TestPlanAlternativesDialog.this),
																				new GUIDifferentAttributesReporter(TestPlanAlternativesDialog.this),progressListenerSet);
				
				// Usage for the good path is always sent. Usage for the bad path is sent again
				// only when negative requirements exist.
				UsageReportSender.sendTestPlanAlternatives(alternatives, true);
				if (!badPathReqs.isEmpty())
					UsageReportSender.sendTestPlanAlternatives(alternatives, false);
		
				// A null result means no explanation is needed. Otherwise a modal dialog blocks
				// this thread until the user chooses, and declining skips the report.
				ExplainIllegals illegalNCExplanations = alternatives.checkAndExplainIllegalNegativeCombinationsInSolution();
				boolean showReport = true;
				if (illegalNCExplanations != null) {
					ExplainIllegalNegativeCombinationsDialog illegalNCDialog = new ExplainIllegalNegativeCombinationsDialog(parentFrame, illegalNCExplanations);
					illegalNCDialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
					illegalNCDialog.setVisible(true);
					showReport = illegalNCDialog.isContinueToReport();
				}
				if (!showReport) return;
				// The concrete-values checkbox is read at this point, after computation, not when
				// the run starts.
				TestPlanAlternativesGUI gui = new TestPlanAlternativesGUI(alternatives, genConcValuesCheckBox.isSelected());
				gui.setVisible(true);
				
				// The monitor is removed only after the result window has opened. Early returns
				// and exceptions skip this removal.
				progressListenerSet.remove(runMonitor);
	
			} catch (IOException e) {
				GeneralExceptionHandler.showErrorMessageDialog(TestPlanAlternativesDialog.this, String.format("I/O error: %s", e.getMessage()));
			} catch (ErrorMessageException e) {
				e.showMessageDialog(TestPlanAlternativesDialog.this);
			}catch (LimitedVersionExceptions.DisabledFeatureException e) {
				GeneralExceptionHandler.showErrorMessageDialog(TestPlanAlternativesDialog.this, "You are using a limited version of IBM FOCUS in which this feature is not supproted.");
			} 
			catch (IllegalTaskInfo.IllegalTasksEncounteredException | OperationInterruptedException | DifferentAttributesEncounteredException e) {
				// no need to report this
			} catch (VirtualMachineError e) {
				// VirtualMachineError covers OutOfMemoryError. It is caught so that a large model
				// ends with a message rather than a silently dead thread.
				GeneralExceptionHandler.showErrorMessageDialog(TestPlanAlternativesDialog.this, "Insufficient heap space for generating this report: "+e.getMessage()+"\nTry reducing model size to resolve the issue.");
			} finally {
				// Runs on every exit path, including the early returns.
				endWaitCursor();
			}
		}
	}
	
}

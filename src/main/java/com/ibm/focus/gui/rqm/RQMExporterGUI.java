/*
 * Dialog that gathers RQM connection details, a naming scheme for exported items, owner and
 * existing-record options, then exports the good-path and bad-path test cases on a background
 * thread. RQMDetailsPanel reports readiness through RQMExporterDetailsListener, which sets the
 * readiness flags and calls updateStatus, the one place that enables or disables the export
 * button. Pressing export sets exportInProgress and starts RQMExporterThread. That thread saves
 * preferences, asks for confirmation, builds an RQMExporter and calls exportResult with either the
 * chosen attributes or the template text. Its finally block restores the cursor and clears the
 * in-progress flag so the button can be enabled again.
 */
package com.ibm.focus.gui.rqm;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.utils.AttributeSelectionPanelListener;
import com.ibm.focus.gui.utils.AttributeSelectionsPanel;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.GraphicalProgressMonitor;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.rqm.RQMExporter;
import com.ibm.focus.rqm.RQMExporter.ExportAs;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.FoCuSLogger;
import com.ibm.focus.utils.OperationInterruptedException;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

class RQMExporterGUI extends UIUtil.CenteredDialog {
	
	private JButton exportButton;
	/**
	 * True while the basic attribute-selection view is shown, false in advanced template mode; it
	 * picks which exportResult overload the export thread calls and whether updateStatus requires
	 * a selection.
	 */
	private boolean attrSelectionVisible;
	private AttributeSelectionsPanel attrSelectionPanel;
	/**
	 * Built lazily on the first switch to advanced mode; null until then, which is how the toggle
	 * handler knows it must create it.
	 */
	private JPanel titleTemplatePanel;
	private JTextField titleTemplate;
	private TitledBorder titlePanelBorder;
	/**
	 * Decides which widgets are shown or created: TERS shows the reuse check box and needs full
	 * details, TESTCASES shows categories and the flow panel, and any non-TERS type gets the
	 * existing-records panel.
	 */
	private ExportAs exportAs = null;
	/**
	 * Written by the owner radio buttons and read by the export thread when it builds the
	 * exporter.
	 */
	private boolean putUserAsOwner = true;
	/**
	 * Written by the existing-records radio buttons; it chooses both the exporter mode and whether
	 * the summary reports updated or ignored counts.
	 */
	private boolean overrideRecords = false;
	/**
	 * Either list may be null; the export thread counts a null list as zero test cases.
	 */
	private final List<Task> goodPathTestCases, badPathTestCases;
	private final CartesianProductModel model;
	private final String modelName;
	private final Attributes modelAttributes;
	/**
	 * Resolved once in the constructor from the project's RQM_DATA artifact folder and passed to
	 * the exporter and the TER check.
	 */
	private String rqmAuxDataFilesDir = null;
	private RQMDetailsPanel rqmDetailsPanel;
	private JCheckBox reuseEnvsCheckBox;
	/**
	 * Set by updateFullDetailsStatus; the export button can only be enabled while this is true.
	 */
	private boolean rqmDetailsReady = false;
	private RQMCategoriesPanel categoriesPanel;
	/**
	 * Set by updateBasicDetailsStatus; gates pushing the current RQM details into the categories
	 * panel.
	 */
	private boolean basicRQMDetailsReady = false;
	/**
	 * Volatile because the event thread and the export thread both write and read it.
	 */
	private volatile boolean exportInProgress = false;
	private final List<String> goodPathDescriptions;
	private final List<String> badPathDescriptions;
	/**
	 * Created only for TESTCASES and null otherwise, so the export thread checks it before use.
	 */
	private AttributeSelectionsPanel flowAttrSelectionPanel;

	/**
	 * Lays out a grid: row 0 holds the details panel, row 1 the reuse check box, row 2 the
	 * categories, row 3 the title, owner, existing-records and flow columns, and row 4 the
	 * buttons. The shared constraints object is reset fully before every add.
	 */
	RQMExporterGUI(Frame owner, CartesianProductModel model, List<Task> goodPath, List<Task> badPath, List<String> goodPathDescriptions,List<String> badPathDescriptions, ExportAs exportAs) {
		super(owner);
		setTitle("Prepare export to RQM");
		goodPathTestCases = goodPath;
		badPathTestCases = badPath;
		this.goodPathDescriptions = goodPathDescriptions;
		this.badPathDescriptions = badPathDescriptions;
		this.model = model;
		this.exportAs = exportAs;
		modelName = model.getName();
		modelAttributes = model.getAttributes();
		rqmAuxDataFilesDir = model.getParentProject().getArtifactSubFolderPath(CartesianProductModelProject.ModelProjectArtifactType.RQM_DATA);
				
		// The listener can fire before exportButton or categoriesPanel is assigned; updateStatus
		// null-checks both, so early callbacks do no harm.
		rqmDetailsPanel = new RQMDetailsPanel(this,new RQMExporterDetailsListener());
	
		JPanel mainPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbConstraints = new GridBagConstraints();
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.gridwidth = 3;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 0;
		gbConstraints.weightx = 0;
		gbConstraints.weighty = 0;
		mainPanel.add(rqmDetailsPanel, gbConstraints);
		
		reuseEnvsCheckBox = new JCheckBox("Read and reuse existing configurations for exported TERs");
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.gridwidth = 3;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 1;
		gbConstraints.weightx = 0;
		gbConstraints.weighty = 0;
		mainPanel.add(reuseEnvsCheckBox, gbConstraints);
		// Always created, because the export thread calls isSelected() for every export type; it
		// is only visible for TERS.
		reuseEnvsCheckBox.setVisible(exportAs == ExportAs.TERS);
					
		categoriesPanel = new RQMCategoriesPanel(this,"Test Cases Categories to set (Optional)",false);
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.gridwidth = 4;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 2;
		gbConstraints.weightx = 0;
		gbConstraints.weighty = 0;
		mainPanel.add(categoriesPanel, gbConstraints);
		// Always created, because savePreferences and the export thread use it for every type, but
		// only visible for TESTCASES; updateStatus sends details to it only while it is visible.
		categoriesPanel.setVisible(exportAs == ExportAs.TESTCASES);

		// Must run after modelAttributes and exportAs are assigned, since it reads both.
		JPanel titlePanel = getTitlePanel();
		gbConstraints.fill = GridBagConstraints.BOTH;
		gbConstraints.gridwidth = 1;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 3;
		gbConstraints.weightx = 1;
		gbConstraints.weighty = 1;
		mainPanel.add(titlePanel, gbConstraints);

		
		Box exportOwnerPanel = new Box(BoxLayout.Y_AXIS);
		exportOwnerPanel.setBorder(BorderFactory.createTitledBorder("Owner"));
		ButtonGroup optionsButtonGroup = new ButtonGroup();
		JRadioButton userButton = new JRadioButton("Put user name as owner");
		userButton.setEnabled(true);
		userButton.setSelected(true);
		userButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				putUserAsOwner = true;
			}
		});
		optionsButtonGroup.add(userButton);
		exportOwnerPanel.add(userButton);
		JRadioButton unassignedButton = new JRadioButton("Leave owner unassigned");
		unassignedButton.setEnabled(true);
		unassignedButton.setSelected(false);
		unassignedButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				putUserAsOwner = false;
			}
		});
		optionsButtonGroup.add(unassignedButton);
		exportOwnerPanel.add(unassignedButton);
		gbConstraints.fill = GridBagConstraints.VERTICAL;
		gbConstraints.gridwidth = 1;
		gbConstraints.gridx = 1;
		gbConstraints.gridy = 3;
		gbConstraints.weightx = 0;
		gbConstraints.weighty = 0;
		mainPanel.add(exportOwnerPanel, gbConstraints);
	

		// TERS exports need the full RQM details; for the other types only the existing-records
		// choice in column 2 is added.
		if (exportAs == ExportAs.TERS) {
			rqmDetailsPanel.enableFullDetails(true);
		} else {
			rqmDetailsPanel.enableFullDetails(false);
			Box overrideRecordsPanel = new Box(BoxLayout.Y_AXIS);
			overrideRecordsPanel.setBorder(BorderFactory.createTitledBorder("Existing records"));
			ButtonGroup overrideOptionsButtonGroup = new ButtonGroup();
			JRadioButton ignoreButton = new JRadioButton("Ignore existing records");
			ignoreButton.setEnabled(true);
			ignoreButton.setSelected(true);
			ignoreButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					overrideRecords = false;
				}
			});
			overrideOptionsButtonGroup.add(ignoreButton);
			overrideRecordsPanel.add(ignoreButton);
			JRadioButton overrideButton = new JRadioButton("Override existing records");
			overrideButton.setEnabled(true);
			overrideButton.setSelected(false);
			overrideButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					overrideRecords = true;
				}
			});
			overrideOptionsButtonGroup.add(overrideButton);
			overrideRecordsPanel.add(overrideButton);
			gbConstraints.fill = GridBagConstraints.VERTICAL;
			gbConstraints.gridwidth = 1;
			gbConstraints.gridx = 2;
			gbConstraints.gridy = 3;
			gbConstraints.weighty = 0;
			gbConstraints.weightx = 0;
			mainPanel.add(overrideRecordsPanel, gbConstraints);
		}
		
		// Lets a test-case export group by chosen attributes; the export thread passes these only
		// when the selection is partial.
		if (exportAs == ExportAs.TESTCASES) {
			JPanel flowAttrPanel = new JPanel();
			flowAttrPanel.setLayout(new BorderLayout());
			flowAttrSelectionPanel = new AttributeSelectionsPanel(modelAttributes.getNames(),modelAttributes.getDescriptions(),null);
			flowAttrPanel.add(flowAttrSelectionPanel, BorderLayout.CENTER);
			flowAttrPanel.setBorder(BorderFactory.createTitledBorder("Select flow attributes to group by (optional)"));
			gbConstraints.fill = GridBagConstraints.BOTH;
			gbConstraints.gridwidth = 1;
			gbConstraints.gridx = 3;
			gbConstraints.gridy = 3;
			gbConstraints.weighty = 1;
			gbConstraints.weightx = 1;
			mainPanel.add(flowAttrPanel, gbConstraints);
		}
		
		
		exportButton = new JButton("Export to RQM");
		exportButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The flag is set before the button is disabled, so a details callback during the
				// export cannot re-enable the button through updateStatus.
				exportInProgress = true;
				exportButton.setEnabled(false);
				(new RQMExporterThread()).start();
			}
		});
		// Starts disabled until the details listener reports full details ready.
		exportButton.setEnabled(false);
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.add(exportButton);
		buttonsPanel.add(closeButton);
		gbConstraints.fill = GridBagConstraints.NONE;
		gbConstraints.gridwidth = 3;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 4;
		gbConstraints.weightx = 0;
		gbConstraints.weighty = 0;
		mainPanel.add(buttonsPanel, gbConstraints);
		

		JMenuItem helpItem = new JMenuItem("Export to RQM");
		helpItem.addActionListener(new HelpItem("ExportToRQM",this));
		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);
		helpMenu.add(helpItem);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);
				
		getContentPane().add(mainPanel);
		pack();
	}

	/**
	 * Builds the naming section, with a toggle between selecting attributes (basic) and editing a
	 * free-text template (advanced). Selection changes call updateStatus because the basic mode
	 * needs at least one attribute.
	 */
	private JPanel getTitlePanel() {
		final JPanel titlePanel = new JPanel();
		titlePanel.setLayout(new BorderLayout());
		ArrayList<String> attrsForTitle = modelAttributes.getNames();
		ArrayList<String> attrDescsForTitle = modelAttributes.getDescriptions();
		if (exportAs == ExportAs.TERS) {
			// Test case is meaningless in case of environments
			int indexOfTCAttr = attrsForTitle.indexOf("TestCase");
			if (indexOfTCAttr >= 0) {
				attrsForTitle.remove(indexOfTCAttr);
				attrDescsForTitle.remove(indexOfTCAttr);
			}
		}
		final String titlesType = (exportAs == ExportAs.TESTCASES)?"test cases":"test environments";
		attrSelectionPanel = new AttributeSelectionsPanel(attrsForTitle,attrDescsForTitle,null);
		attrSelectionPanel.addAttributeSelectionPanelListener(new AttributeSelectionPanelListener() {
			@Override
			public void onSelectionChanged() {updateStatus();}
		});
		titlePanel.add(attrSelectionPanel,BorderLayout.CENTER);
		// Null marks the advanced panel as not yet built; the toggle handler creates it on first
		// use.
		titleTemplatePanel = null;
		
		attrSelectionVisible = true;
		JPanel advBtnPanel = new JPanel();
		final JButton advTitleBtn = new JButton("Advanced >>");
		advTitleBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (attrSelectionVisible) {
					if (titleTemplatePanel == null) {
						// The default template comes from the current selections; for example,
						// choosing OS and Browser gives "<model>_<test_number>_OS:<att_name =
						// OS>_Browser:<att_name = Browser>".
						StringBuilder sb = new StringBuilder();
						sb.append("<model>_<test_number>");
						for (String attr:attrSelectionPanel.getSelections()) {
							sb.append("_" + attr + ":" + "<att_name = " + attr + ">");
						}
						titleTemplate = new JTextField(sb.toString());
						// The scroll bar shares the text field's horizontal visibility model, so
						// it scrolls a template longer than the field.
						JScrollBar scrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
						BoundedRangeModel brm = titleTemplate.getHorizontalVisibility();
						scrollBar.setModel(brm);
					
						titleTemplatePanel = new JPanel();
						titleTemplatePanel.setLayout(new BoxLayout(titleTemplatePanel, BoxLayout.Y_AXIS));
						titleTemplatePanel.add(new JLabel("Available wildcards:"));
						titleTemplatePanel.add(new JLabel("<model> - model name"));
						titleTemplatePanel.add(new JLabel("<test_number> - line number"));
						titleTemplatePanel.add(new JLabel("<requirements> - requirements covered by test"));
						titleTemplatePanel.add(new JLabel("<att_name = XXX> - value of attribute XXX"));
						JLabel longestLabel = new JLabel("<att_val_desc = XXX> - description of the value of attribute XXX"); // determines the preferred width below
						titleTemplatePanel.add(longestLabel);
						// The good/bad wildcard is listed only when there is at least one bad-path
						// test case.
						if ((badPathTestCases != null) && (badPathTestCases.size() > 0)) {
							titleTemplatePanel.add(new JLabel("<good_bad> - \"goodPath\" vs \"badPath\""));
						}
						titleTemplatePanel.add(titleTemplate);
						titleTemplatePanel.add(scrollBar);
						// Preferred size: at least the size of the attribute selection panel and wide enough for the longest label
						Dimension curSize = attrSelectionPanel.getSize();
						Dimension newSize = new Dimension();
						// For example, if the selection panel is 300 pixels wide and the longest
						// label prefers 420, the width becomes 440; the height likewise never
						// shrinks below the current panel's.
						newSize.width = Math.max(curSize.width, longestLabel.getPreferredSize().width + 20);
						newSize.height = Math.max(curSize.height, titleTemplatePanel.getPreferredSize().height);
						titleTemplatePanel.setPreferredSize(newSize);
					} else {
						// On later switches the template is rebuilt from the current selections,
						// which replaces any text typed in an earlier advanced session.
						StringBuilder sb = new StringBuilder();
						sb.append("<model>_<test_number>");
						for (String attr:attrSelectionPanel.getSelections()) {
							sb.append("_" + attr + ":" + "<att_name = " + attr + ">");
						}
						titleTemplate.setText(sb.toString());
					}
					titlePanel.remove(attrSelectionPanel);
					titlePanel.add(titleTemplatePanel, BorderLayout.CENTER);
					advTitleBtn.setText("<< Basic");
					titlePanelBorder.setTitle("Insert template for " + titlesType + " names");
				} else {
					titlePanel.remove(titleTemplatePanel);
					titlePanel.add(attrSelectionPanel, BorderLayout.CENTER);
					advTitleBtn.setText("Advanced >>");
					titlePanelBorder.setTitle("Select attributes for " + titlesType + " names");
				}
				// The flag flips after the views are swapped; updateStatus then re-evaluates the
				// button, since advanced mode needs no selection, and pack resizes the dialog to
				// the new content.
				attrSelectionVisible = !attrSelectionVisible;
				updateStatus();
				titlePanel.repaint();
				pack();
			}
		});
		advBtnPanel.add(advTitleBtn,BorderLayout.SOUTH);
		titlePanel.add(advBtnPanel,BorderLayout.SOUTH);
		
		// Created after the toggle listener is registered, but the listener reads titlePanelBorder
		// only when clicked, by which time it is set.
		titlePanelBorder = BorderFactory.createTitledBorder("Select attributes for " + titlesType +" names");
		titlePanel.setBorder(titlePanelBorder);
		
	    return titlePanel;
	}

	/**
	 * Recomputes derived UI state from the shared flags and is called from listener callbacks,
	 * selection changes, mode switches and the end of an export.
	 */
	private void updateStatus() {
		if ((categoriesPanel != null) && categoriesPanel.isVisible() && basicRQMDetailsReady) {
			// Keeps the categories panel on the latest connection details once the basic details
			// are complete.
			categoriesPanel.setRqmDetails(rqmDetailsPanel.getRQMDetails());
		}
		if (exportButton != null) {
			// Export needs the full RQM details. In basic title mode it also needs at least one
			// title attribute; the advanced template mode needs none. It stays disabled while an export runs.
			exportButton.setEnabled(!exportInProgress && rqmDetailsReady && (!attrSelectionVisible || !attrSelectionPanel.isEmpty()));
		}
	}
	

	/**
	 * Bridges RQMDetailsPanel readiness reports into the two readiness flags and then refreshes
	 * the button state.
	 */
	private class RQMExporterDetailsListener implements RQMDetailsPanel.IRQMDetailsPanelListener {
		@Override
		public void updateBasicDetailsStatus(boolean basicDetailsReady) {
			basicRQMDetailsReady = basicDetailsReady;
			updateStatus();
		}
		@Override
		public void updateFullDetailsStatus(boolean fullDetailsReady) {
			rqmDetailsReady = fullDetailsReady;
			updateStatus();
		}
	}
	
	/**
	 * Runs the whole export away from the event thread so the dialog stays responsive; any early
	 * exit has to clear exportInProgress, or the button stays disabled.
	 */
	private class RQMExporterThread extends Thread {
		
		private GraphicalProgressMonitor progressListener = null;
		
		@SuppressWarnings("null")
		@Override
		public void run() {
			// Preferences are saved before confirmation, so they persist even when the user
			// declines.
			savePreferences();
			
			// For example, 5 good-path cases and a null bad-path list give a count of 5.
			int numTestCases = 0;
			if (goodPathTestCases != null) numTestCases += goodPathTestCases.size();
			if (badPathTestCases != null)  numTestCases += badPathTestCases.size();
			
			int userReply = JOptionPane.showConfirmDialog(RQMExporterGUI.this,
					String.format("You are about to export %d %s into RQM." + "%s Continue?",numTestCases,exportAs.toString(),
							(exportAs == ExportAs.TERS)?"\nRequired environments which do not yet exist will be created as well\n":""),
					"Confirm Export",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
			if (userReply != JOptionPane.YES_OPTION) {
				// Declining has to clear the flag and refresh, because the button was disabled
				// when this thread started.
				exportInProgress = false;
				updateStatus();
				return;
			}
		
			// Indicate "busy" state
			Cursor saveCursor = RQMExporterGUI.this.getCursor();
			RQMExporterGUI.this.setCursor(new Cursor(Cursor.WAIT_CURSOR));		
			String reportName;
			// Any type other than TESTCASES or TESTENVS, that is TERS, uses the default report
			// name.
			switch (exportAs) {
			case TESTCASES:
				reportName = "Export Test Cases to RQM"; break;
			case TESTENVS:
				reportName = "Export Environments to RQM"; break;
			default:
				reportName = "Export TERs to RQM"; break;
			}
			// The usage report is sent before the export is attempted, whatever its outcome.
			UsageReportSender.sendReport(reportName,model);
			
			RQMExporter exporter = null;
			try {
				exporter = new RQMExporter(rqmDetailsPanel.getRQMDetails(),model,modelName,putUserAsOwner,overrideRecords,reuseEnvsCheckBox.isSelected());
				
				// Check that previously extracted TERs still exist (otherwise coverage can be affected)
				if (exportAs == ExportAs.TERS) {
					// Returns the URL of the first missing TER, or null when all still exist.
					String missingTERUrl = exporter.verifyTERsStillExist(rqmAuxDataFilesDir);
					if (missingTERUrl != null) {
						userReply = JOptionPane.showConfirmDialog(RQMExporterGUI.this,
								String.format("Note that some of the TERs extracted during import no longer exist in RQM.%nFirst missing TER encountered %s%nThis can affect coverage.%nContinue?",missingTERUrl),
								"Confirm Export",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
						if (userReply != JOptionPane.YES_OPTION) {
							// Returning inside the try still runs the finally block, which
							// restores the cursor and re-enables the button.
							return;
						}
					}
				}
				
				List<String> flowAttrNames = null;
				// Only a partial flow-attribute selection is passed; otherwise null is passed.
				if ((flowAttrSelectionPanel != null) && flowAttrSelectionPanel.isPartial()) {
					flowAttrNames = flowAttrSelectionPanel.getSelections();
				}
				
				progressListener = new GraphicalProgressMonitor(RQMExporterGUI.this,"","",10L);
				// Basic mode passes the chosen attribute list, advanced mode passes the raw
				// template text.
				if (attrSelectionVisible) {
					
					exporter.exportResult(goodPathTestCases,badPathTestCases,goodPathDescriptions, badPathDescriptions,exportAs,attrSelectionPanel.getSelections(),modelAttributes,rqmAuxDataFilesDir,
							categoriesPanel.getCategoriesMap(),flowAttrNames,progressListener);
				} else {
					exporter.exportResult(goodPathTestCases,badPathTestCases,goodPathDescriptions, badPathDescriptions,exportAs,titleTemplate.getText(),modelAttributes,rqmAuxDataFilesDir,
							categoriesPanel.getCategoriesMap(),flowAttrNames,progressListener);
				}
				// With overriding on, the summary reports updated records; otherwise it reports
				// records left as already existing.
				JOptionPane.showMessageDialog(RQMExporterGUI.this,
						String.format("Export to RQM completed %s. %d %s added, %d records %s%s",
								(exporter.isWarningsDuringExport() ? "with warnings" : "sucessfully"),
								exporter.getNumAddedRecords(),
								(exportAs == ExportAs.TERS ? "test execution records and environments" : exportAs.toString()),
								overrideRecords ? exporter.getNumUpdatedRecords() : exporter.getNumIgnoredRecords(),
								overrideRecords ? "updated" : "already existing",
								(exporter.isWarningsDuringExport() ? ("\nSee FoCuS log at " + FoCuSLogger.getLoggerPath() + " for more details") : "")));
			} catch (NumberFormatException e) {
				// A NumberFormatException from the exporter is presented as an internal error with
				// its message.
				GeneralExceptionHandler.showErrorMessageDialog(RQMExporterGUI.this,"Internal error: " + e.getMessage());
			} catch (IOException e) {
				GeneralExceptionHandler.showErrorMessageDialog(RQMExporterGUI.this,"IO exception: " + e.getMessage());
			} catch (ErrorMessageException e) {
				// ErrorMessageException shows its own dialog.
				e.showMessageDialog(RQMExporterGUI.this);
			} catch (OperationInterruptedException e) {
				// Reports the counts the exporter had reached when the operation was interrupted.
				JOptionPane.showMessageDialog(RQMExporterGUI.this,String.format("Export to RQM interrupted. %d records added, %d records %s",
						exporter.getNumAddedRecords(),overrideRecords ? exporter.getNumUpdatedRecords() : exporter.getNumIgnoredRecords(),
						overrideRecords ? "updated" : "already existing"));
			} finally {
				// Runs on success, failure and early return, so the dialog never stays busy or
				// locked.
				RQMExporterGUI.this.setCursor(saveCursor);
				exportInProgress = false;
				updateStatus();
			}			
		}
	}
	
	/**
	 * Persists the connection and category settings of both panels; called at the start of every
	 * export run.
	 */
	private void savePreferences() {
		rqmDetailsPanel.savePreferences();
		categoriesPanel.savePreferences();
	}
}

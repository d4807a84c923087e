package com.ibm.focus.gui.hpqc;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.export.TestPlanExporter;
import com.ibm.focus.gui.utils.BrowserLaunch;
import com.ibm.focus.gui.utils.FileDialogUtil;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.GraphicalProgressMonitor;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.PreferencesHandler;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.hpqc.HPQCDetails;
import com.ibm.focus.hpqc.HPQCExporter;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.FileUtil;
import com.ibm.focus.utils.OperationInterruptedException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog that collects HPQC column values and templates, then writes the good and bad path test
 * plans to CSV on a background thread. The good path file is written first; the bad path file is
 * either merged into it or written beside it.
 */
public class HPQCExporterDialog extends UIUtil.CenteredDialog {

	/**
	 * The test cases to export in good path mode
	 */
	private final List<Task> goodPathTestCases;
	
	/**
	 * The test cases to export in bad path mode
	 */
	private final List<Task> badPathTestCases;

	/**
	 * The test cases as model tasks, whose requirements and scores are exported
	 */
	private final List<Task> goodPathAbsTestCases;

	private final List<Task> badPathAbsTestCases;

	/**
	 * The model to export
	 */
	private final CartesianProductModel model;

	/**
	 * The model name
	 */
	private final String modelName;

	/**
	 * The model attributes
	 */
	private final Attributes modelAttributes;

	/**
	 * The HPQC subject template field
	 */
	private JTextField subjectTemplateField = new JTextField(20);

	/**
	 * The HPQC test case name template
	 */
	private JTextField testNameTemplateField = new JTextField(20);

	/**
	 * The HPQC application field
	 */
	private JTextField applicationField = new JTextField(20);

	/**
	 * The HPQC project phase field
	 */
	private JTextField projectPhaseField = new JTextField(20);

	/**
	 * The HPQC test case type field
	 */
	private JTextField codeTypeField = new JTextField(20);

	/**
	 * List of custom HPQC columns names fields
	 */
	private List<JTextField> customColumnsNamesFields = new ArrayList<JTextField>();

	/**
	 * List of custom HPQC columns templates fields
	 */
	private List<JTextField> customColumnsTemplatesFields = new ArrayList<JTextField>();

	/**
	 * The export file button
	 */
	private JButton exportButton;

	/**
	 * The file for export text field
	 */
	private JTextField exportedFileField = new JTextField(20);
	
	/**
	 * Indicates whether the plan file should be exported as a single file
	 * for both good and bad paths
	 */
	private JCheckBox bothPathsSingleFileCheckBox = new JCheckBox(
			"Export good and bad paths to a single file");

	/**
	 * The file chooser used for the export
	 */
	private JFileChooser exportFileChooser;

	/**
	 * If selected file exists and approved to overwrite
	 */
	private boolean approvedOverwrite = false;
	
	/**
	 * The descriptions of test plan for good path
	 */
	private final List<List<TestPlanExporter.TestPlanExporterData.LinedDescription>> goodPathDescriptions;

	/**
	 * The descriptions of test plan for bad path
	 */
	private final List<List<TestPlanExporter.TestPlanExporterData.LinedDescription>> badPathDescriptions;
	
	/**
	 * The descriptions of test plan for all tasks
	 */
	private final List<List<TestPlanExporter.TestPlanExporterData.LinedDescription>> allTasksDescriptions;

    /**
     * The Combinatorial Algorithms Input Processor
     */
    private CombinatorialAlgorithmsInputProcessor inputProcessor;

    /**
	 * Constructs the dialog
	 * 
	 * @param owner
	 *            the parent frame
	 * @param model
	 *            the model to export
	 * @param exportData
	 *            the data for the export
	 * @param inputProcessor
     *            the combinatorial algorithms input processor
	 */
	public HPQCExporterDialog(Frame owner, CartesianProductModel model, HPQCExporter.HPQCExporterData exportData, CombinatorialAlgorithmsInputProcessor inputProcessor) {
		// Both path lists may be null, and that is handled at export time. The three description
		// lists are passed on as given and must follow the order of the tasks they describe.
		super(owner);
		setTitle("Prepare export to HPQC");
		
		this.goodPathTestCases = exportData.goodPathTests;
		this.badPathTestCases = exportData.badPathTests;
		this.goodPathAbsTestCases = exportData.goodPathAbsTests;
		this.badPathAbsTestCases = exportData.badPathAbsTests;
		
	    this.inputProcessor = inputProcessor;
		this.model = model;
		this.modelName = model.getName();
		this.modelAttributes = model.getAttributes();

		this.goodPathDescriptions = exportData.goodPathDescriptions;
		this.badPathDescriptions = exportData.badPathDescriptions;
		this.allTasksDescriptions = exportData.allTestsDescriptions;

		// Create the HPQC details panel
		Box hpqcDetailsPanel = new Box(BoxLayout.Y_AXIS);

		 // These wildcard lines are labels only. Template expansion is done by HPQCExporter, not
		 // here.
		 hpqcDetailsPanel.add(createLabelBox("Available wildcards for templates:",
                 Color.MAGENTA));
		 hpqcDetailsPanel.add(createLabelBox("<model> - model name",
				 Color.MAGENTA));
		 hpqcDetailsPanel.add(createLabelBox("<test_number> - line number",
                 Color.MAGENTA));
		 hpqcDetailsPanel.add(createLabelBox("<att_name = XXX> - value of attribute XXX",
                 Color.MAGENTA));
		 hpqcDetailsPanel.add(createLabelBox("<att_val_desc = XXX> - description of the value of attribute XXX",
                 Color.MAGENTA));

		// Each label is also the component name and the preferences key for its default value, so
		// renaming a label drops its saved default.
		hpqcDetailsPanel.add(addTextField(subjectTemplateField, "Subject <Template>:"));
		hpqcDetailsPanel.add(addTextField(testNameTemplateField, "Test Case Name <Template>:"));
		hpqcDetailsPanel.add(addTextField(applicationField, "Application Affected:"));
		hpqcDetailsPanel.add(addTextField(projectPhaseField, "Project Phase:"));
		hpqcDetailsPanel.add(addTextField(codeTypeField, "Type:"));

		hpqcDetailsPanel.setBorder(BorderFactory.createTitledBorder("HPQC Columns"));

		// The main panel
		JPanel mainPanel = new JPanel(new GridBagLayout());

		// Add the HPQC details panel
		GridBagConstraints gbConstraints = new GridBagConstraints();
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.gridwidth = 4;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 0;
		gbConstraints.weightx = 0.0;
		gbConstraints.weighty = 0.0;
		mainPanel.add(hpqcDetailsPanel, gbConstraints);

		// This box is for the custom columns
		final Box customFieldsBox = new Box(BoxLayout.Y_AXIS);
		customFieldsBox.setBorder(BorderFactory.createTitledBorder("Custom Columns"));

		// The "Add Column" button
		JButton addCustomFieldButton = new JButton("Add Column");
		// A new custom row starts empty, which disables Export until both of its fields are
		// filled. pack() resizes the dialog so the new row fits.
		addCustomFieldButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				customFieldsBox.add(addCustomFieldTextFields());
				updateStatus();
				pack();
				validate();
			}
		});
		customFieldsBox.add(addCustomFieldButton);
		
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.gridwidth = 4;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 1;
		gbConstraints.weightx = 0.0;
		gbConstraints.weighty = 0.0;
		mainPanel.add(customFieldsBox, gbConstraints);
		
		Box exportedFilePanel = new Box(BoxLayout.Y_AXIS);
		exportedFilePanel.setBorder(BorderFactory
				.createTitledBorder("Location and file name for export"));
		exportedFilePanel.add(addFileChooserField());
		exportedFilePanel.add(bothPathsSingleFileCheckBox);

		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.gridwidth = 4;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 2;
		gbConstraints.weightx = 0.0;
		gbConstraints.weighty = 0.0;
		mainPanel.add(exportedFilePanel, gbConstraints);

		// Add the Export and Close buttons
		exportButton = new JButton("Export");
		exportButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Start the export thread
				new HPQCExporterThread().start();
			}
		});
		// Export stays disabled until every required field and a file path are filled. The path
		// field is read-only and is set only by selectFile.
		exportButton.setEnabled(false);

		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		// The buttons panel
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.add(exportButton);
		buttonsPanel.add(closeButton);

		gbConstraints.fill = GridBagConstraints.NONE;
		gbConstraints.gridwidth = 4;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 3;
		gbConstraints.weightx = 0.0;
		gbConstraints.weighty = 0.0;
		mainPanel.add(buttonsPanel, gbConstraints);

		// Create the help item
		JMenuItem helpItem = new JMenuItem("Export to QC");
		helpItem.addActionListener(new HelpItem("ExportToHPQC", this));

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
	 * Adds name and template fields for a custom hpqc column   
	 */
	private Box addCustomFieldTextFields() {
		JLabel nameLabelField = new JLabel("Name: ");
		final JTextField nameField = new JTextField(20);
		nameField.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				updateStatus();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateStatus();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				updateStatus();
			}
		});
		// Names and templates go into two parallel lists at the same index. updateStatus and
		// getHPQCDetails pair them by position, so both lists must always grow together.
		this.customColumnsNamesFields.add(nameField);

		JLabel templateLabelField = new JLabel("Template: ");
		final JTextField templateField = new JTextField(20);
		templateField.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				updateStatus();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateStatus();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				updateStatus();
			}
		});
		this.customColumnsTemplatesFields.add(templateField);

		Box fieldBox = new Box(BoxLayout.X_AXIS);
		fieldBox.add(nameLabelField);
		fieldBox.add(nameField);
		fieldBox.add(templateLabelField);
		fieldBox.add(templateField);
		
		return fieldBox;
    }
    
    /**
     * Adds a component of file chooser field to choose the name of the exported test plan file
     * @return the component containing file chooser field
     */
    private Component addFileChooserField() {
		String label = "File for Export:";

		JLabel labelField = new JLabel(label);
		// Button for file selection
		JButton browseButton = new JButton("Browse");
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Pop up the dialog
				selectFile();
			}
		});
		exportedFileField.setName(label);
		exportedFileField.setEditable(false);

		Box fieldBox = new Box(BoxLayout.X_AXIS);
		fieldBox.add(labelField);
		fieldBox.add(exportedFileField);
		fieldBox.add(browseButton);
		
		initializeFileChooser();
		return fieldBox;
	}
    
	/**
	 * Prepares the file chooser for file selection
	 */
	private void initializeFileChooser() {
		exportFileChooser = new JFileChooser();
		exportFileChooser.setDialogTitle("Choose name and location for file");
		// The chooser opens in the model's directory and offers only the .csv filter, with no "all
		// files" option.
		exportFileChooser.setCurrentDirectory(model.getDir());
		// Only allow selection of .csv files
		exportFileChooser.removeChoosableFileFilter(exportFileChooser.getAcceptAllFileFilter());
		exportFileChooser.addChoosableFileFilter(new FileDialogUtil.ExtensionFileFilter(".csv", "csv files"));
	}

    /**
     * Selects file for export, after acquiring confirmation for overwrite in case it exists
     */
    private void selectFile() {
		File selectedFile = null;
		// Loops until the user picks a file that is new or approved for overwrite. Cancelling at
		// any point leaves the current path unchanged.
		while (selectedFile == null) {
			// This is reset on each pass, so an approval only counts for the file finally kept.
			approvedOverwrite = false;
			int returnVal = exportFileChooser.showOpenDialog(this);
			if (returnVal != JFileChooser.APPROVE_OPTION) {
				// User decided to cancel
				return;
			}
			selectedFile = exportFileChooser.getSelectedFile();
			// The chosen file goes through validateExtension before the existence check, so the
			// check applies to the file that will actually be written.
			selectedFile = FileUtil.validateExtension(selectedFile, ".csv");
			// Ask for approval if the file already exists
			if (selectedFile.exists()) {
				int overwrite = JOptionPane.showOptionDialog(
						this,
						"The file already exists. Click OK to overwrite, or Cancel to choose another file.",
						"File Exists", JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE, null, null, null);
				if (overwrite != JOptionPane.OK_OPTION) {
					selectedFile = null;
				}
				else {
					approvedOverwrite = true;
				}
			}
		}
		// Stores the validated file in the chooser, so a later re-prompt in checkOverwriteFile
		// opens on it.
		exportFileChooser.setSelectedFile(selectedFile);

		// Enable the export button
		exportedFileField.setText(selectedFile.getAbsolutePath());
		updateStatus();
	}

	/**
	 * Checks whether to approve overwriting existing file.
	 */
	private File checkOverwriteFile(File initialFile) {
		File selectedFile = initialFile;
		// Ask for approval if the file already exists
		if (initialFile.exists() && !(approvedOverwrite
				&& initialFile.getAbsolutePath().equals(exportedFileField.getText().trim()))) {
			int overwrite = JOptionPane.showOptionDialog(
					this,
					"The file " + initialFile.getAbsolutePath() + " already exists. Click OK to overwrite, or Cancel to choose another file.",
					"File Exists", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE, null, null, null);
			if (overwrite != JOptionPane.OK_OPTION) {
				selectedFile = null;
			}
		}
		
		// Choose another file
		while (selectedFile == null) {
			int returnVal = exportFileChooser.showOpenDialog(this);
			if (returnVal != JFileChooser.APPROVE_OPTION) {
				// User decided to cancel
				return null;
			}
			selectedFile = exportFileChooser.getSelectedFile();
			selectedFile = FileUtil.validateExtension(selectedFile, ".csv");
			// Ask for approval if the file already exists
			if (selectedFile.exists()) {
				int overwrite = JOptionPane.showOptionDialog(
						this,
						"The file already exists. Click OK to overwrite, or Cancel to choose another file.",
						"File Exists", JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE, null, null, null);
				if (overwrite != JOptionPane.OK_OPTION) {
					selectedFile = null;
				}
			}
		}
		return selectedFile;
	}

	/**
	 * Creates a labelled text field component for entering data for export
	 * 
	 * @param field
	 *            the field to update
	 * @param label
	 *            the label for the component in the dialog
	 * @return the component to be added
	 */
	private Box addTextField(JTextField field, String label) {
		JLabel labelField = new JLabel(label);
		field.setName(label);
		field.getDocument().addDocumentListener(new DocumentListener() {

			public void changedUpdate(DocumentEvent e) {
				updateStatus();
			}

			public void insertUpdate(DocumentEvent e) {
				updateStatus();
			}

			public void removeUpdate(DocumentEvent e) {
				updateStatus();
			}
		});

		// Align field and label
		Box fieldBox = new Box(BoxLayout.X_AXIS);
		fieldBox.add(labelField);
		fieldBox.add(field);

		// Set the default value for the field, if exists
		String defaultValue = PreferencesHandler.getValue(label);
		if (defaultValue != null) {
			field.setText(defaultValue);
		}
		
		return fieldBox;
	}

	/**
	 * Updates the export button state
	 */
	private void updateStatus() {

		boolean readyForExport = false;

		// Checks use trimmed text, so a field holding only spaces counts as empty. With no custom
		// rows, the required fields and the path are enough.
		if ((subjectTemplateField.getText().trim().length() > 0)
				&& (testNameTemplateField.getText().trim().length() > 0)
				&& (applicationField.getText().trim().length() > 0)
				&& (projectPhaseField.getText().trim().length() > 0)
				&& (codeTypeField.getText().trim().length() > 0)
				&& exportedFileField.getText().trim().length() > 0) {
			readyForExport = true;
			// Every custom row needs both a name and a template. One half-filled row blocks the
			// export.
			for (int i = 0; i < customColumnsNamesFields.size(); i++) {
				JTextField nameField = customColumnsNamesFields.get(i);
				JTextField templateField = customColumnsTemplatesFields.get(i);
				if (nameField.getText().trim().isEmpty() || templateField.getText().trim().isEmpty()) {
					readyForExport = false;
					break;
				}
			}
		}
		
		exportButton.setEnabled(readyForExport);
	}

	/**
	 * Creates label box and returns it
	 * @param labelText
	 * 		the label text
	 * @param labelColor
	 * 		the color of the label
	 * @return
	 * 		the created label box
	 */
	private Component createLabelBox(String labelText, Color labelColor) {
		Box labelBox = new Box(BoxLayout.X_AXIS);
		JLabel label = new JLabel(labelText);
		label.setForeground(labelColor);
		labelBox.add(label);
		return labelBox;
	}

	/**
	 * Thread for performing the HPQC export
	 */
	private class HPQCExporterThread extends Thread {

		/**
		 * Runs off the event thread so the progress monitor and dialogs can update during export.
		 * The cursor is restored in finally, including on the early returns.
		 */
		public void run() {
			Cursor saveCursor = getCursor();
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			
			// Send usage report for "Export to HPQC"
			UsageReportSender.sendReport("Export to HPQC", model);

			HPQCExporter exporter = null;
       		try {
    			String exportedFilePath = exportedFileField.getText().trim();
           		File goodPathFile = new File(exportedFilePath);

           		exporter = new HPQCExporter(getHPQCDetails(), modelName);

				// Declining the overwrite and cancelling the chooser ends the export before
				// anything is written.
				goodPathFile = checkOverwriteFile(goodPathFile);
        		if (goodPathFile == null) {
        			return;
        		}
    			
        		// When paths are combined, scores must line up with allTasks: good path scores
        		// first (true), then bad path scores (false). If the good path list is null, this
        		// empty list takes the bad path scores.
        		List<Integer> scores = new ArrayList<Integer>();
        		List<Task> allTasks;
        		List<Task> allAbsTasks;
        		List<List<TestPlanExporter.TestPlanExporterData.LinedDescription>> allDescs;
        		if (bothPathsSingleFileCheckBox.isSelected()) {
        			// Create the tasks and descriptions lists for both good and bad paths
        			allTasks = new ArrayList<Task>();
        			allAbsTasks = new ArrayList<Task>();
        			if (goodPathTestCases != null) {
        				allTasks.addAll(goodPathTestCases);
        				allAbsTasks.addAll(goodPathAbsTestCases);
        				scores = model.getRequirementsTraceability().computeScores(inputProcessor,
								goodPathAbsTestCases, true);
        			}
        			if (badPathTestCases != null) {
        				allTasks.addAll(badPathTestCases);
        				allAbsTasks.addAll(badPathAbsTestCases);
        				scores.addAll(model.getRequirementsTraceability().computeScores(inputProcessor,
								badPathAbsTestCases, false));
        			}
        			// Combined mode uses the descriptions prepared for all tests, not a join of
        			// the two per-path lists.
        			allDescs = allTasksDescriptions;
        		}
        		else {
        			// In separate mode only the good path goes into this file. The bad path is
        			// handled after the first file is written and opened.
        			allTasks = goodPathTestCases;
        			allAbsTasks = goodPathAbsTestCases;
        			scores = model.getRequirementsTraceability().computeScores(inputProcessor,
							goodPathAbsTestCases, true);
        			allDescs = goodPathDescriptions;
        		}
           		// Requirement strings and scores are computed from the same tasks as model tasks, so
           		// they match row for row.
           		exporter.exportResult(goodPathFile, allTasks, allDescs,
						modelAttributes, new GraphicalProgressMonitor(
								HPQCExporterDialog.this, "", "", 10L),
						model.getRequirementsTraceability().computeRequirementsStrings(allAbsTasks), scores);
           		
        		// Open the exported file
        		BrowserLaunch.openURL(goodPathFile.getAbsolutePath(), HPQCExporterDialog.this);
        		
        		// Export the bad paths test plan also to a separate file if exists and if not choosing to combine into a single file
    			if (badPathTestCases != null && !badPathTestCases.isEmpty()
           				&& !bothPathsSingleFileCheckBox.isSelected()) {
           			// Export the bad path by changing the name of the good path file
           			exportedFilePath = goodPathFile.getAbsolutePath();
           			String ext = exportedFilePath.substring(exportedFilePath.lastIndexOf("."));
           			// The suffix goes before the last dot of the path. For example, "plan.csv"
           			// becomes "plan-badPath.csv".
           			String name = exportedFilePath.substring(0, exportedFilePath.lastIndexOf("."));
           			File badPathFile = new File(name + "-badPath" + ext);
					// Cancelling here returns after the good path file has already been written,
					// and no completion message is shown.
					badPathFile = checkOverwriteFile(badPathFile);
					if (badPathFile == null) {
						return;
					}
					// false marks these scores as bad path, matching the flag used in combined
					// mode.
					List<Integer> badPathScores = model.getRequirementsTraceability().computeScores(inputProcessor,
							badPathAbsTestCases, false);
					exporter.exportResult(badPathFile, badPathTestCases,
							badPathDescriptions, modelAttributes,
							new GraphicalProgressMonitor(
									HPQCExporterDialog.this, "", "", 10L),
							model.getRequirementsTraceability().computeRequirementsStrings(badPathAbsTestCases), badPathScores);

					// Open the exported file
	        		BrowserLaunch.openURL(badPathFile.getAbsolutePath(), HPQCExporterDialog.this);
           		}
           		
           		// Shown only when every requested file has been written.
           		JOptionPane.showMessageDialog(HPQCExporterDialog.this, "Export completed");
			}
			catch (IOException e) {
        		// The error dialog is shown, and the return skips the completion message. Any file
        		// already written is left in place.
        		GeneralExceptionHandler.showErrorMessageDialog(HPQCExporterDialog.this, "IO exception: " + e.getMessage());
				return;
			}
            catch (OperationInterruptedException e) {
                // An interrupted export only shows this notice. Files written before the
                // interruption are kept.
                JOptionPane.showMessageDialog(HPQCExporterDialog.this, "Export to HPQC interrupted.");
            }
			finally {
   				setCursor(saveCursor);
			}
		}
	}
	
	/**
	 * Returns the HPQC details
	 * @return
	 * 		the HPQC details
	 */
	private HPQCDetails getHPQCDetails() {
		// Values are passed untrimmed, even though updateStatus checks trimmed text. Custom names
		// and templates keep the order of the rows on screen.
		List<String> customColumnNames = new ArrayList<String>();
		List<String> customColumnTemplates = new ArrayList<String>();
		for (int i = 0; i < customColumnsNamesFields.size(); i++) {
			customColumnNames.add(customColumnsNamesFields.get(i).getText());
			customColumnTemplates.add(customColumnsTemplatesFields.get(i).getText());
		}
		HPQCDetails hpqcDetails = new HPQCDetails(subjectTemplateField.getText(), testNameTemplateField
				.getText(), applicationField.getText(), projectPhaseField.getText(), codeTypeField
				.getText(), customColumnNames, customColumnTemplates);
		return hpqcDetails;
	}
}

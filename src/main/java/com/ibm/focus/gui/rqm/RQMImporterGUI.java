/*
 * Runs a dialog that imports a model project from IBM Rational Quality Manager (RQM) in one of two
 * modes: environment variables only, or all test plan data combined with a master model file. File
 * choosers fill read-only text fields. updateStatus turns those fields into File values and,
 * together with readiness flags reported by the RQM details panel listener, decides whether the
 * Import button is enabled. Pressing Import starts a separate thread that reads those same fields,
 * runs RQMImporter and stores the result in importedModelProject. The dialog closes itself only
 * when that result is non-null, and callers read the result afterwards through
 * getImportedModelProject.
 */
package com.ibm.focus.gui.rqm;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.GraphicalProgressMonitor;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.ModelFileFilter;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.gui.utils.UsageUtils;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.tasks.Tasks;
import com.ibm.focus.rqm.RQMImporter;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.FileUtil;
import com.ibm.focus.utils.FoCuSLogger;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.OperationInterruptedException;
import com.ibm.focus.utils.Registry;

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
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * {@link UIUtil.CenteredDialog} which is used as main window for importing CP model from IBM Rational Quality Manager (RQM).
 */
public class RQMImporterGUI extends UIUtil.CenteredDialog {

	private static final long serialVersionUID = 1L;

	/** "Import" button of the GUI */
	private JButton importButton;

	/** Folder of the model project to create */
	private File fileForNewModelProject = null;

	/** the model results of the import */
	private CartesianProductModelProject importedModelProject = null;

	/** Radio buttons for choosing the import mode */
	private JRadioButton importEnvOnlyButton, importTersButton;

	/** Contains the name of the model project folder to be created */
	private final JTextField newModelFileField = new JTextField(20);

	/** Contains the name of the model file to be imported from */
	private final JTextField masterModelFileField = new JTextField(20);

	/** Panel for specifying RQM project details */
	private RQMDetailsPanel rqmDetailsPanel;

	/** Panel for specifying model file combined with file chooser to choose master model file */
	private Box masterModelFileChooserPanel;

	/** Model file to import from */
	private File masterModelFile;

	/** The directory to use for the last chosen file */
	private File recentDirectory = null;

	/** Panel for specifying categories to filter test cases (optional) */
	private RQMCategoriesPanel categoriesPanel;

	/** Contains the name of the file that contains ignored values */
	private final JTextField blacklistFileField = new JTextField(20);

	/** Panel for specifying model file combined with file chooser to choose blacklist file (optional) */
	private Box blacklistFileChooserPanel;

	/** Flag indicating whether basic connection details in panel are ready */
	private boolean basicRQMDetailsReady = false;

	/** Flag indicating whether full RQM details are ready (depends on mode of importing) */
	private boolean fullRQMDetailsReady = true;

	/**
	 * Lays out seven GridBag rows in order: import options, new project folder, master model,
	 * ignored values file, RQM details, categories, and buttons. Every content row is set to fill
	 * horizontally. The mode listeners refer to panels that are assigned later in this
	 * constructor; this is safe only because they fire on user clicks after construction.
	 */
	public RQMImporterGUI(Frame owner) {
		super(owner);

		setTitle("Import from RQM");

		JPanel mainPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbConstraints = new GridBagConstraints();

		Box importOptionsPanel = new Box(BoxLayout.Y_AXIS);
		importOptionsPanel.setBorder(BorderFactory.createTitledBorder("Import Options"));
		ButtonGroup importOptionsButtonGroup = new ButtonGroup();
		importEnvOnlyButton = new JRadioButton("Create a FoCuS model from RQM environment variables only");
		importEnvOnlyButton.setEnabled(true);
		importEnvOnlyButton.setSelected(false);
		// Environment-only mode hides the master model and categories panels, shows the optional
		// ignored values chooser, limits the details panel to basic details, and calls pack() so
		// the dialog resizes to the new set of visible panels.
		importEnvOnlyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				masterModelFileChooserPanel.setVisible(false);
				categoriesPanel.setVisible(false);
				blacklistFileChooserPanel.setVisible(true);
				rqmDetailsPanel.enableFullDetails(false);
				rqmDetailsPanel.updateStatus(false, false);
				pack();
			}});
		importOptionsButtonGroup.add(importEnvOnlyButton);
		importOptionsPanel.add(importEnvOnlyButton);
		importTersButton = new JRadioButton("Import All RQM data for specified test plan and create extended model");
		importTersButton.setEnabled(true);
		// Full import is the default, which matches the ignored values panel starting hidden and
		// the master model panel starting visible.
		importTersButton.setSelected(true);
		importTersButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				masterModelFileChooserPanel.setVisible(true);
				categoriesPanel.setVisible(true);
				blacklistFileChooserPanel.setVisible(false);
				rqmDetailsPanel.enableFullDetails(true);
				rqmDetailsPanel.updateStatus(false, false);
				pack();
			}});
		importOptionsButtonGroup.add(importTersButton);
		importOptionsPanel.add(importTersButton);
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.gridwidth = 3;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 0;
		gbConstraints.weightx = 0;
		gbConstraints.weighty = 0;
		mainPanel.add(importOptionsPanel, gbConstraints);

		// Panel for model file
		Box modelFileChooserPanel = new Box(BoxLayout.Y_AXIS);
		modelFileChooserPanel.setBorder(BorderFactory.createTitledBorder("Name and Location for Model Project Folder"));
		// isFileForWrite and isModelFile are both true here, so selectFile offers directories only
		// and rejects locations that already exist or sit inside an existing project.
		modelFileChooserPanel.add(addFileChooser("Model File:", newModelFileField, true, true));

		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.gridwidth = 3;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 1;
		gbConstraints.weightx = 0;
		gbConstraints.weighty = 0;
		mainPanel.add(modelFileChooserPanel, gbConstraints);

		masterModelFileChooserPanel = new Box(BoxLayout.Y_AXIS);
		masterModelFileChooserPanel.setBorder(BorderFactory.createTitledBorder("Master Model File"));
		// Read mode for a model file: the chooser shows only model files, and a ".model" extension
		// is added when it is missing.
		masterModelFileChooserPanel.add(addFileChooser("Model File:", masterModelFileField, false, true));
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.gridwidth = 3;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 2;
		gbConstraints.weightx = 0;
		gbConstraints.weighty = 0;
		mainPanel.add(masterModelFileChooserPanel, gbConstraints);

		blacklistFileChooserPanel = new Box(BoxLayout.Y_AXIS);
		blacklistFileChooserPanel.setBorder(BorderFactory.createTitledBorder("File containing names of files with legacy values to ignore (Optional)"));
		// Neither a model file nor a write target, so this chooser has no filter and no extension
		// or location checks.
		blacklistFileChooserPanel.add(addFileChooser("Ignored Values File:", blacklistFileField, false, false));
		blacklistFileChooserPanel.setVisible(false);
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.gridwidth = 3;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 3;
		gbConstraints.weightx = 0;
		gbConstraints.weighty = 0;
		mainPanel.add(blacklistFileChooserPanel, gbConstraints);

		// The listener updates the readiness flags and calls updateStatus each time the details
		// panel reports a change.
		rqmDetailsPanel = new RQMDetailsPanel(this, new RQMImporterDetailsListener());
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.gridwidth = 3;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 4;
		gbConstraints.weightx = 0;
		gbConstraints.weighty = 0;
		mainPanel.add(rqmDetailsPanel, gbConstraints);

		// This row uses a grid width of 4, whereas the other rows use 3.
		categoriesPanel = new RQMCategoriesPanel(this, "Test Cases Filtering Criteria (Optional)", true);
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.gridwidth = 4;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 5;
		gbConstraints.weightx = 0;
		gbConstraints.weighty = 0;
		mainPanel.add(categoriesPanel, gbConstraints);

		// Creating import button and listener
		importButton = new JButton("Import From RQM");
		importButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The import runs off the Swing event thread, so the dialog stays responsive while
				// the progress monitor is shown.
				RQMImporterThread importerThread = new RQMImporterThread();
				importerThread.start();
			}
		});

		// Stays disabled until updateStatus finds a project folder, ready RQM details and, in full
		// mode, a master model file.
		importButton.setEnabled(false);

		// Creating close button and listener
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Closing without a successful import leaves importedModelProject null for the
				// caller.
				dispose();
			}
		});

		JPanel buttonsPanel = new JPanel();
		buttonsPanel.add(importButton);
		buttonsPanel.add(closeButton);

		gbConstraints.fill = GridBagConstraints.NONE;
		gbConstraints.gridwidth = 3;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 6;
		gbConstraints.weightx = 0;
		gbConstraints.weighty = 0;
		mainPanel.add(buttonsPanel, gbConstraints);

		JMenuItem helpItem = new JMenuItem("Import from RQM");
		helpItem.addActionListener(new HelpItem("ImportFromRQM", this));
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
	 * Builds one horizontal row made of a label, a text field and a Browse button. The field is
	 * made non-editable, so only selectFile can change its text. Its name is set to the label
	 * text.
	 */
	private Component addFileChooser(final String label, final JTextField fileField, final boolean isFileForWrite, final boolean isModelFile) {
		final JLabel labelField = new JLabel(label);
		final JButton browseButton = new JButton("Browse");
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectFile(fileField, isFileForWrite, isModelFile);
			}
		});

		fileField.setName(label);
		fileField.setEditable(false);

		Box fieldBox = new Box(BoxLayout.X_AXIS);
		fieldBox.add(labelField);
		fieldBox.add(fileField);
		fieldBox.add(browseButton);

		return fieldBox;
	}

	/**
	 * Repeats the chooser until a location is accepted or the user cancels. The title depends on
	 * the flags: model plus write gives "Choose name and location for model project folder", model
	 * plus read gives "...for model file", and neither gives "...for file".
	 */
	protected void selectFile(final JTextField fileField, final boolean isFileForWrite, final boolean isModelFile) {
		JFileChooser fileChooser = new JFileChooser();

		// Write mode for a model means choosing a project folder, so plain files are not offered.
		if (isModelFile) {
			if (isFileForWrite) {
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			} else {
				// Filter all except for model files
				fileChooser.removeChoosableFileFilter(fileChooser.getAcceptAllFileFilter());
				FileFilter modelFilter = new ModelFileFilter();
				fileChooser.addChoosableFileFilter(modelFilter);
			}
		}

		File selectedFile = null;
		do {
			fileChooser.setDialogTitle(String.format("Choose name and location for %s%s",
					(isModelFile ? "model " : ""),
					((isModelFile && isFileForWrite) ? "project folder" : "file")));

			if (recentDirectory != null) {
				fileChooser.setCurrentDirectory(recentDirectory);
			}

			// Show open file chooser and wait for user action:
			int returnVal = fileChooser.showOpenDialog(this);

			// Cancelling or closing the chooser returns at once and leaves the field and
			// recentDirectory unchanged.
			if(returnVal != JFileChooser.APPROVE_OPTION) {
				return;
			}

			selectedFile = fileChooser.getSelectedFile();
			// Only the master model file gets the extension check; the project folder and the
			// ignored values file are kept exactly as chosen.
			if (isModelFile && (!isFileForWrite)) { // For model file
				// Add .model to the file if it doesn't have already
				selectedFile = FileUtil.validateExtension(selectedFile, ".model");
			}

			// A new project needs a location that does not exist yet and is not inside another
			// model project; setting selectedFile to null sends the user back into the loop.
			if (isFileForWrite) {
				if (selectedFile.exists()) {
					JOptionPane.showMessageDialog(this,
							"A file or folder with the model project name already exists. Click OK to choose another model project name (or location).",
							"Model Project Exists",
							JOptionPane.WARNING_MESSAGE);
					selectedFile = null; // Must choose other location, as current one is not valid
				} else if (CartesianProductModelProject.isNewProjectLocationWithinExistingProject(selectedFile)) {
					JOptionPane.showMessageDialog(this,
							"Cannot create a model project within an existing model project. Click OK to choose another location for the new model project.",
							"New Model Project Contained in Existing Project",
							JOptionPane.WARNING_MESSAGE);
					selectedFile = null; // Must choose other location, as current one is not valid
				}
			}
		} while (selectedFile == null); // Will be null if the chosen location was rejected

		fileChooser.setSelectedFile(selectedFile);
		fileField.setText(selectedFile.getAbsolutePath());
		// One recentDirectory is shared by all three choosers, so each chooser opens in the parent
		// folder of the last accepted choice.
		recentDirectory = selectedFile.getParentFile();

		// Called after each accepted choice, so the Import button reflects the new field at once.
		updateStatus();
	}

	/**
	 * Assigns the values of the file fields from their text fields
	 * and enables the {@link #importButton} button if all fields legal.
	 */
	private void updateStatus() {
		// A blank field leaves the previous File in place. Because the fields change only through
		// selectFile, a value once set is never cleared.
		if(newModelFileField.getText().trim().length() > 0){
			fileForNewModelProject = new File(newModelFileField.getText().trim());
		}

		if ( masterModelFileField.getText().trim().length() > 0 ) {
			masterModelFile = new File(masterModelFileField.getText().trim());
		}

		// The null checks cover calls that arrive before the constructor has created the
		// categories panel and the Import button; the details panel receives its listener before
		// either exists.
		if ( categoriesPanel != null && basicRQMDetailsReady ) {
			categoriesPanel.setRqmDetails(rqmDetailsPanel.getRQMDetails());
		}

		if(importButton != null) {
			// For example, in environment-only mode with a project folder chosen and
			// fullRQMDetailsReady true, the button is enabled even though no master model file was
			// given, because its panel is hidden.
			importButton.setEnabled(fullRQMDetailsReady &&
					fileForNewModelProject != null &&
					(!masterModelFileChooserPanel.isVisible() || masterModelFile != null));
		}
	}

	/** "Listener" for details panel */
	private class RQMImporterDetailsListener implements RQMDetailsPanel.IRQMDetailsPanelListener {

		@Override
		public void updateBasicDetailsStatus(boolean basicDetailsReady) {
			// Records whether the basic connection details are ready, then re-evaluates the dialog
			// state.
			basicRQMDetailsReady = basicDetailsReady;
			updateStatus();
		}

		@Override
		public void updateFullDetailsStatus(boolean fullDetailsReady) {
			// Records whether the full details for the current mode are ready, then re-evaluates
			// the Import button.
			fullRQMDetailsReady = fullDetailsReady;
			updateStatus();
		}
	}

	/**
	 * Imports a {@link CartesianProductModelProject}.
	 */
	private class RQMImporterThread extends Thread {

		/** Progress monitor for the import */
		private GraphicalProgressMonitor progressListener;

		@Override
		public void run(){
			// Preferences from both panels are saved before the import starts, so they persist
			// even when the import fails.
			savePreferences();

			// Change mouse cursor to "wait" cursor:
			final Cursor saveCursor = getCursor();
			// The original cursor is captured first so the finally block can restore it on every
			// exit path.
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			RQMImporter importer = null;
			try{
				boolean importTers =  importTersButton.isSelected();
				// The importer is built from the details panel's current values, the license
				// handler and the GUI usage report mode.
				importer = new RQMImporter(rqmDetailsPanel.getRQMDetails(), Registry.getLicenseHandler(), UsageUtils.getGUIUsageReportMode(Registry.getLicenseHandler()));
				progressListener = new GraphicalProgressMonitor(RQMImporterGUI.this, "", "", 10);
				if ( importTers ) {
					Map<String, Set<String>> categoriesFilter = categoriesPanel.getCategoriesMap();
					importedModelProject = importer.importTersModel(progressListener, fileForNewModelProject, masterModelFile,
							categoriesFilter, categoriesPanel.isAndCondition());
					// An empty value list on the model's first attribute is treated as no test
					// cases found. The message adds the filtering criteria clause only when a
					// categories filter was given.
					if (importedModelProject.getModel().getAttributes().get(0).getValues().isEmpty()) {
						int overwrite = JOptionPane.showOptionDialog(RQMImporterGUI.this,
							String.format("No test cases for the required test plan %swere found.\n Created model would be invalid. Create anyway?",
									categoriesFilter.isEmpty() ? "" : "and matching the filtering criteria "),
							"No Test Cases Found", JOptionPane.OK_CANCEL_OPTION,  JOptionPane.WARNING_MESSAGE, null, null, null);
						// Any answer other than OK discards the project, so the dialog stays open
						// and the user can adjust the settings.
						if ( overwrite != JOptionPane.OK_OPTION ) {
							importedModelProject = null;
						}
					}
				} else {
					File blackListFile = null;
					String blackListFileName = blacklistFileField.getText();
					if (blackListFileName != null && blackListFileName.trim().length() > 0) {
						// An empty or whitespace-only field means no ignored values file, and null
						// is passed to the importer.
						blackListFile = new File(blackListFileName.trim());
					}
					importedModelProject = importer.importEnvironmentModel(progressListener, fileForNewModelProject, blackListFile);
					// Attributes left without values are listed for the user afterwards; they do
					// not stop the import.
					Set<String> attrsWithoutValues = importer.getAttrsWithoutValues();
					if ( !attrsWithoutValues.isEmpty() ) {
						JOptionPane.showMessageDialog(RQMImporterGUI.this, buildAttrsWithoutValuesMessage(attrsWithoutValues));
					}
				}
				// Only a kept project is reported, followed by an optional notice about logged
				// warnings and closing the dialog.
				if ( importedModelProject != null ) {
					UsageReportSender.sendReport(importTers ? "Import All from RQM and create extended model":"Import Environments from RQM",
							importedModelProject.getModel());
					if (importer.isWarningsDuringImport()) {
						JOptionPane.showMessageDialog(RQMImporterGUI.this,
							new StringBuilder("Note: Warnings encountered during import from RQM. See FoCuS log at ").append(FoCuSLogger.getLoggerPath()).append(" for more details.").toString(),
							"Warnings encountered", JOptionPane.INFORMATION_MESSAGE);
					}
					dispose();
				}
			} catch (IOException e) {
				// Each failure shows a message and leaves the dialog open with
				// importedModelProject unchanged by this run.
				GeneralExceptionHandler.showErrorMessageDialog(RQMImporterGUI.this, "IO exception: " + e.getMessage());
			} catch (ErrorMessageException e) {
				e.showMessageDialog(RQMImporterGUI.this);
			} catch (OperationInterruptedException e) {
				JOptionPane.showMessageDialog(RQMImporterGUI.this, String.format("Import from RQM interrupted."));
			} catch (LimitedVersionExceptions.LimitedVersionException e) {
				GeneralExceptionHandler.showErrorMessageDialog(RQMImporterGUI.this, e.getMessage());
			} catch (Tasks.IllegalRepresentationException e) {
				GeneralExceptionHandler.showErrorMessageDialog(RQMImporterGUI.this, e.getMessage());
			} catch (InvalidFileException e) {
				GeneralExceptionHandler.showErrorMessageDialog(RQMImporterGUI.this, e.getMessage());
			} finally {
				// Change mouse cursor back from "wait" cursor to previous
				setCursor(saveCursor);
			}
		}

		/**
		 * Builds a message with attributes that were omitted since they have no values
		 * @param attrsWithoutValues - the names of the attrs
		 * @return a message with attributes that were omitted since they have no values
		 */
		private Object buildAttrsWithoutValuesMessage(Set<String> attrsWithoutValues) {
			// Produces a header line followed by one line per attribute, for example "Attribute
			// OS", each ended by the platform line separator.
			StringBuilder errMessage = new StringBuilder(String.format("%s%n", "The following attributes were omitted since they have no values"));
			for (String attrName : attrsWithoutValues) {
				errMessage.append(String.format("Attribute %s%n", attrName));
			}
			return errMessage.toString();
		}



	}

	/**
	 * @return the {@link CartesianProductModelProject} which was imported
	 */
	public CartesianProductModelProject getImportedModelProject(){
		// Returns null until a full or environment import succeeds and its result is kept.
		return importedModelProject;
	}

	/**
	 * Delegates to both panels so the RQM details and the category filters are stored separately.
	 */
	private void savePreferences() {
		rqmDetailsPanel.savePreferences();
		categoriesPanel.savePreferences();
	}

}

/*
 * Swing panel that shows a model's identification fields, laid out from the shared identification
 * configuration, and lets the user regenerate the model tag from them. Building the panel creates
 * one input component per configuration field and keeps those components in a list whose positions
 * match the configuration's field list, so filling, validating and tag generation all pair the two
 * lists by index. Generating a tag collects the field values into a new ModelIdentification,
 * stores it on the model, saves the model and then opens a registration dialog. A nested modal
 * dialog loads a new configuration from a file or URL, after which the panel rebuilds every field
 * row.
 */
package com.ibm.focus.gui.model;

import com.ibm.focus.gui.modelsDB.RegisterModelVersionControlDialog;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.ModelIdentification;
import com.ibm.focus.model.cp.ModelIdentification.ModelIdentificationField;
import com.ibm.focus.utils.ModelIdentificationConfiguration;
import com.ibm.focus.utils.ModelIdentificationConfiguration.ModelIdentificationConfigurationField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ModelIdentificationPanel extends JPanel {
	private CartesianProductModel model;
	/**
	 * Cast to JFrame whenever a dialog is opened, so a parent that is not a JFrame raises
	 * ClassCastException when the load dialog or registration dialog is shown.
	 */
	final public Window parentWindow;
	/**
	 * Single read-only tag field that is reused on every rebuild; only generateTag changes its
	 * text after construction.
	 */
	private final JTextField tagTextField = new JTextField(40);
	/**
	 * Assigned only after the first updateFieldsPanel call, so listeners that fire while the rows
	 * are first filled see it as null.
	 */
	private final JButton generateTagButton;
	/**
	 * Null when the model has no identification yet; the field components then keep their empty
	 * starting state.
	 */
	private ModelIdentification currModelIdentification;
	/**
	 * Entry i is the component for configuration field i; it is cleared and refilled on each
	 * rebuild so the positions stay aligned.
	 */
	private List<JComponent> modelIdentificationFieldsComponents = new ArrayList<JComponent>();
	private Box fieldsPanel;

	/**
	 * Create the panel.
	 */
	public ModelIdentificationPanel(Window parent, CartesianProductModel model) {
		
		this.parentWindow = parent;
		this.model = model;
		// Read before the rows are built, so the rows can be filled with the model's existing
		// values.
		this.currModelIdentification = model.getModelIdentification();
		setLayout(new BorderLayout());
		JPanel mainPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbConstraints = new GridBagConstraints();
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.gridwidth = 2;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 0;
		gbConstraints.weightx = 0;
		gbConstraints.weighty = 0;
		// Created before updateFieldsPanel, because that method clears and fills this box.
		this.fieldsPanel = new Box(BoxLayout.Y_AXIS);
		// Filling the rows fires the field listeners, and updateButtons returns early because the
		// tag button does not exist yet.
		updateFieldsPanel();
		mainPanel.add(fieldsPanel, gbConstraints);
		mainPanel.setBorder(BorderFactory.createTitledBorder("Model Identification Information"));
		add(new JScrollPane(mainPanel), BorderLayout.CENTER);
		
		JPanel buttonsPanel = new JPanel();

		this.generateTagButton = new JButton("Generate Model Tag");
		this.generateTagButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				generateTag();
				
			}
		});
		
		JButton loadConfigButton = new JButton("Load Identification Fields");
		loadConfigButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				loadConfiguration();
				
			}
		});
		buttonsPanel.add(this.generateTagButton);
		buttonsPanel.add(loadConfigButton);
        add(buttonsPanel, BorderLayout.SOUTH);
        // Sets the first enabled state of the tag button now that it exists, since the calls made
        // while the rows were filled had no effect.
        updateButtons();
	}

	protected void loadConfiguration() {
		// The dialog is modal, so setVisible blocks until it closes; the rebuild and the change
		// notice below run even when the user cancels.
		LoadIdentificationConfigDialog loadDialog = new LoadIdentificationConfigDialog(((JFrame) parentWindow));
		loadDialog.setVisible(true);
		updateFieldsPanel();
		// model has changed
		model.changed();
	}

	private void updateFieldsPanel() {
		// Clearing both the box and the component list makes indexes restart at 0, matching the
		// configuration that buildModelIdFieldsFromConfig reads.
		this.fieldsPanel.removeAll();
		this.modelIdentificationFieldsComponents.clear();
		addExplanationLabelPanel();
		addTagPanel();
		buildModelIdFieldsFromConfig();
		if (this.currModelIdentification != null) {
			fillModelIdFieldsFromCurrent();
		}
		// Repaint and validate are needed because children were removed and added after the panel
		// was shown.
		this.fieldsPanel.repaint();
		this.fieldsPanel.validate();
		this.repaint();
		this.validate();
		
	}	
	private void addExplanationLabelPanel() {
		Box labelBox1 = new Box(BoxLayout.X_AXIS);
		JLabel explanationLabel1 = new JLabel("Fields colored in blue are fields from which model tag is composed.");
		explanationLabel1.setForeground(Color.BLUE);
		labelBox1.add(explanationLabel1);
		Box labelBox2 = new Box(BoxLayout.X_AXIS);
		JLabel explanationLabel2 = new JLabel("Mandatory fields are marked with '*'.");
		explanationLabel2.setForeground(Color.BLUE);
		labelBox2.add(explanationLabel2);
		Box labelBox3 = new Box(BoxLayout.X_AXIS);
		JLabel explanationLabel3 = new JLabel("Note that changes to the fields below will only take affect after pressing the 'Generate Model Tag' button.");
		explanationLabel3.setForeground(Color.BLUE);
		labelBox3.add(explanationLabel3);
		
		this.fieldsPanel.add(labelBox1);
		this.fieldsPanel.add(labelBox2);
		this.fieldsPanel.add(labelBox3);
	}

	private void addTagPanel() {
		Box tagPanel = new Box(BoxLayout.X_AXIS);
		tagPanel.add(new JLabel("Model Tag"));
		tagPanel.add(this.tagTextField);
		if (this.currModelIdentification != null) {
			tagTextField.setText(this.currModelIdentification.getModelTag());
		}
		// The tag can only be changed by generating it, never by typing.
		tagTextField.setEditable(false);
		tagTextField.setEnabled(false);
		this.fieldsPanel.add(tagPanel);
	}

	private void fillModelIdFieldsFromCurrent() {
		// Depends on the component list having been built from this same configuration, so
		// position i in both lists is the same field.
		List<ModelIdentificationConfigurationField> confFields = ModelIdentificationConfiguration.getInstance().getIdentificationConfigurationFields();
		for (int i = 0; i < confFields.size(); i++) {
			JComponent fieldComponent = this.modelIdentificationFieldsComponents.get(i);
			ModelIdentificationConfigurationField confField = confFields.get(i);
			// find the value for the field from field name by looking at current model identification
			String
currFieldValue = this.currModelIdentification.getFieldValueByName(confField.getFieldName());
			if (fieldComponent instanceof JComboBox) {
				// An empty stored value clears the selection; a value that is not among a
				// non-editable combo's options leaves the current selection unchanged.
				if (!currFieldValue.isEmpty()) {
					((JComboBox<String>) fieldComponent).setSelectedItem(currFieldValue);
				}
				else {
					
(((JComboBox<String>) fieldComponent)).setSelectedItem(null);
				}
			}
			else {
				((JTextField) fieldComponent).setText(currFieldValue);
			}
		}
	}
	
	/**
	 * Enables tag generation only when a configuration exists and every mandatory, non-auto field
	 * has a value; called from every field listener.
	 */
	private void updateButtons () {
	// Null during construction, while the rows are being filled before the button is created.
	if (this.generateTagButton == null) {
	return;
	}
	// check if the mandatory fields are filled - otherwise disable the generate tag button
	boolean missingMandatory = false;
	List<ModelIdentificationConfigurationField> confFields = ModelIdentificationConfiguration.getInstance().getIdentificationConfigurationFields();
	for (int i = 0; i < confFields.size(); i++) {
		JComponent fieldComponent = this.modelIdentificationFieldsComponents.get(i);
		ModelIdentificationConfigurationField confField = confFields.get(i);
		if (confField.isMandatory()) {
			// Auto fields are exempt from this check; their text fields are disabled when built,
			// so the user cannot fill them.
			if (!ModelIdentification.isAutoField(confField.getFieldName())) {
		
				boolean fieldIsEmpty = false;
				if (fieldComponent instanceof JComboBox) {
					// Index -1 means nothing is selected, which is how every combo starts after
					// being built.
					fieldIsEmpty = (((JComboBox<String>) fieldComponent).getSelectedIndex() == -1);
				}
				else {
					// text field
					fieldIsEmpty = ((JTextField) fieldComponent).getText().trim().isEmpty();
				}
				if (fieldIsEmpty) {
					missingMandatory = true;
					break;
				}
			}
			
		}
	}
	// Example: a configuration whose only mandatory field is a text field holding just spaces
	// trims to empty, so the button is disabled; an empty configuration disables the button even
	// when nothing is missing.
	this.generateTagButton.setEnabled(!ModelIdentificationConfiguration.getInstance().isEmpty() && !missingMandatory);
	}

	/**
	 * Runs only when enabled by updateButtons; reads components by index in configuration order.
	 */
	protected void generateTag() {
		
		List<ModelIdentificationField> modelIdFields = new ArrayList<ModelIdentification.ModelIdentificationField>();
		List<ModelIdentificationConfigurationField> confFields = ModelIdentificationConfiguration.getInstance().getIdentificationConfigurationFields();
		for (int i = 0; i < confFields.size(); i++) {
			JComponent fieldComponent = this.modelIdentificationFieldsComponents.get(i);
			ModelIdentificationConfigurationField confField = confFields.get(i);
			String fieldValue = "";
			if (fieldComponent instanceof JComboBox) {
				fieldValue = (String) ((JComboBox<String>) fieldComponent).getSelectedItem();
				// A combo with no selection contributes an empty string, the same as a blank text
				// field.
				if (fieldValue == null) {
					fieldValue = "";
				}
			}
			else {
				// text field
				fieldValue = ((JTextField) fieldComponent).getText().trim();
			}
			// The part-of-tag flag is passed on so the identification can decide which values make
			// up the tag.
			ModelIdentificationField modelIDField = new ModelIdentificationField(confField.getFieldName(), fieldValue, confField.isPartOfTag());
			modelIdFields.add(modelIDField);
		}
		// The current license holder's user name is recorded along with the field values.
		ModelIdentification newModelId = new ModelIdentification(modelIdFields, this.model.getLicenseHandler().getUserName());
		try {
			this.model.setModelIdentification(newModelId);
		} catch (IOException e1) {
			GeneralExceptionHandler.showErrorMessageDialog(null, "Error saving Model Identification Properties file: " + e1.getMessage());
			// Returning here leaves the panel's current identification and tag text unchanged.
			return;
		}
		this.currModelIdentification = newModelId;
		// let's update tag text field
		tagTextField.setText(this.currModelIdentification.getModelTag());
		// Refills the components from the stored identification so they show the values exactly as
		// read back from it.
		fillModelIdFieldsFromCurrent();
		
		// save model
		try {
			this.model.save(false);
		} catch (IOException e) {
			// On this failure the new identification is already set on the model, but the
			// registration dialog is not shown.
			GeneralExceptionHandler.showErrorMessageDialog(null, "Error saving Model file: " + e.getMessage());
			return;
		} 
		
		// dialog registering the model in ModelDB 
		RegisterModelVersionControlDialog regDialog = new RegisterModelVersionControlDialog((JFrame)parentWindow, this.model);
		regDialog.setVisible(true);
	}


	/**
	 * Adds one labelled row per configuration field, in configuration order, and records each
	 * component in the component list.
	 */
	private void buildModelIdFieldsFromConfig() {
		List<ModelIdentificationConfigurationField> confFields = ModelIdentificationConfiguration.getInstance().getIdentificationConfigurationFields();
		for (ModelIdentificationConfigurationField confField : confFields) {
			String fieldName = confField.getFieldName();
			Box fieldBox = new Box(BoxLayout.X_AXIS);
			// Mandatory fields get a trailing '*', e.g. a mandatory field named Owner shows as
			// "Owner*".
			JLabel fieldLabel = new JLabel(confField.isMandatory()?(fieldName + "*"):fieldName);
			if (confField.isPartOfTag()) {
				fieldLabel.setForeground(Color.BLUE);
			}
			fieldBox.add(fieldLabel);
			JComponent field = null;
			// A field with a list of options becomes a combo with nothing selected; any other
			// field becomes a free text field.
			if (confField.getFieldValuesOptions() != null) {
				field = new JComboBox<>(confField.getFieldValuesOptions().toArray(new String[0]));
				((JComboBox<String>) field).setSelectedItem(null);
			}
			else {
				field = new JTextField();
				if (ModelIdentification.isAutoField(fieldName)) {
					field.setEnabled(false);
					((JTextField) field).setEditable(false);
				}
			}
			// Listeners are attached after the combo's selection is cleared, so building the rows
			// fires no update; fillModelIdFieldsFromCurrent later does.
			addFieldListeners(field);
			this.modelIdentificationFieldsComponents.add(field);
			fieldBox.add(field);
			this.fieldsPanel.add(fieldBox);
			
		}
	}

	/**
	 * Any edit to a text field or selection in a combo re-runs updateButtons, keeping the tag
	 * button state current.
	 */
	private void addFieldListeners(JComponent field) {
		
		if (field instanceof JTextField) {
			((JTextField) field).getDocument().addDocumentListener(new DocumentListener() {
				
				@Override
				public void removeUpdate(DocumentEvent e) {
					updateButtons();
					
				}
				
				@Override
				public void insertUpdate(DocumentEvent e) {
					updateButtons();
				}
				
				@Override
				public void changedUpdate(DocumentEvent e) {
					updateButtons();
				}
			});
		}
		else {
			// combo box
			((JComboBox<String>) field).addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					updateButtons();
				}
			});
		}
		
	}

	/**
	 * Modal dialog that loads the shared identification configuration from a file path or a URL,
	 * selected by two grouped radio buttons.
	 */
	static class LoadIdentificationConfigDialog extends UIUtil.CenteredDialog {
		
		private JButton okButton = new JButton("Ok");
		private JButton cancelButton = new JButton("Cancel");
		private JRadioButton loadFromFileButton;
		JTextField confFilePathField;
		private JRadioButton loadFromURLButton;
		JTextField confURLField;
		
		
		
		public LoadIdentificationConfigDialog(JFrame owner) {
			super(owner, "Load Model Identification Fields Configuration", true);
			Box mainBox = new Box(BoxLayout.Y_AXIS);
			//Create a button group for the radio buttons.
			ButtonGroup radioButtonsGroup = new ButtonGroup();
			// box of file/url conf options
			Box loadConfigOptionsBox = new Box(BoxLayout.Y_AXIS);
			loadFromFileButton = new JRadioButton("Load From File System");
			// File mode is the default, so the URL field starts disabled.
			loadFromFileButton.setSelected(true);
			radioButtonsGroup.add(loadFromFileButton);
			loadConfigOptionsBox.add(loadFromFileButton);
			Box filePathBox = new Box(BoxLayout.X_AXIS);
			confFilePathField = new JTextField(20);
			final JButton browseButton = new JButton("Browse");
			browseButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					selectFile();
					
				}
			});
			confFilePathField.setEditable(false);
			filePathBox.add(new JLabel("Path"));
			filePathBox.add(confFilePathField);
			filePathBox.add(browseButton);
			loadConfigOptionsBox.add(filePathBox);
			// Switching to file mode disables URL entry and re-checks the OK button against the
			// path field.
			loadFromFileButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					confURLField.setEditable(false);
					confURLField.setEnabled(false);
					confFilePathField.setEnabled(true);
					browseButton.setEnabled(true);
					updateOKButtonStatus();
				}
			});
			
			loadFromURLButton = new JRadioButton("Load From URL");
			loadFromURLButton.setSelected(false);
			radioButtonsGroup.add(loadFromURLButton);
			loadConfigOptionsBox.add(loadFromURLButton);
			Box urlBox = new Box(BoxLayout.X_AXIS);
			confURLField = new JTextField(20);
			// Only the URL field needs a document listener; the path field is read-only and
			// changes only through selectFile.
			confURLField.getDocument().addDocumentListener(new DocumentListener() {
				
				@Override
				public void removeUpdate(DocumentEvent e) {
					updateOKButtonStatus();
					
				}
				
				@Override
				public void insertUpdate(DocumentEvent e) {
					updateOKButtonStatus();
				}
				
				@Override
				public void changedUpdate(DocumentEvent e) {
					updateOKButtonStatus();
				}
			});
			confURLField.setEditable(false);
			confURLField.setEnabled(false);
			urlBox.add(new JLabel("URL"));
			urlBox.add(confURLField);
			loadConfigOptionsBox.add(urlBox);
			// listener for setting radio buttons
			loadFromURLButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					confFilePathField.setEnabled(false);
					confURLField.setEnabled(true);
					confURLField.setEditable(true);
					browseButton.setEnabled(false);
					updateOKButtonStatus();
					
				}
			});
			mainBox.add(loadConfigOptionsBox);
			
			// ok/cancel buttons box
			Box buttonBox = new Box(BoxLayout.X_AXIS);
			// The dialog closes after a load attempt whether or not it succeeded.
			okButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					loadConfig();
					dispose();
					
				}
			});
			// Stays disabled until the selected mode has a non-empty path or URL.
			okButton.setEnabled(false);
			cancelButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					dispose();				
				}
			});
			buttonBox.add(okButton);
			buttonBox.add(cancelButton);
			mainBox.add(buttonBox);
			this.getContentPane().add(mainBox);
			this.pack();
			this.validate();
		}

		/**
		 * Reads from the file path or the URL depending on which radio button is selected.
		 */
		protected void loadConfig() {
			try {
				if (loadFromFileButton.isSelected()) {
					ModelIdentificationConfiguration.getInstance().loadConfigFromFile(confFilePathField.getText());
				}
				else {
					ModelIdentificationConfiguration.getInstance().loadFromURL(confURLField.getText());
				}
			} catch (IOException e) {
				// The error is shown and not rethrown, so the dialog still closes and the panel
				// rebuilds from whatever configuration the shared instance then holds.
				GeneralExceptionHandler.showErrorMessageDialog(null, "Error reading Model Identification configuration file/url: " + e.getMessage() + ". Proceeding without model identification feature.");

			} 
			
		}

		protected void selectFile() {
			final JFileChooser fileChooser = new JFileChooser();
			File selectedFile = null;
			// The chooser is shown again if it is approved with no file; cancelling returns and
			// leaves the current path unchanged.
			while (selectedFile == null) {
				fileChooser.setDialogTitle("Choose Model Idenitification Configuration file");
				int returnVal = fileChooser.showOpenDialog(this);
				if (returnVal != JFileChooser.APPROVE_OPTION) {
					return;
				}
				selectedFile = fileChooser.getSelectedFile();
				
			}
			fileChooser.setSelectedFile(selectedFile);
			confFilePathField.setText(selectedFile.getAbsolutePath());
			updateOKButtonStatus();
		}
		
		/**
		 * Example: in URL mode an empty URL field disables OK, while one typed character enables
		 * it; file mode checks the path field instead.
		 */
		final void updateOKButtonStatus()
		{
			if (loadFromFileButton.isSelected()) {
				okButton.setEnabled(!confFilePathField.getText().isEmpty());
			}
			else {
				okButton.setEnabled(!confURLField.getText().isEmpty());
			}
			
		}
	}

}

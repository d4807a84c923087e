/*
 * Shows the cucumber steps held in a CucumberStepsTemplateContainer as a table, and lets the user
 * add, edit, delete, reorder and copy them. The outer panel wraps the container in a read-only
 * three-column table model and enables its buttons from the current row selection. Each change
 * goes to the container first, then a table-model event refreshes the view, then model.changed()
 * is called. Adding and editing open CucumberStepDialog. The dialog picks a step type, category
 * and action from the lists that CucumberStepActionsDetails gives, builds one data row per action
 * parameter, shows an args area only for data-type actions, and writes the step back when Ok is
 * pressed.
 */
package com.ibm.focus.gui.model.decoration;

import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.decoration.CucumberStepsTemplateContainer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * The container, table model and table are shared with the dialogs this panel opens, so a dialog's
 * Ok edits the same container and fires its events on the same table model the table listens to.
 */
public class CucumberStepsTemplatePanel extends JPanel {

	private CucumberStepsTemplateContainer cucumberStepsTemplateContainer;
	private JFrame owner;
	/**
	 * Created once in the constructor over the same container; every method that changes steps
	 * fires its events on this instance.
	 */
	private CucumberStepsTableModel cucumberStepsTableModel;
	private CartesianProductModel model;
	private JTable cucumberStepsTable;

	/**
	 * Read-only view of the container: row i shows step i, and the columns are reserved word,
	 * action and data as strings. It keeps no copy of the steps, so the container must be changed
	 * before a fire method is called.
	 */
	static class CucumberStepsTableModel extends AbstractTableModel{

		private CucumberStepsTemplateContainer stepsTemplateContainer;

		public CucumberStepsTableModel(CucumberStepsTemplateContainer testStepsTemplateContainer) {
			this.stepsTemplateContainer = testStepsTemplateContainer;
		}

		/**
		 * A null container gives an empty table rather than an error.
		 */
		public int getRowCount() {
			if (stepsTemplateContainer == null){
				return 0;
			}
			return stepsTemplateContainer.size();
		}

		public int getColumnCount() {
			return 3;
		}

		/**
		 * Columns 0 to 2 map to step type, action name and action data; any other column throws
		 * AssertionError, since getColumnCount fixes the count at 3.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			CucumberStepsTemplateContainer.Step rowStep = stepsTemplateContainer.getStepAt(rowIndex);
			switch(columnIndex){
				case 0:	return rowStep.getStepType().toString();
				case 1:	return rowStep.getActionName();
				case 2: return rowStep.getActionDataAsString();
			}
			throw new AssertionError();
		}

		public String getColumnName(int col) {
			switch (col){
				case 0:	return "Reserved Word";
				case 1:	return "Action";
				case 2:	return "Data";
			}
			throw new AssertionError();
		}

		/**
		 * Cells are never edited in place; all edits go through CucumberStepDialog.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
	}

	/**
	 * Dialog that edits one step. Its state lives in the fields below. Listeners on the selectors
	 * rebuild the data and args sections, and they keep Ok enabled only while isStepReady holds.
	 */
	static class CucumberStepDialog extends UIUtil.CenteredDialog{

		CartesianProductModel model;
		
		private static final String CUCUMBER_STEPS_VER_MSG = "Cucumber steps definition corresponds with OTFA version: ";
		private static final String CUCUMBER_STEPS_JARDOWNLOAD_MSG1 = "\nThe definition is read from 'lib/CucumberSteps.jar'.";
		private static final String CUCUMBER_STEPS_JARDOWNLOAD_MSG2 = "\nOther versions of this jar file can be obtained from: https://downloads.example/cucumber-steps.";
		CucumberStepsTemplateContainer stepsTemplate;
		/**
		 * Null when a new step is created; otherwise the step at the edited index, used to
		 * preselect the starting values.
		 */
		private CucumberStepsTemplateContainer.Step currentStep = null;
		String selectedActionText = null;
		/**
		 * Parameter names of the selected action; updateActionParametersBox builds one data row
		 * per name, and null means no rows.
		 */
		private List<String> selectedActionParamNames = null;
		JComboBox<CucumberStepsTemplateContainer.StepType> stepTypeCombo;
		JComboBox<String> actionCategoryCombo;
		JComboBox<String> actionNameCombo;
		/**
		 * These three lists are parallel: entry i of each belongs to parameter i's row (the row
		 * box, its data-source combo and its value widget). They are cleared and refilled
		 * together, and both the source-combo listener and isStepReady rely on the shared index.
		 */
		List<Box> actionParamsRowBoxes = new ArrayList<>();
		List<JComboBox<CucumberStepsTemplateContainer.DataSourceType>> actionParamsDataSourcesCombos = new ArrayList<>();
		/**
		 * Holds a JComboBox for ATTRIBUTE_VALUE and REGULAR_EXPRESSION sources and a JTextField
		 * for the others; the Ok handler casts on that basis.
		 */
		List<JComponent> actionParamsDataValuesFields = new ArrayList<>();
		private JButton okButton = new JButton("Ok");
		private JButton cancelButton = new JButton("Cancel");
		CucumberStepsTableModel cucumberStepsTableModel;
		private Box paramsBox;
		private JPanel actionParamsPanel;
		JPanel actionArgsPanel;
		Box actionArgsBox;
		private JButton addArgsButton = new JButton("Add Args");
		/**
		 * One text field per args row, in display order; Ok reads them as the step's args rows.
		 */
		List<JTextField> argsRowsFields = new ArrayList<>();
		private boolean isDataTypeAction;
		/**
		 * Args rows of the step being edited; stays null for a new step, so the args area then
		 * starts empty.
		 */
		private List<String> currArgsRows = null;

		/**
		 * An index of -1 opens the dialog for a new step; any other index loads that step so the
		 * widgets start from its values.
		 */
		private CucumberStepDialog(JFrame parent, CucumberStepsTemplateContainer template, CucumberStepsTableModel testStepsTableModel, int index, CartesianProductModel model) {
			super(parent, "Edit Cucumber Step");
			this.stepsTemplate = template;
			this.cucumberStepsTableModel = testStepsTableModel;
			this.model = model;
			if(index != -1){
				currentStep = stepsTemplate.getStepAt(index);
			}
			init(index);
		}

		/**
		 * Builds the sections top to bottom. createActionBox must run before the parameters and
		 * args sections because, when editing, it calls fetchActionDetails, and those sections
		 * read the parameter names and data-type flag it sets when they are first built.
		 */
		private void init(final int index) {

			Box mainBox = new Box(BoxLayout.Y_AXIS);

			mainBox.add(createStepsVersionMessageBox());
			mainBox.add(createActionBox());
			mainBox.add(createActionParametersBox());
			mainBox.add(createActionArgsBox());

			Box buttonBox = new Box(BoxLayout.X_AXIS);
			// Collects one ActionParameter per data row, in row order. It reads the selected item
			// for combo-backed sources and the trimmed text for all others.
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					List<CucumberStepsTemplateContainer.ActionParameter> actionData = new ArrayList<CucumberStepsTemplateContainer.ActionParameter>();
					for(int i=0; i< actionParamsDataSourcesCombos.size(); i++){
						CucumberStepsTemplateContainer.DataSourceType dataType = (CucumberStepsTemplateContainer.DataSourceType) actionParamsDataSourcesCombos.get(i).getSelectedItem();
						String data;
						if(dataType == CucumberStepsTemplateContainer.DataSourceType.ATTRIBUTE_VALUE || dataType == CucumberStepsTemplateContainer.DataSourceType.REGULAR_EXPRESSION){
							 data = ((JComboBox<?>)actionParamsDataValuesFields.get(i)).getSelectedItem().toString();
						}
						else{
							data = ((JTextField)actionParamsDataValuesFields.get(i)).getText().trim();
						}
						actionData.add(new CucumberStepsTemplateContainer.ActionParameter(data, dataType));
					}
					// Args rows are passed only when the args panel is visible, that is, for a
					// data-type action; otherwise null is passed.
					List<String> argsRows = null;
					if(actionArgsPanel.isVisible()){
						argsRows = new ArrayList<String>();
						for(JTextField rowField : argsRowsFields){
							argsRows.add(rowField.getText());
						}
					}
					// New steps are appended, so the inserted row is the last one: with 4 steps
					// after the add, row 3 is reported. An edit replaces the step in place and
					// reports only that row.
					if(index == -1){
						stepsTemplate.addStep((CucumberStepsTemplateContainer.StepType) stepTypeCombo.getSelectedItem(), (String)actionCategoryCombo.getSelectedItem(), (String)actionNameCombo.getSelectedItem(), selectedActionText, actionData, argsRows);
						cucumberStepsTableModel.fireTableRowsInserted(stepsTemplate.size() - 1, stepsTemplate.size() - 1);		
					} else{
						stepsTemplate.updateStepAt(index, (CucumberStepsTemplateContainer.StepType) stepTypeCombo.getSelectedItem(), (String)actionCategoryCombo.getSelectedItem(), (String)actionNameCombo.getSelectedItem(), selectedActionText, actionData, argsRows);
						cucumberStepsTableModel.fireTableRowsUpdated(index, index);
					}
					// The table is refreshed first, then the wider model is told it changed, then
					// the dialog closes.
					model.changed();
					dispose();
				}
			});
			// Starts disabled; updateOKButton at the end of init sets the real state once all
			// widgets exist.
			okButton.setEnabled(false);
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			buttonBox.add(okButton);
			buttonBox.add(cancelButton);
			mainBox.add(buttonBox);
			getContentPane().add(mainBox);
			pack();

			validate();
			updateOKButton();
		}

		/**
		 * Stacks three read-only, borderless text fields in blue. A null background makes each
		 * field take its parent's background, and text fields rather than labels keep the text
		 * selectable.
		 */
		private Component createStepsVersionMessageBox() {
			JPanel panel = new JPanel(new GridBagLayout());
			Box box = new Box(BoxLayout.Y_AXIS);
			
			GridBagConstraints gbConstraints = new GridBagConstraints();
			gbConstraints.fill = GridBagConstraints.HORIZONTAL;
			gbConstraints.gridwidth = 1;
			gbConstraints.gridx = 0;
			gbConstraints.gridy = 0;
			gbConstraints.weightx = 0;
			gbConstraints.weighty = 0;
			
			// The version text is read from CucumberStepActionsDetails at the moment the dialog is
			// built.
			JTextField label = new JTextField(CUCUMBER_STEPS_VER_MSG + CucumberStepActionsDetails.getInstance().getCucumberStepsOTFAVersion());
			label.setEditable(false);
			label.setBorder(null);
			label.setBackground(null);
			label.setForeground(Color.BLUE);
			box.add(label);
			
			label = new JTextField(CUCUMBER_STEPS_JARDOWNLOAD_MSG1);
			label.setEditable(false);
			label.setBorder(null);
			label.setBackground(null);
			label.setForeground(Color.BLUE);
			box.add(label);
			
			label = new JTextField(CUCUMBER_STEPS_JARDOWNLOAD_MSG2);
			label.setEditable(false);
			label.setBorder(null);
			label.setBackground(null);
			label.setForeground(Color.BLUE);
			box.add(label);

			panel.add(box, gbConstraints);
			return panel;
		}

		/**
		 * Creates the titled panel and the box for data rows, then fills it through
		 * updateActionParametersBox. paramsBox must exist before that call, because the update
		 * empties and refills it.
		 */
		private Component createActionParametersBox() {

			actionParamsPanel = new JPanel(new GridBagLayout());
			GridBagConstraints gbConstraints = new GridBagConstraints();
			gbConstraints.fill = GridBagConstraints.HORIZONTAL;
			gbConstraints.gridwidth = 3;
			gbConstraints.gridx = 0;
			gbConstraints.gridy = 0;
			gbConstraints.weightx = 10;
			gbConstraints.weighty = 0;

			paramsBox = new Box(BoxLayout.Y_AXIS);

			updateActionParametersBox();

			actionParamsPanel.add(paramsBox, gbConstraints);
			actionParamsPanel.setBorder(BorderFactory.createTitledBorder("Action Data"));
			
			return actionParamsPanel;
		}

		/**
		 * Builds the args section: an Add Args button above a vertical box of row fields.
		 * updateActionArgsBox sets its visibility and initial rows.
		 */
		private Component createActionArgsBox() {

			actionArgsPanel = new JPanel();

			Box addArgsButtonBox = new Box(BoxLayout.X_AXIS);
			addArgsButtonBox.add(addArgsButton);
			// Each click appends one empty row field of 30 columns and also adds it to
			// argsRowsFields so Ok reads it. The validate and repaint calls make the dialog show
			// the new row at once.
			addArgsButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Box rowBox = new Box(BoxLayout.X_AXIS);
					JTextField rowField = new JTextField(30);
					argsRowsFields.add(rowField);
					rowBox.add(rowField);
					actionArgsBox.add(rowBox);
					// update the layout
					actionArgsPanel.repaint();
					actionArgsPanel.validate();
					CucumberStepDialog.this.repaint();
					CucumberStepDialog.this.validate();
					CucumberStepDialog.this.getContentPane().validate();
					CucumberStepDialog.this.getContentPane().repaint();
				}
			});
			actionArgsPanel.add(addArgsButtonBox, BorderLayout.NORTH);

			actionArgsBox = new Box(BoxLayout.Y_AXIS);
			actionArgsPanel.add(actionArgsBox, BorderLayout.CENTER);
			actionArgsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Action Args"));
			
			updateActionArgsBox();
			
			return actionArgsPanel;

		}

		/**
		 * Rebuilds every data row from selectedActionParamNames. It discards the previous widgets
		 * and clears the parallel lists first, so their indices restart at 0. With no selected
		 * action (null names) the section stays empty.
		 */
		final void updateActionParametersBox() {

			paramsBox.removeAll();
			actionParamsDataSourcesCombos.clear();
			actionParamsDataValuesFields.clear();
			actionParamsRowBoxes.clear();

			if (selectedActionParamNames != null) {
				for (int i = 0; i < selectedActionParamNames.size(); i++) {
					String paramName = selectedActionParamNames.get(i);
					Box paramBox = new Box(BoxLayout.X_AXIS);
					paramBox.add(new JLabel(paramName + ":"));

					JComboBox<CucumberStepsTemplateContainer.DataSourceType> paramDSCombo = new JComboBox<CucumberStepsTemplateContainer.DataSourceType>(
							CucumberStepsTemplateContainer.DataSourceType.values());
					CucumberStepsTemplateContainer.DataSourceType initialType = null;
					// When editing, parameter i takes the data source and value stored at position
					// i of the step. Positions beyond the stored data start unselected, which
					// keeps Ok disabled until a source is chosen.
					if (currentStep != null && i < currentStep.getActionData().size()) {
						initialType = currentStep.getActionData().get(i).getDataSource();
						paramDSCombo.setSelectedItem(initialType);
					} else{
						paramDSCombo.setSelectedIndex(-1);
					}
					actionParamsDataSourcesCombos.add(paramDSCombo);
					paramBox.add(paramDSCombo);

					JComponent paramDataValueField;
					// The value widget follows the starting source: a combo of model attribute
					// names, a combo of regular expressions, or a 30-column text field for every
					// other source, including no source.
					if(initialType == CucumberStepsTemplateContainer.DataSourceType.ATTRIBUTE_VALUE){
						paramDataValueField = new JComboBox<String>(model.getAttributes().getNames().toArray(new String[0]));
					} else if (initialType == CucumberStepsTemplateContainer.DataSourceType.REGULAR_EXPRESSION) {
						paramDataValueField = new JComboBox<String>(CucumberStepActionsDetails.getInstance().getRegularExpressions().toArray(new String[0]));
					} else{
						paramDataValueField = new JTextField(30);
					}
					// Restores the stored value into whichever widget was built. On a non-editable
					// combo, setSelectedItem takes effect only if the stored text is one of its
					// items.
					if (currentStep != null && i < currentStep.getActionData().size()) {
						if(paramDataValueField instanceof JTextField){
							((JTextField) paramDataValueField).setText(currentStep.getActionData().get(i).getData());
						}
						else{
							((JComboBox<String>) paramDataValueField).setSelectedItem(currentStep.getActionData().get(i).getData());
						}
					} 
					// Typing or choosing a value re-runs the Ok check.
					addListenersToDataField(paramDataValueField);
					actionParamsDataValuesFields.add(paramDataValueField);
					paramBox.add(paramDataValueField);

					actionParamsRowBoxes.add(paramBox);
					paramsBox.add(paramBox);
					
					// Registered after the preselection above, so setting the starting source does
					// not fire it. The listener finds its own row through the combo's index in
					// actionParamsDataSourcesCombos, and swaps the value widget when the chosen
					// source needs the other kind.
					paramDSCombo.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							int index = actionParamsDataSourcesCombos.indexOf(e.getSource());
							Box paramRowBox = actionParamsRowBoxes.get(index);
							CucumberStepsTemplateContainer.DataSourceType selectedType = (CucumberStepsTemplateContainer.DataSourceType) actionParamsDataSourcesCombos.get(index).getSelectedItem();
							JComponent dataField = actionParamsDataValuesFields.get(index);
							// The value widget is the last component of the row box, so removing
							// it and appending the new one keeps it after the label and source
							// combo.
							if(selectedType == CucumberStepsTemplateContainer.DataSourceType.ATTRIBUTE_VALUE || selectedType == CucumberStepsTemplateContainer.DataSourceType.REGULAR_EXPRESSION){
								if(!(dataField instanceof JComboBox)){
									paramRowBox.remove(dataField);
									dataField = new JComboBox<String>();
									paramRowBox.add(dataField);
									actionParamsDataValuesFields.set(index, dataField);
								}
							}
							else if(selectedType == CucumberStepsTemplateContainer.DataSourceType.UI_CONTROL || selectedType == CucumberStepsTemplateContainer.DataSourceType.VARIABLE
									|| selectedType == CucumberStepsTemplateContainer.DataSourceType.LITERAL 
									|| selectedType == CucumberStepsTemplateContainer.DataSourceType.ENCRYPTED_VALUE
									|| selectedType == CucumberStepsTemplateContainer.DataSourceType.EXTERNAL_DATA){
								if(!(dataField instanceof JTextField)){
									paramRowBox.remove(dataField);
									dataField = new JTextField(30);
									paramRowBox.add(dataField);
									actionParamsDataValuesFields.set(index, dataField);
								}
							}
							// A combo gets the list for the chosen source. Its model is replaced
							// only when it is empty or its first item is not in that list.
							// Switching from ATTRIBUTE_VALUE to REGULAR_EXPRESSION therefore
							// replaces the attribute names, while choosing the same kind of source
							// again keeps the current choice.
							if(dataField instanceof JComboBox<?>){
								List<String> strings;
								if(selectedType == CucumberStepsTemplateContainer.DataSourceType.ATTRIBUTE_VALUE){
									strings = model.getAttributes().getNames();	
								}
								else{
									strings = CucumberStepActionsDetails.getInstance().getRegularExpressions();
								}
								if(((JComboBox<String>) dataField).getItemCount() == 0 || !strings.contains(((JComboBox<String>) dataField).getItemAt(0))){
									ComboBoxModel<String> newModel = new DefaultComboBoxModel<String>(strings.toArray(new String[0]));
									((JComboBox<String>) dataField).setModel(newModel);
								}
							} else{
								// A text field gets a template when its text does not already
								// start with the marker for the chosen source. For example, a
								// field holding "abc" with its quotes, switched to VARIABLE, is
								// reset to "$$" in quotes; text that already starts with a quote
								// and $ is kept.
								String currText = ((JTextField)dataField).getText().trim();
								if(selectedType == CucumberStepsTemplateContainer.DataSourceType.UI_CONTROL && !currText.startsWith("\"[")){
									((JTextField)dataField).setText("\"[]\"");
								}
								if(selectedType == CucumberStepsTemplateContainer.DataSourceType.VARIABLE && !currText.startsWith("\"$")){
									((JTextField)dataField).setText("\"$$\"");
								}
								if(selectedType == CucumberStepsTemplateContainer.DataSourceType.ENCRYPTED_VALUE && !currText.startsWith("\"%")){
									((JTextField)dataField).setText("\"%%\"");
								}
								// EXTERNAL_DATA accepts text starting with either a quote and < or
								// a quote and (, and resets to the ( form otherwise.
								if(selectedType == CucumberStepsTemplateContainer.DataSourceType.EXTERNAL_DATA && !currText.startsWith("\"<") && !currText.startsWith("\"(")){
									((JTextField)dataField).setText("\"()\"");
								}
								// LITERAL turns empty text, or text carrying any other source's
								// marker, into an empty quoted string, so a template left from a
								// previous source does not become literal data.
								if(selectedType == CucumberStepsTemplateContainer.DataSourceType.LITERAL && 
										(currText.isEmpty() || currText.startsWith("\"[") || currText.startsWith("\"$") || currText.startsWith("\"%") || currText.startsWith("\"<") || currText.startsWith("\"("))){
									((JTextField)dataField).setText("\"\"");
								}
							}
							// Attaches a listener to the current value widget so edits to it
							// re-run the Ok check.
							addListenersToDataField(dataField);
							// update the layout
							CucumberStepDialog.this.repaint();
							CucumberStepDialog.this.validate();
							updateOKButton();
						}
					});
				}
			}

			// Revalidates the section and the whole dialog so the rebuilt rows are laid out and
			// drawn.
			paramsBox.validate();
			paramsBox.repaint();
			actionParamsPanel.repaint();
			actionParamsPanel.validate();
			CucumberStepDialog.this.repaint();
			CucumberStepDialog.this.validate();
			CucumberStepDialog.this.getContentPane().validate();
			CucumberStepDialog.this.getContentPane().repaint();
		}

		/**
		 * Hooks a value widget to updateOKButton. Text fields are hooked through their document,
		 * so every insert or removal counts; combos are hooked through their action events.
		 */
		final void addListenersToDataField(JComponent paramDataValueField) {
			if (paramDataValueField instanceof JTextField){
				((JTextField)paramDataValueField).getDocument().addDocumentListener(new DocumentListener() {

						public void removeUpdate(DocumentEvent e) {
							updateOKButton();
						}

						public void insertUpdate(DocumentEvent e) {
							updateOKButton();
						}

						public void changedUpdate(DocumentEvent e) {
							updateOKButton();
						}
				});
			} else{
				((JComboBox<?>)paramDataValueField).addActionListener(new ActionListener() {
					
					public void actionPerformed(ActionEvent e) {
						updateOKButton();
					}
				});
			}
		}

		protected void updateOKButton() {
			okButton.setEnabled(isStepReady());
		}

		/**
		 * Ready means a step type, category and action are selected, and every data row has a
		 * source and a value. A value is a combo with a selection or a text field whose trimmed
		 * text is not empty. For an action with two parameters whose second text field holds only
		 * spaces, the result is false. Args rows are not checked.
		 */
		private boolean isStepReady() {

			if (stepTypeCombo.getSelectedIndex() == -1) {
				return false;
			}
			if (actionCategoryCombo.getSelectedIndex() == -1) {
				return false;
			}
			if (actionNameCombo.getSelectedIndex() == -1) {
				return false;
			}

			for (int i = 0; i < actionParamsDataSourcesCombos.size(); i++) {
				JComboBox<CucumberStepsTemplateContainer.DataSourceType> dsCombo = actionParamsDataSourcesCombos.get(i);
				if (dsCombo.getSelectedIndex() == -1) {
					return false;
				}
				JComponent dataField = actionParamsDataValuesFields.get(i);
				if(dataField instanceof JComboBox){
					if(((JComboBox<?>)dataField).getSelectedIndex() == -1) {
						return false;
					}
				} else if(((JTextField)dataField).getText().trim().isEmpty()){
					return false;
				}
			}
			return true;
		}

		/**
		 * Builds the three selectors. The category combo lists the categories from
		 * CucumberStepActionsDetails, and choosing a category refills the action combo with that
		 * category's actions.
		 */
		private Component createActionBox() {

			JLabel reservedWordLable = new JLabel("Reserved Word:");
			stepTypeCombo = new JComboBox<CucumberStepsTemplateContainer.StepType>(CucumberStepsTemplateContainer.StepType.values());

			JLabel actionCatLabel = new JLabel("Category:");
			actionCategoryCombo = new JComboBox<String>(CucumberStepActionsDetails.getInstance().getCategoryNames().toArray(new String[0]));

			JLabel actionNameLabel = new JLabel("Action:");
			actionNameCombo = new JComboBox<String>();
			actionCategoryCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Keeps the previously chosen action if the new category also has it;
					// otherwise the action is cleared, which keeps Ok disabled.
					String prevSelectedAction = (String)actionNameCombo.getSelectedItem();
					String selectedCat = (String)actionCategoryCombo.getSelectedItem();
					List<String> catActions = CucumberStepActionsDetails.getInstance().getActionNamesForCategory(selectedCat);
					if(selectedCat != null){
						actionNameCombo.setModel(new DefaultComboBoxModel<String>(catActions.toArray(new String[0])));
					}
					if(selectedCat != null && prevSelectedAction != null && catActions.contains(prevSelectedAction)){
						actionNameCombo.setSelectedItem(prevSelectedAction);
					} else{
						actionNameCombo.setSelectedIndex(-1);
					}
					updateOKButton();
					CucumberStepDialog.this.pack();
					CucumberStepDialog.this.validate();
				}
			});

			// The category listener is already registered here, so selecting the stored category
			// fills the action combo before the stored action name is selected. The action-name
			// listener is not registered yet, so fetchActionDetails is called directly.
			// Registering that listener earlier would run updateActionParametersBox before
			// paramsBox exists.
			if (currentStep != null){
				stepTypeCombo.setSelectedItem(currentStep.getStepType());
				String currActionName = currentStep.getActionName();
				String currActionCategory = currentStep.getCategory();
				currArgsRows = currentStep.getActionArgsRows();
				CucumberStepActionsDetails.ActionDetails currActionDetails = CucumberStepActionsDetails.getInstance().getActionDetails(currActionCategory, currActionName);
				if(currActionDetails != null){
					actionCategoryCombo.setSelectedItem(currActionDetails.categoryName);
					actionNameCombo.setSelectedItem(currActionName);
					fetchActionDetails(currActionDetails);
				} else{
					// When the stored category and action are not found in the action details, no
					// action is selected and only the step type is restored.
					actionNameCombo.setSelectedIndex(-1);
				}
			} else{
				// A new step starts with nothing selected in any of the three combos.
				stepTypeCombo.setSelectedIndex(-1);
				actionCategoryCombo.setSelectedIndex(-1);
				actionNameCombo.setSelectedIndex(-1);
			}

			stepTypeCombo.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					updateOKButton();
				}
			});

			// Each action change reloads the action's text, parameter names and data-type flag. It
			// then rebuilds the data rows and the args area from them and re-runs the Ok check;
			// pack resizes the dialog to fit the new rows.
			actionNameCombo.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					String selAction = (String)actionNameCombo.getSelectedItem();
					String selCat = (String)actionCategoryCombo.getSelectedItem();
					fetchActionDetails(CucumberStepActionsDetails.getInstance().getActionDetails(selCat, (String)selAction));
					updateActionParametersBox();
					updateActionArgsBox();
					updateOKButton();
					CucumberStepDialog.this.pack();
					CucumberStepDialog.this.validate();
				}
			});

			Box stepTypeBox = new Box(BoxLayout.X_AXIS);
			stepTypeBox.add(reservedWordLable);
			stepTypeBox.add(stepTypeCombo);
			Box actionCatBox = new Box(BoxLayout.X_AXIS);
			actionCatBox.add(actionCatLabel);
			actionCatBox.add(actionCategoryCombo);
			Box actionNameBox = new Box(BoxLayout.X_AXIS);
			actionNameBox.add(actionNameLabel);
			actionNameBox.add(actionNameCombo);

			Box actionBox = new Box(BoxLayout.Y_AXIS);
			actionBox.add(stepTypeBox);
			actionBox.add(actionCatBox);
			actionBox.add(actionNameBox);

			JPanel actionPanel = new JPanel(new GridBagLayout());
			GridBagConstraints gbConstraints = new GridBagConstraints();
			gbConstraints.fill = GridBagConstraints.HORIZONTAL;
			gbConstraints.gridwidth = 2;
			gbConstraints.gridx = 0;
			gbConstraints.gridy = 0;
			gbConstraints.weightx = 0;
			gbConstraints.weighty = 0;
			actionPanel.add(actionBox, gbConstraints);
			actionPanel.setBorder(BorderFactory.createTitledBorder("Step Action"));
			return actionPanel;
		}

		/**
		 * Rebuilds the args rows from the edited step's rows, only for a data-type action, and
		 * shows the args panel only for such actions. Rows added with Add Args are dropped on each
		 * rebuild.
		 */
		final void updateActionArgsBox() {

			actionArgsBox.removeAll();
			argsRowsFields.clear();

			if (isDataTypeAction && currArgsRows != null) {
				for (String argsRow : currArgsRows) {
					Box rowBox = new Box(BoxLayout.X_AXIS);
					JTextField rowField = new JTextField(30);
					rowField.setText(argsRow);
					argsRowsFields.add(rowField);
					rowBox.add(rowField);
					actionArgsBox.add(rowBox);
				}
			} 

			actionArgsPanel.setVisible(isDataTypeAction);

			// update the layout
			actionArgsPanel.repaint();
			actionArgsPanel.validate();
			CucumberStepDialog.this.repaint();
			CucumberStepDialog.this.validate();
			CucumberStepDialog.this.getContentPane().validate();
			CucumberStepDialog.this.getContentPane().repaint();
		}

		/**
		 * Only stores the action's text, parameter names and data-type flag. It builds no widgets,
		 * so callers must run the update methods afterwards. A null argument, for an action not
		 * found or not selected, resets all three.
		 */
		final void fetchActionDetails(CucumberStepActionsDetails.ActionDetails currActionDetails) {

			if(currActionDetails == null){
				selectedActionText = null;
				selectedActionParamNames = null;
				isDataTypeAction = false;
			} else {
				selectedActionText = currActionDetails.actionText;
				selectedActionParamNames = currActionDetails.actionParametersNames;
				isDataTypeAction = currActionDetails.isDataType;
			}
		}
	}

	/**
	 * Builds the steps table and two columns of buttons. Add is enabled only when
	 * CucumberStepActionsDetails is available; the other buttons start disabled and follow the
	 * selection.
	 */
	public CucumberStepsTemplatePanel(final JFrame owner, CucumberStepsTemplateContainer cucumberStepsTemplateContainer, CartesianProductModel model){

		super(new BorderLayout());

		this.cucumberStepsTemplateContainer = cucumberStepsTemplateContainer;
		this.model = model;
		this.owner = owner;
		cucumberStepsTableModel = new CucumberStepsTableModel(cucumberStepsTemplateContainer);

		cucumberStepsTable = new JTable(cucumberStepsTableModel);

		Box mainBox = new Box(BoxLayout.Y_AXIS);

		Box leftButtonsBox = new Box(BoxLayout.Y_AXIS);
		JButton addTestStep = new JButton("Add Step");
		addTestStep.setEnabled(!CucumberStepActionsDetails.isUnavailable()); 		
		addTestStep.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addStep();				
			}
		});
		leftButtonsBox.add(addTestStep, BorderLayout.CENTER);
		JButton editTestStep = new JButton("Edit Step");
		editTestStep.setEnabled(false);
		editTestStep.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editStep();				
			}
		});
		leftButtonsBox.add(editTestStep, BorderLayout.CENTER);
		JButton deleteTestStep = new JButton("Delete Step");
		deleteTestStep.setEnabled(false);
		deleteTestStep.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteSteps();			
			}
		});
		leftButtonsBox.add(deleteTestStep, BorderLayout.CENTER);

		Box rightButtonsBox = new Box(BoxLayout.Y_AXIS);
		JButton moveUpTestStep = new JButton("Move Up");
		moveUpTestStep.setEnabled(false);
		moveUpTestStep.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				moveUp();	
			}
		});
		rightButtonsBox.add(moveUpTestStep);
		JButton moveDownTestStep = new JButton("Move Down");
		moveDownTestStep.setEnabled(false);
		moveDownTestStep.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				moveDown();			
			}
		});
		rightButtonsBox.add(moveDownTestStep);
		JButton copyTestStep = new JButton("Copy");
		copyTestStep.setEnabled(false);
		copyTestStep.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				copy();			
			}
		});
		rightButtonsBox.add(copyTestStep);
		
		Box buttonsBox = new Box(BoxLayout.X_AXIS);
		buttonsBox.add(leftButtonsBox);
		buttonsBox.add(rightButtonsBox);
		mainBox.add(buttonsBox);

		// Events fired while the selection is still adjusting are skipped, and the buttons are set
		// once it settles. When the action details are unavailable, the buttons keep their
		// disabled state.
		cucumberStepsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {

				if (e.getValueIsAdjusting()){
					return;
				}
				if (CucumberStepActionsDetails.isUnavailable()){
					return;
				}
							
				boolean isSelectionEmpty = cucumberStepsTable.getSelectionModel().isSelectionEmpty();
				boolean oneRowSelected = false;
				boolean continuousRowsSelected = false;
				// getSelectedRows returns indices in ascending order, so the selection is one
				// block when each index is one more than the one before it. Rows 2, 3 and 4 form a
				// block; rows 1 and 3 do not. A single row also counts as a block.
				if(!isSelectionEmpty){
					int[] selectedRows = cucumberStepsTable.getSelectedRows();
					oneRowSelected = (selectedRows.length == 1);
					continuousRowsSelected = true;
					for(int i=0; i<selectedRows.length-1; i++){
						if(selectedRows[i] + 1 != selectedRows[i+1]) {
							continuousRowsSelected = false;
							break;
						}
					}
				}
				// Edit and Copy work on exactly one row; Move Up and Move Down need a single
				// block; Delete takes any non-empty selection.
				editTestStep.setEnabled(oneRowSelected);
				deleteTestStep.setEnabled(!isSelectionEmpty);
				moveUpTestStep.setEnabled(continuousRowsSelected);
				moveDownTestStep.setEnabled(continuousRowsSelected);
				copyTestStep.setEnabled(oneRowSelected);
			}
		});
		mainBox.add(new JScrollPane(cucumberStepsTable));
		
		add(mainBox, BorderLayout.CENTER);

		repaint();
		validate();
	}

	/**
	 * Copies the selected row and reports the last row as inserted, so the table takes the copy to
	 * be appended at the end.
	 */
	protected void copy() {
		int row = cucumberStepsTable.getSelectedRow();
		cucumberStepsTemplateContainer.copy(row);
		cucumberStepsTableModel.fireTableRowsInserted(cucumberStepsTemplateContainer.size() - 1, cucumberStepsTemplateContainer.size() - 1);		
		model.changed();
	}

	/**
	 * Moves the selected block one row down unless it already ends at the last row. The row below
	 * is part of the change, so rows from through to+1 are reported. With rows 2 to 4 selected in
	 * a 6-row table, rows 2 to 5 are updated and 3 to 5 are reselected, so the block stays
	 * selected.
	 */
	protected void moveDown() {
		int[] selectedRows = cucumberStepsTable.getSelectedRows();
		int from = selectedRows[0];
		int to = selectedRows[selectedRows.length - 1];
		if (to < cucumberStepsTable.getRowCount() - 1){
			cucumberStepsTemplateContainer.moveStepsDown(from, to);
			cucumberStepsTableModel.fireTableRowsUpdated(from, to+1);	
			model.changed();
			cucumberStepsTable.getSelectionModel().setSelectionInterval(from + 1, to + 1);
		}
	}

	/**
	 * Mirror of moveDown: a block starting at row 0 stays put; otherwise, with rows 2 to 4
	 * selected, rows 1 to 4 are reported as updated and 1 to 3 are reselected.
	 */
	protected void moveUp() {
		int[] selectedRows = cucumberStepsTable.getSelectedRows();
		int from = selectedRows[0];
		int to = selectedRows[selectedRows.length - 1];
		if (from > 0){
			cucumberStepsTemplateContainer.moveStepsUp(from, to);
			cucumberStepsTableModel.fireTableRowsUpdated(from - 1, to);	
			model.changed();
			cucumberStepsTable.getSelectionModel().setSelectionInterval(from - 1, to - 1);
		}
	}

	/**
	 * The whole table is refreshed because the deleted rows need not be contiguous.
	 */
	protected void deleteSteps() {

		int[] rowsToDelete = cucumberStepsTable.getSelectedRows();
		// All selected indices are passed at once.
		cucumberStepsTemplateContainer.deleteStepAt(rowsToDelete);
		cucumberStepsTableModel.fireTableDataChanged();
		model.changed();
	}

	/**
	 * Edits the single selected row; the selection listener enables Edit only when exactly one row
	 * is selected.
	 */
	protected void editStep() {

		CucumberStepDialog stepDialog = new CucumberStepDialog(owner, cucumberStepsTemplateContainer, cucumberStepsTableModel, cucumberStepsTable.getSelectedRow(), model);
		stepDialog.setVisible(true);	
	}

	/**
	 * Index -1 makes the dialog append a new step on Ok.
	 */
	protected void addStep() {
		
		CucumberStepDialog stepDialog = new CucumberStepDialog(owner, cucumberStepsTemplateContainer, cucumberStepsTableModel, -1, model);
		stepDialog.setVisible(true);
	}

}

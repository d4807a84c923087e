/*
 * Shows a modal dialog that either edits an existing trigger of the model's decoration, picked by
 * index, or adds a new one. The constructor builds the name, type, appliance and newline controls,
 * then an expression builder and a free-text expression area in a split pane; two radio buttons
 * pick which input is active, and onInputTypeSelected enables only that one. OK runs verifyData
 * and then ok, which updates the edited trigger in place or builds a new condition and template
 * container and adds the trigger. Registered listeners are told before the dialog closes.
 */
package com.ibm.focus.gui.model.decoration;

import com.ibm.focus.gui.model.ExpressionPanel;
import com.ibm.focus.gui.utils.FontPanel;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.BinaryExpression;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.ExpressionContainer;
import com.ibm.focus.model.cp.decoration.CucumberDecoration;
import com.ibm.focus.model.cp.decoration.CucumberSingleTemplateContainer;
import com.ibm.focus.model.cp.decoration.CucumberStepsTemplateContainer;
import com.ibm.focus.model.cp.decoration.Decoration;
import com.ibm.focus.model.cp.decoration.DecorationWithTypedTriggers;
import com.ibm.focus.model.cp.decoration.FreeStyleDecoration;
import com.ibm.focus.model.cp.decoration.FreeTextTriggerCondition;
import com.ibm.focus.model.cp.decoration.ITriggerCondition;
import com.ibm.focus.model.cp.decoration.ITriggerTemplateContainer;
import com.ibm.focus.model.cp.decoration.SingleTemplateContainer;
import com.ibm.focus.model.cp.decoration.StructuredDecoration;
import com.ibm.focus.model.cp.decoration.StructuredTriggerCondition;
import com.ibm.focus.model.cp.decoration.TestStepsTemplateContainer;
import com.ibm.focus.model.cp.decoration.Trigger;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

class TriggerDialog extends UIUtil.CenteredDialog {
	private CartesianProductModel model;
	/**
	 * Null means the dialog creates a new trigger. The constructor and ok both branch on this to
	 * prefill the controls or to choose between updating and adding.
	 */
	private Trigger currentTrigger = null;
	final private JTextField nameField; // name of the trigger

	private JComboBox<DecorationWithTypedTriggers.ITriggerType> triggerTypeCombo; // to select type of trigger

	/**
	 * flag a free style decoration - type changes need no confirmation
	 */
	private boolean isFreeStyleTemplate;
	private JCheckBox suppressNewLineButton;

	private JComboBox<Decoration.TemplateAppliance> applianceModeField;

	/**
	 * ok calls onTriggerAdded after adding a trigger and onTriggerChanged after updating one, in
	 * both cases just before the dialog disposes.
	 */
	interface TriggerActionListener {
		public void onTriggerAdded();

		public void onTriggerChanged();
	}

	/**
	 * Listeners are called in the order they were added; a listener added twice is called twice.
	 */
	private final ArrayList<TriggerActionListener> listeners = new ArrayList<TriggerActionListener>();

	private JRadioButton useExprBuilderButton;
	private JRadioButton typeExprButton;
	JButton okButton;
	ExpressionPanel conditionsPanel;
	private EditPanel editPanel;

	/**
	 * A negative triggerIndex opens the dialog for a new trigger; any other value selects the
	 * decoration's existing trigger at that index.
	 */
	TriggerDialog(final Frame owner, final CartesianProductModel model, int triggerIndex) {
		super(owner, true);
		this.setTitle("Define trigger for test description");
		this.setLayout(new BorderLayout());
		this.model = model;
		if (triggerIndex >= 0) {
			this.currentTrigger = this.model.getDecoration().getTrigger(triggerIndex);
		}

		final JPanel namePanel = new JPanel();
		Box nameAndTypeBox = new Box(BoxLayout.Y_AXIS);
		// Panel for trigger name
		Box nameBox = new Box(BoxLayout.X_AXIS);
		final JLabel nameLabel = new JLabel("Trigger name:");
		nameField = new JTextField(40);

		isFreeStyleTemplate = model.getDecoration() instanceof FreeStyleDecoration;
		if (currentTrigger != null) {
			nameField.setText(currentTrigger.getName());
		}

		nameBox.add(nameLabel);
		nameBox.add(nameField);
		nameAndTypeBox.add(nameBox);

		// Panel for trigger type
		Box typeBox = new Box(BoxLayout.X_AXIS);
		final JLabel typeComboLabel = new JLabel("Select Trigger Type:");
		// Each init method assigns triggerTypeCombo. The else branch covers free-style decorations
		// and any other decoration type.
		if (model.getDecoration() instanceof StructuredDecoration) {
			initStructuredTriggerTypeCombo();
		} else if (model.getDecoration() instanceof CucumberDecoration) {
			initCucumberTriggerTypeCombo();
		} else {
			initFreestyleTriggerTypeCombo();
		}

		typeBox.add(typeComboLabel);
		typeBox.add(triggerTypeCombo);
		nameAndTypeBox.add(typeBox);
		namePanel.add(nameAndTypeBox);
		
		// Panel for trigger texts appliance
		JPanel appliancePanel = new JPanel();

		JLabel applianceLabel = new JLabel("Text will be generated:");
		applianceModeField = new JComboBox<Decoration.TemplateAppliance>(Decoration.TemplateAppliance.values());
		appliancePanel.add(applianceLabel);
		appliancePanel.add(applianceModeField);
		if (currentTrigger != null) {
			applianceModeField.setSelectedItem(currentTrigger.getAppliance());
		}

		suppressNewLineButton = new JCheckBox("Suppress new line at the end of the template");
		if (currentTrigger != null) {
			suppressNewLineButton.setSelected(currentTrigger.isNewLineSuppressed());
		}
		else {
			suppressNewLineButton.setSelected(false);
		}
		appliancePanel.add(suppressNewLineButton);

		// Panel for choosing the input type of the expression:
		// - String
		// - Structured
		JPanel typePanel = new JPanel();
		JLabel typeLabel = new JLabel("To specify the trigger expression:");
		typePanel.add(typeLabel);

		// A new trigger starts in expression builder mode. An existing trigger uses the builder
		// only when its condition is structured, and otherwise opens in free-text mode.
		boolean useExprBuilder = (currentTrigger == null) ? true :
			(currentTrigger.getTriggerCondition() instanceof StructuredTriggerCondition);

		useExprBuilderButton = new JRadioButton("Use Expression Builder", useExprBuilder);
		// The two radio buttons share no ButtonGroup, so each listener sets both selections by
		// hand. toUpdate records whether free text was active before the click, so the panels are
		// re-enabled only on a real switch.
		useExprBuilderButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				boolean toUpdate = typeExprButton.isSelected();
				useExprBuilderButton.setSelected(true);
				typeExprButton.setSelected(false);
				if (toUpdate) {
					onInputTypeSelected();
				}
			}
		});
		typeExprButton = new JRadioButton("Enter a Boolean expression (in Java syntax)", !useExprBuilder);
		typeExprButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				// A click toggles this ungrouped button, so isSelected is true only when switching
				// from builder mode. Clicking it while already selected deselects it, and the else
				// branch restores the selection.
				if (typeExprButton.isSelected()) {
					// Copies the builder rows and their AND/OR flag into a fresh container and
					// renders them as a Java-syntax string. The rows are then cleared, so the
					// condition survives only as text.
					ExpressionContainer expr = new ExpressionContainer();
					conditionsPanel.setExpressions(expr);
					expr.setOr(conditionsPanel.isOrExpression());
					String exprString = expr.toExprString(model);
					conditionsPanel.deleteAllExpressions();
					try {
						// An empty builder on an existing trigger becomes the text "true". The
						// text is inserted at offset 0, ahead of any text already there, and
						// non-empty text makes the document listener disable the builder button.
						if (exprString.isEmpty() && (currentTrigger != null)) {
							editPanel.textArea.getDocument().insertString(0, "true", null);
						} else {
							editPanel.textArea.getDocument().insertString(0, exprString, null);
						}
					} catch (BadLocationException e1) {
						// Offset 0 is valid for any document, so a BadLocationException here is
						// treated as impossible.
						throw new AssertionError(e1);
					}
					typeExprButton.setSelected(true);
					useExprBuilderButton.setSelected(false);
					onInputTypeSelected();
				} else {
					typeExprButton.setSelected(true);
					useExprBuilderButton.setSelected(false);
				}
			}
		});
		typePanel.add(useExprBuilderButton);
		typePanel.add(typeExprButton);
		typePanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		Box nameAndApp = new Box(BoxLayout.Y_AXIS);
		nameAndApp.add(namePanel);
		nameAndApp.add(typePanel);
		nameAndApp.add(appliancePanel);
		add(nameAndApp, BorderLayout.NORTH);

		// Defaults to AND. For an existing structured condition the flag is taken from its OR
		// setting; the cast holds because useExprBuilder is true only for structured conditions.
		boolean isAndTrigger = true;
		if (useExprBuilder && currentTrigger != null) {
			StructuredTriggerCondition currentStructuredTriggerCond = (StructuredTriggerCondition) currentTrigger
				.getTriggerCondition();
			isAndTrigger = !currentStructuredTriggerCond.isOrTriggerCondition();
		}
		
		conditionsPanel = new ExpressionPanel(
			model, 
			"Build trigger using the expression builder",
			"Apply associated template when all conditions hold (AND trigger)",
			"Apply associated template when at least one condition holds (OR trigger)",
			"If no conditions are defined, the associated template will always be applied",
			"Add Condition", 
			"Delete Condition", isAndTrigger, "condition", "Copy Condition", "Paste Condition");

		if (useExprBuilder && currentTrigger != null) {
			StructuredTriggerCondition currentStructuredTriggerCond = (StructuredTriggerCondition) currentTrigger
				.getTriggerCondition();
			// Prefills the builder with one row per existing clause, taken from the condition's
			// parallel attribute, operation and value lists.
			conditionsPanel.createExpressionsTable(
				currentStructuredTriggerCond.getNumConditions(),
				currentStructuredTriggerCond.getAttrNames(),
				currentStructuredTriggerCond.getOperations(),
				currentStructuredTriggerCond.getValues());
		} else {
			conditionsPanel.createExpressionsTable();
		}
		String expr = "";
		if (currentTrigger != null && !useExprBuilder) {
			expr = ((FreeTextTriggerCondition)currentTrigger.getTriggerCondition()).getExpression();
		}
		// The builder button is enabled only while the text area is empty. EditPanel's document
		// listener keeps this rule after every edit, so the user must clear the text to switch
		// back.
		useExprBuilderButton.setEnabled(expr.isEmpty());
		editPanel = new EditPanel(expr, useExprBuilderButton);
		add(editPanel, BorderLayout.CENTER);

		// Building the split pane moves editPanel from the dialog into the pane. A resize weight
		// of 0.8 gives the conditions panel 80% of any extra height, for example 80 of 100 added
		// pixels.
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, conditionsPanel, editPanel);
		add(splitPane, BorderLayout.CENTER);
		splitPane.setResizeWeight(0.8);

		// Runs only once both panels exist, because it enables or disables the components of each.
		onInputTypeSelected();

		add(splitPane, BorderLayout.CENTER);
		okButton = new JButton("OK");
		// A LimitedVersionException thrown by ok is shown as an error. dispose is then never
		// reached, so the dialog stays open.
		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				try {
				ok();
				} catch (LimitedVersionExceptions.LimitedVersionException e1) {
					GeneralExceptionHandler.showErrorMessageDialog(TriggerDialog.this.getParent(), 
						e1.getMessage());
				}
			}
		});

		final JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				dispose();
			}
		});

		JPanel buttonsPanel = new JPanel();
		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);
		add(buttonsPanel, BorderLayout.SOUTH);

		// Runs after all controls exist, because the update touches the appliance combo, both
		// panels and both radio buttons.
		if (model.getDecoration() instanceof CucumberDecoration) {
			// Condition input and appliance depend on the selected Cucumber trigger type
			updateCucumberTriggerConditionAndAppliance();
		}
		pack();
	}

	/**
	 * Free-style triggers offer only the test case name and description types. The edited trigger
	 * is cast to TypedTrigger so its type can be preselected.
	 */
	private void initFreestyleTriggerTypeCombo() {
		FreeStyleDecoration.TriggerType[] types =
			new FreeStyleDecoration.TriggerType[] { FreeStyleDecoration.TriggerType.TEST_CASE_NAME,
				FreeStyleDecoration.TriggerType.TEST_CASE_DESCRIPTION };

		triggerTypeCombo = new JComboBox<DecorationWithTypedTriggers.ITriggerType>(types);
		if (currentTrigger != null) {
			triggerTypeCombo.setSelectedItem(((DecorationWithTypedTriggers.TypedTrigger)currentTrigger).getType());
		}
	}

	/**
	 * Structured decorations offer four types: preconditions, test steps, test case name and test
	 * case description.
	 */
	private void initStructuredTriggerTypeCombo() {
		StructuredDecoration.TriggerType[] types =
			new StructuredDecoration.TriggerType[] { StructuredDecoration.TriggerType.PRECONDITIONS,
				StructuredDecoration.TriggerType.TEST_STEPS, StructuredDecoration.TriggerType.TEST_CASE_NAME,
				StructuredDecoration.TriggerType.TEST_CASE_DESCRIPTION };

		triggerTypeCombo = new JComboBox<DecorationWithTypedTriggers.ITriggerType>(types);
		if (currentTrigger != null) {
			triggerTypeCombo.setSelectedItem(((DecorationWithTypedTriggers.TypedTrigger)currentTrigger).getType());
		}
	}

	/**
	 * Offers every Cucumber type, but drops FEATURE or BACKGROUND when the decoration already has
	 * such a trigger. The edited trigger keeps its own type, so editing the existing BACKGROUND
	 * trigger still lists BACKGROUND.
	 */
	private void initCucumberTriggerTypeCombo() {
		CucumberDecoration.TriggerType[] types = CucumberDecoration.TriggerType.values();
		Object selectedType = null;
		triggerTypeCombo = new JComboBox<DecorationWithTypedTriggers.ITriggerType>(types);
		if (currentTrigger != null) {
			triggerTypeCombo.setSelectedItem(((DecorationWithTypedTriggers.TypedTrigger)currentTrigger).getType());
			selectedType = triggerTypeCombo.getSelectedItem();
		}
		if (((CucumberDecoration)model.getDecoration()).isHasFeatureTrigger() && (selectedType != CucumberDecoration.TriggerType.FEATURE)) {
			triggerTypeCombo.removeItem(CucumberDecoration.TriggerType.FEATURE);
		}
		if (((CucumberDecoration)model.getDecoration()).isHasBackgroundTrigger() && (selectedType != CucumberDecoration.TriggerType.BACKGROUND)) {
			triggerTypeCombo.removeItem(CucumberDecoration.TriggerType.BACKGROUND);
		}
		// The listener is added after the preselection and removals. Events fired earlier would
		// call the update method before applianceModeField and the panels exist.
		triggerTypeCombo.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        updateCucumberTriggerConditionAndAppliance();
      }
			
		});
	}

	/**
	 * FEATURE and BACKGROUND triggers get a fixed FIRST_TEST appliance and no condition. Both
	 * inputs are cleared and locked with the builder selected, so ok stores an empty structured
	 * condition. Other types unlock the controls and restore the edited trigger's appliance, or
	 * ALWAYS for a new trigger.
	 */
	protected void updateCucumberTriggerConditionAndAppliance() {
		CucumberDecoration.TriggerType selectedType = (CucumberDecoration.TriggerType) triggerTypeCombo.getSelectedItem();
		if (selectedType == CucumberDecoration.TriggerType.FEATURE || selectedType == CucumberDecoration.TriggerType.BACKGROUND) {
			applianceModeField.setSelectedItem(Decoration.TemplateAppliance.FIRST_TEST);
			applianceModeField.setEnabled(false);
			conditionsPanel.deleteAllExpressions();
			editPanel.textArea.setText("");
			useExprBuilderButton.setSelected(true);
			useExprBuilderButton.setEnabled(false);
			typeExprButton.setSelected(false);
			typeExprButton.setEnabled(false);
			enableComponents(conditionsPanel, false);
			enableComponents(editPanel, false);
		} else {
			applianceModeField.setEnabled(true);
			useExprBuilderButton.setEnabled(true);
			typeExprButton.setEnabled(true);
			if (currentTrigger != null) {
				applianceModeField.setSelectedItem(currentTrigger.getAppliance());
			} else {
				applianceModeField.setSelectedItem(Decoration.TemplateAppliance.ALWAYS);
			}
			
			// Re-enables only the panel of the currently selected input type, undoing the full
			// lock set by the other branch.
			onInputTypeSelected();
		}
	}

	/**
	 * Returns without disposing when validation fails, the type change is declined, or the
	 * condition cannot be parsed, so the user can correct the input.
	 */
	private void ok() throws LimitedVersionExceptions.LimitedVersionException {
		// Check that the trigger contains data correctly
		boolean okToSave = verifyData();
		if (!okToSave) {
			return;
		}

		// values read from the current trigger GUI, for current or new trigger
		String name = nameField.getText();
		// All inputs are read before branching. The builder's rows are collected into expContainer
		// together with the AND/OR flag, even when free-text mode is active.
		boolean or = conditionsPanel.isOrExpression();
		Decoration.TemplateAppliance applianceMode = (Decoration.TemplateAppliance) applianceModeField.getSelectedItem();
		DecorationWithTypedTriggers.ITriggerType templateType = null;
		if (triggerTypeCombo != null) {
			templateType = (DecorationWithTypedTriggers.ITriggerType) triggerTypeCombo.getSelectedItem();
		}
		boolean suppress = suppressNewLineButton.isSelected();
		boolean structuredConditionBuilding = useExprBuilderButton.isSelected();
		String expression = editPanel.textArea.getText();
		ExpressionContainer expContainer = conditionsPanel.getExpressions();
		expContainer.setOr(or);

		// Editing path: the existing trigger object is changed in place rather than replaced in
		// the decoration.
		if (currentTrigger != null) {
			// if a trigger has been selected for editing and its type is changed,
			// then change its template accordingly
			if (!isFreeStyleTemplate && (templateType != null) &&
				!((DecorationWithTypedTriggers.TypedTrigger)currentTrigger).getType().equals(templateType)) {

				int ans = JOptionPane.showOptionDialog(getOwner(),
					new StringBuilder().append("Changing the type of the trigger from ")
						.append(((DecorationWithTypedTriggers.TypedTrigger)currentTrigger).getType().toString()).append(" to ")
						.append(templateType.toString())
						.append(" will reset its template. Existing template will be lost. Proceed? ")
						.append("(Press Yes to proceed, No to abort)").toString(),
					"", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null,
					null);
				// Only an explicit Yes goes ahead. Closing the prompt returns CLOSED_OPTION and
				// aborts.
				if (ans != JOptionPane.YES_OPTION) {
					return;
				}

				// if the type is changed, then the template must be reset
				ITriggerTemplateContainer templateContainer;
				// The container depends on the new type: structured TEST_STEPS and Cucumber STEPS
				// get step containers, other Cucumber types a Cucumber single template, and
				// everything else a plain single template. The same choice is repeated for new
				// triggers below.
				if (templateType == StructuredDecoration.TriggerType.TEST_STEPS) {
					templateContainer = new TestStepsTemplateContainer();
				} else if (templateType == CucumberDecoration.TriggerType.STEPS) {
					templateContainer = new CucumberStepsTemplateContainer();
				} else if (model.getDecoration() instanceof CucumberDecoration) {
					templateContainer = new CucumberSingleTemplateContainer();
				} else {
					templateContainer = new SingleTemplateContainer();
				}
				currentTrigger.setTemplate(templateContainer);
			}
			currentTrigger.setName(name);
			if (templateType != null) {
				((DecorationWithTypedTriggers.TypedTrigger)this.currentTrigger).setType(templateType);
			}
			currentTrigger.setAppliance(applianceMode);
			currentTrigger.setNewLineSuppressed(suppress);
			// Keeps the condition object when its kind matches the chosen input mode, and replaces
			// it only when the user switched between builder and free text.
			if (structuredConditionBuilding && (currentTrigger.getTriggerCondition() instanceof StructuredTriggerCondition)) {
				// if trigger condition for editing is structured, just update it
				StructuredTriggerCondition currentStructuredTriggerCond = (StructuredTriggerCondition) currentTrigger
					.getTriggerCondition();
				currentStructuredTriggerCond.setOr(or);
				// Clears the existing clauses first, so the builder's current rows replace the old
				// conditions rather than being added to them.
				currentStructuredTriggerCond.clearClauses();
				conditionsPanel.setExpressions(currentStructuredTriggerCond.getConditions());
			} else if (!structuredConditionBuilding && (currentTrigger.getTriggerCondition() instanceof FreeTextTriggerCondition)) {
				// if trigger condition for editing is general, just update it
				FreeTextTriggerCondition generalTriggerCond = (FreeTextTriggerCondition) currentTrigger
					.getTriggerCondition();
				// Keeps the previous expression so it can be restored if parsing fails or the
				// result is rejected.
				String oldExpression = generalTriggerCond.getExpression();
				boolean undo = false;
				try {
					generalTriggerCond.setExpression(expression, model);
				} catch (IOException e) {
					GeneralExceptionHandler.showErrorMessageDialog(getParent(), e.getMessage());
					undo = true;
				}
				// A WARNING status asks the user to confirm, and declining undoes the change. Any
				// status other than VALID or WARNING is shown as an error and also undone.
				if (generalTriggerCond.getBinaryExpression().getStatus() == Status.WARNING) {
					undo = !GeneralExceptionHandler.confirm(getParent(), 
						generalTriggerCond.getBinaryExpression().getError());
				} else if (generalTriggerCond.getBinaryExpression().getStatus() != Status.VALID) {
					GeneralExceptionHandler.showErrorMessageDialog(getParent(), 
						generalTriggerCond.getBinaryExpression().getError());
						undo = true;
				}
				// Restores the old expression and ignores any failure while doing so. The early
				// return skips the listeners and dispose.
				if (undo) {
					try {
						generalTriggerCond.setExpression(oldExpression, model);
					} catch (BinaryExpression.UnsupportedConstructException | IOException e) {
						// Does nothing
					} 
					return;
				}
			} else {
				// If building the new free-text condition throws, setTriggerCondition is never
				// reached and the trigger keeps its old condition.
				ITriggerCondition triggerCond;
				try {
					if (structuredConditionBuilding) {
						// otherwise, if the edited trigger condition is of a different type,
						// replace it with a new condition with the configuration given in the dialog
						StructuredTriggerCondition cond = new StructuredTriggerCondition(or);
						cond.setConditions(expContainer);
						triggerCond = cond;
					} else {
						triggerCond = new FreeTextTriggerCondition(expression, model);
					}

					currentTrigger.setTriggerCondition(triggerCond);
				} catch (IOException e) {
					GeneralExceptionHandler.showErrorMessageDialog(getParent(), e.getMessage());
					return;
				}
			}
			for (final TriggerActionListener listener : listeners) {
				listener.onTriggerChanged();
			}
		} else {
			// New trigger path: a condition and a template container are built first, then the
			// trigger is added with or without a type, depending on the decoration.
			try {
				ITriggerCondition triggerCond;
				if (structuredConditionBuilding) {
					StructuredTriggerCondition cond = new StructuredTriggerCondition(or);
					cond.setConditions(expContainer);
					triggerCond = cond;
				} else {
					triggerCond = new FreeTextTriggerCondition(expression, model);
				}

				ITriggerTemplateContainer triggerTemplateCont;
				if (templateType == StructuredDecoration.TriggerType.TEST_STEPS) {
					triggerTemplateCont = new TestStepsTemplateContainer();
				} else if (templateType == CucumberDecoration.TriggerType.STEPS) {
					triggerTemplateCont = new CucumberStepsTemplateContainer();
				} else if (model.getDecoration() instanceof CucumberDecoration) {
					triggerTemplateCont = new CucumberSingleTemplateContainer();
				} else {
					triggerTemplateCont = new SingleTemplateContainer();
				}

				// Only decorations with typed triggers receive templateType; other decorations use
				// the untyped addTrigger overload.
				if (model.getDecoration() instanceof DecorationWithTypedTriggers)
					((DecorationWithTypedTriggers)model.getDecoration()).addTrigger(
						name, templateType, triggerTemplateCont, triggerCond, applianceMode, suppress);
				else {
					model.getDecoration().addTrigger(
						name, triggerTemplateCont, triggerCond, applianceMode, suppress);
				}
			} catch (IOException e) {
				GeneralExceptionHandler.showErrorMessageDialog(getParent(), e.getMessage());
				return;
			}

			for (final TriggerActionListener listener : listeners) {
				listener.onTriggerAdded();
			}
		}

		// Reached only after a successful add or update.
		dispose();
	}

	/**
	 * Only the name and, in builder mode, the builder rows are checked here; free text is parsed
	 * later in ok. The name check tests only length, so a single space passes.
	 */
	private boolean verifyData() {
		if (nameField.getText().length() == 0) {
			GeneralExceptionHandler.showErrorMessageDialog(this, "Trigger name cannot be empty");
			return false;
		}
		boolean structured = useExprBuilderButton.isSelected();
		// Free-text expressions are validated when ok parses them, not here.
		if (!structured) {
			return true;
		}
		switch (conditionsPanel.verifyExpressions()) {
		case VALID: 
			return true;
		case EMPTY_VALUE:
			GeneralExceptionHandler.showErrorMessageDialog(this, "Value in condition cannot be empty");
			return false;
		case TYPE_OP_MISMATCH:
			GeneralExceptionHandler.showErrorMessageDialog(this, "Wrong operation for attribute type");
			return false;
		case MISSING_ATTRS: 
			GeneralExceptionHandler.showErrorMessageDialog(this, 
				"Trigger condition refers to attributes which do not exist");
			return false;
		// An empty builder is accepted. The builder's own hint says that a trigger with no
		// conditions always applies its template.
		case EMPTY_EXPR: 
			return true;
		// Any status not listed above is treated as impossible.
		default: throw new AssertionError();
		}
	}

	void addTriggerListener(final TriggerActionListener listener) {
		listeners.add(listener);
	}

	void removeTriggerListener(final TriggerActionListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The recursive enable reaches every child of the builder panel, so disableSelectionButtons
	 * must run after it to turn those buttons off again.
	 */
	private void onInputTypeSelected() {
		// Only the panel matching the selected input type is enabled
		enableComponents(conditionsPanel, useExprBuilderButton.isSelected());
		enableComponents(editPanel, typeExprButton.isSelected());
		if (useExprBuilderButton.isSelected()) {
			conditionsPanel.disableSelectionButtons();
		}
	}

	/**
	 * Depth-first walk: every Swing JComponent is also a Container, so nested panels are reached
	 * at any depth, and a container with no children is left as it is.
	 */
	private void enableComponents(Container container, boolean enable) {
		Component[] components = container.getComponents();
		for (Component component : components) {
			component.setEnabled(enable);
			if (component instanceof Container) {
				enableComponents((Container)component, enable);
			}
		}
	}

	/**
	 * textArea is package-visible so the dialog can read, set and insert into the expression text
	 * directly.
	 */
	static class EditPanel extends JPanel {
		JTextArea textArea = new JTextArea(10, 70) {

			@Override
			public void setFont(final Font f) {
				super.setFont(f);
			};
		};

		private EditPanel(final String initValue, final JRadioButton useExprBuilderButton) {
			super(new BorderLayout());
			this.setBorder(new TitledBorder("Enter a Boolean expression (in Java syntax)"));
			init(initValue, useExprBuilderButton);
		}

		/**
		 * Lines wrap at any character rather than at word boundaries, so long expressions without
		 * spaces still fit the width.
		 */
		private void init(final String initValue, final JRadioButton useExprBuilderButton) {
			textArea.setText(initValue);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(false);
			final Box mainBox = new Box(BoxLayout.Y_AXIS);
			final FontPanel fontPanel = new FontPanel(textArea);
			mainBox.add(fontPanel);
			mainBox.add(textArea);
			add(mainBox);

			// Runs on every edit, including the dialog's own setText and insertString calls.
			// Typing "a" into an empty area disables the builder button, and deleting it enables
			// the button again.
			textArea.getDocument().addDocumentListener(new DocumentListener() {

				@Override
				public void removeUpdate(DocumentEvent e) {
					useExprBuilderButton.setEnabled(textArea.getText().isEmpty());
				}
				
				@Override
				public void insertUpdate(DocumentEvent e) {
					useExprBuilderButton.setEnabled(textArea.getText().isEmpty());
				}
				
				@Override
				public void changedUpdate(DocumentEvent e) {
					useExprBuilderButton.setEnabled(textArea.getText().isEmpty());
				}
			});

		}

	}
}

/*
 * Builds a Swing editor for the model's active decoration, with a trigger table and its controls
 * on the left and, on the right, a template editor for the single selected trigger. The table
 * model reads rows straight from model.getDecoration() on every call and keeps no copy, so each
 * edit changes the decoration first, then fires a table event and calls model.changed(). The
 * selection listener is the hub: it refreshes button states, the shared selectedRows and
 * selectedTrigger fields, and rebuilds the template area. The radio buttons and the model's
 * decoration-type callback both switch the table between its typed and untyped column layouts.
 */
package com.ibm.focus.gui.model.decoration;

import com.ibm.focus.gui.model.StatusTableCellRenderer;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.PanelWithTitle;
import com.ibm.focus.gui.utils.PanelWithTitleAndRadioButtons;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.decoration.CucumberStepsTemplateContainer;
import com.ibm.focus.model.cp.decoration.Decoration;
import com.ibm.focus.model.cp.decoration.DecorationWithTypedTriggers;
import com.ibm.focus.model.cp.decoration.SingleTemplateContainer;
import com.ibm.focus.model.cp.decoration.TestStepsTemplateContainer;
import com.ibm.focus.model.cp.decoration.Trigger;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class DecorationPanel extends JPanel implements TriggerDialog.TriggerActionListener,
		CartesianProductModel.ModelActiveDecorationTypeChangedListener
{
	private CartesianProductModel model;
	private Frame owner;
	private TriggersTableModel triggersTableModel;
	private TriggerTable triggersTable;
	private JButton addButton;
	private JButton editButton;
	private JButton deleteButton;
	private JButton moveUpButton;
	private JButton moveDownButton;
	private JButton createCopyButton;
	private JButton checkUsedAttributes;
	private JPanel triggerTemplatePanel;
	private JEditorPane triggerTemplateEditor;
	private JRadioButton freeStyleTemplateButton;
	private JRadioButton structuredTemplateButton;
	private JRadioButton cucumberTemplateButton;
	/**
	 * Non-null only while exactly one row is selected; the template builders read it and assume it
	 * is set.
	 */
	private Trigger selectedTrigger = null;
	/**
	 * Last snapshot of the selected rows, taken by the selection listener, the popup handler and
	 * copyPerformed; the move and delete methods act on this snapshot, not on a fresh query.
	 */
	private int[] selectedRows;
	/**
	 * Triggers held for pasting; stays null until the first copy, and paste stays disabled while
	 * it is null.
	 */
	private List<Trigger> buffer;

	/**
	 * Shares the same Action objects as the Ctrl+C and Ctrl+V bindings, so enabling or disabling
	 * an action affects the menu item and the key alike.
	 */
	private final JPopupMenu jPopupMenu = new JPopupMenu();

	private final Action copyAction = new AbstractAction()
	{
		public void actionPerformed(ActionEvent e)
		{
			copyPerformed();
		}
	};

	private final Action pasteAction = new AbstractAction()
	{
		public void actionPerformed(ActionEvent e)
		{
			pastePerformed();
		}
	};

	/**
	 * Constructs the panel for editing the triggers and templates of the model's decoration.
	 * 
	 * @param model
	 */
	public DecorationPanel(CartesianProductModel model, Frame owner)
	{
		this.model = model;
		this.owner = owner;
		// The triggers panel must be built first, because building the templates panel calls
		// updateCurrentTemplate, which reads triggersTable.
		setLayout(new BorderLayout());
		JPanel triggersPanel = getTriggersPanel();
		JPanel templatesPanel = getTemplatesPanel();
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, triggersPanel, templatesPanel);
		split.setResizeWeight(0.5);
		add(split, BorderLayout.CENTER);
		// From here on, a decoration-type change made elsewhere in the model resyncs the radio
		// buttons and the table columns.
		model.addModelActiveDecorationTypeListener(this);
	}

	private JPanel getTemplatesPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		triggerTemplatePanel = new JPanel();
		triggerTemplatePanel.setLayout(new BoxLayout(triggerTemplatePanel, BoxLayout.Y_AXIS));
		// Nothing is selected yet at construction, so this only hides the template area.
		updateCurrentTemplate();
		panel.add(triggerTemplatePanel);
		return new PanelWithTitle(panel, "Templates for test generation",
			"Specify a template for a test description associated with the selected trigger");
	}

	private void updateCurrentTemplate()
	{
		// Shows a template only for a single selection; with none or several rows selected, the
		// area is hidden and its old contents stay in place until the next rebuild.
		if ((triggersTable.getSelectionModel().isSelectionEmpty()) || (triggersTable.getSelectedRows().length > 1))
		{
			triggerTemplatePanel.setVisible(false);
			return;
		}

		// Rebuilds the whole area from scratch on every call, so the previous trigger's editor and
		// listeners are discarded.
		triggerTemplatePanel.removeAll();
		prepareWildcardsAndTitle();
		if (this.selectedTrigger.getTemplate() instanceof SingleTemplateContainer)
		{
			prepareSingleTemplatePanel();
		}
		else if (this.selectedTrigger.getTemplate() instanceof TestStepsTemplateContainer)
		{
			prepareTestStepsPanel();
		}
		else
		{
			// Any template that is neither single nor test-steps is treated as cucumber steps, and
			// the cast fails if it is some other type.
			prepareCucumberStepsPanel();
		}
		triggerTemplatePanel.setVisible(true); 
	}

	private void prepareCucumberStepsPanel()
	{
		final CucumberStepsTemplateContainer cucumberStepsTemplate =
			(CucumberStepsTemplateContainer) this.selectedTrigger.getTemplate();
		// The owner is cast to JFrame here, so this panel needs a JFrame owner whenever a cucumber
		// template is shown.
		triggerTemplatePanel.add(new CucumberStepsTemplatePanel((JFrame) owner, cucumberStepsTemplate, model));
	}

	private void prepareTestStepsPanel()
	{
		final TestStepsTemplateContainer multipleTemplate =
			(TestStepsTemplateContainer) this.selectedTrigger.getTemplate();
		triggerTemplatePanel.add(new StructuredTestStepsTemplatePanel((JFrame) owner, multipleTemplate, model));
	}

	private void prepareSingleTemplatePanel()
	{
		triggerTemplateEditor = new JEditorPane();
		triggerTemplateEditor.setFont(new Font(null, Font.PLAIN, 20));
		final SingleTemplateContainer template = (SingleTemplateContainer) this.selectedTrigger.getTemplate();
		triggerTemplateEditor.setText(template.toString());
		// Every keystroke writes the editor's full text back into the template, so the model
		// always matches what is on screen.
		triggerTemplateEditor.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				updateTemplateText();
			}

			public void removeUpdate(DocumentEvent e)
			{
				updateTemplateText();
			}

			public void changedUpdate(DocumentEvent e)
			{
				updateTemplateText();
			}

			private void updateTemplateText()
			{
				// Reads the template through selectedTrigger when the event fires, not through the
				// local captured when the editor was built.
				SingleTemplateContainer singleTemplate =
					(SingleTemplateContainer) DecorationPanel.this.selectedTrigger.getTemplate();
				singleTemplate.setText(triggerTemplateEditor.getText());
				model.changed();
				// Redraws the edited row, including the status cell, which renders the Trigger
				// object itself.
				int selectedRow = triggersTable.getSelectedRow();
				triggersTableModel.fireTableRowsUpdated(selectedRow, selectedRow);
			}
		});
		triggerTemplatePanel.add(new JScrollPane(triggerTemplateEditor));
	}

	private void prepareWildcardsAndTitle()
	{
		triggerTemplatePanel.add(new JLabel("Available wildcards:"));
		triggerTemplatePanel.add(new JLabel("<test_number> - line number"));
		triggerTemplatePanel.add(new JLabel("<requirements> - requirements covered by test"));
		triggerTemplatePanel
			.add(new JLabel("<score> - test score = max(TestRequirementsComplexityValue) * #uniquely_covered"));
		triggerTemplatePanel.add(new JLabel("<priority> - test run priority (according to score)"));
		triggerTemplatePanel.add(new JLabel("<good_bad> - good or bad path"));
		triggerTemplatePanel.add(new JLabel("<modelTag> - model identification tag"));
		triggerTemplatePanel.add(new JLabel("<att_name = XXX> - value of attribute XXX"));
		JLabel longestLabel = new JLabel("<att_val_desc = XXX> - description of the value of attribute XXX");
		triggerTemplatePanel.add(longestLabel);
		// Puts the selected trigger's name in the border title, so selectedTrigger must already be
		// set.
		triggerTemplatePanel
			.setBorder(BorderFactory.createTitledBorder("Specify a template for trigger " + selectedTrigger.getName()));
	}

	private JPanel getTriggersPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		triggersTableModel = new TriggersTableModel();
		triggersTable = new TriggerTable(triggersTableModel);
		// Several rows, even in separate blocks, can be selected; the selection listener then
		// decides which buttons apply.
		triggersTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		triggersTable.getTableHeader().setReorderingAllowed(false);
		panel.add(new JScrollPane(triggersTable), BorderLayout.CENTER);
		addButton = new JButton("Add Trigger");
		addButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addTrigger();
			}
		});
		editButton = new JButton("Edit Trigger");
		// Edit, delete, copy and move start disabled and are enabled only by the selection
		// listener.
		editButton.setEnabled(false);
		editButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				editTrigger();
			}
		});
		deleteButton = new JButton("Delete Trigger");
		deleteButton.setEnabled(false);
		deleteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				deleteTriggers();
			}
		});
		createCopyButton = new JButton("Create a Copy");
		createCopyButton.setEnabled(false);
		createCopyButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Copies the selection into the shared buffer and pastes it at once, so this
				// button also replaces whatever Ctrl+C had copied before.
				copyPerformed();
				pastePerformed();
			}
		});
		moveUpButton = new JButton("Move Up");
		moveUpButton.setEnabled(false);
		moveUpButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				moveUpTriggers();
			}
		});
		moveDownButton = new JButton("Move Down");
		moveDownButton.setEnabled(false);
		moveDownButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				moveDownTriggers();
			}

		});
		checkUsedAttributes = new JButton("Validate Descriptions");
		// Validation is offered only for a non-empty decoration whose type is not TCNAME.
		checkUsedAttributes.setEnabled(
			model.getDecoration().getDecorationType() != Decoration.DecorationType.TCNAME
				&& !model.getDecoration().isEmpty());
		checkUsedAttributes.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				checkUsedAttributes(model, DecorationPanel.this);
			}
		});
		Box triggerButtonPanel = new Box(BoxLayout.Y_AXIS);
		triggerButtonPanel.add(addButton);
		triggerButtonPanel.add(editButton);
		triggerButtonPanel.add(deleteButton);
		triggerButtonPanel.add(createCopyButton);
		triggerButtonPanel.add(moveUpButton);
		triggerButtonPanel.add(moveDownButton);
		triggerButtonPanel.add(Box.createVerticalStrut(30));
		triggerButtonPanel.add(checkUsedAttributes);

		triggersTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Skips intermediate events during a drag, so the template area is rebuilt once
				// the selection settles.
				if (e.getValueIsAdjusting())
					return;
				boolean isSelectionEmpty = triggersTable.getSelectionModel().isSelectionEmpty();
				boolean oneRowSelected = false;
				boolean continuousRowsSelected = false;
				if (!isSelectionEmpty)
				{
					selectedRows = triggersTable.getSelectedRows();
					oneRowSelected = selectedRows.length == 1;
					continuousRowsSelected = true;
					// Checks that the selected indices form one unbroken block, treating them as
					// ascending: for example, rows 2, 3, 4 pass, while 2 and 4 fail at the first
					// pair.
					for (int i = 0; i < selectedRows.length - 1; i++)
					{
						if (selectedRows[i] + 1 != selectedRows[i + 1])
						{
							continuousRowsSelected = false;
							break;
						}
					}
				}
				editButton.setEnabled(oneRowSelected);
				deleteButton.setEnabled(!isSelectionEmpty);
				createCopyButton.setEnabled(!isSelectionEmpty);
				// Moving is allowed only for a contiguous block, because the move methods shift
				// the range from the first to the last selected row.
				moveUpButton.setEnabled(continuousRowsSelected);
				moveDownButton.setEnabled(continuousRowsSelected);
				if (oneRowSelected)
				{
					selectedTrigger = model.getDecoration().getTrigger(triggersTable.getSelectedRow());
				}
				else
				{
					selectedTrigger = null;
				}
				// Repaints the template area after updateCurrentTemplate, because it adds or
				// removes components while the panel may already be on screen.
				updateCurrentTemplate();
				triggerTemplatePanel.revalidate();
				triggerTemplatePanel.repaint();
			}
		});
		triggersTable.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// Handles both press and release because Swing signals the popup trigger on press
				// on some platforms and on release on others.
				showPopupMenu(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				showPopupMenu(e);
			}
		});

		boolean isFreeStyleTemplate = model.getDecoration().getDecorationType() == Decoration.DecorationType.FREESTYLE;
		freeStyleTemplateButton = new JRadioButton("Free Style Descriptions");
		freeStyleTemplateButton.setSelected(isFreeStyleTemplate);
		freeStyleTemplateButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Clicking the active button would clear its selection, so it is reselected and
				// nothing is switched; the same guard appears in the other two type buttons.
				if (!freeStyleTemplateButton.isSelected())
				{
					freeStyleTemplateButton.setSelected(true);
					return;
				}
				structuredTemplateButton.setSelected(false);
				cucumberTemplateButton.setSelected(false);
				model.switchToFreeStyleDecoration();
				// The new type here is never TCNAME, so only emptiness decides whether validation
				// is offered.
				checkUsedAttributes.setEnabled(!model.getDecoration().isEmpty());
				// Switching the type can add or remove the trigger-type column, so the table
				// structure is rebuilt, not just its data.
				refreshTriggersTable();
				model.changed();
			}
		});

		boolean isStructuredTemplate =
			model.getDecoration().getDecorationType() == Decoration.DecorationType.STRUCTURED;
		structuredTemplateButton = new JRadioButton("Structured Descriptions");
		structuredTemplateButton.setSelected(isStructuredTemplate);
		structuredTemplateButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (!structuredTemplateButton.isSelected())
				{
					structuredTemplateButton.setSelected(true);
					return;
				}
				freeStyleTemplateButton.setSelected(false);
				cucumberTemplateButton.setSelected(false);
				model.switchToStructuredDecoration();
				checkUsedAttributes.setEnabled(!model.getDecoration().isEmpty());
				refreshTriggersTable();
				model.changed();
			}
		});

		boolean isCucumberTemplate = model.getDecoration().getDecorationType() == Decoration.DecorationType.CUCUMBER;
		cucumberTemplateButton = new JRadioButton("Cucumber Descriptions (Restricted Format)");
		cucumberTemplateButton.setSelected(isCucumberTemplate);
		cucumberTemplateButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// If cucumber step details are unavailable, the button is disabled and deselected,
				// and the decoration type stays as it was.
				if (CucumberStepActionsDetails.isUnavailable())
				{
					cucumberTemplateButton.setEnabled(false);
					cucumberTemplateButton.setSelected(false);
					return;
				}
				if (!cucumberTemplateButton.isSelected())
				{
					cucumberTemplateButton.setSelected(true);
					return;
				}

				freeStyleTemplateButton.setSelected(false);
				structuredTemplateButton.setSelected(false);
				model.switchToCucumberDecoration();
				checkUsedAttributes.setEnabled(!model.getDecoration().isEmpty());
				refreshTriggersTable();
				model.changed();
			}
		});
		if (isCucumberTemplate)
		{
			// If the decoration is already cucumber, the button stays enabled only while the step
			// details are available.
			cucumberTemplateButton.setEnabled(!CucumberStepActionsDetails.isUnavailable());
		}

		panel.add(triggerButtonPanel, BorderLayout.WEST);

		///////////////////////// Implementation of Copy and Paste action

		copyAction.putValue(Action.NAME, "Copy Trigger");
		// The accelerator is only shown in the menu; the binding below is what makes Ctrl+C work
		// while focus is anywhere inside the table.
		copyAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control C"));
		triggersTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
			.put(KeyStroke.getKeyStroke("control C"), "CTRL_C");
		triggersTable.getActionMap().put("CTRL_C", copyAction);

		pasteAction.putValue(Action.NAME, "Paste Trigger");
		pasteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control V"));
		triggersTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
			.put(KeyStroke.getKeyStroke("control V"), "CTRL_V");
		triggersTable.getActionMap().put("CTRL_V", pasteAction);
		jPopupMenu.add(copyAction);
		jPopupMenu.add(pasteAction);
		// The buffer is still null while the panel is being built, so paste starts disabled.
		pasteAction.setEnabled(buffer != null);
		ArrayList<JRadioButton> buttons = new ArrayList<>();
		buttons.add(freeStyleTemplateButton);
		buttons.add(structuredTemplateButton);
		buttons.add(cucumberTemplateButton);
		return new PanelWithTitleAndRadioButtons(panel, "Triggers for test generation", new String[] {
			"Specify triggers for creating a test description", "Triggers will be applied in the order of their definition",
			"You can specify more than one set of triggers, at most one for each type below.",
			"Test Case Name descriptions will be generated into an additional separate column." }, buttons);
	}

	/**
	 * Needs to be called when decoration type changes or table updated dynamically -  to update columns
	 */
	protected void refreshTriggersTable()
	{
		// Indices are recomputed before the structure event, because JTable asks getColumnCount
		// and getColumnName again when it rebuilds its columns.
		triggersTableModel.updateColumnIndices();
		triggersTableModel.fireTableStructureChanged();

		// need to reset special columns that were initialized at table creation
		triggersTable.resetSpecialColumns();

		// reset row data after the structure change
		triggersTableModel.fireTableDataChanged();
	}

	private void moveDownTriggers()
	{
		// Uses the first and last selected rows as one block, which holds because the move buttons
		// are enabled only for contiguous selections.
		int from = selectedRows[0];
		int to = selectedRows[selectedRows.length - 1];
		// For example, with rows 2–3 selected out of 5, rows 2 through 4 are redrawn and the
		// selection moves to 3–4; a block already ending at the last row does nothing.
		if (to < triggersTable.getRowCount() - 1)
		{
			model.getDecoration().moveDown(from, to);
			triggersTableModel.fireTableRowsUpdated(from, to + 1);
			triggersTable.getSelectionModel().setSelectionInterval(from + 1, to + 1);
			model.changed();
		}
	}

	private void moveUpTriggers()
	{
		int from = selectedRows[0];
		int to = selectedRows[selectedRows.length - 1];
		// For example, with rows 1–2 selected, rows 0 through 2 are redrawn and the selection
		// moves to 0–1; a block starting at row 0 does nothing.
		if (from > 0)
		{
			model.getDecoration().moveUp(from, to);
			triggersTableModel.fireTableRowsUpdated(from - 1, to);
			triggersTable.getSelectionModel().setSelectionInterval(from - 1, to - 1);
			model.changed();
		}
	}

	private void addTrigger()
	{
		// Passes -1 instead of a row index, and when the dialog reports back, onTriggerAdded is
		// called.
		TriggerDialog dialog = new TriggerDialog(owner, model, -1);
		dialog.addTriggerListener(this);
		dialog.setVisible(true);
	}

	private void editTrigger()
	{
		int selectedRow = triggersTable.getSelectedRow();
		// Passes the selected row index, and when the dialog reports back, onTriggerChanged is
		// called.
		TriggerDialog dialog = new TriggerDialog(owner, model, selectedRow);
		dialog.addTriggerListener(this);
		dialog.setVisible(true);
	}

	private void deleteTriggers()
	{
		// Sorting keeps the backward loop below correct.
		Arrays.sort(selectedRows);
		int userReply = JOptionPane.showOptionDialog(this, "Are you sure you want to delete this trigger/s?",
			"delete trigger/s", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (userReply != JOptionPane.YES_OPTION)
			return;
		// Deletes from the highest index down, so the indices still to be deleted do not shift:
		// for rows {1, 3}, row 3 goes first, then row 1; going upward would remove the old row 3
		// from index 2 instead.
		for (int i = selectedRows.length - 1; i >= 0; i--)
		{
			model.getDecoration().deleteTrigger(selectedRows[i]);
		}
		// With no triggers left there is nothing to validate, so the button is disabled.
		if (model.getDecoration().getNumberOfTriggers() == 0)
		{
			checkUsedAttributes.setEnabled(false);
		}
		triggersTableModel.fireTableDataChanged();
		model.changed();
	}

	/**
	 * Column positions depend on the decoration type: typed decorations have five columns (status,
	 * name, type, appliance type, text), while FREESTYLE and TCNAME have four, with no type
	 * column.
	 */
	private class TriggersTableModel extends AbstractTableModel
	{
		private final int STATUS_COL_IND = 0;
		private final int NAME_COL_IND = 1;
		private int TYPE_COL_IND;
		private int APP_TYPE_COL_IND;
		private int APP_TEXT_COL_IND;

		private TriggersTableModel()
		{
			updateColumnIndices();
		}

		/**
		 * Need to provide this because there is an extra column for trigger types unless the decoration is free style or test case name
		 */
		private void updateColumnIndices()
		{
			if (model.getDecoration().getDecorationType() != Decoration.DecorationType.FREESTYLE
				&& model.getDecoration().getDecorationType() != Decoration.DecorationType.TCNAME)
			{
				TYPE_COL_IND = 2;
				APP_TYPE_COL_IND = 3;
				APP_TEXT_COL_IND = 4;
			}
			else
			{
				// -1 never equals a real column index, so the type branches in getValueAt and
				// getColumnName are skipped.
				TYPE_COL_IND = -1; // no column will be handled for type
				APP_TYPE_COL_IND = 2;
				APP_TEXT_COL_IND = 3;
			}
		}

		public int getRowCount()
		{
			return model.getDecoration().getNumberOfTriggers();
		}

		public int getColumnCount()
		{
			// The text column is always last, giving 5 columns for typed decorations and 4
			// otherwise.
			return APP_TEXT_COL_IND + 1;
		}

		public Object getValueAt(int row, int column)
		{
			Trigger trigger = model.getDecoration().getTrigger(row);
			if (column == STATUS_COL_IND)
			{
				// Returns the whole Trigger, not a string, so the status renderer in column 0 can
				// draw it.
				return trigger;
			}
			else if (column == NAME_COL_IND)
			{
				return trigger.getName();
			}
			else if (column == TYPE_COL_IND) // typed triggers only
			{
				// This cast holds because the type column exists only for decorations that are
				// neither FREESTYLE nor TCNAME.
				DecorationWithTypedTriggers.TypedTrigger typedTrig =
					(DecorationWithTypedTriggers.TypedTrigger) trigger;
				return typedTrig.getTypeName();
			}
			else if (column == APP_TYPE_COL_IND)
			{
				return trigger.isConditional() ? "Conditional" : "Always Applied";
			}
			else if (column == APP_TEXT_COL_IND)
			{
				return trigger.getAppliance();
			}
			return null;
		}

		public String getColumnName(int col)
		{
			if (col == STATUS_COL_IND)
			{
				return "";
			}
			else if (col == NAME_COL_IND)
			{
				return "Trigger Name";
			}
			else if (col == TYPE_COL_IND) // typed triggers only
			{
				return "Trigger Type";
			}
			else if (col == APP_TYPE_COL_IND)
			{
				return "Trigger Appliance Type";
			}
			else if (col == APP_TEXT_COL_IND)
			{
				return "Text Addition";
			}
			return null;
		}
	}

	public void onTriggerAdded()
	{
		// Takes the new trigger to be the last one in the decoration.
		int triggerIndex = model.getDecoration().getNumberOfTriggers() - 1;
		checkUsedAttributes.setEnabled(model.getDecoration().getDecorationType() != Decoration.DecorationType.TCNAME);
		triggersTableModel.fireTableRowsInserted(triggerIndex, triggerIndex);
		// Selecting the new row fires the selection listener, which sets selectedTrigger and shows
		// its template.
		triggersTable.getSelectionModel().setSelectionInterval(triggerIndex, triggerIndex);
		model.changed();
	}

	public void onTriggerChanged()
	{
		int selectedRow = triggersTable.getSelectedRow();
		triggersTableModel.fireTableRowsUpdated(selectedRow, selectedRow);
		// Reselecting the same row may not produce a selection event, so the trigger and the
		// template area are refreshed directly below.
		triggersTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
		selectedTrigger = model.getDecoration().getTrigger(selectedRow);
		updateCurrentTemplate();
		triggerTemplatePanel.revalidate();
		triggerTemplatePanel.repaint();
		model.changed();
	}

	/**
	 * A JTable that keeps a status renderer on column 0 and limits its width to the row height.
	 */
	private static class TriggerTable extends JTable
	{
		private final TableCellRenderer statusRenderer = new StatusTableCellRenderer();

		public TriggerTable(TriggersTableModel triggersTableModel)
		{
			super(triggersTableModel);
			resetSpecialColumns();
			getTableHeader().setReorderingAllowed(false);
		}

		/**
		 * A structure change rebuilds the column objects and loses this renderer, so
		 * refreshTriggersTable calls this again.
		 */
		private void resetSpecialColumns()
		{
			getColumnModel().getColumn(0).setCellRenderer(statusRenderer);
			getColumnModel().getColumn(0).setMaxWidth(this.getRowHeight());
		}
	}

	private void showPopupMenu(MouseEvent e)
	{
		// Runs on every press and release, not only on popup triggers, so the snapshot and copy's
		// enabled state follow ordinary clicks as well.
		selectedRows = triggersTable.getSelectedRows();
		copyAction.setEnabled(selectedRows.length > 0);
		if (e.isPopupTrigger() && !triggersTable.isEditing())
		{
			pasteAction.setEnabled(buffer != null);
			jPopupMenu.show(triggersTable, e.getX(), e.getY());
		}
	}

	private void pastePerformed()
	{
		// Adds a copy of each buffered trigger; if one copy fails, an error dialog is shown and
		// the remaining triggers are still pasted.
		for (Trigger trigger : buffer)
		{
			try
			{
				model.getDecoration().addCopy(trigger);
			}
			catch (IOException e)
			{
				GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			}
		}
		triggersTableModel.fireTableDataChanged();
	}

	private void copyPerformed()
	{
		selectedRows = triggersTable.getSelectedRows();
		// Only checked when assertions are enabled; the copy button is enabled only when rows are
		// selected.
		assert (selectedRows.length > 0);
		// The buffer is taken from the decoration at copy time, so later edits to the table do not
		// change what gets pasted.
		buffer = model.getDecoration().getTriggersBuffer(selectedRows);
		pasteAction.setEnabled(true);
	}

	/**
	 * Shows whether all attributes of the model are used by the decoration.
	 */
	private static void checkUsedAttributes(CartesianProductModel model, JComponent owner)
	{
		// The check button is wired to this static method, which reads the result from the
		// decoration and picks either an information or a warning dialog.
		Set<String> unusedAttributes = model.getDecoration().getUnusedAttributes();
		if (unusedAttributes.isEmpty())
		{
			JOptionPane.showMessageDialog(owner, "All attributes are used in test generation.", "Attributes Status",
				JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		JOptionPane.showMessageDialog(owner, buildUnusedAttrsMsg(unusedAttributes), "Attributes Status",
			JOptionPane.WARNING_MESSAGE);
	}

	public static String buildUnusedAttrsMsg(Set<String> unusedAttributes)
	{
		// Builds HTML so the dialog breaks lines at each <br>.
		StringBuilder unusedAttrsMsg =
			new StringBuilder("<html>The following attributes are not used in any trigger or template:<br>");
		int counter = 0;
		for (String unusedAttr : unusedAttributes)
		{
			unusedAttrsMsg.append(unusedAttr).append(", ");
			// The break follows every fourth name: with a, b, c, d, e, the result is "a, b, c, d,
			// <br>e, ", and the trailing comma stays. The order follows the set's iteration order.
			if (counter == 3) // to put MAX 4 per row
			{
				counter = 0;
				unusedAttrsMsg.append("<br>");
				continue;
			}
			counter++;
		}
		unusedAttrsMsg.append("</html>");
		return unusedAttrsMsg.toString();
	}

	@Override
	public void onModelActiveDecorationTypeChanged()
	{
		// Only the radio buttons and the table columns are updated here; the validate button's
		// enabled state is left unchanged.
		Decoration.DecorationType decType = model.getDecoration().getDecorationType();
		freeStyleTemplateButton.setSelected(decType == Decoration.DecorationType.FREESTYLE);
		structuredTemplateButton.setSelected(decType == Decoration.DecorationType.STRUCTURED);
		cucumberTemplateButton.setSelected(decType == Decoration.DecorationType.CUCUMBER);
		refreshTriggersTable();
	}
}

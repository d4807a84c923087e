/*
 * Provides a Swing panel where the user builds a list of conditions, each an attribute or aux
 * variable of a CartesianProductModel, an operation and one or more values, joined by either "and"
 * or "or". Rows live in the expressions list and are shown through ExpressionsTableModel. Each
 * edit of the values column builds a fresh combo whose ComboValuesSelectionManager tracks the
 * ticked values, while its renderer and text editor read that state and MultiComboCellEditor packs
 * it into an ExpressionValue that setValueAt stores. The constructor builds the widgets, but one
 * of the createExpressionsTable overloads must be called to place the table and buttons in the
 * panel. Callers then run verifyExpressions and export with getExpressions or setExpressions, and
 * copy and paste move deep copies of rows through a shared buffer.
 */
package com.ibm.focus.gui.model;

import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.ExpressionContainer;
import com.ibm.focus.utils.TableUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.IllegalComponentStateException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

@SuppressWarnings("serial")
public class ExpressionPanel extends JPanel {
	
	/**
	 * Results of verifyExpressions: VALID when every row passes, otherwise the error of the first
	 * failing check.
	 */
	public enum ExpressionError {
		VALID,
		EMPTY_VALUE,
		TYPE_OP_MISMATCH,
		EMPTY_EXPR,
		MISSING_ATTRS
	}
	
	/**
	 * Supplies the attribute names for the first column, the value sets for defaults and the
	 * values editor, and the types checked by verifyExpressions.
	 */
	private CartesianProductModel model;


	/**
	 * Include "and" or "or" button panel
	 */
	private JRadioButton andExprButton, orExprButton;
	/**
	 * Include "add expression" button
	 */
	private JButton addButton;
	/**
	 * Include "delete expression" button
	 */
	private JButton deleteButton;
	/**
	 * Include "duplicate selected expression" button
	 */
	private JButton createCopyButton;

	/**
	 * Include expressions table model
	 */
	private ExpressionsTableModel expressionTableModel;
	
	/**
	 * For popup rows (index 0 or more) it returns one shared check box, ticked when the value is
	 * selected. For the closed combo's display (index -1) it returns this label holding the joined
	 * selection text.
	 */
	public class MultiComboSelectionRendererStringList extends JLabel implements ListCellRenderer<String> {
		
		ComboValuesSelectionManager selectionManager;
		/**
		 * One check box is reused for every popup row, which works because each returned component
		 * is painted before the next call.
		 */
		JCheckBox cb = new JCheckBox();

		public MultiComboSelectionRendererStringList(ComboValuesSelectionManager sm) {
			selectionManager = sm;
		}

		public Component getListCellRendererComponent(JList<? extends String> list, String value, 
				int index, boolean isSelected, boolean cellHasFocus) {
			setFont(list.getFont());

			if (index >= 0) {

				cb.setText(value);

				cb.setSelected(selectionManager.isValueSelected(value));
				
				cb.setToolTipText(UIUtil.createPrettyTooltip(value));
				
				return cb;

			} else {
				// For example, a selection of [a, b] shows "a,b", and an empty selection shows the
				// last typed text.
				setText(selectionManager.calcSelectedOrEditedValuesString());
			}
			return this;
		}
	}

	/**
	 * Each entry is one line of expression (without the or / and)
	 *
	 */
	private List<Expression> expressions = new ArrayList<Expression>();

	/**
	 * Used in the delete dialog's wording, with "s" appended for the plural.
	 */
	private final String exprUserString;

	/**
	 * Column indexes shared by the table model, the editor lookup and the column setup in the
	 * constructor.
	 */
	protected final static int ATTR_NAME_COLUMN = 0;
	protected final static int OP_COLUMN = 1;
	protected final static int VALUES_COLUMN = 2;

	final ExpressionsTable expressionsTable;
	/**
	 * Holds deep copies of the last copied rows. It is null until the first copy, and pasteAction
	 * is enabled only when it is non-null.
	 */
	private List<Expression> buffer;
	private int[] selectedRows;
	private final JPopupMenu jPopupMenu = new JPopupMenu();

	private final Action copyAction = new AbstractAction() {

		@Override
		public void actionPerformed(ActionEvent arg0) {
			copyPreformed();
		}
	};

	private final Action pasteAction = new AbstractAction() {

		@Override
		public void actionPerformed(ActionEvent arg0) {
			pastePerformed();
		}
	};
	
	/**
	 * Builds the radio buttons, the table, its editors, the key bindings and the popup menu, but
	 * adds only the radio box to the panel; the table and the buttons are placed by
	 * createExpressionsTable.
	 */
	public ExpressionPanel(CartesianProductModel model,
			String title, 
			String andButtonName, 
			String orButtonName, 
			String warningText, 
			String addButtonName, 
			String deleteButtonName,		
			boolean isAndExpr,
			String exprUserString,
			String copyName,
			String pasteName) {
		
		super(new BorderLayout());
		setBorder(new TitledBorder(title));
		
		this.model = model;
		this.exprUserString = exprUserString;
		andExprButton = new JRadioButton(andButtonName, isAndExpr);
		// The two radio buttons are not in a ButtonGroup, so each listener clears the other by
		// hand. Each first stops editing so a pending cell edit is committed.
		andExprButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopEditing();				
				andExprButton.setSelected(true);
				orExprButton.setSelected(false);
			}
		});
		orExprButton = new JRadioButton(orButtonName, !isAndExpr);
		orExprButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				orExprButton.setSelected(true);
				andExprButton.setSelected(false);
			}
		});
		JLabel expressionsLabel = new JLabel(warningText);
		Box labelsBox = new Box(BoxLayout.Y_AXIS);
		labelsBox.add(andExprButton);
		labelsBox.add(orExprButton);
		labelsBox.add(expressionsLabel);
				
		add(labelsBox, BorderLayout.NORTH);
		expressionTableModel = new ExpressionsTableModel();
		expressionsTable = new ExpressionsTable(expressionTableModel);	
		// Makes the JTable end the current edit when focus leaves it, so a typed value is not left
		// uncommitted.
		expressionsTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		
		// The attribute names are read once here, so the first column's choices are those present
		// in the model when the panel is built.
		expressionsTable.getColumnModel().getColumn(ATTR_NAME_COLUMN).setCellEditor(new DefaultCellEditor(new JComboBox(model.getAttributesAndAuxVars().getNames().toArray(new String[]{}))));
		expressionsTable.getColumnModel().getColumn(OP_COLUMN).setCellEditor(new DefaultCellEditor(new JComboBox(ExpressionContainer.Operation.values())));
		expressionsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		expressionsTable.getTableHeader().setReorderingAllowed(false);
		
		addButton = new JButton(addButtonName);
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				addExpression();
			}
		});
		deleteButton = new JButton(deleteButtonName);
		deleteButton.setEnabled(false);
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				deleteExpression(expressionsTable.getSelectedRows());
			}
		});
		// Adjusting events are skipped, so the buttons update once per finished selection.
		// createCopyButton is assigned later in the constructor, but this listener only runs after
		// construction has finished.
		expressionsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) return;
				boolean toEnable = !expressionsTable.getSelectionModel().isSelectionEmpty();

				deleteButton.setEnabled(toEnable);
				createCopyButton.setEnabled(toEnable);
			}
		});

		copyAction.setEnabled(!expressionsTable.getSelectionModel().isSelectionEmpty());
		copyAction.putValue(Action.NAME, copyName);
		copyAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control C"));
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Ctrl+C and Ctrl+V work while focus is on the
		// table or on a component inside it, such as a cell editor.
		expressionsTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("control C"), "CTRL_C");
		expressionsTable.getActionMap().put("CTRL_C", copyAction);

		pasteAction.putValue(Action.NAME, pasteName);
		pasteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control V"));
		expressionsTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("control V"), "CTRL_V");
		expressionsTable.getActionMap().put("CTRL_V", pasteAction);

		jPopupMenu.add(copyAction);
		jPopupMenu.add(pasteAction);


		// buffer is still null here, so paste starts out disabled.
		pasteAction.setEnabled(buffer != null);


		// Popup triggers come on press on some platforms and on release on others, so both events
		// are checked.
		expressionsTable.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showPopupMenu(e);
			}

			public void mouseReleased(MouseEvent e) {
				showPopupMenu(e);
			}
		});

		createCopyButton = new JButton("Create a Copy");	
		createCopyButton.setEnabled(false);
		// Copy followed by paste appends duplicates of the selected rows at the end, and it also
		// replaces the paste buffer with those rows.
		createCopyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				copyPreformed();
				pastePerformed();
			}
		});
	}

	/**
	 * Each list must hold at least numOfExpressions entries, and each values entry must be
	 * non-empty; initExpressions reads element 0 of each.
	 */
	public void createExpressionsTable(int numOfExpressions, List<String> attrNames, List<ExpressionContainer.Operation> operations, 
			List<List<String>> values) {
		initExpressions(numOfExpressions, attrNames, operations, values);		
		createExpressionsTable();
	}
	
	/**
	 * Adds the table in a scroll pane at the centre and the buttons on the west; each call adds
	 * new components, so it is meant to be called once.
	 */
	public void createExpressionsTable() {
		add(new JScrollPane(expressionsTable), BorderLayout.CENTER);	
		Box expressionsButtonPanel = new Box(BoxLayout.Y_AXIS);
		expressionsButtonPanel.add(addButton);
		expressionsButtonPanel.add(deleteButton);
		expressionsButtonPanel.add(createCopyButton);
		add(expressionsButtonPanel, BorderLayout.WEST);	
	}
	
	/**
	 * Returns false when there are no rows, whatever the radio buttons show.
	 */
	public boolean isOrExpression() {
		if (expressions.size() == 0) {
			return false;
		}
		return orExprButton.isSelected();
	}
	
	/**
	 * Checks rows in order and returns at the first failure: an empty value string, a name not
	 * found among the attributes and aux vars, or an INT, BOOLEAN or COUNTER attribute with an
	 * operation other than EQUALS or NOTEQUALS. For example, an INT row using any other operation
	 * gives TYPE_OP_MISMATCH.
	 */
	public ExpressionError verifyExpressions() {
		
		if (expressions.size() == 0) {
			return ExpressionError.EMPTY_EXPR;
		}
			
		for (Expression expr: expressions) {
			
			if (expr.value.valString.length() == 0) {
				return ExpressionError.EMPTY_VALUE;
			}
			
			Attributes attrs = model.getAttributesAndAuxVars();
			
			int ind = attrs.getNameIndex(expr.attrName); 
			
			if (ind == -1) {
				return ExpressionError.MISSING_ATTRS;
			}
			
			Attribute attr = attrs.get(ind);
			
			if ((attr.getType() == Attribute.AttributeType.INT || 
					attr.getType() == Attribute.AttributeType.BOOLEAN || 
					(attr.getType() == Attribute.AttributeType.COUNTER)) &&
					(!(expr.operation == ExpressionContainer.Operation.EQUALS)) && 
					(!(expr.operation == ExpressionContainer.Operation.NOTEQUALS))) {
				return ExpressionError.TYPE_OP_MISMATCH;
			}
		}
		
		return ExpressionError.VALID;
	}
	
	/**
	 * Appends every row to the given container, splitting the value text on commas. For example,
	 * "1,2,3" gives [1, 2, 3]. Spaces are kept, so "a, b" gives "a" and " b", and String.split
	 * drops trailing empty parts, so "a," gives [a].
	 */
	public void setExpressions(ExpressionContainer exprContainer) {
		
		for (Expression expr: expressions) {
			
			List<String> values = new ArrayList<String>();
			
			for (String val: expr.value.valString.split(",")) {
				values.add(val);
			}
			
			exprContainer.addExpression(expr.attrName, expr.operation, values);
		}		
	}
	
	public ExpressionContainer getExpressions() {
		ExpressionContainer exprContainer = new ExpressionContainer();
		setExpressions(exprContainer);
		return exprContainer;
	}
	
	/**
	 * Joins each row's values with commas, so [x, y] becomes "x,y". The copied list becomes the
	 * row's selected values, so later edits do not touch the caller's list.
	 */
	private void initExpressions(int numOfExpressions, List<String> attrNames, List<ExpressionContainer.Operation> operations, 
			List<List<String>> values) {
		for (int i=0; i<numOfExpressions; i++) {
			List<String> curValues = new ArrayList<>(values.get(i));
			StringBuilder valuesList = new StringBuilder(curValues.get(0));
			for (int j=1; j < curValues.size(); j++) {
				valuesList.append(new StringBuilder(",").append(curValues.get(j)).toString());
			}
			expressions.add(new Expression(attrNames.get(i), operations.get(i), valuesList.toString(), curValues));
		}
	}
	
	/**
	 * The new row takes the first attribute, EQUALS and that attribute's first value, and is
	 * announced as one row inserted at the end.
	 */
	private void addExpression() {
		expressions.add(new Expression());
		expressionTableModel.fireTableRowsInserted(expressions.size()-1, expressions.size()-1);
	}
	
	/**
	 * Asks for confirmation with wording that is singular or plural by selection size. Rows are
	 * removed from the last index down so earlier removals don't shift the indexes still to be
	 * removed; this relies on getSelectedRows returning ascending indexes.
	 */
	private void deleteExpression(int[] index) {
		
		int userReply = JOptionPane.showOptionDialog(this,
				String.format("Are you sure you want to delete %s?", (index.length==1) ? ("this " + exprUserString) : ("these " + exprUserString + "s")), 
				String.format("delete " + exprUserString + "%s", (index.length==1) ? "" : "s"),
		        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
		
		if (userReply != JOptionPane.YES_OPTION)
			return;

		for (int i=index.length-1; i>=0; i--) {
			expressions.remove(index[i]);
		}
				
		expressionTableModel.fireTableDataChanged();
	}
	
	/**
	 * Only the values column gets a custom editor. It is rebuilt from the row's current attribute
	 * and value on every call, so its choices follow the attribute chosen in the first column.
	 */
	private class ExpressionsTable extends JTable {

		public ExpressionsTable(TableModel dm) {
			super(dm);
		}

		@Override
		public TableCellEditor getCellEditor(int row, int column) {
			
			if (column != VALUES_COLUMN)
				return super.getCellEditor(row, column);

			Expression expression = expressions.get(row);
			
			List<String> attrValues;
			
			// A name missing from the model yields an empty choice list, and the manager's
			// retainAll then clears every selected value.
			if (model.getAttributesAndAuxVars().containsName(expression.attrName)){	
				Attribute selectedAttr = model.getAttributesAndAuxVars().getAttributeByName(expression.attrName);			
				attrValues = selectedAttr.getSetOfValues();
			} else { //attribute is not in the model
				attrValues = new ArrayList<>();
			}
			
			DefaultComboBoxModel<String> comboModel = new DefaultComboBoxModel<String>(attrValues.toArray(new String[]{}));
			JComboBox<String> combo = new JComboBox<String>(comboModel);		
			// The manager gets the row's own selectedValues list, so ticks in the popup change the
			// row's list at once, not only when the edit is committed.
			ComboValuesSelectionManager selManager = new ComboValuesSelectionManager(combo, 
					expression.value.selectedValues, 
					expression.value.valString, 
					attrValues); 
			
			MultiComboSelectionRendererStringList renderer = new MultiComboSelectionRendererStringList(selManager);
			MultiComboSelectionEditor editor = new MultiComboSelectionEditor(selManager);
			combo.addActionListener(selManager);
			combo.setRenderer(renderer);
			// Editable so the user can type free text. The custom editor replaces the field's text
			// with the joined selection whenever a list item is chosen.
			combo.setEditable(true);
			combo.setEditor(editor);				
			return new MultiComboCellEditor(combo, selManager);
		}	
	}
	
	private class ExpressionsTableModel extends AbstractTableModel{

		public int getRowCount() {
			return expressions.size();
		}

		public int getColumnCount() {
			return 3;
		}

		public Object getValueAt(int row, int column) {
			Expression expression = expressions.get(row);
			switch(column) {
			case ATTR_NAME_COLUMN: return expression.attrName;
			case OP_COLUMN : return expression.operation;
			default: return expression.value;
			}
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			// Choosing a different attribute resets the value to that attribute's first value,
			// with that value as the only selection; re-choosing the same name keeps the value.
			// Every branch ends by firing a row update.
			Expression expression = expressions.get(row);
			switch(col) {
			case ATTR_NAME_COLUMN: 
				if (value instanceof String){
					String oldAttr = expression.attrName;
					expression.attrName = (String) value;	
					Attribute selected = model.getAttributesAndAuxVars().getAttributeByName((String) value);					
					if (!value.equals(oldAttr)) {
						expression.value.valString = selected.getSetOfValues().get(0);							
						expression.value.selectedValues = new ArrayList<String>();
						expression.value.selectedValues.add(expression.value.valString);							
					}					
				}
				break;
			case OP_COLUMN: 
				expression.operation = (ExpressionContainer.Operation)value;
				break;	
			default: 
				// The values editor hands back an ExpressionValue; any other object is ignored and
				// the row keeps its value.
				if (value instanceof ExpressionValue)
					expression.value = (ExpressionValue) value;
				break;
			}
			
			fireTableRowsUpdated(row, row);
		}

		@Override
		public String getColumnName(int col) {
			switch(col) {
			case ATTR_NAME_COLUMN : return "Attribute";
			case OP_COLUMN : return "Operation";
			default: return "One or more values (separated by commas)";
			}
		}
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}
	}
		
	/**
	 * valString is the text shown and exported, and selectedValues are the popup's ticked items.
	 * They can differ after typed text, which clears the selection but keeps the text.
	 */
	protected class ExpressionValue {
		String valString;
		List<String> selectedValues;
		
		ExpressionValue(String valString, List<String> selectedValues) {
			this.valString = valString;
			this.selectedValues = selectedValues;
		}

		/**
		 * Copies the list so a copied row never shares its selection with the source.
		 */
		public ExpressionValue(ExpressionValue expVal) {
			valString = new String(expVal.valString);
			selectedValues = new ArrayList<>(expVal.selectedValues);
		}

		public String toString() {
			return valString;
		}
	}
	
	private class Expression{
		String attrName;
		ExpressionContainer.Operation operation;
		ExpressionValue value;

		Expression(String attr, ExpressionContainer.Operation op, String val, List<String> selVals){
			this.attrName = attr;
			this.operation = op;
			this.value = new ExpressionValue(val, selVals);
		}
		
		/**
		 * Requires the model to hold at least one attribute with at least one value, since element
		 * 0 is read from both.
		 */
		Expression(){
			this.attrName = model.getAttributesAndAuxVars().get(0).getName();
			this.operation = ExpressionContainer.Operation.EQUALS;
			String valString = model.getAttributesAndAuxVars().get(0).getSetOfValues().get(0);
			List<String> selectedValues = new ArrayList<>();
			selectedValues.add(valString);
			this.value = new ExpressionValue(valString, selectedValues);
		}

		/**
		 * Deep copy used by both copy and paste, so pasted rows are independent of the buffer and
		 * of the rows they came from.
		 */
		Expression(Expression exp) {
			attrName = new String(exp.attrName);
			operation = exp.operation;
			value = new ExpressionValue(exp.value);
		}
	}
	
	/**
	 * Commits any cell edit in progress; the button actions call this first so an open edit is
	 * applied before rows are added, removed or copied.
	 */
	void stopEditing() {
		TableUtils.stopEditing(expressionsTable);
	}
	
	/**
	 * lastUpdatedText holds free text typed by the user, and selectedValues holds the ticked list
	 * items. A non-empty selection takes precedence when the text is computed.
	 */
	public class ComboValuesSelectionManager implements ActionListener {

		private JComboBox<String> combo;
		private List<String> selectedValues;
		private String lastUpdatedText;

		public ComboValuesSelectionManager(JComboBox<String> combo, List<String> selectedValues, String currText,
				List<String> attrValues) {
			this.combo = combo;
			this.selectedValues = selectedValues;
			this.lastUpdatedText = currText;

			// Drops selected values that are no longer in the attribute's value set. For example,
			// [a, z] with values [a, b] becomes [a] with text "a". If nothing is dropped, the
			// given text stays as is.
			if (selectedValues.retainAll(attrValues)){
				// if any values from selectedValues were removed
				if (selectedValues.isEmpty()){
					lastUpdatedText = "";
				} else {
					lastUpdatedText = calcSelectedOrEditedValuesString();					
				}
			}
		}

		@SuppressWarnings("unchecked")
		public void actionPerformed(ActionEvent arg0) {

			// A click on a list item while the popup is open toggles that item. Enter, an
			// edited-text event, a hidden popup or an unknown item are instead treated as typed
			// text.
			String val = ((String) combo.getSelectedItem());

			boolean jTextFieldEntered = ((MultiComboSelectionEditor) combo.getEditor()).getEditor().isProcessingEnter();
			boolean actionComboBoxEdited = arg0.getActionCommand().equalsIgnoreCase("comboBoxEdited");

			if (jTextFieldEntered || actionComboBoxEdited || !combo.isPopupVisible() || !comboHasItem(val)){				
				// Typed text is stored only when Enter and the comboBoxEdited command coincide.
				// New text clears the ticks so the typed text is what gets reported.
				if (jTextFieldEntered && actionComboBoxEdited){
					//check if value was modified
					if (!lastUpdatedText.equals(val)){
						lastUpdatedText = val;
						selectedValues.clear();
					}
					
					// Deferred so the combo finishes handling the current event first. An
					// IllegalComponentStateException, raised if the combo is no longer on screen,
					// is ignored.
					SwingUtilities.invokeLater(
							new Runnable() {
								@Override
								public void run() {
									try {
										combo.hidePopup();
									} catch(IllegalComponentStateException ex) {
									}
								}
							});


				}
			} else {
				boolean selected = selectedValues.contains(val);
				if (selected) {
					selectedValues.remove(val);
				} else {
					selectedValues.add(val);				
				}
				//update lastUpdatedText
				lastUpdatedText = calcSelectedOrEditedValuesString();			
				// Reopens the popup after the combo closes it for the selection, so several values
				// can be ticked in one edit.
				SwingUtilities.invokeLater(
						new Runnable() {
							@Override
							public void run() {
								try {
									combo.showPopup();
								} catch(IllegalComponentStateException ex) {
								}
							}
						});
			}
		}

		private boolean comboHasItem(String val) {
			for (int i=0; i < combo.getItemCount(); i++){
				if (combo.getItemAt(i).equals(val)){
					return true;
				}				
			}
			return false;
		}

		public boolean isValueSelected(String value) {			
			return selectedValues.contains(value);			
		}


		/**
		 * For example, [a, b, c] gives "a,b,c"; the trailing comma added by the loop is deleted.
		 */
		String calcSelectedOrEditedValuesString() {

			//report the edited values if the user didn't choose specific values from the drop down menu, otherwise return the saved values
			if (selectedValues.isEmpty()){
				return lastUpdatedText;					
			}

			StringBuffer sb = new StringBuffer();
			String res = "";
			for (String selValue : selectedValues) {
				sb.append(selValue).append(",");				
			}

			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
			res = sb.toString();			
			return res;
		}

		List<String> getSelectedValues() {
			return selectedValues;
		}
	}

	/**
	 * Uses a text field that records whether an action came from Enter, and shows the joined
	 * selection rather than the single item the combo sets.
	 */
	public class MultiComboSelectionEditor extends BasicComboBoxEditor {

		ComboValuesSelectionManager selectionManager;

		public class JTextFieldCaptureEnterPressed extends JTextField {

			protected boolean processingEnter = false;

			boolean isProcessingEnter() {
				return processingEnter;
			}

			void setEnter(boolean isEnter){
				processingEnter = isEnter; 
			}

			public JTextFieldCaptureEnterPressed(){
				super("", 9);
				setBorder(null);

				processingEnter = false;
			}

			/**
			 * processingEnter is true only while listeners run synchronously inside this call,
			 * which is how the manager tells Enter apart from other actions.
			 */
			@Override
			protected void fireActionPerformed() {
				processingEnter = true;
				super.fireActionPerformed();
				processingEnter = false;
			}			
		}

		/**
		 * editor is the field made by createEditorComponent, so the cast matches its class.
		 */
		JTextFieldCaptureEnterPressed getEditor(){			
			return (JTextFieldCaptureEnterPressed)editor;
		}

		public MultiComboSelectionEditor (ComboValuesSelectionManager selectionManager){
			super();
			this.selectionManager = selectionManager;
		}

		@Override
		protected JTextField createEditorComponent() {
			return new JTextFieldCaptureEnterPressed();
		}

		/**
		 * When the combo sets one of its list items, the field shows the whole joined selection
		 * instead; typed text is shown as given. The argument is cast to String.
		 */
		@Override
		public void setItem(Object anObject) {

			String valToSet;
			if (selectionManager.comboHasItem((String)anObject)){
				valToSet = selectionManager.calcSelectedOrEditedValuesString();
			} else {
				valToSet = (String)anObject;
			}
			super.setItem(valToSet);
		}
	}

	/**
	 * Returns the combo built by ExpressionsTable for this edit. On commit it packs the manager's
	 * text and selection into a new ExpressionValue for setValueAt.
	 */
	public class MultiComboCellEditor extends AbstractCellEditor implements TableCellEditor {
		private JComboBox<String> comboBox;
		ComboValuesSelectionManager selectionManager;

		public MultiComboCellEditor(JComboBox<String> comboBox, ComboValuesSelectionManager sm) {
			this.comboBox = comboBox;
			this.selectionManager = sm;
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			return comboBox;
		}

		@Override
		public Object getCellEditorValue() {
			// The list passed on is the manager's own list, which is the row's list.
			return new ExpressionValue(selectionManager.calcSelectedOrEditedValuesString(), selectionManager.getSelectedValues());					
		}
	}

	/**
	 * The delete event is fired only when rows existed, since an empty list would give the range 0
	 * to -1.
	 */
	public void deleteAllExpressions() {
		int size = expressions.size();
		expressions.clear();
		if (size > 0)
			expressionTableModel.fireTableRowsDeleted(0, size - 1);
	}
	
	/**
	 * Appends fresh copies of the buffer at the end, so a buffer can be pasted many times. For
	 * example, 5 rows after pasting 2 gives inserted rows 3 to 4.
	 */
	private void pastePerformed() {
		if (buffer != null) {
			for (Expression exp: buffer){
				Expression copy =  new ExpressionPanel.Expression(exp);
				expressions.add(copy);
			}
			expressionTableModel.fireTableRowsInserted(expressions.size()-buffer.size(), expressions.size()-1);
		}
	}

	/**
	 * Snapshots deep copies when copying, so later edits to the source rows don't change what is
	 * pasted. The assert runs only when assertions are enabled.
	 */
	private void copyPreformed() {
		selectedRows = expressionsTable.getSelectedRows();
		assert(selectedRows.length > 0);
		buffer = new ArrayList<Expression>(selectedRows.length);
		for (int i=0; i<selectedRows.length; i++) {
			buffer.add(new Expression(expressions.get(selectedRows[i])));
		}
		pasteAction.setEnabled(true);
	}


	/**
	 * Enables the 'Delete' and 'Create Copy' buttons only while rows are selected
	 */
	public void disableSelectionButtons() {
		boolean toEnable = !expressionsTable.getSelectionModel().isSelectionEmpty();
		deleteButton.setEnabled(toEnable);
		createCopyButton.setEnabled(toEnable);
	}

	/**
	 * Runs on every press and release: it refreshes copy's enabled state from the selection before
	 * checking for a popup trigger, and the menu opens only on a trigger.
	 */
	private void showPopupMenu(MouseEvent e) {
		selectedRows = expressionsTable.getSelectedRows();
		copyAction.setEnabled(selectedRows.length > 0);
		if (!e.isPopupTrigger()) {
			return;
		}
		pasteAction.setEnabled(buffer != null);
		jPopupMenu.show(expressionsTable, e.getX(), e.getY());
	}

	public MultiComboCellEditor createMultiComboCellEditor(JComboBox<String> comboBoxButton, ComboValuesSelectionManager selManager) {
		return new MultiComboCellEditor(comboBoxButton, selManager);
	}
}

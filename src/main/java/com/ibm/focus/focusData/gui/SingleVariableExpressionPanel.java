/*
 * A Swing panel that edits a list of conditions on one named variable. Each condition is an
 * operation plus a comma-separated value text, and the conditions are joined by AND or OR. The
 * `expressions` list is the shared state: the table model reads and writes it directly, while add,
 * delete and paste change it, fire table events and then call notifyListeners so a parent can
 * react. initExpressions turns an ExpressionContainer into rows by joining its values with commas,
 * and fillExpressionContainer turns rows back into a container by splitting on commas. Copy keeps
 * independent copies of the selected rows in a buffer, and paste appends fresh copies of them to
 * the end.
 */
package com.ibm.focus.focusData.gui;

import com.ibm.focus.model.cp.ExpressionContainer;
import com.ibm.focus.utils.TableUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

@SuppressWarnings("serial")

public class SingleVariableExpressionPanel extends JPanel {
	/**
	 * Column indices used by the table model's switch statements; any index other than
	 * VAR_NAME_COLUMN or OP_COLUMN falls through the default branches to the value text.
	 */
	protected static final int VAR_NAME_COLUMN = 0;
	protected static final int OP_COLUMN = 1;
	protected static final int VALUES_COLUMN = 2;

	public static enum ExpressionError {
		VALID, EMPTY_VALUE, TYPE_OP_MISMATCH, EMPTY_EXPR, MISSING_ATTRS
	}

	/**
	 * One table row, edited in place by the table model. The copy constructor gives a separate
	 * object, so buffered and pasted rows never share state with existing rows.
	 */
	private class ExpressionPart {
		com.ibm.focus.model.cp.ExpressionContainer.Operation operation;
		String value;

		ExpressionPart(com.ibm.focus.model.cp.ExpressionContainer.Operation op,
				String val) {
			operation = op;
			value = val;
		}

		// An empty expression
		ExpressionPart() {
			// A new row starts as EQUALS with empty text, which makes isExpressionReady return
			// false until the user fills it in.
			operation = ExpressionContainer.Operation.EQUALS;
			value = "";
		}

		ExpressionPart(ExpressionPart exp) {
			operation = exp.operation;
			value = exp.value;
		}
	}

	private JRadioButton andExprButton;
	private JRadioButton orExprButton;
	/**
	 * Backs the table directly: table row i is list element i.
	 */
	private List<ExpressionPart> expressions = new ArrayList<ExpressionPart>();
	private JButton addButton;
	private JButton deleteButton;
	private JButton createCopyButton;
	final JTable expressionsTable;
	private ExpressionsTableModel expressionTableModel;
	/**
	 * Stays null until the first copy; paste is enabled only once it is set.
	 */
	private List<ExpressionPart> buffer; //for copy/paste
	private final JPopupMenu jPopupMenu = new JPopupMenu();

	public SingleVariableExpressionPanel(ExpressionContainer currExpression,
			String varName) {
		super(new BorderLayout());
		setBorder(new TitledBorder("Expression for Abstract Value"));
		this.varName = varName;
		// With no existing container the panel starts in AND mode.
		boolean isAndExpr = true;
		if (currExpression != null)
			isAndExpr = !currExpression.isOrExpr();

		andExprButton = new JRadioButton("AND condition between expressions",
				isAndExpr);
		// The two radio buttons share no ButtonGroup, so each listener deselects the other to keep
		// them exclusive.
		andExprButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				orExprButton.setSelected(false);
			}
		});
		orExprButton = new JRadioButton("OR condition between expressions",
				!isAndExpr);
		orExprButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				andExprButton.setSelected(false);
			}
		});

		// add rule between abstract values
		Box boxMain = new Box(BoxLayout.Y_AXIS);
		boxMain.add(andExprButton);
		boxMain.add(orExprButton);
		add(boxMain, BorderLayout.NORTH);

		// add table for multiple expressions
		expressionTableModel = new ExpressionsTableModel();
		expressionsTable = new JTable(expressionTableModel);
		// Ends the cell edit when focus leaves the table, so typed text reaches setValueAt without
		// pressing Enter.
		expressionsTable.putClientProperty("terminateEditOnFocusLost",
				Boolean.TRUE);
		TableColumnModel columnModel = expressionsTable.getColumnModel();

		TableColumn opColumn = columnModel.getColumn(OP_COLUMN);
		// The operation column edits through a combo box of every Operation constant; the chosen
		// item reaches setValueAt and is cast to Operation there.
		opColumn.setCellEditor(new DefaultCellEditor(new JComboBox(
				ExpressionContainer.Operation.values())));
		expressionsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		expressionsTable.getTableHeader().setReorderingAllowed(false);

		addButton = new JButton("Add Expression");
		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				addExpression();
			}
		});
		deleteButton = new JButton("Delete Expression");
		deleteButton.setEnabled(false);
		deleteButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				// get selected indices
				deleteExpression(expressionsTable.getSelectedRows());
			}
		});
		ListSelectionModel expressionsSelModel = expressionsTable.getSelectionModel();
		// Skips intermediate adjusting events. Delete and create-copy are enabled only while at
		// least one row is selected; createCopyButton is assigned later in the constructor, before
		// any selection can occur.
		expressionsSelModel.addListSelectionListener(new ListSelectionListener() {
			
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) {
					return;
				}
				boolean toEnable = !expressionsTable.getSelectionModel().isSelectionEmpty();
				deleteButton.setEnabled(toEnable);
				createCopyButton.setEnabled(toEnable);				
			}
		});
		
		// copyAction and pasteAction are field initializers, so they already exist here even
		// though they are declared further down. The Ctrl+C binding in the ancestor-of-focused map
		// also works while a cell editor has focus.
		copyAction.setEnabled(!expressionsTable.getSelectionModel().isSelectionEmpty());
		copyAction.putValue(Action.NAME, "Copy Expression");
		copyAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control C"));
		
		
		expressionsTable.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("control C"), "CTRL_C");
		expressionsTable.getActionMap().put("CTRL_C", copyAction);
		
		pasteAction.putValue(Action.NAME, "Paste Expression");
		pasteAction.putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke("control V"));
		
		expressionsTable.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("control V"), "CTRL_V");
		expressionsTable.getActionMap().put("CTRL_V", pasteAction);
		
		
		jPopupMenu.add(copyAction);
		jPopupMenu.add(pasteAction);
		// The buffer is always null at construction, so paste starts disabled.
		pasteAction.setEnabled(buffer != null);
		// The popup is checked on both press and release because isPopupTrigger becomes true on
		// different events depending on the platform.
		expressionsTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e)
			{
				showPopupMenu(e);
			}
            @Override
            public void mouseReleased(MouseEvent e)
            {
            	showPopupMenu(e);
            }
		});
		
		createCopyButton = new JButton("Create a Copy");
		createCopyButton.setEnabled(false);
		// Copies the selected rows into the buffer and immediately appends them. This replaces
		// whatever the buffer held before.
		createCopyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				copyPreformed();
				pastePerformed();				
			}
		});

		if (currExpression != null)
			initExpressions(currExpression);
		createExpressionsTable();
	}

	private void createExpressionsTable() {
		// table plus delete and add expression buttons
		add(new JScrollPane(expressionsTable), BorderLayout.CENTER);
		Box expressionsButtonPanel = new Box(BoxLayout.Y_AXIS);
		expressionsButtonPanel.add(addButton);
		expressionsButtonPanel.add(deleteButton);
		expressionsButtonPanel.add(createCopyButton);
		add(expressionsButtonPanel, BorderLayout.WEST);
	}

	/**
	 * The single variable name shown in every row's first column and written with every expression
	 * into a container.
	 */
	private String varName;

	// this listener lets the parent panel know if an expression text has
	// changed
	public static interface ExpressionChangeListener {
		void onExpressionChanged();
	}

	private List<ExpressionChangeListener> listeners = new ArrayList<ExpressionChangeListener>();

	public void addExpressionChangeListener(ExpressionChangeListener l) {
		listeners.add(l);
	}

	/**
	 * Called after add, delete, paste and cell edits. setExpressions and deleteAllExpressions do
	 * not call it.
	 */
	private void notifyListeners() {
		for (ExpressionChangeListener l : listeners) {
			l.onExpressionChanged();
		}
	}

	// returns true if there's an expression
	public boolean isExpressionReady() {
		// if we have const expressions and NONE of the expressions are empty
		// strings
		if (expressions.isEmpty())
			return false;
		// An empty list is not ready, and neither is any row whose text is null or empty.
		for (ExpressionPart expPart : expressions) {
			// check for value constraints
			if (expPart.value == null || expPart.value.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An empty list reports AND regardless of which button is selected.
	 */
	private boolean isOrExpression() {
		if (expressions.size() == 0) {
			return false;
		} else {
			return orExprButton.isSelected();
		}
	}

	/**
	 * Verifies that the expression is OK
	 * 
	 * @return ExpressionError
	 */

	public ExpressionError verifyExpressions() {
		// TODO: Add new verifications once created
		
		return ExpressionError.VALID;
	}

	/**
	 * Each row's text is split on commas: "1,5,9" gives ["1","5","9"], and "1, 5" keeps the space
	 * in " 5". Trailing empty pieces are dropped by String.split, so "a,," gives ["a"], while ""
	 * gives one empty string.
	 */
	private void fillExpressionContainer(ExpressionContainer exprContainer) {
		// creating the expression adds it to exprContainer

		for (ExpressionPart expr : expressions) {
			List<String> values = new ArrayList<String>();
			for (String val : expr.value.split(",")) {
				values.add(val);
			}
			exprContainer.addExpression(varName, expr.operation, values);
		}
		exprContainer.setOr(isOrExpression());

	}

	/**
	 * Builds a new container on every call, so the caller never holds a reference to the panel's
	 * state.
	 */
	public ExpressionContainer getExpressions() {
		ExpressionContainer exprContainer = new ExpressionContainer();
		fillExpressionContainer(exprContainer);
		return exprContainer;
	}

	/**
	 * Replaces all rows and redraws the whole table. The AND/OR buttons keep their current state.
	 */
	public void setExpressions(ExpressionContainer newExp) {
		expressions.clear();
		if (newExp != null)
			initExpressions(newExp);
		expressionTableModel.fireTableDataChanged();
	}

	/**
	 * Appends rows without clearing, so setExpressions clears first. Values are joined with
	 * commas, for example ["a","b"] gives "a,b". Each expression needs at least one value, because
	 * get(0) is read unconditionally.
	 */
	private void initExpressions(ExpressionContainer currExp) {
		for (int i = 0; i < currExp.getNumExpressions(); i++) {

			List<String> curValues = new ArrayList<String>(currExp.getValues()
					.get(i));
			StringBuilder valuesList = new StringBuilder(curValues.get(0));
			for (int j = 1; j < curValues.size(); j++) {
				valuesList.append(new StringBuilder(",").append(curValues.get(j)).toString());
			}
			expressions.add(new ExpressionPart(currExp.getOperationAt(i),
					valuesList.toString()));
		}
	}

	/**
	 * The new row is always last, so the insert event covers only index size-1.
	 */
	private void addExpression() {
		expressions.add(new ExpressionPart());

		expressionTableModel.fireTableRowsInserted(expressions.size() - 1,
				expressions.size() - 1);
		notifyListeners();
	}

	/**
	 * Asks for confirmation first. For two rows the title reads "delete expressions". Any reply
	 * other than YES, including closing the dialog, leaves the rows unchanged.
	 */
	private void deleteExpression(int[] index) {
		String exprUserString = "expression";
		int userReply = JOptionPane.showOptionDialog(this,
				String.format("Are you sure you want to delete %s?",
						index.length == 1 ? "this " + exprUserString : "these "
								+ exprUserString + "s"),
				String.format("delete " + exprUserString + "%s",
						index.length == 1 ? "" : "s"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				(Object[]) null, null);
		if (userReply != JOptionPane.YES_OPTION)
			return;

		// Removes from the highest index down so each remaining index still points at the same
		// row. getSelectedRows returns ascending indices.
		for (int i = index.length - 1; i >= 0; i--) {
			expressions.remove(index[i]);
		}
		expressionTableModel.fireTableDataChanged();
		notifyListeners();

	}

	/**
	 * Reads and writes the outer `expressions` list directly, with no copy of its own.
	 */
	private class ExpressionsTableModel extends AbstractTableModel {

		@Override
		public int getRowCount() {
			return expressions.size();
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

		public Object getValueAt(int row, int column) {
			ExpressionPart expression = expressions.get(row);
			switch (column) {
			case VAR_NAME_COLUMN:
				return varName;

			case OP_COLUMN:
				return expression.operation;

			default:
				return expression.value;
			}
		}

		/**
		 * Edits to the variable column are ignored; the value column stores value.toString(). The
		 * row-updated event fires before listeners are notified.
		 */
		public void setValueAt(Object value, int row, int col) {

			ExpressionPart expression = expressions.get(row);
			switch (col) {
			case VAR_NAME_COLUMN:
				break;
			case OP_COLUMN:
				expression.operation = (ExpressionContainer.Operation) value;
				break;
			default:
				expression.value = value.toString();
			}

			fireTableRowsUpdated(row, row);
			notifyListeners(); // let the parent panel know that the expressions
								// changed
		}

		public String getColumnName(int col) {
			switch (col) {
			case VAR_NAME_COLUMN:
				return "Variable";
			case OP_COLUMN:
				return "Operation";
			default:
				return "Expression Text Value";
			}
		}

		/**
		 * Only the variable-name column (index 0) is read-only.
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			if (columnIndex > 0)
				return true;
			else
				return false;
		}

	}
	
	/**
	 * Every button and radio handler calls this before touching the rows.
	 */
	public void stopEditing() {
		TableUtils.stopEditing(expressionsTable);
	}

	/**
	 * The delete event fires only when rows existed, since a range of 0 to -1 is not a valid row
	 * span. Listeners are not notified.
	 */
	public void deleteAllExpressions() {
		int size = expressions.size();
		expressions.clear();
		
		if (size > 0)
			expressionTableModel.fireTableRowsDeleted(0, size - 1);

	}
    private final Action copyAction = new AbstractAction()
    {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
           copyPreformed();
        }
    };
    
    private final Action pasteAction = new AbstractAction() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			pastePerformed();
			
		}
	};
	/**
	 * Appended rows occupy the last buffer.size() indices: with 3 existing rows and 2 buffered,
	 * the event covers rows 3 to 4. Listeners are notified even when the buffer is null.
	 */
	private void pastePerformed() {
		if(buffer != null) {
			for (ExpressionPart exp : buffer) {
				ExpressionPart copy = new ExpressionPart(exp);
				expressions.add(copy);
			}
			expressionTableModel.fireTableRowsInserted(expressions.size() - buffer.size() , expressions.size() - 1);
		}
		notifyListeners();
	}
	/**
	 * Selected rows are buffered in ascending index order, so a later paste keeps their relative
	 * order.
	 */
	private void copyPreformed() {
		int [] selectedRows = expressionsTable.getSelectedRows();
		assert selectedRows.length > 0;
		// The buffer holds its own copies of the selected rows, so edits made to a row after
		// copying do not show up in what is later pasted.
		buffer = new ArrayList<ExpressionPart>(selectedRows.length);
		for (int i = 0; i < selectedRows.length; i++) {
			buffer.add(new ExpressionPart(expressions.get(selectedRows[i])));
		}
		pasteAction.setEnabled(true);
	}
	/**
	 * Sets delete and create-copy to enabled exactly when a row is selected. This is the same rule
	 * as the selection listener, so it can enable the buttons as well as disable them.
	 */
	public void disableSelectionButtons() {
		boolean toEnable = !expressionsTable.getSelectionModel().isSelectionEmpty();
		deleteButton.setEnabled(toEnable);
		createCopyButton.setEnabled(toEnable);
	}
    /**
     * Copy's enabled state is refreshed on every press and release. Paste's state is refreshed,
     * and the menu is shown at the mouse position, only when the event is a popup trigger.
     */
    private void showPopupMenu(MouseEvent e) {
    	int [] selectedRows = expressionsTable.getSelectedRows();
    	copyAction.setEnabled(selectedRows.length > 0);

		if (!e.isPopupTrigger()) {
			return;
		}
    	
    	pasteAction.setEnabled(buffer != null);
    	jPopupMenu.show(expressionsTable, e.getX(), e.getY());
	}
}

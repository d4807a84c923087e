/*
 * Shows and edits a list of weighted items in a two-column table, with Add, Delete and "Add a
 * Ranged Value" buttons beside it. Each item is either a plain concrete string or a range. The
 * table model reads straight from the concreteValues list and keeps no copy of its own. So each
 * button handler first ends any cell edit, then changes the list, then fires the matching table
 * event. The list passed in is edited in place. A null list is replaced by a new empty one. Range
 * rows show their text but only their weight can be edited.
 */
package com.ibm.focus.gui.model.a2cMapping;

import com.ibm.focus.utils.TableUtils;

import gui.AddByRangeDialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import model.ATCMappingWrapper;
import model.ATCMappingWrapper.WeightedItem;
import model.RangeValue;

public class ExplicitA2CMappingPanel extends JPanel {
	/**
	 * Used for both the horizontal and vertical gap between the button column and the table.
	 */
	private static final int GAP = 10;
	//model objects
	private List<WeightedItem> concreteValues;

	//GUI elements:
	static final int VALSTABLE_VAL_COLUMN = 0;
	/**
	 * Column indexes; the switch statements in the model depend on these values.
	 */
	static final int VALSTABLE_WEIGHT_COLUMN = 1;
	static final int VALSTABLE_NUM_COLUMNS = 2;
	private ConcreteValuesTableModel concreteValuesData;
	private JTable concreteValuesTable;
	private JButton deleteButton, addButton, addRangeButton;

	private final JDialog parentDialog;

	public ExplicitA2CMappingPanel(JDialog parentDialog, List<ATCMappingWrapper.WeightedItem> currConcreteValues) {
		super(new BorderLayout());
		setBorder(new TitledBorder("Abstract Value to Concrete Values Mapping"));

		this.parentDialog = parentDialog;
		concreteValues = currConcreteValues;
		// Replacing null lets the model call size() and get() without null checks.
		if (concreteValues == null){
			concreteValues = new ArrayList<>();
		}
		initExplicitMappingPanel();
		((BorderLayout)this.getLayout()).setHgap(GAP);
		((BorderLayout)this.getLayout()).setVgap(GAP);
	}

	private void initExplicitMappingPanel(){
		addButton = new JButton("Add");
		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addValue();
			}
		});

		deleteButton = new JButton("Delete");
		deleteButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				delete();
			}
		});
		// Starts disabled because no row is selected yet; updateButtons turns it on and off.
		deleteButton.setEnabled(false);

		addRangeButton = new JButton("Add a Ranged Value");
		addRangeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addRange();
			}
		});

		concreteValuesData = new ConcreteValuesTableModel();
		concreteValuesTable = new JTable(concreteValuesData);
		concreteValuesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips the intermediate events fired while a selection is still being dragged, so
				// the buttons are updated once it settles.
				if (e.getValueIsAdjusting()) return;
				updateButtons();
			}
		});

		Box rightPanel = new Box(BoxLayout.Y_AXIS);
		rightPanel.add(addButton, null);
		rightPanel.add(deleteButton, null);
		rightPanel.add(addRangeButton, null);
		this.add(rightPanel, BorderLayout.EAST);

		this.add(new JScrollPane(concreteValuesTable),BorderLayout.WEST);
	}

	protected void updateButtons() {
		// True as soon as at least one row is selected, including several rows.
		boolean someValueSelected = !concreteValuesTable.getSelectionModel().isSelectionEmpty();
		deleteButton.setEnabled(someValueSelected);
	}

	protected void addRange() {
		// Commits any open cell edit before the list changes, so the edit lands on the row it
		// started on.
		stopEditing();

		// Builds the display text of every current item for the dialog. Range items are turned
		// into text through RangeValue.toString.
		List<String> valuesList = new ArrayList<>(concreteValues.size());
		for(WeightedItem value : concreteValues){
			if (value instanceof ATCMappingWrapper.WeightedConcrete){
				valuesList.add(((ATCMappingWrapper.WeightedConcrete)value).concreteValue);
			}
			else if(value instanceof ATCMappingWrapper.WeightedRange){
				ATCMappingWrapper.WeightedRange range = (ATCMappingWrapper.WeightedRange) value;
				RangeValue rangeVal = new RangeValue(range.from, range.to, range.gaps, range.weight);
				valuesList.add(rangeVal.toString());
			}
		}
		AddByRangeDialog addRangeDialog = new AddByRangeDialog(parentDialog, "Add A ConcreteRanged Value",valuesList);
		addRangeDialog.setVisible(true);
		RangeValue newRange = addRangeDialog.getRangeValue();
		// A null result means the dialog produced no range, so nothing is added.
		if (newRange != null) {
			// The new item goes at the end, so its row index is the old size; with 3 items, row 3
			// is inserted.
			int newIndex = concreteValues.size();
			concreteValues.add(new ATCMappingWrapper.WeightedRange(newRange.from, newRange.to, newRange.gaps,
					newRange.weight));
			concreteValuesData.fireTableRowsInserted(newIndex, newIndex);
		}
	}

	protected void delete() {
		stopEditing();

		int[] selectedRows = concreteValuesTable.getSelectedRows();
		// Removes from the highest selected index down, so earlier removals don't shift the rows
		// still to be removed; for rows 1 and 3, row 3 goes first and then row 1.
		for (int i = selectedRows.length-1; i>=0; i--){
			concreteValues.remove(selectedRows[i]);
		}
		// A full refresh is used because the removed rows need not be next to each other.
		concreteValuesData.fireTableDataChanged();
	}

	protected void addValue() {
		stopEditing();
		int newIndex = concreteValues.size();
		// Adds a row with an empty value, which the user then fills in inside the table.
		concreteValues.add(new ATCMappingWrapper.WeightedConcrete(""));
		concreteValuesData.fireTableRowsInserted(newIndex, newIndex);
	}

	public void stopEditing(){
		TableUtils.stopEditing(concreteValuesTable);
	}

	/**
	 * Every call reads the outer concreteValues list, so it sees a list swapped in by
	 * setConcreteValues.
	 */
	private class ConcreteValuesTableModel extends AbstractTableModel{

		@Override
		public int getRowCount() {
			return concreteValues.size();
		}

		@Override
		public int getColumnCount() {
			return VALSTABLE_NUM_COLUMNS;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
				case VALSTABLE_VAL_COLUMN:
					return concreteValues.get(rowIndex).getValuePresentation();
				case VALSTABLE_WEIGHT_COLUMN:
					return concreteValues.get(rowIndex).weight;
				// Only the two columns above exist.
				default: throw new AssertionError();
			}
		}

		@Override
		public String getColumnName(int col) {
			switch (col) {
				case VALSTABLE_VAL_COLUMN:
					return "Concrete values";
				case VALSTABLE_WEIGHT_COLUMN:
					return "Weight";
				default: throw new AssertionError();
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// A range's value is not editable text; setValueAt would throw AssertionError for such
			// a cell.
			if(columnIndex == VALSTABLE_VAL_COLUMN &&
					(concreteValues.get(rowIndex) instanceof ATCMappingWrapper.WeightedRange)){
				return false;
			}
			return true;
		}

		@Override
		public Class<?> getColumnClass(int col) {
			switch (col) {
				case VALSTABLE_VAL_COLUMN:
					return String.class;
				case VALSTABLE_WEIGHT_COLUMN:
					// An Integer class makes JTable use its number editor, and setValueAt relies
					// on this when it casts to Integer.
					return Integer.class;
				default: throw new AssertionError();
			}
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			WeightedItem rowConcrete = concreteValues.get(row);
			switch (col) {
				case VALSTABLE_VAL_COLUMN:
					if (rowConcrete instanceof ATCMappingWrapper.WeightedConcrete){
						((ATCMappingWrapper.WeightedConcrete)rowConcrete).concreteValue = value.toString();
					}
					else{
						throw new AssertionError();
					}
					break;
				case VALSTABLE_WEIGHT_COLUMN:
					// A null value leaves the weight unchanged.
					if (value != null){
						rowConcrete.weight = (Integer)value;
					}
					break;
				default: throw new AssertionError();
			}
			fireTableCellUpdated(row, col);
		}
	}

	/**
	 * Swaps in a new backing list and redraws every row. Null becomes an empty list, as in the
	 * constructor.
	 */
	public void setConcreteValues(List<ATCMappingWrapper.WeightedItem> concreteValues){
		this.concreteValues = concreteValues;
		if (this.concreteValues == null){
			this.concreteValues = new ArrayList<>();
		}
		this.concreteValuesData.fireTableDataChanged();
	}
}

package com.ibm.focus.gui.sanitizer;

import com.ibm.focus.model.cp.CartesianProductModel;

import javax.swing.table.AbstractTableModel;

/**
 * One row per attribute or auxiliary variable of the model, in the order of
 * getAttributesAndAuxVars, which is the order the row indices given to RenameData refer to. Both
 * columns hold the attribute itself: "Before" shows its names, "After" the new names kept in the
 * dialog's RenameData. Only "After" is edited, and its editor stores the rename in RenameData, so
 * setValueAt keeps the default of doing nothing.
 */
@SuppressWarnings("serial")
class RenameTableModel extends AbstractTableModel {
	private static final String[] COLUMN_NAMES = { "Before", "After" };

	private final CartesianProductModel model;

	RenameTableModel(CartesianProductModel model) {
		this.model = model;
	}

	public int getRowCount() {
		return model.getAttributesAndAuxVars().size();
	}

	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		return model.getAttributesAndAuxVars().get(rowIndex);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return columnIndex == 1;
	}
}

/*
 * Two-column table: column 0 renders original attributes and values with AttributeAndValuesTree,
 * and column 1 renders the new names with NewNamesTree instances bound to the dialog. Only column
 * 1 can be edited.
 */
package com.ibm.focus.gui.sanitizer;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

@SuppressWarnings("serial")
class RenameTable extends JTable{
	
	private FocusModelSanitizerDialog focusModelSanitizerDialog;

	RenameTable(RenameTableModel tablaModel, FocusModelSanitizerDialog dlg){
		super(tablaModel);
		this.focusModelSanitizerDialog = dlg;
		AttributeValuesTreeRenderer renderer = new AttributeValuesTreeRenderer(new AttributeAndValuesTree(), new AttributeAndValuesTree());
		getColumnModel().getColumn(0).setCellRenderer(renderer);
		renderer = new AttributeValuesTreeRenderer(new NewNamesTree(focusModelSanitizerDialog), new NewNamesTree(focusModelSanitizerDialog));
		getColumnModel().getColumn(1).setCellRenderer(renderer);
	}
	
	public TableCellEditor getCellEditor(int row, int column) {
		// Column 0 is never meant to be edited. Each call returns a fresh editor with its own pair
		// of trees.
		if (column == 0) throw new AssertionError();
		return new AttributeValuesTreeRenderer(new NewNamesTree(focusModelSanitizerDialog), new NewNamesTree(focusModelSanitizerDialog));
	    }
}

package com.ibm.focus.gui.utils;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits a table cell with the given combo box. Unlike DefaultCellEditor it does not stop editing
 * when an item is picked, so a combo that reopens its popup takes several picks in a row; the
 * edit ends when the table ends it.
 */
@SuppressWarnings("serial")
public class ComboTableCellEditor extends AbstractCellEditor implements TableCellEditor {
	private final JComboBox<?> combo;

	public ComboTableCellEditor(JComboBox<?> combo) {
		this.combo = combo;
	}

	public Object getCellEditorValue() {
		return combo.getSelectedItem();
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		return combo;
	}
}

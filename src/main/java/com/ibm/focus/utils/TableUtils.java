/*
 * Commits any cell edit in progress on a JTable, and does nothing when no cell is being edited.
 */
package com.ibm.focus.utils;

import javax.swing.CellEditor;
import javax.swing.JTable;

public class TableUtils {
	
	public static void stopEditing(JTable table) {
		CellEditor editor = table.getCellEditor();
		if (editor != null) {
			editor.stopCellEditing();
		}
	}

}

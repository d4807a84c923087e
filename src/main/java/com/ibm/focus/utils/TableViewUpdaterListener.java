/*
 * Callbacks a table model uses to report structure, row-range and whole-data changes to a view.
 */
package com.ibm.focus.utils;

public interface TableViewUpdaterListener {
		
	public void onTableStructureChanged();
	public void onTableRowsUpdated(int startRaw, int endRaw);
	public void onTableRowsInserted(int startRaw, int endRaw);
	public void onTableDataChanged();
}

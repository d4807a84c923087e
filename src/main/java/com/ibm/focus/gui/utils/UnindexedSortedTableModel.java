/*
 * Presents a SortedTable without the index column, so column indices, names and sort requests pass
 * straight to the table unshifted. It keeps the parent's listener registration, so table changes
 * are still forwarded as Swing events.
 */
package com.ibm.focus.gui.utils;

import com.ibm.contest.shared.java5.focusutils.RowData;
import com.ibm.focus.utils.SortedTable;

import java.util.List;
import java.util.Set;

public class UnindexedSortedTableModel<T extends RowData> extends SortedTableModel<T> {
    
    
    public UnindexedSortedTableModel(SortedTable<T> generticTable) {
        super(generticTable);
    }
    
    public UnindexedSortedTableModel(Set<T> data, List<String> names, List<SortedTable.EntryType> types) {
        super(data, names, types);
    }

    
    @Override
    public int getColumnCount() {
		return table.getColumnCount();
	}

    @Override
    public Object getValueAt(int row, int column) {
    	return table.getValueAt(row, column);
	}
    
    
    @Override
    public String getColumnName(int column) {
    	return table.getColumnName(column);
    }
    
    @Override
    public List<String> getColumns() {
        // Returns the table's list as it is, without the index header that the parent prepends.
        List<String> columns = table.getColumns();
        return columns;
    }

    
    @Override
    public boolean sortData(int column) {
        // Column 0 is a data column here, so every column can be sorted.
        table.sortData(column);
        return true;
    	
    }

    @Override
    public boolean isSortingEnabled() {
        return true;
    }

}

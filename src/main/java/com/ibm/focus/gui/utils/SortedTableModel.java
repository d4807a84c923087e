/*
 * Adapts a SortedTable to Swing's table model and adds a leading column that shows each row's
 * 1-based position. Every constructor registers the model as a listener on the table, so
 * structure, data and row changes in the table are forwarded as the matching Swing table events.
 * Every other column index is shifted down by one before it reaches the table.
 */
package com.ibm.focus.gui.utils;

import com.ibm.contest.shared.java5.focusutils.RowData;
import com.ibm.focus.utils.SortedTable;
import com.ibm.focus.utils.TableViewUpdaterListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class SortedTableModel<T extends RowData> extends AbstractTableModel implements TableViewUpdaterListener {
    
    public static final String INDEX_COLUMN_HEADER_VALUE = "Index";
    /**
     * The field is protected so the unindexed subclass can read the same table directly.
     */
    protected SortedTable<T> table;

    
    public SortedTableModel(SortedTable<T> generticTable) {
        table = generticTable;
        table.addTableViewUpdaterListener(this);
    }
    
    public SortedTableModel(List<String> names, List<SortedTable.EntryType> types) {
        table = new SortedTable<T>(names, types);
        table.addTableViewUpdaterListener(this);
        
    }

    public SortedTableModel(Set<T> data, List<String> names, List<SortedTable.EntryType> types) {
        table = new SortedTable<T>(data, names, types);
        table.addTableViewUpdaterListener(this);
    }

    
    public SortedTable<T> getTable() {
        return table;
    }

    @Override
    public int getRowCount() {
		return table.getRowCount();
	}

    @Override
    public int getColumnCount() {
		return table.getColumnCount() + 1;
	}

    @Override
    public Object getValueAt(int row, int column) {
    	switch(column) {
    	case 0:	// index column:
    		// Row 0 shows 1 and row 4 shows 5. The number comes from the view position alone, so
    		// it follows the current row order rather than staying with the data.
    		return row+1;
    	default:
    		// Model column 3 reads table column 2.
    		return table.getValueAt(row, column-1);
    	}
	}
    
    @Override
    public void onTableStructureChanged() {
        this.fireTableStructureChanged();
    }
    
    @Override
    public void onTableRowsUpdated(int firstRow, int lastRow) {
        this.fireTableRowsUpdated(firstRow, lastRow);
    }
    
    @Override
    public void onTableRowsInserted(int firstRow, int lastRow) {
        this.fireTableRowsInserted(firstRow, lastRow);
    }
    
    @Override
    public void onTableDataChanged() {
        this.fireTableDataChanged();
    }

    @Override
    public String getColumnName(int column) {
    	switch(column) {
    	case 0:
    		return INDEX_COLUMN_HEADER_VALUE;
    	default:
    		return table.getColumnName(column-1);
    	}
    }
    
    public List<String> getColumns() {
        List<String> columns = new ArrayList<String>(table.getColumns());
        // The list is copied before the header is inserted at the front, so the list the table
        // returned is not given the extra entry.
        columns.add(0,INDEX_COLUMN_HEADER_VALUE);
        return columns;
    }
    
    
    @Override
    public boolean isCellEditable(int row, int column) {
    	switch(column) {
    	case 0:
    		return false;
    	default:
    		// AbstractTableModel returns false here, so no cell is editable unless a subclass
    		// overrides this.
    		return super.isCellEditable(row, column);
    	}
    }
    
    public boolean sortData(int column) {
    	switch(column) {
    	case 0:
    		// The index column cannot be sorted, so false tells the caller nothing was sorted. Any
    		// other column sorts the table column one to its left and returns true.
    		return false;
    	default:
    		table.sortData(column-1);
    		return true;
    	}
    	
    }
    
    public boolean isSortingEnabled() {
    	return true;
    }
}

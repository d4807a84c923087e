/*
 * Holds rows of RowData along with parallel lists of column names and column types, and sorts the
 * rows in place by a column index. Sorting a column other than the remembered sortedColumn orders
 * it ascending. Sorting the same column again reverses the rows, so repeated calls toggle the
 * direction. Row changes (sorting, reversing, replacing, adding, removing) are announced to the
 * registered TableViewUpdaterListener objects, which keep a view in step with the row list.
 */
package com.ibm.focus.utils;

import com.ibm.contest.shared.java5.focusutils.RowData;
import com.ibm.focus.model.Attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class SortedTable<T extends RowData> {
	
	/**
	 * Notified from each row-changing method; addTableViewUpdaterListener refuses null, so the
	 * notify loops never meet a null listener.
	 */
	protected WeakHashSet<TableViewUpdaterListener> tableViewUpdateListeners = new WeakHashSet<TableViewUpdaterListener>();
	private boolean sortingEnabled;
	
	/**
	 * STRING, INT and FLOAT decide how ArrayByIndexComparator parses cell text; sorting an ICON
	 * column throws.
	 */
	public enum EntryType {STRING, INT, FLOAT, ICON};
	
	/**
	 * The list that sorting, reverse and the getters work on directly; it may be the caller's own
	 * list (see the ArrayList constructor and changeData(List)), so changes made outside show up
	 * here.
	 */
	private List<T> data_ = null;	
	protected List<String> columnNames;
	/**
	 * Indexed in parallel with columnNames; the comparator looks up a column's type here by the
	 * same index, so both lists must stay aligned.
	 */
	protected List<EntryType> columnTypes;
	
	/**
	 * Column last sorted by sortData, or -1 when none; asking for this index again reverses the
	 * rows instead of sorting them.
	 */
	private int sortedColumn;
	
	public void addColumn(String columnName) {
		columnNames.add(columnName);
	}
	
	public void addType(EntryType columnType) {
		columnTypes.add(columnType);
	}
	
	/**
	 * Inserts into both lists at the same index, so names and types stay aligned.
	 */
	public void addColumnAndType(int index, String columnName, EntryType columnType) {
		columnNames.add(index, columnName);
		columnTypes.add(index, columnType);
	}
	
	public void removeColumn(int columnIndx) {
		columnNames.remove(columnIndx);
	}
	
	public void removeType(int columnIndx) {
		columnTypes.remove(columnIndx);
	}
	
	/**
	 * Keeps the given lists themselves as the live column lists, so addColumn and addType also
	 * change the caller's lists; starts with no sorted column and an empty row list.
	 */
	public SortedTable(List<String> names, List<EntryType> types)
	{	
		updateColumns(names, types);
		sortedColumn = -1;
		sortingEnabled = true;
		data_ = new ArrayList<T>();
	}
	
	/**
	 * Copies the set into a new list, so row order is the set's iteration order until the first
	 * sort.
	 */
	public SortedTable(Set<T> data, List<String> names, List<EntryType> types) {
		this(names, types);		
		data_ = new ArrayList<T>(data);		
	}
		
	/**
	 * Uses the given list itself, not a copy.
	 */
	SortedTable(ArrayList<T> data, List<String> names, List<EntryType> types) {
		this(names, types);		
		this.data_ = data;		
	}
	
	public int getNumberOfTableListeners() {
		return tableViewUpdateListeners.size();
	}

	public void addTableViewUpdaterListener(TableViewUpdaterListener tableViewUpdaterListner) {
		if (tableViewUpdaterListner != null) {
			tableViewUpdateListeners.add(tableViewUpdaterListner);
		} 	
	}
	
	public void removeTableViewUpdaterListener(TableViewUpdaterListener tableViewUpdaterListner) {
		tableViewUpdateListeners.remove(tableViewUpdaterListner);
	}
	
	protected void updateColumns(List<String> names, List<EntryType> types)
	{
		this.columnNames = names;
		this.columnTypes = types;
	}
	
	public int getRowCount() {
		if (data_ == null) {
			return 0;
		}
		return data_.size();
	}
	
	public int getColumnCount() {
		if (columnNames == null) {
			return 0;
		}
		return columnNames.size();		
	}
	
	
	/**
	 * Returns null only when there is no row list; an out-of-range row throws from List.get.
	 */
	public Object getValueAt(int row, int column) {
		if (data_ == null) {
			return null;
		}
		return data_.get(row).getValueAt(column);
	}
	
	/**
	 * Any index outside 0..size-1, or no name list at all, gives an empty string instead of an
	 * exception.
	 */
	public String getColumnName(int column) {
		if (column >= 0 && columnNames != null && column < columnNames.size()) {
			return columnNames.get(column);
		}
		return "";
	}	
	
	/**
	 * Read-only view of the live name list, so later addColumn calls show through it.
	 */
	public List<String> getColumns() {
		return Collections.unmodifiableList(columnNames);
	}
	
	protected void setSortingEnabled(boolean isEnabled) {
		sortingEnabled = isEnabled;
	}
	
	public boolean isSortingEnabled() {
		return sortingEnabled;
	}
	
	/**
	 * Does nothing while sorting is disabled. A new index sorts ascending with
	 * ArrayByIndexComparator and becomes sortedColumn; the same index again calls reverse. For
	 * example sortData(2) twice leaves column 2 descending, and a following sortData(3) sorts
	 * column 3 ascending.
	 */
	public void sortData(int index) {
		if (!sortingEnabled) {
			return;
		}
		if (index != sortedColumn) {
			sortedColumn = index;
			Collections.sort(data_, new ArrayByIndexComparator(index));
		} else {
			assert(sortedColumn != -1);
			reverse();
		}
		if (tableViewUpdateListeners != null) {
			for (TableViewUpdaterListener updater : tableViewUpdateListeners) {
				updater.onTableDataChanged();
			}
		}		
	}
	
	/**
	 * Clears sortedColumn only when it matches, so the next sortData on that column sorts
	 * ascending rather than reversing.
	 */
	public void resetSortedColumn(int index) {
		if (sortedColumn == index) {
			sortedColumn = -1;
		}
	}
	
	/**
	 * Same toggle as sortData(int), but ordered by the caller's comparator. Listeners are told
	 * after either branch runs.
	 */
	public void sortData(int index, Comparator<T> comparator) {
		if (!sortingEnabled) {
			return;
		}
		if (index != sortedColumn) {
			sortedColumn = index;
			Collections.sort(data_, comparator);
			for (TableViewUpdaterListener updater : tableViewUpdateListeners) {
				updater.onTableDataChanged();
			}
		} else {
			assert(sortedColumn != -1);
			reverse();
		}
	}
	
	/**
	 * Swaps mirror pairs in place. For 5 rows, lastIndex is 4 and halfWay is 1: rows 0 and 4 swap,
	 * then 1 and 3, and row 2 stays. For 0 or 1 rows halfWay is -1, so nothing is swapped.
	 */
	public void reverse() {
		int lastIndex = data_.size() - 1;
		int halfWay = data_.size() / 2 - 1;
		for (int index = 0; index <= halfWay; index++) {
			int swappedIndex = lastIndex - index;
			T tmp = data_.get(index);
			data_.set(index, data_.get(swappedIndex));
			data_.set(swappedIndex, tmp);
		}
		if (tableViewUpdateListeners != null) {
			for (TableViewUpdaterListener updater : tableViewUpdateListeners) {
				updater.onTableDataChanged();
			}
		}		
	}

	/**
	 * INT stays INT, and STRING, BOOLEAN, COUNTER and CATEGORY all become STRING; any other type
	 * throws IllegalStateException. The result is parallel to the input list.
	 */
	public static List<EntryType> computeColumnTypes(List<Attribute.AttributeType> types) {
		List<EntryType> attributesTypes = new ArrayList<EntryType>(types.size());
		for (Attribute.AttributeType type : types) {
			switch (type) {
				case INT:
					attributesTypes.add(EntryType.INT);
					break;
				case STRING:
				case BOOLEAN:
				case COUNTER:
				case CATEGORY:
					attributesTypes.add(EntryType.STRING);
					break;
				default: throw new IllegalStateException("unexpected attribute type: " + type);
			}			
		}
		return attributesTypes;
	}	
	
	
	class ArrayByIndexComparator implements Comparator<T> {

		final int index;
		
		ArrayByIndexComparator(int index) {
			this.index = index;
		}
		
		public int compare(T t1, T t2) {
			String val1 = t1.getValueAt(index);		
			String val2 = t2.getValueAt(index);
			EntryType type = columnTypes.get(index);
			// A missing value becomes the smallest value of its type (empty string,
			// Integer.MIN_VALUE, -Double.MAX_VALUE), so it sorts first in ascending order.
			if (val1 == null) {				
				val1 = replaceMissingValue(type);				
			}
			if (val2 == null) {
				val2 = replaceMissingValue(type);
			}
			switch(columnTypes.get(index)) {
			case STRING:				
				return val1.compareTo(val2);
			// Text that is not a number throws NumberFormatException from the parse.
			case INT:				
				return Integer.compare(Integer.valueOf(val1), Integer.valueOf(val2));
			case FLOAT:
				return Double.compare(Double.valueOf(val1), Double.valueOf(val2));
			case ICON:
				throw new AssertionError("Icons are not sortable");
			default:
				throw new IllegalStateException("Undefined column type");
			}		
		}
		
		private String replaceMissingValue(EntryType type) {
			switch(type) {
			case STRING:
				return "";				
			case INT:				
				return String.valueOf(Integer.MIN_VALUE);							
			case FLOAT:
				return String.valueOf(-Double.MAX_VALUE);
			default:
				return null;
			}						
		}
	}
	
	/**
	 * Copies the collection, forgets the sorted column so the next sort is ascending, and tells
	 * listeners that all data changed.
	 */
	public void changeData(Collection<T> data) {		
		data_ = new ArrayList<T>(data);
		sortedColumn = -1;
		for (TableViewUpdaterListener updater : tableViewUpdateListeners) {
			updater.onTableDataChanged();
		}
	}
	
	/**
	 * Keeps the list itself without copying, so sorting and getTableData act on the caller's list.
	 */
	public void changeData(List<T> data) {		
		data_ = data;
		sortedColumn = -1;
		for (TableViewUpdaterListener updater : tableViewUpdateListeners) {
			updater.onTableDataChanged();
		}
	}	

	/**
	 * Listeners get a one-row update range whose start and end both equal index.
	 */
	public void setRow(int index, T newRow) {
		data_.set(index, newRow);
		for (TableViewUpdaterListener updater : tableViewUpdateListeners) {
			updater.onTableRowsUpdated(index, index);			
		}	
	}
	
	/**
	 * removeAll drops every row equal to any given element, so duplicates of it go too.
	 */
	public void remove(Collection<T> data) {		
		data_.removeAll(data);		
		for (TableViewUpdaterListener updater : tableViewUpdateListeners) {
			updater.onTableDataChanged();
		}
	}

	public T getSelectedData(int index) {
		assert(data_ != null);
		return data_.get(index);
	}
	
	public List<T> getTableData() {
		return data_;
	}

	/**
	 * Listeners get the old size and the new size: adding 2 rows to 3 reports (3, 5).
	 */
	public void addAll(Collection<T> tasksToAdd) {
		int sizeBefore = data_.size();		
		data_.addAll(tasksToAdd);
		if (tableViewUpdateListeners != null) {
			for (TableViewUpdaterListener updater : tableViewUpdateListeners) {
				updater.onTableRowsInserted(sizeBefore, getRowCount());
			}
		}
	}
	
	/**
	 * Sends a full data-changed notice without touching the rows.
	 */
	public void refresh() {
		for (TableViewUpdaterListener updater : tableViewUpdateListeners) {
			updater.onTableDataChanged();
		}		
	}

}

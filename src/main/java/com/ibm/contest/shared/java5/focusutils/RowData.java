package com.ibm.contest.shared.java5.focusutils;

/**
 * One row of a table: the text of each column.
 */
public interface RowData {

	String getValueAt(int index);

	/**
	 * @return the number of columns
	 */
	int size();
}

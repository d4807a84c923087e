package com.ibm.contest.shared.java5.focusutils;

/**
 * A test or tuple: one value per attribute position. Implementations define equals and hashCode,
 * since tasks are used as map keys.
 */
public interface Task extends RowData, Comparable<Task> {

	/**
	 * @return the index of the value at that position in its attribute's value set; valid only
	 *         when {@link #isIndicesSupported()}
	 */
	int getIndexAt(int index);

	/**
	 * @return true when the program produced the task, false when it was read from a trace
	 */
	boolean isGenerated();

	boolean isIndicesSupported();
}

/*
 * Wraps a task together with its coverage figures (hit count, number of subtasks, number covered
 * and the percentage covered) and exposes them as one table row. The row holds the task's own
 * values first, followed by four statistics columns. Equality, hashing and ordering look only at
 * the wrapped task, so the coverage figures never affect identity.
 */
package com.ibm.focus.model.tasks;

import com.ibm.contest.shared.java5.focusutils.RowData;
import com.ibm.contest.shared.java5.focusutils.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * A Coverage Task efficiently represent a covered space tasks
 * <p>
 * It associates {@code Task} to a coverage analysis information
 * <p>
 * This class holds information related to a task which represent a point in a coverage table
 */
public class CoverageTask implements RowData, Comparable<CoverageTask>, com.ibm.focus.trees.ValueCombination {
	
	public final Task task;
	public final int count;
	public final long numSubtasks;
	public final long numCoveredSubtasks;
	final float percentage;
	public final int taskSize;
	

	public CoverageTask(Task t, int count, long nSubtasks, long nCovered) {
		this.task = t;
		this.count = count;
		this.numSubtasks = nSubtasks;
		this.numCoveredSubtasks = nCovered;
		// Float division, so with nSubtasks equal to 0 this gives NaN or Infinity rather than
		// throwing.
		this.percentage = (100.0f * numCoveredSubtasks)/(numSubtasks);
		this.taskSize = task.size();
	}

	public CoverageTask(Task t, int count) {
		// One subtask, covered only if hit: count 0 gives 0 of 1 (0%), count 3 gives 1 of 1
		// (100%).
		this(t,count,1,count == 0 ? 0 : 1);
	}

	@Override
	public String getValueAt(int index) {
		// With taskSize 3, indices 0 to 2 are task values, 3 is count, 4 is subtasks, 5 is covered
		// and 6 is percentage; 7 or more throws.
		if (index < taskSize) {
			return task.getValueAt(index);
		} else if (index == taskSize) {
			return String.valueOf(count);
		} else if (index == taskSize+1) {
			return String.valueOf(numSubtasks);
		} else if (index == taskSize+2) {
			return String.valueOf(numCoveredSubtasks);
		} else if (index == taskSize+3) {
			return String.valueOf(percentage);
		}
		throw new IllegalArgumentException("illegal index: " + index);
	}
	
	public int hashCode() {
		return task.hashCode();
	}
	
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so instances of different subclasses are never equal.
		if (obj.getClass().equals(this.getClass())) {
			CoverageTask ct = (CoverageTask) obj;
			return (this.task.equals(ct.task));
		} 
		return false;
	}
	
	@Override
	public int size() {
		return taskSize + 4;
	}
	
	@Override
	public int compareTo(CoverageTask o) {
		return task.compareTo(o.task);
	}
	
	@Override
	public List<String> getValues() {
		// Unlike getValueAt, this returns only the task values, without the four statistics
		// columns.
		List<String> values = new ArrayList<String>(task.size());
		for (int i = 0; i < task.size(); i++) {
			values.add(task.getValueAt(i));
		}
		return values;
	}

}

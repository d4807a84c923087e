package com.ibm.contest.shared.java5.focusutils;

/**
 * A task and how many times it was covered. Its output is 1 when covered, else 0.
 */
public class TaskAndCount implements DrillDownUnit {

	private final Task task;
	private final int count;

	public TaskAndCount(Task task, int count) {
		this.task = task;
		this.count = count;
	}

	@Override
	public String getAttrVal(int attr) {
		return task.getValueAt(attr);
	}

	@Override
	public int numOutputs() {
		return 2;
	}

	@Override
	public int output() {
		return count > 0 ? 1 : 0;
	}
}

package com.ibm.focus.traces;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.model.cp.CartesianProductModel;

import java.util.Map;

/**
 * Callback for tasks found illegal against the given model. Each task maps to its reason and file
 * locations, and throwing stops processing.
 */
public interface IReportIllegalTasks {
	/**
	 * Reports a collection of tasks that are actually illegal to the user. These tasks should be 
	 * reported as illegal along with the reason they are illegal.
	 * @param illegalTaskEntries - A collection of illegal task entries
	 * @throws IllegalTaskInfo.IllegalTasksEncounteredException 
	 */
	public void reportIllegalTasks(Map<Task, IllegalTaskInfo> illegalTaskEntries, CartesianProductModel model) throws
												IllegalTaskInfo.IllegalTasksEncounteredException;
}

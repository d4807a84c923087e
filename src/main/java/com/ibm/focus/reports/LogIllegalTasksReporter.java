/*
 * Implements the illegal-task report callback by writing one SEVERE message to the
 * "com.ibm.focus.reports" logger; the message is the same whatever illegal tasks or model are
 * passed.
 */
package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.traces.IReportIllegalTasks;
import com.ibm.focus.traces.IllegalTaskInfo;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log when illegal tasks are found
 *
 */
class LogIllegalTasksReporter implements IReportIllegalTasks {

	private Logger logger = Logger.getLogger("com.ibm.focus.reports");


	LogIllegalTasksReporter() {
	}

	@Override
	public void reportIllegalTasks(Map<Task, IllegalTaskInfo> illegalData, CartesianProductModel model)
			throws IllegalTaskInfo.IllegalTasksEncounteredException {
		logger.log(Level.SEVERE, "Illegal tests were found");
	}

}

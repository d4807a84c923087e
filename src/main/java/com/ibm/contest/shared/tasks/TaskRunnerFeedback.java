/*
 * Callbacks TaskRunner uses to report a rejected from-user task and to log a RuntimeException
 * thrown by a task.
 */
package com.ibm.contest.shared.tasks;

public interface TaskRunnerFeedback {
	public void showBusyMessage();

	public void logThrowable(Throwable throwable);

}

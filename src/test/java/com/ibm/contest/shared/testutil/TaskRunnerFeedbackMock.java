/*
 * Test double for TaskRunnerFeedback that records each callback as a string in one list, in call
 * order, so tests can assert which feedback was given.
 */
package com.ibm.contest.shared.testutil;

import com.ibm.contest.shared.tasks.TaskRunnerFeedback;

import java.util.LinkedList;
import java.util.List;

public class TaskRunnerFeedbackMock implements TaskRunnerFeedback
{
	public static final String BUSY_TITLE = "Busy";
	public static final String BUSY_MSG = "This action cannot be performed until the current action completes.";

	private final List<String> history;

	public TaskRunnerFeedbackMock ()
	{
		history=new LinkedList<String> ();
	}

	public void clear ()
	{
		history.clear ();
	}

	/**
	 * Returns the live list rather than a copy, so later callbacks and clear show through it.
	 */
	public List<String> getHistory ()
	{
		return history;
	}

	@Override
	public void showBusyMessage ()
	{
		history.add ("Info: " + BUSY_TITLE + "/" + BUSY_MSG);
	}

	@Override
	public void logThrowable (Throwable e)
	{
		history.add ("ERROR");
	}
}

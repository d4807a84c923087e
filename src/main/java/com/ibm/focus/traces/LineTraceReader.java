package com.ibm.focus.traces;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.Model;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Reads one task per physical line, with values separated by spaces or tabs.
 */
public class LineTraceReader extends TraceReader
{

	private transient LineNumberReader curReader = null;

	// number of attributes in the model
	protected int modelAttributeCount = -1;

	@Override
	protected void newTrace(LineNumberReader reader) throws IOException,
			ErrorMessageException
	{
		this.curReader = reader;
	}

	public static class IllegalLineException extends Exception
	{
		IllegalLineException(String msg)
		{
			super(msg);
		}
	}

	public ReturnedTask getNextTask() throws IOException,
			ErrorMessageException
	{
		ReturnedLine returnedLine;
		ArrayList<String> task;
		do
		{
			returnedLine = getNextLine();
			if (returnedLine == null)
			{
				// At EOF
				return null;
			}

			task = LineTraceReader.parse(returnedLine.line);
		} while (task.size() == 0);

		// Now we have trace task as read from a line of the file.
		if (mask == null && task.size() != modelAttributeCount
				|| mask != null && task.size() != mask.getLength())
		{
			// The expected width is the mask length, or the model attribute count when there is no
			// mask. The count stays -1 until modelUpdated runs.
			return createIllegalTask(task, returnedLine.count, -1, mask == null ? modelAttributeCount : mask.getLength(), modelAttributeCount);
		}

		// We now know that task.size() is equal to the number of attrs in the
		// model
		if (mask != null)
		{
			task = mask.filterAndReorder(task);
		}

		assert task.size() > 0;

		return new ReturnedTask(task, returnedLine.count);
	}

	protected void modelUpdated(Model newModel) throws IOException,
			ErrorMessageException
	{
		Attributes modelAttrs = newModel.getAttributes();
		this.modelAttributeCount = modelAttrs.size();
	}

	public TraceReader.ReturnedLine getNextLine() throws IOException,
			ErrorMessageException
	{
		ReturnedLine returnedLine = null;

		String s = curReader.readLine();
		if (s != null)
		{
			// A count of 1, because each task comes from exactly one physical line.
			returnedLine = new ReturnedLine(s, 1);
		}

		return returnedLine;
	}

	/*
	 * Splits a line into its space or tab separated values
	 */
	public static ArrayList<String> parse(String line)
	{
		// Consecutive separators collapse into one, so an empty value cannot be expressed in the
		// middle of a line.
		StringTokenizer st = new StringTokenizer(line, " \t");

		ArrayList<String> v = new ArrayList<String>();

		while (st.hasMoreTokens())
		{
			v.add(st.nextToken());
		}

		return v;
	}

	protected int getLineNumber()
	{
		return curReader.getLineNumber();
	}
}

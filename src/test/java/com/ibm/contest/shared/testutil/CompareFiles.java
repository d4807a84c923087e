/*
 * Asserts that two text files match line by line. Nested finally blocks close both readers even
 * when an assertion throws, and lines are read in lockstep until both files end.
 */
package com.ibm.contest.shared.testutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import junit.framework.TestCase;

public class CompareFiles
{
	public static void compareFileLines (File expected, File actual) throws IOException
	{
		BufferedReader expectedReader = new BufferedReader (new FileReader (expected));
		try
		{
			BufferedReader actualReader = new BufferedReader (new FileReader (actual));
			try
			{
				int line = 1;
				while (true)
				{
					String expectedLine = expectedReader.readLine ();
					String actualLine = actualReader.readLine ();
					if (expectedLine  == null && actualLine == null)
					{
						break;
					}
					// The message carries the 1-based line number and both paths. If one file ends
					// early, its null line is compared with the other file's text and the
					// assertion fails.
					TestCase.assertEquals (line + "\t" + expected.getAbsolutePath () + "\t" + actual.getAbsolutePath (), expectedLine, actualLine);
					line ++;
					if (expectedLine  == null || actualLine == null)
					{
						break;
					}
				}
			}
			finally
			{
				actualReader.close ();
			}
		}
		finally
		{
			expectedReader.close ();
		}
	}
}

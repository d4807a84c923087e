/*
 * Helpers for license tests: field-by-field comparison of license contents and byte arrays,
 * expiration dates relative to today, and a scratch directory under the working directory that
 * tests create with getTempFilesDir and remove with deleteRecursively.
 */
package com.ibm.contestTest.shared.applicationLimitation;

import com.ibm.contest.shared.applicationLimitation.impl.LicenseFileContents;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import junit.framework.TestCase;

public class ApplicationLimitationTestUtil
{
	public static final String testResourcesDirPath = System.getProperty ("user.dir")+ File.separator;
	public static final String tempTestResourcesDirPath = testResourcesDirPath + "tempTestFiles" + File.separator;

	public static void compareLicenseFileContents (LicenseFileContents expected, LicenseFileContents actual)
	{
		compareNullEquality (expected, actual);
		compareNullEquality (expected.getExpiration (), actual.getExpiration ());
		compareNullEquality (expected.getFunctionalityEnablement (), actual.getFunctionalityEnablement ());

		if (expected.getExpiration () != null)
		{
			TestCase.assertEquals (expected.getExpiration ().getTime (), actual.getExpiration ().getTime ());
		}
		if (expected.getFunctionalityEnablement () != null)
		{
			TestCase.assertEquals (expected.getFunctionalityEnablement (), actual.getFunctionalityEnablement ());
		}
	}

	public static void compareByteArrays (byte[] expected, byte[] actual)
	{
		compareNullEquality (expected, actual);
		TestCase.assertEquals (expected.length, actual.length);
		for (int i = 0; i < expected.length; i ++)
		{
			TestCase.assertEquals (expected[i], actual[i]);
		}
	}

	public static void compareNullEquality (Object expected, Object actual)
	{
		if (expected == null)
		{
			TestCase.assertNull (actual);
		}
		else if (actual == null)
		{
			TestCase.fail ();
		}
	}

	public static Date generateExpiration (int daysOffset)
	{
		// Rebuilds the calendar from year, month and day only, so the time fields are zero and the
		// result is local midnight. Adding daysOffset times 86,400,000 ms then steps by 24-hour
		// days, so 1 gives tomorrow's midnight and -1 gives yesterday's.
		Calendar now = new GregorianCalendar ();
		Calendar today = new GregorianCalendar (now.get (Calendar.YEAR), now.get (Calendar.MONTH), now.get (Calendar.DAY_OF_MONTH));
		Date tomorrow = new Date (today.getTimeInMillis () + (86400000L * daysOffset));
		return tomorrow;
	}

	/**
	 * Returns the temporary test directory, creating it if it doesn't exist.
	 */
	public static File getTempFilesDir () throws IOException
	{
		File testDir = new File (tempTestResourcesDirPath);
		if (!testDir.exists ())
		{
			// mkdir creates only the last directory, so the working directory must already exist;
			// a failed create is reported as an IOException.
			if (!testDir.mkdir ())
			{
				throw new IOException ();
			}
		}
		return testDir;
	}

	public static void deleteRecursively (File file) throws IOException
	{
		if (!file.exists ())
		{
			return;
		}

		// listFiles returns null for a plain file, so only directories recurse. Children are
		// deleted first because a directory must be empty before delete succeeds.
		File[] kids = file.listFiles ();
		if (kids != null)
		{
			for (File kid : kids)
			{
				deleteRecursively (kid);
			}
		}

		boolean success = file.delete ();
		if (!success)
		{
			throw new IOException ();
		}
	}
}

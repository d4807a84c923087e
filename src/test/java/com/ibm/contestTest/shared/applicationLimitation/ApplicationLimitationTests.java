/*
 * Tests that a license written by LicenseFileGenerator is read back by ApplicationLimitation for
 * expiry status and functionality text. A missing file or corrupted contents must raise
 * LimitationException from both checkExpiry and getFunctionalityEnablement. setUp and tearDown
 * delete the scratch directory, so each test starts with no license file and calls getTempFilesDir
 * to recreate the directory before writing into it. In each test, the integer given to the
 * generator matches the one given to the reader.
 */
package com.ibm.contestTest.shared.applicationLimitation;

import com.ibm.contest.shared.applicationLimitation.IApplicationLimitation;
import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.applicationLimitation.impl.ApplicationLimitation;
import com.ibm.contest.shared.applicationLimitation.impl.LicenseFileContents;
import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import junit.framework.TestCase;

public class ApplicationLimitationTests extends TestCase
{
	private final Set<String> validFunctionality = new HashSet<String> ();

	public ApplicationLimitationTests ()
	{
		validFunctionality.add ("Full");
		validFunctionality.add ("LimitedComments");
	}

	@Override
	protected void setUp () throws Exception
	{
		super.setUp ();
		// getTempFilesDir creates the directory if needed and deleteRecursively then removes it
		// entirely, so tests begin with no directory at all.
		File tempDir = ApplicationLimitationTestUtil.getTempFilesDir();
		ApplicationLimitationTestUtil.deleteRecursively(tempDir);
	}

	@Override
	protected void tearDown () throws Exception
	{
		super.tearDown ();
		File tempDir = ApplicationLimitationTestUtil.getTempFilesDir();
		ApplicationLimitationTestUtil.deleteRecursively(tempDir);
	}

	public static void testWriteThenRead () throws IOException, LimitationException
	{
		File tempDir = ApplicationLimitationTestUtil.getTempFilesDir();
		File licenseFile = new File (tempDir, "License.dat");

		LicenseFileGenerator generator = new LicenseFileGenerator(0);

		// The expiration is midnight tomorrow, so checkExpiry must report NOT_EXPIRED at whatever
		// time of day the test runs.
		Date expiration = ApplicationLimitationTestUtil.generateExpiration(1);
		String functionalityEnablement = "10 Comments";
		generator.writeLicenseFile (licenseFile, new LicenseFileContents (expiration, functionalityEnablement, null, 1));

		IApplicationLimitation applicationLimitation = new ApplicationLimitation (licenseFile, 0);

		assertEquals (IApplicationLimitation.ExpirationStatus.NOT_EXPIRED, applicationLimitation.checkExpiry ());
		assertEquals (functionalityEnablement, applicationLimitation.getFunctionalityEnablement ());
	}

	public static void testWriteThenReadExpired () throws IOException, LimitationException
	{
		File tempDir = ApplicationLimitationTestUtil.getTempFilesDir();
		File licenseFile = new File (tempDir, "License.dat");

		LicenseFileGenerator generator = new LicenseFileGenerator(1);

		// Midnight yesterday has already passed, so the status must be EXPIRED, while the
		// functionality text stays readable.
		Date expiration = ApplicationLimitationTestUtil.generateExpiration(-1);
		String functionalityEnablement = "No limitation";
		generator.writeLicenseFile (licenseFile, new LicenseFileContents (expiration, functionalityEnablement, null, 1));

		IApplicationLimitation applicationLimitation = new ApplicationLimitation (licenseFile, 1);

		assertEquals (IApplicationLimitation.ExpirationStatus.EXPIRED, applicationLimitation.checkExpiry ());
		assertEquals (functionalityEnablement, applicationLimitation.getFunctionalityEnablement ());
	}

	public static void testFileNotFound () throws IOException, LimitationException
	{
		File tempDir = ApplicationLimitationTestUtil.getTempFilesDir();
		File licenseFile = new File (tempDir, "License.dat");

		// setUp removed the directory, so the file is absent and both calls are expected to fail
		// with an IOException as the cause.
		IApplicationLimitation applicationLimitation = new ApplicationLimitation (licenseFile, 0);

		try
		{
			applicationLimitation.checkExpiry();
		}
		catch (LimitationException e)
		{
			assertTrue (e.getCause () instanceof IOException);

			try
			{
				applicationLimitation.getFunctionalityEnablement ();
			}
			catch (LimitationException e1)
			{
				assertTrue (e1.getCause () instanceof IOException);
				return;
			}
		}

		// Reached only if either call returned normally instead of throwing, which fails the test.
		fail ();
	}

	public static void testParseFailure () throws IOException, LimitationException
	{
		File tempDir = ApplicationLimitationTestUtil.getTempFilesDir();
		File licenseFile = new File (tempDir, "License.dat");

		FileOutputStream fileOutputStream = null;
		DataOutputStream dataOutputStream = null;
		try
		{
			fileOutputStream = new FileOutputStream (licenseFile);
			dataOutputStream = new DataOutputStream (fileOutputStream);

			Date expiration = ApplicationLimitationTestUtil.generateExpiration(1);
			String functionalityEnablement = "10 Comments";

			LicenseFileGenerator generator = new LicenseFileGenerator (0);

			// Builds the file bytes in memory so that one byte can be overwritten before writing;
			// the reader must then reject the contents.
			byte[] fileContents = generator.generateFileContents (new LicenseFileContents (expiration, functionalityEnablement, null, 1));

			fileContents[33] = (byte) ','; // Make it fail

			dataOutputStream.write(fileContents);
		}
		finally
		{
			if (dataOutputStream != null)
			{
				dataOutputStream.close();
			}

			if (fileOutputStream != null)
			{
				fileOutputStream.close ();
			}
		}

		IApplicationLimitation applicationLimitation = new ApplicationLimitation (licenseFile, 1);

		try
		{
			applicationLimitation.checkExpiry ();
		}
		catch (LimitationException e)
		{
			// A parse failure, unlike a missing file, carries no cause.
			assertNull (e.getCause ());

			try
			{
				applicationLimitation.getFunctionalityEnablement ();
			}
			catch (LimitationException e1)
			{
				assertNull (e1.getCause ());
				return;
			}
		}

		fail ();
	}
}

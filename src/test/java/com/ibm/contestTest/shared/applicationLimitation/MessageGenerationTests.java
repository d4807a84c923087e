/*
 * Round-trip and tamper tests for license file bytes. Contents generated by LicenseFileGenerator
 * must read back equal through LicenseFileReader built with the same integer. Any single changed
 * byte, or a different integer, must make interpretFileContents return null.
 */
package com.ibm.contestTest.shared.applicationLimitation;

import com.ibm.contest.shared.applicationLimitation.impl.LicenseFileContents;
import com.ibm.contest.shared.applicationLimitation.impl.LicenseFileReader;
import com.ibm.contest.shared.applicationLimitation.impl.security.MessageDecrypter;
import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import junit.framework.TestCase;

public class MessageGenerationTests extends TestCase
{
	public void testEncryptDecrypt () throws IOException
	{
		Random random = new Random ();

		for (int i = 0; i < 100; i ++)
		{
			// Each of the 100 rounds randomly picks either a null date or a random-millisecond
			// date, and one of two functionality strings, so both null and non-null expirations
			// are exercised.
			Date date = null;
			if (random.nextBoolean())
				date = new Date(random.nextLong ());

			String functionality = "No limitation";
			if (random.nextBoolean())
				functionality = "Functionality Enablement String";

			LicenseFileGenerator licenseFileGenerator = new LicenseFileGenerator (0);
			LicenseFileContents contents = new LicenseFileContents (date, functionality, null, 1);
			byte[] msg = licenseFileGenerator.generateFileContents (contents);

			LicenseFileReader reader = new LicenseFileReader(0);
			LicenseFileContents newContents = reader.interpretFileContents (msg);

			ApplicationLimitationTestUtil.compareLicenseFileContents (contents, newContents);
		}
	}

	public void testProbingAttack () throws IOException
	{
		LicenseFileGenerator licenseFileGenerator = new LicenseFileGenerator (1);

		Calendar cal = new GregorianCalendar (2010, Calendar.DECEMBER, 12);
		LicenseFileContents contents = new LicenseFileContents (cal.getTime (), "Functionality Enablement String", null, 1);
		byte[] msg = licenseFileGenerator.generateFileContents (contents);

		Random random = new Random ();

		LicenseFileReader reader = new LicenseFileReader (1);
		int timesReadSucceeded = 0;
		for (int i = 0; i < 100000; i ++)
		{
			// Works on a copy so that msg stays unchanged across the 100,000 trials.
			byte[] newMsg = MessageDecrypter.cloneArray(msg);
			int indexToChange = random.nextInt (msg.length);
			byte value;
			// Redraws until the new byte differs from the old one, so each trial alters exactly
			// one byte; for example, an old value of 7 drawn again as 7 is rejected.
			while ((value = (byte) random.nextInt(256)) == newMsg[indexToChange])
			{
			}

			newMsg[indexToChange] = value;

			if (reader.interpretFileContents(newMsg) != null)
			{
				timesReadSucceeded ++;
			}
		}

		// Any non-null result means a modified message was accepted, so the count must stay at
		// zero.
		assertTrue ("Probing Attack Succeeded " + timesReadSucceeded, timesReadSucceeded <= 0);
	}

	public void testWrongKey () throws IOException
	{
		LicenseFileGenerator licenseFileGenerator = new LicenseFileGenerator (1);

		Calendar cal = new GregorianCalendar (2010, Calendar.DECEMBER, 12);
		LicenseFileContents contents = new LicenseFileContents (cal.getTime (), "Functionality Enablement String", null, 1);
		byte[] msg = licenseFileGenerator.generateFileContents (contents);

		// A reader built with 2, given a message generated with 1, must yield null rather than
		// contents.
		LicenseFileReader reader = new LicenseFileReader (2);
		assertNull (reader.interpretFileContents(msg));
	}
}

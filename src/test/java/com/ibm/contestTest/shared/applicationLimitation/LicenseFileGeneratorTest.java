/*
 * Runs LicenseFileGenerator.main, which writes license.dat into the working directory. It then
 * reads that file through ApplicationLimitation with Keys.FocusKey and checks the expiry status,
 * the expiration date and the usage report target it finds.
 */
package com.ibm.contestTest.shared.applicationLimitation;

import static org.junit.Assert.assertEquals;

import com.ibm.contest.shared.applicationLimitation.IApplicationLimitation.ExpirationStatus;
import com.ibm.contest.shared.applicationLimitation.impl.ApplicationLimitation;
import com.ibm.contest.shared.applicationLimitation.impl.security.Keys;
import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator;
import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator.UsageReportTargetType;

import java.io.File;
import java.util.GregorianCalendar;

import org.junit.Assume;
import org.junit.Test;

public class LicenseFileGeneratorTest {

	/**
	 * The tool writes license.dat into the working directory; it is read back as expired and removed.
	 */
	@Test
	public void testMainWritesExpiredLicense() throws Exception {
		File licenseFile = new File("license.dat");
		// The test is skipped rather than run if license.dat already exists, so the finally block
		// only ever deletes a file this test created.
		Assume.assumeFalse(licenseFile.exists());
		try {
			LicenseFileGenerator.main(new String[0]);
			ApplicationLimitation limitation = new ApplicationLimitation(licenseFile, Keys.FocusKey);
			assertEquals(ExpirationStatus.EXPIRED, limitation.checkExpiry());
			assertEquals(new GregorianCalendar(2014, 5, 30).getTime(), limitation.getExpirationDateOrNull());
			assertEquals(UsageReportTargetType.DB, limitation.getUsageReportTarget());
		} finally {
			licenseFile.delete();
		}
	}
}

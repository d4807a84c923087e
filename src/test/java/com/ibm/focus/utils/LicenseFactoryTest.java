/*
 * Drives LicenseFactory through each refusal path: a missing file, a file that is not a license,
 * an expired license, an unknown enablement, a client-network license the license server refuses,
 * and an internal license whose sign-in token is refused. License files are signed with
 * Keys.FocusKey, so the cases differ only in content. Tests that point focus.license at a file
 * rely on restoreLicenseProperty, run after each test, to put the earlier value back.
 */
package com.ibm.focus.utils;

import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.applicationLimitation.impl.LicenseFileContents;
import com.ibm.contest.shared.applicationLimitation.impl.security.Keys;
import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.LicenseServerStandIn;
import standin.SignInServiceStandIn;

/**
 * Every way the license check refuses a start. The license files written here are all refused.
 */
public class LicenseFactoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit creates a new instance per test, so this holds the value from before the current test.
	 */
	private final String licenseProperty = System.getProperty("focus.license");

	@After
	public void restoreLicenseProperty() {
		if (licenseProperty == null)
			System.clearProperty("focus.license");
		else
			System.setProperty("focus.license", licenseProperty);
	}

	/** A version-3 license file, expiring a day from now unless another date is given. */
	private File writeLicense(String enablement, Date expiration, String serverHost, int serverPort) throws IOException {
		File file = folder.newFile();
		// A null expiration becomes now plus 86,400,000 ms (24 × 60 × 60 × 1000), one day. Target
		// NONE means no usage reports are sent.
		new LicenseFileGenerator(Keys.FocusKey).writeLicenseFile(file, new LicenseFileContents(
				expiration != null ? expiration : new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000L),
				enablement, null, "tester", LicenseFileGenerator.UsageReportTargetType.NONE, serverHost, serverPort, 3));
		return file;
	}

	@Test(expected = LimitationException.class)
	public void testNoLicenseFile() throws Exception {
		// The path names a file that is never created in the empty temporary folder.
		System.setProperty("focus.license", new File(folder.getRoot(), "license.dat").getPath());
		LicenseFactory.getLicenseHandler(false);
	}

	@Test(expected = LimitationException.class)
	public void testCorruptLicenseFile() throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), "not a license file, just some text".getBytes("US-ASCII"));
		LicenseFactory.getLicenseHandler(file);
	}

	@Test(expected = LimitedVersionExceptions.LicenseExpiredException.class)
	public void testExpiredLicense() throws Exception {
		// The file is validly signed with a date already past, so only expiry can cause the
		// refusal.
		LicenseFactory.getLicenseHandler(writeLicense(UnlimitedVersion.unlimitedEnablement,
				new GregorianCalendar(2014, 5, 30).getTime(), null, -1));
	}

	@Test(expected = LimitationException.class)
	public void testUnknownEnablement() throws Exception {
		// The text matches none of the UnlimitedVersion enablement constants.
		LicenseFactory.getLicenseHandler(writeLicense("Unlimited, everything", null, null, -1));
	}

	@Test
	public void testClientNetworkLicenseRefusedByServer() throws Exception {
		// Port 0 gives the license server a free port, and the try closes it. Assert.fail throws
		// an AssertionError, which the catch below does not take, so a start that passes fails the
		// test.
		try (LicenseServerStandIn server = new LicenseServerStandIn(0).start()) {
			LicenseFactory.getLicenseHandler(
					writeLicense(UnlimitedVersion.unlimitedClientNetwork, null, "127.0.0.1", server.getPort()));
			Assert.fail("a client-network license passed without a token");
		} catch (LimitedVersionExceptions.ClientNetworkLicenseException e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().contains(LicenseServerStandIn.REFUSAL));
		}
	}

	@Test
	public void testInternalLicenseSSOTokenRefused() throws Exception {
		// The internal license is found through focus.license, which this overload reads.
		System.setProperty("focus.license", writeLicense(UnlimitedVersion.unlimitedInternal, null, null, -1).getPath());
		HttpServer server = SignInServiceStandIn.start(0);
		try {
			LicenseFactory.getLicenseHandler(false, new LicenseFactory.SSOAuthenticationParams("127.0.0.1",
					String.valueOf(server.getAddress().getPort()), "some-token"));
			Assert.fail("an internal license passed with a refused token");
		} catch (LimitedVersionExceptions.SSOLoginException e) {
			// The message must be exactly the sign-in service's refusal text.
			Assert.assertEquals(SignInServiceStandIn.REFUSAL, e.getMessage());
		} finally {
			// stop(0) closes the server without waiting for open exchanges.
			server.stop(0);
		}
	}
}

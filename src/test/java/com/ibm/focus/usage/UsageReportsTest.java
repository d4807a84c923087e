/*
 * Checks where usage reports go for each target type set in the license handler. Each test builds
 * a model whose license handler names one target, sends a report and an operation through
 * UsageReportSender, waits for the reporter threads to finish, then looks in the usage file or in
 * the database. A local usage server, started once for the class on a free port, takes the DB
 * traffic, and its address is published through focus.usage.url so the sender reaches it. Tests
 * remove their rows and undo file growth, so reruns start from the same state.
 */
package com.ibm.focus.usage;

import com.ibm.contest.shared.UsageReporterThread;
import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator.UsageReportTargetType;
import com.ibm.focus.AbstractTest;
import com.ibm.focus.license.TestLicenseHandlerWrapper;
import com.ibm.focus.license.UsageDBUtil;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.utils.APIUnlimitedVersion;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import usageserver.UsageServer;

/**
 * A saved model, a report and an operation, sent with each usage target: FILE appends them to the
 * usage file, DB sends them to the usage server (the stand-in in stubs/, on this machine through
 * focus.usage.url) that stores rows in the database named by focus.usage.db.url, NONE sends nothing.
 */
public class UsageReportsTest extends AbstractTest {

	/**
	 * A relative path, so it resolves against the working directory the tests run in; tests that
	 * can write it record its length first.
	 */
	private static final File USAGE_FILE = new File("com.ibm.star.usageReports.txt");
	private static UsageServer server;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startUsageServer() throws Exception {
		// Port 0 lets the system pick a free port, which getPort then reports; focus.usage.db.url
		// must already be set when the class starts.
		server = new UsageServer(0, System.getProperty("focus.usage.db.url")).start();
		// Set only after start, because the port is not known before.
		System.setProperty("focus.usage.url", "http://127.0.0.1:" + server.getPort() + "/reports/");
	}

	@AfterClass
	public static void stopUsageServer() throws Exception {
		server.close();
		// Removing the property keeps later classes from sending to a server that is now closed.
		System.clearProperty("focus.usage.url");
	}

	/** saves a new model, sends a report and an operation on it, and waits until they are sent */
	private String sendAll(UsageReportTargetType target) throws Exception {
		// nanoTime makes the user unique per call, so the rows that are checked and deleted belong
		// only to this call, even if an earlier run left rows behind.
		String user = "usage-" + target + "-" + System.nanoTime();
		CartesianProductModel model = new CartesianProductModel(folder.newFile("m.model"), true,
				new TestLicenseHandlerWrapper(target, new APIUnlimitedVersion(user, target)), TestingReportMode.TEST);
		model.save(true);
		UsageReportSender.sendReport("usageTestReport", model);
		// The 3 is the item count that takeOperationRows matches as NUMITEMS '3'.
		UsageReportSender.sendOperation("usageTestOperation", model, 3);
		// Sends run on UsageReporterThread threads; joining each, for up to 10 seconds, lets the
		// checks see finished sends. Threads that already ended are not in the snapshot and need
		// no wait.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof UsageReporterThread)
				t.join(10000);
		}
		return user;
	}

	/** counts, and removes, the user's operation rows (UsageDBUtil knows no operations) */
	private static int takeOperationRows(String user) throws Exception {
		// Counting by delete both checks and cleans up in one statement: executeUpdate returns how
		// many rows matched, so 1 for DB and 0 for NONE. USER is quoted because it is an SQL
		// keyword.
		try (Connection conn = DriverManager.getConnection(System.getProperty("focus.usage.db.url"));
				PreparedStatement ps = conn.prepareStatement("delete from FOCUSOPERATIONS where \"USER\"=? and \"NUMITEMS\"='3'")) {
			ps.setString(1, user);
			return ps.executeUpdate();
		}
	}

	@Test
	public void testFileTarget() throws Exception {
		// length() is 0 when the file is absent, so the substring below then covers the whole
		// file.
		long before = USAGE_FILE.length();
		boolean existed = USAGE_FILE.exists();
		try {
			String user = sendAll(UsageReportTargetType.FILE);
			// Only the text after the old length is searched, so entries from earlier runs cannot
			// satisfy the match.
			String added = new String(Files.readAllBytes(USAGE_FILE.toPath()), StandardCharsets.UTF_8).substring((int) before);
			// (?s) lets .* cross lines, so the entry may sit anywhere, while [^\n]* keeps the page
			// name and the user name on one line.
			Assert.assertTrue(added, added.matches("(?s).*/focus_models_xml\\.php\\?time=[^\n]*<focus-model[^\n]*userName=" + user + ".*"));
			Assert.assertTrue(added, added.matches("(?s).*/focus_reports\\.php\\?[^\n]*reportName=usageTestReport[^\n]*userName=" + user + ".*"));
			Assert.assertTrue(added, added.matches("(?s).*/focus_operations\\.php\\?[^\n]*operationName=usageTestOperation[^\n]*userName=" + user + ".*"));
		} finally {
			// Truncating to the old length or deleting a file the test created leaves the file as
			// it was before.
			if (existed) {
				try (RandomAccessFile f = new RandomAccessFile(USAGE_FILE, "rw")) {
					f.setLength(before);
				}
			} else {
				USAGE_FILE.delete();
			}
		}
	}

	@Test
	public void testDBTarget() throws Exception {
		String user = sendAll(UsageReportTargetType.DB);
		try {
			Assert.assertTrue(UsageDBUtil.wasModelWrittenToDB(user, "TEST"));
			Assert.assertTrue(UsageDBUtil.wasReportWrittenToDB(user, "TEST"));
			// Operation rows are removed here because clearAllUsageEntries does not cover them.
			Assert.assertEquals(1, takeOperationRows(user));
		} finally {
			// Cleanup runs even when an assertion fails.
			UsageDBUtil.clearAllUsageEntries(user, "TEST");
		}
	}

	@Test
	public void testDBTargetModelPathWithAmpersand() throws Exception {
		String user = "usage-amp-" + System.nanoTime();
		// An & in a URL query string separates parameters unless encoded, so a folder name holding
		// one shows whether the path arrives whole.
		File modelFile = new File(folder.newFolder("R&D"), "m.model");
		CartesianProductModel model = new CartesianProductModel(modelFile, true, new TestLicenseHandlerWrapper(
				UsageReportTargetType.DB, new APIUnlimitedVersion(user, UsageReportTargetType.DB)), TestingReportMode.TEST);
		// The model is not saved, so only the report row is expected.
		UsageReportSender.sendReport("usageTestReport", model);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof UsageReporterThread)
				t.join(10000);
		}
		try (Connection conn = DriverManager.getConnection(System.getProperty("focus.usage.db.url"));
				PreparedStatement ps = conn.prepareStatement("select \"MODELPATH\" from FOCUSREPORTS where \"USER\"=?")) {
			ps.setString(1, user);
			ResultSet rs = ps.executeQuery();
			Assert.assertTrue(rs.next());
			// The full absolute path must come back, so a path cut at the & fails.
			Assert.assertEquals(modelFile.getAbsolutePath(), rs.getString(1));
		} finally {
			UsageDBUtil.clearAllUsageEntries(user, "TEST");
		}
	}

	@Test
	public void testNoneTarget() throws Exception {
		// Read before sending and compared after, so NONE must neither create the file nor grow
		// it.
		boolean existed = USAGE_FILE.exists();
		long before = USAGE_FILE.length();
		String user = sendAll(UsageReportTargetType.NONE);
		Assert.assertFalse(UsageDBUtil.wasModelWrittenToDB(user, "TEST"));
		Assert.assertFalse(UsageDBUtil.wasReportWrittenToDB(user, "TEST"));
		Assert.assertEquals(0, takeOperationRows(user));
		Assert.assertEquals(existed, USAGE_FILE.exists());
		Assert.assertEquals(before, USAGE_FILE.length());
	}

	@Test
	public void testConnectionAvailable() throws Exception {
		// While the class's usage server runs, the configured address answers, giving DB.
		Assert.assertEquals(UsageReportTargetType.DB, UsageReportSender.connectionAvailable());
		String url = System.getProperty("focus.usage.url");
		// Binding port 0 and closing the socket right away yields a port nothing listens on, so a
		// connection there is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("focus.usage.url", "http://127.0.0.1:" + closed.getLocalPort() + "/reports/");
		}
		try {
			Assert.assertEquals(UsageReportTargetType.NONE, UsageReportSender.connectionAvailable());
		} finally {
			// Restored so later tests in the class still reach the running server.
			System.setProperty("focus.usage.url", url);
		}
	}
}

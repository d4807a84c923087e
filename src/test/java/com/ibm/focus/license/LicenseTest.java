/*
 * Checks that an education license lets a model be saved but refuses exports, that a full license
 * allows both, and that both users' actions show up as usage rows. At class load the license test
 * data is copied to a temporary directory, and before any test a local usage server is started and
 * its URL is published in the focus.usage.url system property. Each test runs one education action
 * and one full-license action on two threads at once. Any assertion failure is kept in a shared
 * static field and rethrown after both threads are joined, and then the usage database is polled
 * for rows keyed by user name and mode. tearDown deletes those rows so the next test starts
 * without them.
 */
package com.ibm.focus.license;

import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.files.FileUtil;
import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator;
import com.ibm.focus.AbstractTest;
import com.ibm.focus.ReportGenerator;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.reports.CartesianProductReport;
import com.ibm.focus.reports.ctdInputs.CTDExporter;
import com.ibm.focus.reports.ctdInputs.CtdSolution;
import com.ibm.focus.utils.APIUnlimitedVersion;
import com.ibm.focus.utils.ILicenseHandler;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.TestLicenseHandlers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import usageserver.UsageServer;

public class LicenseTest extends AbstractTest {
	/**
	 * This runs during class initialization, so a failed copy surfaces as an error loading the
	 * class rather than as a test failure. Every path below points into this copy, which
	 * stopUsageServer deletes.
	 */
	private static final String TEST_DIR = copyToTemp(TESTS_DATA_DIR + "licenses");
	private static final File MODEL_DIR = new File(TEST_DIR, "11_atts");
	private static final String EVERY2_COVREQS_NAME = "every2";

	/**
	 * Both handlers are wrappers, so each reports DB as its usage target whatever the license it
	 * wraps would say.
	 */
	private ILicenseHandler educationLicenseHandler = null;
	private ILicenseHandler fullLicenseHandler = null;

	/**
	 * Both models load the same model file. They differ only in license and reporting mode, and
	 * the mode string is what keeps the two users' usage rows apart.
	 */
	private CartesianProductModel modelWithEduLicense = null;
	private CartesianProductModel modelWithFullLicense = null;
	
	/**
	 * Shared by both worker threads and reset in setUp so a failure from an earlier test is not
	 * rethrown. If both threads fail, the later write wins and only that failure is reported.
	 */
	private static Throwable assertFailureFromThread = null;

	private static UsageServer usageServer;

	/** the tests save and export, so they work on a copy of their data */
	private static String copyToTemp(String dir) {
		try {
			File copy = Files.createTempDirectory("licenseTest").toFile();
			FileUtil.copyDirectory(new File(dir), copy);
			return copy.getPath();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** the DB usage target reaches the usage server stand-in, which keeps its rows in focus.usage.db.url */
	@BeforeClass
	public static void startUsageServer() throws Exception {
		// The server is given the same database URL property that UsageDBUtil reads, so the rows
		// it stores are the rows the check methods query.
		usageServer = new UsageServer(0, System.getProperty("focus.usage.db.url")).start();
		// The URL is built from the port the started server reports and is set before any test
		// runs, so the handlers' usage reports reach this server.
		System.setProperty("focus.usage.url", "http://127.0.0.1:" + usageServer.getPort() + "/reports/");
	}

	@AfterClass
	public static void stopUsageServer() throws IOException {
		usageServer.close();
		// Clearing the property keeps later test classes from reporting to a server that is
		// already closed.
		System.clearProperty("focus.usage.url");
		FileUtil.deleteRecursively(new File(TEST_DIR));
	}

	@Before
	public void setUp() throws LimitationException, IOException, InvalidFileException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException {
		// Both handlers are built here and wrapped to report usage to the DB, so every save or
		// export below writes a row that the check methods look for.
		educationLicenseHandler = new TestLicenseHandlerWrapper(LicenseFileGenerator.UsageReportTargetType.DB,
				TestLicenseHandlers.education("licenseTestEdu", LicenseFileGenerator.UsageReportTargetType.DB));
		fullLicenseHandler = new TestLicenseHandlerWrapper(LicenseFileGenerator.UsageReportTargetType.DB,
				new APIUnlimitedVersion("licenseTestFull", LicenseFileGenerator.UsageReportTargetType.DB));
		modelWithEduLicense = new CartesianProductModel(null, new File(MODEL_DIR, "11_atts.model"), educationLicenseHandler, TestingReportMode.TEST_EDU);
		modelWithFullLicense = new CartesianProductModel(null, new File(MODEL_DIR, "11_atts.model"),fullLicenseHandler ,TestingReportMode.TEST);
		// The static failure field is cleared here because it outlives each test instance.
		assertFailureFromThread = null;
	}

	@Test
	public void testEducationLicenseSaveModel() throws Throwable {
	    Thread eduThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					modelWithEduLicense.save(true);
				} catch (Exception e) {
					try {
						// Assert.fail throws an AssertionError, which is an Error rather than an
						// Exception. The inner catch stores it; if it were left uncaught it would
						// only end the worker thread, and the test would still pass.
						Assert.fail("Not expecting exception since save is allowed for education. Exception message: " + e.getMessage());;
					} catch (Throwable t) {
						assertFailureFromThread = t;
					}					
				}
			}
		});
	    Thread fullThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					modelWithFullLicense.save(true);
				} catch (Exception e) {
					try {
						Assert.fail("Not expecting exception. Exception message: " + e.getMessage());
					} catch (Throwable t) {
						assertFailureFromThread = t;
					}
				}
			}
		});
	    // Both threads are started before either is joined, so the two saves overlap. The joins
	    // also make the threads' writes to the shared failure field visible here.
	    eduThread.start();
	    fullThread.start();
	    try {
			eduThread.join();
			fullThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	    // A failure is rethrown before the usage check, so the database is polled only after both
	    // actions behaved as expected.
	    if (assertFailureFromThread != null) {
	    	throw assertFailureFromThread;
	    }
	    // Both saves are expected to write a model row, including the education one.
	    checkModelsWrittenToUsage();
	}

	/**
	 * Polls up to 10 times with a 200 ms sleep after each miss, so it waits about 2 seconds in
	 * total before asserting. It stops early only when both the full row (mode TEST) and the
	 * education row (mode TEST_EDU) are found. A DBException fails the test at once instead of
	 * retrying.
	 */
	private void checkModelsWrittenToUsage() throws InterruptedException {
		boolean fullModelWrittenToDB = false;
		boolean eduModelWrittenToDB = false;
		int retries = 10;
		for (int i = 0; i < retries; i++) {
			try {
				fullModelWrittenToDB = UsageDBUtil.wasModelWrittenToDB(fullLicenseHandler.getUserName(), TestingReportMode.TEST.toString());
				eduModelWrittenToDB = UsageDBUtil.wasModelWrittenToDB(educationLicenseHandler.getUserName(), TestingReportMode.TEST_EDU.toString());
				if (fullModelWrittenToDB && eduModelWrittenToDB)
					break;
				Thread.sleep(200);
			} catch (DBException e) {
				Assert.fail("Failed checking usage DB for models due to DB exception: " + e.getMessage());
			}
		}
		Assert.assertTrue(fullModelWrittenToDB && eduModelWrittenToDB);
	}

	/**
	 * Same polling as checkModelsWrittenToUsage (10 tries, 200 ms apart), but it queries the
	 * report table instead of the model table.
	 */
	private void checkReportsWrittenToUsage() throws InterruptedException {
		boolean fullReportWrittenToDB = false;
		boolean eduReportWrittenToDB = false;
		int retries = 10;
		for (int i = 0; i< retries; i++) {
			try {
				eduReportWrittenToDB = UsageDBUtil.wasReportWrittenToDB(educationLicenseHandler.getUserName(), TestingReportMode.TEST_EDU.toString());
				fullReportWrittenToDB = UsageDBUtil.wasReportWrittenToDB(fullLicenseHandler.getUserName(), TestingReportMode.TEST.toString());
				if (fullReportWrittenToDB&& eduReportWrittenToDB)
					break;
				Thread.sleep(200);
			}catch (DBException e) {
				Assert.fail("Failed checking usage DB for reports due to DB exception: " + e.getMessage());
			}
		}
		Assert.assertTrue(fullReportWrittenToDB && eduReportWrittenToDB);
	}

	@Test
	public void testEducationLicenseExportCTD() throws Throwable {
	    Thread eduThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ReportGenerator rgEdu = new ReportGenerator(new File(MODEL_DIR, "11_atts.model"), educationLicenseHandler, TestingReportMode.TEST_EDU);					
					CtdSolution solution = rgEdu.generateCTDSolution(EVERY2_COVREQS_NAME, null, null);
					// Getting past this line means no exception was thrown, which the test treats
					// as a failure. The inner catch stores that failure because the outer catch
					// only takes Exception.
					new CTDExporter(modelWithEduLicense, solution);
					try {
						Assert.fail("Expected LimitedExportException to be thrown");
					}catch (Throwable t) {
						assertFailureFromThread = t;
					}
				} catch (Exception e) {
					try {
						// The refusal is recognised by its message, built from a fresh
						// LimitedExportException for the same handler. If the message is null, the
						// resulting NullPointerException is also caught and stored as the failure.
						Assert.assertTrue(e.getMessage().contentEquals(new LimitedVersionExceptions.LimitedExportException(educationLicenseHandler).getMessage()));
					} catch (Throwable t) {
						assertFailureFromThread = t;
					}
				}
			}
		});
	    Thread fullThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ReportGenerator rgFull = new ReportGenerator(new File(MODEL_DIR, "11_atts.model"), fullLicenseHandler, TestingReportMode.TEST);					
					CtdSolution solution = rgFull.generateCTDSolution(EVERY2_COVREQS_NAME, null, null);
					new CTDExporter(modelWithFullLicense, solution);
				} catch (Exception e) {
					try {
						Assert.fail("Not expecting exception. Exception message: " + e.getMessage());
					} catch (Throwable t) {
						assertFailureFromThread = t;
					}
				}
			}
		});
	    eduThread.start();
	    fullThread.start();
	    try {
			eduThread.join();
			fullThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	    if (assertFailureFromThread != null) {
	    	throw assertFailureFromThread;
	    }
	    // The check needs a report row for both users, so the refused education export is expected
	    // to be recorded as well.
	    checkReportsWrittenToUsage();
	}

	@Test
	public void testEducationLicenseExportCP() throws Throwable {
		Thread eduThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ReportGenerator rg = new ReportGenerator(new File(MODEL_DIR, "11_atts.model"), educationLicenseHandler, TestingReportMode.TEST_EDU);					
					// Both threads name the same CSV file. The education call is expected to
					// throw, so only the full-license thread should produce it.
					rg.generateCartesianProduct(CartesianProductReport.ReportType.ALL, new File(TEST_DIR, "11_atts.csv"));
					try {
						Assert.fail("Expected LimitedExportException to be thrown");
					}catch (Throwable t) {
						assertFailureFromThread = t;
					}
				} catch (Exception e) {
					try {
						Assert.assertTrue(e.getMessage().contentEquals(new LimitedVersionExceptions.LimitedExportException(educationLicenseHandler).getMessage()));
					} catch (Throwable t) {
						assertFailureFromThread = t;
					}
				}
			}
		});
	    Thread fullThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ReportGenerator rg = new ReportGenerator(new File(MODEL_DIR, "11_atts.model"), fullLicenseHandler, TestingReportMode.TEST);					
					rg.generateCartesianProduct(CartesianProductReport.ReportType.ALL, new File(TEST_DIR, "11_atts.csv"));
				} catch (Exception e) {
					try {
						Assert.fail("Not expecting exception. Exception message: " + e.getMessage());
					} catch (Throwable t) {
						assertFailureFromThread = t;
					}
				}
			}
		});
	    eduThread.start();
	    fullThread.start();
	    try {
				eduThread.join();
				fullThread.join();
		} catch (InterruptedException e) {
				e.printStackTrace();
		}
		if (assertFailureFromThread != null) {
			throw assertFailureFromThread;
		}
		checkReportsWrittenToUsage();
	}

	@Test
	public void testEducationLicenseExportSubsetHoles() throws Throwable {
		Thread eduThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File modelDir = new File(TEST_DIR, "11_atts");
					File modelFile = new File(modelDir, "11_atts.model");
					ReportGenerator rg = new ReportGenerator(modelFile,educationLicenseHandler, TestingReportMode.TEST_EDU);
					File existing = new File(new File(modelDir, "reportsInputs"), "existing.csv");
					// The trace from existing.csv is what the subset-holes report is computed
					// against, for the every2 coverage requirement with a 0.0 threshold.
					rg.addTrace(existing);
					// No output file is passed here, since the education call is expected to throw
					// the export refusal.
					rg.getSubsetHoles(EVERY2_COVREQS_NAME, 0.0F).toHTML(null);
					try {
						Assert.fail("Expected LimitedExportException to be thrown");
					}catch (Throwable t) {
						assertFailureFromThread = t;
					}
				} catch (Exception e) {
					try {
						Assert.assertEquals(new LimitedVersionExceptions.LimitedExportException(educationLicenseHandler).getMessage(), e.getMessage());
					} catch (Throwable t) {
						assertFailureFromThread = t;
					}
				}
			}
		});
	    Thread fullThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File modelDir = new File(TEST_DIR, "11_atts");
					File modelFile = new File(modelDir, "11_atts.model");
					ReportGenerator rg = new ReportGenerator(modelFile,fullLicenseHandler, TestingReportMode.TEST);
					File existing = new File(new File(modelDir, "reportsInputs"), "existing.csv");
					rg.addTrace(existing);
					// The full-license thread writes its HTML into the temporary directory, which
					// is deleted after the class.
					rg.getSubsetHoles(EVERY2_COVREQS_NAME, 0.0F).toHTML(new File(TEST_DIR, "subsetHoles.html"));;
				} catch (Exception e) {
					e.printStackTrace();
					try {
						Assert.fail("Not expecting exception. Exception message: " + e.getMessage());
					} catch (Throwable t) {
						assertFailureFromThread = t;
					}
				}
			}
		});
	    eduThread.start();
	    fullThread.start();
	    try {
				eduThread.join();
				fullThread.join();
		} catch (InterruptedException e) {
				e.printStackTrace();
		}
		if (assertFailureFromThread != null) {
			throw assertFailureFromThread;
		}
		checkReportsWrittenToUsage();
	}

	@After
	public void tearDown() {
		try {
			// Rows are deleted by the same user name and mode keys that the checks query, for both
			// the model and the report tables.
			UsageDBUtil.clearModelEntries(educationLicenseHandler.getUserName(), TestingReportMode.TEST_EDU.toString());
			UsageDBUtil.clearModelEntries(fullLicenseHandler.getUserName(), TestingReportMode.TEST.toString());
			UsageDBUtil.clearReportEntries(educationLicenseHandler.getUserName(), TestingReportMode.TEST_EDU.toString());
			UsageDBUtil.clearReportEntries(fullLicenseHandler.getUserName(), TestingReportMode.TEST.toString());
		} catch (DBException e) {
			// A failure here leaves rows behind that could satisfy the next test's checks early,
			// so the message says which rows to remove by hand.
			Assert.fail("Failed to clear usage DB. Please manually remove entries with mode TEST or TEST_EDU from FOCUS2MODELS and FOCUSREPORTS tables. DB Exception message: " + e.getMessage());
		}
	}
}

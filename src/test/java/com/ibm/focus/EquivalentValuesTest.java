/*
 * Generates the equivalent-values report for one model as a CSV file and compares it with a stored
 * standard file. setUp calls initLicenseAndNoUsage before each test. tearDown then removes the CSV
 * output from the model's reports/misc directory, so the next run starts without a stale report.
 */
package com.ibm.focus;

import com.ibm.contest.shared.JavaCompilerException;
import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.files.FileUtil;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import torsarel.StandardFileHandler;

public class EquivalentValuesTest extends AbstractTest {
	private static final String TEST_MODEL = "equivVals";
	private static final File TEST_DIR = new File(AbstractTest.TESTS_DATA_DIR + "equivalentValues");
	/**
	 * Model directory, nested under TEST_DIR and named after the model. It holds the .model file
	 * and the reports/misc output directory.
	 */
	private static final File EQUIV_VLAS_TEST_DIR = new File(TEST_DIR, TEST_MODEL);
	
	// Suffixes for files
	private static final String CSV_SUFFIX = "csv";
	private static final String STANDARD_SUFFIX = "standard";
	
	@Before
	public void setUp() throws LimitationException, LimitedVersionExceptions.LicenseExpiredException,
			LimitedVersionExceptions.InternalLicenseException, LimitedVersionExceptions.ClientNetworkLicenseException {
		initLicenseAndNoUsage();
	}

	@Test
	public void testEquivalentValues() throws IOException, ErrorMessageException,
			InvalidFileException, JavaCompilerException, LimitationException, LimitedVersionExceptions.LimitedVersionException {
		File evModelFile = new File(EQUIV_VLAS_TEST_DIR, TEST_MODEL + ".model");
		ReportGenerator rg = new ReportGenerator(evModelFile);
		// This must be the same reports/misc directory that tearDown cleans; otherwise the
		// generated CSV would stay behind after the test.
		File outputFile = new File(new File(new File(EQUIV_VLAS_TEST_DIR, "reports"), "misc"), "Test.csv");
		rg.generateEquivalentValuesReport(FormatType.csv, outputFile);
		// The standard sits in TEST_DIR rather than in the model directory, so tearDown's CSV
		// cleanup of reports/misc never touches it.
		StandardFileHandler handler = new StandardFileHandler.Builder(new File(TEST_DIR, "Test.csv.standard")).get();
		handler.compare(outputFile);
	}
	
	@After
	public void tearDown() throws Exception {
		// Only the csv suffix is deleted, in reports/misc of the model directory where the report
		// is written.
		Set<String> suffixes = new HashSet<String>(Arrays.asList(new String[] { CSV_SUFFIX }));
		// Only files with the csv suffix in reports/misc are deleted; the model file and the
		// standard live elsewhere.
		FileUtil.deleteFilesBySuffix(new File(new File(EQUIV_VLAS_TEST_DIR, "reports"), "misc"), false, suffixes);
	}
}

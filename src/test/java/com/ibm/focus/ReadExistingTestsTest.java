/*
 * Runs hole analysis on existing-test files (CSV or trace) that come from another tool version,
 * lack tests, hold illegal tests or hit negative combinations, and compares each report with a
 * stored standard. Every test method names an input file and a model and calls
 * testExistingTestsHoles. That helper builds the model's report paths and loads the model through
 * ReportGenerator. It then has SubsetHolesTest.createAndVerifyHolesReport produce and check the
 * holes report, and finally checks the illegal-tests report when it has entries. setUp marks the
 * license as initialised before each test, and generated output is deleted afterward.
 */
package com.ibm.focus;

import com.ibm.contest.shared.JavaCompilerException;
import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.files.FileUtil;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.reports.IllegalTasksReport;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions.ClientNetworkLicenseException;
import com.ibm.focus.utils.LimitedVersionExceptions.InternalLicenseException;
import com.ibm.focus.utils.LimitedVersionExceptions.LicenseExpiredException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedModelSizeException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedVersionException;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import torsarel.StandardFileHandler;

public class ReadExistingTestsTest extends AbstractTest
{

	private static final File TEST_DIR = new File(AbstractTest.TESTS_DATA_DIR
			+ "readExistingTests");
	/**
	 * Cleared in tearDown. It is separate from the per-model reports directory that the helper
	 * deletes.
	 */
	private static final File OUTPUT_DIR = new File(ReadExistingTestsTest.TEST_DIR,
			"output");
	/**
	 * Holds the expected files for both the holes report and the illegals CSV comparisons.
	 */
	private static final File STANDARD_DIR = new File(ReadExistingTestsTest.TEST_DIR,
			"standard");
	/**
	 * Input file names, looked up under the chosen model's reportsInputs directory.
	 */
	private static final String TRACE_FILE = "existingTestsDifferentVersion.trace";
	private static final String CSV_MISSING_FILE = "existingTestsMissing.csv";
	private static final String CSV_DIFFERENT_VERSION_FILE = "existingTestsDifferentVersion.csv";
	private static final String CSV_DIF_AND_MISSING_FILE = "existingTestsDifferentVersionMissing.csv";
	private static final String CSV_ILLEGAL_FILE = "existingTestsIllegals.csv";
	private static final String TRACE_ILLEGAL_FILE = "existingTestsIllegals.trace";
	private static final String CSV_DIF_MISSING_ILLEGAL_FILE = "existingTestsDifVerIllegals.csv";
	/**
	 * Together with COV_REP_ILGL_FILENAME, builds the illegals file name. For example,
	 * existingTestsIllegals.csv becomes illegal_existingTestsIllegals.csv.csv.
	 */
	private static final String CSV_EXTENSION = ".csv";
	private static final String COV_REP_ILGL_FILENAME = "illegal_";
	/**
	 * Each model name is both a directory under TEST_DIR and the base of its model file. For
	 * example, test resolves to test/test.model.
	 */
	private static final String TEST_MODEL = "test";
	private static final String NEGATIVE_COMBINATIONS_MODEL = "negativeCombinations";
	private static final String NEGATIVE_COMBINATIONS_EVERY3NEGREQS_MODEL = "negativeCombinationsEvery3NegReqs";
	private static final String NEG_COMB1_FILE = "negativeCombinations1.csv";
	private static final String NEG_COMB2_FILE = "negativeCombinations2.csv";
	private static final String NEG_COMB3_FILE = "negativeCombinations3.csv";
	private static final String EVERY2_COVREQS_NAME = "every2";

	/**
	 * Runs before every test, so each test starts with the license marked as initialised.
	 */
	@Before
	public void setUp() throws LimitationException, LicenseExpiredException, InternalLicenseException, ClientNetworkLicenseException
	{
		// mock that license is initiated
		this.initLicenseAndNoUsage();
	}

	/**
	 * testing a trace file from a different version of the tools, corroborate
	 * that the bad path is filtered properly,the combinations should be covered
	 * in good path
	 */

	@Test
	public void testDifVersionTrace() throws IOException, InvalidFileException,
			JavaCompilerException, LimitedModelSizeException,
			LimitationException, LicenseExpiredException,
			ErrorMessageException, InternalLicenseException, LimitedVersionException
	{
		// Like every test here, this passes true to analyse the bad path as well as the good path.
		testExistingTestsHoles(ReadExistingTestsTest.TRACE_FILE, ReadExistingTestsTest.TEST_MODEL,
				ReadExistingTestsTest.EVERY2_COVREQS_NAME, true);
	}

	/**
	 * testing a missing csv file, corroborate that the bad path is filtered
	 * properly,the combinations should be covered in good path
	 */

	@Test
	public void testMissingCSV() throws IOException, InvalidFileException,
			JavaCompilerException, LimitedModelSizeException,
			LimitationException, LicenseExpiredException,
			ErrorMessageException, InternalLicenseException, LimitedVersionException
	{
		testExistingTestsHoles(ReadExistingTestsTest.CSV_MISSING_FILE, ReadExistingTestsTest.TEST_MODEL,
				ReadExistingTestsTest.EVERY2_COVREQS_NAME, true);
	}

	/**
	 * testing a csv file from a different version of the tools, corroborate
	 * that the bad path is filtered properly,the combinations should be covered
	 * in good path
	 */

	@Test
	public void testDifVersionCSV() throws IOException, InvalidFileException,
			JavaCompilerException, LimitedModelSizeException,
			LimitationException, LicenseExpiredException,
			ErrorMessageException, InternalLicenseException, LimitedVersionException
	{
		testExistingTestsHoles(
				ReadExistingTestsTest.CSV_DIFFERENT_VERSION_FILE, ReadExistingTestsTest.TEST_MODEL,
				ReadExistingTestsTest.EVERY2_COVREQS_NAME, true);
	}

	/**
	 * testing a missing and different version csv file, corroborate that the
	 * bad path is filtered properly,the combinations should be covered in good
	 * path
	 */

	@Test
	public void testDifVersionMissingCSV() throws IOException,
			InvalidFileException, JavaCompilerException,
			LimitedModelSizeException, LimitationException,
			LicenseExpiredException, ErrorMessageException,
			InternalLicenseException, LimitedVersionException
	{
		testExistingTestsHoles(
				ReadExistingTestsTest.CSV_DIF_AND_MISSING_FILE, ReadExistingTestsTest.TEST_MODEL,
				ReadExistingTestsTest.EVERY2_COVREQS_NAME, true);
	}

	/**
	 * testing a csv file with illegal tests, corroborate that the illegal tests
	 * are reported properly
	 */

	@Test
	public void testIllegalTestsCSV() throws IOException,
			InvalidFileException, JavaCompilerException,
			LimitedModelSizeException, LimitationException,
			LicenseExpiredException, ErrorMessageException,
			InternalLicenseException, LimitedVersionException
	{
		testExistingTestsHoles(ReadExistingTestsTest.CSV_ILLEGAL_FILE, ReadExistingTestsTest.TEST_MODEL,
				ReadExistingTestsTest.EVERY2_COVREQS_NAME, true);
	}

	/**
	 * testing a trace file with illegal tests, corroborate that the illegal
	 * tests are reported properly
	 */

	@Test
	public void testIllegalTestsTrace() throws IOException,
			InvalidFileException, JavaCompilerException,
			LimitedModelSizeException, LimitationException,
			LicenseExpiredException, ErrorMessageException,
			InternalLicenseException, LimitedVersionException
	{
		testExistingTestsHoles(ReadExistingTestsTest.TRACE_ILLEGAL_FILE, ReadExistingTestsTest.TEST_MODEL,
				ReadExistingTestsTest.EVERY2_COVREQS_NAME, true);
	}

	/**
	 * testing a csv file with different version, is missing some tests and also
	 * have illegal tests, corroborate that the illegal tests are reported
	 * properly
	 */

	@Test
	public void testDifVerMissingIllegalTestsCSV() throws IOException,
			InvalidFileException, JavaCompilerException,
			LimitedModelSizeException, LimitationException,
			LicenseExpiredException, ErrorMessageException,
			InternalLicenseException, LimitedVersionException
	{
		testExistingTestsHoles(
				ReadExistingTestsTest.CSV_DIF_MISSING_ILLEGAL_FILE,
				ReadExistingTestsTest.TEST_MODEL, ReadExistingTestsTest.EVERY2_COVREQS_NAME, true);
	}

	@Test
	public void testNegativeCombinations1() throws IOException, InvalidFileException, JavaCompilerException, LimitedModelSizeException, LimitationException, LicenseExpiredException, ErrorMessageException, InternalLicenseException, LimitedVersionException
	{
		testExistingTestsHoles(NEG_COMB1_FILE, NEGATIVE_COMBINATIONS_MODEL, EVERY2_COVREQS_NAME, true);
	}	

	@Test
	public void testNegativeCombinations2() throws IOException, InvalidFileException, JavaCompilerException, LimitedModelSizeException, LimitationException, LicenseExpiredException, ErrorMessageException, InternalLicenseException, LimitedVersionException
	{
		testExistingTestsHoles(NEG_COMB2_FILE, NEGATIVE_COMBINATIONS_MODEL, EVERY2_COVREQS_NAME, true);
	}	
	
	@Test
	public void testNegativeCombinations3() throws IOException, InvalidFileException, JavaCompilerException, LimitedModelSizeException, LimitationException, LicenseExpiredException, ErrorMessageException, InternalLicenseException, LimitedVersionException
	{
		// The only negative-combination case that reads a different model directory from the other
		// two.
		testExistingTestsHoles(NEG_COMB3_FILE, NEGATIVE_COMBINATIONS_EVERY3NEGREQS_MODEL, EVERY2_COVREQS_NAME, true);
	}		
	
	/**
	 * Shared body of every test. The file and model names choose the input and the model
	 * directory, and testBadPath turns bad-path analysis on.
	 */
	private void testExistingTestsHoles(String existingTestsFileName,
			String modelName, String goodPathCovReqsName, boolean testBadPath)
			throws IOException, InvalidFileException, JavaCompilerException,
			LimitedModelSizeException, LimitationException,
			LicenseExpiredException, ErrorMessageException,
			InternalLicenseException, LimitedVersionException
	{
		// The model directory holds the model file, its reportsInputs inputs and the reports
		// output tree built below.
		File model_dir = new File(TEST_DIR, modelName);
		File output_dir = new File(model_dir, "reports");
		File holes_output_dir = new File(output_dir, "holeAnalysis");
		File explanations_output_dir = new File(output_dir, "explanations");
		File input_dir = new File(model_dir, "reportsInputs");
		File existingTestsFile = new File(input_dir, existingTestsFileName);

		ReportGenerator rp = new ReportGenerator(new File(model_dir, modelName
				+ ".model"));
		// No invalid pairs are expected in any of these inputs.
		int noOfInvalidPairs = 0;
		// Generates the holes report into holes_output_dir and checks it against STANDARD_DIR.
		SubsetHolesTest.createAndVerifyHolesReport(rp, holes_output_dir,
				ReadExistingTestsTest.STANDARD_DIR, existingTestsFile, goodPathCovReqsName,
				testBadPath, noOfInvalidPairs);
		// if there is an illegals report, verify it
		IllegalTasksReport illegalsReport = rp.getIllegalsReport(false);
		// Called with false. The illegals check runs only when the input produced illegal tasks,
		// so inputs without illegals skip it.
		if (illegalsReport.hasIllegals())
		{
			String covFileName = COV_REP_ILGL_FILENAME + existingTestsFile.getName() + CSV_EXTENSION;
			File covFile = new File(explanations_output_dir, covFileName);
			// Only the file name is passed, while the comparison below reads covFile under the
			// explanations directory.
			illegalsReport.getExporter().export(null, FormatType.csv,
					covFile.getName());
			// If this comparison or the holes check fails, the deletion after it does not run and
			// the reports directory remains.
			new StandardFileHandler.Builder(new File(ReadExistingTestsTest.STANDARD_DIR,
					covFileName)).get().compare(covFile);
		}

		// delete output content
		FileUtil.delete(output_dir);

	}

	@After
	public void tearDown()
	{
		// Removes only TEST_DIR/output. Per-model reports are deleted inside the helper.
		FileUtil.delete(ReadExistingTestsTest.OUTPUT_DIR);
	}

}

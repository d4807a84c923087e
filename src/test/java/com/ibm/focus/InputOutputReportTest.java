/*
 * Generates input/output reports for three models and compares each output with a stored standard,
 * ignoring any entry named CVS. The zoo model and the zoo model with unused values are each
 * compared directory-to-directory. The simple model is regenerated several times: plain, with a
 * constraint added, after clearing constraints, and with an attribute deselected. Its output
 * directory is deleted between runs so each comparison sees only the latest report. setUp
 * initializes the license before each test, and tearDown deletes all three misc output directories
 * afterwards.
 */
package com.ibm.focus;

import com.ibm.contest.shared.JavaCompilerException;
import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.files.FileUtil;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import torsarel.StandardFileHandler;

public class InputOutputReportTest extends AbstractTest {
	private static final File TEST_DIR = new File(AbstractTest.TESTS_DATA_DIR + "inputOutput");
	/**
	 * Expected contents of the zoo model's misc output directory.
	 */
	private static final File STANDARD_DIR = new File(TEST_DIR, "standard");	
	private static final File STANDARD_WITH_UNUSED_VALUES_DIR = new File(TEST_DIR, "standard with unused values");
	/**
	 * Holds one standard HTML file for each simple-model variant.
	 */
	private static final File STANDARD_SIMPLE_MODEL = new File(TEST_DIR, "standard simple model");
	
	/////// Model with no unused values //////////
	// Model Files
	private static final File ZOO_TEST_DIR = new File(TEST_DIR, "zoo");
	/**
	 * Zoo model without unused values; its report is written under ZOO_REPORTS_OUTPUT_DIR/misc.
	 */
	private final File MODEL_FILE = new File(ZOO_TEST_DIR, "zoo.model");
	
	// Report files
	private static final File ZOO_REPORTS_OUTPUT_DIR = new File(ZOO_TEST_DIR, "reports");
	private static final File OUTPUT_DIR = new File(ZOO_REPORTS_OUTPUT_DIR, "misc");
	
	/////// Simple model- one input one output //////////
	// Model Files
	private static final File SIMPLE_IO_TEST_DIR = new File(TEST_DIR, "simpleInputOutput");
	private final File SIMPLE_MODEL_FILE = new File(SIMPLE_IO_TEST_DIR, "simpleInputOutput.model");
	// Report files
	private static final File OUTPUT_REPORTS_DIR_SIMPLE_MODEL= new File(SIMPLE_IO_TEST_DIR, "reports");
	private static final File OUTPUT_DIR_SIMPLE_MODEL= new File(OUTPUT_REPORTS_DIR_SIMPLE_MODEL, "misc");

		
	/////// Model with unused values //////////
	// Model Files
	private static final File ZOO_UNUSED_VALS_TEST_DIR = new File(TEST_DIR, "zoo_with_unused_values");
	private final File MODEL_WITH_UNUSED_VALUES_FILE = new File(ZOO_UNUSED_VALS_TEST_DIR, "zoo_with_unused_values.model");
		
	// Report files
	private static final File REPORTS_OUTPUT_DIR_WITH_UNUSED_VALUES = new File(ZOO_UNUSED_VALS_TEST_DIR, "reports");
	private static final File OUTPUT_DIR_WITH_UNUSED_VALUES = new File(REPORTS_OUTPUT_DIR_WITH_UNUSED_VALUES, "misc");
	/**
	 * Written into OUTPUT_DIR, whose whole contents are compared against STANDARD_DIR.
	 */
	private final File REPORT_FILE = new File(OUTPUT_DIR, "report");
	private final File REPORT_WITH_UNUSED_VALUES_FILE = new File(OUTPUT_DIR_WITH_UNUSED_VALUES, "report_with_unused_values.html");
	private final File REPORT_SIMPLE_MODEL_FILE = new File(OUTPUT_DIR_SIMPLE_MODEL, "report_simple.html");
	private final File REPORT_SIMPLE_MODEL_FILE_WITH_CONSTRAINT = new File(OUTPUT_DIR_SIMPLE_MODEL, "report_simple_with_constraint.html");
	private final File REPORT_SIMPLE_MODEL_FILE_WITH_DESELTCTED_ATTRIBUTE = new File(OUTPUT_DIR_SIMPLE_MODEL, "report_simple_with_deselected_attribute.html");



	@Before
	public void setUp() throws LimitationException, LimitedVersionExceptions.LicenseExpiredException,
			LimitedVersionExceptions.InternalLicenseException, LimitedVersionExceptions.ClientNetworkLicenseException {
		initLicenseAndNoUsage();
	}
	
	@After
	public void tearDown() {
		// Only the misc directories are removed; the reports directories created by the test
		// remain.
		FileUtil.delete(OUTPUT_DIR);
		FileUtil.delete(OUTPUT_DIR_WITH_UNUSED_VALUES);
		FileUtil.delete(OUTPUT_DIR_SIMPLE_MODEL);
	}
	
	@Test
	public void testInputOutputReport() throws IOException, InvalidFileException, 
	JavaCompilerException, LimitationException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException {
		// Each parent reports directory is created before its misc child, because mkdir creates
		// only one level. Each assertion fails if a directory neither exists nor can be created.
		Assert.assertTrue(ZOO_REPORTS_OUTPUT_DIR.exists() || ZOO_REPORTS_OUTPUT_DIR.mkdir());
		Assert.assertTrue(OUTPUT_DIR.exists() || OUTPUT_DIR.mkdir());
		Assert.assertTrue(REPORTS_OUTPUT_DIR_WITH_UNUSED_VALUES.exists() || REPORTS_OUTPUT_DIR_WITH_UNUSED_VALUES.mkdir());
		Assert.assertTrue(OUTPUT_DIR_WITH_UNUSED_VALUES.exists() || OUTPUT_DIR_WITH_UNUSED_VALUES.mkdir());
		Assert.assertTrue(OUTPUT_REPORTS_DIR_SIMPLE_MODEL.exists() || OUTPUT_REPORTS_DIR_SIMPLE_MODEL.mkdir());
		Assert.assertTrue(OUTPUT_DIR_SIMPLE_MODEL.exists() || OUTPUT_DIR_SIMPLE_MODEL.mkdir());

		ReportGenerator reportGenerator = new ReportGenerator(MODEL_FILE);
		reportGenerator.generateInputOutputReport(REPORT_FILE);
		// Compares every entry of the output directory with the standard directory, skipping CVS
		// entries.
		new StandardFileHandler.Builder(STANDARD_DIR).get().compare(OUTPUT_DIR, CVS_EXCLUDER);
		reportGenerator = new ReportGenerator(MODEL_WITH_UNUSED_VALUES_FILE);
		reportGenerator.generateInputOutputReport(REPORT_WITH_UNUSED_VALUES_FILE);
		new StandardFileHandler.Builder(STANDARD_WITH_UNUSED_VALUES_DIR).get().compare(OUTPUT_DIR_WITH_UNUSED_VALUES, CVS_EXCLUDER);
		//test addConstraint
		reportGenerator = new ReportGenerator(SIMPLE_MODEL_FILE);
		reportGenerator.generateInputOutputReport(REPORT_SIMPLE_MODEL_FILE);
		File report_simple = new File(STANDARD_SIMPLE_MODEL, "report_simple.html");
		// A single standard file is compared against the whole output directory, so that directory
		// must contain only this one report.
		new StandardFileHandler.Builder(report_simple).get().compare(OUTPUT_DIR_SIMPLE_MODEL, CVS_EXCLUDER);
		// Clears the output so the next comparison does not also see the plain report.
		FileUtil.delete(OUTPUT_DIR_SIMPLE_MODEL);
		reportGenerator.addConstraint("unused == 3", "", null);
		reportGenerator.generateInputOutputReport(REPORT_SIMPLE_MODEL_FILE_WITH_CONSTRAINT);
		File report_constaint = new File(STANDARD_SIMPLE_MODEL, "report_simple_with_constraint.html");
		new StandardFileHandler.Builder(report_constaint).get().compare(OUTPUT_DIR_SIMPLE_MODEL, CVS_EXCLUDER);
		FileUtil.delete(OUTPUT_DIR_SIMPLE_MODEL);
		// Regenerating after clearConstraints must again match the plain standard, which shows the
		// added constraint was fully removed.
		reportGenerator.clearConstraints();
		reportGenerator.generateInputOutputReport(REPORT_SIMPLE_MODEL_FILE);
		new StandardFileHandler.Builder(report_simple).get().compare(OUTPUT_DIR_SIMPLE_MODEL, CVS_EXCLUDER);
		FileUtil.delete(OUTPUT_DIR_SIMPLE_MODEL);
		//test deselect attribute
		reportGenerator.deselectAttribute("unused");
		reportGenerator.generateInputOutputReport(REPORT_SIMPLE_MODEL_FILE_WITH_DESELTCTED_ATTRIBUTE);
		File report_des_atr= new File(STANDARD_SIMPLE_MODEL, "report_simple_with_deselected_attribute.html");
		new StandardFileHandler.Builder(report_des_atr).get().compare(OUTPUT_DIR_SIMPLE_MODEL, CVS_EXCLUDER);

	}
	private void createReport(ReportGenerator reportGenerator,File reportFile,File standardDir) throws IOException, 
	ErrorMessageException, LimitedVersionExceptions.LimitedExportException {
		reportGenerator.generateInputOutputReport(reportFile);
		String new_name = reportFile.getName();
		File new_file = new File(standardDir,new_name);
		
		new StandardFileHandler.Builder(new_file).get().compare(reportFile,CVS_EXCLUDER);
	}
	/**
	 * Accepts every file except one named exactly CVS, so such entries are left out of the
	 * comparisons.
	 */
	private static final FileFilter CVS_EXCLUDER = new FileFilter() {
		@Override
		public boolean accept(File f) {
			return !f.getName().equals("CVS");
		}
		
	};
	
}

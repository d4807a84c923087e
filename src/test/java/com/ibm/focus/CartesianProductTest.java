/*
 * Tests Cartesian-product reports. For two models, testCartProduct selects a list of attributes
 * and generates a report of a given type to a CSV under reports/modelCombinations. It records that
 * file for deletion in tearDown and compares it with a .standard file. Row exclusion is also
 * tested: excluding from an ILLEGAL report must throw, excluding rows from an ALL report must
 * succeed, and the exclusion is later undone. Exclusions persist on the ReportGenerator until
 * undone, so later reports in the sequence depend on earlier steps. A separate test builds a model
 * in a temporary folder and excludes a value containing a double quote.
 */
package com.ibm.focus;

import com.ibm.contest.shared.JavaCompilerException;
import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.files.FileUtil;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Attribute.Value;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.reports.CartesianProductReport;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import torsarel.StandardFileHandler;

public class CartesianProductTest extends AbstractTest {

	private static final String TEST_DIR = TESTS_DATA_DIR + "cartesianProduct";
	private static final String MODEL_EXT = ".model";
	private static final String MODEL_NAME = "CartesianProductTest";
	private static final String MODEL_WITH_ALLOWED_RESTRICTIONS_NAME = "CPTestAllowedRestrictions";
	/**
	 * Prefix shared by output CSV names and the .standard file names they are compared with.
	 */
	private static final String CSV_FILE = "test_";
	private static final String CSV_FILE_CHANGED_SUFFIX = ".csv";
	
	/**
	 * Collects every generated report file so tearDown can delete it after each test.
	 */
	ArrayList<File> createdFiles = new ArrayList<File>();

	/**
	 * The temporary folder is created fresh for each test by JUnit.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Before
	public void setUp() throws LimitationException, LimitedVersionExceptions.LicenseExpiredException, LimitedVersionExceptions.InternalLicenseException, LimitedVersionExceptions.ClientNetworkLicenseException {
		initLicenseAndNoUsage();
	}

	@After 
	public void tearDown() {
		for (File file : this.createdFiles) {
			FileUtil.delete(file);		
		}

	}
	
	@Test
	public void testCP() throws IOException, InvalidFileException,
			LimitedVersionExceptions.LimitedVersionException, LimitationException,
			LimitedVersionExceptions.LicenseExpiredException, ErrorMessageException,
			LimitedVersionExceptions.InternalLicenseException, JavaCompilerException {
		testCartProduct(MODEL_NAME);

	}

	@Test
	public void testCPAllowedRestrictions() throws IOException, InvalidFileException,
	LimitedVersionExceptions.LimitedVersionException, LimitationException,
	LimitedVersionExceptions.LicenseExpiredException, ErrorMessageException,
	LimitedVersionExceptions.InternalLicenseException, JavaCompilerException {
		testCartProduct(MODEL_WITH_ALLOWED_RESTRICTIONS_NAME);

	}

	@Test
	public void testExcludeValueWithQuote() throws Exception {
		// The project lives in a JUnit temporary folder, so no model files are written into the
		// test data tree.
		CartesianProductModelProject project = new CartesianProductModelProject(tmp.newFolder("quote"), "app", "func",
				Registry.getLicenseHandler(), TestingReportMode.TEST);
		CartesianProductModel model = project.getModel();
		// The attribute read back at index 0 is used as the one just added.
		model.addAttribute();
		CartesianProductAttribute screen = model.getAttributes().get(0);
		screen.setName("screen");
		// Both values contain a double-quote character, which the exclusion must handle.
		screen.updateValues(Arrays.asList(new Value("15\"", ""), new Value("17\"", "")));
		CartesianProductReport report = new CartesianProductReport(model, CartesianProductReport.ReportType.LEGAL,
				Arrays.asList("screen"), new ArrayList<String>(), null);
		// With one attribute of two values, the LEGAL report has one row per value.
		Assert.assertEquals(2, report.getRowCount());
		// Excluding row 0 removes the 15" value; the restrictions must stay valid and only the 17"
		// row, read from column 1, remains.
		report.exclude(new int[] { 0 });
		Assert.assertTrue(model.getRestrictions().isValid());
		Assert.assertEquals(1, report.getRowCount());
		Assert.assertEquals("17\"", report.getValueAt(0, 1));
	}

	private void  testCartProduct(String modelFileName) throws IOException, InvalidFileException, LimitedVersionExceptions.LimitedVersionException, LimitationException, LimitedVersionExceptions.LicenseExpiredException, ErrorMessageException, LimitedVersionExceptions.InternalLicenseException, JavaCompilerException {
		File testDir = new File(TEST_DIR, modelFileName);
		// Each model's files sit in a folder named after the model.
		File modelFile = new File(testDir, modelFileName + MODEL_EXT);
		
		ReportGenerator reportGenerator = new ReportGenerator(modelFile);
		
		//1 All combinations
		reportGenerator.deselectAllAttributes();
		
		String [] attrs = {"a1", "a2", "a3"};
		// The same generator is used for all reports below, so exclusions made on it affect later
		// reports.
		testCpReport(attrs, CartesianProductReport.ReportType.ALL,reportGenerator,testDir);
		
		//2 2 atributes
		attrs = new String [] {"a1", "a2"};
		testCpReport(attrs, CartesianProductReport.ReportType.ALL,reportGenerator, testDir);
	
		//3 all tasks restricted
		attrs = new String [] {"a2", "a3"};
		testCpReport(attrs, CartesianProductReport.ReportType.ALL, reportGenerator,testDir);
		
		//4 half of the tasks restricted
		attrs = new String [] {"b1", "b2"};
		testCpReport(attrs, CartesianProductReport.ReportType.ALL, reportGenerator,testDir);
		// The same attribute list is reported as ALL and as LEGAL_PARTIALLY, and each type is
		// compared with its own standard file.
		testCpReport(attrs, CartesianProductReport.ReportType.LEGAL_PARTIALLY, reportGenerator, testDir);
		
		//5 2 multi valued attributes
		attrs = new String [] {"c", "a2"};
		testCpReport(attrs, CartesianProductReport.ReportType.ALL,reportGenerator, testDir);
		testCpReport(attrs, CartesianProductReport.ReportType.LEGAL,reportGenerator, testDir);
		
		//6 illegal report
		attrs = new String [] {"a2", "a3", "b1", "c1"};
		testCpReport(attrs, CartesianProductReport.ReportType.ALL,reportGenerator,testDir);
		testCpReport(attrs, CartesianProductReport.ReportType.ILLEGAL_PARTIALLY,reportGenerator, testDir);
		
		//7 illegal  read all tasks in the cartesian product
		attrs = new String [] {"a1", "a2", "a3", "b1", "c2"};
		CartesianProductReport report8= testCpReport(attrs, CartesianProductReport.ReportType.ILLEGAL,reportGenerator, testDir);
		// attempt an exclude of the report
		try {
			// An array of length 1 holds row 0. The call must throw ErrorMessageException, and the
			// empty catch is the passing path; if the call returns, assertTrue(false) fails.
			reportGenerator.exclude(null, report8, new int [1]);	
			Assert.assertTrue("Excluding an illegal task should have failed", false);
		}
		catch (ErrorMessageException e) {		}
		
		//8  excluded and undo
		CartesianProductReport report9= testCpReport(attrs, CartesianProductReport.ReportType.ALL,reportGenerator, testDir);
		
		// Element 0 keeps Java's default value of 0, so for a 10-row report the excluded rows are
		// {0, 1, 2, 8, 9}.
		try {
			// exclude the first three and the last two lines
			int[] rowsToExclude = new int [5];
			rowsToExclude[1] = 1;
			rowsToExclude[2] = 2;
			rowsToExclude[3] = report9.getRowCount() - 2;
			rowsToExclude [4] = report9.getRowCount() - 1;
			// Any ErrorMessageException from this exclusion fails the test.
			reportGenerator.exclude(null, report9, rowsToExclude);
		}
		catch (ErrorMessageException e) {			
			Assert.assertTrue("Could not exclude lines from CP report",false);
		}
		
		//9 test for compartial tasks
		attrs = new String[] { "a1", "a2", "a3", "b1", "counter1", "counter2" };
		// This report is generated while report9's exclusions are still in effect, so its standard
		// file reflects them.
		testCpReport(attrs, CartesianProductReport.ReportType.ALL,
				reportGenerator, testDir);

		// After undo, the following report is generated without those exclusions.
		reportGenerator.undoExclude(null, report9);

		attrs = new String [] {"a1", "a2", "a3", "b1", "counter1"};
		testCpReport(attrs, CartesianProductReport.ReportType.ALL,reportGenerator,testDir);
		
	}
	
	//return report
	private CartesianProductReport testCpReport(String [] attrs, CartesianProductReport.ReportType reportType, ReportGenerator reportGenerator, File testDir) throws IOException, ErrorMessageException, LimitedVersionExceptions.LimitedExportException {
		File modelReportsDir = new File(testDir,"reports");
		File modelCombDir = new File(modelReportsDir, "modelCombinations");
			
		// Clears any earlier selection so that only the listed attributes are selected for this
		// report.
		reportGenerator.deselectAllAttributes();
		StringBuilder nameBuilder = new StringBuilder(CSV_FILE);
		for (String attr : attrs) {
			reportGenerator.selectAttribute(attr);	
			// For attributes a1 and a2 the name becomes "test_a1_a2_" followed by the report
			// type's string form, and the output file adds ".csv".
			nameBuilder.append(attr + "_");
		}
		
		nameBuilder.append(reportType);
		String fileName = nameBuilder.toString();
		
		File outputFile = new File(modelCombDir, fileName + CSV_FILE_CHANGED_SUFFIX);
		CartesianProductReport cartesianProductReport = reportGenerator.generateCartesianProduct(reportType, outputFile);
		// The file is recorded only after generation returns, so a failed generation leaves
		// nothing to delete.
		createdFiles.add(outputFile);
		// The standard file is read from the top-level cartesianProduct folder, not the model's
		// folder, so both models are compared with the same standard for the same attributes and
		// type.
		File to_compare_with = new File (TEST_DIR,fileName + ".standard");
		StandardFileHandler.Builder builder = new StandardFileHandler.Builder(to_compare_with);
		StandardFileHandler stdFileHendler = builder.get();
		// Compares the CSV just written with the standard file.
		stdFileHendler.compare(outputFile);
		return cartesianProductReport;
		
	}
}

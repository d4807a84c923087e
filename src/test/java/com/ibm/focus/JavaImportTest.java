/*
 * Imports Java code into a model and checks the resulting Cartesian product. Four tests each call
 * testModel with a different model name. testModel loads <name>.model together with <name>.java
 * through a JavaCodeImporter and writes the full Cartesian product to <name>.csv in TEST_DIR. It
 * then compares that file with <name>.csv.standard. tearDown deletes the CSV files in TEST_DIR, so
 * the generated output does not carry over between runs.
 */
package com.ibm.focus;

import com.ibm.contest.shared.JavaCompilerException;
import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.files.FileUtil;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.importer.ImporterException;
import com.ibm.focus.importers.JavaCodeImporter;
import com.ibm.focus.reports.CartesianProductReport;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import torsarel.StandardFileHandler;

public class JavaImportTest extends AbstractTest {
	private static final File TEST_DIR = new File(AbstractTest.TESTS_DATA_DIR + "javaImport");
	private static final String IO_MODEL_TEST = "dump";
	private static final String IO_MODEL_SEP_TREES_TEST = "dump_separate_trees";
	private static final String NON_IO_MODEL_TEST = "dump_as_non_io";
	private static final String ANOTHER_TEST = "another";
	
	// Suffixes for files
	private static final String JAVA_SUFFIX = "java";
	private static final String CSV_SUFFIX = "csv";
	/**
	 * Appended after the csv suffix to name the expected output, for example dump.csv.standard.
	 */
	private static final String STANDARD_SUFFIX = "standard";
	
	@Before
	public void setUp() throws LimitationException, LimitedVersionExceptions.LicenseExpiredException,
			LimitedVersionExceptions.InternalLicenseException, LimitedVersionExceptions.ClientNetworkLicenseException {
		initLicenseAndNoUsage();
	}
	
	@Test
	public void testIOModel() throws IOException, JavaCompilerException,
			ImporterException, LimitationException,
			InvalidFileException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException {
		testModel(IO_MODEL_TEST);
	}
	
	@Test
	public void testIOModelSepTreesTest() throws IOException, JavaCompilerException,
			ImporterException, LimitationException,
			InvalidFileException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException {
		testModel(IO_MODEL_SEP_TREES_TEST);
	}
	
	@Test
	public void testNonIOModel() throws IOException, JavaCompilerException,
			ImporterException, LimitationException,
			InvalidFileException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException {
		testModel(NON_IO_MODEL_TEST);
	}
	
	@Test
	public void testAnother() throws IOException, JavaCompilerException,
			ImporterException, LimitationException,
			InvalidFileException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException {
		testModel(ANOTHER_TEST);
	}
	
	private void testModel(String modelName) throws IOException, JavaCompilerException,
			ImporterException, LimitationException,
			InvalidFileException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException {
		// load model file and create a report generator to apply the CartesianProductReport
		File modelFile = new File(TEST_DIR, modelName + ".model");
		// Fails early if the model file is missing.
		Assert.assertTrue(modelFile.exists());
		File codeFile = new File(TEST_DIR, modelName + "." + JAVA_SUFFIX);
		JavaCodeImporter importer = new JavaCodeImporter();
		// The importer and the matching .java file are passed to the generator together with the
		// model.
		ReportGenerator rp = new ReportGenerator(importer, modelFile, new File[]{codeFile});
		
		// generate cartesian product
		File outputFile = new File(TEST_DIR, modelName + "." + CSV_SUFFIX);
		// Requests the ALL report type, written next to the inputs in TEST_DIR.
		rp.generateCartesianProduct(CartesianProductReport.ReportType.ALL, outputFile);
		
		// compare to the standard
		new StandardFileHandler.Builder(new File(TEST_DIR, modelName + "." + CSV_SUFFIX + "." + STANDARD_SUFFIX)).get().compare(outputFile);		
	}
	
	@After
	public void tearDown() throws Exception {
		// delete all *.csv files		
		Set<String> suffixes = new HashSet<String>(Arrays.asList(new String[] { CSV_SUFFIX }));
		// Output goes straight into TEST_DIR, which also holds the inputs, so cleanup selects
		// files by the csv suffix rather than deleting the directory.
		FileUtil.deleteFilesBySuffix(TEST_DIR, false, suffixes);	
	}

}

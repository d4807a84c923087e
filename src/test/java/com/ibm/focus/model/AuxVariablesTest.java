/*
 * Tests auxiliary counter variables in cartesian product models: it loads model files, generates
 * cartesian product and illegal-task reports, and compares each exported CSV with a stored
 * ".standard" file under TEST_DIR using StandardFileHandler. setUp initializes the license before
 * each test, and the models and reports then get their license handler from Registry. Every
 * exported file is added to createdFiles, and tearDown deletes it after each test.
 * testAuxVariables runs numbered steps in order, and later steps depend on the attribute
 * selections left by earlier ones.
 */
package com.ibm.focus.model;

import com.ibm.contest.shared.JavaCompilerException;
import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.files.FileUtil;
import com.ibm.focus.AbstractTest;
import com.ibm.focus.ReportGenerator;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.reports.CartesianProductReport;
import com.ibm.focus.reports.IllegalTasksReport;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import torsarel.StandardFileHandler;

/**
 * Auxiliary Variables Test
 */
public class AuxVariablesTest extends AbstractTest {

	/* General */
	private static final String TEST_DIR = TESTS_DATA_DIR + "auxVariables";

	/* FIRST MODEL DATA */
	private static final String TEST_MODEL = "auxVariables";
	/**
	 * The first model resolves to TEST_DIR/auxVariables/auxVariables.model, and its reports go
	 * under auxVariables/reports/modelCombinations.
	 */
	private static final File AUX_VARIABLES_TEST_DIR = new File(TEST_DIR, TEST_MODEL);
	private static final File AUX_VARIABLES_MODEL = new File(AUX_VARIABLES_TEST_DIR, TEST_MODEL + ".model");
	private static final File AUX_VARIABLES_OUTPUT_DIR = new File(new File(AUX_VARIABLES_TEST_DIR, "reports"), "modelCombinations");

	/* SECOND MODEL DATA */
	private static final String TEST_MODEL_2 = "auxVariables2";
	private static final File AUX_VARIABLES_2_TEST_DIR = new File(TEST_DIR, TEST_MODEL_2);
	private static final File AUX_VARIABLES_2_MODEL = new File(AUX_VARIABLES_2_TEST_DIR, TEST_MODEL_2 + ".model");
	private static final File AUX_VARIABLES_2_REPORTS_DIR = new File(AUX_VARIABLES_2_TEST_DIR, "reports");
	private static final File AUX_VARIABLES_2_OUTPUT_DIR = new File(AUX_VARIABLES_2_REPORTS_DIR, "modelCombinations");
	/**
	 * Holds the trace file that step 4 adds before the illegals report is taken.
	 */
	private static final File AUX_VARIABLES_2_REPORTS_INPUTS_DIR = new File(AUX_VARIABLES_2_TEST_DIR, "reportsInputs");
	/**
	 * The illegals export and its comparison use this full path, but the exporter itself is given
	 * only the file name.
	 */
	private static final File AUX_VARIABLES_2_REPORTS_EXPLANATIONS_DIR = new File(AUX_VARIABLES_2_REPORTS_DIR, "explanations");

	/* THIRD MODEL DATA */
	private static final String PROJ_FILENAME = "proj";
	/**
	 * Base names are joined with CSV_EXTENSION for the generated output and with ".standard" for
	 * the expected file in TEST_DIR, so one name ties each output to its expected file.
	 */
	private static final String CP_FILENAME = "cp";
	private static final String CP_FILENAME_2 = "cp2";
	private static final String CSV_EXTENSION = ".csv";
	private static final String TRACE_FILENAME_2 = "trace2.trace";
	private static final String COV_REP_ILGL_FILENAME = "illegal2";

	/* FORTH MODEL DATA */
	private static final String COUNTERS_MODEL_NAME = "OS_Model";
	/**
	 * The fourth model is opened as a project from this directory rather than from its .model
	 * file.
	 */
	private static final File COUNTERS_MODEL_TEST_DIR = new File(TEST_DIR, COUNTERS_MODEL_NAME);
	private static final File COUNTERS_MODEL = new File(COUNTERS_MODEL_TEST_DIR, COUNTERS_MODEL_NAME + ".model");
	private static final File COUNTERS_MODEL_REPORTS_DIR = new File(COUNTERS_MODEL_TEST_DIR, "reports");
	private static final File COUNTERS_MODEL_OUTPUT_DIR = new File(COUNTERS_MODEL_REPORTS_DIR, "modelCombinations");

	/**
	 * Files are added right after they are written and before they are compared, so a failed
	 * comparison still leaves them to be deleted in tearDown.
	 */
	private List<File> createdFiles = new ArrayList<File>();

	@Before
	public void setUp() throws LimitationException, LimitedVersionExceptions.LicenseExpiredException,
			LimitedVersionExceptions.InternalLicenseException,
			LimitedVersionExceptions.ClientNetworkLicenseException {
		// Runs before every test, so each test's models and reports find a license in place.
		initLicenseAndNoUsage();
	}

	/**
	 * Tests that when an attribute that is used as a template to a counted
	 * attribute is deleted, the counted attribute is being updated according to
	 * it.
	 */
	private static final String DELETE_COUNTED_ATT_STRING = "delete_counted_att";
	/**
	 * Model used only by testDeleteCountedAttribute.
	 */
	private static final File DELETE_COUNTED_ATT_TEST_DIR = new File(TEST_DIR, DELETE_COUNTED_ATT_STRING);
	private static final File DELETE_COUNTED_ATT_MODEL = new File(DELETE_COUNTED_ATT_TEST_DIR, DELETE_COUNTED_ATT_STRING + ".model");

	@Test
	public void testDeleteCountedAttribute() throws IOException, InvalidFileException,
			ErrorMessageException, LimitedVersionExceptions.LimitedVersionException {

		CartesianProductModel model = new CartesianProductModel(null, DELETE_COUNTED_ATT_MODEL, false,
				Registry.getLicenseHandler(), TestingReportMode.TEST);
		// The collection holds plain attributes and auxiliary variables together; the indices used
		// below refer to positions in it.
		CartesianProductAttributes attributes = model.getAttributesAndAuxVars();

		// Before deleting the attribute
		Assert.assertEquals(6, attributes.size());
		// Counter 1 expands a single wildcard entry into 4 counted values; counter 5 has 2
		// explicit entries giving 2 values.
		Assert.assertEquals(4, attributes.getCountedValues(attributes.get(1)).size());
		Assert.assertEquals(1, attributes.get(1).getCountedValuesWithWildcards().size());
		Assert.assertEquals(2, attributes.getCountedValues(attributes.get(5)).size());
		Assert.assertEquals(2, attributes.get(5).getCountedValuesWithWildcards().size());

		// After deleting the attribute
		model.deleteAttribute(attributes.get(2));
		Assert.assertEquals(5, attributes.size());
		Assert.assertEquals(3, attributes.getCountedValues(attributes.get(1)).size());
		Assert.assertEquals(1, attributes.get(1).getCountedValuesWithWildcards().size());
		Assert.assertEquals(1, attributes.getCountedValues(attributes.get(4)).size());
		Assert.assertEquals(1, attributes.get(4).getCountedValuesWithWildcards().size());

	}

	@Test
	public void testAuxVariables() throws IOException, InvalidFileException, JavaCompilerException,
			LimitationException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException {

		// 1.1 load the first model
		ReportGenerator rp = new ReportGenerator(AUX_VARIABLES_MODEL);
		// "a" stays deselected only for the first report; step 2 selects it again.
		rp.deselectAttribute("a");
		// 1.2 generate cpReport
		File cpFile = new File(AUX_VARIABLES_OUTPUT_DIR, PROJ_FILENAME + CSV_EXTENSION);
		rp.generateCartesianProduct(CartesianProductReport.ReportType.ALL, cpFile);
		// Recorded before the comparison so tearDown removes it even if the comparison fails.
		createdFiles.add(cpFile);
		// 1.3 load saved report and compare.
		new StandardFileHandler.Builder(new File(TEST_DIR, "proj" + ".standard")).get().compare(cpFile);

		// 2.1 remove all aux vars, now we should get the same output as the
		// model without aux variables
		rp.selectAttribute("a");
		rp.deselectAttribute("countTrues");
		rp.deselectAttribute("countFalses");
		File cpFile2 = new File(AUX_VARIABLES_OUTPUT_DIR, CP_FILENAME + CSV_EXTENSION);
		// 2.2 generate cpReport
		rp.generateCartesianProduct(CartesianProductReport.ReportType.ALL, cpFile2);
		createdFiles.add(cpFile2);
		// 2.3 load saved report and compare.
		new StandardFileHandler.Builder(new File(TEST_DIR, CP_FILENAME + ".standard")).get().compare(cpFile2);

		// 2.1 reselect all aux variables
		rp.selectAttribute("countTrues");
		rp.selectAttribute("countFalses");

		// 3.1 load second model
		rp = new ReportGenerator(AUX_VARIABLES_2_MODEL);
		// 3.2 generate cpReport
		File cpFile3 = new File(AUX_VARIABLES_2_OUTPUT_DIR, CP_FILENAME_2 + CSV_EXTENSION);
		// The second model is generated with its own default selections, because rp was just
		// replaced.
		rp.generateCartesianProduct(CartesianProductReport.ReportType.ALL, cpFile3);
		createdFiles.add(cpFile3);
		// 3.3 load saved report and compare.
		new StandardFileHandler.Builder(new File(TEST_DIR, CP_FILENAME_2 + ".standard")).get().compare(cpFile3);

		// 4.1 add report trace
		rp.addTrace(new File(AUX_VARIABLES_2_REPORTS_INPUTS_DIR, TRACE_FILENAME_2));
		// Taken after the trace is added, so the exported illegals reflect that trace.
		IllegalTasksReport illegalsReport = rp.getIllegalsReport();
		// 4.2 export the illegals report
		File covFile = new File(AUX_VARIABLES_2_REPORTS_EXPLANATIONS_DIR, COV_REP_ILGL_FILENAME + CSV_EXTENSION);
		// Only the file name is passed, with null as the first argument; the comparison below
		// reads the file at covFile's full path.
		illegalsReport.getExporter().export(null, FormatType.csv, covFile.getName());
		createdFiles.add(covFile);
		// 4.3 load saved report and compare.
		new StandardFileHandler.Builder(new File(TEST_DIR, COV_REP_ILGL_FILENAME + ".standard")).get().compare(covFile);

		// 5.1 load forth model
		CartesianProductModelProject proj = new CartesianProductModelProject(COUNTERS_MODEL_TEST_DIR, false,
				Registry.getLicenseHandler(), TestingReportMode.TEST);
		// verifyByCP limits each report to the four OS attributes and the single OSCounter
		// counter.
		CartesianProductModel model = proj.getModel();
		List<String> selectedAttrs = Arrays.asList(new String[] { "OS_1", "OS_2", "OS_3", "OS_4" });
		List<String> selectedCounters = Collections.singletonList("OSCounter");
		verifyByCP(model, selectedAttrs, selectedCounters, "OS1-4.csv");

		// 5.1 modifying counted values
		int countInd = model.getAttributesAndAuxVars().getNameIndex("OSCounter");
		CartesianProductAttribute counter = model.getAttributesAndAuxVars().get(countInd);
		// Edits to this list take effect when it is passed back to updateCountedValues, with its
		// three other arguments null.
		List<Attribute.CountedValue> countValues = model.getAttributesAndAuxVars().getCountedValues(counter);
		CartesianProductAttribute os3 = model.getAttributes().get(model.getAttributes().getNameIndex("OS_3"));
		// Pairs OS_3 with the value "RedHat6.1" as a new counted entry.
		countValues.add(new Attribute.CountedValue(os3, "RedHat6.1"));
		counter.updateCountedValues(countValues, null, null, null);
		// 5.3 verify
		verifyByCP(model, selectedAttrs, selectedCounters, "OS1-4And3.csv");

		// 5.1 modifying counted values
		Iterator<Attribute.CountedValue> iter = countValues.iterator();
		// Iterator.remove deletes entries during the loop without the
		// ConcurrentModificationException that removing inside a for-each loop would raise.
		while (iter.hasNext()) {
			Attribute.CountedValue value = iter.next();
			if (value.getValue().equals("AIX6.1.3")) {
				iter.remove();
			}
		}
		// The list still holds the RedHat6.1 entry from the step above, so the third comparison
		// covers both edits plus this entry with a null attribute.
		countValues.add(new Attribute.CountedValue(null, "AIX6.1.6"));
		counter.updateCountedValues(countValues, null, null, null);
		verifyByCP(model, selectedAttrs, selectedCounters, "OS1-4Changed.csv");

		/**
		 * TODO: add more tests here, e.g., add/modify Att/Value, import model/project,
		 * etc.
		 * */
	}

	/**
	 * Exports the cartesian product of the given attributes and counters and
	 * compares it with the stored standard file.
	 */
	private void verifyByCP(CartesianProductModel model, List<String> selectedAttrs, List<String> selectedCounters,
			String exportedCPFileName) throws IOException, ErrorMessageException,
			LimitedVersionExceptions.LimitedExportException {
		// The ALL report type is built only over the named attributes and counters, with null as
		// the last argument.
		CartesianProductReport cpReport = new CartesianProductReport(model, CartesianProductReport.ReportType.ALL,
				selectedAttrs, selectedCounters, null);
		File exportedCP = new File(COUNTERS_MODEL_OUTPUT_DIR, exportedCPFileName);
		// CPExporter is an inner class of the report, so it is created through cpReport and given
		// the model. It receives only the file name, while the comparison reads the full path
		// under COUNTERS_MODEL_OUTPUT_DIR.
		cpReport.new CPExporter(model).export(null, FormatType.csv, exportedCP.getName());
		createdFiles.add(exportedCP);

		// load saved report and compare.
		new StandardFileHandler.Builder(new File(TEST_DIR, exportedCPFileName + ".standard")).get()
				.compare(exportedCP);
	}

	@After
	public void tearDown() {
		// Deletes the files in the order they were recorded, including those from a test that
		// failed partway.
		for (File file : createdFiles) {
			FileUtil.delete(file);
		}
	}

}

/*
 * Exercises restriction handling in Cartesian product models. For each on-disk model, testModel
 * writes legal and illegal combination reports and compares them with expected CSV files, then
 * builds an "every2" CTD solution and validates it. testExportImportRestrictions then round-trips
 * the model's restrictions through an XML file and a text file and checks that the legal and
 * illegal task counts do not change. Other tests build if-then and exclusion restrictions in code,
 * save and reload the model, and check every stored field. Scratch files go under OUTPUT_DIR,
 * which tearDown deletes after each test.
 */
package com.ibm.focus.model;

import com.ibm.contest.shared.JavaCompilerException;
import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.files.FileUtil;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.AbstractTest;
import com.ibm.focus.CTDTest;
import com.ibm.focus.ReportGenerator;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.model.cp.CartesianProductExclusionRestriction;
import com.ibm.focus.model.cp.CartesianProductIfThenRestriction;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CartesianProductRestriction;
import com.ibm.focus.model.cp.CartesianProductRestrictions;
import com.ibm.focus.model.cp.ExpressionContainer.Operation;
import com.ibm.focus.model.tasks.BddTasks;
import com.ibm.focus.reports.CartesianProductReport;
import com.ibm.focus.reports.CartesianProductReport.ReportType;
import com.ibm.focus.reports.ctdInputs.CtdSolution;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedExportException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedVersionException;
import com.ibm.focus.utils.Registry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import torsarel.StandardFileHandler;

/**
 * test restrictions in the Project model.
 */
public class RestrictionsTest extends AbstractTest {
	/**
	 * Root of the test data; each model lives in a subdirectory named after the model, holding
	 * "<name>.model".
	 */
	private static final File TEST_DIR =
			new File(AbstractTest.TESTS_DATA_DIR + "restrictions");
	/**
	 * Scratch area created on demand by the tests that write into it and removed by tearDown after
	 * every test.
	 */
	private static final File OUTPUT_DIR = new File(TEST_DIR, "output");
	/**
	 * Expected CSV files, named from a model name plus one of the suffix constants below.
	 */
	private static final File STANDARD_DIR = new File(TEST_DIR, "standard");
	/**
	 * Stored without the dot; every caller joins it with "." itself.
	 */
	private static final String CSV_SUFFIX = "csv";
	
	/**
	 * Model names double as directory names and file stems under TEST_DIR and STANDARD_DIR.
	 */
	private static final String IF_THEN_SIMPLE_MODEL = "if-then";
	private static final String IF_THEN_SIMPLE_MODEL_WITH_INACTIVE = "if-then-with-inactive";
	
	private static final String IF_THEN_DONT_CARES_MODEL = "if-then-dont-cares";
	private static final String IF_THEN_DONT_CARES_MODEL_WITH_INACTIVE = "if-then-dont-cares-with-inactive";
	
	private static final String IF_THEN_COUNTERS_MODEL = "if-then-counters";
	
	private static final String RANGES_MODEL = "ranges";
	private static final String RANGES_MODEL_WITH_INACTIVE = "ranges-with-inactive";
	
	private static final String NO_RESTR_MODEL = "no-restrictions";
	
	private static final String EXCLUSION_MODEL = "exclusion";
	private static final String EXCLUSION_MODEL_WITH_INACTIVE = "exclusion-with-inactive";
	
	/**
	 * Suffixes appended to a model name to form standard file names, e.g. "ranges" + ILLEGAL_TESTS
	 * + "." + CSV_SUFFIX gives "ranges-illegal-tests.csv".
	 */
	private static final String TESTS = "-tests";
	private static final String ILLEGAL_TESTS = "-illegal-tests";
	private static final String LEGAL_TESTS = "-legal-tests";
	/**
	 * Directory name under TEST_DIR used only by testExclusionOfAll, kept exactly as spelled.
	 */
	private static final String EXCLUSION_OF_ALL = "exclustionOfAll";
	
	/**
	 * Coverage requirement name, passed both to generateCTDSolution and to
	 * CTDTest.validateSolution so that both use the same requirement.
	 */
	private static final String EVERY2_COVREQS_NAME = "every2";

	/**
	 * Runs before each test.
	 */
	@Before
	public void setUp() throws Exception {
		initLicenseAndNoUsage();
	}
	
	/**
	 * Expects a bad-path CTD solution of 3 tasks for the plain if-then model.
	 */
	@Test
	public void testIfThenModel() throws IOException, ErrorMessageException, JavaCompilerException,
					LimitationException, InvalidFileException, LimitedVersionException {
		int ctdSolutionSize = 3;
		testModel(IF_THEN_SIMPLE_MODEL, ctdSolutionSize);
		testExportImportRestrictions(IF_THEN_SIMPLE_MODEL);
	}
	
	/**
	 * Expects the same bad-path size as the plain if-then model; the export/import step also
	 * checks that a text round trip keeps only the active restrictions.
	 */
	@Test
	public void testIfThenModelWithInactive() throws IOException, ErrorMessageException, JavaCompilerException,
					LimitationException, InvalidFileException, LimitedVersionException {
		int ctdSolutionSize = 3;
		testModel(IF_THEN_SIMPLE_MODEL_WITH_INACTIVE, ctdSolutionSize);
		testExportImportRestrictions(IF_THEN_SIMPLE_MODEL_WITH_INACTIVE);
	}
	
	/**
	 * The don't-cares variant expects a bad-path CTD solution of 2 tasks.
	 */
	@Test
	public void testDontCaresModel() throws IOException, ErrorMessageException, JavaCompilerException,
					LimitationException, InvalidFileException, LimitedVersionException {
		int ctdSolutionSize = 2;
		testModel(IF_THEN_DONT_CARES_MODEL, ctdSolutionSize);
		testExportImportRestrictions(IF_THEN_DONT_CARES_MODEL);
	}
	
	@Test
	public void testDontCaresModelWithInactive() throws IOException, ErrorMessageException, JavaCompilerException,
					LimitationException, InvalidFileException, LimitedVersionException {
		int ctdSolutionSize = 2;
		testModel(IF_THEN_DONT_CARES_MODEL_WITH_INACTIVE, ctdSolutionSize);
		testExportImportRestrictions(IF_THEN_DONT_CARES_MODEL_WITH_INACTIVE);
	}
	
	/**
	 * Passing -1 makes testModel skip the bad-path size check, while the report comparisons and
	 * solution validation still run.
	 */
	@Test
	public void testRangesModel() throws IOException, ErrorMessageException, JavaCompilerException,
					LimitationException, InvalidFileException, LimitedVersionException {
		int ctdSolutionSize = -1; // irrelevant
		testModel(RANGES_MODEL, ctdSolutionSize);
		testExportImportRestrictions(RANGES_MODEL);
	}
	
	@Test
	public void testRangesModelWithInactive() throws IOException, ErrorMessageException, JavaCompilerException,
					LimitationException, InvalidFileException, LimitedVersionException {
		int ctdSolutionSize = -1; // irrelevant
		testModel(RANGES_MODEL_WITH_INACTIVE, ctdSolutionSize);
		testExportImportRestrictions(RANGES_MODEL_WITH_INACTIVE);
	}
	
	/**
	 * Exclusion models expect a bad-path CTD solution of 3 tasks, with and without inactive
	 * restrictions.
	 */
	@Test
	public void testExclusionModel() throws IOException, ErrorMessageException, JavaCompilerException,
					LimitationException, InvalidFileException, LimitedVersionException {
		int ctdSolutionSize = 3;
		testModel(EXCLUSION_MODEL, ctdSolutionSize);
		testExportImportRestrictions(EXCLUSION_MODEL);
	}
	
	@Test
	public void testExclusionModelWithInactive() throws IOException, ErrorMessageException, JavaCompilerException,
					LimitationException, InvalidFileException, LimitedVersionException {
		int ctdSolutionSize = 3;
		testModel(EXCLUSION_MODEL_WITH_INACTIVE, ctdSolutionSize);
		testExportImportRestrictions(EXCLUSION_MODEL_WITH_INACTIVE);
	}
	
	/**
	 * Builds two iff restrictions on ab and cd that require opposite cd values for the same ab
	 * value. It checks that all 4 combinations become illegal and that the set is reported
	 * invalid. It then checks that deactivating or deleting the first restriction gives 2 legal
	 * and 2 illegal combinations, which makes the set valid again.
	 */
	@Test
	public void testExclusionOfAll() throws IOException, ErrorMessageException, InvalidFileException, LimitedVersionException {
		File modelDir = new File(TEST_DIR, EXCLUSION_OF_ALL);

		assertTrue(OUTPUT_DIR.exists() || OUTPUT_DIR.mkdir());

		CartesianProductModelProject proj =
				new CartesianProductModelProject(modelDir, false, Registry.getLicenseHandler(), TestingReportMode.TEST);
		CartesianProductModel model = proj.getModel();
		
		// no restrictions initially:
		assertTrue(model.getTotalCombinationsCount() == 4);
		
		// The cast exposes addIfThenRestriction; the get(0) and get(1) lookups below rely on each
		// add appending at the end of this container.
		CartesianProductRestrictions restrictions = (CartesianProductRestrictions) model.newRestrictions();
		List<String> ifValues;
		List<String> thenValues;
		
		// add a valid if-then:
		restrictions.addIfThenRestriction("first");
		CartesianProductIfThenRestriction firstRestr = (CartesianProductIfThenRestriction) restrictions.get(0);
		// The iff flag is set on both restrictions here, unlike "first" and "second" in
		// testAddingAndSavingRestrictions.
		firstRestr.setIff(true);
		ifValues = new ArrayList<String>();
		ifValues.add("true");
		firstRestr.getIfExpr().addExpression("ab", Operation.EQUALS, ifValues);
		thenValues = new ArrayList<String>();
		thenValues.add("false");
		firstRestr.getThenExpr().addExpression("cd", Operation.EQUALS, thenValues);
		// Builds the restriction's expression from its own if and then containers, so it has to
		// come after both have been filled.
		firstRestr.setExpression(firstRestr.getIfExpr(), firstRestr.getThenExpr(), null);
		
		// add another valid if-then:
		restrictions.addIfThenRestriction("second");
		CartesianProductIfThenRestriction secondRestr = (CartesianProductIfThenRestriction) restrictions.get(1);
		secondRestr.setIff(true);
		ifValues = new ArrayList<String>();
		ifValues.add("true");
		secondRestr.getIfExpr().addExpression("ab", Operation.EQUALS, ifValues);
		thenValues = new ArrayList<String>();
		thenValues.add("true");
		secondRestr.getThenExpr().addExpression("cd", Operation.EQUALS, thenValues);
		secondRestr.setExpression(secondRestr.getIfExpr(), secondRestr.getThenExpr(), null);
		
		// Tasks are derived from the model's installed restrictions, so setRestrictions must come
		// before getTasks each time the set changes.
		model.setRestrictions(restrictions);
		BddTasks tasks = model.getTasks();
		int legalSize = tasks.getLegalTasks().size();
		int illegalSize = tasks.getIllegalTasks().size();
		assertTrue(legalSize == 0);
		assertTrue(illegalSize == 4);
		restrictions = model.getRestrictions();
		// With no legal combination left, the set as a whole must report itself invalid.
		assertTrue(!restrictions.isValid());
		
		// there are no negative combinations, the status should be valid
		assertTrue(model.getNegativeCombinations().getStatus().toString().equals("VALID"));
		
		// now deactivate the first if-then restriction:
		CartesianProductRestriction restr = (CartesianProductRestriction) restrictions.get(0);
		// Deactivating alone is not enough; setRestrictions is called again so that the tasks are
		// recomputed.
		restr.setActive(false);
		model.setRestrictions(restrictions);
		tasks = model.getTasks();
		legalSize = tasks.getLegalTasks().size();
		illegalSize = tasks.getIllegalTasks().size();
		assertTrue(legalSize == 2);
		assertTrue(illegalSize == 2);
		assertTrue(restrictions.isValid());
		// there are no negative combinations, the status should be valid
		assertTrue(model.getNegativeCombinations().getStatus().toString().equals("VALID"));
		
		// delete the first if-then restriction:
		restrictions.remove(0);
		model.setRestrictions(restrictions);
		tasks = model.getTasks();
		legalSize = tasks.getLegalTasks().size();
		illegalSize = tasks.getIllegalTasks().size();
		assertTrue(legalSize == 2);
		assertTrue(illegalSize == 2);
		
		// should be valid:
		assertTrue(restrictions.isValid());
	}
	
	/**
	 * Paths derive from the model name, e.g. "ranges" reads TEST_DIR/ranges/ranges.model and
	 * writes TEST_DIR/ranges/reports/modelCombinations/ranges.csv. Illegal and legal reports reuse
	 * that one output file, so each comparison must run before the next generation overwrites it.
	 */
	private void testModel(String modelName, int ctdSolutionSize) throws IOException,
	ErrorMessageException, JavaCompilerException, LimitationException, InvalidFileException,
	LimitedVersionException {
		File modelDir = new File(TEST_DIR, modelName);
		File modelFile = new File(modelDir, modelName + ".model");
		File modelReportsDir = new File(modelDir, "reports");
		File modelReportsInputsDir = new File(modelDir, "reportsInputs");
		File modelCombDir = new File(modelReportsDir, "modelCombinations");
		File outputFile = new File(modelCombDir, modelName + "." + CSV_SUFFIX);
		ReportGenerator rp = new ReportGenerator(modelFile);
		
		// test illegal combinations:
		rp.generateCartesianProduct(ReportType.ILLEGAL, outputFile);
		File illegalTestsFile = new File(STANDARD_DIR, modelName + ILLEGAL_TESTS + "." + CSV_SUFFIX);
		// Compares the freshly generated illegal report with the expected file before the legal
		// report overwrites the same output file.
		new StandardFileHandler.Builder(illegalTestsFile).get().compare(outputFile);
		
		// test legal combinations:
		rp.generateCartesianProduct(ReportType.LEGAL, outputFile);
		File legalTestsFile = new File(STANDARD_DIR, modelName + LEGAL_TESTS + "." + CSV_SUFFIX);
		new StandardFileHandler.Builder(legalTestsFile).get().compare(outputFile);
		
		// test CTD solutions
		CtdSolution solution = rp.generateCTDSolution(EVERY2_COVREQS_NAME, null, null);
		// -1 is the sentinel for "don't check size"; any other value must equal the bad-path task
		// count exactly.
		if (ctdSolutionSize != -1) {
			assertTrue("Expected a result of size " + String.valueOf(ctdSolutionSize) + " for CTD bad path, received a result of size "
					+ solution.badPathSolution.size() + " on " + modelName + " model", solution.badPathSolution.size() == ctdSolutionSize);
		}
		
		// A set merges good and bad path tasks, so a task present in both is counted once; the
		// capacity is just the sum of both sizes.
		Set<Task> task = new HashSet<Task>(solution.goodPathSolution.size()+ solution.badPathSolution.size());
		task.addAll(solution.goodPathSolution);
		task.addAll(solution.badPathSolution);
		// The reportsInputs directory must exist before validateSolution runs; the assert fails
		// only if it is missing and cannot be created.
		assertTrue(modelReportsInputsDir.exists() || modelReportsInputsDir.mkdir());
		// Validates the merged tasks against the same "every2" requirement, using a trace file
		// named after the model inside the model directory.
		CTDTest.validateSolution(task, EVERY2_COVREQS_NAME, modelName + ".trace", null, true, rp, modelDir);

		// delete reports dirs:
		FileUtil.delete(modelReportsDir);
		FileUtil.delete(modelReportsInputsDir);
	}
	
	/**
	 * Builds three if-then restrictions and one exclusion on a model that starts without
	 * restrictions and checks them. It then saves the model to OUTPUT_DIR, reloads it from that
	 * file and checks the same state again, so every field must survive the save format.
	 */
	@Test
	public void testAddingAndSavingRestrictions() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException {
		File outputFile = new File(OUTPUT_DIR, NO_RESTR_MODEL + ".model");
		File modelDir = new File(TEST_DIR, NO_RESTR_MODEL);
		new File(modelDir, NO_RESTR_MODEL +".model");
	
		assertTrue(OUTPUT_DIR.exists() || OUTPUT_DIR.mkdir());

		CartesianProductModelProject proj =
				new CartesianProductModelProject(modelDir, false, Registry.getLicenseHandler(), TestingReportMode.TEST);
		CartesianProductModel model = proj.getModel();
		CartesianProductRestrictions restrictions = (CartesianProductRestrictions) model.newRestrictions();
		List<String> ifValues;
		List<String> thenValues;
		
		// add a valid if-then:
		restrictions.addIfThenRestriction("first");
		CartesianProductIfThenRestriction firstRestr = (CartesianProductIfThenRestriction) restrictions.get(0);
		// "first" and "second" keep the iff flag off, and verifyRestrictionsState asserts exactly
		// that after the reload.
		firstRestr.setIff(false);
		ifValues = new ArrayList<String>();
		ifValues.add("immediate");
		firstRestr.getIfExpr().addExpression("OrderDeliveryTimeframe", Operation.EQUALS, ifValues);
		thenValues = new ArrayList<String>();
		thenValues.add("gr");
		thenValues.add("sea");
		// One operation can carry several values; here OrderShipping is tested against both "gr"
		// and "sea", and the check expects them back in this order.
		firstRestr.getThenExpr().addExpression("OrderShipping", Operation.NOTSTARTSWITH, thenValues);
		firstRestr.setExpression(firstRestr.getIfExpr(), firstRestr.getThenExpr(), null);
		
		// add another valid if-then:
		restrictions.addIfThenRestriction("second");
		CartesianProductIfThenRestriction secondRestr = (CartesianProductIfThenRestriction) restrictions.get(1);
		secondRestr.setIff(false);
		ifValues = new ArrayList<String>();
		ifValues.add("th");
		secondRestr.getIfExpr().addExpression("OrderDeliveryTimeframe", Operation.ENDSWITH, ifValues);
		thenValues = new ArrayList<String>();
		thenValues.add("air");
		secondRestr.getThenExpr().addExpression("OrderShipping", Operation.NOTEQUALS, thenValues);
		secondRestr.setExpression(secondRestr.getIfExpr(), secondRestr.getThenExpr(), null);
		
		// add a valid if-then with 2 if expressions:
		restrictions.addIfThenRestriction("third");
		CartesianProductIfThenRestriction thirdRestr = (CartesianProductIfThenRestriction) restrictions.get(2);
		thirdRestr.setIff(true);
		ifValues = new ArrayList<String>();
		ifValues.add("eek");
		thirdRestr.getIfExpr().addExpression("OrderDeliveryTimeframe", Operation.ENDSWITH, ifValues);
		ifValues = new ArrayList<String>();
		ifValues.add("domestic");
		thirdRestr.getIfExpr().addExpression("OrderShippingDestination", Operation.EQUALS, ifValues);
		// Joins the two if expressions with or instead of the default; verifyRestrictionsState
		// expects isOrExpr true only for "third".
		thirdRestr.getIfExpr().setOr(true); // or expression
		thenValues = new ArrayList<String>();
		thenValues.add("air");
		thenValues.add("gr");
		thirdRestr.getThenExpr().addExpression("OrderShipping", Operation.STARTSWITH, thenValues);
		thirdRestr.setExpression(thirdRestr.getIfExpr(), thirdRestr.getThenExpr(), null);
		
		// adding exclusion:
		restrictions.addExclusionRestriction(false, "", "excl");
		CartesianProductExclusionRestriction exclRestr = (CartesianProductExclusionRestriction) restrictions.get(3);
		// The exclusion uses a free-text expression; after reload the check also expects both
		// attributes named in it to be reported as participating.
		exclRestr.setExpression("ItemIsExportControlled == true && OrderShippingDestination.equals(\"domestic\")");
		
		model.setRestrictions(restrictions);
		verifyRestrictionsState(model.getRestrictions());

		// Redirecting the file keeps save from writing into the shared test data directory.
		model.setFile(outputFile);
		model.save(false);
		
		// load again:
		model = new CartesianProductModel(null, outputFile, false, Registry.getLicenseHandler(), TestingReportMode.TEST);
		assertTrue(model.getRestrictions().size() == 4);
		verifyRestrictionsState(model.getRestrictions());;
	}
	
	/**
	 * Builds one restriction, "count is 1 or 2 implies a2 is x", saves it into
	 * OUTPUT_DIR/if-then-counters and reloads it through a new project on that directory. It then
	 * compares the full Cartesian product, including auxiliary variables, with
	 * "if-then-counters-tests.csv".
	 */
	@Test
	public void testIfThenCounterRestrictions() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException {
		File outputModelDir = new File(OUTPUT_DIR, IF_THEN_COUNTERS_MODEL);
		File outputFile = new File(outputModelDir, IF_THEN_COUNTERS_MODEL + ".model");
		File model_dir = new File(TEST_DIR, IF_THEN_COUNTERS_MODEL);

		assertTrue(OUTPUT_DIR.exists() || OUTPUT_DIR.mkdir());
		// The per-model output directory must exist before save writes the model file into it.
		assertTrue(outputModelDir.exists() || outputModelDir.mkdir());

		CartesianProductModelProject proj =
				new CartesianProductModelProject(model_dir, false, Registry.getLicenseHandler(), TestingReportMode.TEST);
		CartesianProductModel model = proj.getModel();
		CartesianProductRestrictions restrictions = (CartesianProductRestrictions) model.newRestrictions();
		List<String> ifValues;
		List<String> thenValues;
		
		// add an if-then:
		restrictions.addIfThenRestriction("first");
		CartesianProductIfThenRestriction firstRestr = (CartesianProductIfThenRestriction) restrictions.get(0);
		firstRestr.setIff(false);
		ifValues = new ArrayList<String>();
		ifValues.add("1");
		ifValues.add("2");
		firstRestr.getIfExpr().addExpression("count", Operation.EQUALS, ifValues);
		thenValues = new ArrayList<String>();
		thenValues.add("x");
		firstRestr.getThenExpr().addExpression("a2", Operation.EQUALS, thenValues);
		firstRestr.setExpression(firstRestr.getIfExpr(), firstRestr.getThenExpr(), null);
		
		model.setRestrictions(restrictions);
		verifyIfThenCountersRestrictionsState(model.getRestrictions());

		model.setFile(outputFile);
		model.save(false);
		// The project is opened on the output directory, so it reads the model that was just saved
		// and not the original.
		proj = new CartesianProductModelProject(outputModelDir, false, Registry.getLicenseHandler(), TestingReportMode.TEST);
		model = proj.getModel();
		assertTrue(model.getRestrictions().size() == 1);
		verifyIfThenCountersRestrictionsState(model.getRestrictions());

		// Passing every attribute name and every auxiliary variable name puts all columns in the
		// exported product.
		verifyByCP(model, model.getAttributes().getNames(), model.getAuxVariables().getNames(), IF_THEN_COUNTERS_MODEL + TESTS, outputModelDir);
	}
	
	/**
	 * Builds an ALL report restricted to the given attributes and counters and exports it as CSV
	 * under only the file name. The comparison reads outputModelDir/reports/modelCombinations, so
	 * it relies on the exporter writing there.
	 */
	private void verifyByCP(CartesianProductModel model, List<String> selectedAttrs,
			List<String> selectedCounters, String exportedCPFileName, File outputModelDir) throws IOException, ErrorMessageException, LimitedExportException {
		CartesianProductReport cpReport = new CartesianProductReport(model, ReportType.ALL, selectedAttrs, selectedCounters, null);

		File outputsReportsDir = new File(outputModelDir, "reports");
		File outputModelCombDir = new File(outputsReportsDir, "modelCombinations");
		File exportedCP = new File(outputModelCombDir, exportedCPFileName + ".csv");
		// The exporter is an inner class, so it is created through the report instance; only the
		// bare file name is passed, not the full path.
		cpReport.new CPExporter(model).export(null, FormatType.csv, exportedCP.getName());
		
		File standardFile = new File(STANDARD_DIR, exportedCPFileName + "." + CSV_SUFFIX);
		// compare the generated exported cartesian product with the standard file:
		new StandardFileHandler.Builder(standardFile).get().compare(exportedCP);
	}
	
	/**
	 * Checks each field set in testIfThenCounterRestrictions, both before saving and after
	 * reloading.
	 */
	private void verifyIfThenCountersRestrictionsState(Restrictions restrictions) {
		CartesianProductIfThenRestriction firstRestr = (CartesianProductIfThenRestriction) restrictions.get(0);
		assertTrue(firstRestr.getName().equals("first"));
		assertTrue(!firstRestr.getIff());
		assertTrue(firstRestr.getIfExpr().getNumExpressions() == 1);
		assertTrue(!firstRestr.getIfExpr().isOrExpr());
		assertTrue(firstRestr.getThenExpr().getNumExpressions() == 1);
		assertTrue(firstRestr.getIfExpr().getAttrNames().get(0).equals("count"));
		assertTrue(firstRestr.getThenExpr().getAttrNames().get(0).equals("a2"));
		assertTrue(firstRestr.getIfExpr().getOperations().get(0).equals(Operation.EQUALS));
		assertTrue(firstRestr.getThenExpr().getOperations().get(0).equals(Operation.EQUALS));
		assertTrue(firstRestr.getIfExpr().getValues().get(0).get(0).equals("1"));
		// The two if values must come back in insertion order: "1" first, then "2".
		assertTrue(firstRestr.getIfExpr().getValues().get(0).get(1).equals("2"));
		assertTrue(firstRestr.getThenExpr().getValues().get(0).get(0).equals("x"));
		assertTrue(firstRestr.getStatus() == Status.VALID);
	}
	
	/**
	 * Looks restrictions up by index, so saving and loading must keep their order: three if-then
	 * restrictions at 0 to 2, then the exclusion at 3.
	 */
	private void verifyRestrictionsState(Restrictions restrictions) {
		CartesianProductIfThenRestriction firstRestr = (CartesianProductIfThenRestriction) restrictions.get(0);
		CartesianProductIfThenRestriction secondRestr = (CartesianProductIfThenRestriction) restrictions.get(1);
		CartesianProductIfThenRestriction thirdRestr = (CartesianProductIfThenRestriction) restrictions.get(2);
		
		assertTrue(firstRestr.getName().equals("first"));
		assertTrue(secondRestr.getName().equals("second"));
		assertTrue(thirdRestr.getName().equals("third"));
		assertTrue(!firstRestr.getIff());
		assertTrue(!secondRestr.getIff());
		assertTrue(thirdRestr.getIff());
		assertTrue(firstRestr.getIfExpr().getNumExpressions() == 1);
		assertTrue(secondRestr.getIfExpr().getNumExpressions() == 1);
		assertTrue(thirdRestr.getIfExpr().getNumExpressions() == 2);
		assertTrue(!secondRestr.getIfExpr().isOrExpr());
		// Only "third" was given an or-joined if part; "second" must stay and-joined.
		assertTrue(thirdRestr.getIfExpr().isOrExpr());
		assertTrue(firstRestr.getThenExpr().getNumExpressions() == 1);
		assertTrue(secondRestr.getThenExpr().getNumExpressions() == 1);
		assertTrue(thirdRestr.getThenExpr().getNumExpressions() == 1);
		assertTrue(firstRestr.getIfExpr().getAttrNames().get(0).equals("OrderDeliveryTimeframe"));
		assertTrue(secondRestr.getIfExpr().getAttrNames().get(0).equals("OrderDeliveryTimeframe"));
		assertTrue(thirdRestr.getIfExpr().getAttrNames().get(0).equals("OrderDeliveryTimeframe"));
		assertTrue(thirdRestr.getIfExpr().getAttrNames().get(1).equals("OrderShippingDestination"));
		assertTrue(firstRestr.getThenExpr().getAttrNames().get(0).equals("OrderShipping"));
		assertTrue(secondRestr.getThenExpr().getAttrNames().get(0).equals("OrderShipping"));
		assertTrue(thirdRestr.getThenExpr().getAttrNames().get(0).equals("OrderShipping"));
		assertTrue(firstRestr.getIfExpr().getOperations().get(0).equals(Operation.EQUALS));
		assertTrue(secondRestr.getIfExpr().getOperations().get(0).equals(Operation.ENDSWITH));
		assertTrue(thirdRestr.getIfExpr().getOperations().get(0).equals(Operation.ENDSWITH));
		assertTrue(thirdRestr.getIfExpr().getOperations().get(1).equals(Operation.EQUALS));
		assertTrue(firstRestr.getThenExpr().getOperations().get(0).equals(Operation.NOTSTARTSWITH));
		assertTrue(secondRestr.getThenExpr().getOperations().get(0).equals(Operation.NOTEQUALS));
		assertTrue(thirdRestr.getThenExpr().getOperations().get(0).equals(Operation.STARTSWITH));
		assertTrue(firstRestr.getIfExpr().getValues().get(0).get(0).equals("immediate"));
		assertTrue(secondRestr.getIfExpr().getValues().get(0).get(0).equals("th"));
		assertTrue(thirdRestr.getIfExpr().getValues().get(0).get(0).equals("eek"));
		assertTrue(thirdRestr.getIfExpr().getValues().get(1).get(0).equals("domestic"));
		assertTrue(firstRestr.getThenExpr().getValues().get(0).get(0).equals("gr"));
		assertTrue(firstRestr.getThenExpr().getValues().get(0).get(1).equals("sea"));
		assertTrue(secondRestr.getThenExpr().getValues().get(0).get(0).equals("air"));
		assertTrue(thirdRestr.getThenExpr().getValues().get(0).get(0).equals("air"));
		assertTrue(thirdRestr.getThenExpr().getValues().get(0).get(1).equals("gr"));
		assertTrue(firstRestr.getStatus() == Status.VALID);
		assertTrue(secondRestr.getStatus() == Status.VALID);
		assertTrue(thirdRestr.getStatus() == Status.VALID);
		
		CartesianProductExclusionRestriction exclRestr = (CartesianProductExclusionRestriction) restrictions.get(3);
		assertTrue(exclRestr.getName().equals("excl"));
		assertTrue(exclRestr.isExclusion());
		assertFalse(exclRestr.isAutoExclusion()); // true for auto exclusion.
		assertTrue(exclRestr.getExpression().equals("ItemIsExportControlled == true && OrderShippingDestination.equals(\"domestic\")"));
		// Only checks that the two expected names are present; other names in the collection would
		// not fail the test.
		Collection<String> attrs = exclRestr.getBinaryExpression().getParticipatingAttributes(false);
		assertTrue(attrs.contains("ItemIsExportControlled"));
		assertTrue(attrs.contains("OrderShippingDestination"));
		assertTrue(exclRestr.getStatus() == Status.VALID);
	}
	
	/**
	 * Records the task counts and restriction counts, then replaces the restrictions first with a
	 * copy read back from XML and then with a copy read back from text. The XML copy must keep
	 * every restriction, inactive ones included, while the text copy keeps only the active ones.
	 * In both cases the legal and illegal task counts must stay as before.
	 */
	private void testExportImportRestrictions(String modelName) throws IOException,
								InvalidFileException, ErrorMessageException, LimitedVersionException{
		File modelDir = new File(TEST_DIR, modelName);
		new File(modelDir, modelName + ".model");
		
		assertTrue(OUTPUT_DIR.exists() || OUTPUT_DIR.mkdir());

		CartesianProductModelProject proj = new CartesianProductModelProject(modelDir, false, Registry.getLicenseHandler(), TestingReportMode.TEST);
		CartesianProductModel model = proj.getModel();
		CartesianProductRestrictions restrictions = model.getRestrictions();
		// The tasks are fetched again after each reload, and their counts must equal the ones
		// taken here, before saving.
		BddTasks tasks = model.getTasks();
		int legalSize = tasks.getLegalTasks().size();
		int illegalSize = tasks.getIllegalTasks().size();
		int restrictionsSize = restrictions.size();
		// Taken now because the text round trip below is expected to shrink the set to this many.
		int activeSize = restrictions.numActiveRestrictions();
		
		// save to XML file:
		File xmlFile = new File(OUTPUT_DIR, modelName + ".xml");
		saveRestrictionsToXml(restrictions, xmlFile);
		
		// The same container is cleared and refilled in place, so the model receives the same
		// instance again through setRestrictions.
		restrictions.clear();
		// verify restrictions from XML file:
		Restrictions restrictionsFromXMLFile = model.newRestrictions();
		restrictionsFromXMLFile.addFromXML(xmlFile);
		restrictions.addAll(restrictionsFromXMLFile);
		model.setRestrictions(restrictions);
		tasks = model.getTasks();
		
		int legalSizeFromFile = tasks.getLegalTasks().size();
		int illegalSizeFromFile = tasks.getIllegalTasks().size();
		
		// The XML format must keep every restriction, so the size equals the original total,
		// inactive ones included.
		assertEquals(restrictionsSize, restrictions.size());
		assertEquals(legalSize, legalSizeFromFile);
		assertEquals(illegalSize, illegalSizeFromFile);
		
		// now save to text file:
		File txtFile = new File(OUTPUT_DIR, modelName + ".txt");
		// Writes the set just reloaded from XML, so this step also checks that the XML copy can be
		// written out again as text.
		saveRestrictionsToText(restrictions, txtFile);
		
		restrictions.clear();
		// verify restrictions from text file:
		Restrictions restrictionsFromTextFile = model.newRestrictions();
		restrictionsFromTextFile.addFromText(txtFile);
		restrictions.addAll(restrictionsFromTextFile);
		model.setRestrictions(restrictions);
		tasks = model.getTasks();
		legalSizeFromFile = tasks.getLegalTasks().size();
		illegalSizeFromFile = tasks.getIllegalTasks().size();
		// now the restrictions size should be the size of active restrictions (inactive restrictions are not saved)
		assertEquals(activeSize, restrictions.size());
		assertEquals(legalSize, legalSizeFromFile);
		assertEquals(illegalSize, illegalSizeFromFile);
	}
	
	/**
	 * Closes the writer in finally, which flushes the buffered XML to the file and releases it
	 * even when toXML throws.
	 */
	private void saveRestrictionsToXml(Restrictions restrictions, File file) throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(file));
		try {
			restrictions.toXML(bw);
		} finally {
			bw.close();
		}
	}
	
	/**
	 * Same pattern as saveRestrictionsToXml, using the text format.
	 */
	private void saveRestrictionsToText(Restrictions restrictions, File file) throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(file));
		try {
			restrictions.toText(bw);
		} finally {
			bw.close();
		}
	}

	/**
	 * Runs after each test, whether or not it passed; the reports directories inside the model
	 * directories are removed by testModel itself.
	 */
	@After
	public void tearDown(){ 
		FileUtil.delete(OUTPUT_DIR);
	}
}

/*
 * Tests CTD test selection, which picks a subset of existing tests. Each case loads existing test
 * files as traces into a ReportGenerator and asks for a selection solution for "every2". It then
 * checks three things: that neither the good-path nor the bad-path size exceeds its expected count
 * by more than 20%, that the selected tasks, when requested, all come from the loaded traces, and
 * that the selected tasks leave the same holes as the full trace set. The san6 case adds a
 * constraint and deselects an attribute before selection.
 */
package com.ibm.focus;

import com.ibm.contest.shared.JavaCompilerException;
import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.reports.SubsetHoles;
import com.ibm.focus.reports.ctdInputs.CtdSolution;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CTDTestSelectionTest extends AbstractTest {

	private static final File TEST_DIR = new File(TESTS_DATA_DIR + "CTDTestSelection");
	
	private static final String TEST_MODEL = "AllData";
	private static final File ALLDATA_TEST_DIR = new File(TEST_DIR, TEST_MODEL);
	private static final File ALLDATA_REPORTS_INPUTS_TEST_DIR = new File(ALLDATA_TEST_DIR, "reportsInputs");
	
	private static final String TEST_MODEL_WITH_CONSTRAINTS = "san6";
	private static final File SAN6_TEST_DIR  = new File(TEST_DIR, TEST_MODEL_WITH_CONSTRAINTS);
	private static final File SAN6_REPORTS_INPUTS_TEST_DIR = new File(SAN6_TEST_DIR, "reportsInputs");
	
	private static final String TEST_MODEL_WITH_BAD_PATH = "toy";
	private static final File TOY_TEST_DIR      	  = new File(TEST_DIR, TEST_MODEL_WITH_BAD_PATH);
	private static final File TOY_REPORTS_INPUTS_TEST_DIR = new File(TOY_TEST_DIR, "reportsInputs");

	private static final String TEST_MODEL_FOR_MISSING_ATTR = "forMissingAttr";
	private static final File MISSING_ATR_TEST_DIR   		  = new File(TEST_DIR, TEST_MODEL_FOR_MISSING_ATTR);
	private static final File MISSING_ATR_REPORTS_INPUTS_TEST_DIR = new File(MISSING_ATR_TEST_DIR, "reportsInputs");

	private static final String EVERY2_COVREQS_NAME = "every2";
	
	@Before
	public void setUp() throws LimitationException, LimitedVersionExceptions.LicenseExpiredException, LimitedVersionExceptions.InternalLicenseException, LimitedVersionExceptions.ClientNetworkLicenseException {
		initLicenseAndNoUsage();
	}

	@Test
	public void testCTDTestSelection_badPath() throws InvalidFileException, IOException, JavaCompilerException, LimitationException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException{
		File modelFile = new File (TOY_TEST_DIR, TEST_MODEL_WITH_BAD_PATH + ".model");
			
		ReportGenerator rp = new ReportGenerator(modelFile);
		File existingTestsFile = new File( TOY_REPORTS_INPUTS_TEST_DIR, "toy_existing.csv");
		// Expects about 11 good-path and 1 bad-path selected tests, with the membership check
		// turned on.
		int expectedSize = 11;
		int expectedBadSize = 1;
		selectTests(rp,new File[] {existingTestsFile},EVERY2_COVREQS_NAME, expectedSize,expectedBadSize,true);
	}

	@Test
	public void testCTDTestSelection_missingAttr() throws LimitedVersionExceptions.LicenseExpiredException, LimitedVersionExceptions.InternalLicenseException, InvalidFileException, IOException, JavaCompilerException, LimitedVersionExceptions.LimitedVersionException, LimitationException, ErrorMessageException{
		File modelFile = new File(MISSING_ATR_TEST_DIR, TEST_MODEL_FOR_MISSING_ATTR + ".model");
		ReportGenerator rp = new ReportGenerator(modelFile);
		
		File existingTestsFile = new File(MISSING_ATR_REPORTS_INPUTS_TEST_DIR, "missingAttr.csv");
		int expectedSize = 5;
		int expectedBadSize = 1;
		// Passes false for checkFullTasks, so the check that selected tasks appear in the traces
		// is skipped for this model.
		selectTests(rp,new File[] {existingTestsFile},EVERY2_COVREQS_NAME, expectedSize,expectedBadSize,false);
	}

	
	@Test
	public void testCTDTestSelection() throws InvalidFileException, IOException, JavaCompilerException, LimitationException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException{

		File modelFile = new File (ALLDATA_TEST_DIR, TEST_MODEL + ".model");
			
		ReportGenerator rp = new ReportGenerator(modelFile);
		File existingTestsFile = new File( ALLDATA_REPORTS_INPUTS_TEST_DIR, "existingTests.csv");
		int expectedSize = 86;
		// An expected bad-path size of 0 gives a limit of 0*1.2 = 0, so any non-null bad-path list
		// must be empty.
		selectTests(rp,new File[] {existingTestsFile},EVERY2_COVREQS_NAME, expectedSize,0,true);
		
		modelFile = new File (SAN6_TEST_DIR, TEST_MODEL_WITH_CONSTRAINTS + ".model");
		
		rp = new ReportGenerator(modelFile);
		// The constraint is added with an empty description and a null third argument, and then
		// Inject is deselected before any traces are loaded.
		rp.addConstraint ("Storage_1.equals(\"DS8K\") && Inject.equals(\"Platform\")", "", null);
		rp.deselectAttribute("Inject");
		existingTestsFile = new File(SAN6_REPORTS_INPUTS_TEST_DIR, "CTDresult.csv");
		File existingTracesFile = new File(SAN6_REPORTS_INPUTS_TEST_DIR, "CTDresult.trace");
		expectedSize = 282;
		// Both the CSV and the trace file are loaded as traces for this case.
		selectTests(rp,new File[] {existingTestsFile, existingTracesFile},EVERY2_COVREQS_NAME, expectedSize,0,true) ;
		
	}
	
	/**
	 * Every file in testsFile is loaded as a trace.
	 */
	private void selectTests(ReportGenerator rp, File[] testsFile, String goodPathCovReqsName, int expectedSizeGoodPath, int expectedSizeBadPath, boolean checkFullTasks) throws ErrorMessageException, IOException, LimitedVersionExceptions.DisabledFeatureException {
		// Traces accumulate on rp and are never removed here, so each case uses a new generator.
		for (File testFile : testsFile) {
			rp.addTrace(testFile);
		}
		// The solution is computed from whatever traces are loaded on rp at this point.
		CtdSolution solution = rp.getCTDTestSelectionSolution(goodPathCovReqsName);
		validateSolution(rp, solution, goodPathCovReqsName, expectedSizeGoodPath, expectedSizeBadPath, checkFullTasks);
	}

	private void validateSolution(ReportGenerator rp, CtdSolution solution,
			String goodPathCovReqsName, int expectedSize, int expectedSizeBad, boolean checkFullTasks) throws ErrorMessageException, IOException {
		
		// Only an upper bound is checked: with an expected size of 86 the limit is 103.2, so 103
		// tasks pass and 104 fail, while a smaller selection always passes.
		Assert.assertFalse(solution.goodPathSolution.size() > expectedSize*(1.2));
		// A null bad-path solution passes this check.
		Assert.assertFalse(solution.badPathSolution != null && solution.badPathSolution.size() > expectedSizeBad*(1.2));
		
		if (checkFullTasks) {
			//make sure all tasks are from the original set of tests
			Set<Task> originalTests = rp.getTasksFromTraces();
			// A null bad-path solution counts as contained.
			Assert.assertTrue (originalTests.containsAll(solution.goodPathSolution) && (solution.badPathSolution == null || originalTests.containsAll(solution.badPathSolution)));
		}
		
		// This baseline call passes null as the task set, where the comparison call passes the
		// selected tasks.
		SubsetHoles.SubsetHolesSolution existingHoles = rp.getSubsetHoles(null, goodPathCovReqsName, 0.0f);
		// The good-path and bad-path selections are merged so that holes are measured for
		// everything that was selected.
		Set<Task> selectedTasks = new HashSet<Task>(solution.goodPathSolution);
		if (solution.badPathSolution != null) {
			selectedTasks.addAll(solution.badPathSolution);
		}
		SubsetHoles.SubsetHolesSolution selectedHoles = rp.getSubsetHoles(selectedTasks, goodPathCovReqsName, 0.0f);
		// The selection must leave exactly the same holes as the baseline.
		Assert.assertTrue (selectedHoles.sameHoles(existingHoles));
	}
	
}

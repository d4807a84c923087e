/*
 * Loads the toy model project, which has a bad path, and runs TestPlanAlternatives on a file of
 * existing tests with both paths created. It checks that the coverage this reports for good and
 * bad paths matches coverage that SubsetHoles computes on its own for the same existing tests, and
 * then checks fixed coverage figures and test counts taken from the test data. It then passes
 * three result sets back through a CombinatorialAlgorithmsInputProcessor and SubsetHoles: the
 * enhance-select result and the selection plus enhancement results must each reach full coverage
 * on both paths, and the selection result alone must match the coverage of the existing tests.
 * Expected numbers are tied to the data files, so changing the data means updating them.
 */
package com.ibm.focus;

import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.NegativeCoverageRequirements;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.reports.SubsetHoles;
import com.ibm.focus.reports.TestPlanAlternatives;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IllegalTaskInfo;
import com.ibm.focus.traces.LogDifferentAttributesReporter;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.OperationInterruptedException;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * DATA DRIVEN: If existing tests change, the tests data must be changed as well.
 * No att selection, no att combination selection, no preselect.
 */
public class TestPlanAlternativesTest extends AbstractTest {


	private static final File TEST_PLAN_ALTER_DIR = new File(TESTS_DATA_DIR + "testPlanAlternatives");
	/** Bad path model in this dir to check that the bad path props are true. */
	private static final String TEST_MODEL_WITH_BAD_PATH = "toy";
	private static final File TEST_DIR = new File(TEST_PLAN_ALTER_DIR, TEST_MODEL_WITH_BAD_PATH);
	
	private static final String EVERY2_COVREQS_NAME = "every2";
	
	@Before
	public void setUp() throws LimitationException, LimitedVersionExceptions.LicenseExpiredException, LimitedVersionExceptions.InternalLicenseException, LimitedVersionExceptions.ClientNetworkLicenseException {
		initLicenseAndNoUsage();
	}
	
	@Test
	public void test() throws IOException, InvalidFileException, ErrorMessageException, IllegalTaskInfo.IllegalTasksEncounteredException, OperationInterruptedException, LimitedVersionExceptions.LimitedVersionException, DifferentAttributesEncounteredException {
		
		// Builds the project from the toy directory; its model supplies both the named good-path
		// requirements and the negative bad-path requirements used below.
		CartesianProductModelProject proj = new CartesianProductModelProject(TEST_DIR, false, Registry.getLicenseHandler(), TestingReportMode.TEST);
		CartesianProductModel model = proj.getModel();
		
		// The alternative named every2 must exist in the toy model.
		CoverageRequirements goodPathCoverageGoals = model.getCoverageRequirementsAlternativeByName(EVERY2_COVREQS_NAME);
		NegativeCoverageRequirements badPathCoverageGoals = model.getNegativeCoverageRequirements();
		
		Collection<File> existingTestsFiles = new ArrayList<File>(1);
		existingTestsFiles = new ArrayList<File>(1);
		// A single CSV of existing tests, read both by TestPlanAlternatives and by the input
		// processor, so both measure the same given tests.
		existingTestsFiles.add(new File(new File(TEST_DIR, "reportsInputs"), "toy_existing.csv"));
		
		// The arguments are positional, so the six leading booleans must stay in the constructor's
		// order; CREATE_BOTH_PATHS makes both good-path and bad-path figures available through the
		// true and false arguments of the getters below.
		TestPlanAlternatives alternatives = new TestPlanAlternatives(model, // model
						true, // no att selection 
						true, // no att combination selection  
						true, //  no enhance select
						true, // no enhance
						true, //  no select 
						true, // no original tests 
						/* preselect name */ null, 
						goodPathCoverageGoals, badPathCoverageGoals, 
						CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, existingTestsFiles,
						/* preselect file */ null, 
						/* ignore preselect atts */ false,
						/* max enhanced tests */ 0, 
						/* min unhit */ 0, 
						/* max given tests */ null /* maxOriginalTestPlan */, 
						/* previously used scripts */ null, new LogDifferentAttributesReporter(), null /* listener*/
						);
		// This overload takes the existing tests files as given tasks, so the SubsetHoles built
		// from it measures the coverage of the existing tests alone.
		CombinatorialAlgorithmsInputProcessor inputProcessor = new CombinatorialAlgorithmsInputProcessor(model,
				null, //otherTasks
				goodPathCoverageGoals, 
				badPathCoverageGoals, 
				existingTestsFiles, // given tasks 
				false, false, //neglect, ignore
				CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, 
				null, // goal 
				null, // max 
				new LogDifferentAttributesReporter());
		// The solution field is read right after construction, so building SubsetHoles is what
		// produces the coverage figures.
		SubsetHoles subsetHoles = new SubsetHoles(new SubsetHoles.SubsetHolesInput(model, inputProcessor , 
						goodPathCoverageGoals, badPathCoverageGoals, CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, null /* max */, 0 /* min unhit */), null /* listener*/);

		// The small tolerance is for comparing two computed coverages; the literal expectations
		// below use 0.1 because the stored figures have one decimal place.
		final double epsilon = 0.0001;
		Assert.assertEquals(subsetHoles.solution.goodPathSolution.getTotalCoverage(), alternatives.getCoverage(true), epsilon);
		Assert.assertEquals(subsetHoles.solution.badPathSolution.getTotalCoverage(), alternatives.getCoverage(false), epsilon);
		// With tolerance 0.1, any good-path coverage from 85.0 to 85.2 passes.
		Assert.assertEquals(85.1, alternatives.getCoverage(true), 0.1);
		Assert.assertEquals(50.0, alternatives.getCoverage(false), 0.1);
		// The existing tests file yields 17 good-path and 4 bad-path tests, of which 4 and 1 are
		// counted as duplicates.
		Assert.assertEquals(17, alternatives.getExistingTestsCount(true));
		Assert.assertEquals(4, alternatives.getExistingTestsCount(false));
		Assert.assertEquals(4, alternatives.getNumDuplicateTests(true));
		Assert.assertEquals(1, alternatives.getNumDuplicateTests(false));
		
		// Good-path and bad-path tasks are merged into one list, which the input processor
		// receives as the solution to analyse.
		List<Task> solution = new ArrayList<Task>();
		solution.addAll(alternatives.getEnhanceSelectResult().solution.goodPathSolution);
		solution.addAll(alternatives.getEnhanceSelectResult().solution.badPathSolution);
		// This overload takes a solution list instead of tests files and has no attribute reporter
		// argument.
		inputProcessor = new CombinatorialAlgorithmsInputProcessor(model, solution , //solution
				null, //otherTasks
				goodPathCoverageGoals, 
				badPathCoverageGoals, 
				CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, 
				null, // goal 
				null); // max
		subsetHoles = new SubsetHoles(new SubsetHoles.SubsetHolesInput(model, inputProcessor , 
						goodPathCoverageGoals, badPathCoverageGoals, CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, null /* max */, 0 /* min unhit */), null /* listener*/);
		// Full coverage is required on both paths, unlike the 85.1 and 50.0 of the existing tests
		// alone.
		Assert.assertEquals(100.0, subsetHoles.solution.goodPathSolution.getTotalCoverage(), epsilon);
		Assert.assertEquals(100.0, subsetHoles.solution.badPathSolution.getTotalCoverage(), epsilon);
		
		// Selection and enhancement results together must also reach full coverage on both paths.
		solution = new ArrayList<Task>();
		solution.addAll(alternatives.getSelectionResult().solution.goodPathSolution);
		solution.addAll(alternatives.getSelectionResult().solution.badPathSolution);
		solution.addAll(alternatives.getEnhancementResult().solution.goodPathSolution);
		solution.addAll(alternatives.getEnhancementResult().solution.badPathSolution);
		inputProcessor = new CombinatorialAlgorithmsInputProcessor(model, solution , //solution
				null, //otherTasks
				goodPathCoverageGoals, 
				badPathCoverageGoals, 
				CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, 
				null, // goal 
				null); // max
		subsetHoles = new SubsetHoles(new SubsetHoles.SubsetHolesInput(model, inputProcessor , 
						goodPathCoverageGoals, badPathCoverageGoals, CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, null /* max */, 0 /* min unhit */), null /* listener*/);
		Assert.assertEquals(100.0, subsetHoles.solution.goodPathSolution.getTotalCoverage(), epsilon);
		Assert.assertEquals(100.0, subsetHoles.solution.badPathSolution.getTotalCoverage(), epsilon);
		
		// Selection alone must keep exactly the coverage of the existing tests, so these
		// assertions restate the 85.1 and 50.0 figures checked above.
		solution = new ArrayList<Task>();
		solution.addAll(alternatives.getSelectionResult().solution.goodPathSolution);
		solution.addAll(alternatives.getSelectionResult().solution.badPathSolution);
		inputProcessor = new CombinatorialAlgorithmsInputProcessor(model, solution , //solution
				null, //otherTasks
				goodPathCoverageGoals, 
				badPathCoverageGoals, 
				CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, 
				null, // goal 
				null); // max
		subsetHoles = new SubsetHoles(new SubsetHoles.SubsetHolesInput(model, inputProcessor ,
						goodPathCoverageGoals, 
						badPathCoverageGoals, 
						CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, 
						null /* max */, 
						0 /* min unhit */), null /* listener*/);
		Assert.assertEquals(alternatives.getCoverage(true), subsetHoles.solution.goodPathSolution.getTotalCoverage(), epsilon);
		Assert.assertEquals(alternatives.getCoverage(false), subsetHoles.solution.badPathSolution.getTotalCoverage(), epsilon);
	}
}

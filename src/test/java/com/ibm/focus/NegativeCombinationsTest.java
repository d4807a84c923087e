/*
 * Checks that bad-path test generation on the nc model builds the expected number of bad-path
 * tasks, that each task holds exactly one negative combination, and that those tasks reach the
 * required negative coverage. Both test methods follow one recipe: load the model, take its every2
 * coverage requirements and its negative coverage requirements object, clear and refill that
 * object with requirements of chosen sizes, then call a helper. testBadPath generates a design
 * from scratch and demands full coverage. testBadPathTestSelection selects from the tests in
 * everyOne.csv and demands a minimum percentage. Each step edits the same requirements object, so
 * additions accumulate until clear() is called.
 */
package com.ibm.focus;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductIfThenRestriction;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CartesianProductRestrictions;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.ExpressionContainer;
import com.ibm.focus.model.cp.NegativeCoverageRequirement;
import com.ibm.focus.model.cp.NegativeCoverageRequirements;
import com.ibm.focus.reports.CTDCombinedTestSelectionGeneration;
import com.ibm.focus.reports.CTDTestSelection;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor.BadPathHandling;
import com.ibm.focus.reports.CombinatorialTestDesign;
import com.ibm.focus.reports.SubsetHoles;
import com.ibm.focus.reports.SubsetHoles.SubsetHolesInput;
import com.ibm.focus.reports.ctdInputs.CtdFromScratchInput;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IllegalTaskInfo.IllegalTasksEncounteredException;
import com.ibm.focus.traces.LogDifferentAttributesReporter;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions.DisabledFeatureException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedVersionException;
import com.ibm.focus.utils.OperationInterruptedException;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class NegativeCombinationsTest extends AbstractTest
{
	/**
	 * Built by plain string concatenation, so the directory name is appended directly to
	 * TESTS_DATA_DIR.
	 */
	private static final String TEST_DIR = TESTS_DATA_DIR + "negativeCombinations";
	private static final String NC_MODEL_NAME = "nc.model";
	/**
	 * Holds nc.model. testCTDWithNC loads the model file directly, while testTestSelectionNC loads
	 * this whole directory as a project.
	 */
	private final File ncDir = new File(TEST_DIR, "nc");
	private final File ncModelFile = new File(ncDir,NC_MODEL_NAME);
	private final File simpleDir = new File(TEST_DIR, "simple");
	private final File simple_naDir = new File(TEST_DIR, "simple_na");
	/**
	 * Existing tests that testTestSelectionNC selects bad-path tasks from.
	 */
	private final File everyOneTests = new File(TEST_DIR,"everyOne.csv");

	/**
	 * Name of the coverage requirements alternative that both tests use as the good-path
	 * requirements.
	 */
	private static final String EVERY2_COVREQS_NAME = "every2";


	@Test
	public void testCTDWithNC() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException, IllegalTasksEncounteredException, DifferentAttributesEncounteredException, OperationInterruptedException
	{
		CartesianProductModel model = new CartesianProductModel(null, ncModelFile, false, Registry.getLicenseHandler(), TestingReportMode.TEST);
		List<String> allAttributes = model.getAttributes().getNames();
		// One attribute-name list per negative combination in the model, so every requirement
		// built from it considers all of them.
		List<List<String>> allNCSets = model.getNegativeCombinations().getAttributeNamesSets();
		CoverageRequirements coverageRequirements = model.getCoverageRequirementsAlternativeByName(EVERY2_COVREQS_NAME);
		NegativeCoverageRequirements negativeCoverageRequirements = model.getNegativeCoverageRequirements();
		// Cleared so that only the requirements added below count, whatever the model file
		// defined.
		negativeCoverageRequirements.clear();
		//test bad path using a single size one nc.
		negativeCoverageRequirements.add(new NegativeCoverageRequirement(1, allNCSets, allAttributes, model));
		// Expected 7 with a tolerance of 0.7, so only exactly 7 tasks pass.
		testBadPath(model, coverageRequirements, negativeCoverageRequirements, 7);

		// Added next to the size-1 requirement rather than replacing it, so sizes 1 and 2 together
		// are expected to give 15.
		negativeCoverageRequirements.add(new NegativeCoverageRequirement(2, allNCSets, allAttributes, model));
		testBadPath(model, coverageRequirements, negativeCoverageRequirements, 15);

		negativeCoverageRequirements.add(new NegativeCoverageRequirement(3, allNCSets, allAttributes, model));
		// Sizes 1, 2 and 3 together, with a tolerance of 2.4, so any count from 22 to 26 passes.
		testBadPath(model, coverageRequirements, negativeCoverageRequirements, 24);

		//remove the size one and size two negative coverage
		negativeCoverageRequirements.clear();
		negativeCoverageRequirements.add(new NegativeCoverageRequirement(3, allNCSets, allAttributes, model));
		// Size 3 alone expects the same 24 as the combined case above.
		testBadPath(model, coverageRequirements, negativeCoverageRequirements, 24);

		
		
		
		//size one coverage on all attributes plus size three coverage limited to a3 and a4
		CartesianProductAttribute a3 = model.getAttributes().get(2);
		CartesianProductAttribute a4 = model.getAttributes().get(3);
		// Only the names of the third and fourth attributes are kept, to limit the size-3
		// requirement below to those two.
		List<String> attrs = new ArrayList<String>(2);
		attrs.add(a3.getName());attrs.add(a4.getName());
		
		negativeCoverageRequirements.clear();
		negativeCoverageRequirements.add(new NegativeCoverageRequirement(1, allNCSets, allAttributes, model));
		// Passes attrs instead of allAttributes, so the size-3 requirement spans only a3 and a4
		// while size 1 still spans everything.
		negativeCoverageRequirements.add(new NegativeCoverageRequirement(3, allNCSets, attrs, model));
		testBadPath(model, coverageRequirements, negativeCoverageRequirements, 13);
		
		//size two coverage of the (a3, a4) negative combination only
		negativeCoverageRequirements.clear();
		List<String> nc = new ArrayList<String>(2);
		nc.add("a3");
		nc.add("a4");
		// A single negative combination named by literal attribute names, which must match the
		// model's names exactly.
		List<List<String>> ncs = new ArrayList<List<String>>(1);
		ncs.add(nc);
		negativeCoverageRequirements.add(new NegativeCoverageRequirement(2, ncs, allAttributes, model));
		testBadPath(model, coverageRequirements, negativeCoverageRequirements, 6);
		
		//same coverage with a restriction added to the model
		CartesianProductRestrictions restrictions = (CartesianProductRestrictions)model.newRestrictions();
		restrictions.addIfThenRestriction("restr");
		CartesianProductIfThenRestriction restr = (CartesianProductIfThenRestriction)restrictions.get(0);
		//(a1) => (a2)
		restr.setIff(false);
		List<String> ifValues = new ArrayList<String>();
		ifValues.add("true");
		// Values are given as strings, so the boolean value is matched by its text "true".
		restr.getIfExpr().addExpression("a1", ExpressionContainer.Operation.EQUALS, ifValues);
		List<String> thenValues = new ArrayList<String>();
		thenValues.add("true");
		restr.getThenExpr().addExpression("a2", ExpressionContainer.Operation.EQUALS, thenValues);
		// Hands the edited if and then expressions back to the restriction after they were filled
		// in.
		restr.setExpression(restr.getIfExpr(), restr.getThenExpr(), null);
		// Changes the model itself, so the next call sees the restriction and expects 3 tasks
		// instead of 6. This is the last step because nothing restores the model afterward.
		model.setRestrictions(restrictions);
		testBadPath(model, coverageRequirements, negativeCoverageRequirements, 3);
	}
	
	/**
	 * Generates a combinatorial design with both good and bad paths, then checks the bad path
	 * three ways: its size, one negative combination per task, and full coverage of negCovReq.
	 */
	private void testBadPath(CartesianProductModel model, CoverageRequirements goodCoveReq, CoverageRequirements negCovReq, int expectedBadPathSize) throws ErrorMessageException, IOException, IllegalTasksEncounteredException, DifferentAttributesEncounteredException, DisabledFeatureException, OperationInterruptedException
	{
		// No test files are passed, so the design is built from scratch. CREATE_BOTH_PATHS asks
		// for the bad path alongside the good one.
		CombinatorialAlgorithmsInputProcessor inputProcessor = new CombinatorialAlgorithmsInputProcessor(model, null,
																										goodCoveReq, negCovReq, null, false, false,
																										BadPathHandling.CREATE_BOTH_PATHS, null, null, null);
		CtdFromScratchInput ctdInput = new CtdFromScratchInput(model, null, inputProcessor, null, false, -1);
		CombinatorialTestDesign result = new CombinatorialTestDesign(ctdInput, null);
		List<Task> badPathTasks = result.solution.badPathSolution;
		// Both values are compared as doubles with a tolerance of 10% of the expected size. For
		// example, 15 allows 13.5 to 16.5, so 14 to 16 tasks pass.
		Assert.assertEquals(expectedBadPathSize, badPathTasks.size(), expectedBadPathSize*0.1);
		//for every task in bad path, verify that is has only 1 nc
		for(Task task: badPathTasks)
		{
			// The negative combinations whose values this task contains. Exactly one is required,
			// so no bad-path task mixes two of them.
			List<String> ncsInTask = model.getNegativeCombinations().getValueCombinations(task);
			Assert.assertEquals(1, ncsInTask.size());
		}
		
		//verify that the bad path holes are full holes by running subset holes on the current result and verfying that SubsetHoles doesn't find any more holes.
		CombinatorialAlgorithmsInputProcessor subsetHolesInputProcesor = new CombinatorialAlgorithmsInputProcessor(model, badPathTasks, null,
																												goodCoveReq, negCovReq, BadPathHandling.CREATE_BOTH_PATHS, null, null);
		// The input processor above takes the bad-path tasks as its existing tests, so SubsetHoles
		// measures how much of negCovReq those tasks alone cover.
		SubsetHolesInput subsetHolesInput = new SubsetHolesInput(model, subsetHolesInputProcesor, goodCoveReq,negCovReq, BadPathHandling.CREATE_BOTH_PATHS, null, 0);
		SubsetHoles subsetHoles = new SubsetHoles(subsetHolesInput, null);
		double actualCoverage = subsetHoles.solution.badPathSolution.getTotalCoverage();
		// Anything below 100 percent fails, so a single uncovered negative requirement breaks the
		// test.
		if(actualCoverage < 100)
		{
			Assert.fail("Expected full (100%%) bad path coverage but got " + actualCoverage + "%%");
		}	
	}
	
	@Test
	public void testTestSelectionNC() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException, IllegalTasksEncounteredException, DifferentAttributesEncounteredException, OperationInterruptedException
	{
		// Loads the model through its project directory rather than the model file.
		CartesianProductModelProject proj = new CartesianProductModelProject(ncDir, false, Registry.getLicenseHandler(), TestingReportMode.TEST);
		CartesianProductModel model = proj.getModel();
		List<String> allAttributes = model.getAttributes().getNames();
		List<List<String>> allNCSets = model.getNegativeCombinations().getAttributeNamesSets();
		CoverageRequirements coverageRequirements = model.getCoverageRequirementsAlternativeByName(EVERY2_COVREQS_NAME);
		NegativeCoverageRequirements negativeCoverageRequirements = model.getNegativeCoverageRequirements();
		negativeCoverageRequirements.clear();

		//test test selection using a single size one nc.
		negativeCoverageRequirements.add(new NegativeCoverageRequirement(1, allNCSets, allAttributes, model));
		List<File> testFiles = new ArrayList<File>(1);
		testFiles.add(everyOneTests);
		// Selecting from everyOne.csv with the size-1 requirement is expected to give 7 tasks and
		// full coverage.
		testBadPathTestSelection(model, coverageRequirements, negativeCoverageRequirements, 7, testFiles, null, 100);

		//now, add more covering ncs.
		negativeCoverageRequirements.add(new NegativeCoverageRequirement(2, allNCSets, allAttributes, model));
		// Adding size 2 raises the expected count to 11 but lowers the minimum coverage to 60
		// percent, because the existing tests cannot cover every size-2 requirement.
		testBadPathTestSelection(model, coverageRequirements, negativeCoverageRequirements, 11, testFiles, null, 60);

		negativeCoverageRequirements.add(new NegativeCoverageRequirement(3, allNCSets, allAttributes, model));
		// With sizes 1 to 3, the test expects 13 tasks and at least 38 percent coverage.
		testBadPathTestSelection(model, coverageRequirements, negativeCoverageRequirements, 13, testFiles, null, 38);

		//test with only size 2, then only size 3 coverage
		negativeCoverageRequirements.clear();
		negativeCoverageRequirements.add(new NegativeCoverageRequirement(2, allNCSets, allAttributes, model));
		// Size 2 alone keeps the 11 tasks but expects only 50 percent coverage, below the combined
		// case.
		testBadPathTestSelection(model, coverageRequirements, negativeCoverageRequirements, 11, testFiles, null, 50);

		negativeCoverageRequirements.clear();
		negativeCoverageRequirements.add(new NegativeCoverageRequirement(3, allNCSets, allAttributes, model));
		// Size 3 alone expects 13 tasks and at least 20 percent coverage.
		testBadPathTestSelection(model, coverageRequirements, negativeCoverageRequirements, 13, testFiles, null, 20);		
	}
	
	/**
	 * Like testBadPath, but draws bad-path tasks from testFiles and requires only expectedCoverage
	 * percent. A null freeAttributes uses plain test selection; otherwise it uses combined
	 * selection and generation with those attributes free.
	 */
	private void testBadPathTestSelection(CartesianProductModel model, CoverageRequirements goodCoveReq, CoverageRequirements negCovReq, int expectedBadPathSize, List<File> testFiles, Collection<String> freeAttributes, double expectedCoverage) throws ErrorMessageException, IOException, IllegalTasksEncounteredException, DifferentAttributesEncounteredException, DisabledFeatureException, OperationInterruptedException
	{
		// Unlike testBadPath, this passes the test files and a reporter that logs attribute
		// differences found in them.
		CombinatorialAlgorithmsInputProcessor inputProcessor = new CombinatorialAlgorithmsInputProcessor(model, null,
				goodCoveReq, negCovReq, testFiles, false, false, BadPathHandling.CREATE_BOTH_PATHS, null, null, new LogDifferentAttributesReporter());
		List<Task> badPathTasks;
		if(null == freeAttributes)
		{
			CTDTestSelection result = new CTDTestSelection(model, inputProcessor, null);
			badPathTasks = result.solution.badPathSolution;
		}
		else
		{
			CTDCombinedTestSelectionGeneration result = new CTDCombinedTestSelectionGeneration(model, inputProcessor,
					freeAttributes, null, null);
			badPathTasks = result.solution.badPathSolution;
		}
		// Same 10% tolerance rule as in testBadPath.
		Assert.assertEquals(expectedBadPathSize, badPathTasks.size(), expectedBadPathSize*0.1);
		//for every task in bad path, verify that is has only 1 nc
		for(Task task: badPathTasks)
		{
			List<String> ncsInTask = model.getNegativeCombinations().getValueCombinations(task);
			// Each selected bad-path task must contain exactly one negative combination.
			Assert.assertEquals(ncsInTask.size(),1);
		}

		//run subset holes on the current result and verify that the bad path coverage reaches the expected coverage.
		CombinatorialAlgorithmsInputProcessor subsetHolesInputProcesor = new CombinatorialAlgorithmsInputProcessor(model, badPathTasks, null,
																												goodCoveReq, negCovReq, BadPathHandling.CREATE_BOTH_PATHS, null, null);
		// Measures coverage of negCovReq by the selected bad-path tasks alone.
		SubsetHolesInput subsetHolesInput = new SubsetHolesInput(model, subsetHolesInputProcesor, goodCoveReq,negCovReq, BadPathHandling.CREATE_BOTH_PATHS, null, 0);
		SubsetHoles subsetHoles = new SubsetHoles(subsetHolesInput, null);
		double actualCoverage = subsetHoles.solution.badPathSolution.getTotalCoverage();
		// Passes at or above expectedCoverage. For example, 60 passes with 60.0 and fails with
		// 59.9.
		if(actualCoverage < expectedCoverage)
		{
			Assert.fail("Expected at least " + expectedCoverage + "%% bad path coverage but got " + actualCoverage + "%%");
		}			
	}
}

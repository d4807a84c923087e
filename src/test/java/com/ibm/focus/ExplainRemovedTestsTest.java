/*
 * Checks that removed-test explanations are complete. Each test loads a model and passes an
 * existing test suite to selectTests, which adds it as a trace and runs CTD test selection.
 * selectTests then builds an ExplainRemovedTestsReport for the good-path solution, and for the
 * bad-path solution when one exists. validateExplanation and verifyCovered take every test the
 * selection removed and walk the matching coverage goals. Each attribute tuple the removed test
 * fully sets, and whose positive/negative status matches the path, must appear in at least one
 * task listed in that test's explanation, or the test fails.
 */
package com.ibm.focus;

import com.ibm.contest.shared.JavaCompilerException;
import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.ValueCombinations;
import com.ibm.focus.model.tasks.EnhanceSelectTask;
import com.ibm.focus.reports.CTDTestSelection;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.reports.ExplainRemovedTestsReport;
import com.ibm.focus.reports.ctdInputs.CtdSolution;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class ExplainRemovedTestsTest extends AbstractTest {
	private static final File TEST_DIR = new File(AbstractTest.TESTS_DATA_DIR + "ExplainRemovedTests");
	private static final String TEST_MODEL_WITH_BAD_PATH = "toy";
	private static final String TEST_MODEL_FOR_MISSING_ATTR = "forMissingAttr";
	private static final String TEST_MODEL_FOR_MISSING_ATTR2 = "forMissingAttr2";
	/**
	 * Name of the coverage requirements passed to getCTDTestSelection as the good-path goals.
	 */
	private static final String EVERY2_COVREQS_NAME = "every2";

	
	/**
	 * Selects tests from an existing suite for a model with bad-path coverage
	 * and validates the explanation of the removed tests.
	 */
	@Test
	public void testCTDTestSelection_badPath() throws LimitedVersionExceptions.LicenseExpiredException, LimitedVersionExceptions.InternalLicenseException, InvalidFileException, 
		IOException, JavaCompilerException, LimitedVersionExceptions.LimitedVersionException, LimitationException, ErrorMessageException, 
		DifferentAttributesEncounteredException {
		File modelFile = new File(new File(TEST_DIR, TEST_MODEL_WITH_BAD_PATH),
				TEST_MODEL_WITH_BAD_PATH + ".model");
		// create a report generator to apply CTD algorithms
		ReportGenerator rp = new ReportGenerator(modelFile);
		// Only the first element of this array is used by selectTests.
		selectTests(rp, new File[] { new File(new File(modelFile.getParentFile(), "reportsInputs"), TEST_MODEL_WITH_BAD_PATH + "_existing.csv") }, EVERY2_COVREQS_NAME);
	}
	/**
	 * The existing suite doesn't have all attributes.
	 */
	@Test
	public void testCTDTestSelection_missingAttr() throws LimitedVersionExceptions.LicenseExpiredException, LimitedVersionExceptions.InternalLicenseException, InvalidFileException, 
		IOException, JavaCompilerException, LimitedVersionExceptions.LimitedVersionException, LimitationException, ErrorMessageException, 
		DifferentAttributesEncounteredException {
		File modelFile = new File(new File(TEST_DIR, TEST_MODEL_FOR_MISSING_ATTR),
				TEST_MODEL_FOR_MISSING_ATTR + ".model");
		// create a report generator to apply CTD algorithms
		ReportGenerator rp = new ReportGenerator(modelFile);
		selectTests(rp, new File[] { new File(new File(modelFile.getParentFile(), "reportsInputs"), "missingAttr.csv") }, EVERY2_COVREQS_NAME);
	}
	/**
	 * The existing suite doesn't have all attributes (and not in the right order).
	 */
	@Test
	public void testCTDTestSelection_missingAttr2() throws Exception {
		File modelFile = new File(new File(TEST_DIR, TEST_MODEL_FOR_MISSING_ATTR2),
				TEST_MODEL_FOR_MISSING_ATTR2 + ".model");
		// create a report generator to apply CTD algorithms
		ReportGenerator rp = new ReportGenerator(modelFile);
		selectTests(rp, new File[] { new File(new File(modelFile.getParentFile(), "reportsInputs"), "missingAttr2.csv") }, EVERY2_COVREQS_NAME);
	}
	
	/**
	 * Adds testsFile[0] as the existing suite, so the array must hold at least one file; any
	 * further elements are ignored. The same selection's input processor supplies the existing
	 * test files, the tasks and the coverage goals to both reports.
	 */
	private void selectTests(ReportGenerator rp, File[] testsFile, String goodPathCovReqsName) throws IOException, 
	ErrorMessageException, DifferentAttributesEncounteredException, LimitedVersionExceptions.DisabledFeatureException {
		rp.addTrace(testsFile[0]);
		// select tests from the existing suite
		com.ibm.focus.reports.CTDTestSelection selection = rp.getCTDTestSelection(goodPathCovReqsName);
		// The solution holds a good-path part and a possibly null bad-path part; each is explained
		// separately below.
		CtdSolution selected = selection.solution;
		// explain removed tests from selected solution
		List<EnhanceSelectTask> allTasks = selection.inputProcessor.getEnhanceSelectTasks();
		// The final true marks this report as good-path and pairs it with the good-path coverage
		// goals.
		ExplainRemovedTestsReport explainRedundantTests = new ExplainRemovedTestsReport(selection.inputProcessor.getExistingTestsFiles(),
				rp.model, selected.goodPathSolution, allTasks, selection.inputProcessor.getGoodPathCoverageGoals(), true);
		validateExplanation(rp.model, selection.inputProcessor, explainRedundantTests, true);
		// The bad-path explanation is built and checked only when the selection produced a
		// bad-path solution.
		if (selected.badPathSolution != null) {
			explainRedundantTests = new ExplainRemovedTestsReport(selection.inputProcessor.getExistingTestsFiles(),
					rp.model, selected.badPathSolution, allTasks, selection.inputProcessor.getBadPathCoverageGoals(), false);
			validateExplanation(rp.model, selection.inputProcessor, explainRedundantTests, false);
		}
	}
	
	/**
	 * For each removed test, the key set of its explanation map is taken as the tasks that should
	 * together cover what the removed test covered.
	 */
	private void validateExplanation(CartesianProductModel model, CombinatorialAlgorithmsInputProcessor inputProcessor, 
			ExplainRemovedTestsReport explainRedundantTests, boolean goodPath) throws ErrorMessageException {
		for (EnhanceSelectTask test : explainRedundantTests.getRemovedTests()) {
			verifyCovered(model, inputProcessor, test.getTask(), explainRedundantTests.explainRemovedTest(test).keySet(), goodPath);
		}
	}
	
	private void verifyCovered(CartesianProductModel model, CombinatorialAlgorithmsInputProcessor inputProcessor, Task test, Set<EnhanceSelectTask> explainRemovedTest,
			boolean goodPath) {
		// Iterates the attribute tuples of the coverage goals for the path being checked.
		CombinatorialAlgorithmsInputProcessor.AttributesTupleIterator iter = new CombinatorialAlgorithmsInputProcessor.AttributesTupleIterator(goodPath ? 
				inputProcessor.getGoodPathCoverageGoals() : inputProcessor.getBadPathCoverageGoals());
		// The label lets the inner loop abandon a whole tuple and move on to the next one.
		tuples:
		while (iter.hasNext()) {
			CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple attrTuple = iter.next();
			List<String> values = new ArrayList<String>(attrTuple.attributeIndices.size());
			for (int ind : attrTuple.attributeIndices) {
				String val = test.getValueAt(ind);
				// tuples with an attribute the test has no value for are skipped
				if (val == null) {
					continue tuples;
				}
				values.add(val);
			}
			// A tuple counts as positive when checking its values against the model's negative
			// combinations returns EMPTY.
			boolean isPositive = model.getNegativeCombinations().checkValueCombination(values, attrTuple.attributeIndices, null) == 
					ValueCombinations.CombinationStatus.EMPTY;
			// Good path checks only positive tuples and bad path only the rest. For example, on
			// the bad path a positive tuple is skipped.
			if ((isPositive && goodPath) || (!isPositive && !goodPath)) {
				verifyTupleCovered(values, attrTuple.attributeIndices, explainRemovedTest);
			}
		}
	}

	/**
	 * Returns as soon as one explaining task matches every value of the tuple; when none does, the
	 * assertion below always fails.
	 */
	private void verifyTupleCovered(List<String> values, List<Integer> attributeIndices, Set<EnhanceSelectTask> explainRemovedTest) {
		for (EnhanceSelectTask task : explainRemovedTest) {
			if (isCovered(values, attributeIndices, task.getTask())) {
				return;
			}
		}
		Assert.assertEquals(Boolean.TRUE, Boolean.FALSE);
	}

	/**
	 * values.get(i) lines up with attributeIndices.get(i), as built in verifyCovered. For example,
	 * with values [a, b] and indices [0, 2], the task covers the tuple only if its value at 0 is a
	 * and at 2 is b. A null task value never matches.
	 */
	private boolean isCovered(List<String> values, List<Integer> attributeIndices, Task task) {
		for (int i=0 ; i < attributeIndices.size(); i++) {
			if (!values.get(i).equals(task.getValueAt(attributeIndices.get(i)))) {
				return false;
			}
		}
		return true;
	}
}

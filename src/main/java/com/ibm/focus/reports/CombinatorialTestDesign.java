/*
 * Builds a combinatorial test design for a CtdInput by running BddCombinatorialTestDesign over the
 * good-path combinations and, depending on the bad-path handling, the bad-path combinations,
 * turning each covered count into a coverage percentage. When the input asks for changed tests,
 * the constructor then searches over which seed or full tests to alter and which of their
 * changeable attribute values to blank. For each such choice it recomputes the combinations still
 * to cover and reruns the good-path solver, keeping the solution with the fewest good-path tests.
 * After construction, checkAndExplainIllegalNegativeCombinationsInSolution finds negative
 * combinations that neither the bad-path solution nor existing traces contain, and collects
 * explanations for them in an ExplainIllegals. Progress listeners in a weak set are attached to
 * each solver run, and two counters track solver invocations during the search.
 */
package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.StringArrayTask;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.RangeValue;
import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.model.cp.BddJddWrapper.BDD;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductRestriction;
import com.ibm.focus.model.cp.CartesianProductRestrictions;
import com.ibm.focus.model.cp.CoverageRequirement.RequirementIterator;
import com.ibm.focus.model.cp.NegativeCombinations;
import com.ibm.focus.model.cp.ValueCombinations.ValueCombination;
import com.ibm.focus.model.tasks.Tasks.IllegalRepresentationException;
import com.ibm.focus.model.tasks.Tasks.TaskGenerator;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor.BDDTuples;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor.BadPathHandling;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple;
import com.ibm.focus.reports.ctdInputs.Combinations;
import com.ibm.focus.reports.ctdInputs.CtdEnhancementInput;
import com.ibm.focus.reports.ctdInputs.CtdInput;
import com.ibm.focus.reports.ctdInputs.CtdSolution;
import com.ibm.focus.reports.ctdInputs.SimpleBDDTuples;
import com.ibm.focus.reports.ctdInputs.SubtractCombinationsIterator;
import com.ibm.focus.traces.AttributeMask;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IllegalTaskInfo.IllegalTasksEncounteredException;
import com.ibm.focus.traces.TasksIterator.LegalIteratedTask;
import com.ibm.focus.utils.IProgressListener;
import com.ibm.focus.utils.LimitedVersionExceptions.DisabledFeatureException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedVersionException;
import com.ibm.focus.utils.OperationInterruptedException;
import com.ibm.focus.utils.WeakHashSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class CombinatorialTestDesign {
	
	public final CtdSolution solution;
	public final CtdInput input;
	
	/**
	 * Replaced by the constructor's listener set when one is given, and by an empty set during the
	 * seed search so that its many solver runs report no progress.
	 */
	private WeakHashSet<IProgressListener> progressListeners = new WeakHashSet<IProgressListener> ();
	
	/**
	 * Set only after a bad-path solver run; explanation of illegal negative combinations is
	 * skipped while it is false.
	 */
	private boolean badPathSolutionCreated = false;
	
	/**
	 * Cap on leaf solver runs for one tuple of tests to change; once reached,
	 * searchForBestSeedSolutionPerTests stops trying further value choices and returns its best so
	 * far.
	 */
	private static final int CHANGE_TRIALS_PER_TEST_TUPLE_THRESHOLD = 15; 

	public void fireProgresslistenerRefresh()
	{
		for (IProgressListener p : progressListeners) {
			p.onRefresh("Calculating CTD Solution", "", 10);
		}
	}
	
	public void addProgressListener(IProgressListener listener) {
		if (listener != null)
			progressListeners.add(listener);
	}
	
	public void removeProgressListener(IProgressListener listener) {
		if (listener != null)
			progressListeners.remove(listener);
	}

	public static final String BDD_REPORT_NAME = "BDD-Based CTD";

	private int CTDInvocationCount = 0;
	/**
	 * Reset for each tuple of tests in searchForBestSeedSolution, unlike CTDInvocationCount, which
	 * counts over the whole search.
	 */
	private int CTDInvocationPerTestTupleCount = 0;

	public CombinatorialTestDesign(final CtdInput currentInput, WeakHashSet<IProgressListener> progressListeners_) throws DisabledFeatureException, OperationInterruptedException {
		input = currentInput;
		if (progressListeners_ != null) {
			progressListeners = progressListeners_;
		}
		
		// First run uses the input's own good-path seed, its default combinations (null), its
		// good-path test limit and its configured bad-path handling.
		CtdSolution currentSolution = computeSolutionForCurrentInput(currentInput, currentInput.goodPathSeedTasks, null, currentInput.maxNumGoodPathTests, currentInput.badPath);
		// Bad-path results are kept aside because the seed search reruns with
		// CREATE_ONLY_GOOD_PATH, so its solutions carry no bad-path part; they are put back after
		// the search.
		double badPathCoverage = currentSolution.badPathCoverage;
		List<Task> badPathSolution = currentSolution.badPathSolution;
		Map<Task, List<String>> badPathSeedSolution = currentSolution.badPathSeedSolution;
		if (currentInput.numChangedTests > 0
				&& currentInput.numChangesPerTest > 0) {
			// This rebinds the field only; a listener set passed in by the caller keeps its
			// listeners.
			progressListeners = new WeakHashSet<IProgressListener>();
			long startTime = System.currentTimeMillis();
			currentSolution = searchForBestSeedSolution(currentSolution, currentInput);
			System.out.println("took " + (System.currentTimeMillis() - startTime) + " milliseconds with " + CTDInvocationCount + " CTD invocations.");
		}
		solution = currentSolution;
		solution.badPathCoverage = badPathCoverage;
		solution.badPathSolution = badPathSolution;
		solution.badPathSeedSolution = badPathSeedSolution;
	}
	
	/**
	 * Runs the solver for the good path and, unless told otherwise, the bad path, filling a fresh
	 * CtdSolution; combinationsToCover and maxNumGoodPathTests let the seed search narrow and
	 * bound the good-path run.
	 */
	CtdSolution computeSolutionForCurrentInput(
			CtdInput currentInput,
			List<LegalIteratedTask> goodPathSeed,
			final Iterator<Combinations> combinationsToCover,
			int maxNumGoodPathTests,
			BadPathHandling badPath) throws DisabledFeatureException, OperationInterruptedException {
		CartesianProductAttributes attributes = currentInput.model.getAttributes();

		final CtdSolution currentSolution = new CtdSolution(currentInput.model);
		// Negative values treated as positive: one good-path run only, no bad-path run and
		// badPathSolutionCreated stays false.
		if (badPath == BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE) {
			// A null combinationsToCover falls back to the input's good-path iterator (argument
			// true).
			final BddCombinatorialTestDesign impl = new BddCombinatorialTestDesign(currentInput.constrainedModelTasks, attributes,
					(combinationsToCover == null ? currentInput.getCombinationsToCoverIter(true) : combinationsToCover), currentInput.goodPathTasksToChooseFromBdd, goodPathSeed,
					currentInput.explicitCombinationRequirements, currentInput.explicitCombinationOrderDefinesPriority, maxNumGoodPathTests, currentInput.randomSeed, currentInput.taskDependencies,
					input.model);
			for (IProgressListener p : progressListeners) {
				impl.addProgressListener(p);
			}
			
			// solve fills the given solution lists and returns the number of combinations covered.
			long totalCovered = impl.solve(currentSolution.goodPathSolution, currentSolution.goodPathSeedSolution);

			for (IProgressListener p : progressListeners) {
				impl.removeProgressListener(p);
			}
			// Percentage of the total good-path combinations, e.g. 40 covered of 200 gives 20.0,
			// to which the existing trace coverage is then added; if that lookup throws, only the
			// new coverage remains.
			currentSolution.goodPathCoverage = 100.0 * totalCovered / currentInput.getInputProcessor().getTotalNumberOfCombinationsGoodPath();
			try
			{
				currentSolution.goodPathCoverage += currentInput.getInputProcessor().getExistingGoodPathCoverage();
			}
			catch (ErrorMessageException e) {
			} catch (IOException e) {
			} catch (IllegalTasksEncounteredException e) {
			} catch (DifferentAttributesEncounteredException e) {
			}
		}
		else
		{
			// Good-path run happens here only when the input yields a good-path iterator.
			if (currentInput.getCombinationsToCoverIter(true) != null)
			{
				final BddCombinatorialTestDesign impl = new BddCombinatorialTestDesign(currentInput.constrainedModelTasks, attributes,
						(combinationsToCover == null ? currentInput.getCombinationsToCoverIter(true) : combinationsToCover), currentInput.goodPathTasksToChooseFromBdd, goodPathSeed,
						currentInput.explicitCombinationRequirements, currentInput.explicitCombinationOrderDefinesPriority, maxNumGoodPathTests, currentInput.randomSeed, currentInput.taskDependencies,
						currentInput.model);
				for (IProgressListener p : progressListeners) {
					impl.addProgressListener(p);
				}
				
				long totalCovered = impl.solve(currentSolution.goodPathSolution, currentSolution.goodPathSeedSolution);
				
				for (IProgressListener p : progressListeners) {
					impl.removeProgressListener(p);
				}
				currentSolution.goodPathCoverage = 100.0 * totalCovered / currentInput.getInputProcessor().getTotalNumberOfCombinationsGoodPath();
				try {
					currentSolution.goodPathCoverage += currentInput.getInputProcessor().getExistingGoodPathCoverage();
				}
				catch (ErrorMessageException e) {
				} catch (IOException e) {
				} catch (IllegalTasksEncounteredException e) {
				} catch (DifferentAttributesEncounteredException e) {
				}
			}
			// The bad-path run always draws its seed, tasks to choose from and test limit from the
			// field input, not from the arguments.
			if (badPath != BadPathHandling.CREATE_ONLY_GOOD_PATH)
			{
				final Iterator<Combinations> combinationsToCoverIter = input.getCombinationsToCoverIter(false);
				if (combinationsToCoverIter != null)
				{
					final BddCombinatorialTestDesign impl = new BddCombinatorialTestDesign(input.constrainedModelTasks, attributes, combinationsToCoverIter, input.badPathTasksToChooseFromBdd, input.badPathSeedTasks,
							input.explicitCombinationRequirements, input.explicitCombinationOrderDefinesPriority, input.maxNumBadPathTests, input.randomSeed, input.taskDependencies, input.model);
					for (IProgressListener p : progressListeners) {
						impl.addProgressListener(p);
					}
					
					long totalCovered = impl.solve(currentSolution.badPathSolution, currentSolution.badPathSeedSolution);
					badPathSolutionCreated = true;
					
					currentSolution.badPathCoverage = 100.0 * totalCovered / currentInput.getInputProcessor().getTotalNumberOfCombinationsBadPath();
					try {
						currentSolution.badPathCoverage += currentInput.getInputProcessor().getExistingBadPathCoverage();
					}
					catch (ErrorMessageException e) {
					} catch (IOException e) {
					} catch (IllegalTasksEncounteredException e) {
					} catch (DifferentAttributesEncounteredException e) {
					}
				}
			}
		}
		return currentSolution;
	}
	
	/**
	 * Re-solves the previous input with a fresh random seed and the same listener set, then
	 * refreshes the listeners.
	 */
	public CombinatorialTestDesign(CombinatorialTestDesign prevResult) throws DisabledFeatureException, OperationInterruptedException {
		this(refreshInput(prevResult.input), prevResult.progressListeners);
		refreshListeners();
	}

	private void refreshListeners() {
		for (IProgressListener p : progressListeners) {
			p.onRefresh("Calculating CTD Solution", "", 1);
		}
	}

	/**
	 * Mutates the given input in place, so the new and previous designs share the same CtdInput
	 * object.
	 */
	static CtdInput refreshInput(CtdInput input) {
		input.randomSeed = input.getRandomSeed(true);
		return input;
	}

	/*
	 * Search for a seed solution that is best (=smallest) for a modified
	 * input. The candidate tests are the seed tests followed by the full
	 * tests for the seed; tuples of tests to change are picked from them and
	 * each tuple is checked for how changing it affects the size of the result.
	 * For example, if there are 5 candidate tests and we need to change
	 * one of them, this would require trying 5 solutions to the tuples 
	 * (1,0,0,0,0)
	 * (0,1,0,0,0)
	 * (0,0,1,0,0)
	 * (0,0,0,1,0)
	 * (0,0,0,0,1)
	 * where 1 means "change this test".
	 * This function creates such tuples and passes them to 
	 * 'searchForBestSeedSolutionPerTests', which is responsible for choosing
	 * the values to change in those tests.
	 */
	private CtdSolution searchForBestSeedSolution(CtdSolution solutionNoChange, CtdInput currentInput) throws DisabledFeatureException, OperationInterruptedException {
		CtdSolution currentMinSolution = solutionNoChange;
		// Candidate indices run over the seed tests first, then the full tests for the seed.
		int numTests = currentInput.goodPathSeedTasks.size() + currentInput.goodPathAllTasksForSeed.size();
		System.out.println("seed is of size " + currentInput.goodPathSeedTasks.size());
		System.out.println("all tasks for seed is of size " + currentInput.goodPathAllTasksForSeed.size());
		Map<Integer, Set<CoverageAttributeTuple>> attrToCoverageTuples = getCoverageTuplesPerAttribute(currentInput);
		// Tuples choose min(numChangedTests, numTests) of the numTests candidates.
		RequirementIterator testIter = new RequirementIterator(currentInput.numChangedTests > numTests ? numTests
						: currentInput.numChangedTests, numTests, numTests);
		while (testIter.hasNext()) 
		{
			boolean[] testsToChange = testIter.next();
			System.out.println("Changing seed at tests:");
			for (int i = 0; i < testsToChange.length; i++)
			{
				if (testsToChange[i])
					System.out.print(i + " ");
			}
			System.out.println();
			// Maps the chosen candidates to positions in newSeed. E.g. with 3 seed tests and 2
			// full tests, the choice (0,1,0,0,1) gives changeIndices {1, 3}: seed test 1 stays in
			// place, and full test 1 is appended to newSeed at index 3 and recorded in
			// takenFulltests.
			int ind = 0;
			List<LegalIteratedTask> newSeed = new ArrayList<LegalIteratedTask>(currentInput.goodPathSeedTasks);
			int numTestsTaken = 0;
			int[] changeIndices = new int[Math.min(currentInput.numChangedTests, numTests)];
			List<LegalIteratedTask> unchangedTests = new ArrayList<LegalIteratedTask>(currentInput.goodPathAllTasksForSeed);
			List<Integer> takenFulltests = new ArrayList<Integer>();
			for (boolean takeTest : testsToChange) {
				if (takeTest) {
					if (ind < currentInput.goodPathSeedTasks.size()) {
						changeIndices[numTestsTaken++] = ind;
					} else {
						changeIndices[numTestsTaken++] = newSeed.size();
						newSeed.add(currentInput.goodPathAllTasksForSeed
								.get(ind - currentInput.goodPathSeedTasks.size()));
						takenFulltests.add(ind - currentInput.goodPathSeedTasks.size());
					}
				}
				// Stops scanning once the required number of tests has been picked.
				if (numTestsTaken == currentInput.numChangedTests)
					break;
				ind++;
			}
			CTDInvocationPerTestTupleCount = 0;
			// Indices are ascending, so removing from the end keeps the rest valid
			for (int i = takenFulltests.size() - 1; i >= 0; --i)
			{
				// intValue() makes this List.remove(int), removing by position rather than by an
				// Integer element.
				unchangedTests.remove(takenFulltests.get(i).intValue());				
			}

			// Recursion starts at depth 0 with the current minimum as bound and no attributes
			// blanked yet.
			CtdSolution nextSolution = searchForBestSeedSolutionPerTests(
					newSeed, unchangedTests, changeIndices, 0, currentInput,
					currentMinSolution, new ArrayList<Integer>(), attrToCoverageTuples);
			// Only a strictly smaller solution replaces the minimum, so on ties the earlier one is
			// kept.
			if (nextSolution.goodPathSolution.size() < currentMinSolution.goodPathSolution.size())
				currentMinSolution = nextSolution;
		}
		return currentMinSolution;
	}
	
	/**
	 * Builds an index from each attribute to the good-path coverage tuples that include it, so
	 * that blanking an attribute only requires recomputing the tuples it belongs to.
	 */
	private Map<Integer, Set<CoverageAttributeTuple>> getCoverageTuplesPerAttribute(CtdInput currentInput) {
		Map<Integer, Set<CoverageAttributeTuple>> attrToCoverageTuples = new HashMap<Integer, Set<CoverageAttributeTuple>>();
		Iterator<Combinations> iter = currentInput.getCombinationsToCoverIter(true);
		while (iter.hasNext())
		{
			Combinations combinations = iter.next();
			for (Integer attrInd : combinations.covAttrTuple.attributeIndices)
			{
				Set<CoverageAttributeTuple> tuples = attrToCoverageTuples.get(attrInd);
				if (tuples == null)
				{
					tuples = new HashSet<CoverageAttributeTuple>();
					attrToCoverageTuples.put(attrInd, tuples);
				}
				tuples.add(combinations.covAttrTuple);
			}
		}
		return attrToCoverageTuples;
	}

	/*
	 * For the given tests in 'modifiedSeed', find the solution that has the
	 * smallest number of tests.
	 * testChangeIndices[i] is the index in 'modifiedSeed' of the test to
	 * change at recursion depth i.
	 * For each one of those tests, the choices of which of its changeable
	 * attributes to change, as given by 'currentInput.numChangesPerTest',
	 * are checked. A choice is a boolean array over the changeable
	 * attributes, e.g. (1 0 1 0 0) changes the first and third of them.
	 */
	private CtdSolution searchForBestSeedSolutionPerTests(
			List<LegalIteratedTask> modifiedSeed, List<LegalIteratedTask> unchangedTests, int testChangeIndices[],
			int currentInd, CtdInput currentInput, CtdSolution bestSolution, List<Integer> modifiedAttrIndices, Map<Integer, Set<CoverageAttributeTuple>> attrToCoverageTuples) throws DisabledFeatureException, OperationInterruptedException {
		CtdSolution currentBestSolution = bestSolution;
		BddJddWrapper bddPackage = currentInput.model.getBddPackage();
		// The first seed test's mask is used to map task positions to model attributes for every
		// test here.
		AttributeMask mask = modifiedSeed.get(0).mask;
		LegalIteratedTask task = modifiedSeed.get(testChangeIndices[currentInd]);
		Task t = task.task;
		// Counts the positions holding a value whose model attribute name is allowed for change;
		// these form the domain of the choice arrays below.
		int numIndicesForChange = 0;
		for (int i=0; i<t.size(); i++) {
			if (t.getValueAt(i) != null) {
				int attrInd = (mask == null ? i : mask.getModelEntryForOutputTaskEntry(i));
				if (currentInput.allowedAttributesForChange.contains(currentInput.getModel().getAttributes().get(attrInd).getName())) {
					numIndicesForChange++;
				}
			}
		}

		RequirementIterator valIter = new RequirementIterator(
				currentInput.numChangesPerTest > numIndicesForChange ? numIndicesForChange
						: currentInput.numChangesPerTest, numIndicesForChange,
				numIndicesForChange);
		while (valIter.hasNext()) {
			// The counter is shared across all recursion depths and grows only at leaf solver
			// runs, so the cap bounds the whole subtree for this test tuple.
			if (CTDInvocationPerTestTupleCount >= CHANGE_TRIALS_PER_TEST_TUPLE_THRESHOLD)
				return currentBestSolution;
			boolean[] changeVals = valIter.next();
			// Size before this choice, so the attributes it adds can be removed again after it has
			// been tried.
			int modifiedAttrSizeBefore = modifiedAttrIndices.size();
			// The task BDD is the conjunction of the kept changeable values only; values of
			// attributes not allowed for change stay in the task but add nothing to the BDD.
			BDD currentTaskBdd = bddPackage.TRUE();
			List<String> changedTaskVals = new ArrayList<String>();
			int changeInd = 0;
			for (int i=0; i<t.size(); i++) {
				String val = t.getValueAt(i);
				if (val != null) {
					int nextInd = (mask == null ? i : mask.getModelEntryForOutputTaskEntry(i));
					if (currentInput.allowedAttributesForChange.contains(currentInput.getModel().getAttributes().get(nextInd).getName())) {
						numIndicesForChange++;
						// changeVals is indexed by changeable position, not task position: a true
						// blanks the value (null) and records its model attribute index.
						if (changeVals[changeInd]) {
							changedTaskVals.add(null);
							modifiedAttrIndices.add(nextInd);
						} else {
							changedTaskVals.add(val);
							BDD valBdd = bddPackage.getBddForVarValue(nextInd, val);
							currentTaskBdd = currentTaskBdd.and(valBdd);
						}
						changeInd++;
					}
					else {
						changedTaskVals.add(val);
					}
				} else {
					changedTaskVals.add(null);
				}
			}
			List<LegalIteratedTask> newSeed = new ArrayList<LegalIteratedTask>(modifiedSeed);
			// When the choice blanks nothing, the original task is kept unchanged.
			if (modifiedAttrIndices.size() > modifiedAttrSizeBefore)
			{
				LegalIteratedTask modifiedTask = new LegalIteratedTask(task, new StringArrayTask(changedTaskVals, false), currentTaskBdd);
				newSeed.set(testChangeIndices[currentInd], modifiedTask);
			}
			// Stays the incoming best unless a leaf run or deeper search yields another solution.
			CtdSolution newSolution = bestSolution;
			if (testChangeIndices.length == currentInd + 1) { // All tests are set
				// The set of tasks we wish to cover is the good path
				// from model (the old set) minus coverage from the 
				// task in the seed stage (this part is changeable).
				CTDInvocationCount++;
				CTDInvocationPerTestTupleCount++;
				System.out.println(CTDInvocationCount);
				List<LegalIteratedTask> allTests = new ArrayList<LegalIteratedTask>(newSeed);
				allTests.addAll(unchangedTests);
				// All tests, the modified seed plus the unchanged full tests, determine what
				// remains to be covered.
				Iterator<Combinations> combinationsToCover = getModifiedCombinationsToCover(currentInput, allTests, modifiedAttrIndices, attrToCoverageTuples);
				for (LegalIteratedTask curTask : newSeed)
				{
					if (curTask.task.isGenerated())
						System.out.println("Ouch");
				}
				// The current best size is passed as the good-path test limit, and the run is
				// good-path only.
				newSolution = computeSolutionForCurrentInput(currentInput, newSeed, combinationsToCover, bestSolution.goodPathSolution.size(), BadPathHandling.CREATE_ONLY_GOOD_PATH);
			} else {
				// The deeper level receives newSeed, so changes made at this depth persist while
				// later tests are varied, and it shares modifiedAttrIndices.
				newSolution = searchForBestSeedSolutionPerTests(newSeed, unchangedTests, testChangeIndices, currentInd + 1, currentInput,
						currentBestSolution, modifiedAttrIndices, attrToCoverageTuples);
			}
			if (newSolution.goodPathSolution.size() < currentBestSolution.goodPathSolution.size()) {
				System.out.println("replacing solution of size " + currentBestSolution.goodPathSolution.size() + " with solution of size " + newSolution.goodPathSolution.size());
				currentBestSolution = newSolution;
			}
				
			// Undoes this choice's additions so sibling choices and the caller see the list as
			// before.
			for (int i = modifiedAttrIndices.size() - 1; i >= modifiedAttrSizeBefore; --i) {
				modifiedAttrIndices.remove(i);
			}
		}
		
		return currentBestSolution;
	}

	/**
	 * Starts from a copy of the trace-covered good-path tuples, recomputes coverage from all given
	 * tests for every distinct tuple touching a blanked attribute, and returns the model's
	 * good-path combinations minus that coverage.
	 */
	private Iterator<Combinations> getModifiedCombinationsToCover(
			CtdInput currentInput, List<LegalIteratedTask> existingTests, List<Integer> modifiedAttrIndices, Map<Integer, Set<CoverageAttributeTuple>> attrToCoverageTuples) {

		// Requires the input to be a CtdEnhancementInput whose trace combinations are
		// SimpleBDDTuples; copying keeps the input's own tuples untouched.
		BDDTuples modifiedSeedTuples = new SimpleBDDTuples((SimpleBDDTuples)((CtdEnhancementInput)currentInput).goodPathTraceCombinations);
		Set<Integer> modifiedAttrSet = new HashSet<Integer>(modifiedAttrIndices);
		Set<CoverageAttributeTuple> handledTuples = new HashSet<CoverageAttributeTuple>();
		for (Integer attrInd : modifiedAttrSet) 
		{
			Set<CoverageAttributeTuple> affectedTuples = attrToCoverageTuples.get(attrInd);
			if (affectedTuples == null) {
				System.out.println("Attr " + attrInd + " has no coverage tuples!");
				continue;
			}
			for (CoverageAttributeTuple tuple : affectedTuples)
			{
				// A tuple touching several blanked attributes is recomputed only once.
				if (handledTuples.contains(tuple))
					continue;
				handledTuples.add(tuple);
				BDD currentCoverage = modifiedSeedTuples.get(tuple);
				// Tuples with no current coverage are left as they are.
				if (currentCoverage.isFalse())
					continue;
				modifiedSeedTuples.set(tuple, recomputeCoverage(tuple, existingTests, currentInput.model.getBddPackage()));
			}
		}
		return new SubtractCombinationsIterator(currentInput.inputProcessor.getGoodPathModelCombinations(false), modifiedSeedTuples);
	}

	/**
	 * ORs, over all tests, the conjunction of each test's values on the tuple's attributes. E.g.
	 * for tuple (A,B) and tests {A=1,B=2} and {A=1,B=null}, the result is the BDD for A=1 and B=2,
	 * since a test with any blank adds nothing.
	 */
	private BDD recomputeCoverage(CoverageAttributeTuple covAttrTuple, List<LegalIteratedTask> existingTests, BddJddWrapper bddPackage) {
		if (existingTests == null || existingTests.isEmpty())
			return bddPackage.FALSE();
		List<Integer> currentAttrs = covAttrTuple.attributeIndices;
		List<Integer> taskIndices = new ArrayList<Integer>(currentAttrs.size());
		AttributeMask mask = existingTests.get(0).mask;
		for (int attrInd : currentAttrs) {
			int taskInd = (mask == null ? attrInd : mask.getTaskEntryForModelEntry(attrInd));
			// If any tuple attribute has no position in the tasks (-1), nothing can be covered.
			if (taskInd == -1)
				return bddPackage.FALSE();
			taskIndices.add(taskInd);
		}
		BDD currentTuples = bddPackage.FALSE();
		for (LegalIteratedTask legalTask : existingTests) {
			BDD currentTupleBDD = bddPackage.TRUE();
			boolean fullTuple = true;
			for (int i = 0; i < taskIndices.size(); i++) {
				String currentVal = legalTask.task.getValueAt(taskIndices.get(i));
				if (currentVal == null) {
					fullTuple = false;
					break;
				}
				currentTupleBDD = currentTupleBDD.and(bddPackage.getBddForVarValue(currentAttrs.get(i), currentVal));
			}
			if (fullTuple) {
				currentTuples = currentTuples.or(currentTupleBDD);
			}
		}
		return currentTuples;
	}

	/**
	 * Returns null unless a bad-path run happened, the model uses automatic negative requirements
	 * and at least one explanation was collected.
	 */
	public ExplainIllegals checkAndExplainIllegalNegativeCombinationsInSolution() 
	throws ErrorMessageException
	{
		if (badPathSolutionCreated && input.model.getNegativeCoverageRequirementsAlternatives().isAutoCoverageRequirements())
		{
			// Works on a copy of the model's restrictions so auto restrictions can be added and
			// removed per combination.
			CartesianProductRestrictions tempRestrictions = (CartesianProductRestrictions) input.model.newRestrictions();
			try 
			{				
				tempRestrictions.addAll(input.model.getRestrictions());
			} catch (LimitedVersionException e1) {
				// not expected to happen
				throw new AssertionError();
			}
			List<Task> emptyTasksList = Collections.emptyList();
			List<List<String>> emptyAttrsList = Collections.emptyList();
			ExplainIllegals explainIllegalNCs = 
				new ExplainIllegals(input.model, tempRestrictions, emptyTasksList, emptyAttrsList );
			NegativeCombinations negativeCombinations = input.model.getNegativeCombinations();
			
			// A copy from which each bad-path task is removed once it is matched, so one task
			// accounts for at most one negative combination.
			List<Task> badPathTasksCopy = new ArrayList<Task>(solution.badPathSolution);
			
			for (List<String> ncAttrSet : negativeCombinations.getAttributeNamesSets())
			{
				int[] ncAttrsIndices = input.model.getAttributes().getNameIndices(ncAttrSet);
				List<Integer> ncAttrsIndicesList = input.model.getAttributes().getIndicesForNames(ncAttrSet);
				SortedSet<ValueCombination> nvcs = 
					negativeCombinations.getValueCombinationsForAttrSet(ncAttrSet);

				// Single-attribute ranges are expanded into their individual values, so each value
				// is matched and explained separately.
				if (ncAttrSet.size() == 1)
				{
					nvcs = splitRangeCombinations(nvcs);
				}
				
				for (ValueCombination nvc : nvcs)
				{
					Task coveringTask = null;
					for (Task t : badPathTasksCopy)
					{
						if (taskContainsNegativeCombination(t, nvc, ncAttrsIndices))
						{
							coveringTask = t;
							break;
						}
					}
					
					if (coveringTask == null)
					{
						// Combinations already present in existing trace tests need no
						// explanation.
						if (existingTestsContainNegativeCombination(ncAttrsIndicesList, nvc))
							continue;
						try
						{
							explainIllegalNegativeCombination(tempRestrictions,
															  nvc,
															  ncAttrSet,
															  ncAttrsIndices,
															  explainIllegalNCs);
						}
						catch (IllegalRepresentationException e)
						{
							throw new ErrorMessageException(e);
						}
						catch (IOException e)
						{
							throw new ErrorMessageException(e);
						}
					}
					else
					{
						badPathTasksCopy.remove(coveringTask);
					}
				}
			}
			
			if (explainIllegalNCs.isEmpty())
				return null;
			
			// Restores the model tasks, which explainIllegalNegativeCombination replaced.
			input.model.restoreModelTasks();
			return explainIllegalNCs;
		}
		
		return null;
	}

	/**
	 * Delegates to the input processor to check whether the trace combinations already include
	 * this negative combination.
	 */
	private boolean existingTestsContainNegativeCombination(
			List<Integer> ncAttrsIndicesList, ValueCombination nc) {
		return input.inputProcessor.isNegativeCombinationInTraceCombinations(ncAttrsIndicesList, nc);
	}

	/**
	 * Expands each single value that RangeValue.parse reads as a range into one combination per
	 * step, e.g. from 1 to 7 with gaps 3 gives 1, 4 and 7; values that do not parse are kept, and
	 * the TreeSet drops duplicates.
	 */
	private SortedSet<ValueCombination> splitRangeCombinations(
			SortedSet<ValueCombination> nvcs) 
	{
		SortedSet<ValueCombination> splitVCs = new TreeSet<ValueCombination>();
		for (ValueCombination nvc : nvcs)
		{
			RangeValue range = RangeValue.parse(nvc.get(0));
			if (range != null)
			{
				for (int i=range.from ; i<=range.to ; i+=range.gaps)
				{
					splitVCs.add(new ValueCombination(Collections.singletonList(String.valueOf(i))));
				}
			}
			else
			{
				splitVCs.add(nvc);
			}
		}
		return splitVCs;
	}

	/**
	 * Temporarily adds the auto restrictions for this combination, regenerates the model tasks
	 * under them and generates a task with the negative values at their attributes for the
	 * explanation. The auto restrictions are then removed so the next combination starts from the
	 * base restrictions, while the model tasks stay replaced until the caller restores them.
	 */
	private void explainIllegalNegativeCombination(
			CartesianProductRestrictions tempRestrictions, ValueCombination nvc,
			List<String> ncAttrSet, int[] ncAttrsIndices,
			ExplainIllegals explainIllegalNCs)
			throws IllegalRepresentationException, IOException 
	{
		List<CartesianProductRestriction> autoRestsForNC = 
			input.model.getAutoRestrictionsForNegativeCombinationPairs(tempRestrictions, nvc, ncAttrSet);
		tempRestrictions.addAllAutoRestrictions(autoRestsForNC);
		input.model.replaceTasksWith(tempRestrictions);
		TaskGenerator<? extends Task> taskGen = input.model.getTasks().getTaskGenerator();
		Task ncTask = taskGen.generateTask(nvc.getValues(), ncAttrsIndices);
		explainIllegalNCs.addExplanation(ncTask, ncAttrSet);
		tempRestrictions.batchRemoveAutoRestrictions(autoRestsForNC);
	}
	
	/**
	 * Uses the attribute indices directly as task positions; the first differing value ends the
	 * check, and a blank task value never matches.
	 */
	private boolean taskContainsNegativeCombination(Task t, ValueCombination nvc, int[] ncAttrsIndices)
	{
		boolean taskContainsVC = true;
		for (int i=0 ; i<nvc.size(); i++)
		{
			String valueInVC = nvc.get(i);
			String valueInTask = t.getValueAt(ncAttrsIndices[i]);
			// null is blank for tasks
			if (!valueInVC.equals(valueInTask))
			{
				taskContainsVC = false;
				break;
			}
		}
		return taskContainsVC;
	}
}

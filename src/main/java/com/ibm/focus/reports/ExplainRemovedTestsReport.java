/*
 * Explains why tests in an input suite were left out of a computed solution. The constructor
 * splits the tasks into removed tests, which are absent from the solution or repeat a task already
 * kept and are filtered by good-path or bad-path mode, and selected tests. It also gathers the
 * coverage requirement tuples, indexes tasks by line number and builds a file-name label.
 * explainSelectedTests finds removed tests by line number and hands each to explainRemovedTest.
 * That method greedily picks selected tests that share the removed test's values on its relevant
 * tuples and returns, per picked test, the attribute indices to mark.
 */
package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.NegativeCombinations;
import com.ibm.focus.model.cp.ValueCombinations;
import com.ibm.focus.model.tasks.EnhanceSelectTask;
import com.ibm.focus.model.tasks.EnhanceSelectTask.SelectionStatus;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor.AttributesTupleIterator;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExplainRemovedTestsReport {

	private final CartesianProductModel model;
	/**
	 * Attribute-index tuples of every coverage requirement, filled once in the constructor and
	 * scanned again for each explained test.
	 */
	private List<CoverageAttributeTuple> coverageAttributeTuples = new ArrayList<CoverageAttributeTuple>();
	/**
	 * Dropped tests that match this report's good-path or bad-path mode; tests with the GENERATED
	 * status never land here.
	 */
	private List<EnhanceSelectTask> removedTests = new ArrayList<EnhanceSelectTask>();
	/**
	 * First occurrences of the solution's tasks, generated ones included; these are the only
	 * candidates that can explain a removal.
	 */
	private List<EnhanceSelectTask> selectedTests = new ArrayList<EnhanceSelectTask>();
	private final boolean isGoodPathReport;
	private String filesNames = "";
	/**
	 * Maps a line number to copies of every task on that line, so one line can hold several tasks.
	 */
	private HashMap<Integer, ArrayList<EnhanceSelectTask>> lineNumbersToTests = new HashMap<Integer, ArrayList<EnhanceSelectTask>>();

	public ExplainRemovedTestsReport(Collection<File> files, CartesianProductModel model, List<Task> solution,
			List<EnhanceSelectTask> allTasks, CoverageRequirements coverageRequirements, boolean isGoodPath) {
		super();
		this.model = model;
		// Must be set before initializeRemovedTasks, which reads it; that call in turn must
		// precede initializeFileName, which may build its label from removedTests.
		this.isGoodPathReport = isGoodPath;
		initializeRemovedTasks(allTasks, solution);
		initializeAttributesTuplesForRequirements(coverageRequirements);
		initializeLineNumber(allTasks);
		initializeFileName(files);
	}

	public CartesianProductModel getModel() {
		return model;
	}

	public List<EnhanceSelectTask> getRemovedTests() {
		return removedTests;
	}

	public boolean isGoodPathReport() {
		return isGoodPathReport;
	}

	public String getTasksFileNames() {
		return filesNames;
	}

	/**
	 * Joins the given names with ", ", so files a.txt and b.txt give "a.txt, b.txt"; with no files
	 * the label comes from the removed tests.
	 */
	private void initializeFileName(Collection<File> files) {
		if (files == null || files.size() == 0) {
			this.filesNames = findTasksFileNames();
		} else {
			for (java.io.File file : files) {
				filesNames += file.getName() + ", ";
			}
			// Drops the trailing ", "; this branch always appended at least one name.
			filesNames = filesNames.substring(0, filesNames.length() - 2);
		}
	}

	/**
	 * Lists each distinct file name of the removed tests once, in first-seen order, skipping the
	 * GENERATED marker; yields an empty string when nothing qualifies.
	 */
	private String findTasksFileNames() {
		String fileNames = new String();
		HashSet<String> seenNames = new HashSet<String>();
		for (EnhanceSelectTask t : removedTests) {
			String fileName = t.getFileName();
			if (!fileName.equals(SelectionStatus.GENERATED.toString())
					&& !seenNames.contains(fileName)) {
				seenNames.add(fileName);
				fileNames += fileName + ", ";
			}
		}
		if (!fileNames.equals("")) {
			fileNames = fileNames.substring(0, fileNames.length() - 2);
		}
		return fileNames;
	}

	/**
	 * Copies every task with a SELECTED or GENERATED status, using the same path rule as
	 * initializeRemovedTasks, and appends it to its line's list.
	 */
	private void initializeLineNumber(List<EnhanceSelectTask> tasks) {
		Iterator<EnhanceSelectTask> it = tasks.iterator();
		while (it.hasNext()) {
			EnhanceSelectTask task = it.next();
			Integer lineNumber = task.getLineNumber();
			ArrayList<String> lineNumbers = new ArrayList<String>();
			lineNumbers.add(lineNumber.toString());
			SelectionStatus selection = SelectionStatus.SELECTED;
			if (task.getFullPathFileName().equals("")
					|| task.getFullPathFileName().equals(
							SelectionStatus.GENERATED.toString())) {
				selection = SelectionStatus.GENERATED;
			}
			EnhanceSelectTask eTask = new EnhanceSelectTask(task.getTask(),
					task.getFullPathFileName(), task.getLineNumber(), selection);
			ArrayList<EnhanceSelectTask> tasksToLineNumbers = lineNumbersToTests
					.get(lineNumber);
			if (tasksToLineNumbers == null) {
				tasksToLineNumbers = new ArrayList<EnhanceSelectTask>();
			}
			tasksToLineNumbers.add(eTask);
			lineNumbersToTests.put(lineNumber, tasksToLineNumbers);
		}
	}

	/**
	 * A task is removed when the solution lacks it or an equal task was already kept, so only the
	 * first copy of a repeated solution task is selected. Removed tasks are recorded only if
	 * file-based (SELECTED) and only if their bad-path status fits the report mode.
	 */
	private void initializeRemovedTasks(List<EnhanceSelectTask> allTasks,
			List<Task> solution) {

		Set<Task> duplicatedTestsSet = new HashSet<Task>();
		Iterator<EnhanceSelectTask> it = allTasks.iterator();
		while (it.hasNext()) {
			EnhanceSelectTask itTask = it.next();
			Task task = itTask.getTask();
			SelectionStatus selection;
			if (!itTask.getFullPathFileName().equals("")
					&& (!itTask.getFullPathFileName().equals(
							SelectionStatus.GENERATED.toString()))) {
				selection = SelectionStatus.SELECTED;
			} else {
				selection = SelectionStatus.GENERATED;
			}
			EnhanceSelectTask newTask = new EnhanceSelectTask(itTask.getTask(),
					itTask.getFullPathFileName(), itTask.getLineNumber(),
					selection);
			if (!solution.contains(task)
					|| duplicatedTestsSet.contains(task)) {
				if (selection == SelectionStatus.SELECTED) {
					// A good-path report keeps only tests that hit no negative combination; a
					// bad-path report keeps only tests that hit one.
					boolean isGoodPathTest = !isBadPathTest(task);
					if (isGoodPathTest && isGoodPathReport) {
						removedTests.add(newTask);
					}
					if (!isGoodPathTest && !isGoodPathReport) {
						removedTests.add(newTask);
					}
				}
			}else{
				duplicatedTestsSet.add(task);
				selectedTests.add(newTask);
			}
		}
	}

	/**
	 * True when the task's values contain any of the model's negative combinations, checked over
	 * the indices of all attributes.
	 */
	private boolean isBadPathTest(Task task) {
		NegativeCombinations negativecombinations = model
				.getNegativeCombinations();
		boolean testContainsBadPathCombination = negativecombinations
				.containsValueCombinations(
						task,
						model.getAttributes().getIndicesForNames(
								model.getAttributes().getNames()));
		return testContainsBadPathCombination;
	}

	private void initializeAttributesTuplesForRequirements(
			CoverageRequirements covRequirements) {
		AttributesTupleIterator atIt = new AttributesTupleIterator(
				covRequirements);

		while (atIt.hasNext()) {
			CoverageAttributeTuple coverageRequirementTuple = atIt.next();
			coverageAttributeTuples.add(coverageRequirementTuple);
		}
	}

	/**
	 * Explains each removed task found on the requested lines, keyed by that task. Returns an
	 * empty map when nothing was selected, since no test could then explain a removal.
	 */
	public HashMap<EnhanceSelectTask, HashMap<EnhanceSelectTask, Set<Integer>>> explainSelectedTests(List<Integer> lineNumbers) throws ErrorMessageException {
		HashMap<EnhanceSelectTask, HashMap<EnhanceSelectTask, Set<Integer>>> explanations = new HashMap<EnhanceSelectTask, HashMap<EnhanceSelectTask, Set<Integer>>>();
		if (selectedTests.size() == 0) {
			return explanations;
		}

		Iterator<Integer> it1 = lineNumbers.iterator();
		while (it1.hasNext()) {
			Integer lineNumber = it1.next();
			ArrayList<EnhanceSelectTask> tasks = lineNumbersToTests
					.get(lineNumber);
			if (tasks != null) {
				Iterator<EnhanceSelectTask> it2 = tasks.iterator();
				while (it2.hasNext()) {
					EnhanceSelectTask task = it2.next();
					if (removedTests.contains(task)) {
						explanations.put(task, explainRemovedTest(task));
					}
				}
			}
		}
		return explanations;
	}

	/**
	 * Greedy cover: from the selected test matching most relevant requirements, it marks the
	 * attribute indices of that test's uncovered requirements, drops those requirements
	 * everywhere, and picks the test now covering most. Example: pending [0,1],[1,2],[0,2]; A
	 * covers [0,1],[0,2], B covers [1,2]. A is marked {0,1,2}, then B is marked {1,2}.
	 */
	public HashMap<EnhanceSelectTask, Set<Integer>> explainRemovedTest(EnhanceSelectTask userSelectedTask) throws ErrorMessageException {
		HashMap<EnhanceSelectTask, Set<Integer>> cellsToMarkInTests = new HashMap<EnhanceSelectTask, Set<Integer>>();

		List<List<Integer>> relevantTuplesCoverageRequirements = getRelevantRequirementForTheGivenTest(userSelectedTask);

		HashMap<EnhanceSelectTask, Set<List<Integer>>> tasksTocoveredRequirements = new HashMap<EnhanceSelectTask, Set<List<Integer>>>();

		EnhanceSelectTask coveringTest = initRequirementsCoveredByEachExplainingTestAndGetMaxCoveringTest(tasksTocoveredRequirements, userSelectedTask,
				relevantTuplesCoverageRequirements);

		while (!relevantTuplesCoverageRequirements.isEmpty()) {

			Set<List<Integer>> coveredRequirements = tasksTocoveredRequirements.get(coveringTest);

			// Reached when a pending requirement is covered by no selected test, so the next pick
			// is null, or when the first pick matched nothing while requirements remain.
			if (coveredRequirements == null) {
				throw new ErrorMessageException("Unexpected condition");
			}
			// Copied because removeCoveredRequirementsFromMap empties the sets held in the map,
			// including this one.
			Set<List<Integer>> coveredAttributesIndices = new HashSet<List<Integer>>(coveredRequirements);

			for (List<Integer> covered : coveredAttributesIndices) {
				if (!cellsToMarkInTests.containsKey(coveringTest)) {
					cellsToMarkInTests.put(coveringTest, new HashSet<Integer>());
				}
				cellsToMarkInTests.get(coveringTest).addAll(covered);
			}

			relevantTuplesCoverageRequirements.removeAll(coveredAttributesIndices);

			// Finds next test combining the highest number of
			// uncoveredRequirements
			coveringTest = removeCoveredRequirementsFromMap(tasksTocoveredRequirements, coveredAttributesIndices);
		}

		return cellsToMarkInTests;
	}

	/**
	 * Keeps a tuple only if the test has a value at each of its indices, those values are not a
	 * don't-care combination and, in a bad-path report, the tuple's negative combination is one
	 * the test hits.
	 */
	private List<List<Integer>> getRelevantRequirementForTheGivenTest(EnhanceSelectTask userSelectedTask) {

		List<List<Integer>> relevantTuplesCoverageRequirements = new ArrayList<List<Integer>>(coverageAttributeTuples.size());
		Task task = userSelectedTask.getTask();

		CoverageAttributeTuple tuple;
		Iterator<CoverageAttributeTuple> it = coverageAttributeTuples.iterator();
		while (it.hasNext()) {
			tuple = it.next();
			List<Integer> tupleIndices = tuple.attributeIndices;
			boolean ValidTupleForSelectedTest = true;

			// Make sure the selected test contains all the tuple indices
			for (Integer ind : tupleIndices) {
				if (task.getValueAt(ind) == null) {
					ValidTupleForSelectedTest = false;
					break;
				}
			}

			// In case the requirement tuple covered by the test is dont care
			// combination we should not mark it
			List<String> taskTuple = new ArrayList<String>(tupleIndices.size());
			for (int ind : tupleIndices) {
				taskTuple.add(task.getValueAt(ind));
			}
			// The validity check comes first, so the don't-care lookup never receives a tuple
			// containing null values.
			if (ValidTupleForSelectedTest
					&& model.getDontCares().containsValueCombinations(new ValueCombinations.ValueCombination(taskTuple), tupleIndices)) {
				ValidTupleForSelectedTest = false;
			}

			if (ValidTupleForSelectedTest && !isGoodPathReport && !shouldMarkBadTestAttribute(tuple, task)) {
				ValidTupleForSelectedTest = false;
			}

			if (ValidTupleForSelectedTest) {
				relevantTuplesCoverageRequirements.add(tupleIndices);
			}

		}

		return relevantTuplesCoverageRequirements;
	}

	/**
	 * True when a negative combination hit by the test spans exactly the tuple's
	 * negativeCombination indices: with {1,3}, a combination over {1,3} matches, {1} fails the
	 * count and {1,2} mismatches.
	 */
	private boolean shouldMarkBadTestAttribute(CoverageAttributeTuple requiredTuple, Task coveringTest) {
		Set<Integer> tupleIndecies = new HashSet<Integer>(requiredTuple.negativeCombination);

		List<String> negativeValueCombination = model.getNegativeCombinations().getValueCombinations(coveringTest);

		for (String valueCombinationIncludingAttributeName : negativeValueCombination) {

			HashSet<Integer> valueIndices = extractAttributeIndicesFromValueCombinations(valueCombinationIncludingAttributeName);

			// Counted per combination, so only a combination over exactly the tuple's indices
			// matches.
			int matchedValues = 0;
			boolean misMatch = false;
			for (Integer index : valueIndices) {
				if (!tupleIndecies.contains(index)) {
					misMatch = true;
					break;
				} else {
					matchedValues++;
				}
			}
			if (!misMatch) {
				if (matchedValues == tupleIndecies.size()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Splits on ";" and maps each part's attribute name, read from its second character up to "=",
	 * to the model's index.
	 */
	private HashSet<Integer> extractAttributeIndicesFromValueCombinations(String value) {
		HashSet<Integer> indices = new HashSet<Integer>();

		String[] attributesWithValues = value.split(";");
		for (String attributesWithValue : attributesWithValues) {
			int index = model.getAttributes().getNameIndex(attributesWithValue.substring(1, attributesWithValue.indexOf("=")));
			indices.add(index);
		}
		return indices;
	}

	/**
	 * Removes the covered requirements from every test's set, drops tests left with none, and
	 * returns the test with most remaining, or null when none remain; ties go to the first entry
	 * the HashMap yields.
	 */
	private EnhanceSelectTask removeCoveredRequirementsFromMap(HashMap<EnhanceSelectTask, Set<List<Integer>>> tasksTocoveredRequirements,
			Set<List<Integer>> requirementsToRemove) {

		EnhanceSelectTask coveringTest = null;
		int maxRequirementsCovered = 0;
		Set<EnhanceSelectTask> tasksToRemove = new HashSet<EnhanceSelectTask>();
		for (Map.Entry<EnhanceSelectTask, Set<List<Integer>>> taskToRequirements : tasksTocoveredRequirements.entrySet()) {

			EnhanceSelectTask task = taskToRequirements.getKey();
			Set<List<Integer>> testCoveringRequirements = taskToRequirements.getValue();

			testCoveringRequirements.removeAll(requirementsToRemove);

			int coveredAttributes = testCoveringRequirements.size();

			if (coveredAttributes == 0) {
				tasksToRemove.add(task);
			} else {
				if (coveredAttributes > maxRequirementsCovered) {
					maxRequirementsCovered = coveredAttributes;
					coveringTest = task;
				}
			}
		}

		// Removal happens after the loop so the map is not changed while its entrySet is iterated.
		tasksTocoveredRequirements.keySet().removeAll(tasksToRemove);
		return coveringTest;
	}

	/**
	 * Records for each selected test the requirements on which it has the same non-null values as
	 * the removed test, and returns the test with the highest count. Because the maximum starts at
	 * -1, the first selected test is returned even when it matches nothing, and then it has no map
	 * entry.
	 */
	private EnhanceSelectTask initRequirementsCoveredByEachExplainingTestAndGetMaxCoveringTest(HashMap<EnhanceSelectTask, Set<List<Integer>>> tasksToCoveredRequirements,
			EnhanceSelectTask userSelectedExtendedTask, List<List<Integer>> requirements) {

		Task userSelectedTask = userSelectedExtendedTask.getTask();
		int maxRequirementCoveredByTest = -1;
		EnhanceSelectTask maxCoveringTask = null;

		Iterator<EnhanceSelectTask> it = selectedTests.iterator();
		while (it.hasNext()) {
			EnhanceSelectTask extTask = it.next();
			int currentCovereage = 0;
			Task task = extTask.getTask();
			boolean match;

			Iterator<List<Integer>> it2 = requirements.iterator();
			while (it2.hasNext()) {
				List<Integer> requirement = it2.next();
				match = true;
				Iterator<Integer> it3 = requirement.iterator();
				while (it3.hasNext()) {
					Integer integer = it3.next();
					int idx = integer.intValue();
					if (task.getValueAt(idx) == null) {
 						match = false;
 						break;
					} else if (!task.getValueAt(idx).equals(userSelectedTask.getValueAt(idx))) {
 						match = false;
 						break;
					}
				}
				if (match) {
					// Requirement covered
					Set<List<Integer>> coveredRequirementSet = tasksToCoveredRequirements.get(extTask);
					if (coveredRequirementSet == null) {
						coveredRequirementSet = new HashSet<List<Integer>>();
						tasksToCoveredRequirements.put(extTask, coveredRequirementSet);
					}

					coveredRequirementSet.add(requirement);

					currentCovereage++;
				}
			}

			if (maxRequirementCoveredByTest < currentCovereage) {
				maxCoveringTask = extTask;
				maxRequirementCoveredByTest = currentCovereage;
			}
		}

		return maxCoveringTask;
	}

}

/*
 * Builds debugging aids from a file of failed tests run against a Cartesian-product model. Failed
 * tests are read as legal tasks; for each attribute, a candidate test is made by swapping one
 * failed test's value for a value no failed test used, keeping the first variant the model builds
 * that is legal and free of negative combinations. Separately, the failed tests are reduced to the
 * value pairs they cover for chosen attributes, grouped by attribute pair. Each public call reads
 * the failed-tests file itself, and nothing is cached between calls.
 */
package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.tasks.BddTasks;
import com.ibm.focus.reports.ctdInputs.Combinations;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IllegalTaskInfo;
import com.ibm.focus.traces.LogDifferentAttributesReporter;
import com.ibm.focus.traces.TasksIterator;
import com.ibm.focus.traces.TraceFileIterator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AutoDebugTestPlanGenerator {

	private CartesianProductModel model;
	private File failedTestsFile;
	
	public AutoDebugTestPlanGenerator(CartesianProductModel model, File failedTestsFile) {
		this.model = model;
		this.failedTestsFile = failedTestsFile;
	}
	
	/**
	 * Iterates the file as traces of the model, dropping any task the iterator marks as not legal.
	 */
	private List<Task> readFailedTests() throws IOException, ErrorMessageException {
		TraceFileIterator iter = new TraceFileIterator(model, null, true, Collections.singletonList(failedTestsFile),
				new LogDifferentAttributesReporter());
		List<Task> failedTests = new ArrayList<Task>();
		while (iter.hasNext()) {
			TasksIterator.IteratedTask currIterTask = iter.next();
			if (!currIterTask.legal) continue;
			failedTests.add(currIterTask.task);
		}
		return failedTests;
	}
	
	public Map<String,Task> getDebugTestsByAttributes() throws IOException, ErrorMessageException {
		List<Task> failedTests = readFailedTests();
		Map<String,Set<String>> attrValuesInFailed = new HashMap<String, Set<String>>();
		Map<String,Set<String>> attrValuesNotInFailed = new HashMap<String, Set<String>>();
		// attrNames is index-aligned with the model's attributes and with task positions, so the
		// loops below take task value i as belonging to attribute i.
		List<String> attrNames = model.getAttributes().getNames();
		for (int i = 0; i < attrNames.size(); i++) {
			String attrName = attrNames.get(i);
			attrValuesInFailed.put(attrName, new HashSet<String>());
			// Starts from all of the attribute's values; the loop below removes each value seen in
			// a failure, leaving only values no failed test used.
			attrValuesNotInFailed.put(attrName, new HashSet<String>(model.getAttributes().get(i).getSetOfValues()));
		}
		for (Task test : failedTests) {
			for (int i = 0; i < test.size(); i++) {
				String attrName = attrNames.get(i);
				String val = test.getValueAt(i);
				attrValuesInFailed.get(attrName).add(val);
				attrValuesNotInFailed.get(attrName).remove(val);
			}
		}
		Map<String,Task> attrToDebugTest = new HashMap<String,Task>();
		// Example: if failures used only values a and b for attribute X, which also allows c, each
		// failed test is tried with X set to c, and the first that builds and passes
		// isLegalGoodPathTask is kept.
		for (int i = 0; i < attrNames.size(); i++) {
			String attrName = attrNames.get(i);
			Task debugTask = null;
			for (Task task : failedTests) {
				ArrayList<String> taskAsList = new ArrayList<String>();
				for (int j = 0; j < task.size(); j++) {
					taskAsList.add(task.getValueAt(j));
				}
				for (String val : attrValuesNotInFailed.get(attrName)) {
					taskAsList.set(i, val);
					Task newTask;
					try {
						newTask = model.getTask(taskAsList);
					} catch (ErrorMessageException e) {
						// Value lists the model cannot build into a task are skipped, and the next
						// unused value is tried.
						continue;
					}
					if (isLegalGoodPathTask(newTask)) {
						debugTask = newTask;
						break;
					}
				}
				// Stops at the first failed test that yields a debug task; if none does, null is
				// stored for the attribute.
				if (debugTask != null) break;
			}
			attrToDebugTest.put(attrName,debugTask);
		}
		return attrToDebugTest;
	}
	
	public Map<List<String>,Set<Task>> getFailedTestsPairs(List<String> attrsToDebug) throws IOException, ErrorMessageException {
		Map<List<String>,Set<Task>> pairsInFailed = new HashMap<List<String>, Set<Task>>();
		// Requests 2-way coverage over only the given attributes, so the processor groups
		// failed-test combinations per attribute pair.
		CoverageRequirements reqs = CoverageRequirements.createSingleRequirement(2, attrsToDebug, model);
		CombinatorialAlgorithmsInputProcessor inputProcessor = new CombinatorialAlgorithmsInputProcessor(model, null,
				reqs, null, Collections.singletonList(failedTestsFile), false, false,
				CombinatorialAlgorithmsInputProcessor.BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE,
				null, new LogIllegalTasksReporter(), new LogDifferentAttributesReporter());
		try {
			Iterator<Combinations> combsInFailedIter = inputProcessor.getGoodPathTraceCombinationsGivenRequirements().iterator();
			while (combsInFailedIter.hasNext()) {
				Combinations combinations = combsInFailedIter.next();
				List<String> pairAttrNames = new ArrayList<String>();
				// Unexpected tuple sizes are only logged; such combinations are still stored
				// below.
				if (combinations.covAttrTuple.coverageGoal != 2 || combinations.covAttrTuple.attributeIndices.size() != 2) {
					System.err.println("Found combination of size: " + combinations.covAttrTuple.attributeIndices.size());
				}
				for (Integer ind : combinations.covAttrTuple.attributeIndices) {
					String attrName = model.getAttributes().get(ind).name;
					pairAttrNames.add(attrName);
				}
				
				// Wraps the pair's value tuples as a task set over the pair's attribute indices in
				// the model.
				BddTasks.BDDTaskSet bddSet = model.getTasks().new BDDTaskSet(combinations.tuples, model.getAttributes().getNameIndices(pairAttrNames));
				if (pairsInFailed.containsKey(pairAttrNames)) {
					System.err.println("Pair appears more than once in iteration..."); 
				}
				// A repeated pair overwrites the earlier set after the warning.
				pairsInFailed.put(pairAttrNames, bddSet);
			}
		} catch (IllegalTaskInfo.IllegalTasksEncounteredException e) {
		} catch (DifferentAttributesEncounteredException e) {
		}
		// If iteration stops on illegal tasks or differing attributes, the pairs gathered up to
		// that point are returned.
		return pairsInFailed;
	}

	private boolean isLegalGoodPathTask(Task newTask) {
		// Checks for negative combinations over every attribute index, then checks restrictions;
		// the task counts only if it is not excluded and holds no negative combination.
		boolean taskContainsNegative = model.getNegativeCombinations().containsValueCombinations(newTask, model.getAttributes().getIndicesForNames(model.getAttributes().getNames()));
		boolean taskIsLegal = model.getRestrictions().isTaskNotExcluded(newTask);
		if (taskIsLegal && !taskContainsNegative) return true;
		return false;
	}
}

/*
 * Holds the good-path and bad-path task lists of a solution, each paired with a map from task to a
 * per-attribute list of values. It derives, on demand, a map from a row's position in the task
 * list to the names of the attributes whose value in that row is non-null. Each value is matched
 * to an attribute by position in the model's attribute list. The getters cache a non-null result,
 * so later edits to the public lists or maps are not reflected in it.
 */
package com.ibm.focus.reports.ctdInputs;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.model.cp.CartesianProductModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CtdSolution {
	public List<Task> goodPathSolution;
	public List<Task> badPathSolution;
	public Map<Task, List<String>> goodPathSeedSolution;
	public Map<Task, List<String>> badPathSeedSolution;
	/**
	 * Null means not yet computed, and also means an empty result, so an empty result is
	 * recomputed on every getter call.
	 */
	private Map<Integer, List<String>> goodPathModifiedAttrsByTaskIndex = null;
	private Map<Integer, List<String>> badPathModifiedAttrsByTaskIndex = null;
	private final CartesianProductModel model;
	public double goodPathCoverage;
	public double badPathCoverage;

	public CtdSolution(CartesianProductModel model) {
		this.model = model;
		goodPathSolution = new ArrayList<Task>();
		badPathSolution = new ArrayList<Task>();
		goodPathSeedSolution = new HashMap<Task, List<String>>();
		badPathSeedSolution = new HashMap<Task, List<String>>();
	}

	/**
	 * @return map, where the key is task index and the value is list of attributes that are needed for the task
	 */
	public Map<Integer, List<String>> getGoodPathModifiedAttrsByTaskIndex() {
		if (goodPathModifiedAttrsByTaskIndex == null) {
			goodPathModifiedAttrsByTaskIndex = calculateModifiedAttrsByTaskIndex(goodPathSolution, goodPathSeedSolution);
		}
		return goodPathModifiedAttrsByTaskIndex;
	}

	public Map<Integer, List<String>> getBadPathModifiedAttrsByTaskIndex() {
		if (badPathModifiedAttrsByTaskIndex == null) {
			badPathModifiedAttrsByTaskIndex = calculateModifiedAttrsByTaskIndex(badPathSolution, badPathSeedSolution);
		}
		return badPathModifiedAttrsByTaskIndex;
	}

	private Map<Integer, List<String>> calculateModifiedAttrsByTaskIndex(List<Task> solution, Map<Task, List<String>> seedSolution) {
		// An empty task list or an empty seed map yields null rather than an empty map, so callers
		// must check for null.
		if (solution == null || solution.isEmpty() || seedSolution.isEmpty()) {
			return null;
		} else {
			Map<Integer, List<String>> modifiedAttrsByTaskIndex = new HashMap<Integer, List<String>>();
			for (int taskRowInd = 0; taskRowInd < solution.size(); taskRowInd++) {
				Task task = solution.get(taskRowInd);
				// Tasks with no seed entry get no key at all, so the map can have gaps in its
				// index keys.
				List<String> modifiedVals = seedSolution.get(task);
				if (modifiedVals != null) {
					List<String> modifiedAttrs = new ArrayList<String>();
					for (int taskAttrIndex = 0; taskAttrIndex < modifiedVals.size(); taskAttrIndex++) {
						// Example: values [null, "x", null, "y"] over attributes A, B, C, D give
						// [B, D].
						if (modifiedVals.get(taskAttrIndex) != null) {
							modifiedAttrs.add(model.getAttributes().get(taskAttrIndex).name);
						}
					}
					// Keys are list positions, so a task that appears twice gets the same
					// attribute list at both indexes.
					modifiedAttrsByTaskIndex.put(taskRowInd, modifiedAttrs);
				}
			}
			return modifiedAttrsByTaskIndex;
		}
	}

	public CartesianProductModel getModel() {
		return model;
	}
}

package com.ibm.focus.model.tasks;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Internal representation for the dependencies between tasks.
 * For a set of tasks subsets the dependencies between them create a DAG graph for each task.  
 */
public class TaskDependencies {

	// for a given task there's a set of dependent tasks. 
	private Map<Task, Set<Task>> taskToDependent = new HashMap<Task, Set<Task>>();
	// this map heled for faster join of sub-trees for common dependencies (and less memory copy-paste).
	private Map<Task, List<Task>> taskToPredecessors = new HashMap<Task, List<Task>>(); 
	private boolean changesInLastIteration;

	/**
	 * The closure is computed once here; both maps are fixed after construction.
	 */
	TaskDependencies(Map<Task, Set<Task>> dependencies) {
		calculateDependencyClosure(dependencies);
	}
	
	/**
	 * Fills taskToPredecessors with every direct and indirect predecessor of each task that has
	 * dependencies, then builds taskToDependent as its reverse. Example: with C -> {B} and B ->
	 * {A}, C gets [B, A], B gets [A], and A's dependents are {B, C}.
	 */
	private void calculateDependencyClosure(Map<Task, Set<Task>> dependencies) {
		Map<Task, Set<Task>> taskToPredecessorsHash = new HashMap<Task, Set<Task>>();
		
		// The loop repeats until a whole pass adds no new predecessor. The field is set by the
		// recursive call.
		changesInLastIteration = true;
		while(changesInLastIteration) {
			changesInLastIteration = false;
			
			for(Map.Entry<Task, Set<Task>> entry : dependencies.entrySet()) {
				Task task = entry.getKey();
				Set<Task> allPredecessorsHash = taskToPredecessorsHash.get(task);
				// allPredecessorsList is for faster join of sub-trees for common dependencies 
				List<Task> allPredecessorsList = taskToPredecessors.get(task);
				// The set and the list are always created together, so a missing set also means a
				// missing list.
				if (allPredecessorsHash == null) {
					allPredecessorsHash = new HashSet<Task>();
					allPredecessorsList = new ArrayList<Task>();
					
					taskToPredecessorsHash.put(task, allPredecessorsHash);
					taskToPredecessors.put(task, allPredecessorsList);
				}
				
				calculateDependencyClosureRec(task, task, dependencies, allPredecessorsHash, allPredecessorsList);
			}
		}
		
		// calculate reverse map of task to dependencies map
		for(Map.Entry<Task, Set<Task>> entry : taskToPredecessorsHash.entrySet()) {
			Task dependentTask = entry.getKey();
			for(Task task : entry.getValue()) {
				Set<Task> allDependent = taskToDependent.get(task);
				if (allDependent == null) {
					allDependent = new HashSet<Task>();
					taskToDependent.put(task, allDependent);
				}
				
				allDependent.add(dependentTask);
			}
		}
	}

	/**
	 * Depth-first walk that adds each predecessor of task to origTask's closure. The set dedupes,
	 * and the list keeps discovery order with no repeats.
	 */
	private void calculateDependencyClosureRec(Task origTask, Task task, Map<Task, Set<Task>> dependencies, Set<Task> allPredecessors, List<Task> allPredecessorsList) {
		Set<Task> predecessors = dependencies.get(task);
		// Tasks without direct predecessors end this branch of the walk.
		if (predecessors == null) {
			return;
		}
		
		for(Task t : predecessors) {
			// A cycle back to origTask never makes a task its own predecessor.
			if (t.equals(origTask)) {
				continue;
			}
			
			// Recursing only on newly added tasks keeps cycles from looping forever.
			if (allPredecessors.add(t)) {
				// new pre-task; need to add the transitive pretasks
				allPredecessorsList.add(t);
				changesInLastIteration = true;
				calculateDependencyClosureRec(origTask, t, dependencies, allPredecessors, allPredecessorsList);
			} 
		}
	}

	/**
	 * Returns null for a task nothing depends on. The returned set is the internal one.
	 */
	Set<Task> getDependentTasks(Task task) {
		return taskToDependent.get(task);
	}

	/**
	 * Returns null for a task without predecessors. The returned list is the internal one.
	 */
	public List<Task> getPredecessors(Task task) {
		return taskToPredecessors.get(task);
	}

	/**
	 * Returns null when no attribute has dependencies or no task ends up with a predecessor.
	 */
	public static TaskDependencies getDependencies(Attributes modelAttributes, BddTasks.BDDTaskSet tasks) {
		Map<Integer, Map<String, Set<Task>>> dependencyAttributesIndicesToTaskSets = new HashMap<Integer, Map<String, Set<Task>>>();
		for (int i = 0; i < modelAttributes.size(); i++) {
			if (modelAttributes.get(i).hasDependencies()) {
				dependencyAttributesIndicesToTaskSets.put(i, new HashMap<String, Set<Task>>());
			}
		}
		
		if (dependencyAttributesIndicesToTaskSets.isEmpty()) {
			return null;
		}
		
		// first build a map from an index of an attribute with query to values of this attribute to the set of tasks that matches the value
		for (Task task : tasks) {
			for (Map.Entry<Integer, Map<String, Set<Task>>> entry : dependencyAttributesIndicesToTaskSets.entrySet()) {
				int attrIndex = entry.getKey();
				Map<String, Set<Task>> valueTasks = entry.getValue();
				
				String currentVal = task.getValueAt(attrIndex);
				Set<Task> currentValueTasks = valueTasks.get(currentVal);
				if (currentValueTasks == null) {
					currentValueTasks = new HashSet<Task>();
					valueTasks.put(currentVal, currentValueTasks);
				}
				currentValueTasks.add(task);
			}
		}
		
		// for each pair (attrInde, value) get the set of value that the result of the attribute query for the value depends on; as a result we will have for each task (that contribute to
		// the source of the dependency) the tasks it depends on
		Map<Task, Set<Task>> dependencies = new HashMap<Task, Set<Task>>(); // task -> a set of its pre tasks
		
		for (Map.Entry<Integer, Map<String, Set<Task>>> attrEntry : dependencyAttributesIndicesToTaskSets.entrySet()) {
			int attrIndex = attrEntry.getKey();
			Map<String, Set<Task>> valToTasks = attrEntry.getValue();
			
			Attribute attr = modelAttributes.get(attrIndex);
			for (Map.Entry<String, Set<Task>> valsEntry : valToTasks.entrySet()) {
				// Example: if value "b" lists "a" as a predecessor value, every task whose value
				// is "b" gets every task whose value is "a" as a predecessor. Predecessor values
				// that no task holds are skipped.
				Set<String> predecessorValues = attr.getPredecessorValues(valsEntry.getKey());
				if (predecessorValues == null || predecessorValues.isEmpty()) {
					continue;
				}
				
				Set<Task> predecessorTasks = new HashSet<Task>();
				for (String val : predecessorValues) {
					Set<Task> preTasks = valToTasks.get(val);
					if (preTasks != null) {
						predecessorTasks.addAll(preTasks);
					}
				}
				if (predecessorTasks.isEmpty()) {
					continue;
				}

				for(Task t : valsEntry.getValue()) {
					Set<Task> currentPredecessors = dependencies.get(t);
					if (currentPredecessors == null) {
						currentPredecessors = new HashSet<Task>();
						dependencies.put(t, currentPredecessors);
					}
					currentPredecessors.addAll(predecessorTasks);					
				}
			}
		}
		if (dependencies.isEmpty()) {
			return null;
		}
		
		
		return new TaskDependencies(dependencies);
	}
}

/*
 * Serves as the base for views of a set of legal tasks: subclasses supply the tasks, the legality
 * test, a task generator, projectors and projections, and the concrete getRelation builds on the
 * abstract getProjector and getProjection. createTaskGenerator picks a task representation from
 * the size of the attribute encoding. Relation wraps the sorted key-to-targets map that
 * getRelation produces and splits it by how many targets each key has.
 */
package com.ibm.focus.model.tasks;

import com.ibm.contest.shared.java5.focusutils.Task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 *  a class for gathering different representations of legal tasks constructed,
 *  including helper function for comparing representations.    
 */
public abstract class Tasks {
	
	@SuppressWarnings("serial")
    public static class IllegalRepresentationException extends Exception {
	   
	    public IllegalRepresentationException(String message)
	    {
	        super(message);
	    }
	}
	
	public interface TaskGenerator<T extends Task> {
		
		public T generateTask(List<String> values) throws IllegalRepresentationException;
		
		public T generateTask(List<String> values, int[] attrsToValueIndices) throws IllegalRepresentationException;

		public T generateTask(int[] indices);
	}

	public interface ComparatorGenerator<T extends Task> {

		public Comparator<T> generateComparator(int attrToSortBy);
	}
	
	public interface GenericTaskProjector { 
		
		public Task project(Task task);
	}
	
	public interface TaskProjector<T extends Task> extends GenericTaskProjector { 
		
		@Override
		public T project(Task task);
	}
	
	public interface TaskProjectorGenerator<T extends Task> {
		
		public TaskProjector<T> generateProjector(int[] indices);
		
		public TaskProjector<T> generateProjector(int[] subsetIndices, int[] allIndices); 
	}
	
	public abstract Set<? extends Task> getLegalTasks();
	
	public abstract Set<? extends Task> getLegalTasksCopy();

	public abstract boolean isLegalTask(Task task);
	
	public abstract TaskGenerator<? extends Task> getTaskGenerator();

	public abstract GenericTaskProjector getProjector(int[] indices);

	public abstract GenericTaskProjector getProjector(int[] subsetIndices, int[] allIndices);

	public abstract Set<? extends Task> getProjection(int[] indices);
	
	public abstract SortedSet<String> getProjection(int attributeIndex);

	public abstract Set<? extends Task> getProjection(Set<? extends Task> tasks, int[] keyIndices, int[] targetIndices);
	
	/**
	 * 
	 * @param attrValueSets list for each attribute of its possible values.
	 * @return
	 */
	public static TaskGenerator<? extends Task> createTaskGenerator(ArrayList<ArrayList<String>> attrValueSets) {
		EncodingInfo info = EncodingInfo.getEncodingInfo(attrValueSets);
		// A long holds 64 bits, so an encoding of up to 64 bits packs into a LongTask; at 65 bits
		// or more each task falls back to an array of strings.
		if (info.totalTclBits > 64) {
			return new StringArrayTaskUtils.StringArrayTaskGenerator(attrValueSets);
		}
		else {
			return new LongTask.LongTaskGenerator(info);
		}
	}
	
	/** 
	 * maps tasks to sets of tasks */
	public static class Relation<T extends Task> {  
		
		/**
		 * Stored as passed in, not copied, so it is the same map that getRelation filled.
		 */
		final SortedMap<T, Set<T>> relation;
		
		Relation(SortedMap<T, Set<T>> r) {
			relation = r;
		}
		
		public SortedMap<Task, Set<Task>> getOneToManySubRelation() {
			SortedMap<Task, Set<Task>> result = new TreeMap<Task, Set<Task>>();
			for (Map.Entry<T, Set<T>> entry : relation.entrySet()) {
				// Keeps only keys with two or more targets; each value is copied into a new
				// TreeSet, so changing the result leaves the relation as it was.
				if (entry.getValue().size() > 1) {
					result.put(entry.getKey(), new TreeSet<Task>(entry.getValue()));
				}					
			}
			return result;
		}
		
		public SortedMap<Task, Set<Task>> getOneToOneSubRelation() {
			SortedMap<Task, Set<Task>> result = new TreeMap<Task, Set<Task>>();
			for (Map.Entry<T, Set<T>> entry : relation.entrySet()) {
				// Keeps keys with exactly one target, so with the one-to-many split every key that
				// has a target lands in exactly one of the two results.
				if (entry.getValue().size() == 1) {
					result.put(entry.getKey(), new TreeSet<Task>(entry.getValue()));
				}					
			}
			return result;
		}
	}

	public Relation<? extends Task> getRelation(int[] keyIndices, int[] targetIndices) {
		
		SortedMap<Task, Set<Task>> relation = new TreeMap<Task, Set<Task>>(); //maps each key projection to its target projections
		
		// Key indices come first and target indices follow; for example key {0,2} and target {1}
		// give {0,2,1}. Both projectors get this array as allIndices, because the tasks they
		// project are themselves projections onto these combined indices.
		int[] bothIndices = new int[keyIndices.length + targetIndices.length];
		for (int i = 0; i < keyIndices.length; ++i) {
			bothIndices[i] = keyIndices[i];
		}
		for (int i = 0; i < targetIndices.length; ++i) {
			bothIndices[keyIndices.length+i] = targetIndices[i];
		}
		
		GenericTaskProjector keyProjector = getProjector(keyIndices, bothIndices);
		GenericTaskProjector targetProjector = getProjector(targetIndices, bothIndices);
		
		// Each projected task yields one key and one target; the TreeSet merges equal targets, so
		// a key seen with the same target twice keeps one entry.
		Set<? extends Task> projection = getProjection(bothIndices);

		for (Task t : projection) {
			Task key = keyProjector.project(t);
			Task target = targetProjector.project(t);

			Set<Task> curTargets = relation.get(key);
			if (curTargets == null) {
				curTargets = new TreeSet<Task>();
				relation.put(key, curTargets);
			}
			curTargets.add(target);
		}			
		
		return new Relation<Task>(relation);
	}
}

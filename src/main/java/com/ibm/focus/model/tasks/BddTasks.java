/*
 * Models the legal and illegal tasks of a Cartesian product model as BDDs, each wrapped in a
 * BDDTaskSet that presents a BDD plus an array of variable indices as a java.util.Set of tasks.
 * Membership, add and remove become AND, OR and AND-NOT with a single-task BDD built by taskBdd,
 * and iteration walks satisfying assignments, turning each into a Task through a task generator.
 * The legal BDD is always NOT(excluded) AND the package domain. getConstrainedTasks ORs further
 * exclusions into the illegal BDD. Projections existentially quantify every model attribute
 * outside the requested indices. Constrained instances reuse the same index order, value sets and
 * BDD package references as the instance they came from.
 */
package com.ibm.focus.model.tasks;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.model.cp.BddJddWrapper.AllSatIterator;
import com.ibm.focus.model.cp.BddJddWrapper.BDD;
import com.ibm.focus.model.cp.BddJddWrapper.BddIterationException;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductRestrictions;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.reports.ctdInputs.Combinations;
import com.ibm.focus.reports.ctdInputs.CombinationsFromTaskSetIterator;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class BddTasks extends Tasks {
	// integer indices, BDD variables
	private int[] realAttributeIndicesModelOrder;
	/**
	 * Per-attribute value lists, indexed by attribute index; used to build task generators and to
	 * enumerate all values of an attribute.
	 */
	private ArrayList<ArrayList<String>> attrValueSets;
	/**
	 * Taken from the model, so every BDD built here lives in the same package as the model's own
	 * BDDs.
	 */
	private BddJddWrapper bddPackage;
	
	/**
	 * A task's i-th value is always matched to BDD variable indices[i], so the task length must
	 * equal indices.length. Being an inner class, it reads the outer fields on construction.
	 */
	public class BDDTaskSet implements Set<Task> {
		private BDD bdd;
		// These represent the variables
		private int[] indices;
		private TaskGenerator<? extends Task> myTaskGenerator;
		
		public class TaskIterator implements ListIterator<Task>, Cloneable {
			private AllSatIterator satIter;
			/**
			 * fromBeginning true starts before the first satisfying assignment for forward
			 * walking; false starts at the end for walking with previous().
			 */
			private TaskIterator(boolean fromBeginning) throws BddIterationException { 
				satIter = bdd.satIterator(indices, fromBeginning, false);
			}
			
			private TaskIterator(AllSatIterator iter) { 
				satIter = iter;
			}
			
			/**
			 * Passes the given value list to satIterator so the walk starts from that assignment
			 * instead of either end.
			 */
			private TaskIterator(List<Integer> task) throws BddIterationException { 
				satIter = bdd.satIterator(indices, task);
			}
			
			public TaskIterator clone() { 
				// Builds a new AllSatIterator from the current one through the package's
				// inner-class constructor, so the clone holds its own iterator object instead of
				// sharing satIter.
				return new TaskIterator(bddPackage.new AllSatIterator(satIter));
			}


			@Override
			public boolean hasNext() {
				return satIter.hasNext();
			}

			@Override
			public boolean hasPrevious() {
				return satIter.hasPrevious();
			}

			@Override
			public Task next() {
				return satToTask(satIter.next());
			}

			@Override
			public Task previous() {
				return satToTask(satIter.previous());
			}
			
			/**
			 * The integers are one value per variable, in indices order; the generator takes an
			 * int array, so the list is copied element by element.
			 */
			private Task satToTask(List<Integer> sat) { 
				int[] satArr = new int[sat.size()];
				int i=0; 
				for (int s :sat) { 
					satArr[i++] = s;
				}
				return myTaskGenerator.generateTask(satArr);
			}

			@Override
			public int nextIndex() {
				return satIter.nextIndex();
			}

			@Override
			public int previousIndex() {
				return satIter.previousIndex();
			}

			/**
			 * The set is backed by a BDD, so the iterator cannot change it; remove, add and set
			 * all throw.
			 */
			@Override
			public void remove() {
				throw new java.lang.UnsupportedOperationException();
			}

			@Override
			public void add(Task o) {
				throw new java.lang.UnsupportedOperationException();
			}

			@Override
			public void set(Task o) {
				throw new java.lang.UnsupportedOperationException();

			}			
		}

		/**
		 * Covers every model attribute in model order. It reads realAttributeIndicesModelOrder and
		 * attrValueSets, so those must be assigned before any set is made.
		 */
		public BDDTaskSet(BDD bdd) { 			
			this.bdd = bdd;
			this.indices = realAttributeIndicesModelOrder;
			this.myTaskGenerator = createTaskGenerator(attrValueSets);
			
		}
		
		public BDDTaskSet(BDD bdd,  int[] indices) { 			
			this.bdd = bdd;
			this.indices = indices;
			// The generator is built from the value sets of just these attributes, so produced
			// tasks have indices.length positions.
			this.myTaskGenerator = createTaskGenerator(projectionValueSets(indices));
		}
				
		public BDD getBdd() { return bdd; }

		@Override
		public boolean contains(Object o) {
			if (!(o instanceof Task)) {
				return false;
			}
			Task task = (Task) o;
			// The assert only runs with assertions enabled; otherwise a shorter task makes taskBdd
			// index past its end.
			assert(task.size() == indices.length);
			BDD taskBdd = taskBdd(task, indices);
			// Example: indices {0,2} and task (a,x) give taskBdd = (var0=a AND var2=x); the task
			// is present when that conjunction with this BDD is not false.
			return !bdd.and(taskBdd).isFalse();
		}

		@Override
		public boolean containsAll(Collection<?> c) {
			for (Object o : c) { 
				if (!contains(o)) { 
					return false;
				}
			}
			return true;
		}
		
		@Override
		public int hashCode() { 
			// Built from the same two fields as equals, so equal sets get equal hash codes.
			return 2*bdd.hashCode() + 3*Arrays.hashCode(indices);
		}
		
		@Override
		public boolean equals(Object other) { 
			// A BDDTaskSet never equals a Set of another class, even one holding the same tasks,
			// and sets with different indices arrays are unequal.
			if (!(other instanceof BDDTaskSet)) { 
				return false;
			}
			BDDTaskSet otherSet = (BDDTaskSet)other;
			if (bdd.equals(otherSet.bdd) && 
					Arrays.equals(indices, otherSet.indices)) { 
				return true;
			}
			return false;
		}

		@Override
		public boolean isEmpty() {
			// A false BDD has no satisfying assignment, so no tasks.
			return bdd.isFalse();
		}

		@Override
		public TaskIterator iterator() {
			try {
				return new TaskIterator(true);
			} catch (BddIterationException e) {
				// The checked iteration exception is rethrown as an AssertionError so iterator()
				// can keep the Set signature.
				throw new AssertionError(e.getMessage());
			}
		}
		
		public TaskIterator iteratorFromEnd() { 
			try {
				return new TaskIterator(false);
			} catch (BddIterationException e) {
				throw new AssertionError(e.getMessage());
			}
		}
		
		public TaskIterator iteratorFrom(List<Integer> task) {
			try {
				return new TaskIterator(task);
			} catch (BddIterationException e) {
				throw new AssertionError(e.getMessage());
			}
		}
		
		public double doubleSize() { 
			// Full-model sets count over all variables; projected sets count only over indices, so
			// variables outside them do not multiply the count.
			if (indices.length == realAttributeIndicesModelOrder.length) {
				return bdd.satCount();
			}
			try {
				return bdd.satCount(indices);
			} catch (BddIterationException e) {
				throw new AssertionError(e.getMessage());
			}
		}
		
		@Override
		public int size() {
			// Java narrowing from double to int saturates, so counts above Integer.MAX_VALUE come
			// back as Integer.MAX_VALUE.
			return (int) doubleSize();
		}

		@Override
		public Object[] toArray() {
			Task[] ret = new Task[size()];
			int i = 0;
			for (Task task : this) {
				ret[i++] = task;
			}
			return ret;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T[] toArray(T[] a) {
			// When a is large enough it is reused and filled from position 0; slots after the last
			// task are left as they were.
			T[] ret = a;
			if (ret.length < size()) {
				/* This may result in an interesting error if the set
				 * has a reference to a class that didn't exist in the
				 * array passed in. Throw a runtime error exception.
				 */
				ret = (T[]) Array.newInstance(
						a.getClass().getComponentType(), size());
			}
			int i = 0;
			for (Task task : this) {
				ret[i++] = (T) task;
			}
			return ret;
		}

		@Override
		public boolean add(Task o) {
			assert(o.size() == indices.length);
			BDD taskBdd = taskBdd(o, indices);
			BDD oldBdd = bdd;
			// This rebinds the bdd field. Because getLegalTasks returns this very object, adding
			// to it changes the BDD seen by getLegalTasksBdd.
			bdd = bdd.or(taskBdd);
			// Returns true when the OR produced a BDD unequal to the old one.
			return !oldBdd.equals(bdd);				
		}

		@Override
		public boolean addAll(Collection<? extends Task> c) {
			BDD oldBdd = bdd;
			if (!(c instanceof BDDTaskSet)) {
				for (Task task : c) {
					add(task);
				}
			} else { 
				BDDTaskSet otherSet = (BDDTaskSet)c;
				// Fast path: ORs the other set's whole BDD; the other set's indices are not
				// consulted.
				bdd = bdd.or(otherSet.bdd);
			}
			return !oldBdd.equals(bdd);				
		}

		@Override
		public void clear() {
			throw new java.lang.UnsupportedOperationException();
		}

		@Override
		public boolean remove(Object o) {
			if (!(o instanceof Task)) {
				return false;
			}
			Task task = (Task) o;
			assert(task.size() == indices.length);
			BDD taskBdd = taskBdd(task, indices);
			BDD oldBdd = bdd;
			// Removing is AND with the negated task BDD.
			bdd = bdd.and(taskBdd.not());
			return !oldBdd.equals(bdd);				
		}

		@Override
		public boolean removeAll(Collection<?> c) {
			// Each element is removed on its own; the result is true if any single removal changed
			// the BDD.
			boolean removed = false;
			for (Object o : c) {
				if (remove(o)) {
					removed = true;
				}
			}
			return removed;
		}

		@Override
		public boolean retainAll(Collection<?> c) {
			throw new java.lang.UnsupportedOperationException();
		}
		
		public BDDTaskSet filter(Restrictions filter) { 
			assert(filter instanceof CartesianProductRestrictions);
			BDD filterBdd = ((CartesianProductRestrictions) filter).getExcluded();
			// Tasks hitting the restriction's excluded BDD are dropped; projecting afterwards
			// quantifies away variables outside indices that the excluded BDD may bring in. A new
			// set is returned and this one is unchanged.
			BDD result = bdd.and(filterBdd.not());
			result = project(indices, result);
			return new BDDTaskSet(result, indices);
			
		}
	}

	public BddTasks(CartesianProductModel model, CartesianProductRestrictions restrictions) { 
		super();
		// The index order and value sets are assigned before any BDDTaskSet is built, since the
		// one-argument set constructor reads them.
		Attributes attributes = model.getAttributes();
		realAttributeIndicesModelOrder = 
				attributes.getNameIndices
					(attributes.getNames());
		attrValueSets = attributes.getValueSets();
		// Reuse the model's existing BDD package
		this.bddPackage = model.getBddPackage();
		if (restrictions != null) {
			illegalTasksSet = new BDDTaskSet((restrictions.getExcluded()));			
			// Negating excluded alone would also take in assignments outside the domain, so the
			// result is ANDed with the package domain.
			BDD legal = 
				getIllegalTasksBdd().not().and(
					bddPackage.getDomain());
			legalTasksSet = new BDDTaskSet(legal);
		} else {
			// Without restrictions nothing is illegal and the legal set is the whole domain.
			illegalTasksSet = new BDDTaskSet(
					bddPackage.FALSE());
			legalTasksSet = new BDDTaskSet(
					bddPackage.getDomain());
			
		}
	}
	
	// Builds the tasks of currentTasks further restricted by the given constraints
	BddTasks(BddTasks currentTasks, CartesianProductRestrictions constraints) { 
		realAttributeIndicesModelOrder = currentTasks.realAttributeIndicesModelOrder;
		attrValueSets = currentTasks.attrValueSets;
		bddPackage = currentTasks.bddPackage;
		// New exclusions are ORed onto the current illegal BDD and wrapped in new sets, so
		// currentTasks' own set fields are not reassigned.
		BDD newExcluded = currentTasks.illegalTasksSet.bdd;
		newExcluded = newExcluded.or(constraints.getExcluded());
		illegalTasksSet = new BDDTaskSet(newExcluded);
		BDD legal = 
				newExcluded.not().and(
					bddPackage.getDomain());
		legalTasksSet = new BDDTaskSet(legal);
	}
	
	public Set<? extends Task> getLegalTasks() { 
		// Returns the live set, not a copy; add or remove on it change this instance's legal BDD.
		return this.legalTasksSet;
	}
	
	public Set<? extends Task> getIllegalTasks() { 
		return this.illegalTasksSet;
	}
	
	public Set<? extends Task> getLegalTasksCopy() { 
		// Wraps the same BDD in a new set; add or remove on the copy rebind only the copy's field.
		return new BDDTaskSet(getLegalTasksBdd());
	}
	
	@Override
	public boolean isLegalTask(Task t) {
		return this.legalTasksSet.contains(t);
	}
	
	
	@Override
	public TaskGenerator<? extends Task> getTaskGenerator() {
		// A new generator is created on every call.
		return createTaskGenerator(this.attrValueSets);
	}
	
	@Override
	public GenericTaskProjector getProjector(int[] indices) {
		return createTaskProjectorGenerator(this.attrValueSets).generateProjector(indices);
	}
	
	@Override
	public GenericTaskProjector getProjector(int[] indices, int[] oldIndices) {
		return createTaskProjectorGenerator(this.attrValueSets).generateProjector(indices, oldIndices);
	}

	
	@Override
	public Set<? extends Task> getProjection(int[] indices) {
		// Existential projection: a partial task is kept if some legal full task extends it.
		BDD proj = getProjectionBddFromLegal(indices);
		return new BDDTaskSet(proj, indices);
	}
	
	@Override 
	public SortedSet<String> getProjection(int index) { 
		// A value is listed only if at least one legal task uses it; TreeSet keeps the strings in
		// natural order.
		SortedSet<String> ret = new TreeSet<String>();
		for (String s : attrValueSets.get(index)) {
			BDD val = bddPackage.getBddForVarValue(index, s);
			if (!getLegalTasksBdd().and(val).isFalse()) {
				ret.add(s);
			}
		}
		return ret;
	}	
		
	@Override
	public Set<? extends Task> getProjection(Set<? extends Task> currentSet, int[] indices, int[] previousIndices) {
		// Sets of other classes are projected task by task through a projector.
		if (!(currentSet instanceof BDDTaskSet)) { 
			TaskProjector<? extends Task> projector = createTaskProjectorGenerator(attrValueSets).generateProjector(indices, previousIndices);
			Set<Task> ret = new TreeSet<Task>();
			for (Task t : currentSet) { 
				ret.add(projector.project(t));
			}
			return ret;
		}
		
		BDDTaskSet bddTaskSet = (BDDTaskSet) currentSet;
		assert(previousIndices.length == bddTaskSet.indices.length);
		BDD currentSetBdd = bddTaskSet.bdd;
		
		BDD projBdd = currentSetBdd;
		
		// Every previous index missing from indices is quantified away. Example: previous {0,1,2}
		// and indices {0,2} apply exists to variable 1 only.
		for (int i = 0; i < previousIndices.length; ++i) {
			boolean exists = true;
			for (int j = 0; j < indices.length; ++j) {
				if (previousIndices[i] == indices[j]) {
					exists = false;
					break;
				}
			}
			
			if (exists) {
				projBdd = projBdd.exists(previousIndices[i]);
			}
		}
		
		return new BDDTaskSet(projBdd, indices);
	}

    public Task getRandomLegalTask(Random random) { 
    	// randomSat picks one satisfying assignment of the legal BDD; it is copied into an int
    	// array for the full-model generator.
    	List<Integer> task = getLegalTasksBdd().randomSat(random);
    	int[] arr = new int[task.size()];
    	for(int i = 0; i < task.size(); ++i) {
    		arr[i] = task.get(i);
    	}
    	return getTaskGenerator().generateTask(arr);    	
    }

    /**
     * Tries to return a legal task that differs from the given one in exactly one attribute, or
     * null. Up to taskSize random attribute picks are made, and repeats are possible, so some
     * attributes may never be tried.
     */
    public Task getSimilarLegalTask(Task task, Random random) {
        final int taskSize = task.size();
        final ArrayList<String> taskValues = new ArrayList<String>(taskSize);
        final ArrayList<String> newValues = new ArrayList<String>(taskSize);
        for (int i = 0; i < taskSize; ++i) {
            taskValues.add(i, task.getValueAt(i));
            newValues.add(i, task.getValueAt(i));
        }

        // choose an attribute
        int attrIndex = random.nextInt(taskSize);
        int numberOfAttrAttempts = 0;
        while (numberOfAttrAttempts++ < taskSize) {
            final String currentValue = task.getValueAt(attrIndex);
            final ArrayList<String> attrValues = attrValueSets.get(attrIndex);
            // choose a value to change (changing each value will result in a different task and since a task can
            // be only tested once, each value should be tested only once)
            int newValueIndex = random.nextInt(attrValues.size());
            int numberOfAttempts = 0;
            // The slot is emptied so each candidate can be inserted at attrIndex; the original
            // value is put back after all candidates fail.
            newValues.remove(attrIndex);
            while (numberOfAttempts++ < attrValues.size()) {
                final String newValue = attrValues.get(newValueIndex);
                if (newValue.equals(currentValue) == false) {
                    newValues.add(attrIndex, newValue);
                    final Task newTask;
                    try {
                        newTask = getTaskGenerator().generateTask(newValues);
                    } catch (IllegalRepresentationException e) {
                        // Values the generator cannot represent are skipped like illegal ones.
                        newValues.remove(attrIndex);
                        newValueIndex = (newValueIndex + 1) % attrValues.size();
                        continue;
                    }
                    if (isLegalTask(newTask)) {
                        return newTask;
                    }
                    newValues.remove(attrIndex);
                    newValueIndex = (newValueIndex + 1) % attrValues.size();
                    continue;
                }
                // start over for the new value
                newValueIndex = (newValueIndex + 1) % attrValues.size();
            }
            // Restores the original value so the next attribute is changed on the untouched task.
            newValues.add(attrIndex, currentValue);
            // start over for the new attribute
            attrIndex = random.nextInt(taskSize);
        }
        // Reached when every attempt produced no legal task.
        return null;
    }


	// Utility functions
	private ArrayList<ArrayList<String>> projectionValueSets(int[] indices) {
		// Value sets reordered to follow indices, so position i of a projected task uses the
		// values of attribute indices[i].
		ArrayList<ArrayList<String>> ret = new ArrayList<ArrayList<String>>(indices.length);
		for (int i = 0; i < indices.length; ++i) {
			ret.add(attrValueSets.get(indices[i]));
		}
		return ret;
	}
	
	// 	Return the BDD for a given single task.  Indices indicates
	//  which variables to put in the BDD.
	public BDD taskBdd(Task task, int[] indices) {
		// TRUE is the identity for AND; an empty indices array yields TRUE, matching every task.
		BDD ret = bddPackage.TRUE();
		for (int i = 0; i < indices.length; ++i) {
			int index = indices[i];
			String val = task.getValueAt(i);
			BDD bddForVarValue = bddPackage.getBddForVarValue(index, val);
			ret = ret.and(bddForVarValue);
		}
		return ret;
	}

    // Return the BDD of a task, which may contain one or more null values, for a given set of indices.  
    // A missing value (null) for an attribute means that any value for that attribute in the task applies
    public BDD taskBddWithMissingValues(Task task, int[] indices) {
        BDD ret = bddPackage.TRUE();
        for (int i = 0; i < indices.length; ++i) {
            final int index = indices[i];
            final String val = task.getValueAt(i);
            final BDD bddForVarValue;
            // A null value is replaced by the OR of every value of the attribute, then ANDed with
            // the whole legal-tasks BDD, so the result also carries the legal constraints on the
            // other attributes.
            if (val == null) {
                // the task does not include value for the current index. According to the semantics of a task - this
                // means any value for this attribute is acceptable
                BDD taskBDD = bddPackage.FALSE();
                ArrayList<String> attrValues = attrValueSets.get(index);
                for (String attrValue : attrValues) {
                    BDD attrValueBDD = bddPackage.getBddForVarValue(index, attrValue);
                    taskBDD = taskBDD.or(attrValueBDD);
                }
                bddForVarValue = getLegalTasksBdd().and(taskBDD);
            } else {
                bddForVarValue = bddPackage.getBddForVarValue(index, val);
            }
            ret = ret.and(bddForVarValue);
        }
        return ret;
    }

	// Projects the given BDD over the given indices
	public BDD project(int[] indices, BDD bddToProject) {
		BDD proj = bddToProject;
		// Constant BDDs depend on no variable, so quantifying cannot change them.
		if (proj.isFalse() || proj.isTrue()) { 
			return proj;
		}
		for (int i = 0; i < realAttributeIndicesModelOrder.length; ++i) {
			boolean found = false;
			for (int j = 0; j < indices.length; ++j) {
				if (indices[j] == realAttributeIndicesModelOrder[i]) {
					found = true;
					break;
				}
			}
			if (!found) {
				// Every model attribute not in indices is existentially quantified, one variable
				// at a time.
				proj = proj.exists(realAttributeIndicesModelOrder[i]);
			}
		}	
		return proj;
	}
	

	
	// Projects the legal tasks over the given indices
	BDD getProjectionBddFromLegal(int[] indices) {
		return project(indices, getLegalTasksBdd());
	}

	public BddTasks getConstrainedTasks(Restrictions constraints) {
		if (constraints == null || constraints.size() == 0) {
			// Null or empty constraints return this same instance, not a copy.
			return this;
		}
		
		assert(constraints instanceof CartesianProductRestrictions);
		return new BddTasks(this, (CartesianProductRestrictions)constraints);
	}
	
	
	public BDDTaskSet getProjectionIllegalOnly(int[] indices) {
		BDD proj = getIllegalTasksBdd();
		for (int i = 0; i < realAttributeIndicesModelOrder.length; ++i) {
			boolean found = false;
			for (int j = 0; j < indices.length; ++j) {
				if (indices[j] == realAttributeIndicesModelOrder[i]) {
					found = true;
					break;
				}
			}
			if (!found) {
				// Universal quantification here: a partial assignment over indices is kept only if
				// every completion of the other attributes is illegal. Example: indices {0} keep
				// value a only if every task with attribute 0 = a is illegal.
				proj = proj.forall(realAttributeIndicesModelOrder[i]);
			}
		}	
		return new BDDTaskSet(proj, indices);
	}
	
	public BDD getLegalTasksBdd() {
		// The live BDD of the legal set; it changes if that set is added to or removed from.
		return this.legalTasksSet.bdd;
	}
	
	public BDD getIllegalTasksBdd() {
		return this.illegalTasksSet.bdd;
	}
	
	// 	Return the BDD for a collection of tasks.  Indices indicates
	//  which variables to put in the BDD.
	public BDD taskSetBdd(Collection<Task> tasks, int[] indices) {
		// FALSE is the identity for OR, so null or empty input yields FALSE.
		BDD ret = bddPackage.FALSE();
		if (tasks != null) {
			for (Task task : tasks) {
				ret = ret.or(taskBdd(task, indices));
			}
			return ret;
		}
		else {
			return ret;
		}
	}
	
	public BDD stringListSetBddFromStrings(Collection<List<String>> tasks, int[] indices) throws IllegalRepresentationException {
		BDD ret = bddPackage.FALSE();
		if (tasks != null) {
			for (List<String> task : tasks) {
				// Each string list becomes a task through the generator with indices; a
				// representation error stops the whole call.
				ret = ret.or(taskBdd(getTaskGenerator().generateTask(task, indices), indices));
			}
			return ret;
		}
		else {
			return ret;
		}
	}
	
	public BddJddWrapper getBddPackage() { 
		return bddPackage;
	}

	// Sets to hold the legal and illegal tasks
	private final BDDTaskSet legalTasksSet;
	private final BDDTaskSet illegalTasksSet;	
	
	private TaskProjectorGenerator<? extends Task> createTaskProjectorGenerator(ArrayList<ArrayList<String>> attrValueSets) {
        final EncodingInfo info = EncodingInfo.getEncodingInfo(attrValueSets);
        // Above 64 encoding bits tasks are kept as string arrays; otherwise the LongTask form
        // built from the encoding info is used.
        if (info.totalTclBits > 64) {
            return new StringArrayTaskUtils.StringArrayTaskProjectorGenerator();
        } else {
            return new LongTask.LongTaskProjectorGenerator(info);
        }	 
	}
    
    /**
     * An assignment BDD found for a tuple of attribute indices.
     */
    private class StrongestAssignments { 
    	/**
    	 * Assignments already recorded for attrIndices, subtracted later from tuples that contain
    	 * all these attributes.
    	 */
    	private final BDD assignmentBdd;
    	private final List<Integer> attrIndices;
    	
    	StrongestAssignments(BDD addition, List<Integer> indices) {
    		assignmentBdd = addition;
    		attrIndices = indices;
    	}
    }
   
    /**
     * Iterates over all attribute tuples of the support of the negated bddToConvert, up to maxLevel attributes,
     * and returns for each tuple of attribute names the strongest assignments that hold for it.
     * assignmentsFullSpace refers to the space of assignments to iterate over.
     * Assignments already found for smaller sub-tuples are subtracted, since they are stronger.
     */
    public Map<List<String>, Set<Task>> bddToStrongestAssignments(CartesianProductModel model, BDD bddToConvert,
    		BDD assignmentsFullSpace, int maxLevel) { 
    	Map<List<String>, Set<Task>> assignments = new HashMap<List<String>, Set<Task>>();
    	List<List<StrongestAssignments>> assignmentBDDsByLevel = new ArrayList<List<StrongestAssignments>>();
    	// A constant BDD has empty support, so there is nothing to report.
    	if (bddToConvert.isFalse() || bddToConvert.isTrue()) {
    		return assignments;
    	} 
    	BDD negateBddToConvert = bddToConvert.not();
    	List<String> support = negateBddToConvert.support();
    	// Level count is the smaller of support size and maxLevel. Example: support of 5 and
    	// maxLevel 3 gives 3 lists, for tuple sizes 1 to 3.
    	int reqLevel = (support.size() < maxLevel) ? support.size() : maxLevel;
		for (int i=0; i<reqLevel; i++) {
			assignmentBDDsByLevel.add(new ArrayList<StrongestAssignments>());
		}
		CoverageRequirements requirements = CartesianProductModel.getFullRequirements(
								CoverageRequirements.createSingleRequirement(reqLevel, support, model));
    	// Iterates attribute tuples with their combinations drawn from assignmentsFullSpace;
    	// results are stored by tuple size minus one, so every tuple must have 1 to reqLevel
    	// attributes.
    	CombinationsFromTaskSetIterator iter = new CombinationsFromTaskSetIterator(requirements, assignmentsFullSpace, false, this, null, null, null, null);
    	while (iter.hasNext()) {
    		Combinations combinationsToCover = iter.next();
    		int currentAttrTupleSize = combinationsToCover.covAttrTuple.attributeIndices.size();
    		int[] indices = new int[currentAttrTupleSize];
        	int k = 0;
        	for (int ind : combinationsToCover.covAttrTuple.attributeIndices) {
				indices[k++] = ind;
    		}
        	// NOT of the existential projection of the negation means bddToConvert holds for every
        	// completion of the other attributes, so these are the tuple assignments that force
        	// it.
        	BDD currentAassignments = combinationsToCover.tuples.and(this.project(indices, negateBddToConvert).not());
        	Set<Integer> indicesSet = new HashSet<Integer>(combinationsToCover.covAttrTuple.attributeIndices);
        	// removing assignments that were covered before, with stronger assignments
        	for (int i=0; i<currentAttrTupleSize-1; i++) {
        		for (StrongestAssignments assignment : assignmentBDDsByLevel.get(i)) {
        			if (indicesSet.containsAll(assignment.attrIndices)) {
        				currentAassignments = currentAassignments.and(assignment.assignmentBdd.not());
        			}
        		}
        	}
        	// Kept only if something is left, it is not constant, and it does not equal the whole
        	// projected domain, which would force nothing.
        	if (!currentAassignments.isFalse() && !currentAassignments.isTrue() && !currentAassignments.equals(this.project(indices, bddPackage.getDomain()))) {
        		BDDTaskSet bddSet = new BDDTaskSet(currentAassignments, indices);
        		assignments.put(model.getAttributes().getNames(combinationsToCover.covAttrTuple.attributeIndices), bddSet);
        		// Stored by tuple size so larger tuples visited later can subtract it.
        		assignmentBDDsByLevel.get(currentAttrTupleSize-1).add(new StrongestAssignments(currentAassignments, combinationsToCover.covAttrTuple.attributeIndices));
        	}
        } 
    	return assignments;
    }

}

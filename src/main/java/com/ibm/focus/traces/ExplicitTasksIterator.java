package com.ibm.focus.traces;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductRestrictions;

import java.util.Collection;
import java.util.Iterator;

/**
 *
 * an iterator handling explicitly-listed tasks. Each task is passed to 
 * handleOneTask, and tasks for which it returns null are skipped.
 */
public class ExplicitTasksIterator extends TasksIterator {
	private Iterator<Task> iter;
	private IteratedTask next;
		
	/**
	 * @param model explicitly provided model - this is the model we determine legal/illegal task
	 * according to. 
	 * @param considerNegativeValues 
	 */
	public ExplicitTasksIterator(CartesianProductModel model,
			CartesianProductRestrictions constraints,
			boolean considerNegativeValues,
			Collection<Task> existingTestsExplicit) {
		super(model, constraints, considerNegativeValues); 
		iter = existingTestsExplicit.iterator();
		// Prefetches so that hasNext is correct before the first call to next().
		getNext();
	}

	/**
	 * Since we are given tasks which are already abstract, we return the same task as an abstract task.
	 * The mask is ignored. 
	 */
	@Override
	protected Task concreteTaskToAbstractTask(Task task, AttributeMask mask) {
		return task;
	}

	/**
	 * Skips tasks that handleOneTask rejects by returning null. At the end of the collection next
	 * stays null.
	 */
	private void getNext() {
		next = null;	
		do {
			if(!iter.hasNext()) {
				return;
			}
			// Explicit tasks come from a collection, not a trace file, so no mask or location is
			// passed.
			next = handleOneTask(iter.next(), null, -1, null);
		} while(next == null);
	}

	@Override
	public boolean hasNext() {
		if (next != null) {
			return true;
		}
		
		return false;
	}

	@Override
	public IteratedTask next() {
		// Returns the prefetched task and advances. Past the end this returns null instead of
		// throwing NoSuchElementException.
		IteratedTask ret = next;
		getNext();
		return ret;
	}

	@Override
	public boolean differentAttributesEncountered() {
		// this iterator is initialized with a given model and has no mask, 
		// so different attributes are never reported.
		return false;
	}

	/**
	 * This iterator uses no mask.
	 */
	@Override
	public AttributeMask getMask() {
		return null;
	}

}

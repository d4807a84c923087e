/*
 * Pairs a coverage task with the restrictions attached to it and exposes the task's values as a
 * value combination. Equality, hashing and ordering all delegate to the task alone, so two
 * exclusions with the same task but different restrictions are equal and compare as zero.
 */
package com.ibm.focus.reports;

import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.tasks.CoverageTask;
import com.ibm.focus.trees.ValueCombination;

import java.util.Collection;
import java.util.List;

public class Exclusion implements ValueCombination, Comparable<Exclusion> {
	public final CoverageTask task;
	public final Collection<Restriction> restrictions;

	Exclusion(CoverageTask task, Collection<Restriction> restrictions) {
		this.task = task;
		this.restrictions = restrictions;
	}

	@Override
	public List<String> getValues() {
		return task.getValues();
	}

	@Override
	public int hashCode() {
		return task.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if ((o == null) || (!(o instanceof Exclusion))) {
			return false;
		}
		return ((Exclusion) o).task.equals(task);
	}

	@Override
	public int compareTo(Exclusion o) {
		return task.compareTo(o.task);
	}
}

/*
 * Supplies the factories used to build, project and order string-array tasks. The generator turns
 * value strings or per-attribute value indices into tasks, using the stored value lists to decode
 * indices. The projector keeps only chosen attribute positions, in the order given. The comparator
 * generator hands out one comparator per size from a shared static list that grows on demand.
 */
package com.ibm.focus.model.tasks;

import com.ibm.contest.shared.java5.focusutils.StringArrayTask;
import com.ibm.contest.shared.java5.focusutils.Task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Utility classes for {@link StringArrayTask} and useful to consume elsewhere such a task
 * <p>
 * Data saved & queried using {@code StringArrayTask}
 */
public class StringArrayTaskUtils {
	
	/**
	 * Comparison is delegated to the tasks themselves; size only takes part in equals and
	 * hashCode.
	 */
	static final class StringArrayComparator implements Comparator<StringArrayTask> {

		private final int size;
		
		StringArrayComparator(int size) {
			this.size = size;
		}
		
		@Override
		public int compare(StringArrayTask task1, StringArrayTask task2) {
			return task1.compareTo(task2);
		}

		public boolean equals(Object o) {
			if (o instanceof StringArrayComparator) {
				StringArrayComparator other = (StringArrayComparator)o;
				if (other.size == this.size) {
					return true;
				}
			}
			return false;
		}

		public int hashCode() {
			return this.size;
		}
	}

	public static class StringArrayTaskGenerator implements Tasks.TaskGenerator<StringArrayTask> {

		final ArrayList<ArrayList<String>> attrsValues;
		
		public StringArrayTaskGenerator(ArrayList<ArrayList<String>> values) {
			this.attrsValues = values;
		}
		
		@Override
		public StringArrayTask generateTask(List<String> tuple) {
			return new StringArrayTask(tuple, true);
		}

		@Override
		public StringArrayTask generateTask(int[] tuple) {
			ArrayList<String> t = new ArrayList<String>(tuple.length);
			for (int i=0; i<tuple.length;i++) {
				// Each index is looked up in its attribute's value list: with lists
				// [[a,b],[x,y,z]] and tuple {1,2} the result is [b,z].
				t.add(this.attrsValues.get(i).get(tuple[i]));
			}
			return new StringArrayTask(t, true);
		}

		@Override
		public StringArrayTask generateTask(List<String> tuple,
				int[] indices) throws Tasks.IllegalRepresentationException {
			// The indices are not used; the tuple values are taken as they are.
			return new StringArrayTask(tuple, true);
		}
	}

	static class StringArrayTaskProjector implements Tasks.TaskProjector<StringArrayTask> {
	
		private final int[] indicesToKeep;
		
		StringArrayTaskProjector(int[] indices) {
			this.indicesToKeep = indices;
		}

		@Override
		public StringArrayTask project(Task tuple) {
			ArrayList<String> subList = new ArrayList<String>(tuple.size());
			// Output order follows indicesToKeep: indices {2,0} on [a,b,c] give [c,a].
			for (int index : this.indicesToKeep) {
				subList.add(tuple.getValueAt(index));
			}
			return new StringArrayTask(subList, tuple.isGenerated());
		}
	}
	
	public static final class StringArrayTaskProjectorGenerator implements Tasks.TaskProjectorGenerator<StringArrayTask> {
	
		@Override
		public StringArrayTaskProjector generateProjector(
				int[] indices) {
			return new StringArrayTaskProjector(indices);
		}

		@Override
		public Tasks.TaskProjector<StringArrayTask> generateProjector(int[] indices,
				int[] previousIndices) {
			// previousIndices is not used, so indices always refer to positions in the tuple that
			// is passed in.
			return new StringArrayTaskProjector(indices);
		}
	}	
	
	/**
	 * Indexed by size; a slot stays null until a comparator of that size is requested.
	 */
	private static ArrayList<StringArrayComparator> comparators= new ArrayList<StringArrayComparator>();
	
	public static final class StringArrayComparatorGenerator implements Tasks.ComparatorGenerator<StringArrayTask> {
		
		public Comparator<StringArrayTask> generateComparator(int size) {
			// Pads with nulls up to and including size so that get(size) cannot go out of range;
			// from an empty list, size 2 adds three slots.
			for (int i = comparators.size(); i <= size; i++) {
				comparators.add(null);
			}
			StringArrayComparator comp = comparators.get(size);
			
			if (comp == null ) {
				comp = new StringArrayComparator(size);
			}	
			// Storing the comparator means repeated calls with the same size return the same
			// instance.
			comparators.set(size, comp);
			
			return comp;
		}
	}
}

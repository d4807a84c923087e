package com.ibm.focus.model.tasks;

import com.ibm.contest.shared.java5.focusutils.Task;

import java.util.Comparator;
import java.util.List;

/**
 * A long task efficiently represent a tuple or equivalently a test task as a list of integers describing the tuple.
 * <p>
 * Tuples are a special case of tasks 
 * <p>
 * we assume a list {@code V1,...Vn} of value sets. We also assume each value set {@code Vi} is ordered, thus it can be addressed via an integer 
 * number ranging between {@code 0} to {@code |Vi|-1}, we will use the notation {@code vi} for the given value set. In this case we say that a tuple 
 * is encoded by an integer number, or vector of numbers if it is represented by the numbers {@code d1,...dn} where {@code 0<= di <= |Vi|-1}.
 * <p>
 * Instead of saving an array of integers we can use a single long number, or more generally a sequence {@code L1,...Lk} where each {@code Lj} represent 64 bits
 * of the integer number. In that case we will try to reduce the number of long words needed to represent the whole list by saving only the number of bits needed
 * for every number,  
 * 
 * <p>Implementation note: in practice the {@code LongTask} uses one long word and represents tuples of length n that can be encoded using 64 bits or less.
 * 
 * 
 * <p>
 * Data saved & queried using {@code LongTask}
 */
@SuppressWarnings("rawtypes")
public class LongTask implements Task {
	
	/**
	 * All indices are packed in one long, with the first value set in the highest bits.
	 */
	private final long task;
	private final EncodingInfo encoding;
	private final boolean isGenerated;
	
	static final class LongComparator implements Comparator<LongTask> {

		@Override
		public int compare(LongTask task1, LongTask task2) {
			return task1.compareTo(task2);
		}

	}
	
	public static class LongTaskGenerator implements Tasks.TaskGenerator<LongTask> {
		
		private final EncodingInfo encoding;
		
		public LongTaskGenerator(EncodingInfo info) {
			this.encoding = info;
		}

		@Override
		public LongTask generateTask(List<String> tuple) throws Tasks.IllegalRepresentationException {
			return new LongTask(tuple, encoding, true);
		}
		
		@Override
		public LongTask generateTask(int[] tuple) {
			return new LongTask(tuple, encoding, true);
		}

		@Override
		public LongTask generateTask(List<String> tuple, int[] indices)
				throws Tasks.IllegalRepresentationException {
			// The tuple holds only the projected values, so it is encoded against the projected
			// encoding.
			return new LongTask(tuple, this.encoding.generateEncodingInfo(indices), true);
		}
	}
	
	static class LongTaskProjector implements Tasks.TaskProjector<LongTask> {

		private final EncodingInfo encoding;
		private final int[] indicesToKeep;
		/**
		 * When set, input tuples are already projected onto previousIndices, and indices are
		 * translated to positions within them.
		 */
		private int[] previousIndices = null;
		private int[] relativeIndices = null;
		
		LongTaskProjector(EncodingInfo info, int[] indices) {
			this.encoding = info;
			this.indicesToKeep = indices;
		}
		
		 LongTaskProjector(EncodingInfo info, int[] indices, int[] previousIndices) {
			 this.encoding = info;
			 this.indicesToKeep = indices;
			 this.previousIndices = previousIndices.clone();
			 this.relativeIndices = new int[indices.length];
			 //find index of each indices in previousIndices
			for (int i=0; i < indices.length; i++) {
				for (int j=0; j < previousIndices.length; j++) {
					if (indices[i] == previousIndices[j]) {
						this.relativeIndices[i] = j;
						break;
					}
				}
			}
		 }
		
		@Override
		public LongTask project(Task tuple) {
			if (this.previousIndices == null) {
				int[] projectedTuple = new int[this.indicesToKeep.length];
				for (int i=0; i<this.indicesToKeep.length;i++) {
					projectedTuple[i] = tuple.getIndexAt(this.indicesToKeep[i]);
				}
				return new LongTask(projectedTuple, encoding, tuple.isGenerated());
            } else {
				int[] projectedTuple = new int[this.relativeIndices.length];
				for (int i=0; i<this.indicesToKeep.length;i++) {
					projectedTuple[i] = tuple.getIndexAt(this.relativeIndices[i]);
				}
				return new LongTask(projectedTuple, encoding, tuple.isGenerated());

           	}
		}
	}
	
	public static final class LongTaskProjectorGenerator implements Tasks.TaskProjectorGenerator<LongTask> {

		private final EncodingInfo encoding;
		
		public LongTaskProjectorGenerator(EncodingInfo info) {
			this.encoding = info;
		}
		
		@Override
		public LongTaskProjector generateProjector(int[] indices) {
			return new LongTaskProjector(this.encoding.generateEncodingInfo(indices),indices);
		}
		
		@Override
		public LongTaskProjector generateProjector(int[] indices, int[] previousIndices) {
			return new LongTaskProjector(this.encoding.generateEncodingInfo(indices),indices,previousIndices);
		}
	}
	
	LongTask(List<String> tuple, EncodingInfo info, boolean generated) throws Tasks.IllegalRepresentationException {
		this.encoding = info;
		this.task = computeEncodingFromValues(tuple);
		this.isGenerated = generated;
	}
	
	LongTask(int[] tuple, EncodingInfo info, boolean generated) {
		this.encoding = info;
		this.task = computeEncodingFromIndices(tuple);
		this.isGenerated = generated;
	}
	
	@Override
	public boolean isGenerated() {
		return this.isGenerated;
	}

	@Override
	public int getIndexAt(int index) {
		// Moves the set's field to the bottom and masks it. With shift 2 and mask 7, 22 yields 5.
		return (int)((this.task >> this.encoding.tclShift[index]) & this.encoding.mask[index]);
	}

	@Override
	public String getValueAt(int index) {
		return this.encoding.values.get(index).get(getIndexAt(index));
	}

	@Override
	public int size() {
		return this.encoding.tclNumBits.length;
	}
	
	@Override
	public int hashCode() {
		// Folds the high and low 32 bits together, the same scheme as Long.hashCode.
		final int val = (int)(task ^ (task >>> 32));
		return val;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof LongTask) {
			final LongTask t = (LongTask) o;
			// EncodingInfo keeps Object equality, so tasks match only under the same instance. The
			// cache makes equal value lists yield that instance.
			if (t.encoding.equals(this.encoding)) {
				if (this.task == t.task) {
					return true;
				} 
				return false;
			}
			return false;
		}
		return false;
	}

	public int compareTo(LongTask t) {
		assert t.encoding.equals(this.encoding);
		// Raw long order is lexicographic by index while total bits stay below 64, because the
		// first set sits highest and the sign bit stays clear.
		return (this.task < t.task)? -1 : (this.task == t.task)? 0 : 1;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public int compareTo(Task o) {
		// A task of any other kind always orders after this one.
		if (!(o instanceof LongTask)) {
			return -1;
		}
		return compareTo((LongTask)o);
	}
	
	private long computeEncodingFromValues(List<String> tuple) throws Tasks.IllegalRepresentationException {
		long encodedVal = 0;
		// A size mismatch throws IllegalArgumentException, while an unknown value throws
		// IllegalRepresentationException.
		if (tuple.size() != encoding.tclNumBits.length) {
			throw new IllegalArgumentException("task size doesn't match attributes number");
		}
		
		for (int i=0; i< tuple.size(); i++) {
			Integer index = this.encoding.valueToIndex.get(i).get(tuple.get(i));
			if (index == null) {
				throw new Tasks.IllegalRepresentationException("Value "+ tuple.get(i) + " is illegal");
			}
			// Sets of 3 and 2 bits with indices 5 and 2 give (5<<2)|2 = 22.
			encodedVal = (encodedVal << this.encoding.tclNumBits[i]) | index;
		}
		return encodedVal;
	}
 	
	private long computeEncodingFromIndices(int[] tuple) {
 		long encodedVal = 0;
		// Indices are not range-checked. Each must be below its set's size, or its extra bits
		// overlap the field above.
		for (int i=0; i<tuple.length; i++) {
			encodedVal = (encodedVal << this.encoding.tclNumBits[i]) | tuple[i];
		}
 		return encodedVal;
 	}

	private static LongComparator comparator = null; 

	public static final class LongComparatorGenerator implements Tasks.ComparatorGenerator<LongTask> {
		/**
		 * One comparator is shared for every size and created on first request.
		 */
		public Comparator<LongTask> generateComparator(int size) {
			if (comparator == null) {
				comparator = new LongComparator();
			}
			return comparator;
		}
	}
	
	public String toString() {
		StringBuilder result = new StringBuilder("[");
		for (int i=0; i < size(); i++) {
			result.append(this.getValueAt(i)); result.append(", ");
		}
		if (size() > 0) {
			result.setLength(result.length()-2);
		}
		result.append(']');
		return(result.toString());
	}

	@Override
	public boolean isIndicesSupported() {
		return true;
	}
	
}

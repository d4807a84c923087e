package com.ibm.contest.shared.java5.focusutils;

import java.util.ArrayList;
import java.util.List;

/**
 * A task held as its value strings. Values may be null. Equality and order depend on the values
 * only; the task orders after any other kind of task.
 */
public class StringArrayTask implements Task {

	private final List<String> values;
	private final boolean generated;

	public StringArrayTask(List<String> values, boolean generated) {
		this.values = new ArrayList<String>(values);
		this.generated = generated;
	}

	@Override
	public String getValueAt(int index) {
		return values.get(index);
	}

	@Override
	public int size() {
		return values.size();
	}

	@Override
	public int getIndexAt(int index) {
		throw new UnsupportedOperationException("value indices are not supported by StringArrayTask");
	}

	@Override
	public boolean isGenerated() {
		return generated;
	}

	@Override
	public boolean isIndicesSupported() {
		return false;
	}

	/**
	 * Element by element with nulls first; on a common prefix the shorter task comes first.
	 */
	@Override
	public int compareTo(Task o) {
		if (!(o instanceof StringArrayTask))
			return 1;
		List<String> other = ((StringArrayTask) o).values;
		for (int i = 0; i < values.size() && i < other.size(); i++) {
			String a = values.get(i), b = other.get(i);
			int c = a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b));
			if (c != 0)
				return c;
		}
		return Integer.compare(values.size(), other.size());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof StringArrayTask && values.equals(((StringArrayTask) o).values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}

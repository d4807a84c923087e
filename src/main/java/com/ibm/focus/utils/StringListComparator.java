package com.ibm.focus.utils;

import java.util.Comparator;
import java.util.List;

/**
 * Orders lists of strings element by element; on a common prefix the shorter list comes first.
 */
public class StringListComparator implements Comparator<List<String>> {

	@Override
	public int compare(List<String> a, List<String> b) {
		for (int i = 0; i < a.size() && i < b.size(); i++) {
			int c = a.get(i).compareTo(b.get(i));
			if (c != 0)
				return c;
		}
		return Integer.compare(a.size(), b.size());
	}
}

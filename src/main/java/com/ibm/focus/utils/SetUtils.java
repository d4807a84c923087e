/*
 * Reports whether any string from a collection is in a set; an empty collection gives false.
 */
package com.ibm.focus.utils;

import java.util.Collection;
import java.util.Set;

public class SetUtils {
	public static boolean containsOne(Collection<String> contained, Set<String> container) {
		for (String val:contained) {
			if (container.contains(val))
				return true;
		}
		return false;
	}

}

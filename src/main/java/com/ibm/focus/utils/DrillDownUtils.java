/*
 * Groups drill-down units by their value in one attribute column, and tallies how many units fall
 * on each output index.
 */
package com.ibm.focus.utils;

import com.ibm.contest.shared.java5.focusutils.DrillDownUnit;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DrillDownUtils {
	public static <T extends DrillDownUnit> Map<String, List<T>> partition(List<T> data, int column) {
		// A TreeMap keeps the groups sorted by value, and each group's list keeps the units in
		// input order.
		Map<String, List<T>> partition = new TreeMap<String, List<T>>();
		for (T task : data) {
			String val = task.getAttrVal(column);
			List<T> valTasks = partition.get(val);
			if (valTasks == null) {
				valTasks = new LinkedList<T>();
				partition.put(val, valTasks);
			}
			valTasks.add(task);
		}
		return partition;
	}

	public static <T extends DrillDownUnit> int[] countOutputs(List<T> data) {
		// The data must be non-empty, since the first unit sets the array size, and every unit's
		// output must lie in that range.
		int numOutputs = data.get(0).numOutputs();
		int[] result = new int[numOutputs];
		for (T unit : data) {
			result[unit.output()]++;
		}
		return result;
	}
}

package com.ibm.contest.shared;

import java.util.Iterator;
import java.util.SortedSet;

/**
 * Utilities for handing a set of numbers (integers).
 *
 */
public class NumSetUtils {

    /**
     * Return the printed form of a given set of numbers.
     * For example, 1,2,3,5,7,8,9,11,13,14,19 becomes:
     *   "1-3,5,7-9,11,13-14,19"
     */
    public static String numSetToString(SortedSet<Integer> numSet) {
        // MIN_VALUE + 1 never equals a nonnegative input, so the first element always starts a new
        // range.
        final int NOT_A_VALUE = Integer.MIN_VALUE;
        StringBuffer sb = new StringBuffer();
        int lastValue = NOT_A_VALUE;
        boolean inRange = false;
        for (Iterator<Integer> iter = numSet.iterator(); iter.hasNext(); ) {
            int i = iter.next();
            boolean isLast = !iter.hasNext();
            if (i < 0)
                throw new IllegalArgumentException("negative: " + i);
            // A run is written when a gap appears or the set ends. For 10,11,13: ",10" is written,
            // 11 extends the run, then 13 writes "-11" and ",13".
            if (i == lastValue + 1) {
                // i is part of range
                if (isLast) {
                    sb.append('-').append(i);
                } else {
                    inRange = true;
                }
            } else {
                // i is the start of a new range
                if (inRange) {
                    sb.append('-').append(lastValue);
                    inRange = false;
                }
                sb.append(',').append(i);
            }
            if (isLast)
                break;

            lastValue = i;
        }
        // Every element that starts a run gets a leading comma, so exactly one comma is removed at
        // the front. An empty set gives "".
        if (sb.length() > 0) {
            assert sb.charAt(0) == ',';
            sb.deleteCharAt(0);
        }
        return sb.toString();
    }
}

/*
 * JUnit tests that build sorted integer sets and check the range strings that numSetToString
 * produces, covering null, empty, negative, single values, lone values and ranges at the start,
 * middle and end.
 */
package com.ibm.contest.shared;

import java.util.TreeSet;

import org.junit.Assert;
import org.junit.Test;

/**
 * JUnit tests for the NumSetUtils class.
 *
 */
public class NumSetUtilsTest {

    /**
     * Calling iterator() on the null set throws the expected NullPointerException.
     */
    @Test(expected=NullPointerException.class)
    public void testNull() {
        NumSetUtils.numSetToString(null);
    }

    /**
     * A TreeSet sorts and deduplicates the varargs, matching the SortedSet that numSetToString
     * expects.
     */
    private static void test(String expected, int ... nums) {
        TreeSet<Integer> nums_ = new TreeSet<Integer>();
        for (int num : nums)
            nums_.add(num);
        Assert.assertEquals(expected, NumSetUtils.numSetToString(nums_));
    }
    
    @Test
    public void testEmpty() {
        // With no elements the buffer stays empty, so the leading comma is never stripped and the
        // result is "".
        test("");
    }

    @Test(expected=IllegalArgumentException.class)
    public void testNegative() {
        // The first element -1 throws before any string is returned, so the null expected value is
        // never compared.
        test(null, -1, 2, 3, 5);
    }

    @Test
    public void testOne() {
        test("10", 10);
    }

    @Test
    public void testTwo() {
        test("10,12", 10, 12);
    }

    @Test
    public void testMany() {
        test("10,12,20,32", 10, 12, 20, 32);
    }

    @Test
    public void testMinRange() {
        test("10-11", 10, 11);
    }

    @Test
    public void testLongRange() {
        test("10-13", 10, 11, 12, 13);
    }

    @Test
    public void testComplexRangeInStart() {
        test("10-11,13", 10, 11, 13);
    }

    @Test
    public void testComplexRangeInEnd() {
        test("10,12-13", 10, 12, 13);
    }

    @Test
    public void testTwoRanges() {
        test("10-11,13-14", 10, 11, 13, 14);
    }

    @Test
    public void testVeryComplex() {
        // Traced through the code: 10 and 11 give "10-11", 13 to 15 give "13-15", 20 and 23 stand
        // alone, and 27 as the last element closes "25-27".
        test("10-11,13-15,20,23,25-27", 10, 11, 13, 14, 15, 20, 23, 25, 26, 27);
    }
}

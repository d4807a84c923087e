/*
 * Assertion helpers that compare sets, lists and arrays element by element through
 * compareBasicObjects, after checkNullEquality settles the case where either side is null.
 */
package com.ibm.contest.shared.testutil;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import junit.framework.TestCase;

public class CompareGeneralObjects
{
	/**
	 * Pairs elements by each set's own iteration order, so both sets must sort the same way; for
	 * example, expected {1,2} compared with a set that iterates 2 then 1 fails.
	 */
	public static void compareTreeSets (TreeSet expectedSet, TreeSet set)
	{
		if (!checkNullEquality (expectedSet, set))
		{
			TestCase.assertEquals (expectedSet.size (), set.size ());
			Iterator iterator = set.iterator ();
			for (Object expectedObject : expectedSet)
			{
				Object object = iterator.next ();
				compareBasicObjects (expectedObject, object);
			}
		}
	}

	public static void compareBasicSets (Set expectedSet, Set set)
	{
		if (!checkNullEquality (expectedSet, set))
		{
			TestCase.assertEquals (expectedSet.size (), set.size ());
			for (Object expectedObject : expectedSet)
			{
				// Membership uses the actual set's contains, so order is ignored; with equal
				// sizes, finding every expected element means both sets hold the same elements.
				TestCase.assertTrue (expectedObject.toString (), set.contains (expectedObject));
			}
		}
	}

	public static void compareBasicLists (List expected, List actual)
	{
		if (!checkNullEquality (expected, actual))
		{
			TestCase.assertEquals (expected.size (), actual.size ());
			Iterator iterator = actual.iterator ();
			for (Object expectedObject : expected)
			{
				Object actualObject = iterator.next ();
				compareBasicObjects (expectedObject, actualObject);
			}
		}
	}

	public static void compareBasicArrays (Object[] expected, Object[] actual)
	{
		if (!checkNullEquality (expected, actual))
		{
			TestCase.assertEquals (expected.length, actual.length);
			for (int i = 0; i < expected.length; i ++)
			{
				compareBasicObjects (expected[i], actual[i]);
			}
		}
	}

	public static void compareBasicObjects (Object expected, Object actual)
	{
		if (expected == null)
		{
			TestCase.assertNull (actual);
		}
		else
		{
			TestCase.assertEquals (expected, actual);
		}
	}

	/**
	 * Returns true when both are null, leaving nothing to compare; fails when only actual is null;
	 * returns false when both are non-null, so callers go on to compare contents.
	 */
	public static boolean checkNullEquality (Object expected, Object actual)
	{
		if (expected == null)
		{
			TestCase.assertNull (actual);
			return true;
		}
		else if (actual == null)
		{
			TestCase.fail ();
		}
		return false;
	}
}

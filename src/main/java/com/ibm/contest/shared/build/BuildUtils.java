/*
 * Assertion helpers for build and regression checks: each one returns quietly when the check
 * passes and otherwise throws BuildException, or RegexMismatchException for a failed regex match,
 * instead of returning a flag. Iterable comparison checks nulls first, then compares in order, or
 * as sets when either side is a HashSet. Set differences and the examined exception chain go to
 * the "buildOrRegression" logger at FINE. Under ExecutionLoggerFactory's console handler, FINE
 * records reach only that logger's file.
 */
package com.ibm.contest.shared.build;

import com.ibm.contest.shared.FileUtilities;
import com.ibm.contest.shared.controlledprocess.ExecutionLoggerFactory;
import com.ibm.contest.shared.exceptions.BuildException;
import com.ibm.contest.shared.exceptions.RegexMismatchException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class BuildUtils {
	// parent of the current working directory
	public static File CONTEST_DIR = FileUtilities.CURRENT_WORKING_DIR.getParentFile();
	
	/**
	 * Configured once by ExecutionLoggerFactory; FINE records end up in buildOrRegression.log, not
	 * on the console.
	 */
	private static Logger el = ExecutionLoggerFactory.get("buildOrRegression");

	public static void verifyEqual(Object expected, Object actual) {
		// Reference equality also covers both being null; a null expected with a non-null actual
		// falls through to the throw.
		if (expected == actual)
			return;
		if (expected != null && expected.equals(actual))
			return;
		throw new BuildException(String.format("value mismatch - " + 
				"%nexpected [%s]%nactual   [%s]", expected, actual));
	}

	public static <T> void verifyEqual(Iterable<? extends T> expected,  Iterable<? extends T> actual) {
		if (expected == null) {
			if (actual == null)
				return;

			throw new BuildException("value mismatch: expected null");
		}

		if (actual == null)
			throw new BuildException("value mismatch: actual null");

		verifyEqualNonnullIterables(expected, actual);
	}

	private static <T> void verifyEqualNonnullIterables(Iterable<? extends T> expected, Iterable<? extends T> actual) {
		// Either side being a HashSet switches to an unordered comparison that also collapses
		// duplicates, so the list [a, a, b] passes against the set {a, b}.
		if ((expected instanceof HashSet) || (actual instanceof HashSet)) {
			// compared as sets, ignoring order
			verifyEqualSets(toHashSet(expected), toHashSet(actual));
			return;
		}
		
		Iterator<? extends T> exp = expected.iterator();
		Iterator<? extends T> act = actual.iterator();
		int index = 0;

		while (exp.hasNext()) {
			T nextExp = exp.next();

			if (!act.hasNext())
				throw new BuildException("actual shorter than expected, " +
						"first missing value at index " + index + ": " + nextExp);

			T nextAct = act.next();
			try {
				verifyEqual(nextExp, nextAct);
			} catch (BuildException e) {
				// The element message is kept and the position is appended, so a failure reads
				// like "...actual [x] at index 2".
				throw new BuildException(e.getMessage() + " at index " + index);
			}
			
			++index;
		}

		// Reached only after every expected element matched, so any remaining actual element is
		// one too many.
		if (act.hasNext()) {
			throw new BuildException("actual longer than expected, " +
					"first superfluous value at index" +
					index + ": " + act.next());
		}
	}
	
	private static <T> HashSet<T> toHashSet(Iterable<? extends T> it) {
		// A HashSet is returned as is; verifyEqualSets clones its actual side before removing, so
		// the caller's set is left intact.
		if (it instanceof HashSet)
			return (HashSet<T>) it;
		HashSet<T> s = new HashSet<T>();
		for (T o : it)
			s.add(o);
		return s;
	}

	private static <T> void verifyEqualSets(Set<? extends T> expected, HashSet<? extends T> actual) {
		// Removing each expected element from the copy leaves exactly the unexpected ones; for
		// expected {a, b} and actual {b, c}, a is logged missing and c unexpected.
		HashSet<? extends T> actualCopy = (HashSet<? extends T>) actual.clone();
		boolean different = false;
		for (T o : expected) {
			if (!actualCopy.remove(o)) {
				el.fine("missing: " + o);
				different = true;
			}
		}
		for (T o : actualCopy) {
			el.fine("unexpected: " + o);
			different = true;
		}
		if (different)
			throw new BuildException("set not as expected, see log");
	}
	
	public static <Threshold, Actual extends Comparable<? super Threshold>>
	void verifyAtLeast(Threshold threshold, Actual actual) {
		// Equal values pass: threshold 5 with actual 5 is accepted, actual 4 throws.
		if (actual.compareTo(threshold) < 0)
			throw new BuildException(String.format("value mismatch - " + 
					"expected at least %s, actual %s", threshold, actual));
	}
	
	public static <Min, Actual extends Comparable<? super Min>, Max extends Comparable<? super Actual>>
	void verifyInRange(Min min, Max max, Actual actual) {
		// Both bounds are inclusive: with min 1 and max 3, actual 3 passes and 4 throws.
		if (actual.compareTo(min) < 0 || max.compareTo(actual) < 0)
			throw new BuildException(String.format("value mismatch - " + 
					"expected to be in [%s, %s], actual %s", min, max, actual));
	}

	/**
	 * Picks the Matcher method to run: whole input, prefix only, or the next match anywhere.
	 */
	public static enum MatchType {
		MATCHES { boolean invoke(Matcher m) { return m.matches(); } },
		LOOKINGAT { boolean invoke(Matcher m) { return m.lookingAt(); } },
		FIND { boolean invoke(Matcher m) { return m.find(); } };
		
		abstract boolean invoke(Matcher m);
	}
	
	public static void verifyMatch(Matcher m, MatchType type, String... expectedCaptureGroupValues) {
		// With FIND the matcher advances, so calling again on the same matcher checks the next
		// occurrence.
		if (!type.invoke(m))
			throw new RegexMismatchException(m, type);

		int groupNum = 0;
		// Arguments map to groups 1, 2, ... in order; passing (null, "x") checks only group 2.
		for (String expectedValue : expectedCaptureGroupValues) {
			++groupNum;
			if (expectedValue != null) // null used meaning don't check
				verifyEqual(expectedValue, m.group(groupNum));
		}
	}

	public static void verify(boolean cond) {
		if (!cond)
			throw new BuildException("a check failed - see stack trace and log");
	}
	
	public static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			// Wrapping the NumberFormatException lets callers handle every failed check through
			// the one BuildException type.
			throw new BuildException(e);
		}
	}
	
	public static void verifyReaderEnded(Reader reader) throws IOException {
		int ch;
		
		// Consumes the rest of the reader; the first non-whitespace character fails the check.
		while ((ch = reader.read()) != -1)
			verify(Character.isWhitespace(ch));
	}
	
	@SuppressWarnings("all")
	public static void verifyExceptionMsgContains(Exception e, String expectedContent) {
		if (e == null)
			throw new NullPointerException();
		
		// Walks the cause chain, so a wrapper saying "failed" whose cause says "file x missing"
		// still matches "x missing".
		for (Throwable t = e; t != null; t = t.getCause())
			if (t.getMessage() != null && t.getMessage().contains(expectedContent))
				return;

		el.log(Level.FINE, "\"" + expectedContent +
				"\" not found in exception message(s). The examined stack trace is:", e);
		throw new BuildException("\"" + expectedContent +
				"\" not found in exception message(s), see log");
	}
}

package com.ibm.focus.model.cp;

import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attributes;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A wrapper class around {@link BDD} to be used instead of jdd.bdd.BDD. The
 * wrapper deals with all communications between different reasoners regarding
 * elements in the domain (that is, count attributes is considered)
 */
public class BddJddWrapper {

	/**
	 * String attributes are registered first because each CounterVar looks its counted attributes
	 * up in stringVars. When auxAttributes is non-empty, attributes must be a
	 * CartesianProductAttributes, or the cast below throws.
	 */
	public BddJddWrapper(Attributes attributes, Attributes auxAttributes) {
		for (int i = 0; i < attributes.size(); i++) {
			Attribute attribute = attributes.get(i);
			assert (!attribute.isCounter());
			addStringVar(attribute.getName(), attribute.getSetOfValues());
		}
		for (int i = 0; i < auxAttributes.size(); i++) {
			CartesianProductAttribute attribute = (CartesianProductAttribute) auxAttributes
					.get(i);
			assert (attribute.getType() == Attribute.AttributeType.COUNTER);
			CounterVar cv = new CounterVar(attribute.getName(),
					((CartesianProductAttributes) attributes)
							.getCountedValues(attribute));
			counterVars.put(attribute.getName(), cv);

		}
	}

	public BDD FALSE() {
		return new BDD(jdd.getZero());
	}

	public BDD TRUE() {
		return new BDD(jdd.getOne());
	}

	public BDD getBddForVarValue(String varName, String val) {
		return getVar(varName).getBddForVarValue(val);
	}

	public BDD getBddForVarValue(int varIndex, String val) {
		return getVar(varIndex).getBddForVarValue(val);
	}

	public BDD getBddForVarValue(int varIndex, int valIndex) {
		return getVar(varIndex).getBddForVarValue(valIndex);
	}

	public BDD getDomain() {
		return domain;
	}

	Map<Integer, Boolean> getBinaryRepresentation(String attr, int valIdx) {
		StringVar stringVar = stringVars.get(attr);
		if (stringVar == null)
			return null;
		return getBinaryRepresentation(stringVar, valIdx);
	}

	Set<Map<Integer, Boolean>> getNonDomainBinaryRepresentation(String attr) {
		StringVar stringVar = stringVars.get(attr);
		if (stringVar == null)
			return null;
		Set<Map<Integer, Boolean>> ret = new HashSet<>();
		// Codes from numVals up to 2^numBits - 1 encode no value. For example, 3 values use 2
		// bits, which leaves code 3 outside the domain.
		for (int i = stringVar.numVals; i < Math.pow(2, stringVar.numBits); i++)
			ret.add(getBinaryRepresentation(stringVar, i));
		return ret;
	}

	int getNumLevels() {
		return lastLevel + 1;
	}

	private Map<Integer, Boolean> getBinaryRepresentation(StringVar stringVar,
			int valIdx) {
		Map<Integer, Boolean> ret = new HashMap<>();
		BigInteger index = BigInteger.valueOf(valIdx);
		// Bits are taken from the low end while walking from the last level back, so levels[0]
		// receives the most significant bit. With two bits, valIdx 2 maps levels[0] to true and
		// levels[1] to false.
		for (int i = stringVar.numBits - 1; i >= 0; i--) {
			ret.put(stringVar.levels[i], index.testBit(0));
			index = index.shiftRight(1);
		}
		return ret;
	}

	private StringVar addStringVar(String name, List<String> values) {
		StringVar ret = new StringVar(name, values);
		stringVars.put(name, ret);
		sortedStringVars.add(ret);
		domain = domain.and(ret.getDomain());
		return ret;
	}

	/**
	 * A string variable hides a counter of the same name.
	 */
	private Var getVar(String name) {
		if (stringVars.containsKey(name))
			return stringVars.get(name);
		else
			return counterVars.get(name);
	}

	private StringVar getVar(int index) {
		return sortedStringVars.get(index);
	}

	private boolean[] getIncludedLevels(List<StringVar> vars) {
		boolean[] includedLevels = new boolean[lastLevel + 1];
		for (int i = 0; i < lastLevel + 1; i++)
			includedLevels[i] = false;
		for (StringVar var : vars) {
			for (int level : var.getLevels()) {
				includedLevels[level] = true;
			}
		}
		return includedLevels;
	}

	private double satCount_rec(int bdd, boolean[] includedLevels)
			throws BddIterationException {
		if (bdd == jdd.getZero())
			return 0;
		if (bdd == jdd.getOne())
			return 1;
		else {
			double ret;
			int low = jdd.getLow(bdd);
			// count the number of don't cares between var and low
			int relevantDontCaresInLow = 0;
			// if low is a terminal, there is no level to check
			if (low != jdd.getZero() && low != jdd.getOne())
				if (!includedLevels[jdd.getVar(low)])
					throw new BddIterationException(
							"BDD contains a variable not included in the variable set (level "
									+ jdd.getVar(low) + ")");
			for (int i = jdd.getVar(bdd) + 1; i < jdd.getVar(low); i++) {
				if (includedLevels[i])
					relevantDontCaresInLow++;
			}
			int high = jdd.getHigh(bdd);
			int relevantDontCaresInHigh = 0;
			// if high is a terminal, there is no level to check
			if (high != jdd.getZero() && high != jdd.getOne())
				if (!includedLevels[jdd.getVar(high)])
					throw new BddIterationException(
							"BDD contains a variable not included in the variable set (level "
									+ jdd.getVar(high) + ")");
			for (int i = jdd.getVar(bdd) + 1; i < jdd.getVar(high); i++) {
				if (includedLevels[i])
					relevantDontCaresInHigh++;
			}

			// Levels skipped on an edge are free in both values, so every skipped level in the set
			// doubles the child's count. For example, a node at level 1 with its low child at
			// level 4 and levels 2 and 3 included multiplies the low count by 4.
			ret = Math.pow(2, relevantDontCaresInLow)
					* satCount_rec(low, includedLevels)
					+ Math.pow(2, relevantDontCaresInHigh)
					* satCount_rec(high, includedLevels);
			return ret;
		}
	}

	@SuppressWarnings("serial")
	public static class BddIterationException extends Exception {
		BddIterationException(String message) {
			super(message);
		}
	}

	public class AllSatIterator implements ListIterator<List<Integer>> {

		private BDD theBdd;
		private boolean[] includedLevels;
		private List<StringVar> vars;

		// The rest of the fields describe the iterator state and are undefined
		// if there is no next/previous, respectively.

		// The state of last iteration, storing levels, for each
		// level the value in the satisfying assignment (if
		// determined, -1 for don't care) and the current BDD
		private int[] nextBdds;
		private int[] nextSat;
		private int nextIndex; // of next iteration
		private int[] prevBdds;
		private int[] prevSat;

		private boolean reportDontCares;

		/**
		 * Creates an iterator over all string variables, placed before the
		 * first element.
		 */
		private AllSatIterator(BDD theBdd, boolean reportDontCares)
				throws BddIterationException {
			this(theBdd, sortedStringVars, true, reportDontCares);
		}

		/**
		 * Creates an iterator over the given BDD with the levels of the given
		 * vars. When "fromBeginning" is true the iterator is placed before the
		 * first element. Otherwise it is placed after the last element.
		 * 
		 * @param theBdd
		 * @param vars
		 * @param fromBeginning
		 * @param reportDontCares
		 * @throws BddIterationException
		 *             if the BDD contains levels not in the levels of vars
		 */
		private AllSatIterator(BDD theBdd, List<StringVar> vars,
				boolean fromBeginning, boolean reportDontCares)
				throws BddIterationException {
			this.vars = vars;
			this.includedLevels = getIncludedLevels(vars);
			this.theBdd = theBdd;
			this.reportDontCares = reportDontCares;
			// Before the first element, nextSat is the lexicographically smallest solution. After
			// the last element, nextIndex equals the solution count and prevSat is the largest
			// solution.
			if (fromBeginning) {
				this.nextIndex = 0;
				nextSat = new int[lastLevel + 1];
				nextBdds = new int[lastLevel + 1];
				prevSat = null;
				prevBdds = null;
				// First call to next will start iteration
				assignLowestToVars(theBdd.int_bdd, 0);
			} else {
				this.nextIndex = (int) theBdd.satCount(this.includedLevels);
				prevSat = new int[lastLevel + 1];
				prevBdds = new int[lastLevel + 1];
				nextSat = null;
				nextBdds = null;
				assignHighestToVars(theBdd.int_bdd, 0);
			}
		}

		/**
		 * Positions the iterator so that next() returns initLocation if it satisfies the BDD, and
		 * otherwise the first solution after it. previous() returns the solution before that.
		 * reportDontCares keeps its default false here, so skipped variables are reported as
		 * concrete values.
		 */
		private AllSatIterator(BDD theBDD, List<StringVar> vars,
				List<Integer> initLocation) throws BddIterationException {
			assert vars.size() == initLocation.size();
			this.theBdd = theBDD;
			this.vars = vars;
			this.includedLevels = getIncludedLevels(vars);

			// A FALSE BDD has no solutions in either direction, and nextIndex stays 0.
			if (theBDD.isFalse()) {
				nextSat = null;
				nextBdds = null;
				prevSat = null;
				prevBdds = null;
				return;
			}
			// Compute the required satisfying assigment from the required value
			// of each var
			int[] requested = new int[lastLevel + 1];
			// -1 marks levels the given variables do not fix. Those levels fall back to 0 below.
			for (int i = 0; i <= lastLevel; i++)
				requested[i] = -1;
			for (int i = 0; i < vars.size(); i++) {
				StringVar var = vars.get(i);
				int val = initLocation.get(i);
				var.setValueInSatVector(requested, val);
			}
			nextSat = new int[lastLevel + 1];
			nextBdds = new int[lastLevel + 1];
			prevSat = new int[lastLevel + 1];
			prevBdds = new int[lastLevel + 1];

			int curBdd = theBdd.int_bdd;
			int i;
			for (i = 0; i <= lastLevel; i++) {
				nextBdds[i] = curBdd;
				prevBdds[i] = curBdd;
				if (curBdd != jdd.getOne() && i >= jdd.getVar(curBdd)) {
					if (!includedLevels[i]) { // this may be a don't care node,
												// report meaningful error
						throw new BddIterationException(
								"BDD contains a variable not included in the iterator (level "
										+ i + ")");
					}
					// The requested bit is 0 but only the high branch survives, so every solution
					// here is greater. The smallest of them becomes next, and retreatVars derives
					// previous from a copy of it.
					if (requested[i] == 0) {
						if (jdd.getLow(curBdd) == jdd.getZero()) {
							nextSat[i] = 1;
							prevSat[i] = 1;
							assignLowestToVars(jdd.getHigh(curBdd), i + 1);
							prevSat = nextSat.clone();
							prevBdds = nextBdds.clone();
							retreatVars();
							break;
						} else {
							nextSat[i] = 0;
							prevSat[i] = 0;
							curBdd = jdd.getLow(curBdd);
						}
					} else {
						// The requested bit is 1 but only the low branch survives, so every
						// solution here is smaller. The largest of them becomes previous, and
						// advanceVars derives next from a copy of it.
						if (jdd.getHigh(curBdd) == jdd.getZero()) {
							nextSat[i] = 0;
							prevSat[i] = 0;
							assignHighestToVars(jdd.getLow(curBdd), i + 1);
							nextSat = prevSat.clone();
							nextBdds = prevBdds.clone();
							advanceVars();
							break;
						} else {
							nextSat[i] = 1;
							prevSat[i] = 1;
							curBdd = jdd.getHigh(curBdd);
						}
					}
				} else {
					// The level is skipped by the BDD or lies below the ONE terminal, so the
					// requested bit is kept as it is.
					if (requested[i] >= 0)
						nextSat[i] = requested[i];
					else
						nextSat[i] = 0;
					prevSat[i] = nextSat[i];
				}

			}
			// The loop ran to the end without breaking, so the requested assignment is itself a
			// solution. next stays on it, and previous moves one step back.
			if (i == lastLevel + 1)
				retreatVars();
			computeNextIndex();
		}

		private void computeNextIndex() throws BddIterationException {
			if (nextSat == null) {
				nextIndex = (int) theBdd.satCount(this.includedLevels);
				return;
			}
			// nextIndex is the number of solutions ordered before nextSat. At every included level
			// set to 1, all solutions through the low branch come earlier. The skipped-level loop
			// below counts the included levels between i and the low child.
			nextIndex = 0;
			for (int i = 0; i <= lastLevel; i++) {
				if (includedLevels[i] && nextSat[i] == 1) {
					int curBdd = nextBdds[i];
					int low = jdd.getLow(curBdd);
					int relevantDontCares = 0;
					for (int j = i + 1; j < jdd.getVar(low); j++)
						if (includedLevels[j])
							relevantDontCares++;

					nextIndex += satCount_rec(low, includedLevels)
							* Math.pow(2, relevantDontCares);
				}
			}

		}

		/**
		 * Return a copy of the given iterator
		 * 
		 * @param cloneFrom
		 */
		public AllSatIterator(AllSatIterator cloneFrom) {
			if (cloneFrom.nextSat == null) {
				this.nextSat = null;
				this.nextBdds = null;
			} else {
				this.nextSat = cloneFrom.nextSat.clone();
				this.nextBdds = cloneFrom.nextBdds.clone();
			}
			if (cloneFrom.prevSat == null) {
				this.prevSat = null;
				this.prevBdds = null;
			} else {
				this.prevSat = cloneFrom.prevSat.clone();
				this.prevBdds = cloneFrom.prevBdds.clone();
			}
			// should be ok just to copy the references to includedLevels and
			// vars
			this.vars = cloneFrom.vars;
			this.includedLevels = cloneFrom.includedLevels;
			this.nextIndex = cloneFrom.nextIndex;
			this.reportDontCares = cloneFrom.reportDontCares;
		}

		/**
		 * Returns true if the iterator has more elements.
		 */
		@Override
		public boolean hasNext() {
			if (nextSat != null)
				return true;
			else
				return false;
		}

		/**
		 * Returns true if this list iterator has elements when traversing the
		 * list in the reverse direction.
		 */
		@Override
		public boolean hasPrevious() {
			if (prevSat != null)
				return true;
			else
				return false;
		}

		/**
		 * Returns the next element in the iteration.
		 */
		@Override
		public List<Integer> next() {
			if (!hasNext())
				throw new NoSuchElementException();
			List<Integer> ret = new Vector<Integer>();
			for (Var var : vars)
				ret.add(var.getValueInSatVector(nextSat));
			// ListIterator.next cannot throw the checked BddIterationException, so it is rethrown
			// unchecked.
			try {
				advanceVars();
			} catch (BddIterationException e) {
				throw new RuntimeException(e.getMessage());
			}
			nextIndex++;
			return ret;
		}

		/**
		 * Returns the index of the element that would be returned by a
		 * subsequent call to next.
		 */
		@Override
		public int nextIndex() {
			return nextIndex;
		}

		/**
		 * Returns the previous element in the list and moves the cursor
		 * position backwards.
		 */
		@Override
		public List<Integer> previous() {
			if (!hasPrevious()) {
				throw new NoSuchElementException();
			}
			List<Integer> ret = new Vector<Integer>();
			for (Var var : vars)
				ret.add(var.getValueInSatVector(prevSat));
			try {
				retreatVars();
			} catch (BddIterationException e) {
				throw new RuntimeException(e.getMessage());
			}
			nextIndex--;
			return ret;
		}

		/**
		 * Returns the index of the element that would be returned by a
		 * subsequent call to previous.
		 */
		@Override
		public int previousIndex() {
			return nextIndex - 1;
		}

		/**
		 * Optional operation -- see ListIterator.remove
		 */
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Optional operation -- see ListIterator.add
		 */
		@Override
		public void add(List<Integer> o) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Optional operation -- see ListIterator.set
		 */
		@Override
		public void set(List<Integer> o) {
			throw new UnsupportedOperationException();
		}

		/**
		 * prev receives the current next first, so that previous() right after next() returns the
		 * same element, as ListIterator requires.
		 */
		private void advanceVars() throws BddIterationException {
			// Put current values on prev
			if (prevSat == null) {
				prevSat = new int[lastLevel + 1];
				prevBdds = new int[lastLevel + 1];
			}
			// Element-wise copy into existing arrays, so that prev does not alias next.
			for (int i = 0; i < lastLevel + 1; i++) {
				prevSat[i] = nextSat[i];
				prevBdds[i] = nextBdds[i];
			}

			// This works like a binary increment from the last level: levels holding 1 or -1
			// carry, and levels outside the iterator's variables are passed over. The first
			// included 0 that can become 1 is flipped, and everything below it is reset to its
			// lowest completion.
			for (int i = lastLevel; i >= 0; i--) {
				if (nextSat[i] == 1 || nextSat[i] == -1)
					continue;
				if (!includedLevels[i]) {
					continue;
				}
				// We found a level where to advance
				int bdd = nextBdds[i];
				// Below the ONE terminal every level is free, so flipping this one and zeroing the
				// rest is the next solution.
				if (bdd == jdd.getOne()) {
					nextSat[i] = 1;
					for (int j = i + 1; j <= lastLevel; j++) {
						nextSat[j] = 0;
						nextBdds[j] = bdd;
					}
					return;
				}
				// The node lies deeper than level i, so both values of i are valid here.
				if (i < jdd.getVar(bdd)) {
					// This is a don't care node
					nextSat[i] = 1;
					assignLowestToVars(bdd, i + 1);
					return;
				} else {
					if (jdd.getHigh(bdd) != jdd.getZero()) {
						// This is a node that is not the sink
						// Find next to advance
						nextSat[i] = 1;
						assignLowestToVars(jdd.getHigh(bdd), i + 1);
						return;

					}
				}
			}
			// Didn't move, reached end of iteration
			nextSat = null;
			nextBdds = null;
		}

		/**
		 * Descends choosing low whenever it is not ZERO, which yields the smallest solution below
		 * startLevel. Reaching ZERO means there is no next element.
		 */
		private void assignLowestToVars(int bdd, int startLevel)
				throws BddIterationException {
			int curLevel = startLevel;

			if (bdd == jdd.getZero()) { // backtrack
				nextSat = null;
				nextBdds = null;
				return;
			}

			if (bdd == jdd.getOne()) {
				for (int i = curLevel; i <= lastLevel; i++) {
					nextSat[i] = 0;
					nextBdds[i] = bdd;
				}
				return;
			}

			int nextVar = jdd.getVar(bdd);
			while (curLevel < nextVar) {
				boolean isDontCare = false;
				StringVar var = levelToVar.get(curLevel);
				// A variable is reported as -1 only when the BDD skips all of its levels. That
				// check is made at the variable's first level, and a partially skipped variable
				// gets explicit zeros.
				if (reportDontCares && var.levels[0] == curLevel) {
					// this is the first level in a binary var. Check if all
					// other levels of this var are skipped by bdd.
					isDontCare = true;
					for (int level : var.levels) {
						if (level >= nextVar) {
							isDontCare = false;
							break;
						}
					}
				}
				if (isDontCare) {
					// all var's bdd's are intermediate don't cares - report as
					// one don't care
					for (int level : var.levels) {
						nextSat[level] = -1;
						nextBdds[level] = bdd;
						++curLevel;
					}
				} else {
					nextSat[curLevel] = 0;
					nextBdds[curLevel] = bdd;
					++curLevel;
				}

			}
			if (curLevel > nextVar) {
				// This should not happen, big bug
				throw new AssertionError();
			}
			// curLevel equals nextVar here, so this level holds a real node of the BDD.
			if (curLevel >= levelToVar.size()) {
				throw new AssertionError("Reached end of iteration");
			}
			if (!includedLevels[curLevel]) {
				throw new BddIterationException(
						"BDD contains a variable not included in the iterator (level "
								+ curLevel + ")");
			}
			nextBdds[curLevel] = bdd;
			if (jdd.getLow(bdd) != jdd.getZero()) {
				nextSat[curLevel] = 0;
				assignLowestToVars(jdd.getLow(bdd), curLevel + 1);
			} else {
				nextSat[curLevel] = 1;
				assignLowestToVars(jdd.getHigh(bdd), curLevel + 1);
			}
		}

		/**
		 * Mirror of advanceVars: next receives the current previous, then the last included 1 that
		 * can become 0 is flipped, and everything below it takes its highest completion.
		 */
		private void retreatVars() throws BddIterationException {
			// Set next to previous
			if (nextSat == null) {
				nextSat = new int[lastLevel + 1];
				nextBdds = new int[lastLevel + 1];
			}
			for (int i = 0; i < lastLevel + 1; i++) {
				nextSat[i] = prevSat[i];
				nextBdds[i] = prevBdds[i];
			}

			for (int i = lastLevel; i >= 0; i--) {
				if (prevSat[i] == 0 || prevSat[i] == -1)
					continue;
				if (!includedLevels[i]) {
					continue;
				}
				// We found a level from which to retreat
				int bdd = prevBdds[i];
				if (bdd == jdd.getOne()) {
					prevSat[i] = 0;
					for (int j = i + 1; j <= lastLevel; j++) {
						prevSat[j] = 1;
						prevBdds[j] = bdd;
					}
					return;
				}
				if (i < jdd.getVar(bdd)) {
					// This is a don't care node
					prevSat[i] = 0;
					assignHighestToVars(bdd, i + 1);
					return;
				} else {
					if (jdd.getLow(bdd) != jdd.getZero()) {
						// This is a node that is not the sink
						// Find previous to retreat to
						prevSat[i] = 0;
						assignHighestToVars(jdd.getLow(bdd), i + 1);
						return;

					}
				}
			}
			// Didn't move, reached beginning of iteration
			prevSat = null;
			prevBdds = null;

		}

		/**
		 * Mirror of assignLowestToVars: prefers high, which gives the largest solution below
		 * startLevel. ZERO means there is no previous element.
		 */
		private void assignHighestToVars(int bdd, int startLevel)
				throws BddIterationException {
			int curLevel = startLevel;

			if (bdd == jdd.getZero()) { // backtrack
				prevSat = null;
				prevBdds = null;
				return;
			}

			if (bdd == jdd.getOne()) {
				for (int i = curLevel; i <= lastLevel; i++) {
					prevSat[i] = 1;
					prevBdds[i] = bdd;
				}
				return;
			}

			int nextVar = jdd.getVar(bdd);
			while (curLevel < nextVar) {
				boolean isDontCare = false;
				StringVar var = levelToVar.get(curLevel);
				if (reportDontCares && var.levels[0] == curLevel) {
					// this is the first level in a binary var. Check if all
					// other levels of this var are skipped by bdd.
					isDontCare = true;
					for (int level : var.levels) {
						if (level >= nextVar)
							isDontCare = false;
					}
				}
				if (isDontCare) {
					// all var's bdd's are intermediate don't cares - report as
					// one don't care
					for (int level : var.levels) {
						prevSat[level] = -1;
						prevBdds[level] = bdd;
						++curLevel;
					}
				} else {
					prevSat[curLevel] = 1;
					prevBdds[curLevel] = bdd;
					++curLevel;
				}

			}
			if (!includedLevels[curLevel]) {
				throw new BddIterationException(
						"BDD contains a variable not included in the iterator (level "
								+ curLevel + ")");
			}
			prevBdds[curLevel] = bdd;
			if (jdd.getHigh(bdd) != jdd.getZero()) {
				prevSat[curLevel] = 1;
				assignHighestToVars(jdd.getHigh(bdd), curLevel + 1);
			} else {
				prevSat[curLevel] = 0;
				assignHighestToVars(jdd.getLow(bdd), curLevel + 1);
			}
		}
	}

	private abstract class Var {
		private Var(String name) {
			this.name = name;
		}

		String name;
		protected List<BDD> valueBdds; // caching relevant for StringVar and
										// maybe for CounterVar

		protected abstract BDD getBddForVarValue(String val);

		protected abstract int getValueInSatVector(int[] satVec);

		protected BDD getBddForVarValue(int valIndex) {
			return valueBdds.get(valIndex);
		}

		protected abstract List<String> getValues();

	}

	private class StringVar extends Var {
		private StringVar(String name, List<String> values) {
			super(name);
			numVals = values.size();
			// numBits is the bit length of the largest value index. For example, 5 values give
			// index 4 and 3 bits, and 3 values give 2 bits. With 1 value the bit length is 0, and
			// with 0 values it is the bit length of -1, also 0. Both cases are raised to one bit
			// below.
			BigInteger size = BigInteger.valueOf(numVals - 1);
			numBits = size.bitLength();
			// we use at least one bit
			if (numBits == 0) {
				numBits = 1;
			}
			vars = new BDD[numBits];
			levels = new int[numBits];
			for (int i = 0; i < numBits; i++) {
				vars[i] = new BDD(jdd.createVar());
				levels[i] = jdd.getVar(vars[i].int_bdd);
				// Vector.add(index, e) accepts an index of at most size(), so each new bit's level
				// must be exactly the next free slot. levelToVar then maps every level to the
				// StringVar that owns it.
				levelToVar.add(levels[i], this);
			}
			// Each new variable takes levels above all earlier ones, so lastLevel is always the
			// last level of the newest variable.
			lastLevel = levels[numBits - 1];
			this.values = values;
			computeBddForVarValues();
		}

		private void computeBddForVarValues() {
			valueBdds = new ArrayList<>(values.size());
			for (int valIndex = 0; valIndex < values.size(); valIndex++) {
				BigInteger valIndexBI = BigInteger.valueOf(valIndex);
				BDD res = new BDD(jdd.getOne());
				// levels[0] holds the most significant bit and the last level the least. With
				// values [a,b,c], c (index 2, binary 10) becomes vars[0] AND NOT vars[1].
				for (int i = numBits - 1; i >= 0; i--) {
					if (valIndexBI.testBit(0)) {
						res = res.and(vars[i]);
					} else {
						res = res.and(vars[i].not());
					}
					valIndexBI = valIndexBI.shiftRight(1);
				}
				valueBdds.add(res);
			}
		}

		@Override
		protected BDD getBddForVarValue(String val) {
			int valIndex = values.indexOf(val);
			return getBddForVarValue(valIndex);
		}

		private BDD getDomain() {
			if (numVals == 0)
				return vars[0];
			BDD ret = BddJddWrapper.this.FALSE();
			for (int i = 0; i < numVals; i++) {
				ret = ret.or(getBddForVarValue(i));
			}
			return ret;
		}

		private List<BDD> getBddVars() {
			List<BDD> ret = new Vector<BDD>(numBits);
			for (int i = 0; i < numBits; i++)
				ret.add(vars[i]);
			return ret;
		}

		private BDD vars[];
		private int levels[];
		private int numBits;
		private int numVals;
		private List<String> values; // order of the values determine the value
										// represented in the bdd var (e.g. if
										// values is [a,b,c] then vars = [0,0]
										// represents a by default).

		@Override
		protected int getValueInSatVector(int[] satVec) {
			BigInteger index = BigInteger.ZERO;
			boolean foundDontCare = false;
			boolean foundCare = false;
			// Bits are read from levels[0] (most significant) to the last level. For example,
			// entries 1,0 give index 2. An all -1 variable gives -1, meaning the whole variable is
			// a don't care.
			for (int i = numBits; i >= 1; i--) {
				int t = satVec[levels[numBits - i]];
				if (t == -1)
					foundDontCare = true;
				else
					foundCare = true;
				if (!foundDontCare) // If we found dont cares and then cares
									// either (1) we have a problem, or (2) its
									// because the length of binary levels spans
									// over more than one attribute. For now,
									// just ignore the computation
					index = index.shiftLeft(1).add(BigInteger.valueOf(t));
			}
			if (foundDontCare && foundCare) {
				throw new RuntimeException(
						"Found both care and don't care in same mult-valued index");
			}
			if (foundDontCare) {
				return -1;
			}
			int ret = index.intValue();
			return ret;
		}

		private void setValueInSatVector(int[] satVec, int val) {
			BigInteger index = BigInteger.valueOf(val);
			// This is the inverse of getValueInSatVector: it writes val's bits into the variable's
			// levels, most significant bit at levels[0].
			for (int i = numBits - 1; i >= 0; i--) {
				satVec[levels[i]] = index.testBit(0) ? 1 : 0;
				index = index.shiftRight(1);
			}
		}

		private List<Integer> getLevels() {
			Vector<Integer> ret = new Vector<Integer>(numBits);
			for (int i = 0; i < numBits; i++)
				ret.add(levels[i]);
			return ret;
		}

		@Override
		protected List<String> getValues() {
			return values;
		}
	}

	/**
	 * Orders variables by their first level, which is their creation order. This keeps the TreeMap
	 * below, and with it countedVars, in level order.
	 */
	private static class StringVarIndexComparator implements Comparator<StringVar> {
		@Override
		public int compare(StringVar o1, StringVar o2) {
			return o1.levels[0] - o2.levels[0];
		}
	}

	private class CounterVar extends Var {

		// Map of variables that contribute to counting and their counted values
		Map<StringVar, Set<String>> countedValues;
		// The counted variables, in level order
		List<StringVar> countedVars;
		Map<Var, BDD> bddForCountedValues;
		Map<Var, BDD> bddForNotCountedValues;

		Map<Integer, Map<Integer, BDD>> computation_cache;

		public CounterVar(String name, List<Attribute.CountedValue> countedValues) {
			super(name);
			this.countedValues = new TreeMap<>(new StringVarIndexComparator());
			for (Attribute.CountedValue cv : countedValues) {
				StringVar var = stringVars.get(cv.getAttribute().getName());
				Set<String> vals = this.countedValues.get(var);
				if (vals == null) {
					vals = new HashSet<>();
					this.countedValues.put(var, vals);
				}
				vals.add(cv.getValue());
			}

			// BDDs per value won't change, so let's compute them only once
			int numVars = countedValues.size();
			valueBdds = new Vector<BDD>(numVars + 1);
			for (int i = 0; i <= numVars; i++) {
				valueBdds.add(null);
			}
			countedVars = new ArrayList<StringVar>(this.countedValues.keySet());
			bddForCountedValues = new HashMap<Var, BDD>();
			bddForNotCountedValues = new HashMap<Var, BDD>();
			computation_cache = new HashMap<Integer, Map<Integer, BDD>>();

		}

		private BDD getBddForNotCountedValues(Var var) {
			BDD ret = bddForNotCountedValues.get(var);
			if (ret != null) {
				return ret;
			}
			Set<String> countedVals = countedValues.get(var);
			ret = FALSE();
			for (String val : var.getValues()) {
				if (!countedVals.contains(val)) {
					BDD valBdd = var.getBddForVarValue(val);
					ret = ret.or(valBdd);
				}
			}
			bddForNotCountedValues.put(var, ret);
			return ret;
		}

		private BDD getBddForCountedValues(Var var) {
			BDD ret = bddForCountedValues.get(var);
			if (ret != null) {
				return ret;
			}
			Set<String> vals = countedValues.get(var);
			ret = FALSE();
			for (String val : vals) {
				BDD valBdd = var.getBddForVarValue(val);
				ret = ret.or(valBdd);
			}
			bddForCountedValues.put(var, ret);
			return ret;
		}

		@Override
		protected BDD getBddForVarValue(String val) {
			int valIndex;
			try {
				valIndex = Integer.parseInt(val);
			} catch (NumberFormatException e) {
				throw new IndexOutOfBoundsException("Unknown value " + val
						+ " for counter attribute");
			}
			return getBddForVarValue(valIndex);
		}

		@Override
		protected BDD getBddForVarValue(int valIndex) {
			BDD ret = valueBdds.get(valIndex);
			if (ret != null)
				return ret;
			ret = computeBddForValue(valIndex);
			valueBdds.set(valIndex, ret);
			return ret;
		}

		private BDD computeBddForValue(int value) {
			return computeBddForValue_rec(0, value);
		}

		/**
		 * This yields the set of assignments where exactly remainingTrues of
		 * countedVars[fromIndex..] take a counted value. Results are cached by (fromIndex,
		 * remainingTrues), so the cache is shared by every count value of this counter.
		 */
		private BDD computeBddForValue_rec(int fromIndex, int remainingTrues) {

			// cache
			if (computation_cache.get(fromIndex) != null
					&& computation_cache.get(fromIndex).get(remainingTrues) != null)
				return computation_cache.get(fromIndex).get(remainingTrues);

			if (fromIndex == countedVars.size()) {
				if (remainingTrues > 0)
					return FALSE();
				else
					return TRUE();
			}
			// Fewer variables remain than trues still needed, so no assignment can reach the
			// count. For example, 1 variable left and 2 trues needed gives FALSE.
			if ((countedVars.size() - fromIndex) < remainingTrues)
				return FALSE();

			BDD ret = FALSE();
			if (remainingTrues > 0)
				ret = ret.or(getBddForCountedValues(countedVars.get(fromIndex))
						.and(computeBddForValue_rec(fromIndex + 1,
								remainingTrues - 1)));
			ret = ret.or(getBddForNotCountedValues(countedVars.get(fromIndex))
					.and(computeBddForValue_rec(fromIndex + 1, remainingTrues)));

			// cache
			Map<Integer, BDD> cache_fromIdx = computation_cache.get(fromIndex);
			if (cache_fromIdx == null) {
				cache_fromIdx = new HashMap<>();
				computation_cache.put(fromIndex, cache_fromIdx);
			}
			cache_fromIdx.put(remainingTrues, ret);

			return ret;

		}

		@Override
		protected int getValueInSatVector(int[] satVec) {
			int ret = 0;
			for (Map.Entry<StringVar, Set<String>> entry : countedValues.entrySet()) {
				Var var = entry.getKey();
				Set<String> countedVals = entry.getValue();
				// A counted variable adds one when its decoded value is in its counted set, so the
				// result ranges from 0 to the number of counted variables.
				int val = var.getValueInSatVector(satVec);
				String strVal = var.getValues().get(val);
				if (countedVals.contains(strVal))
					ret++;
			}
			return ret;
		}

		@Override
		protected List<String> getValues() {
			List<String> ret = new Vector<String>(countedValues.size() + 1);
			for (int i = 0; i <= countedValues.size(); i++)
				ret.add(String.valueOf(i));
			return ret;
		}
	}

	public class BDD {
		final int int_bdd;

		/**
		 * Every wrapper takes a jdd reference, and finalize releases it. A node therefore stays
		 * alive for as long as some BDD object pointing to it is reachable.
		 */
		private BDD(int int_bdd) {
			ref(int_bdd);
			this.int_bdd = int_bdd;
		}

		@Override
		protected void finalize() {
			deref(int_bdd);
		}

		@Override
		public int hashCode() {
			return int_bdd;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof BDD))
				return false;
			BDD otherBdd = (BDD) other;
			if (int_bdd == otherBdd.int_bdd)
				return true;
			return false;
		}

		public BDD and(BDD other) {
			if (this.isTrue())
				return other;
			if (this.isFalse())
				return this;
			return new BDD(jdd.and(int_bdd, other.int_bdd));
		}

		public BDD or(BDD other) {
			if (this.isTrue())
				return this;
			if (this.isFalse())
				return other;
			return new BDD(jdd.or(int_bdd, other.int_bdd));
		}

		public BDD simplify(BDD other) {
			return new BDD(jdd.simplify(int_bdd, other.int_bdd));
		}

		public BDD not() {
			return new BDD(jdd.not(int_bdd));
		}

		public BDD exists(int varIndex) {
			if (this.isTrue())
				return this;
			StringVar strVar = getVar(varIndex);
			List<BDD> bddVars = strVar.getBddVars();
			// The conjunction with the variable's domain comes first, so the unused codes of the
			// variable cannot serve as witnesses when its bits are quantified away.
			BDD ret = and(strVar.getDomain());
			for (BDD v : bddVars)
				ret = new BDD(jdd.exists(ret.int_bdd, v.int_bdd));
			return ret;
		}

		public BDD exists(int[] varIndices) {
			if (this.isTrue() || this.isFalse())
				return this;
			BDD ret = this;
			for (int i = 0; i < varIndices.length; i++)
				ret = ret.exists(varIndices[i]);
			return ret;
		}

		public BDD forall(int varIndex) {
			if (this.isTrue() || this.isFalse())
				return this;
			StringVar strVar = getVar(varIndex);
			List<BDD> bddVars = strVar.getBddVars();
			// The dual of exists. Unused codes are made true before quantifying, so they cannot
			// make the forall fail.
			BDD notDomain = strVar.getDomain().not();
			BDD ret = or(notDomain);
			for (BDD v : bddVars)
				ret = new BDD(jdd.forall(ret.int_bdd, v.int_bdd));
			return ret;
		}

		public BDD forall(int[] varIndices) {
			if (this.isTrue())
				return this;
			BDD ret = this;
			for (int i = 0; i < varIndices.length; i++)
				ret = ret.forall(varIndices[i]);
			return ret;
		}

		void print() {
			jdd.printSet(int_bdd);
		}

		/**
		 * Provides the number of SAT assingments. Notice that if the BDD does
		 * not contain an assignement for a variable, for example, "x0 | x1.x3",
		 * there outcome of the function depends on three variables, so we need
		 * to assign values to three. When you specify an assignment
		 * X={x0=0,x1=1} you need to assign a value for x3. Therefore, there are
		 * actually two assignments. We can understand this by imagining a truth
		 * table that has 8 possible assignments: 000, 001, ... , 111.
		 * 
		 * @return the number of SAT assignments
		 */

		public double satCount() {
			// This counts over every variable the jdd instance knows, unlike satCount(int[]),
			// which counts only over the given variables' levels.
			return jdd.satCount(int_bdd);
		}

		public List<String> support() {
			List<String> vars = new ArrayList<>();

			int support = jdd.support(int_bdd);
			BDD supportBDD = new BDD(support);

			search: for (StringVar var : sortedStringVars) {
				List<BDD> bdds = var.getBddVars();
				for (BDD bdd : bdds) {
					// The support is a conjunction of positive literals. ANDing it with one bit
					// leaves it unchanged exactly when that bit is in it. One matching bit is
					// enough to report the variable.
					if (supportBDD.and(bdd).equals(supportBDD)) {
						vars.add(var.name);
						continue search;
					}
				}
			}
			return vars;
		}

		/**
		 * Counts the number of satisfying assignments that depend on the
		 * given vars values.
		 * 
		 * @param varIndices
		 * @return
		 * @throws BddIterationException
		 */
		public double satCount(int[] varIndices) throws BddIterationException {
			List<StringVar> vars = new ArrayList<>(varIndices.length);
			for (int i = 0; i < varIndices.length; i++)
				vars.add(getVar(varIndices[i]));
			boolean[] includedLevels = getIncludedLevels(vars);
			return satCount(includedLevels);
		}

		private double satCount(boolean[] includedLevels)
				throws BddIterationException {
			double ret;
			// Included levels above the root are unconstrained too. For example, with levels 0..3
			// included and the root at level 2, the result is 4 times the root's count.
			int startOfZeros = 0; // number of don't care variables ordered
									// before the root
			for (int i = 0; i < jdd.getVar(int_bdd); i++) {
				if (includedLevels[i])
					startOfZeros++;
			}

			// if the BDD is a terminal, there is no level to check
			if (int_bdd != jdd.getZero() && int_bdd != jdd.getOne()) {
				if (!includedLevels[jdd.getVar(int_bdd)])
					throw new BddIterationException(
							"BDD contains a variable not included in the variable set (level "
									+ jdd.getVar(int_bdd) + ")");
			}

			ret = Math.pow(2, startOfZeros)
					* satCount_rec(int_bdd, includedLevels);
			return ret;
		}

		public int getSize() {
			return jdd.nodeCount(int_bdd);
		}

		public boolean isFalse() {
			if (int_bdd == jdd.getZero())
				return true;
			return false;
		}

		public boolean isTrue() {
			if (int_bdd == jdd.getOne())
				return true;
			return false;
		}

		AllSatIterator satIterator(boolean includeDontCares) {
			try {
				return new AllSatIterator(this, includeDontCares);
			} catch (BddIterationException e) {
				throw new AssertionError(e);
			}
		}

		public AllSatIterator satIterator(int[] varIndices, boolean fromBeginning,
				boolean includeDontCares) throws BddIterationException {
			List<StringVar> vars = new ArrayList<>(varIndices.length);
			for (int i = 0; i < varIndices.length; i++)
				vars.add(getVar(varIndices[i]));
			return new AllSatIterator(this, vars, fromBeginning, includeDontCares);
		}

		public AllSatIterator satIterator(int[] varIndices, List<Integer> fromTask)
				throws BddIterationException {
			List<StringVar> vars = new ArrayList<>(varIndices.length);
			for (int i = 0; i < varIndices.length; i++)
				vars.add(getVar(varIndices[i]));
			return new AllSatIterator(this, vars, fromTask);
		}

		/**
		 * Returns a random assignment to the variables in the BDD. If the BDD
		 * is not satisfiable, returns null.
		 * 
		 * Assumes that a given BDD dependants on all BDD vars.
		 * 
		 * @param random
		 * @return the assignment, a list with index i containing the value of
		 *         the i-th string variable
		 */
		public List<Integer> randomSat(Random random) {
			int[] sat = new int[lastLevel + 1];

			if (int_bdd == jdd.getZero()) {
				return null;
			}

			int curBdd = int_bdd;
			for (int i = 0; i <= lastLevel; i++) {
				// Each free choice is a fair coin flip, not weighted by the number of solutions
				// below. Solutions are therefore not drawn uniformly.
				boolean random_bool = random.nextBoolean();
				if (i < jdd.getVar(curBdd)) {
					sat[i] = random_bool ? 1 : 0;
				} else {
					if (jdd.getLow(curBdd) == jdd.getZero()) {
						sat[i] = 1;
						curBdd = jdd.getHigh(curBdd);
					} else if (jdd.getHigh(curBdd) == jdd.getZero()) {
						sat[i] = 0;
						curBdd = jdd.getLow(curBdd);
					} else {
						sat[i] = random_bool ? 1 : 0;
						curBdd = random_bool ? jdd.getHigh(curBdd) : jdd
								.getLow(curBdd);
					}
				}
			}

			List<Integer> ret = new Vector<Integer>();
			for (Var var : sortedStringVars) {
				ret.add(var.getValueInSatVector(sat));
			}
			return ret;
		}

		/**
		 * Returns a random assignment to the variables in the BDD. If the BDD
		 * is not satisfiable, returns null.
		 * 
		 * Assumes that a given BDD dependants on all BDD vars.
		 * 
		 * @param currentValueWeights
		 *            The weights of the values of each variable, by variable
		 *            name. If a variable has no weights, its assigned value is
		 *            chosen at random among its possible values.
		 * @param random
		 * @return the assignment, a list with index i containing the value of
		 *         the i-th string variable
		 */
		public List<Integer> randomSat(
				Map<String, List<Integer>> currentValueWeights, Random random) {
			int[] sat = new int[lastLevel + 1];
			if (int_bdd == jdd.getZero()) {
				return null;
			}

			int curBdd = int_bdd;
			for (int i = 0; i <= lastLevel; i++) {
				if (i == jdd.getVar(curBdd) && jdd.getLow(curBdd) == jdd.getZero()) {
					sat[i] = 1;
					curBdd = jdd.getHigh(curBdd);
					continue;
				} else if (i == jdd.getVar(curBdd)
						&& jdd.getHigh(curBdd) == jdd.getZero()) {
					sat[i] = 0;
					curBdd = jdd.getLow(curBdd);
					continue;
				}

				// getRandomChoice and getWeight_rec write trial bits into sat at this level and
				// deeper. The line after overwrites this level, and the loop overwrites the deeper
				// ones as it reaches them.
				boolean randChoice = getRandomChoice(i, sat, currentValueWeights,
						curBdd, random);
				sat[i] = randChoice ? 1 : 0;
				if (i == jdd.getVar(curBdd)) {
					curBdd = randChoice ? jdd.getHigh(curBdd) : jdd.getLow(curBdd);
				}
			}
			List<Integer> ret = new Vector<Integer>();
			for (StringVar var : sortedStringVars) {
				ret.add(var.getValueInSatVector(sat));
			}
			return ret;
		}

		private boolean getRandomChoice(int level, int[] assignmentSoFar,
				Map<String, List<Integer>> currentValueWeights, int curBdd,
				Random random) {
			// first find the weight of the choice that has a variable in its
			// tree. If there is no weight, choose level and value at random.
			Integer zeroWeight;
			Integer oneWeight;
			StringVar currentVar = levelToVar.get(level);
			String currentVarName = currentVar.name;
			if (level == levelToVar.size() - 1
					|| currentVar != levelToVar.get(level + 1)) {
				// this is the last level of the variable

				if (currentValueWeights == null)
					return random.nextBoolean();

				List<Integer> currentVarWeights = currentValueWeights
						.get(currentVarName);
				if (currentVarWeights == null)
					return random.nextBoolean();

				// At a variable's last level both bits complete a value, so each side weighs
				// exactly that value's weight.
				assignmentSoFar[level] = 0;
				int zeroVal = currentVar.getValueInSatVector(assignmentSoFar);
				zeroWeight = currentVarWeights.get(zeroVal);

				assignmentSoFar[level] = 1;
				int oneVal = currentVar.getValueInSatVector(assignmentSoFar);
				oneWeight = currentVarWeights.get(oneVal);

			} else { // the variable appears in more than one level

				if (level == jdd.getVar(curBdd)) {
					assignmentSoFar[level] = 0;
					zeroWeight = getWeight_rec(level + 1, assignmentSoFar,
							currentValueWeights, jdd.getLow(curBdd));
					// one and zero have the same variable
					assignmentSoFar[level] = 1;
					oneWeight = getWeight_rec(level + 1, assignmentSoFar,
							currentValueWeights, jdd.getHigh(curBdd));
				} else {
					assignmentSoFar[level] = 0;
					zeroWeight = getWeight_rec(level + 1, assignmentSoFar,
							currentValueWeights, curBdd);
					assignmentSoFar[level] = 1;
					oneWeight = getWeight_rec(level + 1, assignmentSoFar,
							currentValueWeights, curBdd);
				}
			}
			// For example, weights 3 and 1 pick 0 with probability 0.75. If both weights are 0 the
			// ratio is NaN, the comparison is false, and 1 is chosen.
			double probForZero = zeroWeight.intValue()
					/ (double) (zeroWeight.intValue() + oneWeight.intValue());
			double r = random.nextDouble();
			return (r < probForZero) ? false : true;
		}

		private Integer getWeight_rec(int level, int[] assignmentSoFar,
				Map<String, List<Integer>> currentValueWeights, int curBdd) {
			StringVar currentVar = levelToVar.get(level);
			String currentVarName = currentVar.name;

			int lowBdd = jdd.getLow(curBdd);
			int highBdd = jdd.getHigh(curBdd);

			if (level == jdd.getVar(curBdd) && lowBdd == jdd.getZero()) {
				assignmentSoFar[level] = 1;
				if (level < levelToVar.size() - 1
						&& levelToVar.get(level + 1) == currentVar) {
					return getWeight_rec(level + 1, assignmentSoFar,
							currentValueWeights, highBdd);
				} else {
					int oneVal = currentVar.getValueInSatVector(assignmentSoFar);
					if (currentValueWeights == null)
						return new Integer(1);

					List<Integer> currentVarWeights = currentValueWeights
							.get(currentVarName);
					if (currentVarWeights == null)
						return new Integer(1);
					return currentVarWeights.get(oneVal);
				}
			} else if (level == jdd.getVar(curBdd) && highBdd == jdd.getZero()) {
				assignmentSoFar[level] = 0;
				if (level < levelToVar.size() - 1
						&& levelToVar.get(level + 1) == currentVar) {
					return getWeight_rec(level + 1, assignmentSoFar,
							currentValueWeights, lowBdd);
				} else {
					int zeroVal = currentVar.getValueInSatVector(assignmentSoFar);
					if (currentValueWeights == null)
						return new Integer(1);

					List<Integer> currentVarWeights = currentValueWeights
							.get(currentVarName);
					if (currentVarWeights == null)
						return new Integer(1);
					return currentVarWeights.get(zeroVal);
				}
			}

			int weightForZero;
			int weightForOne;

			if (level < levelToVar.size() - 1
					&& levelToVar.get(level + 1) == currentVar) {
				// the variable appears in more than one level (and this is not
				// the LAST level)
				if (level == jdd.getVar(curBdd)) {
					assignmentSoFar[level] = 0;
					weightForZero = getWeight_rec(level + 1, assignmentSoFar,
							currentValueWeights, lowBdd);
					// one and zero have the same variable
					assignmentSoFar[level] = 1;
					weightForOne = getWeight_rec(level + 1, assignmentSoFar,
							currentValueWeights, highBdd);
				} else {
					assignmentSoFar[level] = 0;
					weightForZero = getWeight_rec(level + 1, assignmentSoFar,
							currentValueWeights, curBdd);
					assignmentSoFar[level] = 1;
					weightForOne = getWeight_rec(level + 1, assignmentSoFar,
							currentValueWeights, curBdd);
				}
			} else {
				// this is the last level of the variable; without weights,
				// both choices count as one each
				if (currentValueWeights == null)
					return new Integer(2);

				List<Integer> currentVarWeights = currentValueWeights
						.get(currentVarName);
				if (currentVarWeights == null) {
					return new Integer(2);
				}

				assignmentSoFar[level] = 0;
				int zeroVal = currentVar.getValueInSatVector(assignmentSoFar);
				weightForZero = (currentVarWeights.get(zeroVal)).intValue();

				assignmentSoFar[level] = 1;
				int oneVal = currentVar.getValueInSatVector(assignmentSoFar);
				weightForOne = currentVarWeights.get(oneVal);
			}
			return new Integer(weightForZero + weightForOne);
		}
	}

	private jdd.bdd.BDD jdd;
	private static final int CACHE_SIZE = 1000;
	private static final int NODE_SIZE = 1000;
	private Map<String, StringVar> stringVars;
	private List<StringVar> sortedStringVars;
	private Map<String, CounterVar> counterVars;
	private Vector<StringVar> levelToVar;
	private int lastLevel;
	private BDD domain;
	private List<Integer> pendingDerefs = new ArrayList<>();

	{
		// The instance initializer runs before the constructor body, so jdd must be assigned
		// before anything here or in the constructor builds a BDD. That includes the TRUE() that
		// seeds domain.
		jdd = new jdd.bdd.BDD(CACHE_SIZE, NODE_SIZE);
		stringVars = new HashMap<String, StringVar>();
		sortedStringVars = new Vector<>();
		counterVars = new HashMap<String, BddJddWrapper.CounterVar>();
		levelToVar = new Vector<BddJddWrapper.StringVar>();
		lastLevel = -1;
		domain = TRUE();
	}

	/**
	 * Finalizers run on the JVM's finalizer thread, so deref only queues the node, and ref
	 * releases queued nodes on the thread that creates BDDs.
	 */
	synchronized void deref(int intBdd) {
		pendingDerefs.add(intBdd);
	}

	synchronized void ref(int intBdd) {
		jdd.ref(intBdd);
		for (int pending : pendingDerefs)
			jdd.deref(pending);
		pendingDerefs.clear();
	}
}

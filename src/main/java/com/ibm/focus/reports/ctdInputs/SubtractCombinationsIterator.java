package com.ibm.focus.reports.ctdInputs;

import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;

import java.util.Iterator;

/**
 * Used to take BDDTuples (combinations of values defined over a set of attributes), and another set of BDDTuples over the same set of attributes and return
 * the difference of the two, using difference operator.
 */
public class SubtractCombinationsIterator implements Iterator<Combinations> {
	private Iterator<Combinations> subtractFrom;
	private CombinatorialAlgorithmsInputProcessor.BDDTuples subtract;
	private Combinations currentCombinations;

	public SubtractCombinationsIterator(Iterator<Combinations> subtractFrom, CombinatorialAlgorithmsInputProcessor.BDDTuples subtract) {
		this.subtractFrom = subtractFrom;
		this.subtract = subtract;
		// Looks one element ahead so hasNext can tell whether any non-empty difference remains.
		currentCombinations = getNextCombinations();
	}

	private Combinations getNextCombinations() {
		while (subtractFrom.hasNext()) {
			Combinations nextCombinations = subtractFrom.next();
			BddJddWrapper.BDD tuples;
			CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple covAttrTuple = nextCombinations.covAttrTuple;
			tuples = nextCombinations.tuples;
			BddJddWrapper.BDD subtractTuples = subtract.get(covAttrTuple);
			// Attribute tuples absent from the subtracted set pass through unchanged.
			if (subtractTuples != null) {
				tuples = tuples.and(subtractTuples.not());
			}
			// Entries whose difference is empty are skipped, so a false BDD is never yielded.
			if (!tuples.isFalse()) {
				return new Combinations(covAttrTuple, tuples);
			}
		}
		return null;
	}

	@Override
	public boolean hasNext() {
		if (currentCombinations != null) {
			return true;
		}
		return false;
	}

	@Override
	public Combinations next() {
		// Once the iterator is exhausted, this returns null.
		Combinations ret = currentCombinations;
		currentCombinations = getNextCombinations();
		return ret;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}

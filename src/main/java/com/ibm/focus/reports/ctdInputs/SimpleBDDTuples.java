/*
 * Stores a BDD of coverage for each coverage attribute tuple in a map and exposes it as BDDTuples.
 * get and set read and write that map, and iteration wraps each entry as a Combinations pair. The
 * one-argument constructor keeps the caller's map, so set writes into it. The copy constructor
 * builds a new HashMap, so set on the copy leaves the source's map unchanged, although both share
 * the same BDD objects.
 */
package com.ibm.focus.reports.ctdInputs;

import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SimpleBDDTuples implements CombinatorialAlgorithmsInputProcessor.BDDTuples {
	public final Map<CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple, BddJddWrapper.BDD> data;

	public SimpleBDDTuples(Map<CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple, BddJddWrapper.BDD> tuples) {
		data = tuples;
	}

	public SimpleBDDTuples(SimpleBDDTuples other) {
		data = new HashMap<CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple, BddJddWrapper.BDD>(other.data);
	}

	@Override
	public BddJddWrapper.BDD get(CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple covAttrTuple) {
		// Returns null when no BDD is stored for the tuple, and callers such as a subtraction step
		// treat that as nothing to remove.
		return data.get(covAttrTuple);
	}

	@Override
	public void set(CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple covAttrTuple, BddJddWrapper.BDD coverage) {
		data.put(covAttrTuple, coverage);
	}

	@Override
	public Iterator<Combinations> iterator() {
		return new BDDTuplesIterator(data);
	}

	/**
	 * Visits entries in the map's own iteration order. remove is refused, so iterating cannot drop
	 * tuples.
	 */
	private class BDDTuplesIterator implements Iterator<Combinations> {
		Iterator<Map.Entry<CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple, BddJddWrapper.BDD>> iter;

		private BDDTuplesIterator(
		    Map<CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple, BddJddWrapper.BDD> tuples) {
			iter = tuples.entrySet().iterator();
		}

		@Override
		public boolean hasNext() {
			return iter.hasNext();
		}

		@Override
		public Combinations next() {
			Map.Entry<CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple, BddJddWrapper.BDD> nextEntry = iter.next();
			return new Combinations(nextEntry.getKey(), nextEntry.getValue());
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}
}

package com.ibm.focus.reports.ctdInputs;

import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;

import java.util.Iterator;
import java.util.Map;

/**
 * This class provides requirements that include both the given requirements
 * and the implicit requirements.
 *
 */
public class BDDTuplesFullRequirements implements CombinatorialAlgorithmsInputProcessor.BDDTuples {
    /**
     * Lookups check tuplesGivenRequirements first, so when a tuple appears in both maps the given
     * requirement's BDD is the one returned.
     */
    SimpleBDDTuples tuplesGivenRequirements, tuplesImplicitRequirements;
    
    /** an iterator that goes over the given requirements, 
     * and then goes over the implicit requirements given as input to the constructor. */
    private class DoubleIterator implements Iterator<Combinations> {
        Iterator<Combinations> iter;
        boolean iteratingGivenRequirements;
        private DoubleIterator() {
            iter = tuplesGivenRequirements.iterator();
            iteratingGivenRequirements = true;
        }
        
        @Override
        public boolean hasNext() {
            if (iter.hasNext()) {
                return true;
            }
            if (!iteratingGivenRequirements) {
                return false;
            }
            // we were still iterating on the given requirements, and have reached the end, iterate on implicit requirements if any exist:
            return ! tuplesImplicitRequirements.data.isEmpty();
        }

        @Override
        public Combinations next() {
            // The switch to the implicit requirements happens here, on the first next() after the
            // given iterator is exhausted. From then on, hasNext() depends only on the implicit
            // iterator.
            if (!iter.hasNext()) {
                iteratingGivenRequirements = false;
                iter = tuplesImplicitRequirements.iterator();
            }
            return iter.next();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }
    
    /**
     * 
     * @param tuplesGivenReqs a mapping between tuples (to be covered) to a BDDs representing combinations of values of the attributes involved in the tuple 
     * @param tuplesImplicitReqs a mapping of the same kind for the implicit requirements
     */
    public BDDTuplesFullRequirements(Map<CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple, BddJddWrapper.BDD> tuplesGivenReqs, Map<CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple, BddJddWrapper.BDD> tuplesImplicitReqs) {
        tuplesGivenRequirements= new SimpleBDDTuples(tuplesGivenReqs);
        tuplesImplicitRequirements = new SimpleBDDTuples(tuplesImplicitReqs);
    }


    @Override
    public BddJddWrapper.BDD get(CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple covAttrTuple) {
        BddJddWrapper.BDD ret = tuplesGivenRequirements.get(covAttrTuple);
        // The implicit map is consulted only when the given map yields null.
        if (ret!=null) return ret;
        return tuplesImplicitRequirements.get(covAttrTuple);
    }

    @Override
    public Iterator<Combinations> iterator() {
        return new DoubleIterator();
    }


    @Override
    public void set(CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple covAttrTuple, BddJddWrapper.BDD coverage) {
        // This is a read-only combined view; coverage cannot be set through it.
        throw new UnsupportedOperationException();        
    }
}

package com.ibm.focus.reports.ctdInputs;

import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;

/**
 * Holds combinations of values for attributes that were chosen as a requirement for coverage.  
 * 
 */
public class Combinations {
    /** the coverage requirement tuple that describes the attributes involved. */
    public final CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple covAttrTuple;
    /** combinations of attribute values that need to be covered (together) 
     * (over the attributes specified in the covAttrTuple). */
    public final BddJddWrapper.BDD tuples;
    
    /**
     * Package-private, so only this package creates instances. The BDD passed as combinations is
     * stored in tuples.
     */
    Combinations(CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple covAttrTuple, BddJddWrapper.BDD combinations) {
        this.covAttrTuple= covAttrTuple;
        this.tuples = combinations; 
    }
}

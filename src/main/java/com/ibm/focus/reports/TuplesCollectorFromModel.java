package com.ibm.focus.reports;

import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.model.cp.BddJddWrapper.BDD;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.DontCareCombinations;
import com.ibm.focus.model.tasks.BddTasks.BDDTaskSet;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor.AttributesTupleIterator;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple;
import com.ibm.focus.traces.ITuplesCollector;
import com.ibm.focus.utils.OperationInterruptedException;

import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of ITuplesCollector, which takes existing projections from the tasks BDD
 * in the model for tuples collection. Does not enter the missing data into the model class.
 * Does not collect tasks or seed.
 *
 */
public class TuplesCollectorFromModel implements ITuplesCollector {

    private CartesianProductModel model;
    private Map<CoverageAttributeTuple,BDD> goodPathTuples;
    private Map<CoverageAttributeTuple,BDD> badPathTuples;
    
    private DontCareCombinations dontCares;
    
    /**
     * A constraint on the size of the tasks BDD. This is an estimate of the maximal sum of the sizes of 
     * all projections of the tasks BDD. There is no actual operator to pass this limit to, so we just check 
     * this limit before each new BDD projection is computed.
     */
    private static final int PROJECTION_BDD_SIZE_THRESHOLD = 200000;
    private int projectionBddSum = 0;
    
    
    public TuplesCollectorFromModel(CartesianProductModel model, CoverageRequirements goodPathRequirements, 
            CoverageRequirements badPathRequirements, 
            DontCareCombinations dontCares) throws OperationInterruptedException {
        
        this.model = model;
        this.dontCares = dontCares;
        // Good path tuples are computed unconditionally, but bad path tuples only for non-empty
        // requirements.
        goodPathTuples = collectTuples(goodPathRequirements);
        
        if (badPathRequirements != null &&  !badPathRequirements.isEmpty()) {
            // Otherwise badPathTuples stays null, and getTuples(false) returns null.
            badPathTuples = collectTuples(badPathRequirements);        
        }
    }

    /**
     * Maps each attribute tuple of the requirements to the projection of the tasks BDD
     * on its attributes, excluding the don't care combinations.
     */
    private Map<CoverageAttributeTuple, BDD> collectTuples(CoverageRequirements badPathRequirements) throws OperationInterruptedException {
        
        BddJddWrapper bddPackage = model.getBddPackage();
        
        Map<CoverageAttributeTuple, BDD> ret = new HashMap<CoverageAttributeTuple, BDD>();
        
        AttributesTupleIterator attrTupleIter = new AttributesTupleIterator(badPathRequirements);
        while (attrTupleIter.hasNext()) {
            
            // Checked before each projection. The sum counts only earlier projections, so the last
            // projection can push the total past the threshold. Thread.interrupted also clears the
            // thread's interrupt flag.
            if (Thread.interrupted() || projectionBddSum > PROJECTION_BDD_SIZE_THRESHOLD) {
              throw new OperationInterruptedException("computation interrupted");
            }

            CoverageAttributeTuple attrTuple = attrTupleIter.next();
            
            // Copies the attribute indices to an array, in the same order, for getProjection.
            int [] attrs = new int [attrTuple.attributeIndices.size()];
            for (int i = 0 ; i < attrTuple.attributeIndices.size() ; i++) {
                attrs[i] = attrTuple.attributeIndices.get(i);
            }
            
            // Assumes the model's task set returns a BDD-based projection.
            BDDTaskSet bddTaskSet = (BDDTaskSet) model.getTasks().getProjection(attrs);
            BDD tuples = bddTaskSet.getBdd();
            // Unlike TuplesCollector, an empty don't care set is not skipped here. It is still
            // AND-ed in.
            if (dontCares != null) {
                tuples = tuples.and(dontCares.getDontCaresForAttrSetIncludingSubsets(
                        attrTuple.attributeIndices,
                        bddPackage).not());
            }
            
            ret.put(attrTuple, tuples);
            projectionBddSum += tuples.getSize();
        }
        
        return ret;
    }

    @Override
    public Map<CoverageAttributeTuple, BDD> getTuples(boolean goodPath) {
        return goodPath ? goodPathTuples : badPathTuples;
    }

    @Override
    public BDD getFullTasks(boolean goodPath) {
        // Both paths return the same legal tasks BDD from the model.
        return model.getTasks().getLegalTasksBdd();
    }

}

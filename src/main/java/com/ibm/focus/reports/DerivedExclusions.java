/*
 * Finds derived exclusions: value combinations that the good-path subset-holes computation leaves
 * uncovered, but that still survive each restriction's allowed-task set projected onto the same
 * attributes. All work happens once, in the constructor. It runs
 * CombinatorialAlgorithmsInputProcessor and SubsetHoles over the model, then walks the holes by
 * size and filters them against every restriction. Each surviving task is recorded with the
 * restrictions that ExplainIllegals reports for it. Results are grouped by attribute-set size in
 * data, which getData and the inner DerivedExclusionsTreeDataInput both read.
 */
package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductRestriction;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.tasks.BddTasks;
import com.ibm.focus.model.tasks.CoverageTask;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IllegalTaskInfo;
import com.ibm.focus.trees.ValueTupleTreeData;
import com.ibm.focus.utils.OperationInterruptedException;
import com.ibm.focus.utils.StringListComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DerivedExclusions {
	
    public static final String REPORT_NAME="DerivedExclusions";
	
    /**
     * One map per attribute-set size, keyed by attribute-name lists ordered with
     * StringListComparator, each holding the exclusions found for that attribute set.
     */
    private List<SortedMap<List<String> /* attributes */, SortedSet<Exclusion>>> data;
    /**
     * Incremented once per add call, so it counts recorded exclusions across all sizes and
     * attribute sets.
     */
    private int numExclusions;
    
    public DerivedExclusions(CartesianProductModel model, CoverageRequirements covReqs)
        throws ErrorMessageException, IOException
    {
        data = new ArrayList<SortedMap<List<String> /* attributes */, SortedSet<Exclusion>>>();
        numExclusions = 0;
        
        // Negative values are treated as positive, so the holes read below come from
        // goodPathSolution alone.
        CombinatorialAlgorithmsInputProcessor inputProcessor=new CombinatorialAlgorithmsInputProcessor
                                                                    (model, 
                                                                     null, 
                                                                     covReqs, 
                                                                     null, 
                                                                     CombinatorialAlgorithmsInputProcessor.BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE,
                                                                     model.getDontCares(), 
                                                                     null);
        SubsetHoles.SubsetHolesInput subsetHolesInput; 
        try
        {
            subsetHolesInput = new SubsetHoles.SubsetHolesInput(model, 
                                                    inputProcessor,
                                                    covReqs, 
                                                    null,
                                                    CombinatorialAlgorithmsInputProcessor.BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE,
                                                    null,
                                                    0.0F);
        } catch (IllegalTaskInfo.IllegalTasksEncounteredException e)
        {
            // The constructor does not declare these checked exceptions, so they are rethrown as
            // the unchecked AssertionError.
            throw new AssertionError(e);
        } catch (DifferentAttributesEncounteredException e)
        {
            throw new AssertionError();
        }
        SubsetHoles holes;
        try
        {
            // Computes the uncovered combinations; an interruption is likewise turned into an
            // AssertionError.
            holes = new SubsetHoles(subsetHolesInput, null);
        } catch (OperationInterruptedException e)
        {
            throw new AssertionError(e);
        }
        // Tasks allowed by each restriction (complement of its excluded tasks)
        List<BddJddWrapper.BDD> includedBDDs = new ArrayList<BddJddWrapper.BDD>();
        Restrictions restrictions = model.getRestrictions();
        for (Restriction rest : restrictions)
        {
            CartesianProductRestriction r = (CartesianProductRestriction)rest;
            BddTasks.BDDTaskSet excluded = r.getExcludedTasks();
            includedBDDs.add(excluded.getBdd().not());
        }
        // Hole sizes run from 1 up to the largest hole, so attribute sets of size i land in level
        // i of data.
        for (int i = 1; i <= holes.solution.goodPathSolution.getMaximalHoleSize(); i++)
        {
            Map<List<String>, BddJddWrapper.BDD> holesOfSizeI = holes.solution.goodPathSolution.getHolesBDDOfSize(i);
            for (Map.Entry<List<String>, BddJddWrapper.BDD> entry : holesOfSizeI.entrySet())
            {
                List<String> attrSet = entry.getKey();
                BddJddWrapper.BDD bdd = entry.getValue();
                int[] indices = new int[attrSet.size()];
                for (int a = 0; a < attrSet.size(); a++)
                {
                    indices[a] = model.getAttributes().getNameIndex(attrSet.get(a));
                }
                // Names become model attribute indices sorted ascending before projection; for
                // example, names at indices 4 and 1 give [1, 4].
                Arrays.sort(indices);
                for (BddJddWrapper.BDD included : includedBDDs)
                {
                    // Each AND keeps only the hole tuples inside one restriction's allowed tasks
                    // projected onto these attributes, so after the loop a tuple remains only if
                    // every restriction passes it.
                    bdd = bdd.and(model.getTasks().project(indices, included));
                }
                // A false BDD means every hole tuple in this attribute set was removed by at least
                // one projection, so nothing is recorded.
                if (!bdd.isFalse())
                {
                    BddTasks.BDDTaskSet bddSet = model.getTasks().new BDDTaskSet(bdd, indices);
                    for (Task task : bddSet)
                    {
                        Collection<Restriction> rests = ExplainIllegals.getExcludingRestrictions(model, model.getRestrictions(), attrSet, task);
                        add(attrSet, new CoverageTask(task, 0), rests);
                    }
                }
            }
        }
    }

    /**
     * Files one exclusion under data index attrSet.size() - 1, so attrSet must be non-empty. For
     * example, with data holding sizes 1 and 2, a 4-attribute set appends maps for sizes 3 and 4,
     * then replaces the size-4 map with ofSize.
     */
    private void add(List<String> attrSet, CoverageTask coverageTask,
            Collection<Restriction> rests)
    {
        int numAttrs = attrSet.size();
        
        SortedMap<List<String> /* attributes */, SortedSet<Exclusion>> ofSize = null;
        if (data.size() >= numAttrs)
            ofSize = data.get(numAttrs - 1);
        // Every slot in data holds a map, so ofSize is null only when data is shorter than
        // numAttrs.
        if (ofSize == null)
        {
            ofSize = new TreeMap<List<String> /* attributes */, SortedSet<Exclusion>>(new StringListComparator());
            while (data.size() < numAttrs)
            {
                data.add(new TreeMap<List<String> /* attributes */, SortedSet<Exclusion>>(new StringListComparator()));
            }
            data.set(numAttrs - 1, ofSize);
        }
        SortedSet<Exclusion> forAttrSet = ofSize.get(attrSet);
        if (forAttrSet == null)
        {
            forAttrSet = new TreeSet<Exclusion>();
            ofSize.put(attrSet, forAttrSet);
        }
        // The TreeSet orders exclusions by Exclusion's own ordering; numExclusions rises on every
        // call regardless of what the set already holds.
        forAttrSet.add(new Exclusion(coverageTask, rests));
        numExclusions++;
    }

    public int getNumExclusions()
    {
        return numExclusions;
    }
    
    
    
    /**
     * Presents data to ValueTupleTreeData as 1-based interaction levels: level i is data.get(i -
     * 1), and the highest level is data.size().
     */
    public class DerivedExclusionsTreeDataInput implements ValueTupleTreeData.ValueTupleTreeDataInput<Exclusion>
    {
        @Override
        public int getMaximalInteractionLevel()
        {
            return data.size();
        }
    
        @Override
        public SortedMap<List<String> /* attributes */, SortedSet<Exclusion>> getTuplesAtLevel(int i)
        {
            return data.get(i - 1);
        }
    }

    // Entry k holds the exclusions over attribute sets of size k+1
    public List<SortedMap<List<String> /* attributes */, SortedSet<Exclusion>>> getData()
    {
        // Returns the live list, so changes made by callers also show in this report and in its
        // tree input.
        return data;
    }
    
}

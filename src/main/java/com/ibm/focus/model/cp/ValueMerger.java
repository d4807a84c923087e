/*
 * For a set of values of one attribute that are about to be merged, classifies the assignments of
 * the other attributes by whether they occur with those values in legal tasks, in illegal tasks,
 * or in both. getUnknowns does the BDD work and packs the three groups into AdditionsAndUnknowns,
 * which extends the split result with the conflicting group.
 */
package com.ibm.focus.model.cp;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.model.cp.BddJddWrapper.BDD;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for generating the mandatory and prohibit values to add to legal and illegal
 * combinations when merging values of an attribute, along with the unknown ones.
 */
public class ValueMerger
{
    private final CartesianProductModel model;
    private final String attrName;
    private final List<String> valueNames;
    private static final int MAX_UNKNOWN_LEVEL_REPORT = 3;
    
    public ValueMerger(CartesianProductModel model, String attr, List<String> values)
    {
        this.model = model;
        this.attrName = attr;
        this.valueNames = values;
    }
    
    public AdditionsAndUnknowns getUnknowns()
    {
        int attrIndex = model.getAttributes().getNameIndex(attrName); 
        BDD legal = model.getTasks().getLegalTasksBdd();
        BDD illegal = model.getTasks().getIllegalTasksBdd();
        BddJddWrapper bddPackage = model.getBddPackage();
        // Starts from FALSE and ORs in each value, so an empty value list yields FALSE and all
        // three results come out empty.
        BDD mergedValues = bddPackage.FALSE();
        for (String val : valueNames)
        {
            mergedValues = mergedValues.or(bddPackage.getBddForVarValue(attrIndex, val));
        }
        BDD legalMerged = legal.and(mergedValues);
        BDD illegalMerged = illegal.and(mergedValues);
        BDD legalMergedProj = legalMerged.exists(attrIndex);
        BDD illegalMergedProj = illegalMerged.exists(attrIndex);
        // Projections that are both legal and illegal are unknowns: if Y=1 is legal with X=A but
        // illegal with X=B, merging A and B leaves Y=1 unresolved, so it is removed from both
        // include and exclude.
        BDD unknowns = legalMergedProj.and(illegalMergedProj);
        BDD include = legalMergedProj.and(unknowns.not());
        BDD exclude = illegalMergedProj.and(unknowns.not());
        return new AdditionsAndUnknowns(
                model.getTasks().bddToStrongestAssignments(model, include, bddPackage.getDomain(),
                        MAX_UNKNOWN_LEVEL_REPORT),
                model.getTasks().bddToStrongestAssignments(model, exclude, bddPackage.getDomain(),
                        MAX_UNKNOWN_LEVEL_REPORT),
                model.getTasks().bddToStrongestAssignments(model, unknowns, bddPackage.getDomain(),
                    MAX_UNKNOWN_LEVEL_REPORT)
                );
    }
    
    public static class AdditionsAndUnknowns extends ValueSplitter.Additions 
    {
        private final Map<List<String>, Set<Task>> unknowns;
        
        private AdditionsAndUnknowns (Map<List<String>, Set<Task>> inc, 
                Map<List<String>, Set<Task>> exc, Map<List<String>, Set<Task>> unknowns)
        {
            super(inc, exc);
            this.unknowns = unknowns;
        }

        public Map<List<String>, Set<Task>> getUnknowns() 
        {
            // Returns a read-only view of the map passed in, not a copy.
            return Collections.unmodifiableMap(unknowns);
        }
    }
}

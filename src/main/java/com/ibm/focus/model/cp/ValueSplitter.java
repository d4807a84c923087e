/*
 * For a value of one attribute that is about to be split, finds which assignments of the other
 * attributes occur with that value in legal tasks and in illegal tasks. getRequiredAdditions
 * projects the attribute out of each set and converts both into task maps keyed by attribute
 * lists, which Additions holds.
 */
package com.ibm.focus.model.cp;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.model.cp.BddJddWrapper.BDD;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for generating the set of values that need to be added to illegal
 * and legal combinations when splitting a value of an attribute.
 */
public class ValueSplitter
{
    private final CartesianProductModel model;
    private final String attrName;
    private final String valueName;
    private static final int MAX_ADDITION_LEVEL_REPORT = 3;
    
    public ValueSplitter(CartesianProductModel model, String attr, String value)
    {
        this.model = model;
        this.attrName = attr;
        this.valueName = value;
    }
    
    public Additions getRequiredAdditions()
    {
        int attrIndex = model.getAttributes().getNameIndex(attrName); 
        BDD legal = model.getTasks().getLegalTasksBdd();
        BDD illegal = model.getTasks().getIllegalTasksBdd();
        BDD splitValue = model.getBddPackage().getBddForVarValue(attrIndex, valueName);
        BDD legalSplit = legal.and(splitValue);
        BDD illegalSplit = illegal.and(splitValue);
        // Quantifying out the attribute keeps only the other attributes' values: if X=v is legal
        // together with Y=1, then Y=1 appears among the inclusions.
        BDD legalSplitProj = legalSplit.exists(attrIndex);
        BDD illegalSplitProj = illegalSplit.exists(attrIndex);
        Additions add = new Additions(
                model.getTasks().bddToStrongestAssignments(model, legalSplitProj, model.getBddPackage().getDomain(), MAX_ADDITION_LEVEL_REPORT),
                model.getTasks().bddToStrongestAssignments(model, illegalSplitProj, model.getBddPackage().getDomain(), MAX_ADDITION_LEVEL_REPORT));
        return add;
    }
    
    public static class Additions
    {
        private final Map<List<String>, Set<Task>> inclusions; 
        private final Map<List<String>, Set<Task>> exclusions;
        
        /**
         * The constructor is package-private, so only code in this package, such as the
         * ValueMerger subclass, builds these results; the maps are stored without copying.
         */
        Additions(Map<List<String>, Set<Task>> inc, Map<List<String>, Set<Task>> exc)
        {
            inclusions = inc;
            exclusions = exc;
        }

        public Map<List<String>, Set<Task>> getInclusions() 
        {
            // Both getters wrap the stored map in a read-only view, so later changes to the
            // original map stay visible through it.
            return Collections.unmodifiableMap(inclusions);
        }

        public Map<List<String>, Set<Task>> getExclusions()
        {
            return Collections.unmodifiableMap(exclusions);
        }
    }
}

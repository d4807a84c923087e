/*
 * Holds the model's negative value combinations on top of the inherited ValueCombinations storage.
 * The map valueCombinationsByAttrList, keyed by attribute-name lists, is turned into BDDs: one
 * conjunction per combination, and a disjunction per group of combinations. validate checks these
 * BDDs against the legal-tasks BDD and records warnings and errors. Every mutating override first
 * calls the superclass and then notifies the registered NegativeChangeListeners. Additions notify
 * only when the model is not initializing; removals always notify.
 */
package com.ibm.focus.model.cp;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.RangeValue;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.BddJddWrapper.BDD;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class NegativeCombinations extends ValueCombinations {
    private static final String NEGATIVE_COMBINATION_ELEM = "focus-ctd-negative-combinations";

    public static final String NEGATIVE_COMBINATION_ELEMENT = "negative-combination";

    private static final String NEGATIVE_COMBINATION_EXTENSION = "neg.comb.xml";

    /**
     * Listeners are called in the order they were registered. Adding the same listener twice makes
     * it receive every event twice, and removeListener drops only one of those registrations.
     */
    private List<NegativeChangeListener> listeners = new ArrayList<NegativeChangeListener>();

    NegativeCombinations(CartesianProductModel m) {
        super(m);
    }

    //*********************************
    // Listeners
    //*********************************
    interface NegativeChangeListener {
        void onNegativeCombinationsAdded(List<String> attrSet, List<ValueCombination> vcs);

        void onNegativeCombinationRemoved(List<String> attrSet, ValueCombination vc);
    }

    public void addListener(NegativeChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NegativeChangeListener listener) {
        listeners.remove(listener);
    }



    @Override
    public void validateLimits(Object param) throws LimitedVersionExceptions.LimitedVersionException {
    }

    @Override
    public void validateLicense() throws LimitedVersionExceptions.LimitedDontCaresException {
    }

    @Override
    public String getPresentableName() {
        return "negative combinations";
    }

    @Override
    public String getXMLFileExtension() {
        return NEGATIVE_COMBINATION_EXTENSION;
    }

    @Override
    public String getXMLElementName() {
        return NEGATIVE_COMBINATION_ELEMENT;
    }

    @Override
    public String getXMLMainElementName() {
        return NEGATIVE_COMBINATION_ELEM;
    }



    /**
     * ORs the BDDs of all combinations over one attribute set. An empty set gives FALSE, meaning
     * nothing is matched.
     */
    private BDD getBDDForValueCombinations(BddJddWrapper bddPackage, List<String> existingAttrSet, Set<ValueCombination> vcs) {
        BDD attrSetBDD = bddPackage.FALSE();
        for (ValueCombination vc: vcs) {
            attrSetBDD = attrSetBDD.or(getBDDForValueCombination(bddPackage, existingAttrSet, vc));
        }
        return attrSetBDD;
    }

    /**
     * ANDs one condition per attribute position. An empty attribute list leaves TRUE, which
     * matches everything.
     */
    private BDD getBDDForValueCombination(BddJddWrapper bddPackage, List<String> attrSet, ValueCombination vc) {
        BDD bdd = bddPackage.TRUE();
        for (int i=0;i < attrSet.size(); i++) {
            String value = vc.get(i);
            RangeValue range = RangeValue.parse(value);
            // A range value is expanded into a disjunction of its values. For example, from=1,
            // to=5, gaps=2 yields values 1, 3 and 5. If from is greater than to, rangeBdd stays
            // FALSE, and the whole combination then matches nothing.
            if (range != null) { // all values in the range are accepted
                BDD rangeBdd = bddPackage.FALSE();
                for (int j = range.from; j <= range.to; j += range.gaps) {
                    String s = Integer.toString(j);
                    rangeBdd = rangeBdd.or(bddPackage.getBddForVarValue(attrSet.get(i), s));
                }
                bdd = bdd.and(rangeBdd);
            } else {
                bdd = bdd.and(bddPackage.getBddForVarValue(attrSet.get(i), value));
            }
        }
        return bdd;
    }

    /*
     * Produces a list of BDDs corresponding to each value combination in
     * the NegativeCombinations element
     */
    private List<BDD> getBDDs(BddJddWrapper bddPackage, List<List<String>> ncAttrSets, List<ValueCombination> ncValues) {
        List<BDD> result = new ArrayList<BDD>();
        for (Map.Entry<List<String>, SortedSet<ValueCombination>> entry : valueCombinationsByAttrList.entrySet()) {
            List<String> attrSet = entry.getKey();
            SortedSet<ValueCombination> vcs = entry.getValue();
            for (ValueCombination vc: vcs) {
                result.add(getBDDForValueCombination(bddPackage, attrSet, vc));
                if (ncAttrSets != null){
                    ncAttrSets.add(attrSet);
                    ncValues.add(vc);
                }
            }
        }
        return result;
    }

    /*
     * Produces a list of BDDs corresponding to each value combination in
     * the NegativeCombinations element
     */
    public List<BDD> getBDDs(BddJddWrapper bddPackage) {
        // Passing null skips the parallel bookkeeping lists, which only validate needs.
        return getBDDs(bddPackage, null, null);
    }

    /**
     * Returns a BDD of the negative combinations defined on the attributes
     * given by negativeCombinationAttrs, excluding every other negative
     * combination whose attributes all lie within the attributes given by
     * attrIndices.
     *
     * @param negativeCombinationAttrs indices of the attributes of the
     * negative combinations to be included.
     * @param attrIndices indices of the attributes whose other negative
     * combinations are excluded.
     */
    public BDD getBddOfExactlyOneCombination(List<Integer> negativeCombinationAttrs, List<Integer> attrIndices, BddJddWrapper bddPackage) {
        Set<ValueCombination> negativeCombinations = getValueCombinationsForAttrSetByIndices(negativeCombinationAttrs);
        // It is a precondition that combinations exist for the given attribute indices.
        if(negativeCombinations==null){
            throw new AssertionError();
        }
        // Indices are turned into names because the map is keyed by attribute-name lists.
        List<String> inputAttrSet = getAttributeNames(attrIndices);
        List<String> ncAttrSet = getAttributeNames(negativeCombinationAttrs);

        BDD excludedCombinationsBDD = bddPackage.FALSE();
        // taking into account the rest of negative combinations:
        for (List<String> attrSet: valueCombinationsByAttrList.keySet()) {
            if (inputAttrSet.containsAll(attrSet) && !attrSet.equals(ncAttrSet)) {
                Set<ValueCombination> vcsToExclude = valueCombinationsByAttrList.get(attrSet);
                BDD currentBDD = getBDDForValueCombinations(bddPackage, attrSet, vcsToExclude);
                excludedCombinationsBDD = excludedCombinationsBDD.or(currentBDD);
            }
        }

        BDD negativeCombinationBDD = getBDDForValueCombinations(bddPackage, ncAttrSet, negativeCombinations);

        // When no other group qualifies, excludedCombinationsBDD stays FALSE, its negation is
        // TRUE, and the result is just the selected combinations.
        return negativeCombinationBDD.and(excludedCombinationsBDD.not());
    }

    @Override
    public void validate() {
        super.validate();
        // BDDs are built only when the inherited checks found no error, so malformed combinations
        // are never converted.
        if (status == Status.ERROR) {
            return;
        }
        BddJddWrapper bddPackage = model.getBddPackage();
        List<List<String>> ncAttrSets = new ArrayList<List<String>>();
        List<ValueCombination> ncValues = new ArrayList<ValueCombination>();
        // The parallel lists let a failing BDD at index i be traced back to its ValueCombination
        // at index i in ncValues.
        List<BDD> negValsBdds = getBDDs(bddPackage, ncAttrSets, ncValues);
        BDD negativeBDD = bddPackage.FALSE();
        for (BDD negValBdd: negValsBdds) {
            negativeBDD = negativeBDD.or(negValBdd);
        }
        BDD legalTasksBdd = model.getTasks().getLegalTasksBdd();
        // This warns when there is at least one negative combination and every legal task matches
        // one of them. With no negative combinations, negativeBDD is FALSE and the warning is
        // skipped.
        if (!negativeBDD.isFalse() && legalTasksBdd.and(negativeBDD.not()).isFalse()) {
            problems.get(Status.WARNING).add("All value combinations are negative. There is no good path in the model.");
            // Only VALID is raised to WARNING, so an existing WARNING status stays as it is.
            if (status == Status.VALID) {
                status = Status.WARNING;
            }
        }

        boolean alwaysIllegalFound = false;
        for (int i = 0; i < negValsBdds.size(); i++) {
            BDD iNegBdd = negValsBdds.get(i);
            BDD legalAndIBdd = legalTasksBdd.and(iNegBdd);
            // A combination that no legal task can satisfy is marked as an error on the
            // combination itself. This lets the user see which one is at fault.
            if (legalAndIBdd.isFalse()) {

                ncValues.get(i).addProblemAndSetStatus(Status.ERROR, "The combination is always illegal. ");
                alwaysIllegalFound = true;

            }
        }
        // The element-level error is added once, however many combinations failed.
        if(alwaysIllegalFound){
            status = Status.ERROR;
            problems.get(Status.ERROR).add("Some negative combination are always illegal. Please see the relevant tab for more information.");
        }
    }

    //***********************************
    // Overrides to track model changes
    //***********************************

    @Override
    public void validateAndAddValueCombinations(List<Integer> attrIndices, List<Task> tasks) throws LimitedVersionExceptions.LimitedVersionException, ErrorMessageException {
        // The superclass validates and stores first, so listeners are told only about combinations
        // that were accepted. Events are suppressed while the model is initializing, which avoids
        // a flood of notifications during loading.
        super.validateAndAddValueCombinations(attrIndices, tasks);
        if (!model.isInitializing()) {
            // Names are taken in the order of attrIndices, matching the value positions of each
            // task.
            List<String> newCombAttrs = new ArrayList<String>(attrIndices.size());
            for (int i: attrIndices) {
                newCombAttrs.add(model.getAttributes().get(i).name);
            }

            List<ValueCombination> vcList = new ArrayList<ValueCombination>(tasks.size());
            for (Task t: tasks) {
                // Each task's values are copied by position into a ValueCombination aligned with
                // newCombAttrs.
                List<String> vals = new ArrayList<String>(t.size());
                for (int i = 0; i < t.size(); i++) {
                    vals.add(t.getValueAt(i));
                }
                vcList.add(new ValueCombination(vals));
            }
            for (NegativeChangeListener listener: listeners) {
                listener.onNegativeCombinationsAdded(newCombAttrs, vcList);
            }
        }
    }

    @Override
    public void validateAndAddValueCombination(List<String> attrSet, List<ValueCombination> vc) throws ErrorMessageException {
        super.validateAndAddValueCombination(attrSet, vc);
        if (!model.isInitializing()) {
            for (NegativeChangeListener listener: listeners) {
                listener.onNegativeCombinationsAdded(attrSet, vc);
            }
        }
    }

    @Override
    public void removeValueCombination(List<String> attrs, ValueCombination vcomb) {
        // Unlike the addition paths, removals notify listeners even while the model is
        // initializing.
        super.removeValueCombination(attrs, vcomb);
        for (NegativeChangeListener listener: listeners) {
            listener.onNegativeCombinationRemoved(attrs, vcomb);
        }
    }

    @Override
    public boolean addValue(CartesianProductAttribute attr, String valueString) throws ErrorMessageException {
        // Listeners hear of the value only when the superclass reports that it was added. It is
        // reported as a one-attribute combination holding valueString.
        if (super.addValue(attr, valueString)) {
            if (!model.isInitializing()) {
                for (NegativeChangeListener listener: listeners) {
                    listener.onNegativeCombinationsAdded(Collections.singletonList(attr.getName()), Collections.singletonList(new ValueCombination(Collections.singletonList(valueString))));
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void validateAndAddValue(CartesianProductAttribute attr, Attribute.Value value) throws ErrorMessageException {
        super.validateAndAddValue(attr, value);
        if (!model.isInitializing()) {
            for (NegativeChangeListener listener: listeners) {
                listener.onNegativeCombinationsAdded(Collections.singletonList(attr.getName()), Collections.singletonList(new ValueCombination(Collections.singletonList(value.value))));
            }
        }
    }

    @Override
    public boolean removeValue(CartesianProductAttribute attr, Attribute.Value value) {
        // When the superclass removes nothing, no event is sent and false is returned.
        if (!super.removeValue(attr, value)) {
            return false;
        }
        for (NegativeChangeListener listener: listeners) {
            listener.onNegativeCombinationRemoved(Collections.singletonList(attr.getName()), new ValueCombination(Collections.singletonList(value.value)));
        }
        return true;
    }

    @Override
    protected void addValueCombination(ValueCombination.AttrValues attrsAndVals) throws ErrorMessageException {
        // attrsAndVals.attrs and attrsAndVals.vals are passed on as one combination, with values
        // aligned to the attribute names.
        super.addValueCombination(attrsAndVals);
        if (!model.isInitializing()) {
            for (NegativeChangeListener listener: listeners) {
                listener.onNegativeCombinationsAdded(attrsAndVals.attrs, Collections.singletonList(new ValueCombination(attrsAndVals.vals)));
            }
        }
    }
}

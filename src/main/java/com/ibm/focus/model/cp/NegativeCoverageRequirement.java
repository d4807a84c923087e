/*
 * Models a coverage requirement whose entries are the selected positive attributes followed by
 * negative attribute combinations taken from the model's NegativeCombinations. The goal is stored
 * one below the user-facing interaction level, because each generated tuple holds exactly one
 * negative combination plus coverageGoal positive attributes. Every constructor and setter ends in
 * checkAndInitializeNeg, which resolves combination names to model indices, clears the two cached
 * counts and re-checks the goal. Entry positions 0..n-1 are positive attributes and n onward are
 * combinations, a layout shared by calculateNumberOfValues, the index and name lookups and
 * NegativeRequirementIterator.
 */
package com.ibm.focus.model.cp;

import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Status;
import com.ibm.focus.utils.InvalidFileException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class representing positive and negative coverage requirements. Here is storing attributes which are positive - to be covered together
 * and negative attribute combinations.
 * Coverage goal is compared against the sum of number of positive attributes and number of negative attribute combinations.
 */
public class NegativeCoverageRequirement extends CoverageRequirement{
    /**
     * Model attribute indices for each combination, parallel to negativeCombinationAttributes;
     * they are rebuilt only in checkAndInitializeNeg.
     */
    List<List<Integer>> negativeCombinationAttributeIndices;
    List<List<String>> negativeCombinationAttributes;

    /**
     * Starts false, and checkAndInitializeNeg can only raise it, so it survives later calls such
     * as setCoverageGoal.
     */
    private boolean allCombinationsSelected = false;

    // Error messages:
    private final String ABSENT_NC_ERR_MSG = "Model doesn't contain negative combination required by Negative Coverage Requirement.";
    private final String NO_NCS_ERR_MSG = "No negative combinations in this Negative Coverage Requirement.";
    private final String ALL_NCS_SELECTED_WARN_MSG = "All negative combinations were selected when defining, but now model has additional" +
            " negative combinations";
    private static final String NEGATIVE_ATTRIBUTE_COMBINATION = "negative-attribute-combination";
    public static final String NEGATIVE_COVERAGE_REQ_NODE = "negative-coverage-req";
    // Cache
    private long totalNumberOfAttributeTuples = -1;
    private long estimatedNumberOfValueTuples = -1;

    /**
     * Create Negative Coverage Requirement with given parameters (The coverage goal being the number of positive attributes plus negative combinations to be covered together).
     * @param goal
     * @param negativeCombinations
     * @param attrNames positive attributes names
     * @param model
     */
    public NegativeCoverageRequirement(int goal, List<List<String>> negativeCombinations, List<String> attrNames,
                                       CartesianProductModel model){
        // The parent stores goal-1 because one goal slot is always filled by a negative
        // combination, leaving the parent to count positive attributes only. Example: goal 3 is
        // stored as 2, and getCoverageGoal returns 3 again.
        super(goal-1, attrNames, model);
        // The caller's list is kept by reference, not copied.
        negativeCombinationAttributes = negativeCombinations;
        checkAndInitializeNeg();
    }

    /**
     * Create Negative Coverage Requirement by copying source negative coverage requirement.
     * @param model
     * @param req
     */
    public NegativeCoverageRequirement(CartesianProductModel model, NegativeCoverageRequirement req) {
        super(model,req);
        negativeCombinationAttributes = new ArrayList<>();
        for(List<String> nc: req.negativeCombinationAttributes){
            // Each inner list is copied so that in-place renames on this copy leave the source
            // requirement untouched.
            negativeCombinationAttributes.add(new ArrayList<String>(nc));
        }
        checkAndInitializeNeg();
    }

    /**
     * Create Negative Coverage Requirement by copying source requirement with sanitizing names.
     * @param model
     * @param req
     * @param renameData
     */
    public NegativeCoverageRequirement(CartesianProductModel model, NegativeCoverageRequirement req, RenameData renameData) {
        super(model, req, renameData);
        negativeCombinationAttributes = new ArrayList<>();
        for(List<String> nc: req.negativeCombinationAttributes){
            List<String> sanNC = new ArrayList<>(nc.size());
            for(String attr: nc){
                // Each name is mapped through renameData so that checkAndInitializeNeg resolves
                // the combinations against the renamed attributes of the new model.
                sanNC.add(renameData.getNewAttrName(attr));
            }
            negativeCombinationAttributes.add(sanNC);
        }
        checkAndInitializeNeg();
    }

    /**
     * Must run after negativeCombinationAttributes and coverageGoal are set: it drops both cached
     * tuple counts, maps each combination to model indices and re-checks the goal.
     */
    protected void checkAndInitializeNeg() {
        Attributes modelAttributes = model.getAttributes();
        totalNumberOfAttributeTuples = -1;
        estimatedNumberOfValueTuples = -1;

        negativeCombinationAttributeIndices = new ArrayList<>(negativeCombinationAttributes.size());
        for (List<String> attrCombination : negativeCombinationAttributes) {
            negativeCombinationAttributeIndices.add(modelAttributes.getIndicesForNames(attrCombination));
        }

        // The flag is set to true here and cleared when the combinations are replaced. It records that every combination the model had
        // was chosen, and validate warns if the model later gains more.
        if (model.getNegativeCombinations().getAttributeNamesSets().size() == negativeCombinationAttributes.size()) {
            allCombinationsSelected = true;
        }

        checkCoverageGoalNeg();
    }

    private void checkCoverageGoalNeg(){
        // Compares the internal goal (interaction level minus one) with positive attributes plus
        // combinations. Example: 2 attributes and 1 combination give 3 entries, so internal goal 4
        // (level 5) is an error.
        if (coverageGoal > getTotalNumberOfEntriesInGoal()) {
            status = Status.ERROR;
            problems.get(Status.ERROR).add("Coverage goal should be less than or equal to"
                    + " number of selected attributes and negative combinations");
        }
    }

    @Override
    public long getEstimatedNumberOfValueTuples(){
        // A value of -1 means the result has not been computed yet. The cached value is
        // cleared when combinations or the goal change.
        if(estimatedNumberOfValueTuples == -1){
            estimatedNumberOfValueTuples = calculateTuplesUpperLimit();
        }
        return estimatedNumberOfValueTuples;
    }
    @Override
    public long getNumAttributeTuples(){
        // Attribute tuples
        if(totalNumberOfAttributeTuples == -1) {
            totalNumberOfAttributeTuples = calculateApproximateNumberOfAttributeTuples();
        }

        return totalNumberOfAttributeTuples;
    }
    /*
     * erase CoverageRequirement's original checkCoverageGoal - because the coverage goal is valid even if uncovered part of coverage goal is larger than the number of selected attributes
     */
    @Override
    void checkCoverageGoal(){
        // Only rejects an internal goal below 0, i.e. an interaction level below 1; the upper
        // bound is left to checkCoverageGoalNeg.
        if (coverageGoal < 0) {
            status = Status.ERROR;
            problems.get(Status.ERROR).add("Coverage goal should be at least 1");
        }
    }

    private long calculateApproximateNumberOfAttributeTuples(){
        int goal = coverageGoal +1;
        // Example: 3 combinations with internal goal 2 give 3 times the parent's count of
        // 2-attribute tuples; positive attributes that overlap a combination are not subtracted,
        // which is why the figure is approximate.
        if(goal == 1){
            // Each negative combination on its own
            return negativeCombinationAttributes.size();
        }
        // Approximation: negative combinations times positive attribute tuples
        return (negativeCombinationAttributes.size() * (super.calculateNumberOfAttributeTuples(goal-1)));
    }

    /*
     * Coverage Requirement Goal
     */
    @Override
    public int getCoverageGoal(){
        // Adds back the one removed when the goal was stored, giving the interaction level.
        return coverageGoal +1;
    }
    @Override
    public String getCoverageRequirementGoal(){
        return "Interaction level " + (getCoverageGoal());
    }

    @Override
    Status validate() {
        // Parent problems are recorded first; the checks below append to the same problem lists.
        super.validate();
        NegativeCombinations negativeCombinations = model.getNegativeCombinations();

        if(negativeCombinationAttributes.isEmpty()){
            problems.get(Status.ERROR).add(NO_NCS_ERR_MSG);
            this.status = Status.ERROR;
        }else if (!negativeCombinations.getAttributeNamesSets().containsAll(negativeCombinationAttributes)) {
            problems.get(Status.ERROR).add(ABSENT_NC_ERR_MSG);
            this.status = Status.ERROR;
        } else if (allCombinationsSelected &&
                negativeCombinations.getAttributeNamesSets().size() > negativeCombinationAttributes.size()) {
            problems.get(Status.WARNING).add(ALL_NCS_SELECTED_WARN_MSG);
            // A warning never replaces an error set by the parent or by the checks above.
            if (this.status != Status.ERROR) {
                this.status = Status.WARNING;
            }
        }

        return this.status;
    }

    /*
     * Constructor for generating from XML file
     */
    public NegativeCoverageRequirement(Element coverReqElem, CartesianProductModel model)
            throws InvalidFileException{
        this.model = model;
        // Stays -1 (level 0) unless a coverage-goal element is read.
        this.coverageGoal = -1;
        this.attributeNames = new ArrayList<>();
        this.negativeCombinationAttributes = new ArrayList<>();

        // Child elements are read in document order; text and other non-element nodes are skipped,
        // and any unknown element name aborts the load.
        for (Node node = coverReqElem.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) node;
                if (elem.getNodeName().equalsIgnoreCase("attribute")) {
                    this.attributeNames.add(elem.getAttribute("name"));
                }else if(elem.getNodeName().equalsIgnoreCase(NEGATIVE_ATTRIBUTE_COMBINATION)){
                    List<String> currentCombination = readCombinationAttributes(elem);
                    // Combination elements with no attribute children are dropped.
                    if(!currentCombination.isEmpty()) {
                        this.negativeCombinationAttributes.add(currentCombination);
                    }
                }else if (elem.getNodeName().equalsIgnoreCase("coverage-goal")) {
                    // A missing or non-numeric coverage-goal-val fails the whole load.
                    try {
                        // The file stores the interaction level, so it is lowered by one as in the
                        // other constructors.
                        this.coverageGoal = Integer.valueOf(elem.getAttribute("coverage-goal-val"))-1;
                    } catch (NumberFormatException e) {
                        throw new InvalidFileException("CTD requirements", "Invalid coverage goal value: " + elem.getAttribute("coverage-goal-val"));
                    }
                } else {
                    throw new InvalidFileException("CTD requirements", "Unexpected type in XML file: " + elem.getNodeName());
                }
            }
        }
        if(negativeCombinationAttributes.isEmpty()){
            // No combinations given: single attributes that are negative combinations become negative part
            NegativeCombinations negativeCombinations = model.getNegativeCombinations();
            List<List<String>> negCombSets = negativeCombinations.getAttributeNamesSets();
            List<String> posAttrNames = new ArrayList<>();
            for(String attrName: attributeNames)
            {
                List<String> currAttr = new ArrayList<>(1);
                currAttr.add(attrName);
                // Each attribute is matched as a one-element list, so only single-attribute model
                // combinations qualify. Example: attributes [A, B] with model set [A] give
                // negative [[A]] and positive [B].
                if(negCombSets.contains(currAttr)){
                    negativeCombinationAttributes.add(currAttr);
                }else{
                    posAttrNames.add(attrName);
                }
            }
            attributeNames = posAttrNames;
        }
        if (attributeNames.isEmpty()) {
            attributeNames = null;
        }
        checkAndInitialize(); // to ensure initialization
        // Runs after the parent setup so that the index mapping and goal check see the final
        // positive list and goal.
        checkAndInitializeNeg();
    }

    /**
     * Collects the name of each attribute child in order; any other element fails the load, and an
     * element without children yields an empty list.
     */
    private static List<String> readCombinationAttributes(Element combinationElem) throws InvalidFileException {
        List<String> attrCombNames = new ArrayList<>();
        for (Node node = combinationElem.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) node;
                if (elem.getNodeName().equalsIgnoreCase("attribute")) {
                    attrCombNames.add(elem.getAttribute("name"));
                }else {
                    throw new InvalidFileException("CTD requirements", "Unexpected type in XML file: " + elem.getNodeName());
                }
            }
        }

        return attrCombNames;
    }

    /**
     *
     * @param attributes
     * @return true if the given attributes are covered by one of the attribute sets
     */
    public boolean isAttributesCoveredByNegative(List<String> attributes) {

        // An empty argument is contained by the first combination, so it returns true whenever any
        // combination exists; with no combinations the result is always false.
        for (List<String> negComb : negativeCombinationAttributes) {
            if (negComb.containsAll(attributes)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Element toXml(Document doc, RenameData renameData) {
        // Combination elements are appended after the parent's content, using the element names
        // the XML constructor reads back.
        Element goalElem = super.toXml(doc, renameData);

        // Write negative attributes combinations
        for (List<String> attrCombination : negativeCombinationAttributes) {
            Element combinationElem = doc.createElement(NEGATIVE_ATTRIBUTE_COMBINATION);
            // Write combination's attributes
            for (String name : attrCombination) {
                Element attrElem = doc.createElement("attribute");
                if (renameData != null) {
                    // Renaming changes only the written name; the stored combination keeps its
                    // current names.
                    name = renameData.getNewAttrName(name);
                }
                attrElem.setAttribute("name", name);
                combinationElem.appendChild(attrElem);
            }
            goalElem.appendChild(combinationElem);
        }

        return goalElem;
    }
    @Override
    protected int getTotalNumberOfEntriesInGoal(){
        // Positive attributes first, then one entry per combination; this count sizes the arrays
        // in calculateNumberOfValues and in the iterator.
        return getNumberOfAttributesInRequirement() + negativeCombinationAttributes.size();
    }

    @Override
    int[] calculateNumberOfValues(){
        int[] positiveNumValues = super.calculateNumberOfValues();
        int[] numValues = new int[getTotalNumberOfEntriesInGoal()];

        for(int i = 0; i < positiveNumValues.length; i++){
            numValues[i] = positiveNumValues[i];
        }

        for(int i = 0; i < negativeCombinationAttributes.size(); i++){
            int index = i + getNumberOfAttributesInRequirement();
            // A combination's value count is the number of value combinations the model lists for
            // its attribute set, or 0 when the model has no such set.
            Set<ValueCombinations.ValueCombination> combinations = model.getNegativeCombinations().getValueCombinationsForAttrSet(negativeCombinationAttributes.get(i));
            if(combinations != null) {
                numValues[index] = combinations.size();
            }else{
                numValues[index] = 0;
            }

        }
        return numValues;
    }


    @Override
    public List<Integer> getRequirementAttributeIndexAsList(int index){
        // Indices below the positive count go to the parent; index n+i returns combination i.
        // Example: with 3 positive attributes, index 4 gives combination 1.
        if(index < getNumberOfAttributesInRequirement()){
            return super.getRequirementAttributeIndexAsList(index);
        }
        int negativeIndex = index - getNumberOfAttributesInRequirement();
        return negativeCombinationAttributeIndices.get(negativeIndex);
    }


    @Override
    List<String> getRequirementAttributeNameAsList(int index){
        // Same split as getRequirementAttributeIndexAsList, returning names instead of indices.
        if(index < getNumberOfAttributesInRequirement()){
            return super.getRequirementAttributeNameAsList(index);
        }
        int negativeIndex = index - getNumberOfAttributesInRequirement();
        return negativeCombinationAttributes.get(negativeIndex);
    }



    @Override
    public String getNames() {
        // Example: combinations [[A, B]] produce "{ A B } ", followed by the parent's names.
        String res = "";

        for (List<String> combination : negativeCombinationAttributes) {
            res += "{";
            for (String name : combination) {
                res = String.format("%s %s", res, name);
            }
            res += " } ";
        }

        return res + super.getNames();
    }

    public List<List<String>> getCombinationsInGoal(){
        // The outer list is read-only, but the inner lists are the live ones that renameAttribute
        // edits.
        return Collections.unmodifiableList(negativeCombinationAttributes);
    }

    @Override
    public CoverageRequirement createCoverageRequirementForGoal(int goal){
        // The new requirement gets its own copy of the attribute list and of each combination list.
        List<List<String>> combinations = new ArrayList<>();
        for(List<String> nc: negativeCombinationAttributes){
            combinations.add(new ArrayList<String>(nc));
        }
        // goal is the interaction level here; the constructor lowers it by one again.
        return new NegativeCoverageRequirement(goal, combinations, new ArrayList<String>(attributeNames), model);
    }

    @Override
    public RequirementIterator requirementsIterator(){
        return new NegativeRequirementIterator();
    }

    /**
     * Yields selection vectors over all entries, each with exactly one combination bit set. For
     * combination 0, then 1 and so on, it walks the positive selections for that combination's
     * reduced goal and skips any selection that picks a positive attribute belonging to the
     * combination.
     */
    public class NegativeRequirementIterator extends RequirementIterator {
        /**
         * Index of the combination currently being enumerated.
         */
        private int currentNC = 0;
        /**
         * Prefetched vector for the next call to next; null once every combination is exhausted.
         */
        private boolean[] current;
        /**
         * Per combination, the goal capped at the number of positive attributes that are not in
         * that combination.
         */
        private int[] positiveCoverageGoals;
        /**
         * Per combination, positions in the positive part whose attributes belong to it.
         */
        private List<List<Integer>> negativeAttrsInPositivePart;
        private RequirementIterator positiveCoverageGoalIterator = null;

        public NegativeRequirementIterator(){
            super(coverageGoal, getNumberOfAttributesInRequirement(), getNumberOfAttributesInRequirement());
            positiveCoverageGoals = new int[negativeCombinationAttributes.size()];
            negativeAttrsInPositivePart = new ArrayList<>(negativeCombinationAttributes.size());
            // Called before the loop because the loop reads requirementAttributesIndices.
            getRequirementAttributesIndices();
            for(int i = 0; i < positiveCoverageGoals.length; i++){
                List<Integer> nc = negativeCombinationAttributeIndices.get(i);
                List<Integer> negAttrs = new ArrayList<>();
                int numberOfNegInPositive = 0;
                for(int attrIndex = 0; attrIndex < requirementAttributesIndices.length; attrIndex++)
                {
                    int positiveAttr = requirementAttributesIndices[attrIndex];
                    if(nc.contains(positiveAttr))
                    {
                        numberOfNegInPositive++;
                        negAttrs.add(attrIndex);
                    }
                }
                negativeAttrsInPositivePart.add(negAttrs);
                // Example: positive [A, B, C], combination [B, D] and internal goal 2. B overlaps,
                // and 3-1=2 is not below 2, so the goal stays 2; an internal goal of 3 would be
                // capped at 2.
                if(getNumberOfAttributesInRequirement() - numberOfNegInPositive < coverageGoal){
                    positiveCoverageGoals[i] = (getNumberOfAttributesInRequirement() - numberOfNegInPositive);
                }else{
                    positiveCoverageGoals[i] = coverageGoal;
                }

            }
            // Prefetching lets hasNext just test for null.
            current = getNext();
        }

        @Override
        public boolean hasNext() {
            if(current != null){
                return true;
            }
            return false;
        }

        @Override
        public boolean[] next() {
            // A copy is returned because current is replaced by the following vector before
            // returning.
            boolean[] previous = new boolean[getTotalNumberOfEntriesInGoal()];
            for(int i = 0; i < current.length; i++){
                previous[i] = current[i];
            }
            current = getNext();
            return previous;
        }

        public boolean[] getNext(){
            boolean[] positiveTakeAttr = null;
            boolean good;
            while(true){
                if( currentNC >= negativeCombinationAttributeIndices.size()){
                    return null;
                }
                if(positiveCoverageGoalIterator == null){
                    // Each combination gets a fresh positive iterator with its own reduced goal.
                    positiveCoverageGoalIterator = new RequirementIterator(positiveCoverageGoals[currentNC],
                            getTotalNumberOfEntriesInGoal(), getNumberOfAttributesInRequirement());
                }
                good = false;
                while((!good) && positiveCoverageGoalIterator.hasNext()){
                    positiveTakeAttr = positiveCoverageGoalIterator.next();
                    good = true;
                    // Reject a positive selection that includes any attribute from the current
                    // combination.
                    for(Integer i : negativeAttrsInPositivePart.get(currentNC)){
                        if(positiveTakeAttr[i]){
                            good = false;
                            break;
                        }
                    }
                }
                if(good){
                    break;
                }
                // No acceptable positive selection is left, so move on to the next combination.
                currentNC++;
                positiveCoverageGoalIterator = null;
            }


            // Expand positiveTakeAttr to full vector
            boolean[] takeAttr = new boolean[getTotalNumberOfEntriesInGoal()];
            if(positiveTakeAttr != null) {
                for (int i = 0; i < positiveTakeAttr.length; i++) {
                    takeAttr[i] = positiveTakeAttr[i];
                }
            }
            for(int i = getNumberOfAttributesInRequirement(); i < getTotalNumberOfEntriesInGoal(); i++){
                takeAttr[i] = false;
            }
            // Marks the one combination this vector belongs to, at position n + currentNC.
            takeAttr[getNumberOfAttributesInRequirement() + currentNC]=true;
            return takeAttr;
        }
    }

    @Override
    public void renameAttribute(String oldName, String newName) {
        super.renameAttribute(oldName,newName);
        // Each combination list is edited in place, and only the first occurrence of oldName is
        // replaced.
        for (List<String> nc : negativeCombinationAttributes) {
            int oldInd = nc.indexOf(oldName);
            if (oldInd != -1) {
                nc.set(oldInd, newName);
            }
        }
    }

    @Override
    protected void checkEmptyAttributes(){
    }

    @Override
    public boolean equals(Object o){
        if(!super.equals(o)){
            return false;
        }
        NegativeCoverageRequirement other = (NegativeCoverageRequirement)o;

        // Order matters: the same combinations listed in a different order are not equal.
        return other.negativeCombinationAttributes.equals(negativeCombinationAttributes);
    }

    @Override
    public int hashCode() {
        // Combinations are not part of the hash.
        return super.hashCode();
    }

    public void setNegativeCombinationAttributes(List<List<String>> negativeCombinationAttributes){
        // The list is kept by reference; the flag is cleared first so that re-initialisation
        // decides afresh whether all model combinations are selected.
        this.negativeCombinationAttributes = negativeCombinationAttributes;
        allCombinationsSelected = false;
        checkAndInitializeNeg();
    }


    @Override
    public void setCoverageGoal(int coverageGoal) {
        // Stored one below the given level, as in the constructors; re-initialisation clears the
        // cached counts that depend on it.
        this.coverageGoal = coverageGoal - 1;
        checkAndInitializeNeg();
    }
}

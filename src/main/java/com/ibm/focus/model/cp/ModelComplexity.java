/*
 * Measures the size and shape of a CartesianProductModel and rates how complex it is. The
 * constructor computes one integer for each Factor, such as attribute, restriction and combination
 * counts and maxima, and classifies it against that factor's fixed Range as Low, Medium or High.
 * These results are held in two EnumMaps, and later calls read them without recomputing. Other
 * calls can combine the ratings into an overall grade, list the attributes or restrictions that
 * reach a maximum, or write everything as XML into the project's metrics folder.
 */
package com.ibm.focus.model.cp;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Restriction;
import com.ibm.focus.utils.XmlUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ModelComplexity {

    private static final String MODEL_COMPLEXITY_NODE = "model-complexity";
    private static final String COMPLEXITY_ATT = "complexity";
    
    private static final String MODEL_COMPLEXITY_FACTOR_NODE = "complexity-factor";
    private static final String FACTOR_NAME_ATT = "name";
    private static final String FACTOR_VALUE_ATT = "value";
    private static final String FACTOR_RANGE_ATT = "range";
    
    private static final String COMPLEXITY_FILE_NAME = "complexity.xml";

    /**
     * Holds each factor's measured number as a string, keyed by Factor. Because EnumMap iterates
     * in declaration order, its values line up index by index with getFactorsRepresentations and
     * getRanges.
     */
    private EnumMap<Factor, String> factorValues = new EnumMap<Factor, String>(Factor.class);
    /**
     * Holds each factor's rating ("Low", "Medium" or "High") in the same key order as
     * factorValues. Both maps are filled only in the constructor.
     */
    private EnumMap<Factor, String> factorClassifications = new EnumMap<Factor, String>(Factor.class);
    
    private final CartesianProductModel model;

    // Constructors
    ModelComplexity(CartesianProductModel model) {
        this.model = model;
        // Every Factor constant has a case, so after this loop both maps hold an entry for each
        // factor. A factor without a case would keep the placeholder -1 and be rated Low against
        // any of the current thresholds.
        for (Factor f: Factor.values()) {
            Integer value = -1;
            switch (f) {
            case NUM_ATTRIBUTES:
                value = getNumOfAttributes(); 
                break;
            case NUM_RESTRICTIONS:
            	value = getNumOfRestrictions(); 
                break;
            case AVG_NUM_ATTR_VALUES:
                // The average is floored before it is classified. For example, attributes with 2,
                // 3 and 3 values average 2.67, which is stored as 2 and rated Low against the
                // range 3..8.
                value = (int) Math.floor(getAverageNumOfValuesPerAttribute()); 
                break;
            case MAX_NUM_ATTR_VALUES:
            	value = getMaxNumOfValuesPerAttribute(); 
                break;
            case MAX_NUM_ATTRS_IN_RESTRICTION:
            	value = getMaxNumOfAttributesPerRestriction(); 
                break;
            case NUM_NEG_COMBS:
                value = getNumberOfNegativeCombinations();
            	break;
            case MAX_NEG_COMB_SIZE:
                value = getMaximalSizeOfNegativeCombinations();
                break;
            case NUM_DC_COMBS:
                value = getNumberOfDontCareCombinations();
                break;
            case MAX_DC_COMB_SIZE:
                value = getMaximalSizeOfDontCareCombinations();
                break;
            default:
            }
            String classification = classifyFactor(value, f.range);
            factorValues.put(f, value.toString());
            factorClassifications.put(f, classification);
        }
        
    }
    
    public List<String> getFactorsRepresentations() {
        List<String> factorReps = new ArrayList<String>();
        for (Factor f: Factor.values()) {
            factorReps.add(f.representation);
        }
        return factorReps;
    }
    
    public List<String> getRanges() {
        List<String> factorRanges = new ArrayList<String>();
        for (Factor f: Factor.values()) {
            factorRanges.add(f.range.toString());
        }
        return factorRanges;
    }
    
    public List<String> getClassifications() {
        // The copy is in Factor declaration order, so index i matches index i of
        // getFactorsRepresentations.
        return new ArrayList<String>(factorClassifications.values());
    }
    
    public List<String> getFactorValues() {
        return new ArrayList<String>(factorValues.values());
    }

    private Integer getNumberOfNegativeCombinations() {
        return getNumberOfCombinations(model.getNegativeCombinations());
    }

    private Integer getMaximalSizeOfNegativeCombinations() {
        return getMaximalSizeOfCombination(model.getNegativeCombinations());
    }

    private Integer getNumberOfDontCareCombinations() {
        return getNumberOfCombinations(model.getDontCares());
    }

    private Integer getMaximalSizeOfDontCareCombinations() {
        return getMaximalSizeOfCombination(model.getDontCares());
    }

    /**
     * Converts the combinations to tree input and counts them. The NUM_* factors and the MAX_*
     * size factors use the same conversion.
     */
    private Integer getNumberOfCombinations(ValueCombinations vc){
        return vc.createValueCombinationTreeInput().getNumberOfCombinations();
    }
    
    private Integer getMaximalSizeOfCombination(ValueCombinations vc){
        return vc.createValueCombinationTreeInput().getMaximalInteractionLevel();
    }

    private Integer getNumOfAttributes() {
        return model.getAttributes().size();
    }

    private Integer getNumOfRestrictions() {
        return model.getRestrictions().size();
    }

    /**
     * Sums the value counts, divides by the attribute count and rounds to two decimals. For
     * example, a sum of 8 over 3 attributes gives 2.666..., then 266.67 rounded to 267, then 2.67.
     * With no attributes, 0/0 is NaN, and Math.round(NaN) is 0, so the result is 0.0.
     */
    private Double getAverageNumOfValuesPerAttribute() {
        Integer sum = 0;
        Double value;
        for (Attribute attribute : model.getAttributes()) {
            sum = sum + attribute.getValues().size();
        }
        value = Double.valueOf(sum)/getNumOfAttributes();
        value = Double.valueOf(Math.round(value*100))/100;
        return value;
    }

    private Integer getMaxNumOfValuesPerAttribute() {
        // Starts at -1, so a model with no attributes reports -1 here.
        Integer max = -1;
        int numOfValuesPerAttribute;
        for (Attribute attribute : model.getAttributes()) {
            numOfValuesPerAttribute = attribute.getValues().size();
            if (numOfValuesPerAttribute > max) {
                max = numOfValuesPerAttribute;
            }
        }

        return max;
    }

    
    private Integer getMaxNumOfAttributesPerRestriction() {
        Integer max = -1;
        int numOfAttributesPerRestriction;
        for (Restriction restriction : model.getRestrictions()) {
            // Counts the attributes in the restriction's binary expression, passing true to
            // getParticipatingAttributes. The same call is used when restrictions are later
            // matched against this maximum.
            numOfAttributesPerRestriction = restriction.getBinaryExpression().getParticipatingAttributes(true).size();
            if (numOfAttributesPerRestriction > max) {
                max = numOfAttributesPerRestriction;
            }
        }
        // With no restrictions, max would stay -1. It is reported as 0 instead.
        if (max < 0) {
            return 0;
        }
        return max;
    }
    
    /**
     * Returns entries such as "3: size\n", where the number is the attribute's 1-based position in
     * the model's attribute list. Several attributes can share the maximum. With no attributes,
     * the maximum is -1 and the list is empty.
     */
    public List<String> getAttributesWithMaxNumOfValues() {
        Integer max = getMaxNumOfValuesPerAttribute();
        List<String> attributes = new ArrayList<String>();
        Integer numOfValuesPerAttribute;
        Integer i = 0;
        for (Attribute attribute : model.getAttributes()) {
            numOfValuesPerAttribute = attribute.getValues().size();
            i = i + 1;
            // equals compares Integer values. Using == on boxed Integers would compare object
            // identity, which for values outside the small-integer cache may not be equal.
            if (numOfValuesPerAttribute.equals(max)) {
                attributes.add(i + ": " + attribute.getName() + "\n");
            }
        }
        return attributes;
    }
    
    /**
     * Returns every restriction whose attribute count equals the maximum, in model order. With no
     * restrictions, the maximum is 0 and the list is empty.
     */
    public List<Restriction> getRestrictionsWithMaxNumOfAttributes() {
        Integer max = getMaxNumOfAttributesPerRestriction();
        List<Restriction> restrictions = new ArrayList<Restriction>();
        Integer numOfAttributesPerRestriction;
        for (Restriction restriction : model.getRestrictions()) {
            numOfAttributesPerRestriction = restriction.getBinaryExpression().getParticipatingAttributes(true).size();
            if (numOfAttributesPerRestriction.equals(max)) {
                restrictions.add(restriction);
            }
        }
        return restrictions;
    }

    public String computeTotalComplexity() {
        Boolean isHigh = false;
        Integer numOfLow = 0;
        for (String classify: factorClassifications.values()) {
            if (classify.equals("High")) {
                isHigh = true;
            }
            if (classify.equals("Low")) {
                numOfLow = numOfLow + 1;
            }
        }
        // If a single factor is high, the model is assessed as High
        if (isHigh) {
            return "High" ;
        }
        // If all factors are low, the model is assessed as Low
        else if (numOfLow == Factor.values().length) {
            return "Low";
        }
        // If at least one factor is medium and no factor is high 
        // the model is assessed as medium
        else {
            return "Medium";
        }
    }
    
    /**
     * Values equal to a bound count as Medium. With range 10..25, an input of 9 is Low, 10 and 25
     * are Medium, and 26 is High.
     */
    private String classifyFactor(Integer num, Range range) {
        if (range.lower(num)) {
            return "Low";
        }
        else if (range.higher(num)) {
            return "High";
        }
        else {
            return "Medium";
        }
    }
    
    /**
     * Writes a model-complexity element holding the overall grade, then one complexity-factor
     * child per factor in declaration order. Each child carries the factor's name, value, range
     * text and rating.
     */
    private void toXML(Node parentElem, Document modelDoc) {
        Element modelComplexityElem = modelDoc.createElement(MODEL_COMPLEXITY_NODE);
        modelComplexityElem.setAttribute(COMPLEXITY_ATT, computeTotalComplexity());
        for (Factor f: Factor.values()) {
            Element factorElem = modelDoc.createElement(MODEL_COMPLEXITY_FACTOR_NODE);
            factorElem.setAttribute(FACTOR_NAME_ATT, f.name);
            factorElem.setAttribute(FACTOR_VALUE_ATT, factorValues.get(f));
            factorElem.setAttribute(FACTOR_RANGE_ATT, f.range.toStringForXML());
            factorElem.setAttribute(COMPLEXITY_ATT, factorClassifications.get(f));
            modelComplexityElem.appendChild(factorElem);
        }
        parentElem.appendChild(modelComplexityElem);
    }
    
    public void saveToFile() throws IOException, ErrorMessageException {
        File metricsFolder = model.getParentProject()
                .createAndGetArtifactSubFolder(CartesianProductModelProject.ModelProjectArtifactType.METRICS);
        // FileWriter without append mode replaces any existing complexity.xml in the metrics
        // subfolder.
        File compFile = new File(metricsFolder, COMPLEXITY_FILE_NAME);
        BufferedWriter bw = new BufferedWriter(new FileWriter(compFile));
        try {
            Document modelCompDoc = XmlUtils.getNewDocument();
            // Passing the document itself as the parent makes model-complexity the root element.
            toXML(modelCompDoc, modelCompDoc);
            XmlUtils.printWithFormat(modelCompDoc, bw, false);
        } finally {
            // The writer is created before the try block, so it is closed even if building or
            // printing the XML throws.
            bw.close();
        }
    }

    /**
     * Each constant holds a display label, a short XML name and Low/High thresholds. The
     * constructor uses the thresholds to rate the measured value.
     */
    public static enum Factor {
        
        // order of declaration determines the order of the factor lists
        NUM_ATTRIBUTES("Number of attributes", "numAttributes", 10, 25), 
        NUM_RESTRICTIONS("Number of restrictions", "numRestrictions", 10, 25), 
        AVG_NUM_ATTR_VALUES("Average number of values per attribute", "avgNumAttrValues", 3, 8),
        MAX_NUM_ATTR_VALUES("Maximal number of values per attribute", "maxNumAttrValues", 4, 15),
        MAX_NUM_ATTRS_IN_RESTRICTION("Maximal number of attributes participating in a single restriction", "maxNumAttrPerRest", 5, 7),
        NUM_NEG_COMBS("Number of negative combinations", "numNegCombs", 3, 10),
        MAX_NEG_COMB_SIZE("Maximal number of attributes participating in a single negative combination", "maxNegCombSize", 3, 5),
        NUM_DC_COMBS("Number of don't care combinations", "numDontCareCombs", 3, 10),
        MAX_DC_COMB_SIZE("Maximal number of attributes participating in a single don't care combination", "maxDontCareCombSize", 3, 5);
        
        /**
         * The label returned by toString and by getFactorsRepresentations.
         */
        private final String representation;
        /**
         * The key written to the complexity-factor element's name attribute.
         */
        private final String name;
        private final Range range;

        Factor(String rep, String name, Integer low, Integer high){
            this.representation = rep;
            this.name = name;
            this.range = new Range(low, high);
        }

        @Override
        public String toString() {
            return representation;
        }
        
        public String getName() {
            return name;
        }

        public Range getRange() {
            return range;
        }   
    }
    
    /**
     * Holds two thresholds. A number is Low when strictly below low and High when strictly above
     * high. Anything from low to high inclusive is between, which classifyFactor reports as
     * Medium.
     */
    public static class Range {
        Integer low;
        Integer high;

        public Range(Integer low, Integer high) {
            this.low = low;
            this.high = high;
        }

        /**
         * Compares after unboxing, so a null num or null bound would throw NullPointerException.
         */
        public Boolean lower(Integer num) {
            if (num < low) {
                return true;
            }
            return false;
        }
        
        public Boolean higher(Integer num) {
            if (num > high) {
                return true;
            }
            return false;
        }
        
        public Boolean between(Integer num) {
            if (!lower(num) && !higher(num)) {
                return true;
            }
            return false;
        }
        
        /**
         * The symbol form, such as "Low is <10 and High is >25", is what getRanges returns.
         */
        public String toString() {
            return new StringBuilder().append("Low is <").append(low).append(" and High is >").append(high).toString();
        }

        /**
         * The word form, such as "Low is below 10 and High is above 25", is written as the
         * factor's range attribute in the XML.
         */
        public String toStringForXML() {
            return new StringBuilder().append("Low is below ").append(low).append(" and High is above ")
            .append(high).toString();
        }    
    }

}

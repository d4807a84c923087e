/*
 * Keeps an ATCMapping that is loaded from one file and saved back to it, and converts between its
 * stored value mappings and the editable MappingItem form. Adding a MappingItem replaces any
 * mapping already stored for the same attribute and abstract value. It builds either an expression
 * mapping from the item's first concrete or an explicit mapping from weighted concretes and
 * ranges. Reading back parses each explicit value's text to decide whether it becomes a
 * WeightedRange or a WeightedConcrete. getConcreteTestPlan turns a table of abstract values into
 * concrete ones, one column at a time.
 */
package model;

import exceptions.ErrorMessageException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ATCMappingWrapper {

    /**
     * Backing store for every read and write in the wrapper; it starts empty when the file does
     * not exist yet.
     */
    private ATCMapping mapping;
    /**
     * The same path is used for loading in the constructor and for every save.
     */
    private File mappingFile;

    /**
     * A missing file is not an error: the wrapper starts with an empty mapping, and the file is
     * first written by saveMappingToFile. Any IOException from loading an existing file
     * propagates.
     */
    public ATCMappingWrapper(File mappingFile) throws IOException {
        this.mappingFile = mappingFile;
        if (mappingFile.exists()){
            mapping = new ATCMapping(mappingFile);
        }
        else{
            mapping = new ATCMapping();
        }
    }

    public boolean isEmpty(){
        return mapping.isEmpty();
    }
    
    public void saveMappingToFile() throws IOException {
        // Parent directories are created first so that a save to a new path can write. A bare file
        // name has no parent, so it skips this step.
        File parentDir = mappingFile.getParentFile();
        if (parentDir != null)
            parentDir.mkdirs();
        mapping.save(mappingFile);

    }

    /**
     * Items are added in list order. Because addMappingItem replaces existing entries, the later
     * of two items with the same attribute and abstract value wins.
     */
    public void addMappings(List<MappingItem> mappingItems){
        for (MappingItem item : mappingItems){
            addMappingItem(item);
        }
    }

    /**
     * The whole per-attribute map is moved: it is removed under oldName, each value mapping's
     * attribute name is rewritten, and the same map is re-added under newName. An unknown oldName
     * does nothing.
     */
    public void updateAttributeMappingName(String oldName, String newName){
        Map<String, ATCValueMapping> valueMapping = mapping.removeAttributeMappings(oldName);
        if(valueMapping == null) return;

        for(ATCValueMapping value : valueMapping.values())
            value.setAttributeName(newName);

        mapping.addAttributeMappings(newName, valueMapping);
    }

    /**
     * Everything under attrName but its custom mappings, which getAttributeMappings does not
     * list, is cleared before the new items are added. Each item is stored
     * under its own attribute field, so each item should carry attrName.
     */
    public void updateAttributeMappings(String attrName, List<MappingItem> newMappingItems){
        // Only the custom entries of the removed map are put back, one at a time; every other old
        // entry is dropped before the new items go in.
        Map<String, ATCValueMapping> oldMappings = mapping.removeAttributeMappings(attrName);
        if (oldMappings != null)
            for (ATCValueMapping valMapping : oldMappings.values())
                if (valMapping instanceof ATCCustomValueMapping)
                    mapping.addATCValueMapping(valMapping);
        addMappings(newMappingItems);
    }

    /**
     * This acts as an upsert. Null is rejected with NullPointerException, and any mapping already
     * stored under the same attribute and abstract value is removed before the new one is added.
     */
    public void addMappingItem(MappingItem mappingItem) {
        if (mappingItem == null)
            throw new NullPointerException();

        if (mapping.getValueMapping(mappingItem.attribute, mappingItem.abstractValue) != null)
            mapping.removeATCValueMapping(mappingItem.attribute, mappingItem.abstractValue);

        if (mappingItem.isExpressionMappingItem){
            // Only the first concrete is read for an expression item. The MappingItem constructor
            // sets isExpressionMappingItem from whether that same element is an ExpressionItem.
            String expression = ((ExpressionItem)mappingItem.concretes.get(0)).expressionString;
            ATCValueMappingByExpression expMapping = new ATCValueMappingByExpression(mappingItem.attribute, mappingItem.abstractValue, expression);
            mapping.addATCValueMapping(expMapping);
            return;
        }

        ATCExplicitValueMapping explicitMapping = new ATCExplicitValueMapping(mappingItem.attribute, mappingItem.abstractValue);
        // Concretes become weighted values, and ranges keep their from, to, gaps and weight. Any
        // other WeightedItem kind, such as an ExpressionItem in a non-expression item, adds
        // nothing.
        for (WeightedItem weightedItem : mappingItem.concretes){
            if (weightedItem instanceof WeightedConcrete){
                WeightedConcrete concrete = (WeightedConcrete)weightedItem;
                explicitMapping.addWeightedValue(concrete.concreteValue, concrete.weight);
            }
            else if (weightedItem instanceof WeightedRange){
                WeightedRange range = (WeightedRange)weightedItem;
                // For example, a WeightedRange of 1, 9, 2 with weight 3 becomes a RangeValue with
                // count (9-1)/2+1 = 5, covering 1, 3, 5, 7 and 9.
                explicitMapping.addRangeValue(new RangeValue(range.from, range.to, range.gaps, range.weight));
            }
        }
        mapping.addATCValueMapping(explicitMapping);

    }

    /**
     * Adds a ready-made map of value mappings under attrName directly, without going through the
     * MappingItem conversion.
     */
    public void addAttrMappingValue(String attrName, Map<String, ATCValueMapping> addedValues){
        mapping.addAttributeMappings(attrName, addedValues);
    }

    /**
     * Returns the collection straight from ATCMapping; getAttributeMappings below treats a null
     * result as no mappings for that attribute.
     */
    public Collection<ATCValueMapping> getAttrMappingValue(String attrName){
        return mapping.getAttributeMappings(attrName);
    }

    public Map<String, ATCValueMapping> getValueMappingOfAttribute(String attrName){
        return mapping.getValueMappingOfAttribute(attrName);
    }

    /**
     * Returns null, not an empty list, for an attribute with no mappings. An explicit mapping
     * yields one item per weighted value, and an expression mapping yields a single
     * ExpressionItem. An ErrorMessageException raised while reading is rethrown as
     * ATCMappingWrapperException with the same message.
     */
    public List<MappingItem> getAttributeMappings(String attrName) throws ATCMappingWrapperException {

        Collection<ATCValueMapping> attrMappings = mapping.getAttributeMappings(attrName);
        if (attrMappings == null)
            return null;

        List<MappingItem> mappingsToReturn = new ArrayList<MappingItem>();
        try {
            for (ATCValueMapping valMapping : attrMappings){
                String absVal = valMapping.getAbstractValue();
                List<WeightedItem> concretes = new ArrayList<WeightedItem>();
                if (valMapping instanceof ATCExplicitValueMapping){
                    for (ATCExplicitValueMapping.WeightedValue weightedVal : ((ATCExplicitValueMapping) valMapping).getConcreteValuesPresentation(true)){
                        // parse returns null unless the whole text has the range form. For
                        // example, "1 to 9 by 2 's" becomes a WeightedRange from 1 to 9 with gaps
                        // 2, while "abc" becomes a WeightedConcrete. Either way the weight comes
                        // from the stored value.
                        RangeValue range = RangeValue.parse(weightedVal.getValue());
                        WeightedItem item;
                        if (range != null){
                            item = new WeightedRange(range.from, range.to, range.gaps, weightedVal.getWeight());
                        }
                        else{
                            item = new WeightedConcrete(weightedVal.getValue(), weightedVal.getWeight());
                        }
                        concretes.add(item);
                    }
                }
                else if (valMapping instanceof ATCValueMappingByExpression){
                    concretes.add(new ExpressionItem(((ATCValueMappingByExpression) valMapping).getExpressionString()));
                }
                // A mapping that yields no concretes cannot become a MappingItem, so it is
                // left out of the returned list.
                if (concretes.isEmpty())
                    continue;
                mappingsToReturn.add(new MappingItem(attrName, absVal,concretes));
            }
            return mappingsToReturn;
        } catch (ErrorMessageException e) {
            throw new ATCMappingWrapperException(e.getMessage());
        }

    }

    /**
     * With no mapping, the abstract value is returned unchanged. An expression mapping also
     * returns the abstract value, because that is what its getConcreteValue gives.
     */
    public String getRandomConcreteValue(String attribute, String abstractValue) {
        ATCValueMapping valMapping = mapping.getValueMapping(attribute, abstractValue);
        if (valMapping == null) {
            return abstractValue;
        }
        return valMapping.getConcreteValue();
    }

    public String getAbstractValue(String attribute, String concreteValue) {
        return mapping.getAbstractValue(attribute, concreteValue);
    }
    
    public Map<String, String> getAttributeExpressionMappings(String attribute){
        return mapping.getAttributeExpressionMappings(attribute);
    }
    
    public File getMappingFile() {
        return mappingFile;
    }

    /**
     * Works one column at a time. It counts how many rows hold each abstract value, asks the
     * mapping for exactly that many concretes per distinct value, then hands them out in row
     * order. For example, a column of A, B, A asks for 2 values for A and 1 for B; row 0 gets A's
     * first value and row 2 gets its second.
     */
    public List<List<String>> getConcreteTestPlan(List<String> attributeNames, List<List<String>> abstractTasks) {
        //Get the concrete values, attribute value by entire column
        int numRows = abstractTasks.size();
        int numCols = attributeNames.size();
        // Rows are created up front and each column pass appends one cell to every row, so cells
        // end up in attributeNames order.
        List<List<String>> concreteTestPlan = new ArrayList<List<String>>(numRows);
        for (int row = 0; row < numRows; row++) {
            concreteTestPlan.add(new ArrayList<String>(numCols));
        }
        for (int col = 0; col < numCols; col++) {
            Map<String, Integer> valuesCount = new HashMap<String, Integer>();
            for (int row = 0; row < numRows; row++) {
                // Each task row must have at least numCols cells, or get(col) throws.
                String value = abstractTasks.get(row).get(col);
                if (!valuesCount.containsKey(value)) {
                    valuesCount.put(value, 0);
                }
                valuesCount.put(value, valuesCount.get(value) + 1);
            }
            Map<String, List<String>> toConcrete = new HashMap<String, List<String>>();
            for (Map.Entry<String, Integer> valueEntry : valuesCount.entrySet()) {
                toConcrete.put(valueEntry.getKey(),
                        mapping.getConcreteValues(attributeNames.get(col), valueEntry.getKey(), valueEntry.getValue()));
            }
            for (int row = 0; row < numRows; row++) {
                String abstractValue = abstractTasks.get(row).get(col);
                List<String> concreteValues = toConcrete.get(abstractValue);
                if (concreteValues == null) {
                    // A null list from the mapping means the abstract value is copied through as
                    // is.
                    concreteTestPlan.get(row).add(abstractValue);
                } else {
                    // remove(0) consumes the mapping's list one value per row, so each list must
                    // hold at least as many values as rows that use it.
                    concreteTestPlan.get(row).add(concreteValues.remove(0));
                }
            }
            for (List<String> concreteValues : toConcrete.values()) {
                // With assertions enabled, this checks that every returned list was fully used,
                // meaning the mapping gave exactly the count requested.
                assert concreteValues == null || concreteValues.isEmpty();
            }
        }
        return concreteTestPlan;
    }


    /**
     * Editable form of one value mapping. The constructor rejects null arguments with
     * NullPointerException and an empty concretes list with IllegalArgumentException. It marks the
     * item as an expression when the first concrete is an ExpressionItem and copies that item's
     * text into mappingExpressionString.
     */
    public static class MappingItem{

        public String attribute;
        public String abstractValue;
        public List<WeightedItem> concretes;
        public boolean isExpressionMappingItem;

        public String mappingExpressionString = null;

        public MappingItem(String attributeName, String abstractValue, List<WeightedItem> concretes) {
            if (attributeName == null || abstractValue == null || concretes == null)
                throw new NullPointerException();

            if (concretes.isEmpty())
                throw new IllegalArgumentException("Can't map to empty concretes");

            isExpressionMappingItem = concretes.get(0) instanceof ExpressionItem;
            if (isExpressionMappingItem){
                mappingExpressionString = ((ExpressionItem)concretes.get(0)).expressionString;
            }

            this.attribute = attributeName;
            this.abstractValue = abstractValue;
            this.concretes = concretes;
        }
    }

    /**
     * One concrete entry with a weight. The no-argument constructor uses DEFAULT_WEIGHT of 1, and
     * the int constructor rejects zero or negative weights with IllegalArgumentException.
     * getValuePresentation gives the text shown for the entry.
     */
    abstract public static class WeightedItem{

        public int weight;

        public static final Integer DEFAULT_WEIGHT = 1;

        public WeightedItem() {
            this.weight = DEFAULT_WEIGHT;
        }

        public WeightedItem(int weight){
            if (weight <= 0) throw new IllegalArgumentException("Weight must be positive");
            this.weight = weight;
        }

        abstract public String getValuePresentation();
    }

    public static class WeightedConcrete extends WeightedItem{

        public String concreteValue;

        public WeightedConcrete(String concrete) {
            this.concreteValue = concrete;
        }

        public WeightedConcrete(String concrete, int weight){
            super(weight);
            this.concreteValue = concrete;
        }

        public String getValuePresentation(){
            return concreteValue;
        }
    }

    public static class WeightedRange extends WeightedItem{

        public int from;
        public int to;
        public int gaps;

        public WeightedRange (int from, int to, int gaps, int weight){
            super(weight);
            this.from = from;
            this.to = to;
            this.gaps = gaps;
        }

        /**
         * The display text is rebuilt through RangeValue: from 1, to 9, gaps 2 shows as "1 to 9 by
         * 2 's", the same form RangeValue.parse reads back in getAttributeMappings.
         */
        public String getValuePresentation(){
            return new RangeValue(from,to,gaps,weight).toString();
        }
    }

    /**
     * Carries expression text instead of a value. It is built with the default weight, which the
     * expression path in addMappingItem does not read.
     */
    public static class ExpressionItem extends WeightedItem{
        public String expressionString;

        public ExpressionItem(String expressionString) {
            this.expressionString = expressionString;
        }

        public String getValuePresentation(){
            return expressionString;
        }
    }

    /**
     * Checked exception that getAttributeMappings uses to report a read failure by its message.
     */
    public static class ATCMappingWrapperException extends Exception{
        public ATCMappingWrapperException(String msg){
            super(msg);
        }
    }
}

/*
 * Keeps a renaming table that maps attribute names to generated names "A<n>" and, per attribute,
 * value names to "V<n>", and answers each lookup with the original name when no mapping exists.
 * renameAll and autoRename fill the table from an attribute list, clearAttributes drops the
 * entries of chosen attributes, and the setters add single entries by hand. Both maps are keyed by
 * the old attribute name, so renaming an attribute never moves its value map.
 */
package com.ibm.focus.model;

import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductModel;

import java.util.ArrayList;
import java.util.HashMap;

public class RenameData {
    /**
     * Old attribute name to new name; autoRename scans the values of this map for clashes.
     */
    private HashMap<String, String> names = new HashMap<String, String>();
    /**
     * Old attribute name to a map of old value to new value; the generated renaming fills one only
     * for string and category attributes.
     */
    private HashMap<String, HashMap<String, String>> values = new HashMap<String, HashMap<String, String>>();

    private String nameForIllegals;

    public RenameData() {
        setNameForIllegals("xxx");
    }

    public void clearAll() {
        names.clear();
        values.clear();
    }

    /**
     * Entries are overwritten without clearing first, so mappings for attributes outside attrs
     * survive, and so does any value map of an attribute that is neither string nor category.
     * Names follow list position, so the third attribute becomes "A2".
     */
    public void renameAll(Attributes attrs) {
        for (int i = 0; i < attrs.size(); i++) {
            Attribute attr = attrs.get(i);
            names.put(attr.getName(), "A" + i);
            renameValsForAttr(attr);
        }
    }

    public String getNewAttrName(String attrName) {
        if (names.containsKey(attrName)) {
            return names.get(attrName);
        } else {
            return attrName;
        }
    }

    public String getNewValName(String attrName, String valName) {
        if (values.containsKey(attrName)) {
            HashMap<String, String> vals = values.get(attrName);
            if (vals.containsKey(valName)) {
                return vals.get(valName);
            } else {
                return valName;
            }
        } else {
            return valName;
        }
    }

    public void setNewAttrName(String oldName, String newName) {
        names.put(oldName, newName);
    }

    public void setNewValName(String oldAttrName, String oldValName, String newValName) {
        HashMap<String, String> vals;

        vals = values.get(oldAttrName);
        if (vals == null) {
            vals = new HashMap<String, String>();
            values.put(oldAttrName, vals);
        }

        vals.put(oldValName, newValName);
    }

    public void clearAttributes(CartesianProductModel curModel, int[] attributeIndices) {
        CartesianProductAttributes attrs = curModel.getAttributesAndAuxVars();
        for (int idx : attributeIndices) {
            Attribute attr = attrs.get(idx);
            names.remove(attr.getName());
            values.remove(attr.getName());
        }
    }

    public void autoRename(CartesianProductModel curModel, int[] attributeIndices) {
        CartesianProductAttributes attrs = curModel.getAttributesAndAuxVars();
        // A null index array means every attribute, from 0 to size-1.
        if (attributeIndices == null) {
            attributeIndices = new int[attrs.size()];
            for (int i = 0; i < attributeIndices.length; i++) {
                attributeIndices[i] = i;
            }
        }
        // The old entries for these attributes are dropped first so that their own previous names
        // don't count as clashes below.
        clearAttributes(curModel, attributeIndices);
        for (int idx : attributeIndices) {
            Attribute attr = attrs.get(idx);
            String newName = "A" + idx;
            // on a clash, continue numbering past the existing attribute indices
            while (names.values().contains(newName)) {
                // Example with 5 attributes and "A1" already taken: idx goes to 2, is lifted to 5
                // and gives "A5", then "A6" and so on. Only the loop's local copy of idx changes,
                // and attr was already fetched.
                idx++;
                if (idx < attrs.size())
                    idx = attrs.size();
                newName = "A" + idx;
            }
            names.put(attr.getName(), newName);
            renameValsForAttr(attr);
        }
    }

    /**
     * Values are numbered by their position in getSetOfValues, so the first becomes "V0", and the
     * new map replaces any earlier one for this attribute.
     */
    private void renameValsForAttr(Attribute attr) {
        HashMap<String, String> vals;
        ArrayList<String> oldVals;
        if (attr.getType() == Attribute.AttributeType.STRING || attr.getType() == Attribute.AttributeType.CATEGORY) {
            oldVals = attr.getSetOfValues();
            vals = new HashMap<String, String>(oldVals.size());
            values.put(attr.getName(), vals);
            for (int j = 0; j < oldVals.size(); j++) {
                vals.put(oldVals.get(j), "V" + j);
            }
        }
    }

    public String getNameForIllegals() {
        return nameForIllegals;
    }

    public void setNameForIllegals(String nameForIllegals) {
        this.nameForIllegals = nameForIllegals;
    }
}

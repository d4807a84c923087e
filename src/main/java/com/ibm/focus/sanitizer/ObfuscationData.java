/*
 * Keeps one set of new names for attributes and values across successive versions of a model, so
 * each version is renamed consistently. The first autoRename call lets RenameData name the whole
 * model and records a count per attribute name. Later calls add names only for attributes and
 * STRING values not yet mapped, numbered on from those counts.
 */
package com.ibm.focus.sanitizer;

import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductModel;

import java.util.HashMap;

public class ObfuscationData {
	private Boolean isEmpty;
	private RenameData renameData;
	/**
	 * Per original attribute name, the index for the next V name; its size also numbers new
	 * attributes.
	 */
	private HashMap<String,Integer> valuesPerArgument;

	public ObfuscationData() {
		isEmpty = true; 
		renameData = new RenameData();
		valuesPerArgument = new HashMap<String, Integer>();
	}
	
	public RenameData getRenameData(){
		return renameData;
	}
	
	/**
	 * Only STRING attributes have their values counted and renamed here; CATEGORY does not.
	 */
	private static boolean containValues(CartesianProductAttribute attribute) {
		String attrType = attribute.getType().name();
		return attrType.equals("STRING");
	}

	private void addValue(String attributeName, String value) {
		//check if this value is already in the data:
		if (renameData.getNewValName(attributeName, value) == value) {
			// add value if we don't already have it
			Integer latestIndex = valuesPerArgument.get(attributeName);
			String newName = "V".concat(latestIndex.toString());
			renameData.setNewValName(attributeName, value, newName);
			valuesPerArgument.put(attributeName, latestIndex + 1);
		}
	}
	
	private void addAttr(CartesianProductAttribute attribute) {
		int numOfValues = 0;
		if (!valuesPerArgument.containsKey(attribute.getName())) {
			// add attribute if we don't already have it
			renameData.setNewAttrName(attribute.getName(), "A".concat(String.valueOf(valuesPerArgument.size())));
			valuesPerArgument.put(attribute.getName(), numOfValues);
		}
		if (containValues(attribute)) {
			numOfValues = attribute.getValues().size();
			for (int i = 0; i < numOfValues; i++) {
				String value = ((Attribute.Value) attribute.getValues().get(i)).value;
				addValue(attribute.getName(), value);
			}	
		}
	}

	private void firstRename(CartesianProductModel model) {
		int numOfValues = 0;
		renameData.autoRename(model, null);
		// Store number of values for each argument
		CartesianProductAttributes attributes = model.getAttributesAndAuxVars();
		for (int i = 0; i < attributes.size(); i++) {
			CartesianProductAttribute attribute = attributes.get(i);
			if (containValues(attribute)) {
				numOfValues = attribute.getValues().size();
			}
			valuesPerArgument.put(attribute.getName(), numOfValues);
		}
		isEmpty = false;
	}
	
	private void continuedRename(CartesianProductModel model) {
		CartesianProductAttributes attributes = model.getAttributesAndAuxVars();
		for (int i = 0; i < attributes.size(); i++) {
			addAttr(attributes.get(i));
		}
	}

	public void autoRename(CartesianProductModel model) {
		if(isEmpty) {
			firstRename(model);
		} else {
			continuedRename(model);
		}
	}
}

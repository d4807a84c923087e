/*
 * Holds the value combinations used to map NA parameter values, reusing the ValueCombinations
 * storage while turning off its limit and license checks. Each removal, whether of a whole
 * combination or of a single attribute value, first goes through the superclass and then is
 * reported to every registered listener in registration order. The XML main element and
 * per-combination element names come from the two constants, and no file extension is given.
 */
package com.ibm.focus.model.cp;

import com.ibm.focus.model.Attribute;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Value combinations for mapping NA parameter values.
 *
 */
public class NAMappingCombinations
	extends ValueCombinations {

	/**
	 * Name of the outer XML element that wraps all NA mapping combinations; the per-combination
	 * element name follows.
	 */
	private static final String NA_MAPPING_COMBINATION_ELEM = "focus-ctd-na-mapping-combinations";
	public static final String NA_MAPPING_COMBINATION_ELEMENT = "na-mapping-combination";
	private List<NAMappingCombsChangeListener> listeners = new ArrayList<NAMappingCombsChangeListener>();
	
	NAMappingCombinations(CartesianProductModel model) {
		super(model);
	}

	public void addListener(NAMappingCombsChangeListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(NAMappingCombsChangeListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Left empty so this collection never raises a limited-version exception for its size or
	 * contents.
	 */
	@Override
	public void validateLimits(Object param)
			throws LimitedVersionExceptions.LimitedVersionException {
	}

	@Override
	public void validateLicense()
			throws LimitedVersionExceptions.LimitedDontCaresException {
	}

	@Override
	public String getPresentableName() {
		return "combinations for NA values";
	}

	@Override
	public String getXMLFileExtension() {
		return null;
	}

	@Override
	public String getXMLElementName() {
		return NA_MAPPING_COMBINATION_ELEMENT;
	}

	@Override
	public String getXMLMainElementName() {
		return NA_MAPPING_COMBINATION_ELEM;
	}

	/**
	 * Listeners run after the superclass removal, so they see a collection that no longer holds
	 * the combination.
	 */
	@Override
	public void removeValueCombination(List<String> attrs, ValueCombination vcomb) {
		super.removeValueCombination(attrs, vcomb);
		
		for (NAMappingCombsChangeListener listener: listeners) {
			listener.onCombinationRemoved(attrs, vcomb);
		}
	}

	@Override
	public boolean removeValue(CartesianProductAttribute attr, Attribute.Value value) {
		// When the superclass reports that nothing was removed, listeners are not notified.
		if (!super.removeValue(attr, value)) {
			return false;
		}
		
		for (NAMappingCombsChangeListener listener: listeners) {
			// A removed value is reported as a one-attribute combination; removing value "Linux"
			// of attribute "OS" sends attrs ["OS"] and combination ["Linux"].
			listener.onCombinationRemoved(Collections.singletonList(attr.getName()), new ValueCombination(Collections.singletonList(value.value)));
		}
		
		return true;
	}

	// notified when a value combination is removed
	interface NAMappingCombsChangeListener {

		/**
		 * Receives attribute names and the matching combination values in the same order.
		 */
		void onCombinationRemoved(List<String> attrs, ValueCombination vcomb);
		
	}
	
}

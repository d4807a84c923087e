package com.ibm.focus.importer;

import com.ibm.focus.model.AttributeData;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Importer that yields a model as categories with their values, dependencies, negative values,
 * restrictions, coverage requirements, value weights and triggers.
 */
public interface CartesianProductImporter extends Importer {
	/**
	 * The order of this list defines the indexes used by getValues and by every categoryIndex
	 * parameter.
	 */
	List<AttributeData> getAttributes();
	/**
	 * 
	 * @return the list of all values for each category (the n-th element corresponds to the n-th category at getAttributes())
	 */
	List<SortedSet<String>> getValues();
	
	/**
	 * @param categoryIndex the index of the category to check
	 * @return for each value the set of values that are compatible with it
	 */
	Map<String,Set<String>> getValuesDependencies(int categoryIndex);

	/**
	 * 
	 * @param categoryIndex the index of the category to check
	 * @return the set of negative values in that category 
	 */
	Set<String> getNegativeValues(int categoryIndex);

	boolean isInputOutput();
	
	ImporterRestrictions getRestrictions(); 
	
	List<Integer> getCoverageRequirementsInteractionLevels();

	List<List<String>> getCoverageRequirementsAttributesNames();

	Map<String,List<Integer>> getAttributesValuesWeights();

	List<TriggerData> getTriggers();

	
}

package com.ibm.focus.focusData.utils;

import com.ibm.focus.focusData.utils.Service.ColumnValues;
import com.ibm.focus.focusData.utils.Service.ValueInfo;
import com.ibm.focus.model.AttributeData;
import com.ibm.focus.model.AttributeData.IOType;
import com.ibm.focus.model.AttributeData.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import model.ATCMappingWrapper;
import model.ATCMappingWrapper.MappingItem;
import model.ATCMappingWrapper.WeightedItem;

public class FocusDataImporterData {
	
	/**
	 * Per-attribute state: values fetched so far, the total distinct count reported by the source,
	 * and the abstract value names shown for it.
	 */
	public static class AttrValuesData{
		private List<ValueInfo> fetchedValues;
		private int numDistinctValues;
		private List<String> absValsNames;
		private Map<String, MappingItem> absValsMappings;
		private boolean isMappedByExpressions;
		
		public AttrValuesData(List<ValueInfo> fetchedValues, int numDistinctValues) {
			this.absValsMappings = new HashMap<String, ATCMappingWrapper.MappingItem>();
			this.isMappedByExpressions = false;
			this.fetchedValues = fetchedValues;
			this.numDistinctValues = numDistinctValues;
			this.absValsNames = new ArrayList<String>();
			// Until mappings are set, each fetched value is its own abstract value name.
			for (ValueInfo valInfo : fetchedValues)
				this.absValsNames.add(valInfo.value);
		}
		
		public List<ValueInfo> getFetchedValues(){
			return this.fetchedValues;
		}
		
		public int getNumDistinctValues(){
			return this.numDistinctValues;
		}
		
		public List<String> getAbsValsNames(){
			return this.absValsNames;
		}
		
		public Map<String, MappingItem> getAbsValsMappings(){
			return this.absValsMappings;
		}
		
		/**
		 * adding new fetched values (old values won't be deleted, values already fetched are skipped)
		 * @param newVals
		 */
		public void addFetchedValues(List<ValueInfo> newVals){
			
			for (ValueInfo valInfo : newVals) {
				boolean valExist = false;
				for (ValueInfo fetchedValue : this.fetchedValues){
					// Values match only if both value and count match, since toString joins them,
					// as in "x (3)".
					if (fetchedValue.toString().equals(valInfo.toString())){
						valExist = true;
					}
				}
				if (!valExist){
					this.fetchedValues.add(valInfo);
					// Once mapped by expressions, names come from the mapping keys, so new
					// concrete values are not listed.
					if (!this.isMappedByExpressions)
						this.absValsNames.add(valInfo.value);
				}
			}
		}
		
		public void setAbsValsMappings(Map<String, MappingItem> absValsMappings){
			
			// The flag is only ever set to true here; once any expression item is seen it stays
			// set.
			for (MappingItem item : absValsMappings.values()) {
				if (item.isExpressionMappingItem){
					this.isMappedByExpressions = true;
					break;
				}
			}
			
			this.absValsMappings = absValsMappings;
			if (this.isMappedByExpressions)
				this.absValsNames = new ArrayList<String>(absValsMappings.keySet());
			else{
				// Concrete values covered by an item give way to its abstract value, added once:
				// names [a, b, c] with X covering a and b become [c, X].
				for (MappingItem item : absValsMappings.values()) {
					for (WeightedItem conc : item.concretes) 
						this.absValsNames.remove(conc.getValuePresentation());

					if (!this.absValsNames.contains(item.abstractValue))
							this.absValsNames.add(item.abstractValue);
				}
			}
		}
	}
	private Map<String, AttrValuesData> attrNameToAttrValuesData;
	
	
	public FocusDataImporterData(Map<String, ColumnValues> fetchedAttrsValues) {
		this.attrNameToAttrValuesData = new HashMap<String, AttrValuesData>();
		for(Map.Entry<String, ColumnValues> entry : fetchedAttrsValues.entrySet())
			this.attrNameToAttrValuesData.put(
					entry.getKey(), new AttrValuesData(entry.getValue().firstFetch, entry.getValue().totalValues));
	}
	
	public Map<String, AttrValuesData> getAttrNameToAttrValuesData(){
		return this.attrNameToAttrValuesData;
	}
	
	
	/**
	 * update the importer data by adding the new fetched values of given attribute
	 * (old values won't be deleted, values already fetched are skipped)
	 * @param attrName
	 * @param newVals
	 */
	public void addFetchedValues(String attrName, List<ValueInfo> newVals){
		
		AttrValuesData valuesData = this.attrNameToAttrValuesData.get(attrName);
		// An unknown attribute is treated as a programming error.
		if (valuesData == null)
			throw new AssertionError();
		
		valuesData.addFetchedValues(newVals);
	}
	
	
	/**
	 * update the importer data with the given mapping items of the attribute
	 * @param attrName
	 * @param mappings
	 */
	public void updateAttrMappings(String attrName, Map<String, MappingItem> mappings){
		// An unknown attribute name throws NullPointerException here.
		this.attrNameToAttrValuesData.get(attrName).setAbsValsMappings(mappings);
	}
	
	
	/**
	 * get the data attribute of all source tables
	 * @return a string attribute for each fetched attribute name
	 */
	public List<AttributeData> getAttributes(){
		List<AttributeData> attrs = new ArrayList<AttributeData>();
		// Every attribute becomes a string with empty texts; order follows the HashMap, not fetch
		// order.
		for (String attrName : attrNameToAttrValuesData.keySet())
			attrs.add(new AttributeData(attrName, "", "", Type.STRING, IOType.NEITHER));
		
		return attrs;
	}
	
	
	/**
	 * get the abstract values for the provided attributes
	 * @param attrs
	 * @return sorted abstract values of each attribute, in the order of attrs
	 */
	public List<SortedSet<String>> getAbstractValues(List<AttributeData> attrs){
		
		List<SortedSet<String>> values = new ArrayList<SortedSet<String>>();
		
		for (AttributeData attr : attrs) {
			String attrName = attr.name;
			// TreeSet sorts the names and drops duplicates; an unknown attribute throws
			// NullPointerException.
			SortedSet<String> vals = new TreeSet<String>(this.attrNameToAttrValuesData.get(attrName).getAbsValsNames());
			values.add(vals);
		}
		return values;
	}
	
	
	/**
	 * get the expression mapping items of the given attribute
	 * @param attrName
	 * @return null for an unknown attribute, an empty list if it isn't mapped by expressions
	 */
	public List<MappingItem> getAttrExpressionMappings(String attrName) {
		
		if (!this.attrNameToAttrValuesData.containsKey(attrName))
			return null;
		
		AttrValuesData attrData = this.attrNameToAttrValuesData.get(attrName);
		List<MappingItem> mappings = new ArrayList<MappingItem>();
		
		if (attrData.isMappedByExpressions)
			mappings.addAll(attrData.getAbsValsMappings().values());
		
		return mappings;
	}
}

/*
 * Holds a detached snapshot of one attribute's definition. It is built either from an existing
 * CartesianProductAttribute or from explicit fields, copying the list and set containers so later
 * changes to the source collections do not alter it. The getters return the internal collections
 * directly, and _id, _rev and parentDetails are public, so callers can change the document's
 * state.
 */
package com.ibm.focus.model.cp;

import com.ibm.focus.model.Attribute.AttributeClass;
import com.ibm.focus.model.Attribute.AttributeType;
import com.ibm.focus.model.Attribute.CountedValue;
import com.ibm.focus.model.Attribute.IOType;
import com.ibm.focus.model.Attribute.ParentDetails;
import com.ibm.focus.model.Attribute.Value;
import com.ibm.focus.model.RangeValue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class CPAttributeDocument {

	/**
	 * Public and never assigned by either constructor; _rev starts null and is read back through
	 * getRevision.
	 */
	public String _id;
	public String _rev = null;

	private String name;
	private IOType ioType;
	private AttributeType type;
	private AttributeClass attrClass;
	private String group;
	private List<Value> valueSet;
	private String description;
	private List<RangeValue> rangesSet;
	private List<CountedValue> countedValues;
	private List<Integer> valuesWeights;
	/**
	 * TreeSet keeps requirement IDs in natural string order regardless of the source's order.
	 */
	private SortedSet<String> requirementsIDs;
	public ParentDetails parentDetails;
	
	public CPAttributeDocument(CartesianProductAttribute attr) {
		this.name = attr.name;
		this.ioType = attr.getIOType();
		this.type = attr.getType();
		this.attrClass = attr.getAttrClass();
		this.group = attr.getGroup();
		this.valueSet = new LinkedList<Value>(attr.getValues());
		this.description = attr.getDescription();
		this.rangesSet = new LinkedList<RangeValue>(attr.getRangesSet());
		this.countedValues = new LinkedList<CountedValue>(attr.getCountedValuesWithWildcards());
		// A null weight list stays null instead of becoming empty.
		this.valuesWeights = (attr.getValuesWeights() == null) ? null : new ArrayList<Integer>(attr.getValuesWeights());
		this.requirementsIDs = new TreeSet<String>(attr.getRequirements());
		// parentDetails stays null when the source has none.
		if (attr.getParentDetails() != null) {
			this.parentDetails = new ParentDetails(attr.getParentDetails());
		}
	}
	
	public CPAttributeDocument(String newName, AttributeType newType, String newGroup,
			List<Value> newValueSet, String newDescription, List<CountedValue> newCountedValues,
			SortedSet<String> newRequirementsIDs, ParentDetails newParentDetails) {
		this.name = newName;
		this.type = newType;
		this.group = newGroup;
		this.valueSet = new LinkedList<Value>(newValueSet);
		this.description = newDescription;
		this.countedValues = new LinkedList<CountedValue>(newCountedValues);
		this.requirementsIDs = new TreeSet<String>(newRequirementsIDs);
		
		// Fields missing from this constructor's parameters get fixed defaults: no ranges, IOType
		// NEITHER and class NONE, while valuesWeights stays null.
		this.rangesSet = new LinkedList<RangeValue>();
		this.ioType = IOType.NEITHER;
		this.attrClass = AttributeClass.NONE;
		if (newParentDetails != null) {
			this.parentDetails = new ParentDetails(newParentDetails);
		}
	}
	
	public String getName() {
		return name;
	}

	public String getRevision() {
		return _rev;
	}

	public IOType getIoType() {
		return ioType;
	}

	public AttributeType getType() {
		return type;
	}

	public AttributeClass getAttrClass() {
		return attrClass;
	}

	public String getGroup() {
		return group;
	}

	/**
	 * The live internal list is returned, so edits through it change this document.
	 */
	public List<Value> getValueSet() {
		return valueSet;
	}

	public String getDescription() {
		return description;
	}

	public List<RangeValue> getRangesSet() {
		return rangesSet;
	}

	public List<CountedValue> getCountedValues() {
		return countedValues;
	}

	public List<Integer> getValuesWeights() {
		return valuesWeights;
	}

	public SortedSet<String> getRequirementsIDs() {
		return requirementsIDs;
	}
	
	public ParentDetails getParentDetails() {
		return parentDetails;
	}
}

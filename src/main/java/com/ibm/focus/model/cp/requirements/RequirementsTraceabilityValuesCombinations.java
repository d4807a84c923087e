/*
 * Stores value combinations for attribute sets, where each combination carries a sorted set of
 * requirement IDs, and tells registered listeners when a mapping is added, changed or removed.
 * Combinations come in through XML reading, single attribute values, or appending and merging
 * another set. addValueCombination files them in the inherited maps, one keyed by attribute list
 * and one by list size. A flag suppresses listener calls while validateAndAddValue runs. Lookups
 * resolve a task's values for chosen attributes to mapped requirements, falling back to
 * overlapping single-value ranges.
 */
package com.ibm.focus.model.cp.requirements;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.RangeValue;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.ValueCombinations;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RequirementsTraceabilityValuesCombinations extends ValueCombinations {
	public final static String REQTRACK_COMBINATION_ELEMENT = "requirements-tracking-combination";
	
	/**
	 * The added-or-changed callback receives the previous requirement IDs, which are empty for a
	 * new combination, so a listener can compare old and new; an ErrorMessageException thrown from
	 * it in addValueCombination undoes the set change.
	 */
	interface ReqTrackingCombinationsChangeListener {
		public void onReqTrackCombinationAddedOrChanged(List<String> attrSet, ValueCombination vc, SortedSet<String> oldRequirementsIDs) throws ErrorMessageException;
		public void onReqTrackCombinationsRemoved(List<List<String>> attrSets, List<ValueCombination> vcs);
	}
	
	public static class ValueCombinationWithRequirements extends ValueCombination {
		/**
		 * The list constructor copies into a new TreeSet, while the Task and String constructors
		 * keep the caller's set, so later add or remove calls change that same set.
		 */
		private SortedSet<String> requirementsIDs;
		
		public ValueCombinationWithRequirements(List<String> values, List<String> requirements) {
			super(values);
			this.requirementsIDs = new TreeSet<>();
			// Duplicates collapse and order is sorted, e.g. ["R2","R1","R2"] becomes {R1,R2}.
			requirementsIDs.addAll(requirements);
		}

		public ValueCombinationWithRequirements(Task task, SortedSet<String> requirements) {
			super(task);
			this.requirementsIDs = requirements;
		}

		public ValueCombinationWithRequirements(String v, SortedSet<String> requirements) {
			super(v);
			this.requirementsIDs = requirements;
		}
		
		public SortedSet<String> getRequirementsIDs() {
			return requirementsIDs;
		}

		public void addRequirement(String reqID) {
			requirementsIDs.add(reqID);
		}
		
		public void setRequirements(List<String> requirements) {
			requirementsIDs.clear();
			requirementsIDs.addAll(requirements);
		}

		public void removeRequirement(String reqID) {
			requirementsIDs.remove(reqID);
		}
		
		@Override
		protected void buildValCombElement(Element vcElem, List<String> attrSet, Document modelDoc, RenameData renameData) {
			super.buildValCombElement(vcElem, attrSet, modelDoc, renameData);
			// Requirement elements are appended inside the same element after the base
			// attribute-value content.
			RequirementsTraceability.requirementsToXML(vcElem, modelDoc, requirementsIDs);
		}
		
		static class AttrValuesRequirements extends AttrValues {
			List<String> reqIDs;
		}
	}
	
	private List<ReqTrackingCombinationsChangeListener> listeners = new ArrayList<>();
	/**
	 * Reset in a finally block, so a failed validation cannot leave notifications switched off.
	 */
	private boolean notifyListeners = true;
	
	public RequirementsTraceabilityValuesCombinations(CartesianProductModel model) {
		super(model);
	}

	public void addListener(ReqTrackingCombinationsChangeListener listener) {
		this.listeners.add(listener);
	}
	
	public void removeListener(ReqTrackingCombinationsChangeListener listener) {
		this.listeners.remove(listener);
	}
	
	@Override
	public void validateLimits(Object o) throws LimitedVersionExceptions.LimitedVersionException {
	}

	@Override
	public String getPresentableName() {
		return "requirements driven combinations";
	}

	@Override
	public String getXMLFileExtension() {
		return null;// don't use the standard xml read/write.
	}

	@Override
	public String getXMLElementName() {
		return REQTRACK_COMBINATION_ELEMENT;
	}

	@Override
	public String getXMLMainElementName() {
		return null;// don't use the standard xml read/write.
	}

	@Override
	public void validateLicense() throws LimitedVersionExceptions.DisabledFeatureException {
	}

	@Override
	public void readValueCombinationFromXml(Element valueCombinationElem) throws InvalidFileException, ErrorMessageException {
		List<String> attrSet = new ArrayList<>();
		List<String> vals = new ArrayList<>();
		List<String> reqs = new ArrayList<>();
		
		// Walks only direct child elements: each attr-value adds an attribute name and a value at
		// matching positions, and each requirement adds an ID; text nodes are skipped and any
		// other element name rejects the whole combination.
		for(Node n = valueCombinationElem.getFirstChild(); n != null; n = n.getNextSibling()){
			if(n.getNodeType() != Node.ELEMENT_NODE){
				continue;
			}
			
			Element elem = (Element)n;
			if(elem.getNodeName().equalsIgnoreCase("attr-value")){
				String attr = elem.getAttribute("attribute");
				attrSet.add(attr);
					
				String val = elem.getAttribute("value");
				vals.add(val);
			} else  if(elem.getNodeName().equalsIgnoreCase("requirement")){
				String reqID = elem.getAttribute("ID");
				reqs.add(reqID);
			} else {
				String name = getPresentableName();
				// Capitalizes only the first letter for the error source, giving "Requirements
				// driven combinations".
				name = name.substring(0,1).toUpperCase() + name.substring(1);
				throw new InvalidFileException(name, "Unexpected type in XML file: " + elem.getNodeName());
			}
		}
		
		// With no attr-value children, both the attribute list and the value list are empty.
		addValueCombination(attrSet, new ValueCombinationWithRequirements(vals, reqs));
	}

	// Adds the requirements mapping of a single attribute value without notifying the listeners
	@Override
	public void validateAndAddValue(CartesianProductAttribute cpAttr, Attribute.Value value) throws ErrorMessageException {
		List<String> attrSet = new ArrayList<String>(1);
		attrSet.add(cpAttr.getName());
		// A single attribute value becomes a one-attribute combination carrying that value's own
		// requirement IDs.
		ValueCombination vc = new ValueCombinationWithRequirements(value.value, value.requirementsIDs);

		notifyListeners = false;
		try {
			validateAndAddValueCombination(attrSet, Collections.singletonList(vc));
		} finally {
			notifyListeners = true;
		}
	}

	@Override
	protected void addValueCombination(List<String> attrSet, ValueCombination vc) throws ErrorMessageException {		
		SortedSet<ValueCombination> currentValueCombinations = valueCombinationsByAttrList.get(attrSet);
		// Left empty when the combination is new, so listeners see no previous requirements.
		SortedSet<String> oldRequirements = new TreeSet<>();
		ValueCombination oldVC = null;
		
		if(currentValueCombinations == null) {
			currentValueCombinations = new TreeSet<>();
			valueCombinationsByAttrList.put(attrSet, currentValueCombinations);
			int size = attrSet.size();
			List<List<String>> setsBySize = valueCombinationsBySize.get(size);
			if(setsBySize == null) {
				setsBySize = new ArrayList<>();
				valueCombinationsBySize.put(size, setsBySize);
			}
			// Registering the list by size too keeps both maps consistent for lookups by attribute
			// count.
			setsBySize.add(attrSet);
		} else if(currentValueCombinations.contains(vc)) {
			// step 1: retrieve stored requirements mapping
			for(ValueCombination currVC : currentValueCombinations) {
				if(currVC.equals(vc)) {
					oldRequirements = ((ValueCombinationWithRequirements)currVC).requirementsIDs;
					oldVC = currVC;
					break;
				}
			}
			
			// step 2: replace with new value combination
			currentValueCombinations.remove(vc);
		}
		// An equal combination was removed above because TreeSet.add keeps an existing equal
		// element; removing first lets vc with its new requirements take its place.
		currentValueCombinations.add(vc);
		
		if(!notifyListeners) {
			return;
		} 
		
		// notify all the listeners about the addition of new or updating existing value combination
		for(ReqTrackingCombinationsChangeListener l : listeners){
			try {
				l.onReqTrackCombinationAddedOrChanged(attrSet, vc, oldRequirements);
			} catch (ErrorMessageException e) {
				// Restores the stored set to its previous state: the new combination is dropped
				// and the replaced one, if any, is put back.
				currentValueCombinations.remove(vc);
				if(oldVC != null) {
					currentValueCombinations.add(oldVC);
				}
				throw new ErrorMessageException("Cannot add value combination for attribute: " + e.getMessage());
			}
		}
	}

	public String getCombinationRequirementsString(Task task, List<Integer> selectedAttributesIndices) {
		return RequirementsTraceability.requirementsSetToString(getCombinationRequirements(task, selectedAttributesIndices));
	}
	
	public SortedSet<String> getCombinationRequirements(Task task, List<Integer> selectedAttributesIndices) {
		// Names come in the order of the given indices and must equal a stored key list exactly to
		// find anything.
		List<String> attrSet = model.getAttributesAndAuxVars().getNames(selectedAttributesIndices);
		ValueCombination taskVc = new ValueCombination(task);
		ValueCombination vc;
		SortedSet<ValueCombination> currentValueCombinations = valueCombinationsByAttrList.get(attrSet);
		
		if(currentValueCombinations==null) {
			return new TreeSet<>();
		}
		
		// The first match wins: an equal combination, or, for a one-attribute set, a stored value
		// that RangeValue.parse accepts as a range overlapping the task's value. The stored set
		// itself is returned, not a copy, so changing it changes the mapping.
		for (Iterator<ValueCombination> it = currentValueCombinations.iterator(); it.hasNext();) {			
			vc = (ValueCombination)it.next();
			
			if (vc.equals(taskVc)){
				ValueCombinationWithRequirements vcWithReqs = (ValueCombinationWithRequirements)vc;
				return vcWithReqs.requirementsIDs;
			} else if(vc.size() == 1) {
				RangeValue range = RangeValue.parse(vc.get(0));
				if(range != null && range.overlaps(taskVc.get(0))) {
					ValueCombinationWithRequirements vcWithReqs = (ValueCombinationWithRequirements)vc;
					return vcWithReqs.requirementsIDs;
				}
			}
		}
		
		return new TreeSet<>();
	}

	@Override
	public void validateAndRemoveValueCombinations(List<List<String>> attrSets, List<ValueCombination> valueCombinations) throws ErrorMessageException {
		// Listeners are told only after the base removal returns without throwing.
		super.validateAndRemoveValueCombinations(attrSets, valueCombinations);
		for(ReqTrackingCombinationsChangeListener l : listeners){
			l.onReqTrackCombinationsRemoved(attrSets, valueCombinations);
		}	
	}

	@Override
	protected void appendAttrSetValueCombinations(List<String> attrSet, SortedSet<ValueCombination> vcSet, 
			SortedSet<ValueCombination> appendedVCSet) {
		// For each incoming combination an equal existing one has the incoming requirements added
		// to its own; listeners get a copy of the IDs from before. Example: existing {R1},
		// incoming {R2} gives stored {R1,R2} and old {R1}. Without an equal one the incoming
		// combination is added and the old set is empty.
		for (ValueCombination vc : appendedVCSet){
			SortedSet<String> currReqs = new TreeSet<>();
			ValueCombination updatedVC = null;
			
			for (ValueCombination vcOrig : vcSet){
				if(vc.equals(vcOrig)) {
					updatedVC = vcOrig;
					ValueCombinationWithRequirements vcOrigWithReqs = (ValueCombinationWithRequirements)vcOrig;
					ValueCombinationWithRequirements vcWithReqs = (ValueCombinationWithRequirements)vc;
					currReqs = new TreeSet(vcOrigWithReqs.requirementsIDs);
					// adds any new mappings to the requirements already mapped to the existing value combination
					vcOrigWithReqs.requirementsIDs.addAll(vcWithReqs.requirementsIDs);
					break;
				}
			}

			if(updatedVC == null) {
				vcSet.add(vc);
				updatedVC = vc;
			}
			
			for(ReqTrackingCombinationsChangeListener l : listeners) {
				try {
					l.onReqTrackCombinationAddedOrChanged(attrSet, updatedVC, currReqs);
				} catch (ErrorMessageException e) {
					// Listener errors here are printed and the loop goes on to the next listener
					// and combination, with nothing rolled back.
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void mergeAttrSetValueCombinations(List<String> attrSet, SortedSet<ValueCombination> vcSet, SortedSet<ValueCombination> mergedVCSet) {
		// Merging behaves exactly like appending, so requirements are combined as a union.
		appendAttrSetValueCombinations(attrSet, vcSet, mergedVCSet);
	}
	
	@Override
	protected void reportRangeCombinationError(boolean addingVC, boolean rangeCombined) throws ErrorMessageException {
		String details = "Values that are part of a range cannot be separately mapped to requirements";
		// Only addingVC picks the message; rangeCombined is ignored and the method always throws.
		if(!addingVC) {
			details = "Values that are part of a range cannot be separately removed from requirements mapping";
		}
		throw new ErrorMessageException(details);
	}
	
	@Override
	protected boolean validateContainedValueCombinations(List<String> curAttrSet, ValueCombination currVC) {
		// No checks done for in attribute combinations
		return false;
	}
}

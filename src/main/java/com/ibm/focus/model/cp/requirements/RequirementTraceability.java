package com.ibm.focus.model.cp.requirements;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductExclusionRestriction;
import com.ibm.focus.model.cp.CartesianProductIfThenRestriction;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductRestriction;
import com.ibm.focus.model.cp.CartesianProductRestrictions;
import com.ibm.focus.model.cp.ValueCombinations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Traceability of a requirement to model parts. */
public class RequirementTraceability {
	
	private RequirementNode requirementDetails;
	private CartesianProductModel model;
	/** The ID of the requirement */
	private String requirementID;
	
	/** The mapped attributes. Keep the names only. (By definition all the values should be mapped too) */
	private List<String> mappedAttributes;
	
	/** The mapped attributes values. Keep the names only. */
	private Map<String,List<String>> mappedAttributesValues;
	
	/** The mapped restrictions. */
	private List<CartesianProductRestriction> mappedRestrictions;
	
	/** Value combination level mappings. */
	private RequirementsTraceabilityValuesCombinations mappedCombinations;
	
	/** true iff an exclusion or an 'Iff if-then' restriction is mapped.
	 * This is a cache enabling to quickly deduct the always applicable property */
	private boolean isMappedToAlwaysApplicableRestrictions = false;
	
	/**
	 * Creates a new RequirementTraceability object with the given unique name. <br/>
	 * Initially there is no mapping.
	 * @param model The model the traceability relates to
	 * @param reqId The unique identifier of the requirement
	 */
	public RequirementTraceability(CartesianProductModel model, String reqId) {
		this.model = model;
		this.requirementID = reqId;
		mappedAttributes = new ArrayList<String>();
		mappedAttributesValues = new HashMap<String,List<String>>();
		mappedRestrictions = new ArrayList<CartesianProductRestriction>();
		mappedCombinations = new RequirementsTraceabilityValuesCombinations(model);
		// The requirement ID is the raw reqId, and the node built from it has the same unique
		// name.
		this.requirementDetails = new RequirementNode(requirementID);
	}
	
	/**
	 * Creates a new RequirementTraceability object with the given RequirementNode. <br/>
	 * Initially there is no mapping.
	 * @param model The model the traceability relates to
	 * @param reqNode The node that contains all data regarding the requirement.
	 */
	public RequirementTraceability(CartesianProductModel model, RequirementNode reqNode) {
		this.model = model;
		// Takes the node's unique name, e.g. "SRS.R7", not its bare ID.
		this.requirementID = reqNode.toString();
		this.requirementDetails = reqNode;
		mappedAttributes = new ArrayList<String>();
		mappedAttributesValues = new HashMap<String,List<String>>();
		mappedRestrictions = new ArrayList<CartesianProductRestriction>();
		mappedCombinations = new RequirementsTraceabilityValuesCombinations(model);
	}
	
	
	/** Adds a mapped attribute to this traceability. */
	public void addMappedAttribute(String attrName) {
		// Duplicates are not checked. The same name may be added twice, and one remove drops only
		// one occurrence.
		this.mappedAttributes.add(attrName);
	}
	
	/** true iff no attribute, value, restriction nor value combination is mapped. */
	public boolean isEmpty() {
		if (!mappedAttributes.isEmpty() || !mappedAttributesValues.isEmpty() || !mappedRestrictions.isEmpty() || !mappedCombinations.isEmpty())
			return false;
		else
			return true;
	}
	
	/** true iff any attribute is mapped or any always applicable restriction is mapped. */
	public boolean isAlwaysApplicable() {
		// Mapping any attribute makes the requirement always applicable, whatever its value or
		// restriction mappings.
		if (mappedAttributes.isEmpty() && !isMappedToAlwaysApplicableRestrictions)
			return false;
		return true;
	} 
	
	/** Remove a mapped attribute from this traceability. */
	public void removeMappedAttribute(String attrName) {
		this.mappedAttributes.remove(attrName);
	}

	/** Adds a mapping to value. */
	public void addMappedAttributeValue(CartesianProductAttribute attr, Attribute.Value value) throws ErrorMessageException {
		List<String> attrValues = mappedAttributesValues.get(attr.name);
		if (attrValues==null) {
			attrValues = new ArrayList<String>();
			mappedAttributesValues.put(attr.name, attrValues);
		}
		attrValues.add(value.value);
		// The value is listed before validateAndAddValue runs, so an ErrorMessageException still
		// leaves it in mappedAttributesValues.
		mappedCombinations.validateAndAddValue(attr,value);
	}

	/** Removes a mapping to value. */
	public void removeMappedAttributeValue(CartesianProductAttribute attr, Attribute.Value value) {
		List<String> attrValues = mappedAttributesValues.get(attr.name);
		if (attrValues==null)
			return;
		
		attrValues.remove(value.value);
		// Removing the last value drops the attribute key, so isEmpty can become true again.
		if (attrValues.isEmpty())
			mappedAttributesValues.remove(attr.name);
		
		this.mappedCombinations.removeValue(attr, value);
	}
	
	/** Adds a mapping to a restriction. */
	public void addMappedRestriction(CartesianProductRestriction res) {
		// Duplicates are detected with equals and ignored. The flag is only ever raised here.
		if (mappedRestrictions.indexOf(res)==-1) {
			mappedRestrictions.add(res);
			if (isRestrictionAlwaysApplicable(res))
				isMappedToAlwaysApplicableRestrictions=true;
		}
	}

	/**
	 * Exclusions and iff if-then restrictions are always applicable. A plain if-then restriction
	 * only applies when its condition holds.
	 */
	private boolean isRestrictionAlwaysApplicable(CartesianProductRestriction res) {
		if (res.isExclusion() || (res instanceof CartesianProductIfThenRestriction 
			&& ((CartesianProductIfThenRestriction)res).getIff()==true))
			return true;
		else
			return false;
	}

	/** Removes a mapping to a restriction. */
	public void removeMappedRestriction(CartesianProductRestriction res) {
		mappedRestrictions.remove(res);
		// Rescan only when the removed restriction could have raised the flag. Removing a
		// conditional one cannot change it.
		if (isRestrictionAlwaysApplicable(res))
			recalculateAlwaysApplicableRestrictionsExist();
	}

	private void recalculateAlwaysApplicableRestrictionsExist() {
		for (CartesianProductRestriction res : this.mappedRestrictions) {
			if (isRestrictionAlwaysApplicable(res)) {
				isMappedToAlwaysApplicableRestrictions = true;
				return;
			}
		}
		isMappedToAlwaysApplicableRestrictions = false;
	}

	/** Adds a mapping to a maximal valid value combination for the given set of attributes. */
	public void addMappedValueCombination(List<String> attrSet, ValueCombinations.ValueCombination vc) throws ErrorMessageException {
		mappedCombinations.addValueCombination(attrSet, vc);
	}

	/** Removes a mapping to a maximal valid value combination for the given set of attributes. */
	public void removeMappedValueCombination(List<String> attrSet,
			ValueCombinations.ValueCombination vc) {
		mappedCombinations.removeValueCombination(attrSet,vc);
	}
	
	/**
	 * Returns true iff this requirement is covered by the given task.
	 * This holds if the requirement is always applicable, if the mapped value combinations
	 * are contained in the task, or if the task satisfies the condition of one of the mapped
	 * if-then restrictions.
	 */
	public boolean isCoveredByTask(Task t) {
		if (isAlwaysApplicable())
			return true;
		// All value combinations 
		List<Integer> allAttrsIndices = model.getAttributes().getIndicesForNames(model.getAttributes().getNames());
		// Combinations are checked against every model attribute index, in model order.
		if (mappedCombinations.containsValueCombinations(t, allAttrsIndices))
			return true;
		// restrictions mapped to model parts that are not conditioned by the task
		for (CartesianProductRestriction rest : mappedRestrictions) {
			// Exclusions and iff restrictions already made isAlwaysApplicable true, so only plain
			// if-then restrictions are expected here. Anything else raises AssertionError.
			if (rest instanceof CartesianProductIfThenRestriction) {
				CartesianProductIfThenRestriction ifThenRest = (CartesianProductIfThenRestriction)rest; 
				try {
					if (restrictionCoveredByTask(ifThenRest, t))
						return true;
				} catch (IOException e) {
					throw new AssertionError(e);
				}
			} else {
				throw new AssertionError();
			}
		}
		return false;
	}
	
	private boolean restrictionCoveredByTask(CartesianProductIfThenRestriction ifThenRest, Task t) throws IOException {		
		// if the task is missing values that are relevant to the requirement, then the traceability is ignored.
		if(relevantMissingValuesExist(ifThenRest, t))
			return false;
		
		// An exclusion of the negated condition excludes exactly the tasks where the condition is
		// false. So "not excluded" means the if-part holds, e.g. "A=1" becomes exclusion "!(A=1)".
		CartesianProductRestrictions tempRests = (CartesianProductRestrictions)model.newRestrictions();
		String ifExprNegated = "!(" + ifThenRest.getIfExpr().toExprString(model) + ")";
		CartesianProductRestriction tempRest = new CartesianProductExclusionRestriction(tempRests, ifExprNegated, "", false);
		tempRests.addRestriction(tempRest);
		return tempRests.isTaskNotExcluded(t);
	}
		
	// detects if there are values that are missing from the task, that are relevant and mapped to the 
	// given restriction
	// return true if such required values are missing, false if there aren't.
	private boolean relevantMissingValuesExist(
			CartesianProductIfThenRestriction ifThenRest, Task t) {
		List<String> missingAttrNames = new ArrayList<String>();
		for (int i=0;i<model.getAttributes().size();i++) {
			// Task values are indexed by model attribute position. null means the attribute has no
			// value in this task.
			String val = t.getValueAt(i);
			if (val==null)
				missingAttrNames.add(model.getAttributes().get(i).getName());
		}
		if (missingAttrNames.isEmpty())
			return false;
		// Copied before retainAll so the restriction's own name collection is left unchanged.
		List<String> relevantMissingAttr = new ArrayList<String>(ifThenRest.getIfExpr().getAttrNames());
		relevantMissingAttr.retainAll(missingAttrNames);
		if (relevantMissingAttr.isEmpty())
			return false;
		
		return true;
	}

	/** Returns the requirement ID for this traceability.  */
	public String getRequirementID() {
		return requirementID;
	}

	/**
	 * The attribute list and the value map are always renamed; combinations only when
	 * renameInModelParts is set. A renamed attribute moves to the end of mappedAttributes.
	 */
	public void renameAttribute(String oldName, String newName, boolean renameInModelParts) {
		
		if (mappedAttributes.contains(oldName)) {
			mappedAttributes.remove(oldName);
			mappedAttributes.add(newName);
		}

		if (mappedAttributesValues.containsKey(oldName)) {
			List<String> values = mappedAttributesValues.get(oldName);
			mappedAttributesValues.remove(oldName);
			mappedAttributesValues.put(newName, values);
		}
		
		if (renameInModelParts)
			mappedCombinations.renameAttribute(oldName,newName);
	}

	/**
	 * Value combinations are left unchanged here.
	 */
	public void removeAttribute(String name) {
		mappedAttributes.remove(name);
		mappedAttributesValues.remove(name);
	}
	
	public void setRequirementNode(RequirementNode reqNode){
		this.requirementDetails = reqNode;
	}
	
	public RequirementNode getRequirementNode(){
		return requirementDetails;
	}

	public void clearAllMappings() {
		mappedAttributes.clear();
		mappedAttributesValues.clear();
		mappedRestrictions.clear();
		mappedCombinations.clear();
		// Resetting the flag lets isAlwaysApplicable return false again.
		isMappedToAlwaysApplicableRestrictions=false;
	}

	public List<String> getMappedAttributes()
	{
		return mappedAttributes;
	}

	public Map<String,List<String>> getMappedAttributesValues()
	{
		return mappedAttributesValues;
	}
	/**
	 * Returns the live list. Changes made through it do not update
	 * isMappedToAlwaysApplicableRestrictions.
	 */
	public List<CartesianProductRestriction> getMappedRestrictions()
	{
		return mappedRestrictions;
	}
}

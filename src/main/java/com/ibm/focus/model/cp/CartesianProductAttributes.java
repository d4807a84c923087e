/*
 * Keeps the ordered attribute list of a cartesian-product model, plus a set of the non-empty group
 * names still used by at least one attribute. Adding, copying, removing, moving, appending and
 * merging attributes keep that group set in step, mark the cached input/output partition stale and
 * notify the model through attributesChanged. Most adding paths first check sizes against the
 * model's license handler. The input/output partition is rebuilt lazily into index arrays and two
 * sub-collections on the next getIndices or getByType call. computeProblems projects the model's
 * legal-tasks BDD onto each non-counter attribute to flag values that can never occur, and flags
 * counters that match no attribute value.
 */
package com.ibm.focus.model.cp;

import com.ibm.focus.exceptions.ModelMergeException;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attribute.CountedValue;
import com.ibm.focus.model.Attribute.IOType;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.BddJddWrapper.AllSatIterator;
import com.ibm.focus.model.cp.BddJddWrapper.BDD;
import com.ibm.focus.model.cp.BddJddWrapper.BddIterationException;
import com.ibm.focus.model.tasks.BddTasks;
import com.ibm.focus.utils.CreateACopyUtils;
import com.ibm.focus.utils.ILimitedVersionValidator;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedCountersSizeException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedModelSizeException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedVersionException;
import com.ibm.focus.utils.SetUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CartesianProductAttributes extends Attributes implements Iterable<CartesianProductAttribute>, ILimitedVersionValidator {

    /**
     * Order matters: positions here are the indices returned by getIndices and IndexSelector, and
     * the positions that up and down shift.
     */
    private final ArrayList<CartesianProductAttribute> attributes;

    /**
     * Null means the partition cache is stale; verifyInputOutputPartitionInitialized then rebuilds
     * this field, outputIndices, inputAtts and outputAtts together, so only this one field needs
     * clearing.
     */
    private int[] inputIndices = null;

    private int[] outputIndices;
    private CartesianProductAttributes inputAtts;
    private CartesianProductAttributes outputAtts;
    /**
     * Holds only non-empty group names; an entry is dropped by removeGroupIfNotExist once no
     * attribute in the list still uses it.
     */
    private Set<String> groups;

    private final CartesianProductModel model;

    public CartesianProductAttributes(CartesianProductModel model) {
        this(model, 16);
    }

    /**
     * Derived sub-collections pass a null model here, so methods that reach the model must not be
     * called on them.
     */
    CartesianProductAttributes(CartesianProductModel model, int capacity) {
        this.model = model;
        attributes = new ArrayList<CartesianProductAttribute>(capacity);
        groups = new HashSet<String>();
    }

    public CartesianProductAttributes(Collection<CartesianProductAttribute> attributes, CartesianProductModel model) throws LimitedVersionException {
        this.model = model;
        // The attributes field is not assigned yet, so validateLimits sees null and returns at
        // once; only the per-attribute loop below can throw.
        validateLimits(null);
        for (Attribute attr : attributes) {
            // Counters are skipped; a non-counter attribute throws when its value count exceeds
            // the handler's getMaxAttributes figure.
            if (!attr.isCounter() && attr.getSetOfValues().size() > model.getLicenseHandler().getMaxAttributes()) {
                throw new LimitedModelSizeException(model.getLicenseHandler());
            }            
        }    
        // The given collection is copied into a new list, and the group set is rebuilt from it in
        // list order.
        this.attributes = new ArrayList<CartesianProductAttribute>(attributes);
        groups = new HashSet<String>();
        for (int i = 0; i < this.attributes.size(); i++) {
        	addGroup(this.attributes.get(i).group);
        }
    }

    @Override
    public Iterator<CartesianProductAttribute> iterator() {
        return attributes.iterator();
    }

    @Override
    public int size() {
        return attributes.size();
    }

    @Override
    public CartesianProductAttribute get(int index) {
        return attributes.get(index);
    }
    
	public CartesianProductAttribute getAttributeByName(String name) {
		return get(getNameIndex(name));
	}    

	@Override
    public void inputOutputChanged() {
        // Only the staleness flag is reset; the other partition fields are overwritten on the next
        // rebuild.
        inputIndices = null;
    }

    public void addNew() throws LimitedModelSizeException, IOException {
        // The check uses >=, so with a maximum of 10 and 10 attributes already present the add
        // throws before anything changes.
        if (attributes.size() >= model.getLicenseHandler().getMaxAttributes()) {
            throw new LimitedModelSizeException(model.getLicenseHandler());
        }
        CartesianProductAttribute newAttr = new CartesianProductAttribute(model);
        attributes.add(newAttr);        
        addGroup(newAttr.group);
        inputOutputChanged();
        model.attributesChanged();
        model.changed();
    }
    
    /**
     * Fetches the attribute from the pool, then replaces the first existing attribute that passes
     * all the pool filters, keeping its position; when none passes, appends it and attaches this
     * model to the pool entry by poolId and revision. The size check runs first, so even a
     * replacement throws when the list is already at the maximum.
     */
    public CartesianProductAttribute addOrUpdateFromPool(String newAttrName, String tenantId, String appName, String portfolio, String username) throws LimitedModelSizeException, IOException {
        if (attributes.size() >= model.getLicenseHandler().getMaxAttributes()) {
            throw new LimitedModelSizeException(model.getLicenseHandler());
        }
        if (model.getAttributesPoolAccessor() == null) {
        	throw new IOException("This model is not using an attributes and values pool");
        }
        CartesianProductAttribute newAttr = model.getAttributesPoolAccessor().fetchAttribute(newAttrName, tenantId, appName, portfolio, username, model);
        boolean found = false;
        for (int i = 0; i < attributes.size(); i++) {
        	if (AttributesPoolAccessor.isSatisfyingAllFilters(attributes.get(i), newAttrName, tenantId, appName, portfolio, username)) {
        		String oldGroup = attributes.get(i).group;
        		attributes.set(i, newAttr);
        		// The new group is added before the old one is checked, and the check runs after
        		// set, so the replaced attribute no longer keeps the old group alive.
        		if (!oldGroup.equals(newAttr.group)) {
        			addGroup(newAttr.group);
        			removeGroupIfNotExist(oldGroup);
        		}
        		found = true;
        		break;
        	}
        }
        if (!found) {
        	attributes.add(newAttr);
            ModelUniqueIdentifier modelId = new ModelUniqueIdentifier(model.getName(), model.getModelTag(), model.getApplicationName());
            model.getAttributesPoolAccessor().attachModelToAtrributeInheritedByPool(newAttr.poolId, modelId, newAttr.revision);
            addGroup(newAttr.group);
        }
        inputOutputChanged();
        model.attributesChanged();
        model.changed();
        return newAttr;
    }

    public CartesianProductAttribute addCopy(CartesianProductAttribute attribute) throws LimitedVersionException, IOException {
    	// Checks the current size and counter count, and the source attribute's value count
    	// against the per-attribute value maximum.
    	validateLimits(attribute);
        CartesianProductAttribute realInstance = new CartesianProductAttribute(attribute);
        // The copy gets a name computed from the source name and every current name, so it is
        // chosen before the copy joins the list.
        realInstance.setName(CreateACopyUtils.calcCopiedName(attribute.getName(), getNames()));
        attributes.add(realInstance);
        addGroup(realInstance.group);
        inputOutputChanged();
        model.attributesChanged();
        model.changed();
        return realInstance;
    }

    public void remove(int index) throws IOException {
    	// The group is read before removal so that removeGroupIfNotExist runs once the attribute
    	// is gone and drops the group only if no other attribute uses it.
    	String group = attributes.get(index).group;
    	if (model.getAttributesPoolAccessor() != null) {
            CartesianProductAttribute removedAttr = attributes.get(index);
        	ModelUniqueIdentifier modelId = new ModelUniqueIdentifier(model.getName(), model.getModelTag(), model.getApplicationName());
    		model.getAttributesPoolAccessor().detachModelFromAtrributeInheritedByPool(removedAttr.poolId, modelId);
    	}
        attributes.remove(index);
        removeGroupIfNotExist(group);
        model.attributesChanged();
        model.changed();
        inputOutputChanged();
    }

    /**
     * Shifts the block from..to up one slot and moves the attribute at from-1 to slot to; from
     * must be at least 1 and to below size. Example: A,B,C,D with up(1,2) buffers B,C, sets slot 2
     * to A, then writes B,C into slots 0 and 1, giving B,C,A,D.
     */
    void up(int from, int to) throws IOException {
        ArrayList<CartesianProductAttribute> buffer = new ArrayList<CartesianProductAttribute>(to - from + 1);
        for (int i = from; i <= to; i++) {
            buffer.add(attributes.get(i));
        }
        // Safe to overwrite slot to only because the block was buffered first.
        attributes.set(to, attributes.get(from - 1));
        int index = 0;
        for (int i = from - 1; i <= to - 1; i++) {
            attributes.set(i, buffer.get(index++));
        }
        model.attributesChanged();
        model.changed();
        inputOutputChanged();
    }

    /**
     * Mirror of up: the attribute at to+1 moves to from and the block shifts down one; to+1 must
     * be below size. Example: A,B,C,D with down(1,2) sets slot 1 to D, then writes B,C into slots
     * 2 and 3, giving A,D,B,C.
     */
    void down(int from, int to) throws IOException
    {
        ArrayList<CartesianProductAttribute> buffer = new ArrayList<CartesianProductAttribute>(to - from + 1);
        for (int i = from; i <= to; i++) {
            buffer.add(attributes.get(i));
        }
        attributes.set(from, attributes.get(to + 1));
        int index = 0;
        for (int i = from + 1; i <= to + 1; i++) {
            attributes.set(i, buffer.get(index++));
        }
        model.attributesChanged();
        model.changed();
        inputOutputChanged();
    }

	@Override
	public void computeProblems(Restrictions restrictions) {
		super.computeProblems(restrictions);
		// Compute values that are illegal due to restrictions
		
		// Find relevant attributes
		List<Integer> relevantAttributeIndices = new ArrayList<Integer>(attributes.size());
		// Counters carry no BDD variable here; a value's position in relevantAttributeIndices is
		// the variable index used by computeNonExcludedValues.
		for(int i = 0; i < attributes.size(); i++) {
			Attribute attribute = attributes.get(i);
			if(!attribute.isCounter()) {
				relevantAttributeIndices.add(i);
			}
		}
		if(relevantAttributeIndices.isEmpty()) {
			return;
		}
		
		// Values of each attribute that are not always excluded
		Map<Attribute, Set<String>> nonExcluded = computeNonExcludedValues(relevantAttributeIndices);
		
		// Add the rest into problems
		for(Integer index : relevantAttributeIndices) {
			Attribute attr = attributes.get(index);
			Set<String> values = new HashSet<String>(attr.getSetOfValues());
			// What is left is every value with no satisfying assignment in the projected BDD; each
			// gets its own warning, and the attribute is added to problems once per such value.
			values.removeAll(nonExcluded.get(attr));
			for (String value : values) {
				attr.addProblem(Status.WARNING, "value \"" + value + "\" is always illegal");
				problems.add(attr);
			}
		}
		
		// Deal also with counters
		for(CartesianProductAttribute counter : getAuxAttributes()) {
			if(getCountedValues(counter).size() == 0) {
				counter.addProblem(Status.WARNING, "Counted value doesn't match any attribute value");
				problems.add(counter);
			}
		}
	}

	/**
	 * 
	 * @param relevantAttributeIndices
	 * @return a mapping from each attribute to the list of its values which aren't always disabled because of restrictions.
	 */
	private Map<Attribute, Set<String>> computeNonExcludedValues(
			List<Integer> relevantAttributeIndices) {
		Map<Attribute, Set<String>> ret = new HashMap<Attribute, Set<String>>();
		
		// Entry k of the list projects onto attribute n-1-k, so i starts at the last relevant
		// position and counts down while walking the list.
		List<BDD> res = computeNonExcludedValuesRec(relevantAttributeIndices.size());
		int i = relevantAttributeIndices.size() - 1;
		for(BDD r : res) {
			Integer index = relevantAttributeIndices.get(i);
			Attribute attr = get(index);
			Set<String> values = new HashSet<String>();
			ret.put(attr, values);
			int[] varIndices = {i};
			try {
				// Enumerates assignments over variable i only; the first element of each is read
				// as an index into the attribute's value list.
				AllSatIterator iter = r.satIterator(varIndices, true, false);
				while (iter.hasNext()) {
					List<Integer> next = iter.next();
					ArrayList<String> setOfValues = attr.getSetOfValues();
					// Attributes with no values are skipped, since the index would have nothing to
					// point at.
					if(!setOfValues.isEmpty()) {
						String value = setOfValues.get(next.get(0));
						values.add(value);
					}
				}
			} catch (BddIterationException e) {
				// An iteration failure over a single variable is treated as impossible and turned
				// into an AssertionError.
				throw new AssertionError();
			}
			i--;
		}
		
		return ret;
	}


	/**
	 * Computes non excluded Bdds
	 * @param n number of attributes.
	 * @return a list of size n, such that entry i is the legal tasks Bdd with all variables except
	 *         that of attribute n-1-i quantified away.
	 */
	private List<BDD> computeNonExcludedValuesRec(int n) {
		// Recursion depth is n, and each level performs one quantification per entry, so the work
		// grows quadratically with the attribute count. Trace for n=3 with legal BDD L: rec(1) is
		// [L]; rec(2) is [L without 0, L without 1]; rec(3) is [L without 0,1; L without 0,2; L
		// without 1,2], which keep variables 2, 1 and 0 in that order.
		List<BDD> ret = new ArrayList<BDD>(n);
		BddTasks tasks = model.getTasks();
		//TODO: Check again if attributes without values(event though it's illogical) are supported, since this algorithm assumes they aren't
		if(n == 1) {
			ret.add(tasks.getLegalTasksBdd());
			return ret;
		}
		List<BDD> nMinusOne = computeNonExcludedValuesRec(n-1);
		// Add the Bdd of the last attribute
		ret.add(nMinusOne.get(0).exists(n-2));
		
		for(BDD nmo : nMinusOne) {
			// Each earlier entry still holds variable n-1, so quantifying it here leaves that
			// entry with its one kept variable plus any higher ones not yet removed.
			ret.add(nmo.exists(n-1));
		}
		return ret;
	}

	/**
	 * The cached array itself is returned, so callers must not modify it; attributes whose IOType
	 * is neither INPUT nor OUTPUT appear in neither array.
	 */
	@Override
	public int[] getIndices(IOType type) {
		verifyInputOutputPartitionInitialized();
		if (type == IOType.INPUT) {
			return inputIndices;
		} else if (type == IOType.OUTPUT) {
			return outputIndices;
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Sub-collections are filled straight through their attributes field, so their group sets stay
	 * empty and they are built with a null model.
	 */
	private void verifyInputOutputPartitionInitialized() {
		if (inputIndices == null) {
			List<Integer> inputIndexList = new LinkedList<Integer>();
			List<Integer> outputIndexList = new LinkedList<Integer>();
			inputAtts = new CartesianProductAttributes(null,attributes.size());
			outputAtts = new CartesianProductAttributes(null,attributes.size());
			for (int i = 0; i < attributes.size(); i++) {
				CartesianProductAttribute att = attributes.get(i);
				IOType curType = att.getIOType();
				if (curType == IOType.INPUT) {
					inputIndexList.add(i);
					inputAtts.attributes.add(att);
				} else if (curType == IOType.OUTPUT) {
					outputIndexList.add(i);
					outputAtts.attributes.add(att);
				}
			}
			inputIndices = integerCollectionToIntArray(inputIndexList);
			outputIndices = integerCollectionToIntArray(outputIndexList);
		}
	}

	@Override
	public Attributes getByType(IOType type) throws IllegalArgumentException {
		verifyInputOutputPartitionInitialized();
		if (type == IOType.INPUT) {
			return inputAtts;
		} else if (type == IOType.OUTPUT) {
			return outputAtts;
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Keeps the attributes whose name appears in the given list, in this collection's order rather
	 * than the list's; names not found are ignored and repeated names add nothing extra. Each name
	 * lookup is a linear List.contains.
	 */
	private class IndexSelector implements Attributes.IndexSelector {
		private final int[] indicesToKeep;
		private final CartesianProductAttributes selected;

		IndexSelector(List<String> selectedAttrNames) {
			int attrSize = attributes.size();
			int selectedSize = selectedAttrNames.size();
			List<Integer> indicesToKeepList = new ArrayList<Integer>(selectedSize);
			selected = new CartesianProductAttributes(null,selectedSize);
			for (int i = 0; i < attrSize; i++) {
				CartesianProductAttribute att = attributes.get(i);
				if (selectedAttrNames.contains(att.getName())) {
					indicesToKeepList.add(i);
					selected.attributes.add(att);
				}
			}
			indicesToKeep = integerCollectionToIntArray(indicesToKeepList);
		}

		public Attributes getSelectedAttributes() {
			return selected;
		}

		public int[] getSelectedIndices() {
			// Returns a copy so callers cannot alter the stored indices, while
			// getSelectedAttributes hands out the shared collection.
			return indicesToKeep.clone();
		}
	}


	@Override
	public Attributes.IndexSelector getIndexSelector(List<String> selectedAttrNames) {
		return new IndexSelector(selectedAttrNames);
	}
	
	/**
	 * Copies each selected attribute, restricted to its selected values, onto the end of the list;
	 * a null selection map takes every attribute. Name clashes are renamed and recorded in
	 * renamedAttributes by original name, so the caller must supply a usable map. Afterwards every
	 * counter recomputes its counted values and appended counters relink their references to
	 * renamed attributes.
	 */
	public void append(CartesianProductAttributes attributesAndAuxVariables, Map<String, List<String>> selectedAttrsAndValues, Map<String,CartesianProductAttribute> renamedAttributes) throws LimitedVersionException, IOException {
        // Counts every incoming attribute, selected or not: 8 existing plus 2 incoming with a
        // maximum of 10 already throws.
        if (attributes.size() + attributesAndAuxVariables.attributes.size() >= model.getLicenseHandler().getMaxAttributes()) {
            throw new LimitedModelSizeException(model.getLicenseHandler());
        }	   

        // Here extract Names of appended attributes and names of existing attributes
        Set<String> appendedAttrNames = extractAppendedAttributeNames(attributesAndAuxVariables,selectedAttrsAndValues);
        Set<String> existingAttrNames = extractExistingAttributeNames();
        
        Set<String> countersToUpdate = new HashSet<String>();
		for (CartesianProductAttribute appendedAttr : attributesAndAuxVariables.attributes) {
			String attrName = appendedAttr.name;
			if (selectedAttrsAndValues != null && !selectedAttrsAndValues.containsKey(attrName))
				continue;
			List<String> selectedValues = null;
			if (selectedAttrsAndValues != null) 
				selectedValues = selectedAttrsAndValues.get(attrName);
			CartesianProductAttribute appendedAttrCopy = 
					new CartesianProductAttribute(appendedAttr,model,selectedValues);
			appendedAttrCopy.setDescription(createDescriptionString(attributesAndAuxVariables, appendedAttrCopy));
			if (existingAttrNames.contains(attrName)) {
				// Rename - possibly adding postfix "number" to the end of the name
				// try to find postfix which doesn't exist so far
				// check existing should be done also to the appended ones			
				appendedAttrCopy.setName(findUntakenName(attrName,existingAttrNames,appendedAttrNames));	
				renamedAttributes.put(attrName, appendedAttrCopy);
			}
			attributes.add(appendedAttrCopy);
			addGroup(appendedAttrCopy.group);
			model.getRequirementsTraceability().addAttributeRequirements(appendedAttrCopy.name, appendedAttrCopy.getRequirements());
			// Recording the final name lets a later incoming attribute with the same name be
			// steered away from it.
			existingAttrNames.add(appendedAttrCopy.name);
			if (appendedAttrCopy.isCounter())
				countersToUpdate.add(appendedAttrCopy.name);
		}
    	for (CartesianProductAttribute attr : attributes) {
    		if (attr.isCounter()) {
    			if (countersToUpdate.contains(attr.name)) {
    				attr.updateCountedRenamedAttributes(renamedAttributes);
    			}
        		// Each counter re-applies its own wildcard list with empty add, remove and change
        		// lists, so its matches are recomputed against the enlarged list.
        		attr.updateCountedValues(attr.getCountedValuesWithWildcards(),
        	    		Collections.<CountedValue>emptyList(),Collections.<CountedValue>emptyList(),Collections.<CountedValue>emptyList());
    		}
    	}
        model.attributesChanged();
	        
	}

	/**
	 * Example: a source model named Payments and a copy described "card type" yield "Imported from
	 * model Payments: card type"; an empty description adds nothing after the model part.
	 */
	private String createDescriptionString(CartesianProductAttributes attributesAndAuxVariables, CartesianProductAttribute appendedAttrCopy) {
        StringBuilder description = new StringBuilder("Imported from model");
        if (!attributesAndAuxVariables.model.getName().contains("tmp")) {
		    description.append(" " + attributesAndAuxVariables.model.getName());
        } else { // a temporary model name means the model is merged from git
        	description.append(" from git");
        }
        
		if (!appendedAttrCopy.getDescription().isEmpty())
			description.append(": " + appendedAttrCopy.getDescription());
		return description.toString();
	}

	private Set<String> extractExistingAttributeNames() {
		Set<String> existingAttrNames = new HashSet<String>();
		for (CartesianProductAttribute attr : attributes) {
			existingAttrNames.add(attr.name);
		}
		return existingAttrNames;
	}

	/**
	 * Applies the same selection filter as the append loop, so the two name sets agree.
	 */
	private Set<String> extractAppendedAttributeNames(
			CartesianProductAttributes attributesAndAuxVariables,
			Map<String, List<String>> selectedAttrsAndValues) {
		Set<String> appendedAttrNames = new HashSet<String>();
		for (CartesianProductAttribute attr : attributesAndAuxVariables.attributes) {
			if (selectedAttrsAndValues != null && !selectedAttrsAndValues.containsKey(attr.name))
				continue;
			appendedAttrNames.add(attr.name);
		}
		return appendedAttrNames;
	}

	// This method accepts a set of attributes of merged model.
	// Selected values are included.
	// Merged attributes whose name exists in the current model are merged
	// into the existing attribute; the others are appended.

	public Map<CartesianProductAttribute, CartesianProductAttribute> merge(CartesianProductAttributes attributesAndAuxVariables, Map<String, List<String>> selectedAttrsAndValues, NegativeCombinations mergedCombinations, boolean isMergedFromModel) throws ModelMergeException, IOException, LimitedVersionException 
	{
		// Maps each incoming attribute that matched an existing name to the existing attribute it
		// was merged into; newly added attributes are not in this map.
		Map<CartesianProductAttribute, CartesianProductAttribute> mergedAttributes = new HashMap<CartesianProductAttribute, CartesianProductAttribute>();
        
    	// Built before the loop, so attributes added during the merge are not looked up by name
    	// here.
    	Map<String,CartesianProductAttribute> attributesByName = new HashMap<String,CartesianProductAttribute>();
    	for (CartesianProductAttribute attr : attributes) {
    		attributesByName.put(attr.name, attr);
    	}
        Set<String> countersToUpdate = new HashSet<String>();
        Map<String,CartesianProductAttribute> recreatedAttributes = new HashMap<String,CartesianProductAttribute>();
		for (CartesianProductAttribute mergedAttr : attributesAndAuxVariables.attributes) {
			
			String attrName = mergedAttr.name;
			if (selectedAttrsAndValues != null && !selectedAttrsAndValues.containsKey(attrName))
				continue;
			List<String> selectedValues = null;
			if (selectedAttrsAndValues != null)
				selectedValues = selectedAttrsAndValues.get(attrName);
			CartesianProductAttribute attr = attributesByName.get(attrName);
			if (attr != null) {
				attr.merge(mergedAttr, selectedValues, model.getNegativeCombinations(),mergedCombinations);
				mergedAttributes.put(mergedAttr, attr);
			} else {
				CartesianProductAttribute newAttr =  new CartesianProductAttribute(mergedAttr,model,selectedValues);
				// Only merges that come from another model rewrite the description of added
				// attributes.
				if (isMergedFromModel) {
					newAttr.setDescription(createDescriptionString(attributesAndAuxVariables, newAttr));
				}
				attributes.add(newAttr);
				addGroup(newAttr.group);
				model.getRequirementsTraceability().addAttributeRequirements(newAttr.name, newAttr.getRequirements());
				// Added attributes are indexed by name so that counters can relink their
				// references to these new instances.
				recreatedAttributes.put(newAttr.name,newAttr);
				countersToUpdate.add(attrName);
			}
		}
    	for (CartesianProductAttribute attr : attributes) {
    		if (attr.isCounter()) {
    			if (countersToUpdate.contains(attr.name)) {
    				attr.updateCountedRenamedAttributes(recreatedAttributes);
    			}
        		attr.updateCountedValues(attr.getCountedValuesWithWildcards(),
        	    		Collections.<CountedValue>emptyList(),Collections.<CountedValue>emptyList(),Collections.<CountedValue>emptyList());
    		}
    	}
        // Iterating a copy is required because removeGroupIfNotExist removes from groups, which
        // would otherwise break the iteration.
        for (String group : new ArrayList<String>(groups)) {
        	removeGroupIfNotExist(group);
        }
        model.attributesChanged();
        return mergedAttributes;
	}

	/**
	 * Appends "1" until the name is free: Color becomes Color_1, then Color_11, then Color_111.
	 */
	private static String findUntakenName(String currentName,
			Set<String> existingNames, Set<String> appendedNames) {
		StringBuffer newName = new StringBuffer(currentName + "_");
		do {
			newName.append("1");
		} while(existingNames.contains(newName.toString()) || appendedNames.contains(newName.toString()));
		return newName.toString();
	}

	public boolean testIfRenameUponMergeIsRequired(Collection<String> selectedAttrs) {
        // True when any selected name already exists here, meaning a merge would have to rename.
        return SetUtils.containsOne(selectedAttrs, extractExistingAttributeNames());
	}

	public CartesianProductAttributes getNonCounterAttributes()
			throws AssertionError {
		List<CartesianProductAttribute> atts = new ArrayList<CartesianProductAttribute>();
		for (int i = 0; i < size(); i++) {
			CartesianProductAttribute attr = get(i);
			if (!attr.isCounter()) {
				atts.add(attr);
			}
		}
		try {
			// Builds a new collection on the same model with its own list and group set; a limit
			// failure from that constructor surfaces as an AssertionError.
			return new CartesianProductAttributes(atts, model);
		} catch(LimitedVersionException e) {
			throw new AssertionError();
		}
	}
	
	int getCountersSize() {
		int size = 0;
		for (int i = 0; i < size(); i++) {
			if (get(i).isCounter())
				size++;
		}
        return size;
    }

	public CartesianProductAttributes getAuxAttributes() {
		List<CartesianProductAttribute> atts = new ArrayList<CartesianProductAttribute>();
		for (int i = 0; i < size(); i++) {
			CartesianProductAttribute attr = get(i);
			if (attr.isCounter()) {
				atts.add(attr);
			}
		}
		try {
			// Only counters are passed, and the constructor's per-attribute check skips counters
			// while its validateLimits call sees a null list, so this catch is not reached.
			return new CartesianProductAttributes(atts, model);
		} catch(LimitedVersionException e) {
			throw new AssertionError();
		}
	}
	
    /**
     * Counters are excluded; the value is matched exactly against each attribute's value list.
     */
    public ArrayList<CartesianProductAttribute> getAttributesByValue(String value) {
    	ArrayList<CartesianProductAttribute> ret = new ArrayList<CartesianProductAttribute>();
    	for (CartesianProductAttribute attr : attributes) {
    		if (attr.isCounter())
    			continue;
    		if (attr.getSetOfValues().contains(value))
    			ret.add(attr);
    	}
    	return ret;
    }	
    
    /**
     * An entry with an attribute passes through unchanged; an entry with a null attribute is a
     * wildcard, expanded into one entry per non-counter attribute holding that value. Example: a
     * wildcard on "Red" with Color and Flag both holding "Red" yields two entries.
     */
    public List<CountedValue> getCountedValues(Attribute counter) {
        List<CountedValue> ret = new ArrayList<CountedValue>();
        for (CountedValue cv : ((CartesianProductAttribute)counter).getCountedValuesWithWildcards()) {
        	Attribute attr = cv.getAttribute();
        	if (attr != null) {
        		ret.add(cv);
        	} else {
        		ArrayList<CartesianProductAttribute> attrsCoveredByWildcard = getAttributesByValue(cv.getValue());
        		for (CartesianProductAttribute absentAttr : attrsCoveredByWildcard) {
        			ret.add(new CountedValue(absentAttr, cv.getValue()));
        		}
        	}
        }
        return ret;
    }

	@Override
	public void validateLimits(Object param) throws LimitedVersionException {
		// The list is null only while the collection constructor is still running.
		if (attributes == null)
			return;
		if (attributes.size() > model.getLicenseHandler().getMaxAttributes()) {
			throw new LimitedModelSizeException(model.getLicenseHandler());
		}
		// When the counter maximum is Integer.MAX_VALUE no limit applies, so counting counters is
		// skipped.
		if (model.getLicenseHandler().getMaxCounters() != Integer.MAX_VALUE &&
				countersSize() > model.getLicenseHandler().getMaxCounters()) {
			throw new LimitedCountersSizeException(model.getLicenseHandler());
		}
		// The per-attribute value count is checked only when a CartesianProductAttribute is
		// passed.
		if (param != null && param instanceof CartesianProductAttribute) {
			CartesianProductAttribute attribute = (CartesianProductAttribute)param;
			if (attribute.getSetOfValues().size() > model.getLicenseHandler().getMaxValuesPerAttribute())
				throw new LimitedModelSizeException(model.getLicenseHandler());
		}
	}

	private int countersSize() {
		int countersSize = 0;
		for (Attribute attribute : attributes ) {
			if (attribute.isCounter())
				countersSize++;
		}
		return countersSize;
	}

	boolean containsAll(List<CartesianProductAttribute> attrs) {
		// Relies on the attributes' equals for membership.
		return attributes.containsAll(attrs);
	}

	void computeAndSetNumberOfCountedValues(CartesianProductAttribute counter) {
		List<CountedValue> countedValues = getCountedValues(counter);
		// The count includes every attribute reached through wildcard expansion.
		counter.setNumCountedAttributes(countedValues.size());
	}
	
	public void addGroup(String group) {
		// An empty group name means the attribute has no group, so it is never tracked.
		if (!group.isEmpty()) {
			groups.add(group);
		}
	}
	
	public void removeGroupIfNotExist(String group) {
		// Linear scan; callers run it after the attribute is removed or replaced so that attribute
		// does not count.
		for (int i = 0; i < attributes.size(); i++) {
			if (attributes.get(i).group.equals(group)) {
				return;
			}
		}
		groups.remove(group);
	}
	
	public Set<String> getAllGroups() {
		// Returns a copy so callers cannot change the tracked group set.
		Set<String> groupsCopy = new HashSet<String>(groups);
		return groupsCopy;
	}
	
	public Set<CartesianProductAttribute> getAllAttributesOfGroup(String group) {
		// A fresh set is built on each call; passing the empty name returns the attributes that
		// have no group.
		Set<CartesianProductAttribute> groupAttributes = new HashSet<CartesianProductAttribute>();
		for (int i = 0; i < attributes.size(); i++) {
			if (attributes.get(i).group.equals(group)) {
				groupAttributes.add(attributes.get(i));
			}
		}
		return groupAttributes;
	}
	
}

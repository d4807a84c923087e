/*
 * Models one attribute of a cartesian-product model: besides the base value list it keeps integer
 * ranges, counted values for counter attributes, an optional per-value weight list and requirement
 * IDs. A range is stored both as a RangeValue and as its expanded numbers inside valueSet, and
 * verifyAndGetPresentationValues folds each such run back into a single entry. Edits compute
 * added, removed and changed lists and pass them to the registered listeners; every constructor
 * except the XML one registers a non-null model as a listener. merge combines another attribute
 * into this one in a fixed order and puts both value lists back if a step throws.
 */
package com.ibm.focus.model.cp;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.exceptions.ModelMergeException;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.AttributeData;
import com.ibm.focus.model.RangeValue;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.decoration.Decoration;
import com.ibm.focus.model.cp.requirements.RequirementsTraceability;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.XmlUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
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
import java.util.SortedSet;
import java.util.TreeSet;

import model.ATCMappingWrapper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each RangeValue in rangesSet must match a consecutive run of numbers in valueSet, in the same
 * order as rangesSet; getPresentationValues and testAttributeValues throw when that does not hold.
 */
public class CartesianProductAttribute extends Attribute {
	
	//------------------------------------------
	//			Properties
	//------------------------------------------
	
	protected List<RangeValue> rangesSet;
	/**
	 * Counter entries pairing an attribute with one of its values; a null attribute is a wildcard
	 * that matches any attribute and is written as "*" when merging.
	 */
	private LinkedList<CountedValue> countedValues;
	/**
	 * Stays -1 until setNumCountedAttributes is called, and goes back to -1 whenever the counted
	 * values are replaced; at -1 a counter offers no values at all.
	 */
	private int numCountedAttributes;
	/**
	 * Null when every weight is the default; otherwise one entry per valueSet element, in the same
	 * order, rebuilt by updateWeights.
	 */
	private List<Integer> valuesWeights;
	/**
	 * Attribute-level requirement IDs. They are kept apart from the per-value requirement sets.
	 */
	private SortedSet<String> requirementsIDs;

	/**
	 * Called in registration order. An exception thrown by one listener stops the rest from being
	 * called.
	 */
	private ArrayList<AttributeChangedListener> listeners;
	/**
	 * May be null. Requirement updates, rename and merge throw ErrorMessageException or
	 * ModelMergeException when it is.
	 */
	private final CartesianProductModel model;

	//------------------------------------------
	//			Constructors
	//------------------------------------------
	
	public CartesianProductAttribute(Element attrElem, boolean forceIo, Collection<CartesianProductAttribute> allAttributes, NegativeCombinations negativeCombinations, CartesianProductModel model) 
			throws InvalidFileException, ErrorMessageException {
		// The base constructor reads the plain values. The loop below adds range and countedValue
		// children. The model is stored here but is not registered as a listener.
		super(attrElem, forceIo);
		this.rangesSet = new LinkedList<RangeValue>();
		this.countedValues = new LinkedList<CountedValue>();
		this.numCountedAttributes = -1;
		this.valuesWeights = null;
		this.requirementsIDs = new TreeSet<String>();
		this.listeners = new ArrayList<AttributeChangedListener>();
		this.model = model;
		boolean nonDefaultWeightFound = false;
		
		// Only element children count, so text and comment nodes between the tags are skipped.
		for (Node nodeX = attrElem.getFirstChild(); nodeX != null; nodeX = nodeX.getNextSibling()) {
			if (nodeX.getNodeType() == Node.ELEMENT_NODE) {
				Element elem = (Element) nodeX;
				if(elem.getNodeName().equalsIgnoreCase("value")) {
					// When the element reads as a range, the first valueSet entry with the same
					// text is dropped, so the range is not also kept as a plain value. The break
					// right after remove is needed: continuing a for-each over a list changed by
					// remove can throw ConcurrentModificationException.
					RangeValue rv = RangeValue.readXML(elem);
					if(rv != null){
						rangesSet.add(rv);
						String toDelete = rv.toString();
						for(Value value : super.valueSet){
							if(value.value.equals(toDelete)){
								super.valueSet.remove(value);
								break;
							}
						}
					}
					// A missing negative_value attribute reads as false. Negative values are
					// registered under the element's name attribute.
					boolean negVal = XmlUtils.readBooleanXmlAttr(elem, "negative_value", XmlUtils.MissingAttrBehavior.FALSE);
					if(negVal)
						negativeCombinations.addValue(this, elem.getAttribute("name"));
					
					// Weights are only scanned here to decide whether a weight list is kept.
					// Non-numeric text makes Integer.valueOf throw an unchecked
					// NumberFormatException.
					String weightStr = elem.getAttribute("weight");
					if (weightStr != null && ! weightStr.trim().isEmpty()){
						Integer weight = Integer.valueOf(weightStr);
						if (weight != Value.DEFAULT_WEIGHT){
							nonDefaultWeightFound = true;
						}
					}
				
				} else if(elem.getNodeName().equalsIgnoreCase("countedValue")) {
					// If several attributes have the same name, the last match wins.
					String attr = elem.getAttribute("attribute");
					String value = elem.getAttribute("value");
					Attribute attribute = null;
					if(attr != null && attr.length() > 0){
						for(Attribute otherAttr : allAttributes) {
							if(otherAttr.getName().equals(attr))
								attribute = otherAttr;
						}
					}
					// An empty attribute name gives a null attribute, meaning a wildcard; a name
					// with no matching attribute is skipped. For example attribute="" value="x"
					// becomes a wildcard entry for "x", while attribute="Size" with no Size
					// attribute is dropped.
					if(attribute == null && (attr == null || attr.length() > 0)){
						continue;
					}
					CountedValue cv = new CountedValue(attribute,value);
					countedValues.add(cv);
				}
			}
		}
		
		// Replaces the empty set created above with the set read from the element.
		requirementsIDs = RequirementsTraceability.readRequirementsFromXMLElement(attrElem);		
		
		// Runs only for counters, after every countedValue child has been read, so that every
		// wildcard is known before explicit duplicates are removed.
		if (type == AttributeType.COUNTER){
			cleanupCountedValues();
		}
		
		// Throws when the values do not line up with the ranges, or when a boolean attribute lacks
		// exactly one "true" and one "false".
		testAttributeValues();
		// Runs after the loop, because the weight list is built from the final valueSet.
		updateWeights(nonDefaultWeightFound);
	}

	/**
	 * removes counted values that have an explicit attribute
	 * and whose value is also counted with a wildcard (asterisk) attribute
	 */
	private void cleanupCountedValues() {
		//collecting the wildcard values
		ArrayList<String> wildcardValues = new ArrayList<>();
		for (CountedValue cv : countedValues) {
			if (cv.getAttribute() == null) {
				wildcardValues.add(cv.getValue());
			}
		}
		
		//removing values that exist both with an asterisk and have specific, explicit attributes
		Iterator<CountedValue> cvIter = countedValues.iterator();
		// Example: entries (*, "a"), (Color, "a"), (Size, "b") give wildcard values ["a"]; (Color,
		// "a") is removed and the other two stay.
		while (cvIter.hasNext()) {
			CountedValue cv = cvIter.next();
			Attribute cvAttr = cv.getAttribute();
			if (cvAttr != null) {
				if (wildcardValues.contains(cv.getValue())) {
					cvIter.remove();
				}
			}
		}
	}
	
	/**
	 * The base fields are left to Attribute's no-argument constructor; only the collections of
	 * this class are created here.
	 */
	public CartesianProductAttribute(CartesianProductModel model) {
		this.rangesSet = new LinkedList<RangeValue>();
		this.countedValues = new LinkedList<CountedValue>();
		this.numCountedAttributes = -1;
		this.valuesWeights = null;
		this.requirementsIDs = new TreeSet<String>();
		this.listeners = new ArrayList<AttributeChangedListener>();
		this.model = model;
		if(model != null){
			addListener(model);
		}
	}
	
	// copy constructor from an existing CartesianProductAttribute
	public CartesianProductAttribute(CartesianProductAttribute attribute, CartesianProductModel model, List<String> selectedValues) {
		// When selectedValues is null the whole attribute is copied; otherwise only selected
		// entries are kept.
		super(attribute, selectedValues);

		this.numCountedAttributes = -1;
		this.listeners = new ArrayList<AttributeChangedListener>();
		this.model = model;
		if(model != null){
			addListener(model);
		}
		
		this.rangesSet = new LinkedList<RangeValue>();
		this.countedValues = new LinkedList<CountedValue>();
		
		// Without a selection each range is cloned. With a selection, a range is kept only when
		// its presentation text is selected, and addRangedValue also appends its expanded numbers
		// to valueSet.
		for (RangeValue rangeValue : attribute.rangesSet) {
			if (selectedValues == null) {
				this.rangesSet.add(rangeValue.clone());
			} else {
				if(selectedValues.contains(rangeValue.present())) {
					this.addRangedValue(rangeValue.clone(), true);		
				}
			}
		}
		// Counted values are cloned, so later edits to the copy's entries do not reach the source
		// list.
		for (CountedValue cv : attribute.countedValues) {
			this.countedValues.add(cv.clone());
		}
		
		// keep the weights only if at least one of them differs from the default
		if (attribute.valuesWeights != null){
			// The weight list is rebuilt from the copied valueSet. Example: with D as the default
			// weight, weights [D, D, D] leave tempWeights empty and the list becomes null again.
			updateWeights(true);
			List<Integer> tempWeights = new ArrayList<Integer>(valuesWeights);
			tempWeights.removeAll(Collections.singletonList(Value.DEFAULT_WEIGHT));
			if (tempWeights.isEmpty()){
				valuesWeights = null;
			}
		}
		
		// A fresh set, so requirement edits on the copy do not affect the source.
		this.requirementsIDs = new TreeSet<String>(attribute.requirementsIDs);
	}
	
	public CartesianProductAttribute(CartesianProductAttribute attribute) {
		// The copy joins the same model and keeps every value.
		this(attribute, attribute.model, null);
	}
	
	/**
	 * Values and their dependencies come from the base constructor. Ranges, counted values,
	 * weights and requirements all start empty.
	 */
	public CartesianProductAttribute(CartesianProductModel model, AttributeData skeletonData, SortedSet<String> values, Map<String, Set<String>> valueDependencies) {
		super(skeletonData, values, valueDependencies);
		this.rangesSet = new LinkedList<RangeValue>();
		this.countedValues = new LinkedList<CountedValue>();
		this.numCountedAttributes = -1;
		this.valuesWeights = null;
		this.requirementsIDs = new TreeSet<String>();
		this.listeners = new ArrayList<AttributeChangedListener>();
		
		this.model = model;
		if(model != null){
			addListener(model);
		}
	}
	
	// construct a CartesianProductAttribute from a document type DB object
	public CartesianProductAttribute(CartesianProductModel model, CPAttributeDocument attrDoc) {
		// The base fields are set directly from the stored document instead of through a base
		// constructor.
		initBaseAttribute(attrDoc);
		// Collections are copied, so changes to the document's lists do not reach this attribute.
		this.rangesSet = new ArrayList<>(attrDoc.getRangesSet());
		this.countedValues = new LinkedList<>(attrDoc.getCountedValues());
		// The counted-attribute count is not stored in the document and must be set again with
		// setNumCountedAttributes.
		this.numCountedAttributes = -1;
		this.valuesWeights = attrDoc.getValuesWeights() == null ? null : new ArrayList<>(attrDoc.getValuesWeights());
		this.requirementsIDs = new TreeSet<>(attrDoc.getRequirementsIDs());
		this.listeners = new ArrayList<>();
		this.model = model;
		if(model != null){
			addListener(model);
		}
	}

	/**
	 * Runs before the caller assigns rangesSet, so rangesSet is still null when initBooleanValues
	 * is reached here.
	 */
	private void initBaseAttribute(CPAttributeDocument attrDoc) {
		this.poolId = attrDoc._id;
		this.name = attrDoc.getName();
		this.revision = attrDoc.getRevision();
		this.group = attrDoc.getGroup();
		this.description = attrDoc.getDescription();
		// type must be assigned before the branch below, because both the branch and
		// initBooleanValues test it.
		this.type = attrDoc.getType();
		this.ioType = attrDoc.getIoType();
		this.attrClass = attrDoc.getAttrClass();
		this.parentDetails = attrDoc.getParentDetails();
		this.valueSet = new LinkedList<Value>();
		// Boolean attributes ignore stored values and get the standard true/false pair.
		if (this.type != AttributeType.BOOLEAN) {
			this.valueSet.addAll(attrDoc.getValueSet());
		} else {
			this.initBooleanValues();
		}
	}
	
	public void setTypeWithValidation(AttributeType newType) throws ErrorMessageException, IOException,
			LimitedVersionExceptions.LimitedVersionException {
		// The type is changed before the checks below, so the branches see the new type.
		this.setType(newType);
		// For a non-counter type only a switch to BOOLEAN changes values. Other types still notify
		// listeners, but with empty lists.
		if (this.getType() != AttributeType.COUNTER) {
			List<Value> changedValues = Collections.emptyList();
			List<Value> addedValues;
			List<Value> removedValues;
			if(newType == AttributeType.BOOLEAN) {
				removedValues =  Collections.unmodifiableList(this.valueSet);
				this.initBooleanValues();
				addedValues =  Collections.unmodifiableList(this.valueSet);
			} else {
				removedValues = Collections.emptyList();
				addedValues = Collections.emptyList();
			}
			
			for (AttributeChangedListener listener : listeners) {
				listener.onAttributeValuesChanged(this, addedValues, removedValues, changedValues);
			}
		} else {
			// Counters have their class forced to NONE, and listeners get a counter notification
			// with empty lists.
			if(this.getAttrClass() != AttributeClass.NONE) {
				this.setAttrClass(AttributeClass.NONE);
			}
			List<CountedValue> addedValues = Collections.emptyList();
			List<CountedValue> removedValues = Collections.emptyList();
			List<CountedValue> changedValues = Collections.emptyList();
			for (AttributeChangedListener listener : listeners) {
				listener.onCounterAttributeValuesChanged(this, addedValues, removedValues, changedValues);
			}
		}
	}

	//------------------------------------------
	//			Getters
	//------------------------------------------
	
	@Override
	protected Element toXML(Document modelDoc, RenameData renameData) {
		// Descriptions are written only for a plain save; when renameData is given they are left
		// out.
		Element attrElem = super.toXML(modelDoc, renameData);
				
		if( renameData == null){
			attrElem.setAttribute("description", this.getDescription());
		}

		// Each range is written as a value element named by its text, with its weight and
		// requirements.
		for (RangeValue rangeValue : rangesSet) {
			Element valueElem = modelDoc.createElement("value");
			valueElem.setAttribute("name", rangeValue.toString());
			if (renameData == null) {
				valueElem.setAttribute("description", rangeValue.getDescription());
			}
			valueElem.setAttribute("weight", rangeValue.getWeight().toString());
			RequirementsTraceability.requirementsToXML(valueElem, modelDoc, rangeValue.getRequirementsIDs());
			attrElem.appendChild(valueElem);
		}
		for (CountedValue cv : countedValues) {
			Element cvElem = modelDoc.createElement("countedValue");
			String cvValue = cv.getValue();

			if (cv.getAttribute() != null) {
				String cvName = cv.getAttribute().name;
				// The value is renamed under the old attribute name, which is still in
				// cv.getAttribute().name; only cvName holds the new name.
				if(renameData != null){
					cvName=renameData.getNewAttrName(cvName);
					cvValue=renameData.getNewValName(cv.getAttribute().name, cvValue);
				}
				cvElem.setAttribute("attribute",cvName);
			}
			// wildcard counted values are not written when renaming
			if(cv.getAttribute() != null || renameData == null){
				cvElem.setAttribute("value", cvValue);
				attrElem.appendChild(cvElem);
			}
		}
		RequirementsTraceability.requirementsToXML(attrElem, modelDoc, requirementsIDs);
		
		return attrElem;
	}
	
	//------------------------------------------
	//			Setters
	//------------------------------------------
	
	public void updateValues(List<Value> newValues) throws ErrorMessageException,
			LimitedVersionExceptions.LimitedVersionException, IOException {		
		// start by collecting the values that are being removed and the ones being added.		
		List<Value> currValues = this.getPresentationValues();
		
		// create a map of the current values
		Map<String,Value> currValsByName = new HashMap<String, Value>();
		for (Value val : currValues) {
			currValsByName.put(val.value,val);
		}
		
		List<Value> addedValues = new ArrayList<Value>();
		List<Value> removedValues = new ArrayList<Value>();
		List<Value> changedValues = new ArrayList<Value>();
		Set<String> newValuesNames = new HashSet<String>();
		
		// find out what's added in the new values
		for (Value val : newValues) {
			newValuesNames.add(val.value);
			Value oldVal = currValsByName.get(val.value);
			if (oldVal == null)
				addedValues.add(val);
			else if (!val.equals(oldVal)) {
				changedValues.add(val);
			}
		}
		// find out what's removed
		for (String valName : currValsByName.keySet()) {
			if (!newValuesNames.contains(valName))
				removedValues.add(currValsByName.get(valName));
		}
		
		// Requirements are handled before the values are replaced. A null model throws here,
		// before any value changes.
		updateValuesRequirements(currValsByName, addedValues,
				removedValues, changedValues);
		updateValuesFromPresentation(newValues, addedValues, removedValues, changedValues);		
	}

	/**
	 * Renames one presented value. The caller has already renamed newValue in place and passes a
	 * copy made before that as oldValue. On error newValue gets its old name back.
	 */
	public void changeValue(Value oldValue, Value newValue) throws ErrorMessageException {
		String newName = newValue.value;
		// The old name is put back first. If newValue is one of this attribute's stored values,
		// the presentation list built next then still shows it under the old name.
		newValue.value = oldValue.value;
		List<Value> values = getPresentationValues();
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i).value.equals(oldValue.value)) {
				// A renamed copy takes the old entry's place. Example: [red, blue] becomes
				// [crimson, blue], so updateValues reports crimson added and red removed.
				Value renamed = new Value(values.get(i));
				renamed.value = newName;
				values.set(i, renamed);
			}
		}
		try {
			updateValues(values);
		} catch (IOException | LimitedVersionExceptions.LimitedVersionException e) {
			// Both failures are wrapped. newValue then keeps the old name, because the line below
			// is not reached.
			throw new ErrorMessageException(e.getMessage(), e);
		}
		newValue.value = newName;
	}

	private void updateValuesRequirements(Map<String, Value> currValsByName, List<Value> addedValues,
			List<Value> removedValues, List<Value> changedValues)
			throws ErrorMessageException {		

		// Throws before any traceability call, so nothing is partly updated.
		if(model == null)
			throw new ErrorMessageException("Cannot update value requirements. Model not valid");
		RequirementsTraceability reqsTracking = model.getRequirementsTraceability();
		
		// Values with no requirement IDs are skipped in both loops.
		for (Value val : addedValues) {
			if (!val.requirementsIDs.isEmpty())
				reqsTracking.addAttributeValueWithRequirements(this, val);			
		}
		for (Value val : removedValues) {
			if (!val.requirementsIDs.isEmpty())
				reqsTracking.removeAttributeValue(this,val);
		}
		// Changed values always have an entry in currValsByName, because updateValues puts a value
		// in the changed list only when its name was found there.
		for (Value val : changedValues) {
			Value origVal = currValsByName.get(val.value);
			
			SortedSet<String> oldReqs = origVal.requirementsIDs;
			SortedSet<String> newReqs = val.requirementsIDs;
			
			// Two set differences. Example: old {R1, R2} and new {R2, R3} give added {R3} and
			// removed {R1}; traceability is called only when one of them is non-empty.
			SortedSet<String> addedReqs = new TreeSet<String>();
			addedReqs.addAll(newReqs);
			addedReqs.removeAll(oldReqs);
			SortedSet<String> removedReqs = new TreeSet<String>();
			removedReqs.addAll(oldReqs);
			removedReqs.removeAll(newReqs);
			
			if (!addedReqs.isEmpty() || !removedReqs.isEmpty()) {
				reqsTracking.updateAttributeValueRequirements(this, val, addedReqs,removedReqs);
			}			
		}
	}
	
	public void updateValuesFromPresentation(List<Value> presentationValues, List<Value> addedValues, List<Value> removedValues, List<Value> changedValues) throws ErrorMessageException,
			LimitedVersionExceptions.LimitedVersionException, IOException {
		// New entries are collected in these tentative lists. Every check can throw before the
		// assignments below, and a throw leaves valueSet and rangesSet as they were.
		LinkedList<Value> tentativeValuesList = new LinkedList<>();
		LinkedList<RangeValue> tentativeRangesList = new LinkedList<>();
		HashSet<String> valuesFound = new HashSet<String>(presentationValues.size());
		boolean nonDefaultWeightFound = false;
		for (Value value : presentationValues) {
			String val = value.value;
			String valueDescription = value.description;
			Integer weight = value.weight;
			SortedSet<String> requirements = value.requirementsIDs;
			if (weight != Value.DEFAULT_WEIGHT){
				nonDefaultWeightFound = true;
			}
        	// A range expands from 'from' to 'to' in steps of 'gaps'. Example: from 1, to 7, gaps
        	// 3 gives "1", "4" and "7". Each expanded value copies the range's description, weight
        	// and requirements.
        	RangeValue range = RangeValue.parse(val);
        	if (range != null) {
        		try{
        			range.validate();
        		}catch(RangeValue.InvalidRangeException e){
        			throw new ErrorMessageException(e.getMessage() + " for range " + val);
        		}
        		for (int i=range.from; i<=range.to; i+=range.gaps) {
	        		String s = Integer.toString(i);
	        		// Duplicates are checked across plain and expanded values alike, so a plain
	        		// "4" together with a range that covers 4 throws.
	        		if (!valuesFound.add(s)) {
						throw new ErrorMessageException("Duplicate value: " + s);
	        		}
	        		tentativeValuesList.add(new Value(s,valueDescription,value.predecessorValues,weight, requirements));
        		}
        		range.setWeight(weight);
        		range.setRequirementsIDs(requirements);
        		tentativeRangesList.add(range);
        		range.setDescription(valueDescription);
        	} else {
        		if(getType() == AttributeType.INT) {
					try {
						Integer.parseInt(val);
					} catch (NumberFormatException e) {
						throw new ErrorMessageException("Non-integer value: " + val);
					}        			
        		} else if(getType() == AttributeType.BOOLEAN) {
        			// Any boolean value other than "true" or "false" raises AssertionError rather
        			// than ErrorMessageException.
        			if (!val.equals("true") && !val.equals("false")) {
        				throw new AssertionError();
        			}
        		} else {
        			// This type check runs only when assertions are enabled; blank text is
        			// rejected either way.
        			assert(getType() == AttributeType.STRING || getType() == AttributeType.CATEGORY);
        			if(val.trim().length() == 0) {
        				throw new ErrorMessageException("Empty value inserted");
        			}
        		}
        		if (!valuesFound.add(val)) {
					throw new ErrorMessageException("Duplicate value: " + val);
        		}		
        		tentativeValuesList.add(new Value(val,valueDescription,value.predecessorValues,weight, requirements));
        	}
        }
		// Values come first because updateWeights reads valueSet.
		setValueSet(tentativeValuesList);
		setRangesSet(tentativeRangesList);
		updateWeights(nonDefaultWeightFound);
		// Listeners receive the lists that the caller computed, not lists derived here.
		for (AttributeChangedListener listener : listeners) {
			listener.onAttributeValuesChanged(this, addedValues, removedValues, changedValues);
		}
	}
	
	/**
	 * Must run after every change to valueSet, because the weight list is positional. Example:
	 * values [x, y] with weights [2, D] give [2, D]; if every weight is the default D the list is
	 * null.
	 */
	private void updateWeights(boolean nonDefaultWeightFound) {
		if (!nonDefaultWeightFound){
			valuesWeights = null;	
		}else{
			valuesWeights = new ArrayList<>(valueSet.size());
			for (Value val : valueSet) {
				valuesWeights.add(val.weight);
			}
		}
	}

	public void updateCountedValues(
			List<CountedValue> newValues, 
			List<CountedValue> addedValues,
			List<CountedValue> removedValues, 
			List<CountedValue> changedValues) 
					throws IOException, LimitedVersionExceptions.LimitedVersionException {		
		// Non-counter attributes ignore the call and notify no one.
		if (this.isCounter()){
			// The list is copied, and the count is reset so that it is recomputed before the
			// counter's values are used.
			countedValues = new LinkedList<CountedValue>(newValues);
			numCountedAttributes = -1;

			for (AttributeChangedListener listener : listeners) {
				listener.onCounterAttributeValuesChanged(this, addedValues, removedValues, changedValues);
			}
		}
	}
	
	/**
	 * The map is keyed by old attribute name. Entries that point at a renamed attribute are
	 * switched, in place, to the new object and reported as changed. Wildcards stay as they are.
	 * Listeners are notified even when nothing changed.
	 */
	void updateCountedRenamedAttributes(Map<String, CartesianProductAttribute> renamedAttributes) 
			throws IOException, LimitedVersionExceptions.LimitedVersionException {
		if (this.isCounter()) {
			List<CountedValue> addedValues = Collections.emptyList();
			List<CountedValue> removedValues = Collections.emptyList();
			List<CountedValue> changedValues = new ArrayList<CountedValue>();			
			
			for(CountedValue counted : countedValues){
				if(counted.getAttribute() != null){
					CartesianProductAttribute newAttr = renamedAttributes.get(counted.getAttribute().name);
					if(newAttr != null) {
						counted.setAttribute(newAttr);
						changedValues.add(counted);
					}
				}
			}
			
			for (AttributeChangedListener listener : listeners) {
				listener.onCounterAttributeValuesChanged(this, addedValues, removedValues, changedValues);
			}
		}
	}
	
	//------------------------------------------
	//	GUI-related functions, such as toString
	//------------------------------------------
	
	@Override
	public String toString() {
		// Display text is the bare attribute name.
		return this.getName();
	}

	public void setDescription(String description) {
		this.description = description;
	}

	// Returns true if attribute was edited
	public boolean setDescriptionField(String value) {        	
		// Listeners are not notified of description changes.
		if (!getDescription().equals(value)) {
			this.setDescription(value);
			return true;
		}
		return false;
	}

	/**
	 * @param value
	 * @return true if attribute was edited
	 */
	public boolean setIOField(IOType value) {
		// Listeners are notified only when the I/O type actually changes.
		if(this.ioType != value) {
			this.ioType = value;

			for (AttributeChangedListener listener : listeners) {
				listener.onAttributeInputOutputChanged();
			}
			
			return true;
		}
		
		return false;
	}
	
	public void setName(String newName) {
		this.name = newName;
	}

	public void setRevision(String newRevision) {
		this.revision = newRevision;
	}

	public void setType(AttributeType newType) {
		this.type = newType;
	}
		
	public void setGroup(String newGroup) {
		this.group = newGroup;
	}
	
	public void setParentDetails(ParentDetails newParentDetails) {
		// A null argument is ignored; otherwise a copy is stored.
		if(newParentDetails != null) {
			this.parentDetails = new ParentDetails(newParentDetails);			
		}		
	}
		
	public void setIOType(IOType newIOType) {
		this.ioType = newIOType;
	}
		
	/**
	 * Both setters copy the list into a new LinkedList, so the caller's list is not shared.
	 */
	private void setValueSet(List<Value> valueSet) {
		this.valueSet = new LinkedList<Value>(valueSet);
	}
	
	private void setRangesSet(List<RangeValue> rangesSet) {
		this.rangesSet = new LinkedList<RangeValue>(rangesSet);
	}

	/**
	 * Replaces the ranges and appends their expanded numbers to the current valueSet without
	 * removing anything. mergeRanges relies on removeRangesFromValues having stripped the older
	 * expansions first.
	 */
	private void setRangesSetAndAddValues(List<RangeValue> rangesSet) {
		this.rangesSet = new LinkedList<RangeValue>(rangesSet);
		for(RangeValue range : rangesSet) {
			for(int i=range.from; i<=range.to; i+=range.gaps) {
				Value newValue = new Value(String.valueOf(i),range.getDescription(),range.predecessorValues, range.getWeight(), range.getRequirementsIDs());
				this.valueSet.add(newValue);
			}
		}
		
	}
	
	public void addValue(Value value) {
		this.valueSet.add(value);
	}
	
	/**
	 * Pass addValues as false when the range's numbers are already in valueSet, so they are not
	 * appended twice.
	 */
	public void addRangedValue(RangeValue range, boolean addValues) {
		this.rangesSet.add(range);
		if(addValues) {
			for(int i=range.from; i<=range.to; i+=range.gaps) {
				this.valueSet.add(new Value(String.valueOf(i),range.getDescription(),range.predecessorValues, range.getWeight(), range.getRequirementsIDs()));
			}
		}
	}
	
	/**
	 * The weight list is dropped along with the values because it is parallel to valueSet. Ranges
	 * stay until clearRanges is called.
	 */
	public void clearValues() {
		this.valueSet.clear();
		valuesWeights = null;
	}
	
	public void clearRanges() {
		this.rangesSet.clear();
	}
		
	public void setAttrClass(AttributeClass newCls) {
		this.attrClass = newCls;
	}

	@Override
	protected void initBooleanValues() {
		if(this.type == AttributeType.BOOLEAN){
			super.initBooleanValues();
			// The null check is needed because initBaseAttribute calls this before rangesSet is
			// assigned.
			if(this.rangesSet != null){
				this.rangesSet.clear();
			}
			valuesWeights = null;
		}
	}
	
	//------------------------------------------
	//			Presentation
	//------------------------------------------
	
	/**
	 * Same as getSetOfValues, but does not convert ranges to values 
	 */
	public ArrayList<Value> getPresentationValues() throws ErrorMessageException {
		return  verifyAndGetPresentationValues();	
	}
	
	/**
	 * One iterator over valueSet is shared by all ranges, so each range picks up where the
	 * previous run ended. Values before a range's 'from' are copied unchanged, and values left
	 * after the last range are copied by the final loop.
	 */
	private ArrayList<Value> verifyAndGetPresentationValues() throws ErrorMessageException {
		ArrayList<Value> presentList = new ArrayList<Value>(valueSet.size());
		Iterator<Value> valueIter = valueSet.iterator();
		
		for(RangeValue nextRange : rangesSet) {
			try {
				nextRange.validate();
			} catch (RangeValue.InvalidRangeException e) {
				throw new ErrorMessageException("Error in range for attribute " + name+ ": " + e.getMessage());
			}
			boolean error = true;
			while(valueIter.hasNext()) {
				Value next = valueIter.next();
				String nextVal = next.value;
				int nextInt;
				try {
					// A non-integer is copied as-is for STRING and CATEGORY, but makes an INT
					// attribute throw.
					nextInt = Integer.parseInt(nextVal);
				} catch (NumberFormatException e) {
					if (this.type == AttributeType.INT)
						throw new ErrorMessageException("Not integer value for attribute " + this.name); 					
					presentList.add(new Value(next));
					continue;
				}
				// Example: values ["0","1","2","3","x"] and a range 1 to 3, step 1. "0" is copied,
				// "1" starts the run, "2" and "3" are consumed, and one entry with the range text
				// is added. The tail then adds "x", giving ["0", range, "x"].
				if (nextInt == nextRange.from) {
					error = false;
					for (int v=nextRange.from+nextRange.gaps; v<=nextRange.to; v+=nextRange.gaps) {
						boolean match = false;
						try {
							// Each following value must be exactly the next step of the range; a
							// gap, a different number or an early end of the list throws.
							match = valueIter.hasNext() && Integer.parseInt(valueIter.next().value) == v;
						} catch (NumberFormatException e) {
		                    if (this.type == AttributeType.INT){
		                        throw new ErrorMessageException("Not integer value for attribute " + this.name);
		                    }
						}
						if (!match){
		                    throw new ErrorMessageException("Value missing for range [" + nextRange.toString() + "] for attribute " + this.name);
		                }
					}
					// The folded entry takes its description, weight and requirements from the
					// first value of the run.
					presentList.add(new Value(nextRange.present(),next.description,next.predecessorValues,next.weight, next.requirementsIDs));
					break;
				}
				presentList.add(new Value(next));
			}
			// Throws when the list ran out without ever reaching this range's 'from'.
			if(error) {
				throw new ErrorMessageException("Value missing for range [" + nextRange.toString() + "] for attribute " + this.name);
			}
		}
		while(valueIter.hasNext()) {
			presentList.add(new Value(valueIter.next()));
		}
		
		return presentList;
	}

	
	//------------------------------------------
	//			Other methods
	//------------------------------------------
	
	public boolean rename(String newName, boolean ignoreRestrictionErrors) throws ErrorMessageException
	{
		String oldName = name;
    	// Renaming to the same name changes nothing and returns false.
    	if(oldName.equals(newName)){
    		return false;
    	}
    	
    	if (model == null){
            throw new ErrorMessageException("Cannot rename attribute. Model not valid");
        }
    	
    	boolean renameRestrictions = false;
    	boolean renameInModelParts;

    	// When the model has no restrictions, no descriptions, no test-case-name decoration and no
    	// coverage or negative coverage requirements, only the attribute itself is renamed.
    	boolean noRestrictions = model.getRestrictions() == null || 
    			model.getRestrictions().size() == 0;
    	boolean noTDAs = !model.hasNonEmptyDescriptionsDecoration();
    	if (noRestrictions && noTDAs && 
    			model.isDefaultDecorationEmpty(Decoration.DecorationType.TCNAME) &&
    			model.getCoverageRequirementsAlternatives().size() == 0 &&
    			model.getNegativeCoverageRequirements().size() == 0)
    	{
    		renameInModelParts = false;
    	} else if (oldName.equals("")){
        	renameInModelParts = false;
    	} else {
    		try{
        		// Before other parts are updated, the new name must be a valid Java identifier;
        		// otherwise the call throws before anything is renamed.
        		testStringAsJavaVariable(newName);
    			renameInModelParts = true;
    			renameRestrictions = true;
        	} catch (ErrorMessageException e) {
            	throw new ErrorMessageException("The new name is not a valid Java identifier."
                			+ "The attribute will contain an error if changed, and other model parts "
                			+ "cannot be automatically updated: " + e.getMessage());
            }
    	}
    		
    	if (renameInModelParts){
    		try {
    			testStringAsJavaVariable(newName);
    		} catch (ErrorMessageException e) {
    			throw new ErrorMessageException ("The attribute name is not a valid Java identifier: " + e.getMessage());
    		}
    		
    		// Invalid restrictions are left unchanged unless ignoreRestrictionErrors is set; other
    		// model parts are still updated.
    		if (!noRestrictions && !model.getRestrictions().isValid()) {
				if (!ignoreRestrictionErrors)
					renameRestrictions = false;
			}
		}
    	
    	// The attribute takes the new name before the model is told, and the model receives both
    	// names.
    	this.setName(newName);
    	model.updateFollowingAttributeRename(oldName, newName, renameInModelParts, renameRestrictions);
        
        return true;
	}
	
	void removeAttrFromCountedValues(CartesianProductAttribute attr)
	{		
		// Entries are matched with equals, and wildcards are kept. The iterator's own remove
		// avoids ConcurrentModificationException.
		Iterator<CountedValue> cvIter = countedValues.iterator();
		while (cvIter.hasNext()) {
			CountedValue cv = cvIter.next();
			Attribute cvAttr = cv.getAttribute();
			if (cvAttr != null) {
				if (cvAttr.equals(attr)) {
					cvIter.remove();
				}
			}
		}	
	}
	
	void removeCountedValue(CountedValue cv){
		countedValues.remove(cv);
	}
	
	/**
	 * Applies the same filter as cleanupCountedValues, but returns a new list in the original
	 * order and leaves countedValues untouched.
	 */
	public List<CountedValue> getCountedValuesWithWildcards(){
		ArrayList<CountedValue> ret = new ArrayList<>();
		ArrayList<String> wildcardsValues = new ArrayList<>();
		for(CountedValue counter : countedValues ){
			if(counter.getAttribute() == null){
				wildcardsValues.add(counter.getValue());
			}
		}
		for(CountedValue counter : countedValues ){
			if (!(counter.getAttribute()!=null && wildcardsValues.contains(counter.getValue()))){
				ret.add(counter);
			}
		}
		
		return ret;
	}
	
	public int getNumCountedAttributes() {
		return numCountedAttributes;
	}
	
	void setNumCountedAttributes(int numberOfCountedAttrs) {
		this.numCountedAttributes = numberOfCountedAttrs;
	}
	
	@Override
	public ArrayList<String> getSetOfValues(){
		// A counter's values are "0" to n for n counted attributes. Example: n = 3 gives
		// ["0","1","2","3"], and n = -1 gives an empty list.
		if(type != AttributeType.COUNTER){
			return super.getSetOfValues();
		} else {
			int numCountedAtts = getNumCountedAttributes();
			ArrayList<String> result = new ArrayList<>(numCountedAtts + 1);
			for(int i=0; i<=numCountedAtts; i++){
				result.add(String.valueOf(i));
			}
			return result;
		}
	}
	
	/**
	 * Expanded numbers come first and the range texts are appended, so a range appears both as its
	 * numbers and as its text.
	 */
	public ArrayList<String> getSetOfValuesAndRanges(){
		ArrayList<String> result = new ArrayList<>();
		result.addAll(getSetOfValues());
		
		for (RangeValue range : rangesSet){
			result.add(range.present());
		}
		
		return result;
	}
	
	@Override
	public ArrayList<Value> getValues(){
		if(type != AttributeType.COUNTER){
			return super.getValues();
		} else {
			int numCountedAtts = getNumCountedAttributes();
			// Same as getSetOfValues, but as Value objects with empty descriptions.
			ArrayList<Value> result = new ArrayList<Value>(numCountedAtts + 1);
			for(int i=0; i<=numCountedAtts; i++){
				result.add(new Value(String.valueOf(i),""));
			}
			return result;
		}
	}
	
	public List<RangeValue> getRangesSet() {
		// A read-only view: adding or removing through it throws UnsupportedOperationException.
		return Collections.unmodifiableList(rangesSet);
	}
			
	public void testAttributeValues() throws ErrorMessageException {
		if (type == AttributeType.INT 
				|| type == AttributeType.STRING 
				|| type == AttributeType.CATEGORY){
            // Only the exceptions matter here; the presentation list is thrown away.
            verifyAndGetPresentationValues();
        } else if(type == AttributeType.BOOLEAN) {
			// A boolean needs exactly two values, each "true" or "false", and the two must differ.
			// Other types, such as counters, are not checked here.
			if(valueSet.size() != 2
					||((!valueSet.get(0).getValue().equals("true") && !valueSet.get(0).getValue().equals("false")) 
							|| (!valueSet.get(1).getValue().equals("true") && !valueSet.get(1).getValue().equals("false"))
							|| valueSet.get(1).getValue().equals(valueSet.get(0).getValue())))
				throw new ErrorMessageException("Bad values for boolean attribute " + name);
		}
	}

	@Override
	protected void testValues(boolean allowEmpty) {
		// Status starts at VALID, and the checks below may lower it.
		this.setStatus(Status.VALID);
        
        // A counter with nothing to count is UNINITIALIZED when empty is allowed, and an error
        // otherwise.
        if (type == AttributeType.COUNTER && countedValues.isEmpty()){
        	if(allowEmpty){
        		setStatus(Status.UNINITIALIZED);
        	} else {
                addProblem(Status.ERROR, "No values to count defined for counter " + name);
	        }        
        } else {
        	super.testValues(allowEmpty);
        }

        if(type == AttributeType.CATEGORY){
        	 try {
				// The CATEGORY mapping check is skipped when there is no model.
				if (model != null
						&& model.getParentProject().getAtcMapping().getAttributeMappings(name) == null){
				    addProblem(Status.ERROR,"No abstract to concrete mapping defined for Category type attribute " + name);
				}
			} catch (ATCMappingWrapper.ATCMappingWrapperException e) {
				 addProblem(Status.ERROR,"Error in abstract to concrete mapping defined for Category type attribute " + name + ": "+ e.getMessage());
			}
        }    
	}
	
	@Override
	protected void setStatus(Status newStatus){
		// Only checked when assertions are enabled: UNINITIALIZED is allowed only while no counted
		// values exist.
		assert(newStatus != Status.UNINITIALIZED || this.countedValues.size() == 0);
		super.setStatus(newStatus);
	}
	
	public void addListener(AttributeChangedListener listener) {
		// Duplicates are not filtered, so a listener added twice is notified twice.
		listeners.add(listener);
	}
	
	public void removeListener(AttributeChangedListener listener) {
		listeners.remove(listener);
	}

	List<AttributeChangedListener>  getListeners() {
		return Collections.unmodifiableList(listeners);
	}
	
	private boolean overlapsWithRange(RangeValue rv){
		// Compares the range against every plain value in valueSet. mergeRanges calls it after
		// range expansions were removed, so only genuine plain values can clash.
		for(Value v : valueSet){
			if(rv.overlaps(v.getValue())){
				return true;
			}
		}
		return false;
	}
	
	private void mergeRanges(	CartesianProductAttribute mergedAttr,
								List<String>              selectedValues) throws ModelMergeException {
		List<RangeValue> mergedRangesSet = new ArrayList<RangeValue>();
		Set<RangeValue> valuesThatWereMerged = new HashSet<RangeValue>();
		// A range of this attribute and a selected range of the other attribute that overlap
		// become one range. Example: [1..5] and [4..9] become [1..9], with the larger weight, the
		// union of requirements and this attribute's description.
		for(RangeValue currentValue : rangesSet){
			boolean merged = false;
			for(RangeValue mergedValue : mergedAttr.rangesSet){
				if(selectedValues != null && ! selectedValues.contains(mergedValue.present())) {
					continue;
				}
				if(currentValue.overlaps(mergedValue)){
					if ((currentValue.gaps != 1) || (mergedValue.gaps != 1)){
						throw new ModelMergeException("Merge gaps of more than 1 are currently not supported.");
					}
					
					Set<String> reqs = new HashSet<String>(currentValue.getRequirementsIDs());
					reqs.addAll(mergedValue.getRequirementsIDs());
					
					RangeValue newValue = new RangeValue(
							Math.min(currentValue.from, mergedValue.from),
							Math.max(currentValue.to, mergedValue.to),
							currentValue.gaps,
							currentValue.getDescription(),
							Math.max(currentValue.getWeight(), mergedValue.getWeight()),
							RequirementsTraceability.requirementsSetToString(reqs));	 
					if(overlapsWithRange(newValue)){
						throw new ModelMergeException("Range and values overlap for attribute " + this.name);
					}
					mergedRangesSet.add(newValue);
					merged = true;
					valuesThatWereMerged.add(mergedValue);
				}
			}
			if(!merged){
				if(overlapsWithRange(currentValue)){
					throw new ModelMergeException("Range and values overlap for attribute " + this.name);
				}
				mergedRangesSet.add(currentValue);
			}
		}
		// Ranges of the other attribute that were not merged, and are selected, are added
		// unchanged once the overlap check passes.
		for(RangeValue mergedValue : mergedAttr.rangesSet){
			if(valuesThatWereMerged.contains(mergedValue)){ 
				continue;
			}
			if(selectedValues != null && ! selectedValues.contains(mergedValue.present())) {
				continue;
			}
			
			if(overlapsWithRange(mergedValue)){
				throw new ModelMergeException("Range and values overlap for attribute " + this.name);
			}
			mergedRangesSet.add(mergedValue);
		}
		// The merged ranges replace the old ones, and their numbers are appended to valueSet
		// again.
		setRangesSetAndAddValues(mergedRangesSet);
	}
	
	private void mergeCountedValues(CartesianProductAttribute mergedAttr) {
		// This attribute's entries are grouped by attribute name, with "*" for wildcards.
		Map<String, List<String>> attributeName2CountedValueMap = new HashMap<>();
		for(CountedValue countedValue : this.countedValues) {
			String attrName = "*";
			if(countedValue.getAttribute() != null){
				attrName = countedValue.getAttribute().name;
			}
			List<String> values = attributeName2CountedValueMap.get(attrName);
			if(values == null){
				values = new ArrayList<String>();
			}
			values.add(countedValue.getValue());
			attributeName2CountedValueMap.put(attrName, values);
		}
		// Only pairs of attribute name and value that are missing here are added. The entry
		// objects themselves are added, so both attributes hold the same CountedValue instances.
		for(CountedValue countedValue : mergedAttr.countedValues) {
			String attrName = "*";
			if(countedValue.getAttribute() != null){
				attrName = countedValue.getAttribute().name;
			}
			List<String> values = attributeName2CountedValueMap.get(attrName);
			if(values == null || ! values.contains(countedValue.getValue())) {
				this.countedValues.add(countedValue);
			}
		}		
		
	}
	
	private void removeRangesFromValues() throws ModelMergeException {
		// The index found in this list is used on valueSet, so this relies on getSetOfValues
		// listing valueSet in the same order.
		List<String> valsList = getSetOfValues();
		List<Attribute.Value> valsToRemove = new ArrayList<Attribute.Value>();
		// Throws before anything is removed.
		if(model == null) {
			throw new ModelMergeException("Cannot remove ranges from values. Model not valid");
		}
		for(RangeValue range : this.rangesSet){
			for (int i=range.from; i<=range.to; i+=range.gaps){
				String val = Integer.toString(i);
				// remove the values representing the range
				int index = valsList.indexOf(val);
				if(index != -1){
					valsToRemove.add(this.valueSet.get(index));
				}
			}
		}

        for(Value valToRemove : valsToRemove){
            this.valueSet.remove(valToRemove);
            // Removed values that carried requirements are also unregistered from traceability.
            if (!valToRemove.requirementsIDs.isEmpty()) {
                model.getRequirementsTraceability().removeAttributeValue(this,valToRemove);
            }
        }		
	}

    /**
     * Merges the input attribute into this one
     * @param mergedAttr
     * @param selectedValues
     */
	public void merge(
					  CartesianProductAttribute mergedAttr, 
			          List<String> selectedValues,
		              NegativeCombinations combinations,
		              NegativeCombinations mergedCombinations) throws ModelMergeException
	{
		// The order matters. Ranges are stripped from both attributes before values are merged,
		// and ranges are merged last so their values are appended again. mergedAttr is modified
		// here as well. A refused merge puts the values of both back as they were.
		List<Value> values = new ArrayList<Value>(valueSet), mergedValues = new ArrayList<Value>(mergedAttr.valueSet);
		// Both attributes lose their range expansions before values are compared, so expanded
		// numbers do not count as plain values.
		try {
			removeRangesFromValues();
			mergedAttr.removeRangesFromValues();
			mergeValues(mergedAttr, combinations, mergedCombinations, selectedValues);
			mergeCountedValues(mergedAttr);
			mergeRanges(mergedAttr, selectedValues);
		} catch (ModelMergeException e) {
			// Only the two value lists are restored before the exception is rethrown.
			setValueSet(values);
			mergedAttr.setValueSet(mergedValues);
			throw e;
		}
		// Weights are rebuilt only when either side had them; otherwise the list stays null.
		if (this.valuesWeights != null || mergedAttr.valuesWeights != null){
			this.updateWeights(true);
		}
		// Requirements are merged only after every earlier step succeeded.
		mergeRequirements(mergedAttr);
	}

	private void mergeRequirements(CartesianProductAttribute mergedAttr) throws ModelMergeException {
		// Only IDs new to this attribute are reported. Example: this {A, B} and the other {B, C}
		// leave this with {A, B, C}, and traceability receives {C}.
		SortedSet<String> newReqs = new TreeSet<String>(mergedAttr.requirementsIDs);
		if(model == null){
			throw new ModelMergeException("Cannot merge requirements. Model not valid");
		}
		newReqs.removeAll(this.requirementsIDs);
		this.requirementsIDs.addAll(mergedAttr.requirementsIDs);
		model.getRequirementsTraceability().addAttributeRequirements(this.name,newReqs);
	}

	private void mergeValues(CartesianProductAttribute mergedAttr,
							 NegativeCombinations combinations, 
							 NegativeCombinations mergedCombinations,
							 List<String> selectedValues) throws ModelMergeException 
	{
		// Type, class and I/O type must match, and the model must be set, before any value is
		// touched.
		if(!this.type.equals(mergedAttr.type)){
			throw new ModelMergeException("attributes with the same name <"+this.name+"> but different types were found in both models.");
		}else if(!this.attrClass.equals(mergedAttr.attrClass)){
			throw new ModelMergeException("attributes with the same name <"+this.name+"> but different classes were found in both models.");
		} else if(!this.ioType.equals(mergedAttr.ioType)){
		    throw new ModelMergeException("attributes with the same name <"+this.name+"> but different I/O types were found in both models.");
		} else
		if(model == null){
			throw new ModelMergeException("Cannot merge values for attribute "+this.name +". Model not valid.");
		}
		
		// Maps each value name to whether it is negative in this attribute's combinations.
		Map<String,Boolean> valuesMap = new HashMap<String, Boolean>();
		for(Value value: valueSet){
			valuesMap.put(value.getValue(), combinations.containsValue(this,value));
		}

		// The negative-flag conflict check is skipped only when the other model comes from the
		// importer and has no negative combinations.
		boolean checkNegValuesConflict = !mergedAttr.model.isFromImporter() || !mergedCombinations.isEmpty();
		for(Value value: mergedAttr.valueSet){
			// Unselected values are skipped. The selection is matched against plain value text.
			if (selectedValues!=null && !selectedValues.contains(value.value)) {
				continue;
			}
			if(!valuesMap.containsKey(value.getValue())){
				// New names are appended as the same Value objects, not copies.
				valueSet.add(value);
			}else{
				if(valuesMap.get(value.getValue())!=mergedCombinations.containsValue(mergedAttr,value) && checkNegValuesConflict)
					throw new ModelMergeException("attributes with the same name <"+this.name+"> but different negative values were found in both models.");
			}
		}		
	}
		
	/**
	 * Returns the internal list itself, or null.
	 */
	public List<Integer> getValuesWeights() {
		return valuesWeights;
	}
	
	/**
	 * Every value and range goes back to the default weight. Listeners are not notified.
	 */
	public void clearWeights(){
		this.valuesWeights = null;
		for(Value val : valueSet){
			val.weight = Value.DEFAULT_WEIGHT;
		}
		
		for(RangeValue rv: rangesSet){
			rv.setWeight(Value.DEFAULT_WEIGHT);
		}
	}
	
	public void setValuesWeights(List<Integer> valuesWeights) throws IOException,
			LimitedVersionExceptions.LimitedVersionException {
		this.setValuesWeights(valuesWeights.toArray(new Integer[0]));
	}
	
	/**
	 * Weights are applied by position to valueSet. The length check runs only when assertions are
	 * enabled. Only values whose weight differs are reported as changed, and the weights of
	 * RangeValue entries are left as they are.
	 */
	public void setValuesWeights(Integer[] weights) throws IOException,
			LimitedVersionExceptions.LimitedVersionException {
		assert(weights != null);
		assert(weights.length == this.valueSet.size());
		boolean nonDefaultWeightFound = false;
		
		List<Value> addedValues = Collections.emptyList();
		List<Value> removedValues = Collections.emptyList();
		List<Value> changedValues = new ArrayList<Value>();
		
		
		for(int i = 0; i < valueSet.size(); i++){
			int weight = weights[i];
			if (weight != Value.DEFAULT_WEIGHT){
				nonDefaultWeightFound = true;
			}
			Value val = valueSet.get(i);
			if(val.weight != weight) {
				changedValues.add(val);
			}
			val.weight = weight;
		}
		
		// Weights are set on the values before this call, because updateWeights reads them from
		// valueSet.
		updateWeights(nonDefaultWeightFound);
		
		for (AttributeChangedListener listener : listeners) {
			listener.onAttributeValuesChanged(this, addedValues, removedValues, changedValues);
		}
	}
	
	public boolean hasValuesWeights() {
		// True exactly when the last rebuild found a non-default weight, or when the weights were
		// loaded from a stored document.
		if (valuesWeights != null) {
			return true;
		}
		return false;
	}

	/**
	 * Plain value edits arrive through onAttributeValuesChanged, counter edits through
	 * onCounterAttributeValuesChanged, and I/O changes through onAttributeInputOutputChanged.
	 */
	public interface AttributeChangedListener {
		void onAttributeChanged();
		void onAttributeValuesChanged(
				CartesianProductAttribute attr, 
				List<Value> addedValues, 
				List<Value> removedValues, 
				List<Value> changedValues) 
						throws IOException, LimitedVersionExceptions.LimitedVersionException;
		void onCounterAttributeValuesChanged(
				CartesianProductAttribute attr, 
				List<CountedValue> addedValues, 
				List<CountedValue> removedValues, 
				List<CountedValue> changedValues) 
						throws IOException, LimitedVersionExceptions.LimitedVersionException;
		void onAttributeInputOutputChanged();
	}
	
	/**
	 * Returns the live set, so changes made to it change the attribute.
	 */
	public SortedSet<String> getRequirements() {
		return requirementsIDs;
	}
	
	public void setRequirements(SortedSet<String> newRequirements) {
		// Passing the same set must return early, because clear() would otherwise empty the source
		// before addAll copies it.
		if (requirementsIDs == newRequirements)
			return;
		requirementsIDs.clear();
		requirementsIDs.addAll(newRequirements);
	}
	
	public void updateValueRequirements(String valString, SortedSet<String> valReqsIDs) {
		List<Value> addedValues = Collections.emptyList();
		List<Value> removedValues = Collections.emptyList();
		List<Value> changedValues = new ArrayList<Value>();
		
		// Plain values are looked up first. When the text is a range instead, the range and every
		// expanded number receive the set.
		Value val = this.getValue(valString);
		if (val == null) {
			RangeValue range = getRangeValue(valString);
			// Unknown text returns without notifying anyone.
			if (range == null) {
				//should never happen
				return;
			}			
			range.setRequirementsIDs(valReqsIDs);
			for(int i = range.from; i<=range.to; i+=range.gaps){
				String s = Integer.toString(i);
				Value valInRange = this.getValue(s);				
				// The same set object is assigned, not a copy, so all expanded values share it.
				valInRange.requirementsIDs = valReqsIDs;
				changedValues.add(valInRange);
			}
		} else {
			val.requirementsIDs = valReqsIDs;	
			changedValues.add(val);
		}
		  

		for (AttributeChangedListener listener : listeners) {
			try {
				listener.onAttributeValuesChanged(this, addedValues, removedValues, changedValues);
			} catch (IOException e) {
				// IOException is rethrown unchecked, and LimitedVersionException becomes
				// AssertionError.
				throw new UncheckedIOException(e);
			} catch (LimitedVersionExceptions.LimitedVersionException e) {
				throw new AssertionError();
			}
		}
	}
	
	private RangeValue getRangeValue(String valString) {
		// Returns the first range whose presentation text matches exactly.
		for(RangeValue rangeVal : this.rangesSet){
			if (rangeVal.present().equals(valString))
				return rangeVal;
		}
		return null;
	}

	/**
	 * Exact text match on the stored values; range text is not found here.
	 */
	public Value getValue(String valString) {
		for (Value val : this.valueSet) {
			if (val.value.equals(valString)){
				return val;
			}
		}
		return null;
	}
	
	public String getDescriptionByValueIndex(int index){
		// The index must be within valueSet; a null entry gives null.
		if(valueSet != null && valueSet.get(index) != null){
			return valueSet.get(index).getDescription();
		}
		return null;
	}
	

	public Attribute.Value getValueOrRangePresentation(String valString) {
		Value value = getValue(valString);
		// A plain value is returned as the live object; a range gives a new Value built from the
		// range's fields.
		if (value != null) {
			return value;
		}
		for (RangeValue rangeVal : this.rangesSet) {
			String present = rangeVal.present();
			if (present.equals(valString)){
				return new Value(present, rangeVal.getDescription(),rangeVal.predecessorValues, rangeVal.getWeight(), rangeVal.getRequirementsIDs());			
			}
		}
		return null;
	}
	
	public void clearRequirements() {
		// Clears the attribute-level set through setRequirements, then every value's own set.
		this.setRequirements(new TreeSet<String>());
		for (Value value : valueSet) {
			value.clearRequirements();
		}
	}

	public void removeRequirement(String requirementFullName) {
		// Removes the ID from the attribute and from each stored value.
		requirementsIDs.remove(requirementFullName);
		for (Value value : valueSet) {
			value.clearRequirement(requirementFullName);
		}
	}
	
}

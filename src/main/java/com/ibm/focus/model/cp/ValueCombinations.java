/*
 * Keeps value combinations for a cartesian product model. Each combination is a list of values,
 * grouped under the ordered list of attribute names it assigns. Combinations come in from XML
 * files, from tasks (rows of values picked by attribute indices), from single attribute values, or
 * by appending or merging another instance. Every shown single-add path funnels through
 * addValueCombination, which keeps the primary map and the by-size index in step. Queries match a
 * row of values against stored combinations, and a stored single value that parses as a range
 * matches any value it overlaps. validate recomputes per-combination problems and an overall
 * status, which getProblems reads lazily.
 */
package com.ibm.focus.model.cp;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.RangeValue;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Status;
import com.ibm.focus.trees.ValueTupleTreeData;
import com.ibm.focus.utils.ILimitedVersionValidator;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.SetUtils;
import com.ibm.focus.utils.StringListComparator;
import com.ibm.focus.utils.XmlUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Subclasses supply the user-facing name, the XML element and file names, and the license check,
 * so one implementation serves several kinds of combination sets.
 */
public abstract class ValueCombinations implements ILimitedVersionValidator {
	
	/**
	 * Holds only values. The i-th value belongs to the i-th attribute of the attribute-name list
	 * that keys the set holding this combination, so the same object means nothing without that
	 * key. The problems and status fields are filled by the outer validate method.
	 */
	public static class ValueCombination extends ArrayList<String> implements Comparable<ArrayList<String>>, com.ibm.focus.trees.ValueCombination {
		
		/**
		 * Keyed by message text, so adding the same message twice keeps one entry, holding the
		 * status given last.
		 */
		private HashMap<String, Status> problems = new HashMap<String, Status>(); 
				
		private Status status = Status.VALID;

		/**
		 * Copies the task's values in order, so position i lines up with the i-th attribute of
		 * whatever attribute list the task was built for.
		 */
		public ValueCombination(Task t) {
			super(t.size());
			for (int i = 0; i < t.size(); i++)
				add(t.getValueAt(i));
		}
		
		/**
		 * Builds a one-value combination, the form used for a single attribute's values and for
		 * ranges.
		 */
		protected ValueCombination(String v) {
			super(1);
			add(v);
		}
		
		/**
		 * Copies the values in order, so later changes to the given list do not reach this
		 * combination.
		 */
		public ValueCombination(List<String> values) {
			super(values.size());
			for (String v : values)
				add(v);
		}

		/**
		 * Two parallel lists read from one XML combination: attrs.get(i) is paired with
		 * vals.get(i).
		 */
		public static class AttrValues {
			List<String> attrs;
			
			List<String> vals;
        }
		
		/**
		 * Reads the child elements of one combination element, in document order. Text and other
		 * non-element children, such as whitespace, are skipped. Any element not named attr-value,
		 * compared without regard to case, aborts the whole read. The error names the component by
		 * upper-casing the first letter of name, e.g. "abc" becomes "Abc".
		 */
		static AttrValues readValueCombinationFromXml(Element valueCombinationElem, String name) throws InvalidFileException {
			List<String> attrSet = new ArrayList<String>();
			ArrayList<String> vals = new ArrayList<String>();
			for (Node node = valueCombinationElem.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element elem = (Element)node;
					if (!elem.getNodeName().equalsIgnoreCase(ATTR_VAL_ELEM)) {
						String componentName = name.substring(0, 1).toUpperCase() + name.substring(1);
						throw new InvalidFileException(componentName,
													   "Unexpected type in XML file: " + elem.getNodeName());
					}

					String attr = elem.getAttribute(ATTRIBUTE);
					attrSet.add(attr);
					
					String val = elem.getAttribute(VALUE);
					vals.add(val);
				}
			}

			AttrValues attrsAndVals = new AttrValues();
			attrsAndVals.attrs = attrSet;
	        attrsAndVals.vals = vals;
			return attrsAndVals;
		}

		/**
		 * Orders lexicographically, position by position, and the first differing value decides.
		 * Example: [a, c] against [a, b] returns a positive number at index 1. The TreeSets in
		 * this class rely on this for ordering and also for contains and remove, so two
		 * combinations comparing as 0 count as duplicates.
		 */
		public int compareTo(ArrayList<String> o) {
			for (int i = 0; i < size(); i++) {
				int curIndexResult = get(i).compareTo(o.get(i));
				if (curIndexResult != 0)
					return curIndexResult;
			}
			return 0;
		}
		
		/**
		 * Returns this list itself, not a copy. Changing it changes the stored combination,
		 * including its sort key inside the TreeSet that holds it.
		 */
		public List<String> getValues() {
			return this;
		}
		
		public Status getStatus() {
			return status;
		}

		/**
		 * The message is always recorded. The status changes unless a WARNING would replace an
		 * existing ERROR. Example: ERROR plus WARNING stays ERROR; WARNING plus ERROR becomes
		 * ERROR; VALID plus WARNING becomes WARNING.
		 */
		void addProblemAndSetStatus(Status newStatus, String problem) {
			problems.put(problem, newStatus);
			if (newStatus != Status.WARNING ||
					status != Status.ERROR) {
				status = newStatus;
			}
		}
		
		public Map<String, Status> getProblems() {
			return Collections.unmodifiableMap(problems);
		}
		
		/**
		 * Joins, with no separator, every message whose status matches. A message that already
		 * appears as a substring of the result is skipped. The order follows HashMap iteration.
		 */
		public String getProblemString(Status problemStatus) {
			String result = "";
			for (Map.Entry<String, Status> entry : problems.entrySet()) {
				Status errorStatus = entry.getValue();
				if (errorStatus == problemStatus) {
					String errorMessage = entry.getKey();
						if (!result.contains(errorMessage)) {
							result = result.concat(errorMessage);
						}
				}
			}
			return result;
		}
		
		/**
		 * Swaps in a fresh map instead of clearing the old one. Views handed out earlier by
		 * getProblems keep showing the old messages.
		 */
		private void clearProblemsAndStatus() {
			problems = new HashMap<String, Status>();
			status = Status.VALID;
		}
		
		/**
		 * Creates one element with the caller's element name, fills it with attr-value children
		 * and appends it to father.
		 */
		void toXML(Element father, Document modelDoc, String xmlElementName, RenameData renameData, List<String> attrSet) {
			Element vcElem = modelDoc.createElement(xmlElementName);
			buildValCombElement(vcElem, attrSet, modelDoc, renameData);
			father.appendChild(vcElem);
		}
		
		/**
		 * Pairs the i-th attribute name with the i-th value, so attrSet must not be longer than
		 * this list. When renaming, the value is looked up under the original attribute name,
		 * before that name is renamed.
		 */
		protected void buildValCombElement(Element vcElem, List<String> attrSet, Document modelDoc, RenameData renameData) {
			int i = 0;
			for (String attributeName : attrSet) {
				Element attrValElem = modelDoc.createElement(ATTR_VAL_ELEM);
				String val = get(i++);
				String attrName = attributeName;
				String value = val;
				if (renameData != null) {
					attrName = renameData.getNewAttrName(attrName);
					value = renameData.getNewValName(attributeName, val);
				}
				
				attrValElem.setAttribute(ATTRIBUTE, attrName);
				attrValElem.setAttribute(VALUE, value);
				vcElem.appendChild(attrValElem);
			}
		}
	}
	
    /**
     * Overall status of the collection; only validate sets it to anything other than VALID.
     */
    Status status = Status.VALID;
	protected static final String ATTR_VAL_ELEM = "attr-value";
	protected static final String ATTRIBUTE = "attribute";
	protected static final String VALUE = "value";

	/**
	 * Primary store. Keys are ordered lists, so [A, B] and [B, A] are different keys. A key list
	 * must not be changed while it sits in this HashMap; renameAttribute takes the entry out
	 * before changing it.
	 */
	protected Map<List<String>, SortedSet<ValueCombination>> valueCombinationsByAttrList;
	
	/**
	 * Secondary index from attribute count to the attribute lists of that size. It holds the same
	 * list instances as the primary keys. addValueCombination and removeValueCombination keep it
	 * current; append and merge rebuild it.
	 */
	protected SortedMap<Integer, List<List<String>>> valueCombinationsBySize;
	
	protected CartesianProductModel model; 

	public abstract String getPresentableName();
	
	public abstract String getXMLFileExtension();
	
	public abstract String getXMLElementName();
	
	public abstract String getXMLMainElementName();
	
	public abstract void validateLicense() throws LimitedVersionExceptions.DisabledFeatureException;
	
	private final String ABSENT_ATTR_ERR_MSG = "Model doesn't contain all attributes required by this combination: ";
	
	private final String ABSENT_VALUE_ERR_MSG = "Model doesn't contain all values required by this combination: ";

	/**
	 * Null until validate first runs. The add and remove methods do not reset it, so getProblems
	 * reports the state as of the last validate call.
	 */
	Map<Status, List<String>> problems = null;
	
	/**
	 * Both maps start empty; the model is used to turn indices into names and to check attributes
	 * and values.
	 */
	protected ValueCombinations(CartesianProductModel model) {
		valueCombinationsByAttrList = new HashMap<List<String>, SortedSet<ValueCombination>>();
        valueCombinationsBySize = new TreeMap<Integer, List<List<String>>>();
		this.model = model;
	}

	/**
	 * Hands over the live maps, not copies, so the tree input reflects later additions and
	 * removals.
	 */
	public ValueCombinationTreeInput createValueCombinationTreeInput() {
		return new ValueCombinationTreeInput(valueCombinationsByAttrList, valueCombinationsBySize);
	}

	/**
	 * Writes the XML header, builds a document whose root holds every combination with no
	 * renaming, and prints it formatted. The finally block closes the writer even when building or
	 * printing throws.
	 */
	public void toXML(File chosenFile) throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(chosenFile));
		try {
			XmlUtils.writeHeader(bw);
			
			Document doc = XmlUtils.getNewDocument();
			Element valueCombinationElem = doc.createElement(getXMLMainElementName());
			toXML(valueCombinationElem, doc, (RenameData) null);
			doc.appendChild(valueCombinationElem);
			
			XmlUtils.printWithFormat(doc, bw, true);
		} finally {
			bw.close();
		}
	}
		
	/**
	 * Emits one element per combination. Attribute lists come out in HashMap order; within each
	 * list the combinations come out in sorted order.
	 */
	public void toXML(Element father, Document modelDoc, RenameData renameData) {
		for (Map.Entry<List<String>, SortedSet<ValueCombination>> entry : valueCombinationsByAttrList.entrySet()) {
			List<String> attrSet = entry.getKey();
			for (ValueCombination comb : entry.getValue()) {
				comb.toXML(father, modelDoc, getXMLElementName(), renameData, attrSet);
			}
		}	
	}

	/**
	 * Every element child of the root must carry this subclass's element name, compared without
	 * regard to case; anything else throws. Combinations are added without validateCombination, so
	 * entries naming unknown attributes or values are kept and only reported later by validate.
	 */
	public void readFromXml(File file) throws InvalidFileException, ErrorMessageException, IOException {
		Document doc = XmlUtils.parseDocument(file);
		Element queryElement = doc.getDocumentElement();

		for (Node node = queryElement.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element elem = (Element)node;
				if (!elem.getNodeName().equalsIgnoreCase(getXMLElementName())) {
					String componentName = getPresentableName().substring(0, 1).toUpperCase() + getPresentableName().substring(1);
					throw new InvalidFileException(componentName, 
												   "Unexpected type in XML file: " + elem.getNodeName());
				}

				readValueCombinationFromXml(elem);
			}
		}
	}
	
	/**
	 * Parses one combination element and stores it unvalidated, with the attribute order as
	 * written in the file.
	 */
	public void readValueCombinationFromXml(Element valueCombinationElem) throws InvalidFileException, ErrorMessageException {
		ValueCombination.AttrValues attrsAndVals = ValueCombination.readValueCombinationFromXml(valueCombinationElem, getPresentableName());
		addValueCombination(attrsAndVals);
	}
	
    /**
     * Validates and adds each of the given value combinations in turn.
     * @param attrSet
     * @param vcList
     * @throws ErrorMessageException if a value combination clashes with an existing range
     */
	public void validateAndAddValueCombination(List<String> attrSet, List<ValueCombination> vcList) throws ErrorMessageException {
		// Validates and adds one combination at a time. A failure part-way leaves the earlier
		// combinations added, unlike the task-based methods below, which validate everything
		// first.
		for (ValueCombination vc : vcList) {
			// Throws ErrorMessageException on possible failure.
			validateCombination(attrSet, vc, true);
			addValueCombination(attrSet, vc);
		}
	}
	
	/**
	 * The first combination for a new attribute list registers that list in both maps, stored as
	 * the key object itself, so callers must not change attrSet afterwards. A combination that
	 * compares equal to one already stored is ignored, so adding the same one twice is harmless.
	 */
	protected void addValueCombination(List<String> attrSet, ValueCombination vc) throws ErrorMessageException {
		SortedSet<ValueCombination> currentValueCombinations = valueCombinationsByAttrList.get(attrSet);
		
		if (currentValueCombinations == null) {
			currentValueCombinations = new TreeSet<ValueCombination>();

			valueCombinationsByAttrList.put(attrSet, currentValueCombinations);
			
			int size = attrSet.size();
			List<List<String>> setsBySize = valueCombinationsBySize.get(size);
			if (setsBySize == null) {
				setsBySize = new ArrayList<List<String>>();
				valueCombinationsBySize.put(size, setsBySize);
			}
			setsBySize.add(attrSet);
		} else if (currentValueCombinations.contains(vc))
			return;

		currentValueCombinations.add(vc);
	}

	/**
	 * Wraps the parsed values in a new combination keyed by the parsed attribute list.
	 */
	protected void addValueCombination(ValueCombination.AttrValues attrsAndVals) throws ErrorMessageException {
		addValueCombination(attrsAndVals.attrs, new ValueCombination(attrsAndVals.vals));
	}
	
	/**
	 * Asserts the given {@link vc} is compatible with the list of existing value
	 * combinations in the model, that is, a single value covered by a range gets the
	 * same status as that range.
	 *
	 * @throws ErrorMessageException
	 */
	void validateCombination(List<String> attrSet, ValueCombination vc, boolean addingVC)
			throws ErrorMessageException {
		// Only single-attribute combinations are checked; longer ones always pass. An attribute
		// unknown to the model, aux variables included, passes too, and so does a value that
		// itself parses as a range. For a plain value, each range of the attribute that overlaps
		// it is passed to reportRangeCombinationError, along with whether that range is itself
		// stored. This keeps a range and the values inside it from getting different answers.
		if (attrSet.size() == 1) {
			// Make sure that all values that are covered by ranges will get the same status (true
			// or false) in the constraint that will be created.
			if (model.getAttributesAndAuxVars().getNameIndex(attrSet.get(0)) == -1) {
				// unknown attribute - not validated
				return;
			}
			CartesianProductAttribute attr = model.getAttributesAndAuxVars().getAttributeByName(attrSet.get(0));
			String value = vc.get(0);
			RangeValue newRange = RangeValue.parse(value);
			// Only single values are checked against the ranges of the attribute.
			if (newRange == null) {
				for (RangeValue range : attr.getRangesSet()) {
					if (range.overlaps(value)) {
						boolean rangeExistsAsCombination = containsValue(attr, range.present());
						reportRangeCombinationError(addingVC, rangeExistsAsCombination);
					}
				}
				return;
			}
		}
	}
	
	/**
	 * When adding, a covered value is rejected unless its range is already stored, because then
	 * the value is already covered. When removing, it is rejected if the range is stored, because
	 * the value would stay covered. The other two cases pass silently.
	 */
	protected void reportRangeCombinationError(boolean addingVC, boolean rangeExistsAsCombination)
			throws ErrorMessageException {
		if (addingVC && !rangeExistsAsCombination) {
			throw new ErrorMessageException("Values that are part of a range cannot be marked as "
					+ getPresentableName());
		} else if (!addingVC && rangeExistsAsCombination) {
			throw new ErrorMessageException("Values that are part of a range cannot be marked as not "
					+ getPresentableName());
		}		
	}
	
	/**
	 * Validates all given tasks first and only then adds them as value combinations.
	 * @param attrIndices
	 * @param tasks
	 * @throws LimitedVersionException if the license doesn't allow adding given tasks
	 * @throws ErrorMessageException 
	 */
	public void validateAndAddValueCombinations(List<Integer> attrIndices, List<Task> tasks) throws LimitedVersionExceptions.LimitedVersionException, ErrorMessageException {
		// The license check runs first, so nothing changes when the feature is disabled. All tasks
		// are validated before any is added, so one bad task leaves the store untouched.
		// validateLimits runs after the additions, so if it throws, the new combinations stay
		// stored.
		validateLicense();		
		
		List<String> attrSet = getAttributeNames(attrIndices);
		
		// First validate all the value combinations..
		for (Task task : tasks) {
			// Throws ErrorMessageException on possible failure. 
			validateCombination(attrSet, new ValueCombination(task), true);
		}

		for (Task task : tasks) {
			addValueCombination(attrSet, new ValueCombination(task));
		}
		
		validateLimits(null);
	}

	/**
	 * Same as validateAndAddValueCombinations but without validateCombination, so values inside
	 * ranges may be added.
	 */
	public void addValueCombinations(List<Integer> attrIndices, List<Task> tasks) throws LimitedVersionExceptions.LimitedVersionException, ErrorMessageException {
		validateLicense();		
		
		List<String> attrSet = getAttributeNames(attrIndices);
		
		for (Task task : tasks) {
			ValueCombination vc = new ValueCombination(task); 
			addValueCombination(attrSet, vc);
		}
		
		validateLimits(null);
	}
	
	/**
	 * Turns model attribute indices into names, keeping the caller's order. Indices [2, 0] and [0,
	 * 2] therefore give different keys and different stored attribute lists.
	 */
	List<String> getAttributeNames(List<Integer> attrIndices) {
		List<String> attrNamesSet = new ArrayList<String>();
		
		CartesianProductAttributes attributes = model.getAttributes();
		for (Integer idx : attrIndices) {
			CartesianProductAttribute attr = (CartesianProductAttribute) attributes.get(idx);
			attrNamesSet.add(attr.getName());
		}
		return attrNamesSet;
	}
	
    /**
     * Validates all given value combinations first and only then removes them.
     * @param attrs
     * @param vcs
     * @throws ErrorMessageException 
     */
    public void validateAndRemoveValueCombinations(List<List<String>> attrs, List<ValueCombination> vcs) throws ErrorMessageException {
        // attrs.get(i) is the attribute list for vcs.get(i), so attrs needs at least as many
        // entries as vcs. All combinations are validated before any is removed.
        for (int i = 0; i < vcs.size(); i++) {
            // Throws ErrorMessageException on possible failure. 
            validateCombination(attrs.get(i), vcs.get(i), false);
        }

        for (int i = 0; i < vcs.size(); i++) {
            removeValueCombination(attrs.get(i), vcs.get(i));
        }
	}
	
    /**
     * Validates all given tasks first and only then removes them as value combinations.
     * @param attrIndices
     * @param tasks
     * @return always null
     * @throws ErrorMessageException when appropriate.
     */
	public String removeValueCombinations(List<Integer> attrIndices, Collection<Task> tasks) throws ErrorMessageException {
		// Two passes as well: a failing task throws before anything is removed.
		List<String> attrSet = getAttributeNames(attrIndices);  

        for (Task task : tasks) {
            // Throws ErrorMessageException on possible failure. 
            validateCombination(attrSet, new ValueCombination(task), false);
        }
        
		for (Task task : tasks) {
			removeValueCombination(attrSet, new ValueCombination(task));			
		}
        return null;
	}
	
	/**
	 * Does nothing if the list or the combination is absent. Removing the last combination of a
	 * list drops the list from the primary map and from its size bucket, and drops the bucket once
	 * it is empty. This keeps both maps free of empty entries.
	 */
	public void removeValueCombination(List<String> attrSet, ValueCombination vc) {
		Set<ValueCombination> attrSetVCs = valueCombinationsByAttrList.get(attrSet);
		if (attrSetVCs == null)
			return;
		
		if (!attrSetVCs.remove(vc))
			return;
		
		if (!attrSetVCs.isEmpty())
			return;
	
		valueCombinationsByAttrList.remove(attrSet);
		
		int size = attrSet.size();
		valueCombinationsBySize.get(size).remove(attrSet);
		if (valueCombinationsBySize.get(size).isEmpty())
			valueCombinationsBySize.remove(size);
	}

	/**
	 * Resolves the indices to names in the given order. Returns null when nothing is stored under
	 * that exact ordered list.
	 */
	public SortedSet<ValueCombination>
			getValueCombinationsForAttrSetByIndices(List<Integer> attributesIndices) {
		List<String> attrSet = new ArrayList<String>();
		CartesianProductAttributes attributes = model.getAttributes();
		for (Integer idx : attributesIndices)
			attrSet.add(attributes.get(idx.intValue()).getName());
		return getValueCombinationsForAttrSet(attrSet);
	}

	/**
	 * Returns the live map; changes made through it bypass the by-size index.
	 */
	public Map<List<String>, SortedSet<ValueCombination>> getValueCombinationsByAttrList() {
		return valueCombinationsByAttrList;
	}

	/**
	 * Returns the live set, or null when the ordered list is not a key.
	 */
	public SortedSet<ValueCombination> getValueCombinationsForAttrSet(List<String> attrSet) {
		return valueCombinationsByAttrList.get(attrSet);
	}
	
	/**
	 * finds whether the given {@link Set} has a single-value {@link ValueCombination} holding
	 * a range that overlaps the given value
	 */
	boolean containsValueInRange(Set<ValueCombination> vcs, String value) {
		RangeValue range;
		for (ValueCombination vc : vcs) {
			if (vc.size() == 1) {
				range = RangeValue.parse(vc.get(0));
				if (range != null && range.overlaps(value)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The task's values must line up with attributesIndices.
	 */
	public boolean containsTask(Task task, List<Integer> attributesIndices) {
		return containsValueCombination(new ValueCombination(task), attributesIndices);
	}

	/**
	 * Exact membership first. A one-value query that is not stored still counts when a stored
	 * range for that attribute overlaps it.
	 */
	public boolean containsValueCombination(ValueCombination vals, List<Integer> attributesIndices) {
		Set<ValueCombination> vcs = getValueCombinationsForAttrSetByIndices(attributesIndices);
		if (vcs != null) {
			if (vcs.contains(vals)) {
				return true;
			} else {
				// this is special case when we ask if single value combination is single value that is part
				// of some predefined  range value.. of course we should return true
				if (vals.size() == 1) {
					if (containsValueInRange(vcs, vals.get(0))) {
						return true;
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * The task's values must line up with attributesIndices.
	 */
	public boolean containsValueCombinations(Task task, List<Integer> attributesIndices) {
		return containsValueCombinations(new ValueCombination(task), attributesIndices);
	}
	
	/**
	 * Checks whether the given values contain any stored value combination whose attributes
	 * are all among the given attribute indices.
	 */
	public boolean containsValueCombinations(ValueCombination vals, List<Integer> attributesIndices) {
		// vals lines up with attributesIndices. A stored list counts only if all its attributes
		// are among the inputs. Each stored attribute is mapped to its position in vals through
		// its model index. Example: indices [3, 5, 7] and a stored list [name of 7, name of 3]
		// holding [x, y] compare vals[2] with x and vals[0] with y.
		List<String> inputAttrSet = getAttributeNames(attributesIndices);

		for (Map.Entry<List<String>, SortedSet<ValueCombination>> entry : valueCombinationsByAttrList.entrySet()) {
			List<String> attrSet = entry.getKey();
			if (!inputAttrSet.containsAll(attrSet))
				continue;

			SortedSet<ValueCombination> vcs = entry.getValue();

			// special case of one attribute, when there is range value and stand alone value
			if (attrSet.size() == 1) {
				int indexInModel = model.getAttributes().getNameIndex(attrSet.get(0));
				int indexInTask = attributesIndices.indexOf(indexInModel);
				String valueInTask = vals.get(indexInTask);
				if (valueInTask != null) {
					if (containsValueInRange(vcs, valueInTask)) {
						return true;
					}
				}
			}

			for (ValueCombination vc : vcs) {
				boolean taskContainsVC = true;
				for (int i = 0; i < vc.size(); i++) {
					String valueInVC = vc.get(i);

					int indexInModel = model.getAttributes().getNameIndex(attrSet.get(i));
					int indexInTask = attributesIndices.indexOf(indexInModel);
					String valueInTask = vals.get(indexInTask);
					if (!valueInVC.equals(valueInTask)) {
						taskContainsVC = false;
						break;
					}
				}
				if (taskContainsVC) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Exact match only; a value inside a stored range is not reported here.
	 */
	public boolean containsValue(CartesianProductAttribute attr, Attribute.Value value) {
		return containsValue(attr, value.getValue());
	}
	
	/**
	 * Looks only under the single-attribute key [attr name], wrapping the value as a one-value
	 * combination for the TreeSet lookup.
	 */
	boolean containsValue(CartesianProductAttribute attr, String valueName) {
		List<String> attrList = new ArrayList<String>(1);
		attrList.add(attr.getName());
		SortedSet<ValueCombination> valueCombinations = valueCombinationsByAttrList.get(attrList);
		if (valueCombinations == null) {
			return false;
		}

		ValueCombination valueAsVC = new ValueCombination(valueName);
		return valueCombinations.contains(valueAsVC);
	}

	/**
	 * Unlike the methods above, the task here is indexed by model attribute index, not by a list
	 * of chosen indices. Returns a text form such as {A=1; B=2} for every stored combination the
	 * task matches, either by overlapping a stored range or by equal values. A range match skips
	 * the exact check, so each combination is listed at most once.
	 */
	public List<String> getValueCombinations(Task task) {
		List<String> result = new ArrayList<String>();
		for (Map.Entry<List<String>, SortedSet<ValueCombination>> entry : valueCombinationsByAttrList.entrySet()) {
			List<String> attrSet = entry.getKey();
			SortedSet<ValueCombination> vcs = entry.getValue();
			for (ValueCombination vc : vcs) {
				RangeValue range = null;
				if (vc.size() == 1) {
					range = RangeValue.parse(vc.get(0));
					int index = model.getAttributes().getNameIndex(attrSet.get(0));
					String valueInTask = task.getValueAt(index);
					if (range != null && range.overlaps(valueInTask)) {
						result.add(toString(attrSet, vc));
						continue;
					}
				}
				boolean taskContainsVC = true;
				for (int i = 0; i < vc.size(); i++) {
					String valueInVC = vc.get(i);
					int index = model.getAttributes().getNameIndex(attrSet.get(i));
					String valueInTask = task.getValueAt(index);
					if (!valueInVC.equals(valueInTask)) {
						taskContainsVC = false;
						break;
					}
				}
				if (taskContainsVC) {
					result.add(toString(attrSet, vc));
				}
			}
		}
		return result;
	}

	/**
	 * Gets the model indices of the attributes of all value combinations contained in the given values
	 */
	public Set<Integer> getValueCombinationsIndices(List<String> values, List<Integer> attrIndices) {
		Set<Integer> result = new HashSet<Integer>();
		List<String> inputAttrSet = getAttributeNames(attrIndices);

		for (Map.Entry<List<String>, SortedSet<ValueCombination>> entry : valueCombinationsByAttrList.entrySet()) {
			List<String> attrSet = entry.getKey();
			if (!inputAttrSet.containsAll(attrSet)) {
				continue;
			}

			SortedSet<ValueCombination> vcs = entry.getValue();
			List<Integer> vcAttrIndices = new ArrayList<Integer>();

			for (String attrName: attrSet) {
				vcAttrIndices.add(model.getAttributes().getNameIndex(attrName));
			}

			for (ValueCombination vc : vcs) {

				boolean taskContainsVC = false;
				boolean taskContainsRangeVC = false;
				RangeValue range = null;
				if (vc.size() == 1) {
					range = RangeValue.parse(vc.get(0));
					int indexInModel = model.getAttributes().getNameIndex(attrSet.get(0));
					int indexInTask = attrIndices.indexOf(indexInModel);
					String valueInTask = values.get(indexInTask);
					if (range != null) {
						if (range.overlaps(valueInTask)) {
							taskContainsRangeVC = true;
						}
					}
				}
				if (!taskContainsRangeVC) {
					taskContainsVC = true;
					for (int i = 0; i < vc.size(); i++) {
						String valueInVC = vc.get(i);

						// Linear search for the position in attrIndices of the i-th stored
						// attribute, which is then used to index values.
						int j = 0;
						for (; j < attrIndices.size(); j++) {
							if (attrIndices.get(j).equals(vcAttrIndices.get(i))) {
								break;
							}
						}
						if (j <= values.size()) {
							String valueInTask = values.get(j);

							if (!valueInVC.equals(valueInTask)) {
								taskContainsVC = false;
								break;
							}
						}
					}
				}

				if (taskContainsVC || taskContainsRangeVC) {
					for (Integer ind: vcAttrIndices) {	
						result.add(ind);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Result of checkValueCombination: SINGLE means one matching attribute list, MORE_THAN_ONE
	 * means two or more, EMPTY means none, INVALID means one match but not on the requested list.
	 */
	public enum CombinationStatus {
		SINGLE_COMBINATION,
		MORE_THAN_ONE_COMBINATION,
		EMPTY,
		INVALID
	}

	/**
	 * Counts matching attribute lists, not combinations: the break after the first match leaves
	 * the list. The method returns as soon as a second list matches. If attrCombinationIndices is
	 * given, the single match must be on exactly that ordered list, or the result is INVALID.
	 * Example: the only match is on [A] while [A, B] was requested, so the result is INVALID.
	 */
	public CombinationStatus checkValueCombination(
			List<String> values, List<Integer> attrIndices,
			List<Integer> attrCombinationIndices) {
		int numberOfCombinations = 0;
		boolean exactCombination = false;
		List<String> inputAttrSet = getAttributeNames(attrIndices);
		for (Map.Entry<List<String>, SortedSet<ValueCombination>> entry : valueCombinationsByAttrList.entrySet()) {
			List<String> attrSet = entry.getKey();
			if (!inputAttrSet.containsAll(attrSet))
				continue;

			SortedSet<ValueCombination> vcs = entry.getValue();

			for (ValueCombination vc : vcs) {
				boolean taskContainsVC = false;
				boolean taskContainsRangeVC = false;
				RangeValue range = null;
				if (vc.size() == 1) {
					range = RangeValue.parse(vc.get(0));
					int indexInModel = model.getAttributes().getNameIndex(attrSet.get(0));
					int indexInTask = attrIndices.indexOf(indexInModel);
					String valueInTask = values.get(indexInTask);
					if (range != null) {
						if (range.overlaps(valueInTask)) {
							taskContainsRangeVC = true;
						}
					}
				}
				// Exact matching runs even when a range already matched; either one marks the
				// combination as found.
				taskContainsVC = true;
				for (int i = 0; i < vc.size(); i++) {
					String valueInVC = vc.get(i);
					int index = model.getAttributes().getNameIndex(attrSet.get(i));
					
					int j = 0;
					for (; j < attrIndices.size(); j++) {
						if (attrIndices.get(j) == index) {
							break;
						}
					}
					if (j <= values.size()) {
						String valueInTask = values.get(j);
						if (!valueInVC.equals(valueInTask)) {
							taskContainsVC = false;
							break;
						}
					}
				}
				if (taskContainsVC || taskContainsRangeVC) {
					numberOfCombinations++;
					if (numberOfCombinations > 1)
						return CombinationStatus.MORE_THAN_ONE_COMBINATION;
					if (attrCombinationIndices != null) {
						List<String> attrCombination = getAttributeNames(attrCombinationIndices);
						if (attrCombination.equals(attrSet))
							exactCombination = true;
					}
					break;
				}
			}
		}
		if (numberOfCombinations == 0)
			return CombinationStatus.EMPTY;
		if (attrCombinationIndices != null && !exactCombination)
			return CombinationStatus.INVALID;
		return CombinationStatus.SINGLE_COMBINATION;
	}
	
	/**
	 * The task is indexed by model attribute index. Every matching combination counts, even
	 * several under one list. Ranges are not expanded, so only exact values match.
	 */
	public CombinationStatus checkValueCombinations(Task task) {
		int count = 0;
		for (Map.Entry<List<String>, SortedSet<ValueCombination>> entry : valueCombinationsByAttrList.entrySet()) {
			List<String> attrSet = entry.getKey();
			SortedSet<ValueCombination> vcs = entry.getValue();
			for (ValueCombination vc : vcs) {
				boolean taskContainsVC = true;
				for (int i = 0; i < vc.size(); i++) {
					String valueInVC = vc.get(i);
					int index = model.getAttributes().getNameIndex(attrSet.get(i));
					String valueInTask = task.getValueAt(index);
					if (!valueInVC.equals(valueInTask)) {
						taskContainsVC = false;
						break;
					}
				}
				if (taskContainsVC) {
					count++;
					if (count > 1)
						return CombinationStatus.MORE_THAN_ONE_COMBINATION;
				}
			}
		}
		return count == 0 ? CombinationStatus.EMPTY : CombinationStatus.SINGLE_COMBINATION;
	}
	
    /**
     * Wraps a single attribute name as a one-element key.
     */
    private void addValueCombination(CartesianProductAttribute attr, ValueCombination vc) throws ErrorMessageException {
        List<String> attrList = new ArrayList<String>(1);
        attrList.add(attr.getName());
        addValueCombination(attrList, vc);
    }
    
    /**
     * 
     * @param attr
     * @param valueString
     * @return whether value was successfully added
     * @throws ErrorMessageException 
     */
    public boolean addValue(CartesianProductAttribute attr, String valueString) throws ErrorMessageException {
    	// Adds only when the string equals one of the attribute's values or ranges. There is no
    	// range check, so this also accepts a plain value that lies inside a range.
    	for (String value : attr.getSetOfValuesAndRanges()) {
    		if (value.equals(valueString)) {
                addValueCombination(attr, new ValueCombination(valueString));
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Validates and adds a single value.
     * 
     * @param attr
     * @param value
     * @throws ErrorMessageException
     */
	public void validateAndAddValue(CartesianProductAttribute attr, Attribute.Value value)
			throws ErrorMessageException {
		// Range-checks the value as a one-attribute combination, then adds it; a throw leaves
		// nothing added.
		List<String> attrSet = new ArrayList<String>(1);
		attrSet.add(attr.getName());
		ValueCombination vc = new ValueCombination(value.getValue());
		validateCombination(attrSet, vc, true);
		addValueCombination(attr, vc);
	}

	/**
	 * Removes a single value combination.
	 * 
	 * @param attr
	 * @param value
	 * @return whether the value was contained and removed
	 */
	public boolean removeValue(CartesianProductAttribute attr, Attribute.Value value) {
		// Exact membership decides. There is no range check here, unlike removeValueCombinations.
		if (!containsValue(attr, value)) {
			return false;
		}
		List<String> attrList = new ArrayList<String>(1);
		attrList.add(attr.getName());
		removeValueCombination(attrList, new ValueCombination(value.getValue()));
		return true;
	}

    /**
     * @return true if this contains no elements, and false otherwise.
     */
    public boolean isEmpty() {
        return valueCombinationsByAttrList.isEmpty();
    }
    
    /**
     * Clears both maps together so the by-size index cannot outlive the primary map.
     */
    public void clear() {
    	valueCombinationsByAttrList.clear();
    	valueCombinationsBySize.clear();
    }

	/**
	 * Pairs names and values by position. Example: [A, B] with [1, 2] gives {A=1; B=2}.
	 */
	public static String toString(List<String> attrSet, ValueCombination vc) {
		String result = "{";
		for (int i = 0; i < attrSet.size(); i++) {
			if (i != 0)
				result += "; ";
			String attr = attrSet.get(i);
			String value = vc.get(i);
			result += attr + "=" + value;
		}
		result += "}";
		return result;
	}

	/**
	 * Returns every stored list naming the attribute, in any position.
	 */
	public Collection<List<String>> getAttrSetsIncludingAttr(CartesianProductAttribute attr) {
		Set<List<String>> result = new HashSet<List<String>>();
		for (List<String> attrSet : valueCombinationsByAttrList.keySet()) {
			if (attrSet.contains(attr.getName()))
				result.add(attrSet);	
		}
		return result;
	}
	
	public Collection<List<String>> getAttrSetsIncludingAttrName(String attrName) {
		// Resolves the name through the model, aux variables included, and matches stored lists by
		// the model's spelling of it.
		int index = model.getAttributesAndAuxVars().getNameIndex(attrName);
		String attr = model.getAttributesAndAuxVars().get(index).getName();
		Set<List<String>> result = new HashSet<List<String>>();
		for (List<String> attrSet : valueCombinationsByAttrList.keySet()) {
			if (attrSet.contains(attr))
				result.add(attrSet);	
		}
		return result;
	}
	
	/**
	 * Lists are skipped when a selection is given and SetUtils.containsOne rejects the key.
	 * Attribute names are renamed through renamedAttributes, but values are not. The filtered set
	 * is a new TreeSet, so nothing is shared with the other instance. An existing key goes through
	 * the appendAttrSetValueCombinations hook; a new key with an empty filtered set is left out.
	 * These direct puts bypass addValueCombination, so the size index is rebuilt at the end.
	 */
	public void append(ValueCombinations appendedValueCombinations, Map<String, List<String>> selectedAttrsAndValues, Map<String, CartesianProductAttribute> renamedAttributes) {
		for (List<String> key : appendedValueCombinations.valueCombinationsByAttrList.keySet()) {
			if (selectedAttrsAndValues != null && !SetUtils.containsOne(key, selectedAttrsAndValues.keySet())) {
				continue;				
			}
			List<String> newKey = new ArrayList<String>(key.size());
			for (String appendedName : key) {
				CartesianProductAttribute renamedAttr = renamedAttributes.get(appendedName);
				String newName = renamedAttr == null ? appendedName : renamedAttr.getName();
				newKey.add(newName);
			}
			SortedSet<ValueCombination> appendedVCSet = filterCombinationsBySelectedValues(key, appendedValueCombinations.valueCombinationsByAttrList.get(key), selectedAttrsAndValues);
			if (valueCombinationsByAttrList.containsKey(newKey)) {
				appendAttrSetValueCombinations(newKey, valueCombinationsByAttrList.get(newKey), appendedVCSet);				
			} else if (!appendedVCSet.isEmpty()) {
				valueCombinationsByAttrList.put(newKey, appendedVCSet);
			}
		}
		resetValueCombinationsBySize();
	}

	/**
	 * Keeps a combination if any one of its values is selected for its attribute, either listed
	 * exactly or overlapped by a selected range. Example: with A selected as a range covering 5,
	 * [A=5, B=x] is kept whatever B holds. A null selection keeps every non-empty combination.
	 */
	private SortedSet<ValueCombination> filterCombinationsBySelectedValues(List<String> attrNames, SortedSet<ValueCombination> vcSet, Map<String, List<String>> selectedAttrsAndValues) {
		SortedSet<ValueCombination> filteredSet = new TreeSet<ValueCombination>();
		for (ValueCombination vc : vcSet) {
			boolean containsSelectedValues = false;
			// One of vc values has been chosen for import
			for (int i = 0; i < vc.size(); i++) {
				String val = vc.get(i);
				String attrName = attrNames.get(i);
				if (selectedAttrsAndValues == null || (selectedAttrsAndValues.containsKey(attrName) && selectedAttrsAndValues.get(attrName).contains(val))) {
					containsSelectedValues = true;
					break;
				}
				// check if val is in range of some of selectedvalues
				if (selectedAttrsAndValues.containsKey(attrName)) {
					for (String selectedVal : selectedAttrsAndValues.get(attrName)) {
						RangeValue range = RangeValue.parse(selectedVal);
						if (range != null) {
							if (range.overlaps(val)) {
								containsSelectedValues = true;
								break;
							}
						}
					}
				}
			}
			if (containsSelectedValues) {
				filteredSet.add(vc);
			}
		}
		return filteredSet;
	}
	
	/**
	 * Hook for subclasses; the base version is a plain union by the TreeSet's ordering.
	 */
	protected void appendAttrSetValueCombinations(List<String> attrSet, SortedSet<ValueCombination> vcSet, SortedSet<ValueCombination> appendedVCSet) {
		vcSet.addAll(appendedVCSet);
	}

	/**
	 * Rebuilds the index from the primary keys; the order within each bucket follows HashMap
	 * iteration.
	 */
	private void resetValueCombinationsBySize() {
		valueCombinationsBySize.clear();
		for (List<String> attrSet : valueCombinationsByAttrList.keySet()) {
			int size = attrSet.size();
			List<List<String>> setsBySize = valueCombinationsBySize.get(size);
			if (setsBySize == null) {
				setsBySize = new ArrayList<List<String>>();
				valueCombinationsBySize.put(size, setsBySize);
			}
			setsBySize.add(attrSet);
		}
	}

	/**
	 * Like append but without renaming: keys are used as they stand, and empty filtered sets are
	 * skipped before the key is looked up.
	 */
	public void merge(ValueCombinations mergedValueCombinations, Map<String, List<String>> selectedAttrsAndValues){
		for (List<String> key : mergedValueCombinations.valueCombinationsByAttrList.keySet()) {
			if (selectedAttrsAndValues != null && !SetUtils.containsOne(key, selectedAttrsAndValues.keySet())) {
				continue;			
			}
			SortedSet<ValueCombination> mergedVCSet = filterCombinationsBySelectedValues(key, mergedValueCombinations.valueCombinationsByAttrList.get(key), selectedAttrsAndValues);
			if (mergedVCSet.isEmpty()) {
				continue;
			}
			if (valueCombinationsByAttrList.containsKey(key)) {
				mergeAttrSetValueCombinations(key, valueCombinationsByAttrList.get(key), mergedVCSet);		
			} else {
				valueCombinationsByAttrList.put(key, mergedVCSet);
			}
		}
		resetValueCombinationsBySize();
	}

	/**
	 * Hook for subclasses; the base version adds each incoming combination that no existing one
	 * equals as a list.
	 */
	protected void mergeAttrSetValueCombinations(List<String> attrSet, SortedSet<ValueCombination> vcSet, SortedSet<ValueCombination> mergedVCSet) {
		for (ValueCombination vc : mergedVCSet) {
			boolean found = false;
			for (ValueCombination vcOrig : vcSet) {
				if (vc.equals(vcOrig)) {
					found = true;
					break;
				}
			}
			if (!found) {
				vcSet.add(vc);
			}
		}
	}

	/**
	 * Copies every combination into newVCs with renamed attributes and values, without validation.
	 * Each renamed attribute is resolved to newModel's own name object. Values are renamed under
	 * the old attribute name. newAttrSet is built once per list, so all its combinations share one
	 * key.
	 */
	public void sanitize(RenameData renameData, CartesianProductModel newModel, ValueCombinations newVCs) throws ErrorMessageException {
		CartesianProductAttributes newAttrs = newModel.getAttributes();
		for (Map.Entry<List<String>, SortedSet<ValueCombination>> entry : valueCombinationsByAttrList.entrySet()) {
			List<String> curAttrSet = entry.getKey();
			SortedSet<ValueCombination> currVCs = entry.getValue();
			List<String> newAttrSet = new ArrayList<String>(curAttrSet.size());
			for (String curAttr : curAttrSet) {
				String newName = renameData.getNewAttrName(curAttr);
				int attrIdx = newAttrs.getNameIndex(newName);
				newAttrSet.add(newAttrs.get(attrIdx).getName());
			}
			for (ValueCombination vc : currVCs) {
                ArrayList<String> newVals = new ArrayList<String>();
                for (int i = 0; i < curAttrSet.size(); i++) {
					String curAttr = curAttrSet.get(i);
					String curVal = vc.get(i);
					String newVal = renameData.getNewValName(curAttr, curVal);
					newVals.add(newVal);
				}
				newVCs.addValueCombination(newAttrSet, new ValueCombination(newVals));
			}
		}
	}
	
	/**
	 * A fresh outer list, but the inner lists are the live keys.
	 */
	public List<List<String>> getAttributeNamesSets() {
		List<List<String>> result = new ArrayList<List<String>>();
		for (List<String> attrSet : valueCombinationsByAttrList.keySet()) {
			result.add(attrSet);
		}
		return result;
	}

	/**
	 * Keeps only lists whose every attribute exists in the model, aux variables included.
	 */
	public List<List<String>> getAttributeNamesForLegalCombinations() {
		List<List<String>> result = new ArrayList<List<String>>();
		for (List<String> attrSet : valueCombinationsByAttrList.keySet()) {
			if (model.getAttributesAndAuxVars().getNames().containsAll(attrSet)) {
				result.add(attrSet);
			}
		}
		return result;
	}


	/**
	 * One space-joined label per stored attribute list, in HashMap order.
	 */
	public ArrayList<String> getAttributeCombinationNames() {
		ArrayList<String> result = new ArrayList<String>();

		for (List<String> attrSet : valueCombinationsByAttrList.keySet()) {
			result.add(getAttributeCombinationNames(attrSet));
		}
		
		return result;
	}

	/**
	 * Joins with single spaces; trim drops the leading space that the first format adds. Example:
	 * [A, B] gives "A B".
	 */
	String getAttributeCombinationNames(List<String> attrSet) {
		String names = "";
		for (String attr : attrSet) {
			names = String.format("%s %s", names, attr);
		}

		return names.trim();
	}

	/**
	 * Reflects the last validate call; it stays VALID if validate has never run.
	 */
	public Status getStatus() {
		return status;
	}
	
	/**
	 * The outer map is new, but each list is an unmodifiable view of the live list, so a later
	 * validate replaces rather than alters it.
	 */
	public Map<Status, List<String>> getProblems() {
		if (problems == null) {
			validate();
		}
		
		Map<Status, List<String>> res = new HashMap<Status, List<String>>(problems.size());
		
		for (Map.Entry<Status, List<String>> problemType : problems.entrySet()) {
			res.put(problemType.getKey(), Collections.unmodifiableList(problemType.getValue()));
		} 
		
		return res;
	}


	/**
	 * Validates that all value combinations are valid in regards to the model to which they belong,
	 * and do not contain other value combinations
	 */
	public void validate() {
		// Starts from scratch each call, so the ERROR and WARNING buckets are always present
		// afterwards. Only ERROR entries are added at collection level. Each combination is
		// cleared, then checked for attributes missing from the model, values missing from its
		// attribute, and smaller stored combinations it contains. The three flags let each
		// collection-level message be added once, however many combinations fail.
		status = Status.VALID;
		problems = new HashMap<Status, List<String>>();
		problems.put(Status.ERROR, new ArrayList<String>());
		problems.put(Status.WARNING, new ArrayList<String>());
				
		boolean missingAttrsExist = false;
		boolean missingValuesExist = false;
		boolean containedCombsExist = false;
				
		for(Map.Entry<List<String>, SortedSet<ValueCombination>> entry: valueCombinationsByAttrList.entrySet()) {
			
			CartesianProductAttributes modelAttrs = model.getAttributesAndAuxVars();
			List<String> curAttrSet = entry.getKey();
			SortedSet<ValueCombination> currVCs = entry.getValue();
			
			//build missing atributes message (separate part of the general message in the case that many attributes don't exist)
			String missingAttrs = "";
			
			// The quick containsAll avoids the per-name loop when every attribute is known. The
			// missing-name text is built once per list and shared by all its combinations.
			if (!modelAttrs.getNames().containsAll(curAttrSet)) {
				for (String attr: curAttrSet) {
					if (!modelAttrs.containsName(attr)) {
						missingAttrs += missingAttrs.length() > 0 ? ", " : "";
						missingAttrs += attr;
						missingAttrsExist = true;
					}
				}
			}
				
			for (ValueCombination currVC: currVCs) {
				//clean all previous errors, since this method may be called multiple times
				currVC.clearProblemsAndStatus();
				
				//detect missing attrs 
				if (missingAttrs.length() > 0) {
					currVC.addProblemAndSetStatus(Status.ERROR, ABSENT_ATTR_ERR_MSG + missingAttrs + ". ");
				}
								
				//handle missing values
				
				List<String> values = currVC.getValues();
				String missingValues = "";
				for (int i = 0; i < values.size(); i++) {
					String value = values.get(i);
					String attrName = curAttrSet.get(i);
					
					// Values of a missing attribute are not checked; the attribute message already
					// covers them.
					if (modelAttrs.containsName(attrName)) {
						CartesianProductAttribute attr = (CartesianProductAttribute) modelAttrs.get(modelAttrs.getNameIndex(attrName));					
						
						// Exact string membership: a plain value that lies only inside a range of
						// the attribute is reported as missing.
						if (!attr.getSetOfValuesAndRanges().contains(value)) {
							missingValues += missingValues.length() > 0 ? ", " : "";
							missingValues += value;
							missingValuesExist = true;
						}
							
					}
				
				}

				if (missingValues.length() > 0) {
					currVC.addProblemAndSetStatus(Status.ERROR, ABSENT_VALUE_ERR_MSG + missingValues + ". ");
				}
				
				// Runs for every combination, even one that already has errors, so it may collect
				// several messages.
				if (validateContainedValueCombinations(curAttrSet, currVC)) 
					containedCombsExist = true;
				
			}
			
		}
		
		if (missingAttrsExist) {
			status = Status.ERROR;
			problems.get(Status.ERROR).add("Model doesn't contain all attributes used in " + getPresentableName() + ". Please see the relevant tab for more information.");
		}
		
		if (missingValuesExist) {
			status = Status.ERROR;
			problems.get(Status.ERROR).add("Model doesn't contain all values used in " + getPresentableName()  + ". Please see the relevant tab for more information.");
		}
		
		if (containedCombsExist) {
			status = Status.ERROR;
			problems.get(Status.ERROR).add("Model contains " + getPresentableName() + " which include other " + getPresentableName() + ". Please see the relevant tab for more information.");
		}
		
	}

	
	/**
	 * Adds an error to currVC if it contains another, smaller value combination
	 * 
	 * @param curAttrSet list of attributes which are participate in this value combination
	 * @param currVC value combination to be checked
	 * @return true if currVC contains another value combination
	 */
	protected boolean validateContainedValueCombinations(List<String> curAttrSet, ValueCombination currVC) {
		List<Integer> curAttrIndices = model.getAttributes().getIndicesForNames(curAttrSet);
		boolean containedCombFound = false;
		for (Map.Entry<List<String>, SortedSet<ValueCombination>> entry : valueCombinationsByAttrList.entrySet()) {
			List<String> attrSet = entry.getKey();
			if (!curAttrSet.containsAll(attrSet) || curAttrSet.size() == attrSet.size()) {
				continue;
			}
			SortedSet<ValueCombination> vcs = entry.getValue();
			
			//handle range values case
			if (attrSet.size() == 1) {
				int indexInModel = model.getAttributes().getNameIndex(attrSet.get(0));
				int indexInCurrVC = curAttrIndices.indexOf(indexInModel);
				String valueInCurrVC = currVC.get(indexInCurrVC);
				if (valueInCurrVC != null) {
					if (containsValueInRange(vcs, valueInCurrVC)) {
						containedCombFound = true;
						break;
					}
				}
			}

			for (ValueCombination vc : vcs) {
				boolean currentLineContainedInSearchedVC = true;
				for (int i = 0; i < vc.size(); i++) {
					//check search pattern in the combination
					String valueInVC = vc.get(i);
					int indexInModel = model.getAttributes().getNameIndex(attrSet.get(i));
					int indexInCurrVC = curAttrIndices.indexOf(indexInModel);
					String valueInCurrVC = currVC.get(indexInCurrVC);
					if (!valueInVC.equals(valueInCurrVC)) {
						currentLineContainedInSearchedVC = false;
						break;
					}
				}
				if (currentLineContainedInSearchedVC) {
					//if already found one than there is no difference in detecting several other
					containedCombFound = true;
					break;
				}
			}
		}
		
		if (containedCombFound) {
			// The message drops the last character of the presentable name for its first use.
			currVC.addProblemAndSetStatus(Status.ERROR, "Combination is already a " + getPresentableName().substring(0, getPresentableName().length() - 1) + " because it includes other " + getPresentableName());
			return true;
		}
		
		return false;
	}

	/**
	 * This class constructs on the fly a representation of the value combinations in a tree form, that can be
	 * shown in a UI tree. Each node in the tree represents a {@link ValueCombination}
	 */
	public static class ValueCombinationTreeInput implements ValueTupleTreeData.ValueTupleTreeDataInput<ValueCombination> {

		/**
		 * The owner's live primary map; the tree reads its sets directly.
		 */
		private final Map<List<String>, SortedSet<ValueCombination>> attrToValueCombinations;

		/**
		 * The owner's live size index; it decides which attribute lists appear at each level.
		 */
		private SortedMap<Integer, List<List<String>>> valueCombinationsBySize;
		
		private ValueCombinationTreeInput(Map<List<String>, SortedSet<ValueCombination>> attrToValueCombinations, SortedMap<Integer, List<List<String>>> valueCombinationsBySize) {
			this.attrToValueCombinations = attrToValueCombinations;
			this.valueCombinationsBySize = valueCombinationsBySize;
		}

		/**
		 * Largest attribute count stored, or 0 when nothing is stored.
		 */
		public int getMaximalInteractionLevel() {
			int maximalLevel = 0;
			for (Integer level : valueCombinationsBySize.keySet()) {
				if (level > maximalLevel) {
					maximalLevel = level;
				}
			}
			return maximalLevel;
		}
		
		/**
		 * Sums set sizes over the lists in the size index, so it is accurate only while that index
		 * matches the primary map.
		 */
		public Integer getNumberOfCombinations() {
			Integer sum = 0;
			for (List<List<String>> mapElement : valueCombinationsBySize.values()) {
				for (List<String> list : mapElement) {
					sum += attrToValueCombinations.get(list).size();
				}
			}
			return sum;
		}
		
		@Override
		public SortedMap<List<String>, SortedSet<ValueCombination>> getTuplesAtLevel(final int i) {
			// Sorted by StringListComparator. Each key is copied, so changing the returned map's
			// keys cannot touch the stored keys, but the values are the live sets. Returns an
			// empty map when no list has i attributes.
			SortedMap<List<String>, SortedSet<ValueCombination>> levelValueCombinations = new TreeMap<List<String>, SortedSet<ValueCombination>>(new StringListComparator());
			List<List<String>> valueCombinationAttrs = valueCombinationsBySize.get(i);
			if (valueCombinationAttrs != null) {
				for (List<String> attrs : valueCombinationAttrs) {
					List<String> attrNames = new ArrayList<String>(attrs.size());
					for (String attr : attrs) {
						attrNames.add(attr);
					}
					levelValueCombinations.put(attrNames, attrToValueCombinations.get(attrs));
				}
				return levelValueCombinations;
			} else {
				return levelValueCombinations;
			}
			
		}
		
	}

    /**
     * Matching entries are removed through the iterator, which is allowed while iterating. The key
     * list is then changed in place and put back after the loop, so no list is changed while it is
     * hashed in the map. Only the first occurrence of oldName in a list is replaced. The size
     * index holds the same list objects, so it sees the new name without a rebuild. Values are
     * untouched.
     */
    public void renameAttribute(String oldName, String newName) {
        Iterator<Map.Entry<List<String>, SortedSet<ValueCombination>>> iter =
                valueCombinationsByAttrList.entrySet().iterator();
        Map<List<String>, SortedSet<ValueCombination>> combinationsToAdd =
                new HashMap<List<String>, SortedSet<ValueCombination>>();
        while (iter.hasNext()) {
            Map.Entry<List<String>, SortedSet<ValueCombination>> next = iter.next();
            List<String> attrs = next.getKey();
            SortedSet<ValueCombination> vcs = next.getValue();
            int ind = attrs.indexOf(oldName);
            if (ind != -1) {
                iter.remove();
                attrs.set(ind, newName);
                combinationsToAdd.put(attrs, vcs);
            }
        }
        valueCombinationsByAttrList.putAll(combinationsToAdd);
    }
}

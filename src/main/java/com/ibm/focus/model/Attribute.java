/*
 * Holds one model attribute: its names, type, I/O role, class, pool and parent details, and an
 * ordered list of values. Three constructors fill the same fields from an attribute XML element,
 * from another attribute, or from an importer's AttributeData plus sorted value names. A boolean
 * attribute left with no values gets true and false. testValues and addProblem build a status and
 * a problem map keyed by message, which getProblems regroups by status. toXML writes back the
 * fields the XML constructor reads, optionally through RenameData.
 */
package com.ibm.focus.model;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.requirements.RequirementsTraceability;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.XmlUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.lang.model.SourceVersion;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A model attribute: a name, a type and the values it may take. Equality is identity, so attributes
 * stay usable as map keys when they are renamed.
 */
public class Attribute implements INamedElementWithStatus {

	/**
	 * Public and mutable. toXML writes it through RenameData when one is given, and restriction
	 * expressions use it as the variable name.
	 */
	public String name = "";
	public String revision = "";
	public String group = "";
	/** Id in the attributes pool; null or empty when the attribute is not in the pool. */
	public String poolId;
	/**
	 * Stays null unless the element carries at least one of the seven parent-details attributes.
	 */
	public ParentDetails parentDetails;

	protected String description = "";
	protected AttributeType type = AttributeType.STRING;
	protected IOType ioType = IOType.NEITHER;
	protected AttributeClass attrClass = AttributeClass.NONE;
	/**
	 * List order is the value order kept by getSetOfValues, toXML and the importer constructor.
	 * initBooleanValues replaces the whole list.
	 */
	protected List<Value> valueSet = new LinkedList<Value>();

	/**
	 * Read from the dependencies XML attribute, false when it is absent, and always written back
	 * as true or false.
	 */
	private boolean hasDependencies;
	private Status status = Status.VALID;
	/**
	 * Keyed by message text in insertion order, so reporting one message twice keeps a single
	 * entry with the latest status.
	 */
	private Map<String, Status> problems = new LinkedHashMap<String, Status>();

	/**
	 * Leaves every field at its default: empty strings, STRING, NEITHER, NONE, no values, null
	 * pool id and details, VALID status.
	 */
	protected Attribute() {
	}

	/**
	 * Reads an "attribute" element. Every "value" child becomes a Value, ranges included; the
	 * subclass removes the ranges and checks the values.
	 */
	protected Attribute(Element attrElem, boolean forceIo) throws InvalidFileException {
		// DOM getAttribute returns an empty string, not null, for an absent attribute, so these
		// strings are never null after reading.
		name = attrElem.getAttribute(XmlUtils.ATTRIBUTE_NAME);
		revision = attrElem.getAttribute(XmlUtils.ATTRIBUTE_REVISION);
		group = attrElem.getAttribute(XmlUtils.ATTRIBUTE_GROUP);
		poolId = attrElem.getAttribute(XmlUtils.ATTRIBUTE_POOL_ID);
		// An absent pool id and an empty one both end up as null.
		if (poolId.isEmpty())
			poolId = null;
		description = attrElem.getAttribute(XmlUtils.DESCRIPTION);
		try {
			// A missing type reads as an empty string, which valueOf rejects, so it is reported as
			// missing or illegal.
			type = AttributeType.valueOf(attrElem.getAttribute(XmlUtils.TYPE));
		} catch (IllegalArgumentException e) {
			throw new InvalidFileException("missing or illegal type for attribute " + name);
		}
		String ioTypeS = attrElem.getAttribute(XmlUtils.IOTYPE);
		try {
			// An absent iotype keeps NEITHER unless forceIo is set. In that case valueOf of the
			// empty string throws and the file is rejected.
			if (!ioTypeS.isEmpty() || forceIo)
				ioType = IOType.valueOf(ioTypeS);
		} catch (IllegalArgumentException e) {
			throw new InvalidFileException("missing or illegal iotype for attribute " + name);
		}
		String attrClassS = attrElem.getAttribute(XmlUtils.ATTRCLASS);
		try {
			// An absent class keeps NONE. An unknown name is rejected, and the offending text is
			// quoted in the message.
			if (!attrClassS.isEmpty())
				attrClass = AttributeClass.valueOf(attrClassS);
		} catch (IllegalArgumentException e) {
			throw new InvalidFileException("illegal attribute class for attribute " + name + " : " + attrClassS);
		}
		hasDependencies = XmlUtils.readBooleanXmlAttr(attrElem, "dependencies", XmlUtils.MissingAttrBehavior.FALSE);
		// Details are built when any one of the seven attributes is present. The others then read
		// as empty strings.
		if (attrElem.hasAttribute(XmlUtils.PARENT_DETAILS_PORTFOLIO) || attrElem.hasAttribute(XmlUtils.PARENT_DETAILS_TENANT_ID)
				|| attrElem.hasAttribute(XmlUtils.PARENT_DETAILS_APPLICATION_NAME) || attrElem.hasAttribute(XmlUtils.PARENT_DETAILS_USERNAME)
				|| attrElem.hasAttribute(XmlUtils.PARENT_DETAILS_FUNCTIONALITY) || attrElem.hasAttribute(XmlUtils.PARENT_DETAILS_MODEL)
				|| attrElem.hasAttribute(XmlUtils.PARENT_DETAILS_MODEL_TAG)) {
			parentDetails = new ParentDetails(attrElem);
		}
		// Only direct element children named value, in any letter case, become values. Text,
		// comments and other elements are skipped.
		for (Node node = attrElem.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equalsIgnoreCase("value"))
				continue;
			Element valElem = (Element) node;
			// A blank weight gives DEFAULT_WEIGHT itself. Other text is trimmed and must parse as
			// an integer, so " 3 " gives 3 and "x" throws NumberFormatException out of the
			// constructor.
			String weightStr = valElem.getAttribute("weight");
			// A HashSet, so a repeated predecessor name collapses to one and document order is
			// lost.
			Set<String> preds = new HashSet<String>();
			for (Node son = valElem.getFirstChild(); son != null; son = son.getNextSibling()) {
				if (son.getNodeType() == Node.ELEMENT_NODE && son.getNodeName().equalsIgnoreCase("valuePredecessor"))
					preds.add(((Element) son).getAttribute("name"));
			}
			valueSet.add(new Value(valElem.getAttribute("name"), valElem.getAttribute("description"), preds,
					weightStr.trim().isEmpty() ? Value.DEFAULT_WEIGHT : Integer.valueOf(weightStr.trim()),
					RequirementsTraceability.readRequirementsFromXMLElement(valElem)));
		}
		// Values that were read stay as they are for testValues to check, even for a boolean.
		if (type == AttributeType.BOOLEAN && valueSet.isEmpty())
			initBooleanValues();
	}

	/**
	 * Copies other. With a non-null selection only the values named in it are copied.
	 */
	protected Attribute(Attribute other, List<String> selectedValues) {
		name = other.name;
		revision = other.revision;
		group = other.group;
		poolId = other.poolId;
		// A separate ParentDetails, so editing the copy's details leaves the original's alone.
		parentDetails = other.parentDetails == null ? null : new ParentDetails(other.parentDetails);
		description = other.description;
		type = other.type;
		ioType = other.ioType;
		attrClass = other.attrClass;
		hasDependencies = other.hasDependencies;
		for (Value v : other.valueSet) {
			// Matching is by value name. Selected names that other lacks are ignored, and an empty
			// selection copies no values. Each kept value gets fresh predecessor and requirement
			// sets.
			if (selectedValues == null || selectedValues.contains(v.value))
				valueSet.add(new Value(v));
		}
	}

	/**
	 * Builds an attribute found by an importer, with its values in the set's order.
	 */
	protected Attribute(AttributeData skeleton, SortedSet<String> values, Map<String, Set<String>> valueDependencies) {
		name = skeleton.name;
		revision = skeleton.revision;
		group = skeleton.group;
		// Type and iotype map by constant name. A name with no counterpart here makes valueOf
		// throw IllegalArgumentException.
		type = AttributeType.valueOf(skeleton.getType().name());
		ioType = IOType.valueOf(skeleton.getIOType().name());
		attrClass = toAttributeClass(skeleton.getAttrClass());
		hasDependencies = skeleton.hasDependencies;
		for (String v : values) {
			// Predecessors come from valueDependencies, null when the map or the entry is missing.
			// Weight and requirements take their defaults.
			valueSet.add(new Value(v, "", valueDependencies == null ? null : valueDependencies.get(v), null, null));
		}
		if (type == AttributeType.BOOLEAN && valueSet.isEmpty())
			initBooleanValues();
	}

	/**
	 * Maps a constant to the one here with the same name. A name with no counterpart gives NONE
	 * instead of an exception.
	 */
	private static AttributeClass toAttributeClass(AttributeData.AttributeClass c) {
		for (AttributeClass ac : AttributeClass.values()) {
			if (ac.name().equals(c.name()))
				return ac;
		}
		return AttributeClass.NONE;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getRevision() {
		return revision;
	}

	public String getGroup() {
		return group;
	}

	public String getDescription() {
		return description;
	}

	public AttributeType getType() {
		return type;
	}

	public IOType getIOType() {
		return ioType;
	}

	public AttributeClass getAttrClass() {
		return attrClass;
	}

	public ParentDetails getParentDetails() {
		return parentDetails;
	}

	public boolean isCounter() {
		return type == AttributeType.COUNTER;
	}

	public boolean hasDependencies() {
		return hasDependencies;
	}

	/**
	 * The value names, in the order of the value set.
	 */
	public ArrayList<String> getSetOfValues() {
		// A fresh list on each call, so changing it does not touch the attribute.
		ArrayList<String> result = new ArrayList<String>(valueSet.size());
		for (Value v : valueSet)
			result.add(v.value);
		return result;
	}

	/**
	 * A new list holding the attribute's own Value objects.
	 */
	public ArrayList<Value> getValues() {
		// Changing a returned Value changes this attribute. Adding to or removing from the list
		// does not.
		return new ArrayList<Value>(valueSet);
	}

	/**
	 * Linear, case-sensitive search. If names repeat, the first match wins. A null argument finds
	 * nothing.
	 */
	private Value findValue(String value) {
		for (Value v : valueSet) {
			if (v.value.equals(value))
				return v;
		}
		return null;
	}

	/**
	 * @return null for an unknown value or an empty description
	 */
	public String getValueDescription(String value) {
		Value v = findValue(value);
		return v == null || v.description.isEmpty() ? null : v.description;
	}

	public Set<String> getPredecessorValues(String value) {
		Value v = findValue(value);
		// Returns the value's own set, not a copy. It is null both for an unknown value and for a
		// value given no predecessor set.
		return v == null ? null : v.predecessorValues;
	}

	/**
	 * A Java parameter declaration for this attribute, e.g. "int size". A name that is not a Java
	 * identifier is replaced by alternativeName.
	 */
	public String getArgument(String alternativeName) {
		String javaType;
		// INT and COUNTER map to int and BOOLEAN to boolean. STRING and CATEGORY fall through to
		// String.
		switch (type) {
		case INT:
		case COUNTER:
			javaType = "int";
			break;
		case BOOLEAN:
			javaType = "boolean";
			break;
		default:
			javaType = "String";
		}
		// isName rejects keywords and accepts dotted names such as a.b. For example, an INT named
		// "my size" with alternativeName arg0 gives "int arg0".
		return javaType + " " + (SourceVersion.isName(name) ? name : alternativeName);
	}

	/**
	 * A restriction expression that holds when this attribute has the value.
	 */
	public String createEqualityExpression(String value) {
		// Examples: INT size and 5 give size == 5; BOOLEAN flag and True give flag == true; STRING
		// color and Big give color.equals("Big").
		switch (type) {
		case INT:
		case COUNTER:
			return name + " == " + value;
		case BOOLEAN:
			return name + " == " + value.toLowerCase();
		default:
			return name + ".equals(\"" + escapeStringValue(value) + "\")";
		}
	}

	/**
	 * The value with its backslashes and double quotes escaped, to stand in a string literal of a
	 * restriction expression.
	 */
	public static String escapeStringValue(String value) {
		// Backslashes are doubled first, since doing quotes first would double the backslash each
		// quote just got. For example, the four characters a\"b become a\\\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public static void testStringAsJavaVariable(String s) throws ErrorMessageException {
		if (s == null || s.isEmpty())
			throw new ErrorMessageException("The name is empty");
		// Keywords are checked before isIdentifier, which accepts them, so a name like class gets
		// the reserved-word message.
		if (SourceVersion.isKeyword(s))
			throw new ErrorMessageException("\"" + s + "\" is a reserved Java word");
		if (!SourceVersion.isIdentifier(s))
			throw new ErrorMessageException("\"" + s + "\" must start with a letter, '_' or '$' and contain only letters, digits, '_' or '$'");
	}

	public void testNameAsJavaVariable() throws ErrorMessageException {
		testStringAsJavaVariable(name);
	}

	/**
	 * Records the problems of the values as problems of this attribute. Counters are checked by
	 * the subclass.
	 */
	protected void testValues(boolean allowEmpty) {
		if (type == AttributeType.COUNTER)
			return;
		// An empty set is only uninitialized when allowEmpty is set and an error otherwise. Either
		// way, no per-value check runs.
		if (valueSet.isEmpty()) {
			if (allowEmpty)
				setStatus(Status.UNINITIALIZED);
			else
				addProblem(Status.ERROR, "No values defined for attribute " + name);
			return;
		}
		Set<String> seen = new HashSet<String>();
		for (Value v : valueSet) {
			// Because problems are keyed by message, a value listed three times yields a single
			// duplicate problem.
			if (!seen.add(v.value))
				addProblem(Status.ERROR, "Duplicate value " + v.value + " for attribute " + name);
			// The blank check covers only STRING and CATEGORY. INT values are parsed instead, and
			// parseInt does not trim, so " 5" is rejected.
			if ((type == AttributeType.STRING || type == AttributeType.CATEGORY) && v.value.trim().isEmpty())
				addProblem(Status.ERROR, "Empty value for attribute " + name);
			if (type == AttributeType.INT) {
				try {
					Integer.parseInt(v.value);
				} catch (NumberFormatException e) {
					addProblem(Status.ERROR, "Non-integer value " + v.value + " for attribute " + name);
				}
			}
		}
		// Exactly two entries, named true and false in lower case, are required. Both True, False
		// and true, false, true fail.
		if (type == AttributeType.BOOLEAN && (valueSet.size() != 2 || !seen.contains("true") || !seen.contains("false")))
			addProblem(Status.ERROR, "Boolean attribute " + name + " must have exactly the values true and false");
	}

	public void addProblem(Status s, String problem) {
		// A repeated message keeps its place but takes the new status. The attribute status is
		// combined with s through Status.updateStatus.
		problems.put(problem, s);
		status = Status.updateStatus(status, s);
	}

	/**
	 * Setting VALID also clears the problems.
	 */
	protected void setStatus(Status s) {
		// Any other status is set outright and keeps the recorded problems. Going from an error to
		// UNINITIALIZED still lists the old messages.
		status = s;
		if (s == Status.VALID)
			problems.clear();
	}

	@Override
	public Status getStatus() {
		return status;
	}

	@Override
	public Map<Status, List<String>> getProblems() {
		// Statuses appear in the order of their first message. For example, m1 with X, m2 with Y
		// and m3 with X give X=[m1, m3], Y=[m2].
		Map<Status, List<String>> result = new LinkedHashMap<Status, List<String>>();
		for (Map.Entry<String, Status> e : problems.entrySet()) {
			List<String> list = result.get(e.getValue());
			if (list == null) {
				list = new ArrayList<String>();
				result.put(e.getValue(), list);
			}
			list.add(e.getKey());
		}
		return result;
	}

	public Map<String, Status> getProblemsStrToStatusMap() {
		// Returns the live map, not a copy. Entries put into it bypass addProblem and leave the
		// status unchanged.
		return problems;
	}

	/**
	 * A new "attribute" element holding every entry of the value set. With rename data, names are
	 * translated and descriptions left out.
	 */
	protected Element toXML(Document doc, RenameData rd) {
		Element attrElem = doc.createElement(XmlUtils.ATTRIBUTE_NODE);
		// Value and predecessor names below are also looked up under this original attribute name.
		attrElem.setAttribute(XmlUtils.ATTRIBUTE_NAME, rd == null ? name : rd.getNewAttrName(name));
		attrElem.setAttribute(XmlUtils.ATTRIBUTE_REVISION, revision);
		attrElem.setAttribute(XmlUtils.ATTRIBUTE_GROUP, group);
		// Only a non-empty pool id is written, which matches the reader turning an absent one into
		// null.
		if (poolId != null && !poolId.isEmpty())
			attrElem.setAttribute(XmlUtils.ATTRIBUTE_POOL_ID, poolId);
		attrElem.setAttribute(XmlUtils.TYPE, type.name());
		attrElem.setAttribute(XmlUtils.IOTYPE, ioType.name());
		attrElem.setAttribute(XmlUtils.ATTRCLASS, attrClass.name());
		if (rd == null)
			attrElem.setAttribute(XmlUtils.DESCRIPTION, description);
		attrElem.setAttribute("dependencies", Boolean.toString(hasDependencies));
		// With RenameData, no parent details are written, and descriptions are left out too.
		if (parentDetails != null && rd == null)
			parentDetails.setXMLAttributes(attrElem);
		for (Value v : valueSet) {
			Element valElem = doc.createElement("value");
			valElem.setAttribute("name", rd == null ? v.value : rd.getNewValName(name, v.value));
			if (rd == null)
				valElem.setAttribute("description", v.description);
			// The weight is always written. On reading, Integer.valueOf of "1" returns the cached
			// 1, the same object as DEFAULT_WEIGHT.
			valElem.setAttribute("weight", v.weight.toString());
			// A value built without a predecessor set gets no valuePredecessor children.
			if (v.predecessorValues != null) {
				for (String pred : v.predecessorValues) {
					Element predElem = doc.createElement("valuePredecessor");
					predElem.setAttribute("name", rd == null ? pred : rd.getNewValName(name, pred));
					valElem.appendChild(predElem);
				}
			}
			RequirementsTraceability.requirementsToXML(valElem, doc, v.requirementsIDs);
			attrElem.appendChild(valElem);
		}
		return attrElem;
	}

	protected void initBooleanValues() {
		// Existing entries are discarded, leaving exactly true then false, both with empty
		// descriptions.
		valueSet = new LinkedList<Value>();
		valueSet.add(new Value(true, ""));
		valueSet.add(new Value(false, ""));
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * One value of an attribute.
	 */
	public static class Value implements Cloneable {
		/** Weight of an unweighted value. It must stay the cached Integer 1: callers compare it by reference. */
		public static final Integer DEFAULT_WEIGHT = 1;

		/**
		 * The value's name. setValue and setName both write it.
		 */
		public String value;
		public String description;
		public Integer weight;
		/**
		 * May be null. Not used by equals or hashCode.
		 */
		public Set<String> predecessorValues;
		/**
		 * Never null after construction. A set passed in is kept as given, not copied.
		 */
		public SortedSet<String> requirementsIDs;

		/**
		 * Copies both sets. The weight Integer is shared, so a default weight stays the same
		 * object as DEFAULT_WEIGHT.
		 */
		public Value(Value other) {
			this(other.value, other.description,
					other.predecessorValues == null ? null : new HashSet<String>(other.predecessorValues),
					other.weight, new TreeSet<String>(other.requirementsIDs));
		}

		public Value(String value, String description) {
			this(value, description, null, null, null);
		}

		public Value(boolean value, String description) {
			this(Boolean.toString(value), description);
		}

		public Value(String value, String description, Integer weight, SortedSet<String> requirementsIDs) {
			this(value, description, null, weight, requirementsIDs);
		}

		/**
		 * A null weight means the default weight and null requirements mean none.
		 */
		public Value(String value, String description, Set<String> predecessorValues, Integer weight,
				SortedSet<String> requirementsIDs) {
			this.value = value;
			// A null description becomes the empty string, so getDescription never returns null
			// from here.
			this.description = description == null ? "" : description;
			this.predecessorValues = predecessorValues;
			// A null weight takes the constant itself, keeping reference comparisons with
			// DEFAULT_WEIGHT true.
			this.weight = weight == null ? DEFAULT_WEIGHT : weight;
			this.requirementsIDs = requirementsIDs == null ? new TreeSet<String>() : requirementsIDs;
		}

		public String getValue() {
			return value;
		}

		public String getDescription() {
			return description;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public void setName(String name) {
			this.value = name;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		/**
		 * Gives this value a new set, since several values may share one.
		 */
		public void clearRequirements() {
			requirementsIDs = new TreeSet<String>();
		}

		public void clearRequirement(String id) {
			requirementsIDs.remove(id);
		}

		@Override
		public Value clone() {
			// Goes through the copy constructor rather than Object.clone, so the sets are fresh.
			return new Value(this);
		}

		@Override
		public boolean equals(Object o) {
			// Compares name, description, weight and requirements with instanceof. Two values
			// differing only in predecessors are equal.
			if (!(o instanceof Value))
				return false;
			Value v = (Value) o;
			return Objects.equals(value, v.value) && Objects.equals(description, v.description)
					&& Objects.equals(weight, v.weight) && Objects.equals(requirementsIDs, v.requirementsIDs);
		}

		@Override
		public int hashCode() {
			// Hashes the same four fields as equals, so equal values hash alike.
			return Objects.hash(value, description, weight, requirementsIDs);
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * A value counted by a counter attribute. A null attribute is a wildcard: any attribute having
	 * the value. The attribute is not serialized (it leads into the whole model); its name is.
	 */
	public static class CountedValue implements Cloneable {
		private transient Attribute attribute;
		/**
		 * Taken when setAttribute runs. Renaming the attribute afterwards leaves it as it was
		 * until setAttribute is called again. Null for the wildcard.
		 */
		private String attributeName;
		private String value;

		public CountedValue(Attribute attribute, String value) {
			setAttribute(attribute);
			this.value = value;
		}

		public Attribute getAttribute() {
			return attribute;
		}

		public void setAttribute(Attribute attribute) {
			this.attribute = attribute;
			this.attributeName = attribute == null ? null : attribute.getName();
		}

		public String getValue() {
			return value;
		}

		@Override
		public CountedValue clone() {
			// The copy refers to the same Attribute object and re-reads its current name.
			return new CountedValue(attribute, value);
		}
	}

	/**
	 * Where a pooled attribute comes from. Any field may be null.
	 */
	public static class ParentDetails {
		private String tenantId;
		private String applicationName;
		private String portfolio;
		private String username;
		private String functionality;
		private String modelName;
		private String modelTag;

		/** Copies other; a null other gives all fields null. */
		public ParentDetails(ParentDetails other) {
			if (other == null)
				return;
			tenantId = other.tenantId;
			applicationName = other.applicationName;
			portfolio = other.portfolio;
			username = other.username;
			functionality = other.functionality;
			modelName = other.modelName;
			modelTag = other.modelTag;
		}

		public ParentDetails(Element e) {
			// Absent XML attributes read as empty strings, so details read from a file have no
			// null fields.
			tenantId = e.getAttribute(XmlUtils.PARENT_DETAILS_TENANT_ID);
			applicationName = e.getAttribute(XmlUtils.PARENT_DETAILS_APPLICATION_NAME);
			portfolio = e.getAttribute(XmlUtils.PARENT_DETAILS_PORTFOLIO);
			username = e.getAttribute(XmlUtils.PARENT_DETAILS_USERNAME);
			functionality = e.getAttribute(XmlUtils.PARENT_DETAILS_FUNCTIONALITY);
			modelName = e.getAttribute(XmlUtils.PARENT_DETAILS_MODEL);
			modelTag = e.getAttribute(XmlUtils.PARENT_DETAILS_MODEL_TAG);
		}

		public String getTenantId() {
			return tenantId;
		}

		public String getApplicationName() {
			return applicationName;
		}

		public String getPortfolio() {
			return portfolio;
		}

		public String getUsername() {
			return username;
		}

		public String getFunctionality() {
			return functionality;
		}

		public String getModelName() {
			return modelName;
		}

		public String getModelTag() {
			return modelTag;
		}

		public void setModelTag(String modelTag) {
			this.modelTag = modelTag;
		}

		/**
		 * Writes only non-null fields. Details read from XML therefore write all seven, empty ones
		 * included.
		 */
		private void setXMLAttributes(Element e) {
			setIfNotNull(e, XmlUtils.PARENT_DETAILS_TENANT_ID, tenantId);
			setIfNotNull(e, XmlUtils.PARENT_DETAILS_APPLICATION_NAME, applicationName);
			setIfNotNull(e, XmlUtils.PARENT_DETAILS_PORTFOLIO, portfolio);
			setIfNotNull(e, XmlUtils.PARENT_DETAILS_USERNAME, username);
			setIfNotNull(e, XmlUtils.PARENT_DETAILS_FUNCTIONALITY, functionality);
			setIfNotNull(e, XmlUtils.PARENT_DETAILS_MODEL, modelName);
			setIfNotNull(e, XmlUtils.PARENT_DETAILS_MODEL_TAG, modelTag);
		}

		private static void setIfNotNull(Element e, String attr, String val) {
			if (val != null)
				e.setAttribute(attr, val);
		}

		/**
		 * Appends a "defaultParentDetails" element to father; nothing for a renamed copy.
		 */
		public void toXML(Element father, Document doc, RenameData rd) {
			if (rd != null)
				return;
			Element e = doc.createElement(XmlUtils.DEFAULT_PARENT_DETAILS);
			setXMLAttributes(e);
			father.appendChild(e);
		}
	}

	/**
	 * XML stores name() and reading uses valueOf, so the toString texts are for display only.
	 * Renaming a constant stops existing files from reading.
	 */
	public enum AttributeType {
		INT { public String toString() { return "int"; }},
		STRING { public String toString() { return "String"; }},
		BOOLEAN { public String toString() { return "boolean"; }},
		COUNTER { public String toString() { return "< counter >"; }},
		CATEGORY { public String toString() { return "Category"; }}
	}

	/**
	 * Stored by constant name like AttributeType. The texts are display labels.
	 */
	public enum IOType {
		INPUT { public String toString() { return "Input"; }},
		OUTPUT { public String toString() { return "Output"; }},
		NEITHER { public String toString() { return "Neither"; }}
	}

	/**
	 * Stored by constant name. An absent or empty class in XML means NONE.
	 */
	public enum AttributeClass {
		NONE { public String toString() { return "None"; }},
		ENVIRONMENT_PRE_CONDITION { public String toString() { return "Environment pre-condition"; }},
		STATE_PRE_CONDITION { public String toString() { return "State pre-condition"; }}
	}

	/**
	 * Placeholder entries in requirement lists.
	 */
	public enum AttributeRequirement {
		/**
		 * The text is shown where a requirement list has nothing imported.
		 */
		NO_REQ_FILE_IMPORTED { public String toString() { return "No requirements file imported"; }}
	}
}

/*
 * Holds a condition made of parts, each an attribute name, an Operation and a list of reference
 * values, with all parts joined by one AND or OR. It converts the condition between several forms.
 * Three parallel lists share one index per part, so every parser and mutator appends to all three
 * together. Conditions come in through the text-parsing constructor, addExpression or fromXML.
 * They go out as display text, a Java-like boolean string, XML, mapping items or SQL LIKE
 * fragments, and negateExpression and sanitizeSyntactically rewrite them.
 */
package com.ibm.focus.model.cp;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attribute.AttributeType;
import com.ibm.focus.model.Attribute.Value;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.XmlUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.ATCMappingWrapper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExpressionContainer {

	/**
	 * Join between parts: true means OR, false means AND. The join among one part's values comes
	 * from that part's Operation instead.
	 */
	private boolean isOR = false;

	// attribute name of each sub-expression
	private List<String> attrNames = new ArrayList<String>();

	// operation of each sub-expression
	private List<Operation> operation = new ArrayList<Operation>();

	// values of each sub-expression
	private List<List<String>> refValues = new ArrayList<List<String>>();

	/**
	 * Element and attribute names of the XML form that toXML writes and fromXML reads;
	 * MAPPING_EXPRESSION_ELEM is the root element used for mapping items.
	 */
	private static final String EXPR_ELEM = "focus-ctd-cond";
	private static final String EXPR_VAL_ELEM = "focus-ctd-cond-val";
	private static final String OPERATION = "operation";
	private static final String VALUE = "value";
	private static final String IS_OR = "is_or";
	private static final String MAPPING_EXPRESSION_ELEM = "mapping-expr";

	public ExpressionContainer() {
	}

	/**
	 * Deep copy: every value list is rebuilt, so editing a value list of the copy leaves the
	 * source unchanged. Operation constants are enums and are shared.
	 */
	public ExpressionContainer(ExpressionContainer copyFrom) {
		isOR = copyFrom.isOR;
		for (String attr : copyFrom.attrNames) {
			attrNames.add(attr);
		}
		for (Operation op : copyFrom.operation) {
			operation.add(op);
		}
		for (List<String> values : copyFrom.refValues) {
			List<String> newValues = new ArrayList<String>();
			for (String val : values) {
				newValues.add(val);
			}
			refValues.add(newValues);
		}
	}

	/**
	 * Parses the form toText writes, e.g. "(A EQUALS x,y) || (B CONTAINS z)": each part in
	 * parentheses, the operation given by its enum constant name, values split on commas. If "||"
	 * appears anywhere, the join is OR and only "||" separates parts; otherwise "&&" is used.
	 * Exactly one space must sit on each side of the operator, because the bounds are computed as
	 * opIndex - 1 and opIndex + 3.
	 */
	public ExpressionContainer(String expr) throws ErrorMessageException {
		String op = "||";
		int opIndex = expr.indexOf(op);
		isOR = true;
		if(opIndex == -1)
		{
			opIndex = expr.indexOf("&&");
			isOR = false;
			op = "&&";
		}
		if (opIndex == -1)
			opIndex = expr.length() + 1; // so that substring(0, opIndex - 1)
											// takes the whole expression

		// each sub-expression is expected to be in braces
		String currentExpr = expr.substring(0, opIndex - 1);
		while (true) {
			// Group 1 is a token without whitespace, group 2 uppercase letters, group 3 everything
			// up to the closing parenthesis. Any mismatch aborts the whole parse with the full
			// text in the message.
			String patternString = "\\((\\S+) ([A-Z]+) (.+)\\)";
			Pattern pattern = Pattern.compile(patternString);
			Matcher matcher = pattern.matcher(currentExpr);
			if (!matcher.matches())
				throw new ErrorMessageException("Invalid expression: "
						+ expr);
			matcher.group();
			String attr = matcher.group(1);
			String operName = matcher.group(2);
			String values = matcher.group(3);
			attrNames.add(attr);

			// valueOf needs the constant name, such as NOTEQUALS, not the display text; an unknown
			// name throws IllegalArgumentException.
			Operation parsedOp = Operation.valueOf(operName);
			if (parsedOp == null)
				throw new ErrorMessageException(
						"Invalid operation in expression: " + expr);
			operation.add(parsedOp);

			// split values to list
			String[] valuesArray = values.split(",");
			List<String> newValues = new ArrayList<String>();
			for (int i = 0; i < valuesArray.length; i++) {
				newValues.add(valuesArray[i]);
			}
			refValues.add(newValues);

			// A one-part expression got the sentinel length + 1 above, so the loop ends after a
			// single pass.
			if (opIndex == expr.length() + 1)
				break;
			// Trace for "(A EQUALS x) || (B CONTAINS y)", length 30: the first "||" is at 13, the
			// next search finds none so nextOpIndex becomes 31, and substring(16, 30) yields "(B
			// CONTAINS y)". opIndex then equals the sentinel and the next pass stops.
			int nextOpIndex = expr.indexOf(op, opIndex + 1);
			if (nextOpIndex == -1) // last expression in list
				nextOpIndex = expr.length() + 1;
			currentExpr = expr.substring(opIndex + 3, nextOpIndex - 1);
			opIndex = nextOpIndex;
		}
	}

	/**
	 * Passing -1 and null gives one unwrapped line with every value quoted.
	 */
	public String toString() {
		return this.getPresentableExpression(-1, null);
	}

	/**
	 * Builds display text. Equality shows as == or !=, other operations as their display text, and
	 * values after the first are joined by OR, or by NOR for negative operations. Values are
	 * quoted unless the model knows the attribute with a type other than STRING or CATEGORY. A
	 * lineLimit of -1 turns off wrapping.
	 */
	public String getPresentableExpression(int lineLimit,
			CartesianProductModel model) {
		String op = isOR ? " OR " : " AND ";
		String result = "";
		String eol = System.getProperty("line.separator");
		int prevLength = 0;
		int index;
		String quote;

		Attributes attrs = null;
		if (model != null)
			attrs = model.getAttributesAndAuxVars();
		for (int i = 0; i < attrNames.size(); i++) {
			quote = "\"";
			int j;
			Attribute attr = null;
			if (attrs != null) {
				String attrName = attrNames.get(i);
				index = attrs.getNameIndex(attrName);
				if (index != -1) {
					attr = attrs.get(index);
					quote = (attr.getType() == AttributeType.STRING || attr
							.getType() == AttributeType.CATEGORY) ? "\""
							: "";
				}
			}
			String attrOpString = attrNames.get(i) + " "
					+ operation.get(i).getRepresentation() + " ";
			String curExpr = "";
			j = 0;
			String valuesOp = operation.get(i).getValuesOperationString();
			for (String val : refValues.get(i)) {
				if ((attr != null)
						&& (attr.getType() == AttributeType.BOOLEAN))
					val = val.toLowerCase();
				if (j == 0) {
					String curAttrExpr = attrOpString + quote
							+ val.toString() + quote;
					curExpr += curAttrExpr;
				} else {
					curExpr += valuesOp + quote
							+ val.toString() + quote;
				}
				j++;
			}
			// The first part stays bare while it is alone. When a second part arrives, the first
			// is wrapped in parentheses so all parts read alike, e.g. (A == "x") AND (B == "y").
			if (i == 0) {
				result = curExpr;
				prevLength = result.length();
			}
			else {
				if (i == 1)
					result = "(" + result + ")";
				String newLine = "";
				// prevLength approximates the current line length without the join word. With
				// lineLimit 20, a first part of 15 characters and a second of 10 give 25 > 20, so
				// the line separator goes before the join and prevLength restarts at 10.
				if ((lineLimit != -1) && (prevLength + curExpr.length() > lineLimit)) {
					newLine = eol;
					prevLength = curExpr.length();
				} else
					prevLength += curExpr.length();
				
				result += newLine + op + "(" + curExpr + ")";
			}
		}
		return result;
	}

	/**
	 * Builds a Java-like boolean expression string for this condition.
	 */
	public String toExprString(CartesianProductModel model) {
		// Non-string types give operator comparisons such as "n == 5", while STRING and CATEGORY
		// give method calls such as "!s.equals("v")". Attributes the model lacks, or every
		// attribute when model is null, are treated as STRING.
		String op = isOR ? " || " : " && ";
		String result = "";

		Attributes attrs = null;
		if (model != null)
			attrs = model.getAttributesAndAuxVars();
		for (int i = 0; i < attrNames.size(); i++) {
			String attrName = attrNames.get(i);
			AttributeType type = AttributeType.STRING;
			Attribute attr = null;
			if (attrs != null) {
				int index = attrs.getNameIndex(attrName);
				if (index != -1) {
					attr = attrs.get(index);
					type = attr.getType();
				}
			}
			String attrOpString;
			// Any attribute type other than these five raises AssertionError.
			switch (type) {
			case COUNTER:
			case INT:
			case BOOLEAN:
				attrOpString = attrName
						+ operation.get(i).toExprString(type);
				break;
			case CATEGORY:
			case STRING:
				attrOpString = operation.get(i).getNegationString()
						+ attrName
						+ "."
						+ operation.get(i).toExprString(AttributeType.STRING)
						+ "(\"";
				break;
			default:
				throw new AssertionError();
			}
			String curExpr = "";
			int j = 0;
			String valuesOp = operation.get(i).getValuesOpExprString();
			// Each value repeats the full attribute prefix. Values are joined by || for positive
			// operations and && for negative ones, so NOTEQUALS on s with x,y gives
			// "(!s.equals("x") && !s.equals("y"))". String values pass through escapeStringValue
			// before going inside the quotes.
			for (String val : refValues.get(i)) {
				if (j > 0)
					curExpr += valuesOp;
				if (type == AttributeType.BOOLEAN)
					val = val.toLowerCase();
				if ((type == AttributeType.STRING) || (type == AttributeType.CATEGORY))
					val = Attribute.escapeStringValue(val);
				curExpr += attrOpString + val;
				if ((type == AttributeType.STRING) || (type == AttributeType.CATEGORY))
					curExpr += "\")";
				j++;
			}
			// Parentheses are added only for two or more values, keeping a part's inner join
			// separate from the outer one.
			if (j > 1)
				curExpr = "(" + curExpr + ")";
			if (i == 0)
				result = curExpr;
			else {
				result += op + curExpr;
			}
		}
		return result;
	}

	/**
	 * Stores the given list itself, not a copy, and appends to all three lists so their indexes
	 * stay aligned.
	 */
	public void addExpression(String attrName, Operation op, List<String> value) {
		attrNames.add(attrName);
		operation.add(op);
		refValues.add(value);
	}

	public void clearExpression() {
		attrNames.clear();
		operation.clear();
		refValues.clear();
	}

	public int getNumExpressions() {
		return attrNames.size();
	}
	
	public String getAttrAt(int index) {
		return attrNames.get(index);
	}

	public Operation getOperationAt(int index) {
		return operation.get(index);
	}

	public List<String> getValuesAt(int index) {
		return refValues.get(index);
	}

	/**
	 * Replaces one part's value list and returns the list it held before.
	 */
	List<String> setValuesAt(int index, List<String> vals)
	{
		return refValues.set(index, vals);
	}

	/**
	 * Returns the live list, so edits through it change this container.
	 */
	public List<String> getAttrNames() {
		return this.attrNames;
	}

	/**
	 * Replaces only the name list. The caller must supply one name per existing operation and
	 * value list, or the index-based methods fall out of step.
	 */
	public void setAttrNames(List<String> newAttrNames) {
		this.attrNames = newAttrNames;
	}

	public List<Operation> getOperations() {
		return this.operation;
	}

	public List<List<String>> getValues() {
		return this.refValues;
	}

	public boolean isOrExpr() {
		return isOR;
	}
	
	public void setOr(boolean or) {
		isOR = or;
	}

	/**
	 * Writes is_or on the parent, then one condition element per part holding the attribute name,
	 * the operation's display text and one child per value. When renameData is given, names and
	 * values are written under their new names, and each value is looked up by its original
	 * attribute name.
	 */
	public void toXML(Element fatherElem, Document modelDoc,
			RenameData renameData) {
		fatherElem.setAttribute(IS_OR, Boolean.toString(isOR));
		int i = 0;

		for (String attr : attrNames) {
			Element elem = modelDoc.createElement(EXPR_ELEM);
			String attrName = attr;
			if (renameData != null)
				attrName = renameData.getNewAttrName(attr);

			elem.setAttribute("attribute", attrName);

			elem.setAttribute(OPERATION, operation.get(i).toString());

			for (String val : refValues.get(i)) {
				Element valElem = modelDoc.createElement(EXPR_VAL_ELEM);
				String value = val;
				if (renameData != null)
					value = renameData.getNewValName(attr, val);

				valElem.setAttribute(VALUE, value);
				elem.appendChild(valElem);

			}

			fatherElem.appendChild(elem);

			i++;
		}

	}

	/**
	 * Serializes into a fresh document whose root element has the given name, printing through a
	 * BufferedWriter over a StringWriter. An IOException is turned into AssertionError.
	 */
	public String toXMLString(String exprElemName) {
		StringWriter sw = new StringWriter();
		BufferedWriter bw = new BufferedWriter(sw);
		try {
			Document expressionDoc;

			expressionDoc = XmlUtils.getNewDocument();

			Element expressionElem = expressionDoc.createElement(exprElemName);
			toXML(expressionElem, expressionDoc, null);
			expressionDoc.appendChild(expressionElem);
			XmlUtils.printWithFormat(expressionDoc, bw, false);

		} catch (IOException ex) {
			throw new AssertionError();
		}

		return sw.toString();
	}

	/**
	 * Wraps the XML form under the mapping-expr root, the form fromExpressionItem reads back.
	 */
	public ATCMappingWrapper.ExpressionItem toExpressionItem() {
		ATCMappingWrapper.ExpressionItem expItem = new ATCMappingWrapper.ExpressionItem(
				toXMLString(MAPPING_EXPRESSION_ELEM));

		return expItem;
	}

	/**
	 * Parses the string and reads its root element. Parts are appended to the current ones, so
	 * call this on an empty container.
	 */
	public void fromXMLString(String expressionXMLStr) throws IOException,
			InvalidFileException {
		// Parse the document
		Document doc;
		doc = XmlUtils.parseDocument(expressionXMLStr);
		
		// Get the root element
		Element expElement = doc.getDocumentElement();
		fromXML(expElement);
	}

	public void fromExpressionItem(ATCMappingWrapper.MappingItem expItem) throws IOException,
			InvalidFileException {
		// Items not flagged as expression mappings leave this container unchanged.
		if (!expItem.isExpressionMappingItem)
			return;
		fromXMLString(expItem.mappingExpressionString);
	}

	/**
	 * is_or is required, and every element child must be a condition element, else
	 * InvalidFileException. Text and comment nodes are skipped, and parts are appended without
	 * clearing first.
	 */
	public void fromXML(Element elem) throws InvalidFileException {
		isOR = XmlUtils.readBooleanXmlAttr(elem, IS_OR,
				XmlUtils.MissingAttrBehavior.THROW);

		for (Node node = elem.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			Element nodeElem = (Element) node;

			if (!exprFromXML(nodeElem))
				throw new InvalidFileException("", "Invalid type at "
						+ elem.getNodeName());
		}
	}

	/**
	 * Returns false for elements with another name so that fromXML can report them. The operation
	 * is first matched by display text, as toXML writes it, then by enum constant name. A part
	 * with no value children is rejected.
	 */
	public boolean exprFromXML(Element elem) throws InvalidFileException {
		if (elem.getNodeName().equalsIgnoreCase(EXPR_ELEM)) {
			String attr = elem.getAttribute("attribute");
			if (attr == null || attr.length() == 0) {
				throw new InvalidFileException("", "Missing attribute name at "
						+ elem.getNodeName());
			}
			attrNames.add(attr);

			Operation op = Operation.getOperation(elem
					.getAttribute(OPERATION));
			if (op == null) {
				try {
					op = Operation.valueOf(elem.getAttribute(OPERATION));
				} catch (IllegalArgumentException e) {
					op = null;
				}
				if (op == null) {
					throw new InvalidFileException("", "Missing operation at "
							+ elem.getNodeName());
				}
			}
			operation.add(op);

			List<String> values = readCondValuesFromXML(elem);
			if (values.size() == 0)
				throw new InvalidFileException("", "Missing values at "
						+ elem.getNodeName());

			refValues.add(values);
			return true;
		}
		return false;
	}

	/**
	 * Collects the value attribute of each value child in document order; any other element child
	 * is an error.
	 */
	private List<String> readCondValuesFromXML(Element condElem)
			throws InvalidFileException {
		// read values
		List<String> values = new ArrayList<String>();

		for (Node valNode = condElem.getFirstChild(); valNode != null; valNode = valNode
				.getNextSibling()) {
			if (valNode.getNodeType() != Node.ELEMENT_NODE)
				continue;

			Element valElem = (Element) valNode;

			if ((!valElem.getNodeName().equalsIgnoreCase(EXPR_VAL_ELEM))) {
				throw new InvalidFileException("",
						"Unexpected type in xml file: "
								+ valElem.getNodeName());

			}
			String val = valElem.getAttribute(VALUE);
			if (val == null)
				throw new InvalidFileException("", "Missing value at "
						+ valElem.getNodeName());

			values.add(val);
		}

		return values;
	}

	/**
	 * Emits the form the parsing constructor reads: enum constant names and comma-joined values,
	 * e.g. "(A EQUALS x,y) && (B CONTAINS z)".
	 */
	String toText() {
		String op = isOR ? " || " : " && ";
		String result = "";
		for (int i = 0; i < attrNames.size(); i++) {
			String attrOpString = attrNames.get(i) + " "
					+ operation.get(i).name() + " ";
			String curExpr = "";
			int j = 0;
			for (String val : refValues.get(i)) {
				if (j == 0) {
					String curAttrExpr = attrOpString + val.toString();
					curExpr += curAttrExpr;
				} else {
					curExpr += "," + val.toString();
				}
				j++;
			}
			if (i == 0)
				result = "(" + curExpr + ")";
			else {
				result += op + "(" + curExpr + ")";
			}
		}
		return result;
	}

	/**
	 * Each constant carries display text, which toString returns and toXML writes. Four constants
	 * negate the other four. Negative ones join a part's values with NOR or && so the part means
	 * "matches none", while positive ones use OR or || for "matches any".
	 */
	public enum Operation {
		EQUALS("Equals"), STARTSWITH("Starts With"), ENDSWITH("Ends With"), CONTAINS(
				"Contains"), NOTEQUALS("Doesn't Equal"), NOTSTARTSWITH(
				"Doesn't Start With"), NOTENDSWITH("Doesn't End With"), NOTCONTAINS(
				"Doesn't Contain");

		private final String representation;

		Operation(String text) {
			this.representation = text;
		}

		public String toString() {
			return this.representation;
		}

		/**
		 * Looks up a constant by display text and returns null when none matches; exprFromXML then
		 * falls back to the constant name.
		 */
		private static Operation getOperation(String name) {
			for (Operation op : Operation.values()) {
				if (name.equals(op.representation))
					return op;
			}

			return null;
		}

		/**
		 * Display form for getPresentableExpression: symbols for the two equality operations,
		 * display text for the rest.
		 */
		private String getRepresentation() {
			String res;
			switch (this) {
			case EQUALS:
				res = "==";
				break;
			case NOTEQUALS:
				res = "!=";
				break;
			default:
				res = this.representation;
			}
			return res;
		}

		/**
		 * For STRING and CATEGORY every operation maps to a string method name, with negation
		 * added separately by getNegationString. For other types, EQUALS and NOTEQUALS map to
		 * spaced == and != operators.
		 */
		private String toExprString(AttributeType type) {
			String res;
			switch (this) {
			case CONTAINS:
			case NOTCONTAINS:
				res = "contains";
				break;
			case ENDSWITH:
			case NOTENDSWITH:
				res = "endsWith";
				break;
			case EQUALS:
				res = ((type != AttributeType.STRING) && (type != AttributeType.CATEGORY)) ? " == "
						: "equals";
				break;
			case NOTEQUALS:
				res = ((type != AttributeType.STRING) && (type != AttributeType.CATEGORY)) ? " != "
						: "equals";
				break;
			case NOTSTARTSWITH:
			case STARTSWITH:
				res = "startsWith";
				break;
			default:
				throw new AssertionError();
			}
			return res;
		}

		/**
		 * Marks the four NOT constants as negative; the negation prefix and both value-join
		 * strings are derived from this.
		 */
		private boolean isNegative() {
			boolean res;
			switch (this) {
			case CONTAINS:
			case ENDSWITH:
			case EQUALS:
			case STARTSWITH:
				res = false;
				break;
			case NOTCONTAINS:
			case NOTEQUALS:
			case NOTENDSWITH:
			case NOTSTARTSWITH:
				res = true;
				break;
			default:
				throw new AssertionError();

			}
			return res;
		}

		private String getNegationString() {
			return isNegative() ? "!" : "";
		}

		private String getValuesOperationString() {
			return isNegative() ? " NOR " : " OR ";
		}

		private String getValuesOpExprString() {
			return isNegative() ? " && " : " || ";
		}
	}

	/**
	 * Produces one LIKE or NOT LIKE fragment per part, in part order, from the first value of each
	 * part. The attribute name and the AND/OR join are not included. Single quotes are doubled, so
	 * CONTAINS with O'Neil gives "LIKE '%O''Neil%'".
	 */
	public List<String> toSQLClauses() {
		List<String> clauses = new ArrayList<String>();
		for (int i = 0; i < getNumExpressions(); i++) {
			String valueText = getValuesAt(i).get(0);
			// escape single quotes inside the SQL string literal
			if (valueText != null)
				valueText = valueText.replace("'", "''");
			switch (getOperationAt(i)) {
			case CONTAINS:
				clauses.add("LIKE '%" + valueText + "%'");
				break;
			case ENDSWITH:
				clauses.add("LIKE '%" + valueText + "'");
				break;
			case EQUALS:
				clauses.add("LIKE '" + valueText + "'");
				break;
			case NOTCONTAINS:
				clauses.add("NOT LIKE '%" + valueText + "%'");
				break;
			case NOTENDSWITH:
				clauses.add("NOT LIKE '%" + valueText + "'");
				break;
			case NOTEQUALS:
				clauses.add("NOT LIKE '" + valueText + "'");
				break;
			case NOTSTARTSWITH:
				clauses.add("NOT LIKE '" + valueText + "%'");
				break;
			case STARTSWITH:
				clauses.add("LIKE '" + valueText + "%'");
				break;
			default:
				throw new AssertionError();
			}
		}
		return clauses;
	}

	/**
	 * Applies De Morgan's law: the outer join flips and each operation becomes its complement,
	 * which also flips the value join between OR and NOR. For example "(A == x) AND (B Contains
	 * y)" becomes "(A != x) OR (B Doesn't Contain y)". A single part keeps its join flag because
	 * it has nothing to join.
	 */
	public void negateExpression() {
		if (getNumExpressions() > 1)
			isOR = !isOR;
		List<Operation> newOps = new ArrayList<Operation>();
		for (int i = 0; i < operation.size(); i++) {
			switch (getOperationAt(i)) {
			case CONTAINS:
				newOps.add(Operation.NOTCONTAINS);
				break;
			case ENDSWITH:
				newOps.add(Operation.NOTENDSWITH);
				break;
			case EQUALS:
				newOps.add(Operation.NOTEQUALS);
				break;
			case NOTCONTAINS:
				newOps.add(Operation.CONTAINS);
				break;
			case NOTENDSWITH:
				newOps.add(Operation.ENDSWITH);
				break;
			case NOTEQUALS:
				newOps.add(Operation.EQUALS);
				break;
			case NOTSTARTSWITH:
				newOps.add(Operation.STARTSWITH);
				break;
			case STARTSWITH:
				newOps.add(Operation.NOTSTARTSWITH);
				break;
			default:
				throw new AssertionError();
			}
		}
		// The new list replaces the old one, so a list returned earlier by getOperations keeps the
		// old operations.
		operation = newOps;
	}

	/**
	 * Returns a new container with names and values passed through renameData, which this method
	 * needs to be non-null. EQUALS and NOTEQUALS parts keep their operation. Every other part
	 * becomes an EQUALS part listing the renamed model values of that attribute that satisfy it,
	 * and it can end up with an empty value list when none match.
	 */
	public ExpressionContainer sanitizeSyntactically(Model model,
			RenameData renameData) {
		ExpressionContainer newExprCon = new ExpressionContainer();
		newExprCon.setOr(isOR);
		int numOfExprs = getNumExpressions();
		for (int i = 0; i < numOfExprs; i++) {
			String curAttr = getAttrAt(i);
			Operation op = getOperationAt(i);
			List<String> curValues = getValuesAt(i);
			String newAttr = renameData.getNewAttrName(curAttr);
			List<String> newValues = new ArrayList<String>();
			if ((op == Operation.EQUALS) || (op == Operation.NOTEQUALS)) {
				for (String curV : curValues) {
					String newV = renameData.getNewValName(curAttr, curV);
					newValues.add(newV);
				}
				newExprCon.addExpression(newAttr, op, newValues);
			}
			else
			{
				int attrIndex = model.getAttributes().getNameIndex(curAttr);
				// For positive operations, each given value scans all model values. A model value
				// matched by two given values is therefore added twice; STARTSWITH with a and ab
				// adds abc twice.
				for (String curV : curValues) {
					for (Value modelVal : model.getAttributes().get(attrIndex).getValues()) {
						Boolean opBool= false;
						switch(op)
						{
						case STARTSWITH:
							opBool = modelVal.value.startsWith(curV);
						break;
						case ENDSWITH:
								opBool = modelVal.value.endsWith(curV);
						break;
						case CONTAINS:
							opBool = modelVal.value.contains(curV);
						break;
						case NOTSTARTSWITH:
						case NOTENDSWITH:
						case NOTCONTAINS:
							// Negative operations test the model value against all given values at
							// once, so NOTCONTAINS with x,y keeps b but drops ax and cy.
							opBool = matchesNone(op, modelVal.value, curValues);
						break;
						default:
							throw new AssertionError();
						}
						
						if(opBool)
						{
							String newV = renameData.getNewValName(curAttr, modelVal.value);
							newValues.add(newV);
						}
					}
					// Negated operations check all given values at once.
					if (op.isNegative())
						break;
				}

				newExprCon.addExpression(newAttr, Operation.EQUALS, newValues);
			}
			
		}
		return newExprCon;
	}

	/**
	 * True only if modelVal hits none of the values under the positive form of op; an empty list
	 * gives true.
	 */
	private static boolean matchesNone(Operation op, String modelVal, List<String> values) {
		for (String v : values) {
			boolean hit;
			switch (op) {
			case NOTSTARTSWITH:
				hit = modelVal.startsWith(v);
				break;
			case NOTENDSWITH:
				hit = modelVal.endsWith(v);
				break;
			case NOTCONTAINS:
				hit = modelVal.contains(v);
				break;
			default:
				throw new AssertionError();
			}
			if (hit)
				return false;
		}
		return true;
	}
}

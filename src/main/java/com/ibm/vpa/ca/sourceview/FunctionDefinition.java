package com.ibm.vpa.ca.sourceview;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * @brief Describes a C/C++ function definition: its name, class, parameter
 * types and template types.
 */
public class FunctionDefinition {

	private Location location;
	// of strings
	private final LinkedList<String> params = new LinkedList<String>();
	// true if const
	private boolean cons = false;
	// The class name (Could be null)
	private String className = null;
	// The function name 
	private String functionName;
	// C function
	private boolean isCFunction = false;

	// To support templates we will keep a list of types which are
	// explicitly used (Used in creating Function Name)
	private final LinkedList<String> templates = new LinkedList<String>();
	private String returnValue = null;
	private String prefix;
	private String suffix;

	/**
	 * Constructor
	 */
	public FunctionDefinition() {

	}

	/**
	 * Constructor
	 */
	public FunctionDefinition(final Location locationInUnitUnderTest,
			final boolean consVal, final String funcName, final String classNm) {

		functionName = funcName;
		className = classNm;
		location = locationInUnitUnderTest;
		cons = consVal;
	}

	/**
	 * Constructor
	 */
	public FunctionDefinition(final Location locationInUnitUnderTest,
			final String funcName) {

		this(locationInUnitUnderTest, false, funcName, null);
	}

	/**
	 * Constructor
	 */
	public FunctionDefinition(final Location locationInUnitUnderTest,
			final String funcName, final String classNm) {

		this(locationInUnitUnderTest, false, funcName, classNm);
	}

	/**
	 * Constructor
	 */
	public FunctionDefinition(final Location locationInUnitUnderTest,
			final boolean consVal, final String funcName) {

		this(locationInUnitUnderTest, consVal, funcName, null);
	}

	public void addParam(final String param) {
		params.add(param);
	}

	public void addParams(final String[] paramList) {
		for (final String param : paramList) {
			params.add(param);
		}
	}

	/**
	 * Description: Add the parameter types used in creating template types used
	 * in function args
	 */
	public void addTemplateType(final String tempType) {
		templates.add(tempType);
	}

	/**
	 * Clears the template types as well as the parameters.
	 */
	public void clearParamList() {
		params.clear();
		templates.clear();
	}

	/**
	 * Returns the live list; changes made through it alter this definition and its equality.
	 */
	public LinkedList<String> getDefinitionParameters() {
		return params;
	}

	public LinkedList<String> getTemplateTypes() {
		return templates;
	}

	public boolean isConst() {
		return cons;
	}

	public void setConst(final boolean isConst) {
		cons = isConst;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(final String className) {
		this.className = className;
	}

	public Location getLocation() {
		return location;
	}

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(final String functionName) {
		this.functionName = functionName;
	}

	public void setLocation(final Location locationInUnitUnderTest) {
		location = locationInUnitUnderTest;
	}

	public boolean isCFunction() {
		return isCFunction;
	}

	public void setCFunction(final boolean isCFunction) {
		this.isCFunction = isCFunction;
	}

	public final void setReturnValue(final String returnValue) {
		this.returnValue = returnValue;
	}

	public final void setPrefix(final String prefix) {
		this.prefix = prefix;
	}

	public final String getSuffix() {
		return suffix;
	}

	public final void setSuffix(final String suffix) {
		this.suffix = suffix;
	}

	/**
	 * Builds the signature text; e.g. return "int", class "A", name "f", params ["int"], const
	 * gives "int A::f(int) const". Prefix and suffix are appended with no added space.
	 */
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		if (prefix != null) {
			sb.append(prefix);
		}
		if (returnValue != null) {
			sb.append(returnValue);
			sb.append(' ');
		}
		if (className != null && className.length() != 0) {
			sb.append(className);
			sb.append("::");
		}
		sb.append(functionName);
		sb.append(getTemplateTypesString());
		// C functions are printed without a parameter list or parentheses.
		if (!isCFunction) {
			sb.append('(');
			sb.append(getParametersString());
			sb.append(')');
		}
		if (isConst()) {
			sb.append(" const");
		}
		if (suffix != null) {
			sb.append(suffix);
		}
		return sb.toString();
	}

	/**
	 * Creates the parameters part of the string
	 */
	private final String getParametersString() {

		if (this.params == null || this.params.size() == 0) {
			return "";
		}
		// A sole "void" parameter prints as empty parentheses, e.g. "f()" rather than "f(void)".
		if (params.size() == 1 && params.get(0).equals("void")) {
			return "";
		}
		final StringBuffer paramsString = new StringBuffer();
		// Stops before the last element so no trailing separator is written; ["int", "char*"]
		// gives "int, char*".
		for (int i = 0; i < params.size() - 1; i++) {
			paramsString.append(params.get(i));
			paramsString.append(", ");
		}
		paramsString.append(params.getLast());
		return paramsString.toString();
	}

	/**
	 * Creates the template types part of the string
	 */
	private final String getTemplateTypesString() {
		if (this.templates == null || this.templates.size() == 0) {
			return "";
		}
		final StringBuffer templateString = new StringBuffer();
		// Templates ["T", "int"] give "<T, int>"; an empty list adds nothing.
		templateString.append('<');
		for (int i = 0; i < templates.size() - 1; i++) {
			templateString.append(templates.get(i));
			templateString.append(", ");
		}
		templateString.append(templates.getLast());
		templateString.append('>');

		return templateString.toString();
	}

	/**
	 * @brief Two definitions are equal when their function names and constness
	 * match; unless either is a C function, their class names and parameter
	 * lists must match as well.
	 */
	public boolean equals(final Object obj) {
		FunctionDefinition fd = null;

		if (obj instanceof FunctionDefinition) {
			fd = (FunctionDefinition) obj;
		} else {
			return false;
		}
		// If either side is a C function, only the name and constness count; class and parameters
		// are ignored.
		if (this.isCFunction || fd.isCFunction()) {
			if (functionName.compareTo(fd.getFunctionName()) == 0
					&& this.cons == fd.isConst()) {
				return true;
			}
			return false;

		}
		// Check Classnames
		// If both of them have a class and their class name is the same
		// can we include them. Do not compare the paramaters or the functions
		// if the classnames are different
		if ((this.className != null && fd.getClassName() == null)
				|| (this.className == null && fd.getClassName() != null)) {
			return false;
		}

		// Names are compared with compareTo, so the match is exact and case-sensitive.
		if (!(functionName.compareTo(fd.getFunctionName()) == 0
				&& (className == null && fd.getClassName() == null || className
						.compareTo(fd.getClassName()) == 0)
				&& this.cons == fd.isConst() && this.paramListEqual(fd))) {
			return false;
		}

		return true;
	}

	/**
	 * Hashes only the function name and constness, the fields that every
	 * equal pair shares.
	 */
	public int hashCode() {
		final int nameHash = functionName == null ? 0 : functionName.hashCode();
		return nameHash * 31 + (cons ? 1 : 0);
	}

	/**
	 * Description: Check if the param lists are common
	 * 
	 * @param fd
	 * @return true if equal
	 */
	boolean paramListEqual(final FunctionDefinition fd) {
		// Check first if one of the members is a void
		int thisIndex = (params.size() > 0 && (((String) params.getFirst())
				.compareTo("void") == 0)) ? 1 : 0;
		// A leading "void" on either side is skipped, so ["void"] equals an empty list.
		final int fdIndex = ((fd.getDefinitionParameters().size() > 0) && (((String) fd
				.getDefinitionParameters().getFirst()).compareTo("void") == 0)) ? 1
				: 0;

		// Sizes are checked first, so the loop below ends on both lists together and a full pass
		// means equal.
		if ((this.params.size() - thisIndex) != fd.getDefinitionParameters()
				.size()
				- fdIndex) {
			return false;
		}
		// Compare the lists one by one

		final Iterator<String> thisIter = params.listIterator(thisIndex);
		final Iterator<String> fdIter = fd.getDefinitionParameters()
				.listIterator(fdIndex);
		String thisStr = null;
		String fdStr = null;

		while (thisIter.hasNext() && fdIter.hasNext()) {
			thisStr = thisIter.next();
			fdStr = fdIter.next();
			if (thisStr.compareTo(fdStr) != 0) {
				return false;
			}
		}

		return true;
	}
}

package com.ibm.focus.model;

/**
 * An interface for a model element with a name and a statusv (e.g model attribute)
 *
 *
 */
public interface INamedElementWithStatus extends IElementWithStatus {

	/**
	 * gets the name of the element
	 *
	 * @return the name of the element, may be null for auto generated elements
	 */
	String getName();
}

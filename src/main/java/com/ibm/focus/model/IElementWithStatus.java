package com.ibm.focus.model;

import java.util.List;
import java.util.Map;

/**
 * an interface for model elements with status (task, model attributes etc.)
 *
 *
 */
public interface IElementWithStatus {

	/**
	 * gets this element status
	 *
	 * @return the status of the element maybe null if no problem exists
	 */
	Status getStatus();

	/**
	 * gets the problems that caused this element status
	 *
	 * @return an association of status to a list of strings describing each problem, returns null if no problem exists
	 */
	Map<Status, List<String>> getProblems();
}

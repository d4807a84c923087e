package com.ibm.focus.model;

import java.util.List;
import java.util.Map;

/**
 * An interface that defines model elements containers with status (models, trace file etc.)
 *
 *
 */
public interface IElementWithStatusContainer {

	/**
	 * Retrieved a list of elements that have statuses
	 *
	 * @return the list of elemens maybe empty if there is no problematic elements
	 */
	List<IElementWithStatus> getElementsWithStatus();

	/**
	 * Retrieves the problems that made this container its status
	 *
	 * @return list of problems, returns null if no problem exists
	 */
	Map<Status, List<String>> getContainerProblems();

}

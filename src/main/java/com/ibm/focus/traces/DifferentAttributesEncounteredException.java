package com.ibm.focus.traces;

/**
 * Different attributes found across different files
 *
 */
public class DifferentAttributesEncounteredException extends Exception {

	/**
	 * A checked exception whose only state is its message.
	 */
	public DifferentAttributesEncounteredException(String msg) {
		super(msg);
	}

}

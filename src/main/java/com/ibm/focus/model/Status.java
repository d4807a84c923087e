package com.ibm.focus.model;

/**
 * A generic class repressenting the loading status of the loaded object.
 *
 */
public enum Status {
	/**
	 * Model is empty and not yet loaded
	 */
	UNINITIALIZED,
	/**
	 * Model was loaded successfully
	 */
	VALID,
	/**
	 * Model failed to load, it is in invalid state.
	 */	
	ERROR,
	/**
	 * Model is loaded, but not parsed.
	 */
	UNPARSED,
	/**
	 * Model is parsed successfully with warning(s).
	 */
	WARNING;
	
	/**
	 * Merges one element's status into the running status. ERROR or UNPARSED always replace it,
	 * and WARNING replaces only VALID. For example, (ERROR, WARNING) stays ERROR.
	 */
	public static Status updateStatus(Status prevStatus,
			Status elementStatus) {
		Status overallStatus = prevStatus;
		if (elementStatus == ERROR || elementStatus == UNPARSED) {
			overallStatus = elementStatus;
		} else if (elementStatus == WARNING && overallStatus == VALID) {
			overallStatus = elementStatus;
		}
		return overallStatus;
	}
}

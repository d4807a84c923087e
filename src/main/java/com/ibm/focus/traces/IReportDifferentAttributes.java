package com.ibm.focus.traces;

import java.io.File;
import java.util.ArrayList;

/**
 * Callback for header attributes that do not match the model. An implementation may throw to stop
 * reading.
 */
public interface IReportDifferentAttributes {
	/**
	 * Reports a set of attributes to the user that he has to change in his model.
	 * @param attrs - An array of attributes to report 
	 * @param lastFileEncountered 
	 * @throws DifferentAttributesEncounteredException 
	 */
	public void reportDifferentAttributes(ArrayList<String> attrs, File lastFileEncountered) throws
												DifferentAttributesEncounteredException;
}

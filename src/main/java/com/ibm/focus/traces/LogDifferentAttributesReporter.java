/*
 * Handles a different-attributes report by logging a single warning that names the file and lists
 * the attributes missing from the model; it never throws the declared exception.
 */
package com.ibm.focus.traces;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Log the different attributes with a warning */
public class LogDifferentAttributesReporter implements
		IReportDifferentAttributes
{
	private Logger logger = Logger.getLogger("com.ibm.focus.traces");

	@Override
	public void reportDifferentAttributes(
			ArrayList<String> differentAttributes, File file)
			throws DifferentAttributesEncounteredException
	{

		// Each attribute is followed by a space, so "a" and "b" give "a b ".
		String wrongAttrString = "";

		for (String attr : differentAttributes)
			wrongAttrString += attr + " ";
		logger.log(Level.WARNING,
				"The following attributes appear in the input file \""
						+ file.getName()
						+ "\" but are not part of the model:\n"
						+ wrongAttrString);
	}

}

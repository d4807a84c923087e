/*
 * Template container contract for Cucumber output, adding a scenario outline text and the per-test
 * variables and values filled into that outline.
 */
package com.ibm.focus.model.cp.decoration;

import com.ibm.focus.model.cp.CartesianProductAttributes;

public interface ICucumberTriggerTemplateContainer extends ITriggerTemplateContainer {

	public String getDescriptionOutline();

	/**
	 * use with cucumber template container only!
	 */
	public CucumberTemplate.CucumberOutlineVariablesAndValues getTestVariablesAndValues(
			final CartesianProductAttributes test,
			final Integer testNumber,
			final String goodBadPath,	
			final String[] taskAsArray);

}

/*
 * A free-template trigger that adds a description template string and passes null conditions to
 * its parent.
 */
package com.ibm.focus.importer;

public class FreeStyleDescriptionTriggerData extends FreeTemplateTriggerData {

	private String template;
	

	public FreeStyleDescriptionTriggerData(String expression,
			boolean suppressNewLine, TriggerAppliance appliance, String template) {
		super(expression, suppressNewLine, appliance, null);
		this.template = template;
	}
	
	public String getTemplate() {
		return template;
	}
}

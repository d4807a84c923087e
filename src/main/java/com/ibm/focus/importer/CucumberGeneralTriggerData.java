/*
 * A trigger that adds a template string and a target kind, one of the five CucumberTriggerType
 * values, to the base trigger's expression, new-line flag, appliance and conditions.
 */
package com.ibm.focus.importer;

import com.ibm.focus.model.cp.ExpressionContainer;

public class CucumberGeneralTriggerData extends TriggerData{
	public enum CucumberTriggerType{FEATURE,BACKGROUND,SCENARIO,TAGGING,COMMENTS};

	private CucumberTriggerType type;
	private String template;
	
	
	
	public CucumberGeneralTriggerData(String expression, boolean suppressNewLine, TriggerAppliance appliance,
			ExpressionContainer conditions,String template,CucumberTriggerType type) {
		super(expression, suppressNewLine, appliance, conditions);
		this.template=template;
		this.type=type;
	}

	public String getTemplate() {
		return template;
	}
	
	public CucumberTriggerType getTriggerType() {
		return type;
	}
}

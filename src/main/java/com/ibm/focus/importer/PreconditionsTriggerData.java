/*
 * A trigger carrying a preconditions template string. One constructor gives the parent null
 * conditions, and the other passes the given conditions through.
 */
package com.ibm.focus.importer;

import com.ibm.focus.model.cp.ExpressionContainer;

public class PreconditionsTriggerData extends TriggerData {

	private String template;
	

	

	public PreconditionsTriggerData(String expression,
			boolean suppressNewLine, TriggerAppliance appliance, String template) {
		super(expression, suppressNewLine, appliance, null);
		this.template = template;
	}
	
	
	public PreconditionsTriggerData(String expression,
			boolean suppressNewLine, TriggerAppliance appliance, ExpressionContainer conditions, String template) {
		super(expression, suppressNewLine, appliance, conditions);
		this.template = template;
	}

	public String getTemplate() {
		return template;
	}
}

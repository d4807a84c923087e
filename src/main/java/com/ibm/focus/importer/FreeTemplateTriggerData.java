package com.ibm.focus.importer;

import com.ibm.focus.model.cp.ExpressionContainer;

/**
 * Trigger data of a free-style decoration: a trigger with one free-text template. It cannot be
 * mixed with structured trigger data.
 */
public abstract class FreeTemplateTriggerData extends TriggerData {

	protected FreeTemplateTriggerData(String expression, boolean suppressNewLine, TriggerAppliance appliance,
			ExpressionContainer conditions) {
		super(expression, suppressNewLine, appliance, conditions);
	}

	public abstract String getTemplate();

	/**
	 * The data carries no name of its own, so the trigger is named by its expression.
	 */
	public String getName() {
		return getExpression();
	}
}

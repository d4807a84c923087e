/*
 * Abstract base for importer triggers: it stores an expression, a flag to suppress a new line, a
 * TriggerAppliance value and optional conditions, all fixed at construction and exposed only
 * through getters.
 */
package com.ibm.focus.importer;

import com.ibm.focus.model.cp.ExpressionContainer;

public abstract class TriggerData 
{
	public enum TriggerAppliance {ALWAYS, FIRST_TEST, RANDOM_TEST};

	private String expression;
	private boolean suppressNewLine;
	private TriggerAppliance appliance;
	/**
	 * May be null: both shown subclass constructors that take no conditions pass null here.
	 */
	private ExpressionContainer conditions;

	protected TriggerData(String expression, 
			boolean suppressNewLine, 
			TriggerAppliance appliance, 
			ExpressionContainer conditions) 
	{
		this.expression = expression;
		this.suppressNewLine = suppressNewLine;
		this.appliance = appliance;
		this.conditions = conditions;
	}

	public String getExpression() 
	{
		return expression;
	}

	public boolean getSupressNewLine() 
	{
		return suppressNewLine;
	}

	public TriggerAppliance getAppliance() 
	{
		return appliance;
	}

	public ExpressionContainer getConditions() 
	{
		return conditions;
	}
}

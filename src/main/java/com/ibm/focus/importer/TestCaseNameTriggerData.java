/*
 * Trigger data holding one template string alongside the inherited expression, new-line flag and
 * appliance, and always built with null conditions.
 */
package com.ibm.focus.importer;

public class TestCaseNameTriggerData extends TriggerData
{
	private String template;

	public TestCaseNameTriggerData(String expression, boolean suppressNewLine,
			TriggerData.TriggerAppliance appliance, String template)
	{
		super(expression, suppressNewLine, appliance, null);
		this.template = template;
	}

	public String getTemplate()
	{
		return template;
	}
}

/*
 * Trigger data that pairs the inherited expression, new-line flag and appliance with two template
 * lists, one for test steps and one for expected results, read back through getTestSteps and
 * getExpectedResult.
 */
package com.ibm.focus.importer;

import com.ibm.focus.model.cp.ExpressionContainer;

import java.util.List;

public class TestStepsTriggerData extends TriggerData 
{    
	private List<String> testStepsTemplate;
	private List<String> expectedResultTemplate;

	public TestStepsTriggerData(String expression,
			boolean suppressNewLine,
			TriggerData.TriggerAppliance appliance, 
			List<String> testStepsTemplate, 
			List<String> expectedResultTemplate) 
	{
		// Without a conditions argument the base class stores null, so getConditions returns null
		// for triggers built this way.
		super(expression, suppressNewLine, appliance, null);
		this.testStepsTemplate = testStepsTemplate;
		this.expectedResultTemplate = expectedResultTemplate;
	}

	public TestStepsTriggerData(String expression,
			boolean suppressNewLine,
			TriggerData.TriggerAppliance appliance, 
			ExpressionContainer conditions,
			List<String> testStepsTemplate, 
			List<String> expectedResultTemplate) 
	{
		super(expression, suppressNewLine, appliance, conditions);
		this.testStepsTemplate = testStepsTemplate;
		this.expectedResultTemplate = expectedResultTemplate;
	}

	public List<String> getTestSteps() 
	{
		return testStepsTemplate;
	}

	public List<String> getExpectedResult() 
	{
		return expectedResultTemplate;
	}
}

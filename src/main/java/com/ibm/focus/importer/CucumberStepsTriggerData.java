/*
 * A trigger for Cucumber steps that keeps parallel per-action lists: step keyword, category,
 * action name, action template, parameters and argument rows. The constructor turns keyword
 * strings into StepType values and pairs each action's data strings with its data-source strings
 * to build ActionParameter lists. The other lists are stored as passed. getActionTemplate builds
 * new CucumberTemplate objects from the stored strings on every call.
 */
package com.ibm.focus.importer;

import com.ibm.focus.model.cp.ExpressionContainer;
import com.ibm.focus.model.cp.decoration.CucumberStepsTemplateContainer;
import com.ibm.focus.model.cp.decoration.CucumberTemplate;

import java.util.ArrayList;
import java.util.List;

public class CucumberStepsTriggerData extends TriggerData{

	/**
	 * Initialized at declaration because the constructor appends to this list rather than
	 * assigning it.
	 */
	private List<CucumberStepsTemplateContainer.StepType> reservedWord = new ArrayList<CucumberStepsTemplateContainer.StepType>();
	private List<String> category;
	private List<String> actionName;	
	private List<String> actionTemplate;
	private List<List<CucumberStepsTemplateContainer.ActionParameter>> actionParam;
	private List<List<String>> actionArgRows;
	

	public CucumberStepsTriggerData(String expression, boolean suppressNewLine, TriggerAppliance appliance,
			ExpressionContainer conditions, List<String> reservedWord, 
			List<String> category, List<String> actionName, List<String> actionTemplate,
			List<List<String>> actionData, List<List<String>> actionDataSource,List<List<String>> actionArgRows) {
		super(expression, suppressNewLine, appliance, conditions);		
		// Converts each keyword string, in order, through StepType.fromString.
		for (int i = 0; i< reservedWord.size();i++){
			this.reservedWord.add(CucumberStepsTemplateContainer.StepType.fromString(reservedWord.get(i)));
		}
		this.category=category;
		this.actionName=actionName;
		this.actionTemplate=actionTemplate;
		actionParam = new ArrayList<List<CucumberStepsTemplateContainer.ActionParameter>>();
		// actionDataSource is read at the same indexes as actionData, so it needs an entry for
		// every action, and each inner source list must be at least as long as its data list. For
		// example, data [a, b] with sources [s1, s2] gives parameters (a, s1) and (b, s2).
		for (int i = 0; i< actionData.size();i++){
			List<String> currActionData = actionData.get(i);
			List<String> currActionDataSource = actionDataSource.get(i);
			List<CucumberStepsTemplateContainer.ActionParameter> currParam = new ArrayList<CucumberStepsTemplateContainer.ActionParameter>();
			for (int currAction = 0; currAction<currActionData.size(); currAction++) {
				CucumberStepsTemplateContainer.DataSourceType dataSource = CucumberStepsTemplateContainer.DataSourceType.fromString(currActionDataSource.get(currAction));
				CucumberStepsTemplateContainer.ActionParameter data = new CucumberStepsTemplateContainer.ActionParameter(currActionData.get(currAction), dataSource);
				currParam.add(data);
			}
			this.actionParam.add(currParam);	
		}
		this.actionArgRows=actionArgRows;
	}

	public List<CucumberStepsTemplateContainer.StepType> getReservedWord() {
		return reservedWord;
	}

	public List<String> getCategory() {
		return category;
	}
	
	public List<String> getActionName() {
		return actionName;
	}
	
	/**
	 * Returns a new list on each call, so changes to it do not touch the stored template strings.
	 */
	public List<CucumberTemplate> getActionTemplate() {
		List<CucumberTemplate> templateRes = new ArrayList<CucumberTemplate>();
		for (int i=0;i<actionTemplate.size();i++){
			CucumberTemplate template = new CucumberTemplate(actionTemplate.get(i));
			templateRes.add(template);
		}
		return templateRes;
	}

	public List<List<CucumberStepsTemplateContainer.ActionParameter>> getActionData() {
		return actionParam;
	}
	
	public  List<List<String>> getActionArgRows(){
		return actionArgRows;
	}

}

/*
 * Keeps an ordered list of Cucumber steps. Each step holds a keyword, a category, an action name,
 * action parameters and optional argument rows, all compiled into one CucumberTemplate per step.
 * Steps come from caller values, where "$i" placeholders are filled from parameters, from a
 * "cucumber-step" XML child, or from another step; toXML writes the same pieces back.
 * Attribute-name queries and renames act on both each compiled template and every ATTRIBUTE_VALUE
 * parameter. Descriptions print each step as its keyword, a space and its text, joined by the
 * platform line separator. validate checks the order of Given, When and Then.
 */
package com.ibm.focus.model.cp.decoration;

import com.ibm.focus.export.TestPlanExporter;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.utils.InvalidFileException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CucumberStepsTemplateContainer implements ICucumberTriggerTemplateContainer
{
    /**
     * Each constant carries the text stored in the XML "dataSource" attribute; toString returns
     * that text and fromString maps it back.
     */
    public enum DataSourceType 
    {ATTRIBUTE_VALUE("AttributeValue"), REGULAR_EXPRESSION("RegularExpression"), UI_CONTROL("UIControl"), 
     VARIABLE("Variable"), LITERAL("Literal"), ENCRYPTED_VALUE("EncryptedValue"), EXTERNAL_DATA("ExternalData");

        private final String text;

        private DataSourceType(String text) 
        {
            this.text = text;
        }

        @Override
        public String toString() 
        {
            return text;
        }
        
        /**
         * Matching is exact and case-sensitive against each constant's text; text that matches
         * none returns null, and a null argument throws NullPointerException from equals.
         */
        public static DataSourceType fromString(String dataSourceStr) 
        {
            
            if (dataSourceStr.equals(ATTRIBUTE_VALUE.toString()))
                return ATTRIBUTE_VALUE;
            else if (dataSourceStr.equals(REGULAR_EXPRESSION.toString()))
                return REGULAR_EXPRESSION;
            else if (dataSourceStr.equals(UI_CONTROL.toString()))
                return UI_CONTROL;
            else if (dataSourceStr.equals(VARIABLE.toString()))
                return VARIABLE;
            else if (dataSourceStr.equals(LITERAL.toString()))
                return LITERAL;
            else if (dataSourceStr.equals(ENCRYPTED_VALUE.toString()))
                return ENCRYPTED_VALUE;
            else if (dataSourceStr.equals(EXTERNAL_DATA.toString()))
                return EXTERNAL_DATA;
            
            return null;
        }
}
    
    /**
     * Each constant's text is the Gherkin keyword printed before a step's action text and stored
     * in the "stepType" attribute.
     */
    public enum StepType 
    {GIVEN("Given"), AND("And"), THEN("Then"), WHEN("When"), BUT("But");

        private final String text;

        private StepType(String text) 
        {
            this.text = text;
        }

        @Override
        public String toString() 
        {
            return text;
        }
        
        /**
         * Same rule as DataSourceType.fromString: exact match or null.
         */
        public static StepType fromString(String stepTypeStr) 
        {
            
            if (stepTypeStr.equals(GIVEN.toString()))
                return GIVEN;
            else if (stepTypeStr.equals(AND.toString()))
                return AND;
            else if (stepTypeStr.equals(THEN.toString()))
                return THEN;
            else if (stepTypeStr.equals(WHEN.toString()))
                return WHEN;
            else if (stepTypeStr.equals(BUT.toString()))
                return BUT;
            
            return null;
        }
}
    
    /**
     * The container reads data as an attribute name only when dataSource is ATTRIBUTE_VALUE;
     * renames then rewrite data in place.
     */
    public static class ActionParameter
    {
        private static final String ACTION_PARAM_ELEM = "actionParameter";
        private static final String PARAM_DATA_ATT = "data";
        private static final String PARAM_DATASOURCE_ATT = "dataSource";
        private String data;
        private DataSourceType dataSource;
        
        public ActionParameter(String data, DataSourceType dataSource)
        {
            this.data = data;
            this.dataSource = dataSource;
        }
        
        /**
         * Reads the "data" and "dataSource" attributes of an actionParameter element.
         */
        public ActionParameter(Element paramElement)
        {
           this.data = paramElement.getAttribute(PARAM_DATA_ATT);
            this.dataSource = DataSourceType.fromString(paramElement.getAttribute(PARAM_DATASOURCE_ATT));
        }
        public String getData()
        {
            return data;
        }
        public DataSourceType getDataSource()
        {
            return dataSource;
        }
        
        /**
         * The renamed name goes only into the XML; the data field itself is left unchanged.
         */
        public void toXML(Element stepElement, Document modelDoc, RenameData renameData)
        {
            Element paramElement = modelDoc.createElement(ACTION_PARAM_ELEM);
            String dataValue = data;
            if((renameData != null) && (dataSource == DataSourceType.ATTRIBUTE_VALUE))
            {
                dataValue = renameData.getNewAttrName(data);
            }
            paramElement.setAttribute(PARAM_DATA_ATT, dataValue);
            paramElement.setAttribute(PARAM_DATASOURCE_ATT, dataSource.toString());
            stepElement.appendChild(paramElement);
        }
    }
    
    /**
     * The dollar-placeholder text is not kept; it survives only inside actionTemplate after
     * substitution.
     */
    public static class Step
    {
        public static final String STEP_ELEM = "cucumber-step";
        private static final String STEP_TYPE_ATT = "stepType";
        private static final String ACTION_NAME_ATT = "actionName";
        private static final String CATEGORY_ATT = "category";
        private static final String ACTION_ARG_ROW_ELEM = "actionArgsRow";
        private static final String ARGS_ROW_ATT = "argsRowValue";
        private StepType stepType;
        private String category;
        private String actionName;
        /**
         * Compiled step text used for descriptions, outlines and attribute lookup.
         */
        private CucumberTemplate actionTemplate;
        private List<ActionParameter> actionData;
        /**
         * Null means the step has no argument rows; every constructor keeps null rather than
         * creating an empty list.
         */
        private List<String> actionArgsRows = null;
        
        public Step(StepType stepType, String category, String actionName, String actionText,
                List<ActionParameter> actionData, List<String> actionArgsRows)
        {
            this.stepType = stepType;
            this.category = category;
            this.actionName = actionName;
            // The list is copied, so later changes to the caller's list do not reach the step; the
            // ActionParameter objects themselves are shared.
            this.actionData = new ArrayList<ActionParameter>(actionData);
            if (actionArgsRows != null)
            {
                this.actionArgsRows = new ArrayList<>(actionArgsRows);
            }
            String actionTemplateText = new String(actionText);
            for(int i = 0; i < actionData.size(); i++)
            {
                DataSourceType dataType = actionData.get(i).dataSource;
                String data = actionData.get(i).data;
                if(dataType == DataSourceType.ATTRIBUTE_VALUE)
                {
                    // Attribute-valued parameters become a quoted att_name placeholder that the
                    // CucumberTemplate resolves; other sources are inserted as written.
                    data = "\"<att_name = " + data + ">" + "\"";
                }
                // String.replace changes every occurrence of the placeholder, so a "$0" used twice
                // is filled twice.
                actionTemplateText = actionTemplateText.replace("$" + i, data);
            }
            
            if (actionArgsRows != null)
            {
                for (String argsRow : actionArgsRows)
                {
                    // Each argument row goes on its own line after the action text, so the rows
                    // become part of the template text.
                    actionTemplateText += System.getProperty("line.separator") + argsRow;
                }
            }
            
            actionTemplate = new CucumberTemplate(actionTemplateText);
        }
        
        /**
         * Reads the step attributes, then scans the children by name, ignoring case. A
         * "focus-ctd-template" child sets the template, and the last one wins if there are
         * several. Parameters and argument rows are added in document order; without a template
         * child, actionTemplate stays null.
         */
        public Step(Element stepElem) throws InvalidFileException
        {
            this.stepType = StepType.fromString(stepElem.getAttribute(STEP_TYPE_ATT));
            this.category = stepElem.getAttribute(CATEGORY_ATT);
            this.actionName = stepElem.getAttribute(ACTION_NAME_ATT);
            actionData = new ArrayList<>();
            for(Node childNode = stepElem.getFirstChild(); childNode != null; childNode = childNode.getNextSibling())
            {
                if(childNode.getNodeName().equalsIgnoreCase("focus-ctd-template"))
                    actionTemplate = new CucumberTemplate((Element)childNode);
                if(childNode.getNodeName().equalsIgnoreCase(ActionParameter.ACTION_PARAM_ELEM))
                {
                    actionData.add(new ActionParameter((Element)childNode));
                }
                if (childNode.getNodeName().equalsIgnoreCase(ACTION_ARG_ROW_ELEM))
                {
                    // The list is created lazily, so a step without argument rows keeps null, as
                    // the other constructors do.
                    if(actionArgsRows == null)
                    {
                        actionArgsRows = new ArrayList<>();
                    }
                    String rowVal = ((Element)childNode).getAttribute(ARGS_ROW_ATT);
                    actionArgsRows.add(rowVal);
                }
                
            }

        }
        
        /**
         * Copies the lists and rebuilds the template from its text, but the ActionParameter
         * objects stay shared with toCopy, so renaming a parameter through either step changes
         * both.
         */
        public Step(Step toCopy)
        {
            stepType = toCopy.stepType;
            category = toCopy.category;
            actionName = toCopy.actionName;
            actionData = new ArrayList<>(toCopy.actionData);
            if (toCopy.actionArgsRows != null)
            {
                actionArgsRows = new ArrayList<>(toCopy.actionArgsRows);
            }
            actionTemplate = new CucumberTemplate(toCopy.actionTemplate.toString());
        }

        public StepType getStepType()
        {
            return stepType;
        }
        
        public String getCategory()
        {
            return category;
        }

        public String getActionName()
        {
            return actionName;
        }
        
        /**
         * Returns the internal list, not a copy.
         */
        public List<ActionParameter> getActionData()
        {
            return actionData;
        }
        
        /**
         * @return the action data values joined by commas
         */
        public String getActionDataAsString()
        {
            if( actionData.isEmpty() )
            	return "" ;
            // Seeding the builder with the first value puts commas only between values; parameters
            // "a", "b" give "a,b".
            StringBuilder sb = new StringBuilder( actionData.get(0).data) ;
            for (int i=1 ; i<actionData.size() ; i++)
            {
            	sb.append( new StringBuilder(",").append(actionData.get( i).data).toString() ) ;
            }
			return sb.toString() ;
        }
        
        public List<String> getActionArgsRows()
        {
            return actionArgsRows;
        }
        
        /**
         * Writes the template, then each parameter, then each argument row as children; the
         * Element constructor reads them back by element name.
         */
        public void toXML(Element stepsElement, Document modelDoc, RenameData renameData)
        {
            Element stepElement = modelDoc.createElement(STEP_ELEM);
            stepElement.setAttribute(STEP_TYPE_ATT, stepType.toString());
            stepElement.setAttribute(CATEGORY_ATT, category);
            stepElement.setAttribute(ACTION_NAME_ATT, actionName);
            actionTemplate.toXML(stepElement, modelDoc, renameData);
            for(ActionParameter param : actionData)
            {
                param.toXML(stepElement, modelDoc, renameData);
            }
            if (actionArgsRows != null)
            {
                for (String argsRow : actionArgsRows)
                {
                    Element argsRowElement = modelDoc.createElement(ACTION_ARG_ROW_ELEM);
                    argsRowElement.setAttribute(ARGS_ROW_ATT, argsRow);
                    stepElement.appendChild(argsRowElement);
                }
            }
            
            stepsElement.appendChild(stepElement);
        }
        
        /**
         * Compares keyword, category, action name and compiled template. Parameters and argument
         * rows count only through the template text they were substituted into.
         */
        @Override
        public boolean equals(Object o)
        {
            if(this == o)
                return true;
            if(o == null)
                return false;
            if(getClass() != o.getClass())
                return false;
            
            Step other = (Step) o;
            
            // Rejects a null category on one side only; after this check, a null category on this
            // side means both are null.
            if(((this.category == null) && (other.category != null)) ||
                    ((this.category != null) && (other.category == null)))
                return false;
            
            return stepType == other.stepType && 
                    ((this.category == null) || this.category.equals(other.category)) &&
                    actionName.equals(other.actionName) &&
                    actionTemplate.equals(other.actionTemplate);
        }
        
        @Override
        public int hashCode()
        {
            // Identity hash code; not consistent with 'equals'.
            return super.hashCode();
        }
    }

    /**
     * List order is the scenario order used in descriptions, XML and validation.
     */
    private List<Step> steps;
    
    public static final String CUCUMBER_STEPS_TEMPLATE_ELEM = "focus-ctd-cucumber-steps-template";
    
    public CucumberStepsTemplateContainer()
    {
        steps = new ArrayList<Step>();
    }
    
    /**
     * Parallel lists read by the same index i; every list needs at least stepType.size() entries.
     * Each template is turned back into outline text and passed as action text, so any "$i" in it
     * is filled again from actionData, and an actionArgsRows entry may be null.
     */
    public CucumberStepsTemplateContainer(List<StepType> stepType, List<String> category, 
            List<String> actionName, List<CucumberTemplate> actionTemplate, 
            List<List<ActionParameter>> actionData, List<List<String>> actionArgsRows)
    {
        steps = new ArrayList<Step>();
        for(int i = 0; i < stepType.size(); i++)
        {
            Step step = new Step(stepType.get(i), category.get(i), actionName.get(i), actionTemplate.get(i).getTemplateCucumberOutline(),
                    actionData.get(i), actionArgsRows.get(i));
            steps.add(step);
        }
    }
    
    /**
     * Keeps only "cucumber-step" children, matched ignoring case, in document order; other
     * children are skipped.
     */
    public CucumberStepsTemplateContainer(Element stepsElement) throws InvalidFileException
    {
        steps = new ArrayList<Step>();
        for(Node childNode = stepsElement.getFirstChild(); childNode != null; childNode = childNode.getNextSibling())
        {
            if(childNode.getNodeName().equalsIgnoreCase(Step.STEP_ELEM))
                steps.add(new Step((Element)childNode));
        }
    }

 
    public void addStep(StepType stepType, String category,
            String actionName, String actionText, 
            List<ActionParameter> actionData, List<String> actionArgsRows)
    {
        steps.add(new Step(stepType, category, actionName, actionText, actionData, actionArgsRows));
    }
    
    public void updateStepAt(int index, StepType stepType,
            String category, String actionName, String actionText, 
            List<ActionParameter> actionData, List<String> actionArgsRows)
    {
        // Replaces the step at index with a freshly built one; List.set throws
        // IndexOutOfBoundsException outside 0..size-1.
        steps.set(index, new Step(stepType, category, actionName, actionText, actionData, actionArgsRows));
    }
     
    public void deleteStepAt(int[] indices)
    {
        // It is important to iterate from end to start to keep the indices valid
        for(int i = indices.length - 1; i >= 0; i--)
        {
            // indices[i] is an int, so this removes by position. The reverse loop needs the
            // indices in ascending order: {1,3} removes 3 and then 1, so position 1 has not
            // shifted.
            steps.remove(indices[i]);
        }
    }

    public Step getStepAt(int index)
    {
        return steps.get(index);
    }
    

    @Override
    public Set<String> getAttributeNames()
    {
        // A set, so a name found in several templates or parameters appears once.
        Set<String> attrNames = new HashSet<String>();
        for(Step step : steps)
        {
           attrNames.addAll(step.actionTemplate.getAttributeNames());
           for(ActionParameter param : step.actionData)
            {
                if(param.dataSource == DataSourceType.ATTRIBUTE_VALUE)
                {
                    attrNames.add(param.data);
                }
            }
        }
        
        return attrNames;
    }

    /**
     * Keys are old names, and getName of the mapped attribute gives the new one; parameters whose
     * name is not a key stay as they are.
     */
    @Override
    public void renameAttributes(Map<String, CartesianProductAttribute> renamedAttributes)
    {
        for(Step step : steps)
        {
            step.actionTemplate.renameAttributes(renamedAttributes);
            for(ActionParameter param : step.actionData)
            {
                if((param.dataSource == DataSourceType.ATTRIBUTE_VALUE) && 
                   (renamedAttributes.containsKey(param.data)))
                {
                    param.data = renamedAttributes.get(param.data).getName();
                }
            }
        }
    }

    /**
     * Both the template text and any ATTRIBUTE_VALUE parameter equal to oldName are renamed.
     */
    @Override
    public void renameAttribute(String oldName, String newName)
    {
        for(Step step : steps)
        {
            step.actionTemplate.renameAttribute(oldName, newName);
              for(ActionParameter param : step.actionData)
            {
                if((param.dataSource == DataSourceType.ATTRIBUTE_VALUE) && 
                   (param.data.equals(oldName)))
                {
                    param.data = newName;
                }
            }
        }
    }

    @Override
    public ITriggerTemplateContainer copy()
    {
        CucumberStepsTemplateContainer copy = new CucumberStepsTemplateContainer();
        // The list is new but the Step objects are shared. Adding, removing or replacing steps in
        // the copy leaves this container alone, while renames through either container change
        // both.
        copy.steps = new ArrayList<CucumberStepsTemplateContainer.Step>(this.steps);
        return copy;
    }

    @Override
    public void toXML(Element father, Document modelDoc, RenameData renameData)
    {
        // All steps go under one wrapper element, appended to father only after it is filled.
        Element cucumberTemplateElemenet = modelDoc.createElement(CUCUMBER_STEPS_TEMPLATE_ELEM);
        
        for(Step step : steps)
        {
            step.toXML(cucumberTemplateElemenet, modelDoc, renameData);
        }
        
        father.appendChild(cucumberTemplateElemenet);
    }

    

    /**
     * For each step, createOneTest writes that step's concrete text for this test point into
     * currentStepAction, and the keyword is put in front of it. The joined steps become one entry
     * in scenarios, and currentTestStep is returned unchanged. Example: Given A and When B give
     * "Given A", a line separator, then "When B".
     */
    @Override
    public int getDescription(int currentTestStep, CartesianProductAttributes attrList, List<String> allRequirements, String[] task, int point, String actualPropertyValue,
                String goodBad, List<String> scenarios, List<TestPlanExporter.TestPlanExporterData.LinedDescription> trigTemplateList, List<Integer> trigTemplateScores, List<Integer> trigTemplatePriorityList)
    {
        StringBuilder stepsDescription = new StringBuilder();
        StringBuilder currentStepAction;
        String currentStepDesc;
        int i = 0;
        for(Step step : steps)
        {
            currentStepAction = new StringBuilder();
            step.actionTemplate.createOneTest(attrList, allRequirements, point, null, actualPropertyValue,
                    goodBad, task, currentStepAction, trigTemplateScores, trigTemplatePriorityList);
            currentStepDesc = step.stepType.toString() + " " + currentStepAction.toString();
            stepsDescription.append(currentStepDesc);
            // The separator goes only between steps, so there is no trailing newline; an empty
            // step list adds an empty string.
            if(i < steps.size() - 1)
            {
                stepsDescription.append(System.getProperty("line.separator"));
            }
            i++;
        }
        scenarios.add(stepsDescription.toString());
        
        return currentTestStep;
    }

    @Override
    public String getDescriptionOutline()
    {
        // Same joining as getDescription, but uses each template's outline instead of a filled-in
        // test.
        StringBuilder stepsDescriptionOutline = new StringBuilder();
        String currentStepDescOutline;
        int i = 0;
        for(Step step : steps)
        {
            currentStepDescOutline = step.stepType.toString() + " " + step.actionTemplate.getTemplateCucumberOutline();
            stepsDescriptionOutline.append(currentStepDescOutline);
            if(i < steps.size() - 1)
            {
                stepsDescriptionOutline.append(System.getProperty("line.separator"));
            }
            i++;
        }
        return stepsDescriptionOutline.toString();
    }
    
    @Override
    public CucumberTemplate.CucumberOutlineVariablesAndValues getTestVariablesAndValues(CartesianProductAttributes attrList, Integer point, 
            String goodBad, String[] allRequirements)
    {
        CucumberTemplate.CucumberOutlineVariablesAndValues varValues = new CucumberTemplate.CucumberOutlineVariablesAndValues();

        for(Step step : steps)
        {   
            // Variables are collected in step order, each step's appended after those of the steps
            // before it.
            varValues.append(step.actionTemplate.getTestVariablesAndValues(attrList, point, 
                    null, goodBad, allRequirements));            
        }
        return varValues;
    }
    
    @Override
    public boolean isEmpty()
    {
        return steps.isEmpty();
    }

    /** 
    * Returns the number of steps in this trigger 
    */
    public int size() 
    {
        return steps.size();
    }

    /**
     * Moves the block from..to down one place, and the step just below it moves to from. Example:
     * A B C D with from=1, to=2 gives A D B C. A range with no step below, or from > to, is
     * ignored without error.
     */
    public void moveStepsDown(int from, int to)  
    {
        if((from < 0) || (to > steps.size()-2) || (from > to))
            return;
        // The block is buffered first because the writes below overwrite its positions.
        List<Step> stepsBuffer = new ArrayList<Step>(to - from + 1);
        for(int i = from; i <= to; i++)
        {
            stepsBuffer.add(steps.get(i));                
        }
        steps.set(from, steps.get(to + 1));
        int index = 0;
        for(int i = from + 1; i <= to + 1; i++)
        {
            steps.set(i, stepsBuffer.get(index++));
        }
    }

    /**
     * Moves the block from..to up one place, and the step just above it moves to to. Example: A B
     * C D with from=1, to=2 gives B C A D. from must be at least 1 so that a step above exists.
     */
    public void moveStepsUp(int from, int to)
    {
        if((from < 1) || (to > steps.size()-1) || (from > to))
            return;
        List<Step> stepsBuffer = new ArrayList<Step>(to - from + 1);
        for(int i = from; i <= to; i++)
        {
            stepsBuffer.add( steps.get(i));                
        }
        steps.set(to, steps.get(from-1));
        int index = 0;
        for(int i = from - 1; i <= to - 1; i++)
        {           
            steps.set(i, stepsBuffer.get(index++));
        }
    }

    /**
     * Appends a copy at the end of the list, not right after row.
     */
    public void copy(int row)
    {
        Step toCopy = steps.get(row);
        steps.add(new Step(toCopy));
    }
    
    @Override
    public Status validate(Set<Trigger.TriggerProblem> problemSet, HashMap<String, Status> problems)
    {
        // The 'Given', 'When' and 'Then' steps are optional, but each may
        // appear at most once and only in the order 'Given', 'When', 'Then'.
        if( isEmpty() )
            return Status.VALID;
        
        // Each flag records that its keyword has been seen; And and But steps touch no flag and
        // may appear anywhere.
        boolean givenFound = false;
        boolean whenFound = false;
        boolean thenFound = false;
        boolean outOfSequenceOrMultiple = false;
        
        for( Step currentStep : steps )
        {
            if( currentStep.stepType == StepType.GIVEN )
            {
                // A second Given, or a Given after When or Then, fails; Given, When, Given stops
                // at the third step.
                if( !givenFound && !whenFound && !thenFound )
                    givenFound = true;
                else
                {
                    outOfSequenceOrMultiple = true;
                    break;
                }
            }
            else if( currentStep.stepType == StepType.WHEN )
            {
                // When may not follow Then; Given, Then, When fails on When.
                if( !whenFound  && !thenFound )
                    whenFound = true;
                else
                {
                    outOfSequenceOrMultiple = true;
                    break;
                }
            }
            else if( currentStep.stepType == StepType.THEN )
            {
                if( !thenFound )
                    thenFound = true;
                else
                {
                    outOfSequenceOrMultiple = true;
                    break;
                }
            }
        }
        
        // Only one problem is recorded, since the loop stops at the first bad step; the message
        // text is the map key.
        if( outOfSequenceOrMultiple )
        {
            problemSet.add( Trigger.TriggerProblem.TEMPLATE_ERROR );
            problems.put( "'Given', 'When' and 'Then' steps must appear at most once within a Steps trigger and following this sequence only.", Status.ERROR );
            return Status.ERROR;
        }
        
        return Status.VALID;
    }
    
    public boolean startsWithGiven()
    {
        // An empty container never starts with Given.
        if( isEmpty() )
            return false;
        
        if( steps.get( 0 ).stepType == StepType.GIVEN )
            return true;
        
        return false;
    }
    
    @Override
    public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(o == null)
            return false;
        if(getClass() != o.getClass())
            return false;
        
        CucumberStepsTemplateContainer other = (CucumberStepsTemplateContainer) o;
               
        // List.equals compares steps pairwise in order with Step.equals, so the same steps in a
        // different order are not equal.
        return steps.equals(other.steps);
    }
    
    @Override
    public int hashCode()
    {
        // Identity hash code; not consistent with 'equals'.
        return super.hashCode();
    }
}

/*
 * Pairs a template container with a trigger condition and an appliance mode, and decides which
 * generated tasks the template is applied to. A trigger is built from an XML element, from
 * importer data, or as a copy of another trigger, and toXML writes it back in the shape the XML
 * constructor reads. validate clears earlier results, then fills the problems map (message to
 * severity) and folds each severity into status, which getStatus, getProblems and getProblemString
 * then report. getMatchingTasks tests each task with isMatch and then narrows the matches by the
 * appliance mode. Rename and recompute calls are passed on to the template, the condition, or
 * both.
 */
package com.ibm.focus.model.cp.decoration;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.importer.FreeTemplateTriggerData;
import com.ibm.focus.importer.TriggerData;
import com.ibm.focus.model.IElementWithStatus;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.SetUtils;
import com.ibm.focus.utils.Template;
import com.ibm.focus.utils.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Trigger implements IElementWithStatus {

	/**
	 * Kinds of problem returned by validate; the template and condition validators add to the same
	 * set, so one call can return several kinds.
	 */
	static enum TriggerProblem {MISSING_ATTRS, MISSING_VALUES, EXPR_PARSING_ERROR, EXPR_PARSING_WARNING, EMPTY_TEMPLATE,TEMPLATE_ERROR, TEMPLATE_WARNING};
	String name;
	ITriggerTemplateContainer decoration;
	ITriggerCondition triggerCondition;
	Decoration.TemplateAppliance appliance;
	private boolean newLineSuppressed = false;
	private final static String TRIGGER_NAME = "name";
	private final static String TRIGGER_SUPPRESS_NEW_LINE = "suppressNewLine";
	private final static String TRIGGER_APPLIANCE = "appliance";
	/**
	 * Keyed by message text, so reporting the same message twice keeps a single entry holding the
	 * last severity given.
	 */
	private HashMap<String,Status> problems = new HashMap<String,Status>();
	/**
	 * Starts at VALID and is raised only through Status.updateStatus; clearProblemsAndStatus is
	 * the only place that lowers it again.
	 */
	Status status = Status.VALID;
	private final static String TEMPLATE_ABSENT_ATTR_ERR_MSG = "Model doesn't contain all attributes required by the template: ";

	/**
	 * Maps the importer's appliance enum onto the decoration enum; any value other than ALWAYS or
	 * FIRST_TEST becomes RANDOM_TEST, and a null argument throws NullPointerException at the first
	 * equals call.
	 */
	private static Decoration.TemplateAppliance convertAppliance (TriggerData.TriggerAppliance app) {
		if (app.equals(TriggerData.TriggerAppliance.ALWAYS))
			return Decoration.TemplateAppliance.ALWAYS;
		if (app.equals(TriggerData.TriggerAppliance.FIRST_TEST))
			return Decoration.TemplateAppliance.FIRST_TEST;
		else return Decoration.TemplateAppliance.RANDOM_TEST;
	}

	/**
	 * Stores the given parts as they are, with no validation; a null template or condition is
	 * accepted here.
	 */
	Trigger(String name, ITriggerTemplateContainer template, ITriggerCondition triggerCondition, Decoration.TemplateAppliance apply, boolean suppress) {
		this.name = name;
		decoration = template;
		this.triggerCondition = triggerCondition;
		appliance = apply;
		this.newLineSuppressed = suppress;
	}

	Trigger(Element triggerElem, CartesianProductModel model) throws
		InvalidFileException, IOException {

			name = triggerElem.getAttribute(TRIGGER_NAME);
			if (name == null)
				throw new InvalidFileException("Model Decoration","Missing trigger name at " + triggerElem.getNodeName());
			newLineSuppressed = XmlUtils.readBooleanXmlAttr(triggerElem, TRIGGER_SUPPRESS_NEW_LINE , XmlUtils.MissingAttrBehavior.FALSE);

			try {
				// valueOf is case-sensitive and throws for any text that is not exactly a constant
				// name; the catch turns that into null so a single InvalidFileException covers
				// both a bad and an absent value.
				appliance = Decoration.TemplateAppliance.valueOf(triggerElem.getAttribute(TRIGGER_APPLIANCE));
			} catch (IllegalArgumentException e) {
				appliance = null;
			}
			if (appliance == null)
				throw new InvalidFileException("Model Decoration","Missing trigger appliance at " + triggerElem.getNodeName());

			// find the trigger's template among its child elements
			decoration = null;
			// Tag names are matched ignoring case; when several template children are present the
			// last recognized one wins, and with none the template stays null, which
			// getTemplateAttributes and validate allow for.
			for (Node childNode = triggerElem.getFirstChild(); childNode != null; childNode = childNode.getNextSibling())
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					Element elem = (Element)childNode;
					if (elem.getNodeName().equalsIgnoreCase( "focus-ctd-single-template"))
						initSingleTemplate( elem );
					else if (elem.getNodeName().equalsIgnoreCase( "focus-ctd-multiple-template")) {
						decoration = new TestStepsTemplateContainer( elem );
					}
					else if (elem.getNodeName().equalsIgnoreCase( "focus-ctd-cucumber-steps-template")) {
						decoration = new CucumberStepsTemplateContainer( elem );
					}
					else if (elem.getNodeName().equalsIgnoreCase( "focus-ctd-template")) {
						decoration =  new SingleTemplateContainer( new Template (elem));
					}
				}

			// Only these two tag names set a condition; for any other tag triggerCondition stays
			// null.
			if (triggerElem.getNodeName().equalsIgnoreCase("focus-ctd-trigger"))
				triggerCondition = new StructuredTriggerCondition(triggerElem);
			else
				if (triggerElem.getNodeName().equalsIgnoreCase("focus-ctd-free-trigger")) {
					triggerCondition =  new FreeTextTriggerCondition(triggerElem, model);
				}

	}

	/**
	 * Being protected, a subclass can override how a single-template child is turned into a
	 * container.
	 */
	protected void initSingleTemplate(Element elem) throws InvalidFileException {
		decoration = new SingleTemplateContainer( elem );
	}


	protected Trigger(TriggerData trigger, String name, ITriggerTemplateContainer template, CartesianProductModel model) throws IOException {
		this.name = name;
		this.decoration =  template;
		// The condition is chosen in priority order: a non-empty free-text expression, else the
		// structured conditions if present, else StructuredTriggerCondition(false).
		if (!trigger.getExpression().isEmpty())
			this.triggerCondition = new FreeTextTriggerCondition(trigger.getExpression(), model);
		else
			if (trigger.getConditions() != null)
				this.triggerCondition = new StructuredTriggerCondition(trigger.getConditions());
			else this.triggerCondition = new StructuredTriggerCondition( false);
		appliance = convertAppliance(trigger.getAppliance());
		newLineSuppressed = trigger.getSupressNewLine();
	}

	Trigger(FreeTemplateTriggerData trigger, CartesianProductModel model) throws IOException {
		// Wraps the importer's single template in a SingleTemplateContainer and delegates to the
		// importer-data constructor.
		this(trigger, trigger.getName(), new SingleTemplateContainer( trigger.getTemplate()), model);
	}

	Trigger(Trigger other, CartesianProductModel model) throws IOException {
		name = other.name;
		appliance = other.appliance;
		newLineSuppressed = other.newLineSuppressed;
		// The template is copied with copy(), while the condition is copied with copy(model) so
		// the new condition receives the target model.
		decoration = other.decoration.copy();
		triggerCondition = other.triggerCondition.copy(model);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;

	}

	public boolean isNewLineSuppressed() {
		return newLineSuppressed;
	}

	public boolean setNewLineSuppressed(boolean suppress) {
		return newLineSuppressed = suppress;
	}

	public Decoration.TemplateAppliance getAppliance() {
		return appliance;
	}

	public void setAppliance(Decoration.TemplateAppliance app){
		appliance = app;
	}

    public ITriggerTemplateContainer getTemplate() {
    	return decoration;
    }

    public void setTemplate(ITriggerTemplateContainer template) {
    	this.decoration = template;
    }

	Set<String> getTemplateAttributes () {
		// Returns an empty set when there is no template, so callers can iterate without a null
		// check.
		if (decoration == null)
			return Collections.emptySet();
		return decoration.getAttributeNames();
	}

	/**
	 * Returns the attribute names used in the template and in the triggers.
	 *
	 * @return set of attribute names
	 */
	public Set<String> getTriggerAttributes() {
		// A new set is built so that adding the condition's attributes does not alter the set
		// returned by the template; duplicates collapse into one entry.
		Set<String> triggerAttrs = new HashSet<String>(this.getTemplateAttributes());
		triggerAttrs.addAll(triggerCondition.getConditionAttributes());
		return triggerAttrs;
	}

	/**
	 * Decides whether the passed template is applied within the scope of the received task.
	 *
	 * @param task
	 *            the received task
	 */
	boolean isMatch(CartesianProductModel model, Task task) {
		// the trigger exists in the task, so we need to check whether the
		// task matches the condition attributes of the current trigger
		return triggerCondition.doesTaskMatchCondition(model, task);
	}

	void toXML(Element father, Document modelDoc, RenameData renameData, CartesianProductModel model) throws ErrorMessageException{
		// The element's tag is supplied by the condition, and the XML constructor chooses the
		// condition class from that tag. Attributes, then template children, then condition
		// children are written, and the element is appended to father only at the end.
		Element triggerElem = modelDoc.createElement(triggerCondition.getConditionXMLType());

		// Set the trigger's XML attributes
		setTriggerXMLAttributes (triggerElem, renameData);

		// Add the trigger decoration to the trigger XML
		decoration.toXML(triggerElem, modelDoc, renameData);

		// Add the trigger condition to the trigger XML
		triggerCondition.toXML(triggerElem, modelDoc, renameData, model);

		father.appendChild(triggerElem);}

	protected void setTriggerXMLAttributes (Element triggerElem, RenameData renameData) {
		// The name attribute is written only when renameData is null. appliance.name() yields
		// exactly the text that valueOf in the XML constructor accepts.
		if (renameData == null)
			triggerElem.setAttribute(TRIGGER_NAME,name);
		triggerElem.setAttribute(TRIGGER_APPLIANCE, appliance.name());
		triggerElem.setAttribute(TRIGGER_SUPPRESS_NEW_LINE, Boolean.toString(newLineSuppressed));
	}

	void renameAttribute(String oldName, String newName) throws IOException {
		// Both parts are renamed so the template and the condition keep referring to the same
		// attribute names.
		decoration.renameAttribute(oldName, newName);
		triggerCondition.renameAttribute(oldName, newName);
	}

	void renameAttributes(Map<String, CartesianProductAttribute> renamedAttributes) {
		decoration.renameAttributes(renamedAttributes);
		triggerCondition.renameAttributes(renamedAttributes);
	}

	 /**
     * Returns true if the trigger has a non-empty condition.
     *
     * @return boolean
     */
	public boolean isConditional() {
		// A null condition counts as unconditional, the same as an empty one.
		if ( triggerCondition != null && !triggerCondition.isEmpty())
			return true;
		return false;
	}

	/**
	 * This method should be used to update the trigger condition with new attributes and/or values. It
	 * is an optional, though recommended, part of the model editing process, and is different
	 * from validate(). The latter method should perform not alterations, just alert of errors.
	 *
	 * @param model
	 * @throws IOException
	 */
	void recompute(CartesianProductModel model) throws IOException {
		triggerCondition.recompute(model);
	}

	Set<TriggerProblem> validate(CartesianProductModel model) {
		// Clearing first makes problems and status reflect only this run.
		this.clearProblemsAndStatus();
		Set <TriggerProblem> problemSet = new HashSet <TriggerProblem>();

		// Check whether the model's attributes contain all attributes mentioned in the template
		// using the validation operation which is defined by the AttributeAndAuxVariables
		// class. If there are missing attributes, raise an error and add them to the error string
		String missingAttrs = "";

		// Example: template uses a, b and c while the model lacks a and c; the loop builds "a, c"
		// and the error reads "...template: a, c. " with MISSING_ATTRS added.
		for ( String attrName: this.getTemplateAttributes() ) {
			if ( model.getAttributesAndAuxVars().containsName( attrName) == false) {
				// The separator is added only before the second and later names.
				missingAttrs = (missingAttrs.length() > 0) ? missingAttrs + ", " : missingAttrs;
				missingAttrs += attrName;
			}
		}

		if (missingAttrs.length() > 0) {
			addProblemAndSetStatus (Status.ERROR, TEMPLATE_ABSENT_ATTR_ERR_MSG + missingAttrs + ". ");
			problemSet.add(TriggerProblem.MISSING_ATTRS);
		}

		// An absent or empty template is only a warning, not an error.
		if (decoration == null || decoration.isEmpty()) {
			addProblemAndSetStatus (Status.WARNING, "Template is empty");
			problemSet.add(TriggerProblem.EMPTY_TEMPLATE);
		}

		// Template and condition validators receive the same problem set and problems map to add
		// their own entries; each returned status is folded into the trigger's status.
		if (decoration != null)
			status = Status.updateStatus(status, decoration.validate(problemSet, problems));
		status = Status.updateStatus(status, triggerCondition.validate(model, problemSet, problems));
		return problemSet;
	}

	@Override
	public Status getStatus() {
		return status;
	}

	/**
	 * Adds a problem with the given status to the problems map,
	 * and updates the trigger's status.
	 *
	 * @param newStatus
	 * @param problem
	 */
	void addProblemAndSetStatus (Status newStatus, String problem) {
			problems.put(problem, newStatus);
			status = Status.updateStatus(status, newStatus);
	}

	@Override
	public Map<Status,List<String>> getProblems() {
		// The ERROR, WARNING and UNPARSED lists are created up front, so these keys always map to
		// a list, which may be empty.
		Map<Status,List<String>> problemsStatusToStringsMap = new HashMap<Status,List<String>>();
		problemsStatusToStringsMap.put(Status.ERROR,new ArrayList<String>());
		problemsStatusToStringsMap.put(Status.WARNING, new ArrayList<String>());
		problemsStatusToStringsMap.put(Status.UNPARSED, new ArrayList<String>());

		for (Map.Entry<String,Status> problemEntry: problems.entrySet())
			problemsStatusToStringsMap.get(problemEntry.getValue()).add(problemEntry.getKey());
		return problemsStatusToStringsMap;
	}


	public String getProblemString (Status problemStatus) {
		// Messages of the requested severity are concatenated with no separator, skipping any
		// whose text already occurs in the result; their order follows HashMap iteration, which is
		// unspecified.
		String result = "";
		for (Map.Entry<String,Status> entry: problems.entrySet()) {
			Status errorStatus = entry.getValue();
			if (errorStatus == problemStatus) {
				String errorMessage = entry.getKey();
				if (result.contains(errorMessage) == false)
					result = result.concat(errorMessage);
			}
		}
		return result;
	}


	void clearProblemsAndStatus() {
		problems = new HashMap<String,Status>();
		status = Status.VALID;
	}

	/**
	 * Finds tasks that match the current trigger. The procedure takes into account
	 * the trigger's appliance atrribute (i.e., 'first test', 'random test', etc).
	 * If absTasks is given, its tasks are matched instead of tasks, and the tasks
	 * at the matching positions are returned.
	 *
	 * @param tasks
	 * @param absTasks
	 * @param model
	 * @return
	 */
	List<Task> getMatchingTasks(List<Task> tasks, List<Task> absTasks, CartesianProductModel model) {
		List<Task> matchingTasks = new ArrayList<Task>();
		int matchingCount;
		Task task;
		// A fixed seed makes RANDOM_TEST pick the same position whenever the list of matches is
		// the same.
		Random rand = new Random(8296284);

		// When absTasks is given it is tested in place of tasks, but results are taken from tasks
		// at the same index, so the two lists must be aligned and tasks must be at least as long.
		List<Task> tasksToMatch = (absTasks == null) ? tasks : absTasks;
        // FIRST_TEST stops at the first match and so returns at most one task.
        if (appliance == Decoration.TemplateAppliance.FIRST_TEST) {
        	for ( int i = 0; i < tasksToMatch.size(); i++) {
            	task = tasksToMatch.get(i);
                if (isMatch(model, task)) {
                    matchingTasks.add(tasks.get(i));
                    break;
                }
            }
        }
        else {
        	// ALWAYS, and RANDOM_TEST before narrowing, keep every match in list order.
        	for ( int i = 0; i < tasksToMatch.size(); i++) {
        		task = tasksToMatch.get(i);
        		if (isMatch(model, task)) {
        			matchingTasks.add(tasks.get(i));
        		}
        	}
        	if (appliance == Decoration.TemplateAppliance.RANDOM_TEST) {
        		matchingCount = matchingTasks.size();
        		// nextInt(4) for four matches returns 0 to 3 and that entry alone is kept; with no
        		// matches nextInt is skipped, since a bound of zero would throw, and the result
        		// stays empty.
        		if (matchingCount > 0) {
        			int randomTaskNumber = rand.nextInt(matchingCount);
        			task = matchingTasks.get(randomTaskNumber);
        			matchingTasks.clear();
        			matchingTasks.add(task);
        		}
        	}
        }
        return matchingTasks;
    }

	public ITriggerCondition getTriggerCondition() {
		return triggerCondition;
	}

	public void setTriggerCondition(ITriggerCondition triggerCondition) {
		this.triggerCondition = triggerCondition;
	}

	public boolean refersToAttributesAndValues (Map<String, List<String>> selectedAttrsAndValues) {
		Set<String> trigAttributes = getTriggerAttributes();
		// A trigger that depends on no attribute is counted as referring to any selection.
		if (trigAttributes.isEmpty())
			return true;
		// Only the selected attribute names are used here; the value lists in the map are never
		// consulted.
		return SetUtils.containsOne(selectedAttrsAndValues.keySet(), getTriggerAttributes());
	}

	@Override
	public boolean equals(Object o) {
	if (this == o)
	    return true;
	if (o == null)
	    return false;
	if (getClass() != o.getClass())
	    return false;
	final Trigger otherTrig = (Trigger) o;
	// newLineSuppressed is not compared, so triggers differing only in that flag are equal.
	if (!otherTrig.name.equals(name) || otherTrig.appliance != appliance ||
	    !otherTrig.decoration.equals(decoration) || !otherTrig.triggerCondition.equals(triggerCondition))
	    return false;
	return true;
    }

    @Override
    public int hashCode() {
	// Uses only name and appliance, both part of equals, so equal triggers get equal hashes; null
	// fields contribute zero.
	return (name == null ? 0 : name.hashCode()) * 31 + (appliance == null ? 0 : appliance.hashCode());
    }
}

package com.ibm.focus.model.cp.decoration;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.TestPlanExporter.TestPlanExporterData.LinedDescription;
import com.ibm.focus.importer.ImporterException;
import com.ibm.focus.importer.TriggerData;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.decoration.Trigger.TriggerProblem;
import com.ibm.focus.utils.CreateACopyUtils;
import com.ibm.focus.utils.ILimitedVersionValidator;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedDecorationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Common functionality of test descriptions, independent of type (structured, cucumber, free style...)  */

public abstract class Decoration implements ILimitedVersionValidator {
	protected CartesianProductModel model;
	protected String decorationName;
	public static final String DECORATION_NAME_ATT = "decorationName";
	public enum DecorationType {
		FREESTYLE("Free Style Descriptions", "freeStyle"),
		STRUCTURED("Structured Descriptions", "structuredDecoration"),
		CUCUMBER("Cucumber Descriptions (Restricted Format)", "cucumberDecoration"),
		TCNAME("Test Case Name Descriptions", "testCaseName");
		private final String representation;
		private final String typeNameForXML;
		
		private DecorationType(String rep, String nameInXML) {
			representation = rep;
			typeNameForXML = nameInXML;
		}
		
		/**
		 * toString gives the display label; XML uses getTypeNameForXML, so changing a label does
		 * not affect saved files.
		 */
		public String toString() {
			return representation;
		}
		
		public String getTypeNameForXML() {
			return typeNameForXML;
		}
		public static DecorationType decorationTypeFromXMLString(String xmlTypeName){
			// These strings must match the XML names given in the constants above. An unknown name
			// returns null, and a null argument throws.
			if (xmlTypeName.equals("freeStyle")) {
				return FREESTYLE;
			}
			if (xmlTypeName.equals("structuredDecoration")) {
				return STRUCTURED;
			}
			if (xmlTypeName.equals("cucumberDecoration")) {
				return CUCUMBER;
			}
			if (xmlTypeName.equals("testCaseName")) {
				return TCNAME;
			}
			return null;
		}
	}
	
	public enum TemplateAppliance{
		ALWAYS("For all matching tests"),
		FIRST_TEST("For the first test in which the text occurs"),
		RANDOM_TEST("For a random test in which the text occurs");
		private final String representation;
		
		private TemplateAppliance(String rep) {
			representation = rep;
		}
		
		public String toString() {
			return representation;
		}
	}
	
	
	protected List<Trigger> triggers = new ArrayList<Trigger>();
	
	public static final String DECORATION_ELEM = "focus-ctd-decoration";
	public static final String REPORT_NAME = "Decoration";
	Map<Status, List<String>> problems = null;
	private Status status = Status.VALID;
	
	private static final String SEE_RELEVANT_TAB = " Please see the relevant tab for more information.";
	private static final String INVALID_EXPR_ERR_MSG = "Problems with parsing trigger expression.";
	private static final String INACCURATE_MESSAGE = "Test descriptions may be inaccurate because of missing values in selected tests";
	
	/**
	 * Constructs an empty test case decoration
	 * 
	 * @param model
	 *            a parent model.
	 * @param decoration_name
	 */
	public Decoration(CartesianProductModel model, String decoration_name) {
		this.model = model;
		this.decorationName = decoration_name;
	}

	public String getDecorationName() {
		return decorationName;
	}

	/** Information to be used in decorating a specific task
	 * 
	 * 
	 */
	public static class TaskTriggerInfo {
		public final String templateText;
		public final boolean suppressNewLine;
		public final String triggerName;
		private Set<String> templateAttributeNames = new HashSet<String>();
		
		public TaskTriggerInfo(String text, boolean suppress, String name,Set<String> templateAttrs){
			templateText = text;
			suppressNewLine = suppress;
			triggerName = name;
			templateAttributeNames = templateAttrs;
		}
		
		public Set<String> getTemplateAttrNames() {
			// A read-only view of the set passed to the constructor, so the caller's later changes
			// to that set show through.
			return Collections.unmodifiableSet(templateAttributeNames);
		}
		
	}
	
	public Trigger addTrigger(String name, ITriggerTemplateContainer template, ITriggerCondition triggerCond, TemplateAppliance apply, boolean suppressNewLines) throws LimitedDecorationException {
		if (model.getLicenseHandler().disableTestDescriptions()) {
			throw new LimitedDecorationException(model.getLicenseHandler());
		}
		Trigger trigger = new Trigger(name, template, triggerCond, apply, suppressNewLines);
		triggers.add(trigger);
		return trigger;
	}
	
	/**
	 * Copies the given trigger and adds a copy to the decoration. The copy is of the same type as the decoration.
	 * @param trigger
	 * @return the copy of the trigger.
	 * @throws IOException 
	 */
	public Trigger addCopy(Trigger trigger) throws IOException {
		String originalName = trigger.name;
		Trigger copy = createTriggerCopy(trigger);
		// The name is computed before the copy is added, so it is checked only against existing
		// triggers.
		String copyName = calcCopiedTriggerName(originalName);
		copy.setName(copyName);
		triggers.add(copy);
		model.changed();
		return copy;
	}
	
	/** Creates a copy of the given trigger.
	 * 
	 * @param trigger - the trigger to copy
	 * @return a copy (same type) of the given trigger.
	 * @throws IOException
	 */
	protected Trigger createTriggerCopy(Trigger trigger) throws IOException {
		return new Trigger(trigger, model);
	}
	
	private String calcCopiedTriggerName(String name) {
		List<String> triggerNames = new ArrayList<String>();
		for (Trigger trgr: triggers) {
			triggerNames.add(trgr.getName());
		}
		return CreateACopyUtils.calcCopiedName(name, triggerNames);
	}
	 
	/** Holds the information of the decoration (test descriptions) required to generate test plans 
	 * 
	 *
	 */
	public static class DecorationInfo {
		/** The test descriptions corresponding to the tasks */
		protected Map<Task, List<TaskTriggerInfo>> taskDecorationInfo;
		protected final List<Task> testPlan;
		/** String representation of descriptions. */
		protected List<String> descriptions;
		/** Holds combined information about errors in the decoration and inaccurate descriptions */
		private String errorMessage;
		
		protected DecorationInfo(Map<Task, List<TaskTriggerInfo>> taskDecorationInfo, String errorMessage, List<Task> testPlan) {
			this.taskDecorationInfo = taskDecorationInfo;
			this.errorMessage = errorMessage;
			this.testPlan = testPlan;
			// Descriptions are computed once, here. A subclass override of computeDescriptions
			// runs before the subclass's own fields are initialised.
			computeDescriptions(); // precompute
		}
		protected void computeDescriptions() {
			descriptions = new ArrayList<String>(testPlan.size());
			for (Task t: testPlan) {
				List<TaskTriggerInfo> info = taskDecorationInfo.get(t);
				StringBuilder sb = new StringBuilder();
				// Every task in testPlan needs a list in the map, or this loop throws. Pieces are
				// joined in order, with a platform line separator after each one unless that piece
				// suppresses it.
				for (TaskTriggerInfo triggerInfo : info) {
					sb.append(triggerInfo.templateText);
					if (!triggerInfo.suppressNewLine) {
						sb.append(System.getProperty("line.separator"));
					}
				}
				descriptions.add(sb.toString());
			}
		}
		
		public Map<Task, List<TaskTriggerInfo>> getTaskDecorationInfo() {
			return taskDecorationInfo;
		}
		public String getErrorMessage() {
			return errorMessage;
		}
		public List<String> getDescriptions() {
			return descriptions;
		}
		
	    public List<List<LinedDescription>> getLinedDescriptions() {
	        List<LinedDescription> testPlanLinedDescriptions = new ArrayList<LinedDescription> (testPlan.size());
	        for (String desc : descriptions) {
	            List<String> testDescription= new ArrayList<String> (1);
	            testDescription.add(desc);
	            // Each description becomes one single-line entry, separators included. The outer
	            // list always has exactly one element.
	            testPlanLinedDescriptions.add(new LinedDescription(testDescription));
	        }
	        List<List<LinedDescription>> linedDescriptions = new ArrayList<List<LinedDescription>>();
	        linedDescriptions.add(testPlanLinedDescriptions);
	        return linedDescriptions;
	    }
	}

	/** Creates an object holding information for generating test plans with descriptions, given a test plan (an ordered list of tasks)
	 * 
	 * @param tasks  a list of tasks
	 * @param firstBadPathTaskIndex the first bad path task index (if known)
	 * @return a DecorationInfo object containing tasks descriptions information and other information about the way the decoration object act on the tasks
	 */
	public DecorationInfo processTestPlan(List<Task> tasks, List<Task> absTasks, int firstBadPathTaskIndex,List<String> relevantReqs,List<Integer>scores) {
		Map<Task, List<TaskTriggerInfo>> taskToDecoration = new HashMap<Task, List<TaskTriggerInfo>>();
		List<Integer>priorities = computePriority(scores);
		for (Task t: tasks) {
			taskToDecoration.put(t, new ArrayList<TaskTriggerInfo>());
		}
		
		Map<Task, Integer> taskToTestNumber = new HashMap<Task, Integer>(); // can consider not calculating absolute test indices if decoration doesn't require
		{
			int testNumber = 1;
			for (Task t: tasks) {
				taskToTestNumber.put(t, testNumber);
				testNumber++;
			}
			
		}
		
		for (Trigger trigger: triggers) {
			// Triggers with an empty template add nothing. The order of the remaining triggers
			// sets the order of each task's description pieces.
			if (trigger.getTemplate().isEmpty()){
				continue;
			}
			List<Task> matchingTasks = trigger.getMatchingTasks(tasks,absTasks, model); 
			for (Task task: matchingTasks) { // loop over all tasks matching the trigger
				String[] taskAsArray = new String[task.size()];
				for (int i=0; i<taskAsArray.length; i++) {
					taskAsArray[i] = task.getValueAt(i);
				}
				// Every matching task must be one of the given tasks, or unboxing the missing
				// number throws. Tasks are hash keys, so equal tasks share one entry and keep the
				// number of the last one.
				int testNumber = taskToTestNumber.get(task);
				String goodBadPath;
				// Test numbers start at 1, so a task is bad path when its zero-based position is
				// at least firstBadPathTaskIndex. With an index of 3, tests 4 onward are bad path;
				// with 0, every test is.
				if (testNumber >= firstBadPathTaskIndex + 1) {
					goodBadPath = BAD_PATH_TASK_DESC;
				}
				else {
					goodBadPath = GOOD_PATH_TASK_DESC;
				}
				List<TaskTriggerInfo> taskInfo = getTaskTriggerInfo(task, taskAsArray, trigger, taskToTestNumber.get(task),goodBadPath,relevantReqs,scores,priorities);
				if (taskInfo != null) {
					taskToDecoration.get(task).addAll(taskInfo);
				}
			}
		}
			
			// Calculate error message
			boolean missingValuesExist = false;
			// Missing Values
			for (Task task: tasks) {
				// Only the first model.getAttributes().size() positions are checked. Any null
				// value switches the result to the inaccurate-description message.
				for (int j = 0; j < model.getAttributes().size(); j++) {
						if (task.getValueAt(j) == null) {
							missingValuesExist = true;							
						}
				}
			}
			
		return createDecorationInfo(taskToDecoration,(missingValuesExist?INACCURATE_MESSAGE : null),tasks);
	}
	/**compute Priority of tasks
	 * <BR> 1 is the highest priority and the rest priorities are lower
	 * <BR> the tasks, which contains lists with same score values belong to the same rank
	 * 
	 * 
	 */
	private List<Integer> computePriority(List<Integer> scores) {
		// Null scores give null priorities, which are passed through to getTaskTriggerInfo. An
		// empty list gives an empty result.
		if(scores==null){
			return null;
		}
		List<Integer> descendingScores = new ArrayList (scores);
		List<Integer> shrinkedDescendingScores = new ArrayList<Integer>();
		Collections.sort(descendingScores);  //ascending ranking
		Collections.reverse(descendingScores); //descending ranking
		//remove  repeating values of descending ranking
		if(!descendingScores.isEmpty()){
			shrinkedDescendingScores.add(descendingScores.get(0));
			for(int i=0; i<descendingScores.size(); i++){
				// Removing duplicates only by comparing with the last kept value works only
				// because the list is already sorted. Starting at index 0 just compares the first
				// value with itself.
				if(!shrinkedDescendingScores.get(shrinkedDescendingScores.size()-1).equals(descendingScores.get(i))){
					shrinkedDescendingScores.add(descendingScores.get(i));
				}
			}
		}		
		List<Integer> priorities = new ArrayList<Integer>(); 
		for(int i=0; i<scores.size(); i++){
			int currentScoresValue = scores.get(i);
			List<Integer>tempList = new ArrayList<Integer>(); 
		    tempList.add(currentScoresValue);
			// Priority is the 1-based rank of a score among the distinct scores in descending
			// order, so equal scores share a rank. For scores [5, 9, 5, 2] the distinct list is
			// [9, 5, 2] and the priorities are [2, 1, 2, 3].
			int priority = Collections.indexOfSubList(shrinkedDescendingScores, tempList) +1; //index from 0, but we need priority from 1
			priorities.add(priority);
		}
				
		return priorities;
		
	}
	
 	/** Factory method
	 * 
	 * @param taskDecorationInfo
	 * @param errorMessage
	 * @return The decoration-type specific DecorationInfo object holding test descriptions information for the given tasks
	 */
	protected abstract DecorationInfo createDecorationInfo(
			Map<Task, List<TaskTriggerInfo>> taskDecorationInfo,
			String errorMessage, List<Task> testPlan);

	/** Returns the decoration information for the given task (to be inserted in test description report).
	 * <BR> 
	 */
	protected abstract List<TaskTriggerInfo> getTaskTriggerInfo(Task rowTask, String[] rowAsArray,
			Trigger trigger, Integer testNumber,String goodBadPath, List<String>relevantReqs,List<Integer>scores,List<Integer>priorities);

	// -- Trigger management methods
	public int getNumberOfTriggers() {
		return triggers.size();
	}
	
	public boolean isEmpty() {
		if (getNumberOfTriggers() == 0) return true;
		return false;
	}

	public Trigger getTrigger(int index) {
		return triggers.get(index);
	}
	
	public void deleteTrigger(int index) {
		triggers.remove(index);
	}
	
	public void moveUp(int from, int to) {
		// Out-of-range or reversed bounds are silently ignored. from must be at least 1 so that
		// there is a trigger above the block.
		if (from < 1 || to > triggers.size()-1 || from > to)
			return;
		List<Trigger> buffer = new ArrayList<Trigger>(to-from+1);
		
//		store the triggers to be moved
		for (int i=from; i<=to; i++){
			buffer.add(triggers.get(i));
		}
		
//		moves the one before them
		triggers.set(to, triggers.get(from-1));
		
//		refills the list with the triggers
		int index = 0;
		for (int i=from-1; i<=to-1; i++){
			triggers.set(i, buffer.get(index++));
		}
	}
	
	public void moveDown(int from, int to) {
		// to may be at most size-2 so that there is a trigger below the block.
		if (from < 0 || to > triggers.size()-2 || from > to)
			return;
		List<Trigger> buffer = new ArrayList<Trigger>(to-from+1);
		
//		store the triggers to be moved
		for (int i=from; i<=to; i++){
			buffer.add(triggers.get(i));
		}
		
//		moves the one after them
		triggers.set(from, triggers.get(to+1));
		
//		refills the list with the triggers
		int index = 0;
		for (int i=from+1; i<=to+1; i++){
			triggers.set(i, buffer.get(index++));
		}
	}
	
	public List<Trigger> getTriggersBuffer(int[] indices) {
		List<Trigger> buffer = new ArrayList<Trigger>();
		
		for (int i=0; i<indices.length; i++){
			// Triggers are returned in the order of the indices; repeated indices repeat the
			// trigger, and an out-of-range index throws.
			buffer.add(triggers.get(indices[i]));
		}
		return buffer;
	}
	
	public static final String DECORATION_TYPE_ATT = "decorationType";
	public static final String GOOD_PATH_TASK_DESC = "goodpath";
	public static final String BAD_PATH_TASK_DESC = "badpath";

	
	public void toXML(Element father, Document modelDoc, RenameData renameData,  boolean isActiveDecoration)
			throws ErrorMessageException {			
		Element decElem = modelDoc.createElement(DECORATION_ELEM);
		decElem.setAttribute(DECORATION_NAME_ATT, decorationName);
		decElem.setAttribute(DECORATION_TYPE_ATT, getDecorationType().getTypeNameForXML());
		decElem.setAttribute(DECORATION_ISACTIVE_ATT, Boolean.toString(isActiveDecoration));
		
		// Triggers are written in list order, which is the order they are read back in.
		for (Trigger trigger: triggers)
			trigger.toXML(decElem, modelDoc, renameData, model);
					
		father.appendChild(decElem);
	}
	
	/** Returns the type of trigger the decoration supports
	 * 
	 * @return the decoration's type
	 */
	 
	 public abstract DecorationType getDecorationType();
	public static final String DECORATION_ISACTIVE_ATT = "isActiveDecoration";
	public void readFromXml(Element decoratorElem)
			throws InvalidFileException, IOException {

		for (Node node = decoratorElem.getFirstChild(); node != null; node = node
				.getNextSibling()) {

			// Text and comment nodes between trigger elements are skipped. Element names are
			// matched ignoring case.
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element elem = (Element) node;
			
			if (!elem.getNodeName().equalsIgnoreCase("focus-ctd-trigger") && !elem.getNodeName().equalsIgnoreCase("focus-ctd-free-trigger"))
				throw new InvalidFileException("Model Decoration",
						"Unexpected type in xml file: "
								+ elem.getNodeName());
		
			Trigger trigger = newTriggerFromXML(elem);
			// Triggers read here are appended to any already in the list.
			triggers.add(trigger);
		}
	}
	
	/**
	 * Constructs and returns a new Trigger object, from XML data. Subclass may override to return a specific type.
	 * @param elem the XML element 
	 * @return the new trigger
	 * @throws InvalidFileException if the XML is invalid
	 * @throws IOException if trigger validation fails
	 */
	protected Trigger newTriggerFromXML(Element elem)
			throws InvalidFileException, IOException {
	
		Trigger trigger = new Trigger(elem, model);
		return trigger;
	}
	
	//	 -- XML methods END
	
	/** Appends the triggers with attribute names in the given map
	 * 
	 * @param decoration 
	 * @param selectedAttrsAndValues	map of attribute names and values.
	 * @param renamedAttributes		maps the old attr name to the new attr (used if attr names are different and should be copied).
	 *                   			if null, no renaming needed (append from model to itself).
	 * @throws IOException 
	 */
	public void append(Decoration decoration, Map<String, List<String>> selectedAttrsAndValues, Map<String, CartesianProductAttribute> renamedAttributes)  throws IOException {
		importDecoration(decoration, selectedAttrsAndValues, renamedAttributes, false);		
	}
	
	/** Merge the triggers.
	 * Adds triggers from provided decoration to current decoration (this = "to").
	 * triggers to copy must have attributes with same name and same vaues..
	 * Don't copy triggers already present (same trigger name and contents).
	 * Rename merged triggers to avoid name clashes.
	 * 
	 * @param decoration 
	 * @param selectedAttrsAndValues	map of attribute names and values.
	 * @throws IOException 
	 */
	public void merge(Decoration decoration, Map<String, List<String>> selectedAttrsAndValues)  throws IOException {
		importDecoration(decoration, selectedAttrsAndValues, null, true);		
	}
	
	/** Returns true if the given trigger should be copied to this decoration.
	 * Subclasses may override (e.g. may skip triggers of different type)
	 * 
	 * @param trigger
	 * @return copy decision.
	 */
	protected boolean shouldCopyTrigger(Trigger trigger) {
		return true;
	}
	
	/** Common method for adding or merging a given decoration.
	 * 
	 * @param decoration - the decoration to copy from.
	 * @param selectedAttrsAndValues - filter: maps attribute names and values. If null, then no filtering required.
	 * @param renamedAttributes - renames attributes in trigger based on map from old name to new attribute object
	 * @param isMerge - if true, merge triggers (skip already existing ones). if false - append all triggers.
	 * @throws IOException
	 */
	void importDecoration(Decoration decoration, Map<String, List<String>> selectedAttrsAndValues,
			Map<String, CartesianProductAttribute> renamedAttributes, boolean isMerge)  throws IOException {		
		
		for (Trigger trigger: decoration.triggers) {
			// && binds tighter than ||: a trigger is skipped if the filter is given and rejects
			// it, if the subclass declines it, or if, when merging, it already exists here.
			if ((selectedAttrsAndValues != null) && !trigger.refersToAttributesAndValues(selectedAttrsAndValues) 
					|| !shouldCopyTrigger(trigger) || (isMerge && triggerAlreadyExists(trigger))) {
				// If the trigger refers to attributes that are not in the model, don't copy it!
				continue;
			}
			
			Trigger sourceCopy = decoration.createTriggerCopy(trigger);
			if (renamedAttributes != null) { // renaming needed
				// Renaming and setName change a working copy of the source trigger; the final copy
				// is taken from it afterwards, so it carries both changes.
				sourceCopy.renameAttributes (renamedAttributes);
			}
			// The copied name is made unique against this decoration's triggers, not the source's.
			// The source model name is appended unless it contains "tmp".
			StringBuilder name = new StringBuilder(calcCopiedTriggerName(trigger.name));
			
			name.append(" Imported from model");
			if (!decoration.model.getName().contains("tmp"))
				name.append(" " + decoration.model.getName());
			sourceCopy.setName(name.toString());
			triggers.add(createTriggerCopy(sourceCopy));
		}
	}

	private boolean triggerAlreadyExists(Trigger trigger) {
		for (Trigger currTrig: triggers) {
			if (currTrig.equals(trigger)) {
				return true;
			}
		}
		return false;
	}

	/**
	 *  Throws an exception if there are limitations on the number of triggers in this model 
	 */
	@Override
	public void validateLimits(Object param)
			throws LimitedVersionExceptions.LimitedVersionException {
		// A restricted license is accepted as long as the decoration has no triggers.
		if (model.getLicenseHandler().disableTestDescriptions() && triggers.size() > 0){
			throw new LimitedDecorationException(model.getLicenseHandler());
		}
	}
	
	public void renameAttribute(String oldName, String newName) throws IOException {
		for (Trigger trigger: triggers) {
			trigger.renameAttribute(oldName, newName);
		}
	}

	/** Called when BDD package changes 
	 * @throws IOException */
	public void bddPackageChanged(CartesianProductModel newModel) throws IOException {
		for (Trigger trigger: triggers) {
			trigger.recompute(newModel);
		}
	}

	/** Helper method. Adds a problem of the given type, and sets validity status accordingly.
	 * Assumes problems have been initialized.
	 * @param newStatus
	 * @param problem
	 */
	void addProblemAndSetStatus(Status newStatus, String problem) {

		// Only ERROR and WARNING lists exist, and only after validate; any other status or an
		// earlier call throws.
		problems.get(newStatus).add(problem);
		status = Status.updateStatus(status, newStatus);	
	}
	
	/**
	 * Validates the decoration.
	 */
	public void validate(){
		// Each run rebuilds the problems and resets the status to VALID, so results never
		// accumulate across runs.
		problems = new HashMap<Status, List<String>>();
		problems.put(Status.ERROR, new ArrayList<String>());
		problems.put(Status.WARNING, new ArrayList<String>());
		status = Status.VALID;
		// Problems in the decoration may exist both globally (e.g., not all attributes or values for attribute exist) as well as in triggers
		
		Set<TriggerProblem> triggerProblems = new HashSet<TriggerProblem>();
		Map<String, Trigger> nameToTriggerMap = new HashMap<String, Trigger>();
		boolean dupNameExists = false;
		
		for (Trigger trigger: triggers) {
			// Problems of all triggers are pooled in a set, so each kind is reported once at the
			// decoration level.
			triggerProblems.addAll(trigger.validate(model));
			String trigName = trigger.name;
			Trigger prevWithName = nameToTriggerMap.get(trigName);
			if (prevWithName != null) {
				// The first trigger with a name gets an error for each later duplicate, and each
				// duplicate gets one. The decoration-level message is added once.
				prevWithName.addProblemAndSetStatus(Status.ERROR, "Duplicate trigger name: " + trigName);
				trigger.addProblemAndSetStatus(Status.ERROR, "Duplicate trigger name: " + trigName);
				dupNameExists = true;
			} else {
				nameToTriggerMap.put(trigName, trigger);
			}
		}
		
		if (dupNameExists) {
			addProblemAndSetStatus(Status.ERROR, "Duplicate trigger names exist." + SEE_RELEVANT_TAB);
		}
				
		if (triggerProblems.contains(TriggerProblem.EXPR_PARSING_ERROR)) {
			addProblemAndSetStatus(Status.ERROR, INVALID_EXPR_ERR_MSG + SEE_RELEVANT_TAB);
		}
		if (triggerProblems.contains(TriggerProblem.MISSING_ATTRS)) {
			addProblemAndSetStatus(Status.ERROR, "Model doesn't contain all attributes required by triggers." + SEE_RELEVANT_TAB);
		}
		
		if (triggerProblems.contains(TriggerProblem.MISSING_VALUES)) {
			addProblemAndSetStatus(Status.ERROR, "Model doesn't contain all values required by triggers." + SEE_RELEVANT_TAB);
		}
		
		if (triggerProblems.contains(TriggerProblem.EXPR_PARSING_WARNING)) {
			addProblemAndSetStatus(Status.WARNING, INVALID_EXPR_ERR_MSG + SEE_RELEVANT_TAB);
		}
		
		if (triggerProblems.contains(TriggerProblem.EMPTY_TEMPLATE)) {
			addProblemAndSetStatus(Status.WARNING, "Trigger contains empty template." + SEE_RELEVANT_TAB);
		}
		
		if (triggerProblems.contains(TriggerProblem.TEMPLATE_ERROR)) {
			addProblemAndSetStatus(Status.ERROR, "Error in trigger template. " + SEE_RELEVANT_TAB);
		}
		
		if (triggerProblems.contains(TriggerProblem.TEMPLATE_WARNING)) {
			addProblemAndSetStatus(Status.WARNING, "Warning in trigger template. " + SEE_RELEVANT_TAB);
		}
	}
	
	/** Finds attributes that are not in any trigger. 
	 * 
	 * @return
	 */
	public Set<String> getUnusedAttributes() {
		Set<String> usedAttributes = new HashSet<String>();
		for(Trigger trigger: triggers) {
			usedAttributes.addAll(trigger.getTriggerAttributes());
		}
		Set<String> ununsedAttributes = new HashSet<String>();
		// With no triggers, every model attribute is reported as unused.
		for(String attrName: model.getAttributes().getNames()) {
			if(!usedAttributes.contains(attrName)) {
				ununsedAttributes.add(attrName);
			}
		}
		return ununsedAttributes;
	}
	
	public Status getStatus() {
		// This is VALID until validate has run.
		return status;
	}

	public Map<Status, List<String>> getProblems() {
		if (problems == null) {
			// Validates lazily on first use. The returned lists are read-only views of the current
			// run's lists; a later validate creates new lists and does not change them.
			validate();
		}
		Map<Status, List<String>> res = new HashMap<Status, List<String>>(problems.size());
		for (Map.Entry<Status, List<String>> problemType : problems.entrySet()) {
			res.put(problemType.getKey(),  Collections.unmodifiableList(problemType.getValue()));
		}
		return res;
	}

	/** Adds triggers from data read during an import 
	 * @throws LimitedDecorationException 
	 * @throws ImporterException
	 * @throws IOException */
	public void addTriggers(List<TriggerData> triggersData) throws IOException, ImporterException, LimitedDecorationException {
		// The license is checked before the empty-list shortcut, so a restricted license rejects
		// even an empty import.
		if (model.getLicenseHandler().disableTestDescriptions()) {
			throw new LimitedDecorationException(model.getLicenseHandler());
		}
		
		if (triggersData.isEmpty()) {
			return;
		}
		// All data is verified before anything is imported, so a verification failure adds no
		// triggers.
		verifyTriggers(triggersData);
		importTriggersFromData(triggersData);
		return;
	}

	/** Imports trigger data.
	 * Invoked by {@code addTriggers()}.
	 * @param triggersData
	 * @throws IOException
	 */
	protected abstract void importTriggersFromData(List<TriggerData> triggersData)
			throws IOException;

	/** Verifies triggers data, throws exceptions as appropriate. Invoked by {@code addTriggers}.
	 * 
	 * @param triggersData
	 * @throws ImporterException
	 */
	protected abstract void verifyTriggers(List<TriggerData> triggersData)
			throws ImporterException;
	
}

/*
 * Builds Cucumber feature text for test tasks out of typed triggers: Feature, Background,
 * Scenario, Steps, Tagging and Comments. Triggers come from a free-style decoration, from XML,
 * from imported trigger data or as copies, and the two presence flags are set as Feature or
 * Background triggers are created and are recomputed by validate. getTaskTriggerInfo renders one
 * trigger for one task, adds the type keyword, and builds a parallel outline text plus the task's
 * variable values. CucumberDecorationInfo then groups tasks that share the same sequence of
 * trigger names into one outline, each task adding one row of values. validate enforces the
 * trigger order: one Feature first, at most one Background right after it, and each Scenario
 * followed by Steps that start with a Given step.
 */
package com.ibm.focus.model.cp.decoration;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.export.TestPlanExporter.TestPlanExporterData.LinedDescription;
import com.ibm.focus.importer.CucumberGeneralTriggerData;
import com.ibm.focus.importer.CucumberStepsTriggerData;
import com.ibm.focus.importer.ImporterException;
import com.ibm.focus.importer.TriggerData;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.decoration.CucumberTemplate.CucumberOutlineVariablesAndValues;
import com.ibm.focus.utils.InvalidFileException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class CucumberDecoration extends DecorationWithTypedTriggers {

	public final static String CUCUMBER_DECORATION = "cucumberDecoration";
	
	private static final String MISSING_FEATURE_TRIG_ERR_MSG = "The Feature trigger is missing and it is mandatory.";
	private static final String DUPLICATE_FEATURE_TRIG_ERR_MSG = "The Feature trigger must appear only once.";
	private static final String DISLOC_FEATURE_TRIG_ERR_MSG = "The Feature trigger must be the first trigger.";
	private static final String DUPLICATE_OR_DISLOC_BACKGROUND_TRIG_ERR_MSG = "The Background trigger may appear at most once and only following the Feature trigger.";
	private static final String MISSING_SCENARIO_TRIG_ERR_MSG = "There must be at least one Scenario trigger.";
	private static final String STEPS_FOLLOWING_BACKGROUND_TRIG_COND_ERR_MSG = "Steps triggers following background trigger must apply to first matching test only.";
	private static final String FIRST_STEPS_FOLLOWING_BACKGROUND_NOT_GIVEN_ERR_MSG = "First steps trigger following the background trigger must start with a 'given' step.";
	private static final String FIRST_STEPS_FOLLOWING_SCENARIO_NOT_GIVEN_ERR_MSG = "First steps trigger following a scenario trigger must start with a 'given' step.";
	private static final String NO_STEPS_FOLLOWING_SCENARIO_ERR_MSG = "Scenario trigger must be followed by at least one steps trigger.";
	
	/**
	 * Set to true by createNewTrigger or newTriggerFromXML when a trigger of that type is created;
	 * validate recomputes both flags from the actual trigger counts.
	 */
	private boolean hasFeatureTrigger = false;
	private boolean hasBackgroundTrigger = false;
	
	public CucumberDecoration(CartesianProductModel model, String decoration_name) {
		super(model, decoration_name);
	}
	
	/**
	 * Each free-style trigger's template text is rewrapped in a CucumberSingleTemplateContainer
	 * and typed SCENARIO, keeping its name, condition, appliance and newline suppression.
	 * Inserting at index i keeps the original order. The cast requires every free-style trigger to
	 * hold a SingleTemplateContainer. No FEATURE trigger is created, so both flags stay false.
	 */
	public CucumberDecoration(FreeStyleDecoration freeStyleDec) {
		super(freeStyleDec.model, freeStyleDec.decorationName);
		Trigger trigger;
		SingleTemplateContainer triggerTemplate;
		CucumberSingleTemplateContainer newTemplate;
		CucumberTrigger newTrigger;
		for (int i = 0; i < freeStyleDec.triggers.size(); i++) {
			trigger = freeStyleDec.triggers.get(i);
			triggerTemplate = (SingleTemplateContainer)trigger.getTemplate();
			newTemplate = new CucumberSingleTemplateContainer(triggerTemplate.template.toString());
			newTrigger = new CucumberTrigger(trigger.getName(), TriggerType.SCENARIO, newTemplate, 
					                             trigger.getTriggerCondition(), trigger.getAppliance(), 
					                             trigger.isNewLineSuppressed());
			triggers.add(i, newTrigger);
		}
	}

	@Override
	protected Trigger createNewTrigger(String name, ITriggerType type,
									   ITriggerTemplateContainer decoration, ITriggerCondition triggerCond,
									   TemplateAppliance apply, boolean suppressNewLines) {
		// The assert only runs with assertions enabled; otherwise a type that is not a TriggerType
		// fails at the cast below with a ClassCastException.
		assert(type instanceof TriggerType);
		if (type == TriggerType.FEATURE) {
			hasFeatureTrigger = true;
		} else if (type == TriggerType.BACKGROUND) {
			hasBackgroundTrigger = true;
		}
		return new CucumberTrigger(name, (TriggerType)type, decoration, triggerCond, apply, suppressNewLines);
	}

	@Override
	protected Trigger newTriggerFromXML(Element elem) throws InvalidFileException, IOException {
		CucumberTrigger newTrigger = new CucumberTrigger(elem, model);
		if (newTrigger.type == TriggerType.FEATURE) {
			hasFeatureTrigger = true;
		} else if (newTrigger.type == TriggerType.BACKGROUND) {
			hasBackgroundTrigger = true;
		}
		return newTrigger;
	}

	@Override
	protected boolean shouldCopyTrigger(Trigger addedTrigger) {
		if ((addedTrigger instanceof CucumberTrigger) && 
				  (((CucumberTrigger)addedTrigger).type == TriggerType.FEATURE)) {
			for (Trigger currTrigger : triggers) {
				if ((currTrigger instanceof CucumberTrigger) && 
					(((CucumberTrigger)currTrigger).type == TriggerType.FEATURE)) {
					return false;
				}
			}
		}
		return true;
	}
	
	@Override
	protected Trigger createTriggerCopy(Trigger trigger) throws IOException {
		return new CucumberTrigger(trigger, model);
	}

	@Override
	protected DecorationInfo createDecorationInfo(
			Map<Task, List<TaskTriggerInfo>> taskToDecoration,
			String errorMessage, List<Task> tasks) {
		return new CucumberDecorationInfo(taskToDecoration, errorMessage, tasks);
	}

	@Override
	protected List<TaskTriggerInfo> getTaskTriggerInfo(Task task,
			String[] taskAsArray, Trigger trigger, Integer testNumber,
			String goodBadPath, List<String> relevantReqs,
			List<Integer> scores, List<Integer> priorities) {

		// getDescription fills descriptionList, and only its first entry is used. An empty
		// rendering returns null, so no info is recorded for this trigger on this task.
		List<String> descriptionList = new ArrayList<>();
		List<LinedDescription> linedDescriptions = new ArrayList<>();
		trigger.decoration.getDescription(1, model.getAttributes(), relevantReqs, taskAsArray, testNumber, model.getModelTag(), goodBadPath, descriptionList, linedDescriptions, scores, priorities);
		String description1 = descriptionList.get(0);
		if (description1.isEmpty()) {
			return null;
		} else {
			TriggerType triggerType = ((CucumberTrigger)trigger).type;
			if (triggerType == TriggerType.TAGGING) {
				// Requirement names become Cucumber tags, e.g. "Req_12 @smoke" becomes "@Req_12
				// @smoke".
				description1 = description1.replaceAll("Req_", "@Req_");
			}
			// Feature, Background and Scenario text gets a keyword prefix unless it already starts
			// with "Type:", e.g. "Login works" becomes "Scenario: Login works". Steps, Tagging and
			// Comments text is emitted as rendered.
			if (triggerType != TriggerType.STEPS && triggerType != TriggerType.TAGGING && triggerType != TriggerType.COMMENTS &&
				!description1.startsWith(triggerType + ":")) {
				description1 = triggerType + ": " + description1;
			}
			ICucumberTriggerTemplateContainer trigDecoration = (ICucumberTriggerTemplateContainer)trigger.decoration;
			String descriptionOutline = trigDecoration.getDescriptionOutline();
			if (triggerType == TriggerType.SCENARIO) {
				// The indexOf(":")+2 cut drops the colon and the space after it, which the
				// startsWith check guarantees. For example, "Scenario: Login" becomes "Login" and
				// then "Scenario Outline: Login".
				if (descriptionOutline.startsWith(triggerType + ": ")) {
					descriptionOutline = descriptionOutline.substring(descriptionOutline.indexOf(":")+2);
				}
				descriptionOutline = triggerType + " Outline: " + descriptionOutline;
			} else if (triggerType != TriggerType.STEPS && triggerType != TriggerType.TAGGING && triggerType != TriggerType.COMMENTS &&
						!descriptionOutline.startsWith(triggerType + ":")) {
				descriptionOutline = triggerType + ": " + descriptionOutline;
			}

			// These per-test values later fill the value rows of the outline group that this task
			// falls into.
			CucumberOutlineVariablesAndValues descriptionVarValues = 
					trigDecoration.getTestVariablesAndValues(model.getAttributes(), testNumber, 
															 goodBadPath, taskAsArray);
			TaskTriggerInfo info = new CucumberTaskTriggerInfo(description1, descriptionOutline, 
					trigger.isNewLineSuppressed(),trigger.name, triggerType, trigger.getTemplateAttributes(), descriptionVarValues);
			return Collections.singletonList(info);
		}
	}

	@Override
	public DecorationType getDecorationType() {
		return DecorationType.CUCUMBER;
	}

	@Override
	protected void importTriggersFromData(List<TriggerData> triggersData) throws IOException {
		CucumberTrigger trigger;
		CucumberGeneralTriggerData generalTrigger;
		CucumberStepsTriggerData stepTrigger;
		int featureCount = 0;
		int backgroundCount = 0;
		int scenarioCount = 0;
		int taggingCount = 0;
		int commentsCount = 0;
		int stepsCount = 0;

		for (int i = 0; i < triggersData.size(); i++) {
			trigger = null;
			if (triggersData.get(i) instanceof CucumberGeneralTriggerData) {
				generalTrigger = (CucumberGeneralTriggerData)triggersData.get(i);
				switch (generalTrigger.getTriggerType()) {
				case FEATURE:
					++featureCount;
					trigger = new CucumberTrigger(generalTrigger, TriggerType.FEATURE.toString() + " " + featureCount, model);
					break;
				case BACKGROUND:
					++backgroundCount;
					trigger = new CucumberTrigger(generalTrigger, TriggerType.BACKGROUND.toString() + " " + backgroundCount, model);
					break;
				case SCENARIO:
					++scenarioCount;
					trigger = new CucumberTrigger(generalTrigger, TriggerType.SCENARIO.toString() + " " + scenarioCount, model);
					break;
				case TAGGING:
					++taggingCount;
					trigger = new CucumberTrigger(generalTrigger, TriggerType.TAGGING.toString() + " " + taggingCount, model);
					break;
				case COMMENTS:	
					++commentsCount;
					trigger = new CucumberTrigger(generalTrigger, TriggerType.COMMENTS.toString() + " " + commentsCount, model);
					break;
				default:
					break;
				}
			} else {
				++stepsCount;
				stepTrigger = (CucumberStepsTriggerData)triggersData.get(i);
				trigger = new CucumberTrigger(stepTrigger, TriggerType.STEPS.toString() + " " + stepsCount, model);
			}
			triggers.add(trigger);
		}
	}

	@Override
	protected void verifyTriggers(List<TriggerData> triggersData) throws ImporterException {
		TriggerData trigger;
		CucumberStepsTriggerData testStepTrigger;

		for (int i = 0; i < triggersData.size(); ++i) {
			trigger = triggersData.get(i);
			if (!(trigger instanceof CucumberGeneralTriggerData) && !(trigger instanceof CucumberStepsTriggerData)) {
				throw new ImporterException("List of triggers should contain only cucumber triggers");
			} else if (trigger instanceof CucumberStepsTriggerData) {
				testStepTrigger = (CucumberStepsTriggerData)trigger;  
				// Make sure all steps in the steps trigger refer to all the step details  
				if (testStepTrigger.getReservedWord().size() != testStepTrigger.getActionName().size() || 
					testStepTrigger.getReservedWord().size() != testStepTrigger.getActionData().size() || 
					testStepTrigger.getReservedWord().size() != testStepTrigger.getActionTemplate().size()	||
					testStepTrigger.getReservedWord().size() != testStepTrigger.getActionArgRows().size()	||
					testStepTrigger.getReservedWord().size() != testStepTrigger.getCategory().size()) {
					throw new ImporterException("Trigger number " + (i + 1) +
															 " has different size of steps for each step attribute");
				} if (testStepTrigger.getActionName().contains("")) {
					throw new ImporterException("Trigger number " + (i + 1) + " has an empty action name");
				}
			}
		}
	}
	
	@Override
	public void validate() {
		super.validate();
		// An empty list skips every check, so no missing Feature or Scenario error is reported and
		// the flags keep their previous values.
		if (triggers.isEmpty()) {
			return;
		}
		
		int featureCount = 0;
		int backgroundCount = 0;
		int scenarioCount = 0;
		boolean stepsOrTaggingFound = false;
		
		List<Trigger> featureTriggers = new ArrayList<>();
		List<Trigger> backgroundTriggers = new ArrayList<>();
		
		CucumberTrigger following;
		boolean followingStepsFound;
		TriggerType type;
		boolean firstFollowingSteps;
		
		int currInd  = 0;
		for (Trigger trigger : triggers) {
			// Every trigger in the list is assumed to be a CucumberTrigger.
			type = ((CucumberTrigger)trigger).type;
			if (type == TriggerType.FEATURE) {
				++featureCount;
				featureTriggers.add(trigger);
				// Only the first Feature is checked for position; later ones add only the
				// duplicate error here and are marked after the loop. Comments triggers do not set
				// stepsOrTaggingFound, so a Comments trigger may precede the Feature.
				if (featureCount > 1) {
					addProblemAndSetStatus(Status.ERROR, DUPLICATE_FEATURE_TRIG_ERR_MSG);
				} else if (backgroundCount > 0 || scenarioCount > 0 || stepsOrTaggingFound) {
					addProblemAndSetStatus(Status.ERROR, DISLOC_FEATURE_TRIG_ERR_MSG);
					trigger.addProblemAndSetStatus(Status.ERROR, DISLOC_FEATURE_TRIG_ERR_MSG);
				}
			} else if (type == TriggerType.BACKGROUND) {
				++backgroundCount;
				backgroundTriggers.add(trigger);
				if (backgroundCount > 1) {				
					addProblemAndSetStatus(Status.ERROR, DUPLICATE_OR_DISLOC_BACKGROUND_TRIG_ERR_MSG);
				} else if (scenarioCount > 0 || stepsOrTaggingFound) {
					addProblemAndSetStatus(Status.ERROR, DUPLICATE_OR_DISLOC_BACKGROUND_TRIG_ERR_MSG);
					trigger.addProblemAndSetStatus(Status.ERROR, DUPLICATE_OR_DISLOC_BACKGROUND_TRIG_ERR_MSG);
				} else {
					// make sure all following steps apply to the first matching test only
					firstFollowingSteps = true;
					// Scans forward until the first Scenario or Tagging trigger. Every Steps
					// trigger in that span must apply to the first test only, and the first one
					// must start with Given. Feature, Comments and Background triggers in the span
					// are passed over.
					for (int i = currInd + 1; i < triggers.size(); i++) {
						following = (CucumberTrigger)triggers.get(i);
						if (following.type == TriggerType.SCENARIO || following.type == TriggerType.TAGGING) {
							break;
						} else if (following.type == TriggerType.STEPS) {
							if (following.getAppliance() != TemplateAppliance.FIRST_TEST) {
								addProblemAndSetStatus(Status.ERROR, STEPS_FOLLOWING_BACKGROUND_TRIG_COND_ERR_MSG);
								following.addProblemAndSetStatus(Status.ERROR, STEPS_FOLLOWING_BACKGROUND_TRIG_COND_ERR_MSG);
							}
							if (firstFollowingSteps) {
								firstFollowingSteps = false;
								if (!((CucumberStepsTemplateContainer)following.decoration).startsWithGiven()) {
									addProblemAndSetStatus(Status.ERROR, FIRST_STEPS_FOLLOWING_BACKGROUND_NOT_GIVEN_ERR_MSG);
									following.addProblemAndSetStatus(Status.ERROR, FIRST_STEPS_FOLLOWING_BACKGROUND_NOT_GIVEN_ERR_MSG);
								}
							}
						}
					}
				}
			} else if (type == TriggerType.SCENARIO) {
				++scenarioCount;
				// make sure a steps triggers follows
				followingStepsFound = false;
				// Looks for the first Steps trigger after this Scenario and checks only that one
				// for a leading Given. A later Scenario ends the search only when both scenarios
				// are unconditional. For example, in [Scenario A (conditional), Scenario B,
				// Steps], A still reaches the Steps. Tagging and Comments triggers never stop the
				// search.
				for (int i = currInd + 1; i < triggers.size(); i++) {
					following = (CucumberTrigger)triggers.get(i);
					if (following.type == TriggerType.SCENARIO) {
						if (!trigger.isConditional() && !following.isConditional()) {
							break;
						}
					} else if (following.type == TriggerType.STEPS) {
						followingStepsFound = true;
						if (!((CucumberStepsTemplateContainer)following.decoration).startsWithGiven()) {
							addProblemAndSetStatus(Status.ERROR, FIRST_STEPS_FOLLOWING_SCENARIO_NOT_GIVEN_ERR_MSG);
							following.addProblemAndSetStatus(Status.ERROR, FIRST_STEPS_FOLLOWING_SCENARIO_NOT_GIVEN_ERR_MSG);
						}
						break;
					}
				}
				if (!followingStepsFound) {
					addProblemAndSetStatus(Status.ERROR, NO_STEPS_FOLLOWING_SCENARIO_ERR_MSG);
					trigger.addProblemAndSetStatus(Status.ERROR, NO_STEPS_FOLLOWING_SCENARIO_ERR_MSG);
				}
			} else if (type == TriggerType.STEPS || type == TriggerType.TAGGING) {
				stepsOrTaggingFound = true;
			}
			// Tracks the position of the for-each element so the inner scans can start just after
			// it.
			++currInd;
		}
		
		if (featureCount == 0) {
			addProblemAndSetStatus(Status.ERROR, MISSING_FEATURE_TRIG_ERR_MSG);
		} else if (featureCount > 1) {
			// Duplicate Features are marked on every Feature trigger here, because only after the
			// loop is the full set known.
			for (Trigger trig : featureTriggers) {
				trig.addProblemAndSetStatus(Status.ERROR, DUPLICATE_FEATURE_TRIG_ERR_MSG);
			}
		}
		hasFeatureTrigger = featureCount > 0;
		
		hasBackgroundTrigger = backgroundCount > 0;
		if (backgroundCount > 1) {
			for (Trigger trig : backgroundTriggers) {				
				trig.addProblemAndSetStatus(Status.ERROR, DUPLICATE_OR_DISLOC_BACKGROUND_TRIG_ERR_MSG);
			}
		}
		
		if (scenarioCount == 0) {
			addProblemAndSetStatus(Status.ERROR, MISSING_SCENARIO_TRIG_ERR_MSG);
		}
	}

	public boolean isHasFeatureTrigger() {
		return hasFeatureTrigger;
	}
	
	public boolean isHasBackgroundTrigger() {
		return hasBackgroundTrigger;
	}
		
	/**
	 * Rendered trigger infos per task, with grouping of tasks into shared outlines.
	 */
	public static class CucumberDecorationInfo extends DecorationInfo {

		public CucumberDecorationInfo(
				Map<Task, List<TaskTriggerInfo>> taskDecorationInfo,
				String errorMessage, List<Task> testPlan) {
			super(taskDecorationInfo, errorMessage, testPlan);
		}
		
		/**
		 * Tasks are visited in test-plan order. If a task's first info is Feature or Background,
		 * it is split off into its own outline, together with an immediately following Background;
		 * this outline is added each time such a task appears. The remaining infos are keyed by
		 * their list of trigger names, so tasks with the same sequence share one outline and each
		 * adds a row. For example, T1 [Feature 1, Scenario 1, Steps 1] and T2 [Scenario 1, Steps
		 * 1] give a feature outline, then one scenario outline with two rows.
		 */
		public List<CucumberDescriptionOutline> getDescriptionsOutlines() {
			List<CucumberDescriptionOutline> outlines = new ArrayList<>();
			List<String> triggersGroup;
			CucumberDescriptionOutline outline;
			Map<List<String>, CucumberDescriptionOutline> triggersGroupToOutline = new HashMap<>();
			for (Task t : testPlan) {
				// Copied because leading infos are removed below; every task in testPlan needs an
				// entry in taskDecorationInfo, or the copy throws a NullPointerException.
				List<TaskTriggerInfo> infos = new ArrayList<>(taskDecorationInfo.get(t));
				if (!infos.isEmpty()) {
					if (((CucumberTaskTriggerInfo)infos.get(0)).triggerType == TriggerType.FEATURE ||
						((CucumberTaskTriggerInfo)infos.get(0)).triggerType == TriggerType.BACKGROUND) {
						List<TaskTriggerInfo> featureInfos = new ArrayList<>();
						featureInfos.add(infos.get(0));
						infos.remove(0);
						if (!infos.isEmpty() && ((CucumberTaskTriggerInfo)infos.get(0)).triggerType == TriggerType.BACKGROUND) {
							featureInfos.add(infos.get(0));
							infos.remove(0);
						}
						outline = new CucumberDescriptionOutline(featureInfos);		
						outlines.add(outline);
					} 
					triggersGroup = new ArrayList<>();
					CucumberOutlineVariablesAndValues taskVarValues = new CucumberOutlineVariablesAndValues();
					for (TaskTriggerInfo info : infos) {
						triggersGroup.add(info.triggerName);
						CucumberTaskTriggerInfo cuInfo = (CucumberTaskTriggerInfo)info;
						taskVarValues.append(cuInfo.templateVariablesValues);
					}
					// List keys compare element by element, so only the same names in the same
					// order match. A fresh list is built per task, so a key is never changed after
					// being stored.
					outline = triggersGroupToOutline.get(triggersGroup);
					if (outline == null) {
						outline = new CucumberDescriptionOutline(infos);
						triggersGroupToOutline.put(triggersGroup, outline);
						outlines.add(outline);
					}
					outline.varValuesList.add(taskVarValues.getVarNameToValue());
				}
			}

			return outlines;
		}
	}
	
	/**
	 * Holds one outline group: the outline text of each trigger in order, the variable names taken
	 * from the infos that created the group, and one name-to-value map per task added by
	 * getDescriptionsOutlines.
	 */
	public static class CucumberDescriptionOutline {
		public List<String> outlines;
		public List<String> varNames;
		public List<Map<String,String>> varValuesList;
		
		public CucumberDescriptionOutline(List<TaskTriggerInfo> infos) {
			outlines = new ArrayList<>();
			varNames = new ArrayList<>();
			varValuesList = new ArrayList<>();
			CucumberOutlineVariablesAndValues outlineVars = new CucumberOutlineVariablesAndValues();
			for (TaskTriggerInfo info : infos) {
				CucumberTaskTriggerInfo cuInfo = (CucumberTaskTriggerInfo)info;
				outlines.add(cuInfo.templateOutlineText);
				outlineVars.append(cuInfo.templateVariablesValues);
			}
			varNames.addAll(outlineVars.getVarNames());
		}
	}
	
	/**
	 * Adds the outline text, the per-test variable values and the trigger type to the plain
	 * rendered text.
	 */
	public static class CucumberTaskTriggerInfo extends TaskTriggerInfo {
		public String templateOutlineText;
		public CucumberOutlineVariablesAndValues templateVariablesValues;
		public TriggerType triggerType;
		
		public CucumberTaskTriggerInfo(String text, String templateOutlineText, boolean suppress, String name, TriggerType triggerType,
				                       Set<String> templateAttrs, CucumberOutlineVariablesAndValues variablesValues) {
			super(text, suppress, name, templateAttrs);
			this.templateOutlineText = templateOutlineText;
			this.templateVariablesValues = variablesValues;
			this.triggerType = triggerType;
		}
	}
	
	/**
	 * Typed trigger whose type is set by whichever constructor built it, and which adds format
	 * checks for Tagging and Comments templates.
	 */
	public static class CucumberTrigger extends TypedTrigger {
		
		///////////// basic validation patterns for tagging and comments triggers /////////////////
		// wildcard regex
		private static final String wildcardsPattern = "(<(att_name|att_val_desc) = [a-zA-Z_$][a-zA-Z_$0-9]*>)";
		
		// tag template regex
		private static final String tagPattern = "@[^@\\s]*";
		private static final String tagWithWildcardsPattern = tagPattern + wildcardsPattern + "*";
		private static final String tagsSequencePattern = "(" + tagWithWildcardsPattern + "\\s*)+";
		
		private static final Pattern tagTemplatePattern = Pattern.compile(tagsSequencePattern);
		private static final Pattern wildcardsTemplatePattern = Pattern.compile(wildcardsPattern + "+");
		
		//Comment template regex
		private static final Pattern commentTemplatePattern = Pattern.compile("^((\\s)*#[^\r\n]*(\\s)*)+");
		
		
		private TriggerType type;
		
		public CucumberTrigger(Element triggerElem, CartesianProductModel model) throws InvalidFileException, IOException {
			super(triggerElem, model);
			// triggerTypeNameToType returns null for an unknown name, which leaves type null.
			type = TriggerType.triggerTypeNameToType(getTypeNameFromXML(triggerElem));
		}
		
		public CucumberTrigger(String name, TriggerType type, ITriggerTemplateContainer template,
				ITriggerCondition triggerCondition, TemplateAppliance apply, boolean suppress) {
			super(name, template, triggerCondition, apply, suppress);
			this.type = type;
		}
		
		public CucumberTrigger(Trigger other, CartesianProductModel model) throws IOException {
			super(other, model);
			type = ((CucumberTrigger)other).type;
		}
		
		/**
		 * An unmatched type falls to the default case and leaves type unset.
		 */
		CucumberTrigger(CucumberGeneralTriggerData trigger, String name, CartesianProductModel model) throws IOException {
			super(trigger, name, new CucumberSingleTemplateContainer(trigger.getTemplate()), model);
			
			switch (trigger.getTriggerType()) {
			case FEATURE:
				type = TriggerType.FEATURE;
				break;
			case BACKGROUND:
				type = TriggerType.BACKGROUND;
				break;
			case SCENARIO:
				type = TriggerType.SCENARIO;
				break;
			case TAGGING:
				type = TriggerType.TAGGING;
				break;
			case COMMENTS:
				type = TriggerType.COMMENTS;
				break;
			default:
				break;
			}
		}
		
		CucumberTrigger(CucumberStepsTriggerData trigger, String name, CartesianProductModel model) throws IOException {
			super(trigger, name, new CucumberStepsTemplateContainer(trigger.getReservedWord(), trigger.getCategory(), 
						  		  						  		trigger.getActionName(), trigger.getActionTemplate(), 
						  		  						  		trigger.getActionData(), trigger.getActionArgRows()), 
				  model);
			type = TriggerType.STEPS;
		}

		@Override
		public ITriggerType getType() {
			return this.type;
		}
		
		@Override
		public void setType(ITriggerType type) {
			assert(type instanceof TriggerType);
			this.type = (TriggerType)type;
		}
		
		@Override
		protected void initSingleTemplate(Element elem) throws InvalidFileException {
			decoration = new CucumberSingleTemplateContainer(elem);
		}
		
		@Override
		Set<TriggerProblem> validate(CartesianProductModel model) {
			Set<TriggerProblem> problemSet = super.validate(model);
			String templateText = decoration.toString();
			switch (type) {
			case TAGGING:
				if (!validateTemplateMatchPattern(templateText, tagTemplatePattern)) {
					addErrorToProblemSet(problemSet, "Invalid format for tagging trigger. Should be @tag1 @tag2...");
				}
				if (validateTemplateContainPattern(templateText, wildcardsTemplatePattern)) {
					addWarningToProblemSet(problemSet, "Using an attribute wildcard within a tagging trigger can lead to an invalid tag format when the attribute values contain spaces");
				}
				break;
			case COMMENTS:
				if (!validateTemplateMatchPattern(templateText, commentTemplatePattern)) {
					addErrorToProblemSet(problemSet, "Invalid format for commenting trigger. Should be #Comment...");
				}
				break;
			default:
				break;
			}
			return problemSet;
		}

		private  void addErrorToProblemSet(Set<TriggerProblem> problemSet, String message) {
			addProblemAndSetStatus(Status.ERROR, message);
			problemSet.add(TriggerProblem.TEMPLATE_ERROR);
		}
		
		private  void addWarningToProblemSet(Set<TriggerProblem> problemSet, String message) {
			addProblemAndSetStatus(Status.WARNING, message);
			problemSet.add(TriggerProblem.TEMPLATE_WARNING);
		}
		
		/**
		 * matches() requires the whole template to fit the pattern, while find() below accepts any
		 * occurrence.
		 */
		private boolean validateTemplateMatchPattern(String templateText, Pattern pattern) {
			Matcher m = pattern.matcher(templateText);
			m.reset();
			return m.matches();
		}
		
		private boolean validateTemplateContainPattern(String templateText, Pattern pattern) {
			Matcher m = pattern.matcher(templateText);
			m.reset();
			return m.find();
		}

		@Override
		public boolean equals(Object o) {
			if (!super.equals(o)) {
				return false;
			}
			if (type == ((CucumberTrigger)o).type) {
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			return super.hashCode();
		}
	}

	public static enum TriggerType implements ITriggerType {
		FEATURE("Feature"), BACKGROUND("Background"), SCENARIO("Scenario"), 
		STEPS("Steps"), TAGGING("Tagging"), COMMENTS("Comments");
		
		private final String representation;
		
		TriggerType(String text) {
			representation = text;		
		}
		
		@Override
		public String toString() {
			return representation;
		}
		
		/**
		 * Matches the exact, case-sensitive display text, e.g. "Steps" gives STEPS.ordinal(); any
		 * other text gives -1, and a null argument throws a NullPointerException.
		 */
		public static int stringToOrdinal(String typeStr) {
			if (typeStr.equals(FEATURE.toString())) {
				return FEATURE.ordinal();
			} else if (typeStr.equals(BACKGROUND.toString())) {
				return BACKGROUND.ordinal();
			} else if (typeStr.equals(SCENARIO.toString())) {
				return SCENARIO.ordinal();
			} else if (typeStr.equals(STEPS.toString())) {
				return STEPS.ordinal();
			} else if (typeStr.equals(TAGGING.toString())) {
				return TAGGING.ordinal();
			} else if (typeStr.equals(COMMENTS.toString())) {
				return COMMENTS.ordinal();
			} else {
				return -1;
			}
		}
		
		/**
		 * Same matching as stringToOrdinal, but an unknown name gives null instead of -1.
		 */
		public static TriggerType triggerTypeNameToType(String typeStr) {
			if (typeStr.equals(FEATURE.toString())) {
				return FEATURE;
			} else if (typeStr.equals(BACKGROUND.toString())) {
				return BACKGROUND;
			} else if (typeStr.equals(SCENARIO.toString())) {
				return SCENARIO;
			} else if (typeStr.equals(STEPS.toString())) {
				return STEPS;
			} else if (typeStr.equals(TAGGING.toString())) {
				return TAGGING;
			} else if (typeStr.equals(COMMENTS.toString())) {
				return COMMENTS;
			} else {
				return null;
			}
		}
	}
}

/*
 * Implements the structured decoration, in which every trigger is tagged with one of five sections
 * (preconditions, test steps, expected results, test case description, test case name) and the
 * text made for each test is grouped by section. processTestPlan resets a per-task test step
 * counter and then runs the inherited processing. getTaskTriggerInfo asks one trigger's template
 * container for text and wraps it as StructuredTaskTriggerInfo tagged with its section.
 * StructuredDecorationInfo concatenates those texts per section and test, and can also lay them
 * out as aligned line tables. Importing turns importer data into typed triggers, and
 * verifyTriggers checks that data.
 */
package com.ibm.focus.model.cp.decoration;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.export.TestPlanExporter.TestPlanExporterData.LinedDescription;
import com.ibm.focus.importer.FreeTemplateTriggerData;
import com.ibm.focus.importer.ImporterException;
import com.ibm.focus.importer.PreconditionsTriggerData;
import com.ibm.focus.importer.TestCaseDescriptionTriggerData;
import com.ibm.focus.importer.TestCaseNameTriggerData;
import com.ibm.focus.importer.TestStepsTriggerData;
import com.ibm.focus.importer.TriggerData;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.utils.InvalidFileException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class StructuredDecoration extends DecorationWithTypedTriggers {
	
	public static final String STRUCTURED_DECORATION = "structuredDecoration";
	
	/**
	 * Declaration order fixes each ordinal, which getLinedDescriptions uses as the index of its
	 * per-section lists; computeDescriptions also joins the sections in this order.
	 */
	public enum TriggerType implements ITriggerType {
		PRECONDITIONS("Preconditions"),
		TEST_STEPS("Test_Steps"),
		EXPECTED_RESULTS("Expected_Results"),
		TEST_CASE_DESCRIPTION("Test_Case_Description"),
		TEST_CASE_NAME("Test_Case_Name");
		
		private final String representation;
		
		private TriggerType(String representation) {
			this.representation = representation;
		}
		
		/**
		 * Hard-coded to the five constants, so it has to match values().length whenever a constant
		 * is added.
		 */
		public static int size() {
			return 5;
		}
		
		@Override 
		public String toString() {
			return representation;
		}
		
		/**
		 * Maps a section's display string to its ordinal, e.g. "Test_Steps" gives 1; an unknown
		 * string gives -1, and a null argument throws NullPointerException.
		 */
		public static int stringToOrdinal(String typeStr) {
			if(typeStr.equals(PRECONDITIONS.toString())) {
				return PRECONDITIONS.ordinal();
			} else if(typeStr.equals(TEST_STEPS.toString())) {
				return TEST_STEPS.ordinal();
			} else if(typeStr.equals(TEST_CASE_NAME.toString())) {
				return TEST_CASE_NAME.ordinal();
			}else if(typeStr.equals(TEST_CASE_DESCRIPTION.toString())) {
				return TEST_CASE_DESCRIPTION.ordinal();
			} else if(typeStr.equals(EXPECTED_RESULTS.toString())) {
				return EXPECTED_RESULTS.ordinal();
			} else {
				return -1;
			}
		}
		
		/**
		 * Same lookup, but returns the constant; an unknown string gives null, which the XML
		 * constructor then stores as the trigger's type.
		 */
		public static TriggerType triggerTypeNameToType(String typeStr) {
			if(typeStr.equals(PRECONDITIONS.toString())) {
				return PRECONDITIONS;
			} else if(typeStr.equals(TEST_STEPS.toString())) {
				return TEST_STEPS;
			} else if(typeStr.equals(TEST_CASE_NAME.toString())) {
				return TEST_CASE_NAME;
			} else if(typeStr.equals(TEST_CASE_DESCRIPTION.toString())) {
				return TEST_CASE_DESCRIPTION;
			} else if(typeStr.equals(EXPECTED_RESULTS.toString())) {
				return EXPECTED_RESULTS;
			} else {
				return null;
			}
		}
	}
	
	/* ----- Inner Classes ----- */
	public static class StructuredTrigger extends TypedTrigger {
		
		private TriggerType type;

		public StructuredTrigger(Element triggerElem, CartesianProductModel model)
				throws InvalidFileException, IOException {
			super(triggerElem, model);
			// An unrecognised type name in the XML leaves type null instead of raising an error.
			type = TriggerType.triggerTypeNameToType(getTypeNameFromXML(triggerElem));
		}

		public StructuredTrigger(String name, TriggerType type,
				ITriggerTemplateContainer template, ITriggerCondition triggerCondition,
				TemplateAppliance apply, boolean suppress) {
			super(name, template, triggerCondition, apply, suppress);
			this.type = type;
		}
		
		public StructuredTrigger(Trigger other, CartesianProductModel model) throws IOException {
			super(other, model);
			// Casts other to StructuredTrigger, so passing any other Trigger subclass throws
			// ClassCastException.
			this.type = ((StructuredTrigger) other).type;
		}		
		
		// Importer Constructors
		StructuredTrigger(PreconditionsTriggerData trigger, String name, CartesianProductModel model) throws IOException {
			// Each importer constructor fixes the section from the data class: preconditions,
			// names and descriptions get a SingleTemplateContainer, while test steps get a
			// TestStepsTemplateContainer holding steps and expected results together.
			super(trigger, name, new SingleTemplateContainer(trigger.getTemplate()),
					model);
			type = TriggerType.PRECONDITIONS;
		}
		
		StructuredTrigger(TestCaseNameTriggerData trigger, String name, CartesianProductModel model) throws IOException {
			super(trigger, name, new SingleTemplateContainer(trigger.getTemplate()),
					model);
			type = TriggerType.TEST_CASE_NAME;			
		}
		
		StructuredTrigger(TestCaseDescriptionTriggerData trigger, String name, CartesianProductModel model) throws IOException {
			super(trigger, name, new SingleTemplateContainer(trigger.getTemplate()),
					model);
			type = TriggerType.TEST_CASE_DESCRIPTION;
		}

		StructuredTrigger(TestStepsTriggerData trigger, String name, CartesianProductModel model) throws IOException {
			super(trigger, name, new TestStepsTemplateContainer(trigger.getTestSteps(),trigger.getExpectedResult()),
					model);
			type = TriggerType.TEST_STEPS;
		}
		
		/* Getters and Setters */
		@Override
		public ITriggerType getType() {
			return this.type;
		}
		
		@Override
		public void setType(ITriggerType type) {
			// Checked only when assertions are enabled; otherwise a foreign ITriggerType fails at
			// the cast with ClassCastException.
			assert type instanceof TriggerType;
			this.type = (TriggerType) type;
		}

		/* Other Methods */
		@Override
		public boolean equals(Object o) {
			if (!super.equals(o))
				return false;
			
			// This cast runs only after super.equals has accepted o, and the section type must
			// then match as well.
			StructuredTrigger other = (StructuredTrigger) o;
			if (this.type == other.type) 
				return true;
			else return false;
		}
		
		@Override
		public int hashCode() {
			// Ignores type, which still keeps the hashes of equal triggers equal; triggers that
			// differ only by section share a hash.
			return super.hashCode();
		}

	}
	
	public static class StructuredTaskTriggerInfo extends TaskTriggerInfo {
		/**
		 * Holds a TriggerType display string, used as a map key in computeDescriptions and turned
		 * into an index by stringToOrdinal in getLinedDescriptions.
		 */
		public final String templateType;
		/**
		 * Stays null unless the six-argument constructor is used, which accepts only the test-step
		 * and expected-result sections.
		 */
		private LinedDescription linedTemplate = null;
		
		public StructuredTaskTriggerInfo(String text, String templateType, boolean suppress, String name, Set<String> templateAttrs) {
			super(text, suppress, name, templateAttrs);
			this.templateType = templateType;
		}
		
		public StructuredTaskTriggerInfo(String text, String templateType, boolean suppress, String name, Set<String> templateAttrs, 
				LinedDescription linedTemplate) {
			super(text, suppress, name, templateAttrs);
			this.templateType = templateType;
			this.linedTemplate = linedTemplate;
			assert templateType.equals(TriggerType.EXPECTED_RESULTS.toString()) || templateType.equals(TriggerType.TEST_STEPS.toString()) ;
		}	
		
		public LinedDescription getLinedTemplate() {
			return linedTemplate;
		}
	}
	
	public static class StructuredDecorationInfo extends DecorationInfo {
		
		private Map<String, List<String>> typedDescriptions;
		
		public StructuredDecorationInfo(
				Map<Task, List<TaskTriggerInfo>> taskDecorationInfo,
				String errorMessage, List<Task> testPlan) {
			super(taskDecorationInfo, errorMessage, testPlan);
		}

		@Override
		protected void computeDescriptions() {
			// Rebuilt on each call, so results from an earlier computation are dropped.
			typedDescriptions = new HashMap<String,List<String>>();
			
			for(TriggerType t : TriggerType.values()) {
				typedDescriptions.put(t.toString(), new ArrayList<String>(testPlan.size()));
			}
			
			// First - generate the strings for each type
			for(Task t : testPlan) {
				// Every task in testPlan needs an entry in taskDecorationInfo, or the loop below
				// throws NullPointerException.
				List<TaskTriggerInfo> info = taskDecorationInfo.get(t);
				Map<String,StringBuilder> sbs = new HashMap<String,StringBuilder>();
				for(TriggerType type : TriggerType.values()) {
					sbs.put(type.toString(), new StringBuilder());
				}
				
				for (TaskTriggerInfo triggerInfo : info) {
					StructuredTaskTriggerInfo structuredTriggerInfo = (StructuredTaskTriggerInfo) triggerInfo;
					// Texts of one section concatenate in trigger order: two precondition infos
					// "A" and "B" without suppression give "A", separator, "B", separator.
					sbs.get(structuredTriggerInfo.templateType).append(triggerInfo.templateText);
					if (!triggerInfo.suppressNewLine) {
						sbs.get(structuredTriggerInfo.templateType).append(System.getProperty("line.separator"));
					}
				}
				
				for(TriggerType type : TriggerType.values()) {
					// Every section gets one entry per task, even an empty one, so index i in each
					// list refers to the same test.
					typedDescriptions.get(type.toString()).add(sbs.get(type.toString()).toString());
				}

			}
			
			int testsNumber = testPlan.size();
			// Initialize this to a new list instead of appending
			this.descriptions = new ArrayList<String>(testsNumber);
			for (int i = 0; i < testsNumber; i++) {
				StringBuilder sb = new StringBuilder();
				for (TriggerType type : TriggerType.values()) {
					// Joins sections in enum order, not trigger order: preconditions, test steps,
					// expected results, description, then name.
					sb.append(typedDescriptions.get(type.toString()).get(i));
				}
				descriptions.add(sb.toString());
			}
		}
		
		public Map<String, List<String>> getTypedDescriptions() {
			return typedDescriptions;
		}

		@Override
		public List<List<LinedDescription>> getLinedDescriptions() {
			// Outer list is indexed by TriggerType ordinal and inner list by test index; each cell
			// holds one LinedDescription for that section and test.
			List<List<LinedDescription>> linedDescription = new ArrayList<List<LinedDescription>>(5);
			List<String> emptyDescription = new ArrayList<>(1);
			emptyDescription.add("");
			// This single instance fills all five cells of every test that has no trigger output,
			// so changing its lines would change all of those cells.
			LinedDescription emptyLinedDescription = new LinedDescription(emptyDescription);
			for (int i=0; i < 5; i++ ) {
				linedDescription.add(new ArrayList(testPlan.size()));
			}

			for (int i = 0; i < testPlan.size(); i++) {
				List<TaskTriggerInfo> info = taskDecorationInfo.get(testPlan.get(i));
				
				// A test without trigger output gets one empty line in every section and skips the
				// padding below.
				if (info.isEmpty()) {
					for(TriggerType type : TriggerType.values()) {
						linedDescription.get(type.ordinal()).add(emptyLinedDescription);
					}

					continue;
				}
				
				
				for(TriggerType type : TriggerType.values()) {
					// Each cell gets its own list so lines added for one section or test do not
					// appear in another.
					linedDescription.get(type.ordinal()).add(new LinedDescription(new ArrayList<String>()));
				}
				
				for (TaskTriggerInfo triggerInfo : info) {
					StructuredTaskTriggerInfo structuredTriggerInfo = (StructuredTaskTriggerInfo) triggerInfo;
					
					//Preconditions and Test Case Description have only one template per-trigger so no problem with lines
					if (structuredTriggerInfo.templateType.equals(TriggerType.PRECONDITIONS.toString())) {
						// A single-template section adds its whole text as one line, even if that
						// text contains line separators.
						linedDescription.get(TriggerType.PRECONDITIONS.ordinal()).get(i).descriptionLines.add(triggerInfo.templateText);
					} else if (structuredTriggerInfo.templateType.equals(TriggerType.TEST_CASE_NAME.toString())){
						linedDescription.get(TriggerType.TEST_CASE_NAME.ordinal()).get(i).descriptionLines.add(triggerInfo.templateText);
					} else if (structuredTriggerInfo.templateType.equals(TriggerType.TEST_CASE_DESCRIPTION.toString())) {
						linedDescription.get(TriggerType.TEST_CASE_DESCRIPTION.ordinal()).get(i).descriptionLines.add(triggerInfo.templateText);
					} else {
						//Test Steps and Expected Results lines are already saved in the trigger
						linedDescription.get(TriggerType.stringToOrdinal(structuredTriggerInfo.templateType)).get(i).descriptionLines.addAll(structuredTriggerInfo.getLinedTemplate().descriptionLines);
					}
				}
				//assertion
				assert linedDescription.get(1).get(i).descriptionLines.size()== linedDescription.get(2).get(i).descriptionLines.size();

				//Making sure all lines in the lineDescription have the same size. Some are inserted to empty cells
				int maxLines = 0;
				// Pads every section of test i to the longest one; e.g. three step lines and one
				// precondition line give the precondition cell two extra empty strings, so all
				// five cells end with three lines.
				for(int j = 0; j < linedDescription.size(); j++) {
					if (linedDescription.get(j).get(i).descriptionLines.size() > maxLines) {
						maxLines = linedDescription.get(j).get(i).descriptionLines.size();
					}
				}
				
				for(int j = 0; j < linedDescription.size(); j++) {
					int linesToAdd = maxLines - linedDescription.get(j).get(i).descriptionLines.size();

					for (int k = 0; k < linesToAdd; k++) {
						linedDescription.get(j).get(i).descriptionLines.add("");

					}
				}
				
				
			}
			return linedDescription;
		}
		
	}

	/* ----- Constructors ----- */
	
	public StructuredDecoration(CartesianProductModel model, String decoration_name) {
		super(model, decoration_name);
	}
	
	/* Translation constructor */	
	public StructuredDecoration(FreeStyleDecoration freeStyleDec) {
		// Turns every free-style trigger into a PRECONDITIONS trigger built from the original's
		// name, template, condition, appliance and new-line flag, keeping their order.
		super(freeStyleDec.model, freeStyleDec.decorationName);
		for (int i = 0; i < freeStyleDec.triggers.size(); i++) {
			Trigger trigger = freeStyleDec.triggers.get(i);
			StructuredTrigger newTrigger = new StructuredTrigger(trigger.getName(), 
					TriggerType.PRECONDITIONS, trigger.getTemplate(), 
					trigger.getTriggerCondition(), trigger.getAppliance(), trigger.isNewLineSuppressed());
			this.triggers.add(i, newTrigger);
		}
	}
	
	/* ----- Inherited Methods ----- */
	@Override
	protected Trigger createNewTrigger(String name,
			ITriggerType type, ITriggerTemplateContainer decoration, ITriggerCondition triggerCond,
			TemplateAppliance apply, boolean suppressNewLines) {
		// Enforced only with assertions on; otherwise a non-structured type fails at the cast with
		// ClassCastException.
		assert type instanceof TriggerType;
		return new StructuredTrigger(name, (TriggerType)type, decoration, triggerCond, apply, suppressNewLines);
	}

	@Override
	protected Trigger newTriggerFromXML(Element elem) throws InvalidFileException, IOException {
		return new StructuredTrigger(elem,model);
	}

	@Override
	protected Trigger createTriggerCopy(Trigger trigger) throws IOException {
		return new StructuredTrigger(trigger, model);
	}
	
	/* ----- Special Iteration Methods ----- */
	private Map<Task, Integer> taskToTestStep = new HashMap<Task, Integer>();
	
	@Override
	protected List<TaskTriggerInfo> getTaskTriggerInfo(
			Task task,
			String[] taskAsArray, Trigger trigger, Integer testNumber, String goodBadPath, List<String> relevantReqs, List<Integer> scores, List<Integer> priorities) {
		List<String> descriptionList = new ArrayList<String>();
		List<LinedDescription> linedDescriptions = new ArrayList<LinedDescription>();

		// The stored value is unboxed into an int parameter, so a task that processTestPlan did
		// not seed throws NullPointerException here.
		int newTestStep = trigger.decoration.getDescription(taskToTestStep.get(task), 
				model.getAttributes(), relevantReqs, taskAsArray, testNumber, model.getModelTag(), goodBadPath,
				descriptionList, linedDescriptions, scores, priorities);
		// Storing the returned number lets the next trigger for the same task continue the step
		// numbering.
		taskToTestStep.put(task, newTestStep);
		
		List<TaskTriggerInfo> infos = new ArrayList<TaskTriggerInfo>();
		// Any container other than SingleTemplateContainer must yield exactly two entries: index 0
		// is test steps and index 1 expected results, each with its lined form.
		if (! (trigger.getTemplate() instanceof SingleTemplateContainer)) {
			
			assert descriptionList.size() == 2;
			for(int i=0; i < 2; i ++) {
				String description = descriptionList.get(i);
				LinedDescription linedDescription = linedDescriptions.get(i);
				
				TriggerType type = (i == 0) ? TriggerType.TEST_STEPS : TriggerType.EXPECTED_RESULTS; 
				TaskTriggerInfo info = new StructuredTaskTriggerInfo(description, type.toString(), trigger.isNewLineSuppressed(), trigger.name, trigger.getTemplateAttributes(), linedDescription);
				infos.add(info);
			}
		} else {
			assert descriptionList.size() == 1;
			String description = descriptionList.get(0);
			TaskTriggerInfo info;
			// Any type other than PRECONDITIONS or TEST_CASE_NAME, including null, is filed as
			// TEST_CASE_DESCRIPTION.
			if(((StructuredTrigger) trigger).getType() == TriggerType.PRECONDITIONS) {
				info = new StructuredTaskTriggerInfo(description, TriggerType.PRECONDITIONS.toString(), trigger.isNewLineSuppressed(), trigger.name, trigger.getTemplateAttributes());
			} else if(((StructuredTrigger) trigger).getType() == TriggerType.TEST_CASE_NAME) {
				info = new StructuredTaskTriggerInfo(description, TriggerType.TEST_CASE_NAME.toString(), trigger.isNewLineSuppressed(), trigger.name, trigger.getTemplateAttributes());
			}else {
				info = new StructuredTaskTriggerInfo(description, TriggerType.TEST_CASE_DESCRIPTION.toString(), trigger.isNewLineSuppressed(), trigger.name, trigger.getTemplateAttributes());
			}
			infos.add(info);
		}
		
		return infos;
	}

	@Override
	public DecorationInfo processTestPlan(List<Task> tasks,
			List<Task> absTasks, int firstBadPathTaskIndex, List<String> relevantReqs, List<Integer> scores) {
		// Clearing and reseeding with 1 before delegating makes step numbering start at 1 for each
		// task in every test plan.
		taskToTestStep.clear();
		for(Task t : tasks) {
			taskToTestStep.put(t, 1);
		}
		return super.processTestPlan(tasks, absTasks, firstBadPathTaskIndex, relevantReqs, scores);
	}

	/* ----- Basic Getters and Setters ----- */
	@Override
	public DecorationType getDecorationType() {
		return DecorationType.STRUCTURED;
	}

	@Override
	protected DecorationInfo createDecorationInfo(
			Map<Task, List<TaskTriggerInfo>> taskToDecoration, String errorMessage, List<Task> tasks) {
		return new StructuredDecorationInfo(taskToDecoration, errorMessage, tasks);
	}

	@Override
	protected void importTriggersFromData(List<TriggerData> triggersData) throws IOException {
		Trigger trigger;
		// Separate counters number triggers within each section, e.g. the second preconditions
		// entry becomes "Preconditions 2" even if test steps came between.
		int preconditionsCount = 0;
		int testStepsCount = 0;
		int testCaseNameCount = 0;
		int testCaseDescriptionCount = 0;
		for (int i = 0; i < triggersData.size(); i++) {
			if (triggersData.get(i) instanceof PreconditionsTriggerData) {
				preconditionsCount++;
				PreconditionsTriggerData preTrigger = (PreconditionsTriggerData) triggersData.get(i);
				trigger = new StructuredTrigger(preTrigger, TriggerType.PRECONDITIONS.toString() + " " + preconditionsCount, model);
			} else if (triggersData.get(i) instanceof TestStepsTriggerData) {
				testStepsCount++;
				TestStepsTriggerData testStepTrigger = (TestStepsTriggerData) triggersData.get(i);
				trigger = new StructuredTrigger(testStepTrigger, TriggerType.TEST_STEPS.toString() + " " + testStepsCount, model);
			} else if (triggersData.get(i) instanceof TestCaseNameTriggerData) {
				testCaseNameCount++;
				TestCaseNameTriggerData tcNameTrigger = (TestCaseNameTriggerData) triggersData.get(i);
				trigger = new StructuredTrigger(tcNameTrigger, TriggerType.TEST_CASE_NAME.toString() + " " + testCaseNameCount, model);
			}else {
				testCaseDescriptionCount++;
				TestCaseDescriptionTriggerData tcDescriptionTrigger = (TestCaseDescriptionTriggerData) triggersData.get(i);
				trigger = new StructuredTrigger(tcDescriptionTrigger, TriggerType.TEST_CASE_DESCRIPTION.toString() + " " + testCaseDescriptionCount, model);
			}
			this.triggers.add(trigger);
		}		
		
	}

	@Override
	protected void verifyTriggers(List<TriggerData> triggersData) throws ImporterException {
		for (int i = 0; i < triggersData.size(); i++) {
			TriggerData trigger = triggersData.get(i);
			// A single free-style trigger anywhere rejects the whole list; trigger numbers in the
			// messages count from 1.
			if (trigger instanceof FreeTemplateTriggerData) {
				throw new ImporterException("List of triggers can't contain both Free Style and Structured Triggers");
			} else if (trigger instanceof TestStepsTriggerData) {
				TestStepsTriggerData testStepTrigger = (TestStepsTriggerData) trigger;
				// Steps and expected results pair up by position, so their counts must match.
				if (testStepTrigger.getTestSteps().size() != testStepTrigger.getExpectedResult().size()) {
					throw new ImporterException("Trigger number "+(i+1)+" has different numbers of testSteps and expected results");
				}
				// Only steps that are exactly empty are rejected; whitespace-only steps and empty
				// expected results pass.
				if (testStepTrigger.getTestSteps().contains("")) {
					throw new ImporterException("Trigger number "+(i+1)+" has an empty test step");
				}
			}
		}
	}
}

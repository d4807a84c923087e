/*
 * Builds a "free style" decoration whose triggers each feed either a test case name or a test case
 * description, and turns them into per-test text. Triggers come from XML, from copies, from the
 * editor through createNewTrigger, or from importer data, which verifyTriggers checks before
 * importTriggersFromData turns it into numbered triggers. For each task, getTaskTriggerInfo
 * renders one trigger into a FreestyleTaskTriggerInfo tagged with its type string.
 * FreestyleDecorationInfo then groups those records by type: computeDescriptions yields per-type
 * and combined strings, and getLinedDescriptions yields per-type, per-test line lists for export.
 */
package com.ibm.focus.model.cp.decoration;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.export.TestPlanExporter.TestPlanExporterData.LinedDescription;
import com.ibm.focus.importer.FreeStyleDescriptionTriggerData;
import com.ibm.focus.importer.FreeStyleNameTriggerData;
import com.ibm.focus.importer.ImporterException;
import com.ibm.focus.importer.TriggerData;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.utils.InvalidFileException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class FreeStyleDecoration extends DecorationWithTypedTriggers {

	public static final String FREESTYLE_DECORATION = "freeStyle";

	
	/* (non-Javadoc)
	 * @see com.ibm.focus.model.cp.decoration.DecorationWithTypedTriggers#createNewTrigger(java.lang.String, com.ibm.focus.model.cp.decoration.DecorationWithTypedTriggers.ITriggerType, com.ibm.focus.model.cp.decoration.ITriggerTemplateContainer, com.ibm.focus.model.cp.decoration.ITriggerCondition, com.ibm.focus.model.cp.decoration.Decoration.TemplateAppliance, boolean)
	 */
	@Override
	protected Trigger createNewTrigger(final String name,
			final ITriggerType type, final ITriggerTemplateContainer decoration,
			final ITriggerCondition triggerCond,
			final Decoration.TemplateAppliance apply,
			final boolean suppressNewLines) {
		// Callers must pass a TriggerType; with assertions off, any other ITriggerType fails at
		// the cast with a ClassCastException instead.
		assert type instanceof TriggerType;
		return new FreeStyleTrigger(name, (TriggerType)type, decoration, triggerCond, apply, suppressNewLines);
	}

	/* (non-Javadoc)
	 * @see com.ibm.focus.model.cp.decoration.DecorationWithTypedTriggers#newTriggerFromXML(org.w3c.dom.Element)
	 */
	@Override
	protected Trigger newTriggerFromXML(final Element elem) throws InvalidFileException,
	IOException 
	{
		// The trigger's type is read from the element by the FreeStyleTrigger XML constructor,
		// using getTypeNameFromXML.
		return new FreeStyleTrigger(elem, model);
	}

	@Override
	protected Trigger createTriggerCopy(final Trigger trigger) throws IOException {
		// The copy constructor casts the source to FreeStyleTrigger to carry over its type, so
		// only free style triggers can be copied here.
		return new FreeStyleTrigger(trigger, model);
	}

	/**
	 * The two kinds of free style output; each representation string is used as a map key in
	 * FreestyleDecorationInfo, as the templateType of trigger info, and as the type name matched
	 * when reading XML.
	 */
	public static enum TriggerType implements ITriggerType {
		TEST_CASE_DESCRIPTION("Test Description"),
		TEST_CASE_NAME("Test_Case_Name");

		private final String representation;

		TriggerType(final String representation) {
			this.representation = representation;
		}

		public static int size() {
			// Always 2, the number of constants; getLinedDescriptions uses it to size its outer
			// list.
			return values().length;
		}
		@Override
		public String toString() {
			return representation;
		}

		/**
		 * Matches the exact representation string; any other text, including a different case,
		 * yields -1.
		 */
		public static int stringToOrdinal(final String typeStr) {
			if (typeStr.equals(TEST_CASE_NAME.toString()))
				return TEST_CASE_NAME.ordinal();
			if (typeStr.equals(TEST_CASE_DESCRIPTION.toString()))
				return TEST_CASE_DESCRIPTION.ordinal();
			return (-1);
		}

		/**
		 * Unlike stringToOrdinal there is no failure value: any string other than "Test_Case_Name"
		 * maps to TEST_CASE_DESCRIPTION.
		 */
		public static TriggerType triggerTypeNameToType(final String typeStr) {
			if (typeStr.equals(TEST_CASE_NAME.toString()))
				return TEST_CASE_NAME;
			return (TEST_CASE_DESCRIPTION);
		}						
	}

	/*
	 * Representation of a trigger for a free style decoration.
	 */
	public static class FreeStyleTrigger extends TypedTrigger {
		/**
		 * Decides whether this trigger's rendered text goes to the name or to the description; set
		 * by every constructor and replaceable through setType.
		 */
		private TriggerType type;

		public FreeStyleTrigger(final Element triggerElem, final CartesianProductModel model) throws InvalidFileException, IOException {
			super(triggerElem, model);
			// A missing or unknown type name falls through to TEST_CASE_DESCRIPTION, because
			// triggerTypeNameToType defaults there.
			type = TriggerType.triggerTypeNameToType(getTypeNameFromXML(triggerElem));
		}

		public FreeStyleTrigger(final String name, final TriggerType type,
				final ITriggerTemplateContainer templateContainer, final ITriggerCondition triggerCondition, 
				final Decoration.TemplateAppliance apply, final boolean suppress) {
			super(name, templateContainer, triggerCondition, apply, suppress);
			this.type = type;
		}

		public FreeStyleTrigger(final Trigger other, final CartesianProductModel model) throws IOException {
			super(other, model);
			this.type = ((FreeStyleTrigger)other).type;
		}

		
		/**
		 * Importer triggers get their type from the data class alone: name data always becomes
		 * TEST_CASE_NAME.
		 */
		FreeStyleTrigger(final FreeStyleNameTriggerData trigger, final String name, final CartesianProductModel model) throws IOException {
			super(trigger, name, new SingleTemplateContainer(trigger.getTemplate()), model);
			type = TriggerType.TEST_CASE_NAME;
		}

		FreeStyleTrigger(final FreeStyleDescriptionTriggerData trigger, final String name,
				final CartesianProductModel model) throws IOException {
			super(trigger, name, new SingleTemplateContainer(trigger.getTemplate()), model);
			type = TriggerType.TEST_CASE_DESCRIPTION;
		}

		@Override
		public ITriggerType getType() {
			return type;
		}

		@Override
		public void setType(final ITriggerType type) {
			assert type instanceof TriggerType;
			this.type = (TriggerType)type;
		}

		@Override
		protected String getTypeNameFromXML(final Element triggerElem) {
			// The DOM returns an empty string, not null, when the attribute is absent, so the
			// isEmpty check is the one that normally applies.
			String typeName = triggerElem.getAttribute("triggerType");
			/*
			 * Without a type attribute, the trigger name is used as the type name:
			 */
			if (typeName == null || typeName.isEmpty()) {
				typeName = name;
			}
			
			return typeName;
		}
		@Override
		public boolean equals(final Object o) {
			// The cast below relies on super.equals having already returned false for anything
			// that is not a comparable trigger.
			if (!super.equals(o))
				return false;
			if (type == ((FreeStyleTrigger)o).type)
				return true;
			return false;
		}

		@Override
		public int hashCode()
		{
			// Leaving type out of the hash keeps it consistent with equals, since equal triggers
			// always share the same super hash.
			return super.hashCode();
		}
	}


	public static class FreestyleTaskTriggerInfo extends TaskTriggerInfo {
		/**
		 * Holds a TriggerType representation string; FreestyleDecorationInfo looks it up in maps
		 * keyed by those strings, so any other value fails there.
		 */
		public final String templateType;

		public FreestyleTaskTriggerInfo(final String templateText, final String templateType, final boolean suppressNewLine, final String name, final Set<String> templateAttrs) {
			super(templateText,suppressNewLine, name, templateAttrs);
			this.templateType = templateType;
		}

	}

	public static class FreestyleDecorationInfo extends DecorationInfo {

		/**
		 * Maps each TriggerType representation to a list with one string per test, in test plan
		 * order; filled by computeDescriptions.
		 */
		private Map<String,List<String> > typedDescriptions;

		public FreestyleDecorationInfo(final Map<Task, List<TaskTriggerInfo>> taskDecorationInfo,
				final String errorMessage, final List<Task> testPlan) {
			super(taskDecorationInfo, errorMessage, testPlan);
		}

		@Override
		protected void computeDescriptions() {
			// Every type gets a list up front, so each list ends with exactly testPlan.size()
			// entries even when a type has no triggers.
			typedDescriptions = new HashMap<String,List<String> >();
			for (final TriggerType t : TriggerType.values()) {
				typedDescriptions.put(t.toString(), new ArrayList<String>(testPlan.size()));				
			}

			for (final Task t : testPlan) {
				// Each task in the test plan must have an entry in taskDecorationInfo; an empty
				// list just yields empty strings.
				final List<TaskTriggerInfo> info = taskDecorationInfo.get(t);
				final Map<String,StringBuilder> sbs = new HashMap<String,StringBuilder>();
				for (final TriggerType type : TriggerType.values()) {
					sbs.put(type.toString(), new StringBuilder());										
				}
				for (final TaskTriggerInfo triggerInfo : info) {
					final FreestyleTaskTriggerInfo freestyleTriggerInfo = (FreestyleTaskTriggerInfo) triggerInfo;
					// Text accumulates per type in trigger order; e.g. two name triggers "Login"
					// and "Admin" with new lines give "Login\nAdmin\n" on a "\n" platform.
					sbs.get(freestyleTriggerInfo.templateType).append(triggerInfo.templateText);
					if (!triggerInfo.suppressNewLine) {
						sbs.get(freestyleTriggerInfo.templateType).append(System.getProperty("line.separator"));
					}                                       
				}
				for (final TriggerType type : TriggerType.values()) {
					typedDescriptions.get(type.toString()).add(sbs.get(type.toString()).toString());					
				}
			}

			// The combined description joins the per-type texts in enum order, description first;
			// with description "Checks login\n" and name "Login\n" the result is "Checks
			// login\nLogin\n".
			final int testsNumber = testPlan.size();
			descriptions = new ArrayList<String>(testsNumber);
			for (int i=0 ; i<testsNumber ; i++ ) {
				final StringBuilder sb = new StringBuilder();
				for (final TriggerType type : TriggerType.values()) {
					sb.append(typedDescriptions.get(type.toString()).get(i));					
				}
				descriptions.add(sb.toString());
			}
		}

		public Map<String,List<String> > getTypedDescriptions()
		{
			return typedDescriptions;			
		}

		@Override
		public List<List<LinedDescription> > getLinedDescriptions() {



			// Outer list is indexed by TriggerType ordinal, inner list by test index, so entry
			// [type][i] belongs to test i.
			final List<List<LinedDescription> > linedDescription = new ArrayList<List<LinedDescription> >(TriggerType.size());

			// A single shared instance with one empty line serves every type slot of every test
			// that has no trigger info.
			final List<String> emptyDescription = new ArrayList<String> (1);
			emptyDescription.add("");
			final LinedDescription emptyLinedDescription =
					new LinedDescription(emptyDescription);

			
			for (int i=0 ; i<TriggerType.size() ; i++) {
				linedDescription.add(new ArrayList<LinedDescription>(testPlan.size()));
			}
			
			for (int i=0; i < testPlan.size() ; i++) {
				
				
				final List<TaskTriggerInfo> info = taskDecorationInfo.get(testPlan.get(i));

				// No descriptions? Fill with empty strings
				if (info.isEmpty()) {
					for (final TriggerType type : TriggerType.values()) {
						linedDescription.get(type.ordinal()).add(emptyLinedDescription);
					}
				}
				else {
					// Initialize linedDescription
					for (final TriggerType type : TriggerType.values()) {
						final LinedDescription lineDesc =
								new LinedDescription(new ArrayList<String>());
						lineDesc.descriptionLines.add("");
						linedDescription.get(type.ordinal()).add(lineDesc);
					}



					for (final TaskTriggerInfo triggerInfo : info) {
						final FreestyleTaskTriggerInfo freestyleTriggerInfo = (FreestyleTaskTriggerInfo) triggerInfo;
						if (freestyleTriggerInfo.templateType.equals(TriggerType.TEST_CASE_NAME.toString())) {
							String descValue = linedDescription.get(TriggerType.TEST_CASE_NAME.ordinal()).get(i).descriptionLines.get(0); // 0 is the only available index
							descValue = descValue.concat(triggerInfo.templateText);
							descValue = descValue.concat(System.getProperty("line.separator"));

							linedDescription.get(TriggerType.TEST_CASE_NAME.ordinal()).get(i).descriptionLines.set(0, descValue);
						}
						else {
							String descValue = linedDescription.get(TriggerType.TEST_CASE_DESCRIPTION.ordinal()).get(i).descriptionLines.get(0); // 0 is the only available index
							descValue = descValue.concat(triggerInfo.templateText);
							descValue = descValue.concat(System.getProperty("line.separator"));

							linedDescription.get(TriggerType.TEST_CASE_DESCRIPTION.ordinal()).get(i).descriptionLines.set(0, descValue);
						}
					}

					// Fill with enough blank lines so all types have the same number of lines for this test index
					int maxLines = 0;
					for (int sizeIndex=0; sizeIndex < linedDescription.size(); sizeIndex++) {
						if (linedDescription.get(sizeIndex).get(i).descriptionLines.size() > maxLines) {
							maxLines = linedDescription.get(sizeIndex).get(i).descriptionLines.size();
						}
					}
					for (int descIndex=0; descIndex < linedDescription.size();descIndex++) {
						final int linesToAdd = maxLines - linedDescription.get(descIndex).get(i).descriptionLines.size();
						for(int addLinesIndex=0; addLinesIndex < linesToAdd ; addLinesIndex++) {
							linedDescription.get(descIndex).get(i).descriptionLines.add("");
						}
					}
				}


			}
			return linedDescription;

		}
	}

	/**
	 * Create a free style decoration
	 * @param model the model the decoration belongs to
	 * @param decoration_name the name of the decoration
	 */
	public FreeStyleDecoration(final CartesianProductModel model,
			final String decoration_name) {
		super(model, decoration_name);
	}

	@Override
	protected List<TaskTriggerInfo> getTaskTriggerInfo(
			final Task task, final String[] taskAsArray, final Trigger trigger, final Integer testNumber, 
			final String goodBadPath, final List<String> relevantReqs, final List<Integer> scores, final List<Integer> priorities) {
		final List<String> descriptionList = new ArrayList<String>();
		final List<LinedDescription>linedDescriptions = new ArrayList<LinedDescription>();

		// Asks the trigger's template container for at most one description of this task, which
		// fills descriptionList.
		trigger.decoration.getDescription(1, model.getAttributes(), relevantReqs,
				taskAsArray,testNumber, model.getModelTag(), goodBadPath, descriptionList, linedDescriptions, scores, priorities); // Getting the description for the trigger on the task

		final String description1 = descriptionList.get(0);// There is only one description because we have asked for just one description in the call above
		TaskTriggerInfo info;

		// Any type other than TEST_CASE_NAME is recorded as a description, matching the defaulting
		// used elsewhere in this class.
		if(((FreeStyleTrigger)trigger).getType() == TriggerType.TEST_CASE_NAME)
			info = new FreestyleTaskTriggerInfo(description1, TriggerType.TEST_CASE_NAME.toString(), trigger.isNewLineSuppressed(), trigger.name,
					trigger.getTemplateAttributes());
		else 
			info = new FreestyleTaskTriggerInfo(description1, TriggerType.TEST_CASE_DESCRIPTION.toString(), trigger.isNewLineSuppressed(), trigger.name,
						trigger.getTemplateAttributes());

		// Each trigger produces exactly one record per task, and the returned list cannot be
		// modified.
		return Collections.singletonList(info);
	}

	@Override
	public DecorationType getDecorationType() {
		return DecorationType.FREESTYLE;
	}

	@Override
	protected DecorationInfo createDecorationInfo(
			final Map<Task, List<TaskTriggerInfo>> taskToDecoration,
			final String errorMessage, final List<Task> tasks) {
		return new FreestyleDecorationInfo(taskToDecoration, errorMessage, tasks);
	}

	@Override
	protected void importTriggersFromData(final List<TriggerData> triggersData) throws IOException {
		// Separate counters give each type its own numbering, so names come out as "Test_Case_Name
		// 1", "Test Description 1", "Test_Case_Name 2" in input order.
		int testCaseNameCount = 0;
		int testCaseDescriptionCount = 0; 

		for (int i = 0; i < triggersData.size(); i++) {
			Trigger trigger;	
			if (triggersData.get(i) instanceof FreeStyleNameTriggerData) {
				testCaseNameCount++;
				final FreeStyleNameTriggerData tcNameTrigger = (FreeStyleNameTriggerData) triggersData.get(i);
				trigger = new FreeStyleTrigger(tcNameTrigger,TriggerType.TEST_CASE_NAME.toString() +" " + testCaseNameCount , model);
			}
			else {
				testCaseDescriptionCount++;
				final FreeStyleDescriptionTriggerData tcDescriptionTrigger = (FreeStyleDescriptionTriggerData) triggersData.get(i);
				trigger = new FreeStyleTrigger(tcDescriptionTrigger,TriggerType.TEST_CASE_DESCRIPTION.toString() +" " +testCaseDescriptionCount, model);
			}
			triggers.add(trigger);
		}

	}

	@Override
	protected void verifyTriggers(final List<TriggerData> triggersData) throws ImporterException {
		// We check first that there is only triggers of free style type. (Explicitly identify them as freestyle)
		for (int i = 0; i < triggersData.size(); i++) {
			final TriggerData trigger = triggersData.get(i);
			// The first entry of another kind stops the check, and nothing is imported.
			if (!((trigger  instanceof FreeStyleNameTriggerData) || (trigger  instanceof FreeStyleDescriptionTriggerData)))
				throw new ImporterException("List of triggers can contain only free style triggers");
		}
	}
}

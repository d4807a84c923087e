/*
 * Explains why given illegal combinations (tasks) are excluded by a model's restrictions, and
 * renders those explanations as plain text or HTML. The constructor and addExplanation record each
 * task's attribute list, pick EACH or ALL, and compute the responsible restrictions. Full tasks
 * are checked against each restriction's excluded-task set, and partial tasks are resolved through
 * an unsat core of a SAT formula. The task-keyed maps must be filled together, because the text
 * builders look up attributes, type and any stored error message by the same task. The inner
 * exporter writes the asHtml output to a file in the project.
 */
package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.AbstractExporter;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CartesianProductRestriction;
import com.ibm.focus.model.cp.CartesianProductRestrictions;
import com.ibm.focus.model.cp.ModelValuesClause;
import com.ibm.focus.model.cp.Sat4JWrapper;
import com.ibm.focus.model.cp.SatUtils;
import com.ibm.focus.model.tasks.BddTasks;
import com.ibm.focus.usage.UsageReportSender;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * This class provides the logic for explaining illegal combinations in a model.
 */
public class ExplainIllegals {
	
	/**
	 * Sent with the model to UsageReportSender each time an instance is constructed.
	 */
	private final static String REPORT_NAME = "Explain Illegals";
	
	/**
	 * EACH marks restrictions that exclude the task one by one; ALL marks a set whose combined
	 * clauses exclude it. Only the intro headings read this value.
	 */
	public static enum TypeOfRestrictionSet {ALL, EACH} ;
	
	/**
	 * Pairs a restriction with its 1-based position in the iteration order of the restrictions
	 * collection; the position is printed as "Restriction number N".
	 */
	public static class RestrictionInfo {
		public final Restriction rest;
		public final int number;
		
		private RestrictionInfo(Restriction rest, int number) {
			this.rest = rest;
			this.number = number;
		}
	}
	
	/**
	 * Plain-text form of one task's explanation, built by getExplanationsTexts from the same maps
	 * that asHtml uses.
	 */
	public static class IllegalTaskExplanation {
		
		private TypeOfRestrictionSet exclusionOperator;
		private List<String> expRestsStrings;
		private String taskAsString;
		private String intro;
		
		
		public IllegalTaskExplanation(TypeOfRestrictionSet exclusionOperator,
									  List<String> expRestsStrings,
									  String taskAsString,
									  String intro) {
			this.exclusionOperator = exclusionOperator;
			this.expRestsStrings = expRestsStrings;
			this.taskAsString = taskAsString;
			this.intro = intro;
		}
		
		
		public TypeOfRestrictionSet getExclusionOperator() {
			return exclusionOperator;
		}
		
		
		public List<String> getExpRestsStrings() {
			return expRestsStrings;
		}
		
		
		public String getTaskAsString() {
			return taskAsString;
		}
		
		
		public String getIntro() {
			return intro;
		}
		
	}
	
	/**
	 * All four maps are keyed by the task; putting an equal task again replaces its earlier
	 * attributes, type and restrictions.
	 */
	private final Map<Task, Collection<RestrictionInfo>> illegalTasksToRestrictions;
	private final Map<Task, List<String>> illegalTasksToAttributes;
	private final Map<Task, TypeOfRestrictionSet> illegalTasksToType;
	/**
	 * Filled only on the partial-task path, when getExcludingRestrictions throws; the intro
	 * builders append this message when the restriction list is empty.
	 */
	private final Map<Task, String> illegalTasksToErrorMessage;
	
	private CartesianProductRestrictions restrictions;
	private CartesianProductModel model;
	
	
	/**
	 * illegalTasks and attributesList are parallel lists: the i-th attribute list names the
	 * attributes whose values the i-th task holds, so attributesList must be at least as long as
	 * illegalTasks.
	 */
	public ExplainIllegals(CartesianProductModel model, 
						   CartesianProductRestrictions restrictions, 
						   List<Task> illegalTasks,
						   List<List<String>> attributesList) {
		UsageReportSender.sendReport(REPORT_NAME, model);
		this.model = model;
		this.restrictions = restrictions;

		this.illegalTasksToAttributes = new HashMap<Task, List<String>>();
		this.illegalTasksToType = new HashMap<Task, TypeOfRestrictionSet>();
		this.illegalTasksToRestrictions = new HashMap<Task, Collection<RestrictionInfo>>();
		this.illegalTasksToErrorMessage = new HashMap<Task, String>();
		
		int i = 0;
		int modelAttributesSize = model.getAttributes().size();
		
		for (Task t : illegalTasks) {
			List<String> attributes = attributesList.get(i++);
			illegalTasksToAttributes.put(t, attributes);
			// A task over all model attributes is explained restriction by restriction
			TypeOfRestrictionSet type = (attributes.size() == modelAttributesSize) 
											? TypeOfRestrictionSet.EACH
											: TypeOfRestrictionSet.ALL;
			illegalTasksToType.put(t, type);
			// Example: in a model with attributes A, B and C, a task over [A, B, C] takes the
			// per-restriction check, while a task over [A, C] goes to the SAT core search.
			illegalTasksToRestrictions.put(t, 
					type == TypeOfRestrictionSet.EACH ? computeForFullTasks(t) : computeForPartialTasks(t, attributes));
		}
	}
	
	
	/**
	 * Same classification and computation as the constructor loop for a single task, so
	 * explanations can be added after construction.
	 */
	public void addExplanation(Task illegalTask, List<String> attributes) {
		illegalTasksToAttributes.put(illegalTask, attributes);
		int modelAttributesSize = model.getAttributes().size();
		TypeOfRestrictionSet type = (attributes.size() == modelAttributesSize) 
										? TypeOfRestrictionSet.EACH
										: TypeOfRestrictionSet.ALL;
		illegalTasksToType.put(illegalTask, type);
		illegalTasksToRestrictions.put(illegalTask, 
				type == TypeOfRestrictionSet.EACH ? computeForFullTasks(illegalTask) : computeForPartialTasks(illegalTask, attributes));
	}
	
	
	/**
	 * Returns the internal map itself, so changes made through it also change what asHtml and
	 * getExplanationsTexts produce.
	 */
	public Map<Task, Collection<RestrictionInfo>> getExplanations() {
		return illegalTasksToRestrictions;
	}
	
	
	public Map<Task, IllegalTaskExplanation> getExplanationsTexts() {
		Map<Task, IllegalTaskExplanation> explanations = new HashMap<Task, IllegalTaskExplanation>();
		
		// Numbers follow the HashMap's entry order, not the order in which tasks were given.
		Integer index = 1;
		for (Map.Entry<Task, Collection<RestrictionInfo>> entry: illegalTasksToRestrictions.entrySet()) {
			Task t = entry.getKey();
			String taskAsString = getTaskStringNonHtml(t);
			Collection<RestrictionInfo> rests = entry.getValue();
			TypeOfRestrictionSet type = getRestrictionSetsType(t);
			
			List<String> restsStrings = new ArrayList<String>();
			for (RestrictionInfo restInfo : rests) {
				restsStrings.add(getNonHtmlRestString(restInfo));
			}
			
			String intro = createIntro(t, rests, index);
			index++;
			
			explanations.put(t, new IllegalTaskExplanation(type, restsStrings, taskAsString, intro));
		}
		
		return explanations;
	}
	
	
	/**
	 * Example result: "1.[A=x, B=y]\nThe combination is excluded by the following
	 * restriction\nRestriction number 3. r1--type--expr\n\n".
	 */
	private String createIntro(Task t, Collection<RestrictionInfo> rests, Integer index) {
		String intro = "";
		intro += index.toString();
		intro += ".";
		intro += getTaskStringNonHtml(t);
		intro += "\n";
		intro += getNonHtmlIntroString(rests, t);
		for (RestrictionInfo ri : rests) {
			intro += "\n";
			intro += getNonHtmlRestString(ri);
		}
		intro += "\n";
		intro += "\n";
		
		return intro;
	}


	/**
	 * Pairs attributes.get(i) with task.getValueAt(i), so the task's values must be in the same
	 * order as its recorded attribute list; attributes [A, B] with values 1 and 2 give "[A=1,
	 * B=2]".
	 */
	private String getTaskStringNonHtml(Task task) {
		List<String> attributes = illegalTasksToAttributes.get(task);
		StringBuilder sb = new StringBuilder("[");
		for(int i = 0; i < attributes.size(); i++) {
			sb.append(attributes.get(i));
			sb.append("=");
			sb.append(task.getValueAt(i));
			if(i < attributes.size() - 1) sb.append(", ");
		}
		sb.append("]");
		return sb.toString();
	}


	/**
	 * Builds "Restriction number N. name--type--expression", with "--No-name" used when the name
	 * is empty.
	 */
	private String getNonHtmlRestString(RestrictionInfo restInfo) {
		StringBuilder sb = new StringBuilder("Restriction number ");
		sb.append(restInfo.number);
		sb.append(". ");
		String nameOfConstraint = restInfo.rest.getName();
		if (nameOfConstraint.length() == 0)
			nameOfConstraint = "--No-name";
		sb.append(nameOfConstraint);
		
		String type = restInfo.rest.getPresentableType();
		sb.append("--").append(type).append("--");
		
		sb.append(restInfo.rest.exprToString());
		
		return sb.toString();
	}
	
	
	public boolean isEmpty() {
		return illegalTasksToRestrictions.isEmpty();
	}
	
	
	private TypeOfRestrictionSet getRestrictionSetsType(Task t) {
		return illegalTasksToType.get(t);
	}
	
	
	public List<String> getAttributes(Task t) {
		return illegalTasksToAttributes.get(t);
	}
	
	
	
	/**
	 * Numbers the restrictions from 1 in iteration order, as computeForFullTasks does, so both
	 * paths report the same number for the same restriction.
	 */
	private Collection<RestrictionInfo> computeForPartialTasks(Task task, List<String> attributes) {
		Map<Restriction, Integer> restIndices = new HashMap<Restriction, Integer>();
		int idx = 0;
		for (Restriction restriction : restrictions) {
			idx++;
			restIndices.put(restriction, idx);
		}
		Collection<Restriction> excludingRests;
		try {
			excludingRests = getExcludingRestrictions(model, restrictions, attributes, task);
		} catch (ErrorMessageException e) {
			// A failed search yields an empty list, and the message is kept so the report says why
			// no explanation exists.
			excludingRests = new HashSet<Restriction>();
			illegalTasksToErrorMessage.put(task, e.getMessage());
		}
		
		Collection<RestrictionInfo> excludingRestInfo = new ArrayList<ExplainIllegals.RestrictionInfo>();
		for (Restriction rest : excludingRests) {
			// Every restriction returned comes from the same collection that was indexed above, so
			// the lookup finds a number before it is unboxed.
			excludingRestInfo.add(new RestrictionInfo(rest, restIndices.get(rest)));
		}
		return excludingRestInfo;
	}

	
	/**
	 * Tests every restriction on its own against the full task and lists each one whose
	 * excluded-task set contains it.
	 */
	private Collection<RestrictionInfo> computeForFullTasks(Task task) {
		int restIndex = 0;
		Collection<RestrictionInfo> info = new ArrayList<ExplainIllegals.RestrictionInfo>();
		for (Restriction r: restrictions) {
			CartesianProductRestriction rest = (CartesianProductRestriction) r;
			BddTasks.BDDTaskSet tasksExcludedByRest = rest.getExcludedTasks();
			// Incremented before the check, so the first restriction is number 1 whether or not it
			// matches.
			restIndex++;
			if(tasksExcludedByRest.contains(task)) {
				info.add(new RestrictionInfo(rest, restIndex));
			}
		}
		return info;
	}


	/**
	 * Computes a set of restrictions that together exclude the values of the given task
	 * for the given attributes. The restrictions are taken from an unsat core of the SAT
	 * formula built from the restrictions' clauses and the model's domain clauses, under
	 * the assumption that the attributes take the task's values.
	 * 
	 * @param model The model for which the set of responsible restrictions is requested
	 * @param restrictions The set of restriction currently defined for this model
	 * @param attributes The set of attributes for which we want to find the responsible set of restrictions
	 * @param task The task for which we want to find the responsible set of restrictions
	 * @return the excluding restrictions, empty if no unsat core was found
	 * @throws ErrorMessageException 
	 */
	public static Collection<Restriction> getExcludingRestrictions(
			CartesianProductModel model, 
			CartesianProductRestrictions restrictions, 
			List<String> attributes, 
			Task task) throws ErrorMessageException {

		List<ModelValuesClause> formula = new ArrayList<ModelValuesClause>();
		
		// Maps each restriction clause back to its restriction, so that the clauses of an unsat
		// core can be turned into restrictions.
		Map<ModelValuesClause, Restriction> clauseToRest = new HashMap<ModelValuesClause, Restriction>();
		for (Restriction rest: restrictions) {
			CartesianProductRestriction cpRest = (CartesianProductRestriction) rest;
			formula.addAll(cpRest.getAsSatClauses());
			for (ModelValuesClause clause: cpRest.getAsSatClauses()) {
				clauseToRest.put(clause, rest);
			}
		}
		
		// Domain clauses keep the solver within each attribute's values; they belong to no
		// restriction and are dropped from the result below.
		Collection<ModelValuesClause> domainClauses = SatUtils.getDomainClauses(model);
		formula.addAll(domainClauses);
		
		// Built from the task's values for the given attributes; the solver looks for an unsat
		// core of the formula under these assumptions.
		ModelValuesClause assumptions = new ModelValuesClause(
										model, 
										attributes,
										task, 
										true);
		
		Collection<ModelValuesClause> unsatCore = Sat4JWrapper.getUnsatCore(model, formula, assumptions);
		
		Collection<Restriction> ret = new HashSet<Restriction>();
		// With no core, the empty set makes the intro report that no explanation could be
		// generated.
		if(unsatCore == null) return ret;
		for (ModelValuesClause clause: unsatCore) {
			Restriction restriction = clauseToRest.get(clause);
			if (restriction != null) {
				ret.add(restriction);
			}
			else if (!domainClauses.contains(clause)) {
				// A core clause that is neither a restriction clause nor a domain clause ends the
				// search with an AssertionError rather than being ignored.
				throw new AssertionError("Unsat core contains a clause that doesn't " +
						"correspond to any restriction or domain clause");
			}
		}
		return ret;
	}

	
	/**
	 * The exporter is an inner class, so its output always reflects this instance's current maps.
	 */
	public ExplainIllegalsExporter getExporter() {
		return new ExplainIllegalsExporter(model);
	}
	
	
	public class ExplainIllegalsExporter extends AbstractExporter {
		
		public ExplainIllegalsExporter(CartesianProductModel model) {
			super(model);
		}
		
		@Override
		public List<FormatType> getSupportedFormats() {
			// HTML is the only format listed, and export rejects every other format.
			return new ArrayList<FormatType>(Arrays.asList(FormatType.html));
		}
		
		@Override
		public CartesianProductModelProject.ModelProjectArtifactType getExportedArtifactType() {
			return CartesianProductModelProject.ModelProjectArtifactType.EXPLANATIONS_REPORTS;
		}

		@Override
		public Path export(ExporterData data, FormatType format, String outputFile) throws IOException, ErrorMessageException {
			File projOutFile = getOutputFileInProject(outputFile);
			
			BufferedWriter writer = null;
			try {
				// FileWriter creates or truncates the file before the format switch runs, and the
				// finally block closes the writer even when writing or the format check throws.
				writer = new BufferedWriter(new FileWriter(projOutFile));
				switch (format) {
					case html:
						writer.write(asHtml());
						break;
		
					default:
						throw new IllegalArgumentException("unsupported format: " + format);
				}
			}
			finally {
				if (writer != null) {
					writer.close();
				}
			}
			return projOutFile.toPath();
		}
		
	}
	
	
	/**
	 * HTML counterpart of createIntro: each task gets a number starting at 1, its italic
	 * assignment, a bold heading, and one starred line per restriction.
	 */
	public String asHtml() {
		StringBuilder ret = new StringBuilder("<html>");
		int i = 1;
		for (Map.Entry<Task, Collection<RestrictionInfo>> entry: getExplanations().entrySet()) {
			Task task = entry.getKey();
			Collection<RestrictionInfo> rests = entry.getValue();
			ret.append("&nbsp;").append(i++).append(".&nbsp;");
			ret.append(getTaskString(task));
			ret.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;").append(getIntroString(rests, task));
			for (RestrictionInfo ri : rests) {
				ret.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;*&nbsp;").append(getRestString(ri));
			}
			ret.append("<br><br>");
		}
		ret.append("</html>");
		return ret.toString();
	}
	
	
	/**
	 * Same layout as getNonHtmlRestString, but the expression is shown in blue with each "<"
	 * written as "&lt;" so it displays as text.
	 */
	private static String getRestString(RestrictionInfo ri) {
		StringBuilder sb = new StringBuilder("Restriction number ");
		sb.append(ri.number);
		sb.append(". ");
		String nameOfConstraint = ri.rest.getName();
		if (nameOfConstraint.length() == 0)
			nameOfConstraint = "--No-name";
		sb.append(nameOfConstraint);
		
		String type = ri.rest.getPresentableType();
		sb.append("--").append(type).append("--");
		
		sb.append("<font color=\"blue\">");
		sb.append(ri.rest.exprToString().replace("<", "&lt;"));
		sb.append("</font>");
		return sb.toString();
	}


	/**
	 * Chooses the heading by count before type: with no restrictions it reports failure plus any
	 * stored error, with exactly one it uses the single form even for EACH, and with more it uses
	 * the EACH or ALL wording.
	 */
	private String getIntroString(Collection<RestrictionInfo> rests,
			Task task) {
		
		if (rests.isEmpty()) {
			String introString = "<b>An explanation could not be generated for this combination</b>";
			
			if(illegalTasksToErrorMessage.containsKey(task)) {
				introString += "<br>&nbsp;&nbsp;&nbsp;&nbsp;";
				introString += "The following error occurred: " + illegalTasksToErrorMessage.get(task);
			}
			return introString;
		}
		else if (rests.size() == 1) {
			return "<b>The combination is excluded by the following restriction</b>";
		}
		else if (getRestrictionSetsType(task) == TypeOfRestrictionSet.EACH) {
			return "<b>Each of the following restrictions excludes the combination</b>";
		}
		else {
			return "<b>The interaction of the following set of restrictions excludes the combination</b>";
		}
	}
	
	/**
	 * Plain-text copy of getIntroString's branches with newline separators; the two methods must
	 * change together to keep both reports alike.
	 */
	private String getNonHtmlIntroString(Collection<RestrictionInfo> rests,
			Task task) {
		
		if (rests.isEmpty()) {
			String introString = "An explanation could not be generated for this combination";
			
			if(illegalTasksToErrorMessage.containsKey(task)) {
				introString += "\n";
				introString += "The following error occurred: " + illegalTasksToErrorMessage.get(task);
			}
			return introString;
		}
		else if (rests.size() == 1) {
			return "The combination is excluded by the following restriction";
		}
		else if (getRestrictionSetsType(task) == TypeOfRestrictionSet.EACH) {
			return "Each of the following restrictions excludes the combination";
		}
		else {
			return "The interaction of the following set of restrictions excludes the combination";
		}
	}
	
	/**
	 * Same pairing of attributes with task values as getTaskStringNonHtml, wrapped in italics.
	 */
	private String getTaskString(Task task) {
		List<String> attributes = illegalTasksToAttributes.get(task);
		StringBuilder sb = new StringBuilder("<i>[");
		for(int i = 0; i < attributes.size(); i++) {
			sb.append(attributes.get(i));
			sb.append("=");
			sb.append(task.getValueAt(i));
			if(i < attributes.size() - 1) sb.append(", ");
		}
		sb.append("]</i>");
		return sb.toString();
	}
}

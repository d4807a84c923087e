/*
 * Presents a test plan as a sortable table. The first columns hold the model attributes, and after
 * them come, when the model has them, trigger-description columns, a requirements column, a score
 * column and a test-case-name column. The constructor can swap each abstract task for a concrete
 * one from the project's mapping. It keeps a map back to the abstract task, so descriptions and
 * requirements are still computed from model values. Each call that changes rows or their order
 * rebuilds the extra-column data, so the lists stay aligned with rows by index. getValueAt sends
 * every column past the attributes to those lists.
 */
package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.StringArrayTask;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.export.TestPlanExporter;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.decoration.Decoration;
import com.ibm.focus.model.cp.decoration.FreeStyleDecoration;
import com.ibm.focus.model.cp.decoration.StructuredDecoration;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.SortedTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Allows not only to store the test-plan data, but also act as data-provider
 * for additional columns, such as trigger-descriptions and requirement-traceability.
 *
 */
public class TestPlanSolutionTable extends SortedTable <Task> {

	/**
	 * Supplies attributes, decoration and requirements traceability for column layout and every
	 * extra-column computation.
	 */
	private CartesianProductModel model;
	private static final String FREESTYLE_DESC_COLUMN_NAME = "Test Description";
	private static final String REQS_COLUMN_NAME = "Requirements";
	private static final String REQS_SCORES_COLUMN_NAME = "Score";
	private static final String TCNAME_COLUMN_NAME = "Test Case Name";

	/**
	 * Orders rows by the text of their covered requirements, compared as plain strings. Concrete
	 * rows are first mapped back to their abstract tasks, since traceability is queried with model
	 * tasks.
	 */
	protected class ComparatorByRequirements implements Comparator<Task> {
		@Override
		public int compare(Task o1, Task o2) {
			if (concTaskToAbsTask != null) {
				o1 = concTaskToAbsTask.get(o1);
				o2 = concTaskToAbsTask.get(o2);
			}
			String val1 = model.getRequirementsTraceability().getTaskCoveredRequirementsString(o1);
			String val2 = model.getRequirementsTraceability().getTaskCoveredRequirementsString(o2);
			return val1.compareTo(val2);
		}
	}

	/**
	 * Orders rows by uniquely covered count times requirements complexity. For example, 3 uniquely
	 * covered with complexity 2 gives 6, which sorts after a row scoring 4.
	 */
	protected class ComparatorByScore implements Comparator<Task> {

		/**
		 * Snapshot of the rows taken when the comparator is built, in abstract form when a
		 * concrete mapping exists. Each comparison counts unique coverage against this list.
		 */
		List<Task> testPlan;

		public ComparatorByScore() {
			testPlan = getTableData();
			List<Task> absTasks;
			if (concTaskToAbsTask != null) {
				absTasks = new ArrayList<>();
				for (Task t : testPlan) {
					absTasks.add(concTaskToAbsTask
							.get(t));
				}
				testPlan = absTasks;
			} else {
				// absTasks will correspond to the test-plan
			}

		}

		public int compare(Task o1, Task o2) {
			if (concTaskToAbsTask != null) {
				o1 = concTaskToAbsTask.get(o1);
				o2 = concTaskToAbsTask.get(o2);
			}
			// Passes the abstract snapshot together with the abstract task, so both sides of the
			// coverage count use the same kind of task.
			int uniquelyCovered1 = inputProcessor.getNumUniquelyCovered(o1, testPlan, null, isGoodPath);
			int uniquelyCovered2 = inputProcessor.getNumUniquelyCovered(o2, testPlan, null, isGoodPath);

			int comVal1 = model.getRequirementsTraceability().getTaskCoveredRequirementsComplexityValue(o1);
			int comVal2 = model.getRequirementsTraceability().getTaskCoveredRequirementsComplexityValue(o2);

			Integer score1 = uniquelyCovered1 * comVal1;
			Integer score2 = uniquelyCovered2 * comVal2;

			return score1.compareTo(score2);
		}
	}

	/**
	 * One entry per row, in row order. Rebuilt by computeRequirements on each recompute.
	 */
	private List<String> requirements = new ArrayList<String> ();
	/**
	 * One score per row, in row order. Integer.MAX_VALUE in an entry makes getScoreValue show a
	 * not-found message.
	 */
	private List<Integer> scores = new ArrayList<Integer> ();

	private boolean isFreeStyleDec, isStructuredDec;

	private Decoration.DecorationInfo decorationInfo = null;
	private final boolean showDescriptions;
	private final boolean showRequirements;
	private final boolean showTCName;

	/**
	 * Column positions stay -1 when their column is absent. The is…Column checks combine them with
	 * the show flags.
	 */
	protected int firstDescColIndex = -1;
	protected int numDescColumns = 0;

	protected int reqColIndex = -1;
	protected int scoreColIndex = -1;
	protected int tcNameColIndex = -1;

	protected final boolean isGoodPath; // True for good solutions, false for bad.

	// This map is in use in case we generated concrete solution. It maps each concrete task to the abstract one, in order to compute descriptions and reqs.
	protected Map<Task, Task> concTaskToAbsTask = null;

	/**
	 * Built only when the model's default test-case-name decoration is not empty. It is read for
	 * the test-case-name column.
	 */
	private Decoration.DecorationInfo tcNameDecorationInfo;

	protected Map<Task,List<String>> modifiedTasks;

	private CombinatorialAlgorithmsInputProcessor inputProcessor;

	/**
	 * Constructor of the columns-manager.
	 */
	public TestPlanSolutionTable(CartesianProductModel model, List <Task> testPlanData, boolean isGoodPath, boolean replaceWithConcreteValues, Map<Task,List<String>> modifiedTasks, CombinatorialAlgorithmsInputProcessor inputProcessor) {

		// Column names and types are derived from the same model tests that the protected
		// constructor uses for the show flags and indices, so the header and the index fields
		// agree.
		this(model, testPlanData, isGoodPath, replaceWithConcreteValues, modifiedTasks, getColumnNames(model), getColumnTypes(model), inputProcessor);
	}

	protected TestPlanSolutionTable(CartesianProductModel model, List <Task> testPlanData, boolean isGoodPath, boolean replaceWithConcreteValues, Map<Task,List<String>> modifiedTasks, List<String> columnNames ,List<EntryType> columnTypes, CombinatorialAlgorithmsInputProcessor inputProcessor) {
		super(columnNames,columnTypes);
		this.model = model;
		this.isGoodPath = isGoodPath;
		this.modifiedTasks = modifiedTasks;
		this.inputProcessor = inputProcessor;

		// These flags repeat the checks in getColumnNames and getColumnTypes. Changing one set
		// without the others would shift column indices away from the header.
		Decoration.DecorationType currDecType = model.getDecoration().getDecorationType();
		isFreeStyleDec = (currDecType == Decoration.DecorationType.FREESTYLE);
		isStructuredDec = (currDecType == Decoration.DecorationType.STRUCTURED);
		showDescriptions = ((currDecType != Decoration.DecorationType.TCNAME) && !model.getDecoration().isEmpty());
		showRequirements = !model.getRequirementsTraceability().isEmpty();
		showTCName = !model.isDefaultDecorationEmpty(Decoration.DecorationType.TCNAME);

		// Replacement has to run before the extra columns are computed, because it fills
		// concTaskToAbsTask, which those computations read.
		if (replaceWithConcreteValues) {
			generateConcreteTestPlanAndReplace(testPlanData);
		}

		computeExtraColumns();

		// Index layout, for example with 5 attributes and only requirements plus test case name:
		// reqColIndex 5, scoreColIndex 6, tcNameColIndex 7. With descriptions present,
		// requirements start right after the last description column.
		if (showDescriptions) {
			firstDescColIndex = model.getAttributes().size();
			if (model.getDecoration().getNumberOfTriggers() > 0) {
				UsageReportSender.sendReport("Decoration_"
						+ model.getDecoration().getDecorationType().getTypeNameForXML(), model);
			}

			if (isFreeStyleDec) {
				// Free-style and structured decorations get one column per trigger type. Any other
				// non-name decoration gets a single combined column.
				numDescColumns = FreeStyleDecoration.TriggerType.size();
			}
			else if (isStructuredDec) {
				numDescColumns = StructuredDecoration.TriggerType.size();
			}
			else {
				numDescColumns = 1;
			}
		}
		if (showRequirements) {
			if (numDescColumns > 0) {
				reqColIndex = firstDescColIndex + numDescColumns;
			}
			else {
				reqColIndex = model.getAttributes().size();
			}

			scoreColIndex = reqColIndex + 1;
		}
		if (showTCName) {
			if (showRequirements) {
				tcNameColIndex = scoreColIndex + 1;
			}
			else if (numDescColumns > 0) {
				tcNameColIndex = firstDescColIndex + numDescColumns;
			}
			else {
				tcNameColIndex = model.getAttributes().size();
			}
		}

		// Loads the rows, possibly already replaced by concrete tasks, and the overriding
		// changeData recomputes the extra columns for them.
		this.changeData(testPlanData);
	}

	/**
	 * @return Column-names to add for this table.
	 */
	protected static List<String> getColumnNames(CartesianProductModel model) {
		List<String> columns = new ArrayList <String> ();
		columns.addAll(model.getAttributes().getNames());

		Decoration.DecorationType currDecType = model.getDecoration().getDecorationType();
		boolean hasDescriptions = ((currDecType != Decoration.DecorationType.TCNAME) && !model.getDecoration().isEmpty());
		boolean hasRequirements = !model.getRequirementsTraceability().isEmpty();

		if (hasDescriptions) {
			if (currDecType == Decoration.DecorationType.FREESTYLE) {
				for (FreeStyleDecoration.TriggerType type : FreeStyleDecoration.TriggerType.values()) {
					// Each underscore in a trigger-type name becomes a space in the header, in the
					// enum's declared order, which getExtraColumnValue relies on.
					columns.add(type.toString().replace("_", " "));
				}
			}
			else if (currDecType == Decoration.DecorationType.STRUCTURED) {
				for (StructuredDecoration.TriggerType type : StructuredDecoration.TriggerType.values()) {
					columns.add(type.toString().replace("_", " "));
				}
			}
			else {
				// A decoration that is neither free-style nor structured is shown as one
				// description column.
				columns.add(FREESTYLE_DESC_COLUMN_NAME);
			}
		}
		if (hasRequirements) {
			columns.add(REQS_COLUMN_NAME);
			columns.add(REQS_SCORES_COLUMN_NAME);
		}
		if (!model.isDefaultDecorationEmpty(Decoration.DecorationType.TCNAME)) {
			columns.add(TCNAME_COLUMN_NAME);
		}

		return columns;
	}

	/**
	 * @return Column-types to add for this table.
	 */
	protected static List<EntryType> getColumnTypes(CartesianProductModel model) {
		List<EntryType> types = new ArrayList<EntryType>();
		// Must give exactly one type per name from getColumnNames, in the same order. The extra
		// columns add one string per description column, two for requirements and score, and one
		// for the test case name.
		types.addAll(SortedTable.computeColumnTypes(model.getAttributes().getTypes()));

		Decoration.DecorationType currDecType = model.getDecoration().getDecorationType();
		boolean hasDescriptions = ((currDecType != Decoration.DecorationType.TCNAME) && !model.getDecoration().isEmpty());
		int numDescCols = 0;

		if (hasDescriptions) {
			if (currDecType == Decoration.DecorationType.STRUCTURED) {
				numDescCols = StructuredDecoration.TriggerType.size();
			}
			else if(currDecType == Decoration.DecorationType.FREESTYLE){
				numDescCols = FreeStyleDecoration.TriggerType.size();
			}
			else{
				numDescCols = 1;
			}
		}

		boolean hasRequirements = !model.getRequirementsTraceability().isEmpty();

		for (int i = 0 ; i < numDescCols ; i ++) {
			types.add(EntryType.STRING);
		}
		if (hasRequirements) {
			types.add(EntryType.STRING);
			types.add(EntryType.STRING);
		}
		if (!model.isDefaultDecorationEmpty(Decoration.DecorationType.TCNAME)) {
			types.add(EntryType.STRING);
		}

		return types;
	}

	/**
	 * Computes additional columns, like requirements-coverage and trigger-descriptions.
	 */
	protected void computeExtraColumns() {
		// Requirements are computed first because the description and test-case-name decorations
		// receive the requirements and scores lists as inputs. absTasks stays null when no
		// concrete mapping exists.
		List<Task> testPlan = getTableData();

		List<Task> absTasks = null;
		if (concTaskToAbsTask != null) {
			absTasks = new ArrayList<Task>();
			for (Task t : testPlan) {
				absTasks.add(concTaskToAbsTask.get(t));
			}
		}
		else {
			// absTasks will correspond to the test-plan
		}

		if (showRequirements) {
			computeRequirements(testPlan,absTasks);
		}
		if (showDescriptions) {
			computeDescriptions(testPlan,absTasks);
		}
		if (showTCName) {
			computeTestCaseNames(testPlan,absTasks);
		}
	}

	private void computeDescriptions(List<Task> testPlan, List<Task> absTasks) {
		if (!model.getDecoration().isEmpty()) {
			// The row count is passed for good solutions and 0 for bad ones, together with the
			// current requirements and scores.
			decorationInfo =
					model.getDecoration().processTestPlan(testPlan,absTasks,isGoodPath ? testPlan.size() : 0, requirements, scores);
		}
	}

	private void computeTestCaseNames(List<Task> testPlan, List<Task> absTasks) {
		if (!model.isDefaultDecorationEmpty(Decoration.DecorationType.TCNAME)) {
			tcNameDecorationInfo =
					model.getDefaultDecoration(Decoration.DecorationType.TCNAME).processTestPlan(testPlan,absTasks,isGoodPath ? testPlan.size() : 0, requirements, scores);
		}
	}

	/**
	 * Rewrites the caller's list in place, so the same list later passed to changeData already
	 * holds concrete tasks.
	 */
	private void generateConcreteTestPlanAndReplace(List<Task> testPlanData) {
		concTaskToAbsTask = new HashMap<Task,Task>();

		List<List<String>> absTasks = new ArrayList<List<String>>(testPlanData.size());
		for (Task t : testPlanData) {
			// Copies each task's values by index into a plain string list, which is the form the
			// concrete-test-plan call accepts along with the attribute names.
			List<String> absTask = new ArrayList<String>(t.size());
			for (int i = 0 ; i < t.size() ; i ++) {
				absTask.add(t.getValueAt(i));
			}
			absTasks.add(absTask);
		}

		List<List<String>> concreteTasks = model.getParentProject().getAtcMapping().getConcreteTestPlan(model.getAttributes().getNames(), absTasks);

		// Relies on the i-th concrete task corresponding to the i-th input task. The original
		// task's generated flag is carried over to the new StringArrayTask.
		for (int i = 0 ; i < concreteTasks.size() ; i ++) {
			List<String> concTaskAsList = concreteTasks.get(i);
			boolean generated = testPlanData.get(i).isGenerated();
			Task concTask = new StringArrayTask(concTaskAsList, generated);

			// Keyed by the new concrete task, so later lookups with table rows find their abstract
			// source.
			concTaskToAbsTask.put(concTask, testPlanData.get(i));
			testPlanData.set(i,concTask);
		}
	}

	private void computeRequirements(List<Task> testPlan, List<Task> absTasks) {
		// Uses abstract tasks when a mapping exists, otherwise the rows themselves.
		List<Task> tasksForReqs = (absTasks == null) ? testPlan : absTasks;

		requirements = model.getRequirementsTraceability().computeRequirementsStrings(tasksForReqs);
		scores = model.getRequirementsTraceability().computeScores(inputProcessor,tasksForReqs, isGoodPath);
	}

	@Override
	public Object getValueAt(int row, int column) {
		// Columns below the attribute count are row values from the superclass. All higher indices
		// are extra columns.
		if(column < model.getAttributes().size()){
			return super.getValueAt(row, column);
		}
		else{
			return getExtraColumnValue(row, column);
		}
	}

	protected Object getExtraColumnValue(int row, int column) {
		if (isRequirementsColumn(column)) {
			return requirements.get(row);
		}
		else if (isScoreColumn(column)) {
			return getScoreValue(row,column);
		}
		else if (isTCNameColumn(column)) {
			return tcNameDecorationInfo.getDescriptions().get(row);
		}
		else {
			if(decorationInfo instanceof StructuredDecoration.StructuredDecorationInfo){
				Map<String,List<String>> typedDescriptions = ((StructuredDecoration.StructuredDecorationInfo)decorationInfo).getTypedDescriptions();
				// Maps the column to a trigger type by its offset from the first description
				// column. For example, firstDescColIndex + 1 reads the list stored under the
				// second trigger type, then takes this row's entry.
				return typedDescriptions.get(StructuredDecoration.TriggerType.values()[column-firstDescColIndex].toString()).get(row); //Assuming same column order as TriggerType
			}
			else if(decorationInfo instanceof FreeStyleDecoration.FreestyleDecorationInfo){
				Map<String,List<String>> typedDescriptions = ((FreeStyleDecoration.FreestyleDecorationInfo)decorationInfo).getTypedDescriptions();
				return typedDescriptions.get(FreeStyleDecoration.TriggerType.values()[column-firstDescColIndex].toString()).get(row);
			}
			else{
				// The single description column takes each row's combined description.
				return decorationInfo.getDescriptions().get(row);
			}
		}
	}

	private Object getScoreValue(int row, int column) {
		if (scores != null) {
			// Unboxes the entry and compares it with Integer.MAX_VALUE.
			if (scores.get(row) != Integer.MAX_VALUE) {
				return scores.get(row);
			}
			else {
				return "Score information wasn't found.";
			}
		}
		else {
			// A null scores list is shown as the no-requirements-file text instead of a number.
			return Attribute.AttributeRequirement.NO_REQ_FILE_IMPORTED.toString();
		}
	}

	protected boolean isTCNameColumn(int colIndex) {
		if (showTCName && colIndex == tcNameColIndex) {
			return true;
		}
		else {
			return false;
		}
	}

	protected boolean isRequirementsColumn(int colIndex) {
		if (showRequirements && colIndex == reqColIndex) {
			return true;
		}
		else {
			return false;
		}
	}

	protected boolean isScoreColumn(int colIndex) {
		// Derives the score column from reqColIndex on each call. When requirements are hidden,
		// the show flag still makes the result false.
		scoreColIndex = reqColIndex + 1;
		if (showRequirements && colIndex == scoreColIndex) {
			return true;
		}
		else {
			return false;
		}
	}

	protected boolean isDescriptionColumn(int colIndex) {
		// Treats every column from the first description column onward as a description column,
		// apart from the requirements, score and name columns.
		if (showDescriptions && colIndex >= firstDescColIndex
				&& colIndex != reqColIndex && colIndex != tcNameColIndex && colIndex != scoreColIndex) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public void sortData(final int index) {
		// Description and name columns are left unsorted and return before the recompute, so the
		// row order and extra data stay as they were.
		if (isDescriptionColumn(index)) {
			// TODO: implement comparator by first, second,...
			return;
		}
		else if (isTCNameColumn(index)) {
			return;
		}
		else if (isRequirementsColumn(index)) {
			super.sortData(index, new ComparatorByRequirements());
		}

		else if (isScoreColumn(index)) {
			super.sortData(index, new ComparatorByScore());
		}
		else {
			super.sortData(index);
		}
		// Sorting reorders the rows but not the parallel extra-column lists, so they are rebuilt
		// to follow the new order.
		computeExtraColumns();
	}

	/**
	 * Each mutating override calls the superclass first and then recomputes, so the extra lists
	 * match the new row set.
	 */
	public void addAll(Collection <Task> tasksToAdd) {
		super.addAll(tasksToAdd);
		computeExtraColumns();
	}

	public void changeData(Collection <Task> data) {
		super.changeData(data);
		computeExtraColumns();
	}

	public void changeData(List <Task> data) {
		super.changeData(data);
		computeExtraColumns();
	}

	/**
	 * Returns null when descriptions are hidden. Otherwise it returns the combined per-row
	 * descriptions from the last recompute.
	 */
	public  List<String> getCombinedDescriptions() {
		if (!showDescriptions) {
			return null;
		}
		return decorationInfo.getDescriptions();
	}

	public void setRow(int index, Task newRow) {
		super.setRow(index, newRow);
		computeExtraColumns();
	}

	public void remove(Collection <Task> data) {
		super.remove(data);
		computeExtraColumns();
	}

	public List<List<TestPlanExporter.TestPlanExporterData.LinedDescription>> getLinedDescriptions() {
		if (!showDescriptions) {
			return null;
		}
		return decorationInfo.getLinedDescriptions();
	}

	public List<String> getTestCaseNameDescriptions() {
		if (!showTCName) {
			return null;
		}

		return tcNameDecorationInfo.getDescriptions();
	}

	public List<String> getRequirements() {
		// Tests the model's traceability directly, which matches showRequirements as set at
		// construction.
		if (model.getRequirementsTraceability().isEmpty()) {
			return null;
		}
		return requirements;
	}

	public List<Integer> getScores() {
		if (model.getRequirementsTraceability().isEmpty()) {
			return null;
		}
		return scores;
	}

	/**
	 * The rows as model tasks: when concrete values replaced the rows, each is mapped back to its
	 * abstract task, for those who compare rows with the model or with tests read from files.
	 */
	public List<Task> getAbstractTableData() {
		// Without a concrete mapping, returns the table's own row list. With one, builds a new
		// list of abstract tasks in current row order.
		if (concTaskToAbsTask == null) {
			return getTableData();
		}
		List<Task> absTasks = new ArrayList<Task>();
		for (Task t : getTableData()) {
			absTasks.add(concTaskToAbsTask.get(t));
		}
		return absTasks;
	}

	public boolean isShowDescriptions() {
		return showDescriptions;
	}

	public int getFirstDescColIndex() {
		return firstDescColIndex;
	}

	public int getNumDescColumns() {
		return numDescColumns;
	}


	/**
	 * Null when no description info has been built, for example when descriptions are hidden.
	 * Otherwise it returns the decoration's error message.
	 */
	public String getDecorationWarningMessage() {
		if (decorationInfo == null) {
			return null;
		}
		return decorationInfo.getErrorMessage();
	}

	Decoration.DecorationInfo getDecorationInfo() {
		return decorationInfo;
	}

	public boolean isEmpty() {
		// A table with no rows counts as empty whatever extra columns it defines.
		if(this.getRowCount() == 0)
			return true;
		return false;
	}
}

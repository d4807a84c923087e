package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.StringArrayTask;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.tasks.EnhanceSelectTask;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.utils.SortedTable.EntryType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EnhanceSelectTestPlanSolutionTable is a special test plan with solution,
 * with associated additional details from seed file as path and line number
 */
public class EnhanceSelectTestPlanSolutionTable extends TestPlanSolutionTable {

	/**
	 * Orders rows by one task attribute, reading the text as the column type says. Missing values
	 * are replaced so they sort first; a real Integer.MIN_VALUE or -Double.MAX_VALUE compares
	 * equal to a missing one.
	 */
	protected class ComparatorByAttributeWithType implements Comparator<Task> {
		final int attrIndex;
		final EntryType type;

		ComparatorByAttributeWithType(int attrIndex, EntryType type) {
			this.attrIndex = attrIndex;
			this.type = type;
		}

		@Override
		public int compare(Task t1, Task t2) {
			String val1 = t1.getValueAt(attrIndex);
			String val2 = t2.getValueAt(attrIndex);

			if (val1 == null) {
				val1 = replaceMissingValue();
			}
			if (val2 == null) {
				val2 = replaceMissingValue();
			}
			switch (type) {
			case STRING:
				return val1.compareTo(val2);
			case INT:
				// INT and FLOAT column values must parse as numbers, or NumberFormatException is
				// thrown here.
				return Integer.compare(Integer.valueOf(val1), Integer.valueOf(val2));
			case FLOAT:
				return Double.compare(Double.valueOf(val1), Double.valueOf(val2));
			case ICON:
				throw new AssertionError("Icons are not sortable");
			default:
				throw new IllegalStateException("Undefined column type");
			}
		}

		// for cases where an entry is missing in a row, replace it with a
		// value depending on type, so that all missing entries are at the
		// start of the sorting
		private String replaceMissingValue() {
			switch (type) {
			case STRING:
				return "";
			case INT:
				return String.valueOf(Integer.MIN_VALUE);
			case FLOAT:
				return String.valueOf(-Double.MAX_VALUE);
			default:
				return null;
			}
		}
	}

	/**
	 * Comparator by file name
	 */
	protected class ComparatorByFileName implements Comparator<Task> {
		@Override
		public int compare(Task o1, Task o2) {
			// Every task being sorted must have an entry in enhanceSelectTasksMap.
			String val1 = enhanceSelectTasksMap.get(o1).getFileName();
			String val2 = enhanceSelectTasksMap.get(o2).getFileName();
			return val1.compareTo(val2);
		}
	}

	/**
	 * Comparator by isSelected column
	 */
	protected class ComparatorByIsSelected implements Comparator<Task> {
		@Override
		public int compare(Task o1, Task o2) {
			// Compares the text form of the selected flag, so "false" sorts before "true".
			String val1 = enhanceSelectTasksMap.get(o1).getSelected().toString();
			String val2 = enhanceSelectTasksMap.get(o2).getSelected().toString();
			return val1.compareTo(val2);
		}
	}

	/**
	 * Comparator by line number column
	 */
	protected class ComparatorByLineNum implements Comparator<Task> {
		@Override
		public int compare(Task o1, Task o2) {
			Integer val1 = enhanceSelectTasksMap.get(o1).getLineNumber();
			Integer val2 = enhanceSelectTasksMap.get(o2).getLineNumber();
			return val1.compareTo(val2);
		}
	}

	private Map<Task, EnhanceSelectTask> enhanceSelectTasksMap = new HashMap<Task, EnhanceSelectTask>();

	/**
	 * Defaults fit a table without the Is Selected column, and the constructor shifts them when
	 * that column is shown. -1 never matches a real column index.
	 */
	private int isSelectedColIndex = -1;
	private int fileNameColIndex = 0;
	private int lineNumColIndex = 1;

	final static String FILE_NAME_COLUMN_LABEL = "FileName";
	final static String LINE_NUMBER_COLUMN_LABEL = "Line Number";
	final static String IS_SELECTED_COLUMN_LABEL = "Is Selected";

	/**
	 * Each insert goes to the front, so the final order is [Is Selected], FileName, Line Number,
	 * then the model columns. Order and count must match getColumnTypes.
	 */
	protected static List<String> getColumnNames(CartesianProductModel model, boolean withIsSelectedColumn) {
		List<String> columns = TestPlanSolutionTable.getColumnNames(model);
		columns.add(0, LINE_NUMBER_COLUMN_LABEL); // add column in front
		columns.add(0, FILE_NAME_COLUMN_LABEL); // add column in front
		if (withIsSelectedColumn) {
			columns.add(0, IS_SELECTED_COLUMN_LABEL); // add column in front
		}
		return columns;
	}

	protected static List<EntryType> getColumnTypes(CartesianProductModel model, boolean withIsSelectedColumn) {
		List<EntryType> types = TestPlanSolutionTable.getColumnTypes(model);
		// Types follow getColumnNames: Line Number is INT, FileName and Is Selected are STRING.
		types.add(0, EntryType.INT); // add column in front
		types.add(0, EntryType.STRING); // add column in front
		if (withIsSelectedColumn) {
			types.add(0, EntryType.STRING); // add column in front
		}
		return types;
	}

	/**
	 * ctor
	 *
	 * @param model
	 * @param testPlanData
	 * @param isGoodPath
	 * @param replaceWithConcreteValues
	 * @param modifiedTasks
	 * @param withIsSelectedColumn
	 * @param inputProcessor
	 * @throws IOException
	 * @throws ErrorMessageException
	 * @throws DifferentAttributesEncounteredException
	 */
	public EnhanceSelectTestPlanSolutionTable(CartesianProductModel model, List<Task> testPlanData, boolean isGoodPath,
			boolean replaceWithConcreteValues, Map<Task, List<String>> modifiedTasks, boolean withIsSelectedColumn,
			CombinatorialAlgorithmsInputProcessor inputProcessor)
					throws IOException, ErrorMessageException, DifferentAttributesEncounteredException {
		// Names and types already include the leading columns, but the index fields set by the
		// superclass count model columns only and are shifted below.
		super(model, testPlanData, isGoodPath, replaceWithConcreteValues, modifiedTasks,
				getColumnNames(model, withIsSelectedColumn), getColumnTypes(model, withIsSelectedColumn), inputProcessor);
		List<EnhanceSelectTask> enhanceSelectTasks = inputProcessor.getEnhanceSelectTasks();
		// fix column indexes
		if (withIsSelectedColumn) {
			isSelectedColIndex = 0;
			fileNameColIndex = 1;
			lineNumColIndex = 2;
		}
		// Count of leading columns: 2 without Is Selected, 3 with it. A requirements column at 5
		// moves to 8 when Is Selected is shown.
		int numEnhanceSelectColumns = lineNumColIndex + 1;
		// -1 marks an absent column and must stay -1.
		if (firstDescColIndex != -1) {
			firstDescColIndex += numEnhanceSelectColumns;
		}
		if (reqColIndex != -1) {
			reqColIndex += numEnhanceSelectColumns;
		}
		if (tcNameColIndex != -1) {
			tcNameColIndex += numEnhanceSelectColumns;
		}
		// init additional info per row
		initEnhanceSelectInfo(testPlanData, enhanceSelectTasks, withIsSelectedColumn);
	}

	// init info per row
	private void initEnhanceSelectInfo(List<Task> testPlanData, List<EnhanceSelectTask> enhanceSelectTasks,
			boolean withIsSelectedColumn) {
		// Matched as model tasks, since the found tasks and the seed hold abstract values.
		List<EnhanceSelectTask> tasksInSolution = transformToEnhanceTask(getAbstractTableData());
		// The map is keyed by each row's task, which getValueAt and the comparators look up
		// through getSelectedData.
		fillMissingDetails(tasksInSolution, enhanceSelectTasks, withIsSelectedColumn, modifiedTasks);
		for (int i = 0; i < tasksInSolution.size(); i++) {
			enhanceSelectTasksMap.put(testPlanData.get(i), tasksInSolution.get(i));
		}
	}

	// create enhance select tasks for all rows
	private List<EnhanceSelectTask> transformToEnhanceTask(List<Task> regularTasks) {
		List<EnhanceSelectTask> tasks = new ArrayList<EnhanceSelectTask>();
		for (int i = 0; i < regularTasks.size(); i++) {
			tasks.add(new EnhanceSelectTask(regularTasks.get(i)));
		}
		return tasks;
	}

	// set for each row the additional info as path and line number where
	// found, and if row appeared originally in seed
	private void fillMissingDetails(List<EnhanceSelectTask> tasksToFill, List<EnhanceSelectTask> fullTasks,
			boolean turnSelectedTaskOn, Map<Task, List<String>> tasksInSeed) {
		// map between an array task and a list of all found enhance select
		// tasks with the same values
		HashMap<StringArrayTask, ArrayList<EnhanceSelectTask>> supplierTaskMap = new HashMap<StringArrayTask, ArrayList<EnhanceSelectTask>>();
		// create the maps with all found files and their respective enhance
		// select tasks.
		for (EnhanceSelectTask task : fullTasks) {
			// The key is the task's values with user-added values hidden, so rows and found tasks
			// with equal values share one key. Duplicates collect in one list, in fullTasks order.
			StringArrayTask vals = getInArray(task, tasksInSeed); // return the enhance
			// select task
			// values as array
			ArrayList<EnhanceSelectTask> tasksMappings = supplierTaskMap.get(vals);
			if (tasksMappings == null) {
				tasksMappings = new ArrayList<EnhanceSelectTask>();
			}
			tasksMappings.add(task);
			supplierTaskMap.put(vals, tasksMappings);
		}
		// fill missing details for each enhance select task
		for (EnhanceSelectTask task : tasksToFill) {
			StringArrayTask values = getInArray(task, tasksInSeed);
			// A row without a match keeps the file name and line number it was built with, and its
			// selected status is not set here.
			if (supplierTaskMap.containsKey(values)) { // contained in solution
				ArrayList<EnhanceSelectTask> tasks = supplierTaskMap.get(values);
				EnhanceSelectTask correspondingTask = tasks.get(0);
				// Each found task is handed out once: the first duplicate row takes the first
				// entry, the next row the second. The key is dropped when its list empties, so
				// further equal rows count as unmatched.
				tasks.remove(correspondingTask);
				if (tasks.size() == 0) {
					supplierTaskMap.remove(values);
				}
				task.setFileName(correspondingTask.getFullPathFileName());
				task.setLineNumber(correspondingTask.getLineNumber());
				task.setSelectedStatus(true);
			}
			// Applies to every row, matched or not, when the Is Selected column is shown.
			if (turnSelectedTaskOn) {
				task.turnOnSelectedValue();
			}
		}
	}

	// retrieve the enhanced select task to the respective array
	private StringArrayTask getInArray(EnhanceSelectTask task, Map<Task, List<String>> tasksInSeed) {
		// When present, addedValues needs an entry for every attribute index of the task. A
		// non-null entry marks a user-added value, which is nulled so the key matches the task as
		// found without it.
		List<String> addedValues = null;
		if (tasksInSeed != null) {
			addedValues = tasksInSeed.get(task.getTask());
		}
		ArrayList<String> values = new ArrayList<String>();
		for (int i = 0; i < task.getTask().size(); i++) {
			String val = task.getTask().getValueAt(i);
			// hide extra value entered by user
			if (addedValues != null && addedValues.get(i) != null) {
				val = null;
			}
			values.add(val);
		}
		// The generated flag also goes into the key.
		StringArrayTask newTask = new StringArrayTask(values, task.isGenerated());
		return newTask;
	}

	@Override
	public Object getValueAt(int row, int column) {
		// Columns run as leading info columns, then the task's attributes, then extra columns.
		// With Is Selected shown (lineNumColIndex 2), column 3 reads attribute 0 and a 5-attribute
		// task covers columns 3 to 7.
		Task rowTask = this.getSelectedData(row); // get the task that created the row
		if (column == isSelectedColIndex || column == fileNameColIndex || column == lineNumColIndex) {
			EnhanceSelectTask enhanceRowTask = enhanceSelectTasksMap.get(rowTask);
			if (enhanceRowTask == null) {
				// Every displayed row must have been registered by initEnhanceSelectInfo.
				throw new AssertionError();
			}
			if (column == isSelectedColIndex) {
				return enhanceRowTask.getSelected().toString();
			} else if (column == fileNameColIndex) {
				return enhanceRowTask.getFileName();
			} else {
				return enhanceRowTask.getLineNumber();
			}
		} else if (column < rowTask.size() + lineNumColIndex + 1) {
			return rowTask.getValueAt(column - lineNumColIndex - 1); // get column value from task
		} else { // extra column
			return getExtraColumnValue(row, column);
		}
	}

	@Override
	public void sortData(int index) {
		// Description and test-case name columns are not sortable, and extra columns are left as
		// they are.
		if (isDescriptionColumn(index)) {
			return;
		}
		if (isTCNameColumn(index)) {
			return;
		}
		if (index == isSelectedColIndex) {
			super.sortData(index, new ComparatorByIsSelected());
		} else if (index == fileNameColIndex) {
			super.sortData(index, new ComparatorByFileName());
		} else if (index == lineNumColIndex) {
			super.sortData(index, new ComparatorByLineNum());
		} else if (isRequirementsColumn(index)) {
			super.sortData(index, new ComparatorByRequirements());
		} else {
			// The table column index is shifted to the task attribute index, while columnTypes is
			// indexed by table column.
			super.sortData(index, new ComparatorByAttributeWithType(index - lineNumColIndex - 1, columnTypes.get(index)));
		}
		// Extra columns are recomputed after the row order changes.
		computeExtraColumns(); // extra columns should be recomputed
	}

	/**
	 * Returns one list per row in current display order: the selected flag (only when that column
	 * is shown), the full path and the line number as text. The path comes from
	 * getFullPathFileName, not from the getFileName shown in the table.
	 */
	public List<List<String>> getEnhanceSelectTasksInfo() {
		List<List<String>> tasksInfo = new ArrayList<List<String>>();
		for (int row = 0; row < getRowCount(); row++) {
			Task rowTask = this.getSelectedData(row); // get the task that created the row
			EnhanceSelectTask enhanceRowTask = enhanceSelectTasksMap.get(rowTask);
			List<String> rowInfo = new ArrayList<String>();
			if (isSelectedColIndex != -1) {
				rowInfo.add(enhanceRowTask.getSelected().toString());
			}
			rowInfo.add(enhanceRowTask.getFullPathFileName());
			rowInfo.add(String.valueOf(enhanceRowTask.getLineNumber()));
			tasksInfo.add(rowInfo);
		}
		return tasksInfo;
	}

}

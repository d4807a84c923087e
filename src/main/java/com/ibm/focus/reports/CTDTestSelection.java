/*
 * Picks a subset of tests from a trace of tasks, separately for good-path tasks and bad-path
 * tasks, and reports the coverage of value combinations that the trace reaches. The constructor
 * does all the work. A first pass over the trace turns each distinct legal task into a list of
 * target indices and gives it to a BitmapBasedTestSelection, while illegal tasks are collected for
 * reporting. A second pass replays the same filtering and keeps the tasks whose running positions
 * the selector returned. TargetIndices numbers the (attribute tuple, value tuple) targets and
 * skips don't-cares. TestSelectionExporter can write the chosen rows from the original trace lines
 * when the trace header has columns the task header lacks.
 */
package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.export.TestPlanExporter;
import com.ibm.focus.export.TestPlanExporter.TestPlanExporterData.LinedDescription;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attribute.AttributeType;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.cp.BddJddWrapper.BDD;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.ValueCombinations;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor.AttributesTupleIterator;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor.BadPathHandling;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple;
import com.ibm.focus.reports.ctdInputs.CtdSolution;
import com.ibm.focus.traces.AttributeMask;
import com.ibm.focus.traces.CSVReader;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IReportIllegalTasks;
import com.ibm.focus.traces.IllegalTaskInfo;
import com.ibm.focus.traces.IllegalTaskInfo.IllegalTasksEncounteredException;
import com.ibm.focus.traces.TasksIterator;
import com.ibm.focus.traces.TasksIterator.IllegalIteratedTask;
import com.ibm.focus.traces.TasksIterator.LegalIteratedTask;
import com.ibm.focus.utils.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CTDTestSelection {
	/**
	 * The two totals count every legal task routed to each path, duplicates included, because they
	 * are incremented before the duplicate check.
	 */
	public static class CtdTestSelectionSolution extends CtdSolution {
		public int totalGoodPathTests;
		public int totalBadPathTests;

		public CtdTestSelectionSolution(CartesianProductModel model) {
			super(model);
		}
	}

	public final CtdTestSelectionSolution solution;
	private CartesianProductModel model;
	public final CombinatorialAlgorithmsInputProcessor inputProcessor;
	private IReportIllegalTasks illegalsReporter;
	/**
	 * Keyed by task, so a repeated illegal task gathers several file locations under one entry,
	 * kept in the Task sort order.
	 */
	private SortedMap<Task, IllegalTaskInfo> illegalTasksInfo;
	private boolean illegalsEncountered;
	/**
	 * Bounds the duplicate-detection cache. When it is full it is cleared outright, so a task that
	 * repeats after more distinct tasks than this is treated as new. Both passes apply the same
	 * rule, which keeps their position counters aligned.
	 */
	private final static int CACHE_SIZE = 1000;

	public CTDTestSelection(CartesianProductModel model, CombinatorialAlgorithmsInputProcessor inputProcessor,
			IReportIllegalTasks illegalsReporter) throws ErrorMessageException, IOException,
			IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
		this.model = model;
		this.inputProcessor = inputProcessor;
		this.illegalsReporter = illegalsReporter;
		illegalTasksInfo = new TreeMap<Task, IllegalTaskInfo>();
		illegalsEncountered = false;
		solution = new CtdTestSelectionSolution(model);
		// The selection runs inside the constructor, so the solution is complete once construction
		// returns.
		bitmapBased();
	}

	
	private void bitmapBased() throws IOException, ErrorMessageException, IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
		TargetIndices goodPathTargets = new TargetIndices();
		TargetIndices badPathTargets = new TargetIndices();
		
		BitmapBasedTestSelection goodPathTestSelection = new BitmapBasedTestSelection();
		BitmapBasedTestSelection badPathTestSelection = new BitmapBasedTestSelection();
		
		BadPathHandling badPathHandling = inputProcessor.getBadPathHandling();
		Attributes attributes = model.getAttributes();
		TasksIterator traceIter = inputProcessor.getTraceIterator(false);
		Set<Task> tasksCache = new HashSet<Task>(CACHE_SIZE);

		while (traceIter.hasNext()) {
			TasksIterator.IteratedTask task;
			try {
				// A failing iterator is rethrown as ErrorMessageException, wrapping the cause when
				// there is one and otherwise the message.
				task = traceIter.next();
			} catch (Exception e) {
				if (e.getCause() != null) {
					throw new ErrorMessageException(e.getCause());
				}
				throw new ErrorMessageException("Exception in tasks iterator: " + e.getMessage());
			}
			if (traceIter.differentAttributesEncountered()) {
				throw new DifferentAttributesEncounteredException("Different Attributes Encountered");
			}
			if (task.legal) {
				LegalIteratedTask legalTask = (LegalIteratedTask)task; 
				// Routing rule: a task without negative entries, or any task under
				// TREAT_NEGATIVE_VALUES_AS_POSITIVE, is good path. A task with negative entries is
				// bad path only under CREATE_BOTH_PATHS. Under any other handling it is counted
				// nowhere.
				if (!legalTask.hasNegativeEntries || badPathHandling == BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE) {
					solution.totalGoodPathTests ++;		
				} else if (badPathHandling == BadPathHandling.CREATE_BOTH_PATHS) {
					solution.totalBadPathTests ++;
				}
				// A task that is neither path still enters the cache. The second pass does the
				// same, so the filtering matches.
				if (!tasksCache.contains(task.task)) {
					if (tasksCache.size() == CACHE_SIZE) {
						tasksCache.clear();
					}
					tasksCache.add(task.task);					
				} else {
					// Task already seen in trace
					continue;
				}					
				if (!legalTask.hasNegativeEntries || badPathHandling == BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE) {
					// Each task that reaches here becomes the next test of its selector. Its
					// position in that selector is the number the second pass matches against.
					addTaskBitmap(goodPathTargets, goodPathTestSelection, attributes, legalTask, true);
				} else if (badPathHandling == BadPathHandling.CREATE_BOTH_PATHS) {
					addTaskBitmap(badPathTargets, badPathTestSelection, attributes, legalTask, false);
				}
			} else {
				IllegalIteratedTask illegalTask = (IllegalIteratedTask)task;
				addIllegalTask(illegalTask);
			}
		}
		// Illegal tasks are reported once, after the whole trace has been read.
		if (illegalsEncountered && illegalsReporter != null) {
			illegalsReporter.reportIllegalTasks(illegalTasksInfo, model);
		}
		// The returned integers are used below as positions among the distinct tasks added to each
		// selector.
		Collection<Integer> goodPathResult = goodPathTestSelection.run();
		Collection<Integer> badPathResult = null;
		if (badPathHandling == BadPathHandling.CREATE_BOTH_PATHS) {
			badPathResult = badPathTestSelection.run();
		}
		Set<Integer> remainingGoodPathLines = new HashSet<Integer>(goodPathResult);
		Set<Integer> remainingBadPathLines = null;
		if (badPathHandling == BadPathHandling.CREATE_BOTH_PATHS) {
			remainingBadPathLines = new HashSet<Integer>(badPathResult);
		}
		// The second pass must rebuild exactly the same sequence as the first: a fresh cache of
		// the same size, illegal tasks skipped, and the same routing. Example: the trace good A,
		// bad B, good A, good C gives good positions A=0 and C=1, and bad position B=0. A result
		// of {1} then selects C.
		tasksCache = new HashSet<Task>(CACHE_SIZE);
		traceIter = inputProcessor.getTraceIterator(false);
		int goodPathLineNum = 0;
		int badPathLineNum = 0;
		while (traceIter.hasNext()) {
			TasksIterator.IteratedTask task = traceIter.next();
			if (!task.legal) {
				continue;
			}
			LegalIteratedTask legalTask = (LegalIteratedTask)task; 
			if (!tasksCache.contains(task.task)) {
				if (tasksCache.size() == CACHE_SIZE) {
					tasksCache.clear();
				}
				tasksCache.add(task.task);					
			} else {
				// Task already seen in trace
				continue;
			}					
			if (!legalTask.hasNegativeEntries || badPathHandling == BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE) {
				// The post-increment advances the counter for every distinct good-path task,
				// whether or not it is selected, so the positions stay in step with the first
				// pass.
				if (remainingGoodPathLines.remove(goodPathLineNum ++)) {
					// The stored task is mapped back through its mask, so the solution holds it in
					// unmasked form.
					Task unmaskedTask = inputProcessor.unmaskTask(legalTask.task, legalTask.mask);
					solution.goodPathSolution.add(unmaskedTask);
				}
			} else if (badPathHandling == BadPathHandling.CREATE_BOTH_PATHS && remainingBadPathLines != null) {
				if (remainingBadPathLines.remove(badPathLineNum ++)) {
					Task unmaskedTask = inputProcessor.unmaskTask(legalTask.task, legalTask.mask);
					solution.badPathSolution.add(unmaskedTask);
				}
			}
			// Stops reading early once every selected position of both paths has been found.
			if (remainingGoodPathLines.isEmpty() && (remainingBadPathLines == null || remainingBadPathLines.isEmpty())) {
				break;
			}
		}
		
		// Coverage is distinct non-don't-care targets hit, divided by the total combinations, as a
		// percentage. For example, 30 targets out of 40 gives 75.0. The arithmetic is in double,
		// so a zero total yields Infinity or NaN instead of an exception.
		solution.goodPathCoverage = 100.0 * goodPathTargets.getNumTargets() / inputProcessor.getTotalNumberOfCombinationsGoodPath();
		if (badPathHandling == BadPathHandling.CREATE_BOTH_PATHS) {
			solution.badPathCoverage = 100.0 * badPathTargets.getNumTargets() / inputProcessor.getTotalNumberOfCombinationsBadPath();
		}
	}
	
	/**
	 * The first occurrence of an illegal task fixes its reason, description, indices and mask.
	 * Later occurrences only add a location, and a task without a file is recorded under a
	 * placeholder File named "dummy".
	 */
	private void addIllegalTask(IllegalIteratedTask illegalTask) {
		IllegalTaskInfo currTaskLocations = illegalTasksInfo.get(illegalTask.task);
		if (currTaskLocations == null) {
			currTaskLocations = new IllegalTaskInfo(illegalTask.illegalityReason, illegalTask.detailedDescription, illegalTask.illegalIndices, illegalTask.mask);
			illegalTasksInfo.put(illegalTask.task, currTaskLocations);
		}
		currTaskLocations.addLocationInFile(illegalTask.file == null ? new File("dummy") : illegalTask.file, illegalTask.lineNumber);
		illegalsEncountered = true;
	}
	
	/**
	 * Builds one test's target list. Coverage tuples are skipped when the task does not assign all
	 * of their attributes, or when the negative-combination check rejects them. The list is added
	 * even when empty, so the selector's positions still match the trace order.
	 */
	private void addTaskBitmap(TargetIndices targetIndices, BitmapBasedTestSelection testSelection, Attributes attributes, LegalIteratedTask task, boolean goodPath) {
		List<Integer> taskTargets = new ArrayList<Integer>();
		CoverageRequirements coverageGoals = goodPath ? inputProcessor.getGoodPathCoverageGoals() : inputProcessor.getBadPathCoverageGoals();
		AttributesTupleIterator tupleIter = new AttributesTupleIterator(coverageGoals);

		tuples:
		while (tupleIter.hasNext()) {
			CoverageAttributeTuple attrTuple = tupleIter.next();
			List<Integer> values = new ArrayList<Integer>(attrTuple.attributeIndices.size());
			List<String> valueList = new ArrayList<String>(attrTuple.attributeIndices.size());
			List<Integer> attrList = new ArrayList<Integer>(attrTuple.attributeIndices.size());
			
			for (int modelAttrInd: attrTuple.attributeIndices) {
				// With no mask, the model index is used directly as the trace column index.
				int traceAttrInd = getTaskEntryForModelEntry(modelAttrInd, task.mask);
				// Tuples that the task does not fully assign are skipped
				if (traceAttrInd == -1) {
					continue tuples;
				}
				String valStr = task.task.getValueAt(traceAttrInd);
				if (valStr == null) {
					continue tuples;
				}
				Attribute attribute = attributes.get(modelAttrInd);
				int valIdx = attribute.getSetOfValues().indexOf(valStr);
				values.add(valIdx);
				valueList.add(valStr);
				attrList.add(modelAttrInd);
			}
			// MORE_THAN_ONE_COMBINATION drops the tuple on both paths. On the bad path, any status
			// other than SINGLE_COMBINATION also drops it.
			ValueCombinations.CombinationStatus negativeCombinationsStatus = model.getNegativeCombinations().checkValueCombination(valueList, attrList, attrTuple.negativeCombination);
			if (negativeCombinationsStatus == ValueCombinations.CombinationStatus.MORE_THAN_ONE_COMBINATION ||
					(!goodPath && negativeCombinationsStatus != ValueCombinations.CombinationStatus.SINGLE_COMBINATION)) {
				continue;
			}
			Integer targetIndex = targetIndices.getIndexFor(attrTuple.attributeIndices, values);
			// A negative index marks a don't-care combination, which is never a target.
			if (targetIndex >= 0) {
				taskTargets.add(targetIndex);
			}
		}
		testSelection.addTest(taskTargets);
	}
	
	private int getTaskEntryForModelEntry(int ind, AttributeMask mask) {
		return mask == null ? ind : mask.getTaskEntryForModelEntry(ind);
	}

	
	/**
	 * Separate instances serve the good path and the bad path, so their target numbering is
	 * independent. Numbers are dense from 0 in order of first appearance, and don't-care
	 * combinations are cached as -1 so they are checked only once.
	 */
	private class TargetIndices {
		private Map<List<Integer>, Map<List<Integer>, Integer>> indices;
		private int nextIndex;
		
		TargetIndices() {
			indices = new HashMap<List<Integer>, Map<List<Integer>,Integer>>();
			nextIndex = 0;
		}
		
		/**
		 * Example: ([0,2],[1,0]) first gives 0, then ([0,2],[1,1]) gives 1, and ([0,2],[1,0])
		 * again returns the cached 0. A don't-care pair consumes no number.
		 */
		private Integer getIndexFor(List<Integer> attrs, List<Integer> vals) {
			Map<List<Integer>, Integer> targetsForIndices = indices.get(attrs);
			if (targetsForIndices == null) {
				indices.put(attrs, new HashMap<List<Integer>, Integer>());
				targetsForIndices = indices.get(attrs);
			}
			Integer ret = targetsForIndices.get(vals);
			if (ret == null) {
				int index = -1;
				if (!isDontCare(attrs, vals)) {
					index = nextIndex ++;
				}
				targetsForIndices.put(vals, index);
				ret = index;
			}
			return ret;
		}	
		
		/**
		 * Builds the conjunction of attribute = value for each position and intersects it with the
		 * don't-cares for those attributes and their subsets. Any overlap makes the combination a
		 * don't-care. Without don't-care input, nothing is one.
		 */
		private boolean isDontCare(List<Integer> attrs, List<Integer> vals) {
			if (inputProcessor.getDontCares() == null) {
				return false;
			}
			BDD dontCares = inputProcessor.getDontCares().getDontCaresForAttrSetIncludingSubsets(attrs, model.getBddPackage());
			BDD comb = model.getBddPackage().TRUE();
			for (int i = 0; i < attrs.size(); i ++) {
				comb = comb.and(model.getBddPackage().getBddForVarValue(attrs.get(i), vals.get(i)));
			}
			return !comb.and(dontCares).isFalse();	
		}
		
		/**
		 * Equals the count of distinct non-don't-care targets seen, which is the numerator of the
		 * coverage figure.
		 */
		private int getNumTargets() {
			return nextIndex;
		}
	}
	
	public static class TestSelectionExporter extends TestPlanExporter {

		/**
		 * Filled by traceHeaderMatchesTasksHeader and read by printPartWithExtraColumns and
		 * writeTaskWithExtraColumns, so the header check must run before extra-column printing.
		 * printPart keeps that order.
		 */
		private List<String> headerWithExtraColumns = new ArrayList<String>();
		private List<AttributeType> attrTypesWithExtraColumns = null;
		private Map<Integer, String> relevantLinesByNumber = new HashMap<Integer, String>();
		
		public TestSelectionExporter(CartesianProductModel model) {
			super(model);
		}

		@Override
		protected void printPart(File outputFile, List<Task> tableTasks, int startRow, int endRow,
				List<List<LinedDescription>> tableDescriptions, List<String> tableTestNames,
				List<String> tableReqs, List<Integer> tableScores, List<List<String>> tableEnhanceSelectInfo,
				Map<Integer, List<String>> tableModifiedAttrsByRow, List<String> tasksHeader,
				List<AttributeType> taskAttrTypes, FormatType format) throws IOException {
			// The task columns are the header minus the description columns, minus two when
			// requirements are present, minus one for test names. Example: 10 headers, 2
			// descriptions, requirements and names give 10-2-2-1=5.
			int taskColumnCount = (tableDescriptions == null) ? tasksHeader.size() : tasksHeader.size() - tableDescriptions.size();
			if (tableReqs != null) {
				taskColumnCount -= 2;
			}
			if (tableTestNames != null) {
				taskColumnCount -= 1;
			}
			// The base exporter is used when only descriptions are exported or the trace adds no
			// columns. Otherwise rows are copied from the original trace lines under the combined
			// header.
			if (exportDescriptionsOnly || traceHeaderMatchesTasksHeader(tasksHeader, tableEnhanceSelectInfo, taskAttrTypes, taskColumnCount)) {
				super.printPart(outputFile, tableTasks, startRow, endRow, tableDescriptions, tableTestNames, tableReqs, tableScores, tableEnhanceSelectInfo, tableModifiedAttrsByRow, tasksHeader, taskAttrTypes, format);
				return;
			}
			printPartWithExtraColumns(outputFile, startRow, endRow, tableDescriptions, tableTestNames, tableReqs,
					tableEnhanceSelectInfo, tableModifiedAttrsByRow, headerWithExtraColumns, attrTypesWithExtraColumns, format);
		}
	
		private void printPartWithExtraColumns(File outputFile, int startRow, int endRow,
				List<List<LinedDescription>> tableDescriptions, List<String> tableTestNames,
				List<String> tableReqs, List<List<String>> tableEnhanceSelectInfo, 
				Map<Integer, List<String>> tableModifiedAttrsByRow, List<String> tasksHeader, 
				List<AttributeType> taskAttrTypes, FormatType format) throws IOException {
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new FileWriter(outputFile));
				// The byte order mark is written before any header field.
				FileUtil.writeByteOrderMark(writer);
				int taskColumnCount = (tableDescriptions == null) ? tasksHeader.size() : tasksHeader.size() - tableDescriptions.size();
				if (tableReqs != null) {
					taskColumnCount -= 2;
				}
				if (tableTestNames != null) {
					taskColumnCount -= 1;
				}
				// With descriptions suppressed, only the task columns are written here, and the
				// trailing requirement or test-name headers follow separately.
				for (int i = 0; i < (doNotExportDescriptions ? taskColumnCount : tasksHeader.size()); i ++) {
					if (format == FormatType.csv) {
						FileUtil.writeCSVFieldDelimited(writer, tasksHeader.get(i), false);
					} else {
						writer.write(tasksHeader.get(i));
					}
				}
				if(doNotExportDescriptions && (tableReqs != null || tableTestNames != null)) {
					if (format == FormatType.csv) {
						// In CSV with both requirements and test names, the last two header
						// entries are written. In every other case only the last one is.
						if (tableReqs != null && tableTestNames != null) {
							FileUtil.writeCSVFieldDelimited(writer, tasksHeader.get(tasksHeader.size() - 2), false);
						}
						FileUtil.writeCSVFieldDelimited(writer, tasksHeader.get(tasksHeader.size() - 1), false); 
					} else {
						writer.write(tasksHeader.get(tasksHeader.size() - 1)); 
					}
				}
		
				if (tableModifiedAttrsByRow != null) {
					FileUtil.writeCSVFieldDelimited(writer, "Modified Attributes", false);
				}			
				writer.newLine();
		
				// The type row exists only in CSV. Any other format throws on its first type, or
				// on the first padding column. The padding fills the header positions beyond the
				// listed types.
				if (exportAttributeTypes) {
					for (AttributeType type : taskAttrTypes) {
						if (format != FormatType.csv) {
							throw new UnsupportedOperationException("Attribute values cannot be exported to text format");
						} else {
							FileUtil.writeCSVFieldDelimited(writer, type == null ? "" : type.toString(), false); 
						}
					}
					for (int i = 0; i < tasksHeader.size() - taskAttrTypes.size(); i ++) {
						if (format != FormatType.csv) {
							throw new UnsupportedOperationException("Attribute values cannot be exported to text format");
						} else {
							FileUtil.writeCSVFieldDelimited(writer, "", false);
						}
					}
					if (tableModifiedAttrsByRow != null) {
						FileUtil.writeCSVFieldDelimited(writer, "", false);
					}		
					writer.newLine();
				}
		
				
				// tableEnhanceSelectInfo is non-empty here, because a null or empty list makes the
				// header check return true and routes the export to the base class.
				for (int i = startRow; i < endRow; i ++) {
					writeTaskWithExtraColumns(tableEnhanceSelectInfo.get(i), writer);
					if (tableDescriptions != null && !doNotExportDescriptions) {
						for (List<LinedDescription> descCol : tableDescriptions) {
							// Only the first line of each description goes on the main row. The
							// remaining lines become continuation rows below.
							String description = descCol.get(i).descriptionLines.get(0);
							if (format == FormatType.csv) {
								FileUtil.writeCSVFieldDelimited(writer, description, false);
							} else {
								writer.write(description);
							}
						}
					}
		
		
					if (tableReqs != null && !exportDescriptionsOnly) {
						String reqs = tableReqs.get(i);
						if (format == FormatType.csv) {
							FileUtil.writeCSVFieldDelimited(writer, reqs , false);
						} else {
							writer.write(reqs);
						}
					}
		
					if (tableTestNames != null && !exportDescriptionsOnly) {
						String testName = tableTestNames.get(i);
						if (format == FormatType.csv) {
							FileUtil.writeCSVFieldDelimited(writer, testName , false);
						} else {
							writer.write(testName);
						}
					}
		
					if (tableModifiedAttrsByRow != null && !exportDescriptionsOnly) {
						String modifiedAttrs = tableModifiedAttrsByRow.get(i).toString();
						FileUtil.writeCSVFieldDelimited(writer, modifiedAttrs, false);
					}		
					writer.newLine();
					if (tableDescriptions != null && !doNotExportDescriptions) {
						// The continuation row count comes from the first description column. Each
						// row has blank task columns, then that line of every description, then
						// one blank when requirements are present.
						int lines = tableDescriptions.get(0).get(i).descriptionLines.size();
						int afterDescriptions = tableReqs == null ? 0 : 1;
						for (int currentLine = 1; currentLine < lines; currentLine ++) {
							for (int col = 0; col < taskColumnCount; col ++) {
								FileUtil.writeCSVFieldDelimited(writer, "", false);
							}

							for (List<LinedDescription> descCol : tableDescriptions) {
								FileUtil.writeCSVFieldDelimited(writer, descCol.get(i).descriptionLines.get(currentLine), false);
							}

							for (int col = 0; col < afterDescriptions; col ++) {
								FileUtil.writeCSVFieldDelimited(writer, "", false);
							}
							writer.newLine();
						}
					}
				}
				
				writer.flush();
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
		}

		private void writeTaskWithExtraColumns(List<String> taskEnhanceSelectInfo, BufferedWriter writer) throws  IOException {
			// Entry 1 of the row info holds the trace line number. The line text must already be
			// cached by readTraceLines.
			Integer lineNumber = Integer.valueOf(taskEnhanceSelectInfo.get(1)); 
			List<String> lineVals = CSVReader.splitLine(relevantLinesByNumber.get(lineNumber), lineNumber, 0);
			for (String val: lineVals) {
				FileUtil.writeCSVFieldDelimited(writer, val, false);
			}
		}

		private boolean traceHeaderMatchesTasksHeader(List<String> tasksHeader,
				List<List<String>> tableEnhanceSelectInfo, List<AttributeType> taskAttrTypes, int taskColumnCount) throws IOException {
			if (tableEnhanceSelectInfo == null || tableEnhanceSelectInfo.isEmpty()) {
				return true;
			}
			// Only the file named by the first entry is opened, so every entry's line number is
			// looked up in that file.
			String fileName = tableEnhanceSelectInfo.get(0).get(0);
			LineNumberReader inputTraceReader = new LineNumberReader(new FileReader(new File(fileName)));
			try {
			String headerLine = inputTraceReader.readLine();
			if (headerLine == null) {
				inputTraceReader.close();
				return true;
			}
			headerLine = FileUtil.removeByteOrderMark(headerLine);
			headerLine = headerLine.trim();
			// Each trace column missing from the task header counts as extra. It gets a null
			// attribute type inserted at its own position, keeping types aligned with the new
			// header.
			headerWithExtraColumns = CSVReader.splitLine(headerLine, 1, 0);
			boolean extraColumnsExist = false;
			attrTypesWithExtraColumns = new ArrayList<AttributeType>(taskAttrTypes);
			for (int i = 0; i < headerWithExtraColumns.size(); i ++) {
				String columnName = headerWithExtraColumns.get(i);
				if (!tasksHeader.contains(columnName)) {
					extraColumnsExist = true;
					attrTypesWithExtraColumns.add(i, null);
				}
			}
			// The non-task columns, such as descriptions, requirements and names, are appended
			// after the trace columns.
			for (int i = taskColumnCount; i < tasksHeader.size(); i ++) {
				headerWithExtraColumns.add(tasksHeader.get(i));
			}
			if (extraColumnsExist) {
				// The reader is still positioned just after the header, so the data lines are read
				// now. The reader is then nulled so the finally block does not close it again.
				readTraceLines(inputTraceReader, tableEnhanceSelectInfo);
				inputTraceReader.close();
				inputTraceReader = null;
			} else {
				inputTraceReader.close();
			}
			return !extraColumnsExist;
			} finally {
				if (inputTraceReader != null) {
					inputTraceReader.close();
				}
			}
		}
	
		/**
		 * Caches only the trace lines whose numbers appear in the row info. The counter starts at
		 * 1 for the header already consumed, so the first data line is numbered 2, matching its
		 * physical line in the file.
		 */
		private void readTraceLines(LineNumberReader inputTraceReader, List<List<String>> tableEnhanceSelectInfo) throws IOException {
			Set<Integer> lineNumbers = new HashSet<Integer>();
			for (List<String> taskInfo: tableEnhanceSelectInfo) {
				lineNumbers.add(Integer.valueOf(taskInfo.get(1)));
			}
			Integer lineNumber = 1;
			String line = inputTraceReader.readLine(); 
			while (line != null) {
				lineNumber = lineNumber + 1;
				if (lineNumbers.contains(lineNumber)) {
					relevantLinesByNumber.put(lineNumber, line);
				}
				line = inputTraceReader.readLine();
			}
		}
	}
}

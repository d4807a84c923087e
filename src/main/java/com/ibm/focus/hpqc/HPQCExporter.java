/*
 * Writes generated test cases as a CSV file for HPQC import: a header of fixed column names plus
 * the custom field names, then one row per description line of each test. exportResult forwards to
 * exportOneTestPlan, which opens the file, ranks scores into priorities and passes each task with
 * its precondition, step and expected-result lines to exportOneTask. Subject, test name and custom
 * field text come from applyTemplate, which fills a Template from the task's values, model name,
 * test number, requirements, scores and priorities. A progress listener, if given, receives the
 * total, is checked for cancellation before each test and is updated after each one.
 */
package com.ibm.focus.hpqc;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.export.TestPlanExporter.TestPlanExporterData.LinedDescription;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.utils.FileUtil;
import com.ibm.focus.utils.IProgressListener;
import com.ibm.focus.utils.OperationInterruptedException;
import com.ibm.focus.utils.Template;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HPQCExporter {

	/**
	 * Holds good-path, bad-path and combined tests with their descriptions; the constructor leaves
	 * both abstract task lists null until a caller sets them.
	 */
	public static class HPQCExporterData {
		public List<Task> goodPathTests;

		public List<Task> badPathTests;

		public List<List<LinedDescription>> goodPathDescriptions;

		public List<List<LinedDescription>> badPathDescriptions;

		public List<List<LinedDescription>> allTestsDescriptions;

		/** The tests as model tasks, for their requirements and scores; they differ when the tests show concrete values. */
		public List<Task> goodPathAbsTests;

		public List<Task> badPathAbsTests;

		public HPQCExporterData(List<Task> goodPathTests,
				List<Task> badPathTests,
				List<List<LinedDescription>> goodPathDescriptions,
				List<List<LinedDescription>> badPathDescriptions,
				List<List<LinedDescription>> allTestsDescriptions) {
			this.goodPathTests = goodPathTests;
			this.badPathTests = badPathTests;
			this.goodPathDescriptions = goodPathDescriptions;
			this.badPathDescriptions = badPathDescriptions;
			this.allTestsDescriptions = allTestsDescriptions;
		}
	}

	private HPQCDetails hpqcDetails;
	private String modelName;

	/**
	 * Fixed columns in output order, with custom field names appended after them; exportOneTask
	 * writes its values in this same order, so the two must change together.
	 */
	private static final String[] HEADER = { "Subject", "Test Case Name",
			"Application Affected", "Project Phase", "Type", "Pre-Condition",
			"Step Name", "Step Description", "Expected Result" };
	/**
	 * Indexes into each test's description list, which must hold preconditions, then steps, then
	 * expected results.
	 */
	private static final int PRECONDITIONS_COL_NUM = 0;
	private static final int STEPS_COL_NUM = 1;
	private static final int EXPECTEDRESULTS_COL_NUM = 2;

	public HPQCExporter(HPQCDetails hpqcDetails,
			String modelName) {
		this.hpqcDetails = hpqcDetails;
		this.modelName = modelName;
	}

	public void exportResult(File exportedFile, List<Task> result,
			List<List<LinedDescription>> testDescriptions,
			Attributes tasksAttributes, IProgressListener progressListener,
			List<String> relevantReqs, List<Integer> scores)
			throws OperationInterruptedException, IOException {
		// Public entry point; it only forwards to exportOneTestPlan.
		exportOneTestPlan(exportedFile, result, testDescriptions,
				tasksAttributes, progressListener, relevantReqs, scores);
	}

	private void exportOneTestPlan(File outputFile, List<Task> result,
			List<List<LinedDescription>> testDescriptions,
			Attributes tasksAttributes, IProgressListener progressListener,
			List<String> relevantReqs, List<Integer> scores)
			throws OperationInterruptedException, IOException {
		// A null or empty result returns before the file is opened, so an existing file is left
		// untouched.
		if ((result == null) || (result.size() == 0)) {
			return;
		}
		if (progressListener != null) {
			progressListener.onRefresh("Exporting FOCUS test cases", "",
					result.size());
		}
		BufferedWriter bw = null;
		try {
			// FileWriter replaces any existing content of the file.
			bw = new BufferedWriter(new FileWriter(outputFile));
			for (String colName : HEADER) {
				FileUtil.writeCSVFieldDelimited(bw, colName, false);
			}
			for(String colName : hpqcDetails.getCustomFieldNames()){
				FileUtil.writeCSVFieldDelimited(bw, colName, false);
			}
			bw.newLine();

			// Null scores give null priorities, and the templates receive those nulls.
			List<Integer> priorities = computePriority(scores);

			int i = 0;
			for (Task t : result) {
				// Cancellation is checked before each test; rows already written stay in the file,
				// because the finally block still closes the writer.
				if (progressListener != null && progressListener.isCanceled()) {
					throw new OperationInterruptedException(
							"User interrupted operation");
				}
				List<LinedDescription> descriptions = new ArrayList<LinedDescription>(3);
				// Takes the i-th entry of every description column, so each column needs at least
				// as many entries as result has tasks.
				for (List<LinedDescription> col : testDescriptions) {
					descriptions.add(col.get(i));
				}
				exportOneTask(bw, t, descriptions, tasksAttributes, i + 1,
						relevantReqs, scores, priorities);
				if (progressListener != null) {
					progressListener.onProgressUpdated(i + 1);
				}
				i++;
			}
		} finally {
			// A failure in flush is ignored so that close still runs; an IOException from close
			// propagates to the caller.
			if (bw != null) {
				try {
					bw.flush();
				} catch (Exception e) {
				}

				bw.close();
			}
		}
	}

	/**
	 * Gives each score its dense rank among the distinct values, highest first, and equal scores
	 * share a rank. For example, scores [5, 9, 5, 7] sort to [9, 7, 5, 5], reduce to [9, 7, 5] and
	 * give priorities [3, 1, 3, 2]. The list must be null or non-empty.
	 */
	private List<Integer> computePriority(List<Integer> scores) {
		if (scores == null) {
			return null;
		}
		List<Integer> descendingScores = new ArrayList<Integer>(scores);
		List<Integer> shrinkedDescendingScores = new ArrayList<Integer>();
		Collections.sort(descendingScores);
		Collections.reverse(descendingScores);
		// Seeds the distinct list with the highest score. The loop then appends each value that
		// differs from the last one kept, which drops duplicates because the list is sorted.
		shrinkedDescendingScores.add(descendingScores.get(0));
		for (int i = 0; i < descendingScores.size(); i++) {
			if (!shrinkedDescendingScores
					.get(shrinkedDescendingScores.size() - 1).equals(descendingScores
					.get(i))) {
				shrinkedDescendingScores.add(descendingScores.get(i));
			}
		}
		List<Integer> priorities = new ArrayList<Integer>();
		for (int i = 0; i < scores.size(); i++) {
			int currentScoresValue = scores.get(i);
			List<Integer> tempList = new ArrayList<Integer>();
			tempList.add(currentScoresValue);
			// indexOfSubList with a one-element list finds the score's position among the distinct
			// values; adding 1 makes the top score priority 1.
			int priority = (Collections.indexOfSubList(shrinkedDescendingScores,
					tempList)) + 1;
			priorities.add(priority);
		}
		return priorities;
	}

	private void exportOneTask(BufferedWriter bw, Task t,
			List<LinedDescription> testDescription,
			Attributes tasksAttributes, int testNumber,
			List<String> relevantReqs, List<Integer> scores,
			List<Integer> priorities) throws IOException {
		// The row count comes from the precondition column. The step and expected-result columns
		// are read at the same indexes, so they need at least that many lines.
		int lines = testDescription.get(PRECONDITIONS_COL_NUM).descriptionLines
				.size();
		// Only the first step line decides whether step names are filled in for every line of this
		// task; without steps the Step Name field stays empty.
		boolean hasSteps = !testDescription.get(STEPS_COL_NUM).descriptionLines
				.get(0).isEmpty();
		// Each description line becomes its own CSV row repeating the subject, test name, fixed
		// values and custom fields, so one test with three lines spans three rows.
		for (int line = 0; line < lines; line++) {
			FileUtil.writeCSVFieldDelimited(bw,
					applyTemplate(hpqcDetails.getSubjectTemplate(), t,
							tasksAttributes, testNumber, relevantReqs, scores,
							priorities), false);

			FileUtil.writeCSVFieldDelimited(bw,
					applyTemplate(hpqcDetails.getTestNameTemplate(), t,
							tasksAttributes, testNumber, relevantReqs, scores,
							priorities), false);

			FileUtil.writeCSVFieldDelimited(bw,
					hpqcDetails.getApplication(), false);

			FileUtil.writeCSVFieldDelimited(bw,
					hpqcDetails.getProjectPhase(), false);

			FileUtil.writeCSVFieldDelimited(bw,
					hpqcDetails.getCodeType(), false);

			FileUtil.writeCSVFieldDelimited(bw,
					testDescription.get(PRECONDITIONS_COL_NUM).descriptionLines
							.get(line), false);

			// Step names are numbered by row starting from 1, so the third row gets "Step 3".
			FileUtil.writeCSVFieldDelimited(bw, hasSteps ? "Step " + (line + 1) : "",
					false);
			FileUtil.writeCSVFieldDelimited(bw,
					testDescription.get(STEPS_COL_NUM).descriptionLines
							.get(line), false);

			FileUtil.writeCSVFieldDelimited(bw,
					testDescription.get(EXPECTEDRESULTS_COL_NUM).descriptionLines
							.get(line), false);

			// Custom values are written in the same order as the custom names in the header.
			for(Template fieldTemplate : hpqcDetails.getCustomFieldTemplates()){
				FileUtil.writeCSVFieldDelimited(bw,
						applyTemplate(fieldTemplate, t,
								tasksAttributes, testNumber, relevantReqs, scores,
								priorities), false);
			}
			bw.newLine();
		}
	}

	/**
	 * Copies the task's values into an array by index, lets the template append its output to a
	 * fresh builder, and returns the builder's text.
	 */
	private String applyTemplate(Template template, Task t,
			Attributes tasksAttributes, int testNumber,
			List<String> relevantReqs, List<Integer> scores,
			List<Integer> priorities) {
		StringBuilder test = new StringBuilder();
		String[] taskLineSB = new String[t.size()];
		for (int i = 0; i < t.size(); i++) {
			taskLineSB[i] = t.getValueAt(i);
		}
		template.createOneTest(tasksAttributes, relevantReqs, testNumber,
				modelName, null, null, taskLineSB, test, scores, priorities);

		return test.toString();
	}
}

/*
 * Builds a three-test plan for the paint project by hand and exports it twice through
 * TestPlanExporter into the project's reports/testplans folder: first as one CSV file holding both
 * paths, then as descriptions only, with one text file per good path test. Each written file is
 * read back and compared line by line. The reports folder is deleted after the test, so a file
 * such as steps3.txt cannot be left over from an earlier run.
 */
package com.ibm.focus.reports.run;

import com.ibm.contest.shared.java5.focusutils.StringArrayTask;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.export.TestPlanExporter;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.reports.CtdSolutionWrapper;
import com.ibm.focus.reports.ctdInputs.CtdSolution;
import com.ibm.contest.shared.files.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Export of a test plan with structured descriptions (the paint model: a precondition for every test, two steps
 * for red tests): both paths in one CSV file, and the good path descriptions as one text file per test.
 */
public class TestPlanExportRunTest extends RunMenuTestBase {

	/**
	 * Both exporters write under this folder and lines() reads from it; tearDown deletes its
	 * parent, the whole reports folder.
	 */
	private static final File TEST_PLANS = new File(new File(RUN_MENU_DIR, "paint"), "reports/testplans");

	private static List<String> lines(String file) throws Exception {
		return Files.readAllLines(new File(TEST_PLANS, file).toPath());
	}

	@Test
	public void csvOfBothPathsAndTextFilePerTest() throws Exception {
		CartesianProductModel model = openModel("paint");
		CtdSolution plan = new CtdSolution(model);
		plan.goodPathSolution.add(new StringArrayTask(Arrays.asList("1", "red"), true));
		plan.goodPathSolution.add(new StringArrayTask(Arrays.asList("2", "blue"), true));
		plan.badPathSolution.add(new StringArrayTask(Arrays.asList("2", "black"), true));
		// The false flag differs from the concrete-value tests that pass true, and the CSV below
		// expects the model's own values 1, red, blue and black.
		CtdSolutionWrapper shown = new CtdSolutionWrapper(plan, null, false, input(model, Collections.<File>emptyList()));

		TestPlanExporter csv = new TestPlanExporter(model);
		csv.setExportBothPathsSingleFile(true);
		csv.export(shown.getExportData(), FormatType.csv, "plan.csv");
		// The red test fills two rows: its second row leaves the value and precondition cells
		// empty and holds step 2. The bad path test black follows the good path tests in the same
		// file.
		Assert.assertEquals(Arrays.asList(
				"\"size\",\"color\",\"Preconditions\",\"Test Steps\",\"Expected Results\",\"Test Case Description\",\"Test Case Name\",",
				"\"1\",\"red\",\"Size is 1\",\"Test Step 1 : Paint red\",\"Test Step 1 : Painted\",\"\",\"\",",
				"\"\",\"\",\"\",\"Test Step 2 : Dry\",\"Test Step 2 : Dry paint\",\"\",\"\",",
				"\"2\",\"blue\",\"Size is 2\",\"\",\"\",\"\",\"\",",
				"\"2\",\"black\",\"Size is 2\",\"\",\"\",\"\",\"\","), lines("plan.csv"));

		TestPlanExporter txt = new TestPlanExporter(model);
		txt.setDescriptionsOnly(true);
		txt.setMultipleFiles(true);
		txt.export(shown.getExportData(), FormatType.txt, "steps.txt");
		// With multiple files, steps.txt becomes steps1.txt, steps2.txt and so on, one per good
		// path test, with each step on its own line. The bad path test gets no file, so steps3.txt
		// must not exist.
		Assert.assertEquals(Arrays.asList("Size is 1Test Step 1 : Paint redTest Step 1 : Painted", "Test Step 2 : DryTest Step 2 : Dry paint"),
				lines("steps1.txt"));
		Assert.assertEquals(Collections.singletonList("Size is 2"), lines("steps2.txt"));
		Assert.assertFalse(new File(TEST_PLANS, "steps3.txt").exists());
	}

	@After
	public void tearDown() {
		FileUtil.delete(TEST_PLANS.getParentFile());
	}
}

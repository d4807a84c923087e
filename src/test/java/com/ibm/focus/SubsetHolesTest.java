/*
 * Builds hole-analysis HTML reports for three model projects under the holesReport test data
 * directory and compares each report and its companion "_files" directory with stored expected
 * copies in STANDARD_DIR. The test creates one ReportGenerator per model, stores it in the shared
 * rg field, and then calls createAndVerifyReport for each trace file and coverage requirements
 * name, or calls the static createAndVerifyHolesReport directly when the bad-path report must be
 * checked too. Because the private helper reads rg, each model's generator must be assigned before
 * its reports are requested. tearDown removes OUTPUT_DIR and the reports folder that report
 * generation leaves inside each model directory.
 */
package com.ibm.focus;

import com.ibm.contest.shared.JavaCompilerException;
import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.files.FileUtil;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.reports.SubsetHoles;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import torsarel.StandardFileHandler;

public class SubsetHolesTest extends AbstractTest {

	/**
	 * Generator for the model currently under test; testSubsetHoles replaces it for each model and
	 * createAndVerifyReport reads it, so it must be assigned before that helper is called.
	 */
	private ReportGenerator rg;
	private static final File TEST_DIR = new File(TESTS_DATA_DIR + "holesReport");
	private static final File OUTPUT_DIR = new File(TEST_DIR, "output");
	/**
	 * Expected reports for all models share this one directory and are named from the trace file
	 * name and coverage goal, so two models with the same trace name and goal would need the same
	 * expected file.
	 */
	private static final File STANDARD_DIR = new File(TEST_DIR, "standard");
	// covreqs name must be in models
	private static final String EVERY2_COVREQS_NAME = "every2";
	private static final String EVERY4ALL_COVREQS_NAME = "every4";
	private static final String EVERY3PARTIAL_COVREQS_NAME = "every3partial";
	private static final String MULT_COVREQS_NAME = "multipleReqs";

	
	@Before
	public void setUp() throws LimitationException, LimitedVersionExceptions.LicenseExpiredException, LimitedVersionExceptions.InternalLicenseException, LimitedVersionExceptions.ClientNetworkLicenseException {
		// Runs before each test so that the inherited license setup is done before any
		// ReportGenerator is built.
		initLicenseAndNoUsage();
	}
	
	@After
	public void tearDown() {
		FileUtil.delete(OUTPUT_DIR);
		// the reports are written into each model's project
		for (File modelDir : TEST_DIR.listFiles()) {
			FileUtil.delete(new File(modelDir, "reports"));
		}
	}
	
	@Test
	public void testSubsetHoles() throws IOException, InvalidFileException, JavaCompilerException, LimitationException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException {
		// Passes when the directory already exists or mkdir creates it, and fails only when it is
		// missing and cannot be created.
		Assert.assertTrue(OUTPUT_DIR.exists() || OUTPUT_DIR.mkdir());
		File holes_test_dir = new File(TEST_DIR, "holesTest");
		File holes_reports_inputs_test_dir = new File(holes_test_dir, "reportsInputs");
		// All four reports for this model go to the same holeAnalysis folder; they get distinct
		// names because each pair of trace file and coverage goal is different.
		rg = new ReportGenerator(new File(holes_test_dir, "holesTest.model"));
		File reports_dir = new File(holes_test_dir, "reports");
		File output_dir = new File(reports_dir, "holeAnalysis");
		File small_hole_trace_file = new File(holes_reports_inputs_test_dir, "smallHole.trace");
		createAndVerifyReport(small_hole_trace_file, EVERY4ALL_COVREQS_NAME, 0, output_dir);
		File big_and_small_hole_trace_file = new File(holes_reports_inputs_test_dir, "bigAndSmallHole.trace");
		createAndVerifyReport(big_and_small_hole_trace_file, EVERY4ALL_COVREQS_NAME, 0, output_dir);
		// Same trace as the previous call but with other requirements; the name differs only
		// through the coverage goal, for instance goal 4 gives report_bigAndSmallHole.trace_4 and
		// goal 3 gives report_bigAndSmallHole.trace_3.
		createAndVerifyReport(big_and_small_hole_trace_file, EVERY3PARTIAL_COVREQS_NAME, 0, output_dir);
		File two_medium_holes_trace_file = new File(holes_reports_inputs_test_dir, "twoMediumHoles.trace");
		createAndVerifyReport(two_medium_holes_trace_file, EVERY4ALL_COVREQS_NAME, 0, output_dir);
		
		// test reports with bad path scenarios
		File holes_test_bad_path_dir = new File(TEST_DIR, "holesTest_badPath");
		File holes_bad_path_reports_inputs_test_dir = new File(holes_test_bad_path_dir, "reportsInputs");
		rg = new ReportGenerator(new File(holes_test_bad_path_dir, "holesTest_badPath.model"));
		reports_dir = new File(holes_test_bad_path_dir, "reports");
		output_dir = new File(reports_dir, "holeAnalysis");
		File two_medium_holes_bad_path_trace_file = new File(holes_bad_path_reports_inputs_test_dir, "twoMediumHoles_badPath.trace");
		// Called directly rather than through createAndVerifyReport so that createAndVerifyBadPath
		// can be true, which also writes and compares the -badPath report.
		createAndVerifyHolesReport(rg, output_dir, STANDARD_DIR, two_medium_holes_bad_path_trace_file, EVERY2_COVREQS_NAME, true, 0);
	
		// test the report of the Cost Model For Automation model
		// with a file of previously used scripts
		File cost_model_test_dir = new File(TEST_DIR, "Cost Model For Automation");
		File cost_model_reports_inputs_test_dir = new File(cost_model_test_dir, "reportsInputs");
		// The model and trace names contain spaces, so this exercises paths with spaces through
		// generation and comparison.
		rg = new ReportGenerator(new File(cost_model_test_dir, "Cost Model For Automation.model"));
		reports_dir = new File(cost_model_test_dir, "reports");
		output_dir = new File(reports_dir, "holeAnalysis");
		File cost_model_trace_file = new File(cost_model_reports_inputs_test_dir, "Cost Model Previous Scripts.trace");
		createAndVerifyReport(cost_model_trace_file, MULT_COVREQS_NAME, 0, output_dir);
	}

	/**
	 * Shorthand for the good-path-only case: it uses the rg field, always compares against
	 * STANDARD_DIR and never produces a bad-path report.
	 */
	private void createAndVerifyReport(File traceFile, String goodPathCovReqsName, int threshold, File output_dir) throws IOException,
			ErrorMessageException, LimitedVersionExceptions.LimitedExportException {
			SubsetHolesTest.createAndVerifyHolesReport(rg, output_dir, STANDARD_DIR, traceFile, goodPathCovReqsName, false, threshold);
	}
	
	/**
	 * Create the report and compare it with the standard report. 
	 * @param rp - the report generator
	 * @param output_dir - the directory the report is written to
	 * @param standard_dir - always STANDARD_DIR
	 * @param traceFile - the traces file
	 * @param goodPathCovReqsName 
	 * @param createAndVerifyBadPath
	 * @param threshold
	 * @throws IOException
	 * @throws ErrorMessageException
	 * @throws LimitedExportException
	 */
	static void createAndVerifyHolesReport(ReportGenerator rp, File output_dir, File standard_dir, File traceFile, String goodPathCovReqsName, 
			boolean createAndVerifyBadPath, int threshold) throws IOException, ErrorMessageException, LimitedVersionExceptions.LimitedExportException {
		// The same generator is reused across calls, so earlier traces are cleared first;
		// otherwise each report would cover every trace added so far.
		rp.removeAllTraces();
		rp.addTrace(traceFile);
		// The name comes from the trace file name and the coverage goal of the first entry of the
		// named requirements alternative; for example smallHole.trace with goal 4 gives
		// report_smallHole.trace_4. The alternative must exist in the model and have at least one
		// entry.
		String fileName = String.format("report_%s_%d", traceFile.getName(), rp.model.getCoverageRequirementsAlternativeByName(goodPathCovReqsName).get(0).getCoverageGoal());
		SubsetHoles.SubsetHolesSolution subsetHoles = rp.getSubsetHoles(null, goodPathCovReqsName, threshold);
		File outputFile = new File(output_dir, fileName + ".html");
		File outputDir = new File(output_dir, fileName + "_files");
		File badPathOutputFile = null;
		File badPathOutputDir = null;
		// Without the flag both bad-path locations stay null, and null is what toHTML receives as
		// its bad-path target.
		if (createAndVerifyBadPath) {
			badPathOutputFile = new File(output_dir, fileName + "-badPath.html");
			badPathOutputDir = new File(output_dir, fileName + "-badPath_files");
		}
		// The comparisons below expect this call to have written the .html file and, beside it,
		// the matching _files directory.
		subsetHoles.toHTML(outputFile, badPathOutputFile);
		File standardFile = new File(standard_dir, fileName + ".html");
		File standardDir = new File(standard_dir, fileName + "_files");
		new StandardFileHandler.Builder(standardFile).get().compare(outputFile);
		// Directory comparison skips entries named CVS, so version-control folders inside the
		// expected directory are not treated as report content.
		new StandardFileHandler.Builder(standardDir).get().compare(outputDir, CVS_EXCLUDER);
		if (createAndVerifyBadPath) {
			standardFile = new File(standard_dir, fileName + "-badPath.html");
			standardDir = new File(standard_dir, fileName + "-badPath_files");
			new StandardFileHandler.Builder(standardFile).get().compare(badPathOutputFile);
			new StandardFileHandler.Builder(standardDir).get().compare(badPathOutputDir, CVS_EXCLUDER);
		}
	}
	/**
	 * Accepts every file except those named exactly CVS; the match is on the name only and is
	 * case-sensitive.
	 */
	private static final FileFilter CVS_EXCLUDER = new FileFilter() {
		@Override
		public boolean accept(File f) {
			return !f.getName().equals("CVS");
		}
		
	};
}

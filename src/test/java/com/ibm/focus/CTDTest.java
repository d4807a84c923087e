/*
 * Tests CTD test generation on one model. Each step generates a solution for a named set of
 * coverage requirements, varying attribute selection, substitute traces and a constraint. Each
 * solution is then checked by validateSolution. That method writes the solution as a trace file
 * into the model's reportsInputs folder if the file is missing, loads it back with any substitute
 * traces, and asserts that there are no illegal tasks and no good-path holes. The ReportGenerator
 * is stateful: selections and constraints carry over between steps, so the order in testCTD
 * matters. tearDown asks FileUtil to delete files with the "trace" suffix from that folder after
 * each test.
 */
package com.ibm.focus;

import com.ibm.contest.shared.JavaCompilerException;
import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.files.FileUtil;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.reports.IllegalTasksReport;
import com.ibm.focus.reports.SubsetHoles;
import com.ibm.focus.reports.ctdInputs.CtdSolution;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CTDTest extends AbstractTest {

	/**
	 * The folder name is appended to TESTS_DATA_DIR by string concatenation rather than as a child
	 * File, so the resulting path depends on how TESTS_DATA_DIR ends.
	 */
	private static final File TEST_DIR = new File(TESTS_DATA_DIR + "CTD");
	private static final String TEST_MODEL = "CTD";
	private static final File CTD_TEST_DIR = new File(TEST_DIR, TEST_MODEL);
	
	private static final String NEG_VALS_TEST_MODEL = "CTD_with_neg_vals";
	private static final File CTD_NEG_VALS_TEST_DIR  = new File(TEST_DIR, NEG_VALS_TEST_MODEL);
	
	private static final String TRACE_SUFFIX = ".trace";
	private static final String TEST_TRACE_SUFFIX = TEST_MODEL + TRACE_SUFFIX;

	private static final String EVERY2_COVREQS_NAME = "every2";
	private static final String EVERY3PARTIAL_COVREQS_NAME = "every3partial";
	private static final String EVERY4ALLATTRS_COVREQS_NAME = "every4full";
	private static final String EVERY43COMB_COVREQS_NAME = "every43comb";
	
	/**
	 * Shared across the steps of testCTD and replaced by a generator for a second model near the
	 * end of that test.
	 */
	private ReportGenerator rp;

	@Before
	public void setUp() throws LimitationException, LimitedVersionExceptions.LicenseExpiredException, LimitedVersionExceptions.InternalLicenseException, LimitedVersionExceptions.ClientNetworkLicenseException {
		// Runs before each test, so every test starts from the license and usage state that
		// AbstractTest sets up.
		initLicenseAndNoUsage();
	}

	/**
	 * test ctd report on subsets with several cov reqs.
	 * 
	 * a missing trace file is regenerated on the first execution from a solution
	 * 
	 */
	@Test
	public void testCTD() throws IOException, InvalidFileException, JavaCompilerException, LimitationException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException {
		File modelFile 	  = new File ( CTD_TEST_DIR, TEST_MODEL + ".model");	
		File negValsModelFile = new File ( CTD_NEG_VALS_TEST_DIR, NEG_VALS_TEST_MODEL + ".model");	
		// One generator is reused for every step below, so attribute selections and the constraint
		// added later stay in effect for all following steps.
		rp = new ReportGenerator(modelFile);

		// test two-way
		Map<String, ArrayList<Integer>> weights = new HashMap <String, ArrayList<Integer>>();
		ArrayList<Integer> serverWeights = new ArrayList<Integer>();
		serverWeights.add(1);
		serverWeights.add(2);
		serverWeights.add(3);
		weights.put("Server", serverWeights);
		// Only the good-path part of the CtdSolution is kept, with null passed for the second and
		// third arguments.
		Collection<Task> sol2Bdds = rp.generateCTDSolution(EVERY2_COVREQS_NAME, null,null).goodPathSolution;
		// Passes null substitute traces and false for bad-path checking, so only the good-path
		// holes of every2 are asserted.
		validateSolution(sol2Bdds, EVERY2_COVREQS_NAME,"every2BddsCTD" + TRACE_SUFFIX,null, false,rp, CTD_TEST_DIR);
		
		// test patially-covered three-way
		Collection<Task> sol3Bdds = rp.generateCTDSolution(EVERY3PARTIAL_COVREQS_NAME, null,null).goodPathSolution;
		// Deselection happens after generation but before validation, so holes are checked with
		// these attributes deselected; a false return from deselectAttribute fails the test.
		if (!rp.deselectAttribute("Multipath")) {
			throw new AssertionError();
		}
		if (!rp.deselectAttribute("SAN_Switch")) {
			throw new AssertionError();
		}
		validateSolution(sol3Bdds, EVERY3PARTIAL_COVREQS_NAME,"every3BddsCTD" + TRACE_SUFFIX, null, false, rp,CTD_TEST_DIR);

		// test every 4 attributes (with covering substitute trace)
		rp.selectAttribute("Multipath");
		rp.selectAttribute("SAN_Switch");
		List<String> traces = new ArrayList<String>();
		traces.add("every2BddsCTD" + TRACE_SUFFIX); 
		// The two-way solution is passed as the second argument, and validation loads its trace
		// file, written in the first step, next to the new solution.
		Collection<Task> sol4Bdds = rp.generateCTDSolution(EVERY4ALLATTRS_COVREQS_NAME, sol2Bdds,null).goodPathSolution;
		
		validateSolution(sol4Bdds, EVERY4ALLATTRS_COVREQS_NAME,"every4WithTraceBddsCTD" + TRACE_SUFFIX,traces, false,rp, CTD_TEST_DIR);

		// test every 4 attributes (with covering subs file)
		File every2Csv = new File(new File(CTD_TEST_DIR, "reportsInputs"), "every2.csv");
		// The CSV is added only for this generation and removed right after, so it does not leak
		// into later steps; validation re-adds it from reportsInputs by name.
		rp.addTrace(every2Csv);
		sol4Bdds = rp.generateCTDSolution(EVERY4ALLATTRS_COVREQS_NAME, null,null).goodPathSolution;
		rp.removeTrace(every2Csv);
		// The solution completes the tests of every2.csv, so it is checked together with them.
		validateSolution(sol4Bdds, EVERY4ALLATTRS_COVREQS_NAME,"every4WithCsvBddsCTD" + TRACE_SUFFIX, Collections.singletonList(every2Csv.getName()), false,rp,CTD_TEST_DIR);
		
		// test every 4 attributes (with a constraint)
		rp.addConstraint("(Server == 346 ||  Server == 3550)  && "+
				"!(OS.equals(\"NovelSUSE_SLES_SP2_64\") || OS.equals(\"RedHat_64\"))", "running on 64", null);
		// The constraint added just above is still in effect here and in every later generation on
		// this generator.
		Collection<Task> sol4BddsConst = rp.generateCTDSolution(EVERY4ALLATTRS_COVREQS_NAME, null,null).goodPathSolution;
		validateSolution(sol4BddsConst, EVERY4ALLATTRS_COVREQS_NAME,"every4BddsConstCTD" + TRACE_SUFFIX,null, false,rp, CTD_TEST_DIR);

		// test three-way where substitute traces do not cover all
		Collection<Task> sol43Bdds = rp.generateCTDSolution(EVERY43COMB_COVREQS_NAME, null,null).goodPathSolution;
		// Server and Multipath are deselected only after sol43Bdds was generated with all
		// attributes selected.
		if (!rp.deselectAttribute("Server")) {
			throw new AssertionError();
		}
		if (!rp.deselectAttribute("Multipath")) {
			throw new AssertionError();
		}
		validateSolution(sol43Bdds, EVERY43COMB_COVREQS_NAME,"every43BddsCTD" + TRACE_SUFFIX, null, false,rp, CTD_TEST_DIR);

		// test three-way while reducing existing traces. It occurs when deselecting attributes which are in existing traces.
		rp.selectAttribute("Server");
		// Server and Multipath are selected again, and then three other attributes are deselected
		// before the same solution is validated a second time.
		rp.selectAttribute("Multipath");
		if (!rp.deselectAttribute("OS")) {
			throw new AssertionError();
		}
		if (!rp.deselectAttribute("HBA")) {
			throw new AssertionError();
		}
		if (!rp.deselectAttribute("SAN_Switch")) {
			throw new AssertionError();
		}
		// The trace file for this name was written by the previous validation, so the existing
		// file is reused rather than rewritten.
		validateSolution(sol43Bdds, EVERY43COMB_COVREQS_NAME,"every43BddsCTD" + TRACE_SUFFIX, null, false, rp, CTD_TEST_DIR);

		// generate good-path and bad-path tasks for model with negative values
		rp = new ReportGenerator(negValsModelFile);
		// Generation runs on a new generator for the negative-values model; the step has no
		// assertion and passes if generation and merging the task lists complete without throwing.
		CtdSolution sol = rp.generateCTDSolution(EVERY2_COVREQS_NAME, null,null);
		// The initial capacity is the sum of both list sizes, so the set can hold the union
		// without resizing.
		Set<Task> together = new HashSet<Task>(sol.goodPathSolution.size() + sol.badPathSolution.size());
		together.addAll(sol.goodPathSolution);
		together.addAll(sol.badPathSolution);
	}

	/**
	 * Reusable check: the file named by fileName is read from testDir/reportsInputs and written
	 * from the solution if it is absent. Illegal tasks raise ErrorMessageException, and any
	 * good-path hole fails an assertion. Bad-path holes are checked only when validateBadPath is
	 * true. The generator is left with no traces on return.
	 */
	public static void validateSolution(Collection<Task> solution, String goodPathCovReqsName, String fileName, List<String> traces, boolean validateBadPath,ReportGenerator rg, File testDir) throws IOException, ErrorMessageException  {
		File traceFile = new File(new File(testDir, "reportsInputs"), fileName);
		// An existing file is kept as it is, so a stale trace from an earlier run would be
		// validated instead of the current solution.
		if (!traceFile.exists()) {
			//write the trace for future tests. 
			writeSolutionAsTrace(solution, traceFile);
		}
		
		// Clears traces left by the caller so that only the files named here are counted.
		rg.removeAllTraces();
		//add substitute traces
		if (traces != null) {
			for (String trace : traces) {
				rg.addTrace(new File(new File(testDir, "reportsInputs"), trace));
			}
		}
		// add solution trace
		rg.addTrace(traceFile);
		
		IllegalTasksReport illegalsReport = rg.getIllegalsReport();
		if (illegalsReport.hasIllegals()) {
			throw new ErrorMessageException("Illegal tasks encountered in CTD result for " + fileName);
		}
		
		// validate absence of coverage holes
		SubsetHoles.SubsetHolesSolution holes;
		// Holes are computed against the traces loaded above, for the named coverage requirements.
		holes = rg.getSubsetHoles(goodPathCovReqsName, 0.0f);
		// Every size from 1 to the maximal hole size must have an empty hole list; if the maximum
		// is 0 the loop body never runs.
		for (int holeSize = 1; holeSize <= holes.goodPathSolution.getMaximalHoleSize(); holeSize++) {
			Assert.assertTrue(holes.goodPathSolution.getHolesOfSize(holeSize).isEmpty());	
		}
		
		// The bad-path check is skipped when it is not requested or when the report has no
		// bad-path part.
		if (validateBadPath && holes.badPathSolution != null) {
			for (int holeSize = 1; holeSize <= holes.badPathSolution.getMaximalHoleSize(); holeSize++) {
				Assert.assertTrue(holes.badPathSolution.getHolesOfSize(holeSize).isEmpty());	
			}
		}
	
		
		// Leaves the generator without traces, so later generateCTDSolution calls are not affected
		// by these files.
		rg.removeAllTraces();
	}

	@After
	public void tearDown() throws Exception {
		// The suffix is given without a leading dot.
		Set<String> suffix = new HashSet<String>(); 
		suffix.add("trace");
		FileUtil.deleteFilesBySuffix(new File(CTD_TEST_DIR, "reportsInputs"), false, suffix);
	}

	/**
	 * Writes one line per task with each value followed by a single space, so every line ends with
	 * a trailing space; an existing file is overwritten.
	 */
	private static void writeSolutionAsTrace(Collection<Task> solution,File file) throws IOException{
		BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		for (Task task:solution){
			for (int i=0;i<task.size();i++){
				writer.write(task.getValueAt(i)+" ");
			}
			writer.newLine();
		}
		writer.close();
	
	}




}

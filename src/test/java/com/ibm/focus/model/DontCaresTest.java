/*
 * Runs test generation for the "every2" coverage requirement on one model and checks how many
 * tests come back in three stages. With a don't-cares file 3 tests are expected, then after a
 * trace is added only 1, and test selection gives 2. One ReportGenerator is used for all three
 * steps, so the don't-cares setting and the trace stay in effect for every later call.
 */
package com.ibm.focus.model;

import com.ibm.contest.shared.JavaCompilerException;
import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.AbstractTest;
import com.ibm.focus.ReportGenerator;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.reports.ctdInputs.CtdSolution;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DontCaresTest extends AbstractTest {
	private static final String TEST_DIR = TESTS_DATA_DIR+"dontCares";
	private static final String TEST_MODEL = "dontCares";
	private static final String DONT_CARES_EXTENSIONS = ".dont.care.xml";
	
	private static final String TRACE_EXTENSION = ".trace";
	
	private static final String EVERY2_COVREQS_NAME = "every2";

	@Before
	public void setUp() throws LimitationException, LimitedVersionExceptions.LicenseExpiredException, LimitedVersionExceptions.InternalLicenseException, LimitedVersionExceptions.ClientNetworkLicenseException {
		// Runs the inherited licence setup before each test.
		initLicenseAndNoUsage();
	}
	
	@Test
	public void testDontCares() throws IOException, ErrorMessageException, InvalidFileException, JavaCompilerException, LimitationException, LimitedVersionExceptions.LimitedVersionException {	
		File modelFile = new File(TEST_DIR, TEST_MODEL + ".model");
		ReportGenerator rg = new ReportGenerator(modelFile);
		// test with don't care file
		File dontCaresFile = new File(TEST_DIR, TEST_MODEL + DONT_CARES_EXTENSIONS);
		rg.setDontCares(dontCaresFile, false);
		CtdSolution solution = rg.generateCTDSolution(EVERY2_COVREQS_NAME, null, null);
		Assert.assertTrue("Expected a result of size 3 for CTD with don't cares, received a result of size " +solution.goodPathSolution.size() + " on dontCaresA model", 
				solution.goodPathSolution.size() == 3);
		
		// test with trace
		File traceFile = new File(new File(TEST_DIR, "reportsInputs"), TEST_MODEL + TRACE_EXTENSION);
		// The trace is added to the same generator, so this second run keeps the don't cares and
		// takes the traced tests into account, which drops the expected size from 3 to 1.
		rg.addTrace(traceFile);
		solution = rg.generateCTDSolution(EVERY2_COVREQS_NAME, null, null);
		Assert.assertTrue("Expected a result of size 1 for CTD with don't cares and existing trace, received a result of size " + 
				solution.goodPathSolution.size() + " on dontCaresA model", 
				solution.goodPathSolution.size() == 1);
		// Test selection runs on the same generator as well, with the don't cares and the trace
		// still applied.
		List<Task> selSolution = rg.getCTDTestSelectionSolution(EVERY2_COVREQS_NAME).goodPathSolution;
		Assert.assertTrue("Expected a result of size 2 for test selection with don't cares, received a result of size " + selSolution.size() + " on dontCaresA model", 
				selSolution.size() == 2);
	}
}

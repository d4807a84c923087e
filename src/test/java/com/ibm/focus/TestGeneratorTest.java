/*
 * Generates a CTD solution for the ConTestInst model with the every2 requirements, turns each
 * good-path and bad-path task into one test through the template file, and compares the written
 * test file with its stored expected copy. createTest flattens each task into an array of its
 * values, fills the template once per task and writes one line per task. tearDown then deletes the
 * generated files by their txt suffix.
 */
package com.ibm.focus;

import com.ibm.contest.shared.JavaCompilerException;
import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.files.FileUtil;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.reports.ctdInputs.CtdSolution;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Template;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import torsarel.StandardFileHandler;

public class TestGeneratorTest extends AbstractTest {

	private static final File TEST_DIR = new File(TESTS_DATA_DIR + "testGeneration");
	private static final File CON_TEST_INST_DIR = new File(TEST_DIR, "ConTestInst");
	private static final File TEMPLATE_FILE = new File(TEST_DIR, "template1");
	/**
	 * Used both to name the generated file and to select files for deletion in tearDown, so a
	 * generated file must end with it to be cleaned up.
	 */
	private static final String TEST_FILE_SUFFIX = "txt";
	private static final String TEST_FILE_FULL_SUFFIX = "." + TEST_FILE_SUFFIX;
	// covreqs name must be in models
	private static final String EVERY2_COVREQS_NAME = "every2";
	
	@Before
	public void setUp() throws LimitationException, LimitedVersionExceptions.LicenseExpiredException, LimitedVersionExceptions.InternalLicenseException, LimitedVersionExceptions.ClientNetworkLicenseException {
		initLicenseAndNoUsage();
	}
	
	@After
	public void tearDown() throws Exception {
		Set<String> suffix = new HashSet<String>();
		suffix.add(TEST_FILE_SUFFIX);
		FileUtil.deleteFilesBySuffix(TEST_DIR, false, suffix);
	}
	
	@Test
	public void testGenerator() throws IOException, InvalidFileException, JavaCompilerException, LimitationException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException {
		File modelFile = new File(CON_TEST_INST_DIR, "ConTestInst.model");
		ReportGenerator rp = new ReportGenerator(modelFile);
		String testFileName = "test2" + TEST_FILE_FULL_SUFFIX;
		File testFile = new File(TEST_DIR, testFileName);
		CtdSolution solution = rp.generateCTDSolution(EVERY2_COVREQS_NAME, null, null);
		// tasks refers to the same collection object as solution.goodPathSolution, so the
		// following addAll appends the bad-path tasks into the solution's good-path collection
		// itself.
		Collection<Task> tasks = solution.goodPathSolution;
		tasks.addAll(solution.badPathSolution);
		Attributes chosenAtts = rp.getAttributes(); // FIXME which attributes?
		// Empty lists are passed for requirements, scores and priorities, so the template is
		// filled only from attributes and task values.
		if (!createTest(testFile, chosenAtts, new ArrayList<String>(), tasks, new ArrayList<Integer>(), new ArrayList<Integer>())) {
			throw new RuntimeException("Illegal template");
		}
		new StandardFileHandler.Builder(new File(TEST_DIR, testFileName + ".standard")).get().compare(testFile);
	}
	
	/**
	 * TODO move to testGeneratorReport.
	 * Create a test file from a template file. 
	 * @param testFile The test file to create
	 * @param relevantAtts
	 * @param relevantReqs
	 * @param tasks
	 * @param scores
	 * @param priorities
	 * @return whether the template produced legal tests
	 * @throws IOException 
	 */
	private boolean createTest(File testFile, Attributes relevantAtts, List<String> relevantReqs, Collection<? extends Task> tasks, 
			List<Integer> scores, List<Integer> priorities) throws IOException {
		// Each task becomes an array of its values by position; for a task of size 3 the array
		// holds getValueAt(0) through getValueAt(2).
		List<String[]> tclStrings = new ArrayList<String[]>();
		for (Task task : tasks) {
			String[] s = new String[task.size()];
			for (int i = 0; i < task.size(); i++) {
				s[i] = task.getValueAt(i);
			}
			tclStrings.add(s);
		}
		Template template = new Template(TEMPLATE_FILE);
		StringBuilder test;
		boolean isLegal = true;
		// The file is created before the loop, so an empty task collection still leaves an
		// existing, empty test file.
		BufferedWriter writer = new BufferedWriter(new FileWriter(testFile));
		try {
			for (int tclCounter = 0; tclCounter < tclStrings.size(); tclCounter++) {
				test = new StringBuilder();
				// Because of the short-circuit, once one task gives false, createOneTest is no
				// longer called for later tasks; their builders stay empty and only line
				// separators are written for them. The loop counter is passed as the test index.
				isLegal = isLegal && template.createOneTest(relevantAtts, relevantReqs, tclCounter, null, null, null, tclStrings.get(tclCounter), test, scores, priorities);
				writer.write(test.toString());
				writer.write(System.getProperty("line.separator"));
				
			}
		} finally {
			// Closing in finally releases the file even when template filling or writing throws.
			writer.close();
		}
		return isLegal;
	}
	
}

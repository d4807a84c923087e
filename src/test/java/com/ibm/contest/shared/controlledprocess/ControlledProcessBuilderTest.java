/*
 * Runs real commands through ControlledProcessBuilder. One test feeds input to a shell and reads
 * stdout, stderr and the exit code back separately. One pushes a large input through cat and
 * expects it back unchanged. One expects a run that outlives its maximal running time to be marked
 * as timed out and to fail. The tests need sh, tr, cat and sleep on the path.
 */
package com.ibm.contest.shared.controlledprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.logging.Logger;

import org.junit.Test;

public class ControlledProcessBuilderTest {

	private final Logger logger = Logger.getLogger(ControlledProcessBuilderTest.class.getName());

	@Test
	public void testRunCollectsOutput() throws Exception {
		// allowBadExitCode lets exit status 3 pass throwCheckedIfFailed, so the results can still
		// be read.
		ProcessResults results = new ControlledProcessBuilder(Arrays.asList("sh", "-c", "tr a-z A-Z; echo oops >&2; exit 3"),
				OutputPolicy.STDOUT_AND_STDERR, logger).setInput("hello\n").allowBadExitCode().run().throwCheckedIfFailed();
		assertEquals("HELLO", results.stdout.trim());
		assertEquals("oops", results.stderr.trim());
		assertEquals(3, results.getExitCode());
	}

	@Test(timeout = 20000)
	public void testLargeInputIsEchoed() throws Exception {
		StringBuilder input = new StringBuilder();
		for (int i = 0; i < 100000; i++)
			input.append("caf\u00e9 ").append(i).append('\n');
		ProcessResults results = new ControlledProcessBuilder(Arrays.asList("cat"), OutputPolicy.STDOUT_AND_STDERR, logger)
				.setInput(input.toString()).run().throwCheckedIfFailed();
		// what the platform charset makes of the text, the charset the input is written and read in
		assertEquals(new String(input.toString().getBytes()), results.stdout);
	}

	@Test(expected = ProcessException.class)
	public void testTimeoutFails() throws Exception {
		ProcessResults results = new ControlledProcessBuilder(Arrays.asList("sleep", "5"), OutputPolicy.NONE, logger)
				.setMaximalRunningTime(300).run();
		assertTrue(results.timeouted);
		results.throwCheckedIfFailed();
	}
}

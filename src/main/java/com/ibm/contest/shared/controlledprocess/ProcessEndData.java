/*
 * Immutable record of one finished process run: exit code, elapsed milliseconds, the timeout flag
 * and the captured stdout and stderr text, as ControlledProcess.run builds it. log writes every
 * field at FINE and states empty streams explicitly. When timeouted is set, the exit code reflects
 * the forced termination.
 */
package com.ibm.contest.shared.controlledprocess;

import java.util.logging.Logger;

public class ProcessEndData {
	final int exitCode;
	final long runtime;
	final boolean timeouted;
	final String stdout, stderr;

	ProcessEndData(int exitCode, long runtime, boolean timeouted, String stdout, String stderr) {
		this.exitCode = exitCode;
		this.runtime = runtime;
		this.timeouted = timeouted;
		this.stdout = stdout;
		this.stderr = stderr;
	}

	void log(Logger logger) {
		logger.fine("finished running after " + runtime + " milliseconds.");
		if (timeouted)
			logger.fine("terminated due to timeout");
		logger.fine("exit code: " + exitCode);
		// Both streams must be non-null; an empty one is logged as empty rather than as a blank
		// value.
		if (stdout.length() == 0)
			logger.fine("standard output empty");
		else
			logger.fine("standard output: " + stdout);
		if (stderr.length() == 0)
			logger.fine("standard error empty");
		else
			logger.fine("standard error: " + stderr);
	}
}

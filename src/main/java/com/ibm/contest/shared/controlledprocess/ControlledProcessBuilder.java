/*
 * Fluent configuration for one external process run: command, working directory, environment,
 * standard input, a total time limit and a limit between outputs. run starts the process and hands
 * it to ControlledProcess, which feeds input, drains both streams and applies the timers. It then
 * logs the ProcessEndData and wraps it in ProcessResults with the output policy and the timeout
 * and exit-code allowances. A failure to start comes back as a ProcessResults holding the
 * IOException, not as a thrown exception.
 */
package com.ibm.contest.shared.controlledprocess;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ControlledProcessBuilder {
	/**
	 * 30 seconds, applied unless setMaximalRunningTime changes it.
	 */
	public final static long DEFAULT_MAXIMAL_RUNNING_TIME = 30 * 1000;
	/**
	 * ControlledProcess schedules no timer for a limit equal to -1.
	 */
	public final static long NO_TIME_LIMIT = -1;

	private long maxDelayBetweenOutputs = NO_TIME_LIMIT;
	private long maxExecutionTime = DEFAULT_MAXIMAL_RUNNING_TIME;
	private final ProcessBuilder builder;
	private final Logger logger;
	private String input;
	private final OutputPolicy outputPolicy;
	private boolean allowTimeout = false;
	private boolean allowBadExitCode = false;

	public ControlledProcessBuilder(List<String> cmd, OutputPolicy outputPolicy, Logger logger) {
		this.logger = logger;
		this.outputPolicy = outputPolicy;
		builder = new ProcessBuilder(cmd);
	}

	public ControlledProcessBuilder setInput(String input) {
		this.input = input;
		return this;
	}

	public ControlledProcessBuilder setRunningDir(File dir) {
		builder.directory(dir);
		return this;
	}

	public ControlledProcessBuilder setMaximalRunningTime(long millis) {
		this.maxExecutionTime = millis;
		return this;
	}

	public ControlledProcessBuilder setMaximalTimeBetweenOutputs(long millis) {
		this.maxDelayBetweenOutputs = millis;
		return this;
	}

	public ControlledProcessBuilder addEnvVars(Map<String, String> vars) {
		builder.environment().putAll(vars);
		return this;
	}
	
	public ControlledProcessBuilder allowTimeout() {
		this.allowTimeout = true;
		return this;
	}
	
	public ControlledProcessBuilder allowBadExitCode() {
		this.allowBadExitCode = true;
		return this;
	}

	protected void addFirstArgument(String arg) {
		List<String> cmdCopy = new LinkedList<>(builder.command());
		// Inserts right after the program name, so ["java", "X"] becomes ["java", arg, "X"]; needs
		// a command with at least one element.
		cmdCopy.add(1, arg);
		builder.command(cmdCopy);
	}

	public ProcessResults run() {
		ControlledProcess cp;
		makeVisualSpaceInLog();
		logSetting();
		try {
			Process p = builder.start();
			cp = new ControlledProcess(p, maxDelayBetweenOutputs, maxExecutionTime, input, logger);
		} catch (IOException e) {
			// Also catches IOExceptions from the ControlledProcess constructor, so a run that
			// cannot start is reported through the results.
			return new ProcessResults(e);
		}
		
		ProcessEndData prd = cp.run();
		prd.log(logger);
		makeVisualSpaceInLog();
		return new ProcessResults(prd, outputPolicy, allowTimeout, allowBadExitCode);
	}

	private void logSetting() {
		logger.fine("Executing the following command:");
		logger.fine(getCommandAsString());
		File dir = builder.directory();
		if (dir != null)
			logger.fine("in dir: " + dir);
	}

	private void makeVisualSpaceInLog() {
		logger.fine("==============================================================================");
	}

	/**
	 * Only for the log; the process itself receives the argument list unquoted.
	 */
	private String getCommandAsString() {
		// forming the string so that <echo a > b> could be inputted
		// through the command line
		StringBuilder sb = new StringBuilder();
		for (String s : builder.command()) {
			appendQuotedStringTo(s, sb);
			sb.append(' ');
		}
		// Trim removes the separator appended after the last argument.
		return sb.toString().trim();
	}

	private static void appendQuotedStringTo(String s, StringBuilder sb) {
		// A space at index 0 does not trigger quoting; "a b" becomes "\"a b\"", while " a" stays
		// as is.
		boolean needsQuoting = s.indexOf(' ') > 0;
		if (needsQuoting)
			sb.append('"');
		sb.append(s);
		if (needsQuoting)
			sb.append('"');
	}
}

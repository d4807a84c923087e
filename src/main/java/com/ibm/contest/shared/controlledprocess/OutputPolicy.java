/*
 * Decides which output streams a process may write to: returnErrorMsgIfDoesntAllow returns null
 * when the captured output is allowed, and otherwise a message naming the offending stream.
 * addStdout widens a policy to also permit standard output: NONE becomes STDOUT_ONLY and
 * STDERR_ONLY becomes STDOUT_AND_STDERR, while the others are unchanged.
 */
package com.ibm.contest.shared.controlledprocess;

public enum OutputPolicy {
	NONE {
		@Override String returnErrorMsgIfDoesntAllow(String stdout, String stderr) {
			// Any non-empty stream breaks this policy, even whitespace alone.
			return stdout.length() > 0 || stderr.length() > 0
					? "process unexpectedly printed something"
					: null;
		}

		@Override
		public OutputPolicy addStdout() {
			return STDOUT_ONLY;
		}
	},
	STDOUT_ONLY {
		@Override String returnErrorMsgIfDoesntAllow(String stdout, String stderr) {
			return stderr.length() > 0
					? "process unexpectedly printed to standard error"
					: null;
		}

		@Override
		public OutputPolicy addStdout() {
			return STDOUT_ONLY;
		}
	},
	STDERR_ONLY {
		@Override String returnErrorMsgIfDoesntAllow(String stdout, String stderr) {
			return stdout.length() > 0
					? "process unexpectedly printed to standard output"
					: null;
		}

		@Override
		public OutputPolicy addStdout() {
			return STDOUT_AND_STDERR;
		}
	},
	STDOUT_AND_STDERR {
		@Override String returnErrorMsgIfDoesntAllow(String stdout, String stderr) {
			return null;
		}

		@Override
		public OutputPolicy addStdout() {
			return STDOUT_AND_STDERR;
		}
	};
	
	abstract String returnErrorMsgIfDoesntAllow(String stdout, String stderr);
	public abstract OutputPolicy addStdout();
}

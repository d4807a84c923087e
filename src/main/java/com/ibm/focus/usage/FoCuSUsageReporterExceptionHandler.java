package com.ibm.focus.usage;

import com.ibm.contest.shared.UsageReporterException;
import com.ibm.contest.shared.UsageReporterExceptionHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements the exception handling for the FoCuS usage reporter.
 */
class FoCuSUsageReporterExceptionHandler implements UsageReporterExceptionHandler {
	/* The logger of this class. */
	private Logger logger = Logger.getLogger("com.ibm.focus.usage");
	/* The singleton instance of this class. */
	private static volatile FoCuSUsageReporterExceptionHandler instance = new FoCuSUsageReporterExceptionHandler();
	
	/**
	 * Instantiates a new FoCuS usage reporter exception handler.
	 */
	private FoCuSUsageReporterExceptionHandler() {
	}

	/**
	 * Handle the exception.
	 * 
	 * @param e the {@code UsageReporterException} thrown
	 */
	@Override
	public void handle(UsageReporterException e) {
		// just log the exception
		logger.log(Level.WARNING, "UsageReporterException: " + e.getMessage());
	}

	/**
	 * Get the singleton {@code FoCuSUsageReporterExceptionHandler}.
	 * 
	 * @return the instance
	 */
	static FoCuSUsageReporterExceptionHandler getHandler() {
		// The instance is created when the class loads, so every report thread shares this one
		// handler and no lazy creation can race.
		return instance;
	}
}

/*
 * Hands out named java.util.logging loggers, each configured once. A configured logger bypasses
 * parent handlers and writes FINE and above to a file named after the logger. It also writes INFO
 * and above to the console through a handler shared by every logger. Reuse is detected by looking
 * for that shared console handler, so repeated get calls add no further file handlers.
 */
package com.ibm.contest.shared.controlledprocess;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ExecutionLoggerFactory {
	private static final String ENDL = System.getProperty("line.separator");

	private ExecutionLoggerFactory() {
	}

	/**
	 * Writes only the message text and the platform line separator, for both the file and the
	 * console.
	 */
	private static final Formatter formatter = new SimpleFormatter() {
		@Override
		public String format(LogRecord record) {
			return record.getMessage() + ENDL;
		}
	};

	private static final Handler consoleHandler = new Handler() {
		public void publish(LogRecord record) {
			int level = record.getLevel().intValue();

			// Records below INFO, such as FINE, are left to the file handler only.
			if (level < Level.INFO.intValue())
				return;

			// WARNING and SEVERE go to standard error; INFO goes to standard output.
			if (level >= Level.WARNING.intValue())
				System.err.print(formatter.format(record));
			else
				System.out.print(formatter.format(record));
		}

		public void close() throws SecurityException {
		}

		public void flush() {
		}
	};

	public static Logger get(String name) {
		Logger logger = Logger.getLogger(name);
		if (!isAlreadyConfigured(logger))
			configureLogger(logger);
		return logger;
	}

	private static boolean isAlreadyConfigured(Logger logger) {
		for (Handler handler : logger.getHandlers())
			if (handler == consoleHandler)
				return true;
		return false;
	}

	private static void configureLogger(Logger logger) {
		logger.setUseParentHandlers(false);
		logger.addHandler(consoleHandler);
		Handler fileHandler;
		try {
			fileHandler = new FileHandler(logger.getName() + ".log");
		} catch (IOException e) {
			// A log file that cannot be opened makes get fail with an unchecked exception.
			throw new RuntimeException(e);
		}
		fileHandler.setFormatter(formatter);
		logger.addHandler(fileHandler);
		logger.setLevel(Level.FINE);
	}
}

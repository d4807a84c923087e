/*
 * Logging contract with level, optional exception, and the log location.
 */
package com.ibm.focus.utils;

import java.util.logging.Level;

public interface ILogger {

	public void log(String msg, Level level);

	public void log(String msg, Level level, Exception e);

	public String getLoggerPath();
}

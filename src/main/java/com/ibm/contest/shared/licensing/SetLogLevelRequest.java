/*
 * Serializable admin request naming a logger and the java.util.logging Level it should get; the
 * constructor sets both once and the getters expose them.
 */
package com.ibm.contest.shared.licensing;

import java.io.Serializable;
import java.util.logging.Level;

public class SetLogLevelRequest implements ISetLogLevelRequest, Serializable {
	
	private static final long serialVersionUID = 1;
	
	private Level level;
	
	private String loggerName;
	
	public SetLogLevelRequest(String loggerName, Level level) {
		this.loggerName = loggerName;
		this.level = level;
	}
	
	public String getLoggerName() {
		return loggerName;
	}
	
	public Level getLogLevel() {
		return level;
	}
}

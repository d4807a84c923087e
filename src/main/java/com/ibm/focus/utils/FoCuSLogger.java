/*
 * Routes "com.ibm.focus" log records of every level into rotating log files, or to standard error
 * through a console handler when the file handler cannot be set up. initLogger asks getLoggerPath
 * for the directory, which picks the focus.outdir property, else the folder holding focus.jar,
 * else the working directory, and caches the choice.
 */
package com.ibm.focus.utils;

import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class FoCuSLogger {
	
	private final static String FOCUS_LOG_FILE_NAME = "focus";
	private final static int MAX_FILE_COUNT = 10;
	private final static int MAX_FILE_BYTE_SIZE = 1000000;
	
	/**
	 * Set by the first getLoggerPath call and never reset, so later property changes have no
	 * effect.
	 */
	private static String loggerPath = null;
	
	public static void initLogger() {
		Logger log = Logger.getLogger("com.ibm.focus");
		// Keeps records away from the root logger's handlers, so output goes only to the handler
		// added here.
		log.setUseParentHandlers(false);
		FileHandler fh = null;
		boolean fileHandlerInitialized = false;
		
        try {
	        // FileHandler replaces %g with the rotation generation, giving focus.0.log,
	        // focus.1.log and so on.
	        File loggerFile = new File( getLoggerPath(), FOCUS_LOG_FILE_NAME+ "."+"%g"+".log");
        	if (!loggerFile.getParentFile().isDirectory()) {
        		// mkdir creates only the last directory level, so a missing grandparent also ends
        		// in the IOException and the console fallback.
        		if (!loggerFile.getParentFile().mkdir()) {
        			throw new IOException("Focus Logger Directory: " + loggerFile.getParentFile().getAbsolutePath() + " doesn't exist and could not be created.");
        		}
        	}
            // Appends to existing files and rotates over up to 10 files of about 1,000,000 bytes
            // each.
            fh = new FileHandler(loggerFile.getAbsolutePath(),MAX_FILE_BYTE_SIZE, MAX_FILE_COUNT, true);
            log.addHandler(fh);
            log.setLevel(Level.ALL);
            SimpleFormatter fileFormatter = new SimpleFormatter();
            fh.setFormatter(fileFormatter);
            fileHandlerInitialized = true;
        } catch (SecurityException e) {
            System.err.println("Error getting FoCuS Logger. "+e.getMessage()+" Log will be written to standard error.");
        } catch (IOException e) {
            System.err.println("Error getting FoCuS Logger. "+e.getMessage()+" Log will be written to standard error.");
        } finally { // Initialize Console Handler in case of an Exception
    		try {
    	        // The flag is set only as the try's last step, so any failure before it, caught or
    	        // not, adds the console handler.
    	        if (!fileHandlerInitialized) {
    	        	Handler consoleHandler = new ConsoleHandler();
    	            log.addHandler(consoleHandler);
    	            log.setLevel(Level.ALL);
    	            SimpleFormatter consoleFormatter = new SimpleFormatter();
    	            consoleHandler.setFormatter(consoleFormatter);
    	        }
    		} catch (SecurityException e) {
    		}
        }
	}

	public static String getLoggerPath() {
		if (loggerPath == null) {
			if (System.getProperty("focus.outdir") != null )
				loggerPath = System.getProperty("focus.outdir");
			else {
				 try {
					loggerPath = JarPathLocator.getPath("focus.jar").getParentFile().getAbsolutePath();
				} catch (IOException e) {
					loggerPath = System.getProperty("user.dir");
				}
			}
		}
		return loggerPath;
	}
}

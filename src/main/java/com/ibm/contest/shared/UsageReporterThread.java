/*
 * Runs one usage report on its own thread. The constructor stores the target name, database
 * address, script name and parameters. run passes them with the current time to
 * UsageReporter.report, and hands any UsageReporterException to the supplied handler.
 */
package com.ibm.contest.shared;

import java.util.Date;
import java.util.Map;

public class UsageReporterThread extends Thread {
    private final UsageReporterExceptionHandler exceptionHandler;
    private final String targetName;
    private final String dbUrl;
    private final String scriptName;
    private final Map<String, String> parameters;

    public UsageReporterThread(final String targetName,
                               final String dbUrl,
                               final String script,
                               final Map<String,String> params,
                               final UsageReporterExceptionHandler handler) {
        this.targetName = targetName;
        this.dbUrl = dbUrl;
        this.scriptName = script;
        this.parameters = params;
        this.exceptionHandler = handler;
    }

    @Override
    public void run() {
        try {
            // The report's time is taken when the thread runs, not when it is constructed.
            UsageReporter.report(targetName, dbUrl, scriptName, parameters, new Date());
        } catch (UsageReporterException e) {
            // A null handler turns a reporting failure into a NullPointerException that ends this
            // thread.
            exceptionHandler.handle (e);
        }
    }
}

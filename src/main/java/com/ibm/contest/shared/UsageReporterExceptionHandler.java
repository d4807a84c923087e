/*
 * Callback that receives a UsageReporterException raised while a usage report runs.
 */
package com.ibm.contest.shared;

public interface UsageReporterExceptionHandler {
    public void handle (UsageReporterException e);
}

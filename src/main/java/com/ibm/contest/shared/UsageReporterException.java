/*
 * Checked exception for usage reporting, built from a message or by wrapping another exception.
 */
package com.ibm.contest.shared;

public class UsageReporterException extends Exception {
	private static final long serialVersionUID = 1L;
	public UsageReporterException(String string) {
        super(string);
    }

    public UsageReporterException(Exception e) {
        super(e);
    }
}

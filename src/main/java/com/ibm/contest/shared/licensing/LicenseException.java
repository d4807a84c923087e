/*
 * Checked exception that only wraps another exception as its cause.
 */
package com.ibm.contest.shared.licensing;

public class LicenseException extends Exception {

	private static final long serialVersionUID = 1;

	public LicenseException(Exception e) {
		super(e);
	}
}

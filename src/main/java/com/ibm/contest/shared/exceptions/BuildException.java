/*
 * Unchecked exception for build-phase failures whose constructors mirror RuntimeException's,
 * taking a message, a cause, both or neither.
 */
package com.ibm.contest.shared.exceptions;

/**
 * BuildException exceptions that occur in build phase
 */
public class BuildException extends RuntimeException {
	
	public BuildException() {
		super();
	}
	
	public BuildException(String mess) {
		super(mess);
	}
	
	public BuildException(Throwable thr) {
		super(thr);		
	}
	
	public BuildException(String mess, Throwable thr) {
		super(mess, thr);		
	}

}

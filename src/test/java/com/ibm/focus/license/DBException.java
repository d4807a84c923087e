package com.ibm.focus.license;

/**
 * A failure reaching the usage database, wrapping its cause.
 */
public class DBException extends Exception {

	private static final long serialVersionUID = 1L;

	public DBException(Throwable cause) {
		super(cause);
	}
}

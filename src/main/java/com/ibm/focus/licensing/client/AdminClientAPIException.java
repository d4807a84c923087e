/*
 * Checked exception wrapping any failure from sending an admin request as its cause.
 */
package com.ibm.focus.licensing.client;

public class AdminClientAPIException extends Exception {

	private static final long serialVersionUID = 1L;

	public AdminClientAPIException(Exception e) {
		super(e);
	}

}

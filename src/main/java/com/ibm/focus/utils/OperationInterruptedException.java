/*
 * Checked exception that carries only a message supplied by the caller.
 */
package com.ibm.focus.utils;

public class OperationInterruptedException extends Exception {
	public OperationInterruptedException(String msg) {
		super(msg);
	}
}

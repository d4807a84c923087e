/*
 * Checked exception for import failures, built from a message, a cause, or both.
 */
package com.ibm.focus.importer;

public class ImporterException extends Exception
{	
	public ImporterException(Exception cause)
	{
		super(cause);
	}
	
	public ImporterException(String msg)
	{
		super(msg);
	}

	public ImporterException(String msg, Exception cause) {
		super(msg, cause);
	}
}

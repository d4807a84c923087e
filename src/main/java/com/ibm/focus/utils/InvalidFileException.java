/*
 * Checked exception whose message starts "invalid model file", or "invalid csv file: bad header"
 * when given a type.
 */
package com.ibm.focus.utils;

public class InvalidFileException extends Exception {
	InvalidFileException() {
		super("invalid model file");
	}

	public InvalidFileException(String msg) {
		super(String.format("invalid model file: %s", msg));
	}
	
	public InvalidFileException(String fileType, String msg) {
		super(String.format("invalid %s file: %s",fileType, msg));
	}
}

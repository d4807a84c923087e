/*
 * Builds IOExceptions with uniform messages for failed file copies, deletions and directory
 * creation; callers throw the returned exception themselves.
 */
package com.ibm.contest.shared.files;

import java.io.IOException;

public class ExceptionMessages {
	
	public static IOException buildFailedCopy(String sourceName, String targetName, String msg) {
		// A null msg gives only the base sentence; otherwise msg is appended with a period, e.g.
		// a, b and "x" give "Failed to copy file a to b. x.".
		if (msg==null)
		   return new IOException("Failed to copy file " + sourceName 
				+ " to " + targetName + ".");
		else
			return new IOException("Failed to copy file " + sourceName 
				+ " to " + targetName + ". " + msg + ".");
	}

	public static IOException buildFailedDelete(String fileName, final String msg) {
		if (msg==null)
			return new IOException("Failed to delete file " + fileName + ".");
		else
			return new IOException("Failed to delete file " + fileName + ". " + msg + ".");
	}

	public static IOException buildFailedToCreateDirectory(String dirName) {
		return new IOException("Failed to create directory " + dirName + ".");
	}

}

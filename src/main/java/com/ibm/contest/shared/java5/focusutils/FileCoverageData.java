package com.ibm.contest.shared.java5.focusutils;

/**
 * Coverage of a source file.
 */
public class FileCoverageData {

	public enum CoverageState {
		COVERED, NOT_COVERED, PARTIALLY_COVERED
	}
}

package com.ibm.vpa.ca.sourceview;

/**
 * @brief This class contains the location in the source file of a code block
 * (variable declaration or function definition ).
 */
public class Location {
	private int startLine;
	private int endLine;

	/**
	 * Both fields default to 0, which isValid treats as valid.
	 */
	public Location() {
	}

	public Location(final int startLine, final int endLine) {
		this.startLine = startLine;
		this.endLine = endLine;
	}

	/**
	 * Returns this so the call can be chained.
	 */
	public Location setLocation(final int startLine, final int endLine) {
		this.startLine = startLine;
		this.endLine = endLine;
		return this;
	}

	public boolean isValid() {
		// Only -1 marks a line unset; other negatives still pass.
		if (startLine != -1 && endLine != -1) {
			return true;
		}
		return false;
	}

	public int getStartLine() {
		return startLine;
	}

	public int getEndLine() {
		return endLine;
	}

	public void setStartPos(final int startPos) {
		startLine = startPos;
	}

	public void setEndPos(final int endPos) {
		endLine = endPos;
	}

	public String toString() {
		// The output ends with the platform line separator.
		return new StringBuilder("Start Line=").append(startLine + 1).append(
				" End Line=").append(endLine + 1).append(
				System.getProperty("line.separator"))
				.toString();
	}

}

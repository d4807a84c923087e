/*
 * Records why a task was judged illegal and where it occurred in trace files. IllegalityReason
 * gives each category fixed display text. DetailedIllegalityReason pairs a category with an
 * optional detailed description, the offending indices and the attribute mask in use. The outer
 * object wraps one such reason and builds up a sorted map of file locations as addLocationInFile
 * is called for each occurrence.
 */
package com.ibm.focus.traces;

import java.io.File;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class IllegalTaskInfo {
	public static enum IllegalityReason {
		RESTRICTIONS("Excluded by restrictions"),
		VALUES("Contains illegal values"),
		LESSATTRNUM("Less values than expected"),
		MOREATTRNUM("More values than expected"),
		CODELOCATION("Not a baseline code location"),
		MULTIPLE_NEGATIVE("More than one negative combination");
		
		final String illegalityReason; 
		IllegalityReason(String reason) {
			illegalityReason = reason;
		}
		@Override
		public String toString() {
			return illegalityReason;
		}
	};
	
	static class DetailedIllegalityReason {
		private IllegalityReason illegalityReason; 
		private String detailedDescription;
		private List<Integer> illegalIndices;
		private AttributeMask mask;
		DetailedIllegalityReason(IllegalityReason reason, String detailedDescription, List<Integer> illegalIndices, AttributeMask mask) {
			this.illegalityReason = reason; 
			this.detailedDescription = detailedDescription;
			this.illegalIndices = illegalIndices;
			this.mask = mask;
		}
		/**
		 * The detailed text, when given, replaces the category text entirely; with a null
		 * description, for example VALUES yields "Contains illegal values".
		 */
		String getDescription() {
			if(detailedDescription == null) {
				return illegalityReason.toString();
			} else {
				return detailedDescription;
			}
		}
		List<Integer> getillegalIndices() {
			return illegalIndices;
		}
		IllegalityReason getReason() {
			return illegalityReason;
		}
		
		AttributeMask getMask() {
			return mask;
		}
	};
	
	/**
	 * Keys are ordered by File's natural ordering of abstract pathnames; each value is a
	 * comma-separated list of line numbers in the order they were added.
	 */
	private SortedMap<File, String> locationInFiles;
	DetailedIllegalityReason illegalityReason;
	public IllegalTaskInfo(IllegalityReason reason, String detailedDescription, List<Integer> illegalIndices, AttributeMask mask) {
		locationInFiles = new TreeMap<File, String>();
		illegalityReason = new DetailedIllegalityReason(reason, detailedDescription, illegalIndices, mask);
	}
	
	public String getDescription() {
		return illegalityReason.getDescription();
	}
	
	public List<Integer> getillegalIndices() {
		return illegalityReason.getillegalIndices();
	}
	
	public SortedMap<File, String> getTaskLocation() {
		return locationInFiles;
	}

	/**
	 * Add a file and line number to the illegalTaskInfo structure denoting where this 
	 * illegal task was located in the tests files. If the same file contains several
	 * different instances of the same illegal task, their line numbers are concatenated.
	 * @param f
	 * @param lineNum
	 */
	public void addLocationInFile(File f, int lineNum) {
		// A task with no known source file gets no location entry at all.
		if(f == null) {
			return;
		}
		
		String currLineNum = locationInFiles.get(f);
		if(currLineNum != null) {
			addLineNumber(f, currLineNum, lineNum);
		}
		else {		
			locationInFiles.put(f, String.valueOf(lineNum));
		}
	}

	/**
	 * Appends without checking for repeats, so an existing "3" plus 7 becomes "3, 7", and adding 7
	 * again gives "3, 7, 7".
	 */
	private void addLineNumber(File file, String currLineNum, int newLineNumber) {
		StringBuilder sb = new StringBuilder(currLineNum);
		sb.append(", ").append(newLineNumber);
		locationInFiles.put(file, sb.toString());
	}
	
	/**
	 * Declared as the checked exception of IReportIllegalTasks.reportIllegalTasks.
	 */
	public static class IllegalTasksEncounteredException extends Exception {
		public IllegalTasksEncounteredException(String msg) {
			super(msg);
		}
	};
}

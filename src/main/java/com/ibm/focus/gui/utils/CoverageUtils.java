package com.ibm.focus.gui.utils;

import com.ibm.contest.shared.java5.focusutils.FileCoverageData;

import java.awt.Color;

/**
 * Utility class for calculating state of coverage units
 */
public class CoverageUtils {

	/**
	 * State of line
	 */
	public static enum State {
		/**
		 * Line is fully covered
		 */
		COVERED(Color.decode(PreferencesHandler.getValue("covered"))),
		/**
		 * Line is not covered
		 */
		NOT_COVERED(Color.decode(PreferencesHandler.getValue("uncovered"))),
		/**
		 * Line is partially covered
		 */
		PARTIALLY(Color.decode(PreferencesHandler.getValue("partial"))),
		/**
		 * No coverage data
		 */
		NONE(Color.WHITE);
		
		/**
		 * Associated color
		 */
		public Color color;

		/**
		 * Preference colors are read once, when the enum is initialized; later preference changes
		 * reach them only if color is reassigned.
		 */
		State(Color color) {
			this.color = color;
		}
	}
	
	/**
	 * Evaluate line state according to FileCoverageData
	 * @param coverageState Coverage record
	 * @return State of the line
	 */
	public static State getState(FileCoverageData.CoverageState coverageState) {
		// Null means no data; any state other than NOT_COVERED or COVERED is PARTIALLY.
		if (coverageState == null) {
			return State.NONE;
		} else
		if (coverageState == FileCoverageData.CoverageState.NOT_COVERED) {
			return State.NOT_COVERED;
		} else
		if (coverageState == FileCoverageData.CoverageState.COVERED) {
			return State.COVERED;
		} else {
			return State.PARTIALLY;
		}
	}
	
	/**
	 * Evaluate line state according to number of conditions covered
	 * @param covered Number of covered conditions
	 * @param notCovered Number of conditions not covered
	 * @return State of the line
	 */
	public static State getState(int covered, int notCovered) {
		// Examples: (0,0) gives NONE, (0,3) NOT_COVERED, (3,0) COVERED, (2,1) PARTIALLY. Negative
		// counts are not checked.
		if ((covered == 0) && (notCovered == 0)) {
			return State.NONE;
		} else 
		if (covered == 0) {
			return State.NOT_COVERED;
		} else
		if (notCovered == 0) {
			return State.COVERED;
		} else {
			return State.PARTIALLY;
		}
	}
}

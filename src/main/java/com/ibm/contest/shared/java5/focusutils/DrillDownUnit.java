package com.ibm.contest.shared.java5.focusutils;

/**
 * A unit of a drill-down: input attribute values and one output class.
 */
public interface DrillDownUnit {

	String getAttrVal(int attr);

	int numOutputs();

	/**
	 * @return the output class index, from 0 to numOutputs()-1
	 */
	int output();
}

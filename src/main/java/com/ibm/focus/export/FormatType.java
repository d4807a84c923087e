package com.ibm.focus.export;

/**
 * Indicates the format of exported result 
 *
 */
public enum FormatType {

	/**
	 * TestPlanExporter accepts only csv and txt and throws for the rest.
	 */
	csv, java, c, trace, html, txt, feature;

}

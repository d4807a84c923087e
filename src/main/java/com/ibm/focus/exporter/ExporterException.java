package com.ibm.focus.exporter;

/**
 * Thrown by a {@link TestPlanExporter} when it cannot export the test plan.
 */
@SuppressWarnings("serial")
public class ExporterException extends Exception {
	public ExporterException(String message) {
		super(message);
	}
}

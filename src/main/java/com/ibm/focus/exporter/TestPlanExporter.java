package com.ibm.focus.exporter;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * All test plan exporters must implement this interface
 *
 */
public interface TestPlanExporter {
	/**
	 * initializes the exporter. 
	 * A given exporter instance may be used only once, so each call to TestPlanExporter.initialize(...) must precede calls to other methods on the interface
	 * @param targetFile - the file to write the test plan to. must not already exist (exception will be thrown)
	 * @throws ExporterException
	 * @throws IOException 
	 */
	public void initialize(File targetFile, boolean sessionOnly) throws ExporterException, IOException;
	/**
	 * Sets column headers for the document table.
	 * @param headers - a list of headers
	 * @throws ExporterException, IOException
	 */
	public void setHeader(List<String> headers) throws ExporterException, IOException;
	/**
	 * Writes a new test case to the document.
	 * @param testExpr - a list of expressions describing a single test
	 * @throws ExporterException, IOException
	 */
	public void exportNextTest(List<String> testExpr, boolean duttPassed) throws ExporterException, IOException ;
	/**
	 * Closes the test plan and flush the output
	 * @return - true if operation succeeded
	 */
	public boolean doneExporting() throws ExporterException, IOException;
}

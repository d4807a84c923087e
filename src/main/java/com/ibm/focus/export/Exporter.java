package com.ibm.focus.export;

import com.ibm.focus.exceptions.ErrorMessageException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Handles the exporting data
 *
 */
public interface Exporter {
	/**
	 * Returns list of FormatType value
	 * that map to supported output formats
	 */
	public List<FormatType> getSupportedFormats();
	 
	/**
	 * Export data Returns the output file
	 * 
	 * @param data
	 * @param format
	 * @param outputFileName
	 * @return outputFile
	 */
	public Path export(ExporterData data, FormatType format, String outputFileName) throws IOException, ErrorMessageException ;
}

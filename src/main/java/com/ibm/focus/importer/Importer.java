package com.ibm.focus.importer;

import java.io.File;
import java.util.Set;

public interface Importer {
	/**
	 * indicates whether the importer expects a non null
	 * inputFiles argument in the call to initAndGetModelInfo
	 */
	boolean needInput();
	/**
	 * Initializes the importer and gets the attributes from the input
	 * 
	 * @param inputFiles
	 */
	ModelInfo initAndGetModelInfo(File[] inputFiles);
	/**
	 * Import the model from the given importFile
	 * Throws ImporterException exception if needed
	 * @param importFile
	 */
	boolean prepare(File importFile) throws ImporterException;
	
	/**
	 * fetch the warnings data
	 */
	Set<String> getWarnings();
	
	/**
	 * check if contains a valid importer description - if relevant
	 * @throws ImporterException
	 */
	void verifyCompatibleInput(File[] inputFiles) throws ImporterException;
	
	/**
	 * Returns the importer description
	 */
	String getImporterDescription();
	
}

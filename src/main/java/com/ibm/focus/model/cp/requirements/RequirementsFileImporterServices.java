/*
 * Checks and parses a CSV requirements file, then applies the parsed requirements to a model's
 * requirements traceability. Callers set the file and call isLegalRequirementsFile, which scans
 * the file and caches the verdict. They then call buildRequirements, which parses only when that
 * cached verdict is legal, and after that check for conflicts and append or replace. The two flags
 * tie these steps together: setRequirementsFile resets both, so a new file must be checked again
 * before it can be built. Non-ASCII characters are removed from every line before it is split,
 * both in the check and in the build.
 */
package com.ibm.focus.model.cp.requirements;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.traces.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class RequirementsFileImporterServices {

	private CartesianProductModel model;
	private File reqFile;
	/**
	 * Meaningful only once reqFileWasChecked is true; set solely by exitCheckerAndReturn.
	 */
	private boolean isLegalReqFile = false;
	private boolean reqFileWasChecked = false;
	/**
	 * Reader shared between checkRequirementsFile and exitCheckerAndReturn, which closes it on
	 * every exit path.
	 */
	private BufferedReader readBuff;
	/**
	 * Keyed by each node's toString, so a later row producing the same key replaces the earlier
	 * one.
	 */
	private Map<String, RequirementNode> requirementsMap = new HashMap<String, RequirementNode>();
	/**
	 * Matches any character outside the 7-bit ASCII range.
	 */
	private static final Pattern nonASCII = Pattern.compile("[^\\x00-\\x7f]");


	public RequirementsFileImporterServices(CartesianProductModel model) {
		this.model = model;
	}

	public RequirementsFileImporterServices(CartesianProductModel model, File reqFile) {
		this(model);
		this.reqFile = reqFile;
	}

	/**
	 * Clears the cached verdict so the new file cannot be built without being checked first.
	 */
	public void setRequirementsFile(File reqFile) {
		this.reqFile = reqFile;
		this.reqFileWasChecked = false;
		this.isLegalReqFile = false;
	}

	public boolean doesModelContainRequirements() {
		return !this.model.getRequirementsTraceability().isEmpty();
	}

	/**
	 * Copies under the file's own name into the model's MODEL_INPUTS folder, creating that folder
	 * if needed and overwriting a same-named file.
	 */
	public void copyFileToModelInputsFolder() throws ErrorMessageException, IOException {
		File modelInputsFolderFile = this.model.getParentProject().createAndGetArtifactSubFolder(CartesianProductModelProject.ModelProjectArtifactType.MODEL_INPUTS);
		Path sourceFilePath = this.reqFile.toPath();
		Path targetFile  = modelInputsFolderFile.toPath().resolve(this.reqFile.getName());
		Files.copy(sourceFilePath, targetFile, StandardCopyOption.REPLACE_EXISTING);
	}

	public boolean containsConflicts() {
		return model.getRequirementsTraceability().containsConflicts(this.requirementsMap);
	}

	/**
	 * Returns false without reading unless the current file was checked and found legal. The first
	 * line is the header; each later line becomes one RequirementNode built against the header
	 * columns.
	 */
	public boolean buildRequirements() throws IOException {

		if (this.reqFileWasChecked && this.isLegalReqFile) {
			BufferedReader readBuff = new BufferedReader(new FileReader(reqFile));

			//extract header
			String header = readBuff.readLine();
			header = RequirementsFileImporterServices.nonASCII.matcher(header).replaceAll("");
			ArrayList<String> splittedheader = new ArrayList<String>(CSVReader.splitLine(header, 0, 0));

			String curLine = header;

			//start building requirements
			curLine = readBuff.readLine();
			while (curLine != null) {
				curLine = RequirementsFileImporterServices.nonASCII.matcher(curLine).replaceAll("");
				ArrayList<String> splittedLine = new ArrayList<String>(CSVReader.splitLine(curLine, 0, 0));
				RequirementNode newReqNode = new RequirementNode(splittedLine, splittedheader);
				this.requirementsMap.put(newReqNode.toString(), newReqNode);
				curLine = readBuff.readLine();
			}
			readBuff.close();
			return true;
		}
		return false;
	}

	public void appendBuiltRequirements(boolean toOverrideUponConflict) {
		// The traceability call takes an ignore flag, so the override flag is inverted on the way
		// through.
		this.model.getRequirementsTraceability().appendRequirements(this.requirementsMap, !toOverrideUponConflict);
	}

	public void replaceBuiltRequirements() {
		this.model.getRequirementsTraceability().replaceRequirements(this.requirementsMap);
	}

	/**
	 * A cached legal verdict short-circuits; an unchecked or previously illegal file is scanned
	 * again.
	 */
	public RequirementsFileImportMessages isLegalRequirementsFile() {
		if (this.reqFileWasChecked && this.isLegalReqFile)
			return RequirementsFileImportMessages.LEGAL;
		return this.checkRequirementsFile();
	}

	private RequirementsFileImportMessages checkRequirementsFile() {
		try {
			this.readBuff = new BufferedReader(new FileReader(this.reqFile));

			//header exists and include requirement id
			String header = readBuff.readLine();
			if (header == null) {
				return exitCheckerAndReturn(RequirementsFileImportMessages.NO_HEADER_ERROR);
			}
			
			//clean header of any non-ascii signs (accidental bad letters)
			header = RequirementsFileImporterServices.nonASCII.matcher(header).replaceAll("");
			ArrayList<String> splittedHeader = new ArrayList<String>(CSVReader.splitLine(header, 0, 0));
			// The column must be named exactly "Requirement Id" after cleaning; its absence
			// reports the same error as an empty file.
			int reqIDIndex = splittedHeader.indexOf("Requirement Id");
			if (reqIDIndex == -1) {
				return exitCheckerAndReturn(RequirementsFileImportMessages.NO_HEADER_ERROR);
			}
			String curLine = readBuff.readLine();

			// Passed to splitLine as the position of each data row, counting from 1.
			int lineNumber = 1;
			while (curLine != null) {
				curLine = RequirementsFileImporterServices.nonASCII.matcher(curLine).replaceAll("");
				ArrayList<String> splittedLine = new ArrayList<String>(CSVReader.splitLine(curLine, lineNumber, 0));
				

				// check for a missing or empty requirement id
				if (splittedLine.size() <= reqIDIndex || splittedLine.get(reqIDIndex) == null || splittedLine.get(reqIDIndex).contentEquals("")) {
					return exitCheckerAndReturn(RequirementsFileImportMessages.MISSING_ID_ERROR);
				}
				curLine = readBuff.readLine();
				lineNumber++;
			}
		} catch (IOException e) {
			// Covers failures both when opening and when reading the file.
			return exitCheckerAndReturn(RequirementsFileImportMessages.IOEXCEPTION_FAILURE);
		}
		return exitCheckerAndReturn(RequirementsFileImportMessages.LEGAL);
	}

	/**
	 * Single exit point of the check: it marks the file as checked, closes the reader and caches
	 * whether the result was LEGAL.
	 */
	private RequirementsFileImportMessages exitCheckerAndReturn(RequirementsFileImportMessages message) {
		this.reqFileWasChecked = true;
		try {
			// the reader is not set when opening the file failed
			if (this.readBuff != null)
				this.readBuff.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (message.toString().contentEquals(RequirementsFileImportMessages.LEGAL.toString()))
			this.isLegalReqFile = true;
		else
			this.isLegalReqFile = false;
		return message;
	}
}

/*
 * Writes a CTD solution's test plan to a file in CSV or trace format. The constructor refuses to
 * build the exporter when the model's license handler disables all exports. setGoodPath and
 * setBadPath choose whether the good-path or bad-path list of the solution is written, with good
 * path as the default. The file-based export resolves the output file in the project, opens a
 * writer on it and hands that writer to the format switch, which calls printCSV or printTrace.
 */
package com.ibm.focus.reports.ctdInputs;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.AbstractExporter;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.utils.FileUtil;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CTDExporter extends AbstractExporter {
	private CtdSolution solution;
	/**
	 * Chooses between solution.goodPathSolution and solution.badPathSolution each time a format is
	 * printed; it stays true until setBadPath is called.
	 */
	private boolean exportGoodPath = true; 
	
	public CTDExporter(CartesianProductModel model, CtdSolution solution) throws LimitedVersionExceptions.LimitedExportException {
		super(model);
		this.model = model;  
		this.solution = solution;
		// The check runs after the fields are set, so a disallowed export fails with
		// LimitedExportException before any file is touched.
		if (model.getLicenseHandler().disableAllExports()) {
			throw new LimitedVersionExceptions.LimitedExportException(model.getLicenseHandler());
		}
	}

	@Override
	public ArrayList<FormatType> getSupportedFormats() {
		// Only these two formats are handled by the switch in export(FormatType, BufferedWriter);
		// any other value reaching it throws IllegalArgumentException.
		return new ArrayList<FormatType>(Arrays.asList(FormatType.trace, FormatType.csv));
	}

	public void setGoodPath() {
		exportGoodPath = true;  
	}

	@Override
	public CartesianProductModelProject.ModelProjectArtifactType getExportedArtifactType() {
		return CartesianProductModelProject.ModelProjectArtifactType.TESTPLANS;
	}
	
	public void setBadPath() {
		exportGoodPath = false;
	}

	@Override	
	public Path export(ExporterData data, FormatType format, String outputFile) throws IOException, ErrorMessageException {
		// The writer is closed in the finally block even if writing throws, and the path is
		// returned only after a successful write.
		File projOutFile = getOutputFileInProject(outputFile);
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(projOutFile));
			export(format, writer);
		} finally {
			if (writer != null)
				writer.close();
		}
		return projOutFile.toPath();
	}

	public void export(FormatType format, BufferedWriter writer) throws IOException {
		switch (format) {
    	case csv:
    		printCSV(writer);
    		break;
    	case trace:
    		printTrace(writer);
    		break;
    	default:
    		throw new IllegalArgumentException("unsupported format: " + format);
    	}		
	}
	

	/**
	 * Writes two header rows before the tests: attribute names, then each attribute's description
	 * found through its name index, so both rows follow the order of getNames(). Each test then
	 * takes one row with one field per value.
	 */
	private void printCSV(BufferedWriter writer) throws IOException {
    	Attributes attributes = model.getAttributes();
    	ArrayList<String> attributesNames = attributes.getNames();
    	
    	//1.Generating heading
    	for(String name : attributesNames){
    		FileUtil.writeCSVFieldDelimited(writer, name, false);
    	}
		writer.newLine();
		
		for(String attr: attributesNames){
			int index = attributes.getNameIndex(attr);
			Attribute attribute = attributes.get(index);
			String description = attribute.getDescription();
    		FileUtil.writeCSVFieldDelimited(writer, description, false);
    	}
    	writer.newLine();

		//2.Generating test plan rows for good or bad path
    	List<Task> testPlan = exportGoodPath ? solution.goodPathSolution : solution.badPathSolution;
    	for (Task row: testPlan) {
		   	for (int j = 0; j < row.size(); j++) {
		   		FileUtil.writeCSVFieldDelimited(writer, row.getValueAt(j), false);
		   	}
	   	writer.newLine();
	   	}
	   writer.flush();
    }

	/**
	 * Writes a single header such as "<traceHeader=A,B,C>" for attributes A, B and C, then one
	 * line per test. Reading name 0 first means the model needs at least one attribute, or get(0)
	 * throws IndexOutOfBoundsException.
	 */
	private void printTrace(BufferedWriter writer) throws IOException {
    	Attributes attributes = model.getAttributes();
    	ArrayList<String> attributesNames = attributes.getNames();
		writer.write(String.format("<traceHeader=%s", attributesNames.get(0)));
		for(int i=1;i<attributesNames.size();i++) {
			writer.write(String.format(",%s", attributesNames.get(i)));
		}
		writer.write(">");
		writer.newLine();
		
		//2.Generating test plan rows for good or bad path
    	List<Task> testPlan = exportGoodPath ? solution.goodPathSolution : solution.badPathSolution;
	   	for (Task row: testPlan) {
	   		for (int j = 0; j < row.size(); j++) {
	   			// Each value is followed by a space, so a test with values x and y becomes the
	   			// line "x y " with a trailing space.
	   			writer.write(String.format("%s ", row.getValueAt(j)));
	   		}
	   		writer.newLine();
	   	}
	   	writer.flush();
	}
}

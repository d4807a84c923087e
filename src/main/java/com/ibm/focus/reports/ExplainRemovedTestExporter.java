package com.ibm.focus.reports;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.AbstractExporter;
import com.ibm.focus.export.ExplanationData;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.tasks.EnhanceSelectTask;
import com.ibm.focus.utils.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * An {@link ExplainRemovedTestExporter} is an {@link AbstractExporter} that can export explanations reports
 * 
 * This class provides methods to export completed report to HTML or CSV file format 
 *
 */
public class ExplainRemovedTestExporter extends AbstractExporter {
	
	//Constants
	private final String HTML_FILE_EXTENSION = "HTML";
	private final String BAD_PATH_TITLE = "Bad Path";
	private final String GOOD_PATH_TITLE = "Good Path";

	//Variables
	private ExplanationData explanationData = null;
	private ExplainRemovedTestsReport report = null;
	private String filenamesAndPath = null;
	private List<String> columnNames = null;
	private FormatType supportedFormat;
	
	 public ExplainRemovedTestExporter(CartesianProductModel model , FormatType supportedFormat) {
		super(model);
		this.supportedFormat = supportedFormat;
	}
	 
	
	/* (non-Javadoc)
	 * @see com.ibm.focus.export.AbstractExporter#getExportedArtifactType()
	 */
	@Override
	public CartesianProductModelProject.ModelProjectArtifactType getExportedArtifactType() {
		return CartesianProductModelProject.ModelProjectArtifactType.EXPLANATIONS_REPORTS;
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.focus.export.AbstractExporter#getSupportedFormats()
	 */
	@Override
	public List<FormatType> getSupportedFormats() {
		// The list always holds exactly the single format passed to the constructor.
		return new ArrayList<FormatType>(Arrays.asList(supportedFormat));
	}	
	

	/* (non-Javadoc)
	 * @see com.ibm.focus.export.AbstractExporter#export(com.ibm.focus.export.ExporterData, com.ibm.focus.export.FormatType, java.lang.String)
	 */
    @Override
    public Path export(ExporterData data, FormatType format, String output) throws IOException, ErrorMessageException {
        File projOutFile = getOutputFileInProject(output);

        explanationData = (ExplanationData) data;
        // Drops the extension from the absolute path, so "/out/rep.html" becomes "/out/rep". A
        // path with no dot makes lastIndexOf return -1, and substring then throws.
        filenamesAndPath = projOutFile.getAbsolutePath().substring(0, projOutFile.getAbsolutePath().lastIndexOf("."));
        report = explanationData.getExplainRedundantTestsReport();
        // Columns are rebuilt on every export call, and both printers read them.
        columnNames = new ArrayList<String>();
        //Adding attributes that exist in the report model
        if (explanationData.areAttributesOutsideModelInBeginning()){ 
        	if (explanationData.getAttributesNotInModel() != null){
        		columnNames.addAll(explanationData.getAttributesNotInModel());
        	}
        	columnNames.addAll(report.getModel().getAttributes().getNames());     	
        }
        else{
        	columnNames.addAll(report.getModel().getAttributes().getNames());
        	//Adding attributes that DONT exists in in the report model
    		if (explanationData.getAttributesNotInModel() != null){
    			columnNames.addAll(explanationData.getAttributesNotInModel());
    		}
        }

        // Any format other than csv or html throws, but only after the fields above have been set.
        switch (format) {
            case csv:
                printCSV(projOutFile);
                break;
            case html:
            	printHtml(projOutFile);
                break;
            default:
                throw new IllegalArgumentException("unsupported format: " + format);
        }
        return projOutFile.toPath();
    }

	/**
	 * Print explanation reports to HTML file
	 * @param mainHtmlFile - file to write to the main report
	 * @throws IOException
	 */
	private void printHtml(File mainHtmlFile) throws IOException {
		HashMap<EnhanceSelectTask, HashMap<EnhanceSelectTask, Set<Integer>>> explanations = explanationData.getExplanations();
		
		//Create folder if needed
		String folderPath = filenamesAndPath + "_files";
		File folder = new File(folderPath);
		// The companion folder is made only when there are explanations. mkdir creates just the
		// last path level.
		if (explanationData.getExplanations().size() != 0){
			folder.mkdir();
		}
		
		//Prepare folderPath for explaining tests files 
		String fileName = filenamesAndPath.substring(filenamesAndPath.lastIndexOf(File.separator)+1, filenamesAndPath.length());//substring the filename and leave only the test name
		String explainingFilesPathPrefix = folderPath + File.separator + fileName;
		//Print main html table
		printMainHtmlTable(mainHtmlFile, explainingFilesPathPrefix);
		//Print a file for each removed test with its explaining tests
		for (EnhanceSelectTask removedTest : explanations.keySet()) {
			BufferedWriter explainationWriter =null;
			try{
				String testId = String.valueOf(removedTest.getLineNumber());
				// The name is prefix_fileName_lineNumber.HTML, the same pattern the main table
				// uses for its links.
				String fileRefName = folderPath + File.separator + fileName + "_"+removedTest.getFileName()+"_" + testId + "."+HTML_FILE_EXTENSION;
				File explainingFile = new File(fileRefName);
				explainationWriter = new BufferedWriter(new FileWriter(explainingFile));
				printHtmlSingleTable(explainationWriter,removedTest,explanations.get(removedTest),testId);
			}finally{
				if (explainationWriter!=null){			
					explainationWriter.close();
				}
			}
		}
		
	}

	/**
	 * Prepare the main html table, linking to the explaining test html files
	 * @param output
	 * @param filePathAndNamePrefix
	 * @throws IOException
	 */
	private void printMainHtmlTable(File output, String filePathAndNamePrefix) throws IOException {
		BufferedWriter writer = new BufferedWriter(new FileWriter(output));
		String pathType = preparePathType(); 
		writer.write(String.format("%sExplain Removed Tests Report for file(s): %s%s%n","<h1><center>",pathType,"</center></h1>"));
		writer.write(String.format("<h2> Test files: %s%n </h2>",explanationData.getTestFileName()));
		HashMap<EnhanceSelectTask, HashMap<EnhanceSelectTask, Set<Integer>>> explanations = explanationData.getExplanations();
		//Generate empty title in case there are no explanations
		if (explanations.size() == 0){
			writer.write(String.format("<h2> No tests were removed </h2>"));
			writer.close();
			return;
		}
		else{
			writer.write("<table width=100% border=4 cellpadding=0 cellspacing=0 ALIGN=center>");
			writer.newLine();
			printTableTitle(writer);
			// Rows follow the report's removed-test order, and removed tests without explanations
			// get no row.
			for (EnhanceSelectTask task : report.getRemovedTests()) {
				if (!explanations.containsKey(task)) {
					continue;
				}
				// This name must match the one built in printHtml, or the link points to a file
				// that was never written.
				String fileRefName =filePathAndNamePrefix + "_"+task.getFileName()+"_" +task.getLineNumber()+"."+HTML_FILE_EXTENSION;
				writer.write("<tr><tt>");
				for (int j = 0; j < columnNames.size(); j++) {
					if (j == 0) {
						// Column 0 always shows the task's file name instead of its value at index
						// 0.
						writer.write(String.format("<td><center>%s</font></center></td>", task.getFileName()));
					} else if ( (j==1) && explanationData.areAttributesOutsideModelInBeginning()) {
						writer.write(String.format("<td><a href=\"file:///%s\"><center>%s</font></center></td>", fileRefName, task.getValueAt(j)));
					}
					else if ( (j==explanationData.getExplainRedundantTestsReport().getModel().getAttributes().size()) && ! explanationData.areAttributesOutsideModelInBeginning() ) {
						writer.write(String.format("<td><a href=\"file:///%s\"><center>%s</font></center></td>", fileRefName, task.getValueAt(j)));
					}
					else {
						writer.write(String.format("<td><center>%s</font></center></td>", task.getValueAt(j)));
					}
				}
				writer.write("</tt></tr>");
				writer.newLine();

			}

		}
		writer.close();
		
	}

	/**
	 * Prepare for the report's title the type of the explaining path (Good Path \ Bad Path)
	 * @return path type Good or Bad
	 */
	private String preparePathType() {
		String pathType = new String();
		if (report.isGoodPathReport()){
			pathType=GOOD_PATH_TITLE;
		}else{
			pathType=BAD_PATH_TITLE;	
		}	
		// For a good-path report this gives " (Good Path)".
		pathType=" ("+pathType+")";
		return pathType;
	}
	
	

	/**
	 * Prepare table titles line
	 * @param writer - writer for the output file
	 * @throws IOException
	 */
	private void printTableTitle(BufferedWriter writer) throws IOException {
		for (String name : columnNames) {
			writer.write(String.format("<th>%s</th>",name));
		}
		
	}

	/**
	 * Prepare an html file for one removed test with labels, according to the given explanations
	 * @param writer - the writer for the output file
	 * @param removedTest - the removed test task
	 * @param explanations - the explaining tests and the indices to mark in each of them
	 * @param testId - test identifier (line number in the test files) 
	 * @throws IOException
	 */
	private void printHtmlSingleTable(BufferedWriter writer,EnhanceSelectTask removedTest,HashMap<EnhanceSelectTask, Set<Integer>> explanations, String testId) throws IOException {
			writer.write(String.format("%sExplain Removed Tests Report - explaining test in line %s, %s %s%n", "<h1><center>", testId,removedTest.getFileName(),"</center></h1>"));
			writer.newLine();
			writer.write("<table width=100% border=4 cellpadding=0 cellspacing=0 ALIGN=center>");
			writer.newLine();
			printTableTitle(writer);
			//Print the removed test
			writer.write("<tr><tt>");
			for (int j = 0; j < columnNames.size(); j++) {
				// Every cell of the removed test is shaded red, whatever the indices are.
				writer.write(String.format("<td style=\"background-color:red\"><center>%s</font></center></td>",removedTest.getValueAt(j)));				
			}
			writer.write("</tt></tr>");
			writer.newLine();
			//Print the explaining tests
			for (EnhanceSelectTask explainingTest : getSortedTask(explanations)) {
				Set<Integer> indices = explanations.get(explainingTest);
				writer.write("<tr><tt>");
				for (int j = 0; j < columnNames.size(); j++) {
					int adjusteIndex = j;
					if ( explanationData.areAttributesOutsideModelInBeginning()){
						// Explanation indices count model attributes only, so when outside-model
						// columns come first the column index is shifted back by their count. For
						// example, with 2 such columns, column 3 checks index 1. This step expects
						// getAttributesNotInModel() to be non-null whenever those columns come
						// first.
						adjusteIndex -= explanationData.getAttributesNotInModel().size();
					}
					// Green marks the attributes listed in the explanation set for this explaining
					// test.
					if (indices.contains(adjusteIndex)) {
						writer.write(String.format("<td style=\"background-color:green\"><center>%s</font></center></td>", explainingTest.getValueAt(j)));
					} else {
						writer.write(String.format("<td><center>%s</font></center></td>", explainingTest.getValueAt(j)));
					}
				}
				writer.write("</tt></tr>");
				writer.newLine();

			}
			
			writer.write("</table>");
			writer.write("<br>");
			// Only flushed here, because printHtml closes the writer in its finally block.
			writer.flush();	
	}
	
	/**
	 * Return a sorted tasks array that contains the explanation tests
	 * Sort explanations according to testfile name and line number in the test file
	 * In case that the testfile name is GENERATED, he is the last.
	 * @param explanations - explanations to be sort
	 * @return EnhanceSelectTask[] sortedExplainedTask
	 */
	private EnhanceSelectTask[] getSortedTask(HashMap<EnhanceSelectTask, Set<Integer>> explanations) {
		EnhanceSelectTask[] arrTasks= new EnhanceSelectTask [explanations.keySet().size()]; 
		int i=0;
		for (EnhanceSelectTask task : explanations.keySet()) {
			arrTasks[i++] = task;
		}
		Arrays.sort(arrTasks,new Comparator<EnhanceSelectTask>() {
			/**
			 * Comparator for the sorting process
			 * Compare two tests
			 */
			public int compare(EnhanceSelectTask o1, EnhanceSelectTask o2) {
				// A GENERATED file name sorts after every other name, whatever the line numbers.
				if ( (!o1.getFileName().equals(EnhanceSelectTask.SelectionStatus.GENERATED.toString())) && (o2.getFileName().equals(EnhanceSelectTask.SelectionStatus.GENERATED.toString()))){
					return -1;
				}
				else if ( (o1.getFileName().equals(EnhanceSelectTask.SelectionStatus.GENERATED.toString())) && (!o2.getFileName().equals(EnhanceSelectTask.SelectionStatus.GENERATED.toString() ))){
					return +1;
				}
				else if ((!o1.getFileName().equals(EnhanceSelectTask.SelectionStatus.GENERATED.toString())) && (!o1.getFileName().equals(o2.getFileName()))){
					
					return o1.getFileName().compareTo(o2.getFileName());
				}
				else {
					// Tasks from the same file, or two GENERATED ones, are ordered by line number.
					return Integer.valueOf(o1.getLineNumber()).compareTo(o2.getLineNumber());
				}

			}
		});
		
		return arrTasks;
	}

	 /**
	 * Creating a CSV file.
	 *
	 * @param output the output file
	 * @throws IOException
	 */
	public void exportCSV(File output) throws IOException {
		BufferedWriter writer = new BufferedWriter(new FileWriter(output));		
		HashMap<EnhanceSelectTask, HashMap<EnhanceSelectTask, Set<Integer>>> explanations = explanationData.getExplanations();
		
		//comparator for sorting the tests (first criterion - test file name, second criterion - test line number) 
		EnhanceSelectTask[] orderedKeys = new EnhanceSelectTask[explanations.keySet().size()];
		Comparator<EnhanceSelectTask> EnhancedTaskComparator = new Comparator<EnhanceSelectTask>() {

			public int compare(EnhanceSelectTask task,EnhanceSelectTask task2) {
				String fileName = task.getFileName();
				String fileName2 = task2.getFileName();
				Integer linenumber = task.getLineNumber();
				Integer linenumber2 = task2.getLineNumber();
				if (fileName.equals(fileName2)){
					return linenumber.compareTo(linenumber2);
				}
				else{
					return fileName.compareTo(fileName2);
				}
			}
		};
		// The array already has the key set's size, so toArray fills it in place.
		explanations.keySet().toArray(orderedKeys);
		Arrays.sort(orderedKeys,EnhancedTaskComparator);
		
		for (EnhanceSelectTask removedTest : orderedKeys) {
			// Tests are identified only by line number, so same-numbered lines from different
			// files look alike in the output.
			int removedTestIdentifier=removedTest.getLineNumber();
			HashMap<EnhanceSelectTask, Set<Integer>> removedTestExplanations=explanations.get(removedTest);
			
			EnhanceSelectTask[] explainedTestsOrderedKeys=new EnhanceSelectTask[removedTestExplanations.keySet().size()];
			removedTestExplanations.keySet().toArray(explainedTestsOrderedKeys);
			Arrays.sort(explainedTestsOrderedKeys,EnhancedTaskComparator);

			
			for (EnhanceSelectTask explanationTests:explainedTestsOrderedKeys) {
			
				Set<Integer> markingsIndices=removedTestExplanations.get(explanationTests);
				int explainingTestIdentifier=explanationTests.getLineNumber();
				StringBuilder markingsIndicesString=new StringBuilder();
				// Each line holds the removed line, the explaining line, then the marked indices,
				// for example "12,5,0,3".
				markingsIndicesString.append(removedTestIdentifier+ ","+ explainingTestIdentifier);
				
				// Indices follow the set's iteration order, which may not be sorted.
				for (Integer markingIndex:markingsIndices ){
					markingsIndicesString.append("," + markingIndex);
				}
				
				writer.write(markingsIndicesString.toString() +"\n");
				

			}
		}
		writer.close();
	}

	/**
	 * Creating a CSV file.
	 *
	 * @param output the output file
	 * @throws IOException
	 */
	private void printCSV(File output) throws IOException {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(output));		
			// The byte order mark is written before the empty check, so an export with no
			// explanations still writes a file containing only the mark.
			FileUtil.writeByteOrderMark(writer);
			HashMap<EnhanceSelectTask, HashMap<EnhanceSelectTask, Set<Integer>>> explanations = explanationData.getExplanations();
			if (explanations.size() == 0){
				return;
			}
			// Create the table title
			for (String colName : columnNames) {				
				FileUtil.writeCSVFieldDelimited(writer,colName,false);
			}
			writer.newLine();
			// Create the main table
			for (EnhanceSelectTask task : report.getRemovedTests()) {
				if (!explanations.containsKey(task)) {
					continue;
				}
				for (int j = 0; j < columnNames.size(); j++) {
					// As in the HTML table, column 0 holds the file name.
					if (j == 0) {
						FileUtil.writeCSVFieldDelimited(writer,task.getFileName(),false);
					} else {
						FileUtil.writeCSVFieldDelimited(writer,task.getValueAt(j),false);
					}
				}
				writer.newLine();
			}	
		} finally {
			if(writer != null){
				writer.close();
			}
		}
	
	}

}

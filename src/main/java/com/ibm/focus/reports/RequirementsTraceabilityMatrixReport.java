/*
 * Builds a requirement-by-task coverage matrix from a model's requirement traceability data and a
 * test plan, and writes it as a CSV file. The constructor reads every requirement ID and, for each
 * task position in the plan, the list of requirement IDs that task covers. export(fileName)
 * creates a fresh RTMatrixExporter, hands it this report through setData, and asks it for CSV.
 * printCSV then writes one header row of IDs and one row per task, marking each covered
 * requirement with "yes".
 */
package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.AbstractExporter;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject.ModelProjectArtifactType;
import com.ibm.focus.model.cp.requirements.RequirementsTraceability;
import com.ibm.focus.utils.FileUtil;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedExportException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RequirementsTraceabilityMatrixReport
{
	public static final String REPORT_NAME = "ReqTraceMatrix";
	
	/**
	 * Column order of the matrix; requirementCoveredByTask and the CSV header both index into this
	 * list.
	 */
	private List<String> reqsIDs;
	/**
	 * One inner list per task position; size() uses its length as the number of matrix rows.
	 */
	private List<List<String>> tasksCoveredRequirements;
	private final CartesianProductModel model;
	
	public static class RTMatrixExporter extends AbstractExporter
	{
		private RequirementsTraceabilityMatrixReport theData = null;
		
		/**
		 * The license check runs after the base constructor, so a model whose license disables all
		 * exports never yields a usable exporter.
		 */
		public RTMatrixExporter(CartesianProductModel model) throws LimitedExportException
		{
			super(model);
			if (model.getLicenseHandler().disableAllExports())
			{
				throw new LimitedExportException(model.getLicenseHandler());
			}
		}
		
		@Override
		public ArrayList<FormatType> getSupportedFormats()
		{
			// CSV is the only format offered, matching the only case export handles; any other
			// format throws IllegalArgumentException.
			return new ArrayList<FormatType>(Arrays.asList(FormatType.csv));
		}

		@Override
		public ModelProjectArtifactType getExportedArtifactType()
		{
			return ModelProjectArtifactType.REQS_REPORTS;
		}
		
		public void setData(RequirementsTraceabilityMatrixReport theData)
		{
			this.theData = theData;
		}

		@Override
		public Path export(ExporterData data,
				FormatType format, String outputFile) throws IOException,
				ErrorMessageException
		{
			File projOutFile = getOutputFileInProject(outputFile);
			
			// setData must be called before export, otherwise there is nothing to print and an
			// AssertionError is thrown.
			if (theData == null)
			{
				throw new AssertionError();
			}
			
			BufferedWriter writer = null;

			try
			{
				// FileWriter truncates an existing file, so a re-export overwrites the previous
				// matrix.
				writer = new BufferedWriter(new FileWriter(projOutFile));

				switch (format)
				{
					case csv:
						printCSV(writer);
						break;
					default:
						throw new IllegalArgumentException("unsupported format: " + format);
				}
			}
			finally
			{
				// Closing in finally releases the file even when printCSV throws part way through.
				if (writer != null)
				{
					writer.close();
				}
			}
			return projOutFile.toPath();
		}
		
		/**
		 * Example: IDs R1 and R2 and two tasks, where task 1 covers only R2, give the header cells
		 * Index, R1, R2, then cells 1, empty, yes, then cells for task 2.
		 */
		private void printCSV(BufferedWriter writer) throws IOException
		{
			FileUtil.writeCSVFieldDelimited(writer, "Index", false);
			
			for (String name : theData.reqsIDs)
			{
				FileUtil.writeCSVFieldDelimited(writer, name, false);
			}
			writer.newLine();
			
			for (int i = 0; i < theData.size(); i++)
			{
				// Row labels are 1-based while the task indexes passed to requirementCoveredByTask
				// are 0-based.
				FileUtil.writeCSVFieldDelimited(writer, String.valueOf(i+1),false);
				
				for (int j = 0; j < theData.reqsIDs.size(); j++)
				{
					boolean isCovered = theData.requirementCoveredByTask(i, j);
					FileUtil.writeCSVFieldDelimited(writer, isCovered ? "yes" : "",false);
				}
				writer.newLine();
			}
			writer.flush();
			
		}	
	}
	
	public RequirementsTraceabilityMatrixReport(CartesianProductModel model, List<Task> testPlanSolution)
	{
		RequirementsTraceability reqTraceability = model.getRequirementsTraceability();
		
		reqsIDs = reqTraceability.getAllRequirementsIDs();
		tasksCoveredRequirements = reqTraceability.computeRequirementsAsLists(testPlanSolution);
		
		this.model = model;
	}
	
	/**
	 * Returns the field's own list, so callers see the same object the matrix is built from.
	 */
	public List<String> getRequirementsNames()
	{
		return reqsIDs;
	}
	
	public int size()
	{
		return tasksCoveredRequirements.size();
	}
	
	/**
	 * Out-of-range indexes throw IndexOutOfBoundsException from List.get; the lookup is a contains
	 * scan of that task's covered IDs.
	 */
	public boolean requirementCoveredByTask(int taskIndex, int reqIndex)
	{
		List<String> taskCoveredReqs = tasksCoveredRequirements.get(taskIndex);
		String reqID = reqsIDs.get(reqIndex);
		return taskCoveredReqs.contains(reqID);
	}
	
	
	/**
	 * The ExporterData argument is passed as null because printCSV reads only the report set
	 * through setData.
	 */
	public Path export(String fileName) throws IOException, ErrorMessageException
	{		
		try
		{		
			RTMatrixExporter exporter = new RTMatrixExporter(model);
			exporter.setData(this);
			Path outFile = exporter.export(null, FormatType.csv, fileName);		
			return outFile;
		}
		catch (LimitedExportException e)
		{
			//should not happen
			throw new AssertionError();
		}
	}
}

package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.RowData;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.AbstractExporter;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.gui.reports.InputOutputRelationType;
import com.ibm.focus.gui.utils.SortedTableModel;
import com.ibm.focus.gui.utils.UnindexedSortedTableModel;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CartesianProductRestriction;
import com.ibm.focus.model.cp.CartesianProductRestrictions;
import com.ibm.focus.model.tasks.BddTasks;
import com.ibm.focus.model.tasks.Tasks;
import com.ibm.focus.utils.HTMLUtils;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.SortedTable;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Provides calculations for Input-Output reports.<br>
 * Relations and their corresponding tables are computed here, and the
 * {@link InputOutputReportExporter InputOutputReportExporter} renders them to html.
 *
 */
public class InputOutputReport 
{
	public final CartesianProductModel model;
	
	private final Attributes attributes;
	
	/**
	 * The columns in the project which contain input attributes.
	 */
	private final int[] inputAtts;
	
	/**
	 * The columns in the project which contain output attributes.
	 */
	private final int[] outputAtts;
	
	/**
	 * The columns of the input attributes that are selected by the user to appear in the report.
	 * <br>Taken from the selectedInputAttributes c'tor parameter.
	 */
	private final int[] selectedInputAtts;
	
	
	/**
	 * The columns of the output attributes that are selected by the user to appear in the report.
	 * <br>Taken from the selectedOutputAttributes c'tor parameter.
	 */
	private final int[] selectedOutputAtts;
	
	/**
	 * i.e., all members of inputAtts are selected by the user
	 */
	private final boolean allInputAttributesSelected;

	/**
	 * i.e., all members of outputAtts are selected by the user
	 */
	private final boolean allOutputAttributesSelected;

	private final Restrictions constraints;
	
	public class InputOutputReportExporter extends AbstractExporter
	{
		private Set<InputOutputRelationType> types;
		
		public InputOutputReportExporter(CartesianProductModel model, Set<InputOutputRelationType> types) throws LimitedVersionExceptions.LimitedExportException
		{
			super(model);
			// The caller's set is stored, not copied, so setType clears and changes that same set.
			this.types = types;
			// super(model) must run first, so the license check comes after it. When exports are
			// disabled, the constructor throws and no exporter is produced.
			if (model.getLicenseHandler().disableAllExports())
			{
				throw new LimitedVersionExceptions.LimitedExportException(model.getLicenseHandler());
			}
		}
		
		public InputOutputReportExporter(CartesianProductModel model, InputOutputRelationType type) throws LimitedVersionExceptions.LimitedExportException
		{
			super(model);
			// A TreeSet keeps types in their natural order, which sets the order of rows on the
			// main page.
			this.types = new TreeSet<>();
			types.add(type);
			if (model.getLicenseHandler().disableAllExports())
			{
				throw new LimitedVersionExceptions.LimitedExportException(model.getLicenseHandler());
			}
		}

		public void setType(InputOutputRelationType type)
		{
			this.types.clear();
			this.types.add(type);
		}
		
		@Override
		public CartesianProductModelProject.ModelProjectArtifactType getExportedArtifactType() 
		{
			return CartesianProductModelProject.ModelProjectArtifactType.MISC_OTHER;
		}

		@Override
		public Path export(ExporterData data, FormatType format,
				String outputFile) throws IOException,
				ErrorMessageException 
		{
			// Compute the file name
			File projOutFile = getOutputFileInProject(outputFile);
			
			// The writer is closed in finally even when writing fails. FileWriter has already
			// created or truncated the file before an unsupported format throws.
			BufferedWriter writer = null;
			try
			{
				writer = new BufferedWriter(new FileWriter(projOutFile));
				switch (format)
				{
				case html:
					formatAndWriteTheHTMLData(projOutFile, writer);
					break;
				
				default:
					throw new IllegalArgumentException("unsupported format: " + format);
				}
			}
			finally
			{
				if (writer != null)
				{
					writer.close();
				}
			}
			
			return projOutFile.toPath();
		}

		@Override
		public ArrayList<FormatType> getSupportedFormats() 
		{
			return new ArrayList<>(Arrays.asList(FormatType.html));
		}

		void formatAndWriteTheHTMLData(File file, BufferedWriter writer) 
				throws IOException, ErrorMessageException 
		{
			//First, create a folder for all the html files to be exported.
			String _filesDirName = file.getName().substring(0, file.getName().lastIndexOf("."));
			_filesDirName = String.format("%s_files", _filesDirName);
			File _filesDir = new File(file.getParentFile(), _filesDirName);
			if (!_filesDir.exists())
			{
				if (!_filesDir.mkdir())
				{
					throw new IOException("Cannot create directory for report files.");
				}
			}
			
			//Write an initial table
			HTMLUtils.printFilePrefix(writer, file.getName());
			writer.write("<table width=100% border=0 cellpadding=10 cellspacing=10>");
			writer.newLine();
			writer.write("<caption><b><em>Input Output Report</em></b></caption>");
			writer.newLine();
			//Write links in the initial table
			for (InputOutputRelationType value : this.types)
			{
				exportReport(file, writer, _filesDirName, _filesDir, value);
			}
			writer.write("</table>");
			HTMLUtils.printFileSuffix(writer);
			writer.newLine();
		}

		private void exportReport(File file, BufferedWriter writer,
				String _filesDirName, File _filesDir,
				InputOutputRelationType reportType) throws IOException, ErrorMessageException 
		{
			File dir = new File(_filesDir, reportType.name());
			if (!dir.exists())
			{
				if (!dir.mkdir())
				{
					throw new IOException("Cannot create the directory for html files.");
				}
			}
			
			//Write the <tr> for the table
			writer.write(String.format(
					"<tr><td><tt><a href=\"%s%c%s%c%s_0.html\">%s</a></tt></td>",
					_filesDirName, '/', dir.getName().replace(File.separatorChar, '/'), '/', reportType.name(),
					reportType.shortDescription));
			
			if (reportType == InputOutputRelationType.MANY_TO_ONE || reportType == InputOutputRelationType.ONE_TO_MANY)
			{
				// ONE_TO_MANY maps input keys to output tables. MANY_TO_ONE uses the
				// output-to-input map, with output keys and their input tables.
				this.exportMultiTable(reportType, 
						getOneToManyTableMap(reportType != InputOutputRelationType.MANY_TO_ONE, true),
						dir, file);
			}
			else if (reportType == InputOutputRelationType.ONE_TO_ONE)
			{
				// A pair table needs the full input Task in every row. With only some inputs
				// selected, the one-to-one sub-relation is shown as a multi-table keyed by the
				// projected inputs instead.
				if (allInputAttributesSelected)
				{
					this.exportOneToOneTable(getOneToOneTableModel(), dir, file);
				}
				else
				{
					this.exportMultiTable(reportType,
							getOneToManyTableMap(true, false), dir, file);
				}
			}
			else if (reportType == InputOutputRelationType.UNUSED) 
			{
				this.exportMultiTable(reportType, unusedValues(), dir, file);
			}
			else
			{
				// All remaining types are missing-combination tables. ILLEGAL_INPUT uses the
				// selected input attributes; every other type uses the selected outputs.
				this.exportTable(reportType, dir, file);
			}
		}

		
		private BufferedWriter getWriterForHtmlFile(InputOutputRelationType value, File dir,
				File file, String caption) throws IOException
		{
			return getWriterForHtmlFile(value, dir, file, caption, 0);
		}
		
		
		private BufferedWriter getWriterForHtmlFile(InputOutputRelationType value,
				File dir, File file, String caption, int number) throws IOException
		{
			//Open a file for the table
			String tableFileName = String.format("%s_%d.html", value.name(), number);
			File tableFile = new File(dir, tableFileName);
			BufferedWriter writer =
					new BufferedWriter(new FileWriter(tableFile));
			HTMLUtils.printFilePrefix(writer, value.shortDescription);										
			//Write a table with  caption and a link to the main page
			writer.write("<table width=100% border=0 cellpadding=0 cellspacing=0>");
			writer.write("<tr><tt><td align = right>");
			// Table pages sit two directories below the main page (<name>_files/<TYPE>/), hence
			// "../../".
			String linkToMainPage = String.format("..%c..%c%s", '/', '/', file.getName());
			writer.write(String.format("<a href=\"%s\">Back to main page</a>", linkToMainPage));
			writer.write("</td></tt></tr></table>");
			//Write caption table
			writer.write("<table width=100% border=0 cellpadding=0 cellspacing=0>");
			writer.write(String.format("<caption align = \"center\"><b><em>%s</em></b></caption>%n", 
					HTMLUtils.handleSpecialHTMLChars(caption)));
			writer.write("</table>");
			writer.newLine();
			return writer;
		}
		
		private void exportOneToOneTable(SortedTableModel<TaskPair> tableModel, 
				File dir, File file) throws IOException
		{
			final InputOutputRelationType type = InputOutputRelationType.ONE_TO_ONE;
			final String borderStyle = " style=\"border-right: solid 5px #333\"";
			BufferedWriter writer = getWriterForHtmlFile(type, dir, file, type.description);
			//Write the table
			writer.write("<table width=100% border=1 cellpadding=0 cellspacing=0>");
			writer.newLine();
			//Write the columns names
			for (int i = 0; i < tableModel.getColumnCount(); i++)
			{
				if (!tableModel.getColumnName(i).equals("Index"))
				{
					writer.write(String.format("<th%s>%s</th>", 
							(i == getNumSelectedInputs() - 1) ? borderStyle : "",tableModel.getColumnName(i)));
				}
			}
			//Write the rows
			for (int i = 0; i < tableModel.getRowCount(); i++)
			{
    			writer.write("<tr><tt>");
				for (int j = 0; j < tableModel.getColumnCount(); j++)
				{
					Object value = tableModel.getValueAt(i, j); 
					String string = null;
					// Only String cells are written; cells of any other type are skipped.
					if (value instanceof String)
					{
						string = (String) value;
						writer.write(String.format(
								"<td%s>%s</font></td>",
								(j == getNumSelectedInputs() - 1) ? borderStyle : "",
								string));
					}
				}
				writer.write("</tt></tr>");
				writer.newLine();
				
			}
			writer.write("</table>");						
			HTMLUtils.printFileSuffix(writer);
			writer.close();
		}
		
		private void exportTable(InputOutputRelationType value, 
				File dir, File file) throws IOException
		{
			BufferedWriter writer = getWriterForHtmlFile(value, dir, file, 
					value.description);
			NonTrivialCombinations dataHandler = getNonTriviallyMissingCombinations(value);
			
			//Write the table
			SortedTableModel<Task> tableModelWrap = 
					getMissingCombinationsTableModel(value == InputOutputRelationType.ILLEGAL_INPUT);
			writer.write("<table width=100% border=1 cellpadding=0 cellspacing=0>");
			writer.newLine();
			writeTableHeader(writer, tableModelWrap);
			SortedTable<Task> tableModel = tableModelWrap.getTable();
			for (int i = 0; i < tableModel.getRowCount(); i++)
			{
				Task task = tableModel.getSelectedData(i);
    			// Rows for which the filtered restrictions' testTask returns true are red, all
    			// others blue. The legend below pairs the two colours with their descriptions.
    			String colorString = dataHandler.isNonTriviallyMissing(task)? 
    					HTMLUtils.toHtmlTagValue(Color.RED) : HTMLUtils.toHtmlTagValue(Color.BLUE);  
    			writer.write("<tr><tt>");
				for (int j = 0; j < tableModel.getColumnCount(); j++)
				{
					Object val = tableModel.getValueAt(i, j); 
					String string = null;
					if (val instanceof String)
					{
						string = (String) val; 
						writer.write(String.format("<td><font color = %s>%s</font></td>", colorString, string));
					}
				}
				writer.write("</tt></tr>");
				writer.newLine();
			}
			writer.write("</table>");						
			
			writer.write("<table width=100% border=0 cellpadding=0 cellspacing=0>");
			writer.write(String.format("<tr><tt><td><font color = %s>%s</font></td></tt></tr>", 
					HTMLUtils.toHtmlTagValue(Color.BLUE), value.specialSubset.restDescription));
			writer.write(String.format("<tr><tt><td><font color = %s>%s</font></td></tt></tr>", 
					HTMLUtils.toHtmlTagValue(Color.RED), value.specialSubset.description));
			writer.write("</table>");
			
			HTMLUtils.printFileSuffix(writer);
			writer.close();
		}
		
		/**
		 * Write the column names of a table model as html table header cells, skipping the index column.
		 */
		private void writeTableHeader(BufferedWriter writer, SortedTableModel<? extends RowData> tableModel) throws IOException
		{
			for (int i = 0; i < tableModel.getColumnCount(); i++)
			{
				if (!tableModel.getColumnName(i).equals("Index"))
				{
					writer.write(String.format("<th>%s</th>", tableModel.getColumnName(i)));
				}
			}
		}

		private <T extends RowData> void exportMultiTable(InputOutputRelationType type,
				SortedMap<T, SortedTableModel<T>> oneToManyTableMap, File dir,
				File file) throws IOException 
		{
			//Write the headers.
			List<String> headNames;
			if (type == InputOutputRelationType.UNUSED)
			{
				headNames = Collections.singletonList("Attribute");
			}
			else
			{
				headNames = InputOutputReport.this.getColumnNames(type != InputOutputRelationType.MANY_TO_ONE, true);
			}
			
			// An empty relation still writes TYPE_0.html, holding only the "empty" caption, so the
			// link on the main page resolves.
			if (oneToManyTableMap.isEmpty())
			{
				BufferedWriter writer = getWriterForHtmlFile(type, dir, 
						file, type.relationIsEmptyDescription);
				HTMLUtils.printFileSuffix(writer);
				writer.close();
				return;
			}
			
			int index = 0;
						
			//Write the pairs' tables.
			for (Map.Entry<T, SortedTableModel<T>> entry : oneToManyTableMap.entrySet())
			{
				BufferedWriter writer = getWriterForHtmlFile(type, dir, 
						file, type.description, index);
				//Write the table
				writer.write("<table width=100% border=10 cellpadding=0 cellspacing=0>");
				writer.write("<td valign=\"top\">");
				//Write the head table
				writer.write("<table width=100% border=10 cellpadding=0 cellspacing=0>");
				writer.newLine();
				//Write the columns names
				for (int i = 0; i < headNames.size(); i++)
				{
					if (!headNames.get(i).equals("Index"))
					{
						writer.write(String.format("<th>%s</th>", headNames.get(i)));
					}
				}
				// Every page lists all keys again. i counts key positions and index counts pages.
				// Both walk the same sorted map, so the key whose position equals index is the
				// current page and is highlighted in yellow.
				int i = 0;
				for (T t : oneToManyTableMap.keySet())
				{
	    			writer.write("<tr><tt>");
	    			// The link uses the same TYPE_n.html naming as getWriterForHtmlFile, so row i
	    			// points at the page written for the i-th key.
	    			String link = String.format("%s_%d.html", type.name(), i);
	    			
					for (int j = 0; j < t.size(); j++)
					{
						String string = t.getValueAt(j);
						writer.write(
								String.format("<td bgcolor = %s><a href=\"%s\"><font color = %s>%s</font></a></td>", 
								HTMLUtils.toHtmlTagValue(i == index? Color.YELLOW : Color.WHITE), link, 
								HTMLUtils.toHtmlTagValue(Color.BLACK), string));
					} 
					writer.write("</tt></tr>");
					writer.newLine();
					i++;
				}
				writer.write("</table></td>");
				//Write the tail table
				SortedTableModel<? extends RowData> tailTableModel = entry.getValue();
				writer.write("<td valign = top>");
				writer.write("<table width=100% border=1 cellpadding=0 cellspacing=0>");
				writer.newLine();
				writeTableHeader(writer, tailTableModel);
				for (i = 0; i < tailTableModel.getRowCount(); i++)
				{
	    			writer.write("<tr><tt>");
					for (int j = 0; j < tailTableModel.getColumnCount(); j++)
					{
						Object value = tailTableModel.getValueAt(i, j); 
						String string = null;
						if (value instanceof String)
						{
							string = (String) value;
							writer.write(String.format("<td>%s</td>", string));
						}
					}
					writer.write("</tt></tr>");
					writer.newLine();
				}
				writer.write("</table>");
				writer.write("</td>");
				writer.write("</td></table>");
				
				HTMLUtils.printFileSuffix(writer);
				writer.close();
				index++;
			}
			
		
		}

	}
	
	public static final String REPORT_NAME = "Input Output";
	
	public static class SingleColumnRowData implements RowData, Comparable<SingleColumnRowData>
	{
		final String value;
		
		SingleColumnRowData(String string) 
		{
			value = string;
		}

		@Override
		public String getValueAt(int index) 
		{
			assert index == 0;
			return value;
		}

		@Override
		public int size() 
		{
			return 1;
		}

		@Override
		public int compareTo(SingleColumnRowData o) 
		{
			// value must be non-null. Ordering and equality both use the string alone.
			return value.compareTo(o.value);
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (o instanceof SingleColumnRowData)
			{
				return value.equals(((SingleColumnRowData) o).value);
			}
			else
			{
				return false;
			}
		}
		
		@Override
		public int hashCode() 
		{
			return value.hashCode();
		}
	}
	
	/**
	 * A class for a pair of Tasks. Also implements {@link RowData RowData}.
	 *
	 */
	public static class TaskPair implements RowData, Comparable<TaskPair>
	{
		final Task input;
		final Task output;
		/**
		 * Create a TaskPair. The input and output parameters must not be {@code null}.
		 * @param in a (non-{@code null}) Task.
		 * @param out a (non-{@code null}) Task.
		 */
		public TaskPair(Task in, Task out)
		{
			this.input = in;
			this.output = out;
		}
		
		@Override
		public String getValueAt(int index) 
		{
			// Indices below the input size read the input Task; the rest are shifted into the
			// output. With input size 2, index 3 reads output column 1.
			if (index < input.size())
			{
				return input.getValueAt(index);
			}
			else
			{
				return output.getValueAt(index - input.size());
			}
		}

		@Override
		public int size() 
		{
			return input.size() + output.size();
		}
		
		@Override
		public int compareTo(TaskPair o) 
		{
			// Orders by input first, then output, consistent with equals.
			int compareInputs = this.input.compareTo(o.input);
			if (compareInputs != 0)
			{
				return compareInputs;
			}
			else
			{
				return this.output.compareTo(o.output);
			}
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof TaskPair))
			{
				return false;
			}
			if (this.input.equals(((TaskPair) o).input) && 
					this.output.equals(((TaskPair)o).output))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
		@Override
		public int hashCode() 
		{
			// Combines the same two fields equals compares, so equal pairs get equal hashes.
			return 2 * this.input.hashCode() 
					+ 3 * this.output.hashCode();
		}
	}
	
	public InputOutputReport(CartesianProductModel model,
			List<String> selectedInputAttributes, List<String> selectedOutputAttributes, 
			Restrictions constraints) 
	{
		this.model = model;
		// null constraints are replaced by a fresh restriction set from the model.
		this.constraints = constraints == null ? model.newRestrictions() : constraints;
		
		this.attributes = model.getAttributes();
		this.inputAtts = attributes.getIndices(Attribute.IOType.INPUT);
		this.outputAtts = attributes.getIndices(Attribute.IOType.OUTPUT);
		this.selectedInputAtts = model.getAttributes().getNameIndices(selectedInputAttributes);
		this.selectedOutputAtts = model.getAttributes().getNameIndices(selectedOutputAttributes);
		// True when every input name of the model appears in the selection, including when the
		// model has no inputs.
		this.allInputAttributesSelected = selectedInputAttributes.containsAll(
				model.getAttributes().getByType(Attribute.IOType.INPUT).getNames());
		this.allOutputAttributesSelected = selectedOutputAttributes.containsAll(
				model.getAttributes().getByType(Attribute.IOType.OUTPUT).getNames());
	}
	
	/**
	 * Construct an InputOutputReport for a given CartesianProductModel and a 
	 * list of selected attributes. The attributes may be of IOType INPUT or OUTPUT, but
	 * at least one from each must be selected. They should be sorted by their index in the model.
	 * 
	 * @param model a non-null CartesianProductModel.
	 * @param selectedAttributes an ordered list of selected attributes.
	 * @param constraints constraints for the report or {@code null} for no constraints.
	 * @throws ErrorMessageException if not at least one INPUT and one OUTPUT attribute are selected.
	 */
	public InputOutputReport(CartesianProductModel model, List<String> selectedAttributes, Restrictions constraints) 
			throws ErrorMessageException 
	{
		this.model = model;
		this.constraints = constraints == null ? model.newRestrictions() : constraints;
		this.attributes = model.getAttributes();
		this.inputAtts = attributes.getIndices(Attribute.IOType.INPUT);
		this.outputAtts = attributes.getIndices(Attribute.IOType.OUTPUT);
		ArrayList<String> selectedInputAttributes = new ArrayList<>();
		ArrayList<String> selectedOutputAttributes = new ArrayList<>();

		// Each entry is classified by the model column of its name. An entry is taken as input
		// when its column is an input column, and as output when its column is an output column.
		// Entries whose names match no such column are dropped.
		int i = 0;
		List<String> modelNames = attributes.getNames();
		while (i < selectedAttributes.size()) 
		{
			int col = modelNames.indexOf(selectedAttributes.get(i));
			boolean isInput = false;
			for (int j = 0; j < inputAtts.length; j++) 
			{
				if (inputAtts[j] == col) 
				{
					selectedInputAttributes.add(selectedAttributes.get(i));
					isInput = true;
					break;
				}
			}
			if (!isInput) 
			{
				for (int k = 0; k < outputAtts.length; k++) 
				{
					if (outputAtts[k] == col) 
					{
						selectedOutputAttributes.add(selectedAttributes.get(i));
						break;
					}
				}
			}
			++i;
		}
		this.selectedInputAtts = model.getAttributes().getNameIndices(
				selectedInputAttributes);
		this.selectedOutputAtts = model.getAttributes().getNameIndices(selectedOutputAttributes);
		// Both the input side and the output side need at least one selected attribute.
		if (this.selectedInputAtts.length == 0 || this.selectedOutputAtts.length == 0) 
		{
			throw new ErrorMessageException("No attributes were selected!");
		} 
		
		this.allInputAttributesSelected = selectedInputAttributes.containsAll(
				model.getAttributes().getByType(Attribute.IOType.INPUT).getNames());
		this.allOutputAttributesSelected = selectedOutputAttributes.containsAll(
				model.getAttributes().getByType(Attribute.IOType.OUTPUT).getNames());
	}
	

	/**
	 * These caches are filled lazily on first request and cleared together by recomputeData. Once
	 * filled they are returned as-is even if the model or constraints change, until recomputeData
	 * is called.
	 */
	private SortedMap<Task, SortedTableModel<Task>> inputToOutputMap = null;
	private SortedMap<Task, SortedTableModel<Task>> outputToInputMap = null;
	private SortedMap<Task, SortedTableModel<Task>> oneToOneMap = null;
	private SortedTableModel<TaskPair> oneToOneModel = null;
	private SortedTableModel<Task> missingInputTableModel = null;
	private SortedTableModel<Task> missingOutputTableModel = null;
	NonTrivialCombinations inputDataHandler = null;
	NonTrivialCombinations  outputDataHandler = null;

	private SortedMap<SingleColumnRowData, SortedTableModel<SingleColumnRowData>> unusedValuesMap;

	
	/**
	 * Get a map from input (or output) {@link Task Tasks} to {@link SortedTableModel SortedTableModels} that
	 * contain OUTPUT (or INPUT) {@link Task Tasks} that are related to the input (or output) Task.
	 * <p>
	 * The first (i.e., input or output) part of a Task (and part of column names) will
	 * consist of the attributes selected by the user.<br>
	 * The outcome of this method is influenced by
	 * {@link #isAllInputAttributesSelected() isAllInputAttributesSelected}.
	 * 
	 * @param inputToOutput - boolean, if {@code true} returns a map from input (selected by the user) Tasks to output Tasks,
	 *        if {@code false} returns a map from output (selected by the user) Tasks to input Tasks.
	 *        
	 * @param oneToMany - boolean, if {@code true} the returned map comprises, for every selected input (or output) pattern,
	 *                    all output (or input) Tasks that are related to the input Task.
	 *                    if {@code false} the returned map comprises, for every selected input (or output) pattern,
	 *                    all output (or input) Tasks that are related to the input Task in the {@link 
	 *                    Tasks.Relation#getOneToOneSubRelation() One-to-one sub-relation}.
	 * @return a map from Task to SortedTableModel.
	 */
	public SortedMap<Task, SortedTableModel<Task>> getOneToManyTableMap(boolean inputToOutput, boolean oneToMany)
	{
		// Only the one-to-many relation is built from output to input. The output-direction cache
		// below holds that single map whatever oneToMany is.
		assert inputToOutput || oneToMany; //One to one from output to input is not supported
		SortedMap<Task, Set<Task>> map;
		
		//Consult the cache of maps for the requested data
		if (inputToOutput)
		{
			if (oneToMany && inputToOutputMap != null)
			{
				return inputToOutputMap;
			}
			else if (!oneToMany && oneToOneMap != null)
			{
				return oneToOneMap;
			}
		}
		else if (outputToInputMap != null)
		{
			return outputToInputMap;
		}
		
		int[] srcIndices;
		int[] dstIndices;	
		int[] selectedSrcIndices;
		int[] selectedDstIndices;
		boolean allSrcAttributesSelected;
		boolean allDstAttributesSelected;
		Tasks tmpTcl;

		// Set the values of srcIndices, dstIndices, selectedSrcIndices, 
		// selectedDstIndices, allSrcAttributesSelected, and allDstAttributesSelected
		// according to the type of relation requested.
		{
			if (inputToOutput)
			{
				srcIndices = this.inputAtts;
				dstIndices = this.outputAtts;
				selectedSrcIndices = this.selectedInputAtts;
				selectedDstIndices = this.selectedOutputAtts;
				allSrcAttributesSelected = allInputAttributesSelected;
				allDstAttributesSelected = allOutputAttributesSelected;
			}
			else
			{
				srcIndices = this.outputAtts;
				dstIndices = this.inputAtts;
				selectedSrcIndices = this.selectedOutputAtts;
				selectedDstIndices = this.selectedInputAtts;
				allSrcAttributesSelected = allOutputAttributesSelected;
				allDstAttributesSelected = this.isAllInputAttributesSelected();
			}
		}
		
		// Compute a SortedMap that holds for each source pattern the set of corresponding destination patterns.
		{
			Tasks.Relation<? extends Task> relation;
			tmpTcl = model.getConstrainedTasks(constraints);
			relation = tmpTcl.getRelation(srcIndices, dstIndices);
			SortedMap<Task, Set<Task>> subRelation;
			if (oneToMany)
			{
				// Copied into a TreeMap so keys come out in Task order, which fixes the page order
				// in the exported report.
				subRelation = new TreeMap<>(relation.getOneToManySubRelation());
			}
			else
			{
				subRelation = new TreeMap<>(relation.getOneToOneSubRelation());
			}
			
			map = new TreeMap<>();
			
			if (!allSrcAttributesSelected)
			{
				//We have to use the generic interface because the destination Task class is not known.
				Tasks.GenericTaskProjector srcProjector;
				srcProjector = tmpTcl.getProjector(selectedSrcIndices, srcIndices);
				for (Map.Entry<Task, Set<Task>> entry : subRelation.entrySet())
				{
					Task key = entry.getKey();
					Task newKey = null;
					newKey = srcProjector.project(key);
					// Several full source Tasks can project onto the same selected-attribute key;
					// their destination sets are then merged. For example, keys (a,x) and (a,y)
					// projected onto the first attribute both become (a), and (a) maps to the
					// union of their sets.
					if (map.containsKey(newKey))
					{
						Set<Task> oldSet = map.get(newKey);
						Set<Task> newSet = entry.getValue();
						oldSet.addAll(newSet);									
					}
					else
					{
						map.put(newKey, entry.getValue());
					}
				}
			}
			else
			{
				map.putAll(subRelation);
			}
		}
				
		// Project the destination part of all destination Tasks
		if (!allDstAttributesSelected)
		{
			//We have to use the generic interface because the destination Task class is not known.
			Tasks.GenericTaskProjector dstProjector;
			dstProjector = tmpTcl.getProjector(selectedDstIndices, dstIndices);
			for (Map.Entry<Task, Set<Task>> entry : map.entrySet())
			{
				Set<Task> set = entry.getValue();
				Set<Task> projection = new TreeSet<>();
				for (Task task : set)
				{
					Task newTask = dstProjector.project(task);
					projection.add(newTask);
				}
				// Replacing the value of a key that is already present is not a structural change
				// to the TreeMap, so this put does not break the running entrySet iteration.
				map.put(entry.getKey(), projection);
			}
		}
		
		// Build the map with the table models
		SortedMap<Task, SortedTableModel<Task>> result = new TreeMap<>();
		// With headTable false the tail columns are those of the destination side: output names
		// for input-to-output, input names otherwise.
		List<String> tailNames = getColumnNames(inputToOutput, false);

		for (Map.Entry<Task, Set<Task>> entry : map.entrySet())
		{
			SortedTableModel<Task> tailTableModel = new UnindexedSortedTableModel<>(
					entry.getValue(), tailNames, SortedTable.computeColumnTypes(
							model.getAttributes().getTypes(tailNames)));
			result.put(entry.getKey(), tailTableModel);
		}
		
		if (inputToOutput)
		{
			if (oneToMany)
			{
				inputToOutputMap = result;
			}
			else
			{
				oneToOneMap = result;
			}
		}
		else
		{
			outputToInputMap = result;
		}
		
		return result;
	}
	
	public SortedTableModel<TaskPair> getOneToOneTableModel()
	{
		// The pair's input part is the full input Task, and the column names below list every
		// input attribute. Both match only when all inputs are selected, and exportReport calls
		// this only in that case.
		assert allInputAttributesSelected;
		if (oneToOneModel != null)
		{
			return oneToOneModel;
		}
		Tasks tmpTcl = model.getConstrainedTasks(constraints);		
		Tasks.Relation<? extends Task> relation = tmpTcl.getRelation(
				this.inputAtts, this.outputAtts);
		Set<TaskPair> result = new TreeSet<>();
		
		TreeMap<Task, Set<Task>> oneToOneRelation = 
				new TreeMap<>(relation.getOneToOneSubRelation());
		
		if (allOutputAttributesSelected)
		{
			for (Map.Entry<Task, Set<Task>> entry : oneToOneRelation.entrySet())
			{
				// Takes the first Task of each destination set. An empty set would throw
				// NoSuchElementException.
				result.add(new TaskPair(entry.getKey(), entry.getValue().iterator().next()));
			}
		}	
		else
		{
			//We have to use the generic interface because the destination Task class is not known.
			Tasks.GenericTaskProjector dstProjector;
			dstProjector = tmpTcl.getProjector(selectedOutputAtts, this.outputAtts);
			for (Map.Entry<Task, Set<Task>> entry : oneToOneRelation.entrySet())
			{
				result.add(new TaskPair(entry.getKey(), 
						dstProjector.project(entry.getValue().iterator().next())));
			}
		}
		
		// Column order is all inputs, then the selected outputs. This matches TaskPair.getValueAt,
		// which serves input columns first.
		List<String> names = new Vector<>(this.inputAtts.length);
		for (int attIndex : inputAtts)
		{
			names.add(model.getAttributes().get(attIndex).getName());
		}
		for (int attIndex : selectedOutputAtts)
		{
			names.add(model.getAttributes().get(attIndex).getName());
		}
		
		oneToOneModel = new UnindexedSortedTableModel<>(result, names, SortedTable
				.computeColumnTypes(attributes.getTypes(names)));
		return oneToOneModel;
	}
	
	
	
	public List<String> getColumnNames(boolean inputToOutput, boolean headTable)
	{
		Attributes attr = model.getAttributes();
		// Head table from input, or tail table from output, gives input names. The other two
		// combinations give output names.
		if (headTable && inputToOutput || !headTable && !inputToOutput)
		{
			//Should return the column names of the input attributes selected by the user
			ArrayList<String> names = attr.getNames();
			ArrayList<String> result = new ArrayList<String>();
			for (int index : this.selectedInputAtts)
			{
				result.add(names.get(index)); 
			}  
			return result;
		}
		else 
		{
			//Should return the column names of the output attributes selected by the user
			ArrayList<String> names = attr.getNames();
			ArrayList<String> result = new ArrayList<>();
			for (int index : this.selectedOutputAtts)
			{
				result.add(names.get(index));
			}  
			return result;
		}
	}
	
	
	public SortedMap<SingleColumnRowData, SortedTableModel<SingleColumnRowData>> unusedValues() throws 
		IOException, ErrorMessageException
	{
		if (unusedValuesMap != null)
		{
			return this.unusedValuesMap;
		}
		
		List<String> tailNames = Collections.singletonList("Values");
		Tasks tmpTcl = model.getConstrainedTasks(constraints);		
		
		unusedValuesMap = new TreeMap<>();
		
		for (int i = 0; i < selectedInputAtts.length; i++)
		{
			Attribute attribute = attributes.get((selectedInputAtts[i]));
			SortedSet<String> allValues = new TreeSet<>(attribute.getSetOfValues());
			// Unused values are the attribute's declared values minus those appearing in the
			// constrained tasks. For example, {a,b,c} minus {a,c} gives {b}.
			Set<String> usedValues = tmpTcl.getProjection(selectedInputAtts[i]);
			allValues.removeAll(usedValues);
			// Attributes whose values are all used get no entry, so the map can be empty.
			if (!allValues.isEmpty())
			{
				SortedSet<SingleColumnRowData> allValuesData = new TreeSet<>();
				for (String val : allValues)
				{
					allValuesData.add(new SingleColumnRowData(val));
				}
				unusedValuesMap.put(new SingleColumnRowData(attribute.getName()), 
						new UnindexedSortedTableModel<SingleColumnRowData>(
								allValuesData, tailNames,  
								SortedTable.computeColumnTypes(Collections.singletonList(attribute.getType()))));
			}
		}
		
		for (int i = 0; i < selectedOutputAtts.length; i++)
		{
			Attribute attribute = attributes.get((selectedOutputAtts[i]));
			SortedSet<String> allValues = new TreeSet<>(attribute.getSetOfValues());
			Set<String> usedValues = tmpTcl.getProjection(selectedOutputAtts[i]);
			allValues.removeAll(usedValues);
			if (!allValues.isEmpty())
			{
				SortedSet<SingleColumnRowData> allValuesData = new TreeSet<>();
				for (String val : allValues)
				{
					allValuesData.add(new SingleColumnRowData(val));
				}
				unusedValuesMap.put(new SingleColumnRowData(attribute.getName()), 
						new UnindexedSortedTableModel<SingleColumnRowData>(
								allValuesData, tailNames,  
								SortedTable.computeColumnTypes(Collections.singletonList(attribute.getType()))));
			}
		}
		
		return this.unusedValuesMap;
	}
	
	public void recomputeData()
	{
		
		this.inputToOutputMap = null;
		this.outputToInputMap = null;
		this.oneToOneMap = null;
		this.oneToOneModel = null;
		this.missingInputTableModel = null;
		this.missingOutputTableModel = null; 
		this.inputDataHandler = null;
		this.outputDataHandler = null;
		this.unusedValuesMap = null;
	}
	
	public SortedTableModel<Task> getMissingCombinationsTableModel(boolean input) 
	{
		if (input && missingInputTableModel != null) 
		{
			return missingInputTableModel;
		}
		if (!input && missingOutputTableModel != null) 
		{
			return missingOutputTableModel;
		}
		int[] selectedAttrIndices = input ? selectedInputAtts : selectedOutputAtts;
		List<String> selectedAttrNames = new ArrayList<String>(selectedAttrIndices.length);
		for (int index : selectedAttrIndices)
		{
			selectedAttrNames.add((attributes.get(index)).getName());
		}

		BddTasks constrainedTcl = model.getConstrainedTasks(constraints); 
		Set<? extends Task> missingCombinations = constrainedTcl.getProjectionIllegalOnly(selectedAttrIndices);
		
		// unmodifiableSet accepts Set<? extends Task> and returns Set<Task>, giving the type the
		// table model needs. It also keeps the table model from changing the set through it.
		Set<Task> data = Collections.unmodifiableSet(missingCombinations);
		
		SortedTableModel<Task> result = new UnindexedSortedTableModel<>(
				data, selectedAttrNames, SortedTable.computeColumnTypes(
						attributes.getTypes(selectedAttrNames)));
		if (input)
		{
			missingInputTableModel = result;
		}
		else
		{
			missingOutputTableModel = result;
		}
		return result;
	}

	public NonTrivialCombinations getNonTriviallyMissingCombinations(InputOutputRelationType type)
	{
		// ILLEGAL_INPUT uses input attributes; every other type uses output attributes. One
		// handler is cached per IO type.
		Attribute.IOType ioType = type == InputOutputRelationType.ILLEGAL_INPUT ? Attribute.IOType.INPUT 
				: Attribute.IOType.OUTPUT;
		
		if (ioType == Attribute.IOType.INPUT && inputDataHandler != null)
		{
			return inputDataHandler;
		}
		
		if (ioType == Attribute.IOType.OUTPUT && outputDataHandler != null)
		{
			return outputDataHandler;
		}
		
		NonTrivialCombinations result = new NonTrivialCombinations(type, this.model);
		if (type == InputOutputRelationType.ILLEGAL_INPUT)
		{
			inputDataHandler = result;
		}
		else
		{
			outputDataHandler = result;
		}
		
		return result;  
	}
	
	public class NonTrivialCombinations
	{
		private Restrictions givenTypeRests;
		
		private Attributes givenTypeAtts;
		
		private NonTrivialCombinations(InputOutputRelationType type, CartesianProductModel model) 
		{
			Attribute.IOType ioType = type == InputOutputRelationType.ILLEGAL_INPUT ? Attribute.IOType.INPUT 
					: Attribute.IOType.OUTPUT;
			
			final CartesianProductRestrictions allRests = model.getRestrictions();
			// With no model restrictions, givenTypeRests stays null and isNonTriviallyMissing
			// returns false for every Task.
			if (allRests == null)
			{
				return;
			}
						
			int[] ioIndices;
			if (ioType == Attribute.IOType.INPUT)
			{
				ioIndices = selectedInputAtts;
			}
			else if (ioType == Attribute.IOType.OUTPUT)
			{
				ioIndices = selectedOutputAtts;
			}
			else
			{
				throw new IllegalArgumentException();
			}
			

			ArrayList<CartesianProductAttribute> selectedAttrs = new ArrayList<>(); 
			for (int index : ioIndices)
			{
				selectedAttrs.add(model.getAttributes().get(index));
			}
			
			try
			{
				// selectedAttrs is a subset of the model's own attributes.
				this.givenTypeAtts = new CartesianProductAttributes(selectedAttrs, model);
			}
			catch (LimitedVersionExceptions.LimitedVersionException e)
			{
				// Should not happen since we took a subset of the original attributes
				throw new AssertionError(e);
			}
			
			this.givenTypeRests = filterRestsByAttributes(allRests);
			
		}

		private Restrictions filterRestsByAttributes(
				CartesianProductRestrictions allRests) 
		{			
			CartesianProductRestrictions ret = new CartesianProductRestrictions(model);
			Attributes modelAttributes = model.getAttributes();
									
			for (Restriction r : allRests)
			{
				CartesianProductRestriction rest = (CartesianProductRestriction) r;
				// Inactive restrictions never take part in the colouring.
				if (!rest.isActive())
				{
					continue;
				}
				Collection<String> usedAtts = rest.getBinaryExpression()
						.getParticipatingAttributes(true);
				boolean toAdd = true;
				for (String usedAtt : usedAtts)
				{
					// A restriction is kept only if every participating attribute that exists in
					// the model is among the selected attributes of this IO type. Names not found
					// in the model do not exclude it.
					if (modelAttributes.containsName(usedAtt) &&
							!givenTypeAtts.containsName(usedAtt))
					{
						toAdd = false;
						break;
					}
				}
				if (toAdd)
				{
					ret.addCopyOf(rest);
				}
			}
			
			return ret;
		}
		
		public boolean isNonTriviallyMissing(Task task)
		{
			if (this.givenTypeRests == null)
			{
				return false;
			}
			
			return ((CartesianProductRestrictions) this.givenTypeRests)
					.testTask(task, this.givenTypeAtts);
		}
	}
	
	public boolean isAllInputAttributesSelected() 
	{
		return allInputAttributesSelected;
	}

	/**
	 * @return the number of input attributes selected by the user
	 */
	public int getNumSelectedInputs() 
	{
		return this.selectedInputAtts.length;
	}

}

/*
 * Builds a sortable table of illegal attribute-value combinations and exports it as CSV. The
 * constructor expands a map from each illegal Task to its IllegalTaskInfo into IllegalTask rows,
 * one per trace-file location, and hands that list to the SortedTable base. The columns are the
 * trace file, the line numbers and the illegality reason, then one column per model attribute. The
 * same row list backs the exporter returned by getExporter and the query methods, which take row
 * indices into it. The column titles and types must keep the layout that IllegalTask.getValueAt
 * exposes.
 */
package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.RowData;
import com.ibm.contest.shared.java5.focusutils.StringArrayTask;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.AbstractExporter;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.traces.IllegalTaskInfo;
import com.ibm.focus.utils.FileUtil;
import com.ibm.focus.utils.SortedTable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An extension of SortedTable, with Model attributes as columns,
 * and rows are all combinations (as read from the trace files) that are illegal. 
 *
 */
public class IllegalTasksReport extends SortedTable<IllegalTasksReport.IllegalTask>{

	private final CartesianProductModel model;

	/**
	 * Writes rows to a CSV file in the project and accepts only the csv format; getExporter hands
	 * it the report's own row list.
	 */
	public static class IllegalsExporter extends AbstractExporter {
		Attributes attributes;
		ArrayList<IllegalTask> illegalTasks;
		private IllegalsExporter(CartesianProductModel model, ArrayList<IllegalTask> tasks) {
			super(model);
			attributes = model.getAttributes();
			illegalTasks = tasks;
		}

		@Override
		public ArrayList<FormatType> getSupportedFormats() {
			return new ArrayList<>(Arrays.asList(new FormatType[] { FormatType.csv }));
		}

		@Override
		public CartesianProductModelProject.ModelProjectArtifactType getExportedArtifactType() {
			return CartesianProductModelProject.ModelProjectArtifactType.EXPLANATIONS_REPORTS;
		}

		@Override
		public Path export(ExporterData data, FormatType format, String outputFile) throws IOException, ErrorMessageException {
			// The output file is opened, and so created or emptied, before the format is checked;
			// the finally block closes it whether printCSV succeeds or throws.
			File projOutFile = this.getOutputFileInProject(outputFile);
			
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new FileWriter(projOutFile));

				switch (format) {
				case csv:
					printCSV(writer);
					break;
				default:
					throw new IllegalArgumentException("unsupported format: " + format);
				}
			}
			finally {
				if (writer != null) {
					writer.close();
				}
			}
			return projOutFile.toPath();
		}

		private void printCSV(BufferedWriter writer) throws IOException {
			ArrayList<String> attributeNames = attributes.getNames();
			// The header holds the three fixed titles and then every attribute name; the loop
			// stops at size()-1 so the last name can go out alone with the flag set to true.
			FileUtil.writeCSVFieldDelimited(writer, "TRACE FILE", false);
			FileUtil.writeCSVFieldDelimited(writer, "LINE NUMBERS", false);
			FileUtil.writeCSVFieldDelimited(writer, "ILLEGALITY REASON", false);
			for (int i=0; i<attributeNames.size()-1; i++) {
				String name = attributeNames.get(i);
				FileUtil.writeCSVFieldDelimited(writer,name,false);
			}
			String lastAttr = attributeNames.get(attributeNames.size()-1);
			FileUtil.writeCSVFieldDelimited(writer,lastAttr,true);
			//description
			writer.write("\"\",\"\",\"\",");
			for (int i=0; i<attributes.size()-1; i++) {
				Attribute attribute = attributes.get(i);
				String desc = attribute.getDescription();
				FileUtil.writeCSVFieldDelimited(writer,desc,false);
			}
			String lastDesc = attributes.get(attributes.size()-1).getDescription();
			FileUtil.writeCSVFieldDelimited(writer,lastDesc,true);
			//data
			for (int i=0; i<illegalTasks.size(); i++) {
				illegalTasks.get(i).writeCSVLine(writer);
			}
			writer.flush();
		}
	}

	/**
	 * Rows in the order generateIllegalTasksData adds them; the index parameters of the methods
	 * below are positions in this list.
	 */
	private final ArrayList<IllegalTask> illegalTasks = new ArrayList<>();
	private Map<Task, IllegalTaskInfo> illegalData; //<tuple,info>
	
	/**
	 *
	 * @param illegalData - <tuple,info>
	 * @param model
	 */
	public IllegalTasksReport(Map<Task, IllegalTaskInfo> illegalData,
			CartesianProductModel model) {

		//init super 
		super(getColumnTitles(model), getColumnTypes(model));

		//assign
		this.model = model;
		// The map is kept so getIllegalData can return a read-only view of it; rows must be
		// generated before changeData so the base table receives the filled list.
		this.illegalData = illegalData;
		//generate table data
		generateIllegalTasksData(illegalData);
		//add the data after its generated
		changeData(illegalTasks);
	}

	private static List<EntryType> getColumnTypes(Model _model) {
		// Three string columns for trace file, line numbers and reason come before the attribute
		// types, so a model with 4 attributes gives 7 columns, matching IllegalTask.size().
		int numColumns = 3 + _model.getAttributes().size();
		List<EntryType> ret = new ArrayList<EntryType>(numColumns);
		ret.add(EntryType.STRING);
		ret.add(EntryType.STRING);
		ret.add(EntryType.STRING);
		ret.addAll(computeColumnTypes(_model.getAttributes().getTypes()));
		return ret;
	}

	private static List<String> getColumnTitles(Model _model) {
		List<String> titles = new ArrayList<String>();
		titles.add("TRACE FILE");
		titles.add("LINE NUMBERS");
		titles.add("ILLEGALITY REASON");
		titles.addAll(_model.getAttributes().getNames());
		return titles;
	}
	
	/**
	 * One table row: an illegal Task seen at one trace location, or at none. Columns 0 to 2 are
	 * the fixed fields and column k+3 is attribute value k.
	 */
	public class IllegalTask implements RowData {
		public final Task attributeValues;
		public final File traceFile;
		public final String lineNumbers;
		public final String illegalityReason;
		public final List<Integer> illegalIndices;

		IllegalTask(Task values, File traceFile,String lineNumbers, String reason, List<Integer> illegalIndices) {
			super();
			this.attributeValues = values;
			this.traceFile = traceFile;
			this.lineNumbers = lineNumbers;
			this.illegalityReason = reason;
			this.illegalIndices = illegalIndices;
		}

		private void writeCSVLine(BufferedWriter writer) throws IOException {
			FileUtil.writeCSVFieldDelimited(writer,getTraceFileName(),false);
			FileUtil.writeCSVFieldDelimited(writer,lineNumbers,false);
			FileUtil.writeCSVFieldDelimited(writer,illegalityReason,false);
			for (int i=0; i<(attributeValues.size() -1); i++) {
				FileUtil.writeCSVFieldDelimited(writer,attributeValues.getValueAt(i),false);
			}
			String lastAttr = attributeValues.getValueAt(attributeValues.size()-1);
			FileUtil.writeCSVFieldDelimited(writer,lastAttr,true);
		}

		private String getTraceFileName() {
			// Rows built without a location have a null file and show an empty name.
			if (traceFile == null) {
				return "";
			}
			return traceFile.getName();
		}

		@Override
		public String getValueAt(int index) {
			//trace file:
			if (index == 0) {
				return getTraceFileName();
			}
			if (index == 1) {
				return lineNumbers;
			}
			if (index == 2) {
				return illegalityReason;
			}
			// Attribute columns are shifted by the three fixed columns, so index 5 reads attribute
			// value 2.
			return this.attributeValues.getValueAt(index-3);
		}

		@Override
		public int size() {
			//trace file, line numbers and illegality reason
			return attributeValues.size() + 3;
		}
	}
	
	/**
	 * Each map entry yields one row per entry of its location map, all sharing the same Task,
	 * reason and illegal indices, so a task found in two trace files gives two rows. A task with
	 * no location still gets one row, with a null file and empty line numbers.
	 */
	private void generateIllegalTasksData(Map<Task, IllegalTaskInfo> illegalData) {
		//fill the table
		for (Map.Entry<Task, IllegalTaskInfo> currEntry : illegalData.entrySet()) {
			final Task curTask = currEntry.getKey();
			final IllegalTaskInfo currTaskInfo = currEntry.getValue();
			if (currTaskInfo.getTaskLocation().isEmpty()) {
				IllegalTask it = new IllegalTask(
					curTask, null, "", currTaskInfo.getDescription(), currTaskInfo.getillegalIndices()
				);
				illegalTasks.add(it);
			}
			else {
				for (Map.Entry<File, String> currTaskLocation : currTaskInfo.getTaskLocation().entrySet()) {
					IllegalTask it = new IllegalTask(
						curTask, currTaskLocation.getKey(), currTaskLocation.getValue(),currTaskInfo.getDescription(), currTaskInfo.getillegalIndices()
					);
					illegalTasks.add(it);
				}
			}
		}
	}

	public IllegalsExporter getExporter() {
		return new IllegalsExporter(model, this.illegalTasks);
	}

	
	/**
	 * Collects, for each selected row, the non-empty values at its illegal indices
	 * together with the names of the corresponding attributes.
	 * @param selectedIndices
	 * @param tasks
	 * @param attributes
	 */
	public void getIllegalTasksAndCorrespondingAttributes(int[] selectedIndices,List<Task> tasks, List<List<String>> attributes) {
		// Fills the two output lists in step, one element each per selected index, so tasks.get(k)
		// and attributes.get(k) describe the same row. A null or empty value at an illegal index
		// is dropped together with its attribute name: with indices [1,3] and an empty value at 3,
		// only attribute 1 and its value are kept.
		for (int i = 0; i < selectedIndices.length; i++) {
			Task task = illegalTasks.get(selectedIndices[i]).attributeValues;
			List<Integer> illegalIndices = illegalTasks.get(selectedIndices[i]).illegalIndices;
			ArrayList<String> filteredTaskValues = new ArrayList<>();
			ArrayList<String> filteredAttributes = new ArrayList<>();
			for(int illegalIndex : illegalIndices){
				String val = task.getValueAt(illegalIndex);
				if (val != null && val.length() > 0 ) {
					filteredTaskValues.add(val);
					filteredAttributes.add(model.getAttributes().getNames().get(illegalIndex));
				}
			}
			tasks.add(new StringArrayTask(filteredTaskValues,task.isGenerated()));
			attributes.add(filteredAttributes);
		}
	}
	
	/**
	 * Returns true only if every selected row's reason equals the RESTRICTIONS reason text; an
	 * empty selection returns true.
	 */
	public boolean isIllegalsExcludedByRestrictions(int[] selectedIndices) {
		final IllegalTasksReport reportTable = this;
		for (int ind:selectedIndices) {
			final IllegalTask row = reportTable.illegalTasks.get(ind);
			if (!row.illegalityReason.equals(IllegalTaskInfo.IllegalityReason.RESTRICTIONS.toString())) {
				return false;
			}
		}
		return true;
	}

	public boolean hasIllegals() {
		return !this.illegalTasks.isEmpty();
	}

	public CartesianProductModel getModel() {
		return model;
	}
	
	//assume illegals are packed in one Line 
	public Map<String, List<Integer>> getillegalIndicesMapping(){
		// Keyed by each row's line-numbers string, so among rows sharing that string the last
		// one's indices remain; this includes all rows with no location, which share the empty
		// key. Rows with null indices are left out.
		Map<String, List<Integer>> mapping = new HashMap();
		for (IllegalTask illegalTask : illegalTasks) {
			if(illegalTask.illegalIndices != null){
				mapping.put(illegalTask.lineNumbers, illegalTask.illegalIndices);
			}
		}
		return mapping;
	}

	public Map<Task, IllegalTaskInfo> getIllegalData() {
		return Collections.unmodifiableMap(illegalData);
	}
}

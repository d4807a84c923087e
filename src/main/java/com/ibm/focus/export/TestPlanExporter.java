/*
 * Writes a test plan as CSV or plain text into the project's test-plan artifact folder. export
 * first picks the table to print from a TestPlanExporterData, either the one path chosen by
 * setGoodPath/setBadPath or the good and bad paths concatenated. It then hands row ranges to
 * printPart, which writes a header, an optional attribute-type row and one line per test, plus
 * extra lines for multi-line descriptions. The setters only set flags that are read at export
 * time, and every per-row list in the data is indexed by the same row number as the task list.
 */
package com.ibm.focus.export;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.TestPlanExporter.TestPlanExporterData.LinedDescription;
import com.ibm.focus.model.Attribute.AttributeType;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject.ModelProjectArtifactType;
import com.ibm.focus.utils.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Handles the exporting data 
 * 
 *
 */
public class TestPlanExporter extends AbstractExporter {

	/**
	 * Header text of the trailing column that lists each row's modified attributes; it is appended
	 * only when a modified-attributes map is present.
	 */
	protected static final String MODIFIED_COL_NAME = "Modified Attributes";

	/**
	 * Chooses the good-path or bad-path tables; ignored when exportBothPathsSingleFile is set.
	 */
	private boolean exportGoodPath = true;
	/**
	 * When true, a csv/txt export writes one file per test, numbered from 1, instead of a single
	 * file.
	 */
	private boolean exportToMultipleFiles = false;
	/**
	 * Drops the description columns from header and rows; requirement, score and test-name columns
	 * are still written.
	 */
	protected boolean doNotExportDescriptions = false;
	/**
	 * Writes only description columns: no header, no attribute-type row, and no task, requirement,
	 * name or modified values.
	 */
	protected boolean exportDescriptionsOnly = false;
	/**
	 * Adds a second header row with each attribute's type; only csv can write it, and txt throws
	 * UnsupportedOperationException as soon as a field would be written.
	 */
	protected boolean exportAttributeTypes = false;

	/**
	 * Concatenates good-path rows followed by bad-path rows into one table, taking precedence over
	 * exportGoodPath.
	 */
	protected boolean exportBothPathsSingleFile = false;

	public TestPlanExporter(CartesianProductModel model) {
		super(model);
	}

	@Override
	public ModelProjectArtifactType getExportedArtifactType() {
		return ModelProjectArtifactType.TESTPLANS;
	}

	public void setGoodPath() {
		exportGoodPath = true;
	}

	public void setBadPath() {
		exportGoodPath = false;
	}

	public void setMultipleFiles(boolean multiple) {
		exportToMultipleFiles = multiple;
	}

	public void setNoDescriptions(boolean noDesc) {
		this.doNotExportDescriptions = noDesc;
	}

	public void setDescriptionsOnly(boolean descOnly) {
		this.exportDescriptionsOnly = descOnly;
	}

	public boolean isExportDescriptionsOnly() {
		return exportDescriptionsOnly;
	}
	
	public void setExportAttributeTypes(boolean exportAttributeTypes) {
		this.exportAttributeTypes = exportAttributeTypes;
	}

	public void setExportBothPathsSingleFile(boolean b) {
		this.exportBothPathsSingleFile = b;
	}

	public boolean isExportBothPathsSingleFile() {
		return exportBothPathsSingleFile;
	}

	/**
	 * export Returns the output file
	 * 
	 */
	@Override
	public Path export(ExporterData data, FormatType format, String outputFileName)
			throws IOException, ErrorMessageException {
		// A null payload exports nothing and yields null instead of a path.
		if (data == null) {
			return null;
		}

		if (!(data instanceof TestPlanExporterData)) {
			throw new IllegalArgumentException("Expected TestPlanExporterData");
		}

		// Resolved before the format is checked, so the project folder lookup runs even for a
		// format that is then rejected.
		File projOutFile = getOutputFileInProject(outputFileName);
		TestPlanExporterData expData = (TestPlanExporterData) data;

		List<Task> tableTasks;
		List<List<LinedDescription>> tableDescriptions;
		List<String> tableTestNames = null;
		List<String> tableReqs = null;
		List<Integer> tableScores = null;
		List<List<String>> tableEnhanceSelectInfo = null;
		Map<Integer, List<String>> tableModifiedAttrsByRow = null;
		// Combined mode: every per-row list must line up with the good tasks first, then the bad
		// tasks; the bothPaths descriptions and test names are used as given, so they must already
		// be in that order.
		if (exportBothPathsSingleFile) {
			tableTasks = new ArrayList<Task>();
			if (expData.goodPathTasks != null) {
				tableTasks.addAll(expData.goodPathTasks);
			}

			if (expData.badPathTasks != null) {
				tableTasks.addAll(expData.badPathTasks);
			}

			tableDescriptions = expData.bothPathsDescriptions;
			tableTestNames = expData.bothPathsTestNames;
			// Requirements and scores are appended per path together, so a path that supplies
			// requirements must also supply scores of the same length.
			if (expData.goodPathRequirements != null
					|| expData.badPathRequirements != null) {
				tableReqs = new ArrayList<String>();
				tableScores = new ArrayList<Integer>();
				if (expData.goodPathRequirements != null) {
					tableReqs.addAll(expData.goodPathRequirements);
					tableScores.addAll(expData.goodPathScores);
				}
				if (expData.badPathRequirements != null) {
					tableReqs.addAll(expData.badPathRequirements);
					tableScores.addAll(expData.badPathScores);
				}
			}
			if (expData.goodPathEnhanceSelectTasksInfo != null
					|| expData.badPathEnhanceSelectTasksInfo != null) {
				tableEnhanceSelectInfo = new ArrayList<List<String>>();
				if (expData.goodPathEnhanceSelectTasksInfo != null) {
					tableEnhanceSelectInfo.addAll(expData.goodPathEnhanceSelectTasksInfo);
				}
				if (expData.badPathEnhanceSelectTasksInfo != null) {
					tableEnhanceSelectInfo.addAll(expData.badPathEnhanceSelectTasksInfo);
				}
			}
			if (expData.goodPathModifiedAttrsByRow != null
					|| expData.badPathModifiedAttrsByRow != null) {
				tableModifiedAttrsByRow = new HashMap<Integer, List<String>>();
				// bad path rows follow the good path rows in the combined table:
				int badPathRowOffset = expData.goodPathTasks != null ? expData.goodPathTasks.size() : 0;
				if (expData.goodPathModifiedAttrsByRow != null) {
					tableModifiedAttrsByRow.putAll(expData.goodPathModifiedAttrsByRow);
				}
				// Example: with 3 good-path tasks, bad-path row 0 becomes row 3 and row 2 becomes
				// row 5, matching the concatenated task list.
				if (expData.badPathModifiedAttrsByRow != null) {
					for (Entry<Integer, List<String>> badEntry : expData.badPathModifiedAttrsByRow
							.entrySet()) {
						tableModifiedAttrsByRow.put(badEntry.getKey() + badPathRowOffset,
								badEntry.getValue());
					}
				}
			}
		} else {
			// Single-path mode: each table is taken as is from the chosen path, so a null stays
			// null and switches off the matching columns in printPart.
			tableTasks = exportGoodPath ? expData.goodPathTasks : expData.badPathTasks;
			tableDescriptions = exportGoodPath ? expData.goodPathDescriptions : expData.badPathDescriptions;
			tableTestNames = exportGoodPath ? expData.goodPathTestNames : expData.badPathTestNames;
			tableReqs = exportGoodPath ? expData.goodPathRequirements : expData.badPathRequirements;
			tableScores = exportGoodPath ? expData.goodPathScores : expData.badPathScores;
			tableEnhanceSelectInfo = exportGoodPath ? expData.goodPathEnhanceSelectTasksInfo : expData.badPathEnhanceSelectTasksInfo;
			tableModifiedAttrsByRow = exportGoodPath ? expData.goodPathModifiedAttrsByRow : expData.badPathModifiedAttrsByRow;
		}
		// Only csv and txt are written; any other format throws IllegalArgumentException.
		switch (format) {
		case csv:
		case txt:
			if (exportToMultipleFiles) {

				// create a separate output file for each test:
				String fileName = projOutFile.getName();
				String prefix;
				String suffix;
				// Split at the last dot so the row number goes before the extension: plan.csv
				// gives plan1.csv, plan2.csv and so on, while a name without a dot gives plan1,
				// plan2.
				int suffixInd = fileName.lastIndexOf('.');
				if (suffixInd >= 0) {
					prefix = fileName.substring(0, suffixInd);
					suffix = fileName.substring(suffixInd);
				} else {
					prefix = fileName;
					suffix = "";
				}

				for (int i = 0; i < tableTasks.size(); i++) {
					File nextOutputFile = new File(projOutFile.getParentFile(),
							String.format("%s%d%s", prefix, i + 1, suffix));
					// Each file receives the full header plus the single row i, since the range is
					// [i, i+1).
					printPart(nextOutputFile, tableTasks, i, i + 1, tableDescriptions, tableTestNames,
							tableReqs, tableScores, tableEnhanceSelectInfo, tableModifiedAttrsByRow,
							expData.tasksHeader, expData.attrTypes, format);
				}
			} else {
				printPart(projOutFile, tableTasks, 0, tableTasks.size(), tableDescriptions,
						tableTestNames, tableReqs, tableScores, tableEnhanceSelectInfo,
						tableModifiedAttrsByRow, expData.tasksHeader, expData.attrTypes, format);
			}
			break;
		default:
			throw new IllegalArgumentException("unsupported format: " + format);
		}
		// In multiple-files mode this base path itself is not written; only the numbered siblings
		// are.
		return projOutFile.toPath();
	}

	/**
	 * Writes rows startRow (inclusive) to endRow (exclusive) to outputFile, replacing any existing
	 * content. Column order is enhance-select values, task attribute values, description columns,
	 * requirement and score, test name, then modified attributes; the header list must follow the
	 * same order, since column counts are derived from its size.
	 */
	protected void printPart(File outputFile, List<Task> tableTasks, int startRow, int endRow,
			List<List<LinedDescription>> tableDescriptions, 
			List<String> tableTestNames,
			List<String> tableReqs,
			List<Integer> tableScores,
			List<List<String>> tableEnhanceSelectInfo,
			Map<Integer, List<String>> tableModifiedAttrsByRow,
			List<String> tasksHeader,
			List<AttributeType> taskAttrTypes,
			FormatType format) throws IOException {

		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(outputFile));
			FileUtil.writeByteOrderMark(writer);

			// Derives the number of leading task columns from the header. Example: 10 header
			// entries, 2 description columns, requirements (requirement plus score) and test names
			// give 10 - 2 - 2 - 1 = 5.
			int taskColumnCount = tableDescriptions == null ? tasksHeader.size()
					: tasksHeader.size() - tableDescriptions.size();
			if (tableReqs != null) {
				taskColumnCount -= 2;
			}
			if (tableTestNames != null) {
				taskColumnCount -= 1;
			}

			// Continuation lines of multi-line descriptions are padded with this many blank fields
			// so descriptions stay in their column; it still includes the enhance-select columns
			// because it is taken before they are subtracted below.
			int beforeDescriptions = exportDescriptionsOnly ? 0 : taskColumnCount;

			// write header
			if (!exportDescriptionsOnly) {
				// With descriptions suppressed, only the task columns are written here; the
				// trailing requirement, score and name headers follow separately below.
				for (int i = 0; i < (doNotExportDescriptions ? taskColumnCount : tasksHeader
						.size()); i++) {
					if (format == FormatType.csv) {
						FileUtil.writeCSVFieldDelimited(writer, tasksHeader.get(i), false);
					} else {
						writer.write(tasksHeader.get(i));
					}
				}

				// write the test name and requirement columns anyway if they exist, even if we are 
				// not exporting the descriptions: 
				if (doNotExportDescriptions
						&& (tableReqs != null || tableTestNames != null)) {
					// Takes the last three, two or one header entries, matching requirement, score
					// and test name in that order; txt writes only the last entry.
					if (format == FormatType.csv) {
						if (tableReqs != null && tableTestNames != null) {
							FileUtil.writeCSVFieldDelimited(writer,
									tasksHeader.get(tasksHeader.size() - 3), false);
							FileUtil.writeCSVFieldDelimited(writer,
									tasksHeader.get(tasksHeader.size() - 2), false);
							FileUtil.writeCSVFieldDelimited(writer,
									tasksHeader.get(tasksHeader.size() - 1), false);
						} else if (tableReqs != null && tableTestNames == null) {
							FileUtil.writeCSVFieldDelimited(writer,
									tasksHeader.get(tasksHeader.size() - 2), false);
							FileUtil.writeCSVFieldDelimited(writer,
									tasksHeader.get(tasksHeader.size() - 1), false);
						} else {
							FileUtil.writeCSVFieldDelimited(writer,
									tasksHeader.get(tasksHeader.size() - 1), false);
						}
					} else {
						writer.write(tasksHeader.get(tasksHeader.size() - 1));
					}
				}

				if (tableModifiedAttrsByRow != null) {
					FileUtil.writeCSVFieldDelimited(writer, MODIFIED_COL_NAME, false);
				}
				writer.newLine();

				if (exportAttributeTypes) {
					// write same number of extra comma-delimited fields before
					// attribute types row
					// as we had written to the header above:
					int enhanceSelectColumns = 0;
					// The width of the enhance-select block is taken from the first row, so every
					// row is expected to have the same number of values.
					if (tableEnhanceSelectInfo != null && !tableEnhanceSelectInfo.isEmpty()) {
						enhanceSelectColumns = tableEnhanceSelectInfo.get(0).size();
						for (int i = 0; i < enhanceSelectColumns; i++) {
							if (format == FormatType.csv) {
								FileUtil.writeCSVFieldDelimited(writer, "", false);
							} else {
								throw new UnsupportedOperationException(
										"Attribute values cannot be exported to text format");
							}
						}
					}

					for (AttributeType type : taskAttrTypes) {
						if (format == FormatType.csv) {
							FileUtil.writeCSVFieldDelimited(writer, type.toString(), false);
						} else {
							throw new UnsupportedOperationException(
									"Attribute values cannot be exported to text format");
						}
					}

					// Fills the rest so the row has header.size() fields. Example: 10 header
					// entries, 2 enhance-select columns and 3 attribute types give 5 blank fields.
					for (int i = 0; i < tasksHeader.size() - enhanceSelectColumns
							- taskAttrTypes.size(); i++) {
						if (format == FormatType.csv) {
							FileUtil.writeCSVFieldDelimited(writer, "", false);
						} else {
							throw new UnsupportedOperationException(
									"Attribute values cannot be exported to text format");
						}
					}

					if (tableModifiedAttrsByRow != null) {
						FileUtil.writeCSVFieldDelimited(writer, "", false);
					}
					writer.newLine();

				}
			}

			if (tableEnhanceSelectInfo != null && !tableEnhanceSelectInfo.isEmpty()) {
				// do not include enhance select, as it will be written separately:
				taskColumnCount -= tableEnhanceSelectInfo.get(0).size();
			}

			// For txt, writing any enhance-select or task value throws
			// UnsupportedOperationException, so a text export completes only in descriptions-only
			// mode or when those column counts are zero.
			for (int i = startRow; i < endRow; i++) {
				if (!exportDescriptionsOnly) {
					// go rows of each column:
					if (tableEnhanceSelectInfo != null && !tableEnhanceSelectInfo.isEmpty()) {
						for (String val : tableEnhanceSelectInfo.get(i)) {
							if (format == FormatType.csv) {
								FileUtil.writeCSVFieldDelimited(writer, val, false);
							} else {
								throw new UnsupportedOperationException(
										"Attribute values cannot be exported to text format");
							}
						}
					}

					// Task values are read from index 0, so the count here excludes the
					// enhance-select block written just before.
					for (int j = 0; j < taskColumnCount; j++) {
						String val = tableTasks.get(i).getValueAt(j);
						if (format == FormatType.csv) {
							FileUtil.writeCSVFieldDelimited(writer, val, false);
						} else {
							throw new UnsupportedOperationException(
									"Attribute values cannot be exported to text format");
						}
					}
				}

				// then write the first line of description (but if there are
				// more lines, write them below):
				if (tableDescriptions != null && !doNotExportDescriptions) {
					for (List<LinedDescription> descCol : tableDescriptions) {
						// Each description must have at least one line, because get(0) throws on
						// an empty list.
						String description = descCol.get(i).descriptionLines.get(0);
						if (format == FormatType.csv) {
							FileUtil.writeCSVFieldDelimited(writer, description, false);
						} else {
							writer.write(description);
						}
					}
				}

				// test name and test reqs (skipped when exporting descriptions
				// only):
				if (tableReqs != null && !exportDescriptionsOnly) {
					String reqs = tableReqs.get(i);
					if (format == FormatType.csv) {
						FileUtil.writeCSVFieldDelimited(writer, reqs, false);
					} else {
						writer.write(reqs);
					}
					// A score is written only next to a requirement; with scores but no
					// requirements, neither column appears.
					if (tableScores != null) {
						String score = tableScores.get(i).toString();
						if (format == FormatType.csv) {
							FileUtil.writeCSVFieldDelimited(writer, score, false);
						} else {
							writer.write(score);
						}
					}
				}
				if (tableTestNames != null && !exportDescriptionsOnly) {
					String testName = tableTestNames.get(i);
					if (format == FormatType.csv) {
						FileUtil.writeCSVFieldDelimited(writer, testName, false);
					} else {
						writer.write(testName);
					}
				}
				if (tableModifiedAttrsByRow != null && !exportDescriptionsOnly) {
					String modifiedStr = "";
					// Rows missing from the map still get an empty field to keep the columns
					// aligned. Example: the list [a, b] is written as a, b once the brackets are
					// stripped.
					List<String> modified = tableModifiedAttrsByRow.get(i);
					if (modified != null) {
						modifiedStr = modified.toString();
						// remove starting/ending bracket ( [ ... ] ) :
						modifiedStr = modifiedStr.substring(1, modifiedStr.length() - 1);
					}
					FileUtil.writeCSVFieldDelimited(writer, modifiedStr, false);
				}
				writer.newLine();

				if (tableDescriptions != null && !doNotExportDescriptions) {
					// now write the remaining descriptions, if there is more
					// than one line:
					int lines = tableDescriptions.get(0).get(i).descriptionLines.size();
					int afterDescriptions = tableReqs == null ? 0 : 1;
					for (int currentLine = 1; currentLine < lines; currentLine++) {
						// pad the columns that come before the descriptions:
						for (int col = 0; col < beforeDescriptions; col++) {
							FileUtil.writeCSVFieldDelimited(writer, "", false);
						}
						for (List<LinedDescription> descCol : tableDescriptions) {
							String description = descCol.get(i).descriptionLines.get(currentLine);
							if (format == FormatType.csv) {
								FileUtil.writeCSVFieldDelimited(writer, description, false);
							} else {
								writer.write(description);
							}
						}
						// pad after the descriptions when requirements exist (a text file has no columns):
						for (int col = 0; col < afterDescriptions && format == FormatType.csv; col++) {
							FileUtil.writeCSVFieldDelimited(writer, "", false);
						}
						writer.newLine();
					}
				}

			}
			writer.flush();

		} finally {
			// Closed in finally so the file handle is released even when a row throws mid-write.
			if (writer != null) {
				writer.close();
			}
		}
	}


	/**
	 * Returns a new list on each call, although export itself also accepts txt.
	 */
	@Override
	public List<FormatType> getSupportedFormats() {
		// only CSV is supported:
		return new ArrayList<FormatType>(Arrays.asList(FormatType.csv));
	}

	/**
	 * Holder of the per-path tables; its fields are package-private and read directly by export,
	 * and each per-row list is indexed by task row.
	 */
	public static class TestPlanExporterData extends ExporterData {
		/**
		 * The text of one cell split into lines: the first line goes on the task row and the rest
		 * go on the following lines.
		 */
		public static class LinedDescription {
			public List<String> descriptionLines;

			public LinedDescription(List<String> descriptionLines) {
				this.descriptionLines = descriptionLines;
			}
		}

		List<Task> goodPathTasks;
		List<Task> badPathTasks;
		List<String> tasksHeader;
		List<AttributeType> attrTypes;
		/**
		 * The outer list has one entry per description column, and each inner list has one entry
		 * per task row.
		 */
		List<List<LinedDescription>> goodPathDescriptions;
		List<List<LinedDescription>> badPathDescriptions;
		List<List<LinedDescription>> bothPathsDescriptions;
		
		List<String> goodPathTestNames;
		List<String> badPathTestNames;
		List<String> bothPathsTestNames;
		
		List<String> goodPathRequirements;
		List<Integer> goodPathScores;
		List<String> badPathRequirements;
		List<Integer> badPathScores;
		/**
		 * For each row, the values written before the task attributes; the size of row 0 sets the
		 * block width.
		 */
		List<List<String>> goodPathEnhanceSelectTasksInfo;
		List<List<String>> badPathEnhanceSelectTasksInfo;
		
		// map from row index (in above tasks) to modified attributes for that row:
		Map<Integer, List<String>> goodPathModifiedAttrsByRow;
		Map<Integer, List<String>> badPathModifiedAttrsByRow;
		
		public TestPlanExporterData(List<Task> goodPath, List<Task> badPath,
				List<String> header, List<AttributeType> attrTypes,
				List<List<LinedDescription>> goodPathDesc,
				List<List<LinedDescription>> badPathDesc,
				List<List<LinedDescription>> bothPathsDesc,
				List<String> goodPathTestNames, List<String> badPathTestNames, List<String> bothPathsTestNames,
				List<String> goodPathReqs, List<Integer> goodPathScores, List<String> badPathReqs,
				List<Integer> badPathScores, 
				Map<Integer, List<String>> goodPathModified, 
				Map<Integer, List<String>> badPathModified) {
			// Delegates with no enhance-select info for either path.
			this(goodPath, badPath, header, attrTypes, goodPathDesc, badPathDesc,
					bothPathsDesc, goodPathTestNames, badPathTestNames, bothPathsTestNames, goodPathReqs,
					goodPathScores, badPathReqs, badPathScores, null, null, goodPathModified, badPathModified);
			
		}

		public TestPlanExporterData(List<Task> goodPath, List<Task> badPath, List<String> header, List<AttributeType> types, List<List<LinedDescription>> goodPathDesc, List<List<LinedDescription>> badPathDesc,
				List<List<LinedDescription>> bothPathsDesc,
				List<String> goodPathTestNames, List<String> badPathTestNames, List<String> bothPathsTestNames,
				List<String> goodPathReqs, List<Integer> goodPathScores, List<String> badPathReqs,
				List<Integer> badPathScores, List<List<String>> goodPathEnhanceSelectTasksInfo, List<List<String>> badPathEnhanceSelectTasksInfo, 
				Map<Integer, List<String>> goodPathModified,
				Map<Integer, List<String>> badPathModified) {
			this.goodPathTasks = goodPath;
			this.badPathTasks = badPath;
			this.tasksHeader = header;
			this.attrTypes = types;
			this.goodPathDescriptions = goodPathDesc;
			this.badPathDescriptions = badPathDesc;
			this.bothPathsDescriptions = bothPathsDesc;
			this.goodPathTestNames = goodPathTestNames;
			this.badPathTestNames = badPathTestNames;
			this.bothPathsTestNames = bothPathsTestNames;
			this.goodPathRequirements = goodPathReqs;
			this.badPathRequirements = badPathReqs;			
			this.goodPathScores = goodPathScores;
			this.badPathScores = badPathScores;
			this.goodPathEnhanceSelectTasksInfo = goodPathEnhanceSelectTasksInfo;
			this.badPathEnhanceSelectTasksInfo = badPathEnhanceSelectTasksInfo;
			this.goodPathModifiedAttrsByRow = goodPathModified;
			this.badPathModifiedAttrsByRow = badPathModified;
		}
	}
}

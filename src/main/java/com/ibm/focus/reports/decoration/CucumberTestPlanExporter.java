/*
 * Writes a Cucumber feature file from decoration info and accepts only
 * CucumberTestPlanExporterData in the feature format. A flag set through setExportAsOutlines
 * before export chooses between two modes. Plain mode writes each description line as given.
 * Outline mode writes each outline's lines followed by an Examples table built from its variable
 * names and value maps. Both modes create the file fresh, write a byte order mark and the optional
 * model tag first, and close the writer even when writing fails.
 */
package com.ibm.focus.reports.decoration;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.AbstractExporter;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.decoration.CucumberDecoration;
import com.ibm.focus.utils.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CucumberTestPlanExporter extends AbstractExporter {

	/**
	 * Defaults to false, so plain descriptions are written unless the caller opts in.
	 */
	private boolean exportAsOutlines;

	public CucumberTestPlanExporter(CartesianProductModel model) {
		super(model);
	}

	@Override
	public List<FormatType> getSupportedFormats() {
		return new ArrayList<FormatType>(Arrays.asList(FormatType.feature));
	}

	@Override
	public CartesianProductModelProject.ModelProjectArtifactType getExportedArtifactType() {
		return CartesianProductModelProject.ModelProjectArtifactType.FEATURE_FILES;
	}

	@Override
	public Path export(ExporterData data, FormatType format, String outputFile) throws IOException, ErrorMessageException {
		if (!(data instanceof CucumberTestPlanExporterData)) {
			throw new IllegalArgumentException("Expected CucumberTestPlanExporterData");
		}
		// The project output path is resolved before the format is checked, so an unsupported
		// format still fails only after this lookup.
		File projOutFile = getOutputFileInProject(outputFile);
		CucumberTestPlanExporterData expData = (CucumberTestPlanExporterData) data;
		switch (format) {
		case feature:
			if (exportAsOutlines) {
				printOutlines(projOutFile, expData.modelTag, expData.decInfo);
			} else {
				print(projOutFile, expData.modelTag, expData.decInfo);
			}
			break;
		default:
			throw new IllegalArgumentException("unsupported format: " + format);
		}
		return projOutFile.toPath();
	}

	private void print(File outputFile, String modelTag, CucumberDecoration.CucumberDecorationInfo decInfo) throws IOException {
		BufferedWriter writer = null;
		try {
			// FileWriter truncates any existing file and uses the platform default encoding.
			writer = new BufferedWriter(new FileWriter(outputFile));
			FileUtil.writeByteOrderMark(writer);
			// In plain mode the tag is written as a raw first line. Outline mode writes it
			// prefixed with "# ".
			if (modelTag != null && !modelTag.isEmpty()) {
				writer.write(modelTag);
				writer.newLine();
			}
			for (String description : decInfo.getDescriptions()) {
				writer.write(description);
				writer.newLine();
			}
			writer.flush();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	private void printOutlines(File outputFile, String modelTag, CucumberDecoration.CucumberDecorationInfo decInfo) throws IOException {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(outputFile));
			FileUtil.writeByteOrderMark(writer);
			if (modelTag != null && !modelTag.isEmpty()) {
				writer.write("# " + modelTag);
				writer.newLine();
			}
			List<CucumberDecoration.CucumberDescriptionOutline> outlines = decInfo.getDescriptionsOutlines();
			for (CucumberDecoration.CucumberDescriptionOutline outline : outlines) {
				for (String outlinePart : outline.outlines) {
					writer.write(outlinePart);
					writer.newLine();
				}
				// Outlines with no variables get no Examples block, only their text lines.
				if (!outline.varNames.isEmpty()) {
					writer.write("Examples:");
					writer.newLine();
					// Example: variables [size, color] produce the header line " | size | color
					// |".
					for (String varName : outline.varNames) {
						writer.write(" | " + varName);
					}
					writer.write(" |");
					writer.newLine();
					// Writes one row per value map, in list order, with columns in the same order
					// as the header.
					for (Map<String, String> values : outline.varValuesList) {
						for (String varName : outline.varNames) {
							// A map without the variable writes the text "null" in that cell,
							// because string concatenation renders a null value that way.
							writer.write(" | " + values.get(varName));
						}
						writer.write(" |");
						writer.newLine();
					}
				}
			}
			writer.flush();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	public void setExportAsOutlines(boolean exportAsOutlines) {
		this.exportAsOutlines = exportAsOutlines;

	}

	/**
	 * The fields are package-private and read directly by export, so this class only carries the
	 * tag and the decoration info.
	 */
	public static class CucumberTestPlanExporterData extends ExporterData {
		CucumberDecoration.CucumberDecorationInfo decInfo;
		String modelTag;

		public CucumberTestPlanExporterData(String modelTag, CucumberDecoration.CucumberDecorationInfo decInfo) {
			this.decInfo = decInfo;
			this.modelTag = modelTag;
		}

	}

}

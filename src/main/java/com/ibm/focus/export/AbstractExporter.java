/*
 * Base for exporters of one CartesianProductModel: each subclass names its artifact type, and
 * output files are placed in that type's subfolder of the model's parent project.
 */
package com.ibm.focus.export;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;

import java.io.File;

/**
 * Handles the exporting data
 * 
 *
 */
public abstract class AbstractExporter implements Exporter {
	protected CartesianProductModel model;

	public AbstractExporter(CartesianProductModel model) {
		this.model = model;
	}

	public abstract CartesianProductModelProject.ModelProjectArtifactType getExportedArtifactType();

	/**
	 * Builds only a File path; nothing is written to the file here.
	 */
	protected File getOutputFileInProject(String outputFileName)
			throws ErrorMessageException {
		CartesianProductModelProject.ModelProjectArtifactType artType = getExportedArtifactType();
		File exportedArtFolder = model.getParentProject().createAndGetArtifactSubFolder(
				artType);
		File projOutFile = new File(exportedArtFolder, outputFileName);
		return projOutFile;
	}
}

package com.ibm.focus.sanitizer;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class Obfuscator {

	public Obfuscator() {
	}
	
	/**
	 * sanitize a group of model project versions and save them to a given directory
	 * 
	 * @param projectsFolders model project versions
	 * @param outputFolder the directory where the obfuscated files will go to
	 */
	public void obfuscateModelProjectVersions(List<File> projectsFolders, File outputFolder ) throws ErrorMessageException, IOException, InvalidFileException, LimitedVersionExceptions.LimitedVersionException, DifferentAttributesEncounteredException {
		ObfuscationData renameData = new ObfuscationData(); // class that renames all of our data
		for (File projFolder: projectsFolders){
			final CartesianProductModelProject modelProject = new CartesianProductModelProject(projFolder, false, Registry.getLicenseHandler(), UsageReportSender.ReportMode.API);
			// Names must be extended first, since the sanitizer reads only the RenameData.
			renameData.autoRename(modelProject.getModel());
			File newModelProjectFile = new File(outputFolder, projFolder.getName() + "_obfuscated"); //the new sanitized root folder, which in particular contains the new model.
			if (newModelProjectFile.isDirectory()){
				throw new AssertionError("obfuscated project already exists for " + projFolder.getAbsolutePath());
			}
			// No reporter is passed for attribute differences found in traces.
			new FocusModelSanitizer(modelProject, renameData.getRenameData(), null).sanitize(newModelProjectFile);
		}
	}
}

package com.ibm.focus.gui.model;

import com.ibm.contest.shared.FileUtilities;
import com.ibm.focus.model.cp.CartesianProductModelProject;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * A file chooser for the project folder.
 */
public class ProjectFolderFileChooser extends JFileChooser {

	/**
	 * Set the current dir in the file chooser. If the folder is not null, we set it as the
	 * current dir in the file chooser. Otherwise, we set the current working dir.
	 * 
	 * @param currentDirectory the folder we want to select.
	 */
	public void setCurrentDirInFileChooser(File currentDirectory) {
		if (currentDirectory != null) {
			setCurrentDirectory(currentDirectory);
		} else {
			setCurrentDirectory(FileUtilities.CURRENT_WORKING_DIR);
		}
	}
	
	public File getProjectFolderPath(Component parent) {
		setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		File projFolderFile = null;
		boolean modelProjFolderChosen = false;
		// Loops until an acceptable folder is chosen. Cancelling or closing the dialog returns
		// null at any point.
		while (modelProjFolderChosen == false) {
			setDialogTitle("Choose name and location for model project folder");
			int returnVal = showOpenDialog(parent);
			if (returnVal != JFileChooser.APPROVE_OPTION) {
				return null;	
			}
			projFolderFile = getSelectedFile();
	
			// Check, that project wouldn't overwrite an existing file or folder
			// possibly containing a (not just model) project
			String[] filesInFolder = projFolderFile.list();
			// list() returns null for a non-directory or a nonexistent path, and this counts as
			// empty. An existing plain file is still rejected below through isDirectory.
			boolean folderEmpty = ((filesInFolder == null) || (filesInFolder.length == 0));
	
			// Accepted only when the path is new or is an existing empty directory.
			if (projFolderFile.exists() && ((projFolderFile.isDirectory() == false) || (folderEmpty == false))) {
				JOptionPane.showMessageDialog(parent,
						"A file or folder with the model project name already exists. " +
						"Click OK to choose another model project name (or location).",
						"Model Project Exists", JOptionPane.WARNING_MESSAGE);
			} else {
				//Check that user isn't trying to create a model project inside an existing project
				if (CartesianProductModelProject.isNewProjectLocationWithinExistingProject(projFolderFile)) {
					JOptionPane.showMessageDialog(parent,"Cannot create a model project within an existing model project. " +
							"Click OK to choose another location for the new model project.",
							"New Model Project Contained in Existing Project", JOptionPane.WARNING_MESSAGE);
				}
				else {
					modelProjFolderChosen = true; 
				}
			}
		}
		return projFolderFile;
	}
}

/*
 * Runs an interactive import of a CSV requirements file into a model through Swing dialogs. It
 * hands every file check and model change to one RequirementsFileImporterServices, which the
 * constructor builds. When the model already holds requirements, the user first picks append or
 * replace, then chooses a file. The services object checks the file and parses it into its own
 * map, and the model is altered only after a successful parse. On an append with conflicts the
 * user picks ignore or override; once the model has changed, the file is copied into the model
 * inputs folder.
 */
package com.ibm.focus.model.cp.requirements;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductModel;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.ibm.focus.gui.utils.GeneralExceptionHandler;

public class RequirementsFileImporterGUI {
	
	/**
	 * Created anew on each importFile call, so no chooser state carries over between imports.
	 */
	private JFileChooser requirementsFileChooser;
	private Component parent;
	/**
	 * Starting folder for the file chooser; it is never updated from the user's selection.
	 */
	private File currentDirectory;
	private RequirementsFileImporterServices reqImportServer;

	public RequirementsFileImporterGUI(File currentDirectory, CartesianProductModel model, Component parent) {
		this.parent = parent;
		this.currentDirectory = currentDirectory;
		this.reqImportServer = new RequirementsFileImporterServices(model);
	}
	
	/**
	 * Returns true only once the built requirements have been appended or replaced in the model.
	 */
	public boolean importFile() {
		boolean toAppend = true;
		if (this.reqImportServer.doesModelContainRequirements()) {
			String[] options = new String[] { "Append", "Replace" };
			int result = JOptionPane.showOptionDialog(null, "Append imported requirement to current requirements or replace current requirements with imported requirement", "Append Or Replace",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, null);
			// Closing the first dialog aborts before any file is chosen, leaving the model
			// untouched.
			if (result == JOptionPane.CLOSED_OPTION)
				return false;
			// Index 0 is "Append" in the options array; index 1 ("Replace") switches to replacing.
			toAppend = (result == 0) ? true : false;
		}

		requirementsFileChooser = new JFileChooser();
		String extension = "csv";
		// Description becomes "CSV files", and only the lowercase extension string is registered
		// with the filter.
		FileNameExtensionFilter filter = new FileNameExtensionFilter(extension.toUpperCase() + " files", extension);
		requirementsFileChooser.setFileFilter(filter);
		requirementsFileChooser.setCurrentDirectory(this.currentDirectory);
		int returnVal = requirementsFileChooser.showOpenDialog(this.parent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedReqFile = requirementsFileChooser.getSelectedFile();
			this.reqImportServer.setRequirementsFile(selectedReqFile);
			RequirementsFileImportMessages message = this.reqImportServer.isLegalRequirementsFile();
			// The verdict is compared to LEGAL by its string form; any other message is shown to
			// the user as the reason for rejection.
			if (message.toString().contentEquals(RequirementsFileImportMessages.LEGAL.toString())) {
				boolean successImport = false;
				try {
					//build happens before appending, so a failed build leaves the model unchanged
					boolean successBuild = false;
					try {
						successBuild = this.reqImportServer.buildRequirements();
					} catch (IOException e) {
						GeneralExceptionHandler.showErrorMessageDialog(this.parent, e.getMessage());
						return false;
					}
					//if building failed quit
					if(!successBuild) {
						return false;
					}
					
					// Defaults to ignore, which is what a replace or a conflict-free append passes
					// down.
					boolean toIgnore = true;
					if (toAppend && this.reqImportServer.containsConflicts()) {
						int result = -1;
						// JOptionPane.CLOSED_OPTION is -1, so closing this dialog just shows it
						// again; the user must pick Ignore or Override.
						while (result == -1) {
							String[] options = new String[] { "Ignore", "Override" };
							result = JOptionPane.showOptionDialog(null, 
									"Conflict occurred with one or more existing requirements and imported requirements. Please select one of the options below.", 
									"Ignore Or Override",
									JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, null);
						}
						// Index 0 is "Ignore"; the services method takes the override flag, hence
						// the negation below.
						toIgnore = (result == 0) ? true : false;
					}
					if (toAppend)
						this.reqImportServer.appendBuiltRequirements(!toIgnore);
					else
						this.reqImportServer.replaceBuiltRequirements();
					
					// The model has already changed here, so a failed copy below is shown as an
					// error but still reports success.
					successImport = true; //consider import successful at this point, even if copying the file fails
					this.reqImportServer.copyFileToModelInputsFolder(); //try to add file to model inputs folder
				} catch (ErrorMessageException | IOException e) {
					GeneralExceptionHandler.showErrorMessageDialog(this.parent, e.getMessage());
				}
				if(successImport) {
					JOptionPane.showMessageDialog(this.parent, "Requirements file imported successfully.");	
				}
				return successImport;
			}
			else {
				String illegal = "Illegal Requirements file: ";
				GeneralExceptionHandler.showErrorMessageDialog(this.parent, illegal + message.toString());
			} 
		}
		// Reached when the chooser is cancelled or the file failed the legality check.
		return false;
	}
}

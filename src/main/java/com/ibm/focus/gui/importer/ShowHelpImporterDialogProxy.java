/*
 * Creates a new model project from an importer. The constructor first shows the importer's help
 * file, modally, when that file exists. If the importer needs no input, it goes straight to
 * choosing a project folder. Otherwise it shows an ImporterOrAddDialog, whose OK listener checks
 * the chosen files and then continues. projectPathFileChooserDialog asks for the project folder,
 * derives the model file from it, runs the importer into that file and builds a
 * CartesianProductModelProject. It then logs importer warnings, copies the source files into the
 * project and switches the main frame to it.
 */
package com.ibm.focus.gui.importer;

import com.ibm.focus.app.MainFrame;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.model.ProjectFolderFileChooser;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.UsageUtils;
import com.ibm.focus.importer.CartesianProductImporter;
import com.ibm.focus.importer.ImporterException;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.utils.FileUtil;
import com.ibm.focus.utils.FoCuSLogger;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class ShowHelpImporterDialogProxy {

	private ImporterOrAddDialog importDialog;
	private MainFrame main;
	private Logger logger;
	private ProjectFolderFileChooser fileChooser = new ProjectFolderFileChooser();

	public ShowHelpImporterDialogProxy(MainFrame main, CartesianProductImporter importer, String importerName, File helpFile, Logger logger) {

		importDialog = new ImporterOrAddDialog(main, importerName, helpFile, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				List<File> selectedFiles = importDialog.getFileSelectionPanel().getFiles();
				File[] srcFiles = new File[selectedFiles.size()];
				selectedFiles.toArray(srcFiles);
				try {
					importer.verifyCompatibleInput(srcFiles);
					importDialog.dispose();						
					projectPathFileChooserDialog(importer, srcFiles);
				} catch (ImporterException ie) {
					JOptionPane.showMessageDialog(main, ie.getMessage(), "Invalid input", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		// These fields are set after the dialog is built; the listener reads them only when OK is
		// pressed, and showHelp uses main, so showHelp must stay below these assignments.
		this.main = main;
		this.logger = logger;

		showHelp(helpFile);
		// With no input needed, null stands for the source list, and both the chooser and the
		// importer receive it.
		if (!importer.needInput()) {
			projectPathFileChooserDialog(importer, null);
		} else {
			importDialog.pack();
			importDialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
			importDialog.setVisible(true);
		}
	}

	private void showHelp(File helpFile) {
		if (helpFile.exists()) {
			// The help is modal, so the user closes it before any file or folder dialog appears.
			HelpItem help = new HelpItem(helpFile, main);
			JDialog helpScreen = help.getHelpScreen();
			helpScreen.setModal(true);
			helpScreen.setVisible(true);
		}	
	}

	protected void projectPathFileChooserDialog(CartesianProductImporter importer, File[] sourceDirsOrFiles) {	
		// Only the first source's parent is used as the starting directory; a null array passes
		// null.
		fileChooser.setCurrentDirInFileChooser((sourceDirsOrFiles != null) ? sourceDirsOrFiles[0].getParentFile() : null);
		File projectFolder = fileChooser.getProjectFolderPath(main);	
		// A null folder means the chooser was dismissed, so nothing is imported.
		if (projectFolder == null) {return;}
		// The model file sits inside the folder and takes the folder's name, so folder Demo gives
		// Demo/Demo, which then passes through validateExtension with ".model".
		File modelFile = new File(projectFolder, projectFolder.getName());
		modelFile = FileUtil.validateExtension(modelFile, ".model");
		Cursor origCursor = importDialog.getCursor();
		importDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			importer.initAndGetModelInfo(sourceDirsOrFiles);			
			// Unlike the merge path, prepare receives a real model file here.
			if (!importer.prepare(modelFile)) {
				return; // user canceled.
			}
			CartesianProductModelProject newModelProject = new CartesianProductModelProject(projectFolder, importer, "", Registry.getLicenseHandler(), UsageUtils.getGUIUsageReportMode(Registry.getLicenseHandler()));		
			// Warnings are shown before the copy, so the user still sees them if copying fails
			// with an IOException.
			logImporterWarnings(importer);
			newModelProject.copyModelInputFiles(sourceDirsOrFiles);
			updateMainFrame(newModelProject);

		} catch (LimitedVersionExceptions.LimitedVersionException | ImporterException | IOException e) {
			new ErrorMessageException(e).showMessageDialog(main);
		} catch (ErrorMessageException e) {
			e.showMessageDialog(main);		
		} finally {
			importDialog.setCursor(origCursor);
		}
	}

	

	/**
	 * Attribute listeners are told and the model is marked changed before the frame switches to
	 * the new project; the project is then saved and flagged as loaded.
	 */
	private void updateMainFrame(CartesianProductModelProject newModelProject) throws IOException {
		newModelProject.getModel().fireInputOutputAttrsChanged();
		newModelProject.getModel().changed();
		main.switchToNewModelProject(newModelProject);
		newModelProject.save(false);
		newModelProject.loaded(true);
	}

	private void logImporterWarnings(CartesianProductImporter importer) {
		Set<String> warnings = importer.getWarnings();
		// A null or empty set gives no log entries and no popup. Otherwise each warning is logged
		// at WARNING level, and a single notice points to the log path.
		if (warnings != null && !warnings.isEmpty()) {
			for (String w : warnings) {
				logger.log(Level.WARNING, w);
			}
			JOptionPane.showMessageDialog(main, "Note: Warnings encountered during import. See FoCuS log at " + FoCuSLogger.getLoggerPath() + " for more details.", "Warnings encountered", JOptionPane.INFORMATION_MESSAGE);
		}
	}

}

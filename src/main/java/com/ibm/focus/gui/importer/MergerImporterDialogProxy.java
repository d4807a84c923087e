/*
 * Merges data from an importer into the model that is already open. The constructor shows an
 * ImporterOrAddDialog right away. Its OK listener checks the chosen files with
 * verifyCompatibleInput, closes the dialog and calls openSelectionPanelMergeAppend. That method
 * runs the importer with no target model file and wraps the result in a second
 * CartesianProductModel that shares the current model's file. It then opens
 * SelectionDialogAddModel so the user picks what to add. Afterwards the current model is refreshed
 * and saved, but only if it is still the project shown in the main frame.
 */
package com.ibm.focus.gui.importer;

import com.ibm.focus.app.MainFrame;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.model.AttributeValuesSelectionTreePanel;
import com.ibm.focus.gui.model.CartesianProductModelScreen;
import com.ibm.focus.gui.model.SelectionDialogAddModel;
import com.ibm.focus.gui.utils.UsageUtils;
import com.ibm.focus.importer.CartesianProductImporter;
import com.ibm.focus.importer.ImporterException;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JOptionPane;

public class MergerImporterDialogProxy {

	private ImporterOrAddDialog importDialog;
	private MainFrame main;

	public MergerImporterDialogProxy(MainFrame main, CartesianProductModelProject currentModelProj, CartesianProductImporter importer, String importerName, File helpFile) {

		this.main = main;
		importDialog = new ImporterOrAddDialog(main, importerName, helpFile, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Copies the list into an array because the importer takes File[]; an empty
				// selection gives a zero-length array, which verifyCompatibleInput then judges.
				List<File> selectedFiles = importDialog.getFileSelectionPanel().getFiles();
				File[] srcFiles = new File[selectedFiles.size()];
				selectedFiles.toArray(srcFiles);
				try {
					importer.verifyCompatibleInput(srcFiles);
					// The dialog is disposed only after verification passes; on an
					// ImporterException it stays open so the user can change the files.
					importDialog.dispose();						
					openSelectionPanelMergeAppend(currentModelProj.getModel(), importer, srcFiles);
				} catch (ImporterException ie) {
					JOptionPane.showMessageDialog(main, ie.getMessage(), "Invalid input", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		importDialog.pack();
		// Default modality blocks, so setVisible does not return until the dialog is disposed, and
		// neither does the constructor.
		importDialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
		importDialog.setVisible(true);
	}


	protected void openSelectionPanelMergeAppend(CartesianProductModel currentModel, CartesianProductImporter importer, File[] sourceDirsOrFiles) {
		// The original cursor is put back in finally on every path, including the early return on
		// cancel.
		Cursor origCursor = importDialog.getCursor();
		importDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			importer.initAndGetModelInfo(sourceDirsOrFiles);			
			if (!importer.prepare(null)) { // null - no new model; just loading it into memory.
				return; // user canceled.
			}
			// The imported model is given the current model's file rather than a file of its own.
			CartesianProductModel newModel = new CartesianProductModel(null, currentModel.getFile(), importer, "", Registry.getLicenseHandler(), UsageUtils.getGUIUsageReportMode(Registry.getLicenseHandler()));
			AttributeValuesSelectionTreePanel attrPanel = new AttributeValuesSelectionTreePanel(newModel);
			// The title drops every "Import " from the description, so "Import CSV" becomes "Merge
			// CSV".
			new SelectionDialogAddModel(main, currentModel, newModel, attrPanel, "Merge "+importer.getImporterDescription().replaceAll("Import ", ""));

			// The current model, not the imported one, is refreshed and saved here, unless a failed
			// merge was reverted by reopening the model file, which put another project on the screen.
			if (((CartesianProductModelScreen) main.getContentPane().getComponent(0)).getCurrentModelProject().getModel() == currentModel)
				updateMainFrame(currentModel);

		} catch (LimitedVersionExceptions.LimitedVersionException | ImporterException | IOException e) {
			// Checked failures are wrapped so they reach the user the same way as an
			// ErrorMessageException.
			new ErrorMessageException(e).showMessageDialog(main);
		} catch (ErrorMessageException e) {
			e.showMessageDialog(main);		
		} finally {
			importDialog.setCursor(origCursor);
		}
	}

	/**
	 * Although the parameter is named newModel, it receives the current model after the merge.
	 * Attribute listeners are told and the model is marked changed before the frame refreshes; the
	 * model is then saved and flagged as loaded.
	 */
	private void updateMainFrame(CartesianProductModel newModel) throws IOException {
		newModel.fireInputOutputAttrsChanged();
		newModel.changed();
		main.refreshCurrentModelProject();
		newModel.save(false);
		newModel.loaded(true);
	}
}

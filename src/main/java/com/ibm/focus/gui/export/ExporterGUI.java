/*
 * Builds an Export button and menu item that, when triggered, take data from the holder and show a
 * save dialog limited to the project's artifact subfolder. They then pass that data and the format
 * picked from the dialog's filter to the exporter. The file chooser is created once and reused,
 * and each export resets its directory and file view. Format strings go from FormatType values
 * into filter extensions and come back out through getChosenFormat. Failures appear as dialogs and
 * as a false return, and getBadPathFile derives a companion "-badPath" file beside a chosen export
 * file.
 */
package com.ibm.focus.gui.export;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.Exporter;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.gui.utils.BrowserLaunch;
import com.ibm.focus.gui.utils.FileDialogUtil;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileView;

/**
 * GUI for exporting a model-project
 */
public class ExporterGUI {

	protected final Exporter exporter;
	protected final ExporterHolder holder;
	private final Component owner;
	private final CartesianProductModelProject modelProject;

	public final JButton button = new JButton("Export");
	public final JMenuItem menuItem = new JMenuItem("Export");
	protected final JFileChooser fileChooser;

	protected CartesianProductModelProject.ModelProjectArtifactType projArtifactToExport;

	public ExporterGUI(Component owner, CartesianProductModelProject modelProj,
						CartesianProductModelProject.ModelProjectArtifactType projArtifactToExport, Exporter exporter,
						ExporterHolder holder) throws LimitedVersionExceptions.LimitedExportException {
		// The license check runs before any field is set, so a disabled license yields no GUI
		// object at all.
		if ( Registry.getLicenseHandler().disableAllExports() )
			throw new LimitedVersionExceptions.LimitedExportException(Registry.getLicenseHandler());

		this.owner = owner;
		this.modelProject = modelProj;
		this.holder = holder;
		this.projArtifactToExport = projArtifactToExport;

		this.exporter = exporter;
		this.fileChooser = new JFileChooser(modelProj.getModelProjectFolder());
		// Only the per-format filters stay selectable, which getChosenFormat relies on when it
		// casts the current filter to ExtensionFileFilter.
		fileChooser.removeChoosableFileFilter(fileChooser.getAcceptAllFileFilter());
		fileChooser.setAcceptAllFileFilterUsed(false);

		for (FormatType format : exporter.getSupportedFormats()) {
			// Each extension is a dot plus the format's text, so a format printing as csv gives
			// ".csv". getChosenFormat strips the dot, and FormatType.valueOf must accept what
			// remains.
			fileChooser.addChoosableFileFilter(new FileDialogUtil.ExtensionFileFilter('.' + format.toString(), format + " files"));
		}

		fileChooser.setDialogTitle("choose directory and name for the file:");

		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				export(ExporterGUI.this.holder.getExportData());
			}
		});

		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				export(ExporterGUI.this.holder.getExportData());
			}
		});

	}

	public boolean export(ExporterData data) {
		final File exportDir;
		try {
			exportDir = modelProject.createAndGetArtifactSubFolder(projArtifactToExport);
		} catch (ErrorMessageException e) {
			e.showMessageDialog(owner);
			return false;
		}
		// Directory and view are reset on every call because the subfolder is looked up anew each
		// time.
		fileChooser.setCurrentDirectory(exportDir);
		fileChooser.setFileView(new FileView() {
			@Override
			public Boolean isTraversable(File f) {
				// Only the export folder itself counts as traversable, which keeps the dialog from
				// opening other directories.
				return exportDir.equals(f);
			}
		});

		File chosenFile = FileDialogUtil.verifySaveDialog(fileChooser, owner);
		if (chosenFile == null)
			return false;
		return export(data, chosenFile, getChosenFormat(fileChooser));
	}

	public boolean export(ExporterData data, File chosenFile, String chosenFormat) {
		boolean ret = false;

		// The earlier cursor is restored in the finally block, including on the early returns from
		// the catch clauses.
		Cursor saveCursor = owner.getCursor();
		Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
		owner.setCursor(waitCursor);
		try {
			try {
				// Only the file's name, not its directory, is passed to the exporter.
				exporter.export(data, FormatType.valueOf(chosenFormat), chosenFile.getName());
				// The result is opened only if a regular file exists at the chosen path after
				// exporting.
				if (chosenFile.isFile()) {
					BrowserLaunch.openURL(chosenFile.getAbsolutePath(), owner);
				}
			} catch (IOException ex) {
				GeneralExceptionHandler.showErrorMessageDialog(owner, ex.getMessage());
				return ret;
			} catch (ErrorMessageException ex) {
				ex.showMessageDialog(owner);
				return ret;
			}

			ret = true;
		} finally {
			owner.setCursor(saveCursor);
		}

		return ret;
	}

	private String getChosenFormat(JFileChooser chooser) {
		FileDialogUtil.ExtensionFileFilter chosenFilter = (FileDialogUtil.ExtensionFileFilter) chooser.getFileFilter();

		// For ".csv", indexOf gives 0, so the index is 1 and the format is "csv". An extension
		// without a dot gives index 0, and one ending in the dot fails the length test, so both
		// reach the AssertionError.
		int /* inclusive */chosenFormatIndex = chosenFilter.extension.indexOf('.') + 1;
		if (chosenFormatIndex != 0 && chosenFormatIndex < chosenFilter.extension.length()){
			String chosenFormat = chosenFilter.extension.substring(chosenFormatIndex);
			return chosenFormat;
		}		

		throw new AssertionError();
	}
	
	public FileWithFormat getBadPathFile(File chosenFile, String chosenFormat) {
		String filename = chosenFile.getName();
		String dir = chosenFile.getParent();

		// Assumes the name ends with a dot and the format. With "model.csv" and "csv" it keeps
		// 9-3-1=5 characters, "model", which gives "model-badPath.csv".
		String filenameWithoutExtension = filename.substring(0 /* inclusive */, filename.length() - chosenFormat.length()
				- 1);
		String badPathFilename = filenameWithoutExtension + "-badPath" + "." + chosenFormat;
		File badPathFile = new File(dir, badPathFilename);
		String badPathChosenFormat = chosenFormat;
		if (badPathFile.exists()) {
			int ans = JOptionPane.showConfirmDialog(owner, "Default file for exporting bad path already exists ("
					+ badPathFilename + ")\nOverwrite? (Press Yes to overwrite, No to choose a new file for the bad path");
			// Cancel yields null, and No opens a fresh chooser for another file. Any other answer
			// keeps the existing default file.
			if (ans == JOptionPane.CANCEL_OPTION) {
				return null;
			} else if (ans == JOptionPane.NO_OPTION) {
				JFileChooser badPathFileChooser = new JFileChooser(dir);
				badPathFileChooser.removeChoosableFileFilter(badPathFileChooser.getAcceptAllFileFilter());
				badPathFileChooser.addChoosableFileFilter(new FileDialogUtil.ExtensionFileFilter('.' + chosenFormat, chosenFormat
						+ " files"));
				badPathFileChooser.setDialogTitle("Choose directory and name for the bad path file:");
				badPathFile = FileDialogUtil.verifySaveDialog(badPathFileChooser, owner);
				if (badPathFile == null)
					return null;
				badPathChosenFormat = getChosenFormat(badPathFileChooser);
			}
		}
		return new FileWithFormat(badPathFile, badPathChosenFormat);

	}
	
	/**
	 * Pairs a file with the format string read from its save dialog's filter.
	 */
	public static class FileWithFormat {
			public final File chosenFile;
			public final String chosenFormat;

			FileWithFormat(File file, String format) {
				this.chosenFile = file;
				this.chosenFormat = format;
			}
		}

}

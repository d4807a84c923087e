package gui.utils;

import java.awt.Component;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Static helpers for Swing file choosers and extension filters.
 */
public class FileDialogUtil {

	/**
	 * For file save dialog, show save dialogue box, ask if the file selected
	 * already exists, and perform some validations.
	 * 
	 * @param chooser
	 *            File chooser used for saving a file
	 * @param owner
	 *            Owner dialogue to which this dialogue will be dependent
	 * @return Selected file or NULL if dialog was canceled
	 */
	public static File verifySaveDialog(JFileChooser chooser, Component owner) {
		chooser.setDialogTitle("Choose file name");
		File chosenFile;
		// Loops until the user cancels, picks a file that does not exist, or agrees to overwrite;
		// answering No reopens the save dialog.
		while (true) {
			int returnVal = chooser.showSaveDialog(owner);
			if (returnVal != JFileChooser.APPROVE_OPTION) {
				return null;
			}
			chosenFile = chooser.getSelectedFile();

			FileFilter chosenFilter = chooser.getFileFilter();
			// Only a single-extension filter adds an extension; with any other filter the name is
			// used as typed.
			if (chosenFilter instanceof ExtensionFileFilter) {
				chosenFile = validateExtension(chosenFile, ((ExtensionFileFilter) chosenFilter).extension);
			}

			// Existence is checked after the extension is added, so "plan" is tested as
			// "plan.atc".
			if (!chosenFile.exists()) {
				break;
			}

			int userReply = JOptionPane.showConfirmDialog(owner, "File already exists. Overwrite?", "confirm",
					JOptionPane.YES_NO_OPTION);
			if (userReply == JOptionPane.YES_OPTION) {
				break;
			}
		}

		return chosenFile;
	}

	/**
	 * Validate that given file name contains given extension. If it doesn't - add the extension.
	 * 
	 * @param f
	 *            The file to validate
	 * @param extension
	 *            The required extension
	 * @return Original file if it's already end with the file extension or a new file with the required extension
	 *         added.
	 */
	public static File validateExtension(File f, String extension) {
		String name = f.getName();
		// Plain case-sensitive suffix match: "a.ATC" does not end with ".atc" and becomes
		// "a.ATC.atc".
		if (name.endsWith(extension)) {
			return f;
		}

		f = new File(f.getParentFile(), name + extension);
		return f;
	}

	/**
	 * Add a file extension filter to already existing file chooser.
	 * 
	 * @param fileChooser
	 *            The file chooser to add the filter
	 * @param ext
	 *            Extension to add
	 */
	public static void setExtensionFilter(JFileChooser fileChooser, String ext) {
		// Removing accept-all leaves the extension filter as the only choice, so verifySaveDialog
		// appends its extension.
		fileChooser.removeChoosableFileFilter(fileChooser.getAcceptAllFileFilter());
		// The dot is added here: "csv" gives extension ".csv" and description "csv files (*.csv)".
		fileChooser.addChoosableFileFilter(new ExtensionFileFilter("." + ext, ext + " files"));
	}

	public static class ExtensionFileFilter extends FileFilter {
		public String extension;
		String description;

		public ExtensionFileFilter(String ext, String desc) {
			this.extension = ext;
			this.description = String.format("%s (*%s)", desc, ext);
		}

		@Override
		public boolean accept(File f) {
			// Directories are always accepted so the user can navigate into them.
			if ((!f.isDirectory()) && (!f.getName().endsWith(this.extension)))
				return false;
			return true;
		}

		@Override
		public String getDescription() {
			return this.description;
		}

	}

	public static class ExtensionFileFilters extends FileFilter {
		List<String> extensions;
		String description;
		
		public ExtensionFileFilters(List<String> exts, String desc) {
			this.extensions = exts;
			StringBuffer sbExts = new StringBuffer();
			sbExts.append(desc).append("  (*");
			int numberExts = exts.size();
			for (String ext : exts) {
				sbExts.append(ext);
				// Example: [".a", ".b"] with "Docs" gives "Docs  (*.a,*.b)". An empty list leaves
				// "Docs  (*" with no closing parenthesis.
				if (--numberExts > 0) {
					sbExts.append(",*");
				} else {
					sbExts.append(')');
				}
			}
			this.description = sbExts.toString();
		}

		@Override
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}
			
			for (String ext : extensions) {
				if (f.getName().endsWith(ext)) {
					return true;
				}
			}
			
			return false;
		}

		@Override
		public String getDescription() {
			return description;
		}
		
	}
}

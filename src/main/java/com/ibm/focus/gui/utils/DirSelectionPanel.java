/*
 * Variant of FileSelectionPanel that lists directories. It labels its elements as directories and
 * restricts the inherited chooser to directory selection.
 */
package com.ibm.focus.gui.utils;

import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;

public class DirSelectionPanel extends FileSelectionPanel {

	public DirSelectionPanel(File curDir) {
		super(curDir, false);
		kindOfElements = "directories";
	}

	public void setSelectedFiles(List<File> files) {
		data.clear();
		File[] fs = new File[files.size()];
		files.toArray(fs);
		data.add(fs);
		// The delete button is enabled only when entries exist and a table row is selected.
		deleteButton.setEnabled(data.getSize() > 0 && !fileTable.isSelectionEmpty());
	}

	@Override
	protected JFileChooser createFileChooser() {
		JFileChooser dirFileChooser = super.createFileChooser();
		dirFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		return dirFileChooser;
	}
}

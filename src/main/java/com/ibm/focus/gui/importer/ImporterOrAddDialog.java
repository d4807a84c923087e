/*
 * Shows a dialog where the user picks source directories or files, then passes control to an OK
 * listener supplied by the caller. The constructor puts the file panel at the top and the
 * OK/Cancel row at the bottom. It adds a Help menu only when the given help file exists. Callers
 * read the selection through getFileSelectionPanel inside their OK listener. Cancel disposes the
 * dialog, but OK only runs the supplied listener, so closing the dialog after accepted input is
 * the caller's job.
 */
package com.ibm.focus.gui.importer;

import com.ibm.contest.shared.FileUtilities;
import com.ibm.focus.app.MainFrame;
import com.ibm.focus.gui.utils.FileSelectionPanel;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.UIUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class ImporterOrAddDialog extends UIUtil.CenteredDialog {

	private FileSelectionPanel fileSelectionPanel;

	public ImporterOrAddDialog(MainFrame main, String importerName, File helpFile, ActionListener okActionListener){
		super(main,"Select source directories or files");
		// The file panel is built first because addFileBox installs a new BorderLayout, and
		// installing a layout after adding the SOUTH row would drop that row's placement.
		this.fileSelectionPanel = addFileBox();
		JPanel buttonsPanel = createButtons(okActionListener);
		add(buttonsPanel, BorderLayout.SOUTH);
		// When the help file does not exist, the dialog gets no menu bar at all.
		helpMenuItem(importerName, helpFile);

	}

	/**
	 * OK listeners call this to read the files chosen so far.
	 */
	public FileSelectionPanel getFileSelectionPanel() {
		return fileSelectionPanel;
	}

	private FileSelectionPanel addFileBox() {
		Box fileBox = new Box(BoxLayout.Y_AXIS);
		setLayout(new BorderLayout());
		// The file chooser starts browsing at FileUtilities.CURRENT_WORKING_DIR.
		FileSelectionPanel fileSelPanel = new FileSelectionPanel(FileUtilities.CURRENT_WORKING_DIR, false);
		fileBox.add(fileSelPanel);
		// Pads the box by 10 pixels on top, 5 at each side and 8 at the bottom.
		fileBox.setBorder(BorderFactory.createEmptyBorder(10, 5, 8, 5));
		add(fileBox, BorderLayout.NORTH);
		return fileSelPanel;
	}

	private void helpMenuItem(String importerName, File helpFile) {
		if (helpFile.exists()) {
			JMenuBar menuBar = new JMenuBar();
			JMenu helpMenu = new JMenu("Help");
			helpMenu.setMnemonic('H');
			JMenuItem idHelpItem = new JMenuItem("Import from " + importerName);
			idHelpItem.addActionListener(new HelpItem(helpFile, this));
			helpMenu.add(idHelpItem);
			menuBar.add(helpMenu);
			setJMenuBar(menuBar);
		}
	}


	private JPanel createButtons(ActionListener okActionListener) {
		JButton cancelButton = createCancelButton();
		JButton okButton = createOkButton(okActionListener);
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);
		return buttonsPanel;
	}

	private JButton createCancelButton() {
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		return cancelButton;
	}

	private JButton createOkButton(ActionListener okActionListener) {
		JButton okButton = new JButton("OK");
		// OK neither checks the input nor disposes the dialog; the supplied listener must do both.
		okButton.addActionListener(okActionListener);
		return okButton;
	}

}

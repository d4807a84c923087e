/*
 * Runs a dialog in which the user picks another .model file and compares it with the current
 * model. Browse fills the path field and enables Create Report, which starts disabled.
 * createReport rejects an empty path, disables the button and starts a SemanticDiffComputer
 * thread. That thread loads the other model, builds a SemanticDiff and opens it in a
 * SemanticDiffGUI window, showing any failure as an error dialog. Its finally block restores the
 * cursor and re-enables the button.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.utils.FileDialogUtil;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.gui.utils.UsageUtils;
import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.reports.SemanticDiff;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog for choosing a second model for comparison. The report is created by
 * instansiating SemanticDiffComputer. This is necessary so that the window
 * will not freeze during the process.
 */

public class SemanticDiffDialog extends UIUtil.CenteredDialog {

	/**
	 * The first model in the comparison, and the starting folder for Browse when the path field is
	 * empty.
	 */
	private CartesianProductModel currentModel;

	/**
	 * Holds the other model's path, read again by the worker thread when it starts.
	 */
	private final JTextField otherModelFileField;

	private final JButton createButton;

	public SemanticDiffDialog(Frame owner, CartesianProductModel model) {
		super(owner);

		setTitle("Compare current model with another model");
		currentModel = model;

		JLabel otherModelLabel = new JLabel("Select the other model:");
		otherModelFileField = new JTextField(40);
		JButton browseModelsButton = new JButton("Browse");
		browseModelsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectModel();
			}
		});

		JPanel modelPanel = new JPanel();
		modelPanel.add(otherModelLabel);
		modelPanel.add(otherModelFileField);
		modelPanel.add(browseModelsButton);

		createButton = new JButton("Create Report");
		createButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createReport();
			}
		});
		// Enabled only in selectModel, after a file has been approved in the chooser.
		createButton.setEnabled(false);

		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		JPanel buttonsPanel = new JPanel();
		buttonsPanel.add(createButton);
		buttonsPanel.add(closeButton);

		getContentPane().add(modelPanel, BorderLayout.NORTH);
		getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

		JMenuItem helpItem = new JMenuItem("Comparison to another model");
		helpItem.addActionListener(new HelpItem("semanticDiff-help", this));
		JMenu helpMenu = new JMenu("Help");
		helpMenu.add(helpItem);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);

		pack();
	}

	private void selectModel() {
		String model = otherModelFileField.getText();
		JFileChooser chooser;
		if (model.length() == 0) {
			// An empty field opens the chooser in the current model's folder; otherwise it opens
			// at the path already in the field.
			chooser = new JFileChooser(currentModel.getDir());
		} else {
			chooser = new JFileChooser(model);
		}
		// Removing the accept-all filter leaves the .model filter as the only choice.
		chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
		ArrayList<String> filters = new ArrayList<String>(Arrays
				.asList(new String[] { ".model" }));
		chooser.addChoosableFileFilter(new FileDialogUtil.ExtensionFileFilters(filters,
				"model files"));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setDialogTitle("Choose the model file for comparison");

		int returnVal = chooser.showOpenDialog(this);
		// Cancelling leaves both the field and the button state unchanged.
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return;
		}
		model = chooser.getSelectedFile().getAbsolutePath();
		otherModelFileField.setText(model);

		createButton.setEnabled(true);
	}

	private void createReport() {
		// The field stays editable, so it can be empty here even after the button was enabled.
		if (otherModelFileField.getText().length() == 0) {
			GeneralExceptionHandler.showErrorMessageDialog(this,
					"Please provide a file name for the other version of the model");
			return;
		}
		// Stops a second click from starting another computation until the thread's finally block
		// re-enables the button.
		createButton.setEnabled(false);
		new SemanticDiffComputer().start();
	}

	private class SemanticDiffComputer extends Thread {

		public void run() {

			Cursor saveCursor = getCursor();
			Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
			setCursor(waitCursor);

			// Sent before the other model loads, so it is sent even when loading fails.
			UsageReportSender.sendReport("Semantic Diff", currentModel);

			JFrame reportFrame;

			try {
				// Loads the file named in the field at the moment the thread runs.
				CartesianProductModel otherModel = new CartesianProductModel(
						null, new File(otherModelFileField.getText()), false,
						Registry.getLicenseHandler(), UsageUtils.getGUIUsageReportMode(Registry.getLicenseHandler()));

				SemanticDiff diff = new SemanticDiff(currentModel, otherModel);
				// The report window is built inside the try, so each caught failure shows its
				// message and returns before anything is displayed.
				reportFrame = new SemanticDiffGUI(diff);

			} catch (IOException e) {
				GeneralExceptionHandler.showErrorMessageDialog(SemanticDiffDialog.this,
						e.getMessage());
				return;
			} catch (ErrorMessageException e) {
				e.showMessageDialog(SemanticDiffDialog.this);
				return;
			} catch (InvalidFileException e) {
				GeneralExceptionHandler.showErrorMessageDialog(SemanticDiffDialog.this,
						e.getMessage());
				return;
			} catch (LimitedVersionExceptions.LimitedVersionException e) {
				GeneralExceptionHandler.showErrorMessageDialog(SemanticDiffDialog.this,
						e.getMessage());
				return;
			} catch (BddJddWrapper.BddIterationException e) {
				GeneralExceptionHandler.showErrorMessageDialog(SemanticDiffDialog.this,
						e.getMessage());
				return;
			} finally {
				// Runs on success and on every early return from a catch, so the cursor and button
				// are always restored, including after unchecked exceptions.
				setCursor(saveCursor);
				createButton.setEnabled(true);
			}

			// Reached only on success, since every catch returns, so reportFrame is always
			// assigned here.
			reportFrame.setVisible(true);

		}

	}

}

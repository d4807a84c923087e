/*
 * Shows search results in a read-only, single-selection table and, unless used for merging, a
 * field for the folder where a local copy is saved. OK is enabled only while a row is selected and
 * either the folder field has text or isMerger is true. OK records the selected ModelInfo and
 * stores a non-empty folder in preferences under one key, and that stored value prefills the field
 * on the next opening. Close clears the selection; callers read both getters after the modal
 * dialog is disposed.
 */
package com.ibm.focus.gui.modelsDB;

import com.ibm.focus.gui.utils.PreferencesHandler;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.modelsDB.SearchModelsDB;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class SelectModelFromSearchResultsDialog extends UIUtil.CenteredDialog {
	private static final String LOCALMODELDIR_PREF = "GitHubLocalCopyDir";

	/**
	 * Adapts the result list to three fixed columns; a null list shows as zero rows, so getValueAt
	 * is never reached for it.
	 */
	private static class SearchModelsResultsTableModel extends AbstractTableModel {
		private List<SearchModelsDB.ModelInfo> searchResults;

		public SearchModelsResultsTableModel(List<SearchModelsDB.ModelInfo> searchResults) {
			this.searchResults = searchResults;
		}

		@Override
		public int getRowCount() {
			if (searchResults == null) {
				return 0;
			}
			return searchResults.size();
		}

		@Override
		public int getColumnCount() {
			// Name, Tag, Last commit date
			return 3;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			SearchModelsDB.ModelInfo selectedModel = searchResults.get(rowIndex);
			// The column indexes here must match the headers in getColumnName: 0 is name, 1 is
			// tag, 2 is commit date.
			switch (columnIndex) {
			case 0:
				return selectedModel.getModelName();
			case 1:
				return selectedModel.getModelTag();
			case 2:
				return selectedModel.getLastCommitDate();
			}
			return null;
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return "Model Name";
			case 1:
				return "Model Tag";
			case 2:
				return "Commit Date";
			}
			return super.getColumnName(column);
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
	}

	private final List<SearchModelsDB.ModelInfo> resultModels;
	private SearchModelsDB.ModelInfo selectedModel = null;
	private JButton browseDirButton;

	private JTextField dirForLocalModelFile = new JTextField(20);
	private JButton okBtn;

	private final JTable resultsTable;

	/**
	 * Defaults isMerger to false, so the local folder field is shown.
	 */
	public SelectModelFromSearchResultsDialog(Dialog owner, List<SearchModelsDB.ModelInfo> resultModels) {
		this(owner, resultModels, false);
	}

	public SelectModelFromSearchResultsDialog(Dialog owner, List<SearchModelsDB.ModelInfo> resultModels,
			Boolean isMerger) {
		super(owner, true);
		setTitle("Select Model from Search Results");
		this.resultModels = resultModels;

		Box mainPanel = new Box(BoxLayout.Y_AXIS);

		JPanel tablePanel = new JPanel();
		tablePanel.setLayout(new BorderLayout(0, 0));
		// The selection listener captures this constructor's isMerger, so selecting a row in merge
		// mode can enable OK with an empty folder field.
		resultsTable = new JTable(new SearchModelsResultsTableModel(resultModels));
		resultsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		resultsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				updateButtons(isMerger);
			}
		});
		tablePanel.add(new JScrollPane(resultsTable));
		mainPanel.add(tablePanel);

		// In merge mode the folder field is never added or prefilled, so getDirForLocalModelFile
		// returns an empty string.
		if (!isMerger) {
			Box localDirBox = addChooseDirField();
			localDirBox.setBorder(BorderFactory.createTitledBorder("Folder to save selected model local copy"));
			mainPanel.add(localDirBox);
		}

		JPanel buttonsPanel = new JPanel();
		okBtn = new JButton("OK");
		okBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// No row sorter is set, so the view row index is also the index into resultModels.
				if (resultsTable.getSelectedRow() != -1) {
					selectedModel = resultModels.get(resultsTable.getSelectedRow());
				}
				// The folder is stored only when non-empty, so an empty field never overwrites a
				// previously saved folder.
				if (!dirForLocalModelFile.getText().isEmpty()) {
					PreferencesHandler.setValue(LOCALMODELDIR_PREF, dirForLocalModelFile.getText());
					PreferencesHandler.savePreferences();
				}
				dispose();
			}
		});
		okBtn.setEnabled(false);
		buttonsPanel.add(okBtn);
		JButton closeBtn = new JButton("Close");
		closeBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clearing the model here means getSelectedModel returns null after Close even if
				// a row was highlighted.
				selectedModel = null;
				dispose();
			}
		});
		buttonsPanel.add(closeBtn);

		add(mainPanel, BorderLayout.CENTER);
		add(buttonsPanel, BorderLayout.SOUTH);
		updateButtons(isMerger);
		repaint();
		validate();
		pack();
	}

	private Box addChooseDirField() {
		String label = "Local Folder to Save Model File:";
		JLabel labelField = new JLabel(label);
		browseDirButton = new JButton("Browse");
		browseDirButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectDir();
			}
		});
		dirForLocalModelFile.setName(label);
		// The saved folder is set before the document listener is attached; okBtn is still null at
		// this point, so a listener firing here would fail.
		String hostSavedValue = PreferencesHandler.getValue(LOCALMODELDIR_PREF);
		if (hostSavedValue != null) {
			dirForLocalModelFile.setText(hostSavedValue);
		}

		dirForLocalModelFile.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				// The no-argument updateButtons passes isMerger false, which matches this field
				// because it exists only outside merge mode.
				updateButtons();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				updateButtons();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updateButtons();
			}
		});

		Box fieldBox = new Box(BoxLayout.X_AXIS);

		fieldBox.add(labelField);
		fieldBox.add(dirForLocalModelFile);
		fieldBox.add(browseDirButton);

		return fieldBox;
	}

	protected void updateButtons() {
		updateButtons(false);
	}

	protected void updateButtons(Boolean isMerger) {
		// With row 2 selected and folder "/tmp/models" OK is on; with the folder cleared it is on
		// only when isMerger is true.
		okBtn.setEnabled(resultsTable.getSelectedRow() != -1 && (!dirForLocalModelFile.getText().isEmpty() || isMerger));
	}

	private void selectDir() {
		// The chooser opens at the parent of the typed path; for empty text getParent is null and
		// JFileChooser falls back to the user's default directory.
		File currDir = new File(dirForLocalModelFile.getText().trim());
		JFileChooser chooser = new JFileChooser(currDir.getParent());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Choose directory");
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		String dirName = chooser.getSelectedFile().getAbsolutePath();
		dirForLocalModelFile.setText(dirName);
	}

	public SearchModelsDB.ModelInfo getSelectedModel() {
		return selectedModel;
	}

	public String getDirForLocalModelFile() {
		// Returns the field text even after Close, so it may still hold the preference-filled
		// folder.
		return dirForLocalModelFile.getText();
	}
}

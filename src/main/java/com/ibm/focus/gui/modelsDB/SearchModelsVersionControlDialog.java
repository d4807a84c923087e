/*
 * Collects Git/GitHub connection details and a tag query, runs the search through the Git or
 * GitHub wrapper chosen by the details box, then opens a SelectModelFromSearchResultsDialog over
 * the results. The Search button is re-evaluated on every details change and every edit of a query
 * field, and is enabled only when the details box is ready and some query field has text. Because
 * the results dialog is modal, search blocks until it is disposed and then copies its chosen model
 * and folder into fields that callers read through the getters. Closing the results dialog also
 * disposes this dialog.
 */
package com.ibm.focus.gui.modelsDB;

import com.ibm.focus.gui.modelsDB.github.VersionControlDetailsBox;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.modelsDB.SearchModelsDB;
import com.ibm.focus.modelsDB.git.GitAPIWrapper;
import com.ibm.focus.modelsDB.github.GitHubAPIWrapper;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.ModelIdentificationConfiguration;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The UI for searching models in a Git/GitHub repository.
 */
public class SearchModelsVersionControlDialog extends UIUtil.CenteredDialog {
	// Search report names
	private static final String GITHUB_SEARCH_REPORT_NAME = "GitHub_SearchModels";
	private static final String GIT_SEARCH_REPORT_NAME = "Git_SearchModels";

	private final JPanel buttonsPanel;

	// Buttons for GitHub dialog.
	private JButton searchButton;

	// Connection details box.
	private VersionControlDetailsBox githubDetailsBox;

	/**
	 * Free-text query over the whole tag; a blank value is sent to the search as null rather than
	 * as an empty string.
	 */
	private JTextField fullTagSearchQueryField = new JTextField(50);
	/**
	 * Both outcome fields are written only by search, after the results dialog returns; the model
	 * stays null when no row was confirmed there.
	 */
	private SearchModelsDB.ModelInfo selectedModelFromResults = null;
	private String selectedLocalModelFilePath = null;

	/**
	 * Parallel to tagFieldNameFields: index i of each list forms one name/value row. Rows are only
	 * appended, never removed, so the indices stay aligned.
	 */
	private List<JTextField> tagFieldValFields = new ArrayList<JTextField>();
	private List<JComboBox<String>> tagFieldNameFields = new ArrayList<JComboBox<String>>();
	private Checkbox showRecentlyCreatedTag;

	/**
	 * isMerger is only forwarded to the results dialog, where true hides the local folder field.
	 */
	public SearchModelsVersionControlDialog(Frame owner, Boolean isMerger) {
		super(owner, true);
		setTitle("Search for Models in Git/GitHub repository");

		searchButton = new JButton("Search");
		searchButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				search(isMerger);
			}
		});
		// Starts disabled; the constructor does not call updateButtons, so the first details or
		// query change is what can enable it.
		searchButton.setEnabled(false);
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		showRecentlyCreatedTag = new Checkbox();
		showRecentlyCreatedTag.setLabel("Show only latest commited model versions");
		buttonsPanel = new JPanel();
		buttonsPanel.add(searchButton);
		buttonsPanel.add(closeButton);

		// Notice changes in GitHub details.
		githubDetailsBox = new VersionControlDetailsBox();
		githubDetailsBox.addGitHubDetailsListener(new VersionControlDetailsBox.GitHubDetailsListener() {
			@Override
			public void onGithubDetailsChanged() {
				updateButtons();
			}
		});
		githubDetailsBox.setBorder(BorderFactory.createTitledBorder("GitHub Connection and Repository"));

		// The configured identification field names become the choices in the combo box of every
		// added tag row.
		String[] tagFieldsNames = ModelIdentificationConfiguration.getInstance()
				.getIdentificationConfigurationFieldsNames().toArray(new String[0]);
		Box searchQueryBox = new Box(BoxLayout.Y_AXIS);

		// Initailize full tag search query field
		Box queryPanel = new Box(BoxLayout.X_AXIS);
		queryPanel.add(new JLabel("Search By Tag:"));
		fullTagSearchQueryField.setToolTipText(
				"Use asterisks(*) for partial tag search, for example: \"sh*Shopping\" will be able to find \"shippingShopping\" as search result");
		queryPanel.add(fullTagSearchQueryField);
		searchQueryBox.add(queryPanel);
		searchQueryBox.setBorder(BorderFactory.createTitledBorder("Models Search Query"));

		// Initialize partial tag search fields
		JButton addTagFieldButton = new JButton("Add Tag Field");
		Box addTagFieldButtonBox = new Box(BoxLayout.X_AXIS);
		addTagFieldButtonBox.add(showRecentlyCreatedTag);
		addTagFieldButtonBox.add(addTagFieldButton);
		// Each click appends one name/value row. Its value field gets its own document listener so
		// typing there re-evaluates the Search button, and pack resizes the dialog to fit the new
		// row.
		addTagFieldButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final Box rowBox = new Box(BoxLayout.X_AXIS);

				JComboBox<String> fieldNameCombo = new JComboBox<String>(tagFieldsNames);
				final JTextField fieldValueField = new JTextField(30);
				tagFieldNameFields.add(fieldNameCombo);
				tagFieldValFields.add(fieldValueField);
				rowBox.add(fieldNameCombo);
				rowBox.add(fieldValueField);
				fieldValueField.getDocument().addDocumentListener(new DocumentListener() {
					@Override
					public void removeUpdate(DocumentEvent e1) {
						updateButtons();
					}

					@Override
					public void insertUpdate(DocumentEvent e1) {
						updateButtons();
					}

					@Override
					public void changedUpdate(DocumentEvent e1) {
						updateButtons();
					}
				});
				searchQueryBox.add(rowBox);

				searchQueryBox.repaint();
				searchQueryBox.validate();
				SearchModelsVersionControlDialog.this.repaint();
				SearchModelsVersionControlDialog.this.validate();
				SearchModelsVersionControlDialog.this.getContentPane().validate();
				SearchModelsVersionControlDialog.this.getContentPane().repaint();
				SearchModelsVersionControlDialog.this.pack();
			}
		});
		// Added right after the full-tag row, so rows created later by the button appear below
		// this button box.
		searchQueryBox.add(addTagFieldButtonBox);

		// Add listener to full search field
		fullTagSearchQueryField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				updateButtons();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				updateButtons();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateButtons();
			}
		});

		Box defaultPanel = new Box(BoxLayout.Y_AXIS);
		defaultPanel.add(githubDetailsBox);
		defaultPanel.add(searchQueryBox);
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(defaultPanel, BorderLayout.CENTER);
		mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
		add(mainPanel);
		pack();
	}

	/**
	 * Enable or disable the search button as a function of whether the info required in the currently active dialog is
	 * ready.
	 */
	protected void updateButtons() {
		searchButton.setEnabled(githubDetailsBox.isReady() && isSearchQueryReady());
	}

	/**
	 * The full-tag field is trimmed but row values are not, so a row holding a single space counts
	 * as a query while a full-tag field of spaces does not.
	 */
	private boolean isSearchQueryReady() {
		if (!fullTagSearchQueryField.getText().trim().isEmpty())
			return true;
		for (JTextField tagFieldValField : tagFieldValFields)
			if (!tagFieldValField.getText().isEmpty())
				return true;
		return false;
	}

	/**
	 * Search for models according to the search query using the currently active dialog, or inform about a problem if
	 * something goes wrong.
	 * 
	 * @param isMerger
	 *            - whether the results dialog is used for merging, so no local folder is needed.
	 */
	protected void search(Boolean isMerger) {
		List<SearchModelsDB.ModelInfo> results;
		try {
			githubDetailsBox.savePreferences();

			// Stays null when no rows were added. Otherwise every row goes in, empty values
			// included, and a repeated field name keeps the later row: rows "owner"="a" then
			// "owner"="b" leave owner=b.
			Map<String, String> partialQuery = null;
			if (tagFieldNameFields.size() > 0) {
				partialQuery = new HashMap<String, String>();
				for (int i = 0; i < tagFieldNameFields.size(); i++)
					partialQuery.put((String) tagFieldNameFields.get(i).getSelectedItem(),
							tagFieldValFields.get(i).getText());
			}
			String fullTagQuery = fullTagSearchQueryField.getText();
			if (fullTagQuery.trim().isEmpty())
				fullTagQuery = null;

			// isGit picks both the usage report name and the wrapper; the checkbox state is passed
			// as the last argument to either wrapper.
			if (githubDetailsBox.isGit()) {
				UsageReportSender.sendOperation(GIT_SEARCH_REPORT_NAME, null, 1);
				results = GitAPIWrapper.searchModelsByTag(githubDetailsBox.getGitConnectionDetails(), fullTagQuery,
						partialQuery, showRecentlyCreatedTag.getState());
			} else {
				UsageReportSender.sendOperation(GITHUB_SEARCH_REPORT_NAME, null, 1);
				results = GitHubAPIWrapper.searchModelsByTag(githubDetailsBox.getGitHubConnectionDetails(),
						fullTagQuery, partialQuery, showRecentlyCreatedTag.getState());
			}
		} catch (IOException e) {
			// On failure no results dialog opens and the outcome fields keep whatever an earlier
			// search left in them.
			GeneralExceptionHandler.showErrorMessageDialog(this,
					"Exception encountered during searching for models in GitHub: " + e.getMessage());
			return;
		}
		// setVisible on this modal dialog blocks until it is disposed, so the two reads after it
		// see the user's final choice.
		SelectModelFromSearchResultsDialog selModelDialog = new SelectModelFromSearchResultsDialog(this, results,
				isMerger);
		// Disposing the results dialog by OK or Close fires windowClosed, which then disposes this
		// search dialog as well.
		selModelDialog.addWindowListener(new closeParentDialogOnClose());
		selModelDialog.setVisible(true);
		selectedModelFromResults = selModelDialog.getSelectedModel();
		selectedLocalModelFilePath = selModelDialog.getDirForLocalModelFile();
	}

	public SearchModelsDB.ModelInfo getSelectedModelFromResults() {
		return selectedModelFromResults;
	}

	public String getDirForLocalModelFile() {
		return selectedLocalModelFilePath;
	}

	public Boolean isGit() {
		return githubDetailsBox.isGit();
	}

	public GitAPIWrapper.GitConnectionDetails getGitConnectionDetails() {
		return githubDetailsBox.getGitConnectionDetails();
	}

	public GitHubAPIWrapper.GitHubConnectionDetails getGitHubConnectionDetails() {
		return githubDetailsBox.getGitHubConnectionDetails();
	}

	/**
	 * Only windowClosed does any work; it fires after the results dialog is disposed, not while
	 * the user is still choosing.
	 */
	private final class closeParentDialogOnClose implements WindowListener {
		@Override
		public void windowOpened(WindowEvent e) {
		}

		@Override
		public void windowIconified(WindowEvent e) {
		}

		@Override
		public void windowDeiconified(WindowEvent e) {
		}

		@Override
		public void windowDeactivated(WindowEvent e) {
		}

		@Override
		public void windowClosing(WindowEvent e) {
		}

		@Override
		public void windowClosed(WindowEvent e) {
			SearchModelsVersionControlDialog.this.dispose();
		}

		@Override
		public void windowActivated(WindowEvent e) {
		}
	}
}

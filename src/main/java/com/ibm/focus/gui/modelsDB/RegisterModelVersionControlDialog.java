package com.ibm.focus.gui.modelsDB;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.modelsDB.github.VersionControlDetailsBox;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.usage.UsageReportSender;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The UI for registering a model to a Git/GitHub repository.
 */
public class RegisterModelVersionControlDialog extends UIUtil.CenteredDialog {
	// Report names
	private static final String GITHUB_COMMIT_REPORT_NAME = "GitHub_commitModel";
	private static final String GIT_COMMIT_REPORT_NAME = "Git_commitModel";

	// The only model to commit.
	private final CartesianProductModel model;

	private final JPanel buttonsPanel;

	// Buttons for GitHub dialog.
	private JButton registerButton;

	// Connection details box.
	private VersionControlDetailsBox githubDetailsBox;

	/**
	 * Modal dialog. The register button becomes usable only once the details box reports its
	 * connection details are ready.
	 */
	public RegisterModelVersionControlDialog(Frame owner, CartesianProductModel model) {
		super(owner, true);
		setTitle("Register Model to Git/GitHub");
		this.model = model;

		registerButton = new JButton("Register");
		registerButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Disable button.
				registerButton.setEnabled(false);
				// Set wait cursor.
				setCursor(new Cursor(Cursor.WAIT_CURSOR));
				// Do the registration.
				register();
				// Set default cursor.
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
		// Stays disabled until updateButtons at the end of the constructor checks the details box.
		registerButton.setEnabled(false);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttonsPanel = new JPanel();
		buttonsPanel.add(registerButton);
		buttonsPanel.add(cancelButton);

		// Notice changes in GitHub details.
		githubDetailsBox = new VersionControlDetailsBox();
		githubDetailsBox.addGitHubDetailsListener(new VersionControlDetailsBox.GitHubDetailsListener() {
			@Override
			public void onGithubDetailsChanged() {
				updateButtons();
			}
		});

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(githubDetailsBox, BorderLayout.NORTH);
		mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
		add(mainPanel);
		// Runs after the details listener is attached, so details already filled in when the
		// dialog opens enable the button straight away.
		updateButtons();
		pack();
	}

	/**
	 * Enable or disable the register button as a function of whether the info required in the currently active dialog is
	 * ready.
	 */
	protected void updateButtons() {
		registerButton.setEnabled(githubDetailsBox.isReady());
	}

	/**
	 * Register the model to Git or GitHub according to the currently active dialog, or inform about a problem if
	 * something goes wrong.
	 */
	protected void register() {
		// Runs on the event thread, so the wait cursor and disabled button set by the click
		// handler stay in place until the commit returns.
		try {
			// Saved before committing, so the entered connection details are kept even if the
			// commit fails.
			githubDetailsBox.savePreferences();
			// The project saves the model's complexity details and updates the attributes pool
			// before committing the model
			if (githubDetailsBox.isGit()) {
				// The usage report is sent before the commit, so failed commits are counted too.
				UsageReportSender.sendOperation(GIT_COMMIT_REPORT_NAME, model, 1);
				model.getParentProject().commitProjectToGit(githubDetailsBox.getGitConnectionDetails(), "", "");
			} else {
				UsageReportSender.sendOperation(GITHUB_COMMIT_REPORT_NAME, model, 1);
				model.getParentProject().commitProjectToGitHub(githubDetailsBox.getGitHubConnectionDetails(), "", "");
			}
		} catch (IOException | ErrorMessageException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this,
					"Exception encountered committing model: " + e.getMessage());
			// On failure the dialog stays open and the button is re-enabled so the user can retry.
			// On success the dialog is disposed instead.
			registerButton.setEnabled(true);
			return;
		}
		JOptionPane.showMessageDialog(this, "Registration Completed Successfully");
		dispose();
	}

}

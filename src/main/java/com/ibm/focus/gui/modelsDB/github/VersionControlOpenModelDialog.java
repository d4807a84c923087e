package com.ibm.focus.gui.modelsDB.github;

import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.modelsDB.git.GitAPIWrapper;
import com.ibm.focus.modelsDB.github.GitHubAPIWrapper;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 
 * Dialog for retrieving model from Git.
 * The dialog contains:
 * 		1. Version control details - fields that enable the user to specify the details of his git / GitHub.
 * 		2. Open / Cancel buttons
 * 
 * It provides:
 * 		- "isCancelled" to allow the calling class to know if the user cancelled this dialog.
 *  	- getters for the contained VersionControlDetailsBox connection details.
 */
public class VersionControlOpenModelDialog extends UIUtil.CenteredDialog {

	private VersionControlDetailsBox githubDetailsBox;
	
	private JButton openButton = new JButton("Open");
	private JButton cancelButton = new JButton("Cancel");
	/**
	 * Only the Cancel button sets this. Closing by Open, or by any other way, leaves it false.
	 */
	private boolean isCancelled = false;
	private JTextField dirForLocalModelFile = new JTextField(20);

	/**
	 * C'tor.
	 * @param owner - used for positioning this dialog.
	 */
	public VersionControlOpenModelDialog(Frame owner) {

		// The dialog is modal, so callers can read isCancelled and the details once it is closed.
		super(owner, true);
		setTitle("Open Model From Git");
		
		openButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {

				// Open only closes the dialog. The caller reads the details afterwards.
				dispose();
			}
		});
		
		cancelButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {

				isCancelled = true;
				dispose();
			}
		});
		
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.add(openButton);
		buttonsPanel.add(cancelButton);
		
		// The connection details pane.
		githubDetailsBox = new VersionControlDetailsBox();

		Box mainBox = new Box(BoxLayout.Y_AXIS);
		mainBox.add(githubDetailsBox);
	
		githubDetailsBox.addGitHubDetailsListener(new VersionControlDetailsBox.GitHubDetailsListener() {
			
			@Override
			public void onGithubDetailsChanged() {

				updateButtons();
			}
		});

		// Main Pane
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(githubDetailsBox, BorderLayout.NORTH);
		mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
		
		add(mainPanel);
		
		// Sets the initial button state, because the details box fired its change events before
		// this listener was added.
		updateButtons();
		
		pack();
	}

	protected void updateButtons() {

		// Open requires the selected mode's details to be complete.
		openButton.setEnabled(githubDetailsBox.isReady());
	}

	public boolean isCancelled() {

		return isCancelled;
	}

	public GitAPIWrapper.GitConnectionDetails getGitConnectionDetails() {

		return githubDetailsBox.getGitConnectionDetails();
	}
	
	public GitHubAPIWrapper.GitHubConnectionDetails getGitHubConnectionDetails() {

		return githubDetailsBox.getGitHubConnectionDetails();
	}
	
}

package com.ibm.focus.gui.modelsDB.github;

import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.PreferencesHandler;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.modelsDB.git.GitAPIWrapper;
import com.ibm.focus.modelsDB.github.GitHubAPIWrapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A Box containing GitHub / local git connection details fields.
 * Supports listeners that get updated when details change.
 * Provides utility methods for getting connection details and validation.
 * 
 * Divides into two parts - github (w/ all github details) and local GIT (w/ local GIT details),
 * switched by radio buttons.
 * Most fields have a matching preference name under which their values are saved between runs.
 */

public class VersionControlDetailsBox extends Box implements ActionListener {

	private JTextField repositoryPathField = new JTextField(20);
	private JTextField userField = new JTextField(20);
	private JPasswordField passwordField = new JPasswordField(20);
	private JTextField hostField = new JTextField(20);
	private JPasswordField authTokenField = new JPasswordField(20);
	private JTextField repoOwnerField = new JTextField(20);
	private JTextField repoNameField = new JTextField(20);
	private JTextField branchNameField = new JTextField(20);
	JRadioButton github = new JRadioButton("github");
	JRadioButton git = new JRadioButton("local git");
	Box box = new Box(BoxLayout.Y_AXIS);
	
	private List<GitHubDetailsListener> listeners = new ArrayList<>();
	Box githubBox = new Box(BoxLayout.Y_AXIS);
	Box gitBox = new Box(BoxLayout.Y_AXIS);
	
	private static final String gitDirectory = ".git";

	private static final String ISGIT_PREF = "IsGit";
	private static final String REPOPATH_PREF = "GitPath";
	private static final String GITUSER_PREF = "GitUser";
	
	private static final String HOSTNAME_PREF = "GitHubHost";
	private static final String AUTHTOKEN_PREF = "GitHubToken";
	private static final String REPOWNER_PREF = "GitHubRepOwner";
	private static final String REPNAME_PREF = "GitHubRepName";
	private static final String REPBRANCH_PREF = "GitHubBranchName";
	
	
	/**
	 * C'tor. Builds the gui.
	 */
	public VersionControlDetailsBox() {
		super(BoxLayout.Y_AXIS);

		ButtonGroup bG = new ButtonGroup();
		Box bol = new Box(BoxLayout.X_AXIS);
		Box switchBox = new Box(BoxLayout.Y_AXIS);
		
		bG.add ( github );
		bG.add ( git );
		bol.add ( github );
		bol.add ( git );
		
		Box gitPath = UIUtil.getLabeledComponent(repositoryPathField, "Repository Path:");
		JButton btn = new JButton ("Browse...");
		btn.addActionListener(new ActionListener() {
			  @Override
			  public void actionPerformed(ActionEvent e) {
				  
				  JFileChooser fc = new JFileChooser();
			      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			      int returnVal = fc.showDialog(VersionControlDetailsBox.this, "Open");
			      
			      // Cancel leaves the repository path field unchanged.
			      if (returnVal == JFileChooser.CANCEL_OPTION) {
			    	  return;
			      }
			      
			              File fileChoosed = fc.getSelectedFile();
			              String path = fileChoosed.getPath();

			              // Accepts a folder that has a .git subfolder, or the .git folder
			              // itself.
			              if (new File(path+File.separator+gitDirectory).exists() || gitDirectory.equals(fileChoosed.getName())) {
			            	  
			            	  if (gitDirectory.equals(fileChoosed.getName())) {
			            		  // User selected the .git directory itself - use its parent.
			            		  path = fileChoosed.getParent();
			            	  }
			            	  
			            	  repositoryPathField.setText(path);
			            	  
			              }
			              else {
			            	  
			            	  GeneralExceptionHandler.showErrorMessageDialog(
			            			  VersionControlDetailsBox.this,
			            			  "Path isn't repository path, please clone git repository path to this path or open a valid repository path.");
			              }
			  }
			} );
		gitPath.add(btn);
		
		gitBox.add ( gitPath );
		gitBox.add ( UIUtil.getLabeledComponent(userField, "User:") );
		gitBox.add ( UIUtil.getLabeledComponent(passwordField, "Password:") );

		githubBox.add ( UIUtil.getLabeledComponent(hostField, "Host Name:") );
		githubBox.add ( UIUtil.getLabeledComponent(authTokenField, "Authentication Token:") );
		githubBox.add ( UIUtil.getLabeledComponent(repoOwnerField, "Repository Owner (User/Org):") );
		githubBox.add ( UIUtil.getLabeledComponent(repoNameField, "Repository Name:") );
		githubBox.add ( UIUtil.getLabeledComponent(branchNameField, "Branch Name (Optional):"));

		// Both boxes get the same preferred size so switching modes does not resize the dialog.
		gitBox.setPreferredSize(githubBox.getPreferredSize());
		
		switchBox.add(githubBox);
		switchBox.add(gitBox);
		
		box.add ( bol );
		box.add ( switchBox );
		
		github.addActionListener ( this );
		git.addActionListener ( this );
		
		add ( box );

		// Document listeners are attached before the fields are filled, so filling fires
		// notifyListeners. No GitHubDetailsListener is registered yet, so those calls reach
		// nobody.
		addFieldListeners();

		fillFieldsFromPreferences();
	}

	/**
	 * Show the relevant box.
	 * 
	 * @param bool
	 */
	private void showGit(Boolean bool) {
		// Keeps the radio buttons and the visible box in step. Listeners are notified because
		// readiness depends on the mode.
		git.setSelected ( bool );
		github.setSelected ( !bool );
		gitBox.setVisible( bool );
		githubBox.setVisible( !bool );
		notifyListeners();
	}


	/**
	 * Listener for github/git buttons.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		// Only the two radio buttons register this class as listener.
		if ( (JRadioButton) e.getSource() == github )
			showGit ( false );
		else if( (JRadioButton) e.getSource() == git )
			showGit ( true );
	}

	/**
	 * Fill fields from preferences file.
	 */
	private void fillFieldsFromPreferences() {
		
		// Only the stored value "1" selects local git. A missing or other value selects GitHub.
		// This call also sets box visibility and the radio state, since neither button is selected
		// initially.
		showGit ( "1".equals(PreferencesHandler.getValue(ISGIT_PREF)) );
		
		// Repository path
		fillFieldWith(repositoryPathField, PreferencesHandler.getValue(REPOPATH_PREF));

		// GIT user
		fillFieldWith(userField, PreferencesHandler.getValue(GITUSER_PREF));
		
		// Host
		fillFieldWith(hostField, PreferencesHandler.getValue(HOSTNAME_PREF));

		// Auth token - password value
		fillFieldWith(authTokenField, PreferencesHandler.getPasswordValue(AUTHTOKEN_PREF));

		// Repository owner
		fillFieldWith(repoOwnerField, PreferencesHandler.getValue(REPOWNER_PREF));

		// Repository name
		fillFieldWith(repoNameField, PreferencesHandler.getValue(REPNAME_PREF));
		
		// Branch
		fillFieldWith(branchNameField, PreferencesHandler.getValue(REPBRANCH_PREF));
	}

	/**
	 * Fill the input field if required value is found in preferences file.
	 * 
	 * @param field
	 * @param val
	 */
	private void fillFieldWith(JTextField field, String val) {

		// A missing preference leaves the field at its empty default.
		if (val != null)
			field.setText(val);
	}

	/**
	 * Add listeners to text field, to notify the listener when the text fields change.
	 */
	private void addFieldListeners() {

		// The branch field gets no listener. It is optional and isReady ignores it.
		addDocumentListner(repositoryPathField);
		addDocumentListner(userField);
		addDocumentListner(passwordField);

		addDocumentListner(hostField);
		addDocumentListner(authTokenField);

		addDocumentListner(repoOwnerField);
		addDocumentListner(repoNameField);
	}

	/**
	 * Add document listeners to text field, to notify the listener when the text changes.
	 * @param field
	 */
	private void addDocumentListner(JTextField field) {

		field.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent e) {

				notifyListeners();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {

				notifyListeners();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {

				notifyListeners();
			}
		});
	}

	public void addGitHubDetailsListener(GitHubDetailsListener listener) {
		
		listeners.add(listener);
	}

	/**
	 * Notify listeners about any change.
	 */
	private void notifyListeners() {

		for (GitHubDetailsListener listener : listeners) {
			listener.onGithubDetailsChanged();
		}
	}

	private String getToken() {

		// An empty password field gives "".
		return String.valueOf(authTokenField.getPassword());
	}

	/**
	 * Check if all required text fields of the selected mode were filled.
	 * 
	 * @return
	 */
	public boolean isReady() {

		// Both sets are checked, but only the one for the selected mode decides the result.
		// Whitespace counts as filled.
		boolean isGithubFieldsNotEmpty = (! hostField.getText().isEmpty()) &&
				(! getToken().isEmpty()) && 
				(! repoOwnerField.getText().isEmpty()) && 
				(! repoNameField.getText().isEmpty());
		
		boolean isGitFieldsNotEmpty = (! repositoryPathField.getText().isEmpty()) &&
				(! userField.getText().isEmpty()) && 
				(! String.valueOf(passwordField.getPassword()).isEmpty());

		// Returns true only when every required field of the current mode is non-empty.
		if ( (isGithubFieldsNotEmpty && !isGit()) || (isGitFieldsNotEmpty && isGit()) )
			return true;
		else
			return false;
	}
	
	/**
	 * Return the connection details (for GIT) by the text fields values.
	 * @return GitConnectionDetails
	 */
	public GitAPIWrapper.GitConnectionDetails getGitConnectionDetails() {

		return new GitAPIWrapper.GitConnectionDetails(repositoryPathField.getText(), userField.getText(), String.valueOf(passwordField.getPassword()));
	}

	
	/**
	 * Return the connection details (for GITHUB) by the text fields values.
	 * @return GitHubConnectionDetails
	 */
	public GitHubAPIWrapper.GitHubConnectionDetails getGitHubConnectionDetails() {

		// The branch may be an empty string.
		return new GitHubAPIWrapper.GitHubConnectionDetails(hostField.getText(), getToken(), repoOwnerField.getText(), repoNameField.getText(), branchNameField.getText());
	}
	
	/**
	 * utility method to discern if selected git or github
	 */
	public Boolean isGit (){
		return git.isSelected();
	}

	/**
	 * Set preference value.
	 * @param name
	 * @param value
	 */
	private void setValue(String name, String value) {
		PreferencesHandler.setValue(name, value);
	}
	
	/**
	 * Set preference value only if value isn't empty. This will be used in case of TextField as password.
	 * @param name
	 * @param value
	 */
	private void setPasswordValue(String name, String value) {
		
		// An empty token is not written, so a previously stored token stays when the field is
		// cleared.
		if (! "".equals(value))
			PreferencesHandler.setPasswordValue(name, value);
	}

	/**
	 * Save current fields values in preferences file.
	 */
	public void savePreferences() {
			
		// Stored as "1" or "0", matching the check in fillFieldsFromPreferences.
		setValue( ISGIT_PREF , isGit() ? "1" : "0");
		
		setValue( REPOPATH_PREF , repositoryPathField.getText());
		// The git password is never stored. Only the token goes through password storage.
		setValue( GITUSER_PREF , userField.getText());
		// Host
		setValue( HOSTNAME_PREF , hostField.getText());

		// Save Auth token - only if the user has specified a value.
		setPasswordValue(AUTHTOKEN_PREF, getToken());

		// Repository owner
		setValue( REPOWNER_PREF , repoOwnerField.getText());

		// Repository name
		setValue( REPNAME_PREF , repoNameField.getText());

		// Branch name
		setValue( REPBRANCH_PREF , branchNameField.getText());

		// Writes all values set above to the preferences file in one step.
		PreferencesHandler.savePreferences();
	}
	
	/**
	 * Called on every mode switch and every text change in a listened field.
	 */
	public interface GitHubDetailsListener {
		
		public void onGithubDetailsChanged();
	}
}

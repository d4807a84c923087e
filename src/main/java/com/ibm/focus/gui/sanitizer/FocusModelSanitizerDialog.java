package com.ibm.focus.gui.sanitizer;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.model.ProjectFolderFileChooser;
import com.ibm.focus.gui.utils.GUIDifferentAttributesReporter;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.sanitizer.FocusModelSanitizer;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Model Sanitizer main dialog
 */
public class FocusModelSanitizerDialog extends UIUtil.CenteredDialog
{
	//Fields:
	private final CartesianProductModelProject curModelProj;
	private CartesianProductModel curModel;
	/**
	 * Holds the After names shown in the table. The rename buttons change it directly, and OK
	 * passes it to the sanitizer.
	 */
	private RenameData renameData;
	
	
	//GUI fields
	private JTable namesTable;
	private JTextField illegalNameField;
	private JLabel illegalNameLabel;
	

	/* ****************************************** */
	/* *************** CTORS ******************** */
	/* ****************************************** */
	
	/**
	 * Create a model sanitizer dialog responsible for anonymizing
	 * the current model and trace (if exists). 
	 * Note: an {@link AssertionError} exception will be thrown if the given <code>CartesianProductModelProject</code> is not in a valid state. 
	 * 
	 * @param owner	parent mainframe (used as location reference)
	 * @param modelProject 	pointer to the current model project
	 * @throws AssertionError 	when the model is not in a valid state
	 */
	public FocusModelSanitizerDialog(Frame owner, CartesianProductModelProject modelProject) {
		super(owner, "FoCuS Model Sanitizer");
		this.curModelProj = modelProject;
		this.curModel = modelProject.getModel();
		// This is thrown after the dialog has been constructed by super(), so the caller gets the
		// error and the dialog is never shown.
		if (curModel.getStatus() == Status.ERROR){
			throw new AssertionError("Sanitizer should be disabled as long as the model has errors");
		}
		renameData = new RenameData();
		// Every attribute and auxiliary variable starts out auto-renamed, so pressing OK without
		// touching anything anonymizes the whole model.
		renameData.renameAll(curModel.getAttributesAndAuxVars());
		
		Container contentPane = getContentPane();
		{
			JPanel mainPanel = new JPanel();
			mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
			{
				//--------- the panel with the attributes' names table:
				Component namesPanel = getNamesPanel();
				
				mainPanel.add(namesPanel);
				contentPane.add(mainPanel, BorderLayout.CENTER);
			}
		}
		{
			//----------------The OK and cancel buttons:
			JPanel buttonsPanel = new JPanel();
			{
				JButton okBtn = new JButton("OK");
				buttonsPanel.add(okBtn);
				okBtn.addActionListener (new ActionListener () {
					public void actionPerformed(ActionEvent e) {
						okPressed();
					}
				});

				JButton cancelBtn = new JButton("Cancel");
				buttonsPanel.add(cancelBtn);
				cancelBtn.addActionListener (new ActionListener () {
					public void actionPerformed(ActionEvent e) {
						FocusModelSanitizerDialog.this.dispose();
					}
				});

			}
			contentPane.add(buttonsPanel, BorderLayout.SOUTH);
		}
		{
			//---------------------------- Adding To JMenu Bar
			JMenuItem ddHelpItem = new JMenuItem("Sanitizing Models");
			ddHelpItem.addActionListener(new HelpItem("Sanitizer", this));

			JMenu helpMenu = new JMenu("Help");
			helpMenu.setMnemonic(KeyEvent.VK_H);
			helpMenu.add(ddHelpItem);

			JMenuBar menuBar = new JMenuBar();
			menuBar.add(helpMenu);
			setJMenuBar(menuBar);
		}

		pack();
		// Shown from the constructor, so every component and the menu bar must be added before
		// this call.
		setVisible(true);
	}
	
	/* ****************************************** */
	/* *************** METHODS ****************** */
	/* ****************************************** */ 
	/**
	 * @return the {@link RenameData} built by the dialog
	 */
	RenameData getRenameData() {
		// This is the live instance. The name for illegal entities is only stored in it when Enter
		// is pressed in the field or OK is pressed.
		return renameData;
	}
	
	private JPanel getNamesPanel() {
		// Declared final so that the selection listener added at the end of this method can enable
		// and disable these buttons.
		final JButton renameSelectedBtn;
		final JButton maintainSelectedBtn;
		JPanel ret = new JPanel(new BorderLayout());
			{
				//--------------the table
				namesTable = new RenameTable(new RenameTableModel(curModel), this);
				ret.add(new JScrollPane(namesTable), BorderLayout.CENTER );
				{
					//-------------buttons:
					JPanel buttonsPanel = new JPanel();
					buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.Y_AXIS));
					{
						//Autorename all button:
						JButton renameAllBtn = new JButton("Auto Rename all");
						renameAllBtn.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								renameAll();
							}
						});
						buttonsPanel.add(renameAllBtn);

						//Autorename selected button:
						renameSelectedBtn = new JButton("Auto Rename selected");
						renameSelectedBtn.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								renameSelected();
							}
						});
						// Starts disabled and is enabled by the selection listener only while at
						// least one row is selected.
						renameSelectedBtn.setEnabled(false);
						buttonsPanel.add(renameSelectedBtn);
						
						maintainSelectedBtn = new JButton("Maintain names of selected");
						maintainSelectedBtn.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent arg0) {
								maintainSelected();
								
							}
						});
						maintainSelectedBtn.setEnabled(false);
						buttonsPanel.add(maintainSelectedBtn);

						//Maintain all button:
						JButton maintainAllBtn = new JButton("Maintain all original names");
						maintainAllBtn.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								maintainAll();
							}
						});
						buttonsPanel.add(maintainAllBtn);

					}
					ret.add(buttonsPanel, BorderLayout.EAST);
				}
				//The panel for the illegal names:
				{
					illegalNameLabel = new JLabel("Attributes and values that appear in the tests but do not exist in the model will be renamed to:");
					
					//The field with the name to be used for illegal entities:
					illegalNameField = new JTextField(10);
					// The field starts with the name already held by renameData.
					illegalNameField.setText(renameData.getNameForIllegals());
					//Invoked when the user presses <Enter> while this field has focus.
					illegalNameField.addActionListener(
							new ActionListener() {
								public void actionPerformed(ActionEvent evt) {
									//Save the text in the field to the renameData:
									String text = illegalNameField.getText();
									// Typed text reaches renameData only here or in okPressed.
									// Cancel discards any text that was not saved.
									renameData.setNameForIllegals(text);
									illegalNameField.selectAll();
								}
							});
	
					JPanel illegalNamePanel = new JPanel(new BorderLayout());
	
					illegalNamePanel.add(illegalNameLabel, BorderLayout.WEST);
					illegalNamePanel.add(illegalNameField, BorderLayout.CENTER);
					ret.add(illegalNamePanel, BorderLayout.PAGE_END);
				}
			}
			
			namesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
				@Override
				public void valueChanged(ListSelectionEvent evt) {
					// A full data change in the table clears the selection, so after any of the
					// rename or maintain actions both buttons turn disabled again.
					renameSelectedBtn.setEnabled(namesTable.getSelectedRowCount() > 0);
					maintainSelectedBtn.setEnabled(namesTable.getSelectedRowCount() > 0);
				}});
			return ret;
	}

	/**
	 * Rename the user-selected attributes and values
	 */
	private void renameSelected() {
		int ans = JOptionPane.showConfirmDialog(this, "This will overwrite names of selected attributes. Are you sure?", "Maintain selected", JOptionPane.YES_NO_OPTION);
		if(ans != JOptionPane.YES_OPTION) {
			return;
		}
		
		int[] selectedRows = namesTable.getSelectedRows();
		// Only the selected rows are renamed. renameData is changed directly, so the table model
		// is told afterwards to reload all rows.
		renameData.autoRename(curModel, selectedRows);
		
		((RenameTableModel)namesTable.getModel()).fireTableDataChanged();
	}
	
	/**
	 * Keep the user-selected attributes and values unchanged
	 */
	private void maintainSelected() {
		int ans = JOptionPane.showConfirmDialog(this, "This will overwrite names of selected attributes. Are you sure?", "Maintain selected", JOptionPane.YES_NO_OPTION);

		if(ans != JOptionPane.YES_OPTION) {
			return;
		}
		
		int[] selectedRows = namesTable.getSelectedRows();
		// Only the selected rows get their original names back. The other rows keep their current
		// After names.
		renameData.clearAttributes(curModel, selectedRows);
		
		((RenameTableModel)namesTable.getModel()).fireTableDataChanged();
	}
	
	/**
	 * Keep all attributes and values unchanged
	 */
	private void maintainAll() {
		int ans = JOptionPane.showConfirmDialog(this, "This will revert all \"After\" names to be equal to the \"Before\" ones. Are you sure?", "Maintain all", JOptionPane.YES_NO_OPTION);

		if(ans != JOptionPane.YES_OPTION) {
			return;
		}
		
		// Per the confirmation text, every After name becomes equal to its Before name.
		renameData.clearAll();
		
		((RenameTableModel)namesTable.getModel()).fireTableDataChanged();
	}
	
	/**
	 * Automatically rename all model attributes and values
	 */
	private void renameAll() {
		int ans = JOptionPane.showConfirmDialog(this, "This will overwrite all \"After\" names. Are you sure?", "Rename all", JOptionPane.YES_NO_OPTION);

		if(ans != JOptionPane.YES_OPTION) {
			return;
		}

		// Regenerates names for all attributes and auxiliary variables, overwriting any names that
		// were kept through the maintain actions.
		renameData.renameAll(curModel.getAttributesAndAuxVars());
		
		((RenameTableModel)namesTable.getModel()).fireTableDataChanged();
	}

	/**
	 * Called when the 'OK' button is pressed.
	 */
	private void okPressed()
	{
		// The wait cursor is restored in the finally block, including on the early return when the
		// folder chooser is cancelled.
		Cursor saveCursor = getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
		
			//1- Open folder dialog for the user to select a destination where the obfuscated files will be placed.
			ProjectFolderFileChooser modelChooser = new ProjectFolderFileChooser();
			// the current directory is the parent of the current model folder
			modelChooser.setCurrentDirectory(curModel.getDir().getParentFile());
			// Null means the user cancelled. The dialog then stays open with its rename data
			// unchanged.
			File newFolder= modelChooser.getProjectFolderPath(FocusModelSanitizerDialog.this);
			if (newFolder==null){ //The action was cancelled.
				return;
			}
			
			//2 - Get the rename data from the dialog to the renameData instance:
			renameData.setNameForIllegals(illegalNameField.getText());
			
			//3- Perform the sanitize action.
			// A FocusModelSanitizer instance with the current model project will perform the
			// sanitize operation.
			FocusModelSanitizer modelSanitizer = new FocusModelSanitizer(curModelProj, renameData, new GUIDifferentAttributesReporter(FocusModelSanitizerDialog.this));
			// The name for illegal entities is read from the field just before this call, so text
			// typed without pressing Enter is still used. Reporting of differing attributes goes
			// through the GUI reporter, which is why that exception is caught silently below.
			modelSanitizer.sanitize(newFolder);
			
			// 4 - inform user of success
			String msg = "Model "+(curModelProj.getArtifactSubFolder(CartesianProductModelProject.ModelProjectArtifactType.REPORTS_INPUTS).isDirectory()?"and traces ":"")+"sanitized successfully";
			// The message mentions traces when the project has a REPORTS_INPUTS folder.
			JOptionPane.showMessageDialog(this, msg, "Model Sanitizer", JOptionPane.INFORMATION_MESSAGE);
			// The dialog closes only on success. On any caught error it stays open so the user can
			// retry.
			dispose();
		}
		catch (IOException ex){
			GeneralExceptionHandler.showErrorMessageDialog(this, ex.getMessage());	
		}
		catch (ErrorMessageException ex){
			GeneralExceptionHandler.showErrorMessageDialog(this, ex.getMessage());
		}
		catch (DifferentAttributesEncounteredException ex){
			//Already reported through the GUIDifferentAttributesReporter
		}
		catch (InvalidFileException ex){
			GeneralExceptionHandler.showErrorMessageDialog(this, ex.getMessage());
		}	
		catch (LimitedVersionExceptions.LimitedVersionException ex){
			GeneralExceptionHandler.showErrorMessageDialog(this, ex.getMessage());
		} 
		finally {
			setCursor(saveCursor);
		}
	}

}

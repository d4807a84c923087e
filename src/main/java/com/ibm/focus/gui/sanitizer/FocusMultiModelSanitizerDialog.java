package com.ibm.focus.gui.sanitizer;

import com.ibm.contest.shared.FileUtilities;
import com.ibm.focus.app.MainFrame;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.model.ProjectFolderFileChooser;
import com.ibm.focus.gui.utils.DirSelectionPanel;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.sanitizer.Obfuscator;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class FocusMultiModelSanitizerDialog extends UIUtil.CenteredDialog {
		
	/**
	 * Set once by the constructor and read by okPressed for both the chooser's start folder and
	 * the list to sanitize.
	 */
	private DirSelectionPanel projectDirsSelectionPanel;

	
	public FocusMultiModelSanitizerDialog(MainFrame main) {
		super(main, "Sanitize multiple model project versions");
		
		// This runs first because it installs the BorderLayout; a layout set after the buttons
		// were added would not know their SOUTH position.
		projectDirsSelectionPanel = addDirsSelectionBox();

		JPanel buttonsPanel = createButtons();
		this.add(buttonsPanel, BorderLayout.SOUTH);
		// The dialog is sized here but not shown; the caller must make it visible.
		pack();
	}
	
	private DirSelectionPanel addDirsSelectionBox(){
		
		Box fileBox = new Box(BoxLayout.Y_AXIS);
		this.setLayout(new BorderLayout());
		
		DirSelectionPanel dirSelPanel = new DirSelectionPanel(FileUtilities.CURRENT_WORKING_DIR);
		fileBox.add(dirSelPanel);
		// The empty border leaves 10 pixels above, 5 on the left, 8 below and 5 on the right of
		// the folder box.
		fileBox.setBorder(BorderFactory.createEmptyBorder(10, 5, 8, 5));
		
		this.add(fileBox, BorderLayout.NORTH);
		
		return dirSelPanel;	
	}

	private JPanel createButtons() {
		JButton cancelButton = createCancelButton();
		JButton okButton = createOkButton();

		JPanel buttonsPanel = new JPanel();
		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);
		return buttonsPanel;
	}
		
	private JButton createCancelButton() {
		JButton cancelButton =  new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();				
			}
		});
		return cancelButton;
	}
	private JButton createOkButton() {
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okPressed();				
			}
		});
		return okButton;
	}
	
	protected void okPressed(){
		
		// With no folders selected, OK simply closes the dialog without sanitizing anything.
		if(projectDirsSelectionPanel.getFiles().isEmpty()){
			this.dispose();
			return;
		}
		//Open folder dialog for the user to select a destination where the obfuscated files will be placed
		ProjectFolderFileChooser modelChooser = new ProjectFolderFileChooser();
		// The chooser opens in the parent of the first selected folder, so selecting work/projA
		// and work/projB starts it in work.
		modelChooser.setCurrentDirectory(((File) projectDirsSelectionPanel.getFiles().get(0)).getParentFile());
		File newFolder= modelChooser.getProjectFolderPath(FocusMultiModelSanitizerDialog.this);
		// A null result means the chooser was cancelled, and the dialog stays open.
		if (newFolder==null){ //The action was cancelled.
			return;
		}
		
		// The wait cursor is set only after a destination is chosen, and the finally block
		// restores it on every exit path, including errors.
		Cursor saveCursor = this.getCursor();
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
		
			List<File> projFolders = projectDirsSelectionPanel.getFiles();
			
			Obfuscator obfuscator = new Obfuscator();
			obfuscator.obfuscateModelProjectVersions(projFolders, newFolder);
			
			JOptionPane.showMessageDialog(this, "Model project versions sanitized successfully", "Multi Model Versions Sanitizer", JOptionPane.INFORMATION_MESSAGE);
			
			// The message dialog is modal, so the window closes only after the user dismisses the
			// success message.
			this.dispose();
		}
		catch (IOException ex){
			GeneralExceptionHandler.showErrorMessageDialog(this, ex.getMessage());	
		}
		catch (ErrorMessageException ex){
			GeneralExceptionHandler.showErrorMessageDialog(this, ex.getMessage());
		}
		catch (DifferentAttributesEncounteredException ex){
			//Deliberately ignored
		}
		catch (InvalidFileException ex){
			GeneralExceptionHandler.showErrorMessageDialog(this, ex.getMessage());
		}	
		catch (LimitedVersionExceptions.LimitedVersionException ex){
			GeneralExceptionHandler.showErrorMessageDialog(this, ex.getMessage());
		} 
		finally {
			// Restoring the saved cursor here covers the swallowed
			// DifferentAttributesEncounteredException too, which shows no message and leaves the
			// dialog open.
			this.setCursor(saveCursor);
		}
	}
}

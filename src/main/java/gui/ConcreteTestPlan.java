/*
 * Shows the concrete tasks as a modal table dialog, with one column per attribute name, and
 * exports them to a file the user picks. The constructor copies each task list into a string grid
 * for the JTable and also keeps the original lists. The export button runs the save-dialog helper
 * on a chooser filtered to csv, then builds a TestPlan from the stored names and tasks to write
 * the file. Write failures appear in an error dialog.
 */
package gui;

import gui.utils.FileDialogUtil;
import gui.utils.UIUtil;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import model.TestPlan;

import com.ibm.focus.gui.utils.GeneralExceptionHandler;

/**
 * The dialog which shows test plan's table
 */
public class ConcreteTestPlan extends UIUtil.CenteredDialog {
	
	private JTable testPlanTable;
	/**
	 * The file chooser opens in the process's working directory.
	 */
	private File currentDirectory =  new File(System.getProperty("user.dir"));
	private List<String> attributesNames;
	private List<List<String>> tasks;
	private final JButton exportToCSV;
	private final JFileChooser fileChooser;
	
	
	public ConcreteTestPlan(Window owner, List<String> attributeNames, List<List<String>> tasks) {
		super(owner, "Concrete Test Plan", true);//create modal owner's dialog
		exportToCSV = new JButton("Export to csv");
		this.attributesNames = attributeNames;
		this.tasks = tasks;
		String[] colsNames = new String[attributeNames.size()];
		attributeNames.toArray(colsNames);
		String[][] rows = new String[tasks.size()][];
		for(int i = 0; i < tasks.size(); i++){
			rows[i] = new String[attributeNames.size()];
			// Fills the preallocated row in place; a task shorter than the attribute list leaves
			// its trailing cells null.
			tasks.get(i).toArray(rows[i]);
		}
		testPlanTable = new JTable(rows, colsNames);
		setColsWidth();
		add(new JScrollPane(testPlanTable,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
		//add buttons
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.add(exportToCSV);
		add(buttonsPanel, BorderLayout.SOUTH);
		fileChooser = new JFileChooser(currentDirectory);
		FileDialogUtil.setExtensionFilter(fileChooser, "csv");
		exportToCSV.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exportToCSV();
				
			}
		});
		pack();
	}

	
	private void exportToCSV(){
		File file = FileDialogUtil.verifySaveDialog(fileChooser, this);
		// Nothing is written when the helper returns null.
		if(file != null){
			try{
				printTestPlan(file);
			}
			catch(IOException e){
				GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			}
		}
	}
	/**turns off column auto resizing when the table is wider than the dialog*/
	private void setColsWidth() {
		if(testPlanTable.getPreferredSize().width >
					getPreferredSize().width){
			testPlanTable.setAutoResizeMode(
					JTable.AUTO_RESIZE_OFF);
		}
	}
	
	
	private void printTestPlan(File outputFile) throws IOException{
		// A new TestPlan is built on every export from the lists held since construction.
		TestPlan testPaln = new TestPlan(attributesNames,tasks);
		testPaln.printTestPlan(outputFile);
	}
}

/*
 * Turns a model's good-path and bad-path task lists into a test plan of value rows and opens
 * MainDialog on it. The constructor does all the work. It asks which paths to export, turns each
 * task into a list of its values, then shows the dialog with the model's attribute names and the
 * project's ATC mapping file. If the choice dialog is closed, nothing is shown; an IOException is
 * reported in an error box.
 */
package com.ibm.focus.focusData.exporters;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.model.cp.CartesianProductModel;

import gui.MainDialog;

import java.awt.Frame;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import model.ATCMappingWrapper;

import com.ibm.focus.gui.utils.GeneralExceptionHandler;

public class ATCExporter {
	public ATCExporter(Frame owner, CartesianProductModel model, List<Task> goodPath, List<Task> badPath) {
		ATCMappingWrapper atcMapping = model.getParentProject().getAtcMapping();
		List<List<String>> testplan = getTestPlan(goodPath, badPath);

		if (testplan == null) {
			return;
		}

		List<String> attributes = model.getAttributes().getNames();

		try {
			MainDialog atcDialog = new MainDialog(owner, attributes, testplan, atcMapping.getMappingFile());
			atcDialog.setVisible(true);
		} catch (IOException e) {
			GeneralExceptionHandler.showErrorMessageDialog(owner, e.getMessage());
		}

	}

	private List<List<String>> getTestPlan(List<Task>  goodPath, List<Task> badPath) {
		List<List<String>> testplan = new ArrayList<List<String>>();
		
		int choice = 0;
		// With an empty bad path no question is asked and choice stays 0, which exports only the
		// good path.
		if (badPath.size() > 0) {
			Object[] options = new String[] { "Good Path", "Bad Path", "Both" }; 
			choice = JOptionPane.showOptionDialog(null, "What Test Plan to Export?", "Export Options",
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, null);
			// JOptionPane returns -1 (CLOSED_OPTION) when the dialog is closed without a button
			// being pressed.
			if (choice == -1) {
				testplan = null;
				return null;
			}
		}
		
		
		boolean exportGoodPath = false;
		boolean exportBadPath = false;
        
		switch(choice) {
		case 0:
			exportGoodPath = true;
			break;
		case 1:
			exportBadPath = true;
			break;
		case 2:
			exportGoodPath = true;
			exportBadPath = true;
			break;
		}
		
		if (exportGoodPath) {
			for (Task task : goodPath) {
				testplan.add(getTestCase(task));				
			}
			
		}
		
		if (exportBadPath) {
			for (Task task : badPath) {
				testplan.add(getTestCase(task));				
			}
		}
		
		return testplan;

	}
	
	private List<String> getTestCase(Task task) {
		// Values are read for indexes 0 to size-1, so each row keeps the task's column order.
		List<String> testCase = new ArrayList<String>(task.size());
		for (int i=0; i < task.size(); i++) {
			testCase.add(task.getValueAt(i));
		}
		return testCase;
	}

}

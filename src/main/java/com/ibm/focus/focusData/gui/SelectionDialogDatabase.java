/*
 * Selection dialog that returns the panel's selections as a map from keys to string lists,
 * optionally rejecting an empty map. okCallback validates the panel and fetches the selections. A
 * null result keeps the dialog open without a message. An empty map, when required to be
 * non-empty, is cleared and reported as an error. Otherwise the dialog disposes, and getSelections
 * returns the accepted map, or null if none was accepted.
 */
package com.ibm.focus.focusData.gui;

import com.ibm.focus.gui.model.ISelectionPanel;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.SelectionDialog;

import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

public class SelectionDialogDatabase extends SelectionDialog {

	private static final String EMPTY_SELECTION_ERROR_MSG = "Must select at least one item!";
	Map<String, List<String>> selection = null;
	private boolean mustSelect;
	
	/**
	 * Constructor  
	 * @param selectionPanel panel providing the selections
	 * @param title dialog title
	 * @param mustSelectAtLeastOne whether an empty selection is rejected
	 */
	public SelectionDialogDatabase(ISelectionPanel selectionPanel,String title, boolean mustSelectAtLeastOne){
		super(selectionPanel, title);
		this.mustSelect = mustSelectAtLeastOne;
	}

	
	@Override
	protected void okCallback() {
		if (!selectionPanel.validateSelection()){
			return;
		}
		selection = (Map<String, List<String>>)selectionPanel.getSelections();
		if (selection == null){
			return;
		}
		// Resetting selection to null keeps getSelections from returning the rejected empty map.
		if (mustSelect && selection.keySet().isEmpty()){
			selection = null;
			GeneralExceptionHandler.showErrorMessageDialog(this, EMPTY_SELECTION_ERROR_MSG);
			return;
		}
		dispose();
	}
	
	public Map<String, List<String>>  getSelections(){
		return selection;
	}

	@Override
	protected void addToMainPanelNorth(JPanel mainPanel) {
		return; // nothing to add here
	}	
}

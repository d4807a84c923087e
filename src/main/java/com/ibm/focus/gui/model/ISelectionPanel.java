package com.ibm.focus.gui.model;

import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/**
 * An ISelectionPanel is a generic interface to panel where the user select
 * model objects.
 */
public abstract class ISelectionPanel extends JPanel {
	/**
	 * Each key maps to the list of values chosen for it.
	 */
	public abstract Map<String, List<String>> getSelections();
	
	public abstract boolean validateSelection();
}

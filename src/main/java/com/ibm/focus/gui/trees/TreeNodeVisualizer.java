package com.ibm.focus.gui.trees;

/**
 * Visualiser of tree nodes.
 * 
 */
public interface TreeNodeVisualizer {
	/**
	 * Returns the display text, possibly HTML, for a node in its current selected and expanded
	 * state.
	 */
	public String getPresentation(Object node, boolean selected, boolean expanded);
}

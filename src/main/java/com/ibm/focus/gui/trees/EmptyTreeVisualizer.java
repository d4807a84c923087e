/*
 * Presents every node as the same fixed message given at construction.
 */
package com.ibm.focus.gui.trees;

public class EmptyTreeVisualizer implements TreeNodeVisualizer {
	
	private final String message;
	
	public EmptyTreeVisualizer(String message) {
		this.message = message;
	}

	public String getPresentation(Object node, boolean selected,
			boolean expanded) {
		return message;
	}

}

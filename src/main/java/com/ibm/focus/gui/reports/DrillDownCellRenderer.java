package com.ibm.focus.gui.reports;

import com.ibm.focus.gui.utils.PreferencesHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * This class is a subclass of {@link DefaultTreeCellRenderer} that renders each cell of the tree.
 * Its background and text color depend on the corresponding tree node color.
 * An attempt to make things more visible.
 */
class DrillDownCellRenderer extends DefaultTreeCellRenderer {

	DrillDownCellRenderer() {
		super();

		/* set all icons to null */
		setOpenIcon(null);
		setClosedIcon(null);
		setLeafIcon(null);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean focus) {
		// Every value passed in must be a ReportTreeNode. Any other node type throws
		// ClassCastException.
		ReportTreeNode node = (ReportTreeNode)value;

		Color color = node.getColor();

		// Unselected cells use the node color as background with reversed text. Selection swaps
		// the two, so a selected row appears in inverted colors.
		setBackgroundNonSelectionColor(color);
		setTextNonSelectionColor(PreferencesHandler.getReverseColor(color));
		setBackgroundSelectionColor(PreferencesHandler.getReverseColor(color));
		setTextSelectionColor(color);

		/* make font bold if this cell is selected */
		Font font = getFont();

		// The same renderer component paints every cell, so the font style must be reset for
		// unselected cells too. Otherwise a bold style would carry over to the next row.
		if (sel) {
			if (font != null) {
				setFont(font.deriveFont(Font.BOLD)); // bold style if selected
			}
		} else {
			if (font != null) {
				setFont(font.deriveFont(Font.PLAIN)); // plain style if not
														    // selected
			}
		}

		// The colors and font are set before this call because the superclass applies them to the
		// label. Its return value is this same component.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);

		return this;
	}

}

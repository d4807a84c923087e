package com.ibm.focus.gui.sanitizer;

import com.ibm.focus.model.Attribute;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * A tree showing one attribute and its values inside a cell of the rename table. One tree paints
 * or edits many rows: every setAttribute call rebuilds it for the given attribute. Subclasses
 * decide which names the nodes show.
 */
@SuppressWarnings("serial")
abstract class AbstractAttrValsTree extends JTree {
	/** The attribute shown, set by setAttribute. */
	Attribute attr;

	AbstractAttrValsTree() {
		// Lets NewNamesTree rename nodes in place.
		setEditable(true);
	}

	/**
	 * @return the root node for attr, with its values as children.
	 */
	abstract TreeNode getTreeNode();

	/**
	 * Shows attr expanded, so all its values are visible, in the colours of the table cell.
	 */
	void setAttribute(Attribute attr, boolean isSelected, boolean hasFocus, JTable table) {
		this.attr = attr;
		setModel(new DefaultTreeModel(getTreeNode()));
		expandRow(0);

		Color foreground = isSelected ? table.getSelectionForeground() : table.getForeground();
		Color background = isSelected ? table.getSelectionBackground() : table.getBackground();
		setForeground(foreground);
		setBackground(background);
		setBorder(hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder") : BorderFactory.createEmptyBorder(1, 1, 1, 1));

		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		renderer.setTextNonSelectionColor(foreground);
		renderer.setBackgroundNonSelectionColor(background);
		setCellRenderer(renderer);
	}
}

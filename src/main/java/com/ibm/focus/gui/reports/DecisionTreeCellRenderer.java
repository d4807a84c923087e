package com.ibm.focus.gui.reports;

import com.ibm.focus.reports.DecisionTree;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Paints the nodes of a decision tree report in the colours the node gives: the outputs at the
 * leaves on green, or red for "Illegal", the conditions above them on white.
 */
@SuppressWarnings("serial")
class DecisionTreeCellRenderer extends DefaultTreeCellRenderer {

	DecisionTreeCellRenderer() {
		setOpenIcon(null);
		setClosedIcon(null);
		setLeafIcon(null);
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean focus) {
		DecisionTree.Node node = (DecisionTree.Node)value;
		setBackgroundNonSelectionColor(node.getBgColor());
		setTextNonSelectionColor(node.getColor());
		return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);
	}
}

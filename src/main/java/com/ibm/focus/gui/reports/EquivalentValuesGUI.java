package com.ibm.focus.gui.reports;

import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.reports.EquivalentValues;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The Equivalent Values report window: the report's tree, opened expanded, with its text in the
 * colour of each node, and the drill-down frame's CSV export.
 */
@SuppressWarnings("serial")
class EquivalentValuesGUI extends DrillDownFrame {

	EquivalentValuesGUI(CartesianProductModel model, EquivalentValues report) {
		super(report, model.getParentProject(), new ValuesNodeRenderer(), true);
		setTitle(EquivalentValues.REPORT_NAME);
	}

	private static class ValuesNodeRenderer extends DefaultTreeCellRenderer {
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean focus) {
			setTextNonSelectionColor(((EquivalentValues.ValuesNode)value).getColor());
			return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);
		}
	}
}

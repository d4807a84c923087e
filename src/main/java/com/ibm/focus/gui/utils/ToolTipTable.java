package com.ibm.focus.gui.utils;

import com.ibm.focus.model.Attributes;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A table with tooltips: a column header whose name is an attribute's shows that attribute's
 * description, and a cell shows the tooltip its renderer gives or else its own text, which is
 * then readable even in a column too narrow for it.
 */
@SuppressWarnings("serial")
public class ToolTipTable extends JTable {
	private final Attributes attrs;

	public ToolTipTable(TableModel model, Attributes attrs) {
		super(model);
		this.attrs = attrs;
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		String tooltip = super.getToolTipText(event);
		if (tooltip != null)
			return tooltip;
		int row = rowAtPoint(event.getPoint());
		int column = columnAtPoint(event.getPoint());
		if (row < 0 || column < 0)
			return null;
		Object value = getValueAt(row, column);
		if (value == null || value.toString().isEmpty())
			return null;
		return UIUtil.createPrettyTooltip(value.toString());
	}

	@Override
	protected JTableHeader createDefaultTableHeader() {
		return new JTableHeader(columnModel) {
			@Override
			public String getToolTipText(MouseEvent event) {
				int column = columnAtPoint(event.getPoint());
				if (column < 0)
					return null;
				// -1 for the Index column and for columns that are not attributes.
				int attrIndex = attrs.getNameIndex(getColumnName(column));
				if (attrIndex < 0)
					return null;
				String description = attrs.get(attrIndex).getDescription();
				if (description == null || description.isEmpty())
					return null;
				return UIUtil.createPrettyTooltip(description);
			}
		};
	}
}

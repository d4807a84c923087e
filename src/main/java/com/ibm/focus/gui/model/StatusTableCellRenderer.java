/*
 * Table cell renderer for cells that hold an element with a status: it shows a status icon sized
 * to the row and an HTML tooltip listing the element's problems. The cell value is cast to
 * IElementWithStatus and its status picks one of three images. The image is rescaled to two pixels
 * less than the row height, and the problem messages are joined into the tooltip.
 */
package com.ibm.focus.gui.model;

import com.ibm.contest.shared.java5.FileUtilities5;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.IElementWithStatus;
import com.ibm.focus.model.Status;

import java.awt.Component;
import java.awt.Image;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class StatusTableCellRenderer extends DefaultTableCellRenderer {

	public StatusTableCellRenderer() {
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Null cells clear both icon and tooltip, because this one renderer instance is reused for
		// every cell and would otherwise keep the previous cell's icon.
		if (value == null) {
			setIcon(null);
			setToolTipText(null);
			return this;
		}
		IElementWithStatus element = (IElementWithStatus)value;
		Status status = element.getStatus();
		Icon icon = null;
		String tooltip = "";
		switch (status) {
			case VALID:
				icon = new ImageIcon(FileUtilities5.getPath(null, "images", "ok.gif").getPath());
				break;
			case ERROR:
				icon = new ImageIcon(FileUtilities5.getPath(null, "images", "x.gif").getPath());
				break;
			case UNPARSED:
				// Unparsed elements use the same image as errors.
				icon = new ImageIcon(FileUtilities5.getPath(null, "images", "x.gif").getPath());
				break;
			case WARNING:
				icon = new ImageIcon(FileUtilities5.getPath(null, "images", "warning.gif").getPath());
				break;
			default:
				// Any other status also clears the icon and tooltip.
				setIcon(null);
				setToolTipText(null);
				return this;
		}
		// Example: a row height of 18 gives a 16x16 icon scaled with smooth filtering.
		icon = new ImageIcon(((ImageIcon) icon).getImage().getScaledInstance(table.getRowHeight() - 2, table.getRowHeight() - 2, Image.SCALE_SMOOTH));
		setIcon(icon);

		tooltip = getProblemsTooltip(element);
		setToolTipText(UIUtil.createPrettyTooltip(tooltip));
		return this;
	}

	private String getProblemsTooltip(IElementWithStatus element) {
		StringBuilder statusMsg = new StringBuilder();
		// No problems returns null instead of an empty string.
		if (element.getProblems().size() == 0) {
			return null;
		}
		for (List<String> problemsForStatus : element.getProblems().values())
			for (String problem : problemsForStatus) {
				if (statusMsg.length() > 0)
					statusMsg.append("<br>");
				statusMsg.append(problem);
			}
		// Messages from all status groups are joined with <br>, but the <html> wrapper is added
		// only when the problems map has more than one key.
		if (element.getProblems().size() > 1)
			statusMsg.insert(0, "<html>").append("</html>");
		return statusMsg.toString();
	}
}

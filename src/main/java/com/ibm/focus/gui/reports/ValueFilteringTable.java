/*
 * Shows a single-row table above a TasksTable; from the second column on, each cell is a combo box
 * that lets the user tick or untick each value of an attribute. The ticked values live in
 * selectedValues, one set per attribute name. The combo items read their ticks from it when built
 * and write back to it when toggled, and then every registered ValueFilterListener is notified.
 * Column widths follow the tasks table through a column model listener, and columnsChanged
 * rebuilds the model and renderers when the tasks table's columns change while keeping the current
 * ticks.
 */
package com.ibm.focus.gui.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.gui.utils.ComboTableCellEditor;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.IllegalComponentStateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class ValueFilteringTable extends JTable {
	/**
	 * Maps an attribute name to the set of values currently ticked; a value missing from the set
	 * is filtered out.
	 */
	private Map<String, Set<String>> selectedValues;
	private List<ValueFilterListener> listeners;
	private final List<String> selectedAttributes;
	private final List<String> selectedAuxAttributes;
	private final Model model;

	/**
	 * Draws each list entry as a checkbox, and draws the closed combo as a summary of all the
	 * ticks.
	 */
	static class FilterComboCellRenderer extends JLabel implements
			ListCellRenderer<SelectedValue> {

		/**
		 * One checkbox is reused for every row and is updated from the value before being
		 * returned.
		 */
		JCheckBox cb = new JCheckBox();

		private FilterComboCellRenderer() {
		}

		@Override
		public Component getListCellRendererComponent(
				JList<? extends SelectedValue> list, SelectedValue obj,
				int index, boolean isSelected, boolean cellHasFocus) {
			// Swing passes index -1 when drawing the closed combo itself, so that case shows a
			// summary instead of one value.
			if (index >= 0) {
				SelectedValue v = obj;
				cb.setText(v.value);
				cb.setSelected(v.selected);
				cb.setToolTipText(UIUtil.createPrettyTooltip(v.value));
				return cb;
			} else {
				boolean someSelected = false;
				boolean someNotSelected = false;
				ListModel<?> listModel = list.getModel();
				for (int i = 0; i < listModel.getSize(); ++i) {
					SelectedValue v = (SelectedValue) listModel.getElementAt(i);
					if (!v.selected) {
						someNotSelected = true;
					} else {
						someSelected = true;
					}
				}

				// Mixed ticks show "Filtered"; no ticks, which includes an empty list, show "None
				// selected"; all ticked show "All Values".
				if (someSelected && someNotSelected) {
					setText("Filtered");
				} else if (!someSelected) {
					setText("None selected");
				} else {
					setText("All Values");
				}

				return this;
			}
		}
	}

	public ValueFilteringTable(TasksTable<Task> tasksTable, Model model,
			List<String> selectedAttributes, List<String> selectedAuxAttributes) {
		super(getTableModel(tasksTable));
		this.selectedAttributes = selectedAttributes;
		this.selectedAuxAttributes = selectedAuxAttributes;
		this.model = model;
		// Every value starts ticked, matching the combo items, which take their ticks from
		// selectedValues.
		initSelectedValues();
		listeners = new LinkedList();
		// The listener copies widths into this table's columns, which exist once the superclass
		// constructor has set the model.
		syncColumnWidths(tasksTable);
		// Changing the JTable cells to ComboTableCellRenderer cells requires
		// that Cell Selection mode is turned off.
		setRowSelectionAllowed(false);
		// Must run after initSelectedValues, because each combo reads its ticks from
		// selectedValues.
		setRenderers(model, selectedAttributes, selectedAuxAttributes);
	}

	/**
	 * Returns the live map, not a copy, so later toggles show through it and changes made by the
	 * caller alter the filter.
	 */
	public Map<String, Set<String>> getSelectedValues() {
		return selectedValues;
	}

	public void addSelectionChangeListener(ValueFilterListener listener) {
		listeners.add(listener);
	}

	/**
	 * Called from ComboTableCellRenderer.setSelectedItem after the set has been updated; listeners
	 * run in the order they were added.
	 */
	void selectionChanged() {
		for (ValueFilterListener listener : listeners) {
			listener.valueFilterSelectionChanged();
		}
	}

	/**
	 * Plain attributes start with every value from getSetOfValues. Auxiliary ones start with the
	 * counts "0" up to getNumCountedAttributes, so 3 gives {"0","1","2","3"}. Auxiliary attributes
	 * require the model to be a CartesianProductModel, since it is cast here.
	 */
	private void initSelectedValues() {
		selectedValues = new HashMap();
		for (String attr : selectedAttributes) {
			int attrIndex = model.getAttributes().getNameIndex(attr);
			Attribute attribute = model.getAttributes().get(attrIndex);
			ArrayList<String> values = attribute.getSetOfValues();
			Set<String> valsSet = new HashSet<String>();
			for (String val : values) {
				valsSet.add(val);
			}
			selectedValues.put(attr, valsSet);
		}
		for (String attr : selectedAuxAttributes) {
			CartesianProductModel cpModel = (CartesianProductModel) model;
			int attrIndex = cpModel.getAuxVariables().getNameIndex(attr);
			CartesianProductAttribute attribute = cpModel.getAuxVariables().get(
					attrIndex);
			int numCounted = attribute.getNumCountedAttributes();
			Set<String> valsSet = new HashSet<String>(numCounted + 1);
			for (int i = 0; i <= numCounted; i++) {
				valsSet.add(String.valueOf(i));
			}
			selectedValues.put(attr, valsSet);
		}
	}

	private void setRenderers(Model model, List<String> selectedAttributes,
			List<String> selectedAuxAttributes) {
		// Attributes fill columns 1 onward and auxiliary attributes follow; column 0 gets no
		// combo. With two attributes and one auxiliary attribute, columns 1 and 2 show the
		// attributes and column 3 the auxiliary one, so the tasks table needs at least four
		// columns.
		int numSelectedAttributes = selectedAttributes.size();
		for (int i = 0; i < numSelectedAttributes + selectedAuxAttributes.size(); i++) {
			Attribute attribute;
			Collection<String> values;
			if (i >= numSelectedAttributes) {
				CartesianProductModel cpModel = (CartesianProductModel) model;
				int attrIndex = cpModel.getAuxVariables().getNameIndex(
						selectedAuxAttributes.get(i - numSelectedAttributes));
				attribute = cpModel.getAuxVariables().get(attrIndex);
				int numCountedAttributes = ((CartesianProductAttribute) attribute)
						.getNumCountedAttributes();
				// Uses the same "0" to count values as initSelectedValues, so every item finds its
				// tick in selectedValues.
				values = new ArrayList<String>(numCountedAttributes + 1);
				for (int j = 0; j <= numCountedAttributes; j++) {
					values.add(String.valueOf(j));
				}
			} else {
				int attrIndex = model.getAttributes().getNameIndex(
						selectedAttributes.get(i));
				attribute = model.getAttributes().get(attrIndex);
				values = attribute.getSetOfValues();
			}
			String name = attribute.getName();
			ComboTableCellRenderer cellRenderer = new ComboTableCellRenderer(
					name, values);
			TableColumn column = getColumnModel().getColumn(i + 1);
			column.setCellRenderer(cellRenderer);
			// The combo that renders the cell is also handed to the editor, so the cell shows and
			// edits one shared list.
			column.setCellEditor(new ComboTableCellEditor(cellRenderer));
		}
	}

	private void syncColumnWidths(final TasksTable<Task> tasksTable) {
		tasksTable.getColumnModel().addColumnModelListener(
				new TableColumnModelListener() {

					public void columnAdded(TableColumnModelEvent e) {
					}

					public void columnRemoved(TableColumnModelEvent e) {
					}

					public void columnMoved(TableColumnModelEvent e) {
					}

					// On any width change in the tasks table, each of its column widths is copied
					// as the preferred width of the column at the same index here. The counts
					// match because this table's model takes its column count from the tasks
					// table.
					public void columnMarginChanged(ChangeEvent e) {
						TableColumnModel eventModel = (DefaultTableColumnModel) e
								.getSource();
						for (int i = 0; i < tasksTable.getColumnCount(); ++i) {
							getColumnModel().getColumn(i).setPreferredWidth(
									eventModel.getColumn(i).getWidth());
						}
					}

					public void columnSelectionChanged(ListSelectionEvent e) {
					}
				});
	}

	/**
	 * A stateless model: one row, as many columns as the tasks table, and every cell editable so a
	 * click opens the combo editor. It holds no values and keeps no listeners, because the filter
	 * state lives in selectedValues.
	 */
	private static TableModel getTableModel(final TasksTable<Task> tasksTable) {
		return new TableModel() {

			@Override
			public int getRowCount() {
				return 1;
			}

			@Override
			public int getColumnCount() {
				return tasksTable.getColumnCount();
			}

			@Override
			public String getColumnName(int columnIndex) {
				return null;
			}

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				return String.class;
			}

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return true;
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				return null;
			}

			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			}

			@Override
			public void addTableModelListener(TableModelListener l) {
			}

			@Override
			public void removeTableModelListener(TableModelListener l) {
			}
		};
	}

	/**
	 * One combo entry: a value and whether it is ticked.
	 */
	private static class SelectedValue {
		String value;
		Boolean selected;

		private SelectedValue(String val, Boolean sel) {
			value = val;
			selected = sel;
		}

		public void invertSelected() {
			selected = !selected;
		}
	}

	private class ComboTableCellRenderer extends JComboBox<SelectedValue>
			implements TableCellRenderer {

		private String attributeName;

		private ComboTableCellRenderer(String attributeName,
				Collection<String> values) {
			this.attributeName = attributeName;
			DefaultComboBoxModel<SelectedValue> cbModel =
					new DefaultComboBoxModel();
			// Each item is ticked exactly when its value is in this attribute's set, which must
			// already exist in selectedValues.
			for (String v : values) {
				cbModel.addElement(new SelectedValue(v,
						selectedValues.get(attributeName).contains(v)));
			}
			setModel(cbModel);
			setRenderer(new FilterComboCellRenderer());
		}

		/**
		 * Ignores the cell value and always returns this combo, which draws from its own model.
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			return this;
		}

		/**
		 * Picking an item toggles its tick rather than making it the combo's choice, adds or
		 * removes its value in the attribute's set and notifies the listeners. A null item changes
		 * nothing.
		 */
		@Override
		public void setSelectedItem(Object anObject) {
			super.setSelectedItem(anObject);
			if (anObject != null) {
				SelectedValue selectedValue = ((SelectedValue) anObject);
				selectedValue.invertSelected();
				Set<String> selectedSet =
						selectedValues.get(attributeName);
				if (selectedValue.selected) {
					selectedSet.add(selectedValue.value); // TODO maybe remove
															// the value.
															// selected...
				} else {
					selectedSet.remove(selectedValue.value);
				}
				selectionChanged();
			}
			final JComboBox<SelectedValue> combo = this;
			// The popup is reopened on a later event so the list stays open for further toggling.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						combo.showPopup();
						// The pane size change when popping up, so the
						// coordinate would be wrong; just ignore it and do not
						// complain
					} catch (IllegalComponentStateException e) {
					}
				}
			});
		}

		/**
		 * Resized before super notifies the popup listeners, so the list opens at the new width.
		 */
		@Override
		public void firePopupMenuWillBecomeVisible() {
			resizeComboPopup();
			super.firePopupMenuWillBecomeVisible();
		}

		/**
		 * We want to set the size of the dropdown list in the comboboxes to be
		 * as wide as the longest string inside it. This method adjust the size
		 * of the dropdown list to enable that.
		 */
		private void resizeComboPopup() {
			FontMetrics fm = getFontMetrics(getFont());
			BasicComboPopup popup = (BasicComboPopup) getUI()
					.getAccessibleChild(this, 0);
			// Without a popup there is nothing to size.
			if (popup == null) {
				return;
			}

			// Set the width of the dropdown list
			int size = (int) getPreferredSize().getWidth();
			// The width is the larger of the combo's preferred width and the widest value text; a
			// preferred width of 80 and a widest text of 120 give 120.
			for (int i = 0; i < getItemCount(); i++) {
				String str = ((SelectedValue) getItemAt(i)).value;
				if (size < fm.stringWidth(str)) {
					size = fm.stringWidth(str);
				}
			}

			// Adjust for the scrollbar width if exists
			Component comp = popup.getComponent(0);
			JScrollPane scrollpane = null;
			int offset = 0;
			if (comp instanceof JScrollPane) {
				scrollpane = (JScrollPane) comp;
				if (scrollpane.getVerticalScrollBar().isVisible()) {
					offset += scrollpane.getVerticalScrollBar().getWidth();
				}
			}

			// adjust for checkbox width:
			offset += 55;

			// With a visible 15-pixel scrollbar, the example above becomes 120 + 15 + 55 = 190
			// wide, while the popup keeps its preferred height.
			popup.setPreferredSize(new Dimension(size + offset, popup
					.getPreferredSize().height));
			popup.setLayout(new BorderLayout());
			popup.add(comp, BorderLayout.CENTER);
		}
	}

	/**
	 * Builds a fresh model with the tasks table's current column count and reapplies the
	 * renderers. The ticks survive because the new combos read them from selectedValues, which is
	 * kept.
	 */
	public void columnsChanged(TasksTable<Task> tasksTable) {
		setModel(getTableModel(tasksTable));
		setRenderers(model, selectedAttributes, selectedAuxAttributes);
	}

	/**
	 * The callback carries no arguments; listeners read the new state through getSelectedValues.
	 */
	public interface ValueFilterListener {
		void valueFilterSelectionChanged();
	}
}

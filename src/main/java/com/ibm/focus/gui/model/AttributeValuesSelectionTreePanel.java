/*
 * Shows attribute values as a check-box tree and keeps the user's ticks as a map from attribute
 * name to its chosen values. The panel builds an AttributeValuesTreeModel for the JTree, and one
 * AttributeValuesSelectionManager serves as both the tree's mouse listener, which flips ticks on
 * click, and the state the CheckBoxesTreeCellRenderer reads when painting each row. After each
 * change the manager repaints the tree instead of firing model events. Buttons on the left tick,
 * clear, expand or collapse everything, and getSelections hands the ticks to callers.
 */
package com.ibm.focus.gui.model;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.model.AttributeValuesTreeModel.AttributeNode;
import com.ibm.focus.gui.model.AttributeValuesTreeModel.SingularValueNode;
import com.ibm.focus.gui.model.AttributeValuesTreeModel.ValueNode;
import com.ibm.focus.model.cp.CartesianProductModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class AttributeValuesSelectionTreePanel extends ISelectionPanel {

	private AttributeValuesTreeModel treeModel;
	private JTree tree;
	private AttributeValuesSelectionManager treeSelectionManager;

	/**
	 * Without a type map the attribute rows show bare names, with no type in parentheses.
	 */
	public AttributeValuesSelectionTreePanel(Map<String, List<String>> attrValuesMap) {
		initComponents(attrValuesMap, null);
	}

	/**
	 * Only the two model getters can raise the checked exception; their results go unchanged to
	 * the tree model.
	 */
	public AttributeValuesSelectionTreePanel(CartesianProductModel loadedModel) throws ErrorMessageException {
		Map<String, List<String>> attributeValues = loadedModel.getAttrNamesToValuesNamesMap();
		Map<String, String> attrNameToTypeName = loadedModel.getAttrNamesToTypeNamesMap();
		initComponents(attributeValues, attrNameToTypeName);
	}
	
	private void initComponents(Map<String, List<String>> attrValuesMap, Map<String, String> attrNameToTypeName) {
		setLayout(new BorderLayout());

		treeModel = new AttributeValuesTreeModel(attrValuesMap, attrNameToTypeName);
		tree = new JTree(treeModel);
		// The manager gets the same map as the tree model, so every attribute and value shown
		// starts ticked.
		treeSelectionManager = new AttributeValuesSelectionManager(attrValuesMap, tree);
		tree.setCellRenderer(new CheckBoxesTreeCellRenderer(treeSelectionManager));
		// Row highlighting is separate from the ticks, which live only in the manager; single
		// selection keeps the highlight on the clicked row.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addMouseListener(treeSelectionManager);
		JScrollPane mainPart = new JScrollPane(tree);
		add(mainPart, "Center");
		
		Box buttonPanel = new Box(BoxLayout.Y_AXIS);

		JButton selectAllButton = new JButton("Select All");
		selectAllButton.addActionListener(new ActionListener() {
	
			@Override
			public void actionPerformed(ActionEvent e) {
				selectAll();
			}
		});
		
		JButton deselectAllButton = new JButton("Deselect All");
		deselectAllButton.addActionListener(new ActionListener() {
	
			@Override
			public void actionPerformed(ActionEvent e) {
				deselectAll();
			}
		});
		
		JButton expandAllButton = new JButton("Expand All");
		expandAllButton.addActionListener(new ActionListener() {
	
			@Override
			public void actionPerformed(ActionEvent e) {
				expandAll();
			}
		});
		
		JButton collapseAllButton = new JButton("Collapse All");
		collapseAllButton.addActionListener(new ActionListener() {
	
			@Override
			public void actionPerformed(ActionEvent e) {
				collapseAll();
			}
		});
		
		buttonPanel.add(selectAllButton);
		buttonPanel.add(deselectAllButton);
		buttonPanel.add(expandAllButton);
		buttonPanel.add(collapseAllButton);

		add(buttonPanel, "West");
	}
	
	/**
	 * Starts at row 1 so the root on row 0 stays open and the attribute rows stay visible.
	 * Collapsing a row removes its value rows, so the next attribute moves up to the following
	 * index: with attributes A and B both open, collapsing A on row 1 puts B on row 2, which the
	 * loop reaches next.
	 */
	protected void collapseAll() {
		for (int i = 1; i < tree.getRowCount(); i++) { tree.collapseRow(i); }
	}
	
	/**
	 * getRowCount is read on every pass and grows as rows open, so value rows revealed by an
	 * attribute are visited too; expanding a leaf does nothing.
	 */
	protected void expandAll() {
		for (int i = 0; i < tree.getRowCount(); i++) { tree.expandRow(i); }
	}

	protected void deselectAll() {
		treeSelectionManager.deselectAll();		
	}
	
	protected void selectAll() {
		treeSelectionManager.selectAll();
	}

	/**
	 * Holds the full attribute-to-values table and the current ticks. A key present in the ticks
	 * map means the attribute is ticked; clearing an attribute's last value removes its key, so a
	 * ticked attribute has at least one value, except an attribute listed with no values, which
	 * copyOf keeps as a key with an empty list.
	 */
	public static class AttributeValuesSelectionManager extends MouseAdapter {
		
		private Map<String, List<String>> attributeValues;
		private Map<String, List<String>> selectedAttributeValues;
		
		private JTree attrValuesTree;
		
		public AttributeValuesSelectionManager(Map<String, List<String>> attrValuesMap, JTree attrValuesTree) {
			this.attrValuesTree = attrValuesTree;
			this.attributeValues = new HashMap<>(attrValuesMap);
			this.selectedAttributeValues = copyOf(attributeValues);
		}

		//copies the value lists too, so that editing the selection never changes the available values
		private static Map<String, List<String>> copyOf(Map<String, List<String>> map) {
			Map<String, List<String>> copy = new HashMap<>();
			for (Map.Entry<String, List<String>> entry : map.entrySet()) {
				copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
			}
			return copy;
		}
		
		public void deselectAll() {
			selectedAttributeValues.clear();
			fireTreeModified();
		}
		
		public void selectAll() {
			// Replaces the ticks with a fresh copy, so values ticked again earlier return to the
			// full table's order.
			selectedAttributeValues = copyOf(attributeValues);
			fireTreeModified();
		}
		
		/**
		 * The tree model ignores listeners, so repainting is what makes the renderer read the new
		 * ticks.
		 */
		private void fireTreeModified() {
			attrValuesTree.repaint();
			attrValuesTree.validate();
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			// Clicks on empty space give no path and change nothing; a click anywhere in a row's
			// bounds toggles it, not only on the box.
			TreePath tp = attrValuesTree.getPathForLocation(e.getX(), e.getY());
			if (tp == null) { return; }
			
			toggleSelectionForPath(tp);
			
			fireTreeModified();
		}

		/**
		 * Path length tells the row kind: two elements is an attribute row, three a value row
		 * under it. Example: attribute color with red and green, all ticked; clicking green leaves
		 * [red], clicking red empties the list so the key goes and color shows unticked, and
		 * clicking color then ticks both values again. Clicking an attribute with only some values
		 * ticked clears all of them, since any ticked value makes it count as ticked.
		 */
		private void toggleSelectionForPath(TreePath tp) {
			//nothing to toggle for the root node
			if (tp.getPathCount() <= 1) { return; }
			String attrName = ((AttributeNode) tp.getPath()[1]).attrName;
			String valName = null;
			if (tp.getPathCount() > 2) {
				valName = ((ValueNode) tp.getPath()[2]).getName();
			}

			if (isSelectedOrPartiallySelected(attrName, valName)) { //selected => deselect 
				if (valName == null) {
					selectedAttributeValues.remove(attrName);
				} else {
					// The check above returned true, so this list exists and holds valName.
					List<String> attrValues = selectedAttributeValues.get(attrName);
					attrValues.remove(valName);
					if (attrValues.isEmpty()) {
						selectedAttributeValues.remove(attrName);
					}
				}
			} else { //deselected => select
				if (valName == null) { //select all values for attribute
					selectedAttributeValues.put(attrName, new ArrayList<>(attributeValues.get(attrName)));
				} else { //select value for attribute
					List<String> selAttrValues = selectedAttributeValues.get(attrName);
					if (selAttrValues == null) {
						selAttrValues = new ArrayList<>();
						selectedAttributeValues.put(attrName, selAttrValues);
					}
					selAttrValues.add(valName);
				}
			}
		}
		

		/**
		 * For an attribute row this is true whether all or only some of its values are ticked; the
		 * renderer uses this one check for both kinds of row.
		 */
		public boolean isSelectedOrPartiallySelected(String attrName,
				String valName) {
			//valName is null for attribute nodes
			if (valName == null) {
				return selectedAttributeValues.containsKey(attrName); //the attribute counts as selected if any of its values is selected
			}
			if (selectedAttributeValues.containsKey(attrName) && selectedAttributeValues.get(attrName).contains(valName)) {
				return true;
			}
			return false;
		}
		
		/**
		 * True only when the attribute is ticked but has fewer ticked values than in the full
		 * table; an unticked attribute is not partial.
		 */
		public boolean isAttributePartiallySelected(String attrName) {
			if (selectedAttributeValues.containsKey(attrName) && selectedAttributeValues.get(attrName).size() < attributeValues.get(attrName).size()) {
				return true;
			}
			return false;
		}

		/**
		 * The map is new but its lists are the manager's own, so a caller changing a list changes
		 * the ticks.
		 */
		public Map<String, List<String>> getSelections() {
			return new HashMap<>(selectedAttributeValues);
		}
		
		public boolean isAllSelected() {
			// Compares the lists regardless of order, because a value deselected and then ticked
			// again moves to the end of its list.
			for (Map.Entry<String, List<String>> entry : attributeValues.entrySet()) {
				List<String> selected = selectedAttributeValues.get(entry.getKey());
				if (selected == null || selected.size() != entry.getValue().size() || !selected.containsAll(entry.getValue())) {
					return false;
				}
			}
			// The loop checks only attributes of the full table; this size test rejects ticks held
			// under any other key.
			return selectedAttributeValues.size() == attributeValues.size();
		}
		
	}

	/**
	 * One check box is reused for every attribute and value row and set up again on each call,
	 * since JTree paints the returned component as a stamp and does not keep it.
	 */
	public static class CheckBoxesTreeCellRenderer extends DefaultTreeCellRenderer {

		private final AttributeValuesSelectionManager selManager;
	    private JCheckBox checkBox = new JCheckBox();

	    public CheckBoxesTreeCellRenderer(AttributeValuesSelectionManager selManager) {
			this.selManager = selManager;
			checkBox.setEnabled(true);
			// Removes the folder and leaf icons the default renderer would otherwise draw beside
			// each row.
			setOpenIcon(null);
			setClosedIcon(null);
			setLeafIcon(null);
		}

	    @Override
	    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

	    	// The default component is built first so rows that are neither attribute nor value
	    	// nodes, such as the root, come back as plain labels.
	    	Component defaultRenderer = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

	        if (value == null) {
				return defaultRenderer;
			}

	        String attrName = null;
	        String valName = null;
	        
	        if (value instanceof AttributeNode) {
	    		attrName = ((AttributeNode) value).attrName;
	    		// toString adds the type in parentheses when one is known.
	    		checkBox.setText(value.toString());
	    	} else if (value instanceof SingularValueNode) {
	    		SingularValueNode node = (SingularValueNode)value;
	    		attrName = node.getAttributeName();
	    		valName = node.getName();
	    		checkBox.setText(valName); 
	    	} else {
	    		return defaultRenderer;
	    	}
	        
	        // attrName is never null here; valName stays null for attribute rows, which asks
	        // whether any value of the attribute is ticked.
	        checkBox.setSelected(selManager.isSelectedOrPartiallySelected(attrName, valName));

			return checkBox;
		}
	}

	@Override
	public Map<String, List<String>> getSelections() {
		return treeSelectionManager.getSelections();
	}
	
	@Override
	public boolean validateSelection() {
		// Any selection is accepted, the empty one included.
		return true;
	}

	public boolean isAllSelected() {
		return treeSelectionManager.isAllSelected();
	}

}

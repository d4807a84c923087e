/*
 * Supplies a fixed three-level tree to a JTree: an unnamed root, one node per attribute, and one
 * leaf per value of that attribute. The map constructor builds all nodes up front and nothing here
 * changes them afterward, so the model keeps no listeners and sends no events. JTree reaches the
 * nodes only through the AttributeValuesTreeNode methods, which each node kind answers from its
 * own list.
 */
package com.ibm.focus.gui.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class AttributeValuesTreeModel implements TreeModel {

	private RootNode rootNode;

	public AttributeValuesTreeModel() {
		rootNode = new RootNode();
	}

	/**
	 * Attributes are added in the map's iteration order and values in list order. A null type map,
	 * or an attribute missing from it, leaves the type null so the attribute shows by name alone.
	 */
	public AttributeValuesTreeModel(Map<String, List<String>> attrValuesMap, Map<String, String> attrNameToTypeName) {
		rootNode = new RootNode();
		for (Map.Entry<String, List<String>> attrValuesEntry : attrValuesMap.entrySet()) {
			String attrName = attrValuesEntry.getKey();
			String attrType = null;
			if (attrNameToTypeName != null) {
				attrType = attrNameToTypeName.get(attrName);
			}
			
			addAttributeNode(new AttributeValuesTreeModel.AttributeNode(attrName, attrType, attrValuesEntry.getValue()));
		}

	}

	/**
	 * With the no-argument constructor this is the only way to add attributes; nodes added after a
	 * JTree is built raise no event, since listeners are not kept.
	 */
	protected void addAttributeNode(AttributeNode attributeNode) {
		rootNode.attrNodes.add(attributeNode);
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		//Unused, tree is non mutable anyway
	}

	@Override
	public Object getChild(Object parent, int index) {
		// Every node passed in comes from this model, so the cast holds for all three node kinds.
		return ((AttributeValuesTreeNode)parent).getChild(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return ((AttributeValuesTreeNode)parent).getChildCount();
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		// indexOf uses equals, which no node kind overrides, so a child is matched by identity and
		// -1 comes back for a node that is not a child.
		return ((AttributeValuesTreeNode)parent).getIndexOfChild(child);
	}

	@Override
	public Object getRoot() {
		return rootNode;
	}

	@Override
	public boolean isLeaf(Object node) {
		// Only value nodes are leaves, so an attribute with no values still shows as an expandable
		// row with nothing under it.
		return node instanceof SingularValueNode;
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		//Unused, tree is non mutable anyway
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		// JTree calls this when a cell edit is committed, so the tree must stay non-editable.
		throw new AssertionError();
	}
	
	public static interface AttributeValuesTreeNode {

		public AttributeValuesTreeNode getChild(int index);
		public int getIndexOfChild(Object child);
		public int getChildCount();

	}
	
	public static class RootNode implements AttributeValuesTreeNode {
		
		protected List<AttributeNode> attrNodes;
		
		public RootNode() {
			attrNodes = new ArrayList<>();
		}

		@Override
		public AttributeValuesTreeNode getChild(int index) {
			return attrNodes.get(index);
		}

		@Override
		public int getIndexOfChild(Object child) {
			return attrNodes.indexOf(child);
		}

		@Override
		public int getChildCount() {
			return attrNodes.size();
		}

		@Override
		public String toString() {
			// The empty text leaves the root row blank.
			return "";
		}
		
	}
	
	public static class AttributeNode implements AttributeValuesTreeNode {
		protected String attrName;
		protected String attrType = null;
		protected List<ValueNode> valueNodes;

		public AttributeNode(String attributeName) {
			this.attrName = attributeName;
			valueNodes = new ArrayList<AttributeValuesTreeModel.ValueNode>();
		}

		public AttributeNode(String attrName, String attrType, List<String> values) {
			this(attrName);
			this.attrType = attrType;
			for (String val : values) {
				valueNodes.add(new SingularValueNode(attrName, val));
			}
		}

		public String getName() {
			return attrName;
		}

		@Override
		public AttributeValuesTreeNode getChild(int index) {
			return valueNodes.get(index);
		}

		@Override
		public int getIndexOfChild(Object child) {
			return valueNodes.indexOf(child);
		}

		@Override
		public int getChildCount() {
			return valueNodes.size();
		}
		
		@Override
		public String toString() {
			// An attribute size with type Dimension shows as "size (Dimension)"; with no type,
			// just "size".
			return attrName + (attrType != null ? " (" + attrType + ")" : "");
		}
		
	}
	
	static public abstract class ValueNode implements AttributeValuesTreeNode {
		protected String attributeName;
		protected String valueName;
		
		public ValueNode(String attrName, String valName) {
			this.attributeName = attrName;
			this.valueName = valName;
		}
		
		public void setAttributeName(String attrName) {
			this.attributeName = attrName;
		}
		
		public String getAttributeName() {
			return attributeName;
		}
		
		public String getName() {
			return valueName;
		}
		
		@Override
		public String toString() {
			return valueName;
		}
	}
	
	public static class SingularValueNode extends ValueNode {
		
		public SingularValueNode(String attribute, String value) {
			super(attribute, value);
		}
		
		/**
		 * The copy is a new node with the same names, so indexOf on the owning attribute will not
		 * find it.
		 */
		public SingularValueNode copy() {
			return new SingularValueNode(attributeName, valueName);
		}
		
		@Override
		public AttributeValuesTreeNode getChild(int index) {
			// Leaves have no children: null for any index, -1 for any lookup and a count of zero.
			return null;
		}

		@Override
		public int getIndexOfChild(Object child) {
			return -1;
		}

		@Override
		public int getChildCount() {
			return 0;
		}
		
	}

}

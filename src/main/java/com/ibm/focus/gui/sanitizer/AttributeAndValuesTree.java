/*
 * Builds a two-level Swing tree for the inherited attr field: a root node for the attribute, and
 * one child per value unless it is a counter, using presentation values for Cartesian-product
 * attributes. Node labels are the attribute's name and each value's text, and getTreeNode builds a
 * fresh tree on every call.
 */
package com.ibm.focus.gui.sanitizer;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.cp.CartesianProductAttribute;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

class AttributeAndValuesTree extends AbstractAttrValsTree {
	TreeNode getTreeNode() {
		TreeNode root = new AttrNode(attr); 
		return root;
	}	

	private class AttrNode extends DefaultMutableTreeNode {		
		public AttrNode(Attribute attr) {
			super(attr);
			// Every call that can raise ErrorMessageException runs before any child is added, so
			// on failure the message is shown over this tree and the root keeps no children.
			try {
				if(!attr.isCounter())
				{
					ArrayList<Attribute.Value> values;
					if(attr instanceof CartesianProductAttribute) {
						CartesianProductAttribute cpAttr = (CartesianProductAttribute)attr;
						values = cpAttr.getPresentationValues();
					}
					else {						
						values = attr.getValues();
					}
					//Add all children to this node:
					for(Attribute.Value val : values) {
						add(new ValueNode(val));
					}
				}
			}
			catch(ErrorMessageException e) {
				e.showMessageDialog(AttributeAndValuesTree.this);
			}
		}
		public String toString() {
			if(userObject == null) {
				return "";
			}
			return ( (Attribute) userObject).getName();
		}
	}
	
	private class ValueNode extends DefaultMutableTreeNode {
		private ValueNode(Attribute.Value val) {
			super(val);
		}

		public String toString() {
			return ( (Attribute.Value) userObject).getValue();
		}
	}
}

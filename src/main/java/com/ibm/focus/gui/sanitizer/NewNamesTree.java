/*
 * Shows one attribute and its values as a tree, labelled with the replacement names held in the
 * sanitizer dialog's rename data, and lets the user edit those names in place. setAttribute
 * rebuilds the tree state and installs a NameEditor. getTreeNode builds a NewAttrNode root with
 * one NewValNode child per value. Node labels come from toString lookups into the rename data, so
 * a rename recorded by the editor's stopCellEditing appears on the next render. CellEditorRemover
 * watches the permanent focus owner between addNotify and removeNotify and commits an open edit
 * when focus moves elsewhere in the dialog.
 */
package com.ibm.focus.gui.sanitizer;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.cp.CartesianProductAttribute;

import java.applet.Applet;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
class NewNamesTree extends AbstractAttrValsTree {
	private final FocusModelSanitizerDialog focusModelSanitizerDialog;
	/**
	 * Node being edited, set by getTreeCellEditorComponent; stopCellEditing reads it to choose
	 * between an attribute rename and a value rename, then resets it to null.
	 */
	private DefaultMutableTreeNode currentlyEdited;
	private CellEditorRemover editorRemover;
	
	/**
	 * Creates a focus listener, registered while the tree is displayable, so that an edit in progress is committed when focus moves
	 * elsewhere inside the sanitizer dialog.
	 */
	NewNamesTree(FocusModelSanitizerDialog focusModelSanitizerDialog){		
		this.focusModelSanitizerDialog = focusModelSanitizerDialog;
        // With this flag, JTree calls stopCellEditing instead of cancelCellEditing when an edit is
        // interrupted (for example by a selection change), so the typed name is still recorded in
        // the rename data.
        setInvokesStopCellEditing(true);
        KeyboardFocusManager fm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        editorRemover = new CellEditorRemover(fm);
	}
	
	@Override
	public void addNotify() {
		super.addNotify();
		editorRemover.focusManager.addPropertyChangeListener("permanentFocusOwner", editorRemover);
	}
	
	@Override
	public void removeNotify() {
		// The listener is removed before super.removeNotify so the focus manager stops calling
		// back into a tree that has left the hierarchy.
		editorRemover.focusManager.removePropertyChangeListener("permanentFocusOwner", editorRemover);
		super.removeNotify();
	}
	
	@Override
	TreeNode getTreeNode() {
		// Built from the attribute field on each call, so the root always reflects the attribute
		// last passed to setAttribute.
		TreeNode root = new NewAttrNode(attr);
		return root;
	}
	
	@Override
	void setAttribute(Attribute attr, boolean isSelected, boolean hasFocus, JTable table) {
		super.setAttribute(attr, isSelected, hasFocus, table);
		// A new editor is made for every attribute; the cast needs the current renderer to be a
		// DefaultTreeCellRenderer.
		setCellEditor(new NameEditor(this, (DefaultTreeCellRenderer)getCellRenderer()));
	}
	
	@SuppressWarnings("serial")
	private class NameEditor extends DefaultTreeCellEditor {

        private NameEditor(JTree tree,  DefaultTreeCellRenderer renderer) {
            super(tree, renderer,  null);
        }


        public boolean isCellEditable(EventObject event) {

            // Only a mouse event on a value node overrides the superclass answer: that value is
            // editable only if its parent attribute is STRING or CATEGORY. Attribute nodes and
            // non-mouse events keep the superclass result.
            boolean returnValue = super.isCellEditable(event);

            TreePath path = null;
            if (returnValue) {
                if (event != null && event.getSource() instanceof JTree) {
                    setTree((JTree)event.getSource());

                    if (event instanceof MouseEvent) {
                        path = tree.getPathForLocation(((MouseEvent)event).getX(),
                                ((MouseEvent)event).getY());

                        if (path != null) {
                            Object node = path.getLastPathComponent();

                            if ((node != null && node instanceof TreeNode) && node instanceof NewValNode) {
                            	// Value nodes are created only as children of NewAttrNode, so this
                            	// cast holds for trees built by getTreeNode.
                            	NewAttrNode parentNode = (NewAttrNode)((NewValNode)node).getParent();
                            	Attribute parentAttr = (Attribute)parentNode.getUserObject();
                            	if (parentAttr.getType() == Attribute.AttributeType.STRING || parentAttr.getType() == Attribute.AttributeType.CATEGORY)
                            		return true;
                            	else 
                            		return false;
                            }
                        }
                    }
                }
            }
               
            return returnValue;
        }
        
        protected boolean canEditImmediately(EventObject event) {
            // A left click with any click count inside the hit region starts editing at once,
            // without DefaultTreeCellEditor's delayed start. A null event (a programmatic start)
            // also edits immediately; every other event does not.
            if((event instanceof MouseEvent) &&
                 SwingUtilities.isLeftMouseButton((MouseEvent)event)) {
                MouseEvent     me = (MouseEvent)event;

               if(me.getClickCount() > 0 && inHitRegion(me.getX(), me.getY())){
            	   return true;
               }else{
            	   return false;
               }
            }
            else
                if(event == null)
                    return true;
            return false;
        }
        
        public Component getTreeCellEditorComponent(JTree tr, Object value,
                                                    boolean isSelected,
                                                    boolean expanded,
                                                    boolean leaf, int row) {
        Component ret = super.getTreeCellEditorComponent(tr, value, isSelected, expanded, leaf, row);
        currentlyEdited = (DefaultMutableTreeNode)value;
        return ret;
    }

     protected TreeCellEditor createTreeCellEditor() {
        Border                 aBorder = UIManager.getBorder("Tree.editorBorder");
        DefaultCellEditor editor = new DefaultCellEditor(new DefaultTextField
                                                   (aBorder)) {
            public boolean stopCellEditing() {
            	// getCellEditorValue here resolves to the inner text-field editor, so it returns
            	// the typed text. An attribute rename is keyed by the attribute's name; a value
            	// rename is keyed by the attribute name and the original value string.
            	if(currentlyEdited instanceof NewAttrNode)
                    renameAttr((Attribute)currentlyEdited.getUserObject(), (String)getCellEditorValue());
            	else if (currentlyEdited instanceof NewValNode) {
            		renameVal(((NewValNode)currentlyEdited).attrName, ((NewValNode)currentlyEdited).oldVal, (String)getCellEditorValue());
            	}
            	// Cleared before delegating, so a later stop with no new edit records nothing.
            	currentlyEdited = null;
            	return super.stopCellEditing();
            	
            }
        };
        // Set the click count to 1 for toggling the edit field
        editor.setClickCountToStart(1);
        return editor;
    }
     
        private void renameVal(String attrName, String oldVal, String newVal) {
        	focusModelSanitizerDialog.getRenameData().setNewValName(attrName, oldVal, newVal);
            
        }
 
        private void renameAttr(Attribute theAttr, String newName){
        	focusModelSanitizerDialog.getRenameData().setNewAttrName(theAttr.getName(),newName);
        }

        /**
         * The tree-level editor reports the tree's attribute, not the typed text; the text reaches
         * the rename data only through the inner editor's stopCellEditing.
         */
        public Object getCellEditorValue() {
            return attr;
        }
    }
	
	@SuppressWarnings("serial")
	private class NewAttrNode extends DefaultMutableTreeNode{

		private NewAttrNode(Attribute attr) {
			super(attr);
			try {
				// Counter attributes get no value children. A cartesian-product attribute lists
				// its presentation values instead of its raw values.
				if(attr.isCounter())
					return;
				ArrayList<Attribute.Value> values;
				if (attr instanceof CartesianProductAttribute)
					values = ((CartesianProductAttribute)attr).getPresentationValues();
				else 
					values = attr.getValues();
				for (Attribute.Value val : values) {
					String attrName = attr.getName();
					add(new NewValNode(attrName, val.getValue()));
				}
			} catch (ErrorMessageException e) {
				// The error is shown over the dialog, and the node keeps any children already
				// added.
				e.showMessageDialog(focusModelSanitizerDialog);
			}
		}
		
		@Override
		public String toString() {
			if (userObject == null)
				return "";
			String attrName = ((Attribute)userObject).getName();
			// The label is the current new name, looked up by the original attribute name.
			return focusModelSanitizerDialog.getRenameData().getNewAttrName(attrName);
		}

	}
	
	@SuppressWarnings("serial")
	private class NewValNode extends DefaultMutableTreeNode{
		
		/**
		 * Original attribute name and value, kept unchanged as lookup keys so the label follows
		 * later renames.
		 */
		private String attrName;
		private String oldVal;
		private NewValNode(String attrName, String oldVal) {
			this.attrName = attrName;
			this.oldVal = oldVal;
		}
		
		@Override
		public String toString() {
			return focusModelSanitizerDialog.getRenameData().getNewValName(attrName, oldVal);
		}
		
	}
	
	private class CellEditorRemover implements PropertyChangeListener {
        KeyboardFocusManager focusManager;
        
        private CellEditorRemover(KeyboardFocusManager fm) {
            this.focusManager = fm;
        }
        
        public void propertyChange(PropertyChangeEvent ev) {
            if (!isEditing() ) {
                return;
            }
            
            Component c = focusManager.getPermanentFocusOwner();
            // Walks up from the new focus owner. Reaching this tree means focus stayed in the
            // editor, so nothing happens. The walk ends at the first top-level container (a Window
            // or a parentless Applet), and the edit is committed only if that container is the
            // sanitizer dialog; focus moving to another window leaves the edit open. A null owner
            // skips the loop.
            while (c != null) {
                if (c == NewNamesTree.this) {
                    return;
                }	
                else if ((c instanceof Window) ||
                                  (c instanceof Applet && c.getParent() ==null)) {
                    if (c == focusModelSanitizerDialog) {
                        if (!getCellEditor().stopCellEditing()) {
                            // If the editor refuses to stop, the edit is discarded rather than
                            // left open.
                            getCellEditor().cancelCellEditing();
                        }
                    }
                    break;
                }
                c = c.getParent();
            }
        }
    }
}

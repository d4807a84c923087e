/*
 * Selection model that accepts only paths whose last component is an instance of the configured
 * class and silently drops every other path. A null argument is ignored rather than clearing the
 * selection.
 */
package com.ibm.focus.gui.trees;

import java.util.ArrayList;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

public class SelectiveTreeSelectionModel extends DefaultTreeSelectionModel {
	private Class<?> theClass;
	
	public SelectiveTreeSelectionModel(Class<?> theClass) {
		this.theClass = theClass;
	}
	
	public void setSelectionPaths(TreePath[] pPaths) {
		if (pPaths == null) {
			return;
		}
		ArrayList<TreePath> temp = new ArrayList<TreePath>();
		for (int i = 0; i < pPaths.length; i++) {
			Object lastPathComponent = pPaths[i].getLastPathComponent();
			if (theClass.isInstance(lastPathComponent)) {
				temp.add(pPaths[i]);
			}
		}
		// If no path qualifies, the existing selection is kept instead of being replaced by an
		// empty one.
		if (!temp.isEmpty()) {
			super.setSelectionPaths(temp.toArray(new TreePath[temp.size()]));
		}
	}
	
	public void addSelectionPath(TreePath path) {
		if (path == null) {
			return;
		}
		Object lastPathComponent = path.getLastPathComponent();
		if (theClass.isInstance(lastPathComponent)) {
			super.addSelectionPath(path);
		}
	}
	
	public void addSelectionPaths(TreePath[] paths) {
		if (paths == null) {
			return;
		}
		ArrayList<TreePath> temp = new ArrayList<TreePath>();
		for (int i = 0; i < paths.length; i++) {
			// Null entries are skipped here before the type check.
			if (paths[i] != null && theClass.isInstance(paths[i].getLastPathComponent())) {
				temp.add(paths[i]);
			}
		}
		if (!temp.isEmpty()) {
			super.addSelectionPaths(temp.toArray(new TreePath[temp.size()]));
		}
	}
}

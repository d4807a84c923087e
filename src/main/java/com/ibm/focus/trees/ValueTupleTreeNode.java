/*
 * Child-access contract shared by the tree root, levels, attribute lists and tuple leaves.
 */
package com.ibm.focus.trees;

public interface ValueTupleTreeNode<T> {
    public ValueTupleTreeNode getChild(int idx);

    public int getIndexOfChild(Object child);

    public int getChildCount();

}

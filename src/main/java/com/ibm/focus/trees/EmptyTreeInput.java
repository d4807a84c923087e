/*
 * Describes an input with no interaction levels. The constructor builds no levels from it, and
 * newNodes marks every existing level as removed.
 */
package com.ibm.focus.trees;

import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;

public class EmptyTreeInput<CombinationNode> implements ValueTupleTreeData.ValueTupleTreeDataInput<CombinationNode> {
	@Override
	public int getMaximalInteractionLevel() {
		return 0;
	}

	@Override
	public SortedMap<List<String>, SortedSet<CombinationNode>> getTuplesAtLevel(int level) {
    	return null;
	}
}

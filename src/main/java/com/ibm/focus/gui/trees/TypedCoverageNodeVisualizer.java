/*
 * Renders the coverage-holes tree. Levels show uncovered and total counts read from the solution,
 * attribute lists appear as their plain string, and tuples get no extra text. Common combinations
 * are always shown, and setData swaps in the solution used by later renders.
 */
package com.ibm.focus.gui.trees;

import com.ibm.focus.reports.SubsetHoles;
import com.ibm.focus.trees.ValueCombination;
import com.ibm.focus.trees.ValueTupleTreeData;

public class TypedCoverageNodeVisualizer<CombinationNode extends ValueCombination> extends TypedNodeVisualizer<CombinationNode> {
	private SubsetHoles.OnePartSolution solution;

	public TypedCoverageNodeVisualizer(SubsetHoles.OnePartSolution op) {
		super(true);
		this.solution = op;
	}

	void setData(SubsetHoles.OnePartSolution op) {
		this.solution = op;
	}

	protected String getLevelVisualization(ValueTupleTreeData<CombinationNode>.Level level, boolean expanded) {
		if (level.getChildCount() > 0) {
			boolean hasDescendantWillChange = ((level.getNumAdded() > 0) || (level.getNumRemoved() > 0));
			String ret = "";
			// A collapsed level gets a red asterisk when any descendant will be added or removed.
			if (!expanded && hasDescendantWillChange) {
				ret = "<html><font color=\"red\"> ( * ) </font>" ;
			}
			// Solution counts are indexed from zero, so interaction level 1 reads index 0.
			long numTotal = solution.getNumTotalAt(level.interactionLevel-1);
			long numCovered = solution.getNumUncoveredAt(level.interactionLevel-1);
			// Example: 200 total and 50 uncovered give "50 uncovered combinations out of 200 ...
			// (75.00% coverage)"; a count of exactly 1 uses the singular "combination".
			ret += String.format("Holes of %d attributes - %d uncovered combination%s out of %d in current test plan (%.2f%% coverage)", level.interactionLevel, numCovered, (numCovered==1 ? "" : "s"), numTotal, 100*((double)(numTotal-numCovered))/numTotal);
			if (!expanded && hasDescendantWillChange) {
				ret+= "</font></html>";
			}
			return ret;
		}
		return "No holes of " + level.interactionLevel + " attributes" ;
	}

	protected String getEmptyTreeVisualization() {
		return "No holes found";
	}

	protected String getAttrListVisualization(ValueTupleTreeData<CombinationNode>.AttrList attrList) {
		return attrList.string;
	}

	@Override
	protected String getAdditionalValueTupleData(
			ValueTupleTreeData<CombinationNode>.ValueTuple tuple) {
		return "";
	}
}

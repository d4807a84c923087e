/*
 * Renders the tree of excluded combinations: attribute lists with the common attributes in bold,
 * level labels with added and removed counts, and each tuple followed by the restrictions that
 * exclude it. Common combinations start hidden. reverseCommonCombinationsStatus toggles them,
 * which changes both the level counts shown here and whether unchanged tuples render in the base
 * class.
 */
package com.ibm.focus.gui.trees;

import com.ibm.focus.model.Restriction;
import com.ibm.focus.reports.Exclusion;
import com.ibm.focus.trees.ValueCombination;
import com.ibm.focus.trees.ValueTupleTreeData;

import java.util.List;
import java.util.Set;

public class TypedModelNodeVisualizer<CombinationNode extends ValueCombination> extends TypedNodeVisualizer<CombinationNode> {
	private final Set<String> commonAttributes;

	public TypedModelNodeVisualizer(Set<String> commonAttrs) {
		super(false);
		commonAttributes = commonAttrs;
	}
	
	protected String getLevelVisualization(ValueTupleTreeData<CombinationNode>.Level level, boolean expanded) {
		if (level.getChildCount() > 0) {
			long numAdded =  level.getNumAdded();
			long numRemoved = level.getNumRemoved();
			long numExisting =  level.getNumExisting(); 
			StringBuilder ret = new StringBuilder("");
			// Only collapsed levels are flagged: red when anything is added, black when there are
			// only removals.
			if (!expanded) {
				if (numAdded > 0) {
					ret.append("<html><font color=\"red\"> ( * ) </font>");
				}else if (numRemoved > 0) {
					ret.append("<html><font color=\"black\"> ( * ) </font>");
				}				
			}
			// Level 1 reads "1 attribute: "; level 3 reads "3 attributes: ".
			ret.append("Excluded combinations of " + level.interactionLevel + " attribute" + (level.interactionLevel == 1 ? "" : "s") + ": ");
			if(showCommonCombinations)
				ret.append(numExisting + " in common, ");
			ret.append(numAdded + " added, ");
			ret.append(numRemoved + " removed");
			if (!expanded && (numAdded > 0 || numRemoved > 0)) {
				ret.append("</font></html>");
			}
			return ret.toString();
		} else {
			return "No excluded combinations of " + level.interactionLevel + " attribute" + (level.interactionLevel == 1 ? "" : "s");
		}
	}

	protected String getEmptyTreeVisualization() {
		return "No attributes in common";
	}

	/**
	 * Example: attributes [A, B] with only A common give "<html><b>A</b>, B</html>".
	 */
	protected String getAttrListVisualization(ValueTupleTreeData<CombinationNode>.AttrList attrList) {
		List<String> attrs = attrList.getAttributes();
		StringBuilder sb = new StringBuilder("<html>");
		for (int j = 0; j < attrs.size(); j++) {
			if (j > 0) {
				sb.append(", ");
			}
			String attr = attrs.get(j);
			if (commonAttributes.contains(attr)) {
				sb.append("<b>" + attr + "</b>");
			} else {
				sb.append(attr);
			}
		}
		sb.append("</html>");
		return sb.toString();
	}
	
	public void reverseCommonCombinationsStatus(){
		showCommonCombinations = !showCommonCombinations;
	}
	
	@Override
	protected String getAdditionalValueTupleData(
			ValueTupleTreeData<CombinationNode>.ValueTuple tuple) {
		// The cast requires every tuple in this tree to hold an Exclusion.
		Exclusion combination = (Exclusion) tuple.getCombination();
		boolean oneRestriction = combination.restrictions.size() == 1;
		StringBuilder htmlSb = new StringBuilder();
		// One restriction gives "Excluded by the following restriction:"; several give "Excluded
		// by each of the following restrictions:". Each restriction then goes on its own indented
		// line.
		htmlSb.append(String.format("<br>&nbsp;&nbsp;&nbsp;&nbsp;Excluded by%sthe following restriction%s:", (oneRestriction ? " " : " each of "), (oneRestriction ? "" : "s")));
		for (Restriction rest : combination.restrictions) {
			htmlSb.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;");
			htmlSb.append(rest.toString());
		}
		return htmlSb.toString();
	}
}

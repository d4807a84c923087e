/*
 * Base for visualizers of ValueTupleTreeData trees. getPresentation picks a rendering by node kind
 * (value tuple, attribute list, level, or the tree data itself) and returns HTML or plain text.
 * Subclasses supply the level label, attribute-list label, extra tuple text and empty-tree text.
 * Tuples render differently when selected: white text, struck with del if removed. Unselected
 * tuples have their values coloured by change state.
 */
package com.ibm.focus.gui.trees;

import com.ibm.focus.trees.ValueCombination;
import com.ibm.focus.trees.ValueTupleTreeData;

public abstract class TypedNodeVisualizer<CombinationNode extends ValueCombination> implements TreeNodeVisualizer {

	/**
	 * When false, tuples that are neither added nor removed render as an empty string. Subclasses
	 * set and toggle this flag.
	 */
	boolean showCommonCombinations;
	
	public TypedNodeVisualizer(boolean showCommon){
		this.showCommonCombinations = showCommon;
	}
	
	protected abstract String getLevelVisualization(ValueTupleTreeData<CombinationNode>.Level level, boolean expanded);

	protected abstract String getAttrListVisualization(ValueTupleTreeData<CombinationNode>.AttrList attrList);
	
	protected abstract String getAdditionalValueTupleData(ValueTupleTreeData<CombinationNode>.ValueTuple tuple);

	protected abstract String getEmptyTreeVisualization();

	@SuppressWarnings("unchecked")
	public String getPresentation(Object node, boolean selected, boolean expanded) {
		if (node instanceof ValueTupleTreeData.ValueTuple){
			ValueTupleTreeData<CombinationNode>.ValueTuple tuple = (ValueTupleTreeData<CombinationNode>.ValueTuple) node;
			if (!showCommonCombinations && !tuple.willBeAdded() && !tuple.willBeRemoved())
				return "";
			return(selected ? getSelectedHTML(tuple) : getNonSelectedHTML(tuple));
			
		} else if (node instanceof ValueTupleTreeData.AttrList) {
			ValueTupleTreeData<CombinationNode>.AttrList attrList = (ValueTupleTreeData<CombinationNode>.AttrList) node;
			String ret = getAttrListVisualization(attrList);
			// A collapsed attribute list is flagged red if anything is added, black if there are
			// only removals.
			if (!expanded) {
				if (attrList.getNumAdded() > 0) {
					ret = "<html><font color=\"red\"> ( * ) </font>" + ret + "</font></html>";
				} else if (attrList.getNumRemoved() > 0) {
					ret = "<html><font color=\"black\"> ( * ) </font>" + ret + "</font></html>";
				}
			}
			return ret;
		} else if (node instanceof ValueTupleTreeData.Level) {
			return getLevelVisualization((ValueTupleTreeData<CombinationNode>.Level) node, expanded);
		} else if (node instanceof ValueTupleTreeData){
			// An empty tree shows the subclass text; any other tree root shows "root".
			if(((ValueTupleTreeData<?>) node).getChildCount() == 0)
				return getEmptyTreeVisualization();
			else
				return "root";
		}
		throw new AssertionError("Unexpected node type");
	}
	private String getSelectedHTML(ValueTupleTreeData<CombinationNode>.ValueTuple tuple) {
		String attrName;
		String val;
		boolean isRemoved = tuple.willBeRemoved(); 
		StringBuilder selHtmlSb = new StringBuilder();
		selHtmlSb.append("<html>");
		if (isRemoved) {
			selHtmlSb.append("<del>");
		}
		selHtmlSb.append("<font color=\"white\">");
		// Names and values are paired by index, so the combination needs at least as many values
		// as there are attributes. Example: [A, B] with [1, 2] gives "A=1 ; B=2".
		for (int j = 0; j < tuple.getAttributes().size(); j++) {
				attrName = tuple.getAttributes().get(j);
				val = tuple.getCombination().getValues().get(j);
		
			selHtmlSb.append(attrName + "=" + val );
			if (j < tuple.getAttributes().size() - 1) {
				selHtmlSb.append(" ; ");
			}
		}
		// The extra text sits inside the white font and the del span, so it is struck through for
		// a removed tuple. The unselected form adds it after the strike span closes.
		selHtmlSb.append(getAdditionalValueTupleData(tuple));
		selHtmlSb.append("</font>");
		if(isRemoved){
			selHtmlSb.append("</del>");
		}
		selHtmlSb.append("</html>");
		return selHtmlSb.toString();
		
	}
	private String getNonSelectedHTML(ValueTupleTreeData<CombinationNode>.ValueTuple tuple) {
		String attrName;
		String val;
		boolean isRemoved = tuple.willBeRemoved();
		StringBuilder htmlSb = new StringBuilder();
		htmlSb.append("<html>");
		if (isRemoved) {
			htmlSb.append("<strike>");
		}
		for (int j = 0; j < tuple.getAttributes().size(); j++) {
				attrName = tuple.getAttributes().get(j);
			
				val = tuple.getCombination().getValues().get(j);
			
			// Attribute names stay black; only the value takes the change colour.
			htmlSb.append("<font color=\"black\">" + attrName + "=" + "</font><font color=\"" + getNodeColor(tuple) + "\">" + val + "</font>");
			if (j < tuple.getAttributes().size() - 1) {
				htmlSb.append("<font color=\"black\"> ; </font>");
			}
		}
		if(isRemoved){
			htmlSb.append("</strike>");
		}
		
		htmlSb.append(getAdditionalValueTupleData(tuple));
		htmlSb.append("</html>");
		return htmlSb.toString();
	}
	
	private String getNodeColor(ValueTupleTreeData<? extends ValueCombination>.ValueTuple tuple) {
		// Added takes precedence over removed; unchanged tuples are blue.
		if (tuple.willBeAdded()) {
			return "red";
		}
		else if (tuple.willBeRemoved()) {
			return "black";
		} else {
			return "blue" ;
		}
	}

}

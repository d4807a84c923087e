/*
 * Holds attribute names with the values taken from a CoverageTask, position by position, and
 * builds both HTML labels once in the constructor. Equality and hashing use the names and values;
 * ordering uses the text of the selected label.
 */
package com.ibm.focus.model.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility class for tasks containing only several attributes.
 */
public class ValueCombination implements Comparable<ValueCombination> {

	private List<String> attributes;
	private List<String> values;
	
	private CoverageTask valuesAsCoverageTask;
	
	protected String html; 
	protected String selectedHtml; 
	
	protected ValueCombination(List<String> attributes, CoverageTask values) {
		// Names and values must line up, one value per attribute position.
		assert attributes.size() == values.taskSize;
		this.attributes = attributes;
	
		valuesAsCoverageTask = values;
		
		this.values = new ArrayList<String>(values.size());	
		for (int i=0; i<values.taskSize; i++) {
			this.values.add(values.getValueAt(i));
		}

		// Done here so getHtml never returns null; subclasses that change the color can call
		// updateHtmls again to rebuild both labels.
		updateHtmls();
	}

	/** subclasses can override this method for different colors 
	 * of values in the html representation (default is blue) */
	protected String getValuesColor() {
		return "blue";
	}
	
	protected void updateHtmls() {
		StringBuilder htmlSb = new StringBuilder();
		StringBuilder selHtmlSb = new StringBuilder();
		
		htmlSb.append("<html>");
		// The selected label uses one white font with no per-value color, so it holds plain
		// "name=value" text.
		selHtmlSb.append("<html><font color=\"white\">"); 
		for (int j=0; j < size(); j ++) {
			String attrName = getAttributeAt(j);
			String val = getValueAt(j);
			
			htmlSb.append("<font color=\"black\">"+attrName+"="+"</font>"+"<font color=\""+getValuesColor()+"\">" +val+"</font>");
			selHtmlSb.append(attrName+"="+val);
			// Adds the separator only between pairs, giving for example a=1 ; b=2.
			if (j < size() - 1) {
				htmlSb.append("<font color=\"black\"> ; </font>");
				selHtmlSb.append(" ; ");
			}
		}
		htmlSb.append("</html>");
		selHtmlSb.append("</font></html>");
		
		html = htmlSb.toString();
		selectedHtml = selHtmlSb.toString();
	}
	
	@Override
	public boolean equals(Object o) {
		if (! (o instanceof ValueCombination)) {
			return false;
		}
		
		ValueCombination other = (ValueCombination) o;
		
		if (attributes.equals(other.attributes) && values.equals(other.values)) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return 5 * attributes.hashCode() + 7 * values.hashCode();
	}

	public int size() {
		return attributes.size();
	}
	
	public String getAttributeAt(int idx) {
		return attributes.get(idx);
	}
	
	public String getValueAt(int idx) {
		return values.get(idx);
	}

	public String getHtml(boolean selected) {
		return selected ? selectedHtml : html;
	}
	
	List<String> getAttributes() {
		return attributes;
	}

	CoverageTask getValuesAsCoverageTask() {
		return valuesAsCoverageTask;
	}
	
	@Override
	public int compareTo(ValueCombination o) {
		// Compares the "name=value ; ..." text, so attribute names decide the order first; for
		// example "a=9" sorts before "b=0".
		return selectedHtml.compareTo(o.selectedHtml);
	}	
}

/*
 * Lists the attributes that have the maximum number of values, one per line, as the text of a
 * complexity report dialog.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.model.cp.ModelComplexity;

import java.awt.Frame;

class AttributesWithMaximumValuesDialog extends TextFromComplexityDataDialog {
	private static final long serialVersionUID = -5198317916389000185L;
	private static final String TITLE = "Attributes with Maximum Number of Values";

	public AttributesWithMaximumValuesDialog(final Frame owner, ModelComplexity complexity) {
		super(owner, complexity, TITLE);
	}
	
	@Override
	String getText(final ModelComplexity complexity) {
		StringBuilder text = new StringBuilder();
		for (String attribute : complexity.getAttributesWithMaxNumOfValues())
			text.append(attribute).append("\n");
		// An empty result gives an empty string. Otherwise only the trailing newline is removed,
		// so names are separated but not followed by a newline.
		if (text.length() == 0) return "";
		text.deleteCharAt(text.toString().lastIndexOf("\n"));
		return text.toString();
	}
}

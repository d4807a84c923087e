/*
 * Builds the text for a dialog listing the restrictions with the largest attribute count reported
 * by ModelComplexity, one line each in the form "index: expression".
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.cp.ModelComplexity;

import java.awt.Frame;

class RestrictionsWithMaximumAttributesDialog extends TextFromComplexityDataDialog
{
	private static final long serialVersionUID = -9133762499766845671L;

	private static final String TITLE = "Restrictions with Maximum Number of attributes";
	
	public RestrictionsWithMaximumAttributesDialog(Frame owner, ModelComplexity complexity)
	{
		super(owner, complexity, TITLE);
	}

	@Override
	String getText(ModelComplexity complexity)
	{
		StringBuilder text = new StringBuilder();
		for (Restriction restriction : complexity.getRestrictionsWithMaxNumOfAttributes())
		{
			String expression = restriction.getExpression();
			// Restriction indexes are shown from 1; index 0 with expression E gives "1: E".
			text.append((restriction.getIndex()+1) + ": " + expression + "\n");
		}
		if (text.length()==0)
			return "";
		// Removes the final newline so the text has no trailing blank line.
		text.deleteCharAt(text.toString().lastIndexOf("\n"));
		return text.toString();
	}

}

/*
 * Holds the attributes an importer found in its input, kept as passed, plus a public flag for
 * whether the model is input-output.
 */
package com.ibm.focus.importer;

import com.ibm.focus.model.AttributeData;

import java.util.List;

public class ModelInfo
{
	final List<AttributeData> availableAttributes; 
	public boolean isInputOutput;

	public ModelInfo(List<AttributeData> availableAttributes)
	{
		this.availableAttributes = availableAttributes;
	}

	public List<AttributeData> getAvailableAttributes()
	{
		return availableAttributes;
	}

}

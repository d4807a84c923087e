/*
 * An abbreviated name whose equality and hash depend only on its template argument index, so two
 * instances with the same index but different names compare equal.
 */
package com.ibm.contest.shared.gnudemangler;

/**
 * An abbreviated name that is identified by its template argument index.
 */
class ReAbbreviatedTemplateArg
		extends AbbreviatedName
{

	private final int templateArgIndex;

	ReAbbreviatedTemplateArg(int templateArgIndex, String name)
	{
		super(name);
		this.templateArgIndex = templateArgIndex;
	};


	@Override
	public boolean equals(Object other)
	{
		if (other instanceof ReAbbreviatedTemplateArg
				&& ((ReAbbreviatedTemplateArg) other).templateArgIndex 
				== templateArgIndex) {
			return true;
		} else {
			return false;
		}
	};

	@Override
	public int hashCode()
	{
		return templateArgIndex;
	};
}

/*
 * Names the possible outcomes of a requirements file import, and gives each one a readable message
 * through its own toString override.
 */
package com.ibm.focus.model.cp.requirements;

public enum RequirementsFileImportMessages 
{
	/**
	 * Because every constant overrides toString, name() and toString() return different strings,
	 * for example LEGAL and Legal.
	 */
	LEGAL
	{
		public String toString()
		{
			return "Legal";
		}
	},

	NO_HEADER_ERROR
	{
		public String toString()
		{
			return "\"Requirement Id\" header was not found.";
		}
	},
	
	MISSING_ID_ERROR
	{
		public String toString() 
		{
			return "Missing \"Requirement Id\" in one or more lines.";
		}
	},
	
	IOEXCEPTION_FAILURE
	{
		public String toString() 
		{
			return "Got IOExcpetion: This may be caused when one of the columns contains line breaks within a single cell.";
		}
	},
}

package com.ibm.contest.shared.gnudemangler;

import java.util.Objects;

/**
 * A name that later parts of a mangled name can refer back to. Equal names are one entry.
 */
class AbbreviatedName
{
	private final String name;

	AbbreviatedName(String name)
	{
		this.name = name;
	}

	String getName() throws DemanglingException
	{
		return name;
	}

	@Override
	public boolean equals(Object other)
	{
		return other != null && other.getClass() == getClass()
				&& Objects.equals(((AbbreviatedName) other).name, name);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(name);
	}
}

package com.ibm.contest.shared.gnudemangler;

/**
 * Indicates whether a mangled component is obligatory.
 *
 */
enum Obligatory
{
	YES (true),
	NO (false);
	
	
	private final boolean is;
	
	private Obligatory(boolean is)
	{
		this.is = is;
	}

	/**
	 * If {@link #is} and {@code value} is {@code null},
	 * throws a {@link FormatException};
	 * otherwise returns {@code value} as-is.
	 * @param context
	 * @throws FormatException
	 */
	<T> T returnValueHandleNull(T value, Context context)
			throws FormatException
	{
		// YES turns a null value into a FormatException. NO passes null through unchanged.
		if (value == null && is) {
			throw context.generateFormatException();
		}
		
		return value;
	}
	
	/**
	 * If it isn't allowed to return {@code null}, throws {@link FormatException}.
	 * Otherwise just returns {@code null}.
	 * @throws FormatException
	 */
	<T> T returnNullIfAllowed(Context context)
			throws FormatException
	{
		// This is used when nothing was found at all. YES makes the absence an error, and NO
		// yields null.
		if (is) {
			throw context.generateFormatException();
		}
		
		return null;
	}
}

package com.ibm.contest.shared.gnudemangler;

/**
 * Performs demangling of numbers.
 * Base-10 and base-36 are supported (not the char-count variant).

 */
class NumDemangler
{

	/** 
	 * Returned instead of a number, to indicate that no number was found.
	 */
	static final int NO_NUMBER_HERE = -1;
	
	/**
	 * Demangles a long number of base 10, from the current position.
	 * 
	 * @param context
	 * @param throwIfNotFound Must not be null
	 * @return The number
	 * @throws FormatException if a {@code null} result is not allowed, and no number was found;
	 * or if an overflow occurred 
	 */
	static Long demangleLong(Context context, Obligatory throwIfNotFound)
			throws FormatException
	{
		return demangleLong(context, false, throwIfNotFound);
	}
	
	/**
	 * Demangles a long number, from the current position.
	 * 
	 * @param context
	 * @param base36 Whether the number base is 36 or 10
	 * @return The number
	 * @throws FormatException if a {@code null} result is not allowed, and no number was found;
	 * or if an overflow occurred  
	 */
	private static Long demangleLong(Context context, boolean base36,
			Obligatory throwIfNotFound)
			throws FormatException
	{
		// Digits accumulate most significant first. For example, "1A" in base 36 gives 1*36 + 10 =
		// 46, and "42" in base 10 gives 4*10 + 2 = 42.
		long num = 0;
		char charNum;
		int base = (base36) ? 36 : 10;
		
		boolean foundDigit = false;
		// The loop stops once no further digit follows. A result that has turned negative leaves
		// the loop and is reported as overflow.
		do {
			if ((charNum = optionallyDemangleDigit(context, base36))
					== NOT_A_DIGIT) {
				// A non-digit after at least one digit ends the number and is left unread. A
				// non-digit at the very start means there is no number here.
				if (foundDigit) {
					return num;
				} else {
					return throwIfNotFound.returnNullIfAllowed(context);
				}
			}
			// Digit values run from 0 to 35. '$' has char code 36, so it can never clash with a
			// real digit.
			assert charNum >= 0 && charNum < NOT_A_DIGIT;
			foundDigit = true;
			num = (num * base) + charNum;
		} while (num >= 0);
		
		throw context.generateFormatException(); // overflow 
	}

	/**
	 *  must not be a valid digit value
	 */
	private static final char NOT_A_DIGIT = '$';

	private static char optionallyDemangleDigit(Context context, boolean base36)
			throws FormatException
	{
		char digit = optionallyDemangleDecimalDigit(context);
		// Decimal digits are tried first. Letters are accepted only in base 36, and only uppercase
		// 'A' to 'Z'.
		if (digit == NOT_A_DIGIT && base36) {
			digit = optionallyDemangleAlphabeticalDigit(context);
		}
		
		return digit;
	}
	private static char optionallyDemangleDecimalDigit(Context context)
			throws FormatException
	{
		return optionallyDemangleDigitBetween(context, '0', '9', (char) 0); 
	}
	private static char optionallyDemangleAlphabeticalDigit(Context context)
			throws FormatException
	{
		return optionallyDemangleDigitBetween(context, 'A', 'Z',
				(char) 10);
	}
	/**
	 * 
	 * @param context
	 * @param min expected min char
	 * @param max expected max char (min <= max)
	 * @param valueOfMin The char value for min
	 * @return the digit value, or {@link #NOT_A_DIGIT} if the current char is not in range
	 */
	private static char optionallyDemangleDigitBetween(Context context,
			char min, char max, char valueOfMin)
			throws FormatException
	{
		Character digitAsChar = context.advanceIfCurIsBetween(min, max);
		if (digitAsChar != null) {
			// The char is mapped to its digit value. For example, 'C' with min 'A' and valueOfMin
			// 10 gives 2 + 10 = 12.
			return (char) (digitAsChar - min + valueOfMin);
			
		} else {
			return NOT_A_DIGIT;
		}
	}

	/**
	 * Returns the number, or {@link #NO_NUMBER_HERE} to indicate that the
	 * number was not found.
	 * 
	 * @param context
	 * @return a positive integer, or {@link #NO_NUMBER_HERE}.
	 * @throws FormatException if the number is 0 or greater than Integer.MAX_VALUE
	 */
	static int optionallyDemanglePositiveInt(Context context)
			throws FormatException
	{
		int num
		= optionallyDemangleNonnegativeInt(context, false);
		// Zero is rejected. NO_NUMBER_HERE (-1) is returned unchanged, so callers must still check
		// for it.
		if (num == 0) {
			throw context.generateFormatException();
		}
		return num;
	}
	
	static int optionallyDemangleNonnegativeInt(Context context, boolean base36)
			throws FormatException
	{
		Long num = demangleLong(context, base36, Obligatory.NO);
		if (num == null) {
			return NO_NUMBER_HERE;
		}
		assert num >= 0;
		// Rejecting values above Integer.MAX_VALUE here means the cast below never truncates.
		if (num > Integer.MAX_VALUE) {
			throw context.generateFormatException();
		}
		return (int) (long) num;
	}
}

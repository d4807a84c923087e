package com.ibm.focus.utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Class CreateACopyUtils defines static methods to help with name generation.
 */
public class CreateACopyUtils {
	/**
	 * Calculate new name for copied entity according to existing names.
	 * 
	 * @param origName the original name of the entity.
	 * @param existingNames the existing names.
	 * @return the calculated new name.
	 */
	public static String calcCopiedName(String origName, List<String> existingNames) {
		// regular expression test string to match base/suffix
		Pattern pattern = Pattern.compile("([a-zA-Z0-9_]*)_([0-9]+)");

		// The pattern matches a whole name made of a base of letters, digits and underscores, then
		// an underscore and digits. Backtracking makes the last "_digits" the suffix, e.g. "x_1_2"
		// has base "x_1" and number 2.
		int maxExistingNumber = 0;
		String hasMaxExitstingNumberName = null;

		// create base name of original name
		String newNameBase = origName;

		// get matcher and see if original name fits the pattern
		Matcher matcher = pattern.matcher(newNameBase);
		if (matcher.matches()) // if so take only the base
			newNameBase = matcher.group(1);

		// start checking the name set
		for (String name : existingNames) {
			String nameBase = name;

			// get matcher and see if name fits the pattern
			matcher = pattern.matcher(nameBase);
			boolean numberExists = matcher.matches();
			int number = 0;

			if (numberExists) // if so, we have a number and a base
			{
				String numberString = matcher.group(2);
				// A digit run beyond int range throws NumberFormatException.
				number = Integer.parseInt(numberString);
				nameBase = matcher.group(1);
			}
			// skip names with another base or with a number not greater than the max
			if (number <= maxExistingNumber && (numberExists || hasMaxExitstingNumberName != null)
					|| !nameBase.equals(newNameBase))
				continue;

			// remember the new max
			maxExistingNumber = number;
			// A name equal to the base counts as number 0, so it is picked only when no numbered
			// name of that base is found.
			hasMaxExitstingNumberName = name;
		}

		// if there is a max existing to the base we found
		if (hasMaxExitstingNumberName != null) {
			String name = hasMaxExitstingNumberName;
			// see if it has a number that we need to remove
			matcher = pattern.matcher(name);
			if (matcher.matches())
				name = matcher.group(1);

			// Example: origName "attr_2" with existing "attr", "attr_3" and "attr_1" gives
			// "attr_4"; with no name of base "attr" it returns "attr".
			return name + "_" + (maxExistingNumber + 1);
		} else
			// return the base name
			return newNameBase;
	}
}

/*
 * Joins a table and a column into one attribute name separated by a dollar sign, and splits such
 * names back into their two parts.
 */
package com.ibm.focus.focusData.utils;

public class DbAttribute {

	private static final String DOT_REPLACEMENT = "$";
	/**
	 * split takes a regex, so the dollar is escaped. For example, orders$qty splits into orders
	 * and qty.
	 */
	private static final String DOT_REPLACEMENT_REGEX = "\\" + DOT_REPLACEMENT;

	public static String getTableName(String attributeName) {
		return attributeName.split(DOT_REPLACEMENT_REGEX)[0];
	}

	public static String getColumnName(String attributeName) {
		return attributeName.split(DOT_REPLACEMENT_REGEX)[1];
	}

	public static String getAttributeName(String table, String column) {
		return table + DOT_REPLACEMENT + column;
	}
	
	/**
	 * Only names with exactly two non-empty parts pass. a$b passes; a$b$c, $b and a fail, and a$
	 * also fails because split drops the trailing empty part.
	 */
	public static boolean isLegalAttribute(String attributeName) {
		String attrArr[] = attributeName.split(DOT_REPLACEMENT_REGEX);
		if (attrArr.length != 2 || attrArr[0].isEmpty() || attrArr[1].isEmpty())
			return false;
		return true;
	}
}

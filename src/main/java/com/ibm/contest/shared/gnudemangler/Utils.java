/*
 * Appends arguments comma-separated with no trailing comma, e.g. [int, char] gives "int,char";
 * null or empty appends nothing.
 */
package com.ibm.contest.shared.gnudemangler;

import java.util.ArrayList;

class Utils
{

	static void appendArgsTo(ArrayList<String> args, StringBuilder demangled)
	{
		if (args == null) {
			return;
		}
		for (String arg : args) {
			demangled.append(arg).append(',');
		}
		if (!args.isEmpty()) {
			demangled.deleteCharAt(demangled.length() - 1);
		}
	}
	
}

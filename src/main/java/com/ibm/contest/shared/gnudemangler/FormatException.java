/*
 * The message copies the mangled name with '%' inserted at the failing position, so "_Zab" at pos
 * 2 shows "[_Z%ab]".
 */
package com.ibm.contest.shared.gnudemangler;

public class FormatException extends Exception {
	
	private static final long serialVersionUID = 2L;
	
	FormatException(String mangled, int pos, Throwable cause){
		super( String.format("bad mangled function name: [%s], problem at place marked by '%%'",
				new StringBuilder(mangled).insert(pos, '%')), cause );
	}
	
}

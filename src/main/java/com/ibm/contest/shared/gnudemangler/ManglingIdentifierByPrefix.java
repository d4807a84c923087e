/*
 * Classifies a symbol by its leading text: "_Z" marks an ordinary mangled name and "_GLOBAL__I__Z"
 * a global one, recording where parsing starts after the prefix. Anything else is treated as
 * unmangled, with position -1.
 */
package com.ibm.contest.shared.gnudemangler;

public class ManglingIdentifierByPrefix {
	private final static String PREFIX = "_Z";
	private final static int PREFIX_LEN = PREFIX.length();
	private final static String GLOBAL_PREFIX = "_GLOBAL__I__Z";
	private final static int GLOBAL_PREFIX_LEN = GLOBAL_PREFIX.length();
	public final boolean isProbablyMangled;
	final int positionAfterPrefix;
	final boolean isGlobal;

	public ManglingIdentifierByPrefix(String name) {
		if (name.startsWith(PREFIX)) {
			isProbablyMangled = true;
			isGlobal = false;
			positionAfterPrefix = PREFIX_LEN ;
		} else if (name.startsWith(GLOBAL_PREFIX)) {
			isProbablyMangled = true;
			isGlobal = true;
			positionAfterPrefix = GLOBAL_PREFIX_LEN ;
		} else {
			isProbablyMangled = false;
			isGlobal = false;
			positionAfterPrefix = -1;
		}
	}
};

/*
 * Checks that base-64 conversion round-trips text, and that ordinary printable text with a tab and
 * a newline is not flagged for encoding.
 */
package com.ibm.contest.shared.xml;

import java.io.UnsupportedEncodingException;

import junit.framework.TestCase;

public class Base64UtilTests extends TestCase
{
	public void testBase64 () throws UnsupportedEncodingException
	{
		String originalString = createFileContentsBinary ();

		String encodedString = Base64Util.toBase64 (originalString);
		String decodedString = Base64Util.fromBase64 (encodedString);

		assertEquals (originalString, decodedString);
	}

	public void testNeedsEncoding ()
	{
		String s = "lksajgoiewtoiwgsakkz;LKHSALKGH-4843923760990832)(*(*y&*&^$%$&^^&**)(&()*\n\t";
		assertFalse (Base64Util.needsEncoding (s));
	}

	/**
	 * Builds every char from 0 to 255, including control chars that invalidChar flags, so the
	 * round trip covers them.
	 */
	private static String createFileContentsBinary ()
	{
		StringBuilder sb = new StringBuilder ();
		for (int i = 0; i <= 255; i ++)
		{
			char c = (char) i;
			sb.append (c);
		}

		String ret = sb.toString ();
		return ret;
	}
}

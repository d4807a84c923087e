package com.ibm.contest.shared.xml;

import com.sun.mail.util.BASE64DecoderStream;
import com.sun.mail.util.BASE64EncoderStream;

import java.io.UnsupportedEncodingException;

public class Base64Util
{
	/**
	 * Converts a string to base-64, encoding its UTF-16 bytes.
	 * @param value
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String toBase64 (String value) throws UnsupportedEncodingException
	{
		if (value == null)
		{
			return null;
		}

		// Using UTF-16, encoding should be lossless.
		byte[] bytes = value.getBytes ("UTF-16");
		// Java's "UTF-16" writes a big-endian byte order mark first: "A" becomes FE FF 00 41,
		// which encodes as "/v8AQQ==".
		byte[] output = BASE64EncoderStream.encode (bytes);
		// Base64 output uses only ASCII characters, so US-ASCII decodes it without loss.
		String ret = new String (output, "US-ASCII");

		return ret;
	}

	/**
	 * Converts the specified string from base-64 to a real string.
	 * @param value
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String fromBase64 (String value) throws UnsupportedEncodingException
	{
		if (value == null)
		{
			return null;
		}

		byte[] bytes = value.getBytes ("US-ASCII");
		byte[] output = BASE64DecoderStream.decode (bytes);
		// UTF-16 decoding reads the byte order mark that toBase64 wrote.
		String ret = new String (output, "UTF-16");
		return ret;
	}

	/**
	 * Returns true if the string might contain a character that isn't valid in an xml document.
	 * @param value
	 * @return
	 */
	public static boolean needsEncoding (String value)
	{
		if (value == null)
		{
			return false;
		}

		for (int i = 0; i < value.length (); i ++)
		{
			char c = value.charAt (i);
			if (invalidChar(c))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Only values below 32 can be flagged, and tab (0x9), line feed (0xA) and carriage return
	 * (0xD) never are.
	 */
	public static boolean invalidChar (char c)
	{
		int b = c;
		if (b >= 0 && b < 32)
		{
			if ((b <= 0x8 || b >= 0xB) && b != 0xD)
			{
				return true;
			}
		}
		return false;
	}
}

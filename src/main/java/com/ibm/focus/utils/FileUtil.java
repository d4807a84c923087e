package com.ibm.focus.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.List;

public class FileUtil {

	/**
	 * A null value writes nothing at all, not even the quotes. Embedded quotes are doubled so the
	 * quoted field can hold quotes and commas.
	 */
	public static void writeCSVField(Writer writer, String value)
			throws IOException {
		if (value == null)
			return;
		writer.write('"');
		writer.write(handleQuote(value));
		writer.write('"');
	}

	/**
	 * writes a csv "field" (e.g. "foo") followed by a new line if endOfLine is
	 * true, or by a comma otherwise. a null field writes only the delimiter.
	 */
	public static void writeCSVFieldDelimited(BufferedWriter writer,
			String value, boolean endOfLine) throws IOException {
		writeCSVField(writer, value);
		if (endOfLine)
			writer.newLine();
		else
			writer.write(',');
	}

	/**
	 * writes the row's fields (e.g. "a","b") separated by commas, with no line end after the last.
	 */
	public static void writeCSVRowDelimited(BufferedWriter writer,
			List<String> row) throws IOException {
		for (int i = 0; i < row.size(); i++) {
			if (i > 0)
				writer.write(',');
			writeCSVField(writer, row.get(i));
		}
	}

	/**
	 * Doubles every double quote, e.g. a"b becomes a""b. The index skips both the inserted and the
	 * original quote; without that the same quote would be found again and the loop would never
	 * end.
	 */
	private static String handleQuote(String value) {
		String newStr = value;
		int i = newStr.indexOf('"');
		while (i != -1) {
			newStr = newStr.substring(0, i) + '"' + newStr.substring(i);
			i++;
			i = newStr.indexOf('"', i + 1); // next iteration starts after the
											// last double quote
		}
		return newStr;
	}

	/**
	 * checks if f has the given extension,adds extension if needed.
	 * 
	 * @param f
	 * @param extension
	 *            begins with . (e.g. ".txt", ".pdf")
	 * @return validated File object
	 */
	public static File validateExtension(File f, String extension) {
		String name = f.getName();
		if (name.endsWith(extension))
			return f;
		// A name without the extension gets it appended, so "report.csv" checked against ".txt"
		// becomes "report.csv.txt". A null parent keeps the file relative.
		return new File(f.getParentFile(), name + extension);
	}
	
	/**
	 * Compares names from the last path element upward and stops at the first difference. "a/b/c"
	 * and "x/b/c" give "b/c/", with a trailing separator; no common last element gives "".
	 */
	public static String getCommonSuffix(File fileOrDir1, File fileOrDir2) {
		File fd1 = fileOrDir1, fd2 = fileOrDir2;
		String result = "";
		while (fd1 != null && fd2 != null) {
			String s1SubString = fd1.getName();
			String s2SubString = fd2.getName();
			
			if (s1SubString.equals(s2SubString)) {
				result = s1SubString + File.separator + result;
			} else {
				break;
			}

			fd1 = fd1.getParentFile();
			fd2 = fd2.getParentFile();
		}
		
		return result;
	}
	
	public static LineNumberReader characterTolerantFileReader(File f)
	throws IOException {
		FileInputStream fis = new FileInputStream(f);
		Reader reader = new InputStreamReader(fis, TOLERANT_DECODER);
		return new LineNumberReader(reader); // no need to buffer
	}
	
	/**
	 * Bad or unmappable bytes in the platform default charset become "#" instead of raising an
	 * error, so a file with mixed encodings can still be read.
	 */
	private static final CharsetDecoder TOLERANT_DECODER = 
		Charset.defaultCharset().newDecoder()
			.onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE)
			.replaceWith("#");

	/**
	 * Writes the BOM only when file.encoding is UTF-8. The three bytes are decoded with the
	 * default charset into a single character.
	 */
	public static void writeByteOrderMark (BufferedWriter writer) throws IOException{
		if ((System.getProperty("file.encoding")!= null) && (System.getProperty("file.encoding").equals("UTF-8"))) {
			byte[] BOM = new byte[]{
				(byte) 0xef,
				(byte) 0xbb,
				(byte) 0xbf,
			};
			writer.write(new String(BOM));
		}
	}
	
	/**
	 * Strips a leading EF BB BF only under UTF-8 file.encoding. Strings shorter than three bytes,
	 * or without the mark, are returned unchanged.
	 */
	public static String removeByteOrderMark (String inputString) {
		if ((System.getProperty("file.encoding") != null) && (System.getProperty("file.encoding").equals("UTF-8"))) {
			byte[] inputStringAsBytes = inputString.getBytes();
			if ((inputStringAsBytes.length >= 3) && (inputStringAsBytes[0] == (byte)0xef) && (inputStringAsBytes[1] == (byte)0xbb) && (inputStringAsBytes[2] == (byte)0xbf)){
				byte [] withoutBOM = new byte[(inputStringAsBytes.length - 3)];
				System.arraycopy(inputStringAsBytes, 3, withoutBOM, 0, inputStringAsBytes.length - 3);
				return new String(withoutBOM);
			}	
		}
		return inputString;
	}
}

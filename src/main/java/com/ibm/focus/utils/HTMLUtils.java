/*
 * Tag constants and small helpers for writing HTML reports: hex color attribute values, text
 * escaping, percentage table rows, and the page opening and closing written through a
 * BufferedWriter. printFilePrefix and printFileSuffix bracket whatever body content is written
 * between them.
 */
package com.ibm.focus.utils;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;

public class HTMLUtils {
	public static final String FILE_EXTENSION = ".html";
	public static final String HTML = "<HTML>";
	public static final String HTMLE = "</HTML>";
	public static final String HEAD = "<HEAD>";
	public static final String HEADE = "</HEAD>";
	public static final String BODY = "<BODY>";
	public static final String BODYE = "</BODY>";
	public static final String BOLD = "<B>";
	public static final String BOLDE = "</B>";
	public static final String CENTER = "<center>";
	public static final String CENTERE = "</center>";
	public static final String TABLEE = "</table>";
	public static final String ROW = "<tr>";
	public static final String COLORED_ROW = "<tr bgcolor=\"Silver\" >";
	public static final String ROWE = "</tr>";
	public static final String COLUMN = "<td>";
	public static final String COLUMNE = "</td>";
	public static final String TABLE_BORDER = "<table border=\"4\" ALIGN=center>";
	public static final String TOP_TITLE = "<h1>";
	public static final String TOP_TITLEE = "</h1>";
	public static final String H2_TITLE = "<h2>";
	public static final String H2_TITLEE = "</h2>";
	public static final String H3_TITLE = "<h3>";
	public static final String H3_TITLEE = "</h3>";
	
	public static final String AHREF ="<a href=\"";
	public static final String END_TAG ="\">";
	public static final String AHREFE ="</a>";
	public static final String ANAME = "<a name=\"";
	public static final String ANAMEE ="</a>";
	
	public static final char FILE_SEPARATOR = '/';// Only for HTML Files regardless of OS
	
	/**
	 * The result includes its surrounding quotes, so Color(255, 128, 0) gives "#ff8000" quoted,
	 * ready to follow an attribute's equals sign.
	 */
	public static String toHtmlTagValue(Color c){
		return String.format("\"#%02x%02x%02x\"", c.getRed(), c.getGreen(), c.getBlue());
	}
	
	/**
	 * Only < and > are escaped. Spaces become &nbsp; so runs of spaces are not collapsed.
	 */
	public static String handleSpecialHTMLChars(String text) {
		// No replacement output contains '<', '>' or a space, so later steps never rewrite earlier
		// ones; "a <b>" becomes "a&nbsp;&lt;b&gt;".
		String afterLt = text.replace("<", "&lt;");
		String afterGt = afterLt.replace(">", "&gt;");
		return afterGt.replace(" ", "&nbsp;");
	}

	/**
	 * Float division gives the percentage: val 3, total 8 prints 3/8 and 37.5%; a total of 0 gives
	 * a non-finite value, printed as Infinity or NaN.
	 */
	public static String makeStatRow(String title, int val, int total) {
		return String.format("<tr><td>%s</td><td>%d/%d</td><td>%1.1f%%</td></tr>%n", 
				handleSpecialHTMLChars(title), 
				val,
				total,
				val*100f/total);
	}

	public static void printFilePrefix(BufferedWriter writer, String title) throws IOException {
		// Leaves the body open; printFileSuffix closes both body and html.
		writer.write(String.format("<html><head><title>%s</title></head>%n<body>%n", title));
	}

	public static void printFileSuffix(BufferedWriter writer) throws IOException {
		writer.newLine();
		writer.write("</body></html>");
		writer.newLine();
	}
	
}

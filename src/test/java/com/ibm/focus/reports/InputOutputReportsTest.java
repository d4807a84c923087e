package com.ibm.focus.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.focus.ReportGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Input/Output Report of the io model and its HTML export: z is on exactly when x is a, the
 * inputs b, q are excluded and z is never idle. So a, p and a, q lead to on, b, p leads to off,
 * and the value idle of z is unused.
 */
public class InputOutputReportsTest extends AbstractReportsTest {

	private static final Pattern ROW = Pattern.compile("<tr>(.*?)</tr>", Pattern.DOTALL);
	private static final Pattern CELL = Pattern.compile("<td[^>]*>(.*?)</td>", Pattern.DOTALL);

	/**
	 * The rows of a page's tables, cell texts without their tags. With single false only the rows of
	 * two cells or more are kept.
	 */
	private static List<List<String>> rows(File page, boolean single) throws IOException {
		List<List<String>> ret = new ArrayList<List<String>>();
		Matcher row = ROW.matcher(new String(Files.readAllBytes(page.toPath())));
		while (row.find()) {
			List<String> cells = new ArrayList<String>();
			Matcher cell = CELL.matcher(row.group(1));
			while (cell.find()) {
				cells.add(cell.group(1).replaceAll("<[^>]*>", "").trim());
			}
			if (cells.size() > 1 || single) {
				ret.add(cells);
			}
		}
		return ret;
	}

	@Test
	public void inputOutputReport() throws Exception {
		ReportGenerator rg = open("io");
		rg.generateInputOutputReport(new File("relations"));

		File misc = new File(new File(rg.model.getDir(), "reports"), "misc");
		String main = new String(Files.readAllBytes(new File(misc, "relations.html").toPath()));
		File pages = new File(misc, "relations_files");
		for (String type : new String[] { "ONE_TO_MANY", "ONE_TO_ONE", "MANY_TO_ONE", "UNUSED", "ILLEGAL_INPUT", "ILLEGAL_OUTPUT" }) {
			assertTrue(type, main.contains("relations_files/" + type + "/" + type + "_0.html"));
		}

		assertEquals(Arrays.asList(Arrays.asList("a", "p", "on"), Arrays.asList("a", "q", "on"), Arrays.asList("b", "p", "off")),
				rows(new File(pages, "ONE_TO_ONE/ONE_TO_ONE_0.html"), false));
		File manyToOne = new File(pages, "MANY_TO_ONE/MANY_TO_ONE_0.html");
		assertEquals(Arrays.asList(Arrays.asList("a", "p"), Arrays.asList("a", "q")), rows(manyToOne, false));
		assertTrue(new String(Files.readAllBytes(manyToOne.toPath())).contains(">on</font>"));
		assertEquals(Arrays.asList(Arrays.asList("b", "q")), rows(new File(pages, "ILLEGAL_INPUT/ILLEGAL_INPUT_0.html"), false));
		assertEquals(Collections.emptyList(), rows(new File(pages, "ONE_TO_MANY/ONE_TO_MANY_0.html"), false));
		// the attribute z with its unused value idle, and idle as the excluded output
		List<List<String>> unused = rows(new File(pages, "UNUSED/UNUSED_0.html"), true);
		assertEquals(Arrays.asList(Arrays.asList("z"), Arrays.asList("idle")), unused.subList(1, unused.size()));
		assertEquals(Arrays.asList("idle"), rows(new File(pages, "ILLEGAL_OUTPUT/ILLEGAL_OUTPUT_0.html"), true).get(1));
	}
}

/*
 * Captures what Graph.main prints and turns each output line into a set of node names. The
 * components are then compared in their printed order, while the order of nodes within a component
 * is ignored.
 */
package com.ibm.contest.shared.java5;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class GraphTest {

	/**
	 * The demo prints the strongly connected components of its graph, one per line.
	 */
	@Test
	public void testMainPrintsComponents() {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			Graph.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		List<Set<String>> components = new ArrayList<Set<String>>();
		// "\\R" matches any line break, so the split works with both "\n" and "\r\n" separators.
		for (String line : bytes.toString().split("\\R")) {
			components.add(new HashSet<String>(Arrays.asList(line.replace("component:", "").trim().split(" "))));
		}
		assertEquals(Arrays.asList(set("10"), set("5", "6"), set("9"), set("7"), set("8"), set("1", "2", "3", "4")),
				components);
	}

	private static Set<String> set(String... members) {
		return new HashSet<String>(Arrays.asList(members));
	}
}

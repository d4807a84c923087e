/*
 * Runs Keys.main with System.out captured and checks only the shape of its two printed lines
 * against regular expressions. The {4,8} repetition after a first number is what allows 5 to 9
 * entries. System.out is restored in a finally block so a throwing main does not leave other
 * output captured.
 */
package com.ibm.contestTest.shared.applicationLimitation;

import static org.junit.Assert.assertTrue;

import com.ibm.contest.shared.applicationLimitation.impl.security.Keys;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class KeysTest {

	/**
	 * The generator prints 5 to 9 mask bytes and 5 to 9 swap increments in 1..96.
	 */
	@Test
	public void testMainPrintsArrays() {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			Keys.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = bytes.toString().split("\\R");
		assertTrue(lines[0].matches("masks=\\{-?\\d+(,-?\\d+){4,8}\\}"));
		Matcher m = Pattern.compile("swapIncrements=\\{(\\d+(?:,\\d+){4,8})\\}").matcher(lines[1]);
		assertTrue(m.matches());
		for (String increment : m.group(1).split(",")) {
			int value = Integer.parseInt(increment);
			assertTrue(value >= 1 && value <= 96);
		}
	}
}

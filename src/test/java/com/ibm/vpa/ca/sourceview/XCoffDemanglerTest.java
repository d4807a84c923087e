package com.ibm.vpa.ca.sourceview;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class XCoffDemanglerTest {

	/**
	 * The command line tool prints each non-empty line of the file demangled, numbered from 0.
	 */
	@Test
	public void testMainDemanglesFile() {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			XCoffDemangler.main(new String[] {"src/test/resources/shared/xcoff-names.txt"});
		} finally {
			System.setOut(out);
		}
		assertArrayEquals(new String[] {"0 - foo(int)", "1 - Foo::bar()", "2 - Foo::Foo(const char*)",
				"3 - Foo::qux(const Foo&) const"}, bytes.toString().split("\\R"));
	}
}

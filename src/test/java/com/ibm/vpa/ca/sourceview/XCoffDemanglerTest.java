/*
 * Tests the demangler two ways: its main method run on a file of mangled names with standard
 * output captured, and demangleFunctionName on one constructor name.
 */
package com.ibm.vpa.ca.sourceview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
		// The buffer's stream flushes on each println, and the original stream is put back in
		// finally so that a failure in main does not leave later tests writing into the buffer.
		System.setOut(new PrintStream(bytes, true));
		try {
			XCoffDemangler.main(new String[] {"src/test/resources/shared/xcoff-names.txt"});
		} finally {
			System.setOut(out);
		}
		// Splitting on \R accepts any line separator, so the check holds whatever separator the
		// platform prints.
		assertArrayEquals(new String[] {"0 - foo(int)", "1 - Foo::bar()", "2 - Foo::Foo(const char*)",
				"3 - Foo::qux(const Foo&) const"}, bytes.toString().split("\\R"));
	}

	@Test
	public void testConstructorOfTemplateClassNestedInTemplateClass() {
		FunctionDefinition fd = new XCoffDemangler().demangleFunctionName("__ct__Q2_3FooXTi_3BarXTc_Fv", false);
		assertEquals("Foo<int>::Bar<char>", fd.getClassName());
		assertEquals("Bar", fd.getFunctionName());
	}
}

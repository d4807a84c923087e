package com.ibm.contest.shared.java5;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DemanglerTest {

	/**
	 * A name with the GNU prefix goes to the GNU demangler, any other to the XCOFF one.
	 */
	@Test
	public void testBothSchemes() throws Exception {
		assertEquals("Foo::bar(int)", Demangler.demangleFunctionName("_ZN3Foo3barEi").getPresentation());
		assertEquals("Foo::bar()", Demangler.demangleFunctionName("bar__3FooFv").getPresentation());
	}
}

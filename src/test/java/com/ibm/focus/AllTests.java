/*
 * Groups the listed test classes so that JUnit 4's Suite runner, chosen by RunWith, runs them
 * together. Two classes named NegativeCombinationsTest are listed, one from the model package and
 * one from this package.
 */
package com.ibm.focus;

import com.ibm.focus.license.LicenseTest;
import com.ibm.focus.model.AuxVariablesTest;
import com.ibm.focus.model.CSVImportTest;
import com.ibm.focus.model.DontCaresTest;
import com.ibm.focus.model.MergeModelsTest;
import com.ibm.focus.model.RangesTest;
import com.ibm.focus.model.RestrictionsTest;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ RangesTest.class, MergeModelsTest.class, CTDTestSelectionTest.class, TestGeneratorTest.class, InputOutputReportTest.class, SubsetHolesTest.class, CartesianProductTest.class,
		DecisionTreeTest.class, CTDTest.class, EquivalentValuesTest.class, AuxVariablesTest.class, DontCaresTest.class, TestPlanAlternativesTest.class, LicenseTest.class, ReadExistingTestsTest.class,
		CSVImportTest.class, CTDCombinedTestSelectionGenerationTest.class, RestrictionsTest.class, com.ibm.focus.model.NegativeCombinationsTest.class, NegativeCombinationsTest.class, 
		ExplainRemovedTestsTest.class, CTDExportQCTest.class, DecorationsTest.class })
public class AllTests {
	
	// JUnit 3 style entry point that returns a suite named after this class. It adds no tests to
	// it; the classes that run are the ones listed in SuiteClasses.
	public static Test suite() {
		TestSuite suite = new TestSuite(AllTests.class.getName());
		return suite;
	}
}

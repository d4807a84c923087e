/*
 * Loads a test plan from a CSV file paired with an .atc file, and checks how registered value
 * mappings turn its abstract values into concrete ones. Each test builds a fresh plan and may add
 * a mapping to its model. It then counts the concrete values found in one column. The .atc file is
 * deleted after every test.
 */
package tests;

import java.io.File;
import java.io.IOException;
import java.util.List;

import model.ATCExplicitValueMapping;
import model.TestPlanATC;

import org.junit.After;
import org.junit.Test;

public class TestReadingTestPlan {
	/**
	 * The path is resolved relative to the working directory.
	 */
	private static final String testsDatePath = "src/test/resources/testsData/";
	private File shoppingFile = new File(testsDatePath + "ShoppingShippingTestPlan.csv");
	private File shoppingATCFile = new File(testsDatePath + "ShoppingShippingTestPlanATC.atc");

	@Test
	public void testEmptyMapping() throws IOException {
		TestPlanATC testPlan = getShoppingTestPlan();
		// With no mapping registered, the concrete plan must equal the abstract plan.
		if (!testPlan.getConcreteTestPlan().equals(testPlan.getAbstractTestPlan()))
			throw new AssertionError();
	}
	
	@Test
	public void testMappingPerfectDestribution() throws IOException {
		TestPlanATC testPlan = getShoppingTestPlan();
		ATCExplicitValueMapping valueMappingForTrue = new ATCExplicitValueMapping("ItemIsExportControlled", "true");
		valueMappingForTrue.addWeightedValue("1");
		valueMappingForTrue.addWeightedValue("yes");
		testPlan.getATCModel().addATCValueMapping(valueMappingForTrue);
		int oneCount = 0, yesCount = 0;
		List<List<String>> concreteTestPlan = testPlan.getConcreteTestPlan();
		// Column 1 is read in every row. A value other than 1 or yes must be false, or the test
		// fails.
		for (int i = 0, exportControlledColumn = 1; i < concreteTestPlan.size(); i++) {
			String value = concreteTestPlan.get(i).get(exportControlledColumn);
			if (value.equals("1"))
				oneCount++;
			else if (value.equals("yes"))
				yesCount++;
			else if (!value.equals("false"))
				throw new AssertionError();
		}
		// Passes only when exactly three rows got 1 and exactly three got yes, an even split
		// between the two values added without weights.
		if (oneCount == 3 && oneCount == yesCount)
			return;
		throw new AssertionError();
	}
	
	@Test
	public void testSemiPerfectDesctribution() throws IOException {
		TestPlanATC testPlan = getShoppingTestPlan();
		ATCExplicitValueMapping valueMappingForApproved = new ATCExplicitValueMapping("CustomerCreditStatus", "approved");
		// Weights 3, 6 and 6 give shares of 3/15, 6/15 and 6/15.
		valueMappingForApproved.addWeightedValue("O.K", 3);
		valueMappingForApproved.addWeightedValue("accepted", 6);
		valueMappingForApproved.addWeightedValue("passed", 6);
		testPlan.getATCModel().addATCValueMapping(valueMappingForApproved);
		int okCount = 0, acceptedCount = 0, passedCount = 0;
		List<List<String>> concreteTestPlan = testPlan.getConcreteTestPlan();
		for (int i = 0; i < concreteTestPlan.size(); i++) {
			// Every row's column 6 must hold one of the three mapped values, otherwise the test
			// fails.
			String value = concreteTestPlan.get(i).get(6);
			if (value.equals("O.K"))
				okCount++;
			else if (value.equals("accepted"))
				acceptedCount++;
			else if (value.equals("passed"))
				passedCount++;
			else
				throw new AssertionError();
		}
		// Lower bounds rather than exact counts: at least 2 O.K and at least 4 each of accepted
		// and passed.
		if (okCount >= 2 && acceptedCount >= 4 && passedCount >= 4)
			return;
		throw new AssertionError();
	}
	
	private TestPlanATC getShoppingTestPlan() throws IOException {
		return new TestPlanATC(shoppingFile, shoppingATCFile);
	}
	
	@After
	public void tearDown() {
		shoppingATCFile.delete();
	}
}

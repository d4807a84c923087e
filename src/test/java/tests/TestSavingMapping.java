/*
 * Tests the ATC model's files: an explicit mapping with a weighted value and a range, plus a
 * custom mapping, saved and reopened; a test plan exported to CSV with quotes and commas in its
 * cells and read back; CSV lines that end in a comma; and the lookup of an abstract value from a
 * concrete one.
 */
package tests;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import model.ATCCustomValueMapping;
import model.ATCExplicitValueMapping;
import model.ATCMapping;
import model.RangeValue;
import model.TestPlan;
import model.TestPlanATC;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An abstract-to-concrete mapping saved and read back, and a concrete test plan exported to CSV and
 * read back.
 */
public class TestSavingMapping {
	/**
	 * Both TestPlanATC instances in the first test read this plan, with the mapping kept in a
	 * separate .atc file in the temporary folder.
	 */
	private static final File PLAN = new File("src/test/resources/testsData/ShoppingShippingTestPlan.csv");

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void registerCustomMappings() {
		// Set once before any test runs, ahead of creating and reading back the custom mapping in
		// testSaveAndReopen.
		System.setProperty("belvoDexDir", "src/main/dist/belvoDex.xml");
	}

	@Test
	public void testSaveAndReopen() throws Exception {
		File atc = new File(dir.getRoot(), "shopping.atc");
		// shopping.atc does not exist yet when this is built; save below writes it.
		TestPlanATC plan = new TestPlanATC(PLAN, atc);
		ATCExplicitValueMapping air = new ATCExplicitValueMapping("ShippingMethod", "air");
		air.addWeightedValue("plane", 2);
		// The range 1, 5, 2 with weight 3 is shown after reopening as 1 to 5 by 2 's with weight
		// 3.
		air.addRangeValue(new RangeValue("1", "5", "2", "3"));
		plan.getATCModel().addATCValueMapping(air);
		plan.getATCModel().addATCValueMapping(new ATCCustomValueMapping(plan.getATCModelName(), "ItemStockStatus",
				"inStock", null, "CustomMappingExample"));
		plan.save();

		TestPlanATC reopened = new TestPlanATC(PLAN, atc);
		// The name asserted here matches the stem of shopping.atc.
		assertEquals("shopping", reopened.getATCModelName());
		ATCExplicitValueMapping readAir = (ATCExplicitValueMapping) reopened.getATCModel().getMapping("ShippingMethod", "air");
		List<ATCExplicitValueMapping.WeightedValue> shown = readAir.getConcreteValuesPresentation(true);
		assertEquals(2, shown.size());
		assertEquals("plane", shown.get(0).getValue());
		assertEquals(2, shown.get(0).getWeight());
		assertEquals("1 to 5 by 2 's", shown.get(1).getValue());
		assertEquals(3, shown.get(1).getWeight());
		assertEquals("CustomMappingExample",
				((ATCCustomValueMapping) reopened.getATCModel().getMapping("ItemStockStatus", "inStock")).getName());
	}

	@Test
	public void testExportReadBack() throws IOException {
		List<String> names = Arrays.asList("size", "note");
		// The cells hold quotes, a comma and an empty string, so the export has to quote and
		// escape them for the read-back rows to equal these.
		List<List<String>> tasks = Arrays.asList(Arrays.asList("1", "say \"hi\", then go"), Arrays.asList("", "x"));
		File csv = new File(dir.getRoot(), "concrete.csv");
		new TestPlan(names, tasks).printTestPlan(csv);
		// none.atc does not exist; names and rows come from the CSV alone.
		TestPlanATC readBack = new TestPlanATC(csv, new File(dir.getRoot(), "none.atc"));
		assertEquals(names, readBack.getAttributeNames());
		assertEquals(tasks, readBack.getAbstractTestPlan());
	}

	@Test
	public void testLinesEndingInComma() throws IOException {
		// as the main program's test plan export writes them
		File csv = new File(dir.getRoot(), "exported.csv");
		// Both lines end in a comma; the trailing empty field is dropped, while the empty field
		// between the two commas of the row stays as an empty cell.
		Files.write(csv.toPath(), "\"a\",\"b\",\n\"1\",,\n".getBytes());
		TestPlanATC readBack = new TestPlanATC(csv, new File(dir.getRoot(), "none.atc"));
		assertEquals(Arrays.asList("a", "b"), readBack.getAttributeNames());
		assertEquals(Arrays.asList(Arrays.asList("1", "")), readBack.getAbstractTestPlan());
	}

	@Test
	public void testConcreteValueOfMappingAddedAfterUse() {
		ATCMapping mapping = new ATCMapping();
		ATCExplicitValueMapping small = new ATCExplicitValueMapping("size", "small");
		small.addWeightedValue("1");
		mapping.addATCValueMapping(small);
		assertEquals("small", mapping.getAbstractValue("size", "1"));
		ATCExplicitValueMapping five = new ATCExplicitValueMapping("qty", "five");
		five.addWeightedValue("5");
		// This mapping is added after getAbstractValue has already been called, and the next
		// lookup must still find it.
		mapping.addATCValueMapping(five);
		assertEquals("five", mapping.getAbstractValue("qty", "5"));
	}
}

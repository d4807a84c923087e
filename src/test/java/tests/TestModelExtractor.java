/*
 * Checks that an extractor built from a sample .atc file maps abstract values to concrete ones:
 * one lookup must return a fixed string, while another may return any member of a known list,
 * because that result is not fixed.
 */
package tests;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import model.ATCExtractor;

import org.junit.BeforeClass;
import org.junit.Test;

public class TestModelExtractor {
	/**
	 * Accepted results for the ItemIsExportControlled/true lookup in testExtraction.
	 */
	List<String> concreteVals = Arrays.asList("b1", "b2", "b3");

	@BeforeClass
	public static void registerCustomMappings() {
		// the custom mappings registry shipped beside the program
		System.setProperty("belvoDexDir", "src/main/dist/belvoDex.xml");
	}
	
	@Test
	public void testExtraction() throws IOException {
		ATCExtractor extractor = new ATCExtractor(new File("src/test/resources/testsData/extractionTest.atc"));
		if (!extractor.getRandomConcreteValue("ItemStockStatus", "validOutOfStock").equals("ItemStockStatus::validOutOfStock1")) 
			throw new AssertionError();
		String val = extractor.getRandomConcreteValue("ItemIsExportControlled", "true");
		if (!concreteVals.contains(val))
			throw new AssertionError();
	}
}

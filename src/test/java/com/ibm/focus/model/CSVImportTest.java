/*
 * Checks that a CSV file imported through SimpleCsvImporter becomes a CartesianProductModel whose
 * attributes match fixed expectations in name, position, value count and value order. Two tests
 * run the same check, one on full data and one on a variant with missing data, and both must yield
 * the same seven attributes and values. setUp refills the expected tables before each test,
 * testModel builds the model and walks its attributes, and verifyAttribute compares each one by
 * its position.
 */
package com.ibm.focus.model;

import com.ibm.focus.AbstractTest;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.importer.ImporterException;
import com.ibm.focus.importers.SimpleCsvImporter;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CSVImportTest extends AbstractTest {
	private static final File TEST_DIR = new File(TESTS_DATA_DIR +"CSVImport");

	/**
	 * Each name is a base that testModel joins with ".model" and ".csv" inside TEST_DIR, so both
	 * files must exist for a test to run.
	 */
	private static final String MISSING_DATA = "ExistingTests-10 - missing";
	private static final String FULL_DATA = "ExistingTests-10";
	
	private static final String CSV_SUFFIX = "csv";
	
	/**
	 * Sizes the expected arrays and is also the exact attribute count the imported model must
	 * have.
	 */
	private static final int NUMBER_OF_ATTRIBUTES = 7;
	
	@Test
	public void testCSV() throws IOException, ErrorMessageException, ImporterException, LimitedVersionExceptions.LimitedModelSizeException, LimitedVersionExceptions.LicenseExpiredException, LimitedVersionExceptions.InternalLicenseException, LimitedVersionExceptions.LimitedVersionException {
		testModel(FULL_DATA);
	}

	@Test
	public void testCSV_Missing() throws IOException, ErrorMessageException, ImporterException, LimitedVersionExceptions.LimitedModelSizeException, LimitedVersionExceptions.LicenseExpiredException, LimitedVersionExceptions.InternalLicenseException, LimitedVersionExceptions.LimitedVersionException {
		testModel(MISSING_DATA);
	}
	
	
	
	private void testModel(String modelName) throws IOException,
			ErrorMessageException, ImporterException, LimitedVersionExceptions.LimitedVersionException {
		File modelFile = new File(TEST_DIR, modelName + ".model");
		File inputFile = new File(TEST_DIR, modelName + "." + CSV_SUFFIX);
		File[] filesArr = new File[1];
		filesArr[0] = inputFile;
		SimpleCsvImporter importer = new SimpleCsvImporter();
		// The importer gets the CSV through these three calls, in this order, before the model is
		// built from it and the model file.
		importer.verifyCompatibleInput(filesArr);
		importer.initAndGetModelInfo(filesArr);
		importer.prepare(modelFile);
		
		CartesianProductModel model = new CartesianProductModel(null, modelFile, importer,
				"", Registry.getLicenseHandler(), TestingReportMode.TEST);
		
		CartesianProductAttributes attrs = model.getAttributes();
		// The size check comes before the loop, so an extra or missing attribute fails here and
		// not as an index error in verifyAttribute.
		Assert.assertTrue(attrs.size() == NUMBER_OF_ATTRIBUTES);
		
		// The index pairs the model's iteration order with the order of the expected tables, so a
		// reordered attribute fails the name check.
		int index = 0;
		for (CartesianProductAttribute attr : attrs) {
			verifyAttribute(attr, index++);
		}
	}
	
	private String[] attributeNames = new String[NUMBER_OF_ATTRIBUTES];
	private int[] attrValueSizes = new int[NUMBER_OF_ATTRIBUTES];
	/**
	 * Three slots fit the largest attribute; for attributes with two values the third slot stays
	 * null and is never read.
	 */
	private String[][] attrValues = new String[NUMBER_OF_ATTRIBUTES][3];
	@Before
	public void setUp() {
		attributeNames[0] = "ItemStockStatus";
		attributeNames[1] = "ItemIsExportControlled";
		attributeNames[2] = "OrderShippingDestination";
		attributeNames[3] = "OrderPricingScheme";
		attributeNames[4] = "OrderDeliveryTimeframe";
		attributeNames[5] = "OrderShipping";
		attributeNames[6] = "CustomerCreditStatus";

		
		attrValueSizes[0] = 2;
		attrValueSizes[1] = 2;
		attrValueSizes[2] = 2;
		attrValueSizes[3] = 3;
		attrValueSizes[4] = 3;
		attrValueSizes[5] = 3;
		attrValueSizes[6] = 3;
		
		
		// Within each attribute the values are in alphabetical order, for example false before
		// true, and the test expects presentation values in exactly this order.
		attrValues[0][0] = "validInStock";
		attrValues[0][1] = "validOutOfStock";
		attrValues[1][0] = "false";
		attrValues[1][1] = "true";
		attrValues[2][0] = "domestic";
		attrValues[2][1] = "foreign";
		attrValues[3][0] = "scheme1";
		attrValues[3][1] = "scheme2";
		attrValues[3][2] = "scheme3";
		attrValues[4][0] = "immediate";
		attrValues[4][1] = "oneMonth";
		attrValues[4][2] = "oneWeek";
		attrValues[5][0] = "air";
		attrValues[5][1] = "ground";
		attrValues[5][2] = "sea";
		attrValues[6][0] = "approved";
		attrValues[6][1] = "denied";
		attrValues[6][2] = "unknown";
	}
	
	private void verifyAttribute(CartesianProductAttribute attr, int index) throws ErrorMessageException {
		Assert.assertTrue(attr.getName().equals(attributeNames[index]));
		// The size is checked first, so the loop below reads only indexes that exist in the list.
		Assert.assertTrue(attr.getPresentationValues().size() == attrValueSizes[index]);
		for (int i = 0; i < attrValueSizes[index]; i++) {
			Assert.assertTrue(attr.getPresentationValues().get(i).getValue().equals(attrValues[index][i]));
		}
	}
}

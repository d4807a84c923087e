/*
 * Checks end to end that the model sanitizer renames a model and the test traces attached to it. A
 * copy of the test model is loaded, the given files are imported as reports inputs, every
 * attribute is renamed, illegal combinations get a fixed name, and the sanitized model is written
 * to a separate folder. The different-attributes report and each sanitized file are then compared
 * with expected copies in the standard folder. The reloaded sanitized model's attribute names,
 * values, restrictions and don't-care combinations are also asserted. All output goes under the
 * output folder, which tearDown deletes after each test.
 */
package com.ibm.focus.model;

import com.ibm.contest.shared.files.FileUtil;
import com.ibm.focus.AbstractTest;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.DontCareCombinations;
import com.ibm.focus.model.cp.ValueCombinations;
import com.ibm.focus.sanitizer.FocusModelSanitizer;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IReportDifferentAttributes;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

import torsarel.StandardFileHandler;

public class SanitizerTest extends AbstractTest {

	/**
	 * The folder name is appended to TESTS_DATA_DIR by string concatenation, so that prefix must
	 * already end with a separator.
	 */
	private static final File TEST_DIR = new File(TESTS_DATA_DIR + "sanitizer");
	private static final File OUTPUT_DIR = new File(TEST_DIR, "output");
	private static final File STANDARD_DIR = new File(TEST_DIR, "standard");
	private static final File CSV_MISSING_FILE = new File(TEST_DIR, "existingTestsMissing.csv");
	private static final File CSV_ILLEGAL_FILE = new File(TEST_DIR, "existingTestsIllegals.csv");
	private static final File TRACE_ILLEGAL_FILE = new File(TEST_DIR, "existingTestsIllegals.trace");
	/**
	 * Written by the reporter below into OUTPUT_DIR and compared with the file of the same name in
	 * STANDARD_DIR.
	 */
	private static final String DIF_ATTR_REPORT_FILENAME ="diffAttrReport.txt"; 
	/**
	 * Folder name of the input model under TEST_DIR and of its copy under OUTPUT_DIR.
	 */
	private static final String INPUT_MODEL_NAME = "test";
	/**
	 * Folder under OUTPUT_DIR that the sanitizer writes the renamed model into.
	 */
	private static final String SANITIZED_MODEL_NAME = "sanitized";	
	
	/**
	 * Sanitizes the model together with existing test files that contain
	 * missing attributes, missing values and illegal combinations.
	 */
	@Test
	public void testMissingAttrAndValues() throws IOException, InvalidFileException,
			LimitedVersionExceptions.LimitedModelSizeException, LimitedVersionExceptions.LicenseExpiredException,
			ErrorMessageException, LimitedVersionExceptions.InternalLicenseException,
			LimitedVersionExceptions.LimitedVersionException {
		// Two .csv traces and one .trace file; each needs a same-named expected file in
		// STANDARD_DIR.
		List<File> testFiles = new ArrayList<File>();
		testFiles.add(CSV_MISSING_FILE);
		testFiles.add(CSV_ILLEGAL_FILE);
		testFiles.add(TRACE_ILLEGAL_FILE);
		testSanitizer(testFiles);
	}

	/**
	 * Each input file name must also exist in STANDARD_DIR, because its sanitized copy is looked
	 * up in the sanitized model's reports inputs under the same name and compared with it.
	 */
	private void testSanitizer(List<File> existingTestsFiles)
			 throws IOException, InvalidFileException,
			LimitedVersionExceptions.LimitedModelSizeException, LimitedVersionExceptions.LicenseExpiredException,
			ErrorMessageException, LimitedVersionExceptions.InternalLicenseException,
			LimitedVersionExceptions.LimitedVersionException {
		//prepare directories
		Assert.assertTrue(OUTPUT_DIR.exists() || OUTPUT_DIR.mkdir());
		// The model is sanitized from a copy, so the test files given to it below stay out of TEST_DIR.
		File modelFolder = new File(OUTPUT_DIR, INPUT_MODEL_NAME);
		FileUtil.copyDirectory(new File(TEST_DIR, INPUT_MODEL_NAME), modelFolder);
		File sanitizedModelFolder = new File(OUTPUT_DIR, SANITIZED_MODEL_NAME);
		//sanitize
		List<File> sanitizedTestFiles = new ArrayList<File>();
		for(File testFile : existingTestsFiles) {
			// Expected output paths are built before sanitizing, so the last loop can compare them
			// by the same names.
			File sanitizedTestFile = new File(new File(sanitizedModelFolder, CartesianProductModelProject.REPORTS_INPUTS_FOLDER_NAME), testFile.getName());
			sanitizedTestFiles.add(sanitizedTestFile);			
		}
		CartesianProductModelProject modelProject = new CartesianProductModelProject(modelFolder, false, Registry.getLicenseHandler(),
				TestingReportMode.TEST);
		// Renaming is computed from this model's attributes, and the sanitizer runs on the project
		// that owns it.
		CartesianProductModel model = modelProject.getModel();
		// The sanitizer takes the .csv traces from the model's reports inputs and writes each sanitized
		// copy under the same name in the sanitized model's.
		modelProject.importFilesToModelProject(CartesianProductModelProject.ModelProjectArtifactType.REPORTS_INPUTS, existingTestsFiles);
		// After renaming, testSanitizedAttributes expects names A0 to A7 and value names V0, V1
		// and so on, except the true/false and 1 to 5 values.
		RenameData renameData = new RenameData();
		//rename attributes
		renameData.renameAll(model.getAttributesAndAuxVars());
		//rename illegals
		renameData.setNameForIllegals("kuku");
		// The report is written into OUTPUT_DIR, so tearDown removes it with everything else.
		File difAttrFile = new File(OUTPUT_DIR, DIF_ATTR_REPORT_FILENAME);
		DifferentAttributesReporterTest difAttrReporter = new DifferentAttributesReporterTest(difAttrFile);
		// The finally block closes the writer even when sanitize throws, so buffered report text
		// reaches disk before the comparison. A DifferentAttributesEncounteredException fails the
		// test with a bare AssertionError.
		try {
			new FocusModelSanitizer(modelProject, renameData, difAttrReporter).sanitize(sanitizedModelFolder);
		} catch (DifferentAttributesEncounteredException e) {
			throw new AssertionError();
		} finally {
			difAttrReporter.closeBW();
		}
		//compare different attributes report 
		new StandardFileHandler.Builder(new File(STANDARD_DIR,DIF_ATTR_REPORT_FILENAME)).get().compare(difAttrFile);
		//load sanitized model
		CartesianProductModel sanitizedModel = new CartesianProductModelProject(sanitizedModelFolder, false, Registry.getLicenseHandler(),
				TestingReportMode.TEST).getModel();
		//model validity after sanitization
		testSanitizedAttributes(sanitizedModel);
		// Restrictions and don't-cares are checked against the renamed names, so they pass only if
		// the sanitizer rewrote their expressions and value combinations too.
		testSanitizedRestrictions(sanitizedModel);
		testSanitizedDontCares(sanitizedModel);		
		//test files after sanitization
		for(File sanitizedTestFile : sanitizedTestFiles) {
			// The sanitized file and its expected copy share the input file's name.
			File standardFile = new File(STANDARD_DIR, sanitizedTestFile.getName());
			new StandardFileHandler.Builder(standardFile).get().compare(sanitizedTestFile);
		}		
	}	
	
	/**
	 * Inner class that writes one message per reported input file, naming the unknown attributes.
	 * It never throws DifferentAttributesEncounteredException itself.
	 */
	private class DifferentAttributesReporterTest implements IReportDifferentAttributes {	
		
		private BufferedWriter bw;
		
		private DifferentAttributesReporterTest(File outputFile) throws IOException{
			bw= new BufferedWriter(new FileWriter(outputFile));			
		}
		
		@Override
		public void reportDifferentAttributes(
				ArrayList<String> differentAttributes, File file) throws DifferentAttributesEncounteredException {	
			// For ["X", "Y"] this builds "X Y " with a trailing space. No newline follows, so a
			// second report continues on the same line.
			String wrongAttrString = "";
			for (String attr : differentAttributes) {
				wrongAttrString = wrongAttrString + attr + " ";
			}
			// A write failure is caught and dropped here, so reporting never interrupts the
			// sanitizer; the comparison with the standard report then shows any lost text.
			try{
			bw.write("The following attributes appear in the input file \"" + file.getName() + "\" but are not part of the model:\n"
					+ wrongAttrString);
			}catch(IOException e){
				
			}
		}
		
		/**
		 * Must run before the report file is compared, since BufferedWriter holds text until it is
		 * flushed or closed.
		 */
		private void closeBW() throws IOException{
			bw.close();
		}
	}
	
	/**
	 * Checks eight attributes in order, A0 to A7. Value lists are V0..V2 for most attributes,
	 * V0,V1 for A2, true/false for A1 and 1 to 5 for A7.
	 */
	private void testSanitizedAttributes(CartesianProductModel sanitizedModel){
		CartesianProductAttributes attributes = sanitizedModel.getAttributesAndAuxVars();
		
		Assert.assertEquals(8, attributes.size());
		Assert.assertEquals("A0", attributes.get(0).getName());
		Assert.assertEquals("A1", attributes.get(1).getName());
		Assert.assertEquals("A2", attributes.get(2).getName());
		Assert.assertEquals("A3", attributes.get(3).getName());
		Assert.assertEquals("A4", attributes.get(4).getName());
		Assert.assertEquals("A5", attributes.get(5).getName());
		Assert.assertEquals("A6", attributes.get(6).getName());
		Assert.assertEquals("A7", attributes.get(7).getName());
		
		CartesianProductAttribute attrA0 = attributes.get(0);
		List<Attribute.Value> values = attrA0.getValues();
		Assert.assertEquals(3, values.size());
		Assert.assertEquals("V0", values.get(0).getValue());
		Assert.assertEquals("V1", values.get(1).getValue());
		Assert.assertEquals("V2", values.get(2).getValue());
		
		CartesianProductAttribute attrA1 = attributes.get(1);
		values = attrA1.getValues();
		Assert.assertEquals(2, values.size());
		Assert.assertEquals("true", values.get(0).getValue());
		Assert.assertEquals("false", values.get(1).getValue());
		
		CartesianProductAttribute attrA2 = attributes.get(2);
		values = attrA2.getValues();
		Assert.assertEquals(2, values.size());
		Assert.assertEquals("V0", values.get(0).getValue());
		Assert.assertEquals("V1", values.get(1).getValue());
		
		CartesianProductAttribute attrA3 = attributes.get(3);
		values = attrA3.getValues();
		Assert.assertEquals(3, values.size());
		Assert.assertEquals("V0", values.get(0).getValue());
		Assert.assertEquals("V1", values.get(1).getValue());
		Assert.assertEquals("V2", values.get(2).getValue());
		
		CartesianProductAttribute attrA4 = attributes.get(4);
		values = attrA4.getValues();
		Assert.assertEquals(3, values.size());
		Assert.assertEquals("V0", values.get(0).getValue());
		Assert.assertEquals("V1", values.get(1).getValue());
		Assert.assertEquals("V2", values.get(2).getValue());
		
		CartesianProductAttribute attrA5 = attributes.get(5);
		values = attrA5.getValues();
		Assert.assertEquals(3, values.size());
		Assert.assertEquals("V0", values.get(0).getValue());
		Assert.assertEquals("V1", values.get(1).getValue());
		Assert.assertEquals("V2", values.get(2).getValue());
		
		CartesianProductAttribute attrA6 = attributes.get(6);
		values = attrA6.getValues();
		Assert.assertEquals(3, values.size());
		Assert.assertEquals("V0", values.get(0).getValue());
		Assert.assertEquals("V1", values.get(1).getValue());
		Assert.assertEquals("V2", values.get(2).getValue());
		
		CartesianProductAttribute attrA7 = attributes.get(7);
		values = attrA7.getValues();
		Assert.assertEquals(5, values.size());
		Assert.assertEquals("1", values.get(0).getValue());
		Assert.assertEquals("2", values.get(1).getValue());
		Assert.assertEquals("3", values.get(2).getValue());
		Assert.assertEquals("4", values.get(3).getValue());
		Assert.assertEquals("5", values.get(4).getValue());		
	}
	
	/**
	 * Only the first five restrictions are checked, by exact expression text. A1 is compared with
	 * == true or false, while the others use equals on string values.
	 */
	private void testSanitizedRestrictions(CartesianProductModel sanitizedModel){
		Restrictions restrictions = sanitizedModel.getRestrictions();
		Assert.assertEquals("(A4.equals(\"V1\") && A5.equals(\"V1\"))", restrictions.get(0).getExpression());
		Assert.assertEquals("(A4.equals(\"V2\") && A5.equals(\"V2\"))", restrictions.get(1).getExpression());
		Assert.assertEquals("(A4.equals(\"V0\") && A5.equals(\"V0\")) || (A4.equals(\"V0\") && A5.equals(\"V1\"))", restrictions.get(2).getExpression());
		Assert.assertEquals("(A1 == true && A2.equals(\"V0\"))", restrictions.get(3).getExpression());
		Assert.assertEquals("(A1 == false && A2.equals(\"V1\"))", restrictions.get(4).getExpression());
	}
	
	/**
	 * Looks up the don't-care combinations for the pair (A0, A6) and expects six: A0 as V1 or V2
	 * with each of A6's three values. The loop relies on the set iterating in the same order as
	 * the values table.
	 */
	private void testSanitizedDontCares(CartesianProductModel sanitizedModel) throws IllegalArgumentException{
		DontCareCombinations dontCares = sanitizedModel.getDontCares();
		// Indexes 0 and 6 here come from getAttributes, not the getAttributesAndAuxVars list used
		// in the other checks.
		CartesianProductAttributes attrs = sanitizedModel.getAttributes(); 
		List<String> attrSet = new ArrayList<String>();
		attrSet.add(attrs.get(0).getName());
		attrSet.add(attrs.get(6).getName());
		Set<ValueCombinations.ValueCombination> attrSetDCs = dontCares.getValueCombinationsForAttrSet(attrSet);
		Assert.assertEquals(attrSetDCs.size(), 6);
		String[][] values = {{"V1", "V0"}, {"V1", "V1"}, {"V1", "V2"}, {"V2", "V0"}, {"V2", "V1"}, {"V2", "V2"}};
		int i = 0;
		for(ValueCombinations.ValueCombination dc : attrSetDCs){
			String val0 = dc.get(0);
			String val1 = dc.get(1);
			Assert.assertEquals(val0, values[i][0]);
			Assert.assertEquals(val1, values[i++][1]);
		}		
	}	
	
	
	/**
	 * Deletes the copied model, the sanitized model and the report after each test, so the next
	 * run copies the input model afresh; testSanitizer recreates the folder.
	 */
	@After
	public void tearDown() {
		FileUtil.delete(OUTPUT_DIR);		
	}

}

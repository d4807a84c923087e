/*
 * A manual test run from main rather than a test framework. It opens a model project from a fixed
 * local path using a license file, imports several requirements files through the model and prints
 * the outcomes to the console. Three files expected to be illegal are each imported in their own
 * try block, where a caught IOException counts as the expected result. Two legal files are then
 * imported and the resulting requirements lists are printed. Setup errors and errors from the
 * legal imports fall to the outer catch, which prints a stack trace.
 */
package com.ibm.focus.model.cp.requirements;

import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.ILicenseHandler;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LicenseFactory;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class RequirementsFileImporterTest {

	public static void main(String[] args) {
		/**
		 * Setup
		 */
		String modelProjPath = "C:\\Users\\sampleuser\\git\\FOCUS\\FOCUSProj\\samples\\shippingShopping\\ShoppingShipping";
		File licenseFile = new File("C:\\Users\\sampleuser\\git\\FOCUS\\FOCUSProj\\licenses\\unlimited_education.dat");

		// note - you shouldn't use any of the files below as requirement files, just
		// good to check for different cases.
		File reqFile1Illegal = new File(
				"C:\\Users\\sampleuser\\git\\FOCUS\\FOCUSProj\\samples\\illegal requirements files\\1.csv");
		File reqFile2Illegal = new File(
				"C:\\Users\\sampleuser\\git\\FOCUS\\FOCUSProj\\samples\\illegal requirements files\\2.csv");
		File reqFile3Illegal = new File(
				"C:\\Users\\sampleuser\\git\\FOCUS\\FOCUSProj\\samples\\illegal requirements files\\3.csv");
		File reqFileLegalProblematic = new File(
				"C:\\Users\\sampleuser\\git\\FOCUS\\FOCUSProj\\samples\\exportRequirements.csv");
		File reqFileLegalReference = new File(
				"C:\\Users\\sampleuser\\git\\FOCUS\\FOCUSProj\\samples\\RA_requirements_file_sample.csv");
		/**
		 * Run tests
		 */
		try {
			// The handler built from the license file is passed into the model project below.
			ILicenseHandler licenseHandler = LicenseFactory.getLicenseHandler(licenseFile);
			CartesianProductModelProject modelProj = new CartesianProductModelProject(new File(modelProjPath), false,
					licenseHandler, UsageReportSender.ReportMode.API);
			System.out.println("Done creating new model project");

			CartesianProductModel model = modelProj.getModel();

			try {
				System.out.println("Trying to import illegal requirement file 1");
				// An illegal file is expected to surface as an IOException, so either return value
				// is reported as a failure.
				if (model.importRequirementsFile(reqFile1Illegal, false, true)) {
					System.out.println("Successfully imported - shouldn't happen! ");
				} else {
					System.out.println(
							"Failed to import requirements file - IO exception shoul have been thrown, test failed.");
				}
			} catch (IOException e) {
				System.out.println("caught IOException: " + e);
			}
			try {
				System.out.println("Trying to import illegal requirement file 2");
				if (model.importRequirementsFile(reqFile2Illegal, false, true)) {
					System.out.println("Successfully imported - shouldn't happen! ");
				} else {
					System.out.println(
							"Failed to import requirements file - IO exception shoul have been thrown, test failed.");
				}
			} catch (IOException e) {
				System.out.println("caught IOException: " + e);
			}

			try {
				System.out.println("Trying to import illegal requirement file 3");
				if (model.importRequirementsFile(reqFile3Illegal, false, true)) {
					System.out.println("Successfully imported - shouldn't happen! ");
				} else {
					System.out.println(
							"Failed to import requirements file - IO exception shoul have been thrown, test failed.");
				}
			} catch (IOException e) {
				System.out.println("caught IOException: " + e);
			}

			System.out.println("Trying to import legal requirements file");
			// States the expected form of each printed requirement name, a document name and a
			// requirement id joined by a dot.
			System.out.println("The following files should yield requirements names: <doc_name>.<req_id>");
			// The reference file has no else branch, so a false return here prints nothing.
			if (model.importRequirementsFile(reqFileLegalReference, false, true)) {
				List<String> reqList = model.getRequirementsList();
				System.out.println(reqList);
			}
			// Imported after the reference file, so the printed list shows the model state after
			// both imports.
			if (model.importRequirementsFile(reqFileLegalProblematic, false, true)) {
				List<String> reqList = model.getRequirementsList();
				System.out.println(reqList);
			} else {
				System.out.println("Failed to import requirements file - TEST FAILED!");
			}
		} catch (LimitationException | ErrorMessageException | IOException | InvalidFileException
				| LimitedVersionExceptions.LimitedVersionException e) {
			e.printStackTrace();
		}
	}
}

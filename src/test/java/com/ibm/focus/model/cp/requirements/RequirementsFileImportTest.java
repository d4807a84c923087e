/*
 * Before each test, creates a project from a shop CSV through the simple CSV importer. The tests
 * then drive the requirements file import as the import dialog does: check the file, build its
 * requirements, append them, optionally keep a copy of the file, and save. They cover a plain
 * import read back after reopening, a second file that conflicts with the first and overrides it,
 * and two files the check refuses.
 */
package com.ibm.focus.model.cp.requirements;

import com.ibm.focus.AbstractTest;
import com.ibm.focus.importers.SimpleCsvImporter;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File > Import Requirements File, the steps RequirementsFileImporterGUI takes: the requirements of
 * a CSV file are attached to the model and the file is kept in modelInputs/.
 */
public class RequirementsFileImportTest extends AbstractTest {

	/**
	 * This path and the CSV path below are built by string concatenation, so TESTS_DATA_DIR must
	 * end with a file separator.
	 */
	private static final File DATA = new File(TESTS_DATA_DIR + "requirements");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CartesianProductModelProject project;

	@Before
	public void createProject() throws Exception {
		File projectFolder = folder.newFolder("shop");
		SimpleCsvImporter importer = new SimpleCsvImporter();
		File[] files = { new File(TESTS_DATA_DIR + "importers/shop.csv") };
		importer.initAndGetModelInfo(files);
		// The importer reads the CSV and is prepared before the project is built from it.
		importer.prepare(null);
		project = new CartesianProductModelProject(projectFolder, importer, "", Registry.getLicenseHandler(), TestingReportMode.TEST);
	}

	/** checks and builds the file, as the dialog does before asking about conflicts */
	private RequirementsFileImporterServices build(String name) throws Exception {
		RequirementsFileImporterServices services = new RequirementsFileImporterServices(project.getModel());
		services.setRequirementsFile(new File(DATA, name));
		// A file that does not check as LEGAL, or that fails to build, stops the test here.
		Assert.assertEquals(RequirementsFileImportMessages.LEGAL, services.isLegalRequirementsFile());
		Assert.assertTrue(services.buildRequirements());
		return services;
	}

	private String complexity(CartesianProductModel model, String req) {
		// Looks up the tracked requirement by its id and returns the complexity of its node.
		return model.getRequirementsTraceability().getRequirementsTracking().get(req).getRequirementNode().getComplexity();
	}

	@Test
	public void testImport() throws Exception {
		RequirementsFileImporterServices services = build("req.csv");
		services.appendBuiltRequirements(false);
		// Keeps a copy of req.csv in the model inputs folder, which the last assertion looks for.
		services.copyFileToModelInputsFolder();
		project.save(false);
		CartesianProductModel saved = new CartesianProductModelProject(project.getModelProjectFolder(), false,
				Registry.getLicenseHandler(), TestingReportMode.TEST).getModel();
		Assert.assertEquals(Arrays.asList("spec.R1", "spec.R2"), saved.getRequirementsList());
		// The reopened model must keep both ids in file order, along with the complexity of
		// spec.R2.
		Assert.assertEquals("Complex", complexity(saved, "spec.R2"));
		Assert.assertTrue(new File(project.getArtifactSubFolder(CartesianProductModelProject.ModelProjectArtifactType.MODEL_INPUTS),
				"req.csv").isFile());
	}

	@Test
	public void testAppendWithOverride() throws Exception {
		build("req.csv").appendBuiltRequirements(false);
		RequirementsFileImporterServices services = build("req2.csv");
		// the dialog asks Append or Replace, then Ignore or Override
		Assert.assertTrue(services.doesModelContainRequirements());
		Assert.assertTrue(services.containsConflicts());
		// Passing true answers Override where testImport passes false, so spec.R1, present in both
		// files, takes Medium while spec.R3 is appended.
		services.appendBuiltRequirements(true);
		Assert.assertEquals(Arrays.asList("spec.R1", "spec.R2", "spec.R3"), project.getModel().getRequirementsList());
		Assert.assertEquals("Medium", complexity(project.getModel(), "spec.R1"));
	}

	@Test
	public void testLineWithoutIdIsRefused() throws Exception {
		RequirementsFileImporterServices services = new RequirementsFileImporterServices(project.getModel());
		services.setRequirementsFile(new File(DATA, "noId.csv"));
		Assert.assertEquals(RequirementsFileImportMessages.MISSING_ID_ERROR, services.isLegalRequirementsFile());
		Assert.assertFalse(services.buildRequirements());
		// A refused file attaches nothing to the model.
		Assert.assertTrue(project.getModel().getRequirementsTraceability().isEmpty());
	}

	@Test
	public void testEmptyFileIsRefused() throws Exception {
		RequirementsFileImporterServices services = new RequirementsFileImporterServices(project.getModel());
		// newFile creates an empty file, which has no header line to check.
		services.setRequirementsFile(folder.newFile("empty.csv"));
		Assert.assertEquals(RequirementsFileImportMessages.NO_HEADER_ERROR, services.isLegalRequirementsFile());
		Assert.assertFalse(services.buildRequirements());
	}
}

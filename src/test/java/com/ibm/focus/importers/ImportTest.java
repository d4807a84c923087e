/*
 * Imports sample files from the importers test-data folder with each importer and checks attribute
 * names, values, restrictions and combination counts of the resulting model. importProject runs
 * the importer steps in a fixed order: check the input, read the model info, prepare a model file
 * named after the project folder. It then builds a project around the importer, copies the inputs
 * into modelInputs and saves it. AddToModelTest reuses importProject, values() and DATA. Input
 * that names an unknown attribute or gives one attribute two types must end in an
 * ImporterException.
 */
package com.ibm.focus.importers;

import com.ibm.focus.AbstractTest;
import com.ibm.focus.importer.CartesianProductImporter;
import com.ibm.focus.importer.ImporterException;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File > Import > From CSV, Detailed Search, JSON and Java Code: each makes a new project with the
 * imported model and keeps the input files in modelInputs/, the way ShowHelpImporterDialogProxy does.
 */
public class ImportTest extends AbstractTest {

	/**
	 * Package-private and static so AddToModelTest reads the same sample files.
	 */
	static final File DATA = new File(TESTS_DATA_DIR + "importers");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** imports the files into a new, saved project in the folder; returns the project the main window then shows */
	static CartesianProductModelProject importProject(CartesianProductImporter importer, File projectFolder, String... inputs)
			throws Exception {
		File[] files = new File[inputs.length];
		// Input names are resolved against DATA, for example shop.csv to importers/shop.csv.
		for (int i = 0; i < inputs.length; i++)
			files[i] = new File(DATA, inputs[i]);
		importer.verifyCompatibleInput(files);
		importer.initAndGetModelInfo(files);
		// The model file is named after the folder, for example shop/shop.model; prepare must
		// return true before a project can be built.
		Assert.assertTrue(importer.prepare(new File(projectFolder, projectFolder.getName() + ".model")));
		CartesianProductModelProject project = new CartesianProductModelProject(projectFolder, importer, "",
				Registry.getLicenseHandler(), TestingReportMode.TEST);
		// The inputs are copied before save, so the saved project keeps them in modelInputs.
		project.copyModelInputFiles(files);
		project.save(false);
		return project;
	}

	static List<String> values(CartesianProductModel model, String attr) {
		// Looks the name up among attributes and auxiliary variables alike, so counters can be
		// checked the same way.
		return model.getAttributesAndAuxVars().getAttributeByName(attr).getSetOfValues();
	}

	@Test
	public void testCsv() throws Exception {
		CartesianProductModelProject project = importProject(new SimpleCsvImporter(), folder.newFolder("shop"), "shop.csv");
		CartesianProductModel model = project.getModel();
		Assert.assertEquals(Arrays.asList("Color", "Size", "Pay"), model.getAttributes().getNames());
		Assert.assertEquals(Arrays.asList("green", "red"), values(model, "Color"));
		Assert.assertEquals(Arrays.asList("L", "M", "S"), values(model, "Size"));
		// the empty cell is no value
		Assert.assertEquals(Arrays.asList("card", "cash"), values(model, "Pay"));
		// 12 = 2 colors × 3 sizes × 2 pays.
		Assert.assertEquals(12, model.getNumLegalCombinations(), 0);
		Assert.assertTrue(new File(project.getArtifactSubFolder(CartesianProductModelProject.ModelProjectArtifactType.MODEL_INPUTS),
				"shop.csv").isFile());
		// Reading the folder again shows that the Size values survive the save.
		CartesianProductModel saved = new CartesianProductModelProject(project.getModelProjectFolder(), false,
				Registry.getLicenseHandler(), TestingReportMode.TEST).getModel();
		Assert.assertEquals(Arrays.asList("L", "M", "S"), values(saved, "Size"));
	}

	@Test
	public void testDetailedSearch() throws Exception {
		CartesianProductModelProject project = importProject(new DetailedSearchImporter(), folder.newFolder("search"),
				"search1.xml", "search2.xml");
		CartesianProductModel model = project.getModel();
		// the first file names the attributes, the second adds values to them
		Assert.assertEquals(Arrays.asList("Os", "Browser"), model.getAttributes().getNames());
		Assert.assertEquals(Arrays.asList("linux", "mac", "win"), values(model, "Os"));
		Assert.assertEquals(Arrays.asList("chrome", "edge", "ff"), values(model, "Browser"));
		// Compared as sets, so the order in which the files are listed does not matter.
		Assert.assertEquals(new TreeSet<>(Arrays.asList("search1.xml", "search2.xml")), new TreeSet<>(
				project.getArtifactExistingFileNames(CartesianProductModelProject.ModelProjectArtifactType.MODEL_INPUTS, "")));
	}

	@Test
	public void testDetailedSearchOtherAttributeOrder() throws Exception {
		CartesianProductModel model = importProject(new DetailedSearchImporter(), folder.newFolder("search"),
				"search1.xml", "searchReordered.xml").getModel();
		// the second file lists Browser before Os: its values still go to the attribute of that name
		Assert.assertEquals(Arrays.asList("Os", "Browser"), model.getAttributes().getNames());
		Assert.assertEquals(Arrays.asList("bsd", "linux", "win"), values(model, "Os"));
		Assert.assertEquals(Arrays.asList("chrome", "ff", "safari"), values(model, "Browser"));
	}

	@Test(expected = ImporterException.class)
	public void testDetailedSearchAttributeNotInFirstFile() throws Exception {
		// searchUnknown.xml names an attribute absent from search1.xml, which must make the import
		// fail.
		importProject(new DetailedSearchImporter(), folder.newFolder("search"), "search1.xml", "searchUnknown.xml");
	}

	@Test
	public void testJson() throws Exception {
		CartesianProductModel model = importProject(new JSONImporter(), folder.newFolder("json"), "model.json").getModel();
		Assert.assertEquals(Arrays.asList("Db", "Cache"), model.getAttributes().getNames());
		Assert.assertEquals(Arrays.asList("maria", "pg"), values(model, "Db"));
		Assert.assertEquals(Arrays.asList("off", "on"), values(model, "Cache"));
	}

	@Test
	public void testJavaCode() throws Exception {
		CartesianProductModel model = importProject(new JavaCodeImporter(), folder.newFolder("code"), "code.java").getModel();
		// True because result is an OUTPUT attribute.
		Assert.assertTrue(model.isInputOutput());
		Assert.assertEquals(Arrays.asList("cached", "level", "mode", "result"), model.getAttributes().getNames());
		Assert.assertEquals(Arrays.asList("true", "false"), values(model, "cached"));
		Assert.assertEquals(Arrays.asList("1", "2"), values(model, "level"));
		Assert.assertEquals(Arrays.asList("fast"), values(model, "mode"));
		Assert.assertEquals(Arrays.asList("quick", "slow"), values(model, "result"));
		Assert.assertEquals(Attribute.IOType.OUTPUT, model.getAttributes().getAttributeByName("result").getIOType());
		// the if/else decides the result from the inputs, and the assert allows both levels:
		// 2 x 2 x 1 inputs, each with one legal result
		Assert.assertEquals(3, model.getRestrictions().size());
		// 2 × 2 × 1 = 4 input combinations, each allowed with exactly one result.
		Assert.assertEquals(4, model.getNumLegalCombinations(), 0);
		// 8 combinations in all (2 × 2 × 1 × 2 results) minus the 4 legal ones leaves 4 illegal.
		Assert.assertEquals(4, model.getNumIllegalCombinations(), 0);
	}

	@Test
	public void testJavaCodeAssertStatement() throws Exception {
		CartesianProductModel model = importProject(new JavaCodeImporter(), folder.newFolder("code"), "assertNot.java").getModel();
		Assert.assertEquals(Arrays.asList("mode", "user"), model.getAttributes().getNames());
		Assert.assertEquals(Arrays.asList("3"), values(model, "mode"));
		Assert.assertEquals(Arrays.asList("guest"), values(model, "user"));
		// assert !(...) excludes the one combination of the values found
		Assert.assertEquals(1, model.getRestrictions().size());
		// There is only 1 × 1 = 1 combination, and the single restriction excludes it, leaving 0.
		Assert.assertEquals(0, model.getNumLegalCombinations(), 0);
	}

	@Test(expected = ImporterException.class)
	public void testJavaCodeAttributeOfTwoTypes() throws Exception {
		importProject(new JavaCodeImporter(), folder.newFolder("code"), "typeClash.java");
	}
}

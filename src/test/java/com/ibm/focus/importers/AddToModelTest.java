/*
 * Checks adding another model to the current one, by append, by merge and from an importer, and
 * then reads back what was stored. Before each test, openCurrent imports shop.csv into a fresh
 * "shop" project. The other model comes from gift.csv or from model.json. everything() builds
 * options with eight boolean settings true and every attribute's and auxiliary variable's full
 * value list selected. saveAndReopen saves the current model and reads a new project from the same
 * folder, so the assertions see only what reached disk.
 */
package com.ibm.focus.importers;

import com.ibm.focus.AbstractTest;
import com.ibm.focus.exceptions.ModelMergeException;
import com.ibm.focus.importer.CartesianProductImporter;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.RangeValue;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File > Add to Model > From Another Model (append and merge) and From an importer, with every
 * artifact and every attribute and value selected, as SelectionDialogAddModel and
 * MergerImporterDialogProxy do it; the current model is saved and read again.
 */
public class AddToModelTest extends AbstractTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Replaced before each test by a freshly imported shop model: Color, Size and Pay with 12
	 * legal combinations.
	 */
	private CartesianProductModel current;

	@Before
	public void openCurrent() throws Exception {
		current = ImportTest.importProject(new SimpleCsvImporter(), folder.newFolder("shop"), "shop.csv").getModel();
	}

	/** all artifacts, and all attributes and values of the other model, as the selection dialog starts */
	private static CartesianProductModel.AppendMergeModelOptions everything(CartesianProductModel other) {
		// Keyed by attribute name, each mapped to all of that attribute's values.
		Map<String, List<String>> selected = new HashMap<>();
		// Auxiliary variables are included as well as plain attributes.
		for (CartesianProductAttribute attr : other.getAttributesAndAuxVars())
			selected.put(attr.getName(), attr.getSetOfValues());
		return new CartesianProductModel.AppendMergeModelOptions(true, true, true, true, true, true, true, true, selected);
	}

	private CartesianProductModel otherModel() throws Exception {
		// The gift model is imported into its own project and then read back from that folder
		// rather than taken from the importer.
		File giftFolder = ImportTest.importProject(new SimpleCsvImporter(), folder.newFolder("gift"), "gift.csv")
				.getModelProjectFolder();
		return new CartesianProductModelProject(giftFolder, false, Registry.getLicenseHandler(), TestingReportMode.TEST).getModel();
	}

	private CartesianProductModel saveAndReopen() throws Exception {
		current.save(false);
		return new CartesianProductModelProject(current.getDir(), false, Registry.getLicenseHandler(), TestingReportMode.TEST)
				.getModel();
	}

	@Test
	public void testAppendAnotherModel() throws Exception {
		CartesianProductModel other = otherModel();
		// True because both models have Color; Gift alone would not need a rename.
		Assert.assertTrue(current.testIfRenameUponMergeIsRequired(Arrays.asList("Color", "Gift")));
		current.append(other, everything(other));
		CartesianProductModel saved = saveAndReopen();
		// the other model's Color is renamed, Gift keeps its name
		Assert.assertEquals(Arrays.asList("Color", "Size", "Pay", "Color_1", "Gift"), saved.getAttributes().getNames());
		Assert.assertEquals(Arrays.asList("green", "red"), ImportTest.values(saved, "Color"));
		Assert.assertEquals(Arrays.asList("blue", "red"), ImportTest.values(saved, "Color_1"));
		// 48 is the shop's 12 legal combinations times 4 for the appended Color_1 and Gift.
		Assert.assertEquals(48, saved.getNumLegalCombinations(), 0);
	}

	@Test
	public void testMergeAnotherModel() throws Exception {
		CartesianProductModel other = otherModel();
		// Merging joins same-named attributes: Color gains blue, and Gift is added at the end.
		current.merge(other, everything(other));
		CartesianProductModel saved = saveAndReopen();
		Assert.assertEquals(Arrays.asList("Color", "Size", "Pay", "Gift"), saved.getAttributes().getNames());
		Assert.assertEquals(Arrays.asList("green", "red", "blue"), ImportTest.values(saved, "Color"));
		// 36 = 3 colors × 3 sizes × 2 pays × 2 for Gift, against 12 before the merge.
		Assert.assertEquals(36, saved.getNumLegalCombinations(), 0);
	}

	@Test
	public void testRefusedMergeKeepsRanges() throws Exception {
		CartesianProductModel other = otherModel();
		// The new attribute is the fourth, at index 3, after Color, Size and Pay.
		current.addAttribute();
		CartesianProductAttribute qty = current.getAttributes().get(3);
		qty.setName("Qty");
		// The range 1 to 3 by 1 stands for the values 1, 2 and 3 checked at the end.
		qty.addRangedValue(new RangeValue("1", "3", "1"), true);
		other.addAttribute();
		// The other model has Color and Gift, so its new attribute sits at index 2.
		CartesianProductAttribute otherQty = other.getAttributes().get(2);
		otherQty.setName("Qty");
		// Same name as the current Qty but a different I/O type, which the merge must refuse.
		otherQty.setIOType(Attribute.IOType.OUTPUT);
		try {
			current.merge(other, everything(other));
			Assert.fail("attributes of different I/O types were merged");
		} catch (ModelMergeException e) {
			// Only the end of the message is checked; its start names the attribute.
			Assert.assertTrue(e.getMessage().endsWith("but different I/O types were found in both models."));
		}
		// the refused merge leaves the ranged values of Qty in place
		Assert.assertEquals(Arrays.asList("1", "2", "3"), ImportTest.values(current, "Qty"));
	}

	@Test
	public void testAddFromImporter() throws Exception {
		CartesianProductImporter importer = new JSONImporter();
		File[] files = { new File(ImportTest.DATA, "model.json") };
		// The same importer steps, in the same order, as ImportTest.importProject, but prepare
		// gets no model file and the model is built around the current model's file instead of a
		// new project.
		importer.verifyCompatibleInput(files);
		importer.initAndGetModelInfo(files);
		Assert.assertTrue(importer.prepare(null));
		CartesianProductModel imported = new CartesianProductModel(null, current.getFile(), importer, "",
				Registry.getLicenseHandler(), TestingReportMode.TEST);
		// no name in common: the dialog appends without asking
		Assert.assertFalse(current.testIfRenameUponMergeIsRequired(Arrays.asList("Db", "Cache")));
		current.append(imported, everything(imported));
		CartesianProductModel saved = saveAndReopen();
		// Db and Cache are appended after the current attributes and keep their names.
		Assert.assertEquals(Arrays.asList("Color", "Size", "Pay", "Db", "Cache"), saved.getAttributes().getNames());
		Assert.assertEquals(Arrays.asList("maria", "pg"), ImportTest.values(saved, "Db"));
	}
}

/*
 * Imports restrictions from XML, text and Java files into a copy of a prepared model and edits the
 * list as the tab's buttons do. It then exports the list to XML and text, saves, and checks that
 * the reopened model and both exported files give the same six expressions. openShop and reopen
 * also set up and reload the projects of the other screen tests.
 */
package com.ibm.focus.model;

import com.ibm.focus.AbstractTest;
import com.ibm.focus.importers.JavaCodeRestrictionsImporter;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.utils.Registry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Restrictions tab, through the calls its buttons make: Import Restrictions from .xml, .txt
 * and .java files, Add Exclusion Restriction, Create a Copy, Move Up, Delete, Export Restrictions,
 * then File > Save and opening the project again.
 */
public class ModelScreenRestrictionsTest extends AbstractTest {

	/**
	 * The other screen tests read their data files from this folder too.
	 */
	static final File DATA = new File(TESTS_DATA_DIR, "modelScreen");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Opens a copy of a hand-written model of testsData/modelScreen as the project root/shop. */
	public static CartesianProductModelProject openShop(File root, String modelFile) throws Exception {
		File folder = new File(root, "shop");
		folder.mkdirs();
		// The copy is always named shop.model, whatever its source file. Files.copy without
		// options fails if the target already exists, so each root takes only one openShop.
		Files.copy(new File(DATA, modelFile).toPath(), new File(folder, "shop.model").toPath());
		return reopen(folder);
	}

	public static CartesianProductModelProject reopen(File folder) throws Exception {
		return new CartesianProductModelProject(folder, false, Registry.getLicenseHandler(), TestingReportMode.TEST);
	}

	@Test
	public void testRestrictionsAreImportedEditedExportedSavedAndReadBack() throws Exception {
		CartesianProductModelProject project = openShop(tmp.getRoot(), "shop.model");
		CartesianProductModel model = project.getModel();
		// The imports are collected in a separate list and added to the model's restrictions in
		// one step.
		Restrictions imported = model.newRestrictions();
		imported.addFromXML(new File(DATA, "restrictions.xml"));
		imported.addFromText(new File(DATA, "restrictions.txt"));
		imported.addAll(new JavaCodeRestrictionsImporter(new File(DATA, "restrictions.java"), model.isInputOutput())
				.extractRestrictions(model.getAttributes()));
		Restrictions restrictions = model.getRestrictions();
		restrictions.addAll(imported);
		restrictions.addNewRestriction(true).setExpression("shade.equals(\"green\") && size == 1");
		ArrayList<Restriction> copied = new ArrayList<>();
		// The expected order fits the new restriction sitting at index 5: its copy is appended at
		// 6, up moves index 5 to 4 above the last imported one, and remove(6) drops the copy.
		copied.add(restrictions.get(5));
		restrictions.addAll(copied);
		restrictions.up(5, 5);
		restrictions.remove(6);
		File xml = tmp.newFile("out.xml");
		File txt = tmp.newFile("out.txt");
		// Closing both writers at the end of the try block flushes them before the files are read
		// back below.
		try (BufferedWriter x = new BufferedWriter(new FileWriter(xml)); BufferedWriter t = new BufferedWriter(new FileWriter(txt))) {
			restrictions.toXML(x);
			restrictions.toText(t);
		}
		project.save(false);

		String expected = "color.equals(\"red\") && size == 3\n"
				+ "!(color.equals(\"red\")) || express == true\n"
				+ "size == 1 && color.equals(\"navy\") && !express\n"
				+ "(size == 3) && ( shade.equals(\"navy\") )\n"
				+ "shade.equals(\"green\") && size == 1\n"
				+ "( ! (size == 3) ) && (! (color.equals(shade)) )\n";
		CartesianProductModel reopened = reopen(project.getModelProjectFolder()).getModel();
		Assert.assertEquals(expected, expressions(reopened.getRestrictions()));
		// of the 36 combinations, size 3 leaves 2 colors x 2 express x 2 shades, size 1 leaves red and navy alike
		Assert.assertEquals(10, reopened.getNumLegalCombinations(), 0);
		Restrictions fromXml = reopened.newRestrictions();
		fromXml.addFromXML(xml);
		// Both exported files are read into fresh lists of the reopened model, and each must match
		// the saved restrictions line for line.
		Restrictions fromText = reopened.newRestrictions();
		fromText.addFromText(txt);
		Assert.assertEquals(expected, expressions(fromXml));
		Assert.assertEquals(expected, expressions(fromText));
	}

	private static String expressions(Restrictions restrictions) {
		StringBuilder sb = new StringBuilder();
		for (Restriction r : restrictions) {
			sb.append(r.getExpression()).append('\n');
		}
		return sb.toString();
	}
}

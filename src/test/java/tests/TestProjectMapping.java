/*
 * Tests how a project keeps the abstract-to-concrete mapping of attribute values. One test saves
 * an explicit mapping of a weighted concrete and a weighted range, reopens the project from its
 * folder alone and reads the mapping back. The others write a small tests CSV and read it through
 * TraceFileIterator, to see whether a concrete value is read as its abstract value after a rename
 * and after the mapping is cleared, and whether a legal row after 20000 excluded ones is reached
 * on a thread with a small stack. Each test works under a fresh temporary folder from the rule.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.focus.AbstractTest;
import com.ibm.focus.model.Attribute.Value;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CartesianProductRestrictions;
import com.ibm.focus.traces.TasksIterator;
import com.ibm.focus.traces.TraceFileIterator;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import model.ATCMappingWrapper;
import model.ATCMappingWrapper.MappingItem;
import model.ATCMappingWrapper.WeightedItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main program's explicit abstract-to-concrete mapping of an attribute's value (what the
 * values dialog hands to the project) is saved to the project's <model>_mapping.atc and read back.
 */
public class TestProjectMapping extends AbstractTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void testExplicitMappingSavedAndReopened() throws Exception {
		File folder = new File(tmp.getRoot(), "shop");
		// The mapping file asserted below is named shop_mapping.atc, after this folder's name, not
		// after app or func.
		CartesianProductModelProject project = new CartesianProductModelProject(folder, "app", "func",
				Registry.getLicenseHandler(), TestingReportMode.TEST);
		project.getModel().addAttribute();
		CartesianProductAttribute size = project.getModel().getAttributes().get(0);
		size.setName("size");
		size.addValue(new Value("small", ""));
		// The range 10, 20, 5 with weight 3 comes back below as the presentation 10 to 20 by 5 's
		// with weight 3, and the concrete 1 kg keeps weight 2.
		List<WeightedItem> concretes = Arrays.<WeightedItem>asList(new ATCMappingWrapper.WeightedConcrete("1 kg", 2),
				new ATCMappingWrapper.WeightedRange(10, 20, 5, 3));
		// The mapping is handed over as a list of items for one attribute, keyed by the
		// attribute's name.
		project.getAtcMapping().updateAttributeMappings("size", Arrays.asList(new MappingItem("size", "small", concretes)));
		project.save(false);
		assertEquals("shop_mapping.atc", project.getAtcMapping().getMappingFile().getName());
		assertTrue(project.getAtcMapping().getMappingFile().isFile());

		// This constructor opens the saved project from the folder alone, so every assertion after
		// it checks what save wrote.
		CartesianProductModelProject reopened = new CartesianProductModelProject(folder, false,
				Registry.getLicenseHandler(), TestingReportMode.TEST);
		List<MappingItem> items = reopened.getAtcMapping().getAttributeMappings("size");
		assertEquals(1, items.size());
		assertEquals("small", items.get(0).abstractValue);
		StringBuilder read = new StringBuilder();
		// Each item becomes class name, presentation and weight on a line of its own, so one
		// string comparison checks type, order and weights together.
		for (WeightedItem item : items.get(0).concretes)
			read.append(item.getClass().getSimpleName()).append(' ').append(item.getValuePresentation()).append(' ')
					.append(item.weight).append('\n');
		assertEquals("WeightedConcrete 1 kg 2\nWeightedRange 10 to 20 by 5 's 3\n", read.toString());
	}

	/** Reads the existing tests file of one line, the attribute name over the value. */
	private static String readExistingTest(CartesianProductModel model, File dir, String attribute, String value) throws Exception {
		// The file is named after the attribute and holds a header line with that name over one
		// row with the value, so a later call for the same attribute overwrites it.
		File tests = new File(dir, attribute + ".csv");
		Files.write(tests.toPath(), Arrays.asList(attribute, value));
		TasksIterator it = new TraceFileIterator(model, null, false, Collections.singletonList(tests), null);
		TasksIterator.IteratedTask task = it.next();
		// Joins the legal flag and the task's first cell, for example true small when the concrete
		// 1 kg maps back to small.
		return task.legal + " " + task.task.getValueAt(0);
	}

	/** A project whose one attribute, size, has the values small and the one given, saved and opened again. */
	private CartesianProductModelProject savedSizeProject(String value) throws Exception {
		File folder = new File(tmp.getRoot(), "shop");
		CartesianProductModelProject project = new CartesianProductModelProject(folder, "app", "func",
				Registry.getLicenseHandler(), TestingReportMode.TEST);
		project.getModel().addAttribute();
		project.getModel().getAttributes().get(0).setName("size");
		project.getModel().getAttributes().get(0).addValue(new Value("small", ""));
		project.getModel().getAttributes().get(0).addValue(new Value(value, ""));
		project.save(false);
		// Returns the reopened project rather than the one built here, so the model the tests use
		// is the one read back from the saved files.
		return new CartesianProductModelProject(folder, false, Registry.getLicenseHandler(), TestingReportMode.TEST);
	}

	@Test
	public void testExistingTestsAbstractedAfterRenameAndMappingRemoval() throws Exception {
		// The second value 1 kg equals the concrete mapped to small below, so a row holding 1 kg
		// could be read either as that value or as small.
		CartesianProductModelProject project = savedSizeProject("1 kg");
		CartesianProductModel model = project.getModel();
		CartesianProductAttribute size = model.getAttributes().get(0);
		project.getAtcMapping().updateAttributeMappings("size", Arrays.asList(new MappingItem("size", "small",
				Arrays.<WeightedItem>asList(new ATCMappingWrapper.WeightedConcrete("1 kg", 1)))));
		assertEquals("true small", readExistingTest(model, tmp.getRoot(), "size", "1 kg"));

		// After the rename the mapping has to follow the attribute under its new name weight, and
		// the tests file's header now names weight.
		size.rename("weight", false);
		assertEquals("true small", readExistingTest(model, tmp.getRoot(), "weight", "1 kg"));
		// the values dialog hands no items once the user removes the mapping
		project.getAtcMapping().updateAttributeMappings("weight", Collections.<MappingItem>emptyList());
		// With no mapping left, 1 kg matches the attribute's own value of that name and is read as
		// it stands.
		assertEquals("true 1 kg", readExistingTest(model, tmp.getRoot(), "weight", "1 kg"));
	}

	/** A test after a long run of tests that the constraints exclude is read on a thread of a small stack. */
	@Test
	public void testExistingTestAfterManyExcluded() throws Exception {
		CartesianProductModel model = savedSizeProject("large").getModel();
		CartesianProductAttribute size = model.getAttributes().get(0);
		CartesianProductRestrictions constraints = (CartesianProductRestrictions) model.newRestrictions();
		constraints.addExclusionRestriction(false, size.createEqualityExpression("large"), "");
		File tests = new File(tmp.getRoot(), "size.csv");
		// 20000 rows of large sit between the header and one final row of small, so the only legal
		// task is the last row.
		List<String> lines = new ArrayList<String>(Collections.nCopies(20000, "large"));
		lines.add(0, "size");
		lines.add("small");
		Files.write(tests.toPath(), lines);
		FutureTask<String> read = new FutureTask<String>(() -> {
			TasksIterator it = new TraceFileIterator(model, constraints, false, Collections.singletonList(tests), null);
			TasksIterator.IteratedTask task = it.next();
			return task.legal + " " + task.task.getValueAt(0) + " " + it.hasNext();
		});
		// The reader runs on its own thread, asking for a stack of 256 * 1024 bytes, so skipping
		// the excluded rows must not use stack in proportion to their count; read.get waits for it
		// and rethrows any failure.
		new Thread(null, read, "trace reader", 256 * 1024).start();
		// true small false means the one legal row is small and no task follows it.
		assertEquals("true small false", read.get());
	}
}

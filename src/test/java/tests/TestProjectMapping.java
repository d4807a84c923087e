package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.focus.AbstractTest;
import com.ibm.focus.model.Attribute.Value;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.util.Arrays;
import java.util.List;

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
		CartesianProductModelProject project = new CartesianProductModelProject(folder, "app", "func",
				Registry.getLicenseHandler(), TestingReportMode.TEST);
		project.getModel().addAttribute();
		CartesianProductAttribute size = project.getModel().getAttributes().get(0);
		size.setName("size");
		size.addValue(new Value("small", ""));
		List<WeightedItem> concretes = Arrays.<WeightedItem>asList(new ATCMappingWrapper.WeightedConcrete("1 kg", 2),
				new ATCMappingWrapper.WeightedRange(10, 20, 5, 3));
		project.getAtcMapping().updateAttributeMappings("size", Arrays.asList(new MappingItem("size", "small", concretes)));
		project.save(false);
		assertEquals("shop_mapping.atc", project.getAtcMapping().getMappingFile().getName());
		assertTrue(project.getAtcMapping().getMappingFile().isFile());

		CartesianProductModelProject reopened = new CartesianProductModelProject(folder, false,
				Registry.getLicenseHandler(), TestingReportMode.TEST);
		List<MappingItem> items = reopened.getAtcMapping().getAttributeMappings("size");
		assertEquals(1, items.size());
		assertEquals("small", items.get(0).abstractValue);
		StringBuilder read = new StringBuilder();
		for (WeightedItem item : items.get(0).concretes)
			read.append(item.getClass().getSimpleName()).append(' ').append(item.getValuePresentation()).append(' ')
					.append(item.weight).append('\n');
		assertEquals("WeightedConcrete 1 kg 2\nWeightedRange 10 to 20 by 5 's 3\n", read.toString());
	}
}

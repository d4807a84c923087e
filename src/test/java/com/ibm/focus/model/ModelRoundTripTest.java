/*
 * Builds a model in a new project, saves it, opens the folder as a new project and compares a text
 * dump of every attribute and auxiliary variable with the expected text. The dump lists each
 * attribute's type, I/O type, class, group and description. For non-counters it lists each value's
 * description, weight and requirement IDs, and for every attribute its counted values, with a null
 * attribute shown as *. A second test saves a project with an empty feature file and checks that
 * the model's Cucumber tag is written into it.
 */
package com.ibm.focus.model;

import com.ibm.focus.AbstractTest;
import com.ibm.focus.model.Attribute.AttributeClass;
import com.ibm.focus.model.Attribute.AttributeType;
import com.ibm.focus.model.Attribute.CountedValue;
import com.ibm.focus.model.Attribute.IOType;
import com.ibm.focus.model.Attribute.Value;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CartesianProductModelProject.ModelProjectArtifactType;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A model with an attribute of each type, values with descriptions, weights and requirements, a
 * range and counted values is saved and opened again with nothing lost.
 */
public class ModelRoundTripTest extends AbstractTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void testSaveAndReopen() throws Exception {
		// The folder does not exist yet; it is handed to the project constructor and only then
		// filled.
		File folder = new File(tmp.getRoot(), "roundTrip");
		CartesianProductModelProject project = new CartesianProductModelProject(folder, "app", "func",
				Registry.getLicenseHandler(), TestingReportMode.TEST);
		// Fetched before the five attributes are added, and still sees them when read by index
		// below.
		CartesianProductAttributes attrs = project.getModel().getAttributes();
		for (int i = 0; i < 5; i++) {
			project.getModel().addAttribute();
		}
		CartesianProductAttribute color = attrs.get(0);
		color.setName("color");
		color.setDescription("the color");
		color.setGroup("g1");
		color.setIOType(IOType.INPUT);
		color.setAttrClass(AttributeClass.ENVIRONMENT_PRE_CONDITION);
		// red gets description warm and weight 3; green's null weight reads back as 1 and its
		// requirement as [R1].
		color.addValue(new Value("red", "warm", null, 3, null));
		color.addValue(new Value("green", "", null, null, new TreeSet<>(Arrays.asList("R1"))));
		CartesianProductAttribute size = attrs.get(1);
		size.setName("size");
		size.setTypeWithValidation(AttributeType.INT);
		// Reads back as "1 to 5 by 2 's" and expands to the values 1, 3 and 5.
		size.addRangedValue(new RangeValue("1", "5", "2", "odd", "2", ""), true);
		size.addValue(new Value("10", "ten"));
		CartesianProductAttribute flag = attrs.get(2);
		flag.setName("flag");
		flag.setTypeWithValidation(AttributeType.BOOLEAN);
		CartesianProductAttribute kind = attrs.get(3);
		kind.setName("kind");
		kind.setTypeWithValidation(AttributeType.CATEGORY);
		kind.addValue(new Value("k1", ""));
		CartesianProductAttribute cnt = attrs.get(4);
		cnt.setName("cnt");
		cnt.setTypeWithValidation(AttributeType.COUNTER);
		// The null attribute is a wildcard that counts true in any attribute, dumped as *=true.
		cnt.updateCountedValues(Arrays.asList(new CountedValue(color, "red"), new CountedValue(null, "true")), null, null, null);
		project.save(false);

		CartesianProductModelProject reopened = new CartesianProductModelProject(folder, false,
				Registry.getLicenseHandler(), TestingReportMode.TEST);
		StringBuilder sb = new StringBuilder();
		for (CartesianProductAttribute a : reopened.getModel().getAttributesAndAuxVars()) {
			sb.append(a.getName()).append(' ').append(a.getType().name()).append(' ').append(a.getIOType().name())
					.append(' ').append(a.getAttrClass().name()).append(" [").append(a.getGroup()).append("] [")
					.append(a.getDescription()).append("]\n");
			// Counters list only what they count, not presentation values.
			if (!a.isCounter()) {
				for (Value v : a.getPresentationValues()) {
					sb.append(" ").append(v.value).append('|').append(v.description).append('|').append(v.weight)
							.append('|').append(v.requirementsIDs).append('\n');
				}
			}
			for (CountedValue cv : a.getCountedValuesWithWildcards()) {
				sb.append(" counts ").append(cv.getAttribute() == null ? "*" : cv.getAttribute().getName())
						.append('=').append(cv.getValue()).append('\n');
			}
		}
		// Attributes left unset read back with defaults: STRING for color, NEITHER and NONE, empty
		// group and description, and weight 1. flag gets true and false without any addValue.
		Assert.assertEquals("color STRING INPUT ENVIRONMENT_PRE_CONDITION [g1] [the color]\n"
				+ " red|warm|3|[]\n"
				+ " green||1|[R1]\n"
				+ "size INT NEITHER NONE [] []\n"
				+ " 1 to 5 by 2 's|odd|2|[]\n"
				+ " 10|ten|1|[]\n"
				+ "flag BOOLEAN NEITHER NONE [] []\n"
				+ " true||1|[]\n"
				+ " false||1|[]\n"
				+ "kind CATEGORY NEITHER NONE [] []\n"
				+ " k1||1|[]\n"
				+ "cnt COUNTER NEITHER NONE [] []\n"
				+ " counts color=red\n"
				+ " counts *=true\n", sb.toString());
		// The stored range is expanded into 1, 3 and 5, followed by the plain value 10.
		Assert.assertEquals(Arrays.asList("1", "3", "5", "10"), reopened.getModel().getAttributes().get(1).getSetOfValues());
	}

	@Test
	public void testSaveWithEmptyFeatureFile() throws Exception {
		File folder = new File(tmp.getRoot(), "withFeatures");
		CartesianProductModelProject project = new CartesianProductModelProject(folder, "app", "func",
				Registry.getLicenseHandler(), TestingReportMode.TEST);
		project.getModel().addAttribute();
		project.getModel().getAttributes().get(0).setName("color");
		// An empty file placed in the feature-files folder before the save.
		File featureFile = new File(project.createAndGetArtifactSubFolder(ModelProjectArtifactType.FEATURE_FILES), "empty.feature");
		Assert.assertTrue(featureFile.createNewFile());
		project.save(false);

		// After the save the empty file holds exactly one line: the model's Cucumber tag.
		Assert.assertEquals(Arrays.asList(project.getModel().getModelTagForCucumber()), Files.readAllLines(featureFile.toPath()));
		CartesianProductModelProject reopened = new CartesianProductModelProject(folder, false,
				Registry.getLicenseHandler(), TestingReportMode.TEST);
		// The reopened model still has its attribute, so the feature file does not stop the
		// project from opening.
		Assert.assertEquals(Arrays.asList("color"), reopened.getModel().getAttributes().getNames());
	}
}

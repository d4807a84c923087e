/*
 * Loads a prepared shop model, fills its combination tables and coverage requirements through the
 * calls the screens make, then saves, reopens the project folder and checks what was read back.
 * The first test imports negative and don't-care combinations from XML, sets the NA value and NA
 * attributes, adds an NA mapping and a traced requirement from a CSV file, exports the negatives
 * and writes the complexity metrics. The second builds a coverage requirements alternative with
 * goals 1 to 4, copies it, picks a default and adds a manual negative requirement. combinations
 * prints the combinations stored for one attribute set.
 */
package com.ibm.focus.model;

import com.ibm.contest.shared.java5.focusutils.StringArrayTask;
import com.ibm.focus.AbstractTest;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CoverageRequirement;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.NegativeCoverageRequirement;
import com.ibm.focus.model.cp.ValueCombinations;
import com.ibm.focus.model.cp.ValueCombinations.ValueCombination;
import com.ibm.focus.model.cp.requirements.RequirementsTraceabilityValuesCombinations.ValueCombinationWithRequirements;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tabs for negative combinations, don't cares, NA mapping, requirements traceability and
 * coverage requirements, through the model calls their buttons make, ending with File > Save and
 * opening the project again.
 */
public class ModelScreenCombinationsTest extends AbstractTest {

	/**
	 * Shares the restrictions test's data folder, whose openShop and reopen also set up and reload
	 * the projects here.
	 */
	private static final File DATA = ModelScreenRestrictionsTest.DATA;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void testCombinationsAreImportedExportedSavedAndReadBack() throws Exception {
		CartesianProductModelProject project = ModelScreenRestrictionsTest.openShop(tmp.getRoot(), "shop.model");
		CartesianProductModel model = project.getModel();
		model.getNegativeCombinations().readFromXml(new File(DATA, "negatives.neg.comb.xml"));
		model.getDontCares().readFromXml(new File(DATA, "dontcares.dont.care.xml"));
		model.setNotApplicableValue("green");
		List<String> colorSize = Arrays.asList("color", "size");
		// Maps the color, size pair navy, 3 to the NA attribute shade, and the reopened model must
		// return shade for that same pair.
		model.setNAAtrributes(colorSize, new ValueCombination(Arrays.asList("navy", "3")), Arrays.asList("shade"));
		model.getNAMappingCombinations().validateAndAddValueCombination(Arrays.asList("express"),
				Arrays.asList(new ValueCombination(Arrays.asList("false"))));
		// The import must succeed, and the later assertion expects it to have yielded Spec.R1 and
		// Spec.R2.
		Assert.assertTrue(model.importRequirementsFile(new File(DATA, "requirements.csv"), false, true));
		model.getRequirementsTraceability().getReqTraceabilityValueCombinations().validateAndAddValueCombination(
				Arrays.asList("color", "express"),
				Arrays.asList(new ValueCombinationWithRequirements(Arrays.asList("red", "true"), Arrays.asList("Spec.R1"))));
		model.changed();
		File negOut = tmp.newFile("out.neg.comb.xml");
		model.getNegativeCombinations().toXML(negOut);
		// Writes metrics/complexity.xml into the project folder, which is read back as text at the
		// end of the test.
		model.getComplexity().saveToFile();
		project.save(false);

		CartesianProductModel reopened = ModelScreenRestrictionsTest.reopen(project.getModelProjectFolder()).getModel();
		// These pairs come from the two imported XML files and must survive the save and reopen.
		Assert.assertEquals("[[navy, 3]]", combinations(reopened.getNegativeCombinations(), "color", "size"));
		Assert.assertEquals("[[1, false]]", combinations(reopened.getDontCares(), "size", "express"));
		Assert.assertEquals("[[false]]", combinations(reopened.getNAMappingCombinations(), "express"));
		Assert.assertEquals("[Spec.R1]", reopened.getRequirementsTraceability().getReqTraceabilityValueCombinations()
				.getCombinationRequirements(new StringArrayTask(Arrays.asList("red", "true"), false), Arrays.asList(0, 2)).toString());
		Assert.assertEquals(Arrays.asList("shade"), Arrays.asList(reopened.getNAAtrributesFor(colorSize,
				new ValueCombination(Arrays.asList("navy", "3"))).toArray()));
		Assert.assertEquals(Arrays.asList("Spec.R1", "Spec.R2"), reopened.getRequirementsTraceability().getRequirementsList());
		ValueCombinations exported = reopened.getNegativeCombinations();
		// Clearing the reopened negatives first means the next assertion can pass only from what
		// toXML wrote to negOut.
		exported.clear();
		exported.readFromXml(negOut);
		Assert.assertEquals("[[navy, 3]]", combinations(exported, "color", "size"));
		// one negative combination and one don't care, each of two attributes
		String complexity = new String(Files.readAllBytes(new File(project.getModelProjectFolder(), "metrics/complexity.xml").toPath()));
		Assert.assertTrue(complexity, complexity.contains("name=\"numNegCombs\" range=\"Low is below 3 and High is above 10\" value=\"1\""));
		Assert.assertTrue(complexity, complexity.contains("name=\"numDontCareCombs\" range=\"Low is below 3 and High is above 10\" value=\"1\""));
	}

	@Test
	public void testCoverageRequirementsOfEachStrengthAreSavedAndReadBack() throws Exception {
		CartesianProductModelProject project = ModelScreenRestrictionsTest.openShop(tmp.getRoot(), "shop.model");
		CartesianProductModel model = project.getModel();
		// A new alternative bound to the model, where each requirement added below asks for its
		// goal over all four attributes.
		CoverageRequirements alternative = new CoverageRequirements(model);
		alternative.setName("strengths");
		List<String> all = Arrays.asList("color", "size", "express", "shade");
		for (int goal = 1; goal <= 4; goal++) {
			alternative.add(new CoverageRequirement(goal, all, model));
		}
		model.getCoverageRequirementsAlternatives().addCoverageRequirementsAlternative(alternative);
		model.getCoverageRequirementsAlternatives().addCopy(alternative);
		// The expected output lists only strengths and its copy strengths_1, so the alternative
		// removed at index 0 is neither of them.
		model.getCoverageRequirementsAlternatives().remove(0);
		model.getCoverageRequirementsAlternatives().setDefaultCoverageReqsAlternative("strengths");
		model.getNegativeCombinations().readFromXml(new File(DATA, "negatives.neg.comb.xml"));
		// Turns off automatic negative requirements, so the one added below is kept as a manual
		// requirement.
		model.getNegativeCoverageRequirementsAlternatives().setAutoCoverageRequirements(false);
		// Goal 2 for the group color, size, with express and shade as the attributes that the
		// reopened model reports through getAttributesInGoal.
		model.getNegativeCoverageRequirements().add(new NegativeCoverageRequirement(2,
				Collections.singletonList(Arrays.asList("color", "size")), Arrays.asList("express", "shade"), model));
		model.changed();
		project.save(false);

		CartesianProductModel reopened = ModelScreenRestrictionsTest.reopen(project.getModelProjectFolder()).getModel();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < reopened.getCoverageRequirementsAlternatives().size(); i++) {
			CoverageRequirements reqs = reopened.getCoverageRequirementsAlternatives().get(i);
			sb.append(reqs.getName()).append(':');
			for (CoverageRequirement req : reqs) {
				sb.append(' ').append(req.getCoverageGoal()).append(req.getAttributesInGoal());
			}
			sb.append('\n');
		}
		String strengths = ": 1[color, size, express, shade] 2[color, size, express, shade]"
				+ " 3[color, size, express, shade] 4[color, size, express, shade]\n";
		// Both alternatives print the same four goals, so the copy must carry over every
		// requirement of the original.
		Assert.assertEquals("strengths" + strengths + "strengths_1" + strengths, sb.toString());
		Assert.assertEquals("strengths", reopened.getCoverageRequirementsAlternatives().getDefaultCoverageRequirementsAlternativeName());
		Assert.assertFalse(reopened.getNegativeCoverageRequirementsAlternatives().isAutoCoverageRequirements());
		// the automatic requirement stays as the first manual one
		StringBuilder neg = new StringBuilder();
		for (CoverageRequirement req : reopened.getNegativeCoverageRequirements()) {
			neg.append(req.getCoverageGoal()).append(req.getAttributesInGoal()).append(' ');
		}
		Assert.assertEquals("1[] 2[express, shade] ", neg.toString());
	}

	private static String combinations(ValueCombinations combinations, String... attrs) {
		// String.valueOf turns a null result into "null", so an attribute set without combinations
		// still gives a comparable string.
		return String.valueOf(combinations.getValueCombinationsForAttrSet(Arrays.asList(attrs)));
	}
}

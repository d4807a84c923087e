package com.ibm.focus.reports.run;

import com.ibm.contest.shared.java5.focusutils.StringArrayTask;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.hpqc.HPQCDetails;
import com.ibm.focus.hpqc.HPQCExporter;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.reports.CombinatorialTestDesign;
import com.ibm.focus.reports.CtdSolutionWrapper;
import com.ibm.focus.reports.ExplainIllegals;
import com.ibm.focus.reports.RequirementsTraceabilityMatrixReport;
import com.ibm.focus.reports.TestPlanSolutionTable;
import com.ibm.focus.reports.ctdInputs.CtdEnhancementInput;
import com.ibm.focus.reports.ctdInputs.CtdSolution;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Run &gt; Combinatorial Test Design on the shop model: a plan completing existing tests, another solution, the
 * requirements matrix and gaps, and the explanation of a negative combination no test can hold.
 */
public class CombinatorialTestDesignRunTest extends RunMenuTestBase {

	private static CombinatorialTestDesign design(CartesianProductModel model, CombinatorialAlgorithmsInputProcessor input) throws Exception {
		return new CombinatorialTestDesign(new CtdEnhancementInput(model, null, input, null, false, -1, -1, 0, 0, null), null);
	}

	/**
	 * old.trace and old.csv hold concrete values (VISA, AMEX, UPS) that the project's mapping turns into Card and
	 * Courier; unmapped, those tests would be illegal. They cover 22 of the 36 pairs and the negative value Fake, and
	 * they miss 5 payment/delivery pairs, so the plan needs at least 5 new tests and no bad path test.
	 */
	@Test
	public void planCompletesExistingTestsAndAnotherSolutionToo() throws Exception {
		CartesianProductModel model = openModel("shop");
		CombinatorialAlgorithmsInputProcessor input = input(model, Arrays.asList(input("shop", "old.trace"), input("shop", "old.csv")));
		CombinatorialTestDesign ctd = design(model, input);
		Assert.assertEquals(4, input.getTotalNumberOfGoodPathTests());
		Assert.assertEquals(1, input.getTotalNumberOfBadPathTests());
		Assert.assertEquals(100.0, ctd.solution.goodPathCoverage, 0.001);
		Assert.assertEquals(100.0, ctd.solution.badPathCoverage, 0.001);
		Assert.assertTrue(ctd.solution.goodPathSolution.size() >= 5);
		Assert.assertTrue(ctd.solution.badPathSolution.isEmpty());

		CombinatorialTestDesign another = new CombinatorialTestDesign(ctd);
		Assert.assertEquals(100.0, another.solution.goodPathCoverage, 0.001);
	}

	/** R1 (Card with Courier) is met by the first test only; R2 (Mail with 100) is excluded, so it stays a gap. */
	@Test
	public void requirementsMatrixAndGaps() throws Exception {
		CartesianProductModel model = openModel("shop");
		List<Task> plan = Arrays.<Task>asList(new StringArrayTask(Arrays.asList("Card", "Courier", "100", "true"), true),
				new StringArrayTask(Arrays.asList("Cash", "Mail", "10", "false"), true));
		RequirementsTraceabilityMatrixReport matrix = new RequirementsTraceabilityMatrixReport(model, plan);
		int r1 = matrix.getRequirementsNames().indexOf("R1");
		int r2 = matrix.getRequirementsNames().indexOf("R2");
		Assert.assertTrue(matrix.requirementCoveredByTask(0, r1));
		Assert.assertFalse(matrix.requirementCoveredByTask(1, r1));
		Assert.assertFalse(matrix.requirementCoveredByTask(0, r2) || matrix.requirementCoveredByTask(1, r2));
		Assert.assertEquals(Collections.singletonList("R2"), model.getRequirementsTraceability().computeRequirementsGaps(plan, null));
	}

	/**
	 * Shown with concrete values, the plan sorted by its Requirements column puts the test meeting no requirement
	 * before the one meeting R1 (Card with Courier, shown as VISA or AMEX with UPS).
	 */
	@Test
	public void planShownWithConcreteValuesSortedByRequirements() throws Exception {
		CartesianProductModel model = openModel("shop");
		CtdSolution plan = new CtdSolution(model);
		plan.goodPathSolution.add(new StringArrayTask(Arrays.asList("Card", "Courier", "100", "true"), true));
		plan.goodPathSolution.add(new StringArrayTask(Arrays.asList("Cash", "Mail", "10", "false"), true));
		TestPlanSolutionTable table = new CtdSolutionWrapper(plan, null, true, input(model, Collections.<File>emptyList())).getGoodPathSolutionTable();
		int requirements = table.getColumns().indexOf("Requirements");
		table.sortData(requirements);
		Assert.assertEquals(Arrays.asList("Cash", "", "R1"),
				Arrays.asList(table.getValueAt(0, 0), table.getValueAt(0, requirements), table.getValueAt(1, requirements)));
	}

	/**
	 * Shown with concrete values (Card as VISA or AMEX, Courier as UPS), the plan goes to QC as the dialog sends it: the
	 * rows keep the values shown, and their requirements and scores come from the model's tests, so R1 goes with each
	 * test that pays by card and calls the courier.
	 */
	@Test
	public void qcExportOfPlanShownWithConcreteValues() throws Exception {
		CartesianProductModel model = openModel("shop");
		CombinatorialAlgorithmsInputProcessor input = input(model, Collections.<File>emptyList());
		CtdSolutionWrapper shown = new CtdSolutionWrapper(design(model, input).solution, null, true, input);
		HPQCExporter.HPQCExporterData data = shown.getHPQCExportData();
		File file = File.createTempFile("shop", ".csv");
		file.deleteOnExit();
		new HPQCExporter(new HPQCDetails("<model>", "<att_name = payment>/<att_name = delivery> <requirements>", "shop", "test", "manual",
				Collections.<String>emptyList(), Collections.<String>emptyList()), model.getName()).exportResult(file, data.goodPathTests,
				data.goodPathDescriptions, model.getAttributes(), null,
				model.getRequirementsTraceability().computeRequirementsStrings(data.goodPathAbsTests),
				model.getRequirementsTraceability().computeScores(input, data.goodPathAbsTests, true));
		List<String> lines = Files.readAllLines(file.toPath());
		Assert.assertEquals(data.goodPathTests.size() + 1, lines.size());
		int r1 = 0;
		for (int i = 1; i < lines.size(); i++) {
			Task test = data.goodPathTests.get(i - 1);
			boolean cardAndCourier = Arrays.asList("VISA", "AMEX").contains(test.getValueAt(0)) && "UPS".equals(test.getValueAt(1));
			Assert.assertTrue(lines.get(i), lines.get(i).startsWith("\"shop\",\"" + test.getValueAt(0) + "/" + test.getValueAt(1) + " "));
			Assert.assertEquals(lines.get(i), cardAndCourier, lines.get(i).contains("R1"));
			r1 += cardAndCourier ? 1 : 0;
		}
		Assert.assertTrue(r1 > 0);
	}

	/**
	 * Fake excludes a gift and gift=false is itself negative, so every test with Fake holds two negative
	 * combinations: the plan leaves Fake out and the explanation names the restriction behind it.
	 */
	@Test
	public void illegalNegativeCombinationIsExplained() throws Exception {
		CartesianProductModel model = openModel("shopneg");
		CombinatorialTestDesign ctd = design(model, input(model, Collections.<java.io.File>emptyList()));
		ExplainIllegals explanation = ctd.checkAndExplainIllegalNegativeCombinationsInSolution();
		Assert.assertNotNull(explanation);
		ExplainIllegals.IllegalTaskExplanation text = explanation.getExplanationsTexts().values().iterator().next();
		Assert.assertEquals(1, explanation.getExplanationsTexts().size());
		Assert.assertTrue(text.getTaskAsString(), text.getTaskAsString().contains("payment=Fake"));
		Assert.assertTrue(text.getExpRestsStrings().toString(), text.getExpRestsStrings().toString().contains("fake money buys no gift"));
	}
}

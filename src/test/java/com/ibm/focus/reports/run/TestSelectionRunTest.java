package com.ibm.focus.reports.run;

import com.ibm.contest.shared.java5.focusutils.StringArrayTask;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.reports.CTDCombinedTestSelectionGeneration;
import com.ibm.focus.reports.CTDTestSelection;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.reports.SubsetHoles;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/** Run &gt; Test Selection on the shop model, without and with free attributes. */
public class TestSelectionRunTest extends RunMenuTestBase {

	private static String asLine(Task t) {
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < t.size(); i++) {
			values.add(t.getValueAt(i));
		}
		return String.join(",", values);
	}

	/**
	 * suite.csv has 12 good path tests covering all 36 pairs, one of them twice; the 9 payment/delivery pairs need
	 * 9 tests. The selection keeps only tests of the suite and all of its coverage.
	 */
	@Test
	public void selectionKeepsCoverageWithFewerTests() throws Exception {
		CartesianProductModel model = openModel("shop");
		CTDTestSelection selection = new CTDTestSelection(model, input(model, Collections.singletonList(input("shop", "suite.csv"))), null);
		Set<String> suite = new HashSet<String>(Files.readAllLines(input("shop", "suite.csv").toPath()));
		for (Task t : selection.solution.goodPathSolution) {
			Assert.assertTrue(asLine(t), suite.contains(asLine(t)));
		}
		int kept = selection.solution.goodPathSolution.size();
		Assert.assertTrue(String.valueOf(kept), kept >= 9 && kept <= 11);

		CombinatorialAlgorithmsInputProcessor selected = new CombinatorialAlgorithmsInputProcessor(model, selection.solution.goodPathSolution,
				null, model.getCoverageRequirementsAlternativeByName("every2"), model.getNegativeCoverageRequirements(),
				CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, null, null);
		SubsetHoles holes = new SubsetHoles(new SubsetHoles.SubsetHolesInput(model, selected, model.getCoverageRequirementsAlternativeByName("every2"),
				model.getNegativeCoverageRequirements(), CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, null, 0), null);
		Assert.assertEquals(100.0, holes.solution.goodPathSolution.getTotalCoverage(), 0.001);
	}

	/**
	 * Of these 6 tests only Voucher,Courier,10,true covers no pair the others miss, so the selection keeps the other 5.
	 */
	@Test
	public void selectionLeavesOutTheOnlyRedundantTest() throws Exception {
		CartesianProductModel model = openModel("shop");
		List<Task> suite = new ArrayList<Task>();
		for (String line : new String[] { "Voucher,Courier,100,true", "Voucher,Courier,10,true", "Cash,Mail,10,true", "Card,Courier,10,false",
				"Voucher,Courier,10,false", "Cash,Courier,100,true" }) {
			suite.add(new StringArrayTask(Arrays.asList(line.split(",")), false));
		}
		CTDTestSelection selection = new CTDTestSelection(model, new CombinatorialAlgorithmsInputProcessor(model, suite, null,
				model.getCoverageRequirementsAlternativeByName("every2"), model.getNegativeCoverageRequirements(),
				CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, model.getDontCares(), null), null);
		Assert.assertEquals(5, selection.solution.goodPathSolution.size());
	}

	/**
	 * suite2.csv has no gift column and 7 of the 9 payment/delivery pairs (Card with Mail and Voucher with Courier
	 * are missing). With gift free, the tests keep their other values, so 34 of the 36 pairs are covered.
	 */
	@Test
	public void combinedSelectionAndGenerationFillsFreeAttribute() throws Exception {
		CartesianProductModel model = openModel("shop");
		CTDCombinedTestSelectionGeneration combined = new CTDCombinedTestSelectionGeneration(model,
				input(model, Collections.singletonList(input("shop", "suite2.csv"))), Collections.singletonList("gift"), null, null);
		Assert.assertEquals(100.0 * 34 / 36, combined.solution.goodPathCoverage, 0.001);
		for (Task t : combined.solution.goodPathSolution) {
			Assert.assertNotNull(t.getValueAt(3));
		}
	}
}

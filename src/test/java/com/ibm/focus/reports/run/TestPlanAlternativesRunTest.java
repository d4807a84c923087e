package com.ibm.focus.reports.run;

import com.ibm.contest.shared.files.FileUtil;
import com.ibm.focus.AbstractTest;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.gui.reports.TestPlanAlternativesChart;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.tasks.EnhanceSelectTask;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.reports.EnhanceSelectCtdSolutionWrapper;
import com.ibm.focus.reports.ExplainRemovedTestsReport;
import com.ibm.focus.reports.TestPlanAlternatives;
import com.ibm.focus.reports.TestPlanAlternativesSolutionWrapper;
import com.ibm.focus.reports.TestPlanSolutionTable;
import com.ibm.focus.traces.LogDifferentAttributesReporter;
import com.ibm.focus.utils.Registry;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Run &gt; Test Plan Alternatives on the toy model of TestPlanAlternativesTest: the HTML export with its charts and
 * linked pages, and the explanation of the tests that enhance-select leaves out.
 */
public class TestPlanAlternativesRunTest extends AbstractTest {

	private static final File TOY = new File(TESTS_DATA_DIR, "testPlanAlternatives/toy");

	/** The toy model's alternatives for every2, both paths, with its existing tests. */
	private static TestPlanAlternatives toyAlternatives(CartesianProductModel model) throws Exception {
		return new TestPlanAlternatives(model, true, true, true, true, true, true, null,
				model.getCoverageRequirementsAlternativeByName("every2"), model.getNegativeCoverageRequirements(),
				CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS,
				Collections.singletonList(new File(new File(TOY, "reportsInputs"), "toy_existing.csv")), null, false, 0, 0, null, null,
				new LogDifferentAttributesReporter(), null);
	}

	@Test
	public void htmlExportAndRemovedTestsExplained() throws Exception {
		initLicenseAndNoUsage();
		CartesianProductModel model = new CartesianProductModelProject(TOY, false, Registry.getLicenseHandler(), TestingReportMode.TEST).getModel();
		TestPlanAlternatives alternatives = toyAlternatives(model);
		TestPlanAlternativesSolutionWrapper shown = new TestPlanAlternativesSolutionWrapper(alternatives, false);

		File html = alternatives.new TestPlanAlternativesExporter(model, false).export(shown.getExportData(), FormatType.html, "tpa.html").toFile();
		String page = new String(Files.readAllBytes(html.toPath()));
		for (String chart : new String[] { "Chart_Good.jpg", "Chart_Bad.jpg" }) {
			Assert.assertTrue(page.contains("tpa_files/" + chart));
			Assert.assertTrue(ImageIO.read(new File(html.getParentFile(), "tpa_files/" + chart)).getWidth() > 0);
		}
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		int links = 0;
		while (link.find()) {
			Assert.assertTrue(link.group(1), new File(html.getParentFile(), link.group(1)).isFile());
			links++;
		}
		Assert.assertTrue(links > 0);

		// 4 of the 17 good path tests are duplicates, so enhance-select leaves tests out.
		ExplainRemovedTestsReport removed = shown.getEnhanceSelectWrapper().getGoodPathExplainRemovedReport();
		Assert.assertFalse(removed.getRemovedTests().isEmpty());
		for (EnhanceSelectTask test : removed.getRemovedTests()) {
			Assert.assertFalse(removed.explainRemovedTest(test).isEmpty());
		}
	}

	/** On screen the chart fills its whole area, so nothing painted there before shows around its bars. */
	@Test
	public void chartOnScreenCoversWhatWasPaintedBefore() throws Exception {
		initLicenseAndNoUsage();
		CartesianProductModel model = new CartesianProductModelProject(TOY, false, Registry.getLicenseHandler(), TestingReportMode.TEST).getModel();
		TestPlanAlternatives alternatives = toyAlternatives(model);
		TestPlanAlternativesChart chart = new TestPlanAlternativesChart(alternatives, true);
		chart.setSize(chart.getPreferredSize());
		BufferedImage screen = new BufferedImage(chart.getWidth(), chart.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = screen.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, chart.getWidth(), chart.getHeight());
		chart.paint(g);
		g.dispose();
		Assert.assertEquals(chart.getBackground().getRGB(), screen.getRGB(0, 0));
	}

	/**
	 * Shown with the shop project's concrete values (Card as VISA or AMEX, Courier as UPS). suite.csv holds every pair
	 * the model allows, so enhance-select keeps only its tests: each row names suite.csv and its line, and each of the
	 * 12 good path tests of the file is either kept or removed with an explanation.
	 */
	@Test
	public void enhanceSelectShownWithConcreteValues() throws Exception {
		CartesianProductModel model = RunMenuTestBase.openModel("shop");
		TestPlanAlternatives alternatives = new TestPlanAlternatives(model, true, true, true, true, true, true, null,
				model.getCoverageRequirementsAlternativeByName("every2"), model.getNegativeCoverageRequirements(),
				CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS,
				Collections.singletonList(RunMenuTestBase.input("shop", "suite.csv")), null, false, 0, 0, null, null,
				new LogDifferentAttributesReporter(), null);
		EnhanceSelectCtdSolutionWrapper enhanceSelect = new TestPlanAlternativesSolutionWrapper(alternatives, true).getEnhanceSelectWrapper();
		TestPlanSolutionTable plan = enhanceSelect.getGoodPathSolutionTable();
		for (int row = 0; row < plan.getRowCount(); row++) {
			// columns: Is Selected, FileName, Line Number, then the attributes
			Assert.assertEquals("suite.csv", new File((String) plan.getValueAt(row, 1)).getName());
			Assert.assertTrue((Integer) plan.getValueAt(row, 2) > 1);
		}
		ExplainRemovedTestsReport removed = enhanceSelect.getGoodPathExplainRemovedReport();
		Assert.assertEquals(12 - plan.getRowCount(), removed.getRemovedTests().size());
		for (EnhanceSelectTask test : removed.getRemovedTests()) {
			Assert.assertFalse(removed.explainRemovedTest(test).isEmpty());
		}
	}

	@After
	public void tearDown() {
		FileUtil.delete(new File(TOY, "reports"));
	}
}

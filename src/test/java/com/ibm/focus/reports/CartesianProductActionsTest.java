package com.ibm.focus.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.focus.ReportGenerator;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.reports.CartesianProductReport.ReportType;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

/**
 * The actions of the Cartesian product window on the shop model (Safari only on Mac): marking a
 * row, mapping it to a requirement, and explaining illegal rows. Each result is read back from the
 * report, from the model and from the exported CSV.
 */
public class CartesianProductActionsTest extends AbstractReportsTest {

	private static final String HEADER = "\"os\",\"browser\",\"size\",\"LEGAL_TASK\"";
	/** Legal rows come first, in the order of the values: row 1 is Linux, Firefox, 2. */
	private static final int[] ROW = { 1 };
	private static final String ROW_VALUES = "\"Linux\",\"Firefox\",\"2\",\"true\"";

	private ReportGenerator rg;
	private CartesianProductReport report;

	@Before
	public void setUp() throws Exception {
		rg = open("shop");
		report = rg.generateCartesianProduct(ReportType.ALL, null);
	}

	/** The exported CSV: the header, the descriptions, then one line per row. */
	private List<String> exported() throws Exception {
		return lines(report.export("cp.csv"));
	}

	@Test
	public void markAndUnmarkNegativeCombination() throws Exception {
		report.markAsNegative(ROW);
		assertTrue(report.isNegativeCombination(1));
		assertFalse(report.isNegativeCombination(0));
		List<String> csv = exported();
		assertEquals(HEADER + ",\"Is negative combination\"", csv.get(0));
		assertEquals(ROW_VALUES + ",\"true\"", csv.get(3));

		report.unmarkAsNegative(ROW);
		assertTrue(rg.model.getNegativeCombinations().isEmpty());
		assertEquals(HEADER, exported().get(0));
	}

	@Test
	public void markAndUnmarkDontCare() throws Exception {
		report.dontCare(ROW);
		assertTrue(report.isDontCareCombination(1));
		assertFalse(report.isDontCareCombination(0));
		List<String> csv = exported();
		assertEquals(HEADER + ",\"Is don't care\"", csv.get(0));
		assertEquals(ROW_VALUES + ",\"true\"", csv.get(3));

		report.care(ROW);
		assertTrue(rg.model.getDontCares().isEmpty());
		assertEquals(HEADER, exported().get(0));
	}

	@Test
	public void markAndUnmarkForNAMapping() throws Exception {
		report.markAsNAComb(ROW);
		assertTrue(report.isNAMappingCombination(1));
		assertFalse(report.isNAMappingCombination(0));
		List<String> csv = exported();
		assertEquals(HEADER + ",\"Used for NA Mapping\"", csv.get(0));
		assertEquals(ROW_VALUES + ",\"true\"", csv.get(3));

		report.unmarkAsNAComb(ROW);
		assertTrue(rg.model.getNAMappingCombinations().isEmpty());
		assertEquals(HEADER, exported().get(0));
	}

	/**
	 * The report of browser and size, refreshed after os (and the restriction on it) is deleted
	 * from the model, marks its rows on browser and size.
	 */
	@Test
	public void markNegativeCombinationAfterAnEarlierAttributeIsDeleted() throws Exception {
		rg.deselectAttribute("os");
		report = rg.generateCartesianProduct(ReportType.ALL, null);
		rg.model.getRestrictions().clear();
		rg.model.deleteAttribute(0);
		report.refreshEntireReport();
		report.markAsNegative(ROW);
		assertTrue(report.isNegativeCombination(1));
		assertEquals(Arrays.asList(Arrays.asList("browser", "size")), rg.model.getNegativeCombinations().getAttributeNamesSets());
	}

	@Test
	public void mapToRequirements() throws Exception {
		report.mapRequirements(ROW, new TreeSet<String>(Arrays.asList("R1")));
		assertEquals(Arrays.asList("R1"), Arrays.asList(report.getMappedRequirements(ROW).toArray()));
		assertTrue(report.getMappedRequirements(new int[] { 0 }).isEmpty());
		List<String> csv = exported();
		assertEquals(HEADER + ",\"Requirements\"", csv.get(0));
		assertEquals(ROW_VALUES + ",\"R1\"", csv.get(3));
	}

	/**
	 * In the chain model a1 needs b1 and b1 forbids c1. A full illegal row is explained by each
	 * restriction that excludes it on its own; the row a1, c1 without B is illegal only through
	 * both restrictions together, which the SAT solver's core gives.
	 */
	@Test
	public void explainIllegalTasks() throws Exception {
		rg = open("chain");
		// the first illegal row is a1, b1, c1
		CartesianProductReport full = rg.generateCartesianProduct(ReportType.ILLEGAL, null);
		ExplainIllegals.IllegalTaskExplanation exp = full.getIllegalExplanations(new int[] { 0 }).get(0);
		assertEquals("[A=a1, B=b1, C=c1]", exp.getTaskAsString());
		assertEquals(ExplainIllegals.TypeOfRestrictionSet.EACH, exp.getExclusionOperator());
		assertEquals(1, exp.getExpRestsStrings().size());
		assertTrue(exp.getExpRestsStrings().get(0).startsWith("Restriction number 2. b1 forbids c1"));

		rg.deselectAttribute("B");
		CartesianProductReport partial = rg.generateCartesianProduct(ReportType.ILLEGAL, null);
		assertEquals(1, partial.getRowCount());
		exp = partial.getIllegalExplanations(new int[] { 0 }).get(0);
		assertEquals("[A=a1, C=c1]", exp.getTaskAsString());
		assertEquals(ExplainIllegals.TypeOfRestrictionSet.ALL, exp.getExclusionOperator());
		List<String> rests = exp.getExpRestsStrings();
		Collections.sort(rests);
		assertEquals(2, rests.size());
		assertTrue(rests.get(0).startsWith("Restriction number 1. a1 needs b1"));
		assertTrue(rests.get(1).startsWith("Restriction number 2. b1 forbids c1"));

		ExplainIllegals explanation = new ExplainIllegals(rg.model, rg.model.getRestrictions(),
				partial.getTasksAtIndices(new int[] { 0 }), Arrays.asList(Arrays.asList("A", "C")));
		File html = explanation.getExporter().export(null, FormatType.html, "explained.html").toFile();
		assertEquals(new File(new File(new File(rg.model.getDir(), "reports"), "explanations"), "explained.html").getCanonicalFile(),
				html.getCanonicalFile());
		String text = new String(java.nio.file.Files.readAllBytes(html.toPath()));
		assertTrue(text.contains("a1 needs b1") && text.contains("b1 forbids c1"));
	}
}

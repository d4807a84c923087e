package com.ibm.focus.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.focus.ReportGenerator;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.traces.IllegalTasksFixer;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The illegal tests report on existing tests of the shop model (Safari only on Mac): lines 3
 * (Linux, Safari, 2) and 5 (Windows, Safari, 1) of existing.csv are illegal. Fix writes
 * existing_fixed.csv with os left empty in those lines, and that file holds no illegal test.
 */
public class IllegalTasksReportTest extends AbstractReportsTest {

	@Test
	public void illegalTestsReportExportAndFix() throws Exception {
		File modelFile = copyProject("shop");
		ReportGenerator rg = new ReportGenerator(modelFile);
		File trace = new File(modelFile.getParentFile(), "existing.csv");
		rg.addTrace(trace);
		IllegalTasksReport report = rg.getIllegalsReport();

		Path exported = report.getExporter().export(null, FormatType.csv, "illegal.csv");
		assertEquals(new File(new File(new File(modelFile.getParentFile(), "reports"), "explanations"), "illegal.csv").getCanonicalFile(),
				exported.toFile().getCanonicalFile());
		List<String> csv = lines(exported);
		assertEquals("\"TRACE FILE\",\"LINE NUMBERS\",\"ILLEGALITY REASON\",\"os\",\"browser\",\"size\"", csv.get(0));
		assertEquals(new TreeSet<String>(Arrays.asList(
				"\"existing.csv\",\"3\",\"Excluded by restrictions\",\"Linux\",\"Safari\",\"2\"",
				"\"existing.csv\",\"5\",\"Excluded by restrictions\",\"Windows\",\"Safari\",\"1\"")),
				new TreeSet<String>(csv.subList(2, csv.size())));

		IllegalTasksFixer fixer = new IllegalTasksFixer(report.getIllegalData(), rg.model);
		assertEquals(Arrays.asList("existing_fixed.csv"), fixer.getFixedOutputFilesNames());
		File fixed = new File(trace.getParentFile(), "existing_fixed.csv");
		List<String> fixedLines = lines(fixed.toPath());
		assertEquals(Arrays.asList("os,browser,size", "Linux,Firefox,1", ",Safari,2,", "Mac,Safari,1", ",Safari,1,"), fixedLines);

		rg.removeAllTraces();
		rg.addTrace(fixed);
		assertFalse(rg.getIllegalsReport().hasIllegals());
	}
}

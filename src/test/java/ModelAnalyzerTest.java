/*
 * Runs ModelAnalyzer on a two-attribute test model while System.out is redirected to a UTF-8
 * buffer, then searches the printed report for the attribute listing, the restriction listing and
 * the per-pair coverage lines. System.out is restored in a finally block so that a constructor
 * that throws does not leave later tests printing into the buffer.
 */
import com.ibm.focus.AbstractTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Test;

/**
 * ModelAnalyzer's report, behind the check: AbstractTest registers the test handler.
 */
public class ModelAnalyzerTest extends AbstractTest {

	@Test
	public void testReport() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			new ModelAnalyzer(new File(TESTS_DATA_DIR + "modelAnalyzer", "browsers.model"));
		} finally {
			System.setOut(stdout);
		}
		// Carriage returns are removed so the expected "\n" texts also match where the line
		// separator is "\r\n".
		String report = out.toString("UTF-8").replace("\r", "");
		Assert.assertTrue(report, report.contains("Attribute name: browser\nValues are: \nFirefox Chrome Safari \n"));
		Assert.assertTrue(report, report.contains("Restriction: browser.equals(\"Safari\") && !os.equals(\"MacOS\")\n"
				+ "Participating attributes:\nos browser \n"));
		Assert.assertTrue(report, report.contains("Uniquely covers "));
		// the plan covers every legal pair of os and browser, and Safari only on MacOS is legal
		Matcher pair = Pattern.compile("\\[(\\w+), (\\w+)\\]\nCovered by test plan (\\d+) times").matcher(report);
		int pairs = 0;
		while (pair.find()) {
			pairs++;
			// Group 3 is the coverage count of the pair whose os and browser values are groups 1
			// and 2, so every pair the report prints must be covered at least once.
			Assert.assertTrue(pair.group(), Integer.parseInt(pair.group(3)) > 0);
			Assert.assertTrue(pair.group(), !pair.group(2).equals("Safari") || pair.group(1).equals("MacOS"));
		}
		Assert.assertEquals(report, 7, pairs);
	}
}

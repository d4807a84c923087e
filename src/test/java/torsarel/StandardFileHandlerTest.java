package torsarel;

import com.ibm.contest.shared.exceptions.BuildException;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.junit.Test;

public class StandardFileHandlerTest {

	private static final File DIR = new File("src/test/resources/shared/sfh");

	/**
	 * standard.txt names the run id by a pattern and the model by a symbolic name; lines are trimmed.
	 */
	private final StandardFileHandler handler = new StandardFileHandler.Builder(new File(DIR, "standard.txt"))
			.setMatchPatterns(Arrays.asList(Pattern.compile("run id=(\\w+)")))
			.useSymbolicNames(new HashMap<String, String>(Collections.singletonMap("name", "model")), '@').get();

	@Test
	public void testCompareMatches() throws Exception {
		handler.compare(new File(DIR, "tested.txt"));
	}

	/**
	 * The id matched on the first line must be the one used later.
	 */
	@Test(expected = BuildException.class)
	public void testCompareMismatch() throws Exception {
		handler.compare(new File(DIR, "wrong.txt"));
	}
}

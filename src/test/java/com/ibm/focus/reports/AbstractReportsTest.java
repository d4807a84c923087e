package com.ibm.focus.reports;

import com.ibm.focus.AbstractTest;
import com.ibm.focus.ReportGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Opens the model projects of testsData/viewReports from copies in a temporary folder, so that
 * the files the reports export into their project stay out of the source tree.
 */
public abstract class AbstractReportsTest extends AbstractTest {

	private static final File DATA_DIR = new File(TESTS_DATA_DIR + "viewReports");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Copies the project folder of the named model and returns the copy of its model file. */
	protected File copyProject(String name) throws IOException {
		File dir = tmp.newFolder(name);
		for (File f : new File(DATA_DIR, name).listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		}
		return new File(dir, name + ".model");
	}

	protected ReportGenerator open(String name) throws Exception {
		return new ReportGenerator(copyProject(name));
	}

	/** The lines of a written file, each trimmed. */
	protected static List<String> lines(Path file) throws IOException {
		List<String> ret = new ArrayList<String>();
		for (String line : Files.readAllLines(file)) {
			ret.add(line.trim());
		}
		return ret;
	}
}

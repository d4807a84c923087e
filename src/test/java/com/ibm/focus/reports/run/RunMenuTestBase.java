package com.ibm.focus.reports.run;

import com.ibm.focus.AbstractTest;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.traces.LogDifferentAttributesReporter;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.util.Collection;

/**
 * Opens the hand-written model projects of the Run menu tests (testsData/runMenu/&lt;name&gt;) and builds the
 * input of the reports the way the Run dialogs do.
 */
public abstract class RunMenuTestBase extends AbstractTest {

	public static final File RUN_MENU_DIR = new File(TESTS_DATA_DIR, "runMenu");

	public static CartesianProductModel openModel(String name) throws Exception {
		initLicenseAndNoUsage();
		return new CartesianProductModelProject(new File(RUN_MENU_DIR, name), false, Registry.getLicenseHandler(),
				TestingReportMode.TEST).getModel();
	}

	public static File input(String model, String file) {
		return new File(new File(new File(RUN_MENU_DIR, model), "reportsInputs"), file);
	}

	/** Both paths, the every2 requirements, existing tests read from the given files (an empty list for none, as the dialogs pass). */
	public static CombinatorialAlgorithmsInputProcessor input(CartesianProductModel model, Collection<File> existingTests) {
		return new CombinatorialAlgorithmsInputProcessor(model, null, model.getCoverageRequirementsAlternativeByName("every2"),
				model.getNegativeCoverageRequirements(), existingTests, false, false,
				CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, model.getDontCares(), null,
				new LogDifferentAttributesReporter());
	}
}

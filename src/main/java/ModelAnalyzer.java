/*
 * Loads a model file named on the command line and prints its attributes with their values, its
 * restrictions with the attributes each one uses, and then coverage figures for a generated test
 * plan. The constructor does all the work: it builds the model from the file, then calls the three
 * print methods in a fixed order. All of them read the one model field. The last method builds a
 * test design from the model, prints how many tuples each of its tests covers uniquely, then lists
 * the legal value combinations of the first two attributes and counts how often the plan covers
 * each one.
 */
import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductRestriction;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.reports.CartesianProductReport;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.reports.CombinatorialTestDesign;
import com.ibm.focus.reports.ctdInputs.CtdFromScratchInput;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IllegalTaskInfo;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LicenseFactory;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.OperationInterruptedException;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An example for the API of Focus
 * 
 */

public class ModelAnalyzer {

	/**
	 * Set once in the constructor before any print method runs, so each print method sees a loaded
	 * model.
	 */
	private final CartesianProductModel model;

	public static void main(final String[] args) throws IOException, InvalidFileException, ErrorMessageException,
			LimitedVersionExceptions.LimitedVersionException, LimitationException, OperationInterruptedException,
			IllegalTaskInfo.IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
		// The license handler must be registered first, because the constructor reads it back
		// through Registry.getLicenseHandler() when it loads the model.
		Registry.setLicenseHandler(LicenseFactory
				.getLicenseHandler(false));
		// Needs at least one argument; with none, args[0] throws ArrayIndexOutOfBoundsException
		// before anything is printed.
		new ModelAnalyzer(new File(args[0]));
	}

	public ModelAnalyzer(final File modelFileName) throws IOException, InvalidFileException, ErrorMessageException,
			LimitedVersionExceptions.LimitedVersionException, OperationInterruptedException,
			IllegalTaskInfo.IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
		this.model = new CartesianProductModel(null, modelFileName, false,
				Registry.getLicenseHandler(), UsageReportSender.ReportMode.API);
		System.out.println("Printing information for model " + this.model.getName());
		printAllAttributes();
		printAllRestrictions();
		printUniquelyCovered();
	}

	public void printAllAttributes() {
		for (final CartesianProductAttribute attr : this.model.getAttributes()) {
			System.out.println("Attribute name: " + attr.name);
			System.out.println("Values are: ");
			for (final String val : attr.getSetOfValues())
				System.out.print(val + " ");
			System.out.println();
		}
	}

	public void printAllRestrictions() {
		for (final Restriction rest : this.model.getRestrictions()) {
			System.out.println("Restriction: " + rest.getPresentableExpression());
			System.out.println("Participating attributes:");
			// The cast assumes every restriction of this model is a CartesianProductRestriction;
			// any other subtype would throw ClassCastException here.
			final CartesianProductRestriction cpRest = (CartesianProductRestriction) rest;
			for (final String attr : cpRest.getBinaryExpression().getParticipatingAttributes(true)) {
				System.out.print(attr + " ");
			}
			System.out.println();
		}
	}

	public void printUniquelyCovered() throws LimitedVersionExceptions.DisabledFeatureException,
			OperationInterruptedException, ErrorMessageException, IOException,
			IllegalTaskInfo.IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
		// The coverage requirement is built from the number 2 and the names of every attribute in
		// the model, so all attributes take part in the generated design.
		final CombinatorialAlgorithmsInputProcessor inputProcessor =
				new CombinatorialAlgorithmsInputProcessor(
						this.model,
						null,
						CoverageRequirements
								.createSingleRequirement(2,
										this.model.getAttributes().getNames(),
										this.model), null, // Configuration configuration
						null, // RestrictedAreas restrictedAreas
						false, // boolean useOldModel
						false, // boolean useFirstTimeFreeTrial
						CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_ONLY_GOOD_PATH,
						this.model.getDontCares(), null, null);
		final CombinatorialTestDesign ctdReport = new CombinatorialTestDesign(
				new CtdFromScratchInput(this.model, null,
						inputProcessor, null, false, -1), null);
		// Each test in the good-path solution is checked against that same whole solution to count
		// the tuples that only it covers.
		for (final Task t : ctdReport.solution.goodPathSolution) {
			System.out.println(t.toString());
			System.out.println("Uniquely covers "
					+ inputProcessor.getNumUniquelyCovered(t, ctdReport.solution.goodPathSolution, null, true) + " tuples");
		}

		final List<String> selected = new ArrayList<String>(2);
		// Requires the model to have at least two attributes; with fewer, get(1) throws
		// IndexOutOfBoundsException.
		selected.add(this.model.getAttributes().getNames().get(0));
		selected.add(this.model.getAttributes().getNames().get(1));
		
		
		final CartesianProductReport cpReport = new CartesianProductReport(
				this.model,
				CartesianProductReport.ReportType.LEGAL,
				selected,
				new ArrayList(), // ArrayList restrictions
				null // RestrictedAreas restrictedAreas
		);
		for (final Task t : cpReport.getLegal()) {
			System.out.println(t.toString());
			// The index array {0, 1} names attribute positions 0 and 1, which are the same two
			// attributes placed into selected above, so each legal pair is counted against the
			// matching columns of the plan.
			System.out.println("Covered by test plan "
					+ inputProcessor.getNumCovered(t, new int[] { 0, 1 }, ctdReport.solution.goodPathSolution, false)
					+ " times");
		}
	}

}

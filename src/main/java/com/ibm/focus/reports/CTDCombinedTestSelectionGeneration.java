/*
 * Runs the whole combined selection and generation inside its constructor:
 * initSelectionCombinations first reads the existing trace into one BDD of the value combinations
 * seen over the non-free attributes, and run needs that BDD to limit generated tasks to those
 * combinations. Generation is handed to CombinatorialTestDesign through an input whose candidate
 * good-path and bad-path tasks are the model tasks intersected with that BDD. Afterwards run fills
 * the public solution with the generated tests, their coverage and counts of distinct non-free
 * combinations, which callers read once construction returns.
 */
package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.tasks.BddTasks;
import com.ibm.focus.reports.ctdInputs.Combinations;
import com.ibm.focus.reports.ctdInputs.CombinationsFromTaskSetIterator;
import com.ibm.focus.reports.ctdInputs.CtdInput;
import com.ibm.focus.reports.ctdInputs.CtdSolution;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IReportIllegalTasks;
import com.ibm.focus.traces.IllegalTaskInfo;
import com.ibm.focus.traces.TasksIterator;
import com.ibm.focus.utils.IProgressListener;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.OperationInterruptedException;
import com.ibm.focus.utils.WeakHashSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Combines test selection with test generation: step 1 collects the
 * combinations of the non-free attributes found in the existing trace
 * 
 * step 2: generates tests whose tasks are restricted to the combinations of step 1
 */
public class CTDCombinedTestSelectionGeneration {

	/* Members that passed in during construction */
	private CartesianProductModel model;
	public final CombinatorialAlgorithmsInputProcessor inputProcessor;
	private IReportIllegalTasks illegalsReporter;
	/**
	 * Attributes left open for generation; every other attribute is a selection attribute whose
	 * values must come from the trace. Must be non-empty.
	 */
	private Collection<String> freeAttributes;

	public final CTDCombinedSelectionGenerationSolution solution;
	/**
	 * Set by initSelectionCombinations to the non-free value tuples seen in the trace; used to
	 * restrict candidate tasks and counted for totalSelectionCombinations.
	 */
	private BddJddWrapper.BDD selectionCombinations;

	/**
	 * Result of combined test selection generation
	 */
	public class CTDCombinedSelectionGenerationSolution extends CtdSolution {
		/**
		 * Number of distinct non-free value tuples among the generated good-path tests; the next
		 * field does the same for the bad-path tests.
		 */
		public int goodPathSelectedCombinations;
		public int badPathSelectedCombinations;
		/**
		 * Count of satisfying assignments of the selection BDD over the non-free attributes, that
		 * is the number of non-free combinations found in the trace.
		 */
		public long totalSelectionCombinations;

		/**
		 * Both flags are copied from the trace tuples collector and tell whether trace entries
		 * were skipped for missing values or non-free attributes were missing.
		 */
		public boolean missingEntriesInSelectionCombinations;
		public boolean missingNonFreeAttributesEncountered;

		public CTDCombinedSelectionGenerationSolution(CartesianProductModel model2) {
			super(model2);
		}
	}
	
	/**
	 * Input for calculating test selection solution using the hybrid coverage.
	 */
	private class HybridSelectionGenerationInput extends CtdInput {

		HybridSelectionGenerationInput(CartesianProductModel model, Restrictions constraints,
				CombinatorialAlgorithmsInputProcessor inputProcessor, BddJddWrapper.BDD selectionCombinations) {
			super(model, inputProcessor.getBadPathHandling(), constraints, null, null, null, false, -1, -1, null, inputProcessor);
			// After the base setup, the candidate task sets are replaced by the model tasks
			// narrowed to the trace's combinations, so generation picks only from those.
			setGoodPathTasksToChooseFromBdd(getGoodPathTasksToChooseFromBdd(inputProcessor, selectionCombinations));
			setBadPathTasksToChooseFromBdd(getBadPathTasksToChooseFromBdd(inputProcessor, selectionCombinations));
		}

		public BddJddWrapper.BDD getGoodPathTasksToChooseFromBdd(CombinatorialAlgorithmsInputProcessor inputProcessor,
				BddJddWrapper.BDD selectionCombinations) {
			BddJddWrapper.BDD modelTasks = inputProcessor.getGoodPathModelTasks().getBdd();
			// The conjunction keeps only model tasks whose non-free values form a combination seen
			// in the trace.
			return modelTasks.and(selectionCombinations);

		}
		public BddJddWrapper.BDD getBadPathTasksToChooseFromBdd(CombinatorialAlgorithmsInputProcessor inputProcessor,
				BddJddWrapper.BDD selectionCombinations) {
			BddTasks.BDDTaskSet badPathModelTasks = inputProcessor.getBadPathModelTasks();
			// No bad-path model tasks means no bad-path candidates, signalled by null rather than
			// an empty BDD.
			if (badPathModelTasks == null) return null;
			
			BddJddWrapper.BDD modelTasks = badPathModelTasks.getBdd();
			BddJddWrapper.BDD ret = modelTasks.and(selectionCombinations);
			return ret;
			
		}

		/**
		 * Iterates the combinations still to cover for the requested path, drawn from that path's
		 * restricted candidate BDD, or returns null when the path has no coverage goals.
		 */
		@Override
		public Iterator<Combinations> getCombinationsToCoverIter(boolean goodPath) {
			CoverageRequirements coverageGoals = goodPath ? getInputProcessor().getGoodPathCoverageGoals() : getInputProcessor()
					.getBadPathCoverageGoals();
			BddJddWrapper.BDD tasksToChooseFromBdd = goodPath ? goodPathTasksToChooseFromBdd : badPathTasksToChooseFromBdd;
			if (coverageGoals == null) return null;
			return new CombinationsFromTaskSetIterator(coverageGoals, tasksToChooseFromBdd, !goodPath, model.getTasks(),
					model.getAttributes(), getInputProcessor().getDontCares(), null, model.getNegativeCombinations());
		}
	}

	public CTDCombinedTestSelectionGeneration(CartesianProductModel model, CombinatorialAlgorithmsInputProcessor inputProcessor,
			Collection<String> freeAttributes, IReportIllegalTasks illegalsReporter, IProgressListener graphicalMonitor)
			throws ErrorMessageException, IOException, IllegalTaskInfo.IllegalTasksEncounteredException,
			LimitedVersionExceptions.DisabledFeatureException, OperationInterruptedException,
			DifferentAttributesEncounteredException {

		this.model = model;
		this.inputProcessor = inputProcessor;
		this.illegalsReporter = illegalsReporter;
		this.freeAttributes = freeAttributes;

		this.solution = new CTDCombinedSelectionGenerationSolution(model);

		// Fails fast when there are no free attributes, before the trace is read.
		if (freeAttributes == null || freeAttributes.isEmpty()) throw new AssertionError();

		// Order matters: run builds its input from selectionCombinations, which this call sets.
		initSelectionCombinations();
		run(graphicalMonitor);
	}

	private void run(IProgressListener progressListner) throws ErrorMessageException, IOException,
			IllegalTaskInfo.IllegalTasksEncounteredException, LimitedVersionExceptions.DisabledFeatureException,
			OperationInterruptedException, DifferentAttributesEncounteredException {
		HybridSelectionGenerationInput hybridInput = new HybridSelectionGenerationInput(model, null, inputProcessor, selectionCombinations);
		// The listener is registered only for the duration of the generation call and removed
		// right after it.
		WeakHashSet<IProgressListener> listneres = new WeakHashSet<IProgressListener>();
		if (progressListner != null) listneres.add(progressListner);

		/* Generate tests */
		CombinatorialTestDesign combinatorialTestDesign = new CombinatorialTestDesign(hybridInput, listneres);

		if (progressListner != null) listneres.remove(progressListner);

		// Only the generated tests are taken over; coverage and the counts below are computed
		// separately.
		this.solution.goodPathSolution = combinatorialTestDesign.solution.goodPathSolution;
		this.solution.badPathSolution = combinatorialTestDesign.solution.badPathSolution;

		// calculate statistics on the output:

		CartesianProductAttributes attributes = model.getAttributes();
		ArrayList<String> selectAttributes = model.getAttributes().getNames();
		selectAttributes.removeAll(freeAttributes);
		// Indices of the non-free attributes, used as the variables over which the selection BDD
		// is counted.
		int[] indices = attributes.getNameIndices(selectAttributes);

		try {
			this.solution.totalSelectionCombinations = (long) selectionCombinations.satCount(indices);
		} catch (BddJddWrapper.BddIterationException e) {
			// entries in indices should correspond to attributes that are appearing in the bdd
			throw new AssertionError();
		}

		/* calculate coverage for good path */
		CombinatorialAlgorithmsInputProcessor coverageInputProcessor = new CombinatorialAlgorithmsInputProcessor(model,
				this.solution.goodPathSolution, inputProcessor.getConstraints(), inputProcessor.getGoodPathCoverageGoals(),
				inputProcessor.getBadPathCoverageGoals(), CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_ONLY_GOOD_PATH,
				inputProcessor.getDontCares(), null);
		// Coverage is measured by treating the generated good-path tests as the trace of a fresh
		// processor set to good path only.
		coverageInputProcessor.precomputeFromTrace(false, true, false);
		this.solution.goodPathCoverage = coverageInputProcessor.getExistingGoodPathCoverage();

		// Projects each test onto the non-free attributes and keeps the distinct tuples: with
		// attributes A, B, C and C free, tests (a1,b1,c1), (a1,b1,c2) and (a2,b1,c1) give two
		// selected combinations.
		Set<List<String>> selected = new HashSet<List<String>>();
		for (Task task : this.solution.goodPathSolution) {
			List<String> selectedInTask = new ArrayList<String>();
			for (int i = 0; i < attributes.size(); i++) {
				if (!freeAttributes.contains(attributes.get(i).getName())) {
					selectedInTask.add(task.getValueAt(i));
				}
			}
			selected.add(selectedInTask);
		}
		this.solution.goodPathSelectedCombinations = selected.size();

		/* calculate coverage for bad path */
		coverageInputProcessor = new CombinatorialAlgorithmsInputProcessor(model, this.solution.badPathSolution,
				inputProcessor.getConstraints(), inputProcessor.getGoodPathCoverageGoals(), inputProcessor.getBadPathCoverageGoals(),
				CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, inputProcessor.getDontCares(), null);
		// Bad-path coverage uses a fresh processor over the bad-path tests, set to create both
		// paths, and reads its existing bad-path coverage.
		coverageInputProcessor.precomputeFromTrace(false, true, false);
		this.solution.badPathCoverage = coverageInputProcessor.getExistingBadPathCoverage();

		// Same projection as above, applied to the bad-path tests.
		selected = new HashSet<List<String>>();
		for (Task task : this.solution.badPathSolution) {
			List<String> selectedInTask = new ArrayList<String>();
			for (int i = 0; i < attributes.size(); i++) {
				if (!freeAttributes.contains(attributes.get(i).getName())) {
					selectedInTask.add(task.getValueAt(i));
				}
			}
			selected.add(selectedInTask);
		}
		this.solution.badPathSelectedCombinations = selected.size();
	}

	/**
	 * Builds selectionCombinations from the existing trace by collecting tuples for one
	 * requirement spanning all non-free attributes at full strength, so each tuple is a complete
	 * non-free value combination.
	 */
	private void initSelectionCombinations() throws IllegalTaskInfo.IllegalTasksEncounteredException, IOException,
			ErrorMessageException, DifferentAttributesEncounteredException {

		TasksIterator existingDataIter = inputProcessor.getTraceIterator(true);
		ArrayList<String> selectAttributes = model.getAttributes().getNames();
		selectAttributes.removeAll(freeAttributes);
		CoverageRequirements tempReqs = CoverageRequirements.createSingleRequirement(selectAttributes.size(), selectAttributes, model);
		TuplesCollector selectionTuplesCollector = new TuplesCollector(model, null, tempReqs, null, false, null, true);
		// The reporter given at construction is handed to the extraction for illegal tasks.
		selectionTuplesCollector.extractFromTasksIterator(existingDataIter, false, false, illegalsReporter);
		Map<CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple, BddJddWrapper.BDD> tuples = selectionTuplesCollector.getTuples(true);
		// A single requirement must yield exactly one tuple entry, whose BDD is the set of
		// observed combinations.
		if (tuples.size() != 1) throw new AssertionError();
		selectionCombinations = tuples.values().iterator().next();
		this.solution.missingEntriesInSelectionCombinations = selectionTuplesCollector.getTuplesSkippedDueToMissingEntries();
		this.solution.missingNonFreeAttributesEncountered = selectionTuplesCollector.getMissingAttributesEncountered();
	}

}

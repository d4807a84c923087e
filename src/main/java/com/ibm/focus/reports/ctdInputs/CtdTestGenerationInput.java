package com.ibm.focus.reports.ctdInputs;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.tasks.ValueCombination;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IllegalTaskInfo;

import java.io.IOException;
import java.util.List;

/**
 * Adds the good-path and bad-path trace combinations from the input processor to the data CtdInput
 * builds.
 */
public abstract class CtdTestGenerationInput extends CtdInput {
	public final CombinatorialAlgorithmsInputProcessor.BDDTuples goodPathTraceCombinations;
	protected final CombinatorialAlgorithmsInputProcessor.BDDTuples badPathTraceCombinations;

	/**
	 * @param explicitCombinationRequirements
	 *          - the first combination should be covered with the highest priority, the last one should be covered with the lowest priority
	 * @param explicitCombinationOrderDefinesPriority
	 *          - if true -- explicitCombinationRequirements and implicit values are attributed with relative priorities, else the explicit values are
	 *          attributed higher priorities then the implicit ones.
	 */

	CtdTestGenerationInput(CartesianProductModel model, Restrictions constraints, CombinatorialAlgorithmsInputProcessor inputProcessor,
	    List<ValueCombination> explicitCombinationRequirements, boolean explicitCombinationOrderDefinesPriority, int maxNumGoodPathTests, int maxNumBadPathTest)
	    throws ErrorMessageException, IOException, IllegalTaskInfo.IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
		// The bad-path BDD is passed as null when the processor has no bad-path model tasks.
		super(
		    model,
		    inputProcessor.getBadPathHandling(),
		    constraints,
		    inputProcessor.getGoodPathModelTasks().getBdd(),
		    inputProcessor.getBadPathModelTasks() != null ? inputProcessor.getBadPathModelTasks().getBdd() : null,
		    explicitCombinationRequirements,
		    explicitCombinationOrderDefinesPriority,
		    maxNumGoodPathTests,
		    maxNumBadPathTest,
		    null,
		    inputProcessor);

		// These are read after the super constructor has run with the same processor, so they
		// reflect the processor's state at that point. Java also requires super to come first.
		goodPathTraceCombinations = inputProcessor.getGoodPathTraceCombinationsGivenRequirements();
		badPathTraceCombinations = inputProcessor.getBadPathTraceCombinationsGivenRequirements();
	}

}

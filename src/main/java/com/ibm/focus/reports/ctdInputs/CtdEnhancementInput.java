/*
 * Builds the input for enhancing existing tests rather than generating from nothing. After the
 * shared setup, the constructor copies the good-path and bad-path seed tasks, and the full task
 * lists behind them, from the input processor. It also stores how many tests may change and how
 * many changes each may take. The combinations to cover come from the model combinations of the
 * chosen path, wrapped together with that path's trace combinations.
 */
package com.ibm.focus.reports.ctdInputs;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.tasks.ValueCombination;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IllegalTaskInfo;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class CtdEnhancementInput extends CtdTestGenerationInput {


	public CtdEnhancementInput(CartesianProductModel model, Restrictions constraints,
			CombinatorialAlgorithmsInputProcessor inputProcessor, List<ValueCombination> explicitCombinationRequirements, boolean explicitCombinationOrderDefinesPriority, int maxNumGoodPathTests,
			int maxNumBadPathTest, int numOfChangedTests, int numChangesPerTestParmValue, List<String> allowedAttributes
			) throws ErrorMessageException, IOException, IllegalTaskInfo.IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
		super(model, constraints, inputProcessor, explicitCombinationRequirements, explicitCombinationOrderDefinesPriority, maxNumGoodPathTests, maxNumBadPathTest);
		
		goodPathSeedTasks = inputProcessor.getGoodPathSeedTasks();
		badPathSeedTasks = inputProcessor.getBadPathSeedTasks();
		goodPathAllTasksForSeed = inputProcessor.getAllTasksForGoodPathSeed();
		badPathAllTasksForSeed = inputProcessor.getAllTasksForBadPathSeed();
		numChangedTests = numOfChangedTests;
		numChangesPerTest = numChangesPerTestParmValue;
		// A null list stays null; otherwise the names are copied into a set, so duplicate
		// attribute names collapse to one entry.
		allowedAttributesForChange = allowedAttributes == null ? null : new HashSet<String>(allowedAttributes);
	}

	@Override
	public Iterator<Combinations> getCombinationsToCoverIter(boolean goodPath) {
		Iterator<Combinations> modelCombinations = goodPath ? getInputProcessor().getGoodPathModelCombinations(false) : getInputProcessor().getBadPathModelCombinations(false);
		CombinatorialAlgorithmsInputProcessor.BDDTuples traceCombinations = goodPath ? goodPathTraceCombinations : badPathTraceCombinations;
		// A null from the input processor is passed on as null instead of being wrapped, so
		// callers must handle a missing iterator.
		if (modelCombinations == null)
			return null;
		return new SubtractCombinationsIterator(modelCombinations, traceCombinations);
	}
	
	
}

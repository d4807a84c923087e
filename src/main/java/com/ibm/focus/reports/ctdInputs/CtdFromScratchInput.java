/*
 * Sets up a CTD problem without seed tests: one test limit is passed as the good-path maximum and
 * -1 as the bad-path maximum. The combinations to cover are the input processor's model
 * combinations for the chosen path, returned unchanged, including a null.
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
import java.util.Iterator;
import java.util.List;

public class CtdFromScratchInput extends CtdTestGenerationInput {

	
	public CtdFromScratchInput(CartesianProductModel model, Restrictions constraints, CombinatorialAlgorithmsInputProcessor inputProcessor,
			List<ValueCombination> explicitCombinationRequirements,
			boolean explicitCombinationOrderDefinesPriority,
			int maxNumTests) throws ErrorMessageException, IOException, IllegalTaskInfo.IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
		// maxNumTests becomes maxNumGoodPathTests; -1 is stored as maxNumBadPathTests.
		super(model, constraints, inputProcessor, explicitCombinationRequirements, explicitCombinationOrderDefinesPriority, maxNumTests, -1);
	}
	
	@Override
	public Iterator<Combinations> getCombinationsToCoverIter(boolean goodPath) {
		Iterator<Combinations> modelCombinations = goodPath ? getInputProcessor().getGoodPathModelCombinations(false) : getInputProcessor().getBadPathModelCombinations(false);
		return modelCombinations;
	}
	
}

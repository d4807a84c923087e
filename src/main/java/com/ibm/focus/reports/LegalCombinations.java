package com.ibm.focus.reports;

import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CoverageRequirement;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.NegativeCoverageRequirement;
import com.ibm.focus.model.tasks.BddTasks;
import com.ibm.focus.reports.ctdInputs.CombinationsFromTaskSetIterator;
import com.ibm.focus.utils.IProgressListener;
import com.ibm.focus.utils.WeakHashSet;

import java.util.List;

/**
 * Responsible for calculating the percentage of legal combinations.
 *
 */
public class LegalCombinations {

	/**
	 * @param model - The combinatorial model of the testing problem.
	 */
	public LegalCombinations(CartesianProductModel model, CoverageRequirements requirements, WeakHashSet<IProgressListener> progressListeners) {

		// Listeners get the total step count once, before any counting starts.
		if(progressListeners!=null){
			//fire progress update before start on doing relevant stuff...
			fireProgressUpdate(progressListeners, requirements);
		}
		// Each requirement is counted on its own, and the result is stored in its
		// numberOfValueTuples. Negative requirements are counted as bad path.
		for (CoverageRequirement req : requirements) {

			boolean isBadPath = false;
			if (req instanceof NegativeCoverageRequirement) {
				isBadPath = true;
			}

			CoverageRequirements reqList = new CoverageRequirements(req, model);
			req.numberOfValueTuples = getLegalCombinations(model,reqList,isBadPath);			
		}
	}

	/**
	 * Calculates the fraction of legal combinations in a set of attributes.
	 * @param model - The model of the testing problem.
	 * @param attributeNames - The names of the attributes to check.
	 * @return The fraction of legal combinations, in [0,1].
	 */
	public double getLegalPercentage(CartesianProductModel model, List<String> attributeNames){

		// Uses a double to avoid long overflow on large products. Attributes with 4, 5 and 2
		// values give 40; an empty list gives 1.0.
		double totalCombinations = 1.0;
		for(String attrName : attributeNames){ 
			CartesianProductAttribute attr = model.getAttributes().getAttributeByName(attrName);
			totalCombinations *= attr.getValues().size();
		}

		CoverageRequirements tmpReqs = CoverageRequirements.createSingleRequirement(attributeNames.size(), attributeNames, model);
		long legalCombinations = getLegalCombinations(model, tmpReqs,false);
		// For example, 30 legal combinations out of 40 gives 0.75.
		return (legalCombinations / totalCombinations);
	}

	private long getLegalCombinations(CartesianProductModel model, CoverageRequirements reqList, boolean isBadPath) {

		BddTasks modelTasks = model.getTasks();

		// Only combinations that occur in legal tasks are counted.
		BddJddWrapper.BDD tasksToConsiderBdd = modelTasks.getLegalTasksBdd();

		CombinationsFromTaskSetIterator combinationsIterator = new CombinationsFromTaskSetIterator(reqList, tasksToConsiderBdd, isBadPath,modelTasks,model.getAttributes(), model.getDontCares(), null, model.getNegativeCombinations());

		long currCombinationsForReq = CombinatorialAlgorithmsInputProcessor.getNumberOfCombinations(combinationsIterator);

		return currCombinationsForReq;
	}
	
	/**
	 * Fires a progress update event for "Computing number of legal tuples" 
	 * the number of steps is the total number of attribute tuples of all requirements
	 * @param progressListeners
	 * @param requirements 
	 */
	private void fireProgressUpdate(WeakHashSet<IProgressListener> progressListeners, CoverageRequirements requirements){
		for(IProgressListener progressListener:progressListeners){
			if(progressListener!=null){
				// The same total is recomputed for each listener.
				long numberOfSteps = 0;
				for (CoverageRequirement req:requirements){
					numberOfSteps=numberOfSteps+req.getNumAttributeTuples();
				}
				progressListener.onProgressUpdated(numberOfSteps,"Computing number of legal tuples");
			}
		}
	}
}

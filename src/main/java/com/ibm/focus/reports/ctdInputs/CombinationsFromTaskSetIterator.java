package com.ibm.focus.reports.ctdInputs;

import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.DontCareCombinations;
import com.ibm.focus.model.cp.NegativeCombinations;
import com.ibm.focus.model.tasks.BddTasks;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * an iterator over combinations as may be found in a given task set. 
 */
public class CombinationsFromTaskSetIterator implements Iterator<Combinations> {
	private final CombinatorialAlgorithmsInputProcessor.AttributesTupleIterator attrTuplesIter;
	private final BddJddWrapper.BDD taskSetToDeriveFrom;
	private final boolean isBadPath;
	private final BddTasks constrainedTasks;
	private final BddJddWrapper bddPackage;
	private final CartesianProductAttributes attributes;
	private final DontCareCombinations dontCares;
	private final Set<String> mustHaveAttributes;
	/**
	 * Each distinct tuple is yielded at most once even if the coverage goals repeat it; this
	 * relies on CoverageAttributeTuple's equals/hashCode.
	 */
	private final Set<CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple> encounteredTuples = new HashSet<>();
	/**
	 * Holds the element computed one step ahead; null means the iteration is finished.
	 */
	private Combinations currentCombinations;
	private NegativeCombinations negativeCombinations;

	/**
	 * 
	 * @param coverageGoals the coverage requirements whose attribute tuples are iterated over. 
	 * 
	 * @param dontCares combinations of values that are removed from the combinations to cover.
	 * @param mustHaveAttributes if not null, only tuples that contain at least one of the attributes in mustHaveAttributes are used.
	 * 
	 * @param negativeCombinations BDDs describing bad path combinations, used when badPath is true.
	 */
	public CombinationsFromTaskSetIterator(CoverageRequirements coverageGoals, BddJddWrapper.BDD taskSetToDeriveFrom, boolean badPath, BddTasks constrainedTasks,
			CartesianProductAttributes attributes, DontCareCombinations dontCares, Set<String> mustHaveAttributes, NegativeCombinations negativeCombinations) {
		this.attrTuplesIter = new CombinatorialAlgorithmsInputProcessor.AttributesTupleIterator(coverageGoals); 
		this.taskSetToDeriveFrom = taskSetToDeriveFrom;
		this.isBadPath = badPath;
		this.constrainedTasks = constrainedTasks;
		this.bddPackage = constrainedTasks.getBddPackage();
		this.attributes = attributes;
		this.dontCares = dontCares;
		this.mustHaveAttributes = mustHaveAttributes;
		this.negativeCombinations = negativeCombinations;
		// The first element is computed eagerly, so the BDD work for the first usable tuple runs
		// in the constructor.
		currentCombinations = getNextCombinations();
	}
	
	@Override
	public boolean hasNext() {
		if (currentCombinations!=null) {
			return true;
		}
		return false;
	}

	@Override
	public Combinations next() {
		// There is no hasNext() check here: once the iteration is exhausted, this returns null
		// rather than throwing.
		Combinations prevCombinations = currentCombinations;
		currentCombinations = getNextCombinations();
		return prevCombinations;
	}
	
	private Combinations getNextCombinations() {
		while (attrTuplesIter.hasNext()) {
			CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple nextTuple = attrTuplesIter.next();
			List<Integer> attrSet= nextTuple.attributeIndices;
			if (encounteredTuples.contains(nextTuple)) 
				continue;
			// A tuple is marked as encountered before the filters run, so a tuple rejected below
			// (missing a must-have attribute, or an empty result) is never reconsidered.
			encounteredTuples.add(nextTuple);
			if (mustHaveAttributes != null) {
				// if no must have attribute is in the attr set, continue:
				boolean hasMustHaveAttr = false;
				for (int attrInd: attrSet) {
					if (mustHaveAttributes.contains(attributes.get(attrInd).getName())) {
						hasMustHaveAttr = true;
						break;
					}
				}
				if (!hasMustHaveAttr)
					continue;
			}
			int[] indices = new int[attrSet.size()];
			for (int i = 0; i < indices.length; i++) {
				indices[i] = attrSet.get(i);
			}
			// Projects the source task set onto this tuple's attributes, giving the value
			// combinations still to cover.
			BddJddWrapper.BDD uncov = constrainedTasks.project(indices, taskSetToDeriveFrom);
			if (isBadPath) {
				// On the bad path, negativeCombinations must be non-null; the result is limited by
				// the BDD built for the tuple's negativeCombination.
				BddJddWrapper.BDD exactlyOne = negativeCombinations.getBddOfExactlyOneCombination(nextTuple.negativeCombination, attrSet, bddPackage);
				uncov = uncov.and(exactlyOne);
			}
			if (dontCares != null) {
				// remove "don't care combinations" from uncovered:
				uncov = uncov.and(dontCares.getDontCaresForAttrSetIncludingSubsets(attrSet, bddPackage).not());
			}
			// Tuples left with no combinations are skipped, so every returned Combinations holds a
			// non-false BDD.
			if (!uncov.isFalse())
				return new Combinations(nextTuple, uncov);
		}
		return null;
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	
}

/*
 * Compares two Cartesian product models, current and other, first by syntax and then by what their
 * restrictions exclude. The constructor diffs attribute names and values and counts active
 * restriction expressions found in only one model. It then collects the shared attribute names and
 * calls computeRestrictionsDiff. That method computes exclusion holes with SubsetHoles at rising
 * interaction levels until isComplete accepts each side or an interruption stops the loop. The
 * holes are then filtered by removeDerived and stored as three ValueTupleTreeData trees.
 * Everything is computed in the constructor, and the public getters only read the stored results.
 */
package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.cp.BddJddWrapper.AllSatIterator;
import com.ibm.focus.model.cp.BddJddWrapper.BDD;
import com.ibm.focus.model.cp.BddJddWrapper.BddIterationException;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductRestriction;
import com.ibm.focus.model.cp.CartesianProductRestrictions;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.DontCareCombinations;
import com.ibm.focus.model.tasks.BddTasks.BDDTaskSet;
import com.ibm.focus.model.tasks.CoverageTask;
import com.ibm.focus.model.tasks.Tasks.IllegalRepresentationException;
import com.ibm.focus.reports.SubsetHoles.OnePartSolution;
import com.ibm.focus.reports.SubsetHoles.SubsetHolesInput;
import com.ibm.focus.reports.SubsetHoles.SubsetHolesSolution;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IllegalTaskInfo.IllegalTasksEncounteredException;
import com.ibm.focus.trees.EmptyTreeInput;
import com.ibm.focus.trees.ValueTupleTreeData;
import com.ibm.focus.trees.ValueTupleTreeData.ValueTupleTreeDataInput;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedVersionException;
import com.ibm.focus.utils.OperationInterruptedException;
import com.ibm.focus.utils.StringListComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class SemanticDiff {
	private final CartesianProductModel currentModel;
	private final CartesianProductModel otherModel;
	
	private final CartesianProductAttributes currentAttrs;
	private final CartesianProductAttributes otherAttrs;
	
	/**
	 * Names of attributes present in current but not in other; replaced by the constructor's
	 * result.
	 */
	private List<String> addedAttributes = new ArrayList<String>();
	/**
	 * Names of attributes present in other but not in current.
	 */
	private List<String> removedAttributes = new ArrayList<String>();
	
	/**
	 * Counts of active restriction expressions found in only one model, compared as plain strings.
	 */
	private int numAddedRestrictions = 0;
	private int numRemovedRestrictions = 0;
	
	/**
	 * Keyed by the name of an attribute both models share; an entry exists only when that
	 * attribute's value lists differ.
	 */
	private Map<String, ValueChanges> changedValues = new HashMap<String, ValueChanges>();
	
	/**
	 * Stays null unless both sides produced a solution on the common attributes. Its first tree
	 * input comes from other and its new nodes from current.
	 */
	private ValueTupleTreeData<Exclusion> commonExcludesTreeData = null;
	/**
	 * Stays null when current has no attributes of its own; otherwise holds current's exclusions
	 * on those attributes.
	 */
	private ValueTupleTreeData<Exclusion> addedExcludesTreeData = null;
	/**
	 * Stays null when other has no attributes of its own; otherwise holds other's exclusions on
	 * those attributes.
	 */
	private ValueTupleTreeData<Exclusion> removedExcludesTreeData = null;

	/**
	 * Node-count limit on the combined exclusion BDD built in isComplete. Past it, that side is
	 * treated as incomplete or the search stops.
	 */
	private static final int COMPLETE_BDD_SIZE_THRESHOLD = 200000;
	
	private final Set<String> commonAttrs;
	
	/**
	 * Set in computeRestrictionsDiff once a side's exclusions match its illegal tasks. They stay
	 * false if the loop breaks early.
	 */
	private boolean currentComplete = false;
	private boolean otherComplete = false;
	
	/**
	 * Interaction level of the last hole computation that finished on each side; starts at 1 and
	 * is first written as 2.
	 */
	private int lastInteractionLevelCurrent = 1;
	private int lastInteractionLevelOther = 1;
	
	/**
	 * Holds, for one shared attribute, the values only current has (added) and the values only
	 * other has (removed). Both getters wrap the stored lists in read-only views.
	 */
	public static class ValueChanges {
		private final List<String> addedValues;
		private final List<String> removedValues;
		
		ValueChanges(List<String> added, List<String> removed) {
			this.addedValues = added;
			this.removedValues = removed;
		}
		
		public List<String> getAdded() {
			return Collections.unmodifiableList(addedValues);
		}
		
		public List<String> getRemoved() {
			return Collections.unmodifiableList(removedValues);
		}
	}
	
	public static final String REPORT_NAME = "Semantic Diff";
	
	/**
	 * Order matters here. The first attribute diff runs with value diffing on, so changedValues is
	 * filled exactly once. commonAttrs must be assigned before computeRestrictionsDiff, which
	 * reads it.
	 */
	public SemanticDiff(CartesianProductModel currentModel,
							 CartesianProductModel otherModel)
	throws ErrorMessageException, IOException, LimitedVersionException, BddIterationException {
		
		this.currentModel = currentModel;
		this.otherModel = otherModel;
		
		currentAttrs = currentModel.getAttributes();
		otherAttrs = otherModel.getAttributes();
		
		
		addedAttributes = computeAttributesDiff(currentAttrs, otherAttrs, true);
		removedAttributes = computeAttributesDiff(otherAttrs, currentAttrs, false);
		computeRestrictionsSyntacticDiff(currentModel.getRestrictions(), otherModel.getRestrictions());
		
		commonAttrs = computeMutualAttributes(currentAttrs.getNames(), otherAttrs.getNames());
		
		computeRestrictionsDiff();
	}
	
	/**
	 * Compares only active restrictions, by their expression text, so a reworded but equivalent
	 * restriction counts as both added and removed. Example: current {a, b} and other {b, c} give
	 * one removed (c) and one added (a). Removed is counted per occurrence in other; added is
	 * counted over the set built from current.
	 */
	private void computeRestrictionsSyntacticDiff(CartesianProductRestrictions currentR,
												  CartesianProductRestrictions otherR) {
		Set<String> current = new HashSet<String>(currentR.size());
		for (Restriction rest : currentR) {
			if (((CartesianProductRestriction)rest).isActive()) {
				current.add(rest.getExpression());
			}
		}
		
		Set<String> other = new HashSet<String>(otherR.size());
		for (Restriction rest : otherR) {
			if (!((CartesianProductRestriction)rest).isActive()) {
				continue;
			}
			if (!current.contains(rest.getExpression())) {
				numRemovedRestrictions++;
			}
			other.add(rest.getExpression());
		}
		
		for (String rest : current) {
			if (!other.contains(rest)) {
				numAddedRestrictions++;
			}
		}
	}

	/**
	 * Returns names in current that other lacks. When computeValuesDiff is true, it also records
	 * value changes for each shared name, diffing in both directions.
	 */
	private List<String> computeAttributesDiff(CartesianProductAttributes current, CartesianProductAttributes other,
			boolean computeValuesDiff) {
		List<String> ret = new ArrayList<String>();
		for (CartesianProductAttribute attr : current) {
			String attrName = attr.getName();
			
			if (!other.containsName(attrName)) {
				ret.add(attrName);
				continue;
			}
			
			if (computeValuesDiff) {
				CartesianProductAttribute otherAttr = other.get(other.getNameIndex(attrName));
				List<String> added = computeValuesDiff(attr, otherAttr);
				List<String> removed = computeValuesDiff(otherAttr, attr);
				if (!added.isEmpty() || !removed.isEmpty()) {
					changedValues.put(attrName, new ValueChanges(added, removed));
				}
			}
		}
		return ret;
	}
	
	/**
	 * Keeps current's value order. Example: current [a, b, c] against other [b, d] returns [a, c].
	 */
	private List<String> computeValuesDiff(CartesianProductAttribute current, CartesianProductAttribute other) {
		List<String> ret = new ArrayList<String>();
		List<String> values = current.getSetOfValues();
		for (String value : values) {
			if (!other.getSetOfValues().contains(value)) {
				ret.add(value);
			}
		}
		return ret;
	}
	
	/**
	 * Each pass of the loop raises the interaction level, starting at 2, and recomputes holes for
	 * every side not yet complete. A side with no unique attributes and no common attributes
	 * starts complete and is never computed.
	 */
	private void computeRestrictionsDiff() throws ErrorMessageException, IOException, LimitedVersionException, BddIterationException {
		DontCareCombinations dontCaresCombinationsCurrent = null;
		DontCareCombinations dontCaresCombinationsOther = null;
		int maxInteractionLevel = 2;
		
		OnePartSolution currentExcludedOnUniqueAttrs = null;
		OnePartSolution otherExcludedOnUniqueAttrs = null;
		OnePartSolution currentExcludedOnCommonAttrs = null;
		OnePartSolution otherExcludedOnCommonAttrs = null;
		
		// With no attributes of its own and none shared, a side has nothing to compare, so it
		// counts as complete from the start.
		currentComplete = addedAttributes.isEmpty() && commonAttrs.isEmpty();
		otherComplete = removedAttributes.isEmpty() && commonAttrs.isEmpty();
		while (!currentComplete || !otherComplete) {
			if (!currentComplete) {
				// The level is capped at the number of unique attributes. Example: one added
				// attribute at level 2 gives a requirement of level 1.
				if (!addedAttributes.isEmpty()) {
					try {
						currentExcludedOnUniqueAttrs =
								computeHoles(currentModel, CoverageRequirements.createSingleRequirement(
										addedAttributes.size() < maxInteractionLevel ? addedAttributes.size() : maxInteractionLevel,
										addedAttributes, currentModel), null, null)
							   .goodPathSolution;
						// Holes found on the unique attributes become don't-care combinations. The
						// next computation on the common attributes then skips combinations these
						// holes already account for.
						if (!commonAttrs.isEmpty() && currentExcludedOnUniqueAttrs.getMaximalHoleSize() > 0) {
							dontCaresCombinationsCurrent = getDontCaresFromHoles(currentExcludedOnUniqueAttrs, currentModel);
						}
					} catch(RuntimeException e) {
						// computeHoles wraps an interruption in a RuntimeException, so only that
						// cause ends the whole loop. Both flags keep their current values and the
						// last finished solutions are used. Any other runtime failure is rethrown.
						if (e.getCause() instanceof OperationInterruptedException) {
							break;
						}
						throw e;
					}
				}
				if (!commonAttrs.isEmpty()) {
					try {
						// Requires coverage over all of this model's attributes but restricts the
						// search to commonAttrs, passing the don't-cares from the unique-attribute
						// step.
						currentExcludedOnCommonAttrs =
								computeHoles(currentModel, CoverageRequirements.createSingleRequirement(
									maxInteractionLevel,
									currentAttrs.getNames(),
									currentModel), commonAttrs, dontCaresCombinationsCurrent)
								.goodPathSolution;
					} catch(RuntimeException e) {
						if (e.getCause() instanceof OperationInterruptedException) {
							break;
						}
						throw e;
					}
				}
				lastInteractionLevelCurrent = maxInteractionLevel;
				try {
					// An OperationInterruptedException from the don't-care size check stops all
					// further levels. A plain false result only moves on to the next level.
					currentComplete = isComplete(currentExcludedOnCommonAttrs, dontCaresCombinationsCurrent, currentModel);
				} catch(OperationInterruptedException e) {
					break;
				}
			}
			if (!otherComplete) {
				// Mirrors the current-side steps for other, using removedAttributes and
				// otherModel.
				if (!removedAttributes.isEmpty()) {
					try {
						otherExcludedOnUniqueAttrs =
								computeHoles(otherModel, CoverageRequirements.createSingleRequirement(
										removedAttributes.size() < maxInteractionLevel ? removedAttributes.size() : maxInteractionLevel,
										removedAttributes, otherModel), null, null)
									.goodPathSolution;
						if (!commonAttrs.isEmpty() && otherExcludedOnUniqueAttrs.getMaximalHoleSize() > 0) {
							dontCaresCombinationsOther = getDontCaresFromHoles(otherExcludedOnUniqueAttrs, otherModel);
						}
					} catch(RuntimeException e) {
						if (e.getCause() instanceof OperationInterruptedException) {
							break;
						}
						throw e;
					}
				}
				if (!commonAttrs.isEmpty()) {
					try {
						otherExcludedOnCommonAttrs = 
								computeHoles(otherModel, CoverageRequirements.createSingleRequirement(
									maxInteractionLevel,
									otherAttrs.getNames(),
									otherModel), commonAttrs, dontCaresCombinationsOther)
								.goodPathSolution;
					} catch(RuntimeException e) {
						if (e.getCause() instanceof OperationInterruptedException) {
							break;
						}
						throw e;
					}
				}
				lastInteractionLevelOther = maxInteractionLevel;
				try {
					otherComplete = isComplete(otherExcludedOnCommonAttrs, dontCaresCombinationsOther, otherModel);
				} catch(OperationInterruptedException e) {
					break;
				}
			}
			// Shared by both sides, so a side computed in this pass always uses the same level as
			// the other.
			maxInteractionLevel++;
		}
		
		// Current's unique-attribute exclusions go in as new nodes over an empty base.
		if (currentExcludedOnUniqueAttrs != null) {
			addedExcludesTreeData = (new ValueTupleTreeData<Exclusion>(new EmptyTreeInput<Exclusion>()));
			addedExcludesTreeData.newNodes(new SemanticDiffTreeInput(
							removeDerivedExcludes(
									currentModel, currentExcludedOnUniqueAttrs, 1,
									currentExcludedOnUniqueAttrs.getMaximalHoleSize())));
		}
		// Other's unique-attribute exclusions form the base, with an empty set of new nodes: the
		// reverse of the tree built for current.
		if (otherExcludedOnUniqueAttrs != null) {
			removedExcludesTreeData = (new ValueTupleTreeData<Exclusion>(new SemanticDiffTreeInput(
					removeDerivedExcludes(
							otherModel, otherExcludedOnUniqueAttrs, 1,
							otherExcludedOnUniqueAttrs.getMaximalHoleSize()))));
			removedExcludesTreeData.newNodes(new EmptyTreeInput<Exclusion>());		
		}
		// Both solutions are needed to tell shared exclusions from one-sided ones. If the loop
		// broke before either side finished, this tree stays null.
		if (currentExcludedOnCommonAttrs != null && otherExcludedOnCommonAttrs != null) {
			List<SortedMap<List<String>, SortedSet<Exclusion>>> uniqueExcludesCurrent = 
					new ArrayList<SortedMap<List<String>,SortedSet<Exclusion>>>();
			List<SortedMap<List<String>, SortedSet<Exclusion>>> uniqueExcludesOther = 
					new ArrayList<SortedMap<List<String>,SortedSet<Exclusion>>>();
			
			removeCommonAndDerivedExcludes(currentExcludedOnCommonAttrs, otherExcludedOnCommonAttrs,
					uniqueExcludesCurrent, uniqueExcludesOther);
			
			commonExcludesTreeData = (new ValueTupleTreeData<Exclusion>(
											new SemanticDiffTreeInput(uniqueExcludesOther)));
			commonExcludesTreeData.newNodes(new SemanticDiffTreeInput(uniqueExcludesCurrent));			
		}
	}
	
	/**
	 * ORs every hole of every size, plus the don't-care combinations, into one BDD. It restricts
	 * that BDD to the domain and compares it with the model's illegal-task BDD. Equal means the
	 * holes found account for exactly the illegal tasks. Passing the size limit while adding holes
	 * returns false, but passing it while adding don't-cares throws.
	 */
	private boolean isComplete(OnePartSolution excludedOnCommonAttrs, DontCareCombinations dontCaresCombinations,
			CartesianProductModel model) throws OperationInterruptedException {
		BDD allExcludes = model.getBddPackage().FALSE();
		if (excludedOnCommonAttrs != null) {
			for (int i = 1; i <= excludedOnCommonAttrs.getMaximalHoleSize(); i++) {
				for (Map.Entry<List<String>, BDD> entry : excludedOnCommonAttrs.getHolesBDDOfSize(i).entrySet()) {
					allExcludes = allExcludes.or(entry.getValue());
					if (allExcludes.getSize() > COMPLETE_BDD_SIZE_THRESHOLD) {
						return false;
					}
				}
			}
		}
		
		if (dontCaresCombinations != null) {
			for (List<String> attrs : dontCaresCombinations.getAttributeNamesSets()) {
				// Don't-care sets are keyed by attribute names, so the names are turned into this
				// model's indices before the lookup.
				List<Integer> attrIndices = new ArrayList<Integer>(attrs.size());
				for (String attr : attrs) {
					attrIndices.add(model.getAttributes().getNameIndex(attr));
				}
				allExcludes = allExcludes.or(
									dontCaresCombinations.getDontCaresForAttrSetIncludingSubsets(
											attrIndices, model.getBddPackage()));
				if (allExcludes.getSize() > COMPLETE_BDD_SIZE_THRESHOLD) {
					throw new OperationInterruptedException("Reached limit size");
				}
			}
		}
		
		return allExcludes.and(model.getBddPackage().getDomain()).equals(model.getTasks().getIllegalTasksBdd());
	}

	/**
	 * Builds one map per level from fromInd to toInd. A level with nothing left still adds an
	 * empty map, so list position i-1 always holds level i, as SemanticDiffTreeInput expects.
	 */
	private List<SortedMap<List<String>, SortedSet<Exclusion>>> removeDerivedExcludes(
			CartesianProductModel model, OnePartSolution solution,
			int fromInd, int toInd) {
		List<SortedMap<List<String>, SortedSet<Exclusion>>> uniqueExcludes =
				new ArrayList<SortedMap<List<String>,SortedSet<Exclusion>>>();
		for (int i = fromInd; i <= toInd; i++) {
			SortedMap<List<String>, SortedSet<Exclusion>> levelUniqueExcludes =
					new TreeMap<List<String>, SortedSet<Exclusion>>(new StringListComparator());
			for (Map.Entry<List<String>, BDD> entry : solution.getHolesBDDOfSize(i).entrySet()) {
				List<String> attrs = entry.getKey();
				int[] indices = getIndicesForModel(model, attrs);
				BDD excludes = entry.getValue();
				SortedSet<Exclusion> excludesNew = removeDerived(excludes, indices, model);
				if (!excludesNew.isEmpty()) {
					levelUniqueExcludes.put(attrs, excludesNew);
				}
			}
			uniqueExcludes.add(levelUniqueExcludes);
		}
		return uniqueExcludes;
	}

	/**
	 * Splits each side's exclusions on the common attributes into those the other side lacks,
	 * level by level. Both output lists follow the same rule: position i-1 holds level i. Levels
	 * up to the smaller maximal hole size are compared. Deeper levels are copied from whichever
	 * side has them. Example: current max 3 and other max 2 compare levels 1 and 2; level 3 goes
	 * only to current's list.
	 */
	private void removeCommonAndDerivedExcludes(
			OnePartSolution currentExcludedOnCommonAttrs,
			OnePartSolution otherExcludedOnCommonAttrs,
			List<SortedMap<List<String>, SortedSet<Exclusion>>> uniqueExcludesCurrent,
			List<SortedMap<List<String>, SortedSet<Exclusion>>> uniqueExcludesOther) throws BddIterationException {
		int numExcludedCurrent = currentExcludedOnCommonAttrs.getMaximalHoleSize();
		int numExcludedOther = otherExcludedOnCommonAttrs.getMaximalHoleSize();
		int numExcludedCommon = numExcludedOther > numExcludedCurrent ? numExcludedCurrent : numExcludedOther;
		for (int i = 1; i <= numExcludedCommon; i++) {
			SortedMap<List<String>, SortedSet<Exclusion>> currentLevelUniqueExcludes =
					new TreeMap<List<String>, SortedSet<Exclusion>>(new StringListComparator());
			SortedMap<List<String>, SortedSet<Exclusion>> otherLevelUniqueExcludes =
					new TreeMap<List<String>, SortedSet<Exclusion>>(new StringListComparator());
			
			Map<List<String>, BDD> currentLevelExcludes = currentExcludedOnCommonAttrs.getHolesBDDOfSize(i);
			Map<List<String>, BDD> otherLevelExcludes = otherExcludedOnCommonAttrs.getHolesBDDOfSize(i);
			for (Map.Entry<List<String>, BDD> currentEntry : currentLevelExcludes.entrySet()) {
				List<String> attrs = currentEntry.getKey();
				BDD currentExcludes = currentEntry.getValue();
				// Indices are looked up separately in each model because the same attribute names
				// may sit at different positions in the two models.
				int[] currentIndices = getIndicesForModel(currentModel, attrs);
				int[] otherIndices = getIndicesForModel(otherModel, attrs);
				BDD otherExcludes = otherLevelExcludes.get(attrs);
				
				SortedSet<Exclusion> currentExcludesNew = null;
				SortedSet<Exclusion> otherExcludesNew = null;
				if (otherExcludes != null) {
					// The two models have separate BDD packages and possibly different value
					// orders, so tuples are compared as lists of value names. The copy is needed
					// because the first removeAll changes currentTasksNames before it is used to
					// trim the other set.
					Set<List<String>> currentTasksNames = getNames(currentExcludes, currentIndices, currentModel);
					Set<List<String>> currentTasksNamesDup = new HashSet<List<String>>(currentTasksNames);
					Set<List<String>> otherTasksNames = getNames(otherExcludes, otherIndices, otherModel);
					currentTasksNames.removeAll(otherTasksNames);
					otherTasksNames.removeAll(currentTasksNamesDup);
					
					try {
						// The names left after the set difference are turned back into a BDD in
						// their own model, then filtered for derived exclusions.
						currentExcludesNew = removeDerived(currentModel.getTasks().stringListSetBddFromStrings(
																currentTasksNames, currentIndices),
															 currentIndices, currentModel);
						otherExcludesNew = removeDerived(otherModel.getTasks().stringListSetBddFromStrings(
																otherTasksNames, otherIndices),
														   otherIndices, otherModel);
					} catch (IllegalRepresentationException e) {
						// The names come from this model's own values, so a representation failure
						// is treated as impossible.
						throw new AssertionError(e);
					}
				} else {
					// A tuple of attributes with holes only in current is kept whole, after
					// derived exclusions are removed.
					currentExcludesNew = removeDerived(currentExcludes, currentIndices, currentModel);
				}
				
				if (!currentExcludesNew.isEmpty()) {
					currentLevelUniqueExcludes.put(attrs, currentExcludesNew);
				}
				if (otherExcludesNew != null && !otherExcludesNew.isEmpty()) {
					otherLevelUniqueExcludes.put(attrs, otherExcludesNew);
				}
			}
			
			// Picks up attribute tuples that have holes only in other; tuples both sides have were
			// already handled in the loop above.
			for (Map.Entry<List<String>, BDD> otherEntry : otherLevelExcludes.entrySet()) {
				List<String> attrs = otherEntry.getKey();
				BDD otherExcludes = otherEntry.getValue();
				int[] indices = getIndicesForModel(otherModel, attrs);
				BDD currentExcludes = currentLevelExcludes.get(attrs);
				
				if (currentExcludes == null) {
					SortedSet<Exclusion> otherExcludesNew = removeDerived(otherExcludes, indices, otherModel);
					if (!otherExcludesNew.isEmpty()) {
						otherLevelUniqueExcludes.put(attrs, otherExcludesNew);
					}
				}
			}
			
			uniqueExcludesCurrent.add(currentLevelUniqueExcludes);
			uniqueExcludesOther.add(otherLevelUniqueExcludes);
		}
		
		for (int i = numExcludedCommon + 1; i <= currentExcludedOnCommonAttrs.getMaximalHoleSize(); i++) {
			Map<List<String>, BDD> currentLevelExcludes = currentExcludedOnCommonAttrs.getHolesBDDOfSize(i);
			SortedMap<List<String>, SortedSet<Exclusion>> currentLevelUniqueExcludes =
					new TreeMap<List<String>, SortedSet<Exclusion>>(new StringListComparator());
			for (Map.Entry<List<String>, BDD> currentEntry : currentLevelExcludes.entrySet()) {
				List<String> attrs = currentEntry.getKey();
				BDD currentExcludes = currentEntry.getValue();
				int[] indices = getIndicesForModel(currentModel, attrs);
				SortedSet<Exclusion> currentExcludesNew = removeDerived(currentExcludes, indices, currentModel);
				if (!currentExcludesNew.isEmpty()) {
					currentLevelUniqueExcludes.put(attrs, currentExcludesNew);
				}
			}
			uniqueExcludesCurrent.add(currentLevelUniqueExcludes);
		}
		
		for (int i = numExcludedCommon + 1; i <= otherExcludedOnCommonAttrs.getMaximalHoleSize(); i++) {
			Map<List<String>, BDD> otherLevelExcludes = otherExcludedOnCommonAttrs.getHolesBDDOfSize(i);
			SortedMap<List<String>, SortedSet<Exclusion>> otherLevelUniqueExcludes =
					new TreeMap<List<String>, SortedSet<Exclusion>>(new StringListComparator());
			for (Map.Entry<List<String>, BDD> otherEntry : otherLevelExcludes.entrySet()) {
				List<String> attrs = otherEntry.getKey();
				int[] indices = getIndicesForModel(otherModel, attrs);
				BDD otherExcludes = otherEntry.getValue();
				SortedSet<Exclusion> otherExcludesNew = removeDerived(otherExcludes, indices, otherModel);
				if (!otherExcludesNew.isEmpty()) {
					otherLevelUniqueExcludes.put(attrs, otherExcludesNew);
				}
			}
			uniqueExcludesOther.add(otherLevelUniqueExcludes);
		}
	}
	
	/**
	 * Lists each satisfying assignment over the given attributes as value names. Position i of an
	 * assignment holds a value index for attribute indices[i], so the counter pairs the two.
	 */
	private Set<List<String>> getNames(BDD tasks, int[] indices, CartesianProductModel model) throws BddIterationException {
		Set<List<String>> tasksNames = new HashSet<List<String>>();
		AllSatIterator iter = tasks.satIterator(indices, true, false);
		while (iter.hasNext()) {
			List<Integer> current = iter.next();
			List<String> currentValNames = new ArrayList<String>(indices.length);
			int i = 0;
			for (int ind : current) {
				currentValNames.add(
						model.getAttributes().get(indices[i]).getSetOfValues().get(ind));
				i++;
			}
			tasksNames.add(currentValNames);
		}
		
		return tasksNames;
	}

	/**
	 * The output keeps the order of attrs, so position i of a tuple and indices[i] refer to the
	 * same attribute.
	 */
	private int[] getIndicesForModel(CartesianProductModel model, List<String> attrs) {
		int indices[] = new int[attrs.size()];
		for (int i = 0 ; i < attrs.size(); i++) {
			indices[i] = model.getAttributes().getNameIndex(attrs.get(i));
		}
		return indices;
	}
	
	/**
	 * For each restriction, the tasks it does not exclude are projected onto the given attributes
	 * and negated. This gives the tuples that this restriction alone excludes wherever they
	 * appear. Excluded tuples that no single restriction covers are dropped. Each kept tuple is
	 * paired with the restrictions that exclude it. An all-false input returns an empty set right
	 * away.
	 */
	private SortedSet<Exclusion> removeDerived(BDD excludes, int[] indices, CartesianProductModel model) {
		if (excludes.isFalse()) {
			return new TreeSet<Exclusion>();
		}
		List<BDD> singleExclusions = new ArrayList<BDD>();
		BDD singleExclusionAll = model.getBddPackage().FALSE();
		for (Restriction rest : model.getRestrictions()) {
			BDDTaskSet excluded = ((CartesianProductRestriction)rest).getExcludedTasks();
			BDD singleExclusion = model.getTasks().project(indices, excluded.getBdd().not()).not();
			// singleExclusions keeps the order of model.getRestrictions(), so
			// getExcludingRestrictions can map position i back to restriction i.
			singleExclusions.add(singleExclusion);
			singleExclusionAll = singleExclusionAll.or(singleExclusion);
		}
		BDD uniqueExcludes = excludes.and(singleExclusionAll);
		SortedSet<Exclusion> result = new TreeSet<Exclusion>();
		if (!uniqueExcludes.isFalse()) {
			BDDTaskSet bddSet = model.getTasks().new BDDTaskSet(uniqueExcludes, indices);
			
			for (Task task : bddSet) {
				Collection<Restriction> rests = getExcludingRestrictions(model, singleExclusions, task, indices);
				result.add(new Exclusion(new CoverageTask(task, 0), rests));
			}
			return result;
		}
		return result;
	}

	/**
	 * Restriction i applies when the task's BDD lies wholly inside that restriction's exclusion,
	 * tested by checking that their AND equals the task BDD.
	 */
	private Collection<Restriction> getExcludingRestrictions(CartesianProductModel model, List<BDD> singleExclusions, Task task, int[] indices) {
		List<Restriction> excludingRestrictions = new ArrayList<Restriction>();
		for (int i = 0; i < singleExclusions.size(); i++) {
			BDD taskBdd = model.getTasks().taskBdd(task, indices);
			if (singleExclusions.get(i).and(taskBdd).equals(taskBdd)) {
				excludingRestrictions.add(model.getRestrictions().get(i));
			}
		}
		return excludingRestrictions;
	}

	/**
	 * Turns every hole of every size into don't-care value combinations, keyed by the attribute
	 * indices in this model.
	 */
	private DontCareCombinations getDontCaresFromHoles(
			OnePartSolution solution, CartesianProductModel model)
	throws LimitedVersionException, ErrorMessageException {
		DontCareCombinations dontCares = new DontCareCombinations(model);
		
		for (int i = 1; i <= solution.getMaximalHoleSize(); i++) {
			Map<List<String>, SortedSet<CoverageTask>> exclusions = solution.getHolesOfSize(i);
			for (Map.Entry<List<String>, SortedSet<CoverageTask>> entry : exclusions.entrySet()) {
				int[] indices = model.getAttributes().getNameIndices(entry.getKey());
				List<Integer> attrIndices = new ArrayList<Integer>(indices.length);
				for (int ind : indices) {
					attrIndices.add(ind);
				}
				
				List<Task> dontCareTasks = new ArrayList<Task>();
				for (CoverageTask task : entry.getValue()) {
					dontCareTasks.add(task.task);
				}
				
				dontCares.addValueCombinations(attrIndices, dontCareTasks);
			}
		}
		return dontCares;
	}
	
	/**
	 * Adapts the per-level lists built above to the tree input. The maximal level is the list
	 * length, and levels are 1-based: level 1 reads position 0.
	 */
	static class SemanticDiffTreeInput implements ValueTupleTreeDataInput<Exclusion> {
		private final List<SortedMap<List<String>, SortedSet<Exclusion>>> solution;
	
		SemanticDiffTreeInput(List<SortedMap<List<String>, SortedSet<Exclusion>>> solution) {
			this.solution = solution;
		}
	
		@Override
		public int getMaximalInteractionLevel() {
			return solution.size();
		}
	
		@Override
		public SortedMap<List<String>, SortedSet<Exclusion>> getTuplesAtLevel(int i) {
			return solution.get(i - 1);
		}
	}

	/**
	 * Negative values are treated as positive, and careAttrs and dontCares limit which
	 * combinations are searched. An interruption is rethrown as a RuntimeException with the
	 * original as its cause, which is what the catch blocks in computeRestrictionsDiff check for.
	 * The two checked trace exceptions are treated as impossible.
	 */
	private SubsetHolesSolution computeHoles(CartesianProductModel model, CoverageRequirements requirements,
											Set<String> careAttrs, DontCareCombinations dontCares)
	throws ErrorMessageException, IOException {
		CombinatorialAlgorithmsInputProcessor inputProcessor =
			new CombinatorialAlgorithmsInputProcessor(model, null, requirements,
					null, CombinatorialAlgorithmsInputProcessor.BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE,
					dontCares, careAttrs);
		SubsetHolesInput input;
		try {
			input = new SubsetHolesInput(model, inputProcessor, requirements, null,
					CombinatorialAlgorithmsInputProcessor.BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE, null, 0);
		} catch (IllegalTasksEncounteredException e1) {
			throw new AssertionError();
		} catch (DifferentAttributesEncounteredException e) {
			throw new AssertionError();
		}
		SubsetHoles subsetHoles;
		try {
			subsetHoles = new SubsetHoles(input, null);
		} catch(OperationInterruptedException e) {
			throw new RuntimeException(e);
		}
		return subsetHoles.solution;
	}
	
	/**
	 * Keeps names from modelAttributes that otherAttributes also contains; each check is a linear
	 * scan of the list.
	 */
	private static Set<String> computeMutualAttributes(List<String> modelAttributes, List<String> otherAttributes) {
		Set<String> commonAttributes = new HashSet<String>();
		
		for (String attr : modelAttributes) {
			if (otherAttributes.contains(attr)) {
				commonAttributes.add(attr);
			}
		}
		return commonAttributes;
	}
	
	public String getCurrentModelName() {
		return currentModel.getName();
	}
	
	public String getOtherModelName() {
		return otherModel.getName();
	}
	
	public List<String> getAddedAttributes() {
		return Collections.unmodifiableList(addedAttributes);
	}
	
	public List<String> getRemovedAttributes() {
		return Collections.unmodifiableList(removedAttributes);
	}
	
	public int getNumAddedRestrictions() {
		return numAddedRestrictions;
	}
	
	public int getNumRemovedRestrictions() {
		return numRemovedRestrictions;
	}
	
	public Map<String, ValueChanges> getChangedValues() {
		return Collections.unmodifiableMap(changedValues);
	}
	
	public Set<String> getCommonAttributes() {
		return Collections.unmodifiableSet(commonAttrs);
	}
	
	public ValueTupleTreeData<Exclusion> getExcludesDiffOnCommonAttrs() {
		return commonExcludesTreeData;
	}
	
	public ValueTupleTreeData<Exclusion> getExcludesOnAddedAttrs() {
		return addedExcludesTreeData;
	}
	
	public ValueTupleTreeData<Exclusion> getExcludesOnRemovedAttrs() {
		return removedExcludesTreeData;
	}
	
	/**
	 * Adds the counts from the common tree and the added-attribute tree; a null tree adds nothing.
	 */
	public int getNumAddedExclusions() {
		int count = 0;
		if (commonExcludesTreeData != null) {
			count += commonExcludesTreeData.getNumAdded();
		}
		if (addedExcludesTreeData != null) {
			count += addedExcludesTreeData.getNumAdded();
		}
		return count;
	}
	
	public int getNumAddedExclusionsOnAddedAttributes() {
		return addedExcludesTreeData == null ? 0 : addedExcludesTreeData.getNumAdded();
	}
	
	/**
	 * Adds the counts from the common tree and the removed-attribute tree; a null tree adds
	 * nothing.
	 */
	public int getNumRemovedExclusions() {
		int count = 0;
		if (commonExcludesTreeData != null) {
			count += commonExcludesTreeData.getNumRemoved();
		}
		if (removedExcludesTreeData != null) {
			count += removedExcludesTreeData.getNumRemoved();
		}
		return count;
	}
	
	public int getNumRemovedExclusionsOnRemovedAttributes() {
		return removedExcludesTreeData == null ? 0 : removedExcludesTreeData.getNumRemoved();
	}
	
	public boolean isCompleteDiffCurrent() {
		return currentComplete;
	}
	
	public boolean isCompleteDiffOther() {
		return otherComplete;
	}
	
	/**
	 * True only when both sides reached completeness.
	 */
	public boolean isCompleteDiff() {
		if (isCompleteDiffCurrent() && isCompleteDiffOther()) {
			return true;
		}
		
		return false;
	}
	
	public int lastInteractionLevelCurrent() {
		return lastInteractionLevelCurrent;
	}
	
	public int lastInteractionLevelOther() {
		return lastInteractionLevelOther;
	}
	
	/**
	 * Reports the level of a side that is still incomplete. The larger level is used when both are
	 * complete, the smaller when neither is. Example: current complete at 3 and other incomplete
	 * at 4 returns 4.
	 */
	public int lastInteractionLevel() {
		if (isCompleteDiff()) {
			return Math.max(lastInteractionLevelOther, lastInteractionLevelCurrent);
		} else if (isCompleteDiffOther()) {
			return lastInteractionLevelCurrent;
		} else if (isCompleteDiffCurrent()) {
			return lastInteractionLevelOther;
		} else {
			return Math.min(lastInteractionLevelOther, lastInteractionLevelCurrent);
		}
	}
}

/*
 * Keeps don't-care value combinations, grouped by attribute-name list in the inherited
 * valueCombinationsByAttrList, and supplies their XML names and license checks.
 * getDontCaresForAttrSetIncludingSubsets turns every stored don't care whose attribute list lies
 * within a given attribute set into one BDD disjunction. removeValueCombinations works out which
 * don't cares are fully covered by a collection of tasks being removed, deletes them, and reports
 * when some of those tasks still match a remaining don't care.
 */
package com.ibm.focus.model.cp;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.RangeValue;
import com.ibm.focus.model.cp.BddJddWrapper.BDD;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedDontCaresException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedVersionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;

public class DontCareCombinations extends ValueCombinations {

	
    // load and store from/to file
    private static final String DONT_CARES_ELEM = "focus-ctd-dont-cares";
    public static final String DONT_CARE_ELEM = "dont-care";
    private static final String DONT_CARES_EXTENSION = "dont.care.xml";

	public DontCareCombinations(CartesianProductModel model) {
		super(model);
	}
	
	
	/**
	 * Candidates are stored attribute lists whose names all lie in the requested set, the equal
	 * set included. Each combination becomes an AND of attribute-equals-value BDDs, and all are
	 * ORed from FALSE, so no candidates gives FALSE.
	 */
	public BDD getDontCaresForAttrSetIncludingSubsets(List<Integer> attrIndices, BddJddWrapper bddPackage) {
		Set<List<String>> candidates = new HashSet<List<String>>();
		List<String> attrSet = model.getAttributes().getNames(attrIndices);
		for (List<String> existingAttrSet: valueCombinationsByAttrList.keySet()) {
			if (attrSet.containsAll(existingAttrSet)) {
				candidates.add(existingAttrSet);
			}
		}
		
		BDD ret = bddPackage.FALSE();
		for (List<String> cand: candidates) {
			Set<ValueCombinations.ValueCombination> dcsForCand = valueCombinationsByAttrList.get(cand);
			for (ValueCombinations.ValueCombination comb: dcsForCand) {
				// Range values are only expanded for single-attribute combinations; values in
				// wider combinations are matched as literal value names.
				if (cand.size() == 1) {
					String value = comb.get(0);
					RangeValue range = RangeValue.parse(value);
					if(range != null) {
						ret = ret.or(getRangeCombBDD(bddPackage, cand.get(0), range));
						continue;
					}
				}
				BDD combBdd = bddPackage.TRUE();
				for (int i = 0; i < cand.size(); ++i) {
					String attrName = cand.get(i);
					String val = comb.get(i);
					combBdd = combBdd.and(bddPackage.getBddForVarValue(attrName, val));
				}
				ret = ret.or(combBdd);
			}
		}

		return ret;
	}

	  /**
	   * Steps from from to to inclusive by gaps, each number converted to a value name; from 2 to
	   * 8 with gaps 3 ORs the values 2, 5 and 8.
	   */
	  private BDD getRangeCombBDD(BddJddWrapper bddPackage, String attrName,	        RangeValue range) {
	    BDD ret = bddPackage.FALSE();
	    for (int i = range.from; i<=range.to; i+= range.gaps)
	      ret = ret.or(bddPackage.getBddForVarValue(attrName, String.valueOf(i)));
	    return ret;
	  }
	boolean doesAttributeParticipateInDontCares(
			CartesianProductAttribute attribute) {
		for (List<String> existingAttrSet: valueCombinationsByAttrList.keySet()) {
			if (existingAttrSet.contains(attribute.getName())) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void validateLimits(Object param) throws LimitedVersionException {
		// Throws only when don't cares are disabled and at least one is stored, whereas
		// validateLicense throws whenever they are disabled.
		if (this.model.getLicenseHandler().disableDontCares() && valueCombinationsByAttrList.size() > 0) {
			throw new LimitedDontCaresException(this.model.getLicenseHandler());
		}		
	}
	
	@Override
	public void validateLicense() throws LimitedDontCaresException {
		if (this.model.getLicenseHandler().disableDontCares()) {
			throw new LimitedDontCaresException(this.model.getLicenseHandler());
		}		
	}

	@Override
	public String getPresentableName() {
		return "don't cares";
	}

	@Override
	public String getXMLFileExtension() {
		return DONT_CARES_EXTENSION;
	}

	@Override
	public String getXMLElementName() {
		return DONT_CARE_ELEM;
	}

	@Override
	public String getXMLMainElementName() {
		return DONT_CARES_ELEM;
	}
	
	@Override
	public boolean containsTask(Task task, List<Integer> attributesIndices) {
		return containsValueCombinations(task, attributesIndices);
	}

	/**
	 * A don't care is removed when some task equals it exactly, or when the matching wider tasks,
	 * taken together, contain every value of every other task attribute. With task attributes A
	 * and B, B in {x, y}, and don't care A=1, removing tasks (1,x) and (1,y) deletes it, while
	 * removing only (1,x) keeps it. Deletion waits until the scan ends so the sets being iterated
	 * are not changed mid-iteration.
	 */
	@Override
	public String removeValueCombinations(List<Integer> taskAttrIndices, Collection<Task> tasks) throws ErrorMessageException {
		List<String> taskAttrSet = getAttributeNames(taskAttrIndices);
		Map<List<String>, Set<ValueCombinations.ValueCombination>> dontCaresToRemove = new HashMap<List<String>, Set<ValueCombination>>();
		
		// level 1: iterate over all sets of attributes
		for (Entry<List<String>, SortedSet<ValueCombinations.ValueCombination>> entry: valueCombinationsByAttrList.entrySet()) {
			// get the current attribute set
			List<String> attrSet = entry.getKey();
			
			// Skipping lists not contained in the task attributes also ensures the indexOf lookups
			// below find each don't-care attribute.
			if (!taskAttrSet.containsAll(attrSet)) {
				continue;
			}
			
			SortedSet<ValueCombinations.ValueCombination> dontCares = entry.getValue();
			
			// level 2: iterate over the dont cares of this attribute set
			l2: for (ValueCombinations.ValueCombination dontCare: dontCares) {
				// gather the existing tasks to check 
				List<Task> tasksToCheck = new ArrayList<>();
				for (Task task: tasks) {
					
					boolean isDontCareInTask = true;
					// level 3: iterate over the values in the dont care
					for (int i = 0; i < dontCare.size(); i ++) {
						String valueInDontCare = dontCare.get(i);
						int indexInModel = model.getAttributes().getNameIndex(attrSet.get(i));
						// Maps the attribute name to its model index and then to its position
						// among the task's values.
						int indexInTask = taskAttrIndices.indexOf(indexInModel); 
						String valueInTask = task.getValueAt(indexInTask);
						
						if (!valueInDontCare.equals(valueInTask)) {
							isDontCareInTask = false;
							break;
						}
					}
					if (isDontCareInTask) {
						// Equal sizes mean the task is exactly this don't care, so no further
						// check is needed.
						if (dontCare.size() == task.size()) {
							if (dontCaresToRemove.containsKey(attrSet)) {
								dontCaresToRemove.get(attrSet).add(dontCare);								
							} else {
								Set<ValueCombinations.ValueCombination> vcsToRemove = new HashSet<>(); 
								vcsToRemove.add(dontCare);								
								dontCaresToRemove.put(attrSet, vcsToRemove);
							}
							continue l2;
						} else {
							// A matching don't care longer than the task is treated as impossible.
							if (dontCare.size() > task.size()) {
								throw new AssertionError();
							}
							tasksToCheck.add(task);
						}
					}
				}
				
				if (!tasksToCheck.isEmpty()) {
					// level 4: check values for the attributes which do not participate in the current dont care set
					for (Integer attrIndex: taskAttrIndices) {
						CartesianProductAttribute attr = model.getAttributes().get(attrIndex);
						
						// if the attribute participates in the current dont care set - skip the check for it
						if (attrSet.contains(attr.getName())) {
							continue;
						}
						
						// Each value of this attribute must appear in at least one collected task.
						ArrayList<Attribute.Value> values = attr.getValues();
						int indexInTask = taskAttrIndices.indexOf(attrIndex);
						for (Attribute.Value value: values) {
							boolean found = false;
							for (Task taskToCheck: tasksToCheck) {
								if (taskToCheck.getValueAt(indexInTask).equals(value.getValue())) {
									found = true;
									break;
								}
							}
							if (!found) {
								// One uncovered value keeps the don't care and moves on to the
								// next one.
								continue l2;
							}
						}
					}
					// if we reach here - all the values of all the non-participating attributes exist in the tasks being deleted
					// and this dont care can be deleted
					if (dontCaresToRemove.containsKey(attrSet)) {
						dontCaresToRemove.get(attrSet).add(dontCare);
					} else {
						Set<ValueCombinations.ValueCombination> vcsToRemove = new HashSet<>();
						vcsToRemove.add(dontCare);
						dontCaresToRemove.put(attrSet, vcsToRemove);
					}
				}
			}
		}
		
		// iterate over the dontCares to remove and delete each one of them
		for (Entry<List<String>, Set<ValueCombination>> entryToRemove: dontCaresToRemove.entrySet()) {
			Set<ValueCombinations.ValueCombination> vcs = entryToRemove.getValue();
			for (ValueCombinations.ValueCombination vc: vcs) {
				removeValueCombination(entryToRemove.getKey(), vc);
			}
		}
		
		// Returns the message when any task still matches a don't care that was kept, and null
		// otherwise.
		for (Task t: tasks) {
			if (containsValueCombinations(t, taskAttrIndices)) {
				return "Some of the selected combinations will remain don't cares because a part of the combination is still defined as a don't care.";
			}
		}
		
		return null;
	}
	
		
}

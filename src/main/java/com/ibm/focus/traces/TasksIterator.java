package com.ibm.focus.traces;

import com.ibm.contest.shared.java5.focusutils.StringArrayTask;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.model.cp.BddJddWrapper.BDD;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductRestrictions;
import com.ibm.focus.model.cp.ExpressionContainer;
import com.ibm.focus.model.cp.ValueCombinations.CombinationStatus;
import com.ibm.focus.model.tasks.BddTasks;
import com.ibm.focus.traces.IllegalTaskInfo.IllegalityReason;
import com.ibm.focus.utils.InvalidFileException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import model.ATCMappingWrapper;

/**
 * This is a base class for task iterators.<br>
 * A task iterator iterates over a set of tasks. Each task is a list of tuples, the tuple is (value,index). <br>
 * The usage of a tasks iterator is as follows. <BR>
 * Instantiate the iterator and then query it using hasNext() and then - next().
 * An example of usage : <br>
 * <code>
 * {@code
 * TaskIterator iterator = new iterator (args);<br>
 * while (iterator.hasNext()) {
 * 		IteratedTask iteratedTask = iterator.next();
 * 		do something with the iterated task (e.g. count or write this to a file)
 * }
 * }
 * </code>
 * 
 */
public abstract class TasksIterator implements Iterator<TasksIterator.IteratedTask> {
	

    final protected CartesianProductModel model;
    private BddJddWrapper bddPackage;
    private List<Set<String>> valueSets;

    private CartesianProductRestrictions constraints; //can be null. Tasks excluded by these constraints are skipped.
    private boolean considerNegativeValues;

    /**
     * Value sets are copied from the model's attributes here, indexed by model attribute index, so
     * later changes to the model's values are not seen by this iterator.
     */
    protected TasksIterator(CartesianProductModel model, CartesianProductRestrictions constraints, boolean considerNegativeValues) {
        this.valueSets = new ArrayList<Set<String>>();
        this.model = model;
        this.bddPackage = model.getBddPackage();
    	// An empty constraint set is treated like none, so handleOneTask skips building the
    	// constrained BDD.
    	if (constraints != null && constraints.size() == 0) {
    		constraints = null;
    	}
        this.constraints = constraints;
        CartesianProductAttributes attrs = model.getAttributes();
        for (int i = 0; i < attrs.size(); ++i) {
            valueSets.add(new HashSet<String>(attrs.get(i).getSetOfValues()));
        }
        this.considerNegativeValues = considerNegativeValues;
        
    }
    
    /**
     * Parse one task.
     * It checks whether the values used by the task are legal values, whether the task is allowed by the
     * restrictions of the model and, if requested, whether it contains more than one negative combination.
     * @param task
     * @param f
     * @param lineNum
     * @param mask
     * @return IteratedTask : in case of legal task - returns a legal task, else returns an illegal task.
     * Returns null if the task is excluded by the constraints.
     */
    protected IteratedTask handleOneTask(Task task, File f, int lineNum, AttributeMask mask) {
    	// All checks below run on the abstract values; without an abstraction mapping the task is
    	// used as given.
    	Task absTask = concreteTaskToAbstractTask(task, mask);
        // Conjunction of the legal values only; attributes with no value stay unconstrained, so
        // this describes every full task that agrees with the given values.
        BDD currentTaskBdd = bddPackage.TRUE();
        ArrayList<BDD> bddArray = new ArrayList<BDD>();
        ArrayList<Integer> indicesArray = new ArrayList<Integer>();
    	StringBuilder detailedReason = new StringBuilder();
    	ArrayList<Integer> illegalIndices = new ArrayList<Integer>();
        for (int i=0 ; i< absTask.size() ; i++) {
            String val = absTask.getValueAt(i);
            if (val == null) {
                //no value specified for this attributes.
                continue;
            }
            // Without a mask, task position i is model attribute i; with one, the mask translates
            // the position.
            int ind = (mask == null ? i : mask.getModelEntryForOutputTaskEntry(i));
            if (!valueSets.get(ind).contains(val)) {
            	if (!detailedReason.toString().isEmpty()) {
            		detailedReason.append(System.getProperty("line.separator"));
            	}
            	detailedReason.append("Value " + val + " is illegal for attribute " + model.getAttributes().get(ind).getName());
            	illegalIndices.add(ind);
            } else {
                BDD valBdd = bddPackage.getBddForVarValue(ind, val);
                currentTaskBdd = currentTaskBdd.and(valBdd);
                bddArray.add(valBdd);
                indicesArray.add(ind);
            }
        }
        // Illegal values are reported before any restriction check, with a null BDD, since the BDD
        // built so far leaves those values out.
        if (!detailedReason.toString().isEmpty()) {
        	return new IllegalIteratedTask(getIllegalTask(absTask, mask), null, f, lineNum, IllegalityReason.VALUES, detailedReason.toString(), illegalIndices, mask);
        }
    	//check if the task is allowed by the restrictions.
    	Restrictions restrictions = model.getRestrictions();
    	if (restrictions != null && restrictions.size() > 0) {
    		BddTasks modelTasks = model.getTasks();
    		// The task breaks the restrictions when no legal task agrees with all its values, i.e.
    		// the conjunction is FALSE.
    		if (modelTasks.getLegalTasksBdd().and(currentTaskBdd).equals(bddPackage.FALSE())) {
                // findMinimalIllegalCombination shortens bddArray and indicesArray in place; they
                // are not used after this.
                return new IllegalIteratedTask(getIllegalTask(absTask, mask), currentTaskBdd, f, lineNum, IllegalityReason.RESTRICTIONS, null,
                		findMinimalIllegalCombination(bddArray, indicesArray, modelTasks.getLegalTasksBdd(), bddPackage), mask);
    		}
    	}
    	if (constraints != null) {
            BddTasks modelTasks = model.getTasks();
    		// Legal tasks minus the excluded ones. A task that fits only excluded tasks is skipped
    		// by returning null, so callers must treat null as "skip", not as end of input.
    		BDD constrainedTasks = modelTasks.getLegalTasksBdd().and(constraints.getExcluded().not());
            if (constrainedTasks.and(currentTaskBdd).equals(bddPackage.FALSE())) {
    			/* Note that we do not mark it as an illegal task, as it is allowed by the original restrictions. 
    			 * For easy of use, we do not create an uninitialized IteratedTask object - instead we just return null. 
    			 */               
                return null;
    		}
            
    	}
    	boolean hasNegativeCombinations = false;
		if (considerNegativeValues) {
	    	//check if the combination is allowed by the set of negative combinations.
			List<Integer> attrIndices = new ArrayList<Integer>(absTask.size());
			List<String> values = new ArrayList<String>(absTask.size());
			for (int i = 0; i < absTask.size(); ++i) {
				String val = absTask.getValueAt(i);
				if (val == null) {
					continue;
				}
				int ind = mask == null ? i : mask.getModelEntryForOutputTaskEntry(i);
				values.add(val);
				attrIndices.add(ind);
			}
	    	CombinationStatus status = model.getNegativeCombinations().checkValueCombination(values, attrIndices, null);
	    	if (status == CombinationStatus.MORE_THAN_ONE_COMBINATION) {
	    		illegalIndices.addAll(model.getNegativeCombinations().getValueCombinationsIndices(values, attrIndices));
	        	return new IllegalIteratedTask(getIllegalTask(absTask, mask), null, f, lineNum, IllegalityReason.MULTIPLE_NEGATIVE, "Contains more than one negative combination", illegalIndices, mask);
	    	}
	    	// Exactly one negative combination keeps the task legal but flags it.
	    	if (status != CombinationStatus.EMPTY) {
	    		hasNegativeCombinations = true;
	    	}
		}
        return new LegalIteratedTask(absTask, currentTaskBdd, f, lineNum, hasNegativeCombinations, mask);        
    }
    
    /**
	 * This method is used to replace the concrete values in the given task to the abstract ones.
	 * It will use the abstraction mapping of the project of the given model.
	 * @param task is the task to replace its values.
	 * @param mask the mask to use with the given attributes of the task.
	 * @return A {@link Task} that contains the abstract values of the given task.
	 */
	protected Task concreteTaskToAbstractTask(Task task, AttributeMask mask) {
		ATCMappingWrapper atcWrapper = model.getParentProject().getAtcMapping();
		if (atcWrapper != null && !atcWrapper.isEmpty()) {
			List<String> taskAbsVals = new ArrayList<String>();
			//get the abstract value by using the attribute abstraction mapping and pairwise name.
			for (int i = 0; i < task.size(); ++i) {
				String concVal = task.getValueAt(i);
				// A missing concrete value is looked up under "NULL", so a mapping can give
				// unspecified values an abstract value.
				concVal = concVal == null ? "NULL" : concVal;
				//get the attribute name and search for its abstract value using it.
				int attrInd = mask == null ? i : mask.getModelEntryForOutputTaskEntry(i);
				String attrName = model.getAttributes().get(attrInd).getName();
				String absValue = atcWrapper.getAbstractValue(attrName, concVal);
				// An abstract value equal to the concrete one counts as no mapping, including an
				// explicit identity mapping.
				if (absValue.equals(concVal)) {
					//no value mapping was found, check the value with expressions mappings if exists for this attribute.
					Map<String,String> expMappings = atcWrapper.getAttributeExpressionMappings(attrName);
					if (expMappings != null && !expMappings.isEmpty()) {
						//use the first abstract value whose expression matches the value.
						absValue = getMatchingAbstractValue(concVal, expMappings);
					}
				}
				
				//a null value that is not a legal value of the attribute is left unspecified.
				if (absValue != null && absValue.equals("NULL") && !valueSets.get(attrInd).contains(absValue)) {
					absValue = null;
				}
				taskAbsVals.add(absValue);
			}
			// The new task keeps the generated flag; entries with no mapping keep their concrete
			// value.
			return new StringArrayTask(taskAbsVals, task.isGenerated());
		}
		return task;
	}

	/**
	 * Get the matching abstract value for the given value, using the given set of expression that maps to it.
	 * @param value is the value to check.
	 * @param expMappings is the set of abstract value and expression that is mapped to this abstract value.
	 * @return the first found abstract value, which its expression is matching the value. if no expression
	 * is matching the given value, then return the same value.
	 */
	private String getMatchingAbstractValue(String value, Map<String, String> expMappings) {
		try {
			// "First" follows the map's iteration order, so with overlapping expressions the
			// result depends on that order.
			for (Entry<String, String> mappingEntry : expMappings.entrySet()) {
				String absValue = mappingEntry.getKey();
				String expressionXMLStr = mappingEntry.getValue();
				//construct the object and check if it is matched.
				ExpressionContainer expression = new ExpressionContainer();
				// Each expression is parsed from XML on every call; a parse failure becomes an
				// AssertionError below.
				expression.fromXMLString(expressionXMLStr);
				if (valueMatchesExpression(value, expression)) {
					return absValue;
				}
			}
		} catch (IOException e) {
			throw new AssertionError("Failed parsing mapping expression", e);
		} catch (InvalidFileException e) {
			throw new AssertionError("Failed parsing mapping expression", e);
		}
		// No expression matched: the concrete value is returned, and the caller then checks it
		// against the legal values.
		return value;
	}

	/**
	 * @param value is a concrete value.
	 * @param expression is the expression to check if the given value is matched.
	 * @return true the given value is mapped is by the given expression object, false otherwise.
	 */
	private boolean valueMatchesExpression(String value, ExpressionContainer expression) {
		// Null never matches any expression.
		if (value == null) {
			return false;
		}
		for (int i = 0 ; i < expression.getNumExpressions() ; ++i) {
			boolean ok = false;
			// Positive operators are true if any listed value matches, so false for an empty list;
			// negated operators are true only if no listed value matches, so true for an empty
			// list.
			switch (expression.getOperationAt(i)) {
				case EQUALS:
					for (int j = 0; j < expression.getValuesAt(i).size() && !ok ; ++j) {
						ok |= value.equals(expression.getValuesAt(i).get(j));
					}
					break;
				case STARTSWITH:
					for (int j = 0; j < expression.getValuesAt(i).size() && !ok ; ++j) {
						ok |= value.startsWith(expression.getValuesAt(i).get(j));
					}
					break;
				case ENDSWITH:
					for (int j = 0; j < expression.getValuesAt(i).size() && !ok ; ++j) {
						ok |= value.endsWith(expression.getValuesAt(i).get(j));
					}
					break;
				case CONTAINS:
					for (int j = 0; j < expression.getValuesAt(i).size() && !ok ; ++j) {
						ok |= value.contains(expression.getValuesAt(i).get(j));
					}
					break;
				case NOTEQUALS:
					ok = true;
					for (int j = 0; j < expression.getValuesAt(i).size() && ok ; ++j) {
						ok &= !value.equals(expression.getValuesAt(i).get(j));
					}
					break;
				case NOTSTARTSWITH:
					ok = true;
					for (int j = 0; j < expression.getValuesAt(i).size() && ok ; ++j) {
						ok &= !value.startsWith(expression.getValuesAt(i).get(j));
					}
					break;
				case NOTENDSWITH:
					ok = true;
					for (int j = 0; j < expression.getValuesAt(i).size() && ok ; ++j) {
						ok &= !value.endsWith(expression.getValuesAt(i).get(j));
					}
					break;
				case NOTCONTAINS:
					ok = true;
					for (int j = 0; j < expression.getValuesAt(i).size() && ok ; ++j) {
						ok &= !value.contains((String)expression.getValuesAt(i).get(j));
					}
					break;
				default:
					throw new AssertionError();
			}
			//check if we immediately know what is the result according to the type of the current expression.
			if (ok == expression.isOrExpr()) {
				return ok;
			}
		}
		//we run to the end of the expressions, which have the same expression type. so the last result is the final result.
		return !expression.isOrExpr();
	}

	/**
	 * Result of parsing one task. taskBDD is null for tasks rejected for illegal values or a wrong
	 * field count; file and lineNumber locate the source line.
	 */
	public static class IteratedTask {
    	public final Task task; //all of the values appear in the task
    	public final BDD taskBDD; //the task's bdd.
    	public final boolean legal;
    	public final File file; //in which file is this task found.
    	public final int lineNumber; // in which line is this task found.
    	public final AttributeMask mask;
    	IteratedTask(Task task, BDD taskBDD, File file, int lineNumber, AttributeMask mask, boolean legal) {
    		this.task = task;
    		this.taskBDD = taskBDD;
    		this.file = file;
    		this.lineNumber = lineNumber;
    		this.mask = mask;
    		this.legal = legal;
    	}
    }
	
    /**
     * illegalIndices are model attribute indices; they and detailedDescription may be null
     * depending on the reason, e.g. restriction failures carry no description.
     */
    public static class IllegalIteratedTask extends IteratedTask {
    	public final IllegalityReason illegalityReason;
    	public final String detailedDescription;
    	public final List<Integer> illegalIndices;
    	IllegalIteratedTask(Task task, BDD taskBDD, File file, int lineNumber, IllegalityReason reason, String detailedDescription, List<Integer> illegalIndices, AttributeMask mask) {
    		super(task, taskBDD, file, lineNumber, mask, false);
    		this.illegalityReason = reason;
    		this.detailedDescription = detailedDescription;
    		this.illegalIndices = illegalIndices;
    	}
    }
	
    public static class LegalIteratedTask extends IteratedTask {
    	public final boolean hasNegativeEntries;
    	private LegalIteratedTask(Task task, BDD taskBDD, File file, int lineNumber, boolean hasNegativeCombinations, AttributeMask mask) {
    		super(task, taskBDD, file, lineNumber, mask, true);
    		this.hasNegativeEntries = hasNegativeCombinations;
    	}
    	/**
    	 * Keeps the source location, mask and negative flag of other while replacing its task and
    	 * BDD.
    	 */
    	public LegalIteratedTask(LegalIteratedTask other, Task strippedTask, BDD strippedTaskBDD) {
			super(strippedTask, strippedTaskBDD, other.file, other.lineNumber, other.mask, true);
			this.hasNegativeEntries = other.hasNegativeEntries;
		}
    }
    
    public abstract boolean differentAttributesEncountered();
    
	/* Finds a minimal set of values of an illegal task that is still illegal.
	 * In each step, a value is removed if the task without it is still not allowed by the legal tasks;
	 * this is repeated until no single value can be removed.
	 * Prefix and suffix conjunctions are used to build the task without each value.
	 */
	static List<Integer> findMinimalIllegalCombination(ArrayList<BDD> bddArray, ArrayList<Integer> indicesArray, BDD legalTasksBdd, BddJddWrapper bddPackage) {
		// A single value cannot be reduced further; an empty list passes through the loops below
		// and is returned as is.
		if (bddArray.size() == 1) {
			return indicesArray;
		}
		int size = bddArray.size();
		ArrayList<BDD> bddPrefixes = new ArrayList<BDD>(size);
		ArrayList<BDD> bddSuffixes = new ArrayList<BDD>(size);
		bddPrefixes.add(bddPackage.TRUE());
		bddSuffixes.add(bddPackage.TRUE());
		// Example with values a, b, c: prefixes are [TRUE, a, a∧b] and suffixes [TRUE, c, c∧b], so
		// excluding index 1 gives prefixes[1]∧suffixes[1] = a∧c.
		for (int i=0 ; i<size-1 ; i++) {
			bddPrefixes.add(bddPrefixes.get(i).and(bddArray.get(i)));
			bddSuffixes.add(bddSuffixes.get(i).and(bddArray.get(size-1-i)));
		}
		for (int i=0 ; i<size ; i++) {
			BDD excludingCurr = bddPrefixes.get(i).and(bddSuffixes.get(size-1-i));
            if (legalTasksBdd.and(excludingCurr).equals(bddPackage.FALSE())) {
            	//the task is illegal even without the i'th value, so it is not needed.
            	bddArray.remove(i);
            	indicesArray.remove(i);
            	bddPrefixes = bddSuffixes = null; //just for GC.
            	return findMinimalIllegalCombination(bddArray, indicesArray, legalTasksBdd, bddPackage);
            }
		}
		return indicesArray;
	}
	
	/**
	 * Rebuilds the task in model attribute order so illegal tasks are reported against the model's
	 * columns; attributes the mask does not map become "".
	 */
	private Task getIllegalTask(Task task, AttributeMask mask) {
		if (mask == null) {
			return task;
		}
		ArrayList<String> arrayTask = new ArrayList<String>(model.getAttributes().size());
		for (int j = 0 ; j < model.getAttributes().size() ; j ++) {
			int taskInd = mask.getTaskEntryForModelEntry(j);
			arrayTask.add(taskInd == -1 ? "" : task.getValueAt(taskInd));
		}
		return new StringArrayTask(arrayTask, false);
	}
	/**
     * Do not use.
     */
    public void remove() { 
		// Iteration is read-only.
		throw new UnsupportedOperationException();
	}

	public abstract AttributeMask getMask();
}

/*
 * Builds a test plan by greedy covering: each round picks one task (a full assignment of attribute
 * values) from a BDD of allowed tasks. It adds that task, with any missing predecessors, to the
 * solution and subtracts the combinations it covers from per-tuple BDDs of uncovered combinations.
 * Choosing narrows the allowed-task BDD by conjoining uncovered sets, those with the most left to
 * cover first. It then either draws one satisfying assignment or, past a size limit or with
 * dependencies, samples several candidates and keeps the best. Remaining seed tests, explicit
 * value combinations, a test limit and per-value weight targets also steer the choice, and
 * progress listeners receive counts and are polled for cancellation.
 */
package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.model.cp.BddJddWrapper.BDD;
import com.ibm.focus.model.cp.BddJddWrapper.BddIterationException;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.tasks.BddTasks;
import com.ibm.focus.model.tasks.TaskDependencies;
import com.ibm.focus.model.tasks.Tasks;
import com.ibm.focus.model.tasks.ValueCombination;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple;
import com.ibm.focus.reports.ctdInputs.Combinations;
import com.ibm.focus.traces.TasksIterator.LegalIteratedTask;
import com.ibm.focus.utils.IProgressListener;
import com.ibm.focus.utils.LimitedVersionExceptions.DisabledFeatureException;
import com.ibm.focus.utils.OperationInterruptedException;
import com.ibm.focus.utils.WeakHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;

/**
 * Greedy combinatorial test design over BDDs. Choosing the next task comprises 2
 * phases:
 * 1. The first, while BDDs are relatively small, will take the BDD that represents
 *    the tasks that will be chosen from and conjunct it with combination BDDs 
 *    until a BDD is big enough to perform NUM_RAND_TASKS_WHEN_THRESHOLD_REACHED
 *    iterations over it.  
 * 2. Once the threshold is reached, use the chosen BDD to generate 
 *    NUM_RAND_TASKS_WHEN_THRESHOLD_REACHED tasks and choose the one that 
 *    covers the most uncovered combinations
 */
class BddCombinatorialTestDesign
{
    /**
     * Upper limit on the size reported by getSize for a conjunction result; once a result exceeds
     * it, narrowing stops and candidates are sampled from the current BDD instead.
     */
    private static final int CONJUNCTION_BDD_SIZE_THRESHOLD = 20000;
	/**
	 * How many random tasks chooseTask(BDD) draws and scores against the uncovered combinations.
	 */
	private static final int NUM_RAND_TASKS_WHEN_THRESHOLD_REACHED = 10;
    private BddJddWrapper bddPackage;
    /**
     * Count of uncovered combinations per tuple, set from satCount in initLists and decremented by
     * one for each combination a chosen task covers; entries stay after a tuple is fully covered,
     * so sorting still finds a value for stale list entries.
     */
    private HashMap<CoverageAttributeTuple, Long> leftToCover;
	/**
	 * Per tuple, the BDD of combinations not yet covered; a tuple is removed once its BDD becomes
	 * FALSE, so an empty map means tuple coverage is complete.
	 */
	private Map<CoverageAttributeTuple, BddJddWrapper.BDD> tuple2UncoveredCombinations;    
	/**
	 * The same tuples as a list so they can be sorted by leftToCover; tuples no longer in the map
	 * are pruned lazily while chooseTask builds its conjunction list.
	 */
	private List<CoverageAttributeTuple> tuplesWithUncovered;
    private BddTasks modelTasks;
    private BddJddWrapper.BDD tasksToChooseFromBdd = null;
    private long totalUncoveredCombinations;
    private AdaptingValueWeights adaptingValueWeights;
    private WeakHashSet<IProgressListener> progressListeners = new WeakHashSet<IProgressListener>();
    private List<Task> solution;
    /**
     * Mirrors solution for fast membership checks of predecessors.
     */
    private Set<Task> solutionAsSet;
    private CartesianProductAttributes attributes;
    private Random random;
    private TaskDependencies taskDependencies;
    /**
     * BDDs of value combinations that must each appear in some test; an entry is removed when a
     * chosen task contains it, and while this list is non-null it alone decides when solving stops
     * and what counts as newly covered.
     */
    private List<BDD> explicitCombinationRequirements;
    /**
     * Parallel to explicitCombinationRequirements: the attribute indices of each combination, kept
     * at the same positions so removals stay aligned.
     */
    private List<List<Integer>> explicitCombinationReqDomains;
    private boolean explicitCombinationOrderDefinesPriority;
    /**
     * Zero or negative means no limit on the number of tests.
     */
    private int maxNumTests;
	// seed tests that have not yet been matched by a chosen task
    private List<LegalIteratedTask> seedTestPlan = null; 
    
    /**
     * @param tasksToChooseFromBdd  BDD that represents the set of tasks that are available for selection
     */
    BddCombinatorialTestDesign(BddTasks modelTasks, CartesianProductAttributes attributes, 
    		Iterator<Combinations> combinationsToCover, BddJddWrapper.BDD tasksToChooseFromBdd, 
    		List<LegalIteratedTask> seedTestPlan, List<ValueCombination> explicitCombinationRequirements,
    		boolean explicitCombinationOrderDefinesPriority, int maxNumTests, int randomSeed, 
    		TaskDependencies taskDependencies, CartesianProductModel model) throws DisabledFeatureException
    {
    	// The license check comes first so nothing is built when the feature is disabled.
    	if (model.getLicenseHandler().disableCTD())
    		throw new DisabledFeatureException(model.getLicenseHandler());
    	
        this.modelTasks = modelTasks;
        this.bddPackage = modelTasks.getBddPackage();
        this.attributes = attributes;
    	this.random = new Random(randomSeed);
    	this.tasksToChooseFromBdd = tasksToChooseFromBdd;
    	// Copied because solve removes matched seeds from this list.
    	this.seedTestPlan = seedTestPlan == null ? null : new ArrayList<LegalIteratedTask>(seedTestPlan); 
    												
    	if (explicitCombinationRequirements != null)
    	{
    		// Each ValueCombination becomes a BDD and a list of attribute indices, appended at the
    		// same position in the two lists.
    		this.explicitCombinationRequirements = new ArrayList<BDD>(explicitCombinationRequirements.size());
    		explicitCombinationReqDomains = new ArrayList<List<Integer>>(explicitCombinationRequirements.size());
        	for (ValueCombination comb : explicitCombinationRequirements)
        	{
    			BddJddWrapper.BDD combBdd = explicitCombinationBdd(comb); 
    			this.explicitCombinationRequirements.add(combBdd);
    			explicitCombinationReqDomains.add(explicitCombinationDomain(comb));
        	}
    	}
    	else
    	{
    		this.explicitCombinationRequirements = null;
    	}
    	
    	this.explicitCombinationOrderDefinesPriority = explicitCombinationOrderDefinesPriority;
		this.maxNumTests = maxNumTests;
		Map<CoverageAttributeTuple, BDD> combinationsToCoverMap = new HashMap<CoverageAttributeTuple, BDD>();
        	
		// Combinations whose tuples BDD is FALSE have nothing to cover and are left out, so every
		// tuple in the map starts with a non-empty uncovered set.
		while (combinationsToCover.hasNext())
		{
			Combinations c = (Combinations)combinationsToCover.next();
			if (!c.tuples.equals(bddPackage.FALSE())) 
				combinationsToCoverMap.put(c.covAttrTuple, c.tuples);
		}
		// initLists must run before the weights object is built, since it computes the
		// totalUncoveredCombinations the weights use.
		initLists(combinationsToCoverMap);
		this.adaptingValueWeights = new AdaptingValueWeights(bddPackage, attributes, totalUncoveredCombinations);
		this.taskDependencies = taskDependencies;
	}

    /**
     * Maps each attribute name of the combination to its index; the result is the domain used to
     * project a task when testing whether it contains the combination.
     */
    private List<Integer> explicitCombinationDomain(ValueCombination comb)
    {
        List<Integer> ret = new ArrayList<Integer>(comb.size());
    	for (int i = 0; i < comb.size(); i++)
        {
    		String attr = (String)comb.getAttributeAt(i);
    		ret.add(attributes.getNameIndex(attr));
        }
    	return ret;
	}

	/**
     * Returns a BDD representing a value combination. The order of the values does not matter. 
     * @return a BDD representing a value combination. The order of the values does not matter. 
     */
	private BddJddWrapper.BDD explicitCombinationBdd(ValueCombination comb)
    {
    	// Starts from TRUE and conjoins one var=value BDD per entry; an empty combination yields
    	// TRUE, which every task satisfies.
    	BddJddWrapper.BDD ret = bddPackage.TRUE();
        for (int i = 0; i < comb.size(); i++)
        {
    		String attr = (String)comb.getAttributeAt(i);
    		String val = (String)comb.getValueAt(i);
			ret = ret.and(bddPackage.getBddForVarValue(attr, val));
        }
    	return ret;
	}

    
    /**
     * Installs the map as the live uncovered state and counts, per tuple, how many distinct
     * combinations remain: the uncovered BDD is projected onto the tuple's attribute indices and
     * satCount over those indices gives the count. For example, a tuple over two attributes with 3
     * and 4 values and nothing yet excluded counts 12. The per-tuple counts are summed into
     * totalUncoveredCombinations.
     */
    private void initLists(Map<CoverageAttributeTuple, BddJddWrapper.BDD> combinationsToCover) 
    {
        // list for more efficient iteration and removal of entries. The list is sorted before every choice of a task
        totalUncoveredCombinations = 0;
    	tuple2UncoveredCombinations = combinationsToCover;
    	tuplesWithUncovered = new ArrayList<CoverageAttributeTuple>(tuple2UncoveredCombinations.keySet());    	
        leftToCover = new HashMap<CoverageAttributeTuple, Long>();
        for (CoverageAttributeTuple covAttrTuple : tuplesWithUncovered) {
            BDD uncov = (BDD) tuple2UncoveredCombinations.get(covAttrTuple);
            int[] indices = new int[covAttrTuple.attributeIndices.size()];
            for (int i = 0; i < covAttrTuple.attributeIndices.size(); i++) {
                indices[i] = covAttrTuple.attributeIndices.get(i);
            }
            BddJddWrapper.BDD projected = modelTasks.project(indices, uncov);
			long numCombinations;
			try {
                numCombinations = (long) projected.satCount(indices);
            } catch (BddIterationException e){
                // A failed count is treated as impossible here and surfaces as an AssertionError.
                throw new AssertionError(e);
            }
			leftToCover.put(covAttrTuple, numCombinations);
			totalUncoveredCombinations += numCombinations;
        }
	}

    /**
     * Fills the caller's list with chosen tasks in order and returns the number of tuple
     * combinations covered, or of explicit requirements in explicit mode. In seed mode,
     * seedSolution maps each chosen task to a list with one slot per attribute, holding the task's
     * value where it differs from a matched seed test and null where it agrees.
     */
    long solve(List<Task> _solution, Map<Task, List<String>> seedSolution) throws OperationInterruptedException {
        solution = _solution;
        solutionAsSet = new HashSet<Task>();
        // The shuffle uses the seeded Random, so the order among tuples that tie in the later sort
        // is reproducible for a given seed.
        Collections.shuffle(tuplesWithUncovered, random);
        long totalCovered = 0;
        while (!done()) {
            Task task = chooseTask();
            long totalCoveredBefore = totalCovered;
            // Predecessors may be added before the task, each adding its own coverage to the
            // total.
            totalCovered  = addTaskAndPredecessorsToSolution(task, totalCovered);
            // we are now working in iterated tasks mode, where the seedTestPlan is not empty  
            if (seedTestPlan != null && !seedTestPlan.isEmpty()) { 
            	// The task BDD is built over all attributes so it describes exactly this one task.
            	int[] indices = new int[attributes.size()];
                for (int i = 0; i < indices.length; i++) {
                    indices[i] = i;
                }  
            	BddJddWrapper.BDD taskBdd = modelTasks.taskBdd(task, indices);            	
            	Iterator<LegalIteratedTask> iter = seedTestPlan.iterator();
            	while (iter.hasNext()) { // go through the remaining seed tests and find those that contain the chosen task       
            		LegalIteratedTask entry = iter.next();
            		BDD nextBDD = entry.taskBDD;

            		// The conjunction equals taskBdd only when the task lies inside the seed
            		// test's set of tasks, so this seed is matched.
            		if (nextBDD.and(taskBdd).equals(taskBdd)) {
            			List<String> addedValues = (List<String>) seedSolution.get(task);
            			if (addedValues == null) { // first seed test matched by this task
            				
            				addedValues = new ArrayList<String>(task.size()); 
            				for (int i = 0; i < task.size(); i++) {
            					addedValues.add(null);
            				}
            				seedSolution.put(task, addedValues);
            			}            			
            			Task nextTask = entry.task;            			
            			// Each model attribute's seed value is looked up through the seed's mask
            			// if it has one; an index of -1 means the seed has no entry for that
            			// attribute, so the task's value is recorded as added.
            			for (int i = 0; i < task.size(); i++) {
            				int ind = entry.mask == null ? i : entry.mask.getTaskEntryForModelEntry(i); //allow for mask collapsing to work            				
            				if (ind != -1 && task.getValueAt(i).equals(nextTask.getValueAt(ind)))
            					continue;
            				addedValues.set(i, task.getValueAt(i));
            			}
            			// A matched seed is consumed so later rounds no longer force tasks into
            			// it.
            			iter.remove(); 
            		}
            	}
            } else {           
                // Outside seed mode, a round that covers nothing new is treated as an internal
                // error.
                if(totalCovered - totalCoveredBefore < .00001){
                    throw new AssertionError("Chose a task that does not improve coverage");
                }
            }
            fireProgressUpdate(totalCovered);
        }
        return totalCovered;
    }
    
    private boolean done()
    {
        // The test limit is checked first and is the only path that notifies listeners of
        // completion.
        if (maxNumTests > 0)
        {
        	if (solution.size() >= maxNumTests)
        	{
            	fireProgressCompletion();
        		return true;
        	}
        }
    	
        // With explicit requirements, only they decide termination; uncovered tuples and seeds are
        // ignored.
        if (explicitCombinationRequirements != null)
        {
	        if (explicitCombinationRequirements.size() == 0)
	        {
	        	return true;
	        }
	        else
	        {
	        	return false;
	        }
        }
        
        // Otherwise stop when every tuple is covered and no seed tests remain.
        if (tuple2UncoveredCombinations.size() == 0 && (seedTestPlan == null || seedTestPlan.isEmpty()))
        	return true;
        
        return false;
    }
    
    /**
     * randomSat returns one value index per attribute; they are copied into an int array for the
     * model's task generator.
     */
    private Task generateTaskFromIntList(List<Integer> task)
	{
		Tasks.TaskGenerator<? extends Task> taskGen = modelTasks.getTaskGenerator();
        int[] arr = new int[task.size()];
		for (int i = 0; i < task.size(); i++)
        {
        	arr[i] = ((Integer)task.get(i)).intValue();
        }
        Task generatedTask = taskGen.generateTask(arr);
		return generatedTask;
	}

	/**
	 * Returns totalCovered plus what each added task newly covers; missing predecessors are added
	 * one by one ahead of the task, so they come earlier in the solution order.
	 */
	private long addTaskAndPredecessorsToSolution(Task task, long totalCovered)
	{ 
    	long ret = totalCovered;
		
    	if (taskDependencies != null)
        {
    		List<Task> predecessors = taskDependencies.getPredecessors(task); // predecessors not yet in the solution are added first
    		if (predecessors != null)
    		{
    			for (Task predTask : (List<Task>)taskDependencies.getPredecessors(task))
    			{
    				if (!solutionAsSet.contains(predTask))
    				{
    					ret = addSingleTaskToSolution(predTask, ret);
    				}
    			}
    		}
        }
    	
    	ret = addSingleTaskToSolution(task, ret);
    	
    	return ret;
	}
	
	/**
	 * Marks the task's combinations as covered (mutating the uncovered state), appends it and
	 * feeds the new totals to the weight tracker.
	 */
	private long addSingleTaskToSolution(Task task, long totalCovered)
	{
		long ret = totalCovered;
		
		int newlyCovered = getNewlyCoveredInTask(task, true);
		ret += newlyCovered;
		solution.add(task);
		solutionAsSet.add(task);
		// The cumulative total and this task's share drive the weight tracker's estimate of the
		// final test count.
		adaptingValueWeights.updateWeights(ret, newlyCovered, solution.size(), task);
		
		return ret;
	}

	/**
	 * Tries first within values whose weight targets are not yet met; if that yields nothing,
	 * tries again without that restriction, and fails only if both attempts come back empty.
	 */
	private Task chooseTask() throws OperationInterruptedException
	{
		Task ret = chooseTask(true);
		if (ret != null)
		{
			return ret;
		}
		
		ret = chooseTask(false);	
		if (ret == null)
		{
			throw new AssertionError("No tasks to choose from");			
		}
		
		return ret;
	}
	
    /**
     * Narrows the allowed-task BDD step by step; returns null when no set could be conjoined
     * outside seed mode.
     */
    private Task chooseTask(boolean applyNonZeroWeights) throws OperationInterruptedException {
        boolean thresholdReached = false;
        // Tuples with the most combinations left come first, so they get the first chance to
        // constrain the choice.
        sortTuplesList(tuplesWithUncovered);
        boolean someConjSucceeded = false;        
        assert tasksToChooseFromBdd != null;
        BDD collected = tasksToChooseFromBdd;
        	
        if (seedTestPlan != null && !seedTestPlan.isEmpty()) { //multiply the remaining seed tests into the main BDD
        	// The union of remaining seed tests starts from FALSE and ORs in each seed's BDD.
        	BDD seedBDD = bddPackage.FALSE();
        	for (LegalIteratedTask seedTest : seedTestPlan) {
        		seedBDD = seedBDD.or(seedTest.taskBDD);
        	} 
        	collected = collected.and(seedBDD);  // to force the selection of only those tasks that conform
        	if (collected.isFalse()) { // no conforming task; drop the seed tests
        		collected = tasksToChooseFromBdd; // clean slate for original tasks from model
        		// Clearing the seeds here also takes solve and done out of seed mode.
        		seedTestPlan.clear(); 
        	} 
        }
        
        // If a weighted attribute has no value with positive weight, nonZeroWeights is FALSE,
        // every conjunction below fails and the caller retries without weights.
        if (applyNonZeroWeights)
        {
	        // restrict the choice to values whose weights are still above zero
        	collected = collected.and(this.adaptingValueWeights.nonZeroWeights);
        }
        
        List<BDD> setsToConjunct = new ArrayList<BDD>(tuplesWithUncovered.size());
        // Explicit requirements are placed first in the conjunction order, ahead of the tuple
        // sets.
        if (this.explicitCombinationRequirements != null)
        {
        	if (this.explicitCombinationOrderDefinesPriority)
        	{
				setsToConjunct = new ArrayList<BDD>(explicitCombinationRequirements.size() + tuplesWithUncovered.size());
				setsToConjunct.addAll(explicitCombinationRequirements);
        	}
        	else
        	{
        		setsToConjunct = new ArrayList<BDD>(explicitCombinationRequirements.size() + tuplesWithUncovered.size());
        		setsToConjunct.addAll(explicitCombinationRequirements);
        	}
        }
        
        // Tuple sets follow in sorted order; tuples that vanished from the map are dropped from
        // the list here.
        for (Iterator<CoverageAttributeTuple> tuplesIter = tuplesWithUncovered.iterator(); tuplesIter.hasNext();) {
            CoverageAttributeTuple chosenAttrSet = (CoverageAttributeTuple) tuplesIter.next();
            BddJddWrapper.BDD bddForChosen = tuple2UncoveredCombinations.get(chosenAttrSet);
            // fully covered tuples have been removed from the map
            if (bddForChosen != null){
                 setsToConjunct.add(bddForChosen);
            } else {
            	tuplesIter.remove();
            }
        }
        
        for (Iterator setsIter = setsToConjunct.iterator(); setsIter.hasNext();) {
            BddJddWrapper.BDD setToConjunct = (BDD) setsIter.next();

            // A conjunction that leaves no task is skipped rather than applied, so this loop never
            // turns a non-empty collected into FALSE and later sets can still apply.
            BDD withChosen = collected.and(setToConjunct);
            if (!withChosen.isFalse())
            {
	    		collected = withChosen;
	    		someConjSucceeded = true;
            }
            
            // Once a result exceeds the limit, the remaining sets are not conjoined and the choice
            // goes to sampling.
            if (withChosen.getSize() > CONJUNCTION_BDD_SIZE_THRESHOLD) {
                thresholdReached = true;
                break;
            }

            // monitor progress updates to see if the user cancelled
            checkProgressListenersInteruptions();
        }

        // If no set could be conjoined, no task in collected covers anything in those sets; in
        // seed mode a random seed-conforming task is still returned so the seed can be consumed.
        if (!someConjSucceeded) {
        	if (seedTestPlan != null && !seedTestPlan.isEmpty() && !collected.isFalse()) { 
        		List<Integer> taskAsIntList = collected.randomSat(this.adaptingValueWeights.currentValueWeights, this.random);
                return generateTaskFromIntList(taskAsIntList); 
        	} else 
            return null; 
        }  

        // Below the size limit and without dependencies, every task in collected lies in each
        // conjoined set, so a single weighted random choice covers a new combination from each of
        // them.
        if (!thresholdReached && taskDependencies == null) {
	        List<Integer> taskAsIntList = collected.randomSat(this.adaptingValueWeights.currentValueWeights, this.random);
			return generateTaskFromIntList(taskAsIntList);
        }
        
	    // Otherwise sample several candidates and score them.
	    return chooseTask(collected);
    }

	/**
	 * Draws NUM_RAND_TASKS_WHEN_THRESHOLD_REACHED weighted random tasks and keeps the one covering
	 * the most uncovered combinations, leaving the uncovered state unchanged. A later sample
	 * replaces the best only if it covers strictly more or, with dependencies set, ties and has
	 * fewer predecessors still missing from the solution. Since the best count starts at zero,
	 * without dependencies a sample covering nothing is never chosen and null can be returned.
	 */
	private Task chooseTask(BDD chooseFrom)
	{
		int bestNewlyCovered = 0;
		Task chosenTask = null;
		for (int iter = 0; iter < NUM_RAND_TASKS_WHEN_THRESHOLD_REACHED; iter++) {
		    List<Integer> task = chooseFrom.randomSat(this.adaptingValueWeights.currentValueWeights, this.random);
		    Task generatedTask = generateTaskFromIntList(task);

			// false makes this a dry count; the uncovered BDDs are left untouched.
			int newlyCovered = getNewlyCoveredInTask(generatedTask, false);
			if (newlyCovered > bestNewlyCovered)
			{
				chosenTask = generatedTask;
				bestNewlyCovered = newlyCovered;
			}
			else
			{
				if (newlyCovered == bestNewlyCovered &&
						taskDependencies != null)
				{
					// we have a tie in newly covered; decide by predecessors; prefer less predecessors
					int numPredForExistingBest = 0;
					Collection<Task> existingSetPredecessors = taskDependencies.getPredecessors(chosenTask);
					if (existingSetPredecessors != null)
					{
						for (Task predTask : existingSetPredecessors)
						{
							if (!solutionAsSet.contains(predTask))
							{
								numPredForExistingBest++;
							}
						}
					}
					
					int numPredForCandidate = 0;
					// Counts the candidate's predecessors not yet in the solution, using a task
					// regenerated from the same value indices.
					Collection<Task> candidatePredecessors = taskDependencies.getPredecessors(generateTaskFromIntList(task));
					if (candidatePredecessors != null)
					{
						for (Task predTask : candidatePredecessors)
						{
							if (!solutionAsSet.contains(predTask))
							{
								numPredForCandidate++;
							}
						}
					}
					
					if (numPredForCandidate < numPredForExistingBest)
					{
						chosenTask = generatedTask;
						bestNewlyCovered = newlyCovered;
					}
				}
			}
		}
		return chosenTask;
	}

	/**
	 * Checks, per tuple, whether the task's values on that tuple's attributes form a
	 * still-uncovered combination, so a task contributes at most one per tuple. With setCovered
	 * true, that combination is subtracted from the tuple's BDD, the tuple is dropped once empty,
	 * and leftToCover falls by one. Example: tuple over attributes 0 and 2, task values a1 and c3;
	 * if a1∧c3 is uncovered the count rises by one and the BDD loses a1∧c3.
	 */
	private int getNewlyCoveredInTask(Task task, boolean setCovered)
	{
		int newlyCovered = 0;
		for (Iterator<Entry<CoverageAttributeTuple, BDD>> iter = tuple2UncoveredCombinations.entrySet().iterator(); iter.hasNext();)
		{
			Entry<CoverageAttributeTuple, BDD> entry = iter.next();
			CoverageAttributeTuple covAttrTuple = entry.getKey();
		    List<Integer> attrSet = covAttrTuple.attributeIndices;
		    BddJddWrapper.BDD uncov = entry.getValue();
		    
			// Conjoining the task's var=value BDDs over the tuple's attributes gives the task
			// projected onto the tuple.
			BddJddWrapper.BDD taskProj = bddPackage.TRUE();
			for (Iterator<Integer> iterator = attrSet.iterator(); iterator.hasNext();) {
			    Integer attrIndex = (Integer) iterator.next();
			    String val = (String) task.getValueAt(attrIndex);				
                BDD bddForVarValue = bddPackage.getBddForVarValue(attrIndex, val);
                taskProj = taskProj.and(bddForVarValue);
			}
			if (!uncov.and(taskProj).isFalse())
			{
			    newlyCovered ++;
			    
			    if (setCovered)
			    {
					// mutation of set, after which unsorted uncovered list should be sorted according to new sizes
			    	uncov = uncov.and(taskProj.not());
			    	if(uncov.isFalse()){
			    		iter.remove(); // this was the last uncovered combination of the tuple
			    	} else {
			    		entry.setValue(uncov);      
			    		leftToCover.put(covAttrTuple, leftToCover.get(covAttrTuple) - 1);
			    	}
				}
			}
		}
		
		// In explicit mode the return value counts the explicit requirements the task contains,
		// replacing the tuple count, although the tuple BDDs above were still updated when
		// setCovered is true.
		if (this.explicitCombinationRequirements != null)
		{
			newlyCovered = 0;
			for (int i = 0; i < this.explicitCombinationRequirements.size(); i++)
			{
				List<Integer> attrSet = explicitCombinationReqDomains.get(i);
				BDD uncov = this.explicitCombinationRequirements.get(i);
		    
				BddJddWrapper.BDD taskProj = bddPackage.TRUE();
				for (Iterator<Integer> iterator = attrSet.iterator(); iterator.hasNext();) {
				    Integer attrIndex = (Integer) iterator.next();
				    String val = (String) task.getValueAt(attrIndex);				
	                BDD bddForVarValue = bddPackage.getBddForVarValue(attrIndex, val);
	                taskProj = taskProj.and(bddForVarValue);
				}
				if (!uncov.and(taskProj).isFalse())
				{
					newlyCovered ++;
					if (setCovered)
				    {
						// A covered requirement is removed from both parallel lists at the same
						// index.
						explicitCombinationRequirements.remove(i);
						explicitCombinationReqDomains.remove(i);
						i--; // we removed the element at index i, so the next one in the list will have the same
						// index 
					}
				}
			}
			
			return newlyCovered;
		} 
		
		return newlyCovered;
	}
	
	// sorts by the number of combinations left to cover, largest first
	private void sortTuplesList(List<CoverageAttributeTuple> sortedTuples) {
	    // Collections.sort is stable, so tuples with equal counts keep the shuffled order set up
	    // in solve.
	    Collections.sort(sortedTuples, new Comparator<CoverageAttributeTuple>() {

            public int compare(CoverageAttributeTuple o1, CoverageAttributeTuple o2)
            {
                return (int) (leftToCover.get(o2) - leftToCover.get(o1)); 
            }
        });
	}
	
    /**
     * Steers value frequencies toward requested per-value weights for attributes that have them.
     * After each added task it estimates the final number of tests, derives how often each value
     * should have appeared, and sets that value's weight to the shortfall, clamped at zero.
     * currentValueWeights is passed to randomSat, and nonZeroWeights restricts the first choice
     * attempt to values with a positive shortfall.
     */
    private static final class AdaptingValueWeights
	{
		/**
		 * Per weighted attribute, the total of its requested weights, used to turn weights into
		 * shares.
		 */
		private Map<String, Integer> sumOfWeights;
		private Map<String, List<Integer>> currentValueWeights;
		/**
		 * Per weighted attribute, how many chosen tasks used each value, indexed like the
		 * attribute's value list.
		 */
		private Map<String, List<Integer>> appearances;
		private BddJddWrapper bddPackage;
		private Map<String, List<Integer>> requestedValueWeights;
		private CartesianProductAttributes attributes;
		private long totalUncoveredCombinations;
		/**
		 * Conjunction over weighted attributes of the values whose shortfall is positive; TRUE
		 * when no attribute is weighted.
		 */
		private BddJddWrapper.BDD nonZeroWeights;

		private AdaptingValueWeights(BddJddWrapper bddPackage, CartesianProductAttributes attributes,
									 long totalUncoveredCombinations)
		{
			this.bddPackage = bddPackage;
			this.attributes = attributes;
			this.totalUncoveredCombinations = totalUncoveredCombinations;
			nonZeroWeights = bddPackage.TRUE();
			requestedValueWeights = new HashMap<String, List<Integer>>();
			for (CartesianProductAttribute attr : attributes)
			{
				if (attr.hasValuesWeights())
				{
					requestedValueWeights.put(attr.name, attr.getValuesWeights());
				}
			}
			
			// With no weighted attributes all maps stay empty, updateWeights loops over nothing
			// and nonZeroWeights remains TRUE.
			if (requestedValueWeights.isEmpty())
			{
				sumOfWeights = new HashMap<String, Integer>();
				currentValueWeights = new HashMap<String, List<Integer>>();
				appearances = new HashMap<String, List<Integer>>();
			}
			else
			{
				sumOfWeights = new HashMap<String, Integer>(requestedValueWeights.size());
				currentValueWeights = new HashMap<String, List<Integer>>(requestedValueWeights.size());
				appearances = new HashMap<String, List<Integer>>(requestedValueWeights.size());
				
				for (Entry<String,List<Integer>> entry : requestedValueWeights.entrySet())
				{
					String attrName = entry.getKey();
					List<Integer> weights = entry.getValue();
					// Current weights start as a copy of the requested ones, which updateWeights
					// later overwrites in place.
					currentValueWeights.put(attrName, new ArrayList<Integer>(weights));
					ArrayList<Integer> apps = new ArrayList<Integer>(weights.size());
					
					int sow = 0;
					for (int i = 0; i < weights.size(); i++)
					{
						apps.add(0);
						sow += weights.get(i);
					}
					appearances.put(attrName, apps);
					sumOfWeights.put(attrName, sow);
				} 
			}
		}
			
		/**
		 * Estimated final size = remaining uncovered / last round's coverage + current solution
		 * size. Example: 100 combinations in all, 40 covered, 10 in the last round, 4 tests gives
		 * (100-40)/10+4 = 10. With requested weights [3,1] (sum 4) the expected appearances are 7
		 * and 2, truncated from 7.5 and 2.5; with appearances [5,2] the new weights are [2,0], so
		 * only the first value stays in nonZeroWeights.
		 */
		private void updateWeights(double totalCoveredCombinations, int combinationsCoveredInLastIteration, int solutionSize, Task task)
		{
			int sizeEstimate = 
				(int)((totalUncoveredCombinations - totalCoveredCombinations)/combinationsCoveredInLastIteration +
					      solutionSize);
			
			// Rebuilt from scratch on each call rather than updated.
			nonZeroWeights = bddPackage.TRUE();
			for (Entry<String, List<Integer>> entry : appearances.entrySet())
			{
				String name = entry.getKey();
				List<Integer> apps = appearances.get(name);
				
				int attrIndex = attributes.getNameIndex(name);
				String value = (String)task.getValueAt(attrIndex);
				Integer taskValueIndex = 
					(Integer)attributes.get(attrIndex).getSetOfValues().indexOf(value);
				// Counts the value the new task used for this attribute before the shortfalls are
				// recomputed.
				apps.set(taskValueIndex, apps.get(taskValueIndex)+1);
				
				BddJddWrapper.BDD nonZeroForThisAttr = bddPackage.FALSE();
				List<Integer> reqWeights = requestedValueWeights.get(name);
				int sow = sumOfWeights.get(name);
				List<Integer> curWeights = currentValueWeights.get(name);
				for (int valIndex = 0; valIndex < apps.size(); valIndex++)
				{
					int expectedApps = (int)(((double)reqWeights.get(valIndex)/sow)*sizeEstimate);
					int newWeight = expectedApps - apps.get(valIndex);
					if (newWeight <= 0)
					{
						newWeight = 0;
					}
					else
					{
						String val = (String)attributes.get(attrIndex).getSetOfValues().get(valIndex);
						BddJddWrapper.BDD valBdd = bddPackage.getBddForVarValue(name, val);
						// Values with a positive shortfall are ORed into this attribute's allowed
						// set; if none remain, the set stays FALSE and so does nonZeroWeights.
						nonZeroForThisAttr = nonZeroForThisAttr.or(valBdd);
					}
					curWeights.set(valIndex, newWeight);
				}
				
				nonZeroWeights = nonZeroWeights.and(nonZeroForThisAttr);
			}
		}
	}
    
    /**
     * Sets the listener's maximum before registering it: the total uncovered combinations capped
     * at Integer.MAX_VALUE, or the current number of explicit requirements when those are used.
     */
    public void addProgressListener(IProgressListener p){
        if (p == null) return;

        int maxCombinationsSizeForProgress;
        if (this.explicitCombinationRequirements == null) 
        {
        	maxCombinationsSizeForProgress = totalUncoveredCombinations > Integer.MAX_VALUE ? Integer.MAX_VALUE :
            	(int)this.totalUncoveredCombinations;
        }
        else
        {
        	maxCombinationsSizeForProgress = this.explicitCombinationRequirements.size();
        }
		p.onMaximumUpdated(maxCombinationsSizeForProgress);
        p.onNoteUpdated("<html> <br> </html>");
        this.progressListeners.add(p);
    }
    
    public void removeProgressListener(IProgressListener listener){
        this.progressListeners.remove(listener);
    }

    /**
     * Reports the covered count, cast to int, together with the listener's maximum and the current
     * number of tests.
     */
    private void fireProgressUpdate(long totalCovered){
        Iterator<IProgressListener> it = progressListeners.iterator();
        while(it.hasNext()) {
            IProgressListener p = it.next(); 
        	String note = String.format("<html>Completed %d out of %d combinations.<br>Collected %d tests so far</html>",
        			(int)totalCovered, p.getMaximum(), this.solution.size());
            p.onProgressUpdated((int)totalCovered,note);
        }
    }

    /**
     * Called only from done, when the test limit is reached.
     */
    private void fireProgressCompletion(){
        Iterator it = progressListeners.iterator();
        while(it.hasNext()){
            IProgressListener p = (IProgressListener) it.next(); 
            p.onCompletion();
        }
    } 
    
    /**
     * We need to check if a user cancelled the task creation, so we will know to throw an interruption
     * 
     * @throws OperationInterruptedException
     */
    private void checkProgressListenersInteruptions() throws OperationInterruptedException {
        Iterator it = progressListeners.iterator();
        while(it.hasNext()){ 
            IProgressListener p = (IProgressListener) it.next(); 
            // Null entries are skipped; the first listener reporting cancellation aborts the run,
            // and chooseTask calls this after each conjunction step.
            if ((p != null) && (p.isCanceled()))
            	throw new OperationInterruptedException("CTD computation interrupted"); 
        } 
    }
   
}

package com.ibm.focus.reports.ctdInputs;

import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.tasks.BddTasks;
import com.ibm.focus.model.tasks.TaskDependencies;
import com.ibm.focus.model.tasks.ValueCombination;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.traces.TasksIterator;

import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the inputs defining a combinatorial testing problem, which include a model, possibly some traces that may have seeded the solutions in some way, 
 * and also possibly other explicit requirements including a possible upper bound on the number of test cases to be provided, the specific combinations of attributes user wishes to cover, etc. 
 *
 */
public abstract class CtdInput {
	/** the default seed for the pseudorandom number generator used in CTD algorithm.  This can only be changed if you activate the flags described below.  Otherwise,
	 * for the same input and the same seed, the same test result will always be generated.*/ 
	private static final int DEFAULT_SEED = 14;
	/** upper bound for the serial and for the generated seeds. */
	private static final int RANDOM_APPLY_LIMIT = 1000;
	/** if -Dfocus.setCTDSerial is specified, the seed is derived from the given serial; otherwise, if -Dfocus.setCTDRandom is specified, from a random serial */
	private final String SET_SERIAL = System.getProperty("focus.setCTDSerial");
	/**
	 * Both properties are read per instance, before the constructor body runs. Changing them later
	 * does not affect an existing instance. For focus.setCTDRandom only its presence matters; its
	 * value is never read.
	 */
	private final String SET_RANDOM = System.getProperty("focus.setCTDRandom");
	/** a log used to monitor activities deep within the combinatorial testing solution algorithms. */
	private Logger logger = Logger.getLogger("com.ibm.focus.utils");
	/** the source model for combinations to cover. */
	public final CartesianProductModel model;
	public BddJddWrapper.BDD goodPathTasksToChooseFromBdd;
	public BddJddWrapper.BDD badPathTasksToChooseFromBdd;
	public List<TasksIterator.LegalIteratedTask> goodPathSeedTasks = null;
	public List<TasksIterator.LegalIteratedTask> badPathSeedTasks = null;
	public List<TasksIterator.LegalIteratedTask>  goodPathAllTasksForSeed = null; 
	public List<TasksIterator.LegalIteratedTask>  badPathAllTasksForSeed = null;
	public int numChangedTests = 0;
	public int numChangesPerTest = 0;
	public Set<String> allowedAttributesForChange;
	private final Restrictions constraints;
	public final CombinatorialAlgorithmsInputProcessor.BadPathHandling badPath;
	public final BddTasks constrainedModelTasks;
	/** explicit coverage requests as boolean formulas */
	public final List<ValueCombination> explicitCombinationRequirements; 
	/** if true, interactions are covered on order: the first interactions (earlier in the list) are given higher priority than latter ones */
	public final boolean explicitCombinationOrderDefinesPriority;
	/** the maximum number of good path tests */
	public final int maxNumGoodPathTests;
	/** the maximum number of bad path tests */
	public final int maxNumBadPathTests;
	public int randomSeed;
	public final TaskDependencies taskDependencies;
	
	public CombinatorialAlgorithmsInputProcessor inputProcessor;
	// must be implemented by subclasses
	public abstract Iterator<Combinations> getCombinationsToCoverIter(boolean goodPath);
	
	/**
	 * Commonalities among types of CTD problems:
	 * @param goodPathTasksToChoose_bdd BDD describing the good path tasks the solver can choose from when trying to cover combinations. 
	 * @param badPathTasksToChoose_bdd BDD describing the bad path tasks the solver can choose from when trying to cover combinations.
	 * @param explicitCombinationRequirements coverage interactions explicitly required in boolean constraint form (describes the specific combinations of attributes that are required by the user to be covered in the final test plan). 
	 * @param explicitCombinationOrderDefinesPriority if true, interactions are covered on order: the first interactions (earlier in the list) are given higher priority than latter ones.
	 */
	public CtdInput(CartesianProductModel model, CombinatorialAlgorithmsInputProcessor.BadPathHandling badPath, Restrictions constraints, BddJddWrapper.BDD goodPathTasksToChoose_bdd, BddJddWrapper.BDD badPathTasksToChoose_bdd, 
				List<ValueCombination> explicitCombinationRequirements, boolean explicitCombinationOrderDefinesPriority, 
				 int maxNumGoodPathTests, int maxNumBadPathTests,
				TaskDependencies taskDependencies, CombinatorialAlgorithmsInputProcessor inputProcessor) {
		this.model = model;
		this.badPath = badPath;
		this.constraints  = constraints;
		// Constrained tasks are computed once, from the constraints given at construction.
		this.constrainedModelTasks = model.getConstrainedTasks(constraints);
		this.goodPathTasksToChooseFromBdd = goodPathTasksToChoose_bdd;
		this.badPathTasksToChooseFromBdd = badPathTasksToChoose_bdd;
		this.explicitCombinationRequirements = explicitCombinationRequirements;
		this.explicitCombinationOrderDefinesPriority = explicitCombinationOrderDefinesPriority;
		this.maxNumGoodPathTests = maxNumGoodPathTests;
		this.maxNumBadPathTests = maxNumBadPathTests;
		// Called with needRandom false, so the seed is DEFAULT_SEED unless one of the two
		// properties is set.
		randomSeed=getRandomSeed(false);
		this.taskDependencies = taskDependencies;
		this.inputProcessor = inputProcessor;

	}

	public void setGoodPathTasksToChooseFromBdd(BddJddWrapper.BDD bdd) {
		goodPathTasksToChooseFromBdd = bdd;
	}
	
	public void setBadPathTasksToChooseFromBdd(BddJddWrapper.BDD bdd) {
		badPathTasksToChooseFromBdd = bdd;
	}
	
	/**
	 * Returns DEFAULT_SEED when neither property is set and needRandom is false. A serial from
	 * focus.setCTDSerial takes precedence over a random serial. A serial that does not parse, or
	 * lies outside 0..RANDOM_APPLY_LIMIT inclusive, logs a warning and falls back to DEFAULT_SEED.
	 */
	public int getRandomSeed(boolean needRandom) { 
		if (SET_SERIAL == null && SET_RANDOM == null && !needRandom) {
			return DEFAULT_SEED;
		}
		int applyRandom;
		
		if (SET_SERIAL != null) { // caller provided serial
			try {
				applyRandom = Integer.parseInt(SET_SERIAL);	
			} catch (NumberFormatException e) {
				logger.log(Level.WARNING, "invalid setSerial value");
				return DEFAULT_SEED;
			}
			if (applyRandom < 0 || applyRandom > RANDOM_APPLY_LIMIT) {
				logger.log(Level.WARNING, "invalid setSerial value");
				return DEFAULT_SEED;
			}
		}
		else { // generate random serial
			Random randomGenerator = new Random();
			// A random serial lies in 0..999. It is logged so the same run can be reproduced by
			// passing it as focus.setCTDSerial.
			applyRandom = randomGenerator.nextInt(RANDOM_APPLY_LIMIT);
			logger.log(Level.INFO, "CTD Random Generation Serial = " + applyRandom);
		}
		
		int randomSeed = DEFAULT_SEED;
		// Because the generator has a fixed seed, each serial maps to the same seed every time.
		// Serial 0 skips the loop and yields 14; serial n yields the n-th draw from new
		// Random(14), always in 0..999.
		Random randomGenerator = new Random(DEFAULT_SEED);
		for(int i=0;i<applyRandom;i++) {
			randomSeed = randomGenerator.nextInt(RANDOM_APPLY_LIMIT);
		}
		return randomSeed;
	}
	
	/**
	 * This overrides the seed chosen in the constructor.
	 */
	public void setSeed(int seed){
		randomSeed=seed;
	}
	public CartesianProductModel getModel() {
		return model;
	}

	public CombinatorialAlgorithmsInputProcessor.BadPathHandling getBadPathHandling() {
		return badPath;
	}

	public TaskDependencies getTaskDependencies() {
		return taskDependencies;
	}

	public Restrictions getConstraints() {
		return constraints;
	}

	public CombinatorialAlgorithmsInputProcessor getInputProcessor() {
		return inputProcessor;
	}

	public int getMaxNumGoodPathTests() {
		return maxNumGoodPathTests;
	}


	
	public int getMaxNumBadPathTests() {
		return maxNumBadPathTests;
	}
}

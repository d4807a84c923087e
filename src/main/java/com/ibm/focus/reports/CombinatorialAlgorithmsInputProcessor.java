/*
 * Builds the inputs that combinatorial coverage algorithms consume from a Cartesian product model,
 * its constraints and the coverage requirements. Tasks and value combinations are split into a
 * good path and a bad path according to the model's negative combinations, with the split chosen
 * by BadPathHandling. Each constructor fixes one source of existing tests: trace files, explicit
 * tasks, a database, or none, in which case tuples come from the model itself. Getters compute
 * lazily through computeModelTasks for the model side and handleTrace for the trace side, and
 * cache the results in fields until refresh clears them. On top of these caches sit coverage
 * percentages, combination counts, unmasking of trace tasks and per-test unique coverage counts.
 */
package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.StringArrayTask;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.focusData.traces.DBTasksIterator;
import com.ibm.focus.focusData.utils.DbDetails;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.model.cp.BddJddWrapper.BDD;
import com.ibm.focus.model.cp.BddJddWrapper.BddIterationException;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CartesianProductRestrictions;
import com.ibm.focus.model.cp.CoverageRequirement;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.DontCareCombinations;
import com.ibm.focus.model.cp.ValueCombinations.CombinationStatus;
import com.ibm.focus.model.cp.ValueCombinations.ValueCombination;
import com.ibm.focus.model.tasks.BddTasks;
import com.ibm.focus.model.tasks.BddTasks.BDDTaskSet;
import com.ibm.focus.model.tasks.EnhanceSelectTask;
import com.ibm.focus.model.tasks.Tasks.IllegalRepresentationException;
import com.ibm.focus.reports.ctdInputs.BDDTuplesFullRequirements;
import com.ibm.focus.reports.ctdInputs.Combinations;
import com.ibm.focus.reports.ctdInputs.CombinationsFromTaskSetIterator;
import com.ibm.focus.reports.ctdInputs.SimpleBDDTuples;
import com.ibm.focus.traces.AttributeMask;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.ExplicitTasksIterator;
import com.ibm.focus.traces.IReportDifferentAttributes;
import com.ibm.focus.traces.IReportIllegalTasks;
import com.ibm.focus.traces.ITuplesCollector;
import com.ibm.focus.traces.IllegalTaskInfo.IllegalTasksEncounteredException;
import com.ibm.focus.traces.TasksIterator;
import com.ibm.focus.traces.TasksIterator.IteratedTask;
import com.ibm.focus.traces.TasksIterator.LegalIteratedTask;
import com.ibm.focus.traces.TraceFileIterator;
import com.ibm.focus.utils.OperationInterruptedException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds one configuration (model, constraints, requirements, bad-path mode, test source) and
 * caches everything derived from it, so one instance is reused by several report getters.
 */
public class CombinatorialAlgorithmsInputProcessor {

	/**
	 * Flattens a set of coverage requirements into one CoverageAttributeTuple per selection that
	 * each requirement yields. It looks ahead one tuple, so hasNext only checks whether the
	 * prefetched tuple is null.
	 */
	public static class AttributesTupleIterator implements Iterator<CoverageAttributeTuple> {

		private final Iterator<? extends CoverageRequirement> coverageGoalsIter;
		/**
		 * Walks the boolean selections of currentCoverageGoal; it is swapped for the next goal's
		 * iterator when exhausted.
		 */
		private CoverageRequirement.RequirementIterator tuplesInReqIter;
		private CoverageRequirement currentCoverageGoal;
		/**
		 * Prefetched tuple that next() returns; null marks the end.
		 */
		private CoverageAttributeTuple currentAttrTuple;
		private CartesianProductModel model;
		
		/**
		 * Prefetches the first tuple at once so hasNext is right before any next() call; with no
		 * goals everything stays null and hasNext is false.
		 */
		public AttributesTupleIterator(CoverageRequirements coverageGoals) {
			this.coverageGoalsIter = coverageGoals.iterator();
			this.model = coverageGoals.getModel();
			if(coverageGoalsIter.hasNext()) {
				this.currentCoverageGoal = coverageGoalsIter.next();
				this.tuplesInReqIter = currentCoverageGoal.requirementsIterator();
				currentAttrTuple = getNextAttrTuple();
			} else {
				this.currentCoverageGoal = null;
				this.tuplesInReqIter = null;
				this.currentAttrTuple = null;
			}
		}
		
		@Override
		public boolean hasNext() {
			if(currentAttrTuple != null) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Hands back the prefetched tuple and advances, so the tuple for the following call is
		 * built one step early.
		 */
		@Override
		public CoverageAttributeTuple next() {
			CoverageAttributeTuple prevAttrTuple = currentAttrTuple;
			currentAttrTuple = getNextAttrTuple();
			return prevAttrTuple;
		}

		/**
		 * Builds a tuple from the next selection array: each true entry adds that entry's
		 * attribute indices and adds one to the goal count. Entries at positions past
		 * getNumberOfAttributesInRequirement are also copied into the negative combination list.
		 */
		private CoverageAttributeTuple getNextAttrTuple() {
			// Ends the iteration only when both the current requirement and the goal list are used
			// up; otherwise it moves to the next goal, expecting it to yield at least one
			// selection.
			if( (! tuplesInReqIter.hasNext()) && (! coverageGoalsIter.hasNext()) ) {
				return null;
			} else if( ! tuplesInReqIter.hasNext()) { //assert coverageGoalsIter.hasNext() == true
				currentCoverageGoal = coverageGoalsIter.next();
				tuplesInReqIter = currentCoverageGoal.requirementsIterator();					
			}
			boolean[] req = tuplesInReqIter.next();
			List<Integer> attrList = new ArrayList<Integer>();
			List<Integer> negativeCombination = new ArrayList<Integer>();
			int goal = 0;
			// Example: selection [true,false,true] adds the indices of entries 0 and 2, so goal is
			// 2.
			for(int i=0;i<req.length;i++) {
				if(req[i]) {
					attrList.addAll(currentCoverageGoal.getRequirementAttributeIndexAsList(i));
					goal++;
					if(i >= currentCoverageGoal.getNumberOfAttributesInRequirement()) {
						negativeCombination.addAll(currentCoverageGoal.getRequirementAttributeIndexAsList(i));
					}
				}
			}
			// With a negative part, the indices are rebuilt in model order. Example: [4,0,2]
			// becomes [0,2,4], and an index listed twice appears once. Tuples without a negative
			// part keep selection order; equality is order-sensitive, so the two orders give
			// different keys.
			if(! negativeCombination.isEmpty()) {
				CartesianProductAttributes modelAttrs = model.getAttributesAndAuxVars();
				List<Integer> sortedAttrList = new ArrayList<Integer>(attrList.size());
				for(int attrIndex = 0;attrIndex < modelAttrs.size(); attrIndex++) {
					if(attrList.contains(attrIndex)) {
						sortedAttrList.add(attrIndex);
					}
				}
				return new CoverageAttributeTuple(sortedAttrList,negativeCombination,goal);
			}
			return new CoverageAttributeTuple(attrList,negativeCombination,goal);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Maps attribute tuples to the BDD of value combinations seen for them and iterates them as
	 * Combinations; implemented by SimpleBDDTuples and BDDTuplesFullRequirements.
	 */
	public interface BDDTuples {
		
		public BDD get(CoverageAttributeTuple attrsTuple);

		public void set(CoverageAttributeTuple attrsTuple, BDD bdd);

		public Iterator<Combinations> iterator();
		
	}

	/**
	 * TREAT_NEGATIVE_VALUES_AS_POSITIVE puts every legal task on the good path with no bad path;
	 * CREATE_ONLY_GOOD_PATH removes tasks hitting any negative combination; CREATE_BOTH_PATHS also
	 * builds a bad path of tasks with exactly one negative combination.
	 */
	public static enum BadPathHandling {
		TREAT_NEGATIVE_VALUES_AS_POSITIVE,
		CREATE_ONLY_GOOD_PATH,
		CREATE_BOTH_PATHS;
	}

	//null == no reports generated with existing tests
	private boolean collectSeedBDD = false;
	/**
	 * Set only when trace files are given, like collectSeedBDD in the file constructor.
	 */
	private boolean collectFullForSeed = false;
	/**
	 * Exactly one of existingTestsFiles, existingTestsExplicit and dataDbDetails is set by a
	 * constructor; all three null means tuples come from the model in handleTrace.
	 */
	private final Collection<File> existingTestsFiles;
	private final Collection<Task> existingTestsExplicit;

	private final CartesianProductModel model;
	private final Restrictions constraints;
	private final BadPathHandling badPath;
	private final DontCareCombinations dontCares;
	/**
	 * Only the constructor without an existing-test source sets this; it is passed to
	 * CombinationsFromTaskSetIterator.
	 */
	private Set<String> mustHaveAttributes = null;
	/**
	 * Replaced by refresh together with bddPackage, so BDDs built afterwards come from the fresh
	 * task set's package.
	 */
	private BddTasks constrainedTasks;
	private BddJddWrapper bddPackage; 
	
	//the coverage goals
	private final CartesianProductAttributes attributes;
	private final CoverageRequirements coverageRequirementsForGoodPath;
	private final CoverageRequirements coverageRequirementsForBadPath;
	private final IReportIllegalTasks illegalsReporter;
	private final IReportDifferentAttributes differentAttibutesReporter;

	//results from the model - cached for reference
	private BDDTaskSet goodPathModelTasks = null;
	private BDDTaskSet badPathModelTasks = null;
	private BDDTaskSet goodPathTraceTasks = null;
	private BDDTaskSet badPathTraceTasks = null;
	private List<LegalIteratedTask> goodPathSeedTasks = null; 
	private List<LegalIteratedTask> badPathSeedTasks = null; 
	private List<LegalIteratedTask> goodPathFullSeedTasks = null; 
	private List<LegalIteratedTask> badPathFullSeedTasks = null; 
	private SimpleBDDTuples goodPathTraceCombinationsGivenRequirements = null;
	private BDDTuplesFullRequirements goodPathTraceCombinationsFullRequirements = null;
	private SimpleBDDTuples badPathTraceCombinationsGivenRequirements = null;
	private BDDTuplesFullRequirements badPathTraceCombinationsFullRequirements = null;
	private int totalNumberOfGoodPathTests = 0;
	/**
	 * -1 means not yet counted; getTotalNumberOfCombinationsGoodPath fills it once.
	 */
	private long totalNumberOfGoodPathCombinations = -1;
	private long totalNumberOfBadPathCombinations = -1;
	private int totalNumberOfBadPathTests = 0;
	private int numberOfUniqueGoodPathTests = 0;
	private int numberOfUniqueBadPathTests = 0;
	private int totalIllegalTestsCount = 0;
	/**
	 * Copied from the collector in handleTrace; stays false for the model-only source.
	 */
	private boolean taskSetsCollectionCancelled = false;

	private DbDetails dataDbDetails = null;

	
	/**
	 * Trace-file source. Each file is recorded under the model project's reports-inputs folder by
	 * name only, so files are expected to be there already.
	 */
	public CombinatorialAlgorithmsInputProcessor(CartesianProductModel model, Restrictions constraints,
					CoverageRequirements coverageRequirementsForGoodPath, CoverageRequirements badPathCoverageGoals,
					Collection<File> existingTestsFiles,boolean collectSeedBdd,boolean collectFullForSeed,
					BadPathHandling badPath, DontCareCombinations dontCares,
					IReportIllegalTasks illegalsReporter,IReportDifferentAttributes differentAttibutesReporter) {
		this.model = model;
		this.constraints = constraints;
		this.coverageRequirementsForGoodPath = coverageRequirementsForGoodPath;
		if (existingTestsFiles != null) {
			this.existingTestsFiles = new ArrayList<File>();
			initExistingFilesInModelProject(existingTestsFiles);
		}
		else {
			this.existingTestsFiles = null;
		}
		// Seed collection is only possible with files, so both flags are forced false when the
		// collection is null.
		this.collectSeedBDD = existingTestsFiles!=null && collectSeedBdd;
		this.collectFullForSeed = existingTestsFiles!=null && collectFullForSeed;
		this.existingTestsExplicit = null;
		this.badPath = badPath;
		this.dontCares = dontCares;
		this.illegalsReporter = illegalsReporter;
		this.differentAttibutesReporter = differentAttibutesReporter;
		this.constrainedTasks = model.getConstrainedTasks(constraints);
		this.bddPackage = constrainedTasks.getBddPackage();
		this.attributes = model.getAttributes();
		this.coverageRequirementsForBadPath = badPathCoverageGoals;
	}
	
	/**
	 * An empty collection leaves existingTestsFiles empty but non-null, so handleTrace still uses
	 * the file-based collector.
	 */
	private void initExistingFilesInModelProject(Collection<File> inExistingTestsFiles) {
		if(inExistingTestsFiles.isEmpty()) {
			return;
		}

		File reportsInputsFolder = model.getParentProject().
				getArtifactSubFolder(CartesianProductModelProject.ModelProjectArtifactType.REPORTS_INPUTS);
		for(File inFile : inExistingTestsFiles) {
			
			// Only getName() is kept; any directory of the given file is dropped.
			existingTestsFiles.add(new File(reportsInputsFolder,inFile.getName()));
		}
	}

	
	
	/**
	 * Explicit-task source; no different-attribute reporter is kept, and seed collection stays
	 * off.
	 */
	public CombinatorialAlgorithmsInputProcessor(CartesianProductModel model, Collection<Task> existingTestsExplicit,
			Restrictions constraints,
			CoverageRequirements coverageRequirementsForGoodPath, 
			CoverageRequirements coverageRequirementsForBadPath, 
			BadPathHandling badPath, DontCareCombinations dontCares,
			IReportIllegalTasks illegalsReporter) {
		
		this.model = model;
		this.constraints = constraints;
		this.coverageRequirementsForGoodPath = coverageRequirementsForGoodPath;
		this.existingTestsFiles = null;
		this.existingTestsExplicit = existingTestsExplicit;
		this.badPath = badPath;
		this.dontCares = dontCares;
		this.illegalsReporter = illegalsReporter;
		this.differentAttibutesReporter = null;
		this.coverageRequirementsForBadPath = coverageRequirementsForBadPath;
		this.constrainedTasks = model.getConstrainedTasks(constraints);
		this.bddPackage = constrainedTasks.getBddPackage();
		this.attributes = model.getAttributes();
	}
	
	/**
	 * Source-less variant: handleTrace then collects tuples from the model. The task set comes
	 * from new BddTasks(model, null) instead of the model's constrained tasks.
	 */
	public CombinatorialAlgorithmsInputProcessor(CartesianProductModel model,
			Restrictions constraints,
			CoverageRequirements coverageRequirementsForGoodPath, 
			CoverageRequirements coverageRequirementsForBadPath, 
			BadPathHandling badPath, DontCareCombinations dontCares,
			Set<String> mustHaveAttributes) {
		
		this.model = model;
		this.constraints = constraints;
		this.coverageRequirementsForGoodPath = coverageRequirementsForGoodPath;
		this.existingTestsFiles = null;
		this.existingTestsExplicit = null;
		this.badPath = badPath;
		this.dontCares = dontCares;
		this.mustHaveAttributes = mustHaveAttributes;
		this.illegalsReporter = null;
		this.differentAttibutesReporter = null;
		this.coverageRequirementsForBadPath = coverageRequirementsForBadPath;
		this.constrainedTasks = new BddTasks(model,null);
		this.bddPackage = constrainedTasks.getBddPackage();
		this.attributes = model.getAttributes();
	}
	
	/**
	 * Database source; collectFullForSeed keeps its false default here.
	 */
	public CombinatorialAlgorithmsInputProcessor(CartesianProductModel model, DbDetails dbDetails, 
			boolean collectSeedBdd, Restrictions constraints, CoverageRequirements goodPathReqs, 
			CoverageRequirements badPathReqs, BadPathHandling badPath, 
			DontCareCombinations dontCares, IReportIllegalTasks illegalsReporter) {
		
		this.model = model;
		this.constraints = constraints;
		this.coverageRequirementsForGoodPath = goodPathReqs;
		this.existingTestsFiles = null;
		this.existingTestsExplicit = null;
		this.badPath = badPath;
		this.dontCares = dontCares;
		this.illegalsReporter = illegalsReporter;
		this.differentAttibutesReporter = null;
		this.collectSeedBDD = collectSeedBdd;
		this.coverageRequirementsForBadPath = badPathReqs;
		this.dataDbDetails = dbDetails;
		this.constrainedTasks = model.getConstrainedTasks(constraints);
		this.bddPackage = constrainedTasks.getBddPackage();
		this.attributes = model.getAttributes();
	}

	/**
	 * Clears cached model and trace results so the next getter recomputes them, and re-reads the
	 * constrained tasks and BDD package from the model. Full-requirement combinations and counters
	 * are not reset here.
	 */
	void refresh() {
		// Only instances built with trace files or explicit tasks may be refreshed.
		if (existingTestsExplicit == null && existingTestsFiles == null) {
			throw new AssertionError();
		}
		goodPathModelTasks = null;
		badPathModelTasks = null;
		goodPathTraceTasks = null;
		badPathTraceTasks = null;
		goodPathSeedTasks = null;
		badPathSeedTasks = null;
		goodPathFullSeedTasks = null;
		badPathFullSeedTasks = null;
		goodPathTraceCombinationsGivenRequirements = null;
		badPathTraceCombinationsGivenRequirements = null;
		constrainedTasks = model.getConstrainedTasks(constraints);
		bddPackage = constrainedTasks.getBddPackage();
	}

	/**
	 * Computes the model task sets on first use; for any mode other than CREATE_BOTH_PATHS the
	 * bad-path counterpart is null.
	 */
	public BDDTaskSet getGoodPathModelTasks() {
		computeModelTasks();
		return goodPathModelTasks;
	}

	public BDDTaskSet getBadPathModelTasks() {
		computeModelTasks();
		return badPathModelTasks;
	}

	/**
	 * Returns null without good-path requirements. With alsoImplicitRequirements the requirements
	 * are widened by CartesianProductModel.getFullRequirements before combinations are taken from
	 * the good-path task BDD.
	 */
	public Iterator<Combinations> getGoodPathModelCombinations(boolean alsoImplicitRequirements) {
		if(coverageRequirementsForGoodPath == null) {
			return null;
		}
		computeModelTasks();
		CoverageRequirements coverageGoals = (alsoImplicitRequirements) ? 
				CartesianProductModel.getFullRequirements(coverageRequirementsForGoodPath) : coverageRequirementsForGoodPath;
		return new CombinationsFromTaskSetIterator(coverageGoals,
				goodPathModelTasks.getBdd(),false, constrainedTasks, attributes, dontCares,
				mustHaveAttributes, model.getNegativeCombinations()); 
	}

	/**
	 * Returns null unless both paths are built and some bad-path requirements exist; the iterator
	 * gets true where the good-path one gets false.
	 */
	public Iterator<Combinations> getBadPathModelCombinations(boolean alsoImplicitRequirements) {
		if(badPath != BadPathHandling.CREATE_BOTH_PATHS) {
			return null;
		}
			
		computeModelTasks();
		CoverageRequirements coverageGoals = (alsoImplicitRequirements) ?
				CartesianProductModel.getFullRequirements(coverageRequirementsForBadPath) : coverageRequirementsForBadPath;
		if(coverageGoals == null || coverageGoals.isEmpty()) {
			return null;
		}

		return new CombinationsFromTaskSetIterator(coverageGoals,
				badPathModelTasks.getBdd(),true, constrainedTasks, attributes, dontCares,
				mustHaveAttributes, model.getNegativeCombinations()); 
	}

	/**
	 * handleTrace returns early only when the task sets are already cached; otherwise it requires
	 * extractCombinations, so this getter relies on an earlier precomputeFromTrace with
	 * extractTaskSets set.
	 */
	BDDTaskSet getGoodPathTraceTasks() throws ErrorMessageException, IOException, IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
		handleTrace(true, false, false);
		return goodPathTraceTasks;
	}

	BDDTaskSet getBadPathTraceTasks() throws ErrorMessageException, IOException, IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
		handleTrace(true, true, false);
		return badPathTraceTasks;
	}
	
	/**
	 * These four seed getters only return what handleTrace stored and are null before it has run
	 * with an existing-test source.
	 */
	public List<LegalIteratedTask> getGoodPathSeedTasks() {
		return goodPathSeedTasks;
	}
	
	public List<LegalIteratedTask> getBadPathSeedTasks() {
		return badPathSeedTasks;
	}
	
	public List<LegalIteratedTask> getAllTasksForGoodPathSeed() {
		return goodPathFullSeedTasks;
	}
	
	public List<LegalIteratedTask> getAllTasksForBadPathSeed() {
		return badPathFullSeedTasks;
	}

	/**
	 * handleTrace's cache check looks at the good-path fields only, so the good-path and bad-path
	 * combinations are filled in the same pass.
	 */
	public BDDTuples getGoodPathTraceCombinationsGivenRequirements() throws ErrorMessageException, IOException, 
			IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
		handleTrace(false, true, false);
		return goodPathTraceCombinationsGivenRequirements;
	}

	BDDTuples getGoodPathTraceCombinationsFullRequirements() throws ErrorMessageException, IOException, 
				IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
		handleTrace(false, true, true);
		return goodPathTraceCombinationsFullRequirements;
	}
	
	/**
	 * Null when the bad path is not built or has no requirements.
	 */
	public BDDTuples getBadPathTraceCombinationsGivenRequirements() throws ErrorMessageException, IOException, 
					IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
		handleTrace(false, true, false);
		return badPathTraceCombinationsGivenRequirements;
	}

	BDDTuples getBadPathTraceCombinationsFullRequirements() throws ErrorMessageException, IOException, 
					IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
		handleTrace(false, true, true);
		return badPathTraceCombinationsFullRequirements;
	}

	/**
	 * Lets callers fill all trace caches in one pass before using the getters, which matters for
	 * getGoodPathTraceTasks and getBadPathTraceTasks.
	 */
	void precomputeFromTrace(boolean extractTaskSets, boolean extractCombinations, boolean alsoImplicitRequirements) 
				throws ErrorMessageException, IOException, IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
		handleTrace(extractTaskSets, extractCombinations, alsoImplicitRequirements);
	}

	public CoverageRequirements getGoodPathCoverageGoals() {
		return coverageRequirementsForGoodPath;
	}

	public CoverageRequirements getBadPathCoverageGoals() {
		return coverageRequirementsForBadPath;
	}

	/**
	 * Percentage of the model's good-path combinations already present in the trace. Example: 30
	 * trace combinations out of 120 model combinations gives 25.0.
	 */
	public double getExistingGoodPathCoverage() throws ErrorMessageException, IOException, 
			IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
		// The test count is set by handleTrace, so before any trace processing, or with the
		// model-only source, this returns 0.0.
		if(totalNumberOfGoodPathTests == 0) {
			return 0.0;
		}
		long existingNumberOfCombinationsGoodPath = getNumberOfCombinations(getGoodPathTraceCombinationsGivenRequirements().iterator());
		if(existingNumberOfCombinationsGoodPath == 0L) {
			return 0.0;
		}
		return 100.0*((double)existingNumberOfCombinationsGoodPath)/((double)getTotalNumberOfCombinationsGoodPath());
	}

	/**
	 * Counted once and cached; without good-path requirements the null iterator gives 0.
	 */
	public long getTotalNumberOfCombinationsGoodPath() {
		if(totalNumberOfGoodPathCombinations == -1) {
			totalNumberOfGoodPathCombinations = getNumberOfCombinations(getGoodPathModelCombinations(false));
		}
		return totalNumberOfGoodPathCombinations;
	}

	/**
	 * Same ratio as the good path, but only when both paths are built and bad-path tests were
	 * seen.
	 */
	public double getExistingBadPathCoverage() throws ErrorMessageException, IOException, 
				IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
		if(badPath != BadPathHandling.CREATE_BOTH_PATHS)  {
			return 0.0;
		}
		if(totalNumberOfBadPathTests == 0) {
			return 0.0;
		}
		long existingNumberOfCombinationsBadPath = getNumberOfCombinations(getBadPathTraceCombinationsGivenRequirements().iterator());
		if(existingNumberOfCombinationsBadPath == 0L) {
			return 0.0;
		}
		return 100.0*((double)existingNumberOfCombinationsBadPath)/((double)getTotalNumberOfCombinationsBadPath());
	}

	/**
	 * Counted once; 0 when getBadPathModelCombinations returns null.
	 */
	public long getTotalNumberOfCombinationsBadPath() {
		if(totalNumberOfBadPathCombinations == -1) {
			totalNumberOfBadPathCombinations = getNumberOfCombinations(getBadPathModelCombinations(false));
		}
		return totalNumberOfBadPathCombinations;
	}

	/**
	 * Builds both model task sets once, keyed on goodPathModelTasks being non-null.
	 */
	private void computeModelTasks() {
		if(goodPathModelTasks != null) {
			return;
		}
		
		if(badPath == BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE) {
			goodPathModelTasks = (BDDTaskSet) constrainedTasks.getLegalTasks();
			badPathModelTasks = null;
			return;
		}
		
		// All tasks are good path except when they contain a negative value
		BDD allGoodPathTasksBdd = constrainedTasks.getLegalTasksBdd();
		// Good path is the legal tasks ANDed with the negation of every negative-combination BDD;
		// with no negative combinations it is all legal tasks.
		List<BDD> negValsBdds = model.getNegativeCombinations().getBDDs(bddPackage);
		BDD notNegBdds = bddPackage.TRUE();
		for(BDD negValBdd : negValsBdds) {
			notNegBdds = notNegBdds.and(negValBdd.not());
		}
		allGoodPathTasksBdd = allGoodPathTasksBdd.and(notNegBdds);
		goodPathModelTasks = constrainedTasks.new BDDTaskSet(allGoodPathTasksBdd);
		
		if(badPath == BadPathHandling.CREATE_ONLY_GOOD_PATH) {
			badPathModelTasks = null;
			return;
		}
			
		// OR over i of (N_i AND NOT N_j for all j not equal to i). Example with N1, N2, N3: (N1
		// and not N2 and not N3) or (N2 and not N1 and not N3) or (N3 and not N1 and not N2). With
		// no negative combinations this stays FALSE and the bad path is empty.
		BDD exactlyOneNeg = bddPackage.FALSE();
		for(int i=0;i<negValsBdds.size();i++) {
			BDD onlyThisVal = negValsBdds.get(i);
			for(int j=0;j<negValsBdds.size();j++) {
				if(i != j) {
					onlyThisVal = onlyThisVal.and(negValsBdds.get(j).not());
				}
			}
			exactlyOneNeg = exactlyOneNeg.or(onlyThisVal);
		}
		// Restricts to legal tasks so constraints still apply on the bad path.
		BDD exactlyOneNegativeValueBdd = constrainedTasks.getLegalTasksBdd().and(exactlyOneNeg);
		badPathModelTasks = constrainedTasks.new BDDTaskSet(exactlyOneNegativeValueBdd);
	}
	
	/**
	 * Collects trace tuples (and optionally full task sets) for both paths and stores them in the
	 * cache fields; at least one extract flag must be set.
	 */
	private void handleTrace(boolean extractTaskSets,boolean extractCombinations,boolean alsoImplicitRequirements) 
						throws ErrorMessageException, IOException, IllegalTasksEncounteredException, 
								DifferentAttributesEncounteredException {

		assert extractTaskSets || extractCombinations;
		
		// Skips work only when every requested result is cached; only good-path fields are
		// checked.
		if(((! extractTaskSets) || (goodPathTraceTasks != null)) &&	
				((! extractCombinations) || (goodPathTraceCombinationsGivenRequirements != null)) &&
				((! alsoImplicitRequirements) || (goodPathTraceCombinationsFullRequirements != null))) {
			
			return; //already done
		}
		
		// Recomputing always needs extractCombinations; a task-set-only request on an empty cache
		// stops here.
		if(! extractCombinations) {
			throw new AssertionError();
		}

		CoverageRequirements goodPathRequirements = (alsoImplicitRequirements) ? 
				CartesianProductModel.getFullRequirements(coverageRequirementsForGoodPath) : coverageRequirementsForGoodPath ;
		CoverageRequirements badPathRequirements = null;
		// Bad-path requirements are left null when negative values count as positive.
		if(badPath != BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE) {
			badPathRequirements = (alsoImplicitRequirements) ? 
					CartesianProductModel.getFullRequirements(coverageRequirementsForBadPath) : coverageRequirementsForBadPath ;
		}	
	
		ITuplesCollector tuplesCollector = null;	
		// With no test source, tuples are derived from the model; interruption is rethrown
		// unchecked because this method declares no such exception.
		if(existingTestsFiles == null && existingTestsExplicit == null && dataDbDetails == null) {
			
			try {
				tuplesCollector = new TuplesCollectorFromModel(model, goodPathRequirements, badPathRequirements, dontCares);
			} catch (OperationInterruptedException e) {
				throw new RuntimeException(e);
			}
		} else {
			// Source priority is files, then explicit tasks, then the database, matching
			// getTraceIterator.
			TuplesCollector collector = new TuplesCollector(model, constraints, goodPathRequirements,
					badPathRequirements, extractTaskSets, dontCares, false); 
			tuplesCollector = collector;
			if(existingTestsFiles != null) {
				collector.readFiles(existingTestsFiles, collectSeedBDD, collectFullForSeed, illegalsReporter, differentAttibutesReporter);
			}else if(existingTestsExplicit != null) {
				collector.extractFromTasks(existingTestsExplicit, illegalsReporter);
			}else {
				collector.extractFromDB(dataDbDetails, collectSeedBDD, collectFullForSeed, illegalsReporter, differentAttibutesReporter);
			}
			// Bad-path seed lists are only taken when both paths are built, so they stay null
			// otherwise.
			goodPathSeedTasks = collector.getSeedTasks(true);
			if(badPath == BadPathHandling.CREATE_BOTH_PATHS) {
				badPathSeedTasks = collector.getSeedTasks(false);
			}
			goodPathFullSeedTasks = new ArrayList<LegalIteratedTask>(collector.getAllTasksForSeed(true));
			if(badPath == BadPathHandling.CREATE_BOTH_PATHS) {
				badPathFullSeedTasks = new ArrayList<LegalIteratedTask>(collector.getAllTasksForSeed(false));
			}
			// Counts and the cancel flag come only from this branch; with the model-only source
			// they keep their zero or false values.
			totalNumberOfGoodPathTests = collector.getTotalNumberOfGoodPathTests();
			totalNumberOfBadPathTests = collector.getTotalNumberOfBadPathTests();
			numberOfUniqueGoodPathTests = collector.getNumberOfUniqueGoodPathTests();
			numberOfUniqueBadPathTests = collector.getNumberOfUniqueBadPathTests();
			taskSetsCollectionCancelled = collector.getFullTaskCollectionCancelled();
			totalIllegalTestsCount = collector.getNumberOfIllegalTests();
		}
		// true selects the good path in getTuples and getFullTasks.
		Map<CoverageAttributeTuple,BDD> allTuples = tuplesCollector.getTuples(true);
		// With implicit requirements, tuples that match the given requirements are moved out of
		// allTuples into their own map, leaving only the implicit ones behind; this removes from
		// the map getTuples returned.
		if (alsoImplicitRequirements) {
			if(coverageRequirementsForGoodPath == null || coverageRequirementsForGoodPath.isEmpty()) {
				//not interested in this one
			} else {
				Map<CoverageAttributeTuple,BDD> tuplesForGivenReqs = new HashMap<CoverageAttributeTuple, BDD>();
				AttributesTupleIterator iter = new AttributesTupleIterator(coverageRequirementsForGoodPath);
				while(iter.hasNext()) {
					CoverageAttributeTuple attrTuple = iter.next();
					// Only tuples the trace actually produced are moved.
					if(allTuples.containsKey(attrTuple)) {
						BDD tuple = allTuples.get(attrTuple);
						allTuples.remove(attrTuple);
						tuplesForGivenReqs.put(attrTuple, tuple);
					}
				}
				goodPathTraceCombinationsGivenRequirements = new SimpleBDDTuples(tuplesForGivenReqs);
				goodPathTraceCombinationsFullRequirements = new BDDTuplesFullRequirements(tuplesForGivenReqs,allTuples);
			}
		} else {
			// Without implicit requirements every collected tuple belongs to the given
			// requirements.
			goodPathTraceCombinationsGivenRequirements = new SimpleBDDTuples(allTuples);
		}
		
		if(badPath == BadPathHandling.CREATE_BOTH_PATHS) {
			if(coverageRequirementsForBadPath == null || coverageRequirementsForBadPath.isEmpty()) {
				//not interested in this one
			} else {
				// allTuples is reused here for the bad-path map.
				allTuples = tuplesCollector.getTuples(false);
				if (alsoImplicitRequirements) {
					Map<CoverageAttributeTuple,BDD> tuplesForGivenReqs = new HashMap<CoverageAttributeTuple, BDD>();
					AttributesTupleIterator iter = new AttributesTupleIterator(coverageRequirementsForBadPath);
					while(iter.hasNext()) {
						CoverageAttributeTuple attrTuple = iter.next();
						// Unlike the good-path split, a tuple repeated by the iterator is skipped,
						// and one missing from the collected map is still put, mapped to null.
						if(tuplesForGivenReqs.containsKey(attrTuple)) {
							continue;
						}
						BDD tuple = allTuples.get(attrTuple);
						allTuples.remove(attrTuple);
						tuplesForGivenReqs.put(attrTuple, tuple);
					}
					badPathTraceCombinationsGivenRequirements = new SimpleBDDTuples(tuplesForGivenReqs);
					badPathTraceCombinationsFullRequirements = new BDDTuplesFullRequirements(tuplesForGivenReqs,allTuples);
				} else {
					badPathTraceCombinationsGivenRequirements = new SimpleBDDTuples(allTuples);
				}
			}
		}
		// Full task sets are wrapped in the current constrainedTasks, so they share its BDD
		// package.
		if(extractTaskSets) {
			goodPathTraceTasks = constrainedTasks.new BDDTaskSet(tuplesCollector.getFullTasks(true));
			if(badPath == BadPathHandling.CREATE_BOTH_PATHS) {
				badPathTraceTasks = constrainedTasks.new BDDTaskSet(tuplesCollector.getFullTasks(false));
			}
		}
	}
	
	public int getTotalNumberOfGoodPathTests() {
		return totalNumberOfGoodPathTests;
	}

	public int getTotalNumberOfBadPathTests() {
		return totalNumberOfBadPathTests;
	}
	
	public int getNumberOfUniqueGoodPathTests() {
		return numberOfUniqueGoodPathTests;
	}

	public int getNumberOfUniqueBadPathTests() {
		return numberOfUniqueBadPathTests;
	}
	
	public boolean getCountingUniqueTestsCancelled() {
		return taskSetsCollectionCancelled;
	}

	public int getNumberOfIllegalTests() {
		return totalIllegalTestsCount;
	}

	public DontCareCombinations getDontCares() {
		return dontCares;
	}

	public Restrictions getConstraints() {
		return constraints;
	}

	public BadPathHandling getBadPathHandling() {
		return badPath;
	}

	/**
	 * Gets the number of combinations in all the input combinations.
	 * 
	 * @param iter input combinations
	 * @return the number of combinations
	 */
	static long getNumberOfCombinations(Iterator<Combinations> iter) {
		// Sums satCount over each Combinations' attribute indices; a null iterator counts as zero.
		if(iter == null) {
			return 0L;
		}
		long numberOfCombinations = 0;
		while (iter.hasNext()) {
			Combinations next = iter.next();
			int [] indices = new int[ next.covAttrTuple.attributeIndices.size() ];
			int i = 0;
			for (Integer ind : next.covAttrTuple.attributeIndices) {
				indices[i++] = ind;
			}
			try {
				double numCombs = next.tuples.satCount(indices);
				// satCount returns a double; the compound assignment converts the sum back to
				// long.
				numberOfCombinations += numCombs;
			} catch (BddIterationException e) {
				throw new AssertionError();
			}
		}
		return numberOfCombinations;
	}
	
	/**
	 * Map key for tuple BDDs: equality and hash cover the attribute indices, the
	 * negative-combination indices and the goal count, all order-sensitive, so keys must be built
	 * in the same index order to match.
	 */
	public static class CoverageAttributeTuple {
		public final List<Integer> attributeIndices;
		public final List<Integer> negativeCombination;
		public final int coverageGoal;
		
		private CoverageAttributeTuple(List<Integer> attrs, List<Integer> nc, int goal) {
			this.attributeIndices = attrs;
			this.negativeCombination = nc;
			this.coverageGoal = goal;
		}
		
		@Override
		public int hashCode() {
			return 5*attributeIndices.hashCode() + 7*negativeCombination.hashCode() + 11*coverageGoal;
		}
		
		@Override
		public boolean equals(Object o) {
			if(! (o instanceof CoverageAttributeTuple)) {
				return false;
			}
			CoverageAttributeTuple other = (CoverageAttributeTuple)o;
			if(!attributeIndices.equals(other.attributeIndices) || !negativeCombination.equals(other.negativeCombination) 
					|| coverageGoal != other.coverageGoal) {
				return false; 
			}
			return true;
		}
	}

	/**
	 * Picks the trace source in the same priority as handleTrace. Negative values are honoured
	 * unless forced off or the mode treats them as positive. Constraints are cast to
	 * CartesianProductRestrictions.
	 */
	public TasksIterator getTraceIterator(boolean forceIgnoringNegativeValues) throws IOException, ErrorMessageException, DifferentAttributesEncounteredException {
		if (existingTestsFiles != null) {
			// A file trace with attributes differing from the model fails at once with
			// DifferentAttributesEncounteredException.
			TasksIterator ret = new TraceFileIterator(model, (CartesianProductRestrictions)constraints, !forceIgnoringNegativeValues && (badPath != BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE), existingTestsFiles,differentAttibutesReporter);
			if (ret.differentAttributesEncountered()) {
				throw new DifferentAttributesEncounteredException("Different Attributes Encountered");
			}
			return ret;
		}
		if (existingTestsExplicit != null) {
			return new ExplicitTasksIterator(model, (CartesianProductRestrictions)constraints, !forceIgnoringNegativeValues && (badPath != BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE), existingTestsExplicit);
		}
		return new DBTasksIterator(model, (CartesianProductRestrictions)constraints, !forceIgnoringNegativeValues && (badPath != BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE),
				dataDbDetails, model.getDir(), false);
	}

	public Collection<File> getExistingTestsFiles() {
		return existingTestsFiles;
	}

	/**
	 * Turns every legal trace task into an EnhanceSelectTask in model attribute order; illegal
	 * tasks are dropped.
	 */
	public ArrayList<EnhanceSelectTask> getEnhanceSelectTasks() throws IOException, ErrorMessageException, DifferentAttributesEncounteredException {
		ArrayList<EnhanceSelectTask> allTasks = new ArrayList<EnhanceSelectTask>();

		TasksIterator it = getTraceIterator(false);
		while(it.hasNext()) {

			IteratedTask itTask = null;

			// Iterator failures are rewrapped as ErrorMessageException, preferring the underlying
			// cause over the message.
			try {
				itTask = it.next();
			} catch (Exception e) {
				if (e.getCause() != null) {
					throw new ErrorMessageException(e.getCause());
				}
				throw new ErrorMessageException("Exception in tasks iterator: " + e.getMessage());
			}
			if(itTask.legal) {
				LegalIteratedTask legalTask = (LegalIteratedTask)itTask;
				Task unMaskedTask = unmaskTask(legalTask.task, legalTask.mask);
				// Tasks without a source file are labelled with the GENERATED status name and get
				// GENERATED status instead of SELECTED.
				String fileName = "";
				if (legalTask.file != null) {
					fileName = legalTask.file.getAbsolutePath();
				} else {
					fileName = EnhanceSelectTask.SelectionStatus.GENERATED.toString();
				}
				EnhanceSelectTask.SelectionStatus selection = EnhanceSelectTask.SelectionStatus.SELECTED;
				if (fileName.equals(EnhanceSelectTask.SelectionStatus.GENERATED.toString())) {
					selection = EnhanceSelectTask.SelectionStatus.GENERATED;
				}
				EnhanceSelectTask task = new EnhanceSelectTask(unMaskedTask, fileName, legalTask.lineNumber, selection);
				allTasks.add(task);
			}
		}
		return allTasks;
	}

	/**
	 * Reorders a trace task into model attribute order through the mask; model attributes the mask
	 * maps to -1 get null. Example: three model attributes, mask 0→2, 1→-1, 2→0, task [a,b,c]
	 * gives [c,null,a]. A null mask returns the task itself.
	 */
	public Task unmaskTask(Task task, AttributeMask mask) {
		if(mask == null) {
			return task;
		}
		int size = model.getAttributes().size();
		ArrayList<String> result = new ArrayList<String>(size);
		for (int i=0; i< size; i++) {
			int taskIdx = mask.getTaskEntryForModelEntry(i);
			if (taskIdx>-1) {
				result.add(task.getValueAt(taskIdx));
			} else {
				result.add(null); //standard DI
			}
		}
		return new StringArrayTask(result, task.isGenerated());
	}

	/**
	 * Counts the requirement tuples this task covers that no other task in the test plan covers,
	 * for one path. attrNames, when non-null, limits the tuples to those whose attributes are all
	 * in it.
	 */
	public int getNumUniquelyCovered(Task task, List<Task> testPlan, List<Integer> attrNames, boolean goodPath) {

		int numUnique = 0;

		// List.remove drops only the first entry equal to the task, so a duplicate of it still
		// counts as another covering test.
		List<Task> testPlanMinusTask = new ArrayList<Task>(testPlan);
		testPlanMinusTask.remove(task);

		AttributesTupleIterator iter = new AttributesTupleIterator(goodPath?coverageRequirementsForGoodPath:coverageRequirementsForBadPath);
		while(iter.hasNext()) {
			CoverageAttributeTuple attrTuple = iter.next();
			boolean toContinue = false;
			if(attrNames != null && !attrNames.containsAll(attrTuple.attributeIndices)) {
				continue;
			}
			int [] attrIndices = new int[ attrTuple.attributeIndices.size() ];
			int i = 0;
			List<String> values = new ArrayList<String>(attrTuple.attributeIndices.size());
			for (Integer ind : attrTuple.attributeIndices) {
				attrIndices[i++] = ind;
				values.add(task.getValueAt(ind));
				// A task with no value for any tuple attribute cannot cover that tuple, so the
				// tuple is skipped.
				if (task.getValueAt(ind) == null) {
					toContinue = true;
					break;
				}
			}

			if (toContinue) {
				continue;
			}

			// isCovered reads the generated tuple by position 0..k-1 and the test task by model
			// index, so generateTask is expected to return the values in attrIndices order.
			Task tuple = null;
			try {
				tuple = model.getTasks().getTaskGenerator().generateTask(values, attrIndices);
			} catch (IllegalRepresentationException e) {
				throw new AssertionError(e);
			}

			// Good path counts combinations without negative combinations, bad path those with a single one
			CombinationStatus status = 
					model.getNegativeCombinations().checkValueCombination(values, attrTuple.attributeIndices, null);
			// && binds tighter than ||, so this reads (goodPath and EMPTY) or (not goodPath and
			// SINGLE_COMBINATION).
			if(goodPath && status == CombinationStatus.EMPTY || !goodPath && status == CombinationStatus.SINGLE_COMBINATION) {

				// stopAtFirst makes the count 0 or 1, enough to decide uniqueness.
				int numCovered = getNumCovered(tuple, attrIndices, testPlanMinusTask, true);
				if (numCovered == 0) {
					numUnique++;
				}
			}
		}

		return numUnique;
	}

	/**
	 * Counts plan tasks whose values at indices equal the tuple's positional values; with
	 * stopAtFirst it stops after the first match.
	 */
	public int getNumCovered(Task tuple, int[] indices, List<Task> testPlan, boolean stopAtFirst) {
		int res = 0;
		for (Task t : testPlan) {
			if (isCovered(tuple, indices, t)) {
				res++;
				if (stopAtFirst && res == 1) {
					break;
				}
			}
		}
		return res;
	}

	/**
	 * Position i of the tuple is compared with model index indices[i] of the task; any mismatch
	 * means not covered.
	 */
	private boolean isCovered(Task tuple, int[] indices, Task task) {
		for (int i=0; i<indices.length; i++) {
			if (!(tuple.getValueAt(i).equals(task.getValueAt(indices[i])))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tells whether every assignment of the negative combination nc over the given attributes
	 * already appears among the bad-path trace combinations; false when those were never computed
	 * or have no entry for these attributes.
	 */
	public boolean isNegativeCombinationInTraceCombinations(List<Integer> ncAttrsIndicesList,ValueCombination nc) {
		if(badPathTraceCombinationsGivenRequirements == null) {
			return false;
		}
		// The lookup key uses the attribute list as both the attribute and negative-combination
		// lists with goal 1, so it only matches a tuple stored under exactly that shape.
		CoverageAttributeTuple ncTuple = new CoverageAttributeTuple(ncAttrsIndicesList,ncAttrsIndicesList,1);
		BDD ncAttrsTraceCombinations = badPathTraceCombinationsGivenRequirements.get(ncTuple);
		if(ncAttrsTraceCombinations == null) {
			return false;
		}
		// Builds nc as the conjunction of one var=value BDD per attribute, taking values by
		// position in the attribute list.
		BDD ncBdd = model.getBddPackage().TRUE();
		for(int i=0; i < nc.size(); i++) {
			String val = nc.get(i);
			BDD bddForVarValue = bddPackage.getBddForVarValue(ncAttrsIndicesList.get(i),val);
			ncBdd = ncBdd.and(bddForVarValue);
		}
		// trace AND nc equals nc exactly when nc implies the trace set, that is, nc lies wholly
		// inside the observed combinations.
		return ncAttrsTraceCombinations.and(ncBdd).equals(ncBdd);
	}

}

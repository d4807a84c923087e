package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.focusData.traces.DBTasksIterator;
import com.ibm.focus.focusData.utils.DbDetails;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.model.cp.BddJddWrapper.BDD;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CartesianProductRestrictions;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.DontCareCombinations;
import com.ibm.focus.model.cp.ValueCombinations;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor.AttributesTupleIterator;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple;
import com.ibm.focus.traces.AttributeMask;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.ExplicitTasksIterator;
import com.ibm.focus.traces.IReportDifferentAttributes;
import com.ibm.focus.traces.IReportIllegalTasks;
import com.ibm.focus.traces.ITuplesCollector;
import com.ibm.focus.traces.IllegalTaskInfo;
import com.ibm.focus.traces.IllegalTaskInfo.IllegalTasksEncounteredException;
import com.ibm.focus.traces.TasksIterator;
import com.ibm.focus.traces.TasksIterator.IllegalIteratedTask;
import com.ibm.focus.traces.TasksIterator.IteratedTask;
import com.ibm.focus.traces.TasksIterator.LegalIteratedTask;
import com.ibm.focus.traces.TraceFileIterator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Main class for extracting tuples from tests, according to coverage
 * requirements. Can also collect some other information required by algorithms,
 * like tasks and partial tasks. Can work with existing tasks or with files that
 * contain tasks.
 */

public class TuplesCollector implements ITuplesCollector {

  // map to keep current covered combinations, updated while reading the files

  private final CartesianProductModel model;
  private final CartesianProductRestrictions constraints;
  private BddJddWrapper bddPackage;
  private Map<CoverageAttributeTuple, BDD> tuple2CoveredCombinationsGoodPath = new HashMap<CoverageAttributeTuple, BDD>();
  /**
   * Stays null unless bad path requirements are given and non-empty, so getTuples(false) then
   * returns null.
   */
  private Map<CoverageAttributeTuple, BDD> tuple2CoveredCombinationsBadPath = null;
  private SortedMap<Task, IllegalTaskInfo> illegalTasksInfo;

  // 'bunch' of information, calculated on demand (= if the corresponding flag
  // is true)

  private boolean collectFullTasks;
  private BDD allTasksGood;
  private BDD allTasksBad;

  // seed tasks and all tasks for seeds. Used to save time in combinatorial
  // testing with seed, since we first compute once everything that is
  // independent from the seed.
  private List<LegalIteratedTask> seedTasksGood;
  private List<LegalIteratedTask> seedTasksBad;
  private List<LegalIteratedTask> fullForSeedTasksGood;
  private List<LegalIteratedTask> fullForSeedTasksBad;

  private DontCareCombinations dontCares;

  // some counters and flags
  private int totalNumberOfGoodPathTests = 0;
  private int totalNumberOfBadPathTests = 0;
  private int numberOfUniqueGoodPathTests = 0;
  private int numberOfUniqueBadPathTests = 0;
  private int totalIllegalTestsCount = 0;
  private boolean considerNegativeValues;
  private HashSet<Task> tasksCache;
  private boolean tuplesSkippedDueToMissingEntries;
  private boolean fullTasksCollectionCancelled; // indicates that the collection
                                                // of full tasks was stopped,
                                                // because a partial task
                                                // was encountered
  private boolean treatMissingAttributesAsWildcards;
  private boolean missingAttributesEncountered;

  
  private static final int CACHE_SIZE = 1000;
  
  /**
   * Constructor - sets the model, allocates structures
   */
  public TuplesCollector(CartesianProductModel model, Restrictions constr,
      CoverageRequirements goodPathRequirements, CoverageRequirements badPathRequirements,
      boolean collectFull, DontCareCombinations dontCares,
      boolean treatMissingEntriesAsWildcards) {

    this.model = model;
    this.collectFullTasks = collectFull;
    this.dontCares = dontCares;

    // The cast requires the restrictions to be a CartesianProductRestrictions instance; any other
    // kind fails here with a ClassCastException.
    constraints = (CartesianProductRestrictions) constr;
    treatMissingAttributesAsWildcards = treatMissingEntriesAsWildcards;

    bddPackage = model.getBddPackage();
    allTasksGood = bddPackage.FALSE();
    allTasksBad = bddPackage.FALSE();
    
    seedTasksGood = new ArrayList<LegalIteratedTask>();
    seedTasksBad = new ArrayList<LegalIteratedTask>();
    fullForSeedTasksGood = new ArrayList<LegalIteratedTask>();
    fullForSeedTasksBad = new ArrayList<LegalIteratedTask>();
    
    if (goodPathRequirements != null && !goodPathRequirements.isEmpty()) {

       AttributesTupleIterator attrTupleIter = new AttributesTupleIterator(goodPathRequirements);
      while (attrTupleIter.hasNext()) {

        tuple2CoveredCombinationsGoodPath.put(attrTupleIter.next(), bddPackage.FALSE());
      }
    }
    
    
    if (badPathRequirements != null && !badPathRequirements.isEmpty()) {
      tuple2CoveredCombinationsBadPath = new HashMap<CoverageAttributeTuple, BDD>();

      AttributesTupleIterator attrTupleIter = new AttributesTupleIterator(badPathRequirements);
      while (attrTupleIter.hasNext()) {

        tuple2CoveredCombinationsBadPath.put(attrTupleIter.next(), bddPackage.FALSE());
      }
      // Negative values are considered only when there are bad path tuples to fill. Otherwise
      // every legal task is counted as a good path test.
      considerNegativeValues = true;
    } else {
      considerNegativeValues = false;
    }
    
    illegalTasksInfo = new TreeMap<Task, IllegalTaskInfo>();
    // Cache of recently handled tasks. It only skips repeated tuple updates, because OR-ing the
    // same tuple BDD again changes nothing.
    tasksCache = new HashSet<Task>(CACHE_SIZE);
    tuplesSkippedDueToMissingEntries = false;
    fullTasksCollectionCancelled = false;
    missingAttributesEncountered = false;
  }

  /**
   * Handle test - check if legal and update report generators info
   * 
   */
private boolean handleOneTask(IteratedTask iterTask, boolean collectSeed, boolean collectFullForSeed) {

    // Set when a needed attribute is in the mask but has a null value. The method then returns
    // false, and the caller records that tuples were skipped.
    boolean missingValuesEncountered = false;
    
    // handle illegal task:
    
    if (!iterTask.legal) {
        
        IllegalIteratedTask illegalTask = (IllegalIteratedTask) iterTask;
        addIllegalTask(illegalTask);
        // An illegal task never reports missing values, so this always returns true.
        return !missingValuesEncountered;
    }

    // handle legal test
    LegalIteratedTask legalTask = (LegalIteratedTask) iterTask;

    // update test counters
    if (considerNegativeValues && legalTask.hasNegativeEntries) {
      totalNumberOfBadPathTests++;
    } else {
      totalNumberOfGoodPathTests++; 
    }
    
    // A task is partial if any model attribute is missing from its mask or has a null value.
    boolean isPartial = isPartial(legalTask);

    // update 'global' data structures for good path

    // allTasks, partialTasks, seed, fullTasks

    if (collectFullTasks) {
      if (isPartial) {
        // One partial task stops full task collection for the rest of the run and empties the
        // collected sets. Unique counts then fall back to the totals in finalizeComputation.
        cancelFullTasksCollection();
      } else { // full legal test

        if (!legalTask.hasNegativeEntries) {
          // taskBDD AND allTasks equals taskBDD only when the task is already in the set. An exact
          // duplicate returns early, before seed lists and tuples are updated. The total counters
          // were already incremented above.
          if (allTasksGood.and(legalTask.taskBDD).equals(legalTask.taskBDD)) {
            // we have seen this test before, no need to proceed
            return true;
          } else {
            allTasksGood = allTasksGood.or(legalTask.taskBDD);
            numberOfUniqueGoodPathTests++;
          }
        } else {
          if (allTasksBad.and(legalTask.taskBDD).equals(legalTask.taskBDD)) {
            // we have seen this test before, no need to proceed
            return true;
          } else {
            allTasksBad = allTasksBad.or(legalTask.taskBDD);
            numberOfUniqueBadPathTests++;
          }
        }
      }
    }
    // update seed list, if we collect seed info
    if (collectSeed) {
      // Partial tasks are kept as seed. Full tasks are kept only when collectFullForSeed is set.
      if (isPartial) {
        if (!legalTask.hasNegativeEntries) {
          seedTasksGood.add(legalTask);
        } else {
          seedTasksBad.add(legalTask);
        }
      } else { // full task
        if (collectFullForSeed) {
          if (!legalTask.hasNegativeEntries) {
            fullForSeedTasksGood.add(legalTask);
          } else {
            fullForSeedTasksBad.add(legalTask);
          }
        }
      }
    }

    // update tuples collections
    
    if (tasksCache.contains(legalTask.task)) {
      // we saw this task in the cache
      return true;
    }

    // When the cache reaches CACHE_SIZE entries it is emptied rather than evicted one by one.
    // Tasks seen earlier are then processed again, which is harmless.
    if (tasksCache.size() == CACHE_SIZE) {
      tasksCache.clear(); // clear the cache when it gets too large      
    }

    tasksCache.add(legalTask.task);
    
    if (!legalTask.hasNegativeEntries) {
      
      for (Entry<CoverageAttributeTuple, BDD> entry : tuple2CoveredCombinationsGoodPath
          .entrySet()) {
          // update tuple coverage with current test
          // Convert the tuple to the BDD representation and add it to the set.
          List<Integer> currentAttrs = entry.getKey().attributeIndices;
          
          List<String> currentValues = new ArrayList<String>(currentAttrs.size());
          
          // TRUE is the neutral start for the AND chain. Each present attribute adds one var=value
          // conjunct.
          BDD currentTupleBDD = bddPackage.TRUE();
          boolean fullTuple = true;
          
          for (int attrInd : currentAttrs) {
  
              // The mask may place a model attribute at another task position, or omit it, in
              // which case -1 is returned.
              int ind = getTaskEntryForModelEntry(attrInd, legalTask.mask);
              if (ind == -1) { // attribute is not in the mask
                  missingAttributesEncountered = true;
                  if (!treatMissingAttributesAsWildcards) {
                      fullTuple = false;
                      break;
                  }
                  // With wildcards the attribute adds no conjunct, so all of its values count as
                  // covered. For tuple (a,b) with b absent and a=x, every (x, b-value) pair is
                  // added.
                  continue;
              }
              String currentVal = legalTask.task.getValueAt(ind);
              // A null value means the task gives no value for this attribute. The tuple is
              // skipped whatever the wildcard setting is.
              if (currentVal == null) {
                  fullTuple = false;
                  missingValuesEncountered = true;
                  break;
              }
              currentTupleBDD = currentTupleBDD.and(bddPackage.getBddForVarValue(attrInd,
                  currentVal));
              currentValues.add(currentVal);
      
          } 
  
          if (fullTuple) { // we found a full activation tuple
              // we encode everything according to variable order of the model in
              // order of variable index, so no need for exact value combination
              // matching.
              
              BDD newTuples = entry.getValue().or(currentTupleBDD);
              entry.setValue(newTuples);
          }
  
      }
      
    } else {

      // Reached only for tasks with negative entries. This map is filled only when bad path
      // requirements exist.
      for (Entry<CoverageAttributeTuple, BDD> entry : tuple2CoveredCombinationsBadPath.entrySet()) {
          // Convert the tuple to the BDD representation and add it to the set.
          List<Integer> currentAttrs = entry.getKey().attributeIndices;
          BDD currentTupleBDD = bddPackage.TRUE();
          List<String> currentValues = new ArrayList<String>(currentAttrs.size());
          List<Integer> presentAttrs = new ArrayList<Integer>(currentAttrs.size());
          boolean fullTuple = true;
  
          for (int attrInd : currentAttrs) {
  
              int ind = getTaskEntryForModelEntry(attrInd, legalTask.mask);
              if (ind == -1) { // attribute is not in the mask
                  missingAttributesEncountered = true;
                  if (!treatMissingAttributesAsWildcards) {
                      fullTuple = false;
                      break;
                  }
                  continue;
              }
              presentAttrs.add(attrInd);
              
              String currentVal = legalTask.task.getValueAt(ind);
              if (currentVal == null) {
                  fullTuple = false;
                  missingValuesEncountered = true;
                  break;
              }
              currentTupleBDD = currentTupleBDD.and(bddPackage.getBddForVarValue(attrInd,
                  currentVal));
              currentValues.add(currentVal);
      
          } 
  
          // A bad path tuple is counted only when its values give SINGLE_COMBINATION for the
          // tuple's negative combination. Values that match no negative combination, or several,
          // add nothing.
          if (fullTuple && model.getNegativeCombinations().checkValueCombination(
              currentValues, presentAttrs, entry.getKey().negativeCombination) == ValueCombinations.CombinationStatus.SINGLE_COMBINATION) {
              
              BDD newTuples = entry.getValue().or(currentTupleBDD);
              entry.setValue(newTuples);
          }
      }
    } 

    return !missingValuesEncountered;
}

  /**
   * Checks every model attribute, not only those in the coverage tuples.
   */
  private boolean isPartial(LegalIteratedTask legalTask)
  {
    
    // Check for partial tasks - we save them in a separate data structure for
    // combinatorial algorithms with seed,
    for (int i = 0; i < model.getAttributes().size(); i++) {
        int ind = getTaskEntryForModelEntry(i, legalTask.mask);
        if (ind == -1) {
            return true;
        }
        String val = legalTask.task.getValueAt(ind);
        if (val == null) {
            return true;
        }
    }
    return false;
  }

  private void cancelFullTasksCollection() {
    collectFullTasks = false;
    // Reset to FALSE so getFullTasks never returns a partial set after cancellation.
    allTasksGood = bddPackage.FALSE();
    allTasksBad = bddPackage.FALSE();
    fullTasksCollectionCancelled = true;        
  }

  /**
   * Identical illegal tasks share one IllegalTaskInfo entry and accumulate file locations. The
   * total count still grows on every occurrence.
   */
  private void addIllegalTask(IllegalIteratedTask illegalTask)
  {
    // The TreeMap needs Task instances to be mutually comparable.
    IllegalTaskInfo currTaskLocations = illegalTasksInfo.get(illegalTask.task);
    if (currTaskLocations == null) {
      currTaskLocations = new IllegalTaskInfo(illegalTask.illegalityReason,
      illegalTask.detailedDescription, illegalTask.illegalIndices,
          illegalTask.mask);
      illegalTasksInfo.put(illegalTask.task, currTaskLocations);
    }
    currTaskLocations.addLocationInFile(illegalTask.file, illegalTask.lineNumber);
    totalIllegalTestsCount++;
  }
  
  private int getTaskEntryForModelEntry(int ind, AttributeMask mask) {
    // A null mask means task entries are in model attribute order.
    return mask == null ? ind : mask.getTaskEntryForModelEntry(ind);
  }

  /**
   * Method for collecting data from exising tests represented as tasks
   * 
   * @param existingTestsExplicit
   *          - tasks
   * @param illegalsReporter
   *          - reporter of the illegal tasks
   */
  public void extractFromTasks(
      Collection<Task> existingTestsExplicit, IReportIllegalTasks illegalsReporter  ) 
        throws IllegalTaskInfo.IllegalTasksEncounteredException, DifferentAttributesEncounteredException, ErrorMessageException {
    ExplicitTasksIterator iter = new ExplicitTasksIterator(model, constraints,
        considerNegativeValues, existingTestsExplicit);
    
    extractFromTasksIterator(iter, false, false, illegalsReporter);
  }

  public void extractFromTasksIterator(TasksIterator iter, boolean collectSeed, boolean collectFullForSeed,IReportIllegalTasks illegalsReporter)
            throws IllegalTaskInfo.IllegalTasksEncounteredException, DifferentAttributesEncounteredException, ErrorMessageException {

    while (iter.hasNext()) {

        IteratedTask nextTask;
        try {
            nextTask = iter.next();
        }
        catch (Exception e) {
            // Any iterator failure is rethrown as ErrorMessageException, carrying the underlying
            // cause when one exists.
            if (e.getCause() != null)
                throw new ErrorMessageException(e.getCause());
            throw new ErrorMessageException("Exception in tasks iterator: " + e.getMessage());
        }
        if (!handleOneTask(nextTask, collectSeed, collectFullForSeed))
        {
            // This flag is sticky. One task with a missing value marks the whole run.
            tuplesSkippedDueToMissingEntries = true;
        }
    }
  
    // Checked only after all tasks are consumed. When it throws, finalizeComputation does not run,
    // so don't cares stay in the tuples and illegal tasks are not reported.
    if (iter.differentAttributesEncountered()) {
        throw new DifferentAttributesEncounteredException("Different Attributes Encountered");
    }
    
    // do the final computing and reporting
    finalizeComputation(illegalsReporter);

  }

  /**
   * Method for collecting statistics from log files. This method will read all
   * files passed to it to provide an overview of the coverage as indicated by
   * the files.
   * 
   * @param files
   *          - data files.
   * 
   * @throws ErrorMessageException
   *           - in case of format problems.
   */
  public void readFiles(Collection<File> files, boolean collectSeedBDD,
      boolean collectFullForSeed, IReportIllegalTasks illegalsReporter,
      IReportDifferentAttributes differentAttibutesReporter)
      throws ErrorMessageException, IOException,
      IllegalTaskInfo.IllegalTasksEncounteredException, DifferentAttributesEncounteredException {

    TraceFileIterator iter = new TraceFileIterator(model, constraints,
        considerNegativeValues, files, differentAttibutesReporter);
    
    extractFromTasksIterator(iter, collectSeedBDD, collectFullForSeed, illegalsReporter);
  }

  private void finalizeComputation(IReportIllegalTasks illegalsReporter) 
    throws IllegalTasksEncounteredException
  {
    
    // Removes don't care combinations, including those defined on subsets of the tuple's
    // attributes, from what counts as covered.
    if (dontCares != null && !dontCares.isEmpty()) {
      for (Entry<CoverageAttributeTuple, BDD> entry : tuple2CoveredCombinationsGoodPath.entrySet()) {
        List<Integer> attrs = entry.getKey().attributeIndices;
        BDD updated = entry.getValue().and(
            dontCares.getDontCaresForAttrSetIncludingSubsets(attrs, bddPackage).not());
        entry.setValue(updated);
      }
      
      if (tuple2CoveredCombinationsBadPath != null) {
        
        for (Entry<CoverageAttributeTuple, BDD> entry : tuple2CoveredCombinationsBadPath.entrySet()) {
          List<Integer> attrs = entry.getKey().attributeIndices;
          BDD updated = entry.getValue().and(
                  dontCares.getDontCaresForAttrSetIncludingSubsets(attrs,bddPackage).not());
          entry.setValue(updated);
        }
      }
    }
    
   // if not collecting all tests, then test numbers are equal to legal test numbers 
   if (!collectFullTasks) {
      numberOfUniqueGoodPathTests = totalNumberOfGoodPathTests; 
      numberOfUniqueBadPathTests = totalNumberOfBadPathTests; 
   }
   
    // Without a reporter, illegal tasks are still reported through the logging reporter.
    if (totalIllegalTestsCount > 0) {
      if (illegalsReporter != null) {
        illegalsReporter.reportIllegalTasks(illegalTasksInfo, model);
      } else {
        new LogIllegalTasksReporter().reportIllegalTasks(illegalTasksInfo,
            model);
      }
    }
  }

  public Map<Task, IllegalTaskInfo> getIllegaltasks() {
    return illegalTasksInfo;
  }

  @Override
  public BDD getFullTasks(boolean goodPath) {
    if (goodPath) {
      return allTasksGood;
    } else {
      return allTasksBad;
    }
  }

    
  public List<LegalIteratedTask> getSeedTasks(boolean goodPath) {
    if (goodPath) {
      return seedTasksGood;
    } else {
      return seedTasksBad;
    }
  }

  public List<LegalIteratedTask> getAllTasksForSeed(boolean goodPath) {
    if (goodPath) {
      return fullForSeedTasksGood;
    } else {
      return fullForSeedTasksBad;
    }
  }

  @Override
  public Map<CoverageAttributeTuple, BDD> getTuples(boolean goodPath) {
    if (goodPath) {
      return tuple2CoveredCombinationsGoodPath;
    } else {
      return tuple2CoveredCombinationsBadPath;
    }
  }

  public int getTotalNumberOfGoodPathTests() {
    return totalNumberOfGoodPathTests;
  }

  public int getTotalNumberOfBadPathTests() {
    return totalNumberOfBadPathTests;
  }

  public int getNumberOfIllegalTests() {
    return totalIllegalTestsCount ;
  }

  public int getNumberOfUniqueGoodPathTests() {
    return  this.numberOfUniqueGoodPathTests;
  }

  public int getNumberOfUniqueBadPathTests() {
    return  this.numberOfUniqueBadPathTests;
  }

  public boolean getTuplesSkippedDueToMissingEntries() {
    return tuplesSkippedDueToMissingEntries;
  }
  
  public boolean getFullTaskCollectionCancelled() {
    return fullTasksCollectionCancelled;
  }
  
  public boolean getMissingAttributesEncountered() {
    return missingAttributesEncountered;
  }

  /**
   * Writes the tasks from the database into a file in the model's reports
   * inputs folder and collects the data from that file.
   * 
   * @param dataDbDetails
   * @throws ErrorMessageException
   * @throws IllegalTasksEncounteredException
   * @throws IOException
   * @throws DifferentAttributesEncounteredException 
   */
  public void extractFromDB(DbDetails dataDbDetails, boolean collectSeedBDD,
      boolean collectFullForSeed, IReportIllegalTasks illegalsReporter,
      IReportDifferentAttributes differentAttibutesReporter) throws ErrorMessageException,
      IllegalTaskInfo.IllegalTasksEncounteredException, IOException, DifferentAttributesEncounteredException {
    
    // The database tasks are first written to a file in the reports inputs folder. That file is
    // then read like any other trace file.
    File dbOutputDirPath = model.getParentProject().createAndGetArtifactSubFolder(
        CartesianProductModelProject.ModelProjectArtifactType.REPORTS_INPUTS);

    DBTasksIterator iter = new DBTasksIterator(model, constraints, considerNegativeValues,
        dataDbDetails, dbOutputDirPath, true);
    iter.DbToFile();
    ArrayList<File> files = new ArrayList<File>();
    files.add(iter.dbTasksOutFile);
    readFiles(files, collectSeedBDD, collectFullForSeed, illegalsReporter,
        differentAttibutesReporter);
  }


}

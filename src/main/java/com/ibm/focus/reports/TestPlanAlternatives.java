/*
 * Builds and reports alternative test plans for a combinatorial model, starting from a suite of
 * existing tests. The constructor reads the existing tests through two input processors, a plain
 * one and a seeding one. It then computes a from-scratch design and the current coverage, plus
 * whichever of holes, selection, enhancement, enhance-select and modify-enhance-select the flags
 * request, and stores every result in fields. Enhance-select runs a selection over the view built
 * by EnhancementAndOriginalTasks and its iterator, which yields enhancement tasks first and then
 * the legal existing tests. The inner exporter reads the stored results from its enclosing
 * instance to write an HTML page with summaries, tables, charts and linked test-plan files, and
 * can then zip what its last export wrote.
 */
package com.ibm.focus.reports;

import static com.ibm.focus.model.cp.CoverageRequirements.COV_REQS_BADPATH_COLUMNS;
import static com.ibm.focus.model.cp.CoverageRequirements.COV_REQS_GOODPATH_COLUMNS;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.AbstractExporter;
import com.ibm.focus.export.Exporter;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.export.TestPlanExporter;
import com.ibm.focus.focusData.utils.DbDetails;
import com.ibm.focus.gui.reports.TestPlanAlternativesChart;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CartesianProductModelProject.ModelProjectArtifactType;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.CoverageRequirements.CoverageRequirementsExporter;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor.BadPathHandling;
import com.ibm.focus.reports.SubsetHoles.SubsetHolesInput;
import com.ibm.focus.reports.ctdInputs.CtdEnhancementInput;
import com.ibm.focus.reports.ctdInputs.CtdFromScratchInput;
import com.ibm.focus.reports.ctdInputs.CtdInput;
import com.ibm.focus.reports.ctdInputs.CtdSolution;
import com.ibm.focus.reports.decoration.CucumberTestPlanExporter;
import com.ibm.focus.traces.AttributeMask;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IReportDifferentAttributes;
import com.ibm.focus.traces.IReportIllegalTasks;
import com.ibm.focus.traces.IllegalTaskInfo.IllegalTasksEncounteredException;
import com.ibm.focus.traces.TasksIterator;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.IProgressListener;
import com.ibm.focus.utils.LimitedVersionExceptions.DisabledFeatureException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedExportException;
import com.ibm.focus.utils.OperationInterruptedException;
import com.ibm.focus.utils.WeakHashSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All results are computed in the constructor, so construction can be slow and can throw; the
 * getters below only return stored values.
 */
public class TestPlanAlternatives {
// TEST PLANS ALTERNATIVES 
	
		public static final String REPORT_NAME = "Test Plan Alternatives";
		/**
		 * Report name passed to UsageReportSender when the existing tests come from a database
		 * source instead of files.
		 */
		private static final String TPA_FROM_DB_REPORT_NAME = "FOCUSData_TPAWithDBTrace";  
	
		/**
		 * Coverage of the existing tests, read once from the plain input processor by
		 * computeCurrentCoverage and printed with one decimal and a percent sign.
		 */
		private double goodPathCoverage;
		private double badPathCoverage;
		/**
		 * Shared by every computation and by the exporter; the exporter also reaches the project
		 * folders through it.
		 */
		private CartesianProductModel model;
		private Restrictions constraints;
		/**
		 * Goal sets handed unchanged to both input processors, the holes input and the
		 * coverage-requirements export.
		 */
		private CoverageRequirements goodPathCoverageGoals;
		private CoverageRequirements badPathCoverageGoals;
		
		/**
		 * Collection view whose only working operation is iteration: every other method throws
		 * UnsupportedOperationException, so any consumer that calls size, contains or similar
		 * fails. Each iterator() call starts a new pass with its own trace iterator. Checked
		 * exceptions from building that iterator are rethrown wrapped in RuntimeException, because
		 * Iterable.iterator declares none.
		 */
		public static class EnhancementAndOriginalTasks implements Collection<Task> {
			
			private CombinatorialAlgorithmsInputProcessor inputProcessor;
			private CtdSolution enhancementSolution ;
			
			public EnhancementAndOriginalTasks(
					CombinatorialAlgorithmsInputProcessor inputProcessor,
					CtdSolution originalAndEnhancement) {
				super();
				this.inputProcessor = inputProcessor;
				this.enhancementSolution = originalAndEnhancement;
			}

			/* (non-Javadoc)
			 * @see java.lang.Iterable#iterator()
			 */
			@Override
			public Iterator<Task> iterator() {
				try {
					return new EnhancementAndOriginalTasksIterator(inputProcessor, enhancementSolution);
				} catch (IOException e) {
					throw new RuntimeException(e);
				} catch (ErrorMessageException e) {
					throw new RuntimeException(e);
				} catch (DifferentAttributesEncounteredException e) {
					throw new RuntimeException(e);
				}
			}
			
			
			/* (non-Javadoc)
			 * @see java.util.Collection#add(java.lang.Object)
			 */
			@Override
			public boolean add(Task object) {
				throw new UnsupportedOperationException();
				
			}
			
			/* (non-Javadoc)
			 * @see java.util.Collection#addAll(java.util.Collection)
			 */
			@Override
			public boolean addAll(Collection<? extends Task> collection) {
				throw new UnsupportedOperationException();
				
			}
			
			/* (non-Javadoc)
			 * @see java.util.Collection#clear()
			 */
			@Override
			public void clear() {
				throw new UnsupportedOperationException();
				
			}
			
			/* (non-Javadoc)
			 * @see java.util.Collection#contains(java.lang.Object)
			 */
			@Override
			public boolean contains(Object object) {
				throw new UnsupportedOperationException();
				
			}
			
			/* (non-Javadoc)
			 * @see java.util.Collection#containsAll(java.util.Collection)
			 */
			@Override
			public boolean containsAll(Collection<?> collection) {
				throw new UnsupportedOperationException();
				
			}
			
			/* (non-Javadoc)
			 * @see java.util.Collection#isEmpty()
			 */
			@Override
			public boolean isEmpty() {
				throw new UnsupportedOperationException();
				
			}
			
			
			/* (non-Javadoc)
			 * @see java.util.Collection#remove(java.lang.Object)
			 */
			@Override
			public boolean remove(Object object) {
				throw new UnsupportedOperationException();
				
			}
			
			/* (non-Javadoc)
			 * @see java.util.Collection#removeAll(java.util.Collection)
			 */
			@Override
			public boolean removeAll(Collection<?> collection) {
				throw new UnsupportedOperationException();
				
			}
			
			/* (non-Javadoc)
			 * @see java.util.Collection#retainAll(java.util.Collection)
			 */
			@Override
			public boolean retainAll(Collection<?> collection) {
				throw new UnsupportedOperationException();
				
			}
			
			/* (non-Javadoc)
			 * @see java.util.Collection#size()
			 */
			@Override
			public int size() {
				throw new UnsupportedOperationException();
				
			}
			
			/* (non-Javadoc)
			 * @see java.util.Collection#toArray()
			 */
			@Override
			public Object[] toArray() {
				throw new UnsupportedOperationException();
				
			}
			
			/* (non-Javadoc)
			 * @see java.util.Collection#toArray(T[])
			 */
			@Override
			public <T> T[] toArray(T[] array) {
				throw new UnsupportedOperationException();
				
			}

		}
		
		/**
		 * Yields the good-path tasks of the given solution, then its bad-path tasks, then the
		 * legal tasks from the existing-tests trace, each passed through unmaskTask with the mask
		 * current at that trace position. Illegal trace tasks are skipped. The upcoming task is
		 * always held in next, primed by the constructor, so hasNext is only a null check.
		 */
		public static class EnhancementAndOriginalTasksIterator  implements Iterator<Task>
		{
			/**
			 * The two solution iterators are drained before this trace iterator is touched, which
			 * fixes the output order.
			 */
			final TasksIterator traceIter;
			final Iterator<Task> goodPathSolutionIter;
			final Iterator<Task> badPathSolutionIter;
			
			/**
			 * The task the following next() call returns; null marks the end of iteration.
			 */
			Task next; 
			private CombinatorialAlgorithmsInputProcessor inputProcessor;
			
			private EnhancementAndOriginalTasksIterator(CombinatorialAlgorithmsInputProcessor inputProcessor, CtdSolution originalAndEnhancement) throws IOException, ErrorMessageException, DifferentAttributesEncounteredException {
				this.inputProcessor = inputProcessor;
				// Each instance gets a fresh trace iterator, so separate iterations over the same
				// view do not share a position.
				this.traceIter = inputProcessor.getTraceIterator(false);
				this.goodPathSolutionIter = originalAndEnhancement.goodPathSolution.iterator();
				this.badPathSolutionIter = originalAndEnhancement.badPathSolution.iterator();
				// Priming here makes hasNext correct before the first call to next().
				computeNext();
			}
			
			/* (non-Javadoc)
			 * @see java.util.Iterator#hasNext()
			 */
			@Override
			public boolean hasNext() {
				if (next != null)
					return true;
				return false;
			}

			/* (non-Javadoc)
			 * @see java.util.Iterator#next()
			 */
			@Override
			public Task next() {
				// Returns the primed task and then primes the one after it, so a failure while
				// reading ahead surfaces on this call rather than on the following one. Once
				// exhausted it returns null without throwing.
				Task ret = next;
				try {
					computeNext();
				} catch (ErrorMessageException e) {
					// Need to wrap this in a runtime exception, so it can be sent up...
					// The Iterator API declares only RuntimeExceptions; and no checked 
					// Exception.
					throw new RuntimeException(e);
				}
				return ret;
			}

			private void computeNext()
				throws ErrorMessageException
			{
				// Each solution list is emptied completely before the next source is used, giving
				// the order good path, bad path, existing tests.
				if (goodPathSolutionIter.hasNext())
					next = goodPathSolutionIter.next();
				else if (badPathSolutionIter.hasNext())
					next = badPathSolutionIter.next();
				else {
					// what is left in the traces?
					next = null;
					// Walks the trace until a legal task turns up; if the trace ends first, next
					// stays null and iteration is over.
					while( traceIter.hasNext()) {
						// The mask is read before the iterator advances and is then paired with
						// the task that this next() call returns.
						AttributeMask mask = traceIter.getMask();
						TasksIterator.IteratedTask it;
						try {
							it = traceIter.next();
						} catch(Exception e) {
							// When the caught exception wraps a cause, that cause becomes the
							// reported error; otherwise only the caught exception's message is
							// kept in a new text.
							if (e.getCause() != null) {
								throw new ErrorMessageException(e.getCause());
							}
							else {
								throw new ErrorMessageException("Exception in tasks iterator: "+e.getMessage());
							}
							
						}
						// Only legal tasks are returned; an illegal one falls through and the loop
						// moves on to the following trace entry.
						if (it.legal) {
							next = inputProcessor.unmaskTask(it.task, mask);
							break;
						}
					}
					// has the traces iterator given us a real next?
					if (next == null && traceIter.hasNext()) {
						AttributeMask mask = traceIter.getMask();
						TasksIterator.IteratedTask it = traceIter.next();
						if (it.legal)
							next = inputProcessor.unmaskTask(it.task, mask);							
					}
				}
			}
			
			/* (non-Javadoc)
			 * @see java.util.Iterator#remove()
			 */
			@Override
			public void remove() {
				throw new UnsupportedOperationException();
				
			}
			
		}
	
		/**
		 * Listeners handed to the design and holes computations; it starts as an empty set and is
		 * replaced by the caller's set when one is given.
		 */
		private WeakHashSet<IProgressListener> progressListeners = new WeakHashSet<IProgressListener>();
		
		/**
		 * Flags recording which alternatives were requested. The exporter and the summary choose
		 * rows and lines from these flags, not from whether the matching result field is null.
		 */
		private boolean computeTestSelection, computeCtd,
				computeSubsetHoles, computeEnhancement, computeEnhanceSelect;
		private SubsetHoles subsetHoles;
		/**
		 * Always computed by the constructor, even when computeCtd is false.
		 */
		private CombinatorialTestDesign ctdResult;
		private CTDTestSelection testSelection;
		/**
		 * Computed when either computeEnhancement or computeEnhanceSelect is set, because
		 * enhance-select selects from this solution.
		 */
		private CombinatorialTestDesign enhancement;
		private CTDTestSelection enhanceSelect;
		/**
		 * The two modify results are built with the seeding input processor and the caller's
		 * change limits.
		 */
		private CombinatorialTestDesign enhancementWithModify;
		private CTDTestSelection enhanceSelectWithModify;
		/**
		 * Enhance-select tests that did not come from the enhancement's new tests. They are filled
		 * by the constructor and stay 0 when enhance-select is off or, for bad path, when there is
		 * no bad-path data.
		 */
		private int numExistingInGoodPathEnhanceSelect, numExistingInBadPathEnhanceSelect;
		/**
		 * For modify-enhance-select: the existing counts are tests outside the modify enhancement
		 * solution; the modified counts are tests inside it that are keys of its seed map. All
		 * stay 0 when not requested.
		 */
		private int numExistingInGoodPathModifyEnhanceSelect, numExistingInBadPathModifyEnhanceSelect, numModifiedInGoodPathModifyEnhanceSelect, numModifiedInBadPathModifyEnhanceSelect;
		private CombinatorialAlgorithmsInputProcessor inputProcessor;
		/**
		 * Built from the same existing tests as inputProcessor, but with the seeding flag set and,
		 * for file input, allowChangingValues passed through; only the modify variants use it.
		 */
		private CombinatorialAlgorithmsInputProcessor inputProcessorWithSeeding;
		private BadPathHandling badPath;
		private IReportIllegalTasks illegalsReporter;
		private final IReportDifferentAttributes differentAttibutesReporter;
		private boolean existingTestsFromDB;//the existing tests were taken from attached DB source
		private boolean computeModifyEnhanceSelect;
		
		/**
		 * Stores the settings, builds both input processors, and computes each requested result in
		 * an order that later steps depend on. The order is from-scratch design and coverage
		 * first, then holes and selection, then enhancement before enhance-select, and the modify
		 * enhancement before its selection. Any failure from these steps propagates out of the
		 * constructor, so no partly computed instance is returned.
		 */
		public TestPlanAlternatives(CartesianProductModel model
				, boolean computeCtd, boolean computeSubsetHoles, boolean computeTestSelection,boolean computeEnhancement, boolean computeEnhanceSelect
				, boolean computeModifyEnhanceSelect, Restrictions constraints
				, CoverageRequirements goodPathCoverageGoals, CoverageRequirements badPathCoverageGoals
				, BadPathHandling badPath
				, Collection<File> existingTestsFiles, DbDetails dbDetails, boolean allowChangingValues, int numChangedTests, int numChangesPerTest, List<String> allowedAttrsForChange
				, IReportIllegalTasks illegalsReporter
				, IReportDifferentAttributes differentAttibutesReporter
				, WeakHashSet<IProgressListener> progressListeners
				) throws IOException, ErrorMessageException, DisabledFeatureException, IllegalTasksEncounteredException, OperationInterruptedException, DifferentAttributesEncounteredException {
			this.model = model;
			this.computeCtd = computeCtd;
			this.computeSubsetHoles = computeSubsetHoles;
			this.computeTestSelection = computeTestSelection;
			this.computeEnhancement = computeEnhancement;
			//Enhance select implies Enhancement (to the extent that the latter will be computed even if only 'select' was requested).
			this.computeEnhanceSelect = computeEnhanceSelect;
			this.computeModifyEnhanceSelect = computeModifyEnhanceSelect;
			this.constraints = constraints;
			this.goodPathCoverageGoals = goodPathCoverageGoals;
			this.badPathCoverageGoals = badPathCoverageGoals;
			this.badPath = badPath;
			this.illegalsReporter = illegalsReporter;
			this.differentAttibutesReporter = differentAttibutesReporter;
			
			// A null argument keeps the default empty set, so the computations below never receive
			// a null listener set.
			if (progressListeners != null)
				this.progressListeners = progressListeners;
						
			// With a database source the file list and allowChangingValues are not used, and the
			// two processors differ only in the boolean passed as false or true.
			if (dbDetails != null){//existing tests read from external DB source
				existingTestsFromDB = true;//remember the reports were generated from DB
				//send usage report
				UsageReportSender.sendReport(TPA_FROM_DB_REPORT_NAME, model);
				inputProcessor = new CombinatorialAlgorithmsInputProcessor(model, dbDetails, false, constraints, goodPathCoverageGoals, badPathCoverageGoals, badPath, model.getDontCares(), illegalsReporter); 
				inputProcessorWithSeeding = new CombinatorialAlgorithmsInputProcessor(model, dbDetails, true, constraints, goodPathCoverageGoals, badPathCoverageGoals, badPath, model.getDontCares(), illegalsReporter);
			} else {
				existingTestsFromDB = false;
				//if we want to seed modified enhancement with values from existing tests
				inputProcessor = new CombinatorialAlgorithmsInputProcessor(model, constraints,
						goodPathCoverageGoals, badPathCoverageGoals, existingTestsFiles, false, false, badPath, model.getDontCares(), illegalsReporter, differentAttibutesReporter);
				inputProcessorWithSeeding = new CombinatorialAlgorithmsInputProcessor(model, constraints,
						goodPathCoverageGoals, badPathCoverageGoals, existingTestsFiles, true, allowChangingValues, badPath, model.getDontCares(), illegalsReporter, differentAttibutesReporter);
			}
			
			// Both processors are precomputed here, before any computation below reads from them.
			inputProcessor.precomputeFromTrace(true, true, true);
			//same as original processor (above)
			inputProcessorWithSeeding.precomputeFromTrace(true, true, true);
			// Runs regardless of computeCtd; checkAndExplainIllegalNegativeCombinationsInSolution
			// dereferences ctdResult and relies on it being set.
			ctdResult = computeCtdFromScratch();
			// Coverage is read from the plain processor, so it describes the existing tests
			// without seeding.
			computeCurrentCoverage();
			subsetHoles = null;
			if (computeSubsetHoles)
				subsetHoles = computeSubsetHoles();
			testSelection = null;
			if (computeTestSelection)
				testSelection = computeTestSelection();
			enhancement = null;
			//Ensure we calculate enhancement if either it or enhanceSelect were requested
			if (computeEnhancement || computeEnhanceSelect)
				enhancement = computeEnhancement(false, 0, 0, null);
			enhanceSelect = null;
			if (computeEnhanceSelect) {
				// Reads enhancement, which the step above sets whenever computeEnhanceSelect is
				// true.
				enhanceSelect = computeEnhanceSelect(false);
				//how many of the tests from Enhance-Select already existed in the original test plan?
				numExistingInGoodPathEnhanceSelect = 0;
				// A selected task counts as existing unless it is one of the enhancement's new
				// tests, that is, in the enhancement solution but not a key of its seed map. For
				// example, if the enhancement has 10 good-path tasks of which 4 are seed keys, and
				// enhance-select picks 7 tasks including 3 of the 6 new ones, the count is 4.
				for (Task t:enhanceSelect.solution.goodPathSolution)
					if (!(enhancement.solution.goodPathSolution.contains(t) && !enhancement.solution.goodPathSeedSolution.containsKey(t)))
						numExistingInGoodPathEnhanceSelect ++;
				numExistingInBadPathEnhanceSelect = 0;
				// Bad-path counting runs only when the selection has a bad-path solution and the
				// processor holds bad-path trace tasks; otherwise the count stays 0.
				if (enhanceSelect.solution.badPathSolution != null && inputProcessor.getBadPathTraceTasks() != null) {
					for (Task t:enhanceSelect.solution.badPathSolution)
						if (!(enhancement.solution.badPathSolution.contains(t) && !enhancement.solution.badPathSeedSolution.containsKey(t)))
							numExistingInBadPathEnhanceSelect ++;					
				}
			}
			enhancementWithModify = null;
			enhanceSelectWithModify = null;
			if (computeModifyEnhanceSelect){
				// The modify enhancement is computed first because computeEnhanceSelect(true)
				// iterates over its solution.
				enhancementWithModify = computeEnhancement(true, numChangedTests, numChangesPerTest, allowedAttrsForChange);
				enhanceSelectWithModify = computeEnhanceSelect(true);
				//Remember the modifications we applied in the original enhancement part (the part where we create the seed)
				//before continuing to the selection, which will result in a different set of tests (and different seeding)
				copySeedFromModifyEnhancementToModifyEnhanceSelect();
				//how many of the tests from Enhance-Select already existed exactly (as is) in the original test plan?
				numExistingInGoodPathModifyEnhanceSelect = 0;
				// Each selected task lands in one bucket: outside the modify enhancement solution
				// it is existing, inside it and a seed key it is modified, and inside it otherwise
				// it is new and counted by neither. For example, 9 selected tasks with 5 outside
				// and 2 seed keys give existing 5 and modified 2, and the table later derives 2
				// new.
				numModifiedInGoodPathModifyEnhanceSelect = 0;
				for (Task t:enhanceSelectWithModify.solution.goodPathSolution){
					if (!(enhancementWithModify.solution.goodPathSolution.contains(t))){//is not from enhacement part of solution
						numExistingInGoodPathModifyEnhanceSelect ++;
					}
					else //it is from enhancement
						if (enhancementWithModify.solution.goodPathSeedSolution.containsKey(t)){
							//it is a task in the seed, which we modified at some point
							numModifiedInGoodPathModifyEnhanceSelect ++;
						}
				}
				numExistingInBadPathModifyEnhanceSelect = 0;
				numModifiedInBadPathModifyEnhanceSelect = 0;
				// Same guard as for plain enhance-select: without a bad-path solution or bad-path
				// trace tasks both bad-path counts stay 0.
				if (enhanceSelectWithModify.solution.badPathSolution != null && inputProcessorWithSeeding.getBadPathTraceTasks()!= null) {
					for (Task t:enhanceSelectWithModify.solution.badPathSolution){
						if (!(enhancementWithModify.solution.badPathSolution.contains(t))){//is not from enhacement part of solution
							numExistingInBadPathModifyEnhanceSelect ++;
						} else{ //it is from enhancement
							if(enhancementWithModify.solution.badPathSeedSolution.containsKey(t)){
								//it is a task in the seed, which we modified at some point
								numModifiedInBadPathModifyEnhanceSelect ++;
							}
						}
					}
				}
	
			}

		}

		/**
		 * Points the selection's seed maps at the same map objects as the modify enhancement's, so
		 * both results share them. It writes into enhanceSelectWithModify, so it is called only
		 * after that result exists.
		 */
		private void copySeedFromModifyEnhancementToModifyEnhanceSelect() {
			enhanceSelectWithModify.solution.goodPathSeedSolution = enhancementWithModify.solution.goodPathSeedSolution;
			enhanceSelectWithModify.solution.badPathSeedSolution = enhancementWithModify.solution.badPathSeedSolution;
			
		}

		/**
		 * Selects from the union of the chosen enhancement's tests and the existing legal tests: a
		 * new input processor is built over an EnhancementAndOriginalTasks view, and
		 * CTDTestSelection runs on it. withSeeding picks the seeding processor and the modify
		 * enhancement; the matching enhancement field has to be set already.
		 */
		private CTDTestSelection computeEnhanceSelect ( boolean withSeeding) throws IOException, ErrorMessageException, IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
			CombinatorialAlgorithmsInputProcessor inputProcessorToUse = withSeeding?inputProcessorWithSeeding:inputProcessor;
			CombinatorialTestDesign enhancementToUse = withSeeding?enhancementWithModify:enhancement;
			CombinatorialAlgorithmsInputProcessor newInputProcessor
			= new CombinatorialAlgorithmsInputProcessor(model, new EnhancementAndOriginalTasks(inputProcessorToUse, enhancementToUse.solution), constraints, goodPathCoverageGoals, badPathCoverageGoals, badPath, model.getDontCares(),illegalsReporter );
			return new CTDTestSelection(model, newInputProcessor, illegalsReporter);
		}


		/**
		 * Builds an enhancement design on top of the existing tests read by the chosen processor.
		 * The plain call passes 0, 0 and null as the change limits; only the modify call passes
		 * the caller's limits.
		 */
		private CombinatorialTestDesign computeEnhancement(boolean withSeeding, int numChangedTests, int numChangesPerTest, List<String> allowedAttrsForChange) throws IOException, ErrorMessageException, DisabledFeatureException, IllegalTasksEncounteredException, OperationInterruptedException, DifferentAttributesEncounteredException {
			CombinatorialAlgorithmsInputProcessor inputProcessorToUse = withSeeding?inputProcessorWithSeeding:inputProcessor;
			CtdInput ctdInput = new CtdEnhancementInput(model,
					constraints,
					inputProcessorToUse,
					null,
					false,
					-1,
					-1,
					numChangedTests,
					numChangesPerTest,
					allowedAttrsForChange);
			CombinatorialTestDesign ctd =  new CombinatorialTestDesign(ctdInput, progressListeners);
			return ctd;
		}

		
		/**
		 * Both path coverages come from the plain processor after precomputation.
		 */
		private void computeCurrentCoverage() throws IOException, ErrorMessageException, IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
			this.goodPathCoverage = inputProcessor.getExistingGoodPathCoverage();
			this.badPathCoverage = inputProcessor.getExistingBadPathCoverage();

		}

		/**
		 * Selection runs over the existing tests as read by the plain processor.
		 */
		private CTDTestSelection computeTestSelection() throws IOException, ErrorMessageException, IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
			return new CTDTestSelection(model, inputProcessor, illegalsReporter);
		}

		/**
		 * Holes analysis of the existing tests against the good-path and bad-path goals, with the
		 * float argument fixed at 0.0.
		 */
		private SubsetHoles computeSubsetHoles() throws IOException, ErrorMessageException, IllegalTasksEncounteredException, OperationInterruptedException, DifferentAttributesEncounteredException {

			SubsetHolesInput input = new SubsetHoles.SubsetHolesInput(model, 
					inputProcessor, goodPathCoverageGoals, badPathCoverageGoals, badPath,
					constraints, 0.0f);
			return new SubsetHoles(input, progressListeners);

		}

		/**
		 * From-scratch design over the model and constraints with the plain processor; the null,
		 * false and -1 arguments are fixed here.
		 */
		private CombinatorialTestDesign computeCtdFromScratch() throws IOException, ErrorMessageException, DisabledFeatureException, IllegalTasksEncounteredException, OperationInterruptedException, DifferentAttributesEncounteredException {

			CtdInput ctdInput = new CtdFromScratchInput(model, constraints,
					inputProcessor,null, false, -1);
			CombinatorialTestDesign ctd = new CombinatorialTestDesign(ctdInput, progressListeners);
			return ctd;
		}

		public boolean getComputeSubsetHoles(){
			return computeSubsetHoles;
		}
		public SubsetHoles getSubsetHoles() {
			return subsetHoles;
		}
		
		public boolean getComputeCtd() {
			return computeCtd;
		}
		public boolean getComputeTestSelection() {
			return computeTestSelection;
		}
		public boolean getComputeEnhancement() {
			return computeEnhancement;
		}
		public boolean getComputeEnhanceSelect(){
			return computeEnhanceSelect;
		}
		public boolean getComputeModifyEnhanceSelect(){
			return computeModifyEnhanceSelect;
		}
		public CombinatorialTestDesign getCtdResult() {
			return ctdResult;
		}

		public CTDTestSelection getSelectionResult() {
			return testSelection;
		}
		public CombinatorialTestDesign getEnhancementResult() {

			return enhancement;
		}
		public CombinatorialTestDesign getModifyEnhancementResult() {

			return enhancementWithModify;
		}

		/**
		 * New tests added by the enhancement: solution size minus the number of seed entries, so
		 * 12 solution tasks with 5 seed entries give 7. Valid only when enhancement was computed;
		 * the bad-path branch also reads the bad-path solution and seed map.
		 */
		public int getEnhancementResultSize(boolean goodPath){
			if (goodPath)
				return enhancement.solution.goodPathSolution.size() - enhancement.solution.goodPathSeedSolution.size();
			else 
				return enhancement.solution.badPathSolution.size() - enhancement.solution.badPathSeedSolution.size();
		}

		/**
		 * Same derivation for the modify enhancement; valid only when computeModifyEnhanceSelect
		 * was set.
		 */
		public int getEnhancementWithModifyResultSize(boolean goodPath){
			if (goodPath)
				return enhancementWithModify.solution.goodPathSolution.size() - enhancementWithModify.solution.goodPathSeedSolution.size();
			else 
				return enhancementWithModify.solution.badPathSolution.size() - enhancementWithModify.solution.badPathSeedSolution.size();
		}
		
		public CTDTestSelection getEnhanceSelectResult(){
			return enhanceSelect; 
		}
		public CTDTestSelection getModifyEnhanceSelectResult(){
			return enhanceSelectWithModify;
		}
		

		/**
		 * Reused-test count for enhance-select, as computed in the constructor.
		 */
		public int getNumExistingInEnhanceSelectResult(boolean goodPath){
			return goodPath?numExistingInGoodPathEnhanceSelect:numExistingInBadPathEnhanceSelect;
		}

		/**
		 * Reused and modified counts for modify-enhance-select, as bucketed in the constructor.
		 */
		public int getNumExistingInModifyEnhanceSelectResult(boolean goodPath){
			return goodPath?numExistingInGoodPathModifyEnhanceSelect:numExistingInBadPathModifyEnhanceSelect;
		}

		public int getNumModifiedInModifyEnhanceSelectResult(boolean goodPath){
			return goodPath?numModifiedInGoodPathModifyEnhanceSelect:numModifiedInBadPathModifyEnhanceSelect;
		}
		
		public double getCoverage(boolean goodPath) {
			return goodPath?this.goodPathCoverage:this.badPathCoverage;
		}
		public CartesianProductModel getModel() {
			return model;
		}
		/**
		 * Counts come from the plain processor, which was built from the same existing-test source
		 * as the seeding one.
		 */
		public int getExistingTestsCount(boolean goodPath) {
			return goodPath?inputProcessor.getTotalNumberOfGoodPathTests():inputProcessor.getTotalNumberOfBadPathTests();
		}
		/**
		 * Duplicates are the total minus the unique tests, so 20 tests of which 17 are distinct
		 * give 3.
		 */
		public int getNumDuplicateTests(boolean goodPath) {
			int numUniqueTests = goodPath
					?inputProcessor.getNumberOfUniqueGoodPathTests()
					:inputProcessor.getNumberOfUniqueBadPathTests();
			return getExistingTestsCount(goodPath) - numUniqueTests;
		}

		/**
		 * Passes on the processor's flag saying that its unique-test count was cancelled;
		 * getNumDuplicateTests depends on that count.
		 */
		public boolean getCountingUniqueTestsCancelled() {
			return inputProcessor.getCountingUniqueTestsCancelled();
		}

		/**
		 * The illegal count is not split by path, so the summary prints the same number for both
		 * paths.
		 */
		public int  getNumIllegalTests() {
			return inputProcessor.getNumberOfIllegalTests();
		}

		public CombinatorialAlgorithmsInputProcessor.BadPathHandling getBadPathHandling() {
			return badPath;
		}
		
		/**
		 * Holds exporter data for each table row, five for good path and five for bad path;
		 * exportTable picks one entry per row by path. The modify-enhance-select entries are
		 * checked for null and their row is skipped when missing.
		 */
		public static class TestPlanAlternativesExporterData extends ExporterData{
			private final ExporterData goodPathCtdData;
			private final ExporterData goodPathTestSelectionData;
			private final ExporterData goodPathTestEnhancementData;
			private final ExporterData goodPathEnhanceSelectData;
			private final ExporterData goodPathModifyEnhanceSelectData;
			private final ExporterData badPathCtdData;
			private final ExporterData badPathTestSelectionData;
			private final ExporterData badPathTestEnhancementData;
			private final ExporterData badPathEnhanceSelectData;
			private final ExporterData badPathModifyEnhanceSelectData;
			
			/**
			 * 
			 * @param ctdData exporter data used for the 'from scratch' part of the report
			 * @param testSelectionData exporter data used for the 'selection' part of the report
			 */
			public TestPlanAlternativesExporterData(ExporterData ctdData, ExporterData testSelectionData, ExporterData testEnhancementData, ExporterData enhanceSelectData, ExporterData modifyEnhanceSelectData
					, ExporterData badCtdData, ExporterData badTestSelectionData, ExporterData badTestEnhancementData, ExporterData badEnhanceSelectData, ExporterData badModifynhanceSelectData){
				this.goodPathCtdData = ctdData;
				this.goodPathTestSelectionData = testSelectionData;
				this.goodPathTestEnhancementData = testEnhancementData;
				this.goodPathEnhanceSelectData = enhanceSelectData;
				this.goodPathModifyEnhanceSelectData = modifyEnhanceSelectData;
				
				this.badPathCtdData = badCtdData;
				this.badPathTestSelectionData = badTestSelectionData;
				this.badPathTestEnhancementData = badTestEnhancementData;
				this.badPathEnhanceSelectData = badEnhanceSelectData;
				this.badPathModifyEnhanceSelectData = badModifynhanceSelectData;
			}
			
		}
		
		/**
		 * Creates an exporter for this report.
		 * @param isExportFeatures whether the test plan parts are exported as Cucumber feature files
		 * @return the exporter
		 * @throws LimitedExportException if exports are disabled by the license
		 */
		TestPlanAlternativesExporter getExporter(boolean isExportFeatures) throws LimitedExportException
		{
			// The license check happens here, in the exporter's constructor, so export can treat
			// LimitedExportException as impossible.
			return new TestPlanAlternativesExporter(this.model, isExportFeatures);
		}
			

		
		/**
		 * Non-static inner exporter: it reads the flags and results of the enclosing
		 * TestPlanAlternatives, so it works only with the instance that created it. Each export
		 * rebuilds the list of files and folders it wrote, and exportReportToZipFile packs that
		 * list.
		 */
		public class TestPlanAlternativesExporter extends AbstractExporter{
			/**
			 * Writes each linked test-plan file; its type decides the part format and folder,
			 * feature files for the Cucumber exporter and csv test plans otherwise.
			 */
			private Exporter testPlanPartExporter = null;
			/**
			 * Null until the first export and replaced at the start of every export.
			 */
			private List<File> exportedFilesAndFolders = null;
			
			/**
			 * Fails at construction when the license disables all exports, so a live instance
			 * means exports are allowed; the catch in export relies on that.
			 */
			public TestPlanAlternativesExporter(CartesianProductModel model, boolean isExportFeatures) throws LimitedExportException {
				super(model);
				if (model.getLicenseHandler().disableAllExports()){
					throw new LimitedExportException(model.getLicenseHandler());
				}
				if (isExportFeatures)
					this.testPlanPartExporter = new CucumberTestPlanExporter(model);
				else 
					this.testPlanPartExporter = new TestPlanExporter(model);
			}

			@Override
			public List<FormatType> getSupportedFormats() {		
				// HTML is the only format; export rejects any other with IllegalArgumentException.
				return new ArrayList<FormatType>(Arrays.asList(FormatType.html));
			}
			
			@Override
			public CartesianProductModelProject.ModelProjectArtifactType getExportedArtifactType(){
				return CartesianProductModelProject.ModelProjectArtifactType.TPA;
			}

			@Override
			public Path export(ExporterData data, FormatType format, String outputFile) throws IOException, ErrorMessageException {
				// The output name is resolved inside the project before the data type is checked.
				File projOutFile = getOutputFileInProject(outputFile);
				if  (!(data instanceof TestPlanAlternativesExporterData))
					throw new IllegalArgumentException("Expecting TestPlanAlternativesExporterData");
				TestPlanAlternativesExporterData expData = (TestPlanAlternativesExporterData)data;
				// A new list per call, so a later zip holds only this export's outputs; the HTML
				// page is recorded first.
				this.exportedFilesAndFolders = new ArrayList<File>();
				this.exportedFilesAndFolders.add(projOutFile);
				BufferedWriter writer = null;
				try{
					// The writer is closed in finally even when a part export throws, so the page
					// is left holding what was written up to that point.
					writer = new BufferedWriter(new FileWriter(projOutFile));
					switch (format){
					case html:
						exportHtml(expData, writer, projOutFile);
						break;
					default:
						throw new IllegalArgumentException("unsupported format: " + format);
					}
				} catch (LimitedExportException e) {
					 //Should not be thrown by this point, since we must've already thrown
					 //it (or not) in the caller, and kept this exporter to not be null
					 //(if we got a LimitedExportException)
					throw new AssertionError();
				} finally {
					if (writer != null)
						writer.close();
				}
				return projOutFile.toPath();
			}

			private void exportHtml(TestPlanAlternativesExporterData data, BufferedWriter writer,
					File outputFile) throws IOException, LimitedExportException, ErrorMessageException {
				// Derives the folder for charts and sub-reports from the page name: report.html
				// gives report and report_files. The name has to contain a dot, since lastIndexOf
				// returns -1 otherwise and substring then throws.
				String rootReportName = outputFile.getName().substring(0, outputFile.getName().lastIndexOf('.'));
				String dirNameForChildren = rootReportName+"_files";
				File dirForChildren = new File(outputFile.getParentFile(),dirNameForChildren);
				// An existing folder is reused; a failed mkdir aborts with IOException before any
				// HTML is written.
				if (!dirForChildren.exists())
					if(!dirForChildren.mkdir())
						throw new IOException("Failed to create directory "+dirForChildren.getName());
				this.exportedFilesAndFolders.add(dirForChildren);
				writer.write(String.format("%sAlternative Test Plans For %s%s%n","<h1><center>", model.getName(), "</center></h1>"));
				// Attribute count, active restriction count and number of legal tasks are read
				// from the model when the page is written.
				writer.write(String.format("<h3>The model consists of %d attributes and %d restrictions, and defines %d potential tests</h3>"
						, model.getAttributes().size(), model.getRestrictions().numActiveRestrictions(), model.getTasks().getLegalTasks().size()));
				exportCoverageRequirements(writer, dirNameForChildren);
				writer.write("<br><br><hr><br><br>");
				// With negative values treated as positive the good-path qualifier is left out of
				// both captions.
				String tableCaption = "Summary of "+ (getBadPathHandling() == BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE	? "" : "good path")+" results:";
				writer.write("<h3>"+tableCaption+"</h3>");

				// The good-path section always comes first: summary, then table, then chart.
				exportSummary(writer, true);
				
				tableCaption = "The following table summarizes the possible "+ (getBadPathHandling() == BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE	? "" : "good path")+" test plans for this model:";
				writer.write("<h3>"+tableCaption+"</h3>");
				exportTable(data, writer, dirNameForChildren, rootReportName, true);
				exportChart(writer, dirNameForChildren, dirForChildren, true);
				
				// A bad-path section with the same three parts is written only with
				// CREATE_BOTH_PATHS.
				if (badPath == BadPathHandling.CREATE_BOTH_PATHS) {
					//write bad path coverage data as well
					writer.write("<br><br><hr><br><br>");
					tableCaption = "Summary of bad path results:";
					writer.write("<h3>"+tableCaption+"</h3>");
					exportSummary(writer, false);
					tableCaption = "The following table summarizes the possible bad path test plans for this model:";
					writer.write("<h3>"+tableCaption+"</h3>");
					exportTable(data, writer, dirNameForChildren, rootReportName, false);
					exportChart(writer, dirNameForChildren, dirForChildren, false);

				}
			}


			/**
			 * Writes the coverage requirements to separate HTML files in the children folder and
			 * links them from the main page. The good-path file is always written; the bad-path
			 * file only with CREATE_BOTH_PATHS and a non-null, non-empty bad-path goal set.
			 */
			private void exportCoverageRequirements(BufferedWriter writer,
					String dirNameForChildren) throws LimitedExportException, IOException, ErrorMessageException {
				CoverageRequirementsExporter exporter = new CoverageRequirementsExporter(COV_REQS_GOODPATH_COLUMNS
						, goodPathCoverageGoals
						, model
						, CartesianProductModelProject.ModelProjectArtifactType.TPA
						, dirNameForChildren);
				// The name is coverage_reqs.html when negative values are treated as positive, and
				// coverage_reqs_goodpath.html otherwise.
				String covFileName = "coverage_reqs"+(getBadPathHandling() == BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE	? "" : "_goodpath")+".html";
				exporter.export(null, FormatType.html, covFileName);		
				// The href is relative to the main page, for example
				// report_files/coverage_reqs_goodpath.html.
				writer.write(String.format("<a href=\"%s\"><h3>%sCoverage Requirements</h3>%n</a>"
						, String.format("%s/%s", dirNameForChildren, covFileName)
						, getBadPathHandling() == BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE	? "" : "Good Path "));
				
				if (badPath == BadPathHandling.CREATE_BOTH_PATHS &&
						badPathCoverageGoals != null && !badPathCoverageGoals.isEmpty()){
					exporter = new CoverageRequirementsExporter(COV_REQS_BADPATH_COLUMNS
							, badPathCoverageGoals
							, model
							, CartesianProductModelProject.ModelProjectArtifactType.TPA
							, dirNameForChildren);
					covFileName = "coverage_reqs_badpath.html";
					exporter.export(null, FormatType.html, covFileName);					
					writer.write(String.format("<a href=\"%s\"><h3>Bad Path Coverage Requirements</h3>%n</a>"
							, String.format("%s/%s", dirNameForChildren, covFileName)));					
				}
			}


			/**
			 * Renders the chart for one path from the enclosing instance's results into
			 * Chart_Good.jpg or Chart_Bad.jpg inside the children folder, then embeds it with a
			 * relative img link.
			 */
			private void exportChart(BufferedWriter writer, String dirNameForChildren,
					File dirForChildren, boolean goodPath) throws IOException {
				writer.write("<br><br>");
				String filename = "Chart_"+(goodPath?"Good":"Bad")+".jpg";
				File chartFile = new File(dirForChildren, filename);
				TestPlanAlternativesChart chart = new TestPlanAlternativesChart(TestPlanAlternatives.this, goodPath);
				chart.export(chartFile);
				writer.write("<img src=\""+dirNameForChildren+"/"+filename+"\"/>");
			}


			/**
			 * Writes one table of alternatives for one path. The header has eight columns; the
			 * existing-plan row gets its coverage cell only when subset holes were computed and
			 * never gets a test-plan cell. Each later row is written only when its flag is set,
			 * and it also exports its test plan into the project's parts folder and links to that
			 * file.
			 */
			private void exportTable(TestPlanAlternativesExporterData data,
					BufferedWriter writer, String dirNameForChildren,
					String rootReportName, boolean goodPath) throws IOException, LimitedExportException, ErrorMessageException {
				// write table header
				writer.write("<table border = \"1\">");
				writer.write("<tr>");
				writer.write("<th/>");
				writer.write("<th>Final % tests</th>");
				writer.write("<th># new tests</th>");
				writer.write("<th># modified tests</th>");
				writer.write("<th># reused tests</th>");
				writer.write("<th>Total reduction</th>");
				writer.write("<th>Final n-wise coverage</th>");
				writer.write("<th>Test plan</th>");
				writer.write("</tr>");
				
				// write row for the existing testplan
				writer.write("<tr>");
				writer.write("<td>Existing test plan"+"</td>");
				writer.write("<td>"+String.valueOf(getExistingTestsCount(goodPath))+"</td>");
				writer.write("<td>N/A"+"</td>");
				writer.write("<td>N/A"+"</td>");
				writer.write("<td>N/A"+"</td>");
				writer.write("<td>N/A"+"</td>");
				// The holes report goes to holes_good.html or holes_bad.html in the children
				// folder, and its link sits next to the existing coverage figure.
				if (computeSubsetHoles) {
					SubsetHoles.SubsetHolesExporter subsetHolesExporter = new SubsetHoles.SubsetHolesExporter(getSubsetHoles().solution, model
							, CartesianProductModelProject.ModelProjectArtifactType.TPA
							, dirNameForChildren);
					String holesFilename = "holes_"+(goodPath?"good":"bad")+".html";
					if (goodPath)
						subsetHolesExporter.setGoodPath();
					else 
						subsetHolesExporter.setBadPath();
					subsetHolesExporter.export(null, FormatType.html, holesFilename);			
					writer.write("<td>"+String.format("%.1f%%",getCoverage(goodPath))+"  <a href=\""+dirNameForChildren+"/"+holesFilename+"\">"+"(holes report)"+"</a>"+"</td>");
				}
				writer.write("</tr>");

				//prepare exporters (they write parts of the entire report)
				prepareExporter(goodPath);
				// prepareExporter has already set the path on a TestPlanExporter. The links below
				// use ../folder/name, which resolves from the page's folder into a sibling folder
				// of the project.
				FormatType format;
				File partsFolder;
				if (testPlanPartExporter instanceof CucumberTestPlanExporter){
					format = FormatType.feature;
					partsFolder = model.getParentProject().getArtifactSubFolder(ModelProjectArtifactType.FEATURE_FILES);
				} else {	
					format = FormatType.csv; 
					partsFolder = model.getParentProject().getArtifactSubFolder(ModelProjectArtifactType.TESTPLANS);
				}
				String partsFolderName = partsFolder.getName();
				//write the additional rows
				if (computeCtd){
					// From scratch, every test is new, none is reused, and coverage is written as
					// a fixed 100%.
					List<Task> solution =  goodPath?getCtdResult().solution.goodPathSolution:getCtdResult().solution.badPathSolution;
					// write the row
					writer.write("<tr>");
					writer.write("<td>"+"CTD From Scratch");
					writer.write("<td>"+String.valueOf(solution.size())+"</td>");//Number of final tests
					writer.write("<td>"+String.valueOf(solution.size())+"</td>");//Number of new tests
					writer.write("<td>"+String.valueOf(0)+"</td>");//Number of modified tests
					writer.write("<td>"+String.valueOf(0)+"</td>");//Reused tests
					writer.write("<td>"+getTotalReduction(solution.size(), goodPath)+"</td>");//Total reduction
					writer.write("<td>"+"100%"+"</td>");//coverage

					
					// write the test file, and add the corresponding link to the file
					String filename = rootReportName + "_fromScratch_" + (goodPath ? "good" : "bad") + "."+format.toString();
					// The part file name and its folder both depend on the path, so good-path and
					// bad-path parts never overwrite each other.
					testPlanPartExporter.export(goodPath? data.goodPathCtdData: data.badPathCtdData, format,filename);
					writer.write("<td><a href=\"../"+partsFolderName+"/"+filename+"\">Open</a>"+"</td>");
					writer.write("</tr>");
					// Recorded so that exportReportToZipFile includes this part file.
					this.exportedFilesAndFolders.add(new File(partsFolder, filename));
				}
				if (computeTestSelection){
					// Selection keeps only existing tests, so all of them count as reused and the
					// coverage shown is the existing suite's coverage.
					List<Task> solution =  goodPath?getSelectionResult().solution.goodPathSolution:getSelectionResult().solution.badPathSolution;
					writer.write("<tr>");
					writer.write("<td>Test Selection");
					writer.write("<td>"+String.valueOf(solution.size())+"</td>");//Number of final tests
					writer.write("<td>"+String.valueOf(0)+"</td>");//Number of new tests
					writer.write("<td>"+String.valueOf(0)+"</td>");//Number of modified tests
					writer.write("<td>"+String.valueOf(solution.size())+"</td>");//Reused tests
					writer.write("<td>"+getTotalReduction(solution.size(), goodPath)+"</td>");//Total reduction
					writer.write("<td>"+String.format("%.1f%%",getCoverage(goodPath))+"</td>");//coverage

					
					String filename = rootReportName+"_testSelection_"+(goodPath?"good":"bad")+"."+format.toString();
					testPlanPartExporter.export(goodPath? data.goodPathTestSelectionData: data.badPathTestSelectionData, format,filename);
					writer.write("<td><a href=\"../"+partsFolderName+"/"+filename+"\">Open</a>"+"</td>");
					writer.write("</tr>");
					this.exportedFilesAndFolders.add(new File(partsFolder, filename));
				}
				if (computeEnhancement){
					// The final count is new plus existing tests, so the reduction is usually
					// negative: 50 existing and 7 new give 57 final and a reduction of -7
					// (-14.0%).
					int solutionSize =  getEnhancementResultSize(goodPath);
					writer.write("<tr>");
					writer.write("<td>Test Enhancement");
					writer.write("<td>"+String.valueOf(solutionSize+getExistingTestsCount(goodPath))+"</td>");//Number of final tests
					writer.write("<td>"+String.valueOf(solutionSize)+"</td>");//Number of new tests
					writer.write("<td>"+String.valueOf(0)+"</td>");//Number of modified tests
					writer.write("<td>"+String.valueOf(getExistingTestsCount(goodPath))+"</td>");//Reused tests
					writer.write("<td>"+getTotalReduction(solutionSize+getExistingTestsCount(goodPath), goodPath)+"</td>");//Total reduction					
					writer.write("<td>"+"100%"+"</td>");//coverage

					
					String filename = rootReportName+"_enhancement_"+(goodPath?"good":"bad")+"."+format.toString();
					testPlanPartExporter.export(goodPath? data.goodPathTestEnhancementData : data.badPathTestEnhancementData, format,filename);
					writer.write("<td><a href=\"../"+partsFolderName+"/"+filename+"\">Open</a>"+"</td>");
					writer.write("</tr>");
					this.exportedFilesAndFolders.add(new File(partsFolder, filename));
				}
				if (computeEnhanceSelect){
					// New tests are the selection size minus the reused ones, so 30 selected with
					// 24 reused show 6 new.
					List<Task> solution =  goodPath?getEnhanceSelectResult().solution.goodPathSolution:getEnhanceSelectResult().solution.badPathSolution;
					writer.write("<tr>");
					writer.write("<td>Enhance-Select");
					writer.write("<td>"+String.valueOf(solution.size())+"</td>");//Number of final tests
					writer.write("<td>"+String.valueOf(solution.size()-getNumExistingInEnhanceSelectResult(goodPath))+"</td>");//Number of new tests
					writer.write("<td>"+String.valueOf(0)+"</td>");//Number of modified tests
					writer.write("<td>"+String.valueOf(getNumExistingInEnhanceSelectResult(goodPath))+"</td>");//Reused tests
					writer.write("<td>"+getTotalReduction(solution.size(), goodPath)+"</td>");//Total reduction					
					writer.write("<td>"+"100%"+"</td>");//coverage

					
					String filename = rootReportName+"_enhanceSelect_"+(goodPath?"good":"bad")+"."+format.toString();
					testPlanPartExporter.export(goodPath? data.goodPathEnhanceSelectData : data.badPathEnhanceSelectData, format,filename);
					writer.write("<td><a href=\"../"+partsFolderName+"/"+filename+"\">Open</a>"+"</td>");
					writer.write("</tr>");
					this.exportedFilesAndFolders.add(new File(partsFolder, filename));
				}
				if (computeModifyEnhanceSelect) {//enhanceSelectWithModify associated 
					ExporterData modifyEnhanceSelectExpData = goodPath? data.goodPathModifyEnhanceSelectData : data.badPathModifyEnhanceSelectData;
					// No row and no part file are written when this path has no exporter data.
					if (modifyEnhanceSelectExpData != null){
						List<Task> solution =  goodPath?getModifyEnhanceSelectResult().solution.goodPathSolution:getModifyEnhanceSelectResult().solution.badPathSolution;
						int finalTests = solution.size();
						writer.write("<tr>");
						writer.write("<td>Modify-Enhance-Select");
						writer.write("<td>"+String.valueOf(finalTests)+"</td>");//Number of final tests
						// New tests are derived as final minus reused minus modified, so 9 final
						// with 5 reused and 2 modified show 2 new.
						writer.write("<td>"+String.valueOf(finalTests-getNumExistingInModifyEnhanceSelectResult(goodPath)-getNumModifiedInModifyEnhanceSelectResult(goodPath))+"</td>");//Number of new tests
						writer.write("<td>"+String.valueOf(getNumModifiedInModifyEnhanceSelectResult(goodPath))+"</td>");//Number of modified tests
						writer.write("<td>"+String.valueOf(getNumExistingInModifyEnhanceSelectResult(goodPath))+"</td>");//Reused tests
						writer.write("<td>"+getTotalReduction(finalTests, goodPath)+"</td>");//Total reduction					
						writer.write("<td>"+"100%"+"</td>");//coverage
	
						
						String filename = rootReportName+"_modifyEnhanceSelect_"+(goodPath?"good":"bad")+"."+format.toString();
						testPlanPartExporter.export(modifyEnhanceSelectExpData, format,filename);
						writer.write("<td><a href=\"../"+partsFolderName+"/"+filename+"\">Open</a>"+"</td>");
						writer.write("</tr>");
						this.exportedFilesAndFolders.add(new File(partsFolder, filename));
					}
				}
				writer.write("</table>");
				

			}

			/**
			 * The path is set only when the exporter is a TestPlanExporter; any other exporter is
			 * left unchanged.
			 */
			private void prepareExporter(boolean goodPath) {
				if (testPlanPartExporter instanceof TestPlanExporter){
					if (goodPath)
						((TestPlanExporter)testPlanPartExporter).setGoodPath();
					else
						((TestPlanExporter)testPlanPartExporter).setBadPath();
				}
			}

			/**
			 * Writes the bullet list of plain-language findings for one path, using the stored
			 * counts and the flags of the enclosing instance.
			 */
			private void exportSummary(BufferedWriter writer, boolean goodPath)
					throws IOException {
				writer.write("<UL>");
				// The duplicate clause is left out when there are none and uses "is" for exactly
				// one.
				int numDuplicate = getNumDuplicateTests(goodPath);
				int numIllegal = getNumIllegalTests();
				//write summary
				String line = String.format("<LI>The existing test suite contains %d valid %s tests%s"
						, getExistingTestsCount(goodPath)
						, goodPath?"good path":"bad path"
						, numDuplicate == 0 ? "</LI>" : String.format(", %d of which %s duplicate</LI>", numDuplicate, (numDuplicate==1?"is":"are")));

				writer.write(line);
				
				// The invalid-tests line appears only when there is at least one, with singular or
				// plural wording chosen from the count.
				if (numIllegal > 0) {
					line = String.format("<LI>The existing test suite contains %d invalid test%s that %s ignored</LI>"
							, numIllegal
							, (numIllegal == 1 ? "" :"s")
							, (numIllegal == 1 ? "was" : "were"));
					writer.write(line);
				}
				
				line = String.format("<LI>The existing test suite achieves %.1f%% coverage</LI>", getCoverage(goodPath));
				writer.write(line);
				
				// Redundancy is reported when the selection is smaller than the suite: 50 existing
				// and 38 selected give a reduction of 12.
				if (TestPlanAlternatives.this.getComputeTestSelection()) {
					List<Task> selectionSolution = goodPath?getSelectionResult().solution.goodPathSolution:getSelectionResult().solution.badPathSolution;
					if (selectionSolution.size() < getExistingTestsCount(goodPath)) {
						line = String.format("<LI>The existing test suite contains redundancy. You can reduce it by %d tests and still have the same coverage</LI>"
								, getExistingTestsCount(goodPath) - selectionSolution.size());
					} else {
						line = "<LI>The existing test suite does not contain redundancy, and cannot be reduced without reducing coverage.</LI>";
					}
					writer.write(line);
				}
				
				if (TestPlanAlternatives.this.getComputeEnhancement()) {
					List<Task> solution = goodPath?getEnhancementResult().solution.goodPathSolution:getEnhancementResult().solution.badPathSolution;
					int solutionSize = getEnhancementResultSize(goodPath);
					// Nothing is written when the enhancement adds no tests, and then the
					// enhance-select line is skipped as well.
					if (solutionSize > 0) {
						line = String.format("<LI>%d additional tests are required in order to achieve 100%% coverage of the interactions you required</LI>"
								, solutionSize);

						if (TestPlanAlternatives.this.getComputeEnhanceSelect()){
							// Removable tests are existing minus reused: 50 existing with 42
							// reused in enhance-select give 8.
							line = line + String.format("<LI>If the new %d tests are added, %d existing ones can then be removed while maintaining that 100%% coverage</LI>"
									, solutionSize,getExistingTestsCount(goodPath) -  getNumExistingInEnhanceSelectResult(goodPath));
						}
						writer.write(line);
					} 
				}
				if (TestPlanAlternatives.this.getComputeModifyEnhanceSelect()){//modifications were done
					// The lines appear only when at least one existing test was modified.
					// Removable tests are existing minus reused minus modified, so 50, 40 and 3
					// give 7.
					if (getNumModifiedInModifyEnhanceSelectResult(goodPath) > 0){//at least one update was indeed needed
						int solutionSize  = getEnhancementWithModifyResultSize(goodPath);
						line = String.format("<LI>When allowing to modify existing tests, %d additional tests are required in order to achieve 100%% coverage of the interactions you required</LI>"
								, solutionSize);
						line = line+String.format("<LI>If the new %d tests are added, and %d existing tests are augmented with new values, <br>%d existing ones can then be removed while maintaining that 100%% coverage</LI>"
								, solutionSize, getNumModifiedInModifyEnhanceSelectResult(goodPath), getExistingTestsCount(goodPath) - getNumExistingInModifyEnhanceSelectResult(goodPath) - getNumModifiedInModifyEnhanceSelectResult(goodPath) );
						writer.write(line); 
					}
				}
				writer.write("</UL>");
			}

			/**
			 * Formats existing minus final with its share of the existing count: 40 existing and
			 * 30 final give "10 (25.0%)", and a growing plan gives a negative value. The division
			 * is done in double, so zero existing tests yield Infinity or NaN text instead of an
			 * exception.
			 */
			private String getTotalReduction(int finalTests, boolean goodPath ) {
				int existingTestsCount = getExistingTestsCount(goodPath);
				return String.format("%d (%.1f%%)"
						, existingTestsCount - finalTests
						, ((double)existingTestsCount - finalTests)*100/existingTestsCount);		
			}


			public Exporter getTestPlanPartExporter() {
				return testPlanPartExporter;
			}

			/**
			 * Packs the files and folders recorded by the last export into the given archive; it
			 * does nothing before any export or when the list is empty.
			 */
			public void exportReportToZipFile(File zipFile) throws IOException {
				if (exportedFilesAndFolders ==null || exportedFilesAndFolders.isEmpty())
					return;
				
				// convert the filename to URI
				Map<String, String> env = new HashMap<>();
				env.put("create", "true");// create the zip file if it does not exist yet
				// The jar: scheme opens the archive as a file system through the JDK zip provider.
				URI uri = URI.create("jar:" + zipFile.toURI().toString());
				// Entry paths are each item's path relative to the model project folder, so the
				// archive mirrors the project layout.
				Path baseProjPath = model.getParentProject().getModelProjectFolder().toPath();
				// Closing the file system at the end of the try block writes the archive to disk.
				try (FileSystem fs = FileSystems.newFileSystem(uri, env, null);) {
					for (File exportedItem:exportedFilesAndFolders){
						if (exportedItem.isFile()){
							// The parent entry is created first so the copy below has an existing
							// target folder.
							Files.createDirectories(fs.getPath(baseProjPath.relativize(exportedItem.getParentFile().toPath()).toString()));
							// REPLACE_EXISTING lets a second export into the same archive
							// overwrite entries with the same name.
							Files.copy(exportedItem.toPath(), fs.getPath(baseProjPath.relativize(exportedItem.toPath()).toString()), StandardCopyOption.REPLACE_EXISTING);
						} else if (exportedItem.isDirectory()){
							Files.createDirectories(fs.getPath(baseProjPath.relativize(exportedItem.toPath()).toString()));
							// Folders are copied recursively, each subfolder being created before
							// the files under it.
							Files.walkFileTree(exportedItem.toPath(), new SimpleFileVisitor<Path>() {
								
							    @Override
							    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
							        Files.copy(file, fs.getPath(baseProjPath.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
							        return FileVisitResult.CONTINUE;
							    }
							    @Override
							    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
							        Files.createDirectories(fs.getPath(baseProjPath.relativize(dir).toString()));
							        return FileVisitResult.CONTINUE;
							    }
							});					
						}
					}
				}
			}
			
		}

		public CombinatorialAlgorithmsInputProcessor getInputProcessor() {
			return inputProcessor;
		}

		
		/**
		 * Returns the seeding processor that the modify variants use.
		 */
		public CombinatorialAlgorithmsInputProcessor getInputProcessorWithModify() {
			return inputProcessorWithSeeding;
		}
		
		public CoverageRequirements getGoodPathCoverageGoals(){
			return this.goodPathCoverageGoals;
		}
		public CoverageRequirements getBadPathCoverageGoals(){
			return this.badPathCoverageGoals;
		}
		/**
		 * Returns null when none of from-scratch, enhancement, enhance-select or
		 * modify-enhance-select was requested. Otherwise it always checks the from-scratch design,
		 * whichever of those flags is set.
		 */
		public ExplainIllegals checkAndExplainIllegalNegativeCombinationsInSolution() throws ErrorMessageException {
			if (!this.computeCtd && !this.computeEnhancement && !this.computeEnhanceSelect && !this.computeModifyEnhanceSelect)
				return null;
			return this.ctdResult.checkAndExplainIllegalNegativeCombinationsInSolution();
		}
		
		/**
		 * True when the constructor received DbDetails, meaning the existing tests were read from
		 * the database source.
		 */
		public boolean isExistingTestsFromDB() {
			return existingTestsFromDB;
		}


}

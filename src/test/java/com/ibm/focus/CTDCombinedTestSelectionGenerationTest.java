/*
 * Checks the combined selection-and-generation report, which is given existing tests and a list of
 * free attributes. Two tests first get data combinations, either by generating them with CTD and
 * exporting them to CSV or by reading a trace. They then run the report and require every task it
 * returns to match one of those combinations on all non-free (data) attributes. A subset-holes
 * report then measures the coverage of those tasks. Two more tests feed traces with missing
 * entries or missing attributes and check the flags and coverage the report sets.
 */
package com.ibm.focus;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.NegativeCoverageRequirements;
import com.ibm.focus.model.tasks.CoverageTask;
import com.ibm.focus.reports.CTDCombinedTestSelectionGeneration;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.reports.CombinatorialTestDesign;
import com.ibm.focus.reports.SubsetHoles;
import com.ibm.focus.reports.ctdInputs.CTDExporter;
import com.ibm.focus.reports.ctdInputs.CtdEnhancementInput;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IllegalTaskInfo;
import com.ibm.focus.traces.LogDifferentAttributesReporter;
import com.ibm.focus.traces.TasksIterator;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.OperationInterruptedException;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CTDCombinedTestSelectionGenerationTest extends AbstractTest {

    /**
     * Holds the shared trace files, and each model sits in its own subfolder beneath it.
     */
    private static final String TEST_DIR = TESTS_DATA_DIR + "CTDCombinedTestSelectionGeneration";
    private static final String TEST_MODEL = "Aetna - forHybrid";
    private static final File AETNA_TEST_DIR = new File(TEST_DIR, TEST_MODEL);
    private static final String TEST_JPMC_MODEL = "JPMC";
    private static final File JPMC_TEST_DIR = new File(TEST_DIR, TEST_JPMC_MODEL);
    private static final String JPMC_DATA_FILE = "JPMC-Existing.trace";
    
    private static final String PARTIAL_TASKS_MODEL = "forPartialTraces";
    private static final File PARTIAL_TASKS_TEST_DIR = new File(TEST_DIR, PARTIAL_TASKS_MODEL);

    private static final String MISSING_ENTRIES_TRACE = "missingEntries.csv";
    private static final String MISSING_ATTRIBUTES_TRACE = "missingAttributes.csv";
    
    /**
     * Names of coverage-requirement alternatives that are looked up in each loaded model, so every
     * model used here must define them.
     */
    private static final String EVERY2_DATA_COVREQS_NAME = "every2DataAttrs";
    private static final String EVERY2_COVREQS_NAME = "every2";
    
    @Rule
    public TemporaryFolder testFolder = new TemporaryFolder();
    
    /**
     * Runs before every test; the registry check inside makes the repeats do nothing once a
     * handler is installed.
     */
    @Before
    public void setUp() throws Exception {
        initLicenseAndNoUsage();
    }
        
    @Test
    public void testAetna() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException, IllegalTaskInfo.IllegalTasksEncounteredException, OperationInterruptedException, DifferentAttributesEncounteredException {
        //
        // Load model
        //
        CartesianProductModelProject proj = new CartesianProductModelProject(AETNA_TEST_DIR, 
        		false, Registry.getLicenseHandler(), TestingReportMode.TEST);
        CartesianProductModel model = proj.getModel();

        // A model status of ERROR stops the test before any report is built.
        Assert.assertTrue("Model should not contain errors. Make sure you're using a JDK", model.getStatus() != Status.ERROR);

        //
        // Divide attributes into 'data' attributes and 'free' attributes
        //
        List<String> dataAttributes = new ArrayList<String>();
        List<String> freeAttributes = new ArrayList<String>();
        // An attribute counts as data when its description contains the case-sensitive text
        // "Data". Each attribute goes into exactly one of the two lists, and freeAttributes is
        // later passed to the report as its free attributes.
        Iterator<? extends Attribute> iter = model.getAttributes().iterator();
        while (iter.hasNext()) {        	
        	Attribute attr = iter.next();
        	if (attr.getDescription().contains("Data")){
        		dataAttributes.add(attr.getName());
        	}
        	else{
        		freeAttributes.add(attr.getName());
        	}
        }
        
        //
        // Create data tasks (using CTD)
        //
        CoverageRequirements dataCoverageRequirements = model
        		.getCoverageRequirementsAlternativeByName(EVERY2_DATA_COVREQS_NAME);

        // The empty file list means no existing tests feed this run.
        CombinatorialAlgorithmsInputProcessor dataInputProcessor = 
        		new CombinatorialAlgorithmsInputProcessor(model, null, dataCoverageRequirements, null,
        				new ArrayList<File>(), false, false, CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, 
        				null, null, new LogDifferentAttributesReporter());
        CtdEnhancementInput dataCtdInput = new CtdEnhancementInput(model, 
                null, dataInputProcessor, null, false, -1, -1, 0, 0, null);

        CombinatorialTestDesign dataResult = new CombinatorialTestDesign(dataCtdInput, null);
        //
        // Write the data combinations into a file
        //
        CTDExporter dataExporter = new CTDExporter(model, dataResult.solution);
        Path path = dataExporter.export(null, FormatType.csv, "data.csv");
        
        // Compute all combinations with Every2
        CoverageRequirements fullCoverageRequirements = model
			.getCoverageRequirementsAlternativeByName(EVERY2_COVREQS_NAME);
        
        List<File> dataFiles = new ArrayList<File>(1);
        File reportsInputs = new File(AETNA_TEST_DIR, "reportsInputs");
        File dataFile = new File(reportsInputs, "data.csv");
        // Creates reportsInputs when it is absent; the assertion fails if the folder neither
        // exists nor can be made.
        Assert.assertTrue(reportsInputs.exists() || reportsInputs.mkdir());
        // Files.move without options throws if the target already exists. A data.csv left by a run
        // that stopped before the delete at the end therefore makes this test fail here until that
        // file is removed.
        Path temp = Files.move(path, dataFile.toPath());
        Assert.assertTrue(temp != null);
        dataFiles.add(dataFile);
    
        // Unlike the first processor, this one reads data.csv as existing tests, so the report can
        // take its data combinations from it.
        CombinatorialAlgorithmsInputProcessor fullInputProcessor = 
        		new CombinatorialAlgorithmsInputProcessor(model, null, fullCoverageRequirements, null,
        				dataFiles, false, false, CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, 
        				null, null, new LogDifferentAttributesReporter());

        // get all combinaions that contain data combinations
        CTDCombinedTestSelectionGeneration report = 
        		new CTDCombinedTestSelectionGeneration(model, fullInputProcessor, freeAttributes, null, null);

        // for each result task
        List<Task> data = dataResult.solution.goodPathSolution;
        List<Task> resultTasks = report.solution.goodPathSolution;

        // Every generated task must agree with at least one data task on all data attributes, as
        // checked by doesTaskUseDataCombination.
        for (Task task : resultTasks){
        	Assert.assertEquals(true, doesTaskUseDataCombination(task, data, dataAttributes, model));
        }

        // Compute holes in data tasks don't have data combinations in the holes
        double minGoodPathCoverage = 95;
        // This constructor takes the result tasks directly instead of files, so the holes are
        // computed for exactly what the report just produced.
        CombinatorialAlgorithmsInputProcessor subsetHolesInputProcesor =
                new CombinatorialAlgorithmsInputProcessor(model, resultTasks, null, fullCoverageRequirements, null,
                        CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, null, null);

        // Configure the report (in particular, choose which input processor will represent the existing test plan)
        SubsetHoles.SubsetHolesInput subsetHolesInput = 
                new SubsetHoles.SubsetHolesInput(model, subsetHolesInputProcesor, fullCoverageRequirements, null,
                        CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, null, 0);

        // Run the report
        SubsetHoles subsetHoles = new SubsetHoles(subsetHolesInput, null);
        if (subsetHoles.solution.goodPathSolution.getTotalCoverage() < minGoodPathCoverage){
        	Assert.fail("Expected at least " + minGoodPathCoverage + "%% good path coverage");
        }
                
        // Hole sizes run from 1 up to the largest one, inclusive. getHolesOfSize maps each
        // attribute tuple to its uncovered tasks.
        for (int i=1; i<=subsetHoles.solution.goodPathSolution.getMaximalHoleSize(); i++){
        	SortedMap<List<String>, SortedSet<CoverageTask>> holesOfSize = subsetHoles.solution.goodPathSolution.getHolesOfSize(i);
        	for (List<String> attrTuple : holesOfSize.keySet()){
        		// a hole made only of data attributes is a missing data combination
        		boolean allDataAttributes = true;
        		for (String attr : attrTuple){
        			if (!dataAttributes.contains(attr)){
        				allDataAttributes = false;
        				break;
        			}
        		}
        		// For example, a hole on two data attributes fails the test, while a hole on one
        		// data attribute and one free attribute is allowed.
        		if (allDataAttributes){
        			Assert.fail();
        		}
        	}
        }
        // Runs only when every assertion above passes; a failure leaves data.csv in place.
        Files.delete(dataFile.toPath());       
    }
    
	@Test
    public void testJPMC() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException, IllegalTaskInfo.IllegalTasksEncounteredException, OperationInterruptedException, DifferentAttributesEncounteredException {
        //
        // Load model
        //
		CartesianProductModelProject proj = new CartesianProductModelProject(JPMC_TEST_DIR, 
				false, Registry.getLicenseHandler(), TestingReportMode.TEST);
        CartesianProductModel model = proj.getModel();

        //
        // Divide attributes into 'data' attributes and 'free' attributes
        //
        List<String> dataAttributes = new ArrayList<String>();
        List<String> freeAttributes = new ArrayList<String>();
        Iterator<? extends Attribute> iter = model.getAttributes().iterator();
        while (iter.hasNext()) {        	
        	Attribute attr = iter.next();
        	if (attr.getDescription().contains("Data")){
        		dataAttributes.add(attr.getName());
        	}
        	else{
        		freeAttributes.add(attr.getName());
        	}
        }

        // read all combinaions that contain data combinations and certian free attributes
        // Compute all combinations with EVERY2_COVREQS_NAME
        CoverageRequirements fullCoverageRequirements = model
			.getCoverageRequirementsAlternativeByName(EVERY2_COVREQS_NAME);
        // Unlike the first test, negative requirements are passed here as well, and the bad-path
        // coverage of the result is asserted below.
        NegativeCoverageRequirements fullNegativeCoverageRequirements = model.getNegativeCoverageRequirements();
                
        List<File> dataFiles = new ArrayList<File>(1);
        // The trace sits directly in TEST_DIR, not in the model folder, and is read as existing
        // tests; this test generates no data of its own.
        File dataFile = new File(TEST_DIR, JPMC_DATA_FILE);
        dataFiles.add(dataFile);
    
        CombinatorialAlgorithmsInputProcessor fullInputProcessor = 
        		new CombinatorialAlgorithmsInputProcessor(model, null, fullCoverageRequirements, fullNegativeCoverageRequirements,
        				dataFiles, false, false, CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, 
        				null, null, new LogDifferentAttributesReporter());

        // get all combinaions that contain data combinations
        CTDCombinedTestSelectionGeneration report = 
        		new CTDCombinedTestSelectionGeneration(model, fullInputProcessor, freeAttributes, null, null);

        // for each result task
        List<Task> data = new ArrayList<Task>();
        // The data combinations are the tasks read back from that trace through the same
        // processor, one per trace entry.
        TasksIterator traceIter = fullInputProcessor.getTraceIterator(true);
        while (traceIter.hasNext()){
        	data.add(traceIter.next().task);
        }
        // resultTasks is the report's own good-path list, so addAll also appends the bad-path
        // tasks to report.solution.goodPathSolution itself.
        List<Task> resultTasks = report.solution.goodPathSolution;
        resultTasks.addAll(report.solution.badPathSolution);

        // Both the good-path and the bad-path tasks must reproduce a trace task on the data
        // attributes.
        for (Task task : resultTasks){
        	Assert.assertEquals(true, doesTaskUseDataCombination(task, data, dataAttributes, model));
        }

        // Compute holes in data tasks don't have data combinations in the holes
        double goodPathExpectedCoverage = 52.36;
        double badPathExpectedCoverage = 15;
        CombinatorialAlgorithmsInputProcessor subsetHolesInputProcesor =
                new CombinatorialAlgorithmsInputProcessor(model, resultTasks, null, fullCoverageRequirements, fullNegativeCoverageRequirements,
                        CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, null, null);

        // Configure the report (in particular, choose which input processor will represent the existing test plan)
        SubsetHoles.SubsetHolesInput subsetHolesInput = 
                new SubsetHoles.SubsetHolesInput(model, subsetHolesInputProcesor, fullCoverageRequirements, fullNegativeCoverageRequirements,
                        CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, null, 0);

        // Run the report
        SubsetHoles subsetHoles = new SubsetHoles(subsetHolesInput, null);
        Assert.assertEquals(goodPathExpectedCoverage, subsetHoles.solution.goodPathSolution.getTotalCoverage(), 0.01);
        Assert.assertEquals(badPathExpectedCoverage, subsetHoles.solution.badPathSolution.getTotalCoverage(), 0.01);
    }
       
    @Test
    public void testMissingEntries() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException, IllegalTaskInfo.IllegalTasksEncounteredException, OperationInterruptedException, DifferentAttributesEncounteredException {
        CartesianProductModelProject proj = new CartesianProductModelProject(PARTIAL_TASKS_TEST_DIR, false, Registry.getLicenseHandler(), TestingReportMode.TEST);
        CartesianProductModel model = proj.getModel();

        CoverageRequirements coverageRequirementsForGoodPath = 
        		model.getCoverageRequirementsAlternativeByName(EVERY2_COVREQS_NAME);

        Collection<File> existingTestsFiles = new ArrayList<File>();
        existingTestsFiles.add(new File(TEST_DIR, MISSING_ENTRIES_TRACE));

        // No different-attributes reporter is given here, unlike in the two tests above.
        CombinatorialAlgorithmsInputProcessor inputProcessor = 
                new CombinatorialAlgorithmsInputProcessor(model, null, 
                		coverageRequirementsForGoodPath, null, existingTestsFiles,
                        false, false, CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, null, null, null);

        // Only c and d are free, so every other attribute of this model is treated as non-free by
        // the report.
        Collection<String> freeAttributes = new ArrayList<String>();
        freeAttributes.add("c");
        freeAttributes.add("d");
        
        CTDCombinedTestSelectionGeneration report = 
                new CTDCombinedTestSelectionGeneration(model, inputProcessor, freeAttributes, null, null);
        
        // Both the flag and the coverage are checked, so the report is expected to finish with a
        // partial result rather than throw.
        Assert.assertTrue(report.solution.missingEntriesInSelectionCombinations);
        Assert.assertEquals(82.69, report.solution.goodPathCoverage, 0.01);
        // Positions follow the model's attribute order, so indexes 0 and 1 are its first two
        // attributes. A task fails the check if it holds a4 in the first, or a3 and b1 together.
        for (Task task : report.solution.goodPathSolution){
        	Assert.assertFalse(task.getValueAt(0).equals("a4"));// missing entries
        	Assert.assertFalse(task.getValueAt(0).equals("a3") && task.getValueAt(1).equals("b1"));// missing entries
        }
    }
    
    @Test
    public void testMissingAttributes() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException, IllegalTaskInfo.IllegalTasksEncounteredException, OperationInterruptedException, DifferentAttributesEncounteredException {
        CartesianProductModelProject proj = new CartesianProductModelProject(PARTIAL_TASKS_TEST_DIR, false, Registry.getLicenseHandler(), TestingReportMode.TEST);
        CartesianProductModel model = proj.getModel();

        CoverageRequirements coverageRequirementsForGoodPath = 
        		model.getCoverageRequirementsAlternativeByName(EVERY2_COVREQS_NAME);

        Collection<File> existingTestsFiles = new ArrayList<File>();
        existingTestsFiles.add(new File(TEST_DIR, MISSING_ATTRIBUTES_TRACE));

        CombinatorialAlgorithmsInputProcessor inputProcessor = 
                new CombinatorialAlgorithmsInputProcessor(model, null, 
                		coverageRequirementsForGoodPath, null, existingTestsFiles,
                		false, false, CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS, null, null, null);

        Collection<String> freeAttributes = new ArrayList<String>();
        freeAttributes.add("c");
        freeAttributes.add("d");
        
        CTDCombinedTestSelectionGeneration report = 
                new CTDCombinedTestSelectionGeneration(model, inputProcessor, freeAttributes, null, null);
        
        // Unlike the missing-entries case, this one still ends with 100 percent good-path
        // coverage, within 0.01.
        Assert.assertTrue(report.solution.missingNonFreeAttributesEncountered);
        Assert.assertEquals(100, report.solution.goodPathCoverage, 0.01);
    }
    
    /**
     * A linear search: for each data task it compares the values at every data attribute's model
     * index, and returns true at the first data task that matches on all of them. For example,
     * with data attributes X and Y, a task holding x1 and y1 matches a data task holding x1 and y1
     * whatever their free values; a task holding x1 and y2 breaks out at Y and moves on to the
     * next data task. An empty data list gives false, and an empty attribute list gives true
     * whenever data is non-empty.
     */
    private boolean doesTaskUseDataCombination(Task task, List<Task> data, List<String> dataAttributes,
			CartesianProductModel model) {
		boolean noCombination = true;
		
        for (Task dataTask : data){
        	noCombination = true;
        	for (String attr : dataAttributes){
        		// The index is looked up by name on each pass; both tasks use the model's
        		// attribute order, so one index serves both.
        		int attrIdx = model.getAttributes().getNameIndex(attr);
        		if (!dataTask.getValueAt(attrIdx).equals(task.getValueAt(attrIdx))){
        			noCombination = false;
        			break;
        		}
        	}
        	if (noCombination){
        		return true;
        	}
        }
		return false;
	}
}

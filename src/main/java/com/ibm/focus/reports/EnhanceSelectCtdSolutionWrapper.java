/*
 * Wraps a CTD solution for enhance-select export. It builds one EnhanceSelectTestPlanSolutionTable
 * for each path that has a solution, plus an ExplainRemovedTestsReport for each path. The public
 * constructors take a selection result and use its single input processor throughout. The
 * package-private constructor takes separate solution and TPA input processors and copies file
 * name and line number from the TPA tasks onto the solution's tasks before building the reports.
 * Every constructor first delegates to the private one, which sets the inherited fields and calls
 * initTables, because the reports read the tables' abstract data.
 */
package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.StringArrayTask;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.TestPlanExporter;
import com.ibm.focus.model.tasks.EnhanceSelectTask;
import com.ibm.focus.reports.ctdInputs.CtdSolution;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnhanceSelectCtdSolutionWrapper extends CtdSolutionWrapper
{
    /**
     * Built from the good-path table and coverage goals with true as its last argument; every
     * constructor assigns it.
     */
    ExplainRemovedTestsReport goodPathExplainRemovedReport;
    /**
     * Built from the bad-path table and coverage goals with false as its last argument; every
     * constructor assigns it.
     */
    ExplainRemovedTestsReport badPathExplainRemovedReport;

    /**
     * Builds the tables with isEnhanceSelect false, then both reports from the selection's
     * existing-test files, enhance-select tasks and per-path coverage goals. Both tables must
     * exist by then, since each report reads its table's abstract data.
     */
    public EnhanceSelectCtdSolutionWrapper(CTDTestSelection selectionResult, boolean replaceWithConcreteValues) 
            throws IOException, ErrorMessageException, DifferentAttributesEncounteredException
    {
        this(selectionResult.solution, replaceWithConcreteValues, false, selectionResult.inputProcessor);
        goodPathExplainRemovedReport = new ExplainRemovedTestsReport(
                selectionResult.inputProcessor.getExistingTestsFiles(), 
                selectionResult.solution.getModel(), goodPathSolutionTable.getAbstractTableData(), 
                selectionResult.inputProcessor.getEnhanceSelectTasks(), selectionResult.inputProcessor.getGoodPathCoverageGoals(), 
                true);
        badPathExplainRemovedReport = new ExplainRemovedTestsReport(
                selectionResult.inputProcessor.getExistingTestsFiles(), 
                selectionResult.solution.getModel(), badPathSolutionTable.getAbstractTableData(), 
                selectionResult.inputProcessor.getEnhanceSelectTasks(), selectionResult.inputProcessor.getBadPathCoverageGoals(), 
                false);
    }
    
    /**
     * Does the same as the CTDTestSelection constructor, reading the same fields from a combined
     * selection-and-generation result.
     */
    public EnhanceSelectCtdSolutionWrapper(CTDCombinedTestSelectionGeneration selectionResult, 
            boolean replaceWithConcreteValues) throws IOException, ErrorMessageException, DifferentAttributesEncounteredException
    {
        this(selectionResult.solution, replaceWithConcreteValues, false, selectionResult.inputProcessor);
        goodPathExplainRemovedReport = new ExplainRemovedTestsReport(
                selectionResult.inputProcessor.getExistingTestsFiles(), 
                selectionResult.solution.getModel(), goodPathSolutionTable.getAbstractTableData(), 
                selectionResult.inputProcessor.getEnhanceSelectTasks(), selectionResult.inputProcessor.getGoodPathCoverageGoals(), 
                true);
        badPathExplainRemovedReport = new ExplainRemovedTestsReport(
                selectionResult.inputProcessor.getExistingTestsFiles(), 
                selectionResult.solution.getModel(), badPathSolutionTable.getAbstractTableData(), 
                selectionResult.inputProcessor.getEnhanceSelectTasks(), selectionResult.inputProcessor.getBadPathCoverageGoals(), 
                false);

    }
    
        
    /**
     * Used when the solution and the task list come from different input processors. Tables are
     * built with isEnhanceSelect true from the TPA processor, and the solution processor's tasks
     * take location details from the TPA processor's tasks before the reports are built.
     */
    EnhanceSelectCtdSolutionWrapper(CtdSolution solution, boolean replaceWithConcreteValues, 
            CombinatorialAlgorithmsInputProcessor solutionInputProcessor,  CombinatorialAlgorithmsInputProcessor tpaInputProcessor) throws IOException, ErrorMessageException, DifferentAttributesEncounteredException
    {
        this(solution, replaceWithConcreteValues, true, tpaInputProcessor);

        List<EnhanceSelectTask> tasksFromFile = tpaInputProcessor.getEnhanceSelectTasks();
        List<EnhanceSelectTask> allTasks = solutionInputProcessor.getEnhanceSelectTasks();
        // Good and bad seed maps are merged into one map; for a key in both, the bad-path list
        // wins because putAll runs second. The map stays null when neither seed exists, which
        // getInArray accepts.
        Map<Task, List<String>> seedTasks = null;
        if (solution.goodPathSeedSolution != null)
            seedTasks = new HashMap<>(solution.goodPathSeedSolution);
        if (solution.badPathSeedSolution != null)
        {
            if (seedTasks == null)
                seedTasks = new HashMap<>();
            seedTasks.putAll(solution.badPathSeedSolution);
        }
        
        // Must run before the reports, which take allTasks with the filled-in file names and line
        // numbers.
        fillMissingDetails(allTasks, tasksFromFile, seedTasks);
        // Coverage goals come from the solution processor, while existing-test files come from the
        // TPA processor.
        goodPathExplainRemovedReport = new ExplainRemovedTestsReport(
                tpaInputProcessor.getExistingTestsFiles(), 
                solution.getModel(), goodPathSolutionTable.getAbstractTableData(), 
                allTasks, 
                solutionInputProcessor.getGoodPathCoverageGoals(), 
                true);
        
        badPathExplainRemovedReport = new ExplainRemovedTestsReport(
                tpaInputProcessor.getExistingTestsFiles(), 
                solution.getModel(), badPathSolutionTable.getAbstractTableData(), 
                allTasks, 
                solutionInputProcessor.getBadPathCoverageGoals(), 
                false);
        
    }

    



    // Copies file name and line number from matching tasks in fullTasks to the tasks in tasksToFill.
    // A task might appear more than once, so each matching task is used only once.
    private void fillMissingDetails(List<EnhanceSelectTask> tasksToFill,
            List<EnhanceSelectTask> fullTasks, Map<Task, List<String>> tasksInSeed)
    {
        // Multimap from a task's comparable values to every full task with those values, kept in
        // list order; lookups depend on StringArrayTask's equals and hashCode.
        HashMap<StringArrayTask, ArrayList<EnhanceSelectTask>> supplierTaskMap = new HashMap<>();
        
        for (EnhanceSelectTask task : fullTasks)
        {
            // Values that the seed filled in are nulled, so tasks match on their own values only.
            StringArrayTask vals = getInArray(task, tasksInSeed);
            
            ArrayList<EnhanceSelectTask> tasksMappings = supplierTaskMap.get(vals);
            if (tasksMappings == null)
                tasksMappings = new ArrayList<>();
            tasksMappings.add(task);
            // Putting an existing list back changes nothing, while a new list is stored here.
            supplierTaskMap.put(vals, tasksMappings);
        }
        
        for (EnhanceSelectTask task : tasksToFill)
        {
            StringArrayTask values = getInArray(task, tasksInSeed);
            if (supplierTaskMap.containsKey(values))
            {
                ArrayList<EnhanceSelectTask> tasks = supplierTaskMap.get(values);
                // Takes the earliest remaining match and drops the key once its list is empty. For
                // example, two full tasks and three tasks to fill with equal values give details
                // to the first two fill tasks and leave the third unchanged.
                EnhanceSelectTask correspondingTask = tasks.get(0);
                tasks.remove(correspondingTask);
                
                if (tasks.size() == 0)
                    supplierTaskMap.remove(values);
                
                task.setFileName(correspondingTask.getFullPathFileName());
                task.setLineNumber(correspondingTask.getLineNumber());
                // Matched tasks are also marked selected; unmatched tasks keep their current file,
                // line and status.
                task.setSelectedStatus(true);
                
            }
        }
    }

    /**
     * Builds the matching key: the task's values in order, with null wherever this task's seed
     * list holds a non-null value, plus the task's generated flag. For example, values [a, b, c]
     * with seed list [null, x, null] give [a, null, c]. The seed list must be at least as long as
     * the task.
     */
    private StringArrayTask getInArray(EnhanceSelectTask task, Map<Task, List<String>> tasksInSeed)
    {
        List<String> addedValues = null;
        if (tasksInSeed != null)
            addedValues = tasksInSeed.get(task.getTask());
        
        ArrayList<String> values = new ArrayList<String>();

        for (int i = 0 ; i < task.getTask().size() ;i++)
        {
            String val = task.getTask().getValueAt(i);
            if (addedValues != null && addedValues.get(i) != null)
                val = null;
            values.add(val);
        }
        StringArrayTask newTask = new StringArrayTask(values, task.isGenerated());
        return newTask;
    }

    /**
     * Sets the inherited solution, replaceWithConcreteValues and inputProcessor before initTables,
     * which reads the first two.
     */
    private EnhanceSelectCtdSolutionWrapper(CtdSolution solution,
            boolean replaceWithConcreteValues, boolean isEnhanceSelect,  CombinatorialAlgorithmsInputProcessor inputProcessor) throws IOException, ErrorMessageException, DifferentAttributesEncounteredException
    {
        this.solution = solution;
        this.replaceWithConcreteValues = replaceWithConcreteValues;
        this.inputProcessor = inputProcessor;
        initTables(isEnhanceSelect, inputProcessor);
    }

    private void initTables(boolean isEnhanceSelect, CombinatorialAlgorithmsInputProcessor inputProcessor)
            throws IOException, ErrorMessageException, DifferentAttributesEncounteredException
    {
        // A table is built only for a path whose solution is non-null; otherwise that table field
        // is not assigned here.
        if (solution.goodPathSolution!=null) {
                
            goodPathSolutionTable = new EnhanceSelectTestPlanSolutionTable(solution.getModel(), solution.goodPathSolution, true, replaceWithConcreteValues, solution.goodPathSeedSolution, isEnhanceSelect, inputProcessor);
        }
        if (solution.badPathSolution!=null) {
            badPathSolutionTable = new EnhanceSelectTestPlanSolutionTable(solution.getModel(), solution.badPathSolution, false, replaceWithConcreteValues, solution.badPathSeedSolution, isEnhanceSelect, inputProcessor);
        }
    }
 
    @Override
    public TestPlanExporter.TestPlanExporterData getExportData() {
        // The header comes from the good-path table when present, else from the bad-path one, so
        // at least one table must exist.
        List<String> header = goodPathSolutionTable!=null ? goodPathSolutionTable.getColumns() : badPathSolutionTable.getColumns();
        // Supplies the all-tasks descriptions and test names; the descriptions argument is null
        // when the decoration info is null.
        AllTasksDecorations allTasksDecs = computeDecorationForAllTasks();
        // Each per-path argument is null when that path has no table. The casts hold because
        // initTables creates both tables as EnhanceSelectTestPlanSolutionTable.
        return new TestPlanExporter.TestPlanExporterData(goodPathSolutionTable!=null ? goodPathSolutionTable.getTableData() : null,
                badPathSolutionTable!=null ? badPathSolutionTable.getTableData() : null,
                        header, solution.getModel().getAttributes().getTypes(),
                        goodPathSolutionTable != null ? goodPathSolutionTable.getLinedDescriptions() : null,
                                badPathSolutionTable != null ? badPathSolutionTable.getLinedDescriptions() : null,
                                        allTasksDecs.getAllTasksDecorationInfo() != null ? allTasksDecs.getAllTasksDecorationInfo().getLinedDescriptions() : null,
                                                goodPathSolutionTable != null ? goodPathSolutionTable.getTestCaseNameDescriptions() : null,
                                                        badPathSolutionTable != null ? badPathSolutionTable.getTestCaseNameDescriptions() : null,
                                                        allTasksDecs.getAllTasksTestNames(),
                                                        goodPathSolutionTable!=null ? goodPathSolutionTable.getRequirements() : null,
                                                                goodPathSolutionTable!=null ? goodPathSolutionTable.getScores() : null,
                                                                        badPathSolutionTable!=null ? badPathSolutionTable.getRequirements() : null,
                                                                                badPathSolutionTable!=null ? badPathSolutionTable.getScores() : null,
                                                                                        goodPathSolutionTable!=null ? ((EnhanceSelectTestPlanSolutionTable)goodPathSolutionTable).getEnhanceSelectTasksInfo() : null,
                                                                                                badPathSolutionTable!=null ? ((EnhanceSelectTestPlanSolutionTable)badPathSolutionTable).getEnhanceSelectTasksInfo() : null, 
                                                                                                        goodPathSolutionTable != null ? getGoodPathModifiedAttrsByTaskIndex() : null, 
                                                                                                                badPathSolutionTable != null ? getBadPathModifiedAttrsByTaskIndex() : null);
    }
        
    @Override
    public TestPlanExporter.TestPlanExporterData getSinglePathExportData(boolean forGoodPath) {
        // Exports only the chosen path, whose table must exist; the other path's arguments and
        // both all-tasks arguments are null.
        List<String> header = forGoodPath ? goodPathSolutionTable.getColumns() : badPathSolutionTable.getColumns();
        return new TestPlanExporter.TestPlanExporterData(forGoodPath ? goodPathSolutionTable.getTableData() : null,
                !forGoodPath ? badPathSolutionTable.getTableData() : null,
                        header, solution.getModel().getAttributes().getTypes(),
                        forGoodPath ? goodPathSolutionTable.getLinedDescriptions() : null,
                                !forGoodPath ? badPathSolutionTable.getLinedDescriptions() : null,
                                        null,
                                                forGoodPath ? goodPathSolutionTable.getTestCaseNameDescriptions() : null,
                                                        !forGoodPath ? badPathSolutionTable.getTestCaseNameDescriptions() : null,
                                                        null,
                                                        forGoodPath ? goodPathSolutionTable.getRequirements() : null,
                                                                forGoodPath ? goodPathSolutionTable.getScores() : null,
                                                                        !forGoodPath ? badPathSolutionTable.getRequirements() : null,
                                                                                !forGoodPath ? badPathSolutionTable.getScores() : null,
                                                                                        forGoodPath ? ((EnhanceSelectTestPlanSolutionTable)goodPathSolutionTable).getEnhanceSelectTasksInfo() : null,
                                                                                                !forGoodPath ? ((EnhanceSelectTestPlanSolutionTable)badPathSolutionTable).getEnhanceSelectTasksInfo() : null,
                                                                                                        forGoodPath ? getGoodPathModifiedAttrsByTaskIndex() : null,
                                                                                                                !forGoodPath ? getBadPathModifiedAttrsByTaskIndex() : null);
    }
    
    /**
     * Never null after construction, since each constructor assigns both reports.
     */
    public ExplainRemovedTestsReport getGoodPathExplainRemovedReport() {
        return goodPathExplainRemovedReport;
    }
    
    public ExplainRemovedTestsReport getBadPathExplainRemovedReport() {
        return badPathExplainRemovedReport;
    }
}

package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.export.TestPlanExporter;
import com.ibm.focus.hpqc.HPQCExporter;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.decoration.CucumberDecoration;
import com.ibm.focus.model.cp.decoration.Decoration;
import com.ibm.focus.reports.ctdInputs.CtdInput;
import com.ibm.focus.reports.ctdInputs.CtdSolution;
import com.ibm.focus.reports.decoration.CucumberTestPlanExporter;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.OperationInterruptedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds solution data of one ctd input solution.<br>
 * The class has easy access to Tables that hold a lighter (and maybe different) data
 * structure for convenience.
 *
 */
public class CtdSolutionWrapper {

    protected CtdSolution solution;
    protected CtdInput ctdInput; // holds ctdSolution's refreshed input if needed. Necessary in order to support
                                 // refresh-input mode

    protected CombinatorialAlgorithmsInputProcessor inputProcessor;
    protected TestPlanSolutionTable goodPathSolutionTable = null;
    protected TestPlanSolutionTable badPathSolutionTable = null;
    protected boolean replaceWithConcreteValues;

    /**
     * Creates a new ctdSolution wrapper with the given algorithm solution data
     * @param solution
     * @param replaceWithConcreteValues if set to true result data will be converted to concrete
     *                                  strings where applicable (currently relevant for user defined
     *                                  values of parameter type)
     * @param inputProcessor
     * @param ctdInput
     */
    public CtdSolutionWrapper(CtdSolution solution, CtdInput ctdInput, boolean replaceWithConcreteValues,
            CombinatorialAlgorithmsInputProcessor inputProcessor) {
        this.solution = solution;
        this.ctdInput = ctdInput;
        this.inputProcessor = inputProcessor;
        this.replaceWithConcreteValues = replaceWithConcreteValues;
        // This must run after the fields are assigned, because it reads the concrete-values flag
        // and the input processor.
        initTables();
    }

    /**
     * Leaves every field null and builds no tables, so callers must set them before using any
     * method.
     */
    protected CtdSolutionWrapper() {}

    /**
     * A path with no solution gets no table, and its getters then return null. The boolean
     * argument marks the good path.
     */
    private void initTables() {

        // Each table is built from the path's raw tasks together with its seed solution, which is
        // later used to find modified attributes.
        if (solution.goodPathSolution != null) {
            this.goodPathSolutionTable = new TestPlanSolutionTable(
                    solution.getModel(),
                    solution.goodPathSolution,
                    true,
                    this.replaceWithConcreteValues,
                    solution.goodPathSeedSolution,
                    this.inputProcessor);
        }

        if (solution.badPathSolution != null) {
            this.badPathSolutionTable = new TestPlanSolutionTable(
                    solution.getModel(),
                    solution.badPathSolution,
                    false,
                    this.replaceWithConcreteValues,
                    solution.badPathSeedSolution,
                    this.inputProcessor);
        }
    }

    public TestPlanSolutionTable getGoodPathSolutionTable() {
        return this.goodPathSolutionTable;
    }

    public TestPlanSolutionTable getBadPathSolutionTable() {
        return this.badPathSolutionTable;
    }

    /**
     * Returns the most-raw data of the good path solution (data non-filtered, with original parameter order)<br>
     * Should be used only if there is a real need for this raw data.
     */
    public List<Task> getGoodPathSolutionInOriginalOrder() {
        return this.solution.goodPathSolution;
    }

    /**
     * Returns the most-raw data of the bad path solution (data non-filtered, with original parameter order)<br>
     * Should be used only if there is a real need for this raw data.
     */
    public List<Task> getBadPathSolutionInOriginalOrder() {
        return this.solution.badPathSolution;
    }

    public CtdSolution getSolution() {
        return this.solution;
    }

    /**
     * For each good-path row in the solution,<br>
     * returns its attributes modifications relative to the seed (as stored in the solution).
     *
     * @return <code>null</code> for missing solution or empty seed solution.
     */
    public Map<Integer, List<String>> getGoodPathModifiedAttrsByTaskIndex() {
        // Returns null without a good-path table, even if seed data exists.
        return (this.goodPathSolutionTable == null) ? null
                : calculateModifiedAttrsByTaskIndex(
                        this.goodPathSolutionTable.getTableData(),
                        this.solution.goodPathSeedSolution);
    }

    /**
     * For each bad-path row in the solution,<br>
     * returns its attributes modifications relative to the seed (as stored in the solution).
     *
     * @return <code>null</code> for missing solution or empty seed solution.
     */
    public Map<Integer, List<String>> getBadPathModifiedAttrsByTaskIndex() {
        return (this.badPathSolutionTable == null) ? null
                : calculateModifiedAttrsByTaskIndex(
                        this.badPathSolutionTable.getTableData(),
                        this.solution.badPathSeedSolution);
    }

    /**
     * For each good-/bad-path row in the solution,<br>
     * returns its attributes modifications relative to the seed (as stored in the solution).
     *
     * @param solutionTasks
     * @param seedSolution
     *
     * @return <code>null</code> for missing solution or empty seed solution.
     */
    private Map<Integer, List<String>> calculateModifiedAttrsByTaskIndex(List<Task> solutionTasks,
            Map<Task, List<String>> seedSolution) {

        // Sanity.
        if (solutionTasks == null || solutionTasks.isEmpty() ||
                seedSolution == null || seedSolution.isEmpty()) {
            return null;
        }

        Map<Integer, List<String>> modifiedAttrsByTaskIndex = new HashMap<Integer, List<String>>();
        for (int taskRowInd = 0; taskRowInd < solutionTasks.size(); taskRowInd++) {
            Task task = solutionTasks.get(taskRowInd);
            // The seed map is looked up by the row's Task itself, so a row is found only if an
            // equal Task key is present.
            List<String> modifiedVals = seedSolution.get(task);

            // Sanity.
            if (modifiedVals == null) {
                continue;
            }

            List<String> modifiedAttrs = new ArrayList<String>();
            // Entry i of the seed values belongs to model attribute i, and a null entry means the
            // attribute was not modified. For example, [null, "x", null] yields only the name of
            // attribute 1.
            for (int taskAttrIndex = 0; taskAttrIndex < modifiedVals.size(); taskAttrIndex++) {
                // Escape if no modification for this attribute.
                if (modifiedVals.get(taskAttrIndex) == null) {
                    continue;
                }

                modifiedAttrs.add(this.solution.getModel().getAttributes().get(taskAttrIndex).name);
            }

            // The key is the row index in the table data, not in the original solution order. Rows
            // with no seed entry get no key at all, rather than an empty list.
            modifiedAttrsByTaskIndex.put(taskRowInd, modifiedAttrs);
        }

        return modifiedAttrsByTaskIndex;
    }

    /**
     * returns the test plan solution data together with all the relevant data needed for export.
     * this is currently the main export method, used for excel/csv.
     */
    public TestPlanExporter.TestPlanExporterData getExportData() {
        // The header comes from the good-path table when it exists, otherwise from the bad-path
        // table, so at least one of the two must be present.
        List<String> header = this.goodPathSolutionTable != null ? this.goodPathSolutionTable.getColumns()
                : this.badPathSolutionTable.getColumns();

        AllTasksDecorations allTasksDecs = computeDecorationForAllTasks();

        return new TestPlanExporter.TestPlanExporterData(
                (this.goodPathSolutionTable != null) ? this.goodPathSolutionTable.getTableData() : null,
                (this.badPathSolutionTable != null) ? this.badPathSolutionTable.getTableData() : null,
                header,
                this.solution.getModel().getAttributes().getTypes(),
                (this.goodPathSolutionTable != null) ? this.goodPathSolutionTable.getLinedDescriptions() : null,
                (this.badPathSolutionTable != null) ? this.badPathSolutionTable.getLinedDescriptions() : null,
                allTasksDecs.getAllTasksDecorationInfo() != null ? allTasksDecs.getAllTasksDecorationInfo().getLinedDescriptions() : null,
                (this.goodPathSolutionTable != null) ? this.goodPathSolutionTable.getTestCaseNameDescriptions() : null,
                (this.badPathSolutionTable != null) ? this.badPathSolutionTable.getTestCaseNameDescriptions() : null,
                allTasksDecs.getAllTasksTestNames(),
                (this.goodPathSolutionTable != null) ? this.goodPathSolutionTable.getRequirements() : null,
                (this.goodPathSolutionTable != null) ? this.goodPathSolutionTable.getScores() : null,
                (this.badPathSolutionTable != null) ? this.badPathSolutionTable.getRequirements() : null,
                (this.badPathSolutionTable != null) ? this.badPathSolutionTable.getScores() : null,
                (this.goodPathSolutionTable != null) ? getGoodPathModifiedAttrsByTaskIndex() : null,
                (this.badPathSolutionTable != null) ? getBadPathModifiedAttrsByTaskIndex() : null);
    }

    /**
     * returns the test plan solution data of a single path (good or bad) together with all the relevant
     * data needed for export.
     *
     * @return <code>null</code> if the requested path has no solution.
     */
    public TestPlanExporter.TestPlanExporterData getSinglePathExportData(boolean forGoodPath) {
        // Returns null when the requested path has no table, so the table accessors below never
        // see a null table.
        if ((forGoodPath && (this.goodPathSolutionTable == null)) || (!forGoodPath && (this.badPathSolutionTable == null))) {
            return null;
        }
        List<String> header = forGoodPath ? this.goodPathSolutionTable.getColumns() : this.badPathSolutionTable.getColumns();
        // The combined all-tasks descriptions and test names are passed as null, since only one
        // path is exported.
        return new TestPlanExporter.TestPlanExporterData(
                forGoodPath ? this.goodPathSolutionTable.getTableData() : null,
                forGoodPath ? null : this.badPathSolutionTable.getTableData(),
                header,
                this.solution.getModel().getAttributes().getTypes(),
                forGoodPath ? this.goodPathSolutionTable.getLinedDescriptions() : null,
                !forGoodPath ? this.badPathSolutionTable.getLinedDescriptions() : null,
                null,
                forGoodPath ? this.goodPathSolutionTable.getTestCaseNameDescriptions() : null,
                !forGoodPath ? this.badPathSolutionTable.getTestCaseNameDescriptions() : null,
                null,
                forGoodPath ? this.goodPathSolutionTable.getRequirements() : null,
                forGoodPath ? this.goodPathSolutionTable.getScores() : null,
                !forGoodPath ? this.badPathSolutionTable.getRequirements() : null,
                !forGoodPath ? this.badPathSolutionTable.getScores() : null,
                forGoodPath ? getGoodPathModifiedAttrsByTaskIndex() : null,
                !forGoodPath ? getBadPathModifiedAttrsByTaskIndex() : null);
    }

    /**
     * returns the data needed for a Cucumber export of the whole test plan (good and bad path).
     */
    public CucumberTestPlanExporter.CucumberTestPlanExporterData getCucumberExportData() {
        // The all-tasks decoration info must be Cucumber decoration info for this cast to succeed.
        // A null value passes the cast.
        CucumberDecoration.CucumberDecorationInfo decInfo = (CucumberDecoration.CucumberDecorationInfo) computeDecorationForAllTasks()
                .getAllTasksDecorationInfo();
        return new CucumberTestPlanExporter.CucumberTestPlanExporterData(this.solution.getModel().getModelTagForCucumber(),
                decInfo);
    }

    /**
     * returns the data needed for a Cucumber export of a single path (good or bad).
     *
     * @return <code>null</code> if the requested path has no solution.
     */
    public CucumberTestPlanExporter.CucumberTestPlanExporterData getSinglePathCucumberExportData(boolean forGoodPath) {
        // Returns null when the requested path has no table.
        if ((forGoodPath && (this.goodPathSolutionTable == null)) || (!forGoodPath && (this.badPathSolutionTable == null))) {
            return null;
        }
        // A single path uses the decoration info stored on its own table, not the combined
        // decoration of both paths.
        CucumberDecoration.CucumberDecorationInfo decInfo = (CucumberDecoration.CucumberDecorationInfo) (forGoodPath
                ? this.goodPathSolutionTable.getDecorationInfo()
                : this.badPathSolutionTable.getDecorationInfo());
        return new CucumberTestPlanExporter.CucumberTestPlanExporterData(this.solution.getModel().getModelTagForCucumber(),
                decInfo);
    }
    
    /**
     * returns the test plan solution data together with all the relevant data needed for export.
     * this is currently the main export method, used for HPQC.
     */
    public HPQCExporter.HPQCExporterData getHPQCExportData() {
        AllTasksDecorations allTasksDecs = computeDecorationForAllTasks();

        // HPQC export carries only the rows and descriptions, without header, requirements, scores
        // or modified attributes. The rows as model tasks go along, for their requirements and scores.
        HPQCExporter.HPQCExporterData data = new HPQCExporter.HPQCExporterData(
                (this.goodPathSolutionTable != null) ? this.goodPathSolutionTable.getTableData() : null,
                (this.badPathSolutionTable != null) ? this.badPathSolutionTable.getTableData() : null,
                (this.goodPathSolutionTable != null) ? this.goodPathSolutionTable.getLinedDescriptions() : null,
                (this.badPathSolutionTable != null) ? this.badPathSolutionTable.getLinedDescriptions() : null,
                allTasksDecs.getAllTasksDecorationInfo() != null ? allTasksDecs.getAllTasksDecorationInfo().getLinedDescriptions() : null);
        data.goodPathAbsTests = (this.goodPathSolutionTable != null) ? this.goodPathSolutionTable.getAbstractTableData() : null;
        data.badPathAbsTests = (this.badPathSolutionTable != null) ? this.badPathSolutionTable.getAbstractTableData() : null;
        return data;
    }

    /**
     * Data class for holding all the computed decoration information about the whole input
     * (good and bad path as one)
     *
     */
    public static class AllTasksDecorations {

        private Decoration.DecorationInfo allTasksDecorationInfo;
        private List<String> allTasksTestNames;

        public AllTasksDecorations(Decoration.DecorationInfo allTasksDecInfo, List<String> allTasksTestNames) {
            this.allTasksDecorationInfo = allTasksDecInfo;
            this.allTasksTestNames = allTasksTestNames;
        }

        public Decoration.DecorationInfo getAllTasksDecorationInfo() {
            return this.allTasksDecorationInfo;
        }

        public List<String> getAllTasksTestNames() {
            return this.allTasksTestNames;
        }
    }

    /**
     * Computes the decDesc, test names (and maybe other) decorations for all tasks (both good and bad paths).
     */
    protected AllTasksDecorations computeDecorationForAllTasks() {

        CartesianProductModel model = this.solution.getModel();

        // let's compute all tasks here
        List<Task> allTasks = new ArrayList<Task>();

        Map<Task, Task> concsToAbs = new HashMap<Task, Task>(); // map all conc instances to corresponding model tasks
        List<Integer> scores = new ArrayList<Integer>();
        List<Task> goodAbsTasks = null;
        List<Task> badAbsTasks = null;

        if (this.goodPathSolutionTable != null) {
            List<Task> goodTasks = this.goodPathSolutionTable.getTableData();
            allTasks.addAll(goodTasks);

            if (this.goodPathSolutionTable.concTaskToAbsTask != null) {
                concsToAbs.putAll(this.goodPathSolutionTable.concTaskToAbsTask);
                goodAbsTasks = new ArrayList<Task>();
                for (Task t : goodTasks) {
                    goodAbsTasks.add(concsToAbs.get(t));
                }
            }

            // Scores are computed on the model tasks when a concrete-to-model mapping exists,
            // otherwise on the table rows. The last argument marks the rows as good path.
            scores = model.getRequirementsTraceability().computeScores(
                    inputProcessor,
                    goodAbsTasks == null ? goodTasks : goodAbsTasks,
                    true);
        }

        // Captured after the good-path rows are appended and before the bad-path rows, so it is
        // the index in allTasks where the bad path begins. With 4 good rows and 3 bad rows it is
        // 4, and it is 0 when there is no good-path table.
        int firstBadPathIndex = allTasks.size(); // the first bad path index in the good path + bad path (=allTasks)
                                                 // where bad path starts

        if (this.badPathSolutionTable != null) {
            List<Task> badTasks = this.badPathSolutionTable.getTableData();
            allTasks.addAll(badTasks);
            if (this.badPathSolutionTable.concTaskToAbsTask != null) {
                concsToAbs.putAll(this.badPathSolutionTable.concTaskToAbsTask);
                badAbsTasks = new ArrayList<Task>();
                for (Task t : badTasks) {
                    // The lookup uses the merged map, so for equal keys a bad-path entry has
                    // replaced any good-path entry.
                    badAbsTasks.add(concsToAbs.get(t));
                }
            }
            // Bad-path scores are appended after the good-path scores, so scores stays aligned row
            // by row with allTasks. When there is no good-path table, scores is still the empty
            // list created above, so addAll is valid.
            scores.addAll(model.getRequirementsTraceability().computeScores(
                    this.inputProcessor,
                    badAbsTasks == null ? badTasks : badAbsTasks,
                    false));
        }

        List<Task> absTasks = null;
        // absTasks stays null when neither table maps concrete rows to model tasks, and the
        // decorations then get only allTasks.
        if (!concsToAbs.isEmpty()) {
            absTasks = new ArrayList<Task>();
            if (goodAbsTasks != null) {
                absTasks.addAll(goodAbsTasks);
            }
            if (badAbsTasks != null) {
                absTasks.addAll(badAbsTasks);
            }
        }

        Decoration.DecorationInfo allDescsDecInfo = null;
        List<String> allTestNames = null;

        // compute the test-specific requirement strings (if there are requirement material for this test set)
        List<String> reqs = model.getRequirementsTraceability().computeRequirementsStrings(allTasks);

        // compute desc decorations
        if (model.getDecoration().getDecorationType() != Decoration.DecorationType.TCNAME
                && !model.getDecoration().isEmpty()) {
            allDescsDecInfo = model.getDecoration()
                    .processTestPlan(allTasks, absTasks, firstBadPathIndex, reqs, scores);
        }

        // if test names decorations are desired - do this in addition to the above.
        if (!model.isDefaultDecorationEmpty(Decoration.DecorationType.TCNAME)) {
            Decoration.DecorationInfo decInfo = model.getDefaultDecoration(Decoration.DecorationType.TCNAME)
                    .processTestPlan(allTasks, absTasks, firstBadPathIndex, reqs, scores);
            allTestNames = decInfo.getDescriptions();
        }

        return new AllTasksDecorations(allDescsDecInfo, allTestNames);
    }

    /**
     * Returns true if the given combination (according to the given indices) is covered
     * by the solution (good path/bad path, according to last argument).
     *
     * @param combination
     * @param indices
     * @param goodPath
     */
    public boolean isCoveredInSolution(Task combination, int[] indices, boolean goodPath) {
        // The raw solution is searched, not the tables, so the indices refer to the original
        // parameter order.
        List<Task> testPlan = goodPath ? this.solution.goodPathSolution : this.solution.badPathSolution;
        if (testPlan == null) {
            return false;
        }
        for (Task t : testPlan) {
            if (taskCoversCombination(combination, indices, t)) {
                return true;
            }

        }

        return false;
    }

    /**
     * Returns true if the given task from (full) test plan covers the given combination.
     * the combination is over [indices] to the test plan tasks.
     *
     * @param combination
     * @param indices
     */
    private boolean taskCoversCombination(Task combination, int[] indices, Task task) {
        // Value i of the combination must equal the task's value at indices[i]. For indices {2, 5}
        // and combination values (a, b), the task matches when its value 2 is a and its value 5 is
        // b. An empty indices array matches any task.
        for (int i = 0; i < indices.length; i++) {
            if (!combination.getValueAt(i).equals(task.getValueAt(indices[i]))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Computes and returns another similar solution wrapper using the same (refreshed) input,
     * optionally with a different seed.
     *
     * @param seed user seed for refreshing (-1 leaves the seed of the refreshed input unchanged)
     * @return <code>null</code> if there is no input to refresh.
     * @throws LimitedVersionExceptions.DisabledFeatureException
     * @throws OperationInterruptedException
     */
    public CtdSolutionWrapper getAnotherSolutionWrapper(int seed)
            throws LimitedVersionExceptions.DisabledFeatureException, OperationInterruptedException {

        if (this.ctdInput == null) {
            return null;
        }

        // The wrapper's own input is left untouched. The seed is only applied to the refreshed
        // copy.
        CtdInput newCtdInput = CombinatorialTestDesign.refreshInput(this.ctdInput);
        // -1 means keep whatever seed the refreshed input already has.
        if (seed != -1) {
            newCtdInput.setSeed(seed);
        }
        // The new wrapper reuses this wrapper's concrete-values flag and input processor, so only
        // the input and seed can differ.
        CombinatorialTestDesign newctd = new CombinatorialTestDesign(newCtdInput, null);
        CtdSolutionWrapper newSolutionWrapper =
                new CtdSolutionWrapper(newctd.solution, newctd.input, this.replaceWithConcreteValues,
                        this.inputProcessor);
        return newSolutionWrapper;

    }
}

/*
 * Holds one loaded Cartesian product model together with the session settings that the report
 * methods read: user constraints, attribute order constraints, a selection of attributes and aux
 * variables kept in model order, and a set of canonical trace or CSV files. A constructor loads
 * the model from a project, a bare model file or an importer. It then caches the attribute and aux
 * names, selects everything, and rejects a model whose status is neither VALID nor WARNING.
 * Callers change the settings and then call a report method, which builds a report object from the
 * model and the current settings and either exports it by file name or returns it. Some checked
 * exceptions from trace reading and algorithm construction are rethrown as AssertionError instead
 * of reaching callers.
 */
package com.ibm.focus;

import com.ibm.contest.shared.JavaCompilerException;
import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.gui.reports.AttributeOrderConstraintsHolder;
import com.ibm.focus.gui.reports.InputOutputRelationType;
import com.ibm.focus.gui.reports.Query;
import com.ibm.focus.gui.reports.TreeReport.TreeExporter;
import com.ibm.focus.gui.utils.TraceFileFilter;
import com.ibm.focus.importer.CartesianProductImporter;
import com.ibm.focus.importer.ImporterException;
import com.ibm.focus.license.TestLicenseFactory;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.AttributesValuesWeights;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.DontCareCombinations;
import com.ibm.focus.model.cp.NegativeCoverageRequirements;
import com.ibm.focus.reports.CTDTestSelection;
import com.ibm.focus.reports.CartesianProductReport;
import com.ibm.focus.reports.CartesianProductReport.CPExporter;
import com.ibm.focus.reports.CartesianProductReport.ReportType;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor.BadPathHandling;
import com.ibm.focus.reports.CombinatorialTestDesign;
import com.ibm.focus.reports.DecisionTree;
import com.ibm.focus.reports.EquivalentValues;
import com.ibm.focus.reports.ID3;
import com.ibm.focus.reports.IllegalTasksReport;
import com.ibm.focus.reports.InputOutputReport;
import com.ibm.focus.reports.InputOutputReport.InputOutputReportExporter;
import com.ibm.focus.reports.SubsetHoles;
import com.ibm.focus.reports.SubsetHoles.SubsetHolesInput;
import com.ibm.focus.reports.TuplesCollector;
import com.ibm.focus.reports.ctdInputs.CtdEnhancementInput;
import com.ibm.focus.reports.ctdInputs.CtdSolution;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IllegalTaskInfo.IllegalTasksEncounteredException;
import com.ibm.focus.traces.LogDifferentAttributesReporter;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.usage.UsageReportSender.ReportMode;
import com.ibm.focus.utils.FileUtil;
import com.ibm.focus.utils.FoCuSLogger;
import com.ibm.focus.utils.ILicenseHandler;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.LimitedVersionExceptions.DisabledFeatureException;
import com.ibm.focus.utils.LimitedVersionExceptions.InternalLicenseException;
import com.ibm.focus.utils.LimitedVersionExceptions.LicenseExpiredException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedVersionException;
import com.ibm.focus.utils.OperationInterruptedException;
import com.ibm.focus.utils.Registry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The main class in the engine.
 *  including opening the model, setting up traces, inputs, constraint and ordering,
 *  and of course - generate the reports. */
public class ReportGenerator {
    /**
     * The loaded model from which every report object is built; validateModel checked its status
     * during construction.
     */
    public final CartesianProductModel model;
    /**
     * Attribute collection of the model, read once at construction; createIODecisionTree uses it
     * to sort selected names into inputs and outputs.
     */
    final Attributes attributes;
    /**
     * Every attribute name in model order. selectAttribute depends on this order to put a newly
     * selected name at its model position.
     */
    private final ArrayList<String> attributeNames;
    /**
     * Every aux variable name in model order, playing the same role for selectedAuxVariables that
     * attributeNames plays for selectedAttributes.
     */
    private final ArrayList<String> auxVariableNames;
    /**
     * Selected attribute names, kept as a subsequence of attributeNames in the same order.
     * selectAllAttributes replaces the list; the other selection methods edit it in place.
     */
    ArrayList<String> selectedAttributes;
    private ArrayList<String> selectedAuxVariables;
    /**
     * Constraints added through this class. They are passed to the trace, decision tree, subset
     * holes, input/output and CTD computations; the Cartesian product, equivalent values and
     * illegal tasks reports do not receive them.
     */
    final Restrictions constraints;
    /**
     * Partial order between attributes, handed to the decision tree builders;
     * addAttributeOrderConstraints refuses any pair that would close a cycle.
     */
    private final AttributeOrderConstraintsHolder orderConstraints;
    /**
     * Trace or CSV files to read, stored as canonical files so that the same file reached through
     * different paths is held once.
     */
    private final HashSet<File> tracesOrCSVFiles = new HashSet<>();

    /**
     * Picks the license handler from Registry, or a test handler when none is registered, and uses
     * the TEST usage mode. initLicenseAndNoUsage runs only after the delegated construction has
     * finished, because the this(...) call must come first.
     */
    public ReportGenerator(File modelFile) throws InvalidFileException, IOException, JavaCompilerException, LimitedVersionException, LimitationException, LicenseExpiredException, ErrorMessageException, InternalLicenseException {
        this(modelFile, (Registry.getLicenseHandler() == null ? TestLicenseFactory.getLicenseHandler(false) : Registry.getLicenseHandler()), AbstractTest.TestingReportMode.TEST);
        AbstractTest.initLicenseAndNoUsage();
    }

    /**
     * Loads the model and sets up the default session state: everything selected, no trace files,
     * and empty order constraints. The catch below means project loading never stops construction;
     * only model loading or validation can.
     */
    public ReportGenerator(File modelFile, ILicenseHandler licenseHandler, ReportMode usageReportMode) throws InvalidFileException, IOException, JavaCompilerException, LimitedVersionException, LimitationException, LicenseExpiredException, ErrorMessageException, InternalLicenseException {
        FoCuSLogger.initLogger();
        CartesianProductModel temp_model;
        try {
            // The project is looked up in the model file's parent directory, not from the file
            // itself.
            CartesianProductModelProject project = new CartesianProductModelProject(modelFile.getParentFile(), false, licenseHandler, usageReportMode);
            temp_model = project.getModel();
        } catch (Exception e) { // tolerate project that fails to load
            // Any failure above, unchecked ones included, lands here and the model is read from
            // modelFile alone without a project.
            temp_model = new CartesianProductModel(null, modelFile, false, licenseHandler, usageReportMode);
        }
        this.model = temp_model;
        attributes = this.model.getAttributes();
        attributeNames = attributes.getNames();
        auxVariableNames = this.model.getAuxVariables().getNames();
        // Must run after both name lists are set, since it copies them to form the initial
        // selection of every attribute and aux variable.
        selectAllAttributes();
        constraints = this.model.newRestrictions();
        orderConstraints = new AttributeOrderConstraintsHolder(this.model);
        // Validation runs last, so a model with errors is still fully built before
        // InvalidFileException is thrown and the half-made generator is discarded.
        validateModel();
    }

    public ReportGenerator(CartesianProductImporter importer, File modelFile, File[] rootDirsOrFiles) throws JavaCompilerException, ImporterException, LimitedVersionException, LimitationException, LicenseExpiredException, InternalLicenseException, IOException, InvalidFileException, ErrorMessageException {
        // Same license and usage-mode choice as the model-file convenience constructor, with
        // initLicenseAndNoUsage again following the delegated construction.
        this(importer, modelFile, rootDirsOrFiles, (Registry.getLicenseHandler() == null ? TestLicenseFactory.getLicenseHandler(false) : Registry.getLicenseHandler()), AbstractTest.TestingReportMode.TEST);
        AbstractTest.initLicenseAndNoUsage();
    }

    /**
     * Builds the model from imported data instead of a model file. The remaining setup matches the
     * model-file constructor, and afterwards the model is sent to the usage reporter.
     */
    public ReportGenerator(CartesianProductImporter importer, File modelFile, File[] rootDirsOrFiles, ILicenseHandler licenseHandler, ReportMode usageReportMode) throws JavaCompilerException, ImporterException, LimitedVersionException, LimitationException, LicenseExpiredException, InternalLicenseException, IOException, InvalidFileException, ErrorMessageException {
        FoCuSLogger.initLogger();
        // The importer steps run in this order: check that the inputs suit the importer, read
        // model information from them, then prepare the target model file, all before the model is
        // created from the importer.
        importer.verifyCompatibleInput(rootDirsOrFiles);
        importer.initAndGetModelInfo(rootDirsOrFiles);
        importer.prepare(modelFile);
        model = new CartesianProductModel(null, modelFile, importer, "", licenseHandler, usageReportMode);
        // Marks the freshly imported model as loaded before its attributes and aux variables are
        // read.
        model.loaded(true);
        attributes = model.getAttributes();
        attributeNames = attributes.getNames();
        auxVariableNames = model.getAuxVariables().getNames();
        selectAllAttributes();
        constraints = model.newRestrictions();
        orderConstraints = new AttributeOrderConstraintsHolder(model);
        validateModel();
        // Sent only after validateModel has passed, so a model with errors is never reported.
        UsageReportSender.sendModel(model, true);
    }

    /**
     * Accepts only VALID and WARNING statuses; any other status becomes an InvalidFileException
     * that names the model file's absolute path.
     */
    private void validateModel() throws InvalidFileException {
        if (model.getStatus() != Status.VALID && model.getStatus() != Status.WARNING) {
            throw new InvalidFileException("Model contains errors (" + model.getFile().getAbsolutePath() + ")");
        }
    }

    public void addConstraint(String constraintExpression, String constraintName, OutputStream resultDestination) throws IOException, ErrorMessageException {
        // The expression is first parsed into a throwaway restrictions set. An invalid expression
        // then raises ErrorMessageException carrying the parser's error and leaves constraints
        // unchanged; index 0 is that single restriction.
        Restrictions tmpCons = model.newRestrictions();
        tmpCons.addExclusionRestriction(false, constraintExpression, constraintName);
        if (!tmpCons.isValid()) {
            throw new ErrorMessageException("Invalid restriction: " + tmpCons.get(0).getError());
        }
        constraints.addExclusionRestriction(false, constraintExpression, "");
    }

    /**
     * Reads a whole constraints file, choosing the parser by suffix: .xml for XML, .txt for text,
     * and IllegalArgumentException for anything else. Loading goes into a temporary set, so
     * nothing is added unless every constraint in the file is valid.
     */
    public void addConstraints(File constraintsFile) throws IOException, ErrorMessageException, InvalidFileException {
        String constraintsFileName = constraintsFile.getName();
        Restrictions tmpCons = null;
        if (constraintsFileName.endsWith(".xml")) {
            tmpCons = model.newRestrictions();
            tmpCons.addFromXML(constraintsFile);
        } else if (constraintsFileName.endsWith(".txt")) {
            tmpCons = model.newRestrictions();
            tmpCons.addFromText(constraintsFile);
        } else {
            throw new IllegalArgumentException(String.format("Illegal suffix for %s", constraintsFileName));
        }
        if (!tmpCons.isValid()) {
            throw new ErrorMessageException("Errors encountered in constraints");
        }
        constraints.addAll(tmpCons);
    }


    /**
     * Writes the current constraints. A name ending in .txt gets text format, a name accepted by
     * the query file filter gets XML, and any other name raises IllegalArgumentException.
     */
    public void saveConstraints(File constraintsFile) throws IOException {
        String constraintsFileName = constraintsFile.getName();
        BufferedWriter bw = new BufferedWriter(new FileWriter(constraintsFile));
        try {
            if (constraintsFileName.endsWith(".txt")) {
                constraints.toText(bw);
            } else if ((new Query.FileFilter()).accept(constraintsFile)) {
                constraints.toXML(bw);
            } else {
                throw new IllegalArgumentException(String.format("Illegal suffix for %s. Should end with %s",constraintsFile,".xml"));
            }
        } finally {
            // Closing in finally releases the writer whether the write succeeds, fails, or the
            // suffix is rejected.
            bw.close();
        }
    }


    public void clearConstraints() {
        constraints.clear();
    }

    /**
     * Records that attribute early must precede attribute late. A pair that would make the partial
     * order cyclic is turned into an ErrorMessageException naming both attributes.
     */
    public void addAttributeOrderConstraints(String early, String late) throws ErrorMessageException {
        try {
            orderConstraints.addOrderConstraint(early, late);
        } catch (AttributeOrderConstraintsHolder.IllegalPartialOrderException e) {
            throw new ErrorMessageException("Order constraint "+early+" < "+late+" closed a cycle");
        }
    }

    public void clearAttributeOrderConstraints() {
        orderConstraints.clearOrderConstraints();
    }

    public ArrayList<String> getSelectedAttributes() {
        // A copy, so callers cannot break the model-order invariant of the internal list.
        return new ArrayList<>(selectedAttributes);
    }
    
    /**
     * Tries the attribute selection first and falls back to the aux variables. Returns true only
     * when a name was actually removed, so unknown or already deselected names give false.
     */
    public boolean deselectAttribute(String attributeName) {
        if (selectedAttributes.contains(attributeName)) {
            selectedAttributes.remove(attributeName);
            return true;
        }
        return selectedAuxVariables.remove(attributeName);
    }

    /**
     * Inserts the name at its model position by walking attributeNames while stepping through the
     * selection in parallel. Example: names A,B,C,D, selection B,D, select C. A matches neither, B
     * matches selection[0] so the index becomes 1, and C is inserted at index 1, giving B,C,D. A
     * name that is already selected is passed over as a match, so it returns false, as do unknown
     * names.
     */
    public boolean selectAttribute(String attributeName){
        int selectedIndex = 0;
        int selectedSoFar = selectedAttributes.size();
        for (String currName : attributeNames){
            if (selectedSoFar > selectedIndex &&
                    currName.equals(selectedAttributes.get(selectedIndex))) {
                selectedIndex++;
                continue;
            }
            if (currName.equals(attributeName)) {
                selectedAttributes.add(selectedIndex, attributeName);
                return true;
            }
        }
        // Aux variables are searched with the same parallel walk, and only when the model has any
        // aux variables.
        if (auxVariableNames.size() > 0) {
            selectedIndex = 0;
            selectedSoFar = selectedAuxVariables.size();
            for (String currName : auxVariableNames) {
                if (selectedSoFar > selectedIndex &&
                        currName.equals(selectedAuxVariables.get(selectedIndex))) {
                    selectedIndex++;
                    continue;
                }
                if (currName.equals(attributeName)) {
                    selectedAuxVariables.add(selectedIndex, attributeName);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns copies of the full name lists in model order, independent of the current selection.
     */
    public ArrayList<String> getAllAttributeNames(){return new ArrayList<>(attributeNames);}

    public ArrayList<String> getAllAuxVariablesNames(){ return new ArrayList<>(auxVariableNames); }

    public void deselectAllAttributes() {
        selectedAttributes.clear();
        selectedAuxVariables.clear();
    }

    /**
     * Resets both selections to fresh copies of the full name lists; the constructors also use it
     * to set up the initial state.
     */
    public void selectAllAttributes(){
        selectedAttributes = new ArrayList<>(attributeNames);
        selectedAuxVariables = new ArrayList<>(auxVariableNames);
    }

    /**
     * Returns the live set rather than a copy; changes made by callers affect later reports.
     */
    public HashSet<File> getTraces() {      // has inside getCanonicalFile
        return tracesOrCSVFiles;
    }

    /** Returns true if the traces set has changed as a result of the call */
    public boolean addTrace(File traceFile) throws IOException {
        // Canonicalizing makes different spellings of the same path count as one entry.
        // getCanonicalFile throws IOException for a path it cannot resolve.
        return tracesOrCSVFiles.add(traceFile.getCanonicalFile());
    }

    public boolean removeTrace(File traceFile) throws IOException {
        // Removal must canonicalize the same way, otherwise a file added under another spelling
        // would not be found.
        return tracesOrCSVFiles.remove(traceFile.getCanonicalFile());
    }

    public void addAllTraces(File directory) throws IOException {
        // Uses the standard trace file filter built with false.
        addAllTraces(directory, new TraceFileFilter(false));
    }

    public void addAllTraces(File directory, FileFilter traceFilter) throws IOException {
        // listFiles returns null when the directory cannot be read or is not a directory; that
        // case is reported as an IOException.
        File[] allTraces = directory.listFiles(traceFilter);
        if (allTraces == null) {
            throw new IOException("IO error while accessing directory " + directory);
        }
        for (int i = allTraces.length - 1; i >= 0; i--) {
            addTrace(allTraces[i]);
        }
    }

    public void removeAllTraces() {
        tracesOrCSVFiles.clear();
    }

    /** returns the tasks (computed from the traces) */
    public Set<Task> getTasksFromTraces() throws IOException, ErrorMessageException {
        // With no trace files, an immutable empty set is returned without building a collector.
        if (tracesOrCSVFiles.isEmpty()) {
            return Collections.emptySet();
        }
        // The collector is built from the current constraints and two fresh default coverage
        // requirement objects. Its trace-reading exceptions are turned into AssertionError below
        // rather than passed to callers.
        TuplesCollector coverageCollector = new TuplesCollector(model, constraints, new CoverageRequirements(model), new CoverageRequirements(model),
                true, null, false);
        try {
            coverageCollector.readFiles(tracesOrCSVFiles, false, false, null, null);
        } catch (IllegalTasksEncounteredException e1) {
            throw new AssertionError();
        } catch (DifferentAttributesEncounteredException e1) {
            throw new AssertionError();
        }
        Set<Task> tasks;
        // Good and bad full tasks are merged into one task set of the model, so the result does
        // not tell which path a task came from.
        tasks = model.getTasks().new BDDTaskSet(coverageCollector.getFullTasks(true/*isGood*/));
        tasks.addAll(model.getTasks().new BDDTaskSet(coverageCollector.getFullTasks(false/*isGood*/)));
        return tasks;
    }


    // reports

    public void generateInputOutputDecisionTreeReport(File outputFile, int pruningLevel, FormatType format,
            IODecisionTreeReportType type) throws ErrorMessageException, IOException, LimitedVersionExceptions.LimitedExportException {
        // Builds an input/output tree from the current selection and exports it. Only the output
        // file's name, not its directory, reaches the exporter.
        DecisionTree dt = createIODecisionTree(pruningLevel, type);
        DecisionTree.DDExporter ddExporter = dt.new DDExporter(model);
        ddExporter.export(null, format, outputFile.getName());
    }

    public void generateLegalTasksDecisionTreeReport(File outputFile, int pruningLevel, FormatType format)
                                throws IOException, ErrorMessageException, LimitedVersionExceptions.LimitedExportException {
        // Usage is reported before the tree is built, so it is sent even if building fails.
        UsageReportSender.sendReport("Legal Tasks Decision Tree", model);
        try {
            // Uses the selected attributes with no outputs, every model attribute as the split
            // candidates, and flags that hide outputs and show legality.
            DecisionTree dt = new DecisionTree(model, selectedAttributes, null, model.getAttributes().getNames(), pruningLevel, constraints,
                              orderConstraints.getAttrPartialOrder(), false, true);
            DecisionTree.DDExporter ddExporter = dt.new DDExporter(model);
            ddExporter.export(null, format, outputFile.getName());
        } catch (ID3.NotAFunctionException e) {
            throw new ErrorMessageException("Some tasks are partially legal, and can not be displayed as a decision tree.");
        }

    }

    /**
     * Chooses the two flags passed to the tree: InputToOutput shows outputs only, LegalInputs
     * shows legality only, and FullTree shows both.
     */
    public enum IODecisionTreeReportType {
        InputToOutput,
        LegalInputs,
        FullTree
    }

    private DecisionTree createIODecisionTree(int pruningLevel, IODecisionTreeReportType type) throws ErrorMessageException {
        // Only input-output models are accepted; this check comes before the usage report.
        if (!model.isInputOutput())
            throw new ErrorMessageException("given model is not an input-output model");
        
        UsageReportSender.sendReport("Decision Tree", model);
        List<String> inputs = new ArrayList<>();
        List<String> outputs = new ArrayList<>();
        Attributes inputAtts = attributes.getByType(Attribute.IOType.INPUT);
        Attributes outputAtts = attributes.getByType(Attribute.IOType.OUTPUT);
        // Splits the selection into inputs and outputs, keeping the selection order. A selected
        // name that is neither input nor output stops the report with an ErrorMessageException.
        for (String attr : selectedAttributes) {
            if(inputAtts.containsName(attr)) {
                inputs.add(attr);
            }
            else if(outputAtts.containsName(attr)) {
                outputs.add(attr);
            }
            else {
                throw new ErrorMessageException("Attribute " + attr + " is neither input nor output");                
            }
        }
        try {
            final boolean showOutputs;
            final boolean showLegality;
            switch (type) {
            case InputToOutput:
                showOutputs = true;
                showLegality = false;
                break;
            case LegalInputs:
                showOutputs = false;
                showLegality = true;
                break;
            case FullTree:
                showOutputs = true;
                showLegality = true;
                break;
            default:
                throw new ErrorMessageException("Decision tree type " + type.name() + " not supported");
            }
            // The fourth argument is every input attribute of the model, not only the selected
            // ones, while inputs and outputs come from the selection.
            DecisionTree dt = new DecisionTree(model, inputs, outputs, model.getAttributes().getByType(Attribute.IOType.INPUT).getNames(), pruningLevel,
                    constraints, orderConstraints.getAttrPartialOrder(), showOutputs, showLegality);
            return dt;
        } catch (ID3.NotAFunctionException e) {
            throw new ErrorMessageException("Can not generate a decision tree. Either partially legal inputs exist, or the same assignment"
                    + " to the input attributes can result in a different assignment to output attributes");
        }
    }

    /**
     * Computes subset holes against a caller-supplied set of covered tasks instead of the trace
     * files.
     */
    public SubsetHoles.SubsetHolesSolution getSubsetHoles(Set<Task> coveredTasks, String covReqsSetName, float threshold) throws IOException, ErrorMessageException {
        UsageReportSender.sendReport("Subset Holes", model);
        try {
            return createSubsetHolesReport(coveredTasks, covReqsSetName, threshold);
        } catch (IllegalTasksEncounteredException e) {
            throw new AssertionError();
        } catch (DifferentAttributesEncounteredException e) {
            throw new AssertionError();
        }
    }

    /**
     * Computes subset holes from the current trace files; passing null tasks selects that path in
     * createSubsetHolesReport.
     */
    public SubsetHoles.SubsetHolesSolution getSubsetHoles(String covReqsSetName, float threshold) throws IOException, ErrorMessageException {
        UsageReportSender.sendReport("Subset Holes", model);
        try {
            return createSubsetHolesReport(null, covReqsSetName, threshold);
        } catch (IllegalTasksEncounteredException e) {
            throw new AssertionError();
        } catch (DifferentAttributesEncounteredException e) {
            throw new AssertionError();
        }
    }

    /**
     * Shared body of both getSubsetHoles overloads. It looks up the named coverage requirements,
     * builds an input processor from either the traces or the given tasks, and runs the subset
     * holes algorithm with the threshold.
     */
    private SubsetHoles.SubsetHolesSolution createSubsetHolesReport(Set<Task> coveredTasks, String covReqsSetName, float threshold)
                                        throws IOException, ErrorMessageException, IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
        CoverageRequirements goals = model.getCoverageRequirementsAlternativeByName(covReqsSetName);
        NegativeCoverageRequirements badPathGoals = model.getNegativeCoverageRequirements();
        try {
            // A model without negative combinations treats negative values as positive; otherwise
            // both good and bad paths are created. getCTDTestSelection uses the same rule.
            BadPathHandling badPath = (model.getNegativeCombinations().isEmpty())
                                      ? BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE
                                      : BadPathHandling.CREATE_BOTH_PATHS;
            CombinatorialAlgorithmsInputProcessor inputProcessor;
            // Null covered tasks means reading getTraces() with a reporter that logs attribute
            // mismatches. Otherwise the given tasks are used directly, without that reporter.
            if (coveredTasks == null) {
                inputProcessor = new CombinatorialAlgorithmsInputProcessor(model, constraints, goals, badPathGoals,
                        getTraces(), false, false, badPath, model.getDontCares(), null,
                        new LogDifferentAttributesReporter());
            } else {
                inputProcessor = new CombinatorialAlgorithmsInputProcessor(model, coveredTasks, constraints, goals, badPathGoals,
                                                                           badPath, model.getDontCares(), null);
            }
            SubsetHolesInput input = new SubsetHolesInput(model, inputProcessor, goals, badPathGoals,
                                                          badPath, constraints, threshold);
            return new SubsetHoles(input, null).solution;
        } catch (OperationInterruptedException e) {
            throw new AssertionError(); // shouldn't happen since progressMonitor is null
        }
    }
    
    /**
     * Builds a Cartesian product over the selected attributes and aux variables, ignoring the
     * constraints field. The result is exported as CSV only when fileName is non-null and is
     * returned for exclude and undoExclude.
     */
    public CartesianProductReport generateCartesianProduct(ReportType reportType, File fileName)
                                throws IOException, ErrorMessageException, LimitedVersionExceptions.LimitedExportException {
        UsageReportSender.sendReport("Cartesian Product", model);
        CartesianProductReport data = new CartesianProductReport(model, reportType, selectedAttributes,
                                                                 selectedAuxVariables, null);
        if (fileName != null) {
            exportCartesianProductReport(fileName, data);
        }
        
        return data;
    }
    
    /**
     * Turns the chosen rows of data into exclusions. IOException, ErrorMessageException and
     * LimitedVersionException from that step all become one ErrorMessageException prefixed with a
     * fixed message; the report is then re-exported when fileName is non-null.
     */
    public void exclude(File fileName, CartesianProductReport data, int[] selectedIndices)
            throws ErrorMessageException, LimitedVersionExceptions.LimitedExportException {
        try {
            data.exclude(selectedIndices);
        } catch (IOException e) {
            throw new ErrorMessageException("Failed to add restrictions. " + e.getMessage());
        } catch (ErrorMessageException e) {
            throw new ErrorMessageException("Failed to add restrictions. " + e.getMessage());
        } catch (LimitedVersionExceptions.LimitedVersionException e) {
            throw new ErrorMessageException("Failed to add restrictions. " + e.getMessage());
        }
	    try {
            if (fileName != null) {
                exportCartesianProductReport(fileName, data);
            }
	    } catch (IOException ex) {
	    	// An export write failure becomes an ErrorMessageException that keeps the IOException
	    	// as its cause.
	    	throw new ErrorMessageException("problem writing internal file", ex);
	    }
    }
    
    /**
     * Reverts the last exclusion in data and re-exports when fileName is non-null, wrapping write
     * failures the same way exclude does.
     */
    public void undoExclude(File fileName, CartesianProductReport data) throws ErrorMessageException, LimitedVersionExceptions.LimitedExportException {
	    try {
            data.undoExclude();
            if (fileName != null) {
                exportCartesianProductReport(fileName, data);
            }
        } catch (IOException ex) {
            throw new ErrorMessageException("problem writing internal file", ex);
        }
   }

    private void exportCartesianProductReport(File fileName, CartesianProductReport data)
                                throws IOException, LimitedVersionExceptions.LimitedExportException, ErrorMessageException {
        // Always CSV, written under the file's name only, using the exporter bound to the report's
        // own model.
        CPExporter exporter = data.new CPExporter(data.model);
        exporter.export(null, FormatType.csv, fileName.getName());
    }

    public void generateInputOutputReport(File outputFile) throws IOException, ErrorMessageException, LimitedVersionExceptions.LimitedExportException {
        // Any aux variable in the model blocks this report.
        if (model.getAuxVariables().size() > 0) {
            throw new ErrorMessageException("Currently, input/output report can not be used when counters exist in the model");
        }
        // The file returned by validateExtension with .html is used for the export, not outputFile
        // itself.
        File realOutputFile = FileUtil.validateExtension(outputFile, ".html");
        InputOutputReport report = new InputOutputReport(model, selectedAttributes, constraints);

        // Exports every input/output relation type as HTML.
        InputOutputReportExporter exporter = report.new InputOutputReportExporter(model, EnumSet.allOf(InputOutputRelationType.class));
        exporter.export(null, FormatType.html, realOutputFile.getName());
    }

    /**
     * Both answers come from the whole model, not from the selection.
     */
    public ArrayList<ArrayList<String>> getModelAttributesValues() {
        return model.getAttributes().getValueSets();
    }

    public ArrayList<String> getModelAttributesNames() {
        return model.getAttributes().getNames();
    }

    /**
     * One string per constraint in this generator, in stored order; constraints that belong only
     * to the model are not included.
     */
    public ArrayList<String> getConstraintsDescriptions() {
        ArrayList<String> constraintsDescriptions = new ArrayList<>();
        for(int i = 0; i < constraints.size(); i++) {
            Restriction restriction = constraints.get(i);
            constraintsDescriptions.add(restriction.toString());
        }
        return constraintsDescriptions;
    }

    /**
     * Groups values of the selected attributes that the model treats as equivalent and exports the
     * result as a tree in the given format.
     */
    public void generateEquivalentValuesReport(FormatType format, File outputFile) throws IOException, ErrorMessageException {
        EquivalentValues report = new EquivalentValues(model, selectedAttributes);
        TreeExporter exporter = report.new TreeExporter(model);
        exporter.export(null, format, outputFile.getName());
    }

    public IllegalTasksReport getIllegalsReport() throws ErrorMessageException, IOException {
        // Defaults to collecting full tasks.
        return getIllegalsReport(true);
    }

    public IllegalTasksReport getIllegalsReport(boolean collectFull) throws ErrorMessageException, IOException {
        // Built with null constraints and the model's default and negative coverage requirements.
        // It reads the current trace files even when the set is empty.
        TuplesCollector collector = new TuplesCollector(model, null, model.getDefaultCoverageRequirements(),
                                                        model.getNegativeCoverageRequirements(), collectFull, null, false);
        try {
            collector.readFiles(tracesOrCSVFiles, false, false, null, null);
        } catch (IllegalTasksEncounteredException e) {
            throw new AssertionError();
        } catch (DifferentAttributesEncounteredException e) {
            throw new AssertionError();
        }
        // The report holds only the illegal tasks that the collector found while reading the
        // traces.
        return new IllegalTasksReport(collector.getIllegaltasks(), model);
    }

    /**
     * Runs BDD-based CTD for the named coverage requirements, using the current constraints and
     * trace files. Unlike the subset holes and test selection paths, both good and bad paths are
     * always created.
     */
    public CtdSolution generateCTDSolution(String covReqsSetName, Collection<Task> coveredTasks, AttributesValuesWeights valuesWeights) throws IOException, ErrorMessageException, DisabledFeatureException
                         {
        CoverageRequirements goal = model.getCoverageRequirementsAlternativeByName(covReqsSetName);
        try {
            BadPathHandling badPath = BadPathHandling.CREATE_BOTH_PATHS;
            CombinatorialAlgorithmsInputProcessor inputProcessor =
                    new CombinatorialAlgorithmsInputProcessor(model, constraints, goal, model.getNegativeCoverageRequirements(),
                    getTraces(), false, false, badPath, model.getDontCares(), null,
                    new LogDifferentAttributesReporter());
            CtdEnhancementInput input = new CtdEnhancementInput(model, constraints, inputProcessor,
            		null, false, -1, -1, 0, 0, null);
            // Usage is reported after the inputs are prepared and before the algorithm runs.
            UsageReportSender.sendReport("BDD-Based CTD", model);
            CombinatorialTestDesign ctd = new CombinatorialTestDesign(input, null);
            CtdSolution solution = ctd.solution;
            return solution;
        } catch (OperationInterruptedException e) {
            throw new AssertionError(); // shouldn't happen
        } catch (IllegalTasksEncounteredException e) {
            throw new AssertionError();
        } catch (DifferentAttributesEncounteredException e) {
            throw new AssertionError();
        }
    }

    /**
     * Shortcut that returns only the solution held by the test selection.
     */
    public CtdSolution getCTDTestSelectionSolution(String goodPathCovReqsName) throws DisabledFeatureException, ErrorMessageException, IOException
           {
        CTDTestSelection selection = getCTDTestSelection(goodPathCovReqsName);        
        return selection.solution;
    }

    /**
     * Gets a CTDTestSelection object for the given good-path coverage requirements.
     */
    public CTDTestSelection getCTDTestSelection(String covReqsNameGoodPath) throws DisabledFeatureException, ErrorMessageException, IOException  {
        // Combines the named good-path requirements with the model's negative requirements, using
        // the same bad-path rule as subset holes.
        CoverageRequirements goalsGoodPath = model.getCoverageRequirementsAlternativeByName(covReqsNameGoodPath);
        NegativeCoverageRequirements goalsBadPath = model.getNegativeCoverageRequirements();
        BadPathHandling badPath = (model.getNegativeCombinations().isEmpty())?
                                  BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE :
                                  BadPathHandling.CREATE_BOTH_PATHS;            
        CombinatorialAlgorithmsInputProcessor inputProcessor =
                                new CombinatorialAlgorithmsInputProcessor(model, constraints, goalsGoodPath, goalsBadPath, getTraces(),
                                false, false, badPath, model.getDontCares(), null, new LogDifferentAttributesReporter());
        CTDTestSelection testSelection = null;
        try {
            // The algorithm runs inside the constructor, so the returned object already holds its
            // solution. The two trace exceptions become AssertionError.
            testSelection = new CTDTestSelection(model, inputProcessor, null);
            return testSelection;
        } catch (IllegalTasksEncounteredException e) {
            throw new AssertionError();
        } catch (DifferentAttributesEncounteredException e) {
            throw new AssertionError();
        }
    }

    public void setDontCares(File dontCaresFile, boolean silentlyIgnoreUnknownValues) throws IOException, InvalidFileException, ErrorMessageException {
        // Installs a fresh don't-care set on the model and then fills it from the XML file; on a
        // read failure the model keeps that new set, with whatever was read before the error.
        model.setDontCares(new DontCareCombinations(model));
        model.getDontCares().readFromXml(dontCaresFile);
    }

    /**
     * Package-level access to the attribute collection cached at construction.
     */
    Attributes getAttributes() {
        return attributes;
    }
}

/*
 * Finds coverage holes, meaning the value combinations of required attribute tuples that the trace
 * never covered, and exports them as HTML reports. SubsetHolesInput pulls the constrained tasks,
 * the per-tuple model combinations, the covered-tuple BDDs and the existing coverage from a
 * CombinatorialAlgorithmsInputProcessor. The SubsetHoles constructor then runs one
 * SymbolicSubsetHoles pass for each requested path. Each pass walks the combinations level by
 * level, removing covered tuples and tuples that contain a hole already found at a lower level,
 * and stores one BDD per attribute list. OnePartSolution turns those BDDs into sorted CoverageTask
 * sets, SubsetHolesSolution holds the good-path and bad-path results, and SubsetHolesExporter
 * writes a summary page plus one page per level, which can then be zipped.
 */
package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.AbstractExporter;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.model.cp.BddJddWrapper.BDD;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CoverageRequirement;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.tasks.BddTasks;
import com.ibm.focus.model.tasks.CoverageTask;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor.BDDTuples;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple;
import com.ibm.focus.reports.ctdInputs.Combinations;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IllegalTaskInfo;
import com.ibm.focus.trees.ValueTupleTreeData.ValueTupleTreeDataInput;
import com.ibm.focus.utils.IProgressListener;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.OperationInterruptedException;
import com.ibm.focus.utils.StringListComparator;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * All results are computed in the constructor; after it returns, the instance only holds the
 * model, the flags and the finished solution.
 */
public class SubsetHoles {
    public final CartesianProductModel model;
    public final SubsetHolesSolution solution;
    public final boolean goodPathHolesRequested;
    public final boolean badPathHolesRequested;
    public static final String REPORT_NAME = "Subset Holes";

    
    /**
     * Exports one path's holes per export call, chosen by exportGoodPath. Every written file and
     * child folder is added to exportedFilesAndFolders, which builds up across calls so that
     * exportReportToZipFile can pack them all.
     */
    public static class SubsetHolesExporter extends AbstractExporter {

        private boolean exportGoodPath = true;
        private SubsetHolesSolution solution;
        private String modelName;
        /**
         * Returned by getExportedArtifactType, and used to find the artifact folder only when
         * subFolderName is set.
         */
        private CartesianProductModelProject.ModelProjectArtifactType expType = CartesianProductModelProject.ModelProjectArtifactType.HOLES_REPORTS;
        /**
         * Null means the base class decides where the output file goes.
         */
        private String subFolderName = null;
        private List<File> exportedFilesAndFolders = new ArrayList<>();
        /**
         * The license check comes after the fields are set, so a license that disables all exports
         * still fails construction with LimitedExportException.
         */
        public SubsetHolesExporter(SubsetHolesSolution solution, CartesianProductModel model) throws LimitedVersionExceptions.LimitedExportException {
            super(model);
            this.solution = solution;
            modelName = model.getName();
            // license
            if (model.getLicenseHandler().disableAllExports()) {
                throw new LimitedVersionExceptions.LimitedExportException(model.getLicenseHandler());
            }
        }

        public SubsetHolesExporter(SubsetHolesSolution solution, CartesianProductModel model, CartesianProductModelProject.ModelProjectArtifactType expType, String subFolderName) throws LimitedVersionExceptions.LimitedExportException {
            this(solution, model);
            this.expType = expType;
            this.subFolderName = subFolderName;
        }

        /**
         * The chosen path stays in effect for later export calls until the other setter is called.
         */
        public void setGoodPath() {this.exportGoodPath = true;}
        public void setBadPath() {this.exportGoodPath = false;}

        @Override
        public ArrayList<FormatType> getSupportedFormats() {
            return new ArrayList<FormatType>(Arrays.asList(FormatType.html));
        }

        @Override
        protected File getOutputFileInProject(String outputFile) throws ErrorMessageException {
            // Without a sub-folder the base class location is used; otherwise the file goes in the
            // named folder inside the artifact folder for expType.
            if (subFolderName == null)
                return super.getOutputFileInProject(outputFile);
            File exportedArtFolder = model.getParentProject().getArtifactSubFolder(expType);
            File subFolder = new File(exportedArtFolder, subFolderName);
            return new File(subFolder, outputFile);
        }

        @Override
        public CartesianProductModelProject.ModelProjectArtifactType getExportedArtifactType() {
            return expType;
        }

        /**
         * Export the subset holes report
         * @param data the exporter data (not used)
         * @param format The format of the output file
         * @param outputFile the name of the output file inside the project
         * @return the path to the output file
         * @throws IOException
         * @throws ErrorMessageException
         */
        @Override
        public Path export(ExporterData data, FormatType format, String outputFile) throws IOException, ErrorMessageException {
            // Only the file name from the caller is used; its folder comes from
            // getOutputFileInProject.
            File projOutFile = getOutputFileInProject(outputFile);
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(projOutFile));
                switch(format) {
                    case html:
                        // Write HTML format continuous string
                        if (exportGoodPath)
                            printHtml(writer, solution.goodPathSolution, projOutFile);
                        else
                            printHtml(writer, solution.badPathSolution, projOutFile);
                        break;

                    default:
                        throw new IllegalArgumentException("unsupported format: " + format);
                }
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
            // The file is recorded only after a successful write, so a failed export adds nothing
            // to the zip list.
            exportedFilesAndFolders.add(projOutFile);
            return projOutFile.toPath();
        }

        public void exportReportToZipFile(File zipFile) throws IOException {
            // If nothing has been exported yet, no zip file is created.
            if (exportedFilesAndFolders == null || exportedFilesAndFolders.isEmpty())
                return;
            Map<String, String> env = new HashMap<>();
            // With "create" set to "true" the zip file system creates the archive when it does not
            // exist yet.
            env.put("create", "true");
            // create a zip file with all the exported items while keeping the current directory structure
            URI uri = URI.create("jar:" + zipFile.toURI().toString());
            // Entries are stored relative to the model project folder, so a file at
            // project/x/a.html becomes entry x/a.html.
            Path baseProjPath = model.getParentProject().getModelProjectFolder().toPath();
            try (FileSystem fs = FileSystems.newFileSystem(uri, env, null)) {
                for (File exportedItem : exportedFilesAndFolders) {
                    // Plain files need their parent folders made inside the archive before the
                    // copy.
                    if (exportedItem.isFile()) {
                        Files.createDirectories(fs.getPath(baseProjPath.relativize(exportedItem.getParentFile().toPath()).toString()));
                        Files.copy(exportedItem.toPath(),fs.getPath(baseProjPath.relativize(exportedItem.toPath()).toString()), StandardCopyOption.REPLACE_EXISTING );
                    } else if (exportedItem.isDirectory()){
                        Files.createDirectories(fs.getPath(baseProjPath.relativize(exportedItem.toPath()).toString()));
                        // Folders are copied recursively, making each sub-folder before its files
                        // are visited.
                        Files.walkFileTree(exportedItem.toPath(), new SimpleFileVisitor<Path>(){
                            @Override
                            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                                // REPLACE_EXISTING lets a second zip into an existing archive
                                // overwrite entries with the same path.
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

        /**
         * Writes the summary page to writer and one child page per non-empty level into a "_files"
         * folder next to outputFile. i is the 1-based hole size of the level being handled.
         */
        private void printHtml(BufferedWriter writer, OnePartSolution exportedSolution, File outputFile) throws IOException {
            int i = 1;

            // create a sub-folder to outputFile with the same name and "_files" postfix
            String rootName = outputFile.getName().substring(0, outputFile.getName().lastIndexOf('.'));
            String dirNameForChildren = rootName + "_files";
            File dirForChildren = new File(outputFile.getParentFile(), dirNameForChildren);
            writer.write(String.format("%sSubset Holes Report for %s%s%s%n", "<h1><center>", modelName, exportGoodPath ? "" : " (bad path holes)", "</center></h1>"));
            // mkdir creates only the last folder, so the output file's parent folder must already
            // exist.
            if(!dirForChildren.exists()) {
                if (!dirForChildren.mkdir()) throw new IOException("Failed to create directory " + dirForChildren.getName());
            }
            // The whole child folder is recorded so that the zip includes every level page.
            exportedFilesAndFolders.add(dirForChildren);
            int foundHoles = 0;

            // The level list is empty only when no combination was processed at all. Levels that
            // were processed but have no holes still show as "No holes of size i found".
            if (exportedSolution.holes.isEmpty()) {
                writer.write(String.format("<h2><center>No holes found - 100%% of the required interactions are covered</center></h2>%n"));
            } else {
                writer.write(String.format("<h2><center>Total coverage: %.2f%% of the required interactions are covered</center></h2>%n", exportedSolution.totalCoverage));
                // Each list element is one level, mapping an attribute-name list to the hole tasks
                // over those attributes.
                for (SortedMap<List<String>, SortedSet<CoverageTask>> nextSizeHoles : exportedSolution.holes) {
                    long uncovered;
                    long total;

                    if (nextSizeHoles.size() != 0) {
                        // foundHoles counts the levels that had holes so far; it picks between
                        // "Found" and "Additional" and decides whether the exclusion notes are
                        // printed.
                        foundHoles++;
                        // create a file for next level of holes
                        uncovered = exportedSolution.getNumUncoveredAt(i-1);
                        total = (Long)exportedSolution.totalCombinations.get(i-1);
                        // some of these legal combinations may be holes found in higher levels. If so, they won't be warned again
                        File fileForNextChild = new File(dirForChildren, String.format("%s_%d.html", rootName, i));
                        // Coverage is (total - uncovered) * 100 / total. For example, 5 holes out
                        // of 20 legal combinations gives 75.00%.
                        writer.write(String.format("<a href=\"%s\"><h2><center>%s %d hole%s of size %d out of %d legal combinations of size %d (%.2f%% coverage)</center></h2>%n</a>",
                                    String.format("%s/%s",dirNameForChildren, fileForNextChild.getName()), (foundHoles > 1 ? "Additional" : "Found"), uncovered, (uncovered == 1 ? "" : "s"), i, total, i, (total-uncovered) * 100.0 / total)
                                    );
                        // Each level page gets its own writer, closed in the finally block even if
                        // writing a table fails.
                        BufferedWriter nextWriter = new BufferedWriter(new FileWriter(fileForNextChild));
                        try {
                        nextWriter.write(String.format("<h2><center>Holes of size %d (%d out of %d legal combinations)</center></h2>", i, uncovered, total));
                        // From the second level with holes onward, candidates that contain a
                        // lower-level hole were already removed in computeCurrentHoles, so this
                        // page says so.
                        if (foundHoles > 1) {
                            nextWriter.write("<h3><center>Holes from higher levels excluded from this level</center></h3>");
                            nextWriter.newLine();
                        }
                        for (Map.Entry<List<String>, SortedSet<CoverageTask>> nextHoles : nextSizeHoles.entrySet()) {
                            printHtmlSingleTable(nextWriter, nextHoles);
                        }
                        } finally {
                        nextWriter.close();
                        }
                    } else {
                        writer.write(String.format("<h2><center>No %sholes of size %d found</center></h2>%n", (foundHoles > 0? "additional " : ""), i));
                    }
                    i++;
                }
                // The overall note appears only when more than one level had holes, because only
                // then does the exclusion change any count.
                if (foundHoles > 1) {
                    writer.write("<p><h3><center>Note: percentages exclude holes contained in higher levels</center></h3>");
                    writer.newLine();
                }
            }
        }

        /**
         * Writes one bordered table for a single attribute list: a header cell per attribute name,
         * then one row per hole task. The tasks were built over exactly these attributes in
         * convertOutput, so value j of each task lines up with column name j.
         */
        private void printHtmlSingleTable(BufferedWriter writer, Map.Entry<List<String>, SortedSet<CoverageTask>> holes) throws IOException {
            writer.write(
                "<table width=100% " +
                 "border=4 " +
                 "cellpadding=0 " +
                 "cellspacing=0 " +
                 "ALIGN=center>"
            );
            writer.newLine();
            List<String> columnNames = holes.getKey();
            for(String name : columnNames) {
                writer.write(String.format("<th>%s</th>", name));
            }
            for (CoverageTask row : holes.getValue()) {
                writer
                        .write("<tr><tt>");
                for (int j = 0; j < columnNames.size(); j++) {
                    writer
                            .write(String.format("<td><center>%s</font></center></td>",row.getValueAt(j)));
                }
                writer
                        .write("</tt></tr>");
                writer.newLine();
            }
            writer.write("</table>");
            writer.write("<br>");
            // Flushing after each table pushes its rows out before the next table is written.
            writer.flush();
        }
    }

    /**
     * Good-path holes are computed only when good-path coverage goals exist. Bad-path holes need
     * CREATE_BOTH_PATHS handling and non-null bad-path model combinations; without the
     * combinations badPathSolution stays null even though badPathHolesRequested is true. Any
     * non-zero coverage threshold is rejected with UnsupportedOperationException.
     */
    public SubsetHoles(SubsetHolesInput input, WeakHashSet<IProgressListener> progressListeners_) throws IOException, ErrorMessageException, OperationInterruptedException {
        model = input.model;
        this.goodPathHolesRequested = input.goodPathCoverageGoals != null;
        this.badPathHolesRequested = input.badPathHandling == CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS;

        // - generate report on existing combinations
        OnePartSolution goodPathSolution = null;
        OnePartSolution badPathSolution = null;
        if (goodPathHolesRequested) {
            if (input.coverageThreshold != 0) throw new UnsupportedOperationException("Hole analysis with threshold is not supported");
            SymbolicSubsetHoles impl = new SymbolicSubsetHoles(input.constrainedTasks, input.goodPathModelCombinations, input.goodPathCoveredTuplesFullCombinations);
            // Each listener's maximum is the number of attribute tuples in the requirements, which
            // matches one progress step per combination consumed in invoke.
            if (progressListeners_ != null)
                for (IProgressListener p : progressListeners_)
                    impl.addProgressListener(p, input.numGoodPathSteps);
            goodPathSolution = impl.invoke(input.goodPathCoverage, model);
        }

        if (badPathHolesRequested) {
            if (input.badPathModelCombinations != null) {
                if (input.coverageThreshold != 0)
                    throw new UnsupportedOperationException("Hole analysis with threshold is not supported");
                SymbolicSubsetHoles impl = new SymbolicSubsetHoles(input.constrainedTasks, input.badPathModelCombinations, input.badPathCoveredTuplesFullCombinations);
                if (progressListeners_ != null)
                    for (IProgressListener p : progressListeners_)
                        impl.addProgressListener(p, input.numBadPathSteps);
                badPathSolution = impl.invoke(input.badPathCoverage, model);
            }
        }

        solution = new SubsetHolesSolution(goodPathSolution, badPathSolution, model);
    }


    // Different comparator that manage 2 way holes before 3 way, then 4 way...
    static class HolesStringListComparator extends StringListComparator {
        @Override
        public int compare(List<String> o1, List<String> o2) {
            if (o1.size() < o2.size()) {
                return -1;
            } else if (o1.size() > o2.size()) {
                return 1;
            } else {
                return super.compare(o1, o2);
            }
        }
    }
	

    /**
     * Collects the inputs for a hole computation and the progress step counts. The combination
     * iterators can be used only once: a second SubsetHoles built from the same input without
     * calling refresh finds them exhausted and reports no levels.
     */
    public static class SubsetHolesInput {
        private final CartesianProductModel model;
        private final CombinatorialAlgorithmsInputProcessor inputProcessor;
        private BddTasks constrainedTasks;
        private BDDTuples goodPathCoveredTuplesFullCombinations;
        private BDDTuples badPathCoveredTuplesFullCombinations;
        private final CombinatorialAlgorithmsInputProcessor.BadPathHandling badPathHandling;
        private final float coverageThreshold;
        private Iterator<Combinations> goodPathModelCombinations;
        private Iterator<Combinations> badPathModelCombinations;
        private CoverageRequirements goodPathCoverageGoals;
        private CoverageRequirements badPathCoverageGoals;
        private double goodPathCoverage;
        private double badPathCoverage;
        private long numGoodPathSteps = 0;
        private long numBadPathSteps = 0;
        private Restrictions constraints;

        public SubsetHolesInput(CartesianProductModel model, CombinatorialAlgorithmsInputProcessor inputProcessor,  CoverageRequirements reqs, CoverageRequirements badPathReq,
                         CombinatorialAlgorithmsInputProcessor.BadPathHandling badPathHandling,
                         Restrictions constraints, float threshold) throws ErrorMessageException, IOException, IllegalTaskInfo.IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
            this.model = model;
            this.inputProcessor = inputProcessor;
            this.constraints = constraints;
            constrainedTasks = model.getConstrainedTasks(constraints);
            // Either result may be null, as the checks below show. A null good-path result makes
            // SubsetHoles skip the good path.
            goodPathCoverageGoals = CartesianProductModel.getFullRequirements(reqs);
            badPathCoverageGoals = CartesianProductModel.getFullRequirements(badPathReq);
            this.badPathHandling = badPathHandling;
            this.coverageThreshold = threshold;
            // The step count is the total number of attribute tuples over all requirements. For
            // example, requirements with 3 and 4 tuples give 7 steps.
            if (goodPathCoverageGoals != null)
                for (CoverageRequirement req : goodPathCoverageGoals)
                    numGoodPathSteps += req.getNumAttributeTuples();
            if (badPathCoverageGoals != null)
                for (CoverageRequirement req : badPathCoverageGoals)
                    numBadPathSteps += req.getNumAttributeTuples();
            // Everything taken from the input processor is loaded here, so the constructor and
            // refresh share the same steps.
            computeFromInputProcessor();
        }


        private void computeFromInputProcessor() throws ErrorMessageException, IOException, IllegalTaskInfo.IllegalTasksEncounteredException, DifferentAttributesEncounteredException {

            // The first flag is true only for a positive threshold.
            inputProcessor.precomputeFromTrace(coverageThreshold > 0.0f, true, true);
            goodPathCoveredTuplesFullCombinations = inputProcessor.getGoodPathTraceCombinationsFullRequirements();
            badPathCoveredTuplesFullCombinations = inputProcessor.getBadPathTraceCombinationsFullRequirements();
            // These iterators are consumed by SymbolicSubsetHoles.invoke, which is why refresh
            // must run again before they can be reused.
            goodPathModelCombinations = inputProcessor.getGoodPathModelCombinations(true);
            badPathModelCombinations = inputProcessor.getBadPathModelCombinations(true);
            goodPathCoverage = inputProcessor.getExistingGoodPathCoverage();
            badPathCoverage = inputProcessor.getExistingBadPathCoverage();
        }

            double getCoverage(boolean goodPath) {return goodPath ? goodPathCoverage : badPathCoverage;}


        /**
         * Re-reads the constrained tasks from the model, refreshes the processor and then reloads
         * every derived field. The processor must be refreshed before computeFromInputProcessor
         * reads from it.
         */
        public void refresh() throws ErrorMessageException, IOException, IllegalTaskInfo.IllegalTasksEncounteredException, DifferentAttributesEncounteredException {
            if (inputProcessor == null) throw new AssertionError();
            constrainedTasks = model.getConstrainedTasks(constraints);
            inputProcessor.refresh();
            computeFromInputProcessor();
        }
    }



    /**
     * Exposes one path's hole sets through the ValueTupleTreeDataInput interface by delegating to
     * OnePartSolution.
     */
    public static class SubsetHolesTreeInput implements ValueTupleTreeDataInput<CoverageTask>{
        private final OnePartSolution solution;

        public SubsetHolesTreeInput(OnePartSolution solution) {
            this.solution = solution;
        }

        @Override
        public int getMaximalInteractionLevel() {
            // This is the number of levels processed, including levels that have no holes.
            return solution.getMaximalHoleSize();
        }

        /**
         * Passes i straight to getNumUncoveredAt, which treats it as a 0-based level index.
         */
        public long getNumTuplesAtLevel(int i) {
            return solution.getNumUncoveredAt(i);
        }

        @Override
        public SortedMap<List<String>, SortedSet<CoverageTask>> getTuplesAtLevel(int i) {
            // getHolesOfSize treats i as a 1-based size and returns null above the largest level.
            return solution.getHolesOfSize(i);
        }
    }

    /**
     * Holds the good-path and bad-path results; either one may be null when that path was not
     * computed.
     */
    public static class SubsetHolesSolution {

        public OnePartSolution goodPathSolution, badPathSolution;
        private final CartesianProductModel model;

        /**
         * Private, so only the SubsetHoles constructor builds instances.
         */
        private SubsetHolesSolution(OnePartSolution goodPath, OnePartSolution badPath, CartesianProductModel model) {

            this.goodPathSolution = goodPath;
            this.badPathSolution = badPath;
            this.model = model;

        }

        /**
         * A null path on this side matches anything, and a non-null path must equal the other
         * side's path. For example, if this good path is null and both bad paths have equal holes,
         * the result is true. other must be non-null.
         */
        public boolean sameHoles(SubsetHolesSolution other) {
            if ((goodPathSolution == null) || (goodPathSolution.sameHoles(other.goodPathSolution))) return (badPathSolution == null) || (badPathSolution.sameHoles(other.badPathSolution));

            return false;
        }



        /**
         * Exports only the good-path report.
         */
        public void toHTML(File outputFile) throws IOException, ErrorMessageException, LimitedVersionExceptions.LimitedExportException {toHTML(outputFile, null);}

        /*
        The HTML files are saved in the project directory.
         */
        public void toHTML(File outputFile, File badPathOutputFile) throws IOException, LimitedVersionExceptions.LimitedExportException, ErrorMessageException {
            // Only the file names are used; the exporter decides the folders. One exporter writes
            // the good-path page first and then, after setBadPath, the bad-path page, so the
            // good-path solution must be non-null.
            SubsetHolesExporter exporter = new SubsetHolesExporter(this, model);
            exporter.export(null, FormatType.html, outputFile.getName());
            if (badPathOutputFile != null) {
                exporter.setBadPath();
                exporter.export(null, FormatType.html, badPathOutputFile.getName());
            }
        }
    }

    /**
     * The result for one path: hole BDDs per level, the same holes as sorted task sets, the number
     * of legal combinations per level, and the overall coverage passed in by the caller.
     */
    public static class OnePartSolution {

        /**
         * Holes per interaction level: element at position 0 holds the holes of level 1, and so on.
         * <p>
         * Each level maps the involved columns to the BDD of their holes.
         */
        private final List<Map<List<String>, BDD>> holesBdds;
        /**
         * Filled by convertOutput in the same order as holesBdds, so index k holds level k + 1 in
         * both lists.
         */
        private final List<SortedMap<List<String>, SortedSet<CoverageTask>>> holes = new ArrayList<>();
        /**
         * Index k holds the summed count of legal candidate tuples of level k + 1, after removing
         * lower-level holes.
         */
        private final List<Long> totalCombinations;
        private final double totalCoverage;


        /**
         * @param coverage        The overall coverage, as previously computed .
         * @param foundHolesBdds  The currently computed holes, organized per interaction level: element at position 0 contains all holes of level 1; ... etc.
         * @param currentCombinationsNum The current number of combinations at each interaction level (from 1 up to the last level).
         */
        OnePartSolution(double coverage, List<Map<List<String>, BDD>> foundHolesBdds, List<Long> currentCombinationsNum, CartesianProductModel model) {
            // The task sets are built eagerly here, so every getter below reads precomputed data.
            this.totalCoverage = coverage;
            this.holesBdds = foundHolesBdds;
            this.totalCombinations = currentCombinationsNum;
            convertOutput(model);
        }

        /**
         * Get holes of given size, sorted by the number of columns and then by column names
         */
        public SortedMap<List<String>, SortedSet<CoverageTask>> getHolesOfSize(int size) {
            // size must be at least 1: a size of 0 reaches get(-1) and throws, while sizes above
            // the last level return null.
            if (holes.size() < size) return null;
            return holes.get(size - 1);
        }

        /**
         * Get holes BDD of given size
         */
        public Map<List<String>, BDD> getHolesBDDOfSize(int size) {
            if (holesBdds.size() < size) return null;
            return holesBdds.get(size - 1);
        }

        /**
         * Unlike getHolesOfSize, this takes a 0-based index and throws when it is out of range.
         * The result is the sum of all table sizes at that level; for example, tables of 3 and 4
         * rows give 7.
         */
        public long getNumUncoveredAt(int size) {
            long count = 0;
            for (SortedSet<CoverageTask> currentHoles : holes.get(size).values()) {
                count += currentHoles.size();
            }
            return count;
        }

        /**
         * Get total number of combinations of given size
         */
        public long getNumTotalAt(int size) {
            // Also 0-based, matching getNumUncoveredAt.
            return totalCombinations.get(size);
        }

        /**
         * Returns the 1-based size of the first level that has any hole, or 0 when no level has
         * one.
         */
        public int getMinimalHoleSize() {
            for (int i = 0; i < holes.size(); i++) {
                if (!holes.get(i).isEmpty())
                    return i + 1;
            }
            return 0;
        }

        public int getMaximalHoleSize() {
            return holes.size();
        }

        /**
         * Compares the converted task sets rather than the BDDs; a null other counts as different.
         */
        private boolean sameHoles(OnePartSolution other) {
            if (other == null) {
                return false;
            }
            return this.holes.equals(other.holes);
        }

        public double getTotalCoverage() {
            return totalCoverage;
        }


        /**
         * For each level, builds a map ordered by HolesStringListComparator from each
         * attribute-name list to the tasks its hole BDD contains. Each task is read over just
         * those attributes' indices and wrapped as a CoverageTask with 0 as its second argument.
         * Each level map is appended before it is filled, which keeps empty levels in place. The
         * method runs once from the constructor; a second call would append every level again.
         */
        void convertOutput(CartesianProductModel model) {
            for (Map<List<String>, BDD> holesList : holesBdds) {
                SortedMap<List<String>, SortedSet<CoverageTask>> outputHolesMap = new TreeMap<List<String>, SortedSet<CoverageTask>>(new HolesStringListComparator());
                holes.add(outputHolesMap);
                for (Map.Entry<List<String>, BDD> entry : holesList.entrySet()) {
                    List<String> headNames = entry.getKey();
                    SortedSet<CoverageTask> taskSet = new TreeSet<CoverageTask>();
                    BddTasks.BDDTaskSet bddSet = model.getTasks().new BDDTaskSet(entry.getValue(), model.getAttributes().getNameIndices(headNames));
                    for (Task t : bddSet) {
                        taskSet.add(new CoverageTask(t, 0));
                    }
                    outputHolesMap.put(headNames, taskSet);
                }
            }
        }

    }

    // This is the common implementation for computation of holes of all levels
    private static class SymbolicSubsetHoles {

        /**
         * A single-use pass over one path. foundHolesBdds, totalCombinations and missingAttributes
         * build up across the combinations consumed by invoke. modelTasks is used only for the BDD
         * domain in the missing-attribute check.
         */
        final BddTasks modelTasks;
        final Iterator<Combinations> combinationsToCoverIter;
        final BDDTuples coveredTuples;
        /**
         * Holds attribute indices whose 1-way hole spans the whole valid domain; any later tuple
         * containing one of them is skipped without being counted.
         */
        private Set<Integer> missingAttributes = new HashSet<>();
        private WeakHashSet<IProgressListener> progressListeners = new WeakHashSet<>();


        private SymbolicSubsetHoles(BddTasks tasks, Iterator<Combinations> iter, BDDTuples covered) {
            this.modelTasks = tasks;
            this.combinationsToCoverIter = iter;
            this.coveredTuples = covered;
        }

        /**
         * The step count is capped to fit an int; for example, 3,000,000,000 steps becomes
         * Integer.MAX_VALUE. Null listeners are ignored.
         */
        public void addProgressListener(IProgressListener progressListener, long numberOfSteps) {
            int maxProgress = numberOfSteps > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)numberOfSteps;
            if (progressListener != null) {
                progressListeners.add(progressListener);
                progressListener.onRefresh("Calculating Coverage Holes", "", 10);
                progressListener.onMaximumUpdated(maxProgress);
            }
        }

        /**
         * Index k holds the level k + 1 hole BDDs, keyed by attribute-name list.
         */
        List<Map<List<String>, BDD>> foundHolesBdds = new ArrayList<Map<List<String>, BDD>>();
        private List<Long> totalCombinations = new ArrayList<Long>();

        /**
         * Processes each combination in iterator order, checking for cancellation before each one
         * and reporting progress after it; steps are numbered from 1. The returned solution takes
         * the accumulated lists, so the instance should not be invoked again.
         */
        OnePartSolution invoke(double totalCoverage, CartesianProductModel model) throws OperationInterruptedException {
            long currentProgress = 1;
            while (combinationsToCoverIter.hasNext()) {
                checkProgressListenersInteruptions();
                Combinations nextToCover = combinationsToCoverIter.next();
                computeCurrentHoles(nextToCover, totalCombinations, model);
                fireProgessListenersUpdate(currentProgress);
                currentProgress++;
            }
            fireProgessListenersDone();
            return new OnePartSolution(totalCoverage, foundHolesBdds, totalCombinations, model);
        }

        private void fireProgessListenersDone() {
            for (IProgressListener p : progressListeners)
                if (p != null)
                    p.onProgressUpdated(p.getMaximum());
        }

        private void fireProgessListenersUpdate(long currentProgress) {
            for (IProgressListener p : progressListeners)
                if (p != null) {
                    // The progress value is capped to int like the maximum, and the message
                    // reports the step against each listener's own maximum.
                    p.onProgressUpdated(currentProgress > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)currentProgress, "task " + currentProgress + " out of " + p.getMaximum());
                }
        }

        /**
         * A cancel from any listener aborts invoke before the next combination, and no solution is
         * returned.
         */
        private void checkProgressListenersInteruptions() throws OperationInterruptedException {
            for (IProgressListener p : progressListeners)
                if (p != null && p.isCanceled()) {
                    throw new OperationInterruptedException("User interrupted operation");
                }
        }

        /**
         * Handles one attribute tuple. It counts its legal candidates after removing lower-level
         * holes, adds that count to its level's total, and stores whatever stays uncovered as that
         * level's hole for these attributes.
         */
        private void computeCurrentHoles(Combinations nextToCover, List<Long> combinations, CartesianProductModel model) {

            // Drop the attribute tuple if any of its attributes was already found to be not present in any tuple
            int k = 0;
            int[] indices = new int[nextToCover.covAttrTuple.attributeIndices.size()];
            for (int ind : nextToCover.covAttrTuple.attributeIndices) {
                indices[k++] = ind;
                if (missingAttributes.contains(ind)) return;
            }

            long totalCount;
            // The tuple's coverage goal is its hole level.
            int currentHoleSize = nextToCover.covAttrTuple.coverageGoal;

            // Levels must first appear in order: the first tuple of level k must come after some
            // tuple of level k - 1, or the assertion fails. For example, a 3-way tuple before any
            // 2-way tuple throws AssertionError.
            if (foundHolesBdds.size() < currentHoleSize) {
                if (foundHolesBdds.size() != currentHoleSize - 1) throw new AssertionError();
                foundHolesBdds.add(new HashMap<List<String>, BddJddWrapper.BDD>());
            }

            // Starts from all legal tuples of this attribute tuple as given by the combinations.
            BddJddWrapper.BDD candidates = nextToCover.tuples;
            Set<Integer> indicesSet = new HashSet<>(nextToCover.covAttrTuple.attributeIndices);
            BddJddWrapper.BDD holesBdd;
            // Looks at every lower level. For each hole whose attributes are all among this
            // tuple's attributes, it and-s the candidates with the negated hole BDD. For example,
            // a 2-way hole on (A, B) trims the candidates of (A, B, C) before the 3-way holes are
            // computed.
            for (int i = 0; i < currentHoleSize - 1; i++) {
                // Drop candidates that contain attribute names that might be included in existing holes
                for (Map.Entry<List<String>, BddJddWrapper.BDD> hole : foundHolesBdds.get(i).entrySet()) {
                    if (contains(indicesSet, model.getAttributes().getNameIndices(hole.getKey()))) {
                        // Drop candidates that also contains this existing holes content
                        candidates = candidates.and(hole.getValue().not());
                    }
                }
            }

            // Calculate the number of total tuples having the same attributes
            try {
                // Counts the remaining satisfying assignments over only this tuple's attribute
                // indices and rounds the result. An iteration failure is treated as impossible
                // here and becomes an AssertionError.
                totalCount = Math.round(candidates.satCount(indices));
            } catch (BddJddWrapper.BddIterationException e) {
                throw new AssertionError();
            }
            // The first tuple of a level creates its count, and later tuples add to it. For
            // example, two 2-way tuples with 12 and 8 candidates give 20.
            if (combinations.size() < currentHoleSize) {
                assert combinations.size() == currentHoleSize - 1;
                combinations.add(totalCount);
            } else {
                combinations.set(currentHoleSize - 1, combinations.get(currentHoleSize - 1) + totalCount);
            }

            // The count, even when zero, has already been added, so a fully trimmed tuple still
            // adds to its level's total but creates no hole entry.
            if (candidates.isFalse()) return;

            holesBdd = extractHoles(candidates, nextToCover.covAttrTuple);

            if (holesBdd.isFalse()) return;
            Map<List<String>, BDD> currentSizeHoles = foundHolesBdds.get(currentHoleSize-1);
            // Keyed by attribute names, so a second tuple with the same names would replace the
            // earlier entry.
            currentSizeHoles.put(model.getAttributes().getNames(nextToCover.covAttrTuple.attributeIndices), holesBdd);

            // A 1-way hole that covers every valid task means none of the attribute's values is covered;
            // tuples containing this attribute are skipped from now on
            if (holesBdd.or(modelTasks.getBddPackage().getDomain().not()).isTrue() && (currentHoleSize == 1)) {
                missingAttributes.add(indices[0]);
            }
        }

        /**
         * Returns true when every index in attrIndices is in indicesSet; an empty array returns
         * true.
         */
        private static boolean contains(Set<Integer> indicesSet, int[] attrIndices) {
            for(int i : attrIndices) {
                if (!indicesSet.contains(i)) return false;
            }
            return true;
        }


        /**
         * The hole is every candidate that the trace's covered-tuple BDD for this attribute tuple
         * does not contain.
         */
        BDD extractHoles(BDD tasksToConsider, CoverageAttributeTuple covAttrTuple) {
            BDD currentCovered = coveredTuples.get(covAttrTuple);
            return tasksToConsider.and(currentCovered.not());
        }
    }

}

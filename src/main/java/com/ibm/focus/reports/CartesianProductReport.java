/*
 * Shows the rows of a Cartesian product model as a sortable table. It splits the projected rows
 * into legal, illegal and partially legal task sets, and lets the user mark, exclude and export
 * them. Construction and each data-changing action run computeData, which rebuilds the three sets
 * from the model's task BDDs and applies the main and value filters. It then either loads every
 * row into the table or, above the size limit, switches to chunk mode, where two CPIterator
 * cursors bracket the visible window and walk the sets in the order legal, illegal, neither. The
 * column layout is rebuilt from the model each time in a fixed order, and getValueAt, sortData and
 * the CSV exporter all follow that same order: status icon, selected attributes, selected aux
 * variables, then the optional negative-combination, don't-care, NA-mapping and requirements
 * columns.
 */
package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.AbstractExporter;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CartesianProductRestrictions;
import com.ibm.focus.model.cp.DontCareCombinations;
import com.ibm.focus.model.cp.NAMappingCombinations;
import com.ibm.focus.model.cp.NegativeCombinations;
import com.ibm.focus.model.cp.ValueCombinations;
import com.ibm.focus.model.cp.requirements.RequirementsTraceabilityValuesCombinations;
import com.ibm.focus.model.tasks.BddTasks;
import com.ibm.focus.utils.ExclusionUtils;
import com.ibm.focus.utils.FileUtil;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.SortedTable;
import com.ibm.focus.utils.TableViewUpdaterListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A table implementation used for viewing Cartesian product tasks.
 *
 */
public class CartesianProductReport extends SortedTable<Task> {

    /**
     * Index of the status icon column; attribute columns start right after it, so table column c
     * reads task position c - 1.
     */
    public final static int STATUS_COLUMN = 0;

    /**
     * Source of tasks, restrictions and value combinations; exclusions, markings and requirement
     * mappings made through this report are written back into it.
     */
    public final CartesianProductModel model;

    /**
     * The caller's list is kept as given and is cleared and refilled in place by
     * updateSelectedAttributes, so the caller sees those changes too.
     */
    private final List<String> selectedAttributes;
    /**
     * Model index of each entry of selectedAttributes, in the same order; every value-combination
     * lookup receives it so that a row's positions map to model attributes.
     */
    private final List<Integer> selectedAttributesIndices;
    /**
     * Aux variables shown after the attribute columns; their cell values are computed from each
     * row by the model, not read from the task.
     */
    private List<String> selectedAuxAttributes;

    /**
     * Task store from which the three sets are derived; reread from the model on every
     * computeData.
     */
    private BddTasks theTasks;
    /**
     * Rows with status LEGAL; replaced, not updated, on each recompute.
     */
    private BddTasks.BDDTaskSet legal;
    /**
     * Rows legal for some values of the unselected attributes but not for all; null until the
     * projection branch of getTasks runs, so every reader checks it for null.
     */
    private BddTasks.BDDTaskSet neither;
    /**
     * Rows with status ILLEGAL; replaced on each recompute.
     */
    private BddTasks.BDDTaskSet illegal;

    /**
     * Fixes which of the three sets are shown and in what order; being final, a report never
     * changes its type.
     */
    public final ReportType reportType;

    /**
     * True when every model attribute is selected; refreshEntireReport then also takes in
     * attributes added to the model later.
     */
    private boolean allAttributesSelected;

    /**
     * Filters given at construction and applied to all three sets; null or empty means no
     * filtering.
     */
    private CartesianProductRestrictions mainFilters;
    /**
     * Restrictions built by setValueFilters and applied after mainFilters; null until the first
     * call.
     */
    private CartesianProductRestrictions valueFilters;
    /**
     * For each attribute, the values a row may show. It starts with every value, so at
     * construction nothing is filtered out.
     */
    private Map<String, Set<String>> selectedValues;

    public final static String REPORT_NAME = "Cartesian Product";

    /**
     * Icon value of the status column, chosen by which set holds the row: the legal set gives
     * LEGAL, the illegal set ILLEGAL, and any other row PARTIAL.
     */
    public static enum Status {
        ILLEGAL,
        PARTIAL,
        LEGAL
    }

    /**
     * ALL shows legal, illegal and then partial rows; LEGAL and ILLEGAL show one set each; each
     * _PARTIALLY type shows its set followed by the partial rows.
     */
    public enum ReportType {
        ALL,
        LEGAL,
        ILLEGAL,
        LEGAL_PARTIALLY,
        ILLEGAL_PARTIALLY
    };

    /**
     * Which of the three sets a CPIterator is walking at the moment.
     */
    private enum IterLocation {
        LEGAL,
        ILLEGAL,
        NEITHER;
    };

    /**
     * True when rows are shown one window at a time; table sorting is turned off in that mode.
     */
    private boolean isChunks;

    // reports larger than this are shown in chunks
    final static int MAX_SIZE_FOR_FULL_REPORT = 10_000;

    /**
     * Rows per chunk, parsed from the constructor string or else DEFAULT_CHUNK_SIZE.
     */
    private int chunkSize;
    final static int DEFAULT_CHUNK_SIZE = 30;
    /**
     * Cursor positioned just before the first row of the visible chunk.
     */
    private CPIterator startIter;
    /**
     * Cursor positioned just after the last row of the visible chunk; hasNextChunk asks it.
     */
    private CPIterator endIter;

    /**
     * Once cancelChunks sets this, checkIfChunks keeps the full table however large the report
     * gets.
     */
    private boolean chunksCancelled;

    /**
     * Same as the full constructor, with no main filters.
     */
    public CartesianProductReport(CartesianProductModel model, ReportType type, List<String> selectedAttributes,
            List<String> selectedAuxAttributes, String chunkSizeStr) throws IOException, ErrorMessageException {
        this(model, type, selectedAttributes, selectedAuxAttributes, null, chunkSizeStr);
    }

    /**
     * The column layout is built in the super call, which Java requires to come first, so the
     * empty-selection check can only run afterwards. chunkSizeStr is parsed with Integer.valueOf,
     * so a non-numeric string throws NumberFormatException, while null falls back to
     * DEFAULT_CHUNK_SIZE.
     */
    public CartesianProductReport(CartesianProductModel model, ReportType type, List<String> selectedAttributes,
            List<String> selectedAuxAttributes, CartesianProductRestrictions filters, String chunkSizeStr)
            throws ErrorMessageException {
        super(getColumnTitles(model, selectedAttributes, selectedAuxAttributes),
                getColumnTypes(model, selectedAttributes, selectedAuxAttributes));
        this.model = model;
        mainFilters = filters;
        valueFilters = null;
        reportType = type;
        if (selectedAttributes.isEmpty()) {
            throw new ErrorMessageException("At least one attribute should be selected");
        }
        this.selectedAttributes = selectedAttributes;

        selectedAttributesIndices = new ArrayList<>();
        selectedValues = new HashMap<>();
        // Fills the index list and the default value selection. A name that matches neither an
        // attribute nor an aux variable still gets whatever getNameIndex returns, but no
        // selectedValues entry.
        for (String attr : selectedAttributes) {
            selectedAttributesIndices.add(model.getAttributes().getNameIndex(attr));
            ArrayList<String> allVals = setAttributeAllValues(attr);
            if (allVals != null) {
                selectedValues.put(attr, new HashSet<>(allVals));
            }
        }
        this.selectedAuxAttributes = selectedAuxAttributes;
        // Equal counts are taken as a full selection; this holds as long as the list has no
        // duplicate names.
        allAttributesSelected = model.getAttributes().size() == selectedAttributes.size();

        if (chunkSizeStr != null) {
            chunkSize = Integer.valueOf(chunkSizeStr);
        } else {
            chunkSize = DEFAULT_CHUNK_SIZE;
        }

        chunksCancelled = false;
        // Must come last, because computeData reads every field set above.
        computeData();
    }

    /**
     * For a model attribute, returns its value list. For an aux variable counting n attributes,
     * returns "0" through n as strings; for example, 3 counted attributes give "0", "1", "2", "3".
     * Returns null when the name is neither. Model attributes are looked up before aux variables,
     * so they win on a shared name.
     */
    private ArrayList<String> setAttributeAllValues(String attr) {
        int attrIndex = model.getAttributes().getNameIndex(attr);
        CartesianProductAttribute modelAttr;
        ArrayList<String> allVals;
        if (attrIndex < 0) {
            int auxAttrIndex = model.getAuxVariables().getNameIndex(attr);
            if (auxAttrIndex < 0) {
                return null;
            }
            modelAttr = model.getAuxVariables().get(auxAttrIndex);
            int numCountedAttributes = modelAttr.getNumCountedAttributes();
            allVals = new ArrayList<>(numCountedAttributes + 1);
            for (int i = 0; i <= numCountedAttributes; ++i) {
                allVals.add(String.valueOf(i));
            }
            return allVals;
        } else {
            modelAttr = model.getAttributes().get(attrIndex);
            allVals = modelAttr.getSetOfValues();
            return allVals;
        }
    }

    /**
     * Builds the types in the order status icon, attributes, aux variables, negative, don't care,
     * NA mapping, requirements. This order must match getColumnTitles and the get...ColumnNum
     * methods, or cells and sorting land in the wrong column; numColumns only presizes the list.
     */
    private static List<EntryType> getColumnTypes(CartesianProductModel model, List<String> selectedAttributes,
            List<String> selectedAuxAttributes) {
        int numColumns = 1 + selectedAttributes.size() + selectedAuxAttributes.size();
        if (hasDontCaresColumn(model)) {
            numColumns++;
        }
        if (hasNegativeCombinationsColumn(model)) {
            numColumns++;
        }
        if (hasNAMappingColumn(model)) {
            numColumns++;
        }
        if (hasRequirementsColumn(model)) {
            numColumns++;
        }
        List<SortedTable.EntryType> ret = new ArrayList<>(numColumns);

        ret.add(EntryType.ICON);
        ret.addAll(computeColumnTypes(model.getAttributes().getTypes(selectedAttributes)));
        ret.addAll(computeColumnTypes(model.getAuxVariables().getTypes(selectedAuxAttributes)));
        if (hasNegativeCombinationsColumn(model)) {
            ret.add(EntryType.STRING);
        }
        if (hasDontCaresColumn(model)) {
            ret.add(EntryType.STRING);
        }
        if (hasNAMappingColumn(model)) {
            ret.add(EntryType.STRING);
        }
        if (hasRequirementsColumn(model)) {
            ret.add(EntryType.STRING);
        }
        return ret;
    }

    /**
     * A null or empty don't-care set means the table has no don't-care column.
     */
    private static boolean hasDontCaresColumn(CartesianProductModel model) {
        DontCareCombinations dontCares = model.getDontCares();
        if (dontCares == null || dontCares.isEmpty()) {
            return false;
        }
        return true;
    }

    private static boolean hasNegativeCombinationsColumn(CartesianProductModel model) {
        NegativeCombinations ncs = model.getNegativeCombinations();
        if (ncs == null || ncs.isEmpty()) {
            return false;
        }
        return true;
    }

    private static boolean hasNAMappingColumn(CartesianProductModel model) {
        NAMappingCombinations combs = model.getNAMappingCombinations();
        return !(combs == null || combs.isEmpty());
    }

    /**
     * The don't-care column follows the negative column when that column exists. For example, 2
     * attributes and 1 aux with negatives present give column 5, and without negatives column 4.
     * Returns -1 when the column is absent, which matches no real column in getValueAt or
     * sortData.
     */
    private int getDontCaresColumnNum() {
        if (hasDontCaresColumn(model)) {
            if (hasNegativeCombinationsColumn(model)) {
                return selectedAttributes.size() + selectedAuxAttributes.size() + 2;
            }
            return selectedAttributes.size() + selectedAuxAttributes.size() + 1;
        }
        return -1;
    }

    /**
     * The negative column is the first optional column: attributes plus aux plus 1 for the status
     * column.
     */
    private int getNegativeCombinationsColumnNum() {
        if (hasNegativeCombinationsColumn(model)) {
            return selectedAttributes.size() + selectedAuxAttributes.size() + 1;
        }
        return -1;
    }

    /**
     * The requirements column is last, after every optional column present. For example, 2
     * attributes, 1 aux, negatives and don't cares present and no NA mapping give 4 + 1 + 1 = 6.
     */
    private int getRequirementsColumnNum() {
        if (hasRequirementsColumn(model)) {
            int ind = selectedAttributes.size() + selectedAuxAttributes.size() + 1;
            if (hasNegativeCombinationsColumn(model)) {
                ind++;
            }
            if (hasDontCaresColumn(model)) {
                ind++;
            }
            if (hasNAMappingColumn(model)) {
                ind++;
            }
            return ind;
        }
        return -1;
    }

    /**
     * The NA-mapping column follows the negative and don't-care columns when they exist.
     */
    private int getNAMappingColumnNum() {
        if (hasNAMappingColumn(model)) {
            int ind = selectedAttributes.size() + selectedAuxAttributes.size() + 1;
            if (hasNegativeCombinationsColumn(model)) {
                ind++;
            }
            if (hasDontCaresColumn(model)) {
                ind++;
            }
            return ind;
        }
        return -1;
    }

    /**
     * Titles follow the same order as getColumnTypes; the status column has an empty title.
     */
    private static List<String> getColumnTitles(CartesianProductModel model, List<String> selectedAttributes,
            List<String> selectedAuxAttributes) {
        int numColumns = 1 + selectedAttributes.size() + selectedAuxAttributes.size();
        if (hasDontCaresColumn(model)) {
            numColumns++;
        }
        if (hasNegativeCombinationsColumn(model)) {
            numColumns++;
        }
        if (hasNAMappingColumn(model)) {
            numColumns++;
        }
        if (hasRequirementsColumn(model)) {
            numColumns++;
        }
        List<String> ret = new ArrayList<>(numColumns);
        ret.add("");
        ret.addAll(selectedAttributes);
        ret.addAll(selectedAuxAttributes);
        if (hasNegativeCombinationsColumn(model)) {
            ret.add("Is negative combination");
        }
        if (hasDontCaresColumn(model)) {
            ret.add("Is don't care");
        }
        if (hasNAMappingColumn(model)) {
            ret.add("Used for NA Mapping");
        }
        if (hasRequirementsColumn(model)) {
            ret.add("Requirements");
        }
        return ret;
    }

    /**
     * getRequirementsTraceability is dereferenced with no null check, so the model must provide
     * one.
     */
    private static boolean hasRequirementsColumn(CartesianProductModel model) {
        return !model.getRequirementsTraceability().getReqTraceabilityValueCombinations().isEmpty();
    }

    /**
     * The order matters: the chunk decision needs the new set sizes, and setData needs the chunk
     * decision.
     */
    private void computeData() {
        getTasks(); // compute task sets.
        checkIfChunks();
        setData();
    }

    /**
     * A report is chunked strictly above MAX_SIZE_FOR_FULL_REPORT, so 10,000 rows load in full and
     * 10,001 go to chunks.
     */
    private void checkIfChunks() {
        if (chunksCancelled) {
            isChunks = false;
            return;
        }
        double size = getTotalSize();
        isChunks = (size > MAX_SIZE_FOR_FULL_REPORT);
    }

    /**
     * Counts only the sets the report type shows, as doubles taken from doubleSize.
     */
    public double getTotalSize() {
        return getLegalSize() + getIllegalSize() + getNeitherSize();
    }

    /**
     * Zero when the report type hides legal rows, so such rows never count toward chunking or the
     * chunk count.
     */
    public double getLegalSize() {
        if (reportType != ReportType.LEGAL && reportType != ReportType.LEGAL_PARTIALLY
                && reportType != ReportType.ALL) {
            return 0;
        }
        return legal.doubleSize();
    }

    public double getIllegalSize() {
        if (reportType != ReportType.ILLEGAL && reportType != ReportType.ILLEGAL_PARTIALLY
                && reportType != ReportType.ALL) {
            return 0;
        }
        return illegal.doubleSize();
    }

    /**
     * Partial rows count only for ALL and the _PARTIALLY types, and only after getTasks has
     * created the neither set.
     */
    public double getNeitherSize() {
        if (!(reportType == ReportType.LEGAL_PARTIALLY || reportType == ReportType.ILLEGAL_PARTIALLY
                || reportType == ReportType.ALL) || neither == null) {
            return 0;
        }
        return neither.doubleSize();
    }

    /**
     * Drops any column sort by reloading rows in set order: the whole table when not chunked,
     * otherwise the current chunk read again from startIter.
     */
    public void restoreOrder() {
        if (!isChunks) {
            setDataEntireCP();
        } else {
            refreshCurrentChunk();
        }
    }

    /**
     * In chunk mode sorting is off and endIter is set to the start, so nextChunk copies it into
     * startIter and loads the first window.
     */
    void setData() {
        if (!isChunks) {
            setSortingEnabled(true);
            setDataEntireCP();
        } else {
            setSortingEnabled(false);
            endIter = new CPIterator(true);
            nextChunk();
        }
    }

    /**
     * Loads every shown row in the order legal, illegal, neither, the same order CPIterator walks.
     */
    private void setDataEntireCP() {
        ArrayList<Task> tasks = new ArrayList<Task>();
        switch (reportType) {
        case LEGAL:
            tasks.addAll(legal);
            break;
        case ILLEGAL:
            tasks.addAll(illegal);
            break;
        case LEGAL_PARTIALLY:
            tasks.addAll(legal);
            if (neither != null) {
                tasks.addAll(neither);
            }
            break;
        case ILLEGAL_PARTIALLY:
            tasks.addAll(illegal);
            if (neither != null) {
                tasks.addAll(neither);
            }
            break;
        case ALL:
        default:
            tasks.addAll(legal);
            tasks.addAll(illegal);
            if (neither != null) {
                tasks.addAll(neither);
            }
            break;
        }
        changeData(tasks);
    }

    /**
     * Rebuilds the three sets. When a proper subset of attributes is selected, or the model has
     * exactly two attributes, rows are projections, and a projected row can be legal for some
     * values of the hidden attributes and not for others, so a third, partial set is computed.
     * Otherwise the model's full legal and illegal sets are used and neither is left as it was.
     */
    private void getTasks() {
        theTasks = model.getTasks();
        if (selectedAttributes.size() < model.getAttributes().size() || model.getAttributes().size() == 2) {
            Attributes attributes = model.getAttributes();
            // Positions of the selected attributes; otherIndices below collects the rest in model
            // order.
            int[] indices = attributes.getNameIndices(selectedAttributes);
            illegal = theTasks.getProjectionIllegalOnly(indices);
            BddJddWrapper.BDD illegalBdd = illegal.getBdd();
            int[] otherIndices = new int[attributes.size() - indices.length];
            int j = 0;
            for (int i = 0; i < attributes.size(); i++) {
                if (!selectedAttributes.contains(attributes.get(i).getName())) {
                    otherIndices[j++] = i;
                }
            }
            // legalBdd keeps projected rows that, for every assignment of the hidden attributes,
            // are either legal or belong to an assignment that admits no legal row at all, and
            // removes the illegal projection from them.
            BddJddWrapper.BDD fullLegal = theTasks.getLegalTasksBdd();
            BddJddWrapper.BDD legalBdd = (fullLegal.or(fullLegal.exists(indices).not())).forall(otherIndices)
                    .and(illegalBdd.not());
            legal = theTasks.new BDDTaskSet(legalBdd, indices);
            // Partial rows have some hidden assignment that makes them legal but are not in legal.
            BddJddWrapper.BDD partiallyBdd = fullLegal.exists(otherIndices).and(legalBdd.not());
            neither = theTasks.new BDDTaskSet(partiallyBdd, indices);
        } else {
            legal = (BddTasks.BDDTaskSet) theTasks.getLegalTasks();
            illegal = (BddTasks.BDDTaskSet) theTasks.getIllegalTasks();
        }
        // Main filters run first and value filters second, so a row must pass both to stay in any
        // set.
        if (mainFilters != null && mainFilters.size() != 0) {
            legal = legal.filter(mainFilters);
            illegal = illegal.filter(mainFilters);
            if (neither != null) {
                neither = neither.filter(mainFilters);
            }
        }
        if (valueFilters != null && valueFilters.size() != 0) {
            legal = legal.filter(valueFilters);
            illegal = illegal.filter(valueFilters);
            if (neither != null) {
                neither = neither.filter(valueFilters);
            }
        }
    }

    /**
     * Read-only views of the current sets; after the next recompute they are not updated, because
     * the sets are replaced.
     */
    public Set<? extends Task> getLegal() {
        return Collections.unmodifiableSet(legal);
    }

    public Set<? extends Task> getIllegal() {
        return Collections.unmodifiableSet(illegal);
    }

    /**
     * Null before getTasks has taken the projection branch.
     */
    public Set<? extends Task> getNeither() {
        if (neither == null) {
            return null;
        }
        return Collections.unmodifiableSet(neither);
    }

    /**
     * Only illegal rows block exclusion. A LEGAL report holds none, so its rows are not checked;
     * an empty selection also returns true.
     */
    public boolean isValidExclusion(int[] selectedIndices) {
        if (reportType == ReportType.LEGAL) {
            return true;
        }
        for (int ind : selectedIndices) {
            Task row = getSelectedData(ind);
            if (illegal.contains(row)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Excludes the selected rows' value combinations from the model through ExclusionUtils and
     * recomputes. In chunk mode the first visible task and its set are recorded first, because the
     * recompute replaces the sets and cursors, and the window is afterwards reopened at that task.
     */
    public void exclude(int[] selectedIndices) throws ErrorMessageException, IOException,
            LimitedVersionExceptions.LimitedVersionException {
        if (!isValidExclusion(selectedIndices)) {
            throw new ErrorMessageException("Cannot exclude illegal lines from the model");
        }
        Task firstTaskInChunk = null;
        IterLocation regionOfFirstTask = null;
        if (isChunks) {
            firstTaskInChunk = getFirstInChunk();
            if (legal != null && legal.contains(firstTaskInChunk)) {
                regionOfFirstTask = IterLocation.LEGAL;
            } else if (illegal != null && illegal.contains(firstTaskInChunk)) {
                regionOfFirstTask = IterLocation.ILLEGAL;
            } else {
                regionOfFirstTask = IterLocation.NEITHER;
            }
        }

        // Rows are read before ExclusionUtils and computeData change what the table indices point
        // to.
        List<Task> excludedTasks = new ArrayList<>();
        for (int i = 0; i < selectedIndices.length; i++) {
            excludedTasks.add(getSelectedData(selectedIndices[i]));
        }
        ExclusionUtils.exclude(model, selectedAttributes, excludedTasks);
        computeData();

        if (isChunks) {
            jumpToTask(firstTaskInChunk, regionOfFirstTask);
        }
    }

    /**
     * Returns the rows at the given table indices, in the order given.
     */
    public List<Task> getTasksAtIndices(int[] indices) {
        List<Task> ret = new ArrayList<>();
        for (int i = 0; i < indices.length; ++i) {
            ret.add(getSelectedData(indices[i]));
        }
        return ret;
    }

    /**
     * True only when every selected row is illegal. ILLEGAL and LEGAL reports answer from the type
     * alone, and for the other types an empty selection gives true.
     */
    public boolean areIllegals(int[] selectedIndices) {
        if (reportType == ReportType.ILLEGAL) {
            return true;
        }
        if (reportType == ReportType.LEGAL) {
            return false;
        }
        for (int ind : selectedIndices) {
            Task row = getSelectedData(ind);
            if (!illegal.contains(row)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recreates the cursors at the given task in the given set. If rows follow the task, the chunk
     * starts there; if not, that cursor becomes the chunk start and prevChunk shows the rows
     * before it. Does nothing outside chunk mode.
     */
    void jumpToTask(Task task, IterLocation region) {
        if (!isChunks) {
            return;
        }
        endIter = new CPIterator(task, region);
        if (endIter.hasNext()) {
            nextChunk();
        } else {
            startIter = endIter;
            prevChunk();
        }
    }

    /**
     * Works like exclude: records the first visible task, calls undo on the model's restrictions,
     * notifies the model, recomputes, and then reopens the window at that task.
     */
    public void undoExclude() {
        Task firstTaskInChunk = null;
        IterLocation regionOfFirstTask = null;
        if (isChunks) {
            firstTaskInChunk = getFirstInChunk();
            if (legal != null && legal.contains(firstTaskInChunk)) {
                regionOfFirstTask = IterLocation.LEGAL;
            } else if (illegal != null && illegal.contains(firstTaskInChunk)) {
                regionOfFirstTask = IterLocation.ILLEGAL;
            } else {
                regionOfFirstTask = IterLocation.NEITHER;
            }
        }

        model.getRestrictions().undo();
        model.restrictionsChanged();
        model.changed();
        computeData();

        if (isChunks) {
            jumpToTask(firstTaskInChunk, regionOfFirstTask);
        }
    }

    // return true only if there exists at least one marked as don't care
    public boolean containDontCares(int[] selectedIndices) {
        return containValueCombination(selectedIndices, model.getDontCares());
    }

    // return true iff there exists at least one actual care...
    public boolean containCares(int[] selectedIndices) {
        return containRowsNotInValueCombinations(selectedIndices, model.getDontCares());
    }

    /**
     * Tests the row's values at selectedAttributesIndices against the model's don't-care
     * combinations.
     */
    public boolean isDontCareCombination(int selectedRowInd) {
        Task row = getSelectedData(selectedRowInd);
        return model.getDontCares().containsTask(row, selectedAttributesIndices);
    }

    // return true only if there exists at least one marked as negative combination
    public boolean containNegativeCombination(int[] selectedIndices) {
        return containValueCombination(selectedIndices, model.getNegativeCombinations());
    }

    // return true iff there exists at least one actual positive (non-negative
    // combination)...
    public boolean containPositiveCombination(int[] selectedIndices) {
        return containRowsNotInValueCombinations(selectedIndices, model.getNegativeCombinations());
    }

    // return true only if there exists at least one marked as NA combination
    public boolean containNAMappingCombination(int[] selectedIndices) {
        return containValueCombination(selectedIndices, model.getNAMappingCombinations());
    }

    // return true only if there exists at least one row selected that isn't NA
    // mapped.
    public boolean containNonNACombination(int[] selectedIndices) {
        return containRowsNotInValueCombinations(selectedIndices, model.getNAMappingCombinations());
    }

    /**
     * Uses containsTask, while the Task overload that fills the column uses
     * containsValueCombinations.
     */
    public boolean isNegativeCombination(int selectedRowInd) {
        Task row = getSelectedData(selectedRowInd);
        return model.getNegativeCombinations().containsTask(row, selectedAttributesIndices);
    }

    public boolean isNAMappingCombination(int selectedRowInd) {
        Task row = getSelectedData(selectedRowInd);
        return model.getNAMappingCombinations().containsTask(row, selectedAttributesIndices);
    }

    /**
     * Stops at the first selected row that vcs contains; an empty selection gives false.
     */
    private boolean containValueCombination(int[] selectedIndices, ValueCombinations vcs) {
        for (int ind : selectedIndices) {
            Task row = getSelectedData(ind);
            if (vcs.containsTask(row, selectedAttributesIndices)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops at the first selected row that vcs lacks; an empty selection gives false.
     */
    private boolean containRowsNotInValueCombinations(int[] selectedIndices, ValueCombinations vcs) {
        for (int ind : selectedIndices) {
            Task row = getSelectedData(ind);
            if (!vcs.containsTask(row, selectedAttributesIndices)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When this is the model's first don't-care combination, the don't-care column is added to the
     * table.
     */
    public void dontCare(int[] selectedIndices) throws LimitedVersionExceptions.LimitedVersionException,
            ErrorMessageException {
        addValueCombination(selectedIndices, model.getDontCares(), getDontCaresColumnNum());
    }

    /**
     * Returns the warning from removeValueCombinations, which the caller must allow to be null.
     */
    public String care(int[] selectedIndices) throws ErrorMessageException {
        return removeValueCombination(selectedIndices, model.getDontCares(), getDontCaresColumnNum());
    }

    public void markAsNegative(int[] selectedIndices) throws LimitedVersionExceptions.LimitedVersionException,
            ErrorMessageException {
        addValueCombination(selectedIndices, model.getNegativeCombinations(), getNegativeCombinationsColumnNum());
    }

    public void unmarkAsNegative(int[] selectedIndices) throws ErrorMessageException {
        removeValueCombination(selectedIndices, model.getNegativeCombinations(),
                getNegativeCombinationsColumnNum());
    }

    public void markAsNAComb(int[] selectedIndices) throws LimitedVersionExceptions.LimitedVersionException,
            ErrorMessageException {
        addValueCombination(selectedIndices, model.getNAMappingCombinations(), getNAMappingColumnNum());
    }

    public void unmarkAsNAComb(int[] selectedIndices) throws ErrorMessageException {
        removeValueCombination(selectedIndices, model.getNAMappingCombinations(), getNAMappingColumnNum());
    }

    /**
     * Rebuilds titles and types from the model, so optional columns appear and vanish with their
     * value-combination sets.
     */
    private void updateColumns() {
        super.updateColumns(getColumnTitles(model, selectedAttributes, selectedAuxAttributes),
                getColumnTypes(model, selectedAttributes, selectedAuxAttributes));
    }

    /**
     * Because hadVCs is read before adding, the first combination rebuilds the columns to make
     * room for the new column, and later additions only repaint the selected rows.
     */
    private void addValueCombination(int[] selectedIndices, ValueCombinations vc, int columnNum)
            throws LimitedVersionExceptions.LimitedVersionException, ErrorMessageException {
        // Handles table changes both for first/not first Value Combination
        boolean hadVCs = !(vc.isEmpty());

        List<Task> tasks = selectedRowsToTasks(selectedIndices);
        vc.validateAndAddValueCombinations(selectedAttributesIndices, tasks);
        model.changed();

        updateTable(selectedIndices, !hadVCs, columnNum);
    }

    /**
     * Sorts selectedIndices in place, which reorders the caller's array. On a structure change the
     * listeners rebuild the table. Otherwise they repaint every row from the lowest to the highest
     * selected index, unselected ones included, and the sort on columnNum is reset because its
     * values changed. That branch reads the first and last entries, so the array must not be
     * empty.
     */
    private void updateTable(int[] selectedIndices, boolean updateColumns, int columnNum) {
        Arrays.sort(selectedIndices);
        if (updateColumns) {
            updateColumns();
            for (TableViewUpdaterListener updater : tableViewUpdateListeners) {
                updater.onTableStructureChanged();
            }
        } else {
            for (TableViewUpdaterListener updater : tableViewUpdateListeners) {
                updater.onTableRowsUpdated(selectedIndices[0], selectedIndices[selectedIndices.length - 1]);
            }
            resetSortedColumn(columnNum); // reset sorting only on that specific column
        }

    }

    private List<Task> selectedRowsToTasks(int[] selectedIndices) {
        List<Task> tasks = new ArrayList<>();
        for (int i = 0; i < selectedIndices.length; i++) {
            int row = selectedIndices[i];
            tasks.add(getSelectedData(row));
        }
        return tasks;
    }

    /**
     * vc.isEmpty() is read after removal, so removing the last combination drops the column and
     * rebuilds the table.
     */
    private String removeValueCombination(int[] selectedIndices, ValueCombinations vc, int columnNum)
            throws ErrorMessageException {
        List<Task> tasks = selectedRowsToTasks(selectedIndices);

        String warningMessage = null;
        warningMessage = vc.removeValueCombinations(selectedAttributesIndices, tasks);

        model.changed();

        updateTable(selectedIndices, vc.isEmpty(), columnNum);
        return warningMessage;

    }

    /**
     * Resyncs the selection with the model's attributes, recomputes the data, rebuilds the
     * columns, and tells listeners the structure changed.
     */
    public void refreshEntireReport() {
        updateSelectedAttributes();
        computeData();
        updateColumns();
        for (TableViewUpdaterListener updater : tableViewUpdateListeners) {
            updater.onTableStructureChanged();
        }
    }

    /**
     * Keeps the selected attributes still in the model, in model order; when all were selected,
     * every current name is taken, new ones included. For example, a selection of b and d against
     * a model now holding a, b, c becomes just b. allAttributesSelected is updated for the next
     * call.
     */
    private void updateSelectedAttributes() {
        ArrayList<String> currentAttributes = model.getAttributes().getNames();
        ArrayList<String> newSelectedAttributes;
        if (!allAttributesSelected) {
            newSelectedAttributes = new ArrayList<>();
            for (String attr : currentAttributes) {
                if (selectedAttributes.contains(attr)) {
                    newSelectedAttributes.add(attr);
                }
            }
            allAttributesSelected = (currentAttributes.size() == newSelectedAttributes.size());
        } else {
            newSelectedAttributes = currentAttributes;
        }

        // Both lists are updated in place, so holders of getSelectedAttributes see the new
        // selection.
        selectedAttributes.clear();
        selectedAttributes.addAll(newSelectedAttributes);
        selectedAttributesIndices.clear();
        for (String attr : selectedAttributes) {
            selectedAttributesIndices.add(model.getAttributes().getNameIndex(attr));
        }
    }

    public boolean allAttributesSelected() {
        return allAttributesSelected;
    }

    public List<String> getSelectedAttributes() {
        return selectedAttributes;
    }

    public List<String> getSelectedAuxAttributes() {
        return selectedAuxAttributes;
    }

    /**
     * Returns a new restrictions object from the model with mainFilters' entries added, so
     * changing the returned set's membership leaves mainFilters as it is. Returns null when the
     * report has no main filters.
     */
    public CartesianProductRestrictions getFiltersCopy() throws LimitedVersionExceptions.LimitedVersionException {
        if (mainFilters != null) {
            CartesianProductRestrictions ret = (CartesianProductRestrictions) model.newRestrictions();
            ret.addAll(mainFilters);
            return ret;
        }
        return null;
    }

    public boolean isInChunks() {
        return isChunks;
    }

    /**
     * Leaves chunk mode for good: chunksCancelled stops later recomputes from re-entering it, and
     * setData loads every row with sorting on.
     */
    public void cancelChunks() {
        chunksCancelled = true;
        isChunks = false;
        setData();
    }

    public boolean hasNextChunk() {
        return endIter.hasNext();
    }

    /**
     * The next window starts where the current one ended; at the end of the rows this throws
     * NoSuchElementException.
     */
    public void nextChunk() {
        assert isChunks;

        if (!endIter.hasNext()) {
            throw new NoSuchElementException();
        }

        startIter = endIter.clone();
        refreshCurrentChunk();
    }

    /**
     * Reads up to chunkSize rows forward from a copy of startIter, leaving endIter just past the
     * last row read; the final chunk may be shorter.
     */
    public void refreshCurrentChunk() {
        endIter = startIter.clone();
        ArrayList<Task> tasks = new ArrayList<>();
        while (tasks.size() < chunkSize && endIter.hasNext()) {
            tasks.add(endIter.next());
        }
        changeData(tasks);
    }

    public boolean hasPrevChunk() {
        return startIter.hasPrevious();
    }

    /**
     * Builds the window that ends where the current one starts. startIter walks back up to
     * chunkSize rows, each inserted at the front so the table stays in ascending order. For
     * example, with chunkSize 30 and the current start at 45, the window shows rows 15 to 44 and
     * startIter ends at 15.
     */
    public void prevChunk() {
        assert isChunks;
        if (!startIter.hasPrevious()) {
            throw new NoSuchElementException();
        }

        endIter = startIter.clone();
        ArrayList<Task> tasks = new ArrayList<>();
        while (tasks.size() < chunkSize && startIter.hasPrevious()) {
            tasks.add(0, startIter.previous());
        }
        changeData(tasks);
    }

    /**
     * Rewinds the end cursor to the start so that nextChunk loads the first window.
     */
    public void firstChunk() {
        endIter = new CPIterator(true);
        nextChunk();
    }

    /**
     * The last window is the last chunkSize rows and is not aligned to chunk boundaries: 95 rows
     * in chunks of 30 give rows 65 to 94.
     */
    public void lastChunk() {
        startIter = new CPIterator(false);
        prevChunk();
    }

    public int getNumOfChunks() {
        // Rounded up: for example 95 tasks in chunks of 30 give 4 chunks. Only the regions shown
        // by the report type are counted.
        return ((int) Math.ceil(getTotalSize() / chunkSize));
    }

    /**
     * chunkNum is one-based: chunk 3 with size 30 runs firstChunk and then two nextChunk calls,
     * showing rows 60 to 89. Numbers above getNumOfChunks are ignored, and zero or a negative
     * number shows the first chunk.
     */
    public void getSpecificChunk(int chunkNum) {
        if (chunkNum > getNumOfChunks()) {
            return;
        }

        firstChunk();
        for (int i = 0; i < chunkNum - 1; ++i) {
            nextChunk();
        }
    }

    /**
     * Zero-based index, across all shown rows, of the first row in the window.
     */
    public int getChunkStart() {
        return startIter.nextIndex();
    }

    /**
     * Zero-based index, across all shown rows, of the last row in the window.
     */
    public int getChunkEnd() {
        return endIter.previousIndex();
    }

    /**
     * Advances a clone so startIter stays in place; the window must hold a row, or next throws
     * NoSuchElementException.
     */
    private Task getFirstInChunk() {
        CPIterator tempIter = startIter.clone();
        return tempIter.next();
    }

    public int getChunkSize() {
        return chunkSize;
    }

    /**
     * Takes effect on the next chunk load; the current window is not reloaded.
     */
    public void setChunkSize(int size) {
        chunkSize = size;
    }

    public Map<String, Set<String>> getSelectedValues() {
        return selectedValues;
    }

    /**
     * Replaces the value filters. For each attribute, the values not selected are joined into one
     * OR expression and added as an exclusion restriction, and the data is then recomputed. For
     * example, values a, b, c with only a selected exclude b || c, while an attribute with every
     * value selected adds nothing. Names that match neither an attribute nor an aux variable are
     * skipped.
     */
    public void setValueFilters(Map<String, Set<String>> selectedValues) throws IOException {
        this.selectedValues = selectedValues;
        valueFilters = (CartesianProductRestrictions) model.newRestrictions();
        for (Map.Entry<String, Set<String>> entry : selectedValues.entrySet()) {
            String attrName = entry.getKey();
            Set<String> vals = entry.getValue();
            int attrIndex = model.getAttributes().getNameIndex(attrName);
            CartesianProductAttribute attr;
            Iterable<String> allVals;
            if (attrIndex < 0) {
                int auxAttrIndex = model.getAuxVariables().getNameIndex(attrName);
                if (auxAttrIndex < 0) {
                    continue;
                }
                attr = model.getAuxVariables().get(auxAttrIndex);
                // Aux values are "0" through the counted-attribute count, as in
                // setAttributeAllValues.
                int numCountedAttributes = attr.getNumCountedAttributes();
                allVals = new ArrayList<>(numCountedAttributes + 1);
                for (int i = 0; i <= numCountedAttributes; ++i) {
                    ((ArrayList<String>) allVals).add(String.valueOf(i));
                }
            } else {
                attr = model.getAttributes().get(attrIndex);
                allVals = attr.getSetOfValues();
            }

            String rest = null;
            for (String val : allVals) {
                if (!vals.contains(val)) {
                    if (rest == null) {
                        rest = attr.createEqualityExpression(val);
                    } else {
                        rest += " || " + attr.createEqualityExpression(val);
                    }
                }
            }
            if (rest != null) {
                valueFilters.addExclusionRestriction(false, rest, "");
            }
        }
        computeData();
    }

    /**
     * Only value filters count here; main filters set at construction do not.
     */
    public boolean isFiltered() {
        return !(valueFilters == null || valueFilters.size() == 0);

    }

    /**
     * Maps a cell to its value. The status comes from set membership, and a row in neither set
     * shows PARTIAL. Attribute columns read the task at column - 1, aux columns are computed, flag
     * columns show Yes or No, and any later column is read as requirements.
     */
    @Override
    public Object getValueAt(int row, int column) {
        Task task = getSelectedData(row);
        if (column == STATUS_COLUMN) {
            if (legal.contains(task)) {
                return Status.LEGAL;
            } else if (illegal.contains(task)) {
                return Status.ILLEGAL;
            } else {
                return Status.PARTIAL;
            }
        }

        // For example, with 3 attributes and 2 aux variables, columns 1 to 3 are attributes and 4
        // to 5 are aux.
        if (column < selectedAttributes.size() + 1) {
            return task.getValueAt(column - 1);
        }

        if (column < selectedAttributes.size() + selectedAuxAttributes.size() + 1) {
            return getAuxAttributeValue(column - (selectedAttributes.size() + 1), task);
        }

        if (column == getDontCaresColumnNum()) {
            boolean isDc = isDontCareTask(task);
            if (isDc) {
                return "Yes";
            } else {
                return "No";
            }
        } else if (column == getNegativeCombinationsColumnNum()) {
            boolean isNC = isNegativeCombination(task);
            if (isNC) {
                return "Yes";
            } else {
                return "No";
            }
        } else if (column == getNAMappingColumnNum()) {
            boolean isNA = isNAMappingCombination(task);
            if (isNA) {
                return "Yes";
            } else {
                return "No";
            }
        }

        return getRequirementsForTask(task);
    }

    private String getRequirementsForTask(Task task) {
        return model.getRequirementsTraceability().getReqTraceabilityValueCombinations()
                .getCombinationRequirementsString(task, selectedAttributesIndices);
    }

    private boolean isDontCareTask(Task task) {
        return model.getDontCares().containsTask(task, selectedAttributesIndices);
    }

    private boolean isNegativeCombination(Task task) {
        return model.getNegativeCombinations().containsValueCombinations(task, selectedAttributesIndices);
    }

    private boolean isNAMappingCombination(Task task) {
        return model.getNAMappingCombinations().containsValueCombinations(task, selectedAttributesIndices);
    }

    /**
     * auxAttrIndex is a position in selectedAuxAttributes; the model derives the value from the
     * task and the selected attribute names.
     */
    private String getAuxAttributeValue(int auxAttrIndex, Task task) {
        String auxAttrName = selectedAuxAttributes.get(auxAttrIndex);
        CartesianProductAttribute auxAttr = model.getAuxVariables()
                .get(model.getAuxVariables().getNameIndex(auxAttrName));
        return model.getValueOfAuxAttribute(auxAttr, selectedAttributes, task);
    }

    /**
     * Chooses a comparator from the column layout and hands it to SortedTable; the status column
     * is never sorted.
     */
    @Override
    public void sortData(int index) {
        if (index == 0) {
            return; // STATUS column
        }
        if (index < selectedAttributes.size() + 1) {
            super.sortData(index, new ComparatorByAttribute(index));
        } else if (index < selectedAttributes.size() + 1 + selectedAuxAttributes.size()) {
            super.sortData(index, new ComparatorByCounter(index));
        } else if (index == getDontCaresColumnNum()) {
            super.sortData(index, new ComparatorByDontCare());
        } else if (index == getNegativeCombinationsColumnNum()) {
            super.sortData(index, new ComparatorByNegativeCombination());
        } else if (index == getNAMappingColumnNum()) {
            super.sortData(index, new ComparatorByNAMappingCombination());
        } else {
            super.sortData(index, new ComparatorByRequirements());
        }
    }

    /**
     * Compares the values at task position columnIndex - 1, parsed by column type: INT as the
     * difference of the parsed ints, FLOAT with Double.compare, and STRING lexically. An ICON
     * column throws.
     */
    private class ComparatorByAttribute implements Comparator<Task> {

        private int columnIndex;

        public ComparatorByAttribute(int columnIndex) {
            this.columnIndex = columnIndex;
        }

        @Override
        public int compare(Task t1, Task t2) {
            String val1 = t1.getValueAt(columnIndex - 1);
            String val2 = t2.getValueAt(columnIndex - 1);

            switch (columnTypes.get(columnIndex)) {
            case INT:
                return Integer.valueOf(val1) - Integer.valueOf(val2);
            case FLOAT:
                return Double.compare(Double.valueOf(val1), Double.valueOf(val2));
            case ICON:
                throw new AssertionError("Icons are not sortable");
            case STRING:
                return val1.compareTo(val2);
            default:
                throw new IllegalStateException("Undefined column type");
            }
        }

    }

    /**
     * Compares the computed aux values as strings.
     */
    private class ComparatorByCounter implements Comparator<Task> {

        private int columnIndex;

        public ComparatorByCounter(int index) {
            columnIndex = index;
        }

        @Override
        public int compare(Task o1, Task o2) {
            int auxAttrIndex = columnIndex - (selectedAttributes.size() + 1);
            String val1 = getAuxAttributeValue(auxAttrIndex, o1);
            String val2 = getAuxAttributeValue(auxAttrIndex, o2);
            return val1.compareTo(val2);
        }

    }

    /**
     * In ascending order "No" sorts before "Yes", so rows that are not don't cares come first; the
     * two comparators below use the same rule.
     */
    private class ComparatorByDontCare implements Comparator<Task> {

        @Override
        public int compare(Task o1, Task o2) {
            String val1 = isDontCareTask(o1) ? "Yes" : "No";
            String val2 = isDontCareTask(o2) ? "Yes" : "No";
            return val1.compareTo(val2);
        }

    }

    private class ComparatorByNegativeCombination implements Comparator<Task> {

        @Override
        public int compare(Task o1, Task o2) {
            String val1 = isNegativeCombination(o1) ? "Yes" : "No";
            String val2 = isNegativeCombination(o2) ? "Yes" : "No";
            return val1.compareTo(val2);
        }

    }

    private class ComparatorByNAMappingCombination implements Comparator<Task> {

        @Override
        public int compare(Task o1, Task o2) {
            String val1 = isNAMappingCombination(o1) ? "Yes" : "No";
            String val2 = isNAMappingCombination(o2) ? "Yes" : "No";
            return val1.compareTo(val2);
        }

    }

    /**
     * Compares the rows' requirement strings lexically.
     */
    private class ComparatorByRequirements implements Comparator<Task> {

        @Override
        public int compare(Task o1, Task o2) {
            String val1 = getRequirementsForTask(o1);
            String val2 = getRequirementsForTask(o2);
            return val1.compareTo(val2);
        }

    }

    /**
     * Attaches reqs to the combination formed by each selected row over the selected attributes.
     * As in addValueCombination, hadVCs is read before adding, so the first mapping adds the
     * requirements column.
     */
    public void mapRequirements(int[] selectedRows, SortedSet<String> reqs) throws ErrorMessageException {
        RequirementsTraceabilityValuesCombinations reqVC = model.getRequirementsTraceability()
                .getReqTraceabilityValueCombinations();

        // Handles table changes both for first/not first Value Combination
        boolean hadVCs = !(reqVC.isEmpty());

        List<Task> tasks = selectedRowsToTasks(selectedRows);
        List<ValueCombinations.ValueCombination> combinations = new ArrayList<>();
        for (Task t : tasks) {
            combinations.add(new RequirementsTraceabilityValuesCombinations.ValueCombinationWithRequirements(t, reqs));
        }

        // Names are looked up in the combined attribute and aux list at selectedAttributesIndices.
        List<String> selectedAttrSet = model.getAttributesAndAuxVars().getNames(selectedAttributesIndices);
        reqVC.validateAndAddValueCombination(selectedAttrSet, combinations);
        model.changed();

        updateTable(selectedRows, !hadVCs, getRequirementsColumnNum());
    }

    /**
     * Returns the union of the selected rows' requirements, sorted and without duplicates.
     */
    public Collection<String> getMappedRequirements(int[] selectedRows) {
        List<Task> tasks = selectedRowsToTasks(selectedRows);
        SortedSet<String> mappedReqs = new TreeSet<>();
        for (Task t : tasks) {
            mappedReqs.addAll(getRequirementsListForTask(t));
        }
        return mappedReqs;
    }

    private SortedSet<String> getRequirementsListForTask(Task t) {
        return model.getRequirementsTraceability().getReqTraceabilityValueCombinations()
                .getCombinationRequirements(t, selectedAttributesIndices);
    }

    /**
     * Explains the selected rows, checking each against the same selected attribute list. The
     * result follows the selection order and holds null for any row the explanation map lacks,
     * since Map.get returns null there.
     */
    public List<ExplainIllegals.IllegalTaskExplanation> getIllegalExplanations(int[] selectedRows) {
        List<Task> illegalTasks = getTasksAtIndices(selectedRows);
        ExplainIllegals explanation = new ExplainIllegals(model, model.getRestrictions(), illegalTasks,
                duplicateList(illegalTasks.size(), getSelectedAttributes()));
        Map<Task, ExplainIllegals.IllegalTaskExplanation> taskToExp = explanation.getExplanationsTexts();

        List<ExplainIllegals.IllegalTaskExplanation> expsList = new ArrayList<>();
        for (Task t : illegalTasks) {
            expsList.add(taskToExp.get(t));
        }
        return expsList;
    }

    /**
     * Adds the same list reference each time; the entries are not copies.
     */
    private List<List<String>> duplicateList(int times, List<String> list) {
        List<List<String>> ret = new ArrayList<>(times);
        for (int i = 0; i < times; ++i) {
            ret.add(list);
        }
        return ret;
    }

    /**
     * Writes the report as CSV and returns the file path, or null instead of an exception when the
     * license blocks exports.
     */
    public Path export(String outFileName) throws IOException, ErrorMessageException {
        try {
            CPExporter exporter = new CPExporter(model);
            return exporter.export(null, FormatType.csv, outFileName);
        } catch (LimitedVersionExceptions.LimitedExportException e) {
            return null;
        }
    }

    /**
     * Exporter tied to this report: it writes the report's current rows and columns, and the data
     * argument of export is not used.
     */
    public class CPExporter extends AbstractExporter {

        /**
         * Refuses creation when the license disables all exports; export catches that and returns
         * null.
         */
        public CPExporter(CartesianProductModel model) throws LimitedVersionExceptions.LimitedExportException {
            super(model);
            if (model.getLicenseHandler().disableAllExports()) {
                throw new LimitedVersionExceptions.LimitedExportException(model.getLicenseHandler());
            }
        }

        @Override
        public ArrayList<FormatType> getSupportedFormats() {
            return new ArrayList<>(Arrays.asList(FormatType.csv));
        }

        @Override
        public CartesianProductModelProject.ModelProjectArtifactType getExportedArtifactType() {
            return CartesianProductModelProject.ModelProjectArtifactType.CP_REPORTS;
        }

        /**
         * The file is resolved inside the project; try-with-resources closes the writer even when
         * printCSV throws, and only csv reaches printCSV.
         */
        @Override
        public Path export(ExporterData data, FormatType format, String outputFile)
                throws IOException, ErrorMessageException {
            File projOutFile = getOutputFileInProject(outputFile);

            try (BufferedWriter writer = new BufferedWriter(new FileWriter(projOutFile))) {
                switch (format) {
                case csv:
                    printCSV(writer);
                    break;
                default:
                    throw new IllegalArgumentException("unsupported format: " + format);
                }
            }

            return projOutFile.toPath();
        }

        /**
         * Writes two header rows and then one row per task. The first header holds the attribute
         * and aux names, LEGAL_TASK and the flag titles; the second holds descriptions, with
         * blanks under the status and flag columns. The boolean argument is true only for the
         * field that ends a row, which is whichever optional column exists last.
         */
        private void printCSV(BufferedWriter writer) throws IOException {
            for (String name : getSelectedAttributes()) {
                FileUtil.writeCSVFieldDelimited(writer, name, false);
            }
            for (String name : getSelectedAuxAttributes()) {
                FileUtil.writeCSVFieldDelimited(writer, name, false);
            }

            final boolean hasDontCaresColumn = hasDontCaresColumn(model);
            final boolean hasNegativeCombinationsColumn = hasNegativeCombinationsColumn(model);
            final boolean hasNAMappingColumn = hasNAMappingColumn(model);
            final boolean hasRequirementsColumn = hasRequirementsColumn(model);
            // LEGAL_TASK ends the row only when no optional column follows it.
            FileUtil.writeCSVFieldDelimited(writer, "LEGAL_TASK",
                    (!hasDontCaresColumn && !hasNegativeCombinationsColumn && !hasRequirementsColumn && !hasNAMappingColumn));

            if (hasNegativeCombinationsColumn) {
                FileUtil.writeCSVFieldDelimited(writer, "Is negative combination",
                        (!hasDontCaresColumn && !hasRequirementsColumn && !hasNAMappingColumn));
            }
            if (hasDontCaresColumn) {
                FileUtil.writeCSVFieldDelimited(writer, "Is don't care", (!hasRequirementsColumn && !hasNAMappingColumn));
            }
            if (hasNAMappingColumn) {
                FileUtil.writeCSVFieldDelimited(writer, "Used for NA Mapping", (!hasRequirementsColumn));
            }
            if (hasRequirementsColumn) {
                FileUtil.writeCSVFieldDelimited(writer, "Requirements", true);
            }

            for (String selectedAttribute : getSelectedAttributes()) {
                // Expects every selected attribute to exist in the model; aux names are looked up
                // among the aux variables.
                int index = model.getAttributes().getNameIndex(selectedAttribute);
                Attribute attribute = model.getAttributes().get(index);
                String description = attribute.getDescription();
                FileUtil.writeCSVFieldDelimited(writer, description, false);
            }
            for (String selectedAux : getSelectedAuxAttributes()) {
                int index = model.getAuxVariables().getNameIndex(selectedAux);
                Attribute attribute = model.getAuxVariables().get(index);
                String description = attribute.getDescription();
                FileUtil.writeCSVFieldDelimited(writer, description, false);
            }

            FileUtil.writeCSVFieldDelimited(writer, "",
                    (!hasDontCaresColumn && !hasNegativeCombinationsColumn && !hasRequirementsColumn && !hasNAMappingColumn));

            if (hasNegativeCombinationsColumn) {
                FileUtil.writeCSVFieldDelimited(writer, "",
                        (!hasDontCaresColumn && !hasRequirementsColumn && !hasNAMappingColumn));
            }
            if (hasDontCaresColumn) {
                FileUtil.writeCSVFieldDelimited(writer, "", (!hasRequirementsColumn && !hasNAMappingColumn));
            }
            if (hasNAMappingColumn) {
                FileUtil.writeCSVFieldDelimited(writer, "", (!hasRequirementsColumn));
            }
            if (hasRequirementsColumn) {
                FileUtil.writeCSVFieldDelimited(writer, "", true);
            }

            Task row = null;
            CPIterator iter = null;
            // One pass per shown row. Outside chunk mode rows come from the table by index; in
            // chunk mode a fresh cursor walks every shown row from the start, not just the visible
            // window.
            for (int i = 0; i < getTotalSize(); ++i) {
                row = null;
                if (!isInChunks()) {
                    row = getSelectedData(i);
                } else {
                    if (iter == null) {
                        iter = new CPIterator(true);
                    }
                    row = iter.next();
                }
                // Null or empty rows write nothing, not even a line.
                if (row == null || row.size() == 0) {
                    continue;
                }

                // Status text: the legal set gives "true", the illegal set "false", and any other
                // row "partially".
                String legalStr = null;
                if (legal.contains(row)) {
                    legalStr = "true";
                } else if (illegal != null && illegal.contains(row)) {
                    legalStr = "false";
                } else {
                    legalStr = "partially";
                }

                for (int j = 0; j < row.size(); ++j) {
                    FileUtil.writeCSVFieldDelimited(writer, row.getValueAt(j), false);
                }
                for (int j = 0; j < selectedAuxAttributes.size(); ++j) {
                    String val = getAuxAttributeValue(j, row);
                    FileUtil.writeCSVFieldDelimited(writer, val, false);
                }

                FileUtil.writeCSVFieldDelimited(writer, legalStr, (!hasDontCaresColumn && !hasNegativeCombinationsColumn
                        && !hasRequirementsColumn && !hasNAMappingColumn));
                if (hasNegativeCombinationsColumn) {
                    String ncStr = (isNegativeCombination(row) ? "true" : "false");
                    FileUtil.writeCSVFieldDelimited(writer, ncStr,
                            (!hasDontCaresColumn && !hasRequirementsColumn && !hasNAMappingColumn));
                }
                if (hasDontCaresColumn) {
                    String dontCareStr = (isDontCareTask(row) ? "true" : "false");
                    FileUtil.writeCSVFieldDelimited(writer, dontCareStr, (!hasRequirementsColumn && !hasNAMappingColumn));
                }
                if (hasNAMappingColumn) {
                    String naMapStr = (isNAMappingCombination(row) ? "true" : "false");
                    FileUtil.writeCSVFieldDelimited(writer, naMapStr, (!hasRequirementsColumn));
                }
                if (hasRequirementsColumn) {
                    String requirementsStr = getRequirementsForTask(row);
                    FileUtil.writeCSVFieldDelimited(writer, requirementsStr, true);
                }
            }

            writer.flush();
        }
    }

    /**
     * Two-way cursor over all shown rows as one sequence: legal, illegal and then neither, each
     * set included only when the report type shows it. location names the set the inner BDD
     * iterator walks, and crossing into the next or previous set swaps that iterator. Indices are
     * positions within the whole sequence.
     */
    private class CPIterator implements ListIterator<Task>, Cloneable {

        BddTasks.BDDTaskSet.TaskIterator iter;
        IterLocation location;

        /**
         * From the beginning, the cursor starts at the first shown set even if it is empty, and
         * hasNext and next step over it. From the end, it starts at the end of neither when that
         * has rows, otherwise at the end of the set before it.
         */
        private CPIterator(boolean fromBeginning) {
            if (fromBeginning) {
                switch (reportType) {
                case ALL:
                case LEGAL:
                case LEGAL_PARTIALLY:
                    iter = legal.iterator();
                    location = IterLocation.LEGAL;
                    break;
                case ILLEGAL:
                case ILLEGAL_PARTIALLY:
                    iter = illegal.iterator();
                    location = IterLocation.ILLEGAL;
                    break;
                default:
                    // should never get here...
                    throw new AssertionError();
                }
            } else { // start from end
                switch (reportType) {
                case ALL:
                case LEGAL_PARTIALLY:
                case ILLEGAL_PARTIALLY:
                    // For ALL with no partial rows, the cursor starts at the end of illegal; if
                    // that is empty too, hasPrevious and previous move on to legal.
                    if (neither != null && !neither.isEmpty()) {
                        iter = neither.iteratorFromEnd();
                        location = IterLocation.NEITHER;
                    } else {
                        if (reportType == ReportType.LEGAL_PARTIALLY) {
                            iter = legal.iteratorFromEnd();
                            location = IterLocation.LEGAL;
                        } else {
                            iter = illegal.iteratorFromEnd();
                            location = IterLocation.ILLEGAL;
                        }
                    }
                    break;
                case LEGAL:
                    iter = legal.iteratorFromEnd();
                    location = IterLocation.LEGAL;
                    break;
                case ILLEGAL:
                    iter = illegal.iteratorFromEnd();
                    location = IterLocation.ILLEGAL;
                    break;
                default:
                    // should never get here...
                    throw new AssertionError();
                }
            }
        }

        /**
         * Clones the inner iterator so the two cursors move independently; nextChunk, prevChunk
         * and the chunk reads rely on this.
         */
        private CPIterator(CPIterator cloneFrom) {
            iter = cloneFrom.iter.clone();
            location = cloneFrom.location;
        }

        /**
         * Places the cursor at the given task within the set named by region. When the task
         * supplies no indices, each value is turned into its index in the attribute's value list,
         * and indexOf gives -1 for a value it does not find. Region NEITHER requires neither to be
         * non-null.
         */
        private CPIterator(Task task, IterLocation region) {
            List<Integer> indices = new ArrayList<>(task.size());
            for (int i = 0; i < task.size(); ++i) {
                if (task.isIndicesSupported()) {
                    indices.add(task.getIndexAt(i));
                } else {
                    CartesianProductAttribute attribute = model.getAttributes()
                            .get(selectedAttributesIndices.get(i).intValue());
                    ArrayList<String> values = attribute.getSetOfValues();
                    String value = task.getValueAt(i);
                    indices.add(Integer.valueOf(values.indexOf(value)));
                }
            }
            BddTasks.BDDTaskSet set;
            switch (region) {
            case LEGAL:
                set = legal;
                break;
            case ILLEGAL:
                set = illegal;
                break;
            case NEITHER:
                set = neither;
                break;
            default:
                throw new AssertionError();
            }
            iter = set.iteratorFrom(indices);
            location = region;
        }

        @Override
        public CPIterator clone() {
            return new CPIterator(this);
        }

        /**
         * Once the current set is used up, this is true only if a later shown set has rows. From
         * LEGAL that means illegal (ALL only) or neither (ALL and LEGAL_PARTIALLY); from ILLEGAL
         * it means neither (ALL and ILLEGAL_PARTIALLY); NEITHER is always last.
         */
        @Override
        public boolean hasNext() {
            if (iter.hasNext()) {
                return true;
            }
            switch (location) {
            case LEGAL:
                if (reportType == ReportType.LEGAL_PARTIALLY) {
                    if (neither != null && !neither.isEmpty()) {
                        return true;
                    }
                } else if (reportType == ReportType.ALL) {
                    if (!illegal.isEmpty()) {
                        return true;
                    }
                    if (neither != null && !neither.isEmpty()) {
                        return true;
                    }
                }
                return false;
            case ILLEGAL:
                if (reportType == ReportType.ILLEGAL_PARTIALLY || reportType == ReportType.ALL) {
                    if (neither != null && !neither.isEmpty()) {
                        return true;
                    }
                }
                return false;
            case NEITHER:
                return false;
            default:
                throw new AssertionError();
            }
        }

        /**
         * Mirrors hasNext: LEGAL is always first, ILLEGAL has legal before it only in ALL, and
         * NEITHER falls back to illegal or legal according to the type.
         */
        @Override
        public boolean hasPrevious() {
            if (iter.hasPrevious()) {
                return true;
            }
            switch (location) {
            case LEGAL:
                return false;
            case ILLEGAL:
                if (reportType == ReportType.ALL) {
                    if (!legal.isEmpty()) {
                        return true;
                    }
                }
                return false;
            case NEITHER:
                if (reportType == ReportType.ALL) {
                    if (!illegal.isEmpty()) {
                        return true;
                    }
                    if (!legal.isEmpty()) {
                        return true;
                    }
                } else if (reportType == ReportType.ILLEGAL_PARTIALLY) {
                    if (!illegal.isEmpty()) {
                        return true;
                    }
                } else if (reportType == ReportType.LEGAL_PARTIALLY) {
                    if (!legal.isEmpty()) {
                        return true;
                    }
                } else {
                    throw new AssertionError();
                }
                return false;
            default:
                throw new AssertionError();
            }
        }

        /**
         * hasNext runs first, so the set switched to is known to have rows; in ALL an empty
         * illegal set is skipped straight to neither.
         */
        @Override
        public Task next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            if (!iter.hasNext()) {
                switch (location) {
                case LEGAL:
                    if (reportType == ReportType.LEGAL_PARTIALLY) {
                        location = IterLocation.NEITHER;
                        iter = neither.iterator();
                    } else {
                        assert reportType == ReportType.ALL;
                        if (!illegal.isEmpty()) {
                            location = IterLocation.ILLEGAL;
                            iter = illegal.iterator();
                        } else {
                            location = IterLocation.NEITHER;
                            iter = neither.iterator();
                        }
                    }
                    break;
                case ILLEGAL:
                    location = IterLocation.NEITHER;
                    iter = neither.iterator();
                    break;
                case NEITHER:
                default:
                    throw new AssertionError();
                }
            }
            return iter.next();
        }

        /**
         * hasPrevious runs first. Stepping back from ILLEGAL only happens in ALL, and from NEITHER
         * it goes to illegal or legal according to the type.
         */
        @Override
        public Task previous() {
            if (!hasPrevious()) {
                throw new NoSuchElementException();
            }
            if (!iter.hasPrevious()) {
                switch (location) {
                case LEGAL:
                default:
                    throw new AssertionError();
                case ILLEGAL:
                    location = IterLocation.LEGAL;
                    iter = legal.iteratorFromEnd();
                    break;
                case NEITHER:
                    if (reportType == ReportType.ALL) {
                        if (!illegal.isEmpty()) {
                            location = IterLocation.ILLEGAL;
                            iter = illegal.iteratorFromEnd();
                        } else {
                            location = IterLocation.LEGAL;
                            iter = legal.iteratorFromEnd();
                        }
                    } else if (reportType == ReportType.ILLEGAL_PARTIALLY) {
                        location = IterLocation.ILLEGAL;
                        iter = illegal.iteratorFromEnd();
                    } else {
                        assert reportType == ReportType.LEGAL_PARTIALLY;
                        location = IterLocation.LEGAL;
                        iter = legal.iteratorFromEnd();
                    }
                    break;
                }
            }
            return iter.previous();
        }

        /**
         * The overall index adds the sizes of the shown sets before the current one. For example,
         * in ALL with 100 legal and 40 illegal rows, inner index 5 in neither gives 145.
         */
        @Override
        public int nextIndex() {
            switch (location) {
            case LEGAL:
                return iter.nextIndex();
            case ILLEGAL:
                if (reportType == ReportType.ALL) {
                    return legal.size() + iter.nextIndex();
                }
                return iter.nextIndex();
            case NEITHER:
                if (reportType == ReportType.ALL) {
                    return legal.size() + illegal.size() + iter.nextIndex();
                } else if (reportType == ReportType.ILLEGAL_PARTIALLY) {
                    return illegal.size() + iter.nextIndex();
                } else {
                    assert reportType == ReportType.LEGAL_PARTIALLY;
                    return legal.size() + iter.nextIndex();
                }
            default:
                throw new AssertionError();
            }
        }

        /**
         * Uses the same offsets as nextIndex, applied to the inner previous index.
         */
        @Override
        public int previousIndex() {
            switch (location) {
            case LEGAL:
                return iter.previousIndex();
            case ILLEGAL:
                if (reportType == ReportType.ALL) {
                    return legal.size() + iter.previousIndex();
                }
                return iter.previousIndex();
            case NEITHER:
                if (reportType == ReportType.ALL) {
                    return legal.size() + illegal.size() + iter.previousIndex();
                } else if (reportType == ReportType.ILLEGAL_PARTIALLY) {
                    return illegal.size() + iter.previousIndex();
                } else {
                    assert reportType == ReportType.LEGAL_PARTIALLY;
                    return legal.size() + iter.previousIndex();
                }
            default:
                throw new AssertionError();
            }
        }

        /**
         * The cursor is read-only: remove, set and add all throw.
         */
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void set(Task o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(Task o) {
            throw new UnsupportedOperationException();
        }

    }

}

/*
 * Builds a new model from one CSV file: the header row gives the attribute names, all
 * string-typed, and each later row adds its non-empty cells to per-column sorted value sets.
 * initAndGetModelInfo must run first to record the file and create empty lists; prepare then reads
 * the file through CSVReaderForNewModel, which fills both lists as a side effect. Coverage is
 * requested as a single level of 2 over all attributes. Restrictions, warnings, triggers,
 * dependencies and negative values are returned as null.
 */
package com.ibm.focus.importers;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.importer.CartesianProductImporter;
import com.ibm.focus.importer.ImporterException;
import com.ibm.focus.importer.ImporterRestrictions;
import com.ibm.focus.importer.ModelInfo;
import com.ibm.focus.importer.TriggerData;
import com.ibm.focus.model.AttributeData;
import com.ibm.focus.traces.CSVReader;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IReportDifferentAttributes;
import com.ibm.focus.traces.TraceReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class SimpleCsvImporter implements CartesianProductImporter {

    private File file;
    private List<AttributeData> attributes = null;
    /**
     * Entry i holds the distinct values seen in column i, parallel to attributes.
     */
    private List<SortedSet<String>> values = null;

    @Override
    public List<AttributeData> getAttributes() {
        return attributes;
    }

    @Override
    public ImporterRestrictions getRestrictions() {
        return null;
    }

    @Override
    public List<SortedSet<String>> getValues() {
        return values;
    }

    @Override
    public boolean isInputOutput() {
        return false;
    }

    @Override
    public String getImporterDescription() {
        return "Import from simple CSV files";
    }

    @Override
    public Set<String> getWarnings() {
        return null;
    }

    @Override
    public ModelInfo initAndGetModelInfo(File[] rootDirsOrFiles) {
        // Only the first file is used; verifyCompatibleInput accepts exactly one regular file.
        file = rootDirsOrFiles[0];
        attributes = new ArrayList<>();
        values = new ArrayList<>();
        return null;
    }

    @Override
    public void verifyCompatibleInput(File[] rootDirsOrFiles) throws ImporterException {
        if (rootDirsOrFiles.length == 1 && rootDirsOrFiles[0].isFile()) {
            return;
        }
        throw new ImporterException("CSV importer expects exactly one file");
    }

    class CSVReaderForNewModel extends CSVReader {
        CSVReaderForNewModel(LineNumberReader lnr) throws IOException, ErrorMessageException, DifferentAttributesEncounteredException {
            // Sets the inherited reader state directly and consumes the header line here, before
            // any getNextTask call.
            curReader = lnr;
            lineNumber = 1;
            traceHeader = curReader.readLine();
            parseTraceHeader(null);
        }

        @Override
        protected void parseTraceHeader(IReportDifferentAttributes differentAttributesReporter)
                throws ErrorMessageException, DifferentAttributesEncounteredException {
            // An empty file has no header, so the model ends up with no attributes.
            if (traceHeader == null) {
                return;
            }
            // Each comma-separated header field is trimmed and stripped of one leading and one
            // trailing quote, e.g. ` "Color" ` becomes Color.
            for (String attrName : traceHeader.split("\\,")) {
                attrName = attrName.trim();
                if (attrName.startsWith("\"")) {
                    attrName = attrName.substring(1);
                }
                if (attrName.endsWith("\"")) {
                    attrName = attrName.substring(0, attrName.length() - 1);
                }
                AttributeData attr = new AttributeData(attrName, "", "",
                    AttributeData.Type.STRING, AttributeData.IOType.NEITHER);
                attributes.add(attr);
                // A TreeSet per attribute keeps that column's values sorted and free of
                // duplicates.
                values.add(new TreeSet<String>());
            }
        }

        @Override
        protected boolean isDescriptionLine(ArrayList<String> line) {
            return false;
        }

        private ArrayList<String> handleLine(ArrayList<String> line) {
            // Null or empty cells add nothing but still advance i, keeping later cells aligned
            // with their columns; a non-empty cell past the header's column count throws. With
            // header a,b, the row 1,,2 throws at its third cell, while 1,2, does not.
            int i = 0;
            for (String val : line) {
                if (val != null && val.length() > 0) {
                    if (i >= values.size()) {
                        throw new RuntimeException("Too many values in line " + lineNumber);
                    }
                    if (val.startsWith("\"")) {
                        val = val.substring(1);
                    }
                    if (val != null && val.endsWith("\"")) {
                        val = val.substring(0, val.length() - 1);
                    }
                    values.get(i).add(val);
                }
                i++;
            }
            return line;
        }

        @Override
        public ReturnedTask getNextTask() throws IOException, ErrorMessageException {
            ArrayList<String> nextLine = readNextLine();
            if (nextLine == null) {
                return null;
            }
            return new ReturnedTask(handleLine(nextLine), 1);
        }
    }

    @Override
    public boolean prepare(File modelFile) throws ImporterException {
        try {
            // The modelFile argument is not read; the file recorded in initAndGetModelInfo is
            // parsed instead.
            LineNumberReader lnr = new LineNumberReader(new FileReader(file));
            try {
                TraceReader tr = new CSVReaderForNewModel(lnr);
                // The loop only drives reading; every row's values are collected inside
                // getNextTask.
                while (tr.getNextTask() != null) {
                    // no op
                }
            } catch (ErrorMessageException e) {
                throw new ImporterException(e);
            } catch (DifferentAttributesEncounteredException e) {
                // Should never happen as it is the first time attributes are read
                throw new AssertionError(e);
            } finally {
                lnr.close();
            }
            return true;
        }
        catch (IOException e) {
            // Failures opening, reading or closing the file surface as ImporterException.
            throw new ImporterException(e);
        }
    }

    @Override
    public Map<String, Set<String>> getValuesDependencies(int attribute) {
        return null;
    }

    @Override
    public Set<String> getNegativeValues(int attribute) {
        return null;
    }

    @Override
    public List<Integer> getCoverageRequirementsInteractionLevels() {
        // One requirement at interaction level 2, matching the single attribute list from
        // getCoverageRequirementsAttributesNames.
        ArrayList<Integer> levels = new ArrayList<>();
        levels.add(2);
        return levels;
    }

    @Override
    public List<List<String>> getCoverageRequirementsAttributesNames() {
        List<List<String>> attrNamesLists = new ArrayList<>();
        List<String> allAttrNames = new ArrayList<>();
        for (AttributeData attr : attributes) {
            allAttrNames.add(attr.name);
        }
        attrNamesLists.add(allAttrNames);
        return attrNamesLists;
    }

    @Override
    public Map<String, List<Integer>> getAttributesValuesWeights() {
        // Returns an empty map rather than null, meaning no weights.
        return Collections.emptyMap();
    }

    @Override
    public List<TriggerData> getTriggers() {
        return null;
    }

    @Override
    public boolean needInput() {
        return true;
    }

}

/*
 * Enumerates the kinds of input/output relation the report can show, and gives each constant the
 * texts, keyboard mnemonic and flags that the dialog and the report window need. Each constant
 * overrides generateReportPart. That method reads data from the given report window's data object
 * and wraps it in one of the window's inner panel classes, or in an EmptyReportPart when there are
 * no rows. Three private helpers share this work: oneToManyGui serves both one-to-many directions,
 * oneToOneGui handles exactly-one outputs, and missingCombinationGui serves both
 * illegal-combination constants.
 */
package com.ibm.focus.gui.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.utils.SortedTableModel;
import com.ibm.focus.model.AttributeData;
import com.ibm.focus.reports.InputOutputReport;
import com.ibm.focus.utils.SortedTable;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;

import javax.swing.JCheckBox;

/**
 * Different input-output relations that can be investigated by the input-output
 * report.
 * 
 * The order in this list also determines the positions of the corresponding
 * checkboxes in the selection dialog and the order of the panels in the
 * report.
 */
public enum InputOutputRelationType {
    
    /**
     * Mnemonic N at index 1 marks the 'n' of 'Input'; the constructor's asserts check this pairing
     * for every constant when assertions are enabled.
     */
    ONE_TO_MANY("Input combinations to more than one output", "Many Outputs",
            KeyEvent.VK_N, 1,
            "Each legal input combination leads to one output",
            null, true) {
        @Override
        InputOutputReportGUI.IoReportPart generateReportPart(InputOutputReportGUI reportGui)
                throws IOException, ErrorMessageException {
            
            // Passing true selects the input-to-output direction for both the table map and its
            // column names; MANY_TO_ONE reuses the same helper with false.
            return oneToManyGui(reportGui, true, this);
        }},
    
    ONE_TO_ONE("Input combinations to exactly one output", "One Output",
            KeyEvent.VK_P, 2,
            "Each legal input combination leads to more than one output",
            null, false) {
        @Override
        public InputOutputReportGUI.IoReportPart generateReportPart(InputOutputReportGUI reportGui)
                throws IOException, ErrorMessageException {
            
            return oneToOneGui(reportGui, this);
        }},
    
    MANY_TO_ONE("More than one input to one output", "Many Inputs",
            KeyEvent.VK_M, 0,
            "Each output combination result from only one input combination",
            null, true) {
        @Override
        InputOutputReportGUI.IoReportPart generateReportPart(InputOutputReportGUI reportGui)
                throws IOException, ErrorMessageException {
            
            return oneToManyGui(reportGui, false, this);
        }},
    
    UNUSED("Unused attribute values", "Unused Values",
            KeyEvent.VK_U, 0,
            "All Attribute values are used",
            null, false) {
        @Override
        InputOutputReportGUI.IoReportPart generateReportPart(InputOutputReportGUI reportGui)
                throws IOException, ErrorMessageException {
            
            // The map pairs each key row with its own table model; an empty map yields the empty
            // placeholder part instead of a panel.
            final SortedMap<InputOutputReport.SingleColumnRowData, SortedTableModel<InputOutputReport.SingleColumnRowData>>
                map = reportGui.data.unusedValues();
            if (map.isEmpty())
                return reportGui.new EmptyReportPart(this);
            final List<String> headNames = Collections.singletonList("Attribute");
            final List<SortedTable.EntryType> headTypes = Collections.singletonList(SortedTable.EntryType.STRING);
            // Unlike the helpers, the column type is fixed here rather than derived from attribute
            // types, because the single column is declared as a string.
            return reportGui.new IoReportMapPanel<InputOutputReport.SingleColumnRowData>(map, headNames, headTypes, this);
        }},
    
    ILLEGAL_INPUT("Input combinations excluded from the model", "Illegal Input Combinations",
            KeyEvent.VK_I, 0,
            "All input combinations lead to output", new SpecialSubset("Illegal due to general restrictions", "Illegal due to input restrictions"), false) {
        @Override
        InputOutputReportGUI.IoReportPart generateReportPart(InputOutputReportGUI reportGui)
                throws ErrorMessageException {
            
            return missingCombinationGui(reportGui, AttributeData.IOType.INPUT, this);
        }},
    
    ILLEGAL_OUTPUT("Output combinations excluded from the model", "Illegal Output Combinations",
            KeyEvent.VK_O, 0,
            "All output combinations are reachable", new SpecialSubset("Illegal due to general restrictions", "Illegal due to output restrictions"), false) {
        @Override
        InputOutputReportGUI.IoReportPart generateReportPart(InputOutputReportGUI reportGui)
                throws ErrorMessageException {
            
            return missingCombinationGui(reportGui, AttributeData.IOType.OUTPUT, this);
        }};
    
    /**
     * Immutable pair of labels, description and restDescription, attached to a relation type; its
     * constructor is package-private, so only code in this package creates instances.
     */
    public static class SpecialSubset {
        public final String description,
                            restDescription;
        SpecialSubset(String description, String restDescription) {
            this.description = description;
            this.restDescription = restDescription;
        }
    }
    
    /**
     * Builds the one-to-many part in either direction. inputToOutput picks the direction for both
     * getOneToManyTableMap and getColumnNames, so the column headers match the tables. Column
     * types are derived from the attribute types of those named columns through
     * SortedTable.computeColumnTypes.
     */
    private static InputOutputReportGUI.IoReportPart oneToManyGui(InputOutputReportGUI reportGui,
            boolean inputToOutput, InputOutputRelationType relationType) {

        final SortedMap<Task, SortedTableModel<Task>>
            map = reportGui.data.getOneToManyTableMap(inputToOutput, true);
        if (map.isEmpty())
            return reportGui.new EmptyReportPart(relationType);
        final List<String>
            columnNames = reportGui.data.getColumnNames(inputToOutput, true);
        return reportGui.new IoReportMapPanel<Task>(map, columnNames,
                SortedTable.computeColumnTypes(reportGui.data.model.getAttributes().getTypes(columnNames)), relationType);
    }
    
    private static InputOutputReportGUI.IoReportPart oneToOneGui(InputOutputReportGUI reportGui, InputOutputRelationType relationType) {
        if (reportGui.data.isAllInputAttributesSelected()) {
            // This is a simpler case -- we display a complementary projection on the output attributes. For this case the range of a selected set of input attributes is the same as for the entire set.
            final SortedTableModel<InputOutputReport.TaskPair> model = reportGui.data.getOneToOneTableModel();
            if (model.getRowCount() == 0)
                return reportGui.new EmptyReportPart(relationType);
            return reportGui.new IoOneToOneReportPanel(model, reportGui.data.getNumSelectedInputs(), relationType);
        } else {
            // For the more general case we display the output (sub-)ranges for all input combinations where there is more than one output
            final SortedMap<Task, SortedTableModel<Task>>
                map = reportGui.data.getOneToManyTableMap(true, false);
            if (map.isEmpty())
                return reportGui.new EmptyReportPart(relationType);
            final List<String>
                columnNames = reportGui.data.getColumnNames(true, true);
            return reportGui.new IoReportMapPanel<Task>(map, columnNames,
                    SortedTable.computeColumnTypes(reportGui.data.model.getAttributes().getTypes(columnNames)), relationType);
        }
    }
    
    /**
     * Turns ioType into the boolean the data object expects, true for INPUT. A table with zero
     * rows gives the empty placeholder instead of a list panel.
     */
    private static InputOutputReportGUI.IoReportPart missingCombinationGui(
            InputOutputReportGUI reportGui,
            AttributeData.IOType ioType, InputOutputRelationType relationType)
            throws ErrorMessageException {

        final SortedTableModel<Task> model =
                reportGui.data.getMissingCombinationsTableModel(ioType == AttributeData.IOType.INPUT);
        if (model.getRowCount() == 0) {
            return reportGui.new EmptyReportPart(relationType);
        } else
            return reportGui.new IoReportListPanel(model, relationType);
    }
    
    public final String
            description,            // starter and entry item
            shortDescription;       // tab name
    /**
     * mnemonic is a KeyEvent virtual key code; mnemonicIndex is the position in description that
     * is underlined for it.
     */
    final int
            mnemonic,               // select checkbox and select tab
            mnemonicIndex;          // display mnemonic in checkbox
    public final String
        relationIsEmptyDescription;    // displayed when report is empty
    public final SpecialSubset specialSubset;
    /**
     * True only for ONE_TO_MANY and MANY_TO_ONE; nothing in this enum reads it.
     */
    final boolean allowExclude;
    /**
     * Each constant supplies its own body; every shown body returns a new data panel or
     * EmptyReportPart, never null.
     */
    abstract InputOutputReportGUI.IoReportPart generateReportPart(InputOutputReportGUI reportGui)
        throws IOException, ErrorMessageException;

    InputOutputRelationType(String description, String shortDescription, int mnemonic, int mnemonicIndex,
            String relationIsEmptyDescription, SpecialSubset specialSubset, boolean allowExclude) {
        // When assertions are enabled, the mnemonic's key text must be one character that matches,
        // ignoring case, the description character at mnemonicIndex. For example, VK_O with index
        // 0 matches the 'O' of 'Output combinations'. Without assertions these checks are skipped.
        final String keyText = KeyEvent.getKeyText(mnemonic);
        assert keyText.length() == 1;
        assert Character.toUpperCase(keyText.charAt(0)) == Character.toUpperCase(description.charAt(mnemonicIndex));
        this.description = description;
        this.shortDescription = shortDescription;
        this.mnemonic = mnemonic;
        this.mnemonicIndex = mnemonicIndex;
        this.relationIsEmptyDescription = relationIsEmptyDescription;
        this.specialSubset = specialSubset;
        this.allowExclude = allowExclude;
    }

    /**
     * Creates a new, initially selected checkbox on each call, so each dialog gets its own boxes.
     */
    JCheckBox makeCheckBox() {
        JCheckBox box = new JCheckBox(description, true);
        box.setMnemonic(mnemonic);
        box.setDisplayedMnemonicIndex(mnemonicIndex);
        return box;
    }
}

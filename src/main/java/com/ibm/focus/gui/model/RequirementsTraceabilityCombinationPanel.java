package com.ibm.focus.gui.model;

import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.ValueCombinations;
import com.ibm.focus.model.cp.requirements.RequirementsTraceability;
import com.ibm.focus.model.cp.requirements.RequirementsTraceabilityValuesCombinations;
import com.ibm.focus.trees.ValueTupleTreeData;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;

/**
 * A panel which shows the coverage of the RequirementsTraceability.
 */
public class RequirementsTraceabilityCombinationPanel extends ValueCombinationPanel {

    /**
     * Field initializers run after super(...). If updateButtons is called from the superclass
     * constructor, this is still null there, so updateButtons checks for null.
     */
    private JButton viewReqSummaryBtn = null;

    /**
     * Constructor for the panel.
     *
     * @param data    The combinations data
     * @param model   The project's model
     * @param owner   The owner frame
     */
    public RequirementsTraceabilityCombinationPanel(ValueCombinations data, CartesianProductModel model, Frame owner) {
        super(data, model, owner);
        // add the requirements summary button
        viewReqSummaryBtn = new JButton("View Requirements Summary");
        viewReqSummaryBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                viewRequirementsSummary();
            }
        });
        // The button is disabled when the model has no requirements traceability. updateButtons
        // keeps this in step later.
        viewReqSummaryBtn.setEnabled(! model.getRequirementsTraceability().isEmpty());

        // requirement summary button
        buttonsPanel.add(Box.createVerticalStrut(30));
        // The strut separates this button from the buttons the superclass placed in buttonsPanel.
        buttonsPanel.add(viewReqSummaryBtn);
    }

    /**
     * Returns the combinations type as viewed by this panel<br>
     * which is the requirements tracking coverage.
     *
     * @return Returns the combinations type which is viewed by this panel
     */
    protected CartesianProductModelScreen.CPReportCombinationsType getCombinationsType() {
        // This ties the panel to the REQ_TRACKING report type. The other combination types use
        // other panels.
        return CartesianProductModelScreen.CPReportCombinationsType.REQ_TRACKING;
    }

    /**
     * Shows the requirements summary dialog
     */
    protected void viewRequirementsSummary() {
        (new ModelRequirementsSummaryDialog(owner, model)).setVisible(true);
    }

    @Override
    protected ValueCombinationCellRenderer createTreeCellRenderer() {
        // This swaps in a renderer whose visualizer adds requirement IDs to each combination.
        return new ReqTrackCombinationCellRenderer();
    }

    /**
     * The default renderer for a ValueCombinationWithRequirements objects.
     * <p><br>
     * Simply uses the tree visualizer.
     */
    protected static class ReqTrackCombinationCellRenderer extends ValueCombinationCellRenderer {

        /**
         * The base renderer calls this to get its visualizer, so only the visualizer type changes
         * here.
         */
        protected ValueCombinationTreeVisualizer createVisualizer() {
            return new ReqTrackCombinationTreeVisualizer();
        }
    }

    /**
     * Provides visualization capabilities for ValueCombinationWithRequirements objects.
     */
    protected static class ReqTrackCombinationTreeVisualizer extends ValueCombinationTreeVisualizer {

        /**
         * Provides the text to appended for selected combinations
         *
         * @param selHtmlSb The string builder of the html content
         * @param tuple     The ValueTuple node which was selected
         */
        @Override
        protected void appendSelectedCombinationText(StringBuilder selHtmlSb, ValueTupleTreeData<ValueCombinations.ValueCombination>.ValueTuple tuple) {
            super.appendSelectedCombinationText(selHtmlSb, tuple);
            // The cast assumes every combination in this tree carries requirements. Any other
            // combination type throws ClassCastException.
            RequirementsTraceabilityValuesCombinations.ValueCombinationWithRequirements reqComb = (RequirementsTraceabilityValuesCombinations.ValueCombinationWithRequirements) tuple.getCombination();
            selHtmlSb.append(" ; ");
            selHtmlSb.append("Requirements=" + RequirementsTraceability.requirementsSetToString(reqComb.getRequirementsIDs()));
        }

        /**
         * Provides the text to appended for unselected combinations
         *
         * @param htmlSb The string builder of the html content
         * @param tuple  The ValueTuple node which was selected
         */
        @Override
        protected void appendNonSelectedCombinationText(StringBuilder htmlSb, ValueTupleTreeData<ValueCombinations.ValueCombination>.ValueTuple tuple) {
            super.appendNonSelectedCombinationText(htmlSb, tuple);
            RequirementsTraceabilityValuesCombinations.ValueCombinationWithRequirements reqComb = (RequirementsTraceabilityValuesCombinations.ValueCombinationWithRequirements) tuple.getCombination();
            // Unselected rows use HTML, so the separator is forced to black and the requirements
            // text shown in green.
            htmlSb.append("<font color=\"black\"> ; </font>");
            htmlSb.append("<font color=\"green\"> Requirements=" + RequirementsTraceability.requirementsSetToString(reqComb.getRequirementsIDs()) + "</font>");
        }
    }

    @Override
    protected void updateButtons() {
        super.updateButtons();
        // This is null only if the call comes from the superclass constructor, before this
        // constructor assigned the button.
        if (viewReqSummaryBtn != null)
            viewReqSummaryBtn.setEnabled(! model.getRequirementsTraceability().isEmpty());
    }
}

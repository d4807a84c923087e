package com.ibm.focus.gui.model;

import com.ibm.focus.gui.utils.AttributeSelectionsPanel;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CoverageRequirement;
import com.ibm.focus.model.cp.CoverageRequirements;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * @see javax.swing.JDialog
 */
class PositiveCoverageRequirementsDialog extends CoverageRequirementsDialog
{
    /**
     * Only attributes are selected here. Unlike the negative dialog, there is no combination list.
     */
    private AttributeSelectionsPanel attributeSelectionPanel;
    // *****************************************************************************************************************
    // CONSTRUCTORS
    // *****************************************************************************************************************
    /**
     * Constructs a new dialog.
     * @param owner the frame where this dialog is added to.
     * @param model the model to look into for some extra information (i.e.
     * attribute categories, attribute descriptions, etc.)
     * @param covLabel an information about the coverage requirement, it will be used in the title.
     * @param computeCombinations if true then the value combinations will be
     * computed for each coverage requirement.
     */
    PositiveCoverageRequirementsDialog(JDialog owner, Model model, String covLabel, boolean computeCombinations)
    {
        // Opens the dialog for a new requirement: editing is false, so the goal 0 is never used
        // and no attribute is preselected.
        this(owner, model, covLabel, computeCombinations, false, 0, null);
    }

    /**
     * Constructs a new dialog.
     * @param owner the frame where this dialog is added to.
     * @param model the model to look into for some extra information (i.e.
     * attribute categories, attribute descriptions, etc.)
     * @param covLabel an information about the coverage requirement, it will be used in the title.
     * @param computeCombinations if true then the value combinations will be
     * computed for each coverage requirement.
     */
    PositiveCoverageRequirementsDialog(JFrame owner, Model model, String covLabel, boolean computeCombinations)
    {
        this(owner, model, covLabel, computeCombinations, false, 0, null);
    }
    
    /**
     * Used for editing. coverageGoal is 1-based and must lie in 1..number of attributes.
     */
    PositiveCoverageRequirementsDialog(JDialog owner, Model model, String covLabel, boolean computeCombinations, boolean editing, int coverageGoal, int[] interactionAttributeIndices)
    {
        super(owner, model, covLabel, computeCombinations, editing);
        init(editing, coverageGoal, interactionAttributeIndices);
    }

    PositiveCoverageRequirementsDialog(JFrame owner, Model model, String covLabel, boolean computeCombinations, boolean editing, int coverageGoal, int[] interactionAttributeIndices)
    {
        super(owner, model, covLabel, computeCombinations, editing);
        init(editing, coverageGoal, interactionAttributeIndices);
    }

    private void init(boolean editing, int coverageGoal, int[] interactionAttributeIndices)
    {
        Container main = getContentPane();
        int numAttrs = attributes.size();

        // Creating a combo box content:
        goals = new Vector<Integer>(numAttrs);
        // goals holds 1..numAttrs, so combo index i means goal i + 1. With 3 attributes it is [1,
        // 2, 3].
        for(int i = 1; i <= numAttrs; i++) // Note that i starts from 1.
        {
            goals.add(i);
        }

        // Creating the combo box and adding it to the button panel:
        coverageGoalField = new JComboBox<Integer>(goals);
        // With one or no attribute, the combo box keeps its own default selection. Otherwise a new
        // requirement defaults to goal 2.
        if (goals != null && goals.size() > 1) {
			if (!editing)
				coverageGoalField.setSelectedIndex(1);
			else {
				// Throws IllegalArgumentException if coverageGoal is outside 1..numAttrs.
				coverageGoalField.setSelectedIndex(coverageGoal - 1);
			}
		}
        
        buttonPanel.add(coverageGoalField);
        coverPanel.add(new JLabel(" attributes"));

        attributeSelectionPanel = new AttributeSelectionsPanel(attributes.getNames(), attributes.getDescriptions(), "Select attributes for requirement", interactionAttributeIndices);

        // Finalizing:
        main.add(attributeSelectionPanel, BorderLayout.CENTER);
        pack();
    }
    
    @Override
    void addRequirement(boolean computeCombinations)
    {
        CoverageRequirements reqs = null;

        try
        {
            // Adding sends listeners a CoverageRequirements set holding one requirement. Updating
            // sends a single CoverageRequirement instead.
            reqs = CoverageRequirements.createSingleRequirement(goals.get(coverageGoalField.getSelectedIndex()),
                                                                        attributeSelectionPanel.getSelections(), (CartesianProductModel)model);
        }
        catch(IllegalArgumentException e)
        {
            // On rejected input, the message is shown and no listener is notified.
            GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
            return;
        }

        // notify the listeners that the requirement is added
        for(CoverageRequirementListener listener : listeners)
            listener.onRequirementAdded(reqs);
    }
    
    @Override
    boolean updateRequirement(boolean computeCombinations)
    {
        CoverageRequirement req = null;

        try
        {
            // Same goal and attribute checks as when adding. Returning false tells the caller the
            // update was rejected.
            req = new CoverageRequirement(goals.get(coverageGoalField.getSelectedIndex()),
                                                                        attributeSelectionPanel.getSelections(), (CartesianProductModel)model);
        }
        catch(IllegalArgumentException e)
        {
            GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
            return false;
        }
        
        for(CoverageRequirementListener listener : listeners)
            listener.onRequirementUpdated(req);
        
        return true;
        
    }
}

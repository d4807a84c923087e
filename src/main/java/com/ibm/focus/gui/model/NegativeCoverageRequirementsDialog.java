package com.ibm.focus.gui.model;

import com.ibm.focus.gui.utils.AttributeSelectionsPanel;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.NegativeCoverageRequirement;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JSplitPane;

/**
 * @see javax.swing.JDialog
 */
class NegativeCoverageRequirementsDialog extends CoverageRequirementsDialog
{
    /**
     * Lists the names of the model's negative combinations, shown on the left of the split pane;
     * attributeSelectionPanel lists the attributes on the right.
     */
    private AttributeSelectionsPanel combinationSelectionPanel;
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
    NegativeCoverageRequirementsDialog(JDialog owner, Model model, String covLabel, boolean computeCombinations)
    {
        // Opens the dialog for a new requirement: editing is false, so the goal 0 is never used
        // and nothing is preselected.
        this(owner, model, covLabel, computeCombinations, false, 0, null, null);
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
    NegativeCoverageRequirementsDialog(JFrame owner, Model model, String covLabel, boolean computeCombinations)
    {
        this(owner, model, covLabel, computeCombinations, false, 0, null, null);
    }
    
    /**
     * Used for editing. coverageGoal is 1-based and must lie in 1..number of attributes, because
     * its combo box index is coverageGoal - 1.
     */
    NegativeCoverageRequirementsDialog(JDialog owner, Model model, String covLabel, boolean computeCombinations, boolean editing, int coverageGoal, List<List<String>> negativeCombinations, int[] interactionAttributeIndices)
    {
        super(owner, model, covLabel, computeCombinations, editing);
        init(editing, coverageGoal, negativeCombinations, interactionAttributeIndices);
    }

    NegativeCoverageRequirementsDialog(JFrame owner, Model model, String covLabel, boolean computeCombinations, boolean editing, int coverageGoal, List<List<String>> negativeCombinations, int[] interactionAttributeIndices)
    {
        super(owner, model, covLabel, computeCombinations, editing);
        init(editing, coverageGoal, negativeCombinations, interactionAttributeIndices);
    }

    private void init(boolean editing, int coverageGoal, List<List<String>> negativeCombinations, int[] interactionAttributeIndices)
    {
        ArrayList<String> names = ((CartesianProductModel)model).getNegativeCombinations().getAttributeCombinationNames();
        ArrayList<String> attrNames = attributes.getNames();
        int numAttrs = attrNames.size();
        
        // Creating combobox content from 1 to numAttrs:
        goals = new Vector<Integer>(numAttrs);
        // goals holds 1..numAttrs, so combo index i means goal i + 1. With 4 attributes it is [1,
        // 2, 3, 4], and goal 3 sits at index 2.
        for(int i = 1; i <= numAttrs; i++) // Note that i starts from 1.
        {
            goals.add(i);
        }

        // Creating the combo box and adding it to the button panel:
        coverageGoalField = new JComboBox<Integer>(goals);
        // With one or no attribute, the combo box keeps its own default selection. Otherwise a new
        // requirement defaults to goal 2 (index 1).
        if (goals != null && goals.size() > 1) {
			if (!editing)
				coverageGoalField.setSelectedIndex(1);
			else {
				// Throws IllegalArgumentException if coverageGoal is outside 1..numAttrs.
				coverageGoalField.setSelectedIndex(coverageGoal - 1);
			}
		}
        buttonPanel.add(coverageGoalField);
        
        // Stays null for a new requirement, so no combination is preselected.
        int[] selectedCombinationIndices = null;
        
        if(editing){
        	selectedCombinationIndices =  calculateSelectedCombinationIndices(negativeCombinations, names);
        }
        
        combinationSelectionPanel = new AttributeSelectionsPanel(names, null, "Select negative combinations for requirement", selectedCombinationIndices);
        attributeSelectionPanel = new AttributeSelectionsPanel(attrNames, attributes.getDescriptions(), "Select attributes for requirement", interactionAttributeIndices);
        
        // Creating split pane:
        JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, combinationSelectionPanel, attributeSelectionPanel);
        pane.setResizeWeight(0.5);

        // Finalizing:
        Container main = getContentPane();
        main.add(pane, BorderLayout.CENTER);
        pack();
    }
    
    @Override
    void addRequirement(boolean computeCombinations)
    {
        NegativeCoverageRequirement req = null;

        try
        {
            // The goal is read from goals, not from the raw index, so it stays 1-based. Rejected
            // input is shown to the user, and listeners are not notified.
            req = new NegativeCoverageRequirement(goals.get(coverageGoalField.getSelectedIndex()),
                                                                        combinationSelectionPanel.getSelectionLists(),
                                                                        attributeSelectionPanel.getSelections(), (CartesianProductModel)model);
        }
        catch(IllegalArgumentException e)
        {
            GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
            return;
        }

        // Listeners get the requirement at once, wrapped in a CoverageRequirements set. Otherwise
        // it goes to LegalCombinationsComputer, and this method returns as soon as that is
        // started.
        if(!computeCombinations || !(model instanceof CartesianProductModel))
        {
            // notify the listeners that the requirement is added
            CoverageRequirements reqs = new CoverageRequirements(req, (CartesianProductModel)model);
            for(CoverageRequirementListener listener : listeners)
                listener.onRequirementAdded(reqs);
        }
        else
        {
            LegalCombinationsComputer lcComputer = new LegalCombinationsComputer(req);
            lcComputer.start();
        }  

    }
    
    @Override
    boolean updateRequirement(boolean computeCombinations)
    {
        NegativeCoverageRequirement req = null;

        try
        {
            // Same checks as when adding. Returning false tells the caller the update was
            // rejected.
            req = new NegativeCoverageRequirement(goals.get(coverageGoalField.getSelectedIndex()),
                                                                        combinationSelectionPanel.getSelectionLists(),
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
    
    /**
     * Finds the indices of the selected combinations in the list of negative combination names.
     * @param selectedNegativeCombinations the selected combinations, each a list of value names
     * @param negativeCombinations the names of all negative combinations
     * @return the indices of the selected combinations that were found
     */
    private int[] calculateSelectedCombinationIndices(List<List<String>> selectedNegativeCombinations, ArrayList<String> negativeCombinations)
    {
    	HashMap<String, Integer> negativeCombinationsToIndexMap = new HashMap<String, Integer>();
    	List<Integer> selectedCombinationIndices = new ArrayList<Integer>();
    	int i= 0;
		for (String negativeCombination : negativeCombinations)
		{
			negativeCombinationsToIndexMap.put(negativeCombination, i++);
		}
    	for (List<String> selectedNegativeCombination : selectedNegativeCombinations)
    	{
    		// Example: ["a", "b"] prints as "[a, b]" and becomes "a b". A value that itself holds
    		// a comma or bracket loses it and may find no match.
    		String selNegativeCombinationString = selectedNegativeCombination.toString().replaceAll(",", "").replace("[","").replaceAll("]", "");
			Integer selectedNegCombIndex = negativeCombinationsToIndexMap.get(selNegativeCombinationString);
			if(selectedNegCombIndex != null)
			{
				selectedCombinationIndices.add(selectedNegCombIndex);
			}
		}
    	
		int[] selectedIndicesArray = new int[selectedCombinationIndices.size()];
		for (i = 0; i < selectedCombinationIndices.size(); i++)
		{
			selectedIndicesArray[i] = selectedCombinationIndices.get(i);
		}
		return selectedIndicesArray;
	}
}

/*
 * Specializes the shared coverage requirements panel for negative requirements. Adding opens an
 * empty NegativeCoverageRequirementsDialog, and editing opens one prefilled from the selected
 * table row. In both cases the panel registers itself as the dialog's listener, so finished
 * requirements come back to it. It also supplies the parser and XML element names used to read and
 * write stored negative requirements.
 */
package com.ibm.focus.gui.model;

import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CoverageRequirement;
import com.ibm.focus.model.cp.NegativeCoverageRequirement;
import com.ibm.focus.utils.InvalidFileException;

import java.awt.Component;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.w3c.dom.Element;

public class NegativeCoverageRequirementsPanel extends CoverageRequirementsPanel
{
	NegativeCoverageRequirementsPanel(CartesianProductModel model, CoverageRequirementsPanel.CoverageRequirementsTableModel data, Component owner, String reqsDialogLabel, boolean computeValuesCombinations)
	{
		super(model, data, owner, reqsDialogLabel, computeValuesCombinations);
	}

	/**
	 * Add a set of coverage requirements.
	 * This methods opens up a dialog for adding a coverage requirements set.
	 */
	@Override
	void addRequirements()
	{
		CoverageRequirementsDialog requirementsDialog;
		// Any owner that is not a JDialog is cast to JFrame, and the dialog is built on that
		// window.
		if(owner instanceof JDialog)
		{
			requirementsDialog = new NegativeCoverageRequirementsDialog((JDialog)owner, model, addReqDialogLabel, computeValueCombinations);
		}
		else
		{
			requirementsDialog = new NegativeCoverageRequirementsDialog((JFrame)owner, model, addReqDialogLabel, computeValueCombinations);
		}
		
		requirementsDialog.addCoverageRequirementListener(this);
		requirementsDialog.setVisible(true);
	}

	@Override
	void editRequirements()
	{
		// Needs a selected row, because getSelectedRow gives -1 when none is. The cast expects
		// every row of this table to hold a NegativeCoverageRequirement.
		NegativeCoverageRequirement req = (NegativeCoverageRequirement)tableData.coverageGoals.get(reqTable.getSelectedRow());
		int selectedCoverageGoal = req.getCoverageGoal();
		int[] selectedAttrIndices = req.getRequirementAttributesIndices();
		// The dialog matches these value lists against the model's combination names to preselect
		// them. Entries with no matching name are dropped.
		List<List<String>> negativeCombinations = req.getCombinationsInGoal();
		
		CoverageRequirementsDialog requirementsDialog;
		if(owner instanceof JDialog)
		{
			// Passing true opens the dialog in edit mode, which selects combo index coverageGoal -
			// 1; a goal of 3 selects index 2. The add label is reused here.
			requirementsDialog = new NegativeCoverageRequirementsDialog((JDialog)owner, model, addReqDialogLabel, computeValueCombinations, true, selectedCoverageGoal, negativeCombinations, selectedAttrIndices);
		}
		else
		{
			requirementsDialog = new NegativeCoverageRequirementsDialog((JFrame)owner, model, addReqDialogLabel, computeValueCombinations, true, selectedCoverageGoal, negativeCombinations, selectedAttrIndices);
		}
		
		requirementsDialog.addCoverageRequirementListener(this);
		requirementsDialog.setVisible(true);

	}

	@Override
	CoverageRequirement readXML(Element elem) throws InvalidFileException
	{
		// Parsing errors reach the caller as InvalidFileException.
		return new NegativeCoverageRequirement(elem, (CartesianProductModel)model);
	}

	@Override
	String getXMLFileTitle()
	{
		// Root element name of a saved negative requirements file.
		return "focus-ctd-negative-requirements";
	}

	@Override
	String getXMLName()
	{
		// Element name of each requirement inside that file.
		return "focus-ctd-negative-requirement";
	}
}

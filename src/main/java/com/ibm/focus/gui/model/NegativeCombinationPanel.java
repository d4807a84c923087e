/*
 * Extends the value-combination panel for negative combinations with a button that lets the user
 * choose which attributes become not-applicable when the selected combination occurs. The button
 * is enabled only while exactly one tree row is selected. Pressing it checks that the model has a
 * not-applicable value, gathers the candidate attributes and the current choices, and opens a
 * dialog that writes the new selection back into the model on Ok. Subclasses change the extra
 * buttons through addImportExportButtons and the reported type through getCombinationsType.
 */
package com.ibm.focus.gui.model;

import com.ibm.focus.gui.utils.AttributeSelectionsPanel;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.ValueCombinations;
import com.ibm.focus.trees.ValueTupleTreeData;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.tree.TreePath;

class NegativeCombinationPanel extends ValueCombinationPanel {

	/**
	 * Lists the candidate attributes with the given indices preselected; only Ok changes the
	 * model, and the dialog closes whether the update succeeds or fails with an IOException, whose
	 * message is shown first.
	 */
	private static class NAAttributesDialog extends UIUtil.CenteredDialog {
		private final AttributeSelectionsPanel attributeSelectionPanel; 
		private final CartesianProductModel model;
		private final List<String> combAttrs;
		private final ValueCombinations.ValueCombination valComb;
		NAAttributesDialog(Frame owner, CartesianProductModel model, 
				List<String> combAttrs, ValueCombinations.ValueCombination comb,
				int[] selectedIndices) {
			super(owner, "Select Not-Applicable Attributes");
			this.model = model;
			this.combAttrs = combAttrs;
			this.valComb = comb;
			// Uses the same call as defineNAAttrs, so the preselected indices refer to positions
			// in this list.
			final ArrayList<String> potentialNA =
				new ArrayList<String>(model.getCandidateNAAttrsFor(combAttrs));
			attributeSelectionPanel = new AttributeSelectionsPanel(potentialNA, null, 
					"Select attributes to be " +
					"set not-applicable when current negative combination occurs", 
					selectedIndices );
			getContentPane().add(attributeSelectionPanel);
			getContentPane().add(attributeSelectionPanel, BorderLayout.CENTER);
			JPanel buttonsPanel = new JPanel();
			JButton okButton = new JButton("Ok");
			okButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					try {
						updateNAValues();
					} catch (IOException e1) {
						GeneralExceptionHandler.showErrorMessageDialog(NAAttributesDialog.this,
								e1.getMessage());
					}
					NAAttributesDialog.this.dispose();
				}});
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					NAAttributesDialog.this.dispose();
				}});
			buttonsPanel.add(okButton);
			buttonsPanel.add(cancelButton);
			getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
			JMenuItem ddHelpItem = new JMenuItem("Not-applicable attributes");
			ddHelpItem.addActionListener(new HelpItem("NAAttrs", this));
			JMenu helpMenu = new JMenu("Help");
			helpMenu.setMnemonic(KeyEvent.VK_H);
			helpMenu.add(ddHelpItem);
			JMenuBar menuBar = new JMenuBar();
			menuBar.add(helpMenu);
			setJMenuBar(menuBar);
			pack();
		}

		
		/**
		 * Stores the checked attributes in the model as the not-applicable attributes for this
		 * combination.
		 */
		final void updateNAValues() throws IOException {
			model.setNAAtrributes(combAttrs, valComb, attributeSelectionPanel.getSelections());
		}

	}

	/**
	 * Null until the constructor creates it; updateButtons checks for this because it may run
	 * before the assignment.
	 */
	private JButton defineNAAttrsBtn = null;
	
	NegativeCombinationPanel(ValueCombinations data, CartesianProductModel model,
			Frame owner) {
		super(data, model, owner);
		// Dispatches to any subclass override, so NAMappingCombinationsPanel adds nothing here.
		this.addImportExportButtons();
		this.defineNAAttrsBtn = new JButton("Define not-applicable attributes");
		this.defineNAAttrsBtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				defineNAAttrs();
			}
		});
		// Starts disabled; updateButtons enables it once a single row is selected.
		this.defineNAAttrsBtn.setEnabled(false);
		buttonsPanel.add(this.defineNAAttrsBtn);
	}


	@Override
	protected CartesianProductModelScreen.CPReportCombinationsType getCombinationsType() {
		return CartesianProductModelScreen.CPReportCombinationsType.NEGATIVE_COMBINATIONS;
	}


	private void defineNAAttrs() {
		// With no not-applicable value there is nothing to assign, so the user is sent to the
		// Attributes tab first.
		if (model.getNotApplicableValue() == null) {
			GeneralExceptionHandler.showWarningMessageDialog(this,
					"You first need to define the not-applicable value for this model using the button in the 'Attributes' tab");
			return;
		}
		TreePath[] selections = tree.getSelectionPaths();
		// The button is enabled only when a single row is selected, so any other count here is
		// treated as impossible.
		if (selections.length != 1)
			throw new AssertionError();
		ValueTupleTreeData<ValueCombinations.ValueCombination>.ValueTuple dc = (ValueTupleTreeData<ValueCombinations.ValueCombination>.ValueTuple) selections[0].getLastPathComponent();
		ValueCombinations.ValueCombination valueCombination = dc.getCombination();
		List<String> potential = model.getCandidateNAAttrsFor(dc.getAttributes());
		if (potential.isEmpty()) {
			GeneralExceptionHandler.showWarningMessageDialog(this,
					"No String type attributes are available " +
							"to be defined as not-applicable for the current combination");
			return;	
		}
		Set<String> naAttrs = model.getNAAtrributesFor(dc.getAttributes(), valueCombination);
		// Keeps only the current choices that are still candidates, so each one has a position in
		// potential.
		naAttrs.retainAll(potential);
		int[] selectedIndices = new int[naAttrs.size()];
		if (!naAttrs.isEmpty()) {
			// i fills the array and j tracks the position in potential: with candidates [A, B, C]
			// and choices {C, A}, the result is [0, 2], in candidate order.
			int i = 0; int j = 0;
			for (String attr: potential) {
				if (naAttrs.contains(attr)) {
					selectedIndices[i++] = j;
				}
				j++;
			}
		}
		new NAAttributesDialog(owner, model, dc.getAttributes(), valueCombination, selectedIndices).setVisible(true);
	}


	@Override
	protected void updateButtons() {
		super.updateButtons();
		// Enabled only for exactly one selected row, which is the precondition defineNAAttrs
		// asserts.
		if (this.defineNAAttrsBtn != null)
			this.defineNAAttrsBtn.setEnabled(tree.getSelectionRows() != null && 
					tree.getSelectionRows().length == 1); 
	}
}

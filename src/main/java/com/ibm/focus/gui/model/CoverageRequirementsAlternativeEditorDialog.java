/*
 * Dialog that edits the name, description and entries of a coverage requirements object through a
 * working copy. The table edits only the copy. Ok writes the name, the description and every entry
 * of the copy back into the original; Cancel discards the copy. The Ok button is enabled only
 * while the copy has at least one entry and the name is not empty, rechecked on every name edit
 * and table change.
 */
package com.ibm.focus.gui.model;

import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.cp.CoverageRequirements;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

@SuppressWarnings("serial")
public class CoverageRequirementsAlternativeEditorDialog 
	extends UIUtil.CenteredDialog
{
	/**
	 * The object being edited; it is changed only in updateCoverageRequirements.
	 */
	private CoverageRequirements covReqs;
	/**
	 * Working copy made with the copy constructor; the table and requirements panel edit this, not
	 * covReqs.
	 */
	private CoverageRequirements covReqsCopy;
	private JButton okButton;

	private JTextField nameField;

	private JTextField descField;
	
	public CoverageRequirementsAlternativeEditorDialog(Frame owner,
	        CoverageRequirements covReqs)
	{
		super(owner);
		this.covReqs = covReqs;
		this.covReqsCopy = new CoverageRequirements(covReqs);
		setTitle("Edit Coverage Requirements");
		
		// "Top" panel
		JLabel nameLabel = new JLabel("Name:");
		JLabel descLabel = new JLabel("Description:");
		nameField = new JTextField(40);
		descField = new JTextField(40);
		nameField.setText(covReqs.getName());
		descField.setText(covReqs.getDescription());
		// Name edits re-run updateButtons so Ok reflects whether a name is present; the
		// description needs no listener because it does not affect Ok.
		nameField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e)
			{
			    updateButtons();
			}

			@Override
			public void insertUpdate(DocumentEvent e)
			{
			    updateButtons();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
			    updateButtons();
			}
		});
		
		Box nameBox = new Box(BoxLayout.X_AXIS);
		nameBox.add(nameLabel);
		nameBox.add(nameField);
		Box descBox = new Box(BoxLayout.X_AXIS);
		descBox.add(descLabel);
		descBox.add(descField);
		Box nameDescBox = new Box(BoxLayout.Y_AXIS);
		nameDescBox.add(nameBox);
		nameDescBox.add(descBox);
		JPanel nameDescPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbConstraints = new GridBagConstraints();
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.gridwidth = 2;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 0;
		gbConstraints.weightx = 0.0;
		gbConstraints.weighty = 0.0;
		nameDescPanel.add(nameDescBox, gbConstraints);
		nameDescPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

		// Central panel
		CoverageRequirementsPanel.CoverageRequirementsTableModel tableData =
				new CoverageRequirementsPanel.CoverageRequirementsTableModel(covReqsCopy, CoverageRequirements.COV_REQS_GOODPATH_COLUMNS, true);
		// Adding or removing table rows can make the copy empty, so Ok's state is rechecked on
		// every table change.
		tableData.addTableModelListener(new TableModelListener() {
	        @Override
            public void tableChanged(TableModelEvent e)
            {
				updateButtons();
			}
		});
		CoverageRequirementsPanel reqsPanel =
			new CoverageRequirementsPanel(covReqsCopy.getModel(), tableData, this, "Cover Every", true);
		reqsPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

		Box allBox = new Box(BoxLayout.Y_AXIS);
		allBox.add(nameDescPanel);
		allBox.add(reqsPanel);

		getContentPane().add(allBox);
		
		JPanel buttonsPanel = new JPanel();
		okButton = new JButton("Ok");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				updateCoverageRequirements();
				dispose();
			}
		});
		buttonsPanel.add(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		buttonsPanel.add(cancelButton);
		getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
		
		// Sets Ok's initial state; for example, an original with no entries or no name opens with
		// Ok disabled.
		updateButtons();
		pack();
	}
	
	protected void updateButtons()
	{
		// Ok requires at least one requirement in the copy and a non-empty name.
		okButton.setEnabled(covReqsCopy.size() > 0 && nameField.getText() != null && !nameField.getText().isEmpty());
	}

	/**
	 * Copies the edited fields into the original, then replaces its entries with the copy's
	 * entries in order.
	 */
	protected void updateCoverageRequirements()
	{
		if (nameField.getText() != null)
		{
			covReqs.setName(nameField.getText());
		}
		if (descField.getText() != null)
		{
			covReqs.setDescription(descField.getText());
		}
		// Clearing first means the original ends up with exactly the copy's entries, with no
		// leftovers from before the edit.
		covReqs.clear();
		for (int i = 0; i < covReqsCopy.size(); i++)
		{
			covReqs.add(covReqsCopy.get(i));
		}
	}
}

/*
 * Shows a modal dialog that collects an integer range (from, to, gap), a weight, requirements and
 * a description, and builds a RangeValue from them. The constructor takes a snapshot of the
 * attribute's existing values as strings. approve builds and validates the range, rejects it if it
 * overlaps any value in that snapshot, and only then stores it and closes. After the dialog
 * closes, callers read getRangedValue, which is still null if the user cancelled.
 */
package com.ibm.focus.gui.model;

import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.RangeValue;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AddByRangeDialog extends UIUtil.CenteredDialog  
{
	private final JTextField fromBox = new JTextField(4);
	private final JTextField toBox = new JTextField(4);
	private final JTextField gapsBox = new JTextField(4);
	private final JTextField weightBox = new JTextField(4);
	private final JTextField requirementsField = new JTextField(20);
	private final JTextField descriptionField = new JTextField(20);
	/**
	 * Stays null until approve succeeds; callers use that null to tell a cancel from an accepted
	 * range.
	 */
	private RangeValue newValue = null;
	/**
	 * String copies of the existing values, taken at construction; values added later are not
	 * checked for overlap.
	 */
	private final ArrayList<String> values;
	
	AddByRangeDialog(String title, List<Attribute.Value> v, JDialog owner)
	{
		super(owner, title, true);
		values = new ArrayList<String>();
		for(Attribute.Value value : v) values.add(value.getValue());
		Container cont = getContentPane();
		cont.add(new JLabel("Please enter range and gaps: "), BorderLayout.NORTH);
		JPanel boxesPanel = new JPanel();
		boxesPanel.add(new JLabel("From"));
		boxesPanel.add(fromBox, null);
		boxesPanel.add(new JLabel("To"));
		boxesPanel.add(toBox, null);
		boxesPanel.add(new JLabel("In Gaps Of"));
		boxesPanel.add(gapsBox, null);
		boxesPanel.add(new JLabel("Each With Weight"));
		boxesPanel.add(weightBox, null);
		// The weight box starts at the default weight, so the user can leave it as it is.
		weightBox.setText(Attribute.Value.DEFAULT_WEIGHT.toString());
		boxesPanel.add(new JLabel("Requirements"));
		boxesPanel.add(requirementsField, null);
		boxesPanel.add(new JLabel("Description"));
		boxesPanel.add(descriptionField, null);
		cont.add(boxesPanel);
		JPanel buttonsPanel = new JPanel();
		JButton okButton = new JButton("Ok");
		okButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				approve();
			}
		});
		buttonsPanel.add(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();				
			}
		});
		buttonsPanel.add(cancelButton);
		cont.add(buttonsPanel, BorderLayout.SOUTH);
		setLocation(100, 100);
		pack();
	}
	
	private void approve()
	{
		try
		{
			// Every field except the description is trimmed; empty or non-integer text comes out
			// as a NumberFormatException, caught below.
			RangeValue tentativeValue = new RangeValue(fromBox.getText().trim(), toBox.getText().trim(), gapsBox.getText().trim(), descriptionField.getText(), weightBox.getText().trim(), requirementsField.getText().trim());
			tentativeValue.validate();
			for(Object o: values)
			{
				String currVal = o.toString();
				// Each existing value is compared as text, and the first overlap stops the check
				// with an InvalidRangeException that names that value.
				if (tentativeValue.overlaps(currVal)) 
					throw new RangeValue.InvalidRangeException("Range overlaps with an existing value: "+currVal);
			}
			// This is set only after every check passes, so a failed attempt leaves newValue null
			// and the dialog open for correction.
			newValue = tentativeValue;
			dispose();
		}
		catch (NumberFormatException e)
		{
			// Every parse failure gets this one message, whichever field caused it.
			GeneralExceptionHandler.showErrorMessageDialog(this, "Empty or non-integer fields");
		} 
		catch (RangeValue.InvalidRangeException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
		}
	}
	
	RangeValue getRangedValue()
	{
		return newValue;
	}

}

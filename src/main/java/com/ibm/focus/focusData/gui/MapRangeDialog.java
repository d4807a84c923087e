/*
 * Modal dialog that asks for a from/to/gap range on an attribute node and the abstract name the
 * range maps to: either a new name typed in or one of the node's existing names picked from a
 * combo. The constructor builds the form and fills the combo from the node. The two radio
 * listeners keep one mode active at a time. approve checks the input and, on success, stores the
 * range and name and disposes the dialog. Callers read getRange and getAbstractName after the
 * modal call returns; both stay null unless approve reaches its end.
 */
package com.ibm.focus.focusData.gui;

import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.RangeValue;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class MapRangeDialog extends UIUtil.CenteredDialog {

	private final JTextField fromBox;
	private final JTextField toBox;
	private final JTextField gapsBox;
	private final JTextField nameBox;
	
	/**
	 * The two radios are not in a ButtonGroup, so newSelected and exsitingSelected enforce mutual
	 * exclusion by hand.
	 */
	private JComboBox<String> abstractNamesCombo = new JComboBox<String>();;
	
	private JRadioButton newAbstractRadio = new JRadioButton("Map to new Abstract:");
	private JRadioButton exsitingAbstractRadio = new JRadioButton("Map to exsiting Abstract:");

	private List<String> existingAbstractNames;
	
	private JButton ok;
	private RangeValue range = null;
	private String abstractName = null;
	private ConcreteToAbstractTreePanel.MutableAttributeNode attributeNode;

	public MapRangeDialog(ConcreteToAbstractTreePanel.MutableAttributeNode node) {
		
		fromBox = new JTextField(4);
		toBox = new JTextField(4);
		gapsBox = new JTextField(4);
		nameBox = new JTextField(10);
		ok = new JButton("ok");

		setModal(true);

		attributeNode = node;
		Container cont = getContentPane();
		cont.add(new JLabel("Please enter range and gaps: "), BorderLayout.NORTH);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		JPanel boxesPanel = new JPanel();
		boxesPanel.add(new JLabel("From"));
		boxesPanel.add(fromBox, null);
		boxesPanel.add(new JLabel("To"));
		boxesPanel.add(toBox, null);
		boxesPanel.add(new JLabel("In Gaps Of"));
		boxesPanel.add(gapsBox, null);

		mainPanel.add(boxesPanel);
		
		JPanel newAbstractPanel = new JPanel(); 
		newAbstractPanel.add(newAbstractRadio);
		newAbstractPanel.add(nameBox);
		mainPanel.add(newAbstractPanel);
		
		JPanel exsitingAbstractPanel = new JPanel();
		exsitingAbstractPanel.add(exsitingAbstractRadio);
		exsitingAbstractPanel.add(abstractNamesCombo);
		mainPanel.add(exsitingAbstractPanel);
		
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.add(ok);
		mainPanel.add(buttonsPanel);

		newAbstractRadio.setSelected(true);
		abstractNamesCombo.setEnabled(false);
		
		// When the node has no names, the existing-name radio is disabled, leaving new-name mode
		// as the only choice.
		existingAbstractNames = attributeNode.getMultipleNames();
		if (existingAbstractNames.isEmpty())
			exsitingAbstractRadio.setEnabled(false);
		else
			for (String name : existingAbstractNames) {
				abstractNamesCombo.addItem(name);
			}


		ok.addActionListener(new ActionListener() {		
			@Override
			public void actionPerformed(ActionEvent e) {
				approve();
			}
		});

		newAbstractRadio.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				newSelected();
			}
		});

		exsitingAbstractRadio.addActionListener(new ActionListener() {		
			@Override
			public void actionPerformed(ActionEvent e) {
				exsitingSelected();
			}
		});

		cont.add(mainPanel);		

		pack();
	}

	/**
	 * Clicking an already-selected ungrouped radio deselects it, so this re-selects it and
	 * returns, preventing both modes from being off at once.
	 */
	protected void exsitingSelected() {
		if (!exsitingAbstractRadio.isSelected()) {
			exsitingAbstractRadio.setSelected(true);
			return;
		}
		newAbstractRadio.setSelected(false);
		nameBox.setEnabled(false);
		abstractNamesCombo.setEnabled(true);
		
	}

	protected void newSelected() {
		if (!newAbstractRadio.isSelected()) {
			newAbstractRadio.setSelected(true);
			return;
		}
		exsitingAbstractRadio.setSelected(false);
		nameBox.setEnabled(true);
		abstractNamesCombo.setEnabled(false);
		
	}

	public RangeValue getRange() {
		return range;
	}
	
	public String getAbstractName() {
		return abstractName;
	}
	

	protected void approve() {
		try {
			
			// A NumberFormatException thrown while building or validating the range is reported
			// below as "Empty or non-integer fields".
			RangeValue tentativeRange = new RangeValue(fromBox.getText().trim(), toBox.getText().trim(), gapsBox.getText().trim());
			tentativeRange.validate();
			// The new range is checked against every range already on the node; the first overlap
			// aborts through the exception handler, which shows that range in the message.
			for (RangeValue otherRange : attributeNode.getAllRanges()){
				if (otherRange.overlaps(tentativeRange)){
					throw new RangeValue.InvalidRangeException("Range overlaps with another range : " + otherRange.toString());
				}
			}
			if (newAbstractRadio.isSelected()){
				String tentativeName = nameBox.getText().trim();
				// New names are checked in this order: duplicate of an existing name, empty, then
				// "NULL" in any case. Each failure shows an error and returns, leaving the dialog
				// open for correction.
				if (existingAbstractNames.contains(tentativeName)){
					GeneralExceptionHandler.showErrorMessageDialog(this, "Abstract Name Alreay exist");
					return;
				}
				if (tentativeName.isEmpty()){
					GeneralExceptionHandler.showErrorMessageDialog(this, "Abstract Name can't be Empty");
					return;
				}
				if (tentativeName.equalsIgnoreCase("NULL")){
					GeneralExceptionHandler.showErrorMessageDialog(this, tentativeName + " is illegal abstract name");
					return;
				}
				abstractName = tentativeName;
			}
			
			else
				abstractName = (String) abstractNamesCombo.getSelectedItem();
			// The range is stored only after the name is accepted, so range and name are set
			// together.
			this.range = tentativeRange;
		}
		catch (RangeValue.InvalidRangeException e){
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			return;
		}
		catch (NumberFormatException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, "Empty or non-integer fields");
			return;
		}

		// Only the success path reaches dispose; every error path returns first, keeping the modal
		// dialog open.
		dispose();
		
	}
	

}

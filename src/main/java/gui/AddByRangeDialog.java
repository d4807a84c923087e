package gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import model.ATCExplicitValueMapping;
import model.RangeValue;

import com.ibm.focus.gui.utils.GeneralExceptionHandler;

/**
 * A UI that lets the user add a range of values to the concrete
 * set, and set its gaps and weight.*/
public class AddByRangeDialog extends JDialog {
	
	private final JTextField fromBox;
	private final JTextField toBox;
	private final JTextField gapsBox;
	private final JTextField weightBox;
	
	private RangeValue newValue; //the new value that was added
	private List<String> values;
	
	/**
	 * Modal, so showing it blocks the caller until dispose. getRangeValue is then null unless Ok
	 * succeeded.
	 */
	public AddByRangeDialog(JDialog owner, String title, List<String> vals) {
		super(owner, title, true);
		fromBox = new JTextField(4);
		toBox = new JTextField(4);
		gapsBox = new JTextField(4);
		weightBox = new JTextField(4);
		newValue = null;
		values = vals;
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
		// Prefilled so a range can be added without choosing a weight.
		weightBox.setText(ATCExplicitValueMapping.WeightedValue.DEFUALT_WEIGHT.toString());
		cont.add(boxesPanel, BorderLayout.CENTER);
		
		
		JPanel buttonsPanel = new JPanel();		
		JButton okButton = new JButton("Ok");
		okButton.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent e) {
				approve();
			}
		});
		buttonsPanel.add(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttonsPanel.add(cancelButton);
		cont.add(buttonsPanel, BorderLayout.SOUTH);
		
		setLocation(100, 100);
		pack();
	}
	
	
	// Tries to construct a RangeValue object according to the current
	//settings of the range values.
	//Will only succeed if no value in the concrete values set overlaps with this range.
	protected void approve() {
		try {
			RangeValue tentativeValue = 
				new RangeValue(fromBox.getText().trim(),
						toBox.getText().trim(),
						gapsBox.getText().trim(),
						weightBox.getText().trim());
			// Range validity is checked before overlap, so the overlap tests see a well-formed
			// range.
			tentativeValue.validate();
			// Every existing concrete value is tested; the first overlap aborts.
			for (String value : values) {
				if (tentativeValue.overlaps(value))
					throw new RangeValue.InvalidRangeException("Range overlaps with an existing value: " + value);
			}
			// Assigned only after all checks pass. A failed attempt leaves the result null and the
			// dialog open for correction.
			newValue = tentativeValue;
			dispose();
		} catch (RangeValue.InvalidRangeException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
		} catch (NumberFormatException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, "Empty or non-integer fields");
		}
	}


	//The new range value to add
	public RangeValue getRangeValue() {
		return newValue;
	}

}

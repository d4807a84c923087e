/*
 * Edits the font of a given text area through a family combo box, a size spinner and bold and
 * italic check boxes. Every change to a control calls updateFont, which builds a Font from all the
 * controls, applies it to the text area, stores it in the static lastFont and saves name, size and
 * style through PreferencesHandler. Construction first loads the font saved in the preferences,
 * then sets the controls from it, and finishes with one updateFont so that the stored and saved
 * state match the controls.
 */
package com.ibm.focus.gui.utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FontPanel extends JPanel {


	private Font currentFont;
	/**
	 * Shared by all FontPanel instances; the constructor uses it to choose which font the controls
	 * start from.
	 */
	private static volatile Font lastFont;
	private JComboBox<String> fontNameComboBox;
	private JSpinner sizeSpinner;
	private JCheckBox boldCheckBox;
	private JCheckBox italicCheckBox;
	private final JTextArea fontOwner;
	
	public FontPanel(JTextArea fontOwner) {
		this.fontOwner = fontOwner;
		updateFontFromConfigurationFile();
		//get list of fonts
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String[] fontFamilies = env.getAvailableFontFamilyNames();
		
		//populate list field
		fontNameComboBox = new JComboBox<String>(fontFamilies);
 		// An item change fires both a deselect and a select event, so updateFont can run twice for
 		// one user change.
 		fontNameComboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				updateFont();
			}
		});
 		JPanel fontNamePanel = new JPanel();
 		fontNamePanel.add(new JLabel("Name"));
 		fontNamePanel.add(fontNameComboBox);
 		
 		//size
 		sizeSpinner = new JSpinner();
 		// The spinner gets a fixed width of 60 pixels and the combo box's height, so the two line
 		// up.
 		sizeSpinner.setPreferredSize(new Dimension(60, fontNameComboBox.getPreferredSize().height));
 		sizeSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				updateFont();
			}
		});
 		JPanel fontSizePanel = new JPanel();
 		fontSizePanel.add(new JLabel("Size"));
 		fontSizePanel.add(sizeSpinner);

 		//style
 		JPanel fontStylePanel = new JPanel();
 		boldCheckBox = new JCheckBox("Bold");
 		boldCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateFont();
			}
		});
 		italicCheckBox = new JCheckBox("Italic");
 		italicCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateFont();
			}
		});

 		fontStylePanel.add(boldCheckBox, BorderLayout.NORTH);
 		fontStylePanel.add(italicCheckBox, BorderLayout.SOUTH);
 		
 		setBorder(BorderFactory.createTitledBorder("Font"));
		add(fontNamePanel, BorderLayout.EAST);
		add(fontSizePanel, BorderLayout.CENTER);
		add(fontStylePanel, BorderLayout.WEST);
		// Sets lastFont from the preferences, so the controls below start from the saved font.
		updateFontFromConfigurationFile();
 		Font defaultFont = lastFont == null? fontOwner.getFont() : lastFont;
 		String family = defaultFont.getFamily();
		// If the font's family is not among the installed families, index stays 0 and the first
		// family is selected.
		int index = 0;
 		for (int i = 0; i < fontFamilies.length; i++) {
			if (fontFamilies[i].equals(family)){
				index = i;
				break;
			}
		}
		// These setters can fire the listeners before every control holds its final value; the
		// check box setters fire no action events, which is why updateFont is called explicitly at
		// the end.
		fontNameComboBox.setSelectedIndex(index);
 		sizeSpinner.setValue(defaultFont.getSize());
 		boldCheckBox.setSelected(defaultFont.isBold());
 		italicCheckBox.setSelected(defaultFont.isItalic());
 		
 		currentFont = defaultFont;
 		updateFont();
 		
	}
	
	private void updateFont() {
		if (currentFont == null) return;
	
		String fontName = fontNameComboBox.getSelectedItem().toString();
		// The spinner value is parsed from its text; a non-integer value throws
		// NumberFormatException.
		int fontSize = new Integer(sizeSpinner.getValue().toString());
		// Style bits are combined with OR. Example: bold and italic give Font.BOLD | Font.ITALIC =
		// 1 | 2 = 3, and neither gives Font.PLAIN (0).
		int fontStyle = (boldCheckBox.isSelected()? Font.BOLD :0) |(italicCheckBox.isSelected()? Font.ITALIC: 0);
		//update font
		currentFont = new Font(fontName, fontStyle, fontSize);;
	
		//update the consumer of the font panel
		fontOwner.setFont(currentFont);
		lastFont = currentFont;
		// These keys must match the ones read in updateFontFromConfigurationFile; the preferences
		// are saved after every change.
		PreferencesHandler.setValue("fontName", currentFont.getName());
		PreferencesHandler.setValue("FontSize", String.valueOf(currentFont.getSize()));
		PreferencesHandler.setValue("FontStyle", String.valueOf(currentFont.getStyle()));
		PreferencesHandler.savePreferences();		
	}
	
	/**
	 * A missing or non-numeric size or style makes new Integer throw NumberFormatException, which
	 * is turned into an AssertionError, so the constructor fails.
	 */
	private void updateFontFromConfigurationFile() {
		try{
			String fontName = PreferencesHandler.getValue("fontName");
			int fontSize = new Integer(PreferencesHandler.getValue("FontSize"));
			int fontStyle = new Integer(PreferencesHandler.getValue("FontStyle"));
			//update font
			currentFont = new Font(fontName, fontStyle, fontSize);;
	
			//update the consumer of the font panel
			fontOwner.setFont(currentFont);
			lastFont = currentFont;
		}catch (NumberFormatException e) {
			//never occur
			throw new AssertionError();
		}
	}
}

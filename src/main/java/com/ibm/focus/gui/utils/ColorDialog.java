/*
 * Edits the three coverage colors (uncovered, partial, covered) with radio buttons beside a color
 * chooser. init loads the current preference values into cache. The chooser's change listener
 * writes each picked color into cache under the key of the selected radio button, and
 * setRadioButtonsColors repaints the buttons from cache. Apply copies cache into
 * PreferencesHandler. Ok also saves the preferences and disposes the dialog. Closing the dialog by
 * any route reloads the preferences from file, so values that were applied but not saved are
 * dropped when the dialog closes.
 */
package com.ibm.focus.gui.utils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColorDialog extends UIUtil.CenteredDialog {

    /**
     * Maps each radio button's padded title to its preference key. The titles must match the
     * button texts exactly because setRadioButtonsColors looks them up by getText. Sorting puts
     * "Covered   " first.
     */
    SortedMap<String, String> table = new TreeMap<String, String>();
    /**
     * Working copy of the colors keyed by preference key, as strings Color.decode accepts; chooser
     * picks are stored as decimal RGB ints.
     */
    SortedMap<String, String> cache = new TreeMap<String, String>();
    /**
     * Title of the checked radio button; the chooser listener uses it to choose which cache entry
     * receives the color.
     */
    String selectedOption;
    private final Frame owner;
    private ButtonGroup group;

    private void setDefaultColors() {
        cache.put("uncovered",PreferencesHandler.getDefaultValue("uncovered"));
        cache.put("partial",  PreferencesHandler.getDefaultValue("partial"));
        cache.put("covered",  PreferencesHandler.getDefaultValue("covered"));
    }

    /**
     * Pushes the working colors into PreferencesHandler without saving them; only the Ok path
     * calls savePreferences.
     */
    private void apply() {
      PreferencesHandler.setValue("uncovered", cache.get("uncovered"));
      PreferencesHandler.setValue("partial",   cache.get("partial"));
      PreferencesHandler.setValue("covered",   cache.get("covered"));
    }
	
    public ColorDialog(Frame owner) {
        super(owner, "Color scheme");
        this.owner=owner;
        setSize(600, 400);
        // Must run before the widgets are built, because firstKey and the radio button loop read
        // table, and the color lookups read cache.
        init();

        Container contentPane = getContentPane();

        Box colorChooserBox = new Box(BoxLayout.X_AXIS);
        Box optionsPanel = new Box(BoxLayout.Y_AXIS);
        
        // the schema colors are reloaded on closing the panel
        addWindowListener(new WindowAdapter(){
          @Override
          public void windowClosed(WindowEvent e) {
            // Runs after dispose, for Ok and Cancel alike. After Cancel, values changed only by
            // Apply are replaced by the values loaded from file.
            PreferencesHandler.loadFromFile();
            if (null != ColorDialog.this.owner) {
              ColorDialog.this.owner.repaint();
            }
          }
        });

        // radio buttons
        group = new ButtonGroup();

        //color chooser preview
        final JColorChooser chooser = new JColorChooser();
        JLabel previewLabel = new JLabel("applies to all reports",
                SwingConstants.CENTER);
        previewLabel.setFont(new Font("Serif", Font.BOLD | Font.ITALIC, 48));
        previewLabel.setSize(previewLabel.getPreferredSize());
        previewLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
        chooser.setPreviewPanel(previewLabel);
        chooser.getSelectionModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                String key = table.get(selectedOption);
                // setColor calls also fire this, so each programmatic chooser update writes its
                // own color back into cache and refreshes the buttons.
                cache.put(key, String.valueOf(chooser.getColor().getRGB()));
                setRadioButtonsColors();
                
            }
        });
        

        // Set before the loop because the listener added above fires on the loop's setColor, and
        // it needs a non-null selectedOption to find its key.
        selectedOption = table.firstKey();
        for (Map.Entry<String, String> entry : table.entrySet()) {
            final String title = entry.getKey();
            final JRadioButton radioButton = new JRadioButton(title);
            final String value = entry.getValue();
            group.add(radioButton);
            optionsPanel.add(radioButton);
            radioButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (radioButton.isSelected()) {
                        // Updated before setColor so that the listener's write-back lands in the
                        // newly chosen option's cache entry, not the previous one's.
                        selectedOption=title;
                        Color c = Color.decode(cache.get(value));
                        chooser.setColor(c);

                    }
                }

            });
            if (title.equals(selectedOption)) {
                radioButton.setSelected(true);
                // At this point cache holds the same values as PreferencesHandler, because init
                // copied them just before.
                Color c = Color.decode(PreferencesHandler.getValue(value));
                chooser.setColor(c);
            }
        }

        colorChooserBox.add(optionsPanel);
        colorChooserBox.add(chooser);

        // buttons
        Box buttonsBox = new Box(BoxLayout.X_AXIS);
        
        JButton okButton = new JButton("Ok");
        okButton.addActionListener(new ActionListener() {
        	 public void actionPerformed(ActionEvent e) {
        	      apply();
        	      PreferencesHandler.savePreferences();
        	      dispose();
        	 }
        });

        
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
        	 public void actionPerformed(ActionEvent e) {
        	   // the schema color is reloaded on closing the panel
        	   dispose();
        	 }
        	});
        
        JButton restoreButton = new JButton("Restore defaults");
        restoreButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// Only cache is reset; the defaults reach PreferencesHandler only through Apply or
            	// Ok.
            	setDefaultColors();
                setRadioButtonsColors();
                chooser.setColor(Color.decode(cache.get(table.get(selectedOption))));
            }
        });

        JButton applyButton = new JButton("Apply");
        applyButton.addActionListener(new ActionListener() {
        	 public void actionPerformed(ActionEvent e) {
        	     apply();
        	      owner.repaint();
        	 }
        	});

        buttonsBox.add(okButton);
        buttonsBox.add(cancelButton);
        buttonsBox.add(applyButton);
        buttonsBox.add(restoreButton);

        Box mainBox = new Box(BoxLayout.Y_AXIS);
        mainBox.add(colorChooserBox);
        mainBox.add(buttonsBox);
        
        contentPane.add(mainBox);

        setRadioButtonsColors();
        pack();
    }

    private void init() {
    	table.put("Uncovered ", "uncovered");
    	table.put("Partial    ", "partial");
    	table.put("Covered   ", "covered");
        cache.put("uncovered", PreferencesHandler.getValue("uncovered"));
        cache.put("partial",   PreferencesHandler.getValue("partial"));
        cache.put("covered",   PreferencesHandler.getValue("covered"));
    }

    private void setRadioButtonsColors() {
        // Each button's text is mapped through table to its preference key. The background is set
        // to the cached color, and the foreground to getReverseColor of it.
        for (AbstractButton radioButton : Collections.list(group.getElements())) {
            String title = radioButton.getText();
            String key = table.get(title);
            Color color = Color.decode(cache.get(key));
            radioButton.setBackground(color);
            radioButton.setForeground(PreferencesHandler.getReverseColor(color));
        }
    }
}

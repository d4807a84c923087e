package com.ibm.focus.gui.rqm;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.GraphicalProgressMonitor;
import com.ibm.focus.gui.utils.PreferencesHandler;
import com.ibm.focus.rqm.RQMUtils;
import com.ibm.focus.utils.OperationInterruptedException;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * The panel for receiving RQM test planning categories names-values 
 */
public class RQMCategoriesPanel extends JPanel {
  /**
   * Preferences are keyed by each combo's name, "Category N" or "Value N", so saved entries follow
   * row position rather than content.
   */
  private final JDialog parentDialog;
	private JRadioButton andCondButton;
	private JRadioButton orCondButton;
	private ArrayList<JComboBox<String>> categoryNameFields = new ArrayList<JComboBox<String>>();
	private ArrayList<JComboBox<String>> categoryValueFields = new ArrayList<JComboBox<String>>();
	private JButton fetchCategoriesButton;
	private RQMUtils.RQMDetails rqmDetails = null;
	private RQMUtils.RQMTestCaseCategories testCaseCategories = null;
	private Box categoriesPanel;
	/**
	 * Highest "Category N" index that may be stored non-blank: found in preferences at construction
	 * and set to the row count by each savePreferences, which first blanks stored rows above the
	 * current count up to this.
	 */
	private int maxPreferencesCatNum;

	/**
	 * Do initialization.
	 * @param parent The dialog creating this panel
	 * @param panelTitle The title of the panel 
	 * @param showCondition If true the card should show "and/or" condition
	 */
	protected RQMCategoriesPanel(JDialog parent, String panelTitle, boolean showCondition) {
		super(new BorderLayout());
    parentDialog = parent;
		
		categoriesPanel = new Box(BoxLayout.Y_AXIS);
		categoriesPanel.setBorder(BorderFactory.createTitledBorder(panelTitle));
		
		ButtonGroup andOrConditionButtonGroup = new ButtonGroup();
		andCondButton = new JRadioButton("AND condition");
		andCondButton.setEnabled(true);
		andCondButton.setSelected(true);
		andOrConditionButtonGroup.add(andCondButton);
		orCondButton = new JRadioButton("OR condition");
		orCondButton.setEnabled(true);
		orCondButton.setSelected(false);
		andOrConditionButtonGroup.add(orCondButton);
		
		// With the buttons hidden nothing can change the selection, so isAndCondition stays true.
		if (showCondition == false) {
			andCondButton.setVisible(false);
			orCondButton.setVisible(false);
		}

		// Buttons
		final Box catButtonsBox = new Box(BoxLayout.X_AXIS);
		catButtonsBox.add(andCondButton);
		catButtonsBox.add(orCondButton);
		
		// Button to fetch categories from RQM server
		fetchCategoriesButton = new JButton("Fetch");
		fetchCategoriesButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				(new FetchCategoriesThread()).start();
			}
		});
		// Stays disabled until setRqmDetails receives non-null details.
		fetchCategoriesButton.setEnabled(false);
		catButtonsBox.add(fetchCategoriesButton);
		
		// create Category button:
		JButton addCatButton = new JButton("Add Row");
    addCatButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        addCategory();
      }
    });
    addCatButton.setEnabled(true);
    catButtonsBox.add(addCatButton);
    // remove Category button:
    JButton remCatButton = new JButton("Remove Row");
    remCatButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        removeCategory();
      }
    });
    remCatButton.setEnabled(true);
    catButtonsBox.add(remCatButton);
    // The button box is the first child, so every later child is a category row; removeCategory
    // relies on this.
    categoriesPanel.add(catButtonsBox);
    
    // Create and fill the categories name-value field rows:
		int i = 0, numToCreate = findNumCategoriesToCreate();
		while (i < numToCreate) {
			addCategory();
			i++;
		}
		
		JPanel mainPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbConstraints = new GridBagConstraints();
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.gridwidth = 4;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 0;
		gbConstraints.weightx = 0.0;
		gbConstraints.weighty = 0.0;
		mainPanel.add(categoriesPanel, gbConstraints);
		
		add(mainPanel, BorderLayout.WEST);
	}

  /**
   * Removes the last row. The panel's last child is that row's box because rows are only ever
   * appended after the button box.
   */
  private void removeCategory() {
    int catIndex = categoryNameFields.size() - 1;
    if (catIndex < 0) {
      return;
    }
    categoryNameFields.remove(catIndex);
    categoryValueFields.remove(catIndex);
    categoriesPanel.remove(categoriesPanel.getComponentCount() - 1);
    parentDialog.repaint();
    // Pack so the dialog shrinks to fit the remaining rows.
    parentDialog.pack();
  }

  /**
	 * Find the number of category name-value combo-boxes to create.<p/>
	 * Get the highest category index ("Category N" key) from the preferences file. 
	 * @return The number to create (an integer always larger than 0)
	 */
	private int findNumCategoriesToCreate() {
		Enumeration<?> prefNames = PreferencesHandler.getKeys();
		maxPreferencesCatNum = 0;
		while (prefNames.hasMoreElements()) {
			String name = (String) prefNames.nextElement();
			// Only keys with a non-blank value count, so entries blanked by savePreferences do not
			// bring rows back. Example: "Category 1"="a$b" and "Category 3"="" give 1.
			if (name.startsWith("Category ")) {
				int catNum = Integer.valueOf(name.substring(name.indexOf(" ") + 1));
				String catNameValues = PreferencesHandler.getValue(name);
				if ((catNum > maxPreferencesCatNum) &&
							(catNameValues != null) &&
							(catNameValues.trim().length() > 0)){
					    maxPreferencesCatNum = catNum;
				}
			}
		}
		// Always at least one row, even with no saved categories.
		return (maxPreferencesCatNum == 0 ? 1 : maxPreferencesCatNum);
	}

	/**
	 * Create a new "category name" - "category value" combo-boxes row and insert it to the panel
	 */
	private void addCategory() {
		final int catIndex = categoryNameFields.size(); 
		// category name:
		JComboBox<String> nameField = new JComboBox<String>();
		JComboBox<String> valField = new JComboBox<String>();

		// Labels are 1-based: the first row (catIndex 0) is "Category 1".
		String nameLabel = new StringBuilder("Category ").append(catIndex + 1).toString();
		JLabel nameLabelField = new JLabel(nameLabel);
		// The name doubles as the preferences key read by fillComboFieldFromPreferences and
		// written by savePreferencesForComboField.
		nameField.setName(nameLabel);
		nameField.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// The source is the category name combo-box whose selection changed
				int index = categoryNameFields.indexOf(e.getSource());
				updateCatValuesCombo(index);
			}
		});
		nameField.setEditable(true);

		// category value:
		String valLabel = new StringBuilder("Value ").append(catIndex + 1).toString();
		JLabel valLabelField = new JLabel(valLabel);
		valField.setName(valLabel);
		valField.setEditable(true);
		
		// Both combos must be in the lists before filling. The first addItem selects that item and
		// fires the listener, which looks up this row by indexOf and reads categoryValueFields at
		// that index.
		categoryNameFields.add(nameField);
		categoryValueFields.add(valField);
		fillCategoryNameCombo(nameField);
		fillCategoryValueCombo(valField);
		
		Box rowBox = new Box(BoxLayout.X_AXIS);
		rowBox.add(nameLabelField);
		rowBox.add(nameField);
		rowBox.add(valLabelField);
		rowBox.add(valField);
		categoriesPanel.add(rowBox);
    parentDialog.repaint();
    parentDialog.pack();
	}

	/**
	 * Fill the category values combo-box.<p/>
	 * If categories names and values information has not been previously fetched from RQM 
	 * then read it from the preferences file.
	 * @param valField
	 */
	private void fillCategoryValueCombo(JComboBox<String> valField) {
		// Once categories have been fetched, this does nothing; the name combo's item listener
		// fills the values for the selected name.
		if (testCaseCategories == null) {
			fillComboFieldFromPreferences(valField);
		}
	}

	/**
	 * Change the category values combo-box according to the currently 
	 * selected category name in the category name combo-box
	 * @param index The index of the combo-box pair (counting from zero)
	 */
	private void updateCatValuesCombo(int index) {
		// Before a fetch, value combos keep their preference entries and are never rebuilt here.
		if (testCaseCategories == null) {
			return;
		}
		JComboBox<String> valField = categoryValueFields.get(index);
		// Runs on both deselect and select events. Each call clears and refills, so the result
		// always matches the current selection.
		valField.removeAllItems();
		String catName = (String) categoryNameFields.get(index).getSelectedItem();
		if (catName == null || (catName.trim().length() == 0)) {
			return;
		}
		SortedSet<String> values = testCaseCategories.getCategoryValues(catName);
		for (String val : values) {
			valField.addItem(val);
		}
	}
	
	/**
	 * Fill the category name combo-box.<p/>
	 * If categories names and values information has not been previously fetched from RQM 
	 * then read it from the preferences file.
	 * @param nameField
	 */
	private void fillCategoryNameCombo(JComboBox<String> nameField) {
		if (testCaseCategories != null) {
			SortedSet<String> names = testCaseCategories.getCategoryNames();
			for (String catName : names) {
				nameField.addItem(catName);
			}
		} 
		else {
			fillComboFieldFromPreferences(nameField);
		}
	}

	/**
	 * Fill the given combo-box with the values stored in the corresponding preferences entry 
	 * @param field The combo-box field to populate
	 */
	private void fillComboFieldFromPreferences(JComboBox<String> field) {
		final String preferencesKey = field.getName();
		String prefsList = PreferencesHandler.getValue(preferencesKey);
		if (prefsList != null) {
			// The delimiter is wrapped in a regex character class, so "$" is matched literally
			// instead of as an end anchor.
			String[] prefsValues = prefsList.split("[" + RQMDetailsPanel.PREF_LIST_DELIMITER + "]");
			if (prefsValues.length > 0) {
				// The first stored entry is the one that was selected at save time and the rest are
				// the items, so only the rest are added and the first becomes the selection again.
				// The combo is already editable, so a selection that is not among the items is kept.
				String defaultValue = prefsValues[0];
				for (int i = 1; i < prefsValues.length; i++) {
					field.addItem(prefsValues[i]);
				}
				field.setSelectedItem(defaultValue);
			}
		}
	}
	
	/**
	 * Set the RQM details information (connection and credentials) for this card.
	 * @param rqmDetails The RQM details received from the main window
	 */
	void setRqmDetails(RQMUtils.RQMDetails rqmDetails) {
		this.rqmDetails = rqmDetails;
		fetchCategoriesButton.setEnabled(rqmDetails != null);
	}

	/**
	 * @return True iff the filtering information should be treated as an AND condition
	 */
	boolean isAndCondition() {
		return andCondButton.isSelected();
	}
	
	/**
	 * @return The Map that contains the RQM filter category-values description.<p/>
	 * The keys of the map are the category names, and the values are sets of strings containing the
	 * values entered for the category. 
	 */
	Map<String, Set<String>> getCategoriesMap() {
		// Names and values are trimmed, and rows that share a name merge into one set. Example:
		// ("OS","Linux") and (" OS ","Win") give {OS=[Linux, Win]}. Rows with a null or blank part
		// are skipped.
		Map<String, Set<String>> filter = new HashMap<String, Set<String>>();
		for (int i = 0; i < categoryNameFields.size(); i++) {
			String name = (String)categoryNameFields.get(i).getSelectedItem();
			String value = (String)categoryValueFields.get(i).getSelectedItem();
			if (name != null && value != null && 
					name.trim().length() > 0 && value.trim().length() > 0) {
				Set<String> catValues = filter.get(name.trim());
				if (catValues == null) {
					catValues = new HashSet<String>();
					filter.put(name.trim(), catValues);
				}
				catValues.add(value.trim());
			}
		}
		return filter;	
	}

	void savePreferences() {
		int i = 0;
		for (i = 0; i < categoryNameFields.size(); i++) {
			savePreferencesForComboField(categoryNameFields.get(i));
			savePreferencesForComboField(categoryValueFields.get(i));
		}
		// Delete remaining preferences if required 
		for (; i < maxPreferencesCatNum; i++) {
			PreferencesHandler.setValue(new StringBuilder("Category ").append(i + 1).toString(), "");
			PreferencesHandler.setValue(new StringBuilder("Value ").append(i + 1).toString(), "");
		}
		maxPreferencesCatNum = categoryNameFields.size();
		PreferencesHandler.savePreferences();
	}

	private void savePreferencesForComboField(JComboBox<String> field) {
		final String selected = (String) field.getSelectedItem();
		// With no selection the key is left as it was stored before.
		if (selected == null) {
			return;
		}
		// The selection is written first and then every item, so a selected "B" among items
		// "A","B" is stored as "B$A$B".
		StringBuilder listBuilder = new StringBuilder(
				new StringBuilder(String.valueOf((String) field.getSelectedItem()))
				.append(RQMDetailsPanel.PREF_LIST_DELIMITER).toString());
		for (int i = 0; i < field.getItemCount(); i++) {
			listBuilder.append(new StringBuilder(String.valueOf((String) field.getItemAt(i)))
			.append(RQMDetailsPanel.PREF_LIST_DELIMITER).toString());
		}
		// The delimiter is a single character, so one deleteCharAt removes the trailing one.
		listBuilder.deleteCharAt(listBuilder.length() - 1); // Delete last delimiter
		PreferencesHandler.setValue(field.getName(), listBuilder.toString());
	}
	
	/**
	 * A thread that asynchronously communicates with the RQM server and fetches the
	 * test case category names and values 
	 */
  private class FetchCategoriesThread extends Thread {

    private GraphicalProgressMonitor progressListener = null;

    @Override
    public void run() {
      final Cursor saveCursor = RQMCategoriesPanel.this.getCursor();
      RQMCategoriesPanel.this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
      RQMUtils rqmUtils = null;
      try {
        rqmUtils = new RQMUtils(rqmDetails);
        // Display a busy window to the user:
        progressListener = new GraphicalProgressMonitor(RQMCategoriesPanel.this, "", "", 10);
        // Assigned before the refill so fillCategoryNameCombo uses the fetched names. Rows added
        // later also use them instead of preferences.
        testCaseCategories = rqmUtils.readTestCaseCategories(progressListener);
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            for (int i = 0; i < categoryNameFields.size(); i++) {
              categoryNameFields.get(i).removeAllItems();
              categoryValueFields.get(i).removeAllItems();
            }
            for (int i = 0; i < categoryNameFields.size(); i++) {
              // Only names are filled here; the first addItem selects a name, and the listener then
              // fills that row's values.
              fillCategoryNameCombo(categoryNameFields.get(i));
            }
            parentDialog.repaint();
            parentDialog.pack();
          }
        });
      } catch (IOException e) {
        GeneralExceptionHandler.showErrorMessageDialog(RQMCategoriesPanel.this, "IO exception: "
            + e.getMessage());
      } catch (ErrorMessageException ex) {
        ex.showMessageDialog(RQMCategoriesPanel.this);
      } catch (OperationInterruptedException e) {
        // Operation interrupted by user
        JOptionPane.showMessageDialog(RQMCategoriesPanel.this,
          String.format("Fetching category names and values from RQM interrupted."));
      } finally {
        // Restores the cursor on success and on every failure path.
        RQMCategoriesPanel.this.setCursor(saveCursor);
      }
    }
  }
}

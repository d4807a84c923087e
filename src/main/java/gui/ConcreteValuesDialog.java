/*
 * A modal dialog that sets how one abstract value maps to concrete values: either an explicit list
 * of weighted concrete values or one of the named custom mappings in belvoDex. The combo box picks
 * the kind. Choosing the explicit entry goes through mappingSelectionChanged to
 * explicitMappingSelected, which builds the table panel once and shows it in the center. Table
 * edits change only the working list concreteValues. ok() commits that list into the explicit
 * mapping, or builds a custom mapping, and then stores the result in the model or removes it.
 * Every action that changes the list first calls stopEditing, so a cell that is still being typed
 * into is written before the list changes.
 */
package gui;

import exceptions.ErrorMessageException;

import gui.AbstractModelScreen.CustomATCWithName;
import gui.utils.UIUtil;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.CellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import model.ATCCustomValueMapping;
import model.ATCExplicitValueMapping;
import model.ATCExplicitValueMapping.WeightedValue;
import model.ATCModel;
import model.ATCValueMapping;
import model.AbstractToConcreteMapping;
import model.RangeValue;

import com.ibm.focus.gui.utils.GeneralExceptionHandler;

@SuppressWarnings("serial")
public class ConcreteValuesDialog extends UIUtil.CenteredDialog {

  private static final int GAP = 10;
  /**
   * The mapping being edited. ok() replaces it with the chosen result before writing it to the
   * model.
   */
  private ATCValueMapping currentValueMapping;
  /**
   * Set from the constructor argument when that is explicit, otherwise created on first selection
   * of the explicit entry, and then kept for the life of the dialog.
   */
  private ATCExplicitValueMapping currExplicitValueMapping;
  /**
   * The working copy shown by the table. It is committed only in ok(), so Cancel leaves the
   * mapping untouched.
   */
  private List<WeightedValue> concreteValues;
  private List<CustomATCWithName> belvoDex;


  static final int VALSTABLE_VAL_COLUMN = 0;
  static final int VALSTABLE_WEIGHT_COLUMN = 1;
  static final int VALSTABLE_NUM_COLUMNS = 2;

  ConcreteValuesTableModel concreteValuesData;
  JTable concreteValuesTable;
  private ATCModel model;

  private static final String EXPLICIT_MAPPING_NAME = "Explicit Mapping";
  private static final int EXPLICIT_MAPPING_NAME_INDEX = 0;
  private final String[] mappingsNames;
  private final JComboBox<String> mappingNamesCombo;
  private JButton deleteButton;
  private JButton addButton;
  private JButton addRangeButton;

  private JPanel mainContainer = new JPanel();
  private JPanel explicitMappingPanel;
  private boolean isExplicitMappingSelected;

  public ConcreteValuesDialog(Window owner, ATCValueMapping currentValueMapping, List<CustomATCWithName> availableBelvoDex, ATCModel model) {
    super(owner, "Concrete values mapping for abstract value : " + currentValueMapping.getAbstractValue(), true);
    this.currentValueMapping = currentValueMapping;
    this.model = model;
    this.belvoDex = availableBelvoDex;
    // Combo index 0 is always the explicit mapping, and custom mapping i sits at index i+1. ok()
    // subtracts 1 to get back to belvoDex.
    mappingsNames = new String[belvoDex.size() + 1];
    mappingsNames[0] = EXPLICIT_MAPPING_NAME;
    for (int i = 0; i < belvoDex.size(); i++) {
      mappingsNames[i+1] = belvoDex.get(i).name;
    }
    mappingNamesCombo = new JComboBox<>(mappingsNames);

    // The constructor keeps this flag in step with the initial combo selection, and
    // mappingSelectionChanged keeps it in step after that. stopEditing and ok() branch on it.
    isExplicitMappingSelected = currentValueMapping instanceof ATCExplicitValueMapping;
    mainContainer.setLayout(new BorderLayout());
    if (!isExplicitMappingSelected) {
      String mappingName = ((ATCCustomValueMapping) currentValueMapping).getName();
      int mappingNameIndex = -1;
      for (int i = 0; i < mappingsNames.length; i++) {
        if (mappingsNames[i].equals(mappingName)) {
          mappingNameIndex = i;
          break;
        }
      }
      assert(mappingNameIndex != -1);//If this assertion fails - somehow we decided to use a custom mapping that doesn't exist
      mappingNamesCombo.setSelectedIndex(mappingNameIndex);
    } else {
      // This is the only path that starts with an existing explicit mapping, so the table shows
      // its current values.
      currExplicitValueMapping = (ATCExplicitValueMapping) currentValueMapping;
      mappingNamesCombo.setSelectedIndex(EXPLICIT_MAPPING_NAME_INDEX);
      explicitMappingSelected();
    }
    // The listener is added only after the initial setSelectedIndex calls, so setting up the
    // dialog does not run mappingSelectionChanged.
    mappingNamesCombo.addActionListener(new ActionListener() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        mappingSelectionChanged();
      }
    });
    JPanel buttonsPanel = new JPanel();
    JButton okButton = new JButton("Ok");
    okButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        ok();
      }
    });
    buttonsPanel.add(okButton, null);
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    buttonsPanel.add(cancelButton, null);
    mainContainer.add(buttonsPanel, BorderLayout.SOUTH);
    mainContainer.add(mappingNamesCombo, BorderLayout.NORTH);
    ((BorderLayout)mainContainer.getLayout()).setHgap(GAP);
    ((BorderLayout)mainContainer.getLayout()).setVgap(GAP);
    getContentPane().add(mainContainer);
    pack();
  }

  /**
   * Precondition: currExplicitValueMapping is non-null, which explicitMappingSelected makes sure
   * of. The panel, buttons and table are built here only once.
   */
  private void initExplicitMappingPanel() {
    assert(currExplicitValueMapping != null);
    addButton = new JButton("Add"); 
    addButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        addValue();
      }
    });
    deleteButton = new JButton("Delete");
    deleteButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        delete();
      }
    });
    deleteButton.setEnabled(false); // nothing is selected on creation
    addRangeButton = new JButton("Add a Ranged Value");
    addRangeButton.addActionListener(new ActionListener() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        addRange();
      }
    });
    // Any ErrorMessageException is turned into an AssertionError, so a presentation failure here
    // ends the dialog setup instead of showing a message.
    try {
      concreteValues = currExplicitValueMapping.getConcreteValuesPresentation(true);
    } catch (ErrorMessageException e) {
      throw new AssertionError();
    }
    concreteValuesData = new ConcreteValuesTableModel();
    concreteValuesTable = new JTable(concreteValuesData);
    concreteValuesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

      public void valueChanged(ListSelectionEvent e) {
        // Intermediate events fired while a drag selection is in progress are skipped, and only
        // the settled selection updates the buttons.
        if (e.getValueIsAdjusting()) return;
        updateButtons();
      }
    });
    explicitMappingPanel = new JPanel();
    explicitMappingPanel.setLayout(new BorderLayout ());
    Box rightPanel = new Box(BoxLayout.Y_AXIS);
    rightPanel.add(addButton, null);
    rightPanel.add(deleteButton, null);
    rightPanel.add(addRangeButton, null);
    explicitMappingPanel.add(rightPanel, BorderLayout.EAST);
    explicitMappingPanel.add(new JScrollPane(concreteValuesTable), BorderLayout.WEST);
  }

  private void explicitMappingSelected() {
    if (currExplicitValueMapping == null) {
      // When the dialog opened on a custom mapping, this starts an empty explicit mapping for the
      // same attribute and abstract value.
      currExplicitValueMapping = new ATCExplicitValueMapping(currentValueMapping.getAttributeName(), currentValueMapping.getAbstractValue());
    }
    if (explicitMappingPanel == null) {
      initExplicitMappingPanel();
    }
    // Adding to CENTER replaces whatever was there. The same panel and list are reused, so rows
    // typed earlier are still present after switching away and back.
    mainContainer.add(explicitMappingPanel, BorderLayout.CENTER);
  }

  protected void mappingSelectionChanged() {
    String mappingName = (String) mappingNamesCombo.getSelectedItem();
    // The explicit entry is recognized by comparing its display name, not its index.
    isExplicitMappingSelected = mappingName.equals(EXPLICIT_MAPPING_NAME);
    if (isExplicitMappingSelected) {
      explicitMappingSelected();
    } else if (explicitMappingPanel != null) {
      // The panel is only detached, not discarded, so its edits remain if the user returns to the
      // explicit entry.
      mainContainer.remove(explicitMappingPanel);
    }
    mainContainer.repaint();
    pack(); // Resize window to fit
  }

  protected void updateButtons() {
    boolean someValueSelected = !concreteValuesTable.getSelectionModel().isSelectionEmpty();
    deleteButton.setEnabled(someValueSelected);
  }

  protected void ok() {
    // If the active cell edit cannot be committed, for example text that the Integer editor
    // rejects in the Weight column, ok() returns and the dialog stays open.
    boolean stopped = stopEditing();
    if (!stopped) return;
    if (isExplicitMappingSelected) {
      try {
        currExplicitValueMapping.updateConcreteValuesFromPresentation(concreteValues);
      } catch (ErrorMessageException e) {
        // A validation failure is shown as a message, and the dialog stays open so the user can
        // correct the rows.
        GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
        return;
      }
      currentValueMapping = currExplicitValueMapping;
    } else {
      // Update current mapping
      int selectedIndex = mappingNamesCombo.getSelectedIndex() - 1;
      // Combo index minus one gives the belvoDex index. For example, combo index 2 gives
      // belvoDex.get(1).
      String mappingName = belvoDex.get(selectedIndex).name;
      AbstractToConcreteMapping mapping = belvoDex.get(selectedIndex).customMapping;
      String attribute = currentValueMapping.getAttributeName();
      String value = currentValueMapping.getAbstractValue();
      currentValueMapping = new ATCCustomValueMapping(model.getATCModelName(), attribute, value, mapping, mappingName);
    }
    // When the resulting mapping reports isEmpty, the model entry for this attribute and abstract
    // value is removed instead of stored.
    if (currentValueMapping.isEmpty()) {
      model.removeATCValueMapping(currentValueMapping.getAttributeName(), currentValueMapping.getAbstractValue());
    } else {
      model.addATCValueMapping(currentValueMapping);
    }
    dispose();
  }

  protected void addRange() {
    stopEditing();
    // The values already in the table, after the edit committed above, are handed to
    // AddByRangeDialog.
    List<String> values = new ArrayList<>(concreteValues.size());
    for (WeightedValue value : concreteValues) {
      values.add(value.getValue());
    }
    AddByRangeDialog addRangeDialog = new AddByRangeDialog(this, "Add A Ranged Value", values);
    addRangeDialog.setVisible(true);
    RangeValue newRange = addRangeDialog.getRangeValue();
    // A null result adds nothing. Otherwise the range is stored as its string form with its weight
    // as an int.
    if (newRange != null) {
      int newIndex = concreteValues.size();
      concreteValues.add(new ATCExplicitValueMapping.WeightedValue(newRange.toString(), newRange.weight.intValue()));
      concreteValuesData.fireTableRowsInserted(newIndex, newIndex);
    }
  }

  protected void delete() {
    stopEditing();
    int[] selectedRows = concreteValuesTable.getSelectedRows();
    // Rows are removed from the highest index down, so each removal leaves the lower indices still
    // valid. For selected rows [1, 3], row 3 is removed first and then row 1. Removing row 1 first
    // would move the old row 3 to index 2.
    for (int i = selectedRows.length - 1 ; i >= 0; i--) {
      concreteValues.remove(selectedRows[i]);
    }
    // A full data-changed event is used because the removed rows need not be contiguous.
    concreteValuesData.fireTableDataChanged();
  }

  protected void addValue() {
    stopEditing();
    // The new row's index is the size before adding. With 3 rows, the new row is at index 3.
    int newIndex = concreteValues.size();
    concreteValues.add(new ATCExplicitValueMapping.WeightedValue(""));
    concreteValuesData.fireTableRowsInserted(newIndex, newIndex);
  }
  
  private boolean stopEditing() {
    CellEditor editor = null;
    if (isExplicitMappingSelected) {
      editor = concreteValuesTable.getCellEditor();
    }
    // When the explicit panel is not in use, or no cell is being edited, there is nothing to
    // commit and this returns true.
    return editor == null ? true : editor.stopCellEditing();
  }

  /**
   * Reads and writes concreteValues directly: one row per WeightedValue, with value in column 0
   * and weight in column 1.
   */
  private class ConcreteValuesTableModel extends AbstractTableModel {

    @Override
    public int getRowCount() {
      return concreteValues.size();
    }

    @Override
    public int getColumnCount() {
      return VALSTABLE_NUM_COLUMNS;
    }

    @Override
    public Object getValueAt(int row, int column) {
      switch (column) {
      case VALSTABLE_VAL_COLUMN:
        return concreteValues.get(row).getValue();
      case VALSTABLE_WEIGHT_COLUMN:
        return concreteValues.get(row).getWeight();
      }
      // Only columns 0 and 1 exist, so any other index ends in an AssertionError.
      throw new AssertionError();
    }

    @Override
    public String getColumnName(int col) {
      switch (col) {
      case VALSTABLE_VAL_COLUMN:
        return "Attribute values";
      case VALSTABLE_WEIGHT_COLUMN:
        return "Weight";
      }
      throw new AssertionError();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      // Make all cells editable
      return true;
    }

    @Override
    public Class<?> getColumnClass(int col) {
      switch (col) {
      case VALSTABLE_VAL_COLUMN:
        return String.class;
      case VALSTABLE_WEIGHT_COLUMN:
        return Integer.class;
      }
      throw new AssertionError();
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
      switch (col) {
      case VALSTABLE_VAL_COLUMN:
        concreteValues.get(row).setValue(value.toString());
        break;
      case VALSTABLE_WEIGHT_COLUMN:
        // The cast depends on getColumnClass reporting Integer for this column, which makes
        // JTable's default editor hand back an Integer.
        Integer intValue = (Integer) value;
        concreteValues.get(row).setWeight(intValue);
        break;
      default:
        throw new AssertionError();
      }
    }
  }
}

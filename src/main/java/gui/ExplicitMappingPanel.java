/*
 * A panel that shows a list of weighted concrete values in an editable two-column table, with Add,
 * Delete and Add-range buttons stacked on the right. The list passed in is held by reference, not
 * copied, and the table model reads and writes it directly, so cell edits appear in the caller's
 * list. Each button calls a protected method, and settled selection changes call updateButtons.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import model.ATCExplicitValueMapping.WeightedValue;

@SuppressWarnings("serial")
public class ExplicitMappingPanel extends JPanel {

  static final int VALSTABLE_VAL_COLUMN = 0;
  static final int VALSTABLE_WEIGHT_COLUMN = 1;
  static final int VALSTABLE_NUM_COLUMNS = 2;
  private final JButton deleteButton;
  private JButton addButton;
  private JButton addRangeButton;
  private ConcreteValuesTableModel concreteValuesData;
  private JTable concreteValuesTable;
  private List<WeightedValue> concreteValues;

  /**
   * The values list becomes the table's backing data. Code that changes the list's size must also
   * fire table-model events so the table shows the change.
   */
  public ExplicitMappingPanel(List<WeightedValue> values) {
    concreteValues = values;
    deleteButton = new JButton("Delete");
    addButton = new JButton("Add");
    addRangeButton = new JButton("Add a Ranged Value");
    addButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        addValue();
      }

    });
    deleteButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        delete();
      }

    });
    addRangeButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        addRange();
      }

    });
    concreteValuesData = new ConcreteValuesTableModel();
    concreteValuesTable = new JTable(concreteValuesData);
    concreteValuesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

      public void valueChanged(ListSelectionEvent e) {
        // Events fired while a drag selection is still in progress are ignored.
        if (e.getValueIsAdjusting()) return;
        updateButtons();
      }

    });
    this.setLayout(new BorderLayout ());
    Box rightPanel = new Box(BoxLayout.Y_AXIS);
    rightPanel.add(addButton, null);
    rightPanel.add(deleteButton, null);
    rightPanel.add(addRangeButton, null);
    this.add(rightPanel, BorderLayout.EAST);
    // The table goes in CENTER, so it takes the space left over by the button column.
    this.add(new JScrollPane(concreteValuesTable), BorderLayout.CENTER);
  }

  protected void updateButtons() {
  }

  protected void addRange() {
  }

  protected void delete() {
  }

  protected void addValue() {
  }
  private class ConcreteValuesTableModel extends AbstractTableModel {

    @Override
    public int getRowCount() {
      // The row count follows the list size on every call, so the table always matches the list's
      // current length.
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
        // The cast relies on getColumnClass returning Integer for this column, which makes
        // JTable's default editor produce an Integer value.
        Integer intValue = (Integer) value;
        concreteValues.get(row).setWeight(intValue);
        break;
      default:
        throw new AssertionError();
      }
    }
  }
  
  

}

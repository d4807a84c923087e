/*
 * A dialog lets the user edit one merged attribute value in a one-row, six-column table: value,
 * negative flag, don't-care flag, weight, requirements and description. On Ok, pending cell edits
 * are committed and every registered listener receives the edited value and both flags. The
 * original values that still belong to the attribute are then passed to ValueMerger to find
 * combinations whose legality the merge affects. If any unknowns, required inclusions or required
 * exclusions come back, they are shown as HTML in a nested reporter dialog that can export that
 * text; otherwise the dialog closes. Cancel closes it without notifying listeners.
 */
package com.ibm.focus.gui.model;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.AbstractExporter;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.gui.export.ExporterGUI;
import com.ibm.focus.gui.export.ExporterHolder;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.ValueMerger;
import com.ibm.focus.model.cp.requirements.RequirementsTraceability;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;
import com.ibm.focus.utils.TableUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

@SuppressWarnings("serial")
class MergeValuesDialog extends UIUtil.CenteredDialog {
  private final CartesianProductModel model;
  private final String attrName;
  /**
   * Original value names being merged; okPressed filters them against the attribute's current
   * values, because listeners run first and the list is not updated.
   */
  private final List<String> valuesToMerge;
  /**
   * Owns the editable merged value and flags; okPressed and getText read its fields directly
   * rather than through the table.
   */
  private final MergedValueTableModel mergedValuesTableData;
  private final JTable mergedValuesTable;

  /**
   * Dialog reporting unknown legality.
   */
  static class UnknownReporterDialog extends UIUtil.CenteredDialog implements ExporterHolder {
    /**
     * HTML built by reportAdditionsAndUnknowns, already wrapped in html tags; shown by the label
     * and written unchanged by the exporter.
     */
    private final String unknownsText;
    private final CartesianProductModelProject currentProj;

    private class UnknownsExporter extends AbstractExporter {
      /**
       * Throws when the license handler disables all exports; exportUnknowns catches this and
       * shows the message instead of opening the export UI.
       */
      private UnknownsExporter(CartesianProductModel model) throws LimitedVersionExceptions.LimitedExportException {
        super(model);
        if (Registry.getLicenseHandler().disableAllExports()) {
          throw new LimitedVersionExceptions.LimitedExportException(Registry.getLicenseHandler());
        }
      }

      @Override
      public ArrayList<FormatType> getSupportedFormats() {
        return new ArrayList<>(Arrays.asList(FormatType.html));
      }

      @Override
      public CartesianProductModelProject.ModelProjectArtifactType getExportedArtifactType() {
        return CartesianProductModelProject.ModelProjectArtifactType.MISC_OTHER;
      }

      @Override
      public Path export(ExporterData data, FormatType format, final String outputFile)
          throws IOException, ErrorMessageException {
        // The file is resolved inside the project, and the writer is closed in finally whether
        // printHTML succeeds, fails or the format is rejected.
        File projOutFile = getOutputFileInProject(outputFile);
        BufferedWriter writer = null;
        try {
          writer = new BufferedWriter(new FileWriter(projOutFile));
          switch (format) {
          case html:
            printHTML(writer);
            break;
          // getSupportedFormats offers only html, so every other format ends here with an
          // IllegalArgumentException.
          default:
            throw new IllegalArgumentException("unsupported format: " + format);
          }
        } finally {
          if (writer != null) {
            writer.close();
          }
        }
        return projOutFile.toPath();
      }

      /**
       * Writes the stored message as is, so the exported file holds exactly the markup the label
       * displays.
       */
      private void printHTML(BufferedWriter writer) throws IOException {
        writer.write(unknownsText);
      }
    }

    /**
     * The owner is final because the Close listener disposes it, which closes the merge dialog
     * that stayed open while this report was shown.
     */
    private UnknownReporterDialog(final Dialog owner, final String message, CartesianProductModelProject proj) {
      super(owner, "Guidelines for changing the restrictions following the value merge");
      unknownsText = message;
      currentProj = proj;
      JLabel text = new JLabel(unknownsText);
      JPanel panel = new JPanel();
      panel.add(text);
      getContentPane().add(new JScrollPane(panel), BorderLayout.CENTER);
      JButton exportButton = new JButton("Export");
      exportButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          exportUnknowns();
        }
      });
      JButton closeButton = new JButton("Close");
      closeButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          dispose();
          owner.dispose();
        }
      });
      JPanel buttonsPanel = new JPanel();
      buttonsPanel.add(exportButton);
      buttonsPanel.add(closeButton);
      getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
      pack();
    }

    /**
     * This dialog serves both as the parent of ExporterGUI and as its ExporterHolder, so export
     * data comes from getExportData below.
     */
    final void exportUnknowns() {
      try {
        new ExporterGUI(this, currentProj, CartesianProductModelProject.ModelProjectArtifactType.MISC_OTHER,
            new UnknownsExporter(currentProj.getModel()), this)
                .export(getExportData());
      } catch (LimitedVersionExceptions.LimitedExportException e) {
        GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
      }
    }

    /**
     * UnknownsExporter.export never reads its data argument, so no export data is supplied.
     */
    @Override
    public ExporterData getExportData() {
      return null;
    }
  }

  /**
   * Notified in the order they were added, once per Ok press; there is no way to remove one.
   */
  private List<ValueMergeListener> listeners = new ArrayList<ValueMergeListener>();

  /**
   * The mergedValue object is edited in place by the table model, and neg and dontCare seed the
   * flags in columns 1 and 2.
   */
  MergeValuesDialog(Dialog owner, final CartesianProductModel model, String name, List<String> values,
      Attribute.Value mergedValue, boolean neg, boolean dontCare) {
    super(owner, "Merged value for attribute " + name, true);
    this.model = model;
    this.attrName = name;
    this.valuesToMerge = values;
    this.mergedValuesTableData = new MergedValueTableModel(mergedValue, neg, dontCare);
    this.mergedValuesTable = new JTable(mergedValuesTableData);
    UIUtil.TrueFalseCellRenderer trueFalseCellRenderer = new UIUtil.TrueFalseCellRenderer();
    UIUtil.TrueFalseCellEditor trueFalseCellEditor = new UIUtil.TrueFalseCellEditor();
    // Columns 1 and 2 share one true/false renderer and editor; the model stores and returns their
    // values as the strings "true" and "false".
    TableColumn col = mergedValuesTable.getColumnModel().getColumn(1);
    col.setCellRenderer(trueFalseCellRenderer);
    col.setCellEditor(trueFalseCellEditor);
    col = mergedValuesTable.getColumnModel().getColumn(2);
    col.setCellRenderer(trueFalseCellRenderer);
    col.setCellEditor(trueFalseCellEditor);
    JButton okButton = new JButton("Ok");
    okButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        okPressed();
      }
    });
    JPanel cont = new JPanel();
    cont.setLayout(new BorderLayout());
    cont.add(new JScrollPane(mergedValuesTable), BorderLayout.CENTER);
    JPanel buttonsPanel = new JPanel();
    buttonsPanel.add(okButton, null);
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    buttonsPanel.add(cancelButton, null);
    cont.add(buttonsPanel, BorderLayout.SOUTH);
    getContentPane().add(cont);
    pack();
  }

  private void okPressed() {
    // Commits any cell still being edited, so text typed but not yet confirmed reaches the model
    // before its fields are read.
    stopEditing();
    // Listeners get the live Value object, so later edits to it would also be visible to them.
    for (ValueMergeListener listener : listeners) {
      listener.onValueMerge(mergedValuesTableData.mergedValue, mergedValuesTableData.isNegative,
          mergedValuesTableData.isDontCare);
    }
    // keep only the values still present in the attribute
    List<String> valuesForCheck = new ArrayList<String>();
    // For example, when merging a, b and c, if a listener has removed a and b from the attribute,
    // only c is checked; if none remain, the check is skipped and the dialog closes.
    for (String val : valuesToMerge) {
      if (model.getAttributes().getAttributeByName(attrName).getSetOfValues().contains(val)) {
        valuesForCheck.add(val);
      }
    }
    if (!valuesForCheck.isEmpty()) {
      // check potential problems and inconsistencies
      final Cursor saveCursor = getCursor();
      // ValueMerger runs synchronously on the event thread, so a wait cursor is shown during the
      // computation and the previous cursor is restored afterwards.
      final Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
      setCursor(waitCursor);
      ValueMerger.AdditionsAndUnknowns addAndUnknown =
          new ValueMerger(model, attrName, valuesForCheck).getUnknowns();
      setCursor(saveCursor);
      // When a report is shown, this dialog stays open; the reporter's Close button disposes it.
      if (reportAdditionsAndUnknowns(addAndUnknown)) {
        return;
      }
    }
    dispose();
  }

  /**
   * Returns false when the unknowns, inclusions and exclusions are all empty. Otherwise it builds
   * one HTML message with sections for unknowns, then inclusions, then exclusions, opens the
   * reporter and returns true.
   */
  private boolean reportAdditionsAndUnknowns(ValueMerger.AdditionsAndUnknowns addAndUnknown) {
    if (addAndUnknown.getInclusions().isEmpty() && addAndUnknown.getExclusions().isEmpty()
        && addAndUnknown.getUnknowns().isEmpty()) {
      return false;
    }
    StringBuilder message = new StringBuilder("<html>");
    if (!addAndUnknown.getUnknowns().isEmpty()) {
      message.append("The following combinations have conflicting legality with different merged values, "
          + "and therefore it needs to be explicitly determined:<br>");
      message.append(getText(addAndUnknown.getUnknowns()));
      message.append("<br>");
    }
    if (!addAndUnknown.getInclusions().isEmpty()) {
      message.append("For the merged value to be consistent with the original values, "
          + "the following combinations must NOT be excluded from the model:<br>");
      message.append(getText(addAndUnknown.getInclusions()));
      message.append("<br>");
    }
    if (!addAndUnknown.getExclusions().isEmpty()) {
      message.append("For the merged value to be consistent with the original values, "
          + "the following combinations must be excluded from the model:<br>");
      message.append(getText(addAndUnknown.getExclusions()));
      message.append("<br>");
    }
    message.append("</html>");
    new UnknownReporterDialog(this, message.toString(), model.getParentProject()).setVisible(true);
    return true;
  }

  /**
   * Each map key lists attribute names aligned by position with each task's values, and every task
   * produces one line. For example, key [OS, Browser], task (Linux, Firefox), attribute Mode and
   * merged value X give "OS = Linux,Browser = Firefox,Mode = X<br>".
   */
  private String getText(Map<List<String>, Set<Task>> combinations) {
    StringBuilder message = new StringBuilder("");
    for (Map.Entry<List<String>, Set<Task>> entry : combinations.entrySet()) {
      List<String> attrNames = entry.getKey();
      Set<Task> currentCombinations = entry.getValue();
      for (Task task : currentCombinations) {
        // Requires attrNames to have at least task.size() entries, since index i is read from
        // both.
        for (int i = 0; i < task.size(); i++) {
          message.append(attrNames.get(i) + " = " + task.getValueAt(i) + ",");
        }
        message.append(this.attrName + " = " + mergedValuesTableData.mergedValue.value + "<br>");
      }
    }
    return message.toString();
  }

  /**
   * Static class of the custom table model.
   */
  @SuppressWarnings("serial")
  private static class MergedValueTableModel extends AbstractTableModel {
    /**
     * setValueAt changes these, and the enclosing dialog reads them directly after editing stops.
     */
    private Attribute.Value mergedValue;
    private boolean isNegative;
    private boolean isDontCare;

    MergedValueTableModel(Attribute.Value value, boolean neg, boolean dontCare) {
      this.mergedValue = value;
      this.isNegative = neg;
      this.isDontCare = dontCare;
    }

    @Override
    public int getRowCount() {
      // Exactly one row, for the single merged value; setValueAt rejects any other row.
      return 1;
    }

    @Override
    public int getColumnCount() {
      return 6;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      switch (columnIndex) {
      case 0:
        return mergedValue.value;
      case 1:
        // Flags are returned as strings; setValueAt parses them back, so any text other than
        // "true" (ignoring case) becomes false.
        return String.valueOf(isNegative);
      case 2:
        return String.valueOf(isDontCare);
      case 3:
        return mergedValue.weight.toString();
      case 4:
        return RequirementsTraceability.requirementsSetToString(mergedValue.requirementsIDs);
      case 5:
        return mergedValue.description;
      default:
        throw new AssertionError();
      }
    }

    @Override
    public void setValueAt(Object obj, int rowIndex, int columnIndex) {
      if (rowIndex != 0) {
        throw new AssertionError();
      }
      switch (columnIndex) {
      case 0:
        // Columns 0, 1, 2, 3 and 5 cast the edited object to String, so their editors must supply
        // String values.
        mergedValue.setValue((String) obj);
        break;
      case 1:
        isNegative = Boolean.parseBoolean((String) obj);
        break;
      case 2:
        isDontCare = Boolean.parseBoolean((String) obj);
        break;
      case 3:
        // Text that is not an integer shows an error and leaves the previous weight unchanged.
        try {
          mergedValue.weight = Integer.valueOf((String) obj);
        } catch (NumberFormatException e) {
          GeneralExceptionHandler.showErrorMessageDialog(null, "weight must be an integer");
        }
        break;
      case 4:
        // The value is converted with toString and parsed as a comma-separated requirements list,
        // matching the column header.
        mergedValue.requirementsIDs = RequirementsTraceability.stringToRequirementsSet(obj.toString());
        break;
      case 5:
        mergedValue.setDescription((String) obj);
        break;
      default:
        throw new AssertionError();
      }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      // Every cell is editable, including the value name and both flags.
      return true;
    }

    @Override
    public Class<?> getColumnClass(int col) {
      switch (col) {
      case 0:
      case 3:
      case 4:
      case 5:
        return String.class;
      case 1:
      case 2:
        return Boolean.class;
      default:
        throw new AssertionError();
      }
    }

    @Override
    public String getColumnName(int col) {
      switch (col) {
      case 0:
        return "Value";
      case 1:
        return "Negative Value";
      case 2:
        return "Don't Care Value";
      case 3:
        return "Weight";
      case 4:
        return "Requirements (separated by commas)";
      case 5:
        return "Description";
      default:
        throw new AssertionError();
      }
    }
  }

  private void stopEditing() {
    // Ends any active cell edit; okPressed calls it first so the model holds the final values.
    TableUtils.stopEditing(mergedValuesTable);
  }

  /**
   * Listeners must be registered before Ok is pressed; okPressed calls them before it runs the
   * consistency check.
   */
  void addValueMergeListener(ValueMergeListener listener) {
    listeners.add(listener);
  }

  /**
   * Listener interface.
   */
  static interface ValueMergeListener {
    /**
     * Receives the edited value object and the final negative and don't-care flags from the table
     * model.
     */
    void onValueMerge(Attribute.Value mergedValue, boolean isNegative, boolean isDontCare);
  }

}

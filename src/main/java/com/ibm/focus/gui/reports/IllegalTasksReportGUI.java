/*
 * Shows the illegal tests of an IllegalTasksReport in a sortable table, colouring in red the
 * attribute cells that make each test illegal, and offers buttons to explain the selected tests,
 * to rewrite the trace files without their illegal combinations, and to export. Row selection
 * drives the explain button: the table notifies onRowsSelectionChanged, which enables the button
 * only when the report says the selected illegal tests are excluded by restrictions. Explaining
 * builds an ExplainIllegals from the selected rows under a wait cursor and opens it in its own
 * frame.
 */
package com.ibm.focus.gui.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.gui.export.ExporterGUI;
import com.ibm.focus.gui.export.ExporterHolder;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.MultiLineCellRenderer;
import com.ibm.focus.gui.utils.ScrollPanelwithWaterMark;
import com.ibm.focus.gui.utils.SortedTableModel;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.reports.ExplainIllegals;
import com.ibm.focus.reports.IllegalTasksReport;
import com.ibm.focus.traces.IllegalTaskInfo;
import com.ibm.focus.traces.IllegalTasksFixer;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import com.ibm.focus.gui.utils.GeneralExceptionHandler;

public class IllegalTasksReportGUI extends UIUtil.CenteredFrame implements TasksTable.RowSelectionListener, ExporterHolder {

  private final IllegalTasksReport data;

  TasksTable<IllegalTasksReport.IllegalTask> tasksTable;
  JButton explainIllegalsButton;

  public IllegalTasksReportGUI(final IllegalTasksReport data_) {
    super();
    this.data = data_;
    setTitle("Here are the illegal tests:");
    // Column 3 holds the error reason, which may span several lines; this column renderer takes
    // precedence over the default renderer set below, so that column is never coloured.
    final int errorReasonColumnNumber = 3;
    tasksTable = new TasksTable<IllegalTasksReport.IllegalTask>(new SortedTableModel<IllegalTasksReport.IllegalTask>(data), null, null,
                                                                data_.getModel().getAttributes(),
                                                                Registry.getLicenseHandler().isWatermarked());
    tasksTable.getColumnModel().getColumn(errorReasonColumnNumber).setCellRenderer(new MultiLineCellRenderer());
    tasksTable.setDefaultRenderer(java.lang.Object.class, new ColorCellRenderer());
    JScrollPane scrollPane = new ScrollPanelwithWaterMark(tasksTable);

    this.add(scrollPane, BorderLayout.CENTER);

    explainIllegalsButton = new JButton("Explain illegal tests");
    // Starts disabled and is switched only by onRowsSelectionChanged, since nothing is selected
    // yet.
    explainIllegalsButton.setEnabled(false);
    explainIllegalsButton.setToolTipText("Explain why these tests are illegal");
    
    explainIllegalsButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        explainIllegalsPressed();
      }
    });
    
    JButton fixIllegalTasksButton = new JButton("Fix illegal tests");
    fixIllegalTasksButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fixIllegalTests();
      }
    });

    JPanel buttonsPanel = new JPanel();
    buttonsPanel.add(explainIllegalsButton);
    buttonsPanel.add(fixIllegalTasksButton);
    
    try {
      // Only the button of the ExporterGUI is kept; a limited licence raises
      // LimitedExportException and the frame is then built without an export button.
      JButton exportButton = new ExporterGUI(this, data_.getModel().getParentProject(), CartesianProductModelProject.ModelProjectArtifactType.EXPLANATIONS_REPORTS,
          data_.getExporter(),this).button;
      buttonsPanel.add(exportButton);
    } catch (LimitedVersionExceptions.LimitedExportException e) {
      // ignore it, no exporter button for limited version
    }

    // Registered after explainIllegalsButton exists, because the listener dereferences it.
    tasksTable.addRowSelectionListener(this);
    // Column order must stay fixed: the colour renderer reads the line number from view column 2
    // and maps view column col to attribute index col - 4.
    tasksTable.getTableHeader().setReorderingAllowed(false);

    this.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

    JMenu helpMenu = new JMenu("Help");
    JMenuItem helpItem = new JMenuItem("Illegal tests");
    helpItem.addActionListener(new HelpItem("Illegal-Tests", this));
    helpMenu.add(helpItem);

    JMenuBar menuBar = new JMenuBar();
    menuBar.add(helpMenu);
    setJMenuBar(menuBar);

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    pack();
  }


  /**
   * Unlike the fix choice in the option dialog, this throws nothing: results and write failures
   * are only reported in dialogs, and the report frame stays open.
   */
  protected void fixIllegalTests() {
    IllegalTasksFixer fixer = null;
    try {
      fixer = new IllegalTasksFixer(data.getIllegalData(), data.getModel());
      if(!fixer.getReasons().isEmpty()){
        StringBuilder message = new StringBuilder("Fixed trace files were written to the file system. Some tests are still illegal due to the following reasons:\n");
        for(IllegalTaskInfo.IllegalityReason reason : fixer.getReasons())
          message.append(String.format("%s\n", reason.toString()));
        JOptionPane.showMessageDialog(null, message.toString(), "Illegal tasks fixing", JOptionPane.INFORMATION_MESSAGE);
      }else{
        JOptionPane.showMessageDialog(null, "Fixed trace files were written to the file system", "Illegal tasks fixing", JOptionPane.INFORMATION_MESSAGE);
      }
    } catch (IOException e) {
      GeneralExceptionHandler.showErrorMessageDialog(this,"Unable to write fixed trace files: " + e.getMessage());
    }      
  }


  /*
   * related to explain request
   */

  public void explainIllegalsPressed() {
    int[] selectedIndices = tasksTable.getSelectedRows();
    List<Task> illegalTasks = new ArrayList<Task>();
    List<List<String>>  attributes = new ArrayList<List<String>>();

    // Fills the two empty lists in place from the selected view rows; they are handed on together
    // to ExplainIllegals.
    data.getIllegalTasksAndCorrespondingAttributes(selectedIndices, illegalTasks, attributes);

    Cursor origCursor = getCursor();
    // The wait cursor covers only the explanation computation; the finally block restores the
    // original cursor even if ExplainIllegals throws, in which case no frame is opened.
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    ExplainIllegals explanation;
    try {
      explanation = new ExplainIllegals(data.getModel(), data.getModel().getRestrictions(), illegalTasks, attributes);
    }
    finally {
      setCursor(origCursor);
    }

    ExplainIllegalsGUI frame = new ExplainIllegalsGUI(data.getModel(), explanation);

    frame.setVisible(true);


  }

  @Override
  public void onRowsSelectionChanged() {
    // With no selection the first test short-circuits, so the report is never asked about an empty
    // index array.
    explainIllegalsButton.setEnabled(tasksTable.getSelectedRows().length > 0 && 
        data.isIllegalsExcludedByRestrictions(tasksTable.getSelectedRows()));
  }

  /**
   * Renderer for coloring table cell foreground value depending on whether it is the tasks illegal index.
   *
   */
  private class ColorCellRenderer extends DefaultTableCellRenderer  {

    /**
     * Maps a test's line number, as text, to the attribute indices that are illegal in that test;
     * read once from the report when the renderer is created.
     */
    Map<String, List<Integer>> lineToIllegalIndices;

    private ColorCellRenderer() {
      super();
      lineToIllegalIndices = data.getillegalIndicesMapping();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int col) {

      // The superclass returns the same component for every cell, so the foreground must be set on
      // each call; without the else branch, red would carry over to later cells.
      Component l = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

        // line number is in the third column (attribute values start from
        // the fifth column)
        String lineNumber = table.getValueAt(row, 2).toString();
        // Example: if line "17" maps to [0, 2], the cells in view columns 4 and 6 of that row turn
        // red and column 5 stays black; columns before 4 give negative indices.
        if (lineToIllegalIndices.containsKey(lineNumber)
            && lineToIllegalIndices.get(lineNumber).contains(col - 4))
          l.setForeground(Color.RED);
        else
          l.setForeground(Color.BLACK);
      
      return l;
    }
    
  }

  @Override
  public ExporterData getExportData() {
    // no export data is provided
    return null;
  }

}

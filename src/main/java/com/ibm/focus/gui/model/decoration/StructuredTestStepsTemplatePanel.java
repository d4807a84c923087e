/*
 * Swing panel that shows a TestStepsTemplateContainer's test steps and expected results in a
 * read-only two-column table, and lets the user add, edit, delete, reorder and copy them. The
 * container is the single store of data: the nested table model reads it directly, and every
 * change is written into it first. After each change the code fires a table model event so the
 * JTable redraws, then calls changed() on the CartesianProductModel. Adding and editing happen in
 * a dialog that writes back to the same container. A selection listener enables each button
 * according to how many rows are selected and whether they form one block.
 */
package com.ibm.focus.gui.model.decoration;

import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.decoration.TestStepsTemplateContainer;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Panel for modifying structured test steps in the UI
 */

public class StructuredTestStepsTemplatePanel extends JPanel {
    /**
     * Shows the container through testStepsTableModel; its selection decides which buttons are
     * enabled and which rows each action uses.
     */
    private JTable testStepsTable;

    /**
     * The same container instance is handed to the table model and to every dialog, so all of them
     * see every change at once.
     */
    private TestStepsTemplateContainer testStepsTemplateContainer;
    private TestStepsTableModel testStepsTableModel;
    /**
     * Receives changed() after each change to the test steps.
     */
    private CartesianProductModel model;

    /**
     * Parent frame for the add and edit dialogs.
     */
    private JFrame owner;

    /**
     * Table model used by the table to display structured test steps
     */
    static class TestStepsTableModel extends AbstractTableModel {
        /**
         * May be null, in which case the table has no rows.
         */
        private TestStepsTemplateContainer testStepsTemplateContainer;

        public TestStepsTableModel(TestStepsTemplateContainer testStepsTemplateContainer) {
            this.testStepsTemplateContainer = testStepsTemplateContainer;
        }

        @Override
        public int getRowCount() {
            // With zero rows JTable never calls getValueAt, so that method needs no null check of
            // its own.
            if (testStepsTemplateContainer == null) {
                return 0;
            }
            return testStepsTemplateContainer.getSize();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Column 0 is the step text; any other column index is read as the expected result.
            if (columnIndex == 0) {
                return testStepsTemplateContainer.getTestStepTemplateString(rowIndex);
            } else {
                return testStepsTemplateContainer.getStepExpectedResultsTemplateString(rowIndex);
            }
        }

        @Override
        public String getColumnName(int col) {
            if (col == 0) {
                return "Test Steps";
            } else {
                return "Expected Results";
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Cells cannot be edited in place, so all edits go through TestStepDialog and its
            // container calls.
            return false;
        }

    }

    /**
     * Input dialog for entering a new structured test step or editing an existing one
     */
    static class TestStepDialog extends UIUtil.CenteredDialog {
        CartesianProductModel model;

        /**
         * The container the dialog writes into on Ok.
         */
        TestStepsTemplateContainer multiTemplate;
        JTextArea testStepTextArea = new JTextArea(10, 80);
        JTextArea expectedResultTextArea = new JTextArea(10, 80);
        private JButton okButton = new JButton("Ok");
        private JButton cancelButton = new JButton("Cancel");
        /**
         * Used to fire the insert or update event once the container has changed.
         */
        TestStepsTableModel testStepsTableModel;

        /**
         * @param index if the dialog is for adding new item then -1
         *              else the index of the item to be edited
         */
        private TestStepDialog(JFrame parent, TestStepsTemplateContainer testStepsTemplateContainer,
                TestStepsTableModel testStepsTableModel, int index, CartesianProductModel model) {
            super(parent, "Enter Test Step And Expected Result");
            this.multiTemplate = testStepsTemplateContainer;
            this.testStepsTableModel = testStepsTableModel;
            this.model = model;
            // The index decides the mode: -1 adds a new step, any other value edits the step at
            // that row.
            init(index);
        }

        private void init(final int index) {
            testStepTextArea.setLineWrap(true);
            testStepTextArea.setFont(new Font("Serif", Font.PLAIN, 24));
            expectedResultTextArea.setLineWrap(true);
            expectedResultTextArea.setFont(new Font("Serif", Font.PLAIN, 24));

            // if it is edit case then initialize with the values
            if (index > -1) {
                // Pre-fills the dialog through the table model, so the text comes from the
                // container row at this index.
                testStepTextArea.setText(testStepsTableModel.getValueAt(index, 0).toString());
                expectedResultTextArea.setText(testStepsTableModel.getValueAt(index, 1).toString());
            }

            Box mainBox = new Box(BoxLayout.Y_AXIS);
            mainBox.add(new JLabel("Test Step"));
            mainBox.add(new JScrollPane(testStepTextArea));
            mainBox.add(new JLabel("Expected Results"));
            mainBox.add(new JScrollPane(expectedResultTextArea));

            Box buttonBox = new Box(BoxLayout.X_AXIS);
            okButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                  // Only the step text is required; an empty expected result is accepted.
                  if ( testStepTextArea.getText().isEmpty() ) {
                    GeneralExceptionHandler.showErrorMessageDialog( TestStepDialog.this, "Test Step cannot be empty" );
                    // Returning before dispose keeps the dialog open with the user's text still in
                    // it.
                    return;
                  }
                    if (index == -1) {
                        multiTemplate.addTestStep(testStepTextArea.getText(), expectedResultTextArea.getText());
                        // The event is fired for the last row, index size - 1. With three existing
                        // steps, for example, the new row is 3.
                        testStepsTableModel.fireTableRowsInserted(multiTemplate.getSize() - 1,
                                multiTemplate.getSize() - 1);
                    } else {
                        multiTemplate.updateTestStepAt(index, testStepTextArea.getText(), expectedResultTextArea.getText());
                        // The row count does not change when a step is edited, so an update event
                        // for that single row is enough.
                        testStepsTableModel.fireTableRowsUpdated(index, index);
                    }
                    model.changed();

                    dispose();
                }
            });
            cancelButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Cancel closes the dialog without touching the container or the model.
                    dispose();
                }
            });
            buttonBox.add(okButton);
            buttonBox.add(cancelButton);
            mainBox.add(buttonBox);

            getContentPane().add(mainBox);
            // Sizes the dialog to fit the two 10 x 80 text areas and the buttons.
            pack();

        }

    }

    public StructuredTestStepsTemplatePanel(final JFrame owner, TestStepsTemplateContainer testStepsTemplateContainer,
            final CartesianProductModel model) {
        super(new BorderLayout());
        this.testStepsTemplateContainer = testStepsTemplateContainer;
        this.model = model;
        this.owner = owner;

        testStepsTableModel = new TestStepsTableModel(testStepsTemplateContainer);
        testStepsTable = new JTable(testStepsTableModel);

        Box mainBox = new Box(BoxLayout.Y_AXIS);

        Box leftButtonsBox = new Box(BoxLayout.Y_AXIS);
        JButton addTestStep = new JButton("Add Test Step");
        addTestStep.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                addTestStep();
            }
        });
        leftButtonsBox.add(addTestStep);

        final JButton editTestStep = new JButton("Edit Test Step");
        // This button and the next four start disabled because nothing is selected yet; the
        // selection listener enables them.
        editTestStep.setEnabled(false);
        editTestStep.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                editTestStep();
            }
        });
        leftButtonsBox.add(editTestStep);

        final JButton deleteTestStep = new JButton("Delete Test Step");
        deleteTestStep.setEnabled(false);
        deleteTestStep.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                deleteTestSteps();
            }
        });
        leftButtonsBox.add(deleteTestStep);

        Box rightButtonsBox = new Box(BoxLayout.Y_AXIS);
        final JButton moveUpTestStep = new JButton("Move Up");
        moveUpTestStep.setEnabled(false);
        moveUpTestStep.addActionListener(new ActionListener() {

          @Override
          public void actionPerformed(ActionEvent e) {
            moveUp();
          }
        });
        rightButtonsBox.add(moveUpTestStep);

        final JButton moveDownTestStep = new JButton("Move Down");
        moveDownTestStep.setEnabled(false);
        moveDownTestStep.addActionListener(new ActionListener() {

          @Override
          public void actionPerformed(ActionEvent e) {
            moveDown();
          }
        });
        rightButtonsBox.add(moveDownTestStep);
        
        final JButton copyTestStep = new JButton("Copy");
        copyTestStep.setEnabled(false);
        copyTestStep.addActionListener(new ActionListener() {

          @Override
          public void actionPerformed(ActionEvent e) {
            copy();
          }
        });
        rightButtonsBox.add(copyTestStep);

        Box buttonsBox = new Box(BoxLayout.X_AXIS);
        buttonsBox.add(leftButtonsBox);
        buttonsBox.add(rightButtonsBox);
        mainBox.add(buttonsBox);

        testStepsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
              // Events fired while a selection is still being dragged are skipped, so the buttons
              // are set only once the selection is final.
              if (e.getValueIsAdjusting()) {
                return;
              }
              boolean isSelectionEmpty = testStepsTable.getSelectionModel().isSelectionEmpty();
              boolean oneRowSelected = false;
              boolean continuousRowsSelected = false;
              if (!isSelectionEmpty) {
                int[] selectedRows = testStepsTable.getSelectedRows();
                oneRowSelected = selectedRows.length == 1;
                // A single selected row counts as a block, because the loop below does not run for
                // it.
                continuousRowsSelected = true;
                for (int i = 0; i < selectedRows.length - 1; i++) {
                  // getSelectedRows returns indices in ascending order, so a block has no gaps
                  // between neighbours. For example, [2,3,4] is a block and [2,4] is not.
                  if (selectedRows[i] + 1 != selectedRows[i + 1]) {
                    continuousRowsSelected = false;
                    break;
                  }
                }
              }
              // Edit and copy need exactly one row, delete accepts any selection, and moving needs
              // one unbroken block.
              editTestStep.setEnabled(oneRowSelected);
              deleteTestStep.setEnabled(!isSelectionEmpty);
              moveUpTestStep.setEnabled(continuousRowsSelected);
              moveDownTestStep.setEnabled(continuousRowsSelected);
              copyTestStep.setEnabled(oneRowSelected);
            }

        });
        mainBox.add(new JScrollPane(testStepsTable));

        add(mainBox, BorderLayout.CENTER);
        repaint();
        validate();
    }
    
    /**
     * Only enabled when exactly one row is selected. The copy is reported as inserted at the last
     * row, size - 1.
     */
    protected void copy() {
      final int row = testStepsTable.getSelectedRow();
      testStepsTemplateContainer.copy(row);
      testStepsTableModel.fireTableRowsInserted(testStepsTemplateContainer.getSize() - 1, testStepsTemplateContainer.getSize() - 1);
      model.changed();
    }

    protected void moveDown() {
      int[] selectedRows = testStepsTable.getSelectedRows();
      int from = selectedRows[0];
      int to = selectedRows[selectedRows.length - 1];
      // Does nothing when the block already touches the bottom row.
      if (to < testStepsTable.getRowCount() - 1) {
        testStepsTemplateContainer.moveStepsDown(from, to);
        // The row just below the block moves up into position from, so the update covers
        // from..to+1. For example, with rows 2-3 selected out of 6, rows 2..4 are refreshed.
        testStepsTableModel.fireTableRowsUpdated(from, to + 1);
        model.changed();
        // Selects the moved block again (3-4 in the example) so the user can keep pressing the
        // button. This also sends the selection listener a new event, which sets the buttons
        // again.
        testStepsTable.getSelectionModel().setSelectionInterval(from + 1, to + 1);
      }
    }

    protected void moveUp() {
      int[] selectedRows = testStepsTable.getSelectedRows();
      int from = selectedRows[0];
      int to = selectedRows[selectedRows.length - 1];
      // Does nothing when the block already starts at row 0.
      if (from > 0) {
        testStepsTemplateContainer.moveStepsUp(from, to);
        // The row above the block moves down to position to, so the update covers from-1..to. For
        // example, with rows 2-3 selected, rows 1..3 are refreshed and the selection becomes 1-2.
        testStepsTableModel.fireTableRowsUpdated(from - 1, to);
        model.changed();
        testStepsTable.getSelectionModel().setSelectionInterval(from - 1, to - 1);
      }
    }

    protected void deleteTestSteps() {
        // The selected rows need not be adjacent, so the whole table is refreshed.
        int[] rowsToDelete = testStepsTable.getSelectedRows();
        // All selected indices go to the container in a single call, which removes every selected
        // step.
        testStepsTemplateContainer.deleteTestStepAt(rowsToDelete);
        testStepsTableModel.fireTableDataChanged();
        // The table is refreshed before the model is notified, the same order the other actions
        // use.
        model.changed();
    }

    protected void editTestStep() {
        // The button is only enabled with exactly one row selected, so getSelectedRow gives the
        // row to edit.
        TestStepDialog testStepDialog = new TestStepDialog(owner, testStepsTemplateContainer, testStepsTableModel,
                testStepsTable.getSelectedRow(), model);
        testStepDialog.setVisible(true);
    }

    protected void addTestStep() {
        // -1 tells the dialog to add a new step, which then appears as the last row.
        TestStepDialog testStepDialog = new TestStepDialog(owner, testStepsTemplateContainer, testStepsTableModel, -1, model);
        testStepDialog.setVisible(true);
    }
}

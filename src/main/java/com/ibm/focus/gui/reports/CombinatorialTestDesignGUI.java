package com.ibm.focus.gui.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.event.ModelEventListener;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.utils.GraphicalProgressMonitor;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.tasks.Tasks;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.reports.CombinatorialTestDesign;
import com.ibm.focus.reports.CtdSolutionWrapper;
import com.ibm.focus.utils.IProgressListener;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.OperationInterruptedException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * GUI for combinatorial test design output. Extends TestPlanGUI by adding a menu item
 * and a button for interactive modification of the test plan, and a menu item
 * for generating another solution.
 */
class CombinatorialTestDesignGUI extends TestPlanGUI implements ModelEventListener
{
    private CombinatorialTestDesign ctdData;
    private JMenuItem generateAnother = null;
    private JMenuItem refineMenuItem = null;
    private JButton refine = null;
    private IProgressListener progressListener = null;

    private boolean replaceWithConcreteValues;

    /**
     * Build the GUI
     * 
     * @param data is based on which the GUI is built. 
     * @param title is the GUI's title
     */
    CombinatorialTestDesignGUI(CombinatorialTestDesign data, String title,
            boolean limitedGoodPath, boolean limitedBadPath, boolean replaceWithConcreteValues)
    {
        // Seed renderers are built only for non-empty seed solutions; otherwise null is passed.
        // Start index 1 means column 0 is not an attribute column.
        super(
                new CtdSolutionWrapper(data.solution, data.input, replaceWithConcreteValues, data.input.getInputProcessor()),
                data.input.getInputProcessor(),
                data.input.getModel(),
                title,
                PATH_TYPE.BOTH,
                limitedGoodPath,
                limitedBadPath,
                data.solution.goodPathSeedSolution.isEmpty() ? null : new SeedAttrCellRenderer(data.input.getModel(), 
                                                                                                data.solution.goodPathSeedSolution, 1),
                data.solution.badPathSeedSolution.isEmpty() ? null : new SeedAttrCellRenderer(data.input.getModel(), 
                                                                                                data.solution.badPathSeedSolution, 1),
                replaceWithConcreteValues                                                               
                );

        ctdData = data;
        this.replaceWithConcreteValues = replaceWithConcreteValues;

        refine = new JButton("Modify Test Plan");
        // The button and the menu item start enabled only when the table shows values that are not
        // concrete. Both share one listener.
        refine.setEnabled(!replaceWithConcreteValues);
        ActionListener refineActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {refineTestPlan();}
        };
        refine.addActionListener(refineActionListener);
        buttonsPanel.add(refine);

        refineMenuItem = new JMenuItem("Modify Test Plan");
        refineMenuItem.setEnabled(!replaceWithConcreteValues);
        refineMenuItem.addActionListener(refineActionListener);
        actionsMenu.add(refineMenuItem);

        generateAnother = new JMenuItem("Generate Another Solution");
        generateAnother.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {new AnotherSolutionComputer().start();}
        });
        actionsMenu.add(generateAnother);
        
        // Registered last, so that any later model event can disable the actions created above
        // (see onModelChanged).
        data.input.getModel().addModelEventListener(this);

        pack();
    } // CombinatorialTestDesignGUI

    /**
     * Private inner class for GUI operations that rely on solving CTD again. 
     */
    private class AnotherSolutionComputer extends Thread
    {
        /**
         * Runs on its own thread, so the menu action returns at once while the new solution is
         * built. The cursor is restored in the finally block, whether the run succeeds or is
         * interrupted.
         */
        @Override
        public void run()
        {
            Cursor saveCursor = getCursor();
            Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
            setCursor(waitCursor);

            try
            {
                progressListener = new GraphicalProgressMonitor(
                        CombinatorialTestDesignGUI.this, "Calculating Another CTD Solution", "", 10);

                // Attached to the current data just before the new design is built from it.
                ctdData.addProgressListener(progressListener);

                CombinatorialTestDesign anotherData = new CombinatorialTestDesign(ctdData);

                String title;
                // With a bad path the title gives two counts, e.g. "12 tasks in good path, 3 tasks
                // in bad path". Otherwise it gives only the good path count.
                if (anotherData.solution.badPathSolution.size() > 0)
                {
                        title = String.format(
                            "Displaying CTD solution: %d tasks in good path, %d tasks in bad path",
                            anotherData.solution.goodPathSolution.size(),
                            anotherData.solution.badPathSolution.size());
                }
                else title = String.format("Displaying CTD solution: %d tasks", anotherData.solution.goodPathSolution.size());

                // A maximum of -1 means no limit, so each flag is true only when a maximum was set
                // for that path.
                CombinatorialTestDesignGUI reportFrame = new CombinatorialTestDesignGUI(
                        anotherData,
                        title,
                        anotherData.input.getMaxNumGoodPathTests()!=-1,
                        anotherData.input.getMaxNumBadPathTests()!=-1,
                        replaceWithConcreteValues);

                reportFrame.setVisible(true);
            }
            catch (LimitedVersionExceptions.DisabledFeatureException e)
            {
                // This exception is treated as unreachable on this path.
                throw new AssertionError(); // Not expected here
            }
            catch (OperationInterruptedException e)
            {
                // The calculation was interrupted, nothing more to do
            }
            finally
            {
                ctdData.removeProgressListener(progressListener);
                setCursor(saveCursor);
            }

        } // run
    } // class AnotherSolutionComputer

    /**
     * Start interactive modification of the test plan
     */
    private void refineTestPlan()
    {

        try
        {
            // The default applies when either solution is null or empty: only the good path plan
            // is modified.
            boolean goodPath = true, badPath = false;
            if (ctdData.solution.goodPathSolution != null && ctdData.solution.goodPathSolution.size() > 0 &&
                ctdData.solution.badPathSolution != null && ctdData.solution.badPathSolution.size() > 0)
            {
                // We have both good and bad path solutions, let the user choose which one to modify
                Object[] options = {"Good path", "Bad path", "Both (in separate dialogs)"};
                // Returns the index of the chosen entry in options.
                int ans = JOptionPane.showOptionDialog(
                        this, "Which test plan would you like to modify?", "Modify Test Plan",
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                if (ans==0)
                {
                    goodPath = true;
                    badPath = false;
                }
                else if (ans==1)
                {
                    goodPath = false;
                    badPath = true;
                }
                else // Both, or the dialog was closed
                {
                    goodPath = true;
                    badPath = true;
                }
            }

            // When both are chosen, the good path dialog is created and shown first.
            if (goodPath)
            {
                InteractiveTestPlanRefinementGUI dlg = new InteractiveTestPlanRefinementGUI(ctdData, true);
                dlg.setVisible(true);
            }
            if (badPath)
            {
                InteractiveTestPlanRefinementGUI dlg = new InteractiveTestPlanRefinementGUI(ctdData, false);
                dlg.setVisible(true);
            }
        }
        catch (IOException e)
            {
                JOptionPane.showMessageDialog(this,
                        "I/O error when initializing interactive refinement dialog: " + e.getMessage(),
                        "I/O Error",
                        JOptionPane.ERROR_MESSAGE);
            }
            catch (ErrorMessageException e)
            {
                // The exception holds a message for the user 
                e.showMessageDialog(this);
            }
    } // refineTestPlan
    
    /**
     * The shown solution was computed from the model as it was, so every action that reuses
     * ctdData is disabled. Nothing in this class enables them again.
     */
    @Override
    public void onModelChanged(Model model) {
        if (generateAnother != null) {
            generateAnother.setEnabled(false);
        }
        if (refineMenuItem != null) {
            refineMenuItem.setEnabled(false);
        }
        if (refine != null) {
            refine.setEnabled(false);
        }
    }

    @Override
    public void onModelLoaded(Model model) {
        // Loading a model counts as a change.
        this.onModelChanged(model);
    }

    /**
     * Saving does not alter the model, so the actions stay as they are.
     */
    @Override
    public void onModelSaved(Model model) {
    }

    @Override
    JPanel getSummaryPanel(boolean goodPath, boolean hasRestrictions) {
        // The count is taken from the displayed table's row count.
        int solutionSize = goodPath ? theData.getGoodPathSolutionTable().getRowCount() : theData.getBadPathSolutionTable().getRowCount();
        double coverage = goodPath ? theData.getSolution().goodPathCoverage : theData.getSolution().badPathCoverage;

        JPanel summary = new JPanel(new GridBagLayout());
        summary.setAlignmentX(Component.LEFT_ALIGNMENT);
        // %% prints a literal percent sign, e.g. 25 tests and 97.5 give "created 25 tests that
        // achieve 97.50% coverage".
        String text = String.format(
                "<html><b>Summary:</b> created %d tests that achieve %.2f%% coverage</html>",
                solutionSize, coverage);
        JLabel summaryLabel = new JLabel(text);
        GridBagConstraints constr= new GridBagConstraints();
        constr.gridx = 0;
        constr.weightx = 0;
        constr.insets = new Insets(10, 0, 10, 0);
        summary.add(summaryLabel, constr);
        
        // The holes button appears only below 100. The trailing empty label, with weightx 1, takes
        // the extra width so the label and the button stay at the left.
        if (coverage < 100) {
            constr.gridx += 1;
            JComponent button =  getHolesButton(goodPath);
            summary.add(button, constr);
            
            constr.gridx += 1;
            constr.weightx = 1;
            summary.add(new JLabel(), constr);
        }
        
        return summary;
    }
    
    @Override
    CombinatorialAlgorithmsInputProcessor getReportInput() {
        return this.ctdData.input.getInputProcessor();
    }

    /**
     * Cell renderer for showing how the calculation results were constrained:
     * values that are specified in the seed tests will be displayed in a different
     * color, to highlight that they were predetermined
     * and were not chosen during the calculation.
     * 
     * The class gets a Map&lt;Task, List&lt;String&gt;&gt; - every Task in the
     * table will appear with the list of seeded values (taken from the seed tests), and null
     * elements in the list signify that the value wasn't seeded. The class
     * is instantiated with a "start index" - only columns after this index are
     * used for the comparison: we are interested in values of attributes.
     */
    static class SeedAttrCellRenderer extends DefaultTableCellRenderer
    {
        private final CartesianProductModel model;
        private final Map<Task, List<String>> seedSolution;
        private final int startAttrInd; // The first column whose values
                                        // appear as attribute values

        /**
         * Constructor
         * 
         * @param model the model in action
         * @param seed maps tasks to their seeded values (see class documentation for more details)
         * @param startInd is the index of the first column that is used for comparison
         */
        SeedAttrCellRenderer(CartesianProductModel model, Map<Task, List<String>> seed, int startInd)
        {
            super();
            seedSolution = seed;
            startAttrInd = startInd;
            this.model = model;
        } // SeedAttrCellRenderer

        /**
         * <ul>
         * <li> If the column index corresponds to an attribute, and the value was seeded, change the 
         * foreground (text) to red.
         * <li> Otherwise (attribute, no seeding), the foreground is set to black
         * </ul>
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int col)
        {
            Component l = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

            // Attribute columns run from startAttrInd to startAttrInd+numAttrs-1, e.g. start 1
            // with 3 attributes gives columns 1 to 3. Other columns keep the default colors.
            final int numAttrs = model.getAttributes().size();
            if (col>=startAttrInd && col<(startAttrInd+numAttrs))
            {
                // The list of values representing the task
                List<String> currentValues = new ArrayList<String>();
                for (int i=startAttrInd; i<(startAttrInd+numAttrs); ++i)
                {
                    // The whole row is read to rebuild its task. Each cell value is cast to
                    // String.
                    currentValues.add((String)table.getValueAt(row, i));
                }

                // Convert the list to Task, and check if there's a list of seeded values
                String addedValue = null;
                try
                {
                    // If the row cannot form a task, addedValue stays null and the cell is drawn
                    // black.
                    Task currentTask = model.getTasks().getTaskGenerator().generateTask(currentValues);
                    List<String> addedVals = seedSolution.get(currentTask);
                    // The seeded list is indexed by attribute position. A null element means the
                    // value was not seeded.
                    if (addedVals!=null) addedValue = addedVals.get(col-startAttrInd);
                }
                catch (Tasks.IllegalRepresentationException e)
                {
                } // try


                // Red only when the cell still shows the seeded value.
                if (addedValue!=null && addedValue.equals(value)) // Seeded value, set foreground to red
                    l.setForeground(Color.RED);
                else // non-seeded value
                {
                    // Black is set explicitly because the default renderer reuses one component
                    // for many cells, so red would otherwise carry over to the next cell.
                    l.setForeground(Color.BLACK);
                } // if-else

            } // if

            return l;

        } // getTableCellRendererComponent
        
        public int getAttrStartCol() {
            return startAttrInd;
        }
        
    } // class SeedAttrCellRenderer

    
} // class CombinatorialTestDesignGUI

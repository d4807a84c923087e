/*
 * Shows a coverage holes report in a frame, with a good path part and, when requested and present,
 * a bad path part. Each part gets a coverage label and, if it has any holes, a drill-down tree
 * backed by SubsetHolesTreeModel and drawn by SubsetHolesCellRenderer. When both parts are shown
 * they sit in two tabs, and getSelectedPanel picks the tree that the Expand All, Collapse All and
 * Exclude buttons act on. Exclude groups the selected hole tuples by attribute list and excludes
 * them from the model. It then refreshes the stored input, recomputes the report and pushes the
 * new solutions into the existing tree models and renderers. Export writes the good path first,
 * then switches the exporter to the bad path for a second file.
 */
package com.ibm.focus.gui.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.gui.export.ExporterGUI;
import com.ibm.focus.gui.export.ExporterGUI.FileWithFormat;
import com.ibm.focus.gui.export.ExporterHolder;
import com.ibm.focus.gui.reports.DrillDownFrame.DrillDownPanel;
import com.ibm.focus.gui.trees.SelectiveTreeSelectionModel;
import com.ibm.focus.gui.trees.TreeNodeVisualizer;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.UIUtil.CenteredFrame;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject.ModelProjectArtifactType;
import com.ibm.focus.model.tasks.CoverageTask;
import com.ibm.focus.reports.SubsetHoles;
import com.ibm.focus.reports.SubsetHoles.OnePartSolution;
import com.ibm.focus.reports.SubsetHoles.SubsetHolesExporter;
import com.ibm.focus.reports.SubsetHoles.SubsetHolesInput;
import com.ibm.focus.reports.SubsetHoles.SubsetHolesTreeInput;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IllegalTaskInfo;
import com.ibm.focus.trees.ValueTupleTreeData;
import com.ibm.focus.trees.ValueTupleTreeNode;
import com.ibm.focus.utils.ExclusionUtils;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedExportException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedVersionException;
import com.ibm.focus.utils.OperationInterruptedException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/** GUI window for SubsetHolesReport */
class SubsetHolesGUI extends CenteredFrame implements ExporterHolder {

    /** Holes data */
    private SubsetHoles data;

    /** Panel containing holes in good path (null if no good path holes exist) */
    private final DrillDownPanel goodPathPanel;

    /** Panel containing holes in bad path (null if no bad path holes exist) */
    private final DrillDownPanel badPathPanel;

    /** Total coverage of good path (null if good path holes were not requested) */
    private final JLabel goodPathCoverageLabel;

    /** Total coverage of bad path (null if bad path holes were not requested or there is no bad path solution) */
    private final JLabel badPathCoverageLabel;

    /** The GUI tabs (if both good and bad path holes exist) */
    private JTabbedPane tabs;

    /** CPM model */
    private CartesianProductModel model;

    /** Button that excludes lines in model corresponding to selection */
    private JButton excludeButton;

    /** Button for collapsing all nodes */
    private JButton collapseButton;

    /** Button for expanding all nodes */
    private JButton expandButton;

    /** Previous input to holes report */
    private SubsetHolesInput prevInput;

    /** Model underlying the good path tree */
    private SubsetHolesTreeModel goodPathTreeModel;

    /** Model underlying the bad path tree */
    private SubsetHolesTreeModel badPathTreeModel;

    /** Cell renderer for the good path tree */
    private SubsetHolesCellRenderer goodPathCellRenderer;

    /** Cell renderer for the bad path tree */
    private SubsetHolesCellRenderer badPathCellRenderer;

    /**
     * Constructor
     * @param data The data to present
     * @param model The CPM model
     * @param prevInput Input to holes report
     */
    SubsetHolesGUI(SubsetHoles data, CartesianProductModel model, SubsetHolesInput prevInput) {
        super("Coverage Holes Report");
        this.prevInput = prevInput;
        this.model = model;
        this.data = data;
        // The good path label is created whenever good path holes were requested and starts with
        // the 100% text. The SubsetHolesTreeModel constructor overwrites that text with the
        // computed total coverage when a tree is built.
        if (data.goodPathHolesRequested) {
            this.goodPathCoverageLabel = new JLabel(getDefaultTotalCoverage(), SwingConstants.CENTER);
            // A part with no holes of any size keeps its label but gets no panel, tree model or
            // renderer. Later code tests these fields for null to tell whether a tree exists.
            if (solutionHasHoles(data.solution.goodPathSolution)) {
                this.goodPathTreeModel = new SubsetHolesTreeModel(data.solution.goodPathSolution, goodPathCoverageLabel);
                this.goodPathCellRenderer = new SubsetHolesCellRenderer(data.solution.goodPathSolution);
                goodPathPanel = new DrillDownPanel(goodPathTreeModel, goodPathTreeModel.getNumLeaves(), goodPathCellRenderer);
                // Selection is set up with the ValueTuple class, matching exclude(), which casts
                // the last component of every selected path to a ValueTuple.
                goodPathPanel.getTree().setSelectionModel(new SelectiveTreeSelectionModel(ValueTupleTreeData.ValueTuple.class));
                // Selection changes re-run updateButtons, so Exclude turns on as soon as a hole is
                // selected and off when the selection is cleared.
                goodPathPanel.getTree().getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
                    @Override
                    public void valueChanged(TreeSelectionEvent e) {
                        updateButtons();
                    }
                });
            } else {
                goodPathPanel = null;
                goodPathTreeModel = null;
                goodPathCellRenderer = null;
            }
        } else {
            goodPathPanel = null;
            goodPathTreeModel = null;
            goodPathCoverageLabel = null;
            goodPathCellRenderer = null;
        }
        // The bad path part needs both the request flag and a non-null bad path solution.
        // Otherwise its label stays null and no tabs are made.
        if (data.badPathHolesRequested && data.solution.badPathSolution != null) {
            this.badPathCoverageLabel = new JLabel(getDefaultTotalCoverage(), SwingConstants.CENTER);
            if (solutionHasHoles(data.solution.badPathSolution)) {
                this.badPathTreeModel = new SubsetHolesTreeModel(data.solution.badPathSolution, badPathCoverageLabel);
                this.badPathCellRenderer = new SubsetHolesCellRenderer(data.solution.badPathSolution);
                badPathPanel = new DrillDownPanel(badPathTreeModel, badPathTreeModel.getNumLeaves(), badPathCellRenderer);
                badPathPanel.getTree().setSelectionModel(new SelectiveTreeSelectionModel(ValueTupleTreeData.ValueTuple.class));
                badPathPanel.getTree().getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
                    @Override
                    public void valueChanged(TreeSelectionEvent e) {
                        updateButtons();
                    }
                });
            } else {
                badPathPanel = null;
                badPathTreeModel = null;
                badPathCellRenderer = null;
            }
        } else {
            badPathPanel = null;
            badPathTreeModel = null;
            badPathCoverageLabel = null;
            badPathCellRenderer = null;
        }

        // Tabs exist whenever both parts are shown, with or without a tree. Otherwise
        // getSelectedPanel chooses by goodPathHolesRequested.
        if (goodPathCoverageLabel != null && badPathCoverageLabel != null) {
            // Tab index 0 holds the good path and index 1 the bad path. getSelectedPanel and
            // setActiveTab rely on this order.
            tabs = new JTabbedPane();
            tabs.add("Good Path", getTabContent(goodPathPanel, true));
            tabs.add("Bad Path", getTabContent(badPathPanel, false));
            add(tabs, BorderLayout.CENTER);
            // Switching tabs changes which panel the buttons act on, so their enabled state is
            // recomputed.
            tabs.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    updateButtons();
                }
            });
        } else {
            // With a single part, getTabContent returns just the label when that part has no
            // holes, so the frame shows the coverage text with no tree.
            add(getTabContent(data.goodPathHolesRequested ? goodPathPanel : badPathPanel, data.goodPathHolesRequested), BorderLayout.CENTER);
        }

        JPanel buttonsPanel = new JPanel();
        this.expandButton = new JButton("Expand All");
        expandButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DrillDownPanel selected = getSelectedPanel();
                // updateButtons disables this button when there is no current panel, so a click
                // implies a panel exists.
                assert selected != null;
                selected.expandAll(expandButton, collapseButton);
            }
        });
        buttonsPanel.add(expandButton);
        this.collapseButton = new JButton("Collapse All");
        collapseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DrillDownPanel selected = getSelectedPanel();
                assert selected != null;
                selected.collapseAll(expandButton, collapseButton);

            }
        });
        buttonsPanel.add(collapseButton);
        this.excludeButton = new JButton("Exclude");
        // Exclude starts disabled because no hole is selected yet; updateButtons below keeps it
        // that way until a selection exists.
        this.excludeButton.setEnabled(false);
        this.excludeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exclude();
            }
        });
        buttonsPanel.add(excludeButton);
        // The export button is added only when SubsetHolesExporterGUI can be constructed. A
        // LimitedExportException leaves the window without it.
        try {
            buttonsPanel.add(new SubsetHolesExporterGUI().button);
        } catch (LimitedExportException e) {
            // Ignore
        }
        add(buttonsPanel, BorderLayout.SOUTH);

        // Sets the initial enabled state from the part that is shown first.
        updateButtons();
        // The help menu is added only when at least one part has a hole tree.
        if (goodPathPanel != null || badPathPanel != null) {
            JMenu helpMenu = new JMenu("Help");
            JMenuItem helpItem1 = new JMenuItem("Total Coverage");
            helpItem1.addActionListener(new HelpItem("totalCoverageCalculation", this));
            JMenuItem helpItem2 = new JMenuItem("Exclude");
            helpItem2.addActionListener(new HelpItem("exclude", this));
            helpMenu.add(helpItem1);
            helpMenu.add(helpItem2);
            JMenuBar menuBar = new JMenuBar();
            menuBar.add(helpMenu);
            this.setJMenuBar(menuBar);
        }
        // Trees start fully expanded; exclude() expands them again after each recomputation.
        if (goodPathPanel != null) {
            goodPathPanel.expandAll(expandButton, collapseButton);
        }
        if (badPathPanel != null) {
            badPathPanel.expandAll(expandButton, collapseButton);
        }
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // pack lays out the components; the following setSize then fixes the window at 700 by 500
        // pixels, whatever the preferred size.
        pack();
        setSize(700, 500);
    }

    /** Updates the status of the buttons as required. */
    private void updateButtons() {
        // Expand and Collapse need a tree in the current part. Exclude also needs a selection, and
        // JTree.getSelectionPaths returns null when nothing is selected.
        DrillDownPanel currentPanel = getSelectedPanel();
        this.expandButton.setEnabled(currentPanel != null);
        this.collapseButton.setEnabled(currentPanel != null);
        excludeButton.setEnabled(currentPanel != null && currentPanel.getTree().getSelectionPaths() != null);
    }


    /** @return true iff any holes were found in the given solution */
    private boolean solutionHasHoles(OnePartSolution solution) {
        boolean hasHoles = false;
        // Hole sizes run from 1 to getMaximalHoleSize, so index i checks size i + 1. With a
        // maximal size of 3 it checks sizes 1, 2 and 3 and stops at the first non-empty list. A
        // maximal size of 0 skips the loop and yields false.
        for (int i = 0 ; i < solution.getMaximalHoleSize() ; ++i) {
            if (solution.getHolesOfSize(i + 1).size() > 0) {
                hasHoles = true;
                break;
            }
        }
        return hasHoles;
    }

    /** Called on exclude button */
    protected void exclude() {
        DrillDownPanel selected = getSelectedPanel();
        assert selected != null;
        // The Exclude button is enabled only while the selection is non-null, which this loop
        // relies on.
        TreePath[] selections = selected.getTree().getSelectionPaths();
        // Holes are grouped by attribute list, so every ExclusionUtils.exclude call gets tasks
        // over the same attributes. Selecting (A=1,B=2), (A=3,B=4) and (C=5) yields two calls: two
        // tasks for [A, B] and one task for [C].
        Map<List<String>, List<Task>> holesToExclude = new HashMap<List<String>, List<Task>>();
        for (TreePath selection : selections) {
            ValueTupleTreeData<CoverageTask>.ValueTuple hole = (ValueTupleTreeData<CoverageTask>.ValueTuple) selection.getLastPathComponent();
            List<Task> tasks = holesToExclude.get(hole.getAttributes());
            if (tasks == null) {
                tasks = new ArrayList<Task>();
                holesToExclude.put(hole.getAttributes(), tasks);
            }
            tasks.add(hole.getCombination().task);
        }
        // A failure for one attribute group shows an error dialog and the loop goes on. Some
        // groups may therefore be excluded while others are not, and recomputation still runs.
        for (Entry<List<String>, List<Task>> entry : holesToExclude.entrySet()) {
            try {
                ExclusionUtils.exclude(model, entry.getKey(), entry.getValue());
            } catch (IOException e) {
                GeneralExceptionHandler.showErrorMessageDialog(this, e.toString());
            } catch (ErrorMessageException e) {
                GeneralExceptionHandler.showErrorMessageDialog(this, e.toString());
            } catch (LimitedVersionException e) {
                GeneralExceptionHandler.showErrorMessageDialog(this, "Failed to exclude lines from the model. " + e.toString());
            }
        }

        // Now recompute holes
        try {
            // The stored input is refreshed so the report is recomputed against the model after
            // exclusion. The new result replaces data, which getSelectedPanel and export read.
            prevInput.refresh();
            data = new SubsetHoles(prevInput, null);
            // Only parts that had a tree at construction are updated. A part that had no holes
            // keeps its label text and gains no tree here.
            if (goodPathTreeModel != null) {
                goodPathTreeModel.setData(data.solution.goodPathSolution);
                goodPathCellRenderer.setSolution(data.solution.goodPathSolution);
                // The tree structure was replaced by setData, so the tree is expanded again.
                goodPathPanel.expandAll(expandButton, collapseButton);
            }
            if (badPathTreeModel != null) {
                badPathTreeModel.setData(data.solution.badPathSolution);
                badPathCellRenderer.setSolution(data.solution.badPathSolution);
                badPathPanel.expandAll(expandButton, collapseButton);
            }
        } catch (IOException e) {
            // If SubsetHoles construction throws, data is not reassigned and the trees keep
            // showing the previous solution. Interruption and the two task errors below leave
            // things that way silently.
            JOptionPane.showMessageDialog(this, "I/O Exception when recomputing holes", "I/O error", JOptionPane.ERROR_MESSAGE);
        } catch (ErrorMessageException e) {
            e.showMessageDialog(this);
        } catch (OperationInterruptedException e) {
            // Invoker of this method canceled processing.
        } catch (IllegalTaskInfo.IllegalTasksEncounteredException e) {
            // Ignored
        } catch (DifferentAttributesEncounteredException e) {
            // Ignored
        }
    }

    /** @return The currently active panel */
    protected DrillDownPanel getSelectedPanel() {
       // With tabs, index 0 maps to the good path panel. Without tabs, the one shown part is
       // chosen by the request flag, as in the constructor. The result is null when that part has
       // no holes.
       if (tabs != null) {
           return (tabs.getSelectedIndex() == 0) ? goodPathPanel : badPathPanel;
       }
       return (data.goodPathHolesRequested) ? goodPathPanel : badPathPanel;

    }

    /**
     * Returns a component including the label and panel given.
     * @param panel The panel
     * @param goodPath Whether the tab content is for goodPath.
     * @return Component containing the label and, if given, the panel.
     */
    private Component getTabContent(JScrollPane panel, boolean goodPath) {
        // When panel is null the label alone is returned; otherwise the label sits above the tree.
        JLabel label = (goodPath) ? goodPathCoverageLabel : badPathCoverageLabel;
        if (panel == null) {
            return label;
        }
        JPanel combinedPanel = new JPanel(new BorderLayout());
        combinedPanel.add(label, BorderLayout.NORTH);
        combinedPanel.add(panel, BorderLayout.CENTER);
        return combinedPanel;
    }

    /** @return The default total coverage */
    private String getDefaultTotalCoverage() {
        // The doubled percent sign in the format string yields one literal percent sign in the
        // text.
        return String.format("No holes found - 100%% of the required interactions are covered");
    }

    /** Tree model for SubsetHolesOutput */
    static class SubsetHolesTreeModel implements TreeModel {

        /** The tree data */
        ValueTupleTreeData<CoverageTask> treeData;

        /** The total coverage label */
        final JLabel totalCoverageLabel;

        /** List of listeners */
        List<TreeModelListener> listeners = new ArrayList<TreeModelListener>();

        /**
         * Constructor
         * @param solution The solution to present
         * @param totalCoverage The label of total coverage
         */
        SubsetHolesTreeModel(OnePartSolution solution, JLabel totalCoverage) {
            // The label is owned by the frame and shared with this model, which rewrites its text
            // on construction and in setData. %.2f shows two decimals, so a coverage of 87.5 reads
            // 87.50%.
            this.totalCoverageLabel = totalCoverage;
            this.treeData = new ValueTupleTreeData<CoverageTask>(new SubsetHolesTreeInput(solution));
            totalCoverageLabel.setText(String.format("<html><br><b>Total coverage</b>: %.2f%% of the required interactions are covered<br><br></html>",
                    solution.getTotalCoverage()));
        }

        /** Replaces data */
        private void setData(OnePartSolution solution) {
            // Builds new tree data and updates the label. It then fires treeStructureChanged with
            // a path holding only the new root, which tells listeners such as the JTree to reload
            // from the root down.
            this.treeData = new ValueTupleTreeData<CoverageTask>(new SubsetHolesTreeInput(solution));
            totalCoverageLabel.setText(String.format("<html><br><b>Total coverage</b>: %.2f%% of the required interactions are covered<br><br></html>",
                    solution.getTotalCoverage()));
            // The event is built after treeData is replaced, so its path carries the new root
            // object returned by getRoot.
            TreeModelEvent e = new TreeModelEvent(this, new Object[] {treeData});
            for (TreeModelListener l : listeners) {
                l.treeStructureChanged(e);
            }
        }

        /** @return The # of leaves in the tree */
        public int getNumLeaves() {
            // The leaf count is passed to the DrillDownPanel constructor when the panel is built.
            return treeData.getNumLeaves();
        }

        @Override
        public Object getRoot() {
            // The root is the ValueTupleTreeData object itself, which the visualizer renders as
            // "root".
            return treeData;
        }

        @Override
        public Object getChild(Object parent, int index) {
            // Every node, the root included, is treated as a ValueTupleTreeNode; the node classes
            // come from ValueTupleTreeData.
            return ((ValueTupleTreeNode<CoverageTask>) parent).getChild(index);
        }

        @Override
        public int getChildCount(Object parent) {
            return ((ValueTupleTreeNode<CoverageTask>) parent).getChildCount();
        }

        @Override
        public boolean isLeaf(Object node) {
            // A node with no children counts as a leaf, so a level without holes shows as a leaf
            // row.
            if (((ValueTupleTreeNode<CoverageTask>) node).getChildCount() == 0) {
                return true;
            }
            return false;
        }

        @Override
        public void valueForPathChanged(TreePath path, Object newValue) {
            // The tree is not edited through this model; a call here fails with an AssertionError.
            throw new AssertionError();
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            return ((ValueTupleTreeNode<CoverageTask>) parent).getIndexOfChild(child);
        }

        @Override
        public void addTreeModelListener(TreeModelListener l) {
            // Registered listeners, such as the JTree's own, are the ones setData notifies.
            listeners.add(l);
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l) {
            listeners.remove(l);
        }

    }

    /** ValueTupleTree presenter implementation for SubsetHolesOutput */
    private static class SubsetHolesTreeVisualizer implements TreeNodeVisualizer {

        /** The holes information */
        private OnePartSolution solution;

        /** Constructor
         * @param solution The solution to present
         */
        private SubsetHolesTreeVisualizer(OnePartSolution solution) {
            this.solution = solution;
        }

        /** {@inheritDoc} */
        @Override
        public String getPresentation(Object node, boolean selected, boolean expanded) {
            // Node kinds are tested in turn, and a node of no known kind raises an AssertionError
            // at the end.
            if (node instanceof ValueTupleTreeData.ValueTuple) {
                ValueTupleTreeData<CoverageTask>.ValueTuple tuple = (ValueTupleTreeData<CoverageTask>.ValueTuple) node;
                // Selected rows use white text throughout. Unselected rows show names in black and
                // values in blue.
                return (selected) ? getSelectedHTML(tuple) : getNonSelectedHTML(tuple);
            }
            if (node instanceof ValueTupleTreeData.AttrList) {
                ValueTupleTreeData<CoverageTask>.AttrList attrList = (ValueTupleTreeData<CoverageTask>.AttrList) node;
                return attrList.string;
            }
            if (node instanceof ValueTupleTreeData.Level) {
                ValueTupleTreeData<CoverageTask>.Level level = (ValueTupleTreeData<CoverageTask>.Level) node;
                if (level.getChildCount() > 0) {
                    // Counts are stored by zero-based index, so a level of interactionLevel n
                    // reads index n - 1. For level 2 with 40 total and 3 uncovered, the text reads
                    // "3 uncovered combinations out of 40 (92.50% coverage)", since (40 - 3) *
                    // 100.0 / 40 = 92.5. Exactly one uncovered drops the plural "s".
                    long numTotal = solution.getNumTotalAt(level.interactionLevel - 1);
                    long numUncovered = solution.getNumUncoveredAt(level.interactionLevel - 1);
                    return String.format("Holes of %d attributes - %d uncovered combination%s out of %d (%.2f%% coverage)",
                            level.interactionLevel, numUncovered, (numUncovered == 1) ? "" : "s", numTotal,
                    ((numTotal - numUncovered) * 100.0) / numTotal);
                }
                // A level with no children reads "No additional holes of n attributes" when n
                // exceeds the minimal hole size, and leaves that word out otherwise. The level
                // number is joined into the format string before formatting.
                return String.format("No %s holes of " + level.interactionLevel + " attributes",
                        (level.interactionLevel > solution.getMinimalHoleSize()) ? "additional" : "");
            }
            if (node instanceof ValueTupleTreeData<?>) {
                return "root";
            }
            throw new AssertionError("Unexpected node type");
        }

        /** Helper method - renders HTML for selected node */
        private String getSelectedHTML(ValueTupleTreeData<CoverageTask>.ValueTuple tuple) {
            StringBuilder selHtmlSb = new StringBuilder();
            selHtmlSb.append("<html><font color=\"white\">");
            // Attribute j is paired with value j of the combination, and pairs are joined with " ;
            // ", as in "A=1 ; B=2".
            for (int j = 0 ; j < tuple.getAttributes().size() ; ++j) {
                String attrName = tuple.getAttributes().get(j);
                String val = tuple.getCombination().getValueAt(j);
                selHtmlSb.append(attrName + "=" + val);
                if (j < tuple.getAttributes().size() - 1) {
                    selHtmlSb.append(" ; ");
                }
            }
            selHtmlSb.append("</font></html>");
            return selHtmlSb.toString();
        }

        /** Helper method - renders HTML for non-selected node */
        private String getNonSelectedHTML(ValueTupleTreeData<CoverageTask>.ValueTuple tuple) {
            StringBuilder htmlSb = new StringBuilder();
            htmlSb.append("<html>");
            for (int j = 0 ; j < tuple.getAttributes().size() ; ++j) {
                String attrName = tuple.getAttributes().get(j);
                String val = tuple.getCombination().getValueAt(j);
                // Each pair renders the name and equals sign in black and the value in blue, with
                // a black separator between pairs.
                htmlSb.append("<font color=\"black\">" + attrName + "=" + "</font><font color=\"blue\">" + val + "</font>");
                if (j < tuple.getAttributes().size() - 1) {
                    htmlSb.append("<font color=\"black\"> ; </font>");
                }
            }
            htmlSb.append("</html>");
            return htmlSb.toString();
        }

    }

    /** DefaultTreeCellRenderer that renders nodes of the holes tree */
    static class SubsetHolesCellRenderer extends DefaultTreeCellRenderer {

        /** Presenter for nodes */
        private final SubsetHolesTreeVisualizer visualizer;

        /**
         * Constructor
         * @param solution The solution to present
         */
         SubsetHolesCellRenderer(OnePartSolution solution) {
            // Clearing the three icons leaves every row as text only.
            this.visualizer = new SubsetHolesTreeVisualizer(solution);
            this.setOpenIcon(null);
            this.setClosedIcon(null);
            this.setLeafIcon(null);
        }

        /** {@inheritDoc} */
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean focus) {
            // The presentation string is passed to the superclass in place of the node, so it
            // becomes the label text. Strings starting with <html> are rendered as HTML by the
            // Swing label.
            return super.getTreeCellRendererComponent(tree, visualizer.getPresentation(value, sel, expanded), sel, expanded, leaf, row, focus);
        }

        /** Update solution */
        private void setSolution(OnePartSolution solution) {
            // Level headers read their counts from this solution, so exclude() calls this together
            // with the tree model's setData to keep the text in step with the new tree.
            visualizer.solution = solution;
         }

    }

    /** Subset holes's ExporterGUI */
    private class SubsetHolesExporterGUI extends ExporterGUI {

        /**
         * Constructor
         * @throws LimitedExportException if exporting is not allowed.
         */
        private SubsetHolesExporterGUI() throws LimitedExportException {
            // The exporter is built from the solution and model held when the frame is
            // constructed. The outer frame is passed both as parent window and as export holder.
            super(SubsetHolesGUI.this, data.model.getParentProject(), ModelProjectArtifactType.HOLES_REPORTS,
                    new SubsetHolesExporter(SubsetHolesGUI.this.data.solution, data.model), SubsetHolesGUI.this);
        }

        /**
         * {@inheritDoc} Has a special hack to support export of both good and bad path reports:
         * the exporter is switched to the bad path before exporting it.
         */
        @Override
        public boolean export(ExporterData exData, File chosenFile, String chosenFormat) {
            // Because of &&, once an export returns false the later export call is skipped. The
            // good path export passes holder.getExportData(), which this frame returns as null.
            boolean ret = true;
            if (data.goodPathHolesRequested) {
                ret = ret && super.export(holder.getExportData(), chosenFile, chosenFormat);
            }
            if (data.badPathHolesRequested && data.solution.badPathSolution != null) {
                // Export bad path
                FileWithFormat badPathFile = super.getBadPathFile(chosenFile, chosenFormat);
                // A null from getBadPathFile ends the export with false, after the good path file
                // may already have been written.
                if (badPathFile == null) {
                    return false;
                }
                ((SubsetHolesExporter) exporter).setBadPath();
                // The exporter was switched to the bad path just before this call, so this second
                // export writes the bad path solution to the second file and format.
                ret = ret && super.export(exData, badPathFile.chosenFile, badPathFile.chosenFormat);
            }
            return ret;
        }
    }

    /**
     * GUI calls this method to activate a certain report tab automatically.
     * @param goodPath If true then the active tab will be the good path tab, else the bad path tab.
     */
    public void setActiveTab(boolean goodPath) {
        // Without tabs there is one part and nothing to switch.
        if (this.tabs == null) {
            return; // Only a single part is shown
        }
        // The bad path is tab 1 and is chosen only when a second tab exists; any other request
        // selects tab 0.
        if (!goodPath && this.tabs.getTabCount() >= 2) {
            this.tabs.setSelectedIndex(1);
        } else {
            this.tabs.setSelectedIndex(0);
        }
    }

    /** {@inheritDoc} */
    @Override
    public ExporterData getExportData() {
        // Not in use
        return null;
    }

}

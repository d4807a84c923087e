/*
 * Shows a report's tree in a frame with buttons to expand all, collapse all, export and change
 * colors. Expand and collapse each run on a new worker thread. That thread feeds the tree to the
 * event dispatch thread in chunks of 100 rows with invokeAndWait and updates a cancelable progress
 * monitor between chunks. While a job runs, both tree buttons are disabled, and the thread's
 * finally block re-enables them through invokeLater. DrillDownPanel owns the JTree and its leaf
 * count. ExpanderByChunks and CollapserByChunks keep their position in volatile fields, which the
 * event thread writes and the worker reads between chunks.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.export.Exporter;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.gui.export.ExporterGUI;
import com.ibm.focus.gui.export.ExporterHolder;
import com.ibm.focus.gui.utils.ColorDialog;
import com.ibm.focus.gui.utils.GraphicalProgressMonitor;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.ScrollPanelwithWaterMark;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;

public class DrillDownFrame extends UIUtil.CenteredFrame implements ExporterHolder {
    private final CartesianProductModelProject workingProj;

    private static final String TITLE = "Drill Down Decision Tree";
    private final TreeReport treeReport;
    private JButton expandButton;
    private JButton resetButton;

    /**
     * Trees with more than 10000 leaves have setLargeModel(true) turned on for their JTree in the
     * DrillDownPanel constructor.
     */
    private static final int NUM_LEAFS_LARGE_MODEL_THRESHOLD = 10000;

    protected JButton colorsButton;
    private DrillDownPanel drillDownPanel;
    private JPanel buttonsPanel;

    public DrillDownFrame(TreeReport treeRep, CartesianProductModelProject workProj) {
        // Uses a DrillDownCellRenderer and leaves the tree collapsed at first.
        this(treeRep, workProj, new DrillDownCellRenderer(), false);
    }

    public DrillDownFrame(TreeReport treeRep, CartesianProductModelProject workProj, TreeCellRenderer cellRenderer,
            boolean startExpanded) {
        super(TITLE);
        workingProj = workProj;
        treeReport = treeRep;
        // Must run after both fields are set, because the init reads treeReport and workingProj.
        initDrillDownFrame(cellRenderer, startExpanded);
    }

    private void initDrillDownFrame(TreeCellRenderer cellRenderer, boolean startExpanded) {
        drillDownPanel = new DrillDownPanel(treeReport, cellRenderer);

        expandButton = new JButton("Expand All");
        expandButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                drillDownPanel.expandAll(expandButton, resetButton);
            }
        });

        resetButton = new JButton("Collapse All");
        resetButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                drillDownPanel.collapseAll(expandButton, resetButton);
            }
        });

        colorsButton = new JButton("Change Colors");
        colorsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ColorDialog colorDialog = new ColorDialog(DrillDownFrame.this);
                colorDialog.setVisible(true);
            }
        });

        buttonsPanel = new JPanel();
        buttonsPanel.add(expandButton);
        buttonsPanel.add(resetButton);

        // The export button is added only when getExporter does not throw LimitedExportException;
        // otherwise the strut and colors button follow the expand and collapse buttons directly.
        try {
            Exporter exporter = treeReport.getExporter(workingProj.getModel());
            buttonsPanel.add(new ExporterGUI(this, workingProj,
                    CartesianProductModelProject.ModelProjectArtifactType.MISC_OTHER, exporter, this).button);
        } catch (LimitedVersionExceptions.LimitedExportException e1) {
            // export not available, no export button is added
        }

        buttonsPanel.add(Box.createHorizontalStrut(30));
        buttonsPanel.add(colorsButton);

        JMenu helpMenu = new JMenu("Help");
        JMenuItem helpExportItem = new JMenuItem("Exporting a Drill Down Report");

        helpExportItem.addActionListener(new HelpItem("export-drillDown", this));
        helpMenu.add(helpExportItem);

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);

        // This starts the expand worker before the frame is laid out or shown; the worker's
        // constructor has already disabled both buttons if there are any leaves.
        if (startExpanded)
            drillDownPanel.expandAll(expandButton, resetButton);

        Container main = getContentPane();

        main.add(drillDownPanel, BorderLayout.CENTER);
        main.add(buttonsPanel, BorderLayout.SOUTH);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        pack();
        // The fixed 700x500 size overrides the packed size.
        setSize(700, 500);
    }

    /**
     * The null checks let the public DrillDownPanel expand and collapse methods be called with no
     * buttons.
     */
    private static void setButtonsEnabled(JButton expandButton, JButton collapseButton, boolean enabled) {
        if (expandButton != null) {
            expandButton.setEnabled(enabled);
        }
        if (collapseButton != null) {
            collapseButton.setEnabled(enabled);
        }
    }

    private static class ExpandWorkerThread extends Thread {
        private final DrillDownPanel panel;
        private GraphicalProgressMonitor progressMonitor;
        private final JButton expandButton;
        private final JButton collapseButton;

        /**
         * Runs on the caller's thread, so the buttons are disabled before the worker starts; it
         * skips this when there are no leaves, the same test on which run returns before its
         * finally block, so buttons are never left disabled.
         */
        private ExpandWorkerThread(DrillDownPanel panel, JButton expandButton, JButton collapseButton) {
            this.panel = panel;

            this.expandButton = expandButton;
            this.collapseButton = collapseButton;
            if (panel.getNumLeafs() > 0) {
                setButtonsEnabled(expandButton, collapseButton, false);
            }
        }

        @Override
        public void run() {
            if (panel.getNumLeafs() <= 0) {
                return;
            }

            try {
                // Clears the selection on the event thread and waits for it to finish before any
                // row is expanded.
                EventQueue.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        panel.getTree().clearSelection();
                    }
                });

                /* create moving progress monitor. max estimated at first 2x #leafs (rows),
                 * and increased if next chunk shows more rows are required.
                 */
                int estimatedMaxRows = 2 * panel.getNumLeafs();
                // The first maximum is twice the leaf count, for example 500 leaves give 1000, and
                // it is raised later if the tree turns out to have more rows.
                progressMonitor = new GraphicalProgressMonitor(panel, "Expanding tree", "", estimatedMaxRows);

                ExpanderByChunks ebc = new ExpanderByChunks(panel);

                // Each pass blocks until one chunk of up to 100 expansions has finished on the
                // event thread; the loop ends on cancel or when the chunk reports done.
                while (!progressMonitor.isCanceled() && !ebc.done) {
                    // perform synchronous expansion of ExpanderByChunks.ROWS_PER_WORK_CHUNK in event dispatcher thread
                    EventQueue.invokeAndWait(ebc);

                    // Read after invokeAndWait returns, so they hold the values left by the chunk
                    // just completed.
                    int cur = ebc.nextRowToExpandInNextCompletedChunk;
                    int max = ebc.currentlyKnownRowCount;

                    // if work completed past current max, increase work so progress monitor moves-forward...
                    if (max > progressMonitor.getMaximum()) {
                        // Keeps the bar short of full while rows are still being found: known rows
                        // 1050 against a maximum of 1000 raise the maximum to 1150.
                        progressMonitor.onMaximumUpdated(max + 100);
                    }

                    // update progress monitor
                    progressMonitor.onProgressUpdated(cur,
                            String.format("Completed %d%%", cur * 100 / progressMonitor.getMaximum()));
                }
            } catch (InterruptedException e) {
                // An interrupt or an exception thrown inside a chunk ends the loop here, and the
                // finally block still closes the monitor and re-enables the buttons.
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } finally {
                // Null when clearing the selection failed before the monitor was created.
                if (progressMonitor != null) {
                    progressMonitor.onCompletion();
                }
                // The worker is not the event thread, so re-enabling is posted to it.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        setButtonsEnabled(expandButton, collapseButton, true);
                    }
                });
            }

        }
    }

    /**
     * Walks the visible rows forward and expands each one, resuming from the saved row on every
     * run; expanding a row inserts its children just below it, so the walk reaches them later.
     * Trace: count 0, cursor 0, so getRowCount gives 1 and row 0 (root) is expanded; if the root
     * shows 3 children, cursor 1 meets count 1, getRowCount gives 4, and row 1 is expanded next.
     */
    private static class ExpanderByChunks implements Runnable {
        final static int ROWS_PER_WORK_CHUNK = 100;
        /* these fields are written in the EDT while performing a work chunk,
         * and read by the worker thread between chunks.
         */
        volatile int nextRowToExpandInNextCompletedChunk = 0;
        volatile int currentlyKnownRowCount;
        volatile boolean done = false;
        private final DrillDownPanel panel;

        private ExpanderByChunks(DrillDownPanel panel) {
            this.panel = panel;
        }

        @Override
        public void run() {
            // Works on local copies and publishes them to the volatile fields when the chunk ends.
            int currentlyKnownRowCount_ = currentlyKnownRowCount;
            int nextExpandedRow = nextRowToExpandInNextCompletedChunk;

            for (int i = 0; i < ROWS_PER_WORK_CHUNK; i++) {
                // The walk has caught up with every row known so far, so the row count is read
                // again to see whether the last expansions added rows.
                if (nextExpandedRow == currentlyKnownRowCount_) {
                    /* we need to check if the tree was fully expanded, this is indicated
                     * by row-expansion operation not increasing the total row count
                     */
                    int newCount = panel.getTree().getRowCount();
                    // No growth means every row has been expanded; the early return leaves the
                    // cursor unsaved, which is harmless because done stops the worker loop.
                    if (newCount <= currentlyKnownRowCount_) {
                        /* if no new rows were added, we are done! */
                        done = true;
                        return;
                    } else {
                        /* if we reached this row but more can be expanded, increase our
                         * known row count.
                         */
                        currentlyKnownRowCount = newCount;
                        currentlyKnownRowCount_ = newCount;
                    }
                }
                // do the next row expansion.
                panel.getTree().expandRow(nextExpandedRow++);
            }

            // indicate row expansion progress-so-far, saving so next chunk continues where current one left off
            nextRowToExpandInNextCompletedChunk = nextExpandedRow;
            // Saved so the next chunk resumes here and the worker can compute progress.
            currentlyKnownRowCount = currentlyKnownRowCount_;
        }
    }

    /**
     * Collapses rows from the bottom up, at most 100 per run, stopping at row 1. A collapse only
     * removes rows below the collapsed one, so the indices still to visit stay valid. Trace for a
     * start of 250: runs collapse 250 to 151, then 150 to 51, then 50 to 1, and the cursor reaches
     * 0, which sets done.
     */
    private static class CollapserByChunks implements Runnable {
        final static int ROWS_PER_WORK_CHUNK = 100;
        /* these fields are written in the EDT while performing a work chunk,
         * and read by the worker thread between chunks.
         */
        volatile int nextCollapsedRowInNextCompletedChunk = 0;
        volatile boolean done = false;
        private final DrillDownPanel panel;

        private CollapserByChunks(DrillDownPanel panel) {
            this.panel = panel;
        }

        @Override
        public void run() {
            // On the first run this holds maxRow, which CollapseWorkerThread set before any chunk
            // ran.
            int nextCollapsedRow = nextCollapsedRowInNextCompletedChunk;
            for (int i = 0; i < ROWS_PER_WORK_CHUNK; i++) {
                if (nextCollapsedRow > 0) {
                    // do the next row collapse (note: never collapse root)
                    panel.getTree().collapseRow(nextCollapsedRow--);
                }
            }
            // collapseRow did fully collapse, we are done!
            if (nextCollapsedRow == 0) {
                // Done only once the cursor has reached 0, the root row.
                done = true;
            }

            // indicate row collapse progress-so-far, saving so next chunk continues where current one left off
            nextCollapsedRowInNextCompletedChunk = nextCollapsedRow;
        }
    }

    /**
     * maxRow is the index of the last visible row when collapse started, row count minus one.
     */
    private static class CollapseWorkerThread extends Thread {
        private final int maxRow;
        private final DrillDownPanel panel;
        private final JButton expandButton;
        private final JButton collapseButton;

        CollapseWorkerThread(DrillDownPanel panel, JButton expandButton, JButton collapseButton, int row) {
            this.panel = panel;

            this.expandButton = expandButton;
            this.collapseButton = collapseButton;
            this.maxRow = row;
            // Disables the buttons only when there is at least one row below the root, the same
            // test on which run returns early.
            if (row > 0) {
                setButtonsEnabled(expandButton, collapseButton, false);
            }
        }

        @Override
        public void run() {
            if (maxRow <= 0)
                return;

            // Stays null if clearing the selection fails, which the finally block checks for.
            GraphicalProgressMonitor progressMonitor = null;

            try {
                EventQueue.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        panel.getTree().clearSelection();
                    }
                });

                progressMonitor = new GraphicalProgressMonitor(panel, "Collapsing tree", "", maxRow);

                CollapserByChunks cbc = new CollapserByChunks(panel);
                // Seeds the cursor at the last row before the first chunk runs.
                cbc.nextCollapsedRowInNextCompletedChunk = maxRow;

                while (!progressMonitor.isCanceled() && !cbc.done) {
                    /* perform synchronous collapse of CollapserByChunks.ROWS_PER_WORK_CHUNK
                     * synchronously in Event Dispatching Thread
                     */
                    EventQueue.invokeAndWait(cbc);

                    // Progress is the number of rows already passed: with maxRow 250 and the
                    // cursor at 150 after the first chunk, cur is 100, shown as 40%.
                    int cur = maxRow - cbc.nextCollapsedRowInNextCompletedChunk;

                    // update progress monitor
                    progressMonitor.onProgressUpdated(cur, String.format("Completed %d%%", cur * 100 / maxRow));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } finally {
                if (progressMonitor != null) {
                    progressMonitor.onCompletion();
                }

                // The buttons are re-enabled on the event thread, which the worker is not.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        setButtonsEnabled(expandButton, collapseButton, true);
                    }
                });
            }
        }
    }

    /**
     * Holds the JTree inside a watermark scroll panel; the leaf count decides large-model mode and
     * sets the first progress estimate for expansion.
     */
    public static class DrillDownPanel extends ScrollPanelwithWaterMark {

        private final JTree tree;
        private final int numLeafs;

        DrillDownPanel(TreeReport treeReport, TreeCellRenderer cellRenderer) {
            // The leaf count comes from the report's root node.
            this(new JTree(treeReport.getTree()), treeReport.root.getLeafCount(), cellRenderer);
        }

        public DrillDownPanel(TreeModel treeModel, int numLeafs, TreeCellRenderer cellRenderer) {
            this(new JTree(treeModel), numLeafs, cellRenderer);
        }

        public DrillDownPanel(JTree tree, int numLeafs, TreeCellRenderer cellRenderer) {
            super(tree);

            this.tree = tree;
            tree.setCellRenderer(cellRenderer);
            this.numLeafs = numLeafs;
            if (numLeafs > NUM_LEAFS_LARGE_MODEL_THRESHOLD) {
                tree.setLargeModel(true);
            }
            // When the license handler reports watermarking, the tree is made non-opaque so that
            // what is painted behind it shows through.
            if (Registry.getLicenseHandler().isWatermarked()) {
                this.tree.setOpaque(false);
            }

        }

        public JTree getTree() {
            return tree;
        }

        public void expandAll(JButton expandButton, JButton collapseButton) {
            new ExpandWorkerThread(this, expandButton, collapseButton).start();
        }

        public void collapseAll(JButton expandButton, JButton collapseButton) {
            // Passes the last row index; a tree showing only its root gives 0, and the collapse
            // worker then does nothing.
            new CollapseWorkerThread(this, expandButton, collapseButton, tree.getRowCount() - 1).start();
        }

        private int getNumLeafs() {
            return this.numLeafs;
        }
    }

    @Override
    public ExporterData getExportData() {
        return null;
    }
}

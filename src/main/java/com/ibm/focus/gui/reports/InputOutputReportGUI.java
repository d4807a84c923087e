/*
 * Displays input/output relations of a model as a frame with one tab per relation type, where each
 * tab shows an empty notice, a red/blue task list, an input-to-outcome pair table or a head/tail
 * map. Tabs are built lazily: at construction only the first type gets a real panel, and the other
 * tabs hold placeholders. Every tab panel records the model version it was built against. An
 * exclusion from a map tab removes tasks from the model, recomputes the shared report data, bumps
 * the version and rebuilds that tab, while the other tabs are rebuilt when they are next selected.
 * Exclude buttons follow the selected tab and turn off for good once the model closes, and export
 * buttons cover either the current tab or all tabs.
 */
package com.ibm.focus.gui.reports;

import com.ibm.contest.shared.java5.focusutils.RowData;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.gui.export.ExporterGUI;
import com.ibm.focus.gui.export.ExporterHolder;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.ScrollPanelwithWaterMark;
import com.ibm.focus.gui.utils.SortedTableModel;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.gui.utils.UnindexedSortedTableModel;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.tasks.Tasks;
import com.ibm.focus.reports.InputOutputReport;
import com.ibm.focus.utils.ExclusionUtils;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;
import com.ibm.focus.utils.SortedTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Listens for model close so it can switch the exclude buttons off, and passes itself to
 * ExporterGUI as the exporter holder.
 */
class InputOutputReportGUI extends UIUtil.CenteredFrame implements Model.ModelCloseListener, ExporterHolder {

    /**
     * Starting value of curModelVersion; placeholder tabs record -1, which is always older than
     * this.
     */
    private static final int INITIAL_MODEL_VERSION = 0;
    /**
     * Report data shared by every tab; each tab is generated from it, and it is recomputed after
     * each exclusion.
     */
    final InputOutputReport data;

    /**
     * Orders cells by ascending model attribute index, comparing the boxed ints so no subtraction
     * can overflow.
     */
    static class ArrayByIndexComparator implements Comparator<IOCell> {
        @Override
        public int compare(IOCell t1, IOCell t2) {
            return Integer.valueOf(t1.attrIndex).compareTo(t2.attrIndex);
        }
    }

    private final JTabbedPane tabbedPane = new JTabbedPane();
    private final JButton excludeButton = new JButton("Exclude");
    private boolean isModelOpen = true;
    private final JButton excludeAllButButton = new JButton("Exclude All But");

    /**
     * Fixed tab position of each relation type, filled once in the constructor; updateTabOf uses
     * it to replace exactly that tab.
     */
    private final EnumMap<InputOutputRelationType, Integer> typeToTabIndex;
    final CartesianProductModel theModel;

    /**
     * Bumped after each successful exclusion; a tab whose recorded version is lower than this is
     * regenerated when selected.
     */
    private int curModelVersion = INITIAL_MODEL_VERSION;
    /**
     * Index of the tab the change listener last handled; it starts at 0 because the first tab is
     * selected when the frame opens.
     */
    private int lastSelectedTab = 0;
    /**
     * Largest preferred tab size seen so far; updateFrameSize repacks the frame only when a tab
     * exceeds it, so the frame grows but never shrinks.
     */
    int maxTabPreferredHeight;
    int maxTabPreferredWidth;
    /**
     * thisExporter is retargeted by the tab change listener through setType, and allExporter
     * covers every type that has a tab.
     */
    private InputOutputReport.InputOutputReportExporter thisExporter;
    private InputOutputReport.InputOutputReportExporter allExporter;

    /**
     * Base of every tab component, so the change listener can cast any tab and read which type to
     * regenerate and how fresh it is.
     */
    abstract class IoReportPart extends JPanel {
        private final int modelVersionView; // The model version this part currently shows
        final InputOutputRelationType type;

        IoReportPart(InputOutputRelationType type, int modelVersionView) {
            this.modelVersionView = modelVersionView;
            this.type = type;
        }

    }

    /**
     * This place holder is used for all the tabs that have not yet been initialized
     *
     */
    private class UninitializedReportPart extends IoReportPart {

        /**
         * Version -1 is below INITIAL_MODEL_VERSION, so the first selection of a placeholder tab
         * always triggers its generation.
         */
        private UninitializedReportPart(InputOutputRelationType type) {
            super(type, -1);
        }

    }

    /**
     * This class is extended by all the tabs that have been initialized
     *
     */
    private abstract class InitializedReportPart extends IoReportPart {

        /**
         * Records the version current at construction, so a panel built right after an exclusion
         * already counts as up to date.
         */
        private InitializedReportPart(InputOutputRelationType type) {
            super(type, curModelVersion);
            setLayout(new BorderLayout());
        }

        /**
         * @param number
         *            - the number of entries for this report part
         */
        void addTitleAndBorder(int number) {
            // With 12 rows the titled border reads the type description followed by " (12
            // entries)", centred on top, over a 5-pixel inner margin.
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(
                    BorderFactory.createEtchedBorder(),
                    type.description + " (" + number + " entries)",
                    TitledBorder.CENTER,
                    TitledBorder.TOP),
                    BorderFactory.createEmptyBorder(5, 5, 0, 5)));
        }
    }

    /**
     * An initialized report part that denotes an empty relation
     */
    class EmptyReportPart extends InitializedReportPart {
        /**
         * Counts as initialized, so it is not rebuilt until the next exclusion; since it is not a
         * map panel, exclusion stays disabled while it is shown.
         */
        EmptyReportPart(InputOutputRelationType type) {
            super(type);
            add(new JLabel(type.relationIsEmptyDescription, JLabel.CENTER), BorderLayout.CENTER);
        }
    }

    /**
     * Task list for relation types that have a special subset, with each row coloured by whether
     * it belongs to that subset.
     */
    class IoReportListPanel extends InitializedReportPart {

        private SortedTableModel<Task> tableModel;
        private String redLegend; // displayed in red
        private String blueLegend; // displayed in blue

        IoReportListPanel(SortedTableModel<Task> dataParam, InputOutputRelationType type) {
            super(type);

            // List panels need the special subset, because both the legend texts and the row
            // colours come from it.
            final InputOutputRelationType.SpecialSubset specialSubset = type.specialSubset;
            assert specialSubset != null;

            // Create legend
            Box legend = new Box(BoxLayout.Y_AXIS);
            blueLegend = specialSubset.restDescription;
            JLabel ssrl = new JLabel(blueLegend);
            ssrl.setForeground(Color.BLUE);
            legend.add(ssrl);
            redLegend = specialSubset.description;
            JLabel ssl = new JLabel(redLegend);
            ssl.setForeground(Color.RED);
            legend.add(ssl);
            add(legend, BorderLayout.SOUTH);

            this.tableModel = dataParam;
            // Rows of non-trivially missing combinations are shown in red, the others in blue
            RedBlueCellRenderer renderer = new RedBlueCellRenderer(
                    tableModel,
                    data.getNonTriviallyMissingCombinations(type));

            ScrollPanelwithWaterMark sPanel = new ScrollPanelwithWaterMark(new TasksTable<>(tableModel,
                    renderer,
                    null, theModel.getAttributes(),
                    Registry.getLicenseHandler().isWatermarked()));

            add(sPanel, BorderLayout.CENTER);
            // The entry count is the table model's row count at build time.
            addTitleAndBorder(dataParam.getRowCount());
        }
    }

    /**
     * Table of task pairs in which the first numInputColumns columns hold the input and the rest
     * hold its outcome.
     */
    class IoOneToOneReportPanel extends InitializedReportPart {
        private SortedTableModel<InputOutputReport.TaskPair> tableModel;
        public TasksTable<InputOutputReport.TaskPair> table;

        IoOneToOneReportPanel(SortedTableModel<InputOutputReport.TaskPair> dataParam,
                final int numInputColumns, InputOutputRelationType type) {
            super(type);
            this.tableModel = dataParam;
            // Uses a plain renderer, so no red/blue colouring applies here.
            table = new TasksTable<InputOutputReport.TaskPair>(tableModel, new DefaultTableCellRenderer(), null,
                    theModel.getAttributes(), Registry.getLicenseHandler().isWatermarked()) {
                // The following border will add a thick border between which columns contains the
                // input vector that has been exercised and which columns contain the outcome
                // of the input vector
                private Border border = new MatteBorder(0, 0, 0, 3, Color.DARK_GRAY);

                @Override
                public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                    Component c = super.prepareRenderer(renderer, row, column);
                    JComponent jc = (JComponent) c;

                    // With numInputColumns equal to 3, column index 2 gets the 3-pixel dark right
                    // edge, separating columns 0 to 2 from the outcome columns.
                    if (column == numInputColumns - 1) {
                        jc.setBorder(border);
                    }
                    return c;
                }
            };
            ScrollPanelwithWaterMark sPanel = new ScrollPanelwithWaterMark(table);
            add(sPanel, BorderLayout.CENTER);
            addTitleAndBorder(dataParam.getRowCount());
        }
    }

    /**
     * This report shows a table of head values and a table of tale values. On the left hand side
     * the user can choose a head value. After a row is selected, the tail panel shows all tail
     * that appear together with this head value.
     */
    class IoReportMapPanel<T extends RowData> extends InitializedReportPart implements InitializedReportPartInterface {
        // The table that consists the different possible keys
        private final TasksTable<T> headTable;
        // The table that shows the row selected on the head table as a list of all the associated
        // sets.
        private final TasksTable<T> tailTable;
        /**
         * Built from the map's key set, so each head row is a map key, and getSelectedData on a
         * head row yields the key that looks up its tail model.
         */
        private final SortedTableModel<T> headTableModel;
        private SortedTableModel<T> tailTableModel;

        /**
         * One ready table model per head key; selecting a head row swaps in that model instead of
         * building rows.
         */
        private final SortedMap<T, SortedTableModel<T>> tailTablesMap;

        /**
         * Model attribute index of each head and tail column, used to merge cells into model
         * order; these and titles stay null unless type.allowExclude.
         */
        private int[] headTitleIndices;
        private int[] tailTitleIndices;
        private List<String> titles; // Unified titles (head + tail columns)
        private final JScrollPane headPane;
        private final JScrollPane tailPane;
        private final JSplitPane splitPane;
        /**
         * Head share of the split width: with 2 head and 3 tail columns it is 2 / (3 + 2) = 0.4.
         */
        private final double splitRatio;

        IoReportMapPanel(SortedMap<T, SortedTableModel<T>> tailTablesMap,
                List<String> headTitles,
                List<SortedTable.EntryType> headTypes,
                InputOutputRelationType type) {
            super(type);
            // Map panels serve only types without a special subset, the opposite of
            // IoReportListPanel.
            assert type.specialSubset == null;

            headTableModel = new UnindexedSortedTableModel<>(tailTablesMap.keySet(), headTitles, headTypes);

            this.tailTablesMap = tailTablesMap;

            // Handlers for the head table
            headTable = new TasksTable<>(headTableModel, null, new TasksTable.SortListener() {
                // After a re-sort, row 0 is selected and the view scrolled to the top; under
                // single selection adding row 0 replaces the old selection, so the tail follows
                // the new first head row.
                @Override
                public void tableSorted() {
                    headTable.addRowSelectionInterval(0, 0);
                    headPane.getViewport().setViewPosition(new Point(0, 0));
                }
            }, theModel.getAttributes(), Registry.getLicenseHandler().isWatermarked());

            /* single selection allowed for the head table, and when the selection is updated
               fills the tail table accordingly */
            headTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            headTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                    int i = lsm.getMinSelectionIndex();
                    if (i < 0) {
                        return; // For some reason, no row selected
                    }

                    // Show the tail rows of the selected head row
                    updateTail(i);
                }
            });

            headPane = new ScrollPanelwithWaterMark(headTable);
            // The tail pane is initially populated.
            tailTableModel = tailTablesMap.get(headTableModel.getTable().getSelectedData(0));

            tailTable = new TasksTable<>(tailTableModel,
                    null,
                    new TasksTable.SortListener() {
                        @Override
                        public void tableSorted() {
                            tailTable.addRowSelectionInterval(0, 0);
                            tailPane.getViewport().setViewPosition(new Point(0, 0));
                        }
                    }, theModel.getAttributes(), Registry.getLicenseHandler().isEducationVersion());

            tailPane = new ScrollPanelwithWaterMark(tailTable);

            // Column counts come from the tail model of the first head row.
            double headToTailRatio = (double) headTable.getColumnCount() / (tailTable.getColumnCount() + headTable.getColumnCount());
            JScrollPane leftPane = headPane;
            JScrollPane rightPane = tailPane;
            splitRatio = headToTailRatio;

            splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPane, rightPane);
            add(splitPane, BorderLayout.CENTER);
            addTitleAndBorder(headTable.getRowCount());

            // Selecting row 0 fires the listener, which calls updateTail(0) and selects the first
            // tail row.
            headTable.addRowSelectionInterval(0, 0);

            if (type.allowExclude) {
                // Unify titles
                // Numbers of head and tail columns
                int numHead = headTable.getColumnCount();
                int numTail = tailTableModel.getColumnCount();
                // Joint titles stored here at diffe indices (not necessarily continuous!)
                String[] titlesArray = new String[theModel.getAttributes().size()];
                // Head titles and indices
                headTitleIndices = new int[numHead];
                for (int j = 0; j < numHead; ++j) {
                    String head = headTable.getColumnName(j);
                    int index = theModel.getAttributes().getNameIndex(head);
                    assert index >= 0;
                    headTitleIndices[j] = index;
                    titlesArray[index] = head;
                }

                // Tail titles and indices
                tailTitleIndices = new int[numTail];
                for (int j = 0; j < numTail; ++j) {
                    String tail = tailTableModel.getColumnName(j);
                    int index = theModel.getAttributes().getNameIndex(tail);
                    assert index >= 0;
                    tailTitleIndices[j] = index;
                    titlesArray[index] = tail;
                }

                // Unified titles
                String[] actualTitles = new String[numHead + numTail];
                // Example: attributes A,B,C,D, head column C and tail columns A,D give titlesArray
                // [A,null,C,D], headTitleIndices [2], tailTitleIndices [0,3] and titles [A,C,D],
                // so titles follow model attribute order.
                int j = 0;
                for (int i = 0; i < titlesArray.length; ++i) {
                    if (titlesArray[i] != null) {
                        actualTitles[j++] = titlesArray[i];
                    }
                }
                titles = new ArrayList<>(Arrays.asList(actualTitles));
            }
        }

        /**
         * Helper method for {@link #headTable}'s {@link ListSelectionListener}.
         * Sets {@link #tailTable}'s model according to the selected row of {@link #headTable}
         */
        private void updateTail(int selectedHeadRow) {
            // Looks up the tail model for the chosen head key, installs it, signals a data change
            // so the table refreshes, then selects the first tail row.
            T headRowData = headTableModel.getTable().getSelectedData(selectedHeadRow);
            tailTableModel = tailTablesMap.get(headRowData);
            tailTable.setModel(tailTableModel);
            tailTableModel.onTableDataChanged();
            tailTable.getSelectionModel().setSelectionInterval(0, 0);
        }

        @Override
        public void paint(Graphics g) {
            // The divider is reset to the ratio on every paint, so it keeps that proportion
            // whenever the panel is resized.
            super.paint(g);
            splitPane.setDividerLocation(splitRatio);
        }

        /**
         * Computes the tasks that need to be excluded.
         * As the computation is done in the user thread, no threading is needed here.
         * @param headSelectedIndex selected row index in head table
         * @param tailSelectedIndices selected row indices in tail table
         * @throws Tasks.IllegalRepresentationException
         */
        List<Task> computeSelectedTasks(int headSelectedIndex, int[] tailSelectedIndices) throws Tasks.IllegalRepresentationException {
            // Builds one task per selected tail row by joining the selected head row with that
            // row. Example with the indices above: head (c1 at 2) and tail (a2 at 0, d1 at 3) sort
            // to values [a2,c1,d1] with indices [0,2,3]. An empty tail selection yields an empty
            // list.
            List<Task> tasks = new ArrayList<>();
            assert titles != null;
            assert headTitleIndices != null;
            assert tailTitleIndices != null;
            int numAttrs = titles.size();
            Tasks.TaskGenerator<? extends Task> generator = theModel.getTasks().getTaskGenerator();
            ArrayByIndexComparator comparator = new ArrayByIndexComparator();

            for (int i = 0; i < tailSelectedIndices.length; i++) {
                T lHead = headTableModel.getTable().getSelectedData(headSelectedIndex);
                // Sized to the number of unified titles, which is the head column count plus the
                // tail column count, so head and tail cells fill it together.
                IOCell [] attrInfo = new IOCell [numAttrs];

                for (int j = 0; j < lHead.size(); ++j) {
                    attrInfo[j] = new IOCell(lHead.getValueAt(j), headTitleIndices[j]);
                }
                T lTail = tailTableModel.getTable().getSelectedData(tailSelectedIndices[i]);
                for (int j = 0; j < lTail.size(); ++j) {
                    // Tail cells go after the head cells; the sort below restores model attribute
                    // order.
                    attrInfo[j + lHead.size()] = new IOCell(lTail.getValueAt(j), tailTitleIndices[j]);
                }

                // Sort by index:
                Arrays.sort(attrInfo, comparator);
                // Construct arrays
                ArrayList<String> values = new ArrayList<>(numAttrs);
                int[] indices = new int[numAttrs];
                int j = 0;
                for (IOCell cell : attrInfo) {
                    values.add(cell.value);
                    indices[j++] = cell.attrIndex;
                }
                // The generator receives values aligned with their attribute indices;
                // IllegalRepresentationException from it propagates to excludePressed.
                tasks.add(generator.generateTask(values, indices));
            }

            return tasks;
        }

        @Override
        public void excludePressed(boolean allBut) {
            int headSelectedIndex = headTable.getSelectedRow();
            if (allBut) {
                invertTailSelection();
            }

            int[] tailSelectedIndexes = tailTable.getSelectedRows();
            List<Task> excludedTasks;
            try {
                // This operation is fast enough per se, do it in current thread
                excludedTasks = computeSelectedTasks(
                        headSelectedIndex,
                        tailSelectedIndexes);
                try {
                    ExclusionUtils.exclude(theModel, titles, excludedTasks);
                    data.recomputeData();
                    ++curModelVersion;
                    updateTabOf(type);
                } catch (IOException e) {
                    GeneralExceptionHandler.showErrorMessageDialog(InputOutputReportGUI.this,  e.toString());
                } catch (ErrorMessageException e) {
                    GeneralExceptionHandler.showErrorMessageDialog(InputOutputReportGUI.this,  e.toString());
                } catch (LimitedVersionExceptions.LimitedVersionException e) {
                    GeneralExceptionHandler.showErrorMessageDialog(this, "Failed to exclude lines from the model. " + e.toString());
                }
            } catch (Tasks.IllegalRepresentationException e) {
                // This exception can't happen, as these tasks have been created from underlying
                // accessible tasks. If it does happen, the following is an 'internal error'
                // message in any case.
                GeneralExceptionHandler.showErrorMessageDialog(InputOutputReportGUI.this,  "excluded attribute values inconsistent with model");
            }

        }

        /**
         * Toggles each row on its own: rows 0 to 3 with only row 1 selected end with rows 0, 2 and
         * 3 selected.
         */
        private void invertTailSelection() {
            for (int i = 0; i < tailTable.getRowCount(); ++i) {
                if (tailTable.isRowSelected(i)) {
                    tailTable.removeRowSelectionInterval(i, i);
                } else {
                    tailTable.addRowSelectionInterval(i, i);
                }
            }
        }
    }

    /**
     * A cell value paired with its model attribute index, so merged head and tail cells can be
     * sorted into model order.
     */
    private static class IOCell {
        final String value;
        final int attrIndex;
        IOCell(String val, int ind) {
            value = val;
            attrIndex = ind;
        }
    }

    /**
     * reportTypes must be non-empty. The first type's panel is generated here, so its IOException
     * or ErrorMessageException escapes the constructor. Registering as close listener is undone in
     * dispose.
     */
    InputOutputReportGUI(EnumSet<InputOutputRelationType> reportTypes, InputOutputReport data) throws IOException, ErrorMessageException {
        this.data = data;
        this.theModel = data.model;
        theModel.addModelCloseListener(this);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        typeToTabIndex = new EnumMap<>(InputOutputRelationType.class);

        Iterator<InputOutputRelationType> iter = reportTypes.iterator();
        assert iter.hasNext();
        InputOutputRelationType firstType = iter.next();
        // Only the first type is generated eagerly, and the other tabs get placeholders.
        IoReportPart firstPart = firstType.generateReportPart(this);
        tabbedPane.add(firstType.shortDescription, firstPart);
        typeToTabIndex.put(firstType, 0);

        while (iter.hasNext()) {
            InputOutputRelationType type = iter.next();
            // The tab count is read before adding, so it equals the position the new tab takes.
            typeToTabIndex.put(type, tabbedPane.getTabCount());
            tabbedPane.add(type.shortDescription, new UninitializedReportPart(type));
        }

        // Acts only when the selection actually moves to another tab: it regenerates a stale tab,
        // possibly enlarges the frame, then updates the buttons and points thisExporter at the new
        // type.
        tabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int curSelectedIndex = tabbedPane.getSelectedIndex();
                if (lastSelectedTab != curSelectedIndex) {
                    IoReportPart panel = (IoReportPart) tabbedPane.getComponentAt(curSelectedIndex);
                    InputOutputRelationType type = panel.type;
                    // A placeholder (-1) or a tab built before the latest exclusion is older than
                    // curModelVersion and is rebuilt from the recomputed data.
                    if (panel.modelVersionView < curModelVersion) {
                        updateTabOf(type);
                        updateFrameSize();
                    }

                    // Switching following the update of tab, as the tab might need to be
                    // initialized first.
                    panel = (IoReportPart) tabbedPane.getComponentAt(curSelectedIndex);
                    setExcludeEnablement(type, panel);

                    lastSelectedTab = curSelectedIndex;
                    thisExporter.setType(type);
                }
            }
        });

        excludeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                excludePressed(false);
            }
        });
        excludeAllButButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                excludePressed(true);
            }
        });

        JPanel buttonsPanel = new JPanel();

        buttonsPanel.add(excludeButton);
        buttonsPanel.add(excludeAllButButton);

        try {
            // The exporter that exports the table for the current selected tab
            thisExporter = data.new InputOutputReportExporter(theModel, firstType);
            // Exports every type that has a tab, taken from the type-to-tab map's keys.
            allExporter = data.new InputOutputReportExporter(theModel, typeToTabIndex.keySet());

            JButton exportAllButton = new ExporterGUI(
                    this,
                    theModel.getParentProject(),
                    CartesianProductModelProject.ModelProjectArtifactType.MISC_OTHER,
                    allExporter, this).button;

            exportAllButton.setText("Export all the reports");

            JButton exportTabButton = new ExporterGUI(
                    this,
                    theModel.getParentProject(),
                    CartesianProductModelProject.ModelProjectArtifactType.MISC_OTHER,
                    thisExporter, this).button;
            exportTabButton.setText("Export this report");

            buttonsPanel.add(Box.createHorizontalStrut(30));
            buttonsPanel.add(exportAllButton);
            buttonsPanel.add(exportTabButton);
        } catch (LimitedVersionExceptions.LimitedExportException e) {
            // Exporting is not available; the export buttons are left out
        }

        // The change listener runs only on tab switches, so the first tab's button state is set
        // here.
        setExcludeEnablement(firstType, firstPart);

        JPanel contPane = new JPanel(new BorderLayout());
        contPane.setOpaque(true);

        contPane.add(tabbedPane, BorderLayout.CENTER);

        contPane.add(buttonsPanel, BorderLayout.SOUTH);
        contPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setContentPane(contPane);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("input/output relations");

        // Packing first lays out the frame; the first part's preferred size then becomes the
        // baseline updateFrameSize compares against.
        pack();
        Dimension preferred = firstPart.getPreferredSize();
        maxTabPreferredHeight = (int) preferred.height;
        maxTabPreferredWidth = (int) preferred.width;
    }

    /**
     * Buttons are enabled only for an excludable type whose tab is really a map panel, and only
     * while the model is open, so an empty part of an excludable type keeps them off.
     */
    private void setExcludeEnablement(InputOutputRelationType type, IoReportPart panel) {
        // If any panel allows exclude, it is tabs that are map panels.
        final boolean allowExclude = type.allowExclude && panel instanceof IoReportMapPanel<?>;
        excludeButton.setEnabled(allowExclude && isModelOpen);
        excludeAllButButton.setEnabled(allowExclude && isModelOpen);
    }

    /**
     * Generate a tab of the specified type
     *
     * @param type
     */
    private void updateTabOf(InputOutputRelationType type)
    {
        // Set wait cursor
        final Cursor saveCursor = getCursor();
        // Shows a wait cursor during generation; the finally block restores the previous cursor
        // even when generation fails.
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        try {
            // On failure an error dialog appears and the tab keeps its old component.
            final IoReportPart newPanel = type.generateReportPart(this);
            int tabId = typeToTabIndex.get(type).intValue();

            // Replacing the component keeps the tab's title and position.
            tabbedPane.setComponentAt(tabId, newPanel);
        } catch (IOException e) {
            GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
        } catch (ErrorMessageException e) {
            e.showMessageDialog(this);
        } finally {
            setCursor(saveCursor);
        }
    }

    /**
     * handle color red/blue for The table cell renderer
     */
    private static class RedBlueCellRenderer extends DefaultTableCellRenderer {
        final SortedTableModel<Task> tableModel;
        final InputOutputReport.NonTrivialCombinations handler;

        RedBlueCellRenderer(SortedTableModel<Task> tableModel, InputOutputReport.NonTrivialCombinations handler) {
            this.tableModel = tableModel;
            this.handler = handler;
        }

        /**
         * Maps the rendered row index to its Task through the model's table.
         */
        private Task getRowFromTable(int r) {
            return tableModel.getTable().getSelectedData(r);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            Task l = getRowFromTable(row);
            // The colour depends only on the row, so every cell in a row shares it: red for
            // non-trivially missing tasks, blue otherwise.
            c.setForeground(handler.isNonTriviallyMissing(l) ? Color.RED : Color.BLUE);
            return c;
        }
    }

    /**
     * Delegates to the active tab, then recomputes button state because the tab at the selected
     * index may have been replaced. If the new panel is not a map panel, the buttons turn off.
     */
    private void excludePressed(boolean allBut) {
        /* Act only on tabs of type IoReportMapPanel. Assuming that all the panels that can
           be excluded are of this type. Exclude is inactive otherwise.
        */
        Component activeTab = tabbedPane.getSelectedComponent();
        assert activeTab instanceof IoReportMapPanel<?>;
        ((InitializedReportPartInterface) activeTab).excludePressed(allBut);

        int curSelectedIndex = tabbedPane.getSelectedIndex();
        IoReportPart panel = (IoReportPart) tabbedPane.getComponentAt(curSelectedIndex);
        InputOutputRelationType type = panel.type;
        setExcludeEnablement(type, panel);

    }

    /**
     * Example: with maxima 600 wide and 400 high, a 500 by 450 tab raises the height maximum to
     * 450 and repacks; a 500 by 300 tab changes nothing.
     */
    private void updateFrameSize() {
        // Resizing
        int curSelectedIndex = tabbedPane.getSelectedIndex();
        IoReportPart newPanel = (IoReportPart) tabbedPane.getComponentAt(curSelectedIndex);
        boolean needResize = false;
        Dimension curTabPreferredSize = newPanel.getPreferredSize();
        if (curTabPreferredSize.height > maxTabPreferredHeight) {
            maxTabPreferredHeight = (int) curTabPreferredSize.height;
            needResize = true;
        }

        if (curTabPreferredSize.width > maxTabPreferredWidth) {
            maxTabPreferredWidth = (int) curTabPreferredSize.width;
            needResize = true;
        }

        if (needResize) {
            pack();
        }
    }

    /**
     * Clearing isModelOpen also keeps later setExcludeEnablement calls from turning the buttons
     * back on.
     */
    @Override
    public void onModelClosed() {
        isModelOpen = false;
        excludeAllButButton.setEnabled(false);
        excludeButton.setEnabled(false);
    }

    /**
     * Unregisters from the model so a later model close does not reach a disposed frame.
     */
    @Override
    public void dispose() {
        if (theModel != null) {
            theModel.removeModelCloseListener(this);
        }
        super.dispose();
    }

    /**
     * Lets excludePressed reach a tab's own handling without knowing its generic type;
     * IoReportMapPanel implements it.
     */
    interface InitializedReportPartInterface {
        /**
         * Enables different behaviour of different tabs on pressing the exclude buttons
         */
        void excludePressed(boolean allBut);
    }

    /**
     * Supplies no data of its own; export goes through the InputOutputReportExporter objects given
     * to ExporterGUI in the constructor.
     */
    @Override
    public ExporterData getExportData() {
        return null;
    }
}

/*
 * Builds a Swing frame that shows a combinatorial test plan as one or two sortable tables, one for
 * good-path tests and one for bad-path tests, and wires up the actions a user can take on them.
 * The constructor reads the shared solution wrapper and creates a table model and a panel for each
 * path that is shown. It places them either alone or in tabs, then fills the Actions menu, the
 * bottom button bar and an "Export to.." popup with export, visualization and requirements
 * actions. Subclasses supply the summary panel above each table and the input for the subset-holes
 * report; the constructor reaches the abstract getSummaryPanel through the panel builders, so it
 * runs before any subclass field initializer. Sorting either table enables a restore button that
 * reloads the original order, and exports go through file-chooser dialogs backed by holder objects
 * or through pluggable exporters fed row by row.
 */
package com.ibm.focus.gui.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.TestPlanExporter;
import com.ibm.focus.exporter.ExporterException;
import com.ibm.focus.gui.export.ExporterGUI;
import com.ibm.focus.gui.export.ExporterHolder;
import com.ibm.focus.gui.hpqc.HPQCExporterDialog;
import com.ibm.focus.gui.model.CartesianProductModelScreen;
import com.ibm.focus.gui.rqm.RQMExporterGUIStarter;
import com.ibm.focus.gui.utils.FileDialogUtil;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.LicenseDependantJMenuItem;
import com.ibm.focus.gui.utils.MultiLineCellRenderer;
import com.ibm.focus.gui.utils.ScrollPanelwithWaterMark;
import com.ibm.focus.gui.utils.SortedTableModel;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.gui.utils.VisualizersHandler;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.decoration.CucumberDecoration;
import com.ibm.focus.model.cp.decoration.Decoration;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.reports.CtdSolutionWrapper;
import com.ibm.focus.reports.ExportersHandler;
import com.ibm.focus.reports.RequirementsTraceabilityMatrixReport;
import com.ibm.focus.reports.SubsetHoles;
import com.ibm.focus.reports.TestPlanAlternatives;
import com.ibm.focus.reports.TestPlanSolutionTable;
import com.ibm.focus.reports.decoration.CucumberTestPlanExporter;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IllegalTaskInfo;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.OperationInterruptedException;
import com.ibm.focus.utils.Registry;
import com.ibm.focus.visualization.IVisualizer;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.w3c.dom.DOMException;

/**
 * Base class for the Test Plan GUI showing both good and bad paths of a test plan. It is used in two different ways
 * <ol>
 * <li>To show the tests fulfilling both types of paths.</li>
 * <li>To show the tests fulfilling only one of the two types (good/bad)</li>
 * </ol>
 */
public abstract class TestPlanGUI extends UIUtil.CenteredFrame
{

	// The data to be shown
	final CtdSolutionWrapper theData;
	/**
	 * The model supplies the attribute count for renderer columns, the restrictions flag for
	 * summaries, the decoration checked before the Cucumber and QC exports, and the directory
	 * handed to pluggable exporters.
	 */
	final CartesianProductModel model;

	/**
	 * Kept only to pass on to the visualizers and the QC export dialog; the subset-holes report
	 * uses getReportInput instead.
	 */
	private final CombinatorialAlgorithmsInputProcessor inputProcessor;

	/**
	 * Created in getGoodPathPanel, so it stays null when only the bad path is shown.
	 */
	TasksTable<Task> goodPathTasksTable;
	/**
	 * Created in getBadPathPanel when the path type is BAD_PATH or BOTH, even if the bad path
	 * solution turns out to be empty.
	 */
	TasksTable<Task> badPathTasksTable; // null in case we have no Bad Path

	/**
	 * Chooses which tables the constructor builds: GOOD_PATH builds only the good table, BAD_PATH
	 * only the bad one, and BOTH builds both, using tabs only when the bad path solution has rows.
	 */
	public enum PATH_TYPE
	{
		GOOD_PATH,
		BAD_PATH,
		BOTH;
	}

	/**
	 * This model holds the solution of the combinatorial model. The solution is viewed as a
	 * list of tests, each consisting of a list of attribute values.
	 */
	public static class TestPlanTableModel extends SortedTableModel<Task>
	{
		/**
		 * Read directly as model.model by setTableRenderersAndRowHeight, which counts its
		 * attributes to know how many columns get the attribute renderer.
		 */
		private final CartesianProductModel model;
		/**
		 * The same solution table is handed to the superclass; keeping it here lets
		 * getSolutionTable return it with its specific type, which callers need for description
		 * columns and warnings.
		 */
		private final TestPlanSolutionTable tableData;

		/**
		 * Records which path this model shows; it is protected so that subclasses can branch on
		 * it.
		 */
		protected final boolean isGoodPath;

		/**
		 * Constructor
		 * @param model model of which test plan is displayed 
		 * @param tableData 
		 * @param isGoodPath true: showing good path ; false: showing bad path
		 */
		public TestPlanTableModel(CartesianProductModel model, TestPlanSolutionTable tableData, boolean isGoodPath)
		{
			// The solution table becomes the superclass's backing table, and the mutating methods
			// below all reach it through getTable().
			super(tableData);
			this.model = model;
			this.isGoodPath = isGoodPath;
			this.tableData = tableData;
		}
		
		/**
		 * Replaces the solution with a new one. 
		 * @param tasks typically resulting from the 'restore default'
		 * @see TestPlanGUI#restoreDefaultOrder() collaborating method
		 */
		public void changeData(Collection <Task> tasks)
		{
			// restoreDefaultOrder passes the solution in its original order here, which replaces
			// whatever order a user sort left behind.
			super.getTable().changeData(tasks);
		}

		/**
		 * Replace the row at the given index by a new one
		 * @param index
		 * @param newTask
		 */
		public void setRow(int index, Task newTask)
		{
			super.getTable().setRow(index, newTask);
		}

		/**
		 * Add the list of tests (either a single test or more) to the table model.
		 * @param testsToAdd
		 */
		public void addAll(Collection<Task> testsToAdd)
		{
			super.getTable().addAll(testsToAdd);
		}
		/**
		 * Remove the given tasks
		 * @param toRemove
		 */
		public void remove(Collection<Task> toRemove)
		{
			super.getTable().remove(toRemove);
		}

		public TestPlanSolutionTable getSolutionTable()
	    {
	    	return tableData;
	    }

	}

	/**
	 * Null unless the good path is shown; it must be set before getGoodPathPanel runs, because
	 * that method hands it to the new TasksTable.
	 */
	protected TestPlanTableModel goodPathTableModel = null;
	/**
	 * Null unless the bad path is shown; exportToRQM and the Actions items test it for null before
	 * reading bad path data.
	 */
	protected TestPlanTableModel badPathTableModel = null;

	/**
	 * Protected so subclasses can add their own entries; the constructor ends its own entries with
	 * a separator.
	 */
	protected JMenu actionsMenu;

	/**
	 * Filled by the constructor with every action button, but it is added to the bottom bar here
	 * only when both paths are shown.
	 */
	protected JPanel buttonsPanel;

	// Panel with the buttons, actions and check boxes on the bottom bar.
	JPanel postActions = new JPanel(new BorderLayout());

	// Good path panel
	JComponent goodPathScrollPane = null;
	// Bad path panel - may be null.
	JComponent badPathScrollPane = null;

	// Contains bad and good path panels.
	JTabbedPane tabs = null;

	/**
	 * visualizeTestPlan compares the selected tab's title with this constant to decide which path
	 * to visualize, so renaming it affects only the displayed text.
	 */
	static final String GOOD_PATH_TAB_TITLE = "Good Path";
	static final String BAD_PATH_TAB_TITLE = "Bad Path";

	/**
	 * Enabled only when the first table shown (good, unless only the bad path is shown) displays
	 * description columns.
	 */
	private JCheckBox shrinkDescriptions;

	/**
	 * Starts disabled, is enabled by either table's sort listener, and is disabled again by
	 * restoreDefaultOrder.
	 */
	private JButton defaultButton;

	/**
	 * Stays null when loading the handler throws; in that case no visualize buttons are created.
	 */
	private VisualizersHandler visualizersHandler = null;

	private final PATH_TYPE pathType;

	/**
	 * Holds the RQM and QC export items plus one item per pluggable exporter, and is shown by the
	 * "Export to.." button.
	 */
	private final JPopupMenu exportPopupMenu = new JPopupMenu();

	/**
	 * Captured before any multiline renderer is installed and restored when descriptions are
	 * shrunk. When both tables are shown and the bad path has rows, the bad table's height
	 * overwrites the good table's.
	 */
	private int defaultRowHeight;

	/**
	 * Set by initTestPlanExporterAndHolder, which must run before TestPlanExporterGUI is
	 * constructed; getExportData reads it.
	 */
	protected ExporterHolder testPlanExporterHolder;
	
	/**
	 * May be null; a non-null renderer on either path adds the colour legend to the bottom bar.
	 */
	private CombinatorialTestDesignGUI.SeedAttrCellRenderer goodPathAttrCellRenderer;

	private CombinatorialTestDesignGUI.SeedAttrCellRenderer badPathAttrCellRenderer;

	/**
	 * Assigned only when the model's decoration is a CucumberDecoration; getCucumberExportData
	 * dereferences it without a check.
	 */
	protected CucumberTestPlanExporterHolder cucumberExporterHolder;

	/**
	 * Passed to TestPlanExporterGUI's superclass and cast back to TestPlanExporter in that
	 * dialog's option listeners.
	 */
	protected TestPlanExporter testPlanExporter;

	/**
	 * Builds the test plan frame.
	 * @param solution
	 * @param inputProcessor
	 * @param model
	 * @param title
	 * @param pathType
	 * @param showGoodPathSummary
	 * @param showBadPathSummary
	 * @param goodPathRenderer
	 * @param badPathRenderer
	 * @param replaceWithConcreteValues
	 */
	TestPlanGUI(CtdSolutionWrapper solution,
				  CombinatorialAlgorithmsInputProcessor inputProcessor,
				  CartesianProductModel model,
				  String title,
				  PATH_TYPE pathType, 
				  boolean showGoodPathSummary,
				  boolean showBadPathSummary,
				  CombinatorialTestDesignGUI.SeedAttrCellRenderer goodPathRenderer,
				  CombinatorialTestDesignGUI.SeedAttrCellRenderer badPathRenderer,
				  boolean replaceWithConcreteValues)
	
	{
		theData = solution;
		this.inputProcessor = inputProcessor;
		this.model = model;
		this.pathType = pathType;

		this.goodPathAttrCellRenderer = goodPathRenderer;
		this.badPathAttrCellRenderer = badPathRenderer;
		
		// The table model is created before the panel because getGoodPathPanel passes
		// goodPathTableModel into the TasksTable it builds.
		if (pathType != PATH_TYPE.BAD_PATH) // In case we show only bad path we don't need this.
		{
			goodPathTableModel = createTestPlanTableModel(theData.getGoodPathSolutionTable(), true);
			goodPathScrollPane = getGoodPathPanel(showGoodPathSummary);
		}

		if (pathType != PATH_TYPE.GOOD_PATH)
		{
			badPathTableModel = createTestPlanTableModel(theData.getBadPathSolutionTable(), false);
			badPathScrollPane = getBadPathPanel(showBadPathSummary);
			// Auto-resize is switched off for the bad table unconditionally; the good table is
			// switched off only when it is wider than the frame, near the end of the constructor.
			badPathTasksTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		}

		// Put it all together in a main panel:
		if (pathType == PATH_TYPE.GOOD_PATH || (pathType == PATH_TYPE.BOTH && (theData.getBadPathSolutionTable() == null || theData.getBadPathSolutionTable().isEmpty())))
		{
			// A BOTH frame whose bad path table is null or empty shows the good table alone and
			// leaves tabs null. For example, BOTH with zero bad tests gives a single good-path
			// view, and visualizeTestPlan then uses the good path.
			add(goodPathScrollPane, BorderLayout.CENTER);
		}
		else
		{
			// With BAD_PATH only one table exists, so tabs stays null here as well.
			if (pathType == PATH_TYPE.BAD_PATH)
			{
				add(badPathScrollPane, BorderLayout.CENTER);
			}
			else
			{
				// The tabs are built only for BOTH with a non-empty bad path, with the good tab
				// first at index 0.
				tabs = new JTabbedPane();
				tabs.add(GOOD_PATH_TAB_TITLE, goodPathScrollPane);
				tabs.add(BAD_PATH_TAB_TITLE, badPathScrollPane);
				add(tabs, BorderLayout.CENTER);
				// Setting preferred size of both tabs to good path preferred size.
				tabs.setPreferredSize(goodPathScrollPane.getPreferredSize());
			}
		}
		// Create the "Actions" menu bar:
		setTitle(title);

		// Every action below is added either to this Actions menu, to the buttons panel or to the
		// export popup.
		JMenuBar menuBar = new JMenuBar();
		actionsMenu = new JMenu("Actions");
		menuBar.add(actionsMenu);
		if (this.pathType != PATH_TYPE.BAD_PATH)
		{
			// The row height is read before setTableRenderersAndRowHeight installs multiline
			// description renderers, so that shrinking later can return to it.
			defaultRowHeight =  goodPathTasksTable.getRowHeight();
			setTableRenderersAndRowHeight(goodPathTasksTable, goodPathTableModel, true, goodPathAttrCellRenderer);
		}
		// Renderers are applied to the bad table only when it has rows, which is the same
		// condition that puts it in a tab above.
		if (this.pathType != PATH_TYPE.GOOD_PATH && theData.getBadPathSolutionTable() != null && !theData.getBadPathSolutionTable().isEmpty())
		{
			defaultRowHeight =  badPathTasksTable.getRowHeight();
			setTableRenderersAndRowHeight(badPathTasksTable, badPathTableModel, true, badPathAttrCellRenderer);					
		}
		
		// Any value for the system property focus.silentMissing, including an empty one,
		// suppresses the decoration warning dialogs.
		boolean silentOnMissing = System.getProperty("focus.silentMissing") != null;
		
		// At most one warning is shown: the good path's warning wins, and the bad path's warning
		// appears only when the good path has none.
		if ( goodPathTableModel != null && goodPathTableModel.getSolutionTable().getDecorationWarningMessage() != null && !silentOnMissing)
		{
			GeneralExceptionHandler.showWarningMessageDialog(this,
					     											goodPathTableModel.getSolutionTable().getDecorationWarningMessage());
		}
		else if (badPathTableModel != null && badPathTableModel.getSolutionTable().getDecorationWarningMessage() != null && !silentOnMissing)
		{
			GeneralExceptionHandler.showWarningMessageDialog(this,
																 badPathTableModel.getSolutionTable().getDecorationWarningMessage());
		}
		
		buttonsPanel = new JPanel();
		shrinkDescriptions = new JCheckBox("Shrink Description Cells");

		// The condition picks the good table unless only the bad path is shown, matching which
		// table supplies defaultRowHeight in the single-path cases.
		shrinkDescriptions.setEnabled((pathType != PATH_TYPE.BAD_PATH ? theData.getGoodPathSolutionTable() : theData.getBadPathSolutionTable()).isShowDescriptions());	

		shrinkDescriptions.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{
				if (pathType != PATH_TYPE.BAD_PATH)
				{
					// A null renderer skips the attribute-column step, so the seed renderers
					// installed earlier stay in place. Only the description renderers and the row
					// height change.
					setTableRenderersAndRowHeight(goodPathTasksTable, goodPathTableModel, !shrinkDescriptions.isSelected(), null);
				}
				if (pathType != PATH_TYPE.GOOD_PATH && theData.getBadPathSolutionTable() != null && !theData.getBadPathSolutionTable().isEmpty())
				{
					setTableRenderersAndRowHeight(badPathTasksTable, badPathTableModel, !shrinkDescriptions.isSelected(), null);
				}
			}
		});

		defaultButton = new JButton("Restore Default Order");
		// Starts disabled because the tables open in their original order, so there is nothing to
		// restore yet.
		defaultButton.setEnabled(false);
		defaultButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				restoreDefaultOrder();

			}
		});
		buttonsPanel.add(defaultButton);
		buttonsPanel.add(Box.createHorizontalStrut(20));

		// When the handler fails to load, the error is shown in a dialog and the frame is still
		// built, only without visualize buttons.
		try
		{
			visualizersHandler = VisualizersHandler.getHandler();
		}
		catch (IllegalAccessException e1)
		{
			GeneralExceptionHandler.showErrorMessageDialog(this, "IllegalAccessException: " + e1.getMessage());
		}
		catch (InstantiationException e1)
		{
			GeneralExceptionHandler.showErrorMessageDialog(this, "InstantiationException: " + e1.getMessage());
		}
		catch (ClassNotFoundException e1)
		{
			GeneralExceptionHandler.showErrorMessageDialog(this, "ClassNotFoundException: " + e1.getMessage());
		}
		catch (DOMException e1)
		{
			GeneralExceptionHandler.showErrorMessageDialog(this, "DOMException: " + e1.getMessage());
		}
		catch (IOException e1)
		{
			GeneralExceptionHandler.showErrorMessageDialog(this, "IOException: " + e1.getMessage());
		}

		// Test Plan Visualizers; the buttons are disabled when concrete values replace the model values
		if (visualizersHandler != null)
		{
			// Each visualize button is added only if at least one of its two visualizers exists
			// when the frame is built.
			if (visualizersHandler.getTestPlanVisualizer(VisualizersHandler.VisType.GRAPH) != null ||
					visualizersHandler.getTestPlanVisualizer(VisualizersHandler.VisType.TREEMAP) != null)
			{
				JButton showTestPlan = new JButton("Visualize Test Plan");
				// The button is disabled when concrete values replace the model values, though it
				// is still added to the panel.
				showTestPlan.setEnabled(!replaceWithConcreteValues);
				showTestPlan.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						try
						{
							// The visualizers are fetched again at click time. If one of them is
							// null, visualizeTestPlan uses the other without asking the user.
							IVisualizer testPlanGraphVis = visualizersHandler.getTestPlanVisualizer(VisualizersHandler.VisType.GRAPH);
							IVisualizer testPlanTreeMapVis = visualizersHandler.getTestPlanVisualizer(VisualizersHandler.VisType.TREEMAP);
							visualizeTestPlan(testPlanGraphVis, testPlanTreeMapVis, "Graph", "Treemap", false);
						}
						catch (IOException e1)
						{
							GeneralExceptionHandler.showErrorMessageDialog(TestPlanGUI.this, e1.getMessage());
						}
						catch (ErrorMessageException e1)
						{
							e1.showMessageDialog(TestPlanGUI.this);
						}
					}
				});
				buttonsPanel.add(showTestPlan);
			}
			if (visualizersHandler.getTestPlanVisualizer(VisualizersHandler.VisType.TABLE) != null ||
					visualizersHandler.getModelVisualizer(VisualizersHandler.VisType.TREEMAP) != null)
			{
				JButton showTestPlanAndModel = new JButton("Visualize Test Plan and Model");
				showTestPlanAndModel.setEnabled(!replaceWithConcreteValues);
				showTestPlanAndModel.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						try
						{
							IVisualizer testPlanAndModelTableVis = visualizersHandler.
									getTestPlanVisualizer(VisualizersHandler.VisType.TABLE);
							IVisualizer testPlanAndModelTreeMapVis = visualizersHandler.
									getModelVisualizer(VisualizersHandler.VisType.TREEMAP);
							visualizeTestPlan(testPlanAndModelTableVis, testPlanAndModelTreeMapVis,
											  "Table", "Treemap", true);
						}
						catch (IOException e1)
						{
							GeneralExceptionHandler.showErrorMessageDialog(TestPlanGUI.this, e1.getMessage());
						}
						catch (ErrorMessageException e1)
						{
							e1.showMessageDialog(TestPlanGUI.this);
						}
					}
				});
				buttonsPanel.add(showTestPlanAndModel);
			}
		}

		try
		{
			// This runs before TestPlanExporterGUI is constructed because that constructor passes
			// testPlanExporter and testPlanExporterHolder to its superclass. A
			// LimitedExportException skips both the button and the menu item.
			initTestPlanExporterAndHolder();

			// Export Test Plan Menu Item
			ExporterGUI exporter = new TestPlanExporterGUI();
			buttonsPanel.add(exporter.button);
			actionsMenu.add(exporter.menuItem);
		}
		catch (LimitedVersionExceptions.LimitedExportException e2)
		{
			// Ignore (disabled exporter)
		}


		// The feature-file export is offered only for models decorated with Cucumber.
		if (model.getDecoration() instanceof CucumberDecoration)
		{
			try
			{
				// The holder is assigned before the GUI is built because
				// CucumberTestPlanExporterGUI hands cucumberExporterHolder to its superclass
				// constructor.
				cucumberExporterHolder = new CucumberTestPlanExporterHolder();

				// Export Cucumber Features Menu Item
				ExporterGUI exporter = new CucumberTestPlanExporterGUI();
				exporter.button.setText("Export Feature");
				exporter.menuItem.setText("Export Feature");
				buttonsPanel.add(exporter.button);
				actionsMenu.add(exporter.menuItem);
			}
			catch (LimitedVersionExceptions.LimitedExportException e2)
			{
				// Ignore (disabled exporter)
			}
		}

		// Export to RQM Menu Item
		JMenuItem rqmMenuItem = new LicenseDependantJMenuItem("Export to RQM", !Registry.getLicenseHandler().disableAllExports());
		// The item's enabled state comes from the license handler's disableAllExports flag, which
		// is inverted.
		rqmMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				exportToRQM();
			}
		});
		actionsMenu.add(rqmMenuItem);

		JMenuItem hpqcMenuItem = new LicenseDependantJMenuItem("Export to QC Compatible Format", !Registry.getLicenseHandler().disableAllExports());
		hpqcMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				exportToHPQC();
			}
		});
		actionsMenu.add(hpqcMenuItem);

		actionsMenu.add(new JSeparator());

		// The RQM and QC items are placed in the popup that the "Export to.." button shows.
		exportPopupMenu.add(rqmMenuItem);
		exportPopupMenu.add(hpqcMenuItem);

		ExportersHandler exportersHandler;

		// Any failure to load the exporters handler is rethrown as an AssertionError, which aborts
		// the construction of the frame.
		try
		{
			exportersHandler = new ExportersHandler();
		}
		catch (IOException e)
		{
			throw new AssertionError(e);
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
		catch (InstantiationException e)
		{
			throw new AssertionError(e);
		}

		List<com.ibm.focus.exporter.TestPlanExporter> exporters = exportersHandler.getTestPlanExporters();
		// Each pluggable exporter gets one popup item. The exporter and its name are final so that
		// the listener uses this iteration's pair.
		for (final com.ibm.focus.exporter.TestPlanExporter exporter : exporters)
		{
			final String exporterName = exportersHandler.getExporterName(exporter);
			JMenuItem exporterMenuItem = new JMenuItem("Export using " + exporterName);
			exporterMenuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					exportTestPlan(exporter, exporterName);
				}
			});
			exportPopupMenu.add(exporterMenuItem);
		}
		
		final JButton exportToButton = new JButton("Export to..");
		
		// The popup is shown on both press and release, at the mouse coordinates relative to the
		// button.
		exportToButton.addMouseListener(new MouseAdapter()
		{
 			@Override
			public void mousePressed(MouseEvent e)
			{
				// Show the popup at the position of the mouse press on the button.
				exportPopupMenu.show(exportToButton, e.getX(), e.getY());
			}
			@Override
			public void mouseReleased(MouseEvent e)
			{
				exportPopupMenu.show(exportToButton, e.getX(), e.getY());
			}
		});
		
		buttonsPanel.add(exportToButton);

		// The matrix and gaps buttons appear only when the model has at least one traceability
		// entry.
		if (!model.getRequirementsTraceability().isEmpty())
		{
			addRequirementsReportsButtons();
		}

		// Put the buttons at the bottoms of the frame.
		if (pathType == PATH_TYPE.BOTH)
		{
			// For GOOD_PATH or BAD_PATH frames the filled buttonsPanel is not placed in the bottom
			// bar by this constructor.
			postActions.add(buttonsPanel, BorderLayout.CENTER);
		}

		// Instruct the user about the colors of the attribute value cells:
		if (goodPathAttrCellRenderer != null || badPathAttrCellRenderer != null)
		{
		    // The legend explains the red colour that the seed renderers use for values added to
		    // existing tests.
		    JPanel legendPanel = new JPanel();
		    legendPanel.setLayout(new BoxLayout(legendPanel, BoxLayout.Y_AXIS));
		    legendPanel.setBorder(new TitledBorder("Legend"));

		    // Label explaining color of SEED cells
		    legendPanel.add(new JLabel("<html><font color=\"red\">Values added to existing tests</font></html>"));
	
		    postActions.add(legendPanel, BorderLayout.WEST);
		}
		
		// The shrink check box sits at the east edge of the bottom bar whatever the path type.
		postActions.add(shrinkDescriptions, BorderLayout.EAST);

		// Put the available actions as button on the panel at the bottom of the frame:
		add(postActions, BorderLayout.SOUTH);

		// Set the menu
		setJMenuBar(menuBar);

		// Closing disposes of only this frame, leaving the rest of the application running.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// A table wider than the frame switches to horizontal scrolling instead of having its
		// columns squeezed to fit.
		if (pathType != PATH_TYPE.BAD_PATH && goodPathTasksTable.getPreferredSize().width > getPreferredSize().width)
			goodPathTasksTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		if (pathType != PATH_TYPE.GOOD_PATH && badPathTasksTable != null && badPathTasksTable.getPreferredSize().width > getPreferredSize().width)
			badPathTasksTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	}

	/**
	 * Called from the constructor inside the LimitedExportException guard. An override must set
	 * both fields, since TestPlanExporterGUI and getExportData read them.
	 */
	protected void initTestPlanExporterAndHolder()
	{
		testPlanExporterHolder = new TestPlanExporterHolder();
		testPlanExporter = new TestPlanExporter(model);
	}

	
	/**
	 * Factory Method for Table Model of Test Plan table
	 * @param testPlanSolutionTable
	 * @param isGoodPath true: good path ; false: bad path
	 * @return the table model for the test plan table
	 */
	protected TestPlanTableModel createTestPlanTableModel(TestPlanSolutionTable testPlanSolutionTable, boolean isGoodPath)
	{
		// Called from the constructor, so an override runs before any field initializers of the
		// subclass.
		return new TestPlanTableModel(model, testPlanSolutionTable, isGoodPath);
	}

	/**
	 * Called only when the model has requirements traceability entries; both buttons go into
	 * buttonsPanel.
	 */
	protected void addRequirementsReportsButtons()
	{
		// View Requirements Matrix
		JButton viewReqMatrixButton = new JButton("View Req. Matrix");
		viewReqMatrixButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				viewRequirementsMatrix();
			}
		});
	
		buttonsPanel.add(viewReqMatrixButton);
	
		JButton viewReqGapsButton = new JButton("View Req. Gaps");
		viewReqGapsButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				viewRequirementsGaps();	
			}
		});
		
		buttonsPanel.add(viewReqGapsButton);
	}

	protected void viewRequirementsMatrix()
	{
		// A matrix is null for a path that is not shown, or for a bad path that is missing or
		// empty; the GUI receives the null.
		RequirementsTraceabilityMatrixReport goodPathMatrix = null;
		RequirementsTraceabilityMatrixReport badPathMatrix = null;
	
		if (pathType != PATH_TYPE.BAD_PATH)
		{
			goodPathMatrix = new RequirementsTraceabilityMatrixReport(model, theData.getGoodPathSolutionTable().getAbstractTableData());
		}
	
		if (pathType != PATH_TYPE.GOOD_PATH && theData.getBadPathSolutionTable() != null && !theData.getBadPathSolutionTable().isEmpty())
		{
			badPathMatrix = new RequirementsTraceabilityMatrixReport(model, theData.getBadPathSolutionTable().getAbstractTableData());
		}
	
		// The usage report is sent before the window opens, once per click.
		UsageReportSender.sendReport("ReqTraceMatrix", model);
		new RequirementsTraceabilityMatrixGUI(model, goodPathMatrix, badPathMatrix).setVisible(true);
	}

	protected void viewRequirementsGaps()
	{
		UsageReportSender.sendReport("ReqTraceGaps", model);
	
		// Gaps are computed over the abstract data of both solution tables together, whichever
		// path type this frame shows.
		List<String> reqGaps = model.getRequirementsTraceability().computeRequirementsGaps(theData.getGoodPathSolutionTable().getAbstractTableData(),
																						   theData.getBadPathSolutionTable().getAbstractTableData());
	
		new RequirementsTraceabilityGapsGUI(model, reqGaps).setVisible(true);
	}

	// Accessors
	public TasksTable<Task> getGoodPathTasksTable()
	{
		return goodPathTasksTable;
	}

	/**
	 * Returns null when only the good path is shown.
	 */
	public TasksTable<Task> getBadPathTasksTable()
	{
		return badPathTasksTable;
	}

	/**
	 * Creates a new panel to be added as scroll pane of the bad path table. May also show a summary panel above the
	 * table.
	 * @param showBadPathSummary
	 * @return
	 */
	JComponent getBadPathPanel(boolean showBadPathSummary)
	{
		// Bad Path Table
		badPathTasksTable = new TasksTable<Task>(badPathTableModel,
				null,
				new TasksTable.SortListener()
				{
					// Any user sort enables "Restore Default Order"; both tables share that one
					// button.
					public void tableSorted()
					{
						defaultButton.setEnabled(true);
					}
				},  model.getAttributes(), Registry.getLicenseHandler().isWatermarked());

		// The bad table is twice the default table height, while the good table gets three times.
		badPathScrollPane = new ScrollPanelwithWaterMark(badPathTasksTable);
		badPathScrollPane.setPreferredSize(new Dimension(CartesianProductModelScreen.DEFAULT_TABLE_WIDTH,
																   CartesianProductModelScreen.DEFAULT_TABLE_HEIGHT * 2));
		JPanel summaryPanel = null;
		if (showBadPathSummary)
		{
			// The second argument is true when the model has at least one restriction.
			summaryPanel = getSummaryPanel(false, model.getRestrictions().size() > 0);
		}
		// getSummaryPanel may return null; the bare scroll pane is then the whole bad path view.
		if (summaryPanel == null)
			return badPathScrollPane;
		// The summary sits above the table, which takes the remaining space.
		JPanel ret = new JPanel(new BorderLayout());
		ret.add(badPathScrollPane, BorderLayout.CENTER);
		ret.add(summaryPanel, BorderLayout.NORTH);
		return ret;
	}

	/**
	 * Creates a new panel to be added as scroll pane of the good path table. May also show a summary panel above the
	 * table.
	 * @param showGoodPathSummary
	 * @return
	 */
	JComponent getGoodPathPanel(boolean showGoodPathSummary)
	{
		// Good Path Table
		goodPathTasksTable = new TasksTable<Task>(goodPathTableModel,
										null,
										new TasksTable.SortListener()
										{
											// Sorting the good table enables the same shared
											// restore button.
											public void tableSorted()
											{
												defaultButton.setEnabled(true);
											}
										},  model.getAttributes(), Registry.getLicenseHandler().isWatermarked());

		goodPathScrollPane = new ScrollPanelwithWaterMark(goodPathTasksTable);
		// The good table is given three times the default height, taller than the bad table's two.
		goodPathScrollPane.setPreferredSize(new Dimension(CartesianProductModelScreen.DEFAULT_TABLE_WIDTH,
				CartesianProductModelScreen.DEFAULT_TABLE_HEIGHT * 3));
		JPanel summaryPanel = null;
		if (showGoodPathSummary)
		{
			// The first argument is true for the good path, so the subclass can build the matching
			// summary.
			summaryPanel = getSummaryPanel(true, model.getRestrictions().size() > 0);
		}
		// A null summary yields the scroll pane itself, which the constructor then places directly
		// or in a tab.
		if (summaryPanel == null)
			return goodPathScrollPane;
		JPanel ret = new JPanel(new BorderLayout());
		ret.add(goodPathScrollPane, BorderLayout.CENTER);
		ret.add(summaryPanel, BorderLayout.NORTH);
		return ret;
	}

	private void restoreDefaultOrder()
	{
		// The restore button is shared, so a sort on either table leads here, and both shown
		// tables are reloaded in their original order.
		if (pathType != PATH_TYPE.BAD_PATH)
			goodPathTableModel.changeData(theData.getGoodPathSolutionInOriginalOrder());
		if (pathType != PATH_TYPE.GOOD_PATH)
			badPathTableModel.changeData(theData.getBadPathSolutionInOriginalOrder());

		// The button is disabled again until the next sort.
		defaultButton.setEnabled(false);
	}

	/**
	 * Use the given visualizers to visualize the test plan of the Good or Bad Path table (whichever is currently
	 * selected). If both visualizers are given, allows the user to choose which visualizer to use.
	 * @param firstVis
	 * @param secondVis
	 * @param firstOption text to be presented as option for the first visualizer
	 * @param secondOption
	 * @param alsoModel
	 * @throws IOException
	 * @throws ErrorMessageException
	 */
	private void visualizeTestPlan(IVisualizer firstVis, IVisualizer secondVis,
			                       String firstOption, String secondOption,
			                       boolean alsoModel)
							throws IOException, ErrorMessageException
	{
		// The option order matters: the dialog returns the index of the clicked option, so index 0
		// maps to firstVis.
		String[] options = { firstOption, secondOption };
		int userReply;
		boolean asFirst;

		// Let the user choose the visualization type if needed.
		if ((firstVis != null) && (secondVis != null))
		{
			// Clicking the first option returns 0 (YES_OPTION) and the second returns 1
			// (NO_OPTION). Closing the dialog returns CLOSED_OPTION, which leads to a return
			// without visualizing.
			userReply = JOptionPane.showOptionDialog(this,
					"Show as:",
					"Visualization Options",
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					options,
					null);
			if (userReply == JOptionPane.YES_OPTION)
			{
				asFirst = true;
			}
			else if (userReply == JOptionPane.NO_OPTION)
			{
				asFirst = false;
			}
			else
			{
				return;
			}
		}
		else
		{
			// With only one visualizer available it is used directly; a null firstVis selects
			// secondVis.
			asFirst = (firstVis != null);
		}

		// There is a single table whenever tabs is null, and the good path is then taken unless
		// only the bad path is shown. Otherwise the selected tab's title is compared with
		// GOOD_PATH_TAB_TITLE, the same constant used to build the tab.
		boolean isGood = pathType != PATH_TYPE.BAD_PATH && (tabs == null || tabs.getTitleAt(tabs.getSelectedIndex()).equals(GOOD_PATH_TAB_TITLE));
        
		// The tests come from the wrapper's solution table for the chosen path, not from the table
		// model.
		List<Task> testPlan = isGood ?
				               theData.getGoodPathSolutionTable().getTableData() :
				               theData.getBadPathSolutionTable().getTableData();

		// Change cursor
		Cursor origCursor = getCursor();
		// The original cursor is restored in the finally block, even when a visualizer throws.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		// With alsoModel true and the second option "Treemap" chosen, the name becomes "Visualize
		// Test Plan and Model as Treemap".
		String reportName = String.format("Visualize Test Plan%s as %s", alsoModel ? " and Model" : "", asFirst ? options[0] : options[1]);
		UsageReportSender.sendReport(reportName, model);

		try
		{
			//now visualize:
			if (asFirst) // first option
			{
				// Each visualizer receives the model, then the test plan with its path flag, and
				// only then is asked to create and show its view.
				firstVis.setModel(model);
				firstVis.setTestPlan(inputProcessor, testPlan, isGood);
				firstVis.createAndShow();
			}
			else
			{
				secondVis.setModel(model);
				secondVis.setTestPlan(inputProcessor, testPlan, isGood);
				secondVis.createAndShow();
			}
		}
		finally
		{
			setCursor(origCursor);
		}
	}

	
	/**
	 * The parameter named model shadows the field here, so model.model is the table model's own
	 * CartesianProductModel.
	 */
	protected void setTableRenderersAndRowHeight(JTable table,
												 TestPlanTableModel model,
											   	 boolean isMultiline,
											   	 CombinatorialTestDesignGUI.SeedAttrCellRenderer attrCellRenderer)
	{
		if (attrCellRenderer != null)
		{
			TableColumnModel columnModel = table.getColumnModel();
			int modelStartIndex = attrCellRenderer.getAttrStartCol();
			// Attribute columns start at the renderer's getAttrStartCol and cover one column per
			// model attribute; for example, start 1 with 4 attributes covers columns 1 to 4.
			for (int i = modelStartIndex; i < modelStartIndex + model.model.getAttributes().size(); i++)
			{
				columnModel.getColumn(i).setCellRenderer(attrCellRenderer);  
			}
		}
		if (model.getSolutionTable().isShowDescriptions())
		{
			// For example, first description index 5 and 2 description columns give view columns 6
			// and 7, after the leading "#" column.
			int firstDescColInd = model.getSolutionTable().getFirstDescColIndex() + 1 ; // compensation for "#" column
			int numDescCols = model.getSolutionTable().getNumDescColumns();
			for (int i = firstDescColInd; i < firstDescColInd  + numDescCols  ; i++)
			{
				// Each call installs new renderer instances, so toggling the shrink check box
				// swaps the renderers every time.
				table.getColumnModel().getColumn(i).setCellRenderer(isMultiline ? new MultiLineCellRenderer() : new DefaultTableCellRenderer());
			}
		}
		// The row height is reset only when shrinking; multiline mode leaves it unchanged here.
		if (!isMultiline)
		{
			table.setRowHeight(defaultRowHeight);
		}
		// The repaint makes the new renderers and row height take effect at once.
		table.repaint();
	}

	// Actually launch the RQM exporter GUI.
	private void exportToRQM()
	{
		// Start the RQM exporter dialog.
		new RQMExporterGUIStarter(this, model,
			theData.getGoodPathSolutionTable().getAbstractTableData(),
			badPathTableModel != null ? badPathTableModel.getSolutionTable().getAbstractTableData() : null,
			theData.getGoodPathSolutionTable().getCombinedDescriptions(),
			badPathTableModel != null ? badPathTableModel.getSolutionTable().getCombinedDescriptions() : null)
			.startExporterGUI();
	}

	private void exportToHPQC()
	{
		// QC export requires at least one trigger and a STRUCTURED decoration; otherwise the user
		// only gets an error dialog.
		if (model.getDecoration().getNumberOfTriggers() > 0 &&
				model.getDecoration().getDecorationType() == Decoration.DecorationType.STRUCTURED)
		{
			// The dialog is given the wrapper's dedicated QC export data and the input processor,
			// not the table models.
			new HPQCExporterDialog(this, model, theData.getHPQCExportData(), inputProcessor).setVisible(true);
		}
		else
		{
			GeneralExceptionHandler.showErrorMessageDialog(this, "Please define and use Structured Descriptions in order to export to QC");
		}
	}

	/**
	 * Feeds a pluggable exporter the visible cell strings of each table, calling initialize,
	 * setHeader, exportNextTest per row and doneExporting in that order.
	 */
	private void exportTestPlan(com.ibm.focus.exporter.TestPlanExporter exporter, String exporterName)
	{
		File modelDirectory = model.getDir();
		boolean showSuccessMsg;
		String msg;

		// Bad path rows are exported only when that table has rows and the frame is not good-only;
		// the exporter is told this in initialize.
		boolean badPathTestPlanExists = theData.getBadPathSolutionTable() != null &&
				                          !theData.getBadPathSolutionTable().isEmpty() &&
				                          pathType != PATH_TYPE.GOOD_PATH;

		try
		{
			exporter.initialize(modelDirectory, badPathTestPlanExists);
			// The columns come from the good model when it exists, otherwise from the bad one, and
			// the first ("#") column is dropped so that headers match the exported cells.
			List<String> headerNames = (goodPathTableModel != null ? goodPathTableModel : badPathTableModel).getColumns();
			headerNames.remove(0);
			exporter.setHeader(headerNames);
			// Bad path rows are exported with this same width, taken from the header.
			int testSize = headerNames.size();

			// The loop ends at once when there is no good model. Cells are read from column i+1 to
			// skip "#"; for example, 5 header names read columns 1 to 5.
			for (int row = 0; goodPathTableModel != null && row < goodPathTableModel.getRowCount(); row++)
			{
				List<String> test = new ArrayList<String>(testSize);
				for (int i = 0; i < testSize; i++)
				{
					// Each cell is cast to String, so every exported column must hold String
					// values.
					test.add((String) goodPathTableModel.getValueAt(row, i + 1));
				}
				exporter.exportNextTest(test, true);
			}

			// The bad rows are written after all the good rows, each flagged false to mark the bad
			// path.
			for (int row = 0; badPathTestPlanExists && row < badPathTableModel.getRowCount(); row++)
			{
				List<String> test = new ArrayList<String>(testSize);
				for (int i = 0; i < testSize; i++)
				{
					test.add((String) badPathTableModel.getValueAt(row, i + 1));
				}
				exporter.exportNextTest(test, false);
			}

			// The exporter decides whether the success message appears; false means it is skipped
			// silently.
			showSuccessMsg = exporter.doneExporting();
			if (showSuccessMsg)
			{
				msg = "Successfully exported test plan using " + exporterName;
				JOptionPane.showMessageDialog(this, msg, "Test Plan Exporter", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		catch (ExporterException e)
		{
			// A failure in any step is reported in a dialog, and rows already passed to the
			// exporter are not rolled back here.
			GeneralExceptionHandler.showErrorMessageDialog(this, "Export failed due to an exporter exception:" + e.getMessage());
		}
		catch (IOException e)
		{
			GeneralExceptionHandler.showErrorMessageDialog(this, "Export failed due to an IO exception:" + e.getMessage());
		}
	}

	/**
	 * An inner class, so getExportData reads the frame's current solution wrapper each time it is
	 * called.
	 */
	public class TestPlanExporterHolder implements ExporterHolder
	{

		public ExporterData getExportData()
		{
			return theData.getExportData();
		}

	}

	/**
	 * Returns the wrapper's Cucumber-specific export data, which is used by the feature-file
	 * dialog.
	 */
	public class CucumberTestPlanExporterHolder implements ExporterHolder
	{

		public ExporterData getExportData()
		{
			return theData.getCucumberExportData();
		}

	}

	/**
	 * A file-chooser export dialog whose accessory check boxes set options on the test plan
	 * exporter before export is called.
	 */
	private class TestPlanExporterGUI extends ExporterGUI
	{

		private TestPlanExporterGUI() throws LimitedVersionExceptions.LimitedExportException
		{
			// The superclass receives the frame, the parent project, the TESTPLANS artifact type,
			// testPlanExporter and its holder; it throws LimitedExportException when exporting is
			// limited.
			super(TestPlanGUI.this, model.getParentProject(), CartesianProductModelProject.ModelProjectArtifactType.TESTPLANS, testPlanExporter, testPlanExporterHolder);

			Box fileChooserOptions = new Box(BoxLayout.Y_AXIS);

			final JCheckBox bothPathsSingleFileCheckBox =
				new JCheckBox("Export good and bad paths to a single file");

			// When this box is selected, export writes both paths to the chosen file instead of
			// asking for a separate bad path file.
			bothPathsSingleFileCheckBox.addItemListener(new ItemListener()
			{

				public void itemStateChanged(ItemEvent e)
				{
					((TestPlanExporter) exporter).setExportBothPathsSingleFile(bothPathsSingleFileCheckBox.isSelected());
				}

			});

			fileChooserOptions.add(bothPathsSingleFileCheckBox);

			final JCheckBox multipleFilesCheckBox = new JCheckBox(
					"Export each row to a separate file");
			final JCheckBox noDescriptionsCheckBox = new JCheckBox("Do not export test descriptions");
			final JCheckBox descriptionsOnlyCheckBox = new JCheckBox("Export test descriptions only");
			final JCheckBox expAttrTypesCheckBox = new JCheckBox("Export attributes types header line");

			// In case there are no triggers defined, there will be no descriptions and these two checkboxes have no use.
			if (model.getDecoration().getNumberOfTriggers() > 0)
			{
				// The two description boxes exclude each other: selecting either one clears the
				// other, which fires that box's listener and turns its exporter flag off.
				noDescriptionsCheckBox.addItemListener(new ItemListener()
				{

					public void itemStateChanged(ItemEvent e)
					{
						((TestPlanExporter) exporter).setNoDescriptions(noDescriptionsCheckBox.isSelected());
						if (noDescriptionsCheckBox.isSelected())
						{
							descriptionsOnlyCheckBox.setSelected(false);
						}
					}

				});

				descriptionsOnlyCheckBox.addItemListener(new ItemListener()
				{

					public void itemStateChanged(ItemEvent e)
					{
						((TestPlanExporter) exporter).setDescriptionsOnly(descriptionsOnlyCheckBox.isSelected());

						// The chooser's filters are rebuilt on each change: descriptions-only
						// offers .txt and .csv, and the other state offers only .csv.
						for (FileFilter filter : fileChooser.getChoosableFileFilters())
						{
							fileChooser.removeChoosableFileFilter(filter);
						}

						if (descriptionsOnlyCheckBox.isSelected())
						{
							fileChooser.addChoosableFileFilter(new FileDialogUtil.ExtensionFileFilter(".txt", "text files"));
							fileChooser.addChoosableFileFilter(new FileDialogUtil.ExtensionFileFilter(".csv", "csv files"));
							noDescriptionsCheckBox.setSelected(false);
						}
						else
						{
							fileChooser.addChoosableFileFilter(new FileDialogUtil.ExtensionFileFilter(".csv", "csv files"));
						}
					}
				});

				fileChooserOptions.add(noDescriptionsCheckBox);
				fileChooserOptions.add(descriptionsOnlyCheckBox);

			}

			// The dialog title tells the user that the chosen name becomes a base name when each
			// row goes to its own file.
			multipleFilesCheckBox.addItemListener(new ItemListener()
			{

				public void itemStateChanged(ItemEvent e)
				{
					if (multipleFilesCheckBox.isSelected())
					{
						fileChooser.setDialogTitle("choose directory and base name for files. They will be indexed accordingly.");
						((TestPlanExporter) exporter).setMultipleFiles(true);
					}
					else
					{
						fileChooser.setDialogTitle("choose directory and name for the file:");
						((TestPlanExporter) exporter).setMultipleFiles(false);
					}
				}

			});

			// Writes an extra header line with the attribute types when selected.
			expAttrTypesCheckBox.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					((TestPlanExporter) exporter).setExportAttributeTypes(expAttrTypesCheckBox.isSelected());
				}
			});

			fileChooserOptions.add(multipleFilesCheckBox);
			fileChooserOptions.add(expAttrTypesCheckBox);

			// The options box appears inside the file chooser next to its file list.
			fileChooser.setAccessory(fileChooserOptions);
		}

		/**
		 * When the frame shows a non-empty bad path and single-file export is off, this writes two
		 * files. The good path goes to the chosen file unless the frame is bad-only, and the bad
		 * path goes to the file from getBadPathFile; a null result cancels with false.
		 */
		@Override
		public boolean export(ExporterData data, final File chosenFile, final String chosenFormat)
		{
			if (theData.getBadPathSolutionTable() != null && !theData.getBadPathSolutionTable().isEmpty() && pathType != PATH_TYPE.GOOD_PATH
					&& !((TestPlanExporter) exporter).isExportBothPathsSingleFile())
			{
				ExporterGUI.FileWithFormat badPathFile = super.getBadPathFile(chosenFile, chosenFormat);
				if (badPathFile == null)
					return false;
				boolean ret = true;

				if (pathType != PATH_TYPE.BAD_PATH)
				{
					((TestPlanExporter) exporter).setGoodPath();
					ret = super.export(data, chosenFile, chosenFormat);
				}
				((TestPlanExporter) exporter).setBadPath();
				// The && skips the bad export when the good export failed, and the result reports
				// both.
				ret = ret && super.export(data, badPathFile.chosenFile, badPathFile.chosenFormat);

				return ret;
			}
			else
			{
				// Single-file mode, a good-only frame or an empty bad path all fall through to a
				// single ordinary export.
				return super.export(data, chosenFile, chosenFormat);
			}
		}

	}

	/**
	 * The label is styled as a link with a hand cursor. Each click starts a new background
	 * computation using getReportInput's value at that moment.
	 */
	JComponent getHolesButton(final boolean goodPath)
	{
		JLabel ret = new JLabel("<html>(<font color=\"#000099\"><U>More..</u></font>)</html>");
		ret.setCursor(new Cursor(Cursor.HAND_CURSOR));
		ret.addMouseListener(new MouseAdapter()
		{

			@Override
			public void mouseClicked(MouseEvent evt)
			{
				new SubsetHolesComputer(goodPath, getReportInput()).start();
			}

		});
		return ret;
	}

	/**
	 * It may return null, which means no summary; it is called from the constructor before
	 * subclass fields are initialized.
	 */
	abstract JPanel getSummaryPanel(boolean goodPath, boolean hasRestrictions);

	/**
	 * Supplies the constraints, coverage goals, bad path handling and don't-cares that the
	 * subset-holes computation reuses.
	 */
	abstract CombinatorialAlgorithmsInputProcessor getReportInput();

	/**
	 * Runs the subset-holes computation on its own thread, so the frame stays responsive while it
	 * works.
	 */
	private class SubsetHolesComputer extends Thread
	{

		private boolean goodPath;
		private CombinatorialAlgorithmsInputProcessor reportInput;

		SubsetHolesComputer(boolean goodPath, CombinatorialAlgorithmsInputProcessor reportInput)
		{
			this.goodPath = goodPath;
			this.reportInput = reportInput;
		}

		@Override
		public void run()
		{
			// Thread has no setCursor, so the setCursor calls in run resolve to the enclosing
			// frame.
			Cursor saveCursor = TestPlanGUI.this.getCursor();
			Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
			setCursor(waitCursor);

			Collection<Task> existingTestsExplicit = new ArrayList<Task>(theData.getGoodPathSolutionTable().getTableData());

			if (theData.getBadPathSolutionTable() != null)
			{
				existingTestsExplicit.addAll(theData.getBadPathSolutionTable().getTableData());
			}

			SubsetHolesGUI reportFrame;

			try
			{
				// The processor combines the report input's tasks with the current solution, while
				// constraints, goals, bad path handling and don't-cares come from the same report
				// input.
				CombinatorialAlgorithmsInputProcessor processor = new CombinatorialAlgorithmsInputProcessor(model,
					new TestPlanAlternatives.EnhancementAndOriginalTasks(reportInput, theData.getSolution()), reportInput.getConstraints(),
					reportInput.getGoodPathCoverageGoals(), reportInput.getBadPathCoverageGoals(),
					reportInput.getBadPathHandling(), reportInput.getDontCares(), null);

				SubsetHoles.SubsetHolesInput subsetHolesInput = new SubsetHoles.SubsetHolesInput(model, processor,
																		reportInput.getGoodPathCoverageGoals(),
																		reportInput.getBadPathCoverageGoals(),
																		reportInput.getBadPathHandling(),
																		reportInput.getConstraints(),
																		0);

				SubsetHoles holes = new SubsetHoles(subsetHolesInput, null);

				reportFrame = new SubsetHolesGUI(holes, model, subsetHolesInput);
				// The report opens on the tab matching the path whose link was clicked.
				reportFrame.setActiveTab(goodPath);
			}
			catch (ErrorMessageException e)
			{
				e.showMessageDialog(TestPlanGUI.this);
				return;
			}
			catch (IOException e)
			{
				GeneralExceptionHandler.showErrorMessageDialog(TestPlanGUI.this, e.getMessage());
				return;
			}
			catch (IllegalTaskInfo.IllegalTasksEncounteredException e)
			{
				// These three exceptions end the thread without any message.
				return;
			}
			catch (OperationInterruptedException e)
			{
				return;
			}
			catch (DifferentAttributesEncounteredException e)
			{
				return;
			}
			finally
			{
				// The finally block restores the cursor on every exit, including the early returns
				// in the catch blocks.
				setCursor(saveCursor);
			}
			// The frame is shown only when the report was built, after the cursor is back to
			// normal.
			reportFrame.setVisible(true);
		}

	}

	private class CucumberTestPlanExporterGUI extends ExporterGUI
	{

		private CucumberTestPlanExporterGUI() throws LimitedVersionExceptions.LimitedExportException
		{
			// A new CucumberTestPlanExporter is created for this dialog, and its data comes from
			// cucumberExporterHolder, which must already be set.
			super(TestPlanGUI.this, model.getParentProject(), CartesianProductModelProject.ModelProjectArtifactType.FEATURE_FILES, new CucumberTestPlanExporter(model), cucumberExporterHolder);

			Box fileChooserOptions = new Box(BoxLayout.Y_AXIS);

			final JCheckBox exportAsOutlinesCheckBox =
					new JCheckBox("Export as scenario outlines");

			// The check box toggles scenario-outline output on the Cucumber exporter.
			exportAsOutlinesCheckBox.addItemListener(new ItemListener()
			{

				public void itemStateChanged(ItemEvent e)
				{
					((CucumberTestPlanExporter) exporter).setExportAsOutlines(exportAsOutlinesCheckBox.isSelected());
				}

			});

			fileChooserOptions.add(exportAsOutlinesCheckBox);

			fileChooser.setAccessory(fileChooserOptions);
		}

	}

	public ExporterData getExportData()
	{
		// Goes through the holder, so a subclass that replaces the holder in
		// initTestPlanExporterAndHolder changes what is returned.
		return testPlanExporterHolder.getExportData();
	}

	public ExporterData getCucumberExportData()
	{
		// Works only for Cucumber-decorated models, since cucumberExporterHolder is assigned only
		// for them.
		return cucumberExporterHolder.getExportData();
	}

}

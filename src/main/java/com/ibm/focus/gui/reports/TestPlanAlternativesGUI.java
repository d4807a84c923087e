/*
 * Builds the Test Plan Alternatives window, which shows the results of several test-plan
 * algorithms side by side. It always shows the good path, and it also shows the bad path when both
 * paths are created. The constructor wraps the report data in a
 * TestPlanAlternativesSolutionWrapper and builds one tabbed pane per path through getOnePathPanel.
 * It then adds a bottom bar of legend, explain, requirements and export controls. Each tab change
 * sends the selected tab's title to updateButtonsState, which decides which bottom controls are
 * visible and sets currentTabSolution, the solution the requirement buttons report on. Summary
 * tabs combine generated HTML text, a ComparisonTableModel table and a chart, while the
 * per-algorithm tabs reuse TestPlanGUI subclasses.
 */
package com.ibm.focus.gui.reports;

import com.ibm.contest.shared.java5.FileUtilities5;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.TestPlanExporter;
import com.ibm.focus.gui.export.ExporterGUI;
import com.ibm.focus.gui.export.ExporterHolder;
import com.ibm.focus.gui.model.CoverageRequirementsPanel;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.LicenseConfirmer;
import com.ibm.focus.gui.utils.PreferencesHandler;
import com.ibm.focus.gui.utils.ScrollPanelwithWaterMark;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.decoration.CucumberDecoration;
import com.ibm.focus.model.tasks.EnhanceSelectTask;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.reports.CtdSolutionWrapper;
import com.ibm.focus.reports.EnhanceSelectCtdSolutionWrapper;
import com.ibm.focus.reports.RequirementsTraceabilityMatrixReport;
import com.ibm.focus.reports.SubsetHoles;
import com.ibm.focus.reports.TestPlanAlternatives;
import com.ibm.focus.reports.TestPlanAlternativesSolutionWrapper;
import com.ibm.focus.reports.TestPlanSolutionTable;
import com.ibm.focus.reports.decoration.CucumberTestPlanExporter;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Holds the state shared across the window: the report data, its wrapper, the bottom-bar controls
 * and currentTabSolution. The inner listeners and renderers read these fields directly.
 */
class TestPlanAlternativesGUI extends UIUtil.CenteredFrame {

	/**
	 * Source of every count, flag and result shown in the summaries, tables and tabs; inner
	 * classes reach it as TestPlanAlternativesGUI.this.data.
	 */
	private final TestPlanAlternatives data;

	/**
	 * One part GUI per algorithm and path. getOnePathPanel assigns the good-path or bad-path field
	 * depending on which pane it is building, so a field stays null when its algorithm is not
	 * computed or its path is not built.
	 */
	private TestPlanAlternativesPartGUI goodPathCtdTestPlanGui;
	private TestPlanAlternativesPartGUI goodPathTestSelectionTestPlanGui;
	private TestPlanAlternativesPartGUI goodPathTestEnhancementTestPlanGui;
	private TestPlanAlternativesPartGUI goodPathEnhanceSelectTestPlanGui;
	private TestPlanAlternativesPartGUI goodPathModifyEnhanceSelectTestPlanGui;
	private TestPlanAlternativesPartGUI badPathCtdTestPlanGui;
	private TestPlanAlternativesPartGUI badPathTestSelectionTestPlanGui;
	private TestPlanAlternativesPartGUI badPathTestEnhancementTestPlanGui;
	private TestPlanAlternativesPartGUI badPathEnhanceSelectTestPlanGui;
	private TestPlanAlternativesPartGUI badPathModifyEnhanceSelectTestPlanGui;

	/**
	 * Maps each selection status to a preferences key, which is the status's own string.
	 * createColorLegend looks up each legend colour with that key and indexes values() in step
	 * with its SELECTED, GENERATED text array, so the constant order matters.
	 */
	private enum REPORT_COLORS {

		REPORT_GREEN_COLOR(EnhanceSelectTask.SelectionStatus.SELECTED.toString()),
		REPORT_YELLOW_COLOR(EnhanceSelectTask.SelectionStatus.GENERATED.toString());	
		
		String key;
		REPORT_COLORS(String string) {
			key=string;
		}
	}
	
	/**
	 * Separate subtype of the test-plan table model that the select and enhance-select tabs create
	 * through createTestPlanTableModel; it adds no behaviour of its own.
	 */
	public static class EnhanceSelectTestPlanTableModel extends TestPlanGUI.TestPlanTableModel {
		public EnhanceSelectTestPlanTableModel(CartesianProductModel model, TestPlanSolutionTable testPlanData, boolean isGoodPath) {
			super(model, testPlanData, isGoodPath);
		}
	}
	/**
	 * Shows one test plan of the alternatives report, either for the good path
	 * or for the bad path.
	 */
	private class TestPlanAlternativesPartGUI extends TestPlanGUI {

		/**
		 * Holds only this path's table scroll pane in the centre and the post-actions bar at the
		 * bottom; the outer frame adds this panel as a tab, not the part GUI itself.
		 */
		JPanel panel = new JPanel(new BorderLayout());

		/**
		 * Passes null as the second TestPlanGUI argument and true for both flags. It then picks
		 * goodPathScrollPane or badPathScrollPane from pathType, so each instance shows a single
		 * path even though the solution wrapper carries both.
		 */
		TestPlanAlternativesPartGUI(CtdSolutionWrapper solution, //
				CartesianProductModel model, String title, PATH_TYPE pathType, //
				CombinatorialTestDesignGUI.SeedAttrCellRenderer goodPathRenderer, //
				CombinatorialTestDesignGUI.SeedAttrCellRenderer badPathRenderer, boolean replaceWithConcreteValues) {
			super(solution, null, model, title, pathType, true, true, goodPathRenderer, badPathRenderer, replaceWithConcreteValues);
			boolean isGoodPath = pathType == PATH_TYPE.GOOD_PATH;
			panel.add(isGoodPath ? goodPathScrollPane : badPathScrollPane);
			panel.add(postActions, BorderLayout.SOUTH);
		}

		/**
		 * The per-plan tabs reuse TestPlanGUI without its summary panel and
		 * report input.
		 */
		@Override
		JPanel getSummaryPanel(boolean goodPath, boolean hasRestrictions) {
			return null;
		}

		@Override
		CombinatorialAlgorithmsInputProcessor getReportInput() {
			return null;
		}

	}

	/**
	 * Part GUI for the Test Selection, Enhance-Select and Modify-Enhance-Select tabs. With
	 * isSelectionTab true, no seed renderers are built and the status column keeps its plain
	 * rendering. Otherwise, seed renderers come from the non-empty seed solutions and the status
	 * column draws icons.
	 */
	private class SelectOrEnhanceSelectTestPlanAlternativesPartGUI extends TestPlanAlternativesPartGUI {
		SelectOrEnhanceSelectTestPlanAlternativesPartGUI(EnhanceSelectCtdSolutionWrapper solution, //
				CartesianProductModel model, String title, PATH_TYPE pathType, boolean isSelectionTab) {
			// Each seed renderer is created only when its seed solution is non-empty, so a path
			// without seeds gets null; the selection tab gets null for both.
			super(solution, model, title, pathType, //
					isSelectionTab ? null : solution.getSolution().goodPathSeedSolution.isEmpty() ? null : new CombinatorialTestDesignGUI.SeedAttrCellRenderer(TestPlanAlternativesGUI.this.data.getModel(),
							solution.getSolution().goodPathSeedSolution, 4), //
					isSelectionTab ? null : solution.getSolution().badPathSeedSolution.isEmpty() ? null : new CombinatorialTestDesignGUI.SeedAttrCellRenderer(TestPlanAlternativesGUI.this.data.getModel(),
							solution.getSolution().badPathSeedSolution, 4),
					false);

			// The tasks table for this path may be null, in which case neither renderer step below
			// runs.
			boolean isGoodPath = pathType == PATH_TYPE.GOOD_PATH;
			TasksTable<Task> tasksTable = isGoodPath ? getGoodPathTasksTable() : getBadPathTasksTable();
			if (!isSelectionTab && tasksTable != null) {
				// The icon renderer becomes the default for Object cells before
				// setTableRenderersAndRowHeight runs. Its icon size is read from the table's row
				// height each time a cell is painted.
				tasksTable.setDefaultRenderer(Object.class, new EnhancedSelectCellRenderer((TestPlanTableModel) tasksTable.getModel(), tasksTable));
			}
			if (tasksTable != null) {
				// The seed renderer passed here covers this path only. It is rebuilt from the same
				// seed solution with the same arguments as in the super call above, and it is null
				// for the selection tab.
				this.setTableRenderersAndRowHeight(tasksTable, (TestPlanTableModel) tasksTable.getModel(), true, //
						isSelectionTab ? null : //
								isGoodPath ? //
										(solution.getSolution().goodPathSeedSolution.isEmpty() ? null : new CombinatorialTestDesignGUI.SeedAttrCellRenderer(TestPlanAlternativesGUI.this.data.getModel(), //
												solution.getSolution().goodPathSeedSolution, 4)) : //
										(solution.getSolution().badPathSeedSolution.isEmpty() ? null : new CombinatorialTestDesignGUI.SeedAttrCellRenderer(TestPlanAlternativesGUI.this.data.getModel(), //
												solution.getSolution().badPathSeedSolution, 4)));
			}
		}

		/**
		 * Substitutes EnhanceSelectTestPlanTableModel for the plain table model, using the model
		 * field inherited from TestPlanGUI.
		 */
		@Override
		protected TestPlanTableModel createTestPlanTableModel(TestPlanSolutionTable solution, boolean isGoodPath) {
			return new EnhanceSelectTestPlanTableModel(model, solution, isGoodPath);
		}

	}

	/**
	 * updateButtonsState shows at most one of the three explain buttons at a time, and none while
	 * the license is limited.
	 */
	public JButton explainSelectionButton = null;
	public JButton explainEnhancedSelectionButton = null;
	/**
	 * Refers to the last export button created. When the model has a Cucumber decoration and both
	 * exporters are allowed, that is the Export Features button.
	 */
	public JButton exportButton = null;
	/**
	 * Created hidden and shown only while an Enhance-Select or Modify-Enhance-Select tab is
	 * selected.
	 */
	private JPanel enhancedSelectionStatusLegend = null;
	private JLabel colorLabels[];
	private JLabel statusIconLabels[];

	/**
	 * Tab titles double as keys: updateButtonsState compares the selected tab's title with these
	 * strings, and getOnePathPanel uses the same constants as tab titles.
	 */
	private final String ENHANCE_SELECTION_TAB_NAME = "Enhance-Select";
	private final String TEST_SELECTION_TAB_NAME = "Test Selection";
	private static final String CTD_FROM_SCRATCH_TAB_NAME = "CTD From Scratch";
	private static final String TEST_ENHANCE_TAB_NAME = "Test Plan Enhancement";
	private static final String MODIFY_ENHANCE_SELECTION_TAB_NAME = "Modify-Enhance-Select";
	/**
	 * Solution behind the selected plan tab. updateButtonsState sets it only when the requirement
	 * buttons exist, and it makes those buttons visible only in the same branches that assign it,
	 * so the matrix and gaps actions always find a value.
	 */
	private CtdSolutionWrapper currentTabSolution;

	private JButton viewReqMatrixButton;
	private JButton viewReqGapsButton;

	private JButton explainModifyEnhancedSelectionButton;
	/**
	 * Built once in the constructor from data; every plan tab, explain action and export holder
	 * takes its solution from here.
	 */
	private TestPlanAlternativesSolutionWrapper dataWrapper;

	TestPlanAlternativesGUI(final TestPlanAlternatives data, boolean replaceWithConcreteValues) {
		this.setTitle("Test Plan Alternatives");
		this.data = data;
		// Each checked exception from building the wrapper is reported in a dialog owned by this
		// frame, and construction then continues.
		try {
			dataWrapper = new TestPlanAlternativesSolutionWrapper(data, replaceWithConcreteValues);
		} catch (IOException e1) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e1.getMessage());
		} catch (ErrorMessageException e1) {
			e1.showMessageDialog(this);
		} catch (DifferentAttributesEncounteredException e1) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e1.getMessage());
		}
		//add the panels for both cases (good path, bad path)
		final JTabbedPane goodPathPanel = getOnePathPanel(true, replaceWithConcreteValues);
		// The bad-path pane and the outer Good Path / Bad Path pane exist only when both paths are
		// created; otherwise the good-path pane fills the frame directly.
		if (data.getBadPathHandling() == CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS) {
			final JTabbedPane goodBadTabbedPane = new JTabbedPane();
			final JTabbedPane badPathPanel = getOnePathPanel(false, replaceWithConcreteValues);
			goodBadTabbedPane.add("Good Path", goodPathPanel);
			goodBadTabbedPane.add("Bad Path", badPathPanel);
			// Switching the outer pane recomputes the buttons from the title of the inner tab
			// already selected on that side. This is needed because the inner listeners fire only
			// when their own selection changes. Index 0 is the good side and index 1 the bad side.
			goodBadTabbedPane.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (goodBadTabbedPane.getSelectedIndex() == 0) {
						updateButtonsState(goodPathPanel.getTitleAt(goodPathPanel.getSelectedIndex()));
					}
					if (goodBadTabbedPane.getSelectedIndex() == 1) {
						updateButtonsState(badPathPanel.getTitleAt(badPathPanel.getSelectedIndex()));
					}
				}

			});
			this.add(goodBadTabbedPane);
		} else {
			this.add(goodPathPanel);
		}
		// The legend, explain buttons and optional requirement buttons are all created hidden;
		// updateButtonsState reveals them as tabs are chosen.
		JPanel buttonsPanel = new JPanel();

		enhancedSelectionStatusLegend = createColorLegend();
		enhancedSelectionStatusLegend.setVisible(false);
		buttonsPanel.add(enhancedSelectionStatusLegend);

		// The three explain buttons differ only in the wrapper that supplies the removed-tests
		// reports: test selection, enhance-select or modify-enhance-select.
		explainSelectionButton = new JButton("Explain removed tests");
		explainSelectionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getExplainRemovedTestGUI(data.getModel(), dataWrapper.getTestSelectionWrapper(), explainSelectionButton);
			}
		});
		buttonsPanel.add(explainSelectionButton);
		explainSelectionButton.setVisible(false);

		explainEnhancedSelectionButton = new JButton("Explain removed tests");
		explainEnhancedSelectionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getExplainRemovedTestGUI(data.getModel(), dataWrapper.getEnhanceSelectWrapper(), explainEnhancedSelectionButton);
			}
		});
		buttonsPanel.add(explainEnhancedSelectionButton);
		explainEnhancedSelectionButton.setVisible(false);

		explainModifyEnhancedSelectionButton = new JButton("Explain removed tests");
		explainModifyEnhancedSelectionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getExplainRemovedTestGUI(data.getModel(), dataWrapper.getModifyEnhanceSelectWrapper(), explainModifyEnhancedSelectionButton);
			}
		});
		buttonsPanel.add(explainModifyEnhancedSelectionButton);
		explainModifyEnhancedSelectionButton.setVisible(false);

		// Requirement buttons are added only when the model has traceability data. Otherwise
		// viewReqMatrixButton and viewReqGapsButton stay null, which is why updateButtonsState
		// tests viewReqGapsButton before touching either one.
		if (!data.getModel().getRequirementsTraceability().isEmpty()) {
			addRequirementsReportsButtons(buttonsPanel);
		}
		//add the export button
		try {
			// A LimitedExportException from the exporter constructor means no export button is
			// added, and the exception is otherwise ignored; the Cucumber block below follows the
			// same rule.
			TestPlanAlternativesExporterGUI exporter = new TestPlanAlternativesExporterGUI(false, new TestPlanAlternativesExporterHolder() );
			exportButton = exporter.button;
			buttonsPanel.add(exportButton);
		}catch (LimitedVersionExceptions.LimitedExportException e1) {
		}
		try {
			// The feature export is offered in addition to the plain export only when the model's
			// decoration is a CucumberDecoration. It uses the Cucumber export data holder and
			// relabels its button.
			if(data.getModel().getDecoration() instanceof CucumberDecoration) {
				TestPlanAlternativesExporterGUI exporter = new TestPlanAlternativesExporterGUI(true, new TestPlanAlternativesCucumberExporterHolder() );
				exportButton = exporter.button;
				exportButton.setText("Export Features");
				buttonsPanel.add(exportButton);
			}
		}catch (LimitedVersionExceptions.LimitedExportException e1) {
		}
		add(buttonsPanel, BorderLayout.SOUTH);
		// DISPOSE_ON_CLOSE releases only this report window when the user closes it.
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.pack();
	}

	/**
	 * Both buttons start hidden; updateButtonsState shows them on the plan tabs that also set
	 * currentTabSolution.
	 */
	protected void addRequirementsReportsButtons(JPanel buttonsPanel) {
		viewReqMatrixButton = new JButton("View Req. Matrix");
		viewReqMatrixButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				viewRequirementsMatrix();
			}
		});
		buttonsPanel.add(viewReqMatrixButton);
		viewReqMatrixButton.setVisible(false);

		viewReqGapsButton = new JButton("View Req. Gaps");
		viewReqGapsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				viewRequirementsGaps();
			}
		});
		buttonsPanel.add(viewReqGapsButton);
		viewReqGapsButton.setVisible(false);
	}

	/**
	 * Builds the good-path matrix from the selected tab's solution table. A bad-path matrix is
	 * added only when both paths are created and the bad table exists and is non-empty; otherwise
	 * null is passed to the matrix window.
	 */
	protected void viewRequirementsMatrix() {
		RequirementsTraceabilityMatrixReport goodPathMatrix = //
				new RequirementsTraceabilityMatrixReport(data.getModel(), currentTabSolution.getGoodPathSolutionTable().getAbstractTableData());
		RequirementsTraceabilityMatrixReport badPathMatrix = null;
		if (data.getBadPathHandling() == CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS && currentTabSolution.getBadPathSolutionTable() != null && !currentTabSolution.getBadPathSolutionTable().isEmpty()) {
			badPathMatrix = new RequirementsTraceabilityMatrixReport(data.getModel(), currentTabSolution.getBadPathSolutionTable().getAbstractTableData());
		}
		new RequirementsTraceabilityMatrixGUI(data.getModel(), goodPathMatrix, badPathMatrix).setVisible(true);
	}

	/**
	 * Computes the gaps from the abstract table data of both paths of the selected tab's solution
	 * and shows the resulting strings in their own window.
	 */
	protected void viewRequirementsGaps() {
		List<String> reqGaps = data.getModel().getRequirementsTraceability()//
				.computeRequirementsGaps(currentTabSolution.getGoodPathSolutionTable().getAbstractTableData(), currentTabSolution.getBadPathSolutionTable().getAbstractTableData());
		new RequirementsTraceabilityGapsGUI(data.getModel(), reqGaps).setVisible(true);
	}

	/**
	 * Decides everything from the tab title alone. Summary, Coverage Requirements and Current
	 * Coverage fall into the last branch and hide every control. Each plan tab shows its own
	 * explain button unless the license is limited. The two enhance-select tabs also show the
	 * status legend. Every plan tab shows the requirement buttons and points currentTabSolution at
	 * its wrapper.
	 */
	private void updateButtonsState(String tabName) {
		if (tabName.equals(TEST_SELECTION_TAB_NAME)) {
			explainEnhancedSelectionButton.setVisible(false);
			explainModifyEnhancedSelectionButton.setVisible(false);
			explainSelectionButton.setVisible(!Registry.getLicenseHandler().isLimitedVersion());

			enhancedSelectionStatusLegend.setVisible(false);
			if (viewReqGapsButton != null) {
				viewReqMatrixButton.setVisible(true);
				viewReqGapsButton.setVisible(true);
				currentTabSolution = dataWrapper.getTestSelectionWrapper();
			}
		} else if (tabName.equals(ENHANCE_SELECTION_TAB_NAME)) {
			explainSelectionButton.setVisible(false);
			explainModifyEnhancedSelectionButton.setVisible(false);
			explainEnhancedSelectionButton.setVisible(!Registry.getLicenseHandler().isLimitedVersion());

			enhancedSelectionStatusLegend.setVisible(true);
			if (viewReqGapsButton != null) {
				viewReqMatrixButton.setVisible(true);
				viewReqGapsButton.setVisible(true);
				currentTabSolution = dataWrapper.getEnhanceSelectWrapper();
			}
		} else if (tabName.equals(MODIFY_ENHANCE_SELECTION_TAB_NAME)) {
			explainSelectionButton.setVisible(false);
			explainEnhancedSelectionButton.setVisible(false);
			explainModifyEnhancedSelectionButton.setVisible(!Registry.getLicenseHandler().isLimitedVersion());

			enhancedSelectionStatusLegend.setVisible(true);
			if (viewReqGapsButton != null) {
				viewReqMatrixButton.setVisible(true);
				viewReqGapsButton.setVisible(true);
				currentTabSolution = dataWrapper.getModifyEnhanceSelectWrapper();
			}
		} else {
			explainSelectionButton.setVisible(false);
			explainEnhancedSelectionButton.setVisible(false);
			explainModifyEnhancedSelectionButton.setVisible(false);

			enhancedSelectionStatusLegend.setVisible(false);
			if (viewReqGapsButton != null) {
				if (tabName.equals(CTD_FROM_SCRATCH_TAB_NAME)) {
					viewReqMatrixButton.setVisible(true);
					viewReqGapsButton.setVisible(true);
					currentTabSolution = dataWrapper.getCtdFromScratchWrapper();

				} else if (tabName.equals(TEST_ENHANCE_TAB_NAME)) {
					viewReqMatrixButton.setVisible(true);
					viewReqGapsButton.setVisible(true);
					currentTabSolution = dataWrapper.getEnhancementWrapper();

				} else {
					viewReqMatrixButton.setVisible(false);
					viewReqGapsButton.setVisible(false);
				}
			}

		}
	}

	/**
	 * Continues only when the license confirmation returns 0; any other result ends the action
	 * before a usage report is sent. The explanation window receives the good-path and bad-path
	 * removed-tests reports of the given wrapper.
	 */
	private void getExplainRemovedTestGUI(CartesianProductModel model, EnhanceSelectCtdSolutionWrapper solWrapper, final JButton parent) {
		if (LicenseConfirmer.getConfirmation(this) != 0)
			return;
		UsageReportSender.sendReport("Explain Removed Tests", model);
		new ExplainRemovedTestsGUI(model, solWrapper.getGoodPathExplainRemovedReport(), //
				solWrapper.getBadPathExplainRemovedReport());
	}

	/**
	 * Appends tabs in a fixed order: Summary and Coverage Requirements first, then Current
	 * Coverage and each plan tab only when its compute flag is set. For example, with only CTD and
	 * test selection computed, the pane holds Summary, Coverage Requirements, CTD From Scratch and
	 * Test Selection. The Modify-Enhance-Select tab depends on a non-zero modified count for this
	 * path, not on a flag.
	 */
	private JTabbedPane getOnePathPanel(boolean goodPath, boolean replaceWithConcreteValues) {
		JTabbedPane ret = new JTabbedPane();
		JScrollPane summaryPanel = getSummaryPanel(goodPath);
		ret.add("Summary", summaryPanel);
		// The listener is registered only after the first tab exists, so the automatic selection
		// of that first tab does not call updateButtonsState. That method uses buttons and a
		// legend the constructor creates only after this pane is built.
		ret.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				updateButtonsState(ret.getTitleAt(ret.getSelectedIndex()));

			}
		});
		ret.add("Coverage Requirements", getCoverageRequirementsPanel(goodPath));
		if (data.getComputeSubsetHoles())
			ret.add("Current Coverage", getCurrentCoveragePanel(goodPath));
		// The unbraced if governs the whole if/else that follows, so nothing CTD-related is built
		// when CTD is off.
		if (data.getComputeCtd())
			if (goodPath) {
				goodPathCtdTestPlanGui = getTestPlanPanel(dataWrapper.getCtdFromScratchWrapper(), goodPath, replaceWithConcreteValues);
				ret.add(CTD_FROM_SCRATCH_TAB_NAME, goodPathCtdTestPlanGui.panel);
			} else {
				badPathCtdTestPlanGui = getTestPlanPanel(dataWrapper.getCtdFromScratchWrapper(), goodPath, replaceWithConcreteValues);
				ret.add(CTD_FROM_SCRATCH_TAB_NAME, badPathCtdTestPlanGui.panel);
			}
		if (data.getComputeTestSelection()) {
			if (goodPath) {
				// Test selection uses the select part GUI with isSelectionTab true, so it gets
				// neither seed nor status renderers; the enhance-select tabs below pass false.
				goodPathTestSelectionTestPlanGui = getEnhanceSelectTestPlanPanel(dataWrapper.getTestSelectionWrapper(), goodPath, true);
				ret.add(TEST_SELECTION_TAB_NAME, goodPathTestSelectionTestPlanGui.panel);
			} else {
				badPathTestSelectionTestPlanGui = getEnhanceSelectTestPlanPanel(dataWrapper.getTestSelectionWrapper(), goodPath, true);
				ret.add(TEST_SELECTION_TAB_NAME, badPathTestSelectionTestPlanGui.panel);
			}
		}
		if (data.getComputeEnhancement()) {
			if (goodPath) {
				goodPathTestEnhancementTestPlanGui = getTestPlanPanel(dataWrapper.getEnhancementWrapper(), goodPath, replaceWithConcreteValues);
				ret.add(TEST_ENHANCE_TAB_NAME, goodPathTestEnhancementTestPlanGui.panel);
			} else {
				badPathTestEnhancementTestPlanGui = getTestPlanPanel(dataWrapper.getEnhancementWrapper(), goodPath, replaceWithConcreteValues);
				ret.add(TEST_ENHANCE_TAB_NAME, badPathTestEnhancementTestPlanGui.panel);
			}
		}

		if (data.getComputeEnhanceSelect()) {

			if (goodPath) {
				goodPathEnhanceSelectTestPlanGui = getEnhanceSelectTestPlanPanel(dataWrapper.getEnhanceSelectWrapper(), goodPath, false);
				ret.add(ENHANCE_SELECTION_TAB_NAME, goodPathEnhanceSelectTestPlanGui.panel);
			} else {
				badPathEnhanceSelectTestPlanGui = getEnhanceSelectTestPlanPanel(dataWrapper.getEnhanceSelectWrapper(), goodPath, false);
				ret.add(ENHANCE_SELECTION_TAB_NAME, badPathEnhanceSelectTestPlanGui.panel);

			}
		}

		if (data.getNumModifiedInModifyEnhanceSelectResult(goodPath) > 0) {
			if (goodPath) {
				goodPathModifyEnhanceSelectTestPlanGui = getEnhanceSelectTestPlanPanel(dataWrapper.getModifyEnhanceSelectWrapper(), goodPath, false);
				ret.add(MODIFY_ENHANCE_SELECTION_TAB_NAME, goodPathModifyEnhanceSelectTestPlanGui.panel);

			} else {
				badPathModifyEnhanceSelectTestPlanGui = getEnhanceSelectTestPlanPanel(dataWrapper.getModifyEnhanceSelectWrapper(), goodPath, false);
				ret.add(MODIFY_ENHANCE_SELECTION_TAB_NAME, badPathModifyEnhanceSelectTestPlanGui.panel);
			}
		}
		return ret;
	}

	/**
	 * Model column that holds the selection status string; EnhancedSelectCellRenderer draws an
	 * icon in this column.
	 */
	public static final int STATUS_COLUMN = 1;
	/**
	 * Renders every cell with the default look except column STATUS_COLUMN. For that column it
	 * returns a fresh StatusCellRender whose icon and tooltip come from the status read from the
	 * table model, not from the value JTable passes in.
	 */
	private static class EnhancedSelectCellRenderer extends DefaultTableCellRenderer {

		TestPlanGUI.TestPlanTableModel data;
		TasksTable<Task> goodPathTasksTable;

		public EnhancedSelectCellRenderer(TestPlanGUI.TestPlanTableModel data, TasksTable<Task> goodPathTasksTable) {
			this.data = data;
			this.goodPathTasksTable = goodPathTasksTable;
		}

		public Component getTableCellRendererComponent(JTable table, //
				Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component cellRenderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (column == STATUS_COLUMN) {
				// The component super prepared for this cell is discarded, so the status cell gets
				// only the icon and tooltip set by StatusCellRender.
				return new StatusCellRender().getTableCellRendererComponent(data.getValueAt(row, column), goodPathTasksTable);
			}
			return cellRenderer;
		}

		private static class StatusCellRender extends DefaultTableCellRenderer {
			private Component getTableCellRendererComponent( //
					Object value, TasksTable<Task> goodPathTasksTable) {
				// The status string is converted through EnhanceSelectTask.getStatus. Only
				// SELECTED and GENERATED are accepted; any other status raises AssertionError.
				EnhanceSelectTask.SelectionStatus status = EnhanceSelectTask.getStatus((String) value);
				Icon icon = null;
				String tooltip;
				switch (status) {
				case SELECTED:
					tooltip = "Selected test";
					icon = new ImageIcon(FileUtilities5.getPath(null, "images", "ok.gif").getPath());
					break;
				case GENERATED:
					tooltip = "Generated test";
					icon = new ImageIcon(FileUtilities5.getPath(null, "images", "blueSquare.gif").getPath());
					break;
				default:
					throw new AssertionError("illegal value for selected icon");
				}
				// Scales the icon to two pixels less than the table's row height; for example, a
				// row height of 22 gives a 20 by 20 icon.
				icon = new ImageIcon(((ImageIcon) icon).getImage().getScaledInstance(goodPathTasksTable.getRowHeight() - 2, goodPathTasksTable.getRowHeight() - 2, Image.SCALE_SMOOTH));
				setIcon(icon);
				setToolTipText(tooltip);
				return this;
			}
		}
	}

	/**
	 * Picks the good-path or bad-path coverage goals together with the matching column set; the
	 * table model's last argument is false for both paths.
	 */
	private JPanel getCoverageRequirementsPanel(final boolean goodPath) {
		JPanel covReqPanel = new JPanel(new BorderLayout());

		final CoverageRequirementsPanel.CoverageRequirementsTableModel coverageTableModel;
		if (goodPath)
			coverageTableModel = new CoverageRequirementsPanel.CoverageRequirementsTableModel(data.getGoodPathCoverageGoals(), CoverageRequirements.COV_REQS_GOODPATH_COLUMNS, false);
		else
			coverageTableModel = new CoverageRequirementsPanel.CoverageRequirementsTableModel(data.getBadPathCoverageGoals(), CoverageRequirements.COV_REQS_BADPATH_COLUMNS, false);
		final JTable reqTable = new JTable(coverageTableModel);
		final JScrollPane reqTablePane = new JScrollPane(reqTable);
		reqTablePane.setBorder(BorderFactory.createTitledBorder("Coverage Requirements"));
		covReqPanel.add(reqTablePane, BorderLayout.CENTER);
		return covReqPanel;
	}

	/**
	 * The coverage label starts empty and is handed to the tree model together with this path's
	 * subset-holes solution.
	 */
	private JPanel getCurrentCoveragePanel(boolean goodPath) {
		JLabel totalCoverageLabel = new JLabel("", SwingConstants.CENTER);
		JPanel combinedPanel = new JPanel(new BorderLayout());
		combinedPanel.add(totalCoverageLabel, BorderLayout.NORTH);
		SubsetHoles.OnePartSolution solution = goodPath ? data.getSubsetHoles().solution.goodPathSolution : data.getSubsetHoles().solution.badPathSolution;
		SubsetHolesGUI.SubsetHolesTreeModel treeModel = new SubsetHolesGUI.SubsetHolesTreeModel(solution, totalCoverageLabel);
		// The drill-down panel receives the tree's leaf count and a renderer built from the same
		// solution, and the tree is fully expanded before the panel is returned.
		DrillDownFrame.DrillDownPanel holesPanel = new DrillDownFrame.DrillDownPanel(treeModel, treeModel.getNumLeaves(), new SubsetHolesGUI.SubsetHolesCellRenderer(solution));
		holesPanel.expandAll(null, null);
		holesPanel.setBorder(BorderFactory.createTitledBorder("Subset Holes"));
		combinedPanel.add(holesPanel, BorderLayout.CENTER);
		return combinedPanel;
	}

	private TestPlanAlternativesPartGUI getTestPlanPanel(CtdSolutionWrapper solution, boolean goodPath, //
			boolean replaceWithConcreteValues) {
		// Used for the CTD and enhancement tabs. A seed renderer is built only for a non-empty
		// seed solution of either path, and replaceWithConcreteValues is passed through, whereas
		// the select part GUI always passes false.
		return new TestPlanAlternativesPartGUI(solution, data.getModel(), "",//
				goodPath ? TestPlanGUI.PATH_TYPE.GOOD_PATH : TestPlanGUI.PATH_TYPE.BAD_PATH, //
				solution.getSolution().goodPathSeedSolution.isEmpty() ? null : new CombinatorialTestDesignGUI.SeedAttrCellRenderer(data.getModel(), //
						solution.getSolution().goodPathSeedSolution, 1), //
				solution.getSolution().badPathSeedSolution.isEmpty() ? null : new CombinatorialTestDesignGUI.SeedAttrCellRenderer(data.getModel(), //
						solution.getSolution().badPathSeedSolution, 1), replaceWithConcreteValues);
	}

	private SelectOrEnhanceSelectTestPlanAlternativesPartGUI getEnhanceSelectTestPlanPanel(EnhanceSelectCtdSolutionWrapper solution, boolean goodPath, boolean isSelectionTab) {
		return new SelectOrEnhanceSelectTestPlanAlternativesPartGUI(solution, data
				.getModel(), "", goodPath ? TestPlanGUI.PATH_TYPE.GOOD_PATH : TestPlanGUI.PATH_TYPE.BAD_PATH, isSelectionTab);
	}

	/**
	 * Stacks, top to bottom, an HTML text block, a caption, the comparison table header and body,
	 * and the comparison chart, all inside a ScrollPanelwithWaterMark.
	 */
	private JScrollPane getSummaryPanel(boolean goodPath) {

		JPanel summaryPanel = new JPanel();
		summaryPanel.setLayout(new BoxLayout(summaryPanel, BoxLayout.Y_AXIS));

		String info = "<html><br><b>Model Summary</b><UL>";
		info += "<LI>The model consists of " + data.getModel().getAttributesAndAuxVars().size() + " attributes and " + data.getModel().getRestrictions().numActiveRestrictions() + " restrictions</LI>";
		info += "<LI>The model defines " + data.getModel().getTasks().getLegalTasks().size() + " potential tests</LI></UL>";
		info += "<br>";
		info += "<b>Summary of Existing Tests</b><UL>";
		// The duplicate count switches the wording: 0 just closes the item, 1 reads ", 1 of which
		// is duplicate", and 3 reads ", 3 of which are duplicate".
		int numDuplicateGood = data.getNumDuplicateTests(true);
		int numDuplicateBad = data.getNumDuplicateTests(false);
		int numIllegal = data.getNumIllegalTests();
		info += String.format("<LI>The existing test suite contains %d valid good path tests%s", data.getExistingTestsCount(true), numDuplicateGood == 0 ? "</LI>" : String.format(", %d of which %s duplicate</LI>", numDuplicateGood, numDuplicateGood == 1 ? "is" : "are"));
		info += String.format("<LI>The existing test suite contains %d valid bad path tests%s", data.getExistingTestsCount(false), numDuplicateBad == 0 ? "</LI>" : String.format(", %d of which %s duplicate</LI>", numDuplicateBad, numDuplicateBad == 1 ? "is" : "are"));
		// The item appears only when there are invalid tests, and it picks singular or plural: 1
		// gives "1 invalid test that was ignored", 2 gives "2 invalid tests that were ignored".
		if (numIllegal > 0)
			info += String.format("<LI>The existing test suite contains %d invalid test%s that %s ignored</LI>", numIllegal, numIllegal == 1 ? "" : "s", numIllegal == 1 ? "was" : "were");
		info += "</UL>";
		if (data.getCountingUniqueTestsCancelled())
			info += "&nbsp;&nbsp;&nbsp;&nbsp;<b><u>Note:</u></b> The number of duplicate tests was not computed, because some attributes or values are missing in the traces<br>";
		info += "<br>";

		info += String.format("<b>Summary of %s Results</b><UL>", goodPath ? "good path" : "bad path");
		// Coverage is printed with one decimal place, so 87.34 shows as 87.3%.
		info += String.format("<LI>The existing test suite achieves %.1f%% coverage</LI>", data.getCoverage(goodPath));
		if (data.getComputeTestSelection()) {
			List<Task> selectionSolution = goodPath ? data.getSelectionResult().solution.goodPathSolution : data.getSelectionResult().solution.badPathSolution;
			// Redundancy is the existing count minus the selection size; for example, 40 existing
			// and 31 selected reads "reduce it by 9 tests".
			if (selectionSolution.size() < data.getExistingTestsCount(goodPath))
				info += String.format("<LI>The existing test suite contains redundancy. You can reduce it by %d tests and still have the same coverage</LI>", data.getExistingTestsCount(goodPath) - selectionSolution.size());
			else
				info += "<LI>The existing test suite does not contain redundancy, and cannot be reduced without reducing coverage.</LI>";
		}
		if (data.getComputeEnhancement()) {
			int solutionSize = data.getEnhancementResultSize(goodPath);
			// Enhancement lines appear only when at least one new test is needed. The removable
			// count under enhance-select is the existing count minus the existing tests it keeps,
			// for example 40 − 28 = 12.
			if (solutionSize > 0) {
				info += String.format("<LI>%d additional tests are required in order to achieve 100%% coverage of the interactions you required</LI>", solutionSize);
				if (data.getComputeEnhanceSelect()) {
					info += String.format("<LI>If the new %d tests are added, %d existing ones can then be removed while maintaining that 100%% coverage</LI>",//
							solutionSize,//
							data.getExistingTestsCount(goodPath) - data.getNumExistingInEnhanceSelectResult(goodPath));
				}
			}
		}
		if (data.getNumModifiedInModifyEnhanceSelectResult(goodPath) > 0) {
			int solutionSize = data.getEnhancementWithModifyResultSize(goodPath);
			info += String.format("<LI>When allowing to modify existing tests, %d additional tests are required in order to achieve 100%% coverage of the interactions you required</LI>", solutionSize);
			// Removable tests here exclude both the kept and the modified ones; for example, 40
			// existing, 20 kept unchanged and 5 modified leaves 15 removable.
			info += String.format("<LI>If the new %d tests are added, and %d existing tests are augmented with new values, <br>%d existing ones can then be removed while maintaining that 100%% coverage</LI>",//
					solutionSize,//
					data.getNumModifiedInModifyEnhanceSelectResult(goodPath),//
					data.getExistingTestsCount(goodPath) - //
							data.getNumExistingInModifyEnhanceSelectResult(goodPath) - //
							data.getNumModifiedInModifyEnhanceSelectResult(goodPath)//								 
					);

		}
		info += "</UL><br></html>";

		Box infoBox = new Box(BoxLayout.X_AXIS);
		infoBox.add(new JLabel(info));
		summaryPanel.add(infoBox);

		// Under TREAT_NEGATIVE_VALUES_AS_POSITIVE the path words are left out of the caption;
		// otherwise it names the path this summary belongs to.
		String tableCaption = //
				new StringBuilder().//
						append("<html><b>The following table summarizes the possible ").//
						append(data.getBadPathHandling() == CombinatorialAlgorithmsInputProcessor.BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE ? //
								"" : goodPath ? "good path" : "bad path").//
						append(" test plans for this model:</b><br></html>").//
						toString();

		Box captionBox = new Box(BoxLayout.X_AXIS);
		captionBox.add(new JLabel(tableCaption));
		summaryPanel.add(captionBox);

		// When the license is watermarked, each rendered cell is made non-opaque so that the
		// painting underneath shows through the table.
		JTable comparisonTable = new JTable(new ComparisonTableModel(goodPath)) {
			public Component prepareRenderer(TableCellRenderer renderer,
					int row, int column) {
				Component c = super.prepareRenderer(renderer, row, column);


				if (c instanceof JComponent && Registry.getLicenseHandler().isWatermarked())
					((JComponent) c).setOpaque(false);
				return c;

			}
		};


		// The header is added as its own child because a JTable places its header automatically
		// only inside a JScrollPane, and this table is not in one.
		JTableHeader header = comparisonTable.getTableHeader();

		summaryPanel.add(header);
		summaryPanel.add(comparisonTable);

		TestPlanAlternativesChart comparisonChart = getComparisonChartPanel(goodPath);

		JPanel test = new JPanel();
		test.add(comparisonChart);
		summaryPanel.add(test);

		// Under a watermark, the table, chart and both panels are also made non-opaque, leaving
		// the ScrollPanelwithWaterMark's painting visible behind them.
		if (Registry.getLicenseHandler().isWatermarked()) {
			comparisonTable.setOpaque(false);
			comparisonChart.setOpaque(false);
			test.setOpaque(false);
			summaryPanel.setOpaque(false);
		}
		return new ScrollPanelwithWaterMark(summaryPanel);
	}

	private TestPlanAlternativesChart getComparisonChartPanel(boolean goodPath) {
		return new TestPlanAlternativesChart(data, goodPath);
	}

	/**
	 * Read-only model with one row for the existing tests and one row per computed algorithm. Row
	 * numbers are assigned in getRowCount, so getValueAt relies on getRowCount having run. Rows
	 * never assigned keep -1, which no real row index equals.
	 */
	private class ComparisonTableModel implements TableModel {

		int existingTestsRowIndex = -1;
		int ctdRowIndex = -1;
		int selectionRowIndex = -1;
		int enhancementRowIndex = -1;
		int enhanceSelectRowIndex = -1;
		int modifyEnhanceSelectRowIndex = -1;
		private boolean goodPath;

		private ComparisonTableModel(boolean goodPath) {
			this.goodPath = goodPath;
		}

		/**
		 * Row 0 is always the existing plan, and later rows follow the compute flags in order. For
		 * example, with only test selection and enhancement computed, selection gets 1,
		 * enhancement gets 2 and the count is 3. The modify row follows
		 * getComputeModifyEnhanceSelect, not the modified-count test used for the
		 * Modify-Enhance-Select tab.
		 */
		public int getRowCount() {
			int ret = 0;
			existingTestsRowIndex = ret++;
			if (data.getComputeCtd())
				ctdRowIndex = ret++;
			if (data.getComputeTestSelection())
				selectionRowIndex = ret++;
			if (data.getComputeEnhancement())
				enhancementRowIndex = ret++;
			if (data.getComputeEnhanceSelect())
				enhanceSelectRowIndex = ret++;
			if (data.getComputeModifyEnhanceSelect())
				modifyEnhanceSelectRowIndex = ret++;
			return ret;
		}

		public int getColumnCount() {
			return 7;
		}

		public String getColumnName(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return "";
			case 1:
				return "Final # tests";
			case 2:
				return "# new tests";
			case 3:
				return "# modified tests";
			case 4:
				return "# reused tests";
			case 5:
				return "Total reduction";
			case 6:
				return "Final n-wise coverage";
			default:
				throw new AssertionError();
			}
		}

		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		/**
		 * Matches the row against each assigned index in turn; an index outside those rows raises
		 * AssertionError.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (rowIndex == existingTestsRowIndex)
				return getExistingTestsValueAt(columnIndex);
			if (rowIndex == ctdRowIndex)
				return getCtdValueAt(columnIndex);
			if (rowIndex == selectionRowIndex)
				return getSelectionValueAt(columnIndex);
			if (rowIndex == enhancementRowIndex)
				return getEnhancementValueAt(columnIndex);
			if (rowIndex == enhanceSelectRowIndex)
				return getEnhanceSelectValueAt(columnIndex);
			if (rowIndex == modifyEnhanceSelectRowIndex)
				return getModifyEnhanceSelectValueAt(columnIndex);
			throw new AssertionError();
		}

		/**
		 * New tests are the final count minus the reused and modified ones; for example, 30 final,
		 * 20 reused and 5 modified gives 5 new. Coverage is always shown as 100%.
		 */
		private Object getModifyEnhanceSelectValueAt(int columnIndex) {
			List<Task> solution = goodPath ? data.getModifyEnhanceSelectResult().solution.goodPathSolution : data.getModifyEnhanceSelectResult().solution.badPathSolution;
			int finalTests = solution.size();
			switch (columnIndex) {
			case 0:
				return "Modify-Enhancement-Select";
			case 1:
				return String.valueOf(finalTests);
			case 2:
				return String.valueOf(finalTests - data.getNumExistingInModifyEnhanceSelectResult(goodPath) - data.getNumModifiedInModifyEnhanceSelectResult(goodPath));
			case 3:
				return String.valueOf(data.getNumModifiedInModifyEnhanceSelectResult(goodPath));
			case 4:
				return String.valueOf(data.getNumExistingInModifyEnhanceSelectResult(goodPath));
			case 5:
				return getTotalReduction(finalTests);
			case 6:
				return String.format("100%%");
			default:
				throw new AssertionError();
			}
		}

		/**
		 * Enhance-select modifies nothing, so new tests are the final count minus the reused
		 * existing tests and the modified column is fixed at 0.
		 */
		private Object getEnhanceSelectValueAt(int columnIndex) {
			List<Task> solution = goodPath ? data.getEnhanceSelectResult().solution.goodPathSolution : data.getEnhanceSelectResult().solution.badPathSolution;
			int finalTests = solution.size();
			switch (columnIndex) {
			case 0:
				return "Enhancement-Select";
			case 1:
				return String.valueOf(finalTests);
			case 2:
				return String.valueOf(finalTests - data.getNumExistingInEnhanceSelectResult(goodPath));
			case 3:
				return "0";
			case 4:
				return String.valueOf(data.getNumExistingInEnhanceSelectResult(goodPath));
			case 5:
				return getTotalReduction(finalTests);
			case 6:
				return String.format("100%%");
			default:
				throw new AssertionError();
			}
		}

		/**
		 * Returns N/A when there are no existing tests, which also avoids dividing by zero.
		 * Otherwise it gives existing minus final, with that difference as a percentage of
		 * existing. For example, 40 existing and 30 final gives "10 (25.0%)", while 40 existing
		 * and 52 final gives "-12 (-30.0%)".
		 */
		private String getTotalReduction(int finalTests) {
			int existingTestsCount = data.getExistingTestsCount(goodPath);
			if (existingTestsCount == 0)
				return "N/A";
			return String.format("%d (%.1f%%)", existingTestsCount - finalTests, (((double) existingTestsCount - finalTests) * 100) / existingTestsCount);
		}

		/**
		 * Enhancement keeps every existing test, so the final count is new plus existing and the
		 * reused count equals the existing count. For example, 12 new and 40 existing give 52
		 * final and a reduction of -12 (-30.0%).
		 */
		private String getEnhancementValueAt(int columnIndex) {
			int solutionSize = data.getEnhancementResultSize(goodPath);
			switch (columnIndex) {
			case 0:
				return "Test Enhancement";
			case 1:
				return String.valueOf(solutionSize + data.getExistingTestsCount(goodPath));
			case 2:
				return String.valueOf(solutionSize);
			case 3:
				return "0";
			case 4:
				return String.valueOf(data.getExistingTestsCount(goodPath));
			case 5:
				return getTotalReduction(solutionSize + data.getExistingTestsCount(goodPath));
			case 6:
				return "100%";
			default:
				throw new AssertionError();
			}
		}

		/**
		 * Selection only reuses existing tests, so the final and reused columns share the solution
		 * size, and coverage stays at the existing suite's figure.
		 */
		private String getSelectionValueAt(int columnIndex) {
			List<Task> solution = goodPath ? data.getSelectionResult().solution.goodPathSolution : data.getSelectionResult().solution.badPathSolution;
			switch (columnIndex) {
			case 0:
				return "Test Selection";
			case 1:
			case 4:
				return String.valueOf(solution.size());
			case 2:
				return "0";
			case 3:
				return "0";
			case 5:
				return getTotalReduction(solution.size());
			case 6:
				return String.format("%.1f%%", data.getCoverage(goodPath));
			default:
				throw new AssertionError();
			}
		}

		/**
		 * CTD from scratch builds every test anew, so the final and new columns both show the
		 * solution size and the modified and reused columns are 0.
		 */
		private String getCtdValueAt(int columnIndex) {
			List<Task> solution = goodPath ? data.getCtdResult().solution.goodPathSolution : data.getCtdResult().solution.badPathSolution;
			switch (columnIndex) {
			case 0:
				return "CTD from scratch";
			case 1:
			case 2:
				return String.valueOf(solution.size());
			case 3:
				return "0";
			case 4:
				return "0";
			case 5:
				return getTotalReduction(solution.size());
			case 6:
				return "100%";
			default:
				throw new AssertionError();
			}
		}

		/**
		 * The baseline row holds only its test count and current coverage; every comparison column
		 * reads N/A.
		 */
		private String getExistingTestsValueAt(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return "Existing test plan";
			case 1:
				return String.valueOf(data.getExistingTestsCount(goodPath));
			case 2:
			case 3:
			case 4:
			case 5:
				return "N/A";
			case 6:
				return String.format("%.1f%%", data.getCoverage(goodPath));
			default:
				throw new AssertionError();
			}
		}

		/**
		 * isCellEditable is always false, and any call to setValueAt raises AssertionError.
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			throw new AssertionError();
		}

		/**
		 * Listeners are neither stored nor notified, so no change events from this model ever
		 * reach the table.
		 */
		public void addTableModelListener(TableModelListener l) {
		}

		public void removeTableModelListener(TableModelListener l) {
		}

	}

	/**
	 * Export dialog for TPA artifacts. A new exporter is created as an inner object of data, in
	 * features mode for Cucumber export or in plain mode otherwise. The file chooser gets an
	 * accessory holding the options that match that mode.
	 */
	private class TestPlanAlternativesExporterGUI extends ExporterGUI {

		TestPlanAlternativesExporterGUI(boolean isExportFeatures, ExporterHolder expHolder) throws LimitedVersionExceptions.LimitedExportException {
			super(TestPlanAlternativesGUI.this, TestPlanAlternativesGUI.this.data.getModel().getParentProject(),//
					CartesianProductModelProject.ModelProjectArtifactType.TPA,//
					TestPlanAlternativesGUI.this.data.new TestPlanAlternativesExporter(TestPlanAlternativesGUI.this.data.getModel(), isExportFeatures),//
					expHolder);


			Box fileChooserOptions = new Box(BoxLayout.Y_AXIS);
			if (isExportFeatures) 
				initCucumberChooserOptions(fileChooserOptions);
			else {
				initFreeStyleOrStructuredChooserOptions(fileChooserOptions);
				// Offered in plain mode regardless of triggers, it toggles the flag on the part
				// exporter, which is cast to TestPlanExporter.
				JCheckBox expAttrTypesCheckBox = new JCheckBox("Export attributes types header line");
				expAttrTypesCheckBox.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						TestPlanAlternatives.TestPlanAlternativesExporter tpaExporter = (TestPlanAlternatives.TestPlanAlternativesExporter) exporter;
						((TestPlanExporter)tpaExporter.getTestPlanPartExporter()).setExportAttributeTypes(expAttrTypesCheckBox.isSelected());
					}
				});
				fileChooserOptions.add(expAttrTypesCheckBox);
			}
			fileChooser.setAccessory(fileChooserOptions);
		}

		/**
		 * Adds the description options only when the decoration has at least one trigger; with
		 * zero triggers the accessory holds only the attributes-types box.
		 */
		private void initFreeStyleOrStructuredChooserOptions(Box fileChooserOptions) {			
			if(data.getModel().getDecoration().getNumberOfTriggers() == 0) {
				return;
			}
			final JCheckBox noDescriptionsCheckBox = new JCheckBox("Do not export test descriptions");
			final JCheckBox descriptionsOnlyCheckBox = new JCheckBox("Export test descriptions only");
			// The two description boxes exclude each other: ticking one unticks the other, whose
			// own listener then clears its flag. As a result, these boxes never leave the exporter
			// with both flags set.
			noDescriptionsCheckBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					TestPlanAlternatives.TestPlanAlternativesExporter tpaExporter = (TestPlanAlternatives.TestPlanAlternativesExporter) exporter;
					((TestPlanExporter)tpaExporter.getTestPlanPartExporter()).setNoDescriptions(noDescriptionsCheckBox.isSelected());
					if(noDescriptionsCheckBox.isSelected()) {
						descriptionsOnlyCheckBox.setSelected(false);
					}
				}
			});
			descriptionsOnlyCheckBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					TestPlanAlternatives.TestPlanAlternativesExporter tpaExporter = (TestPlanAlternatives.TestPlanAlternativesExporter) exporter;
					((TestPlanExporter)tpaExporter.getTestPlanPartExporter()).setDescriptionsOnly(descriptionsOnlyCheckBox.isSelected());
					if(descriptionsOnlyCheckBox.isSelected()) {
						noDescriptionsCheckBox.setSelected(false);
					}
				}
			});
			fileChooserOptions.add(noDescriptionsCheckBox);
			fileChooserOptions.add(descriptionsOnlyCheckBox);			
		}

		/**
		 * Returns early when the decoration has no triggers, leaving the accessory empty.
		 * Otherwise the part exporter is cast to CucumberTestPlanExporter to set the outlines
		 * flag.
		 */
		private void initCucumberChooserOptions(Box fileChooserOptions) {
			final JCheckBox exportAsOutlinesCheckBox = new JCheckBox("Export as scenario outlines");
			if(data.getModel().getDecoration().getNumberOfTriggers() == 0) {
				return;
			}
			exportAsOutlinesCheckBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					TestPlanAlternatives.TestPlanAlternativesExporter tpaExporter = (TestPlanAlternatives.TestPlanAlternativesExporter) exporter;
					((CucumberTestPlanExporter)tpaExporter.getTestPlanPartExporter()).setExportAsOutlines(exportAsOutlinesCheckBox.isSelected());
				}
			});
			fileChooserOptions.add(exportAsOutlinesCheckBox);
		}
	} 

	/**
	 * Fetches export data from dataWrapper only when getExportData is called, not when the button
	 * is built.
	 */
	public class TestPlanAlternativesExporterHolder implements ExporterHolder {

		public ExporterData getExportData() {
			return dataWrapper.getExportData();
		}
	}
	/**
	 * Same as the plain holder, but it asks the wrapper for the Cucumber variant of the export
	 * data.
	 */
	public class TestPlanAlternativesCucumberExporterHolder implements ExporterHolder {

		public ExporterData getExportData() {
			return dataWrapper.getCucumberExportData();
		}
	}
	//legend to help users understand the selection status
	private JPanel createColorLegend() {

		// Builds a three-column grid with one row per status: scaled icon, colour swatch from
		// preferences, then the status text. The arrays, the REPORT_COLORS order and the loop
		// bound of 2 all follow the order SELECTED, GENERATED.
		String strings[] = { EnhanceSelectTask.SelectionStatus.SELECTED.toString(), EnhanceSelectTask.SelectionStatus.GENERATED.toString() };
		ImageIcon icons[] = { new ImageIcon(FileUtilities5.getPath(null, "images", "ok.gif").getPath()), new ImageIcon(FileUtilities5.getPath(null, "images", "blueSquare.gif").getPath()) };
		statusIconLabels = new JLabel[2];
		colorLabels = new JLabel[2];

		JPanel colorBox = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;

		for (int i = 0; i < 2; i++) {
			// Icons are scaled to 20 by 20 pixels, and the icon column gets a 5-pixel gap on its
			// right.
			statusIconLabels[i] = new JLabel(new ImageIcon(icons[i].getImage().getScaledInstance(20, 20, 0)), SwingConstants.RIGHT);
			c.insets = new Insets(0, 0, 0, 5);
			c.gridx = 0;
			c.gridy = i;
			colorBox.add(statusIconLabels[i], c);
			// The swatch label has no text, so only its opaque background shows. The preference
			// value must be in a form Color.decode accepts; otherwise it throws
			// NumberFormatException.
			colorLabels[i] = new JLabel("");
			colorLabels[i].setBackground(Color.decode(PreferencesHandler.getValue(REPORT_COLORS.values()[i].key)));
			colorLabels[i].setOpaque(true);
			c.gridx = 1;
			c.gridy = i;
			colorBox.add(colorLabels[i], c);
			JLabel textLabel = new JLabel(strings[i]);
			c.gridx = 2;
			c.gridy = i;
			// The text column gets a 5-pixel bottom gap that spaces the rows apart. The insets are
			// reset at the top of each pass because the same constraints object is reused.
			c.insets = new Insets(0, 0, 5, 0);
			colorBox.add(textLabel, c);
		}
		return colorBox;
	}

}

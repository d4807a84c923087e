/*
 * Shows an editable combinatorial test plan beside the coverage holes it leaves and the coverage
 * requirements it is measured against, and lets the user add, modify, remove, import and export
 * tests. Every edit goes through a small set of methods that push an undo snapshot, change the
 * table model, recompute the holes with SubsetHoles and then rebuild the holes tree. The shared
 * state is the table model plus currentHoles, currentHolesSolution and
 * currentCoverageRequirements, which undo and redo restore together from one snapshot. Selecting
 * plan rows, or picking values in the manual-test dialog, previews the holes that would result
 * next to the current ones. The add-tests dialog passes the chosen holes to
 * CombinatorialTestDesign and then marks which holes the generated tests cover.
 */
package com.ibm.focus.gui.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.Exporter;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.TestPlanExporter;
import com.ibm.focus.gui.export.ExporterGUI;
import com.ibm.focus.gui.export.ExporterHolder;
import com.ibm.focus.gui.model.CoverageRequirementsPanel;
import com.ibm.focus.gui.rqm.RQMExporterGUIStarter;
import com.ibm.focus.gui.trees.EmptyTreeVisualizer;
import com.ibm.focus.gui.trees.TreeNodeVisualizer;
import com.ibm.focus.gui.trees.TypedCoverageNodeVisualizer;
import com.ibm.focus.gui.utils.FileDialogUtil;
import com.ibm.focus.gui.utils.GUIDifferentAttributesReporter;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.GraphicalProgressMonitor;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.ScrollPanelwithWaterMark;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CartesianProductRestrictions;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.NegativeCoverageRequirements;
import com.ibm.focus.model.cp.ValueCombinations;
import com.ibm.focus.model.cp.decoration.CucumberDecoration;
import com.ibm.focus.model.tasks.BddTasks;
import com.ibm.focus.model.tasks.CoverageTask;
import com.ibm.focus.model.tasks.ValueCombination;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.reports.CombinatorialTestDesign;
import com.ibm.focus.reports.CtdSolutionWrapper;
import com.ibm.focus.reports.IllegalTasksReport;
import com.ibm.focus.reports.SubsetHoles;
import com.ibm.focus.reports.TestPlanSolutionTable;
import com.ibm.focus.reports.ctdInputs.CtdEnhancementInput;
import com.ibm.focus.reports.ctdInputs.CtdInput;
import com.ibm.focus.reports.ctdInputs.CtdTestGenerationInput;
import com.ibm.focus.reports.decoration.CucumberTestPlanExporter;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IllegalTaskInfo;
import com.ibm.focus.traces.TasksIterator;
import com.ibm.focus.traces.TraceFileIterator;
import com.ibm.focus.trees.EmptyTreeInput;
import com.ibm.focus.trees.ValueTupleTreeData;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.IProgressListener;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.OperationInterruptedException;
import com.ibm.focus.utils.Registry;
import com.ibm.focus.utils.SortedTable;
import com.ibm.focus.utils.WeakHashSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Acts as its own listener for requirement edits, row-count changes in the plan table and row
 * selection, and as the ExporterHolder whose getExportData is handed to every ExporterGUI opened
 * from this window.
 */
class InteractiveTestPlanRefinementGUI extends UIUtil.CenteredFrame implements CoverageRequirementsPanel.CoverageRequirementsModificationListener, TableModelListener, ListSelectionListener, ExporterHolder {
	
	/**
	 * Name sent with the usage report once, when the window is constructed.
	 */
	private static final String REFINEMENT_REPORT_NAME = "Interactive Test Plan Refinement";
	/**
	 * Selects which half of each two-path result this window reads and writes (good path or bad
	 * path); the constructor forces it to true when negative values are treated as positive, since
	 * then there is only one path.
	 */
	private boolean goodPath;
	/**
	 * Set in getTestPlanPanel; it is assigned before the ExporterGUI is built, so it stays set
	 * even when a limited export leaves exporterGui null.
	 */
	private Exporter exporter;
	/**
	 * Null when the export GUI could not be created because of a limited export; verifyClose then
	 * closes without saving and updateButtons skips the export button.
	 */
	private ExporterGUI exporterGui;

	/**
	 * Modal dialog with two lists: the left one starts with every current hole, kept sorted, and
	 * the right one holds the holes the user picked, in an order the user controls; OK runs an
	 * enhancement of the current plan through CombinatorialTestDesign and adds the resulting
	 * tests.
	 */
	private class AddTestsDialog extends UIUtil.CenteredDialog implements ListSelectionListener {
		
		/**
		 * A single JLabel reused to draw every cell of both lists; it is made opaque so that the
		 * background colours it sets are actually painted.
		 */
		private class CombinationRenderer extends JLabel implements ListCellRenderer<ValueCombination> {
			
			private CombinationRenderer() {
				setOpaque(true);
			}

		    @Override
			public Component getListCellRendererComponent(
		            JList<? extends ValueCombination> list,     // the list
		            ValueCombination obj,		            // value to display
		            int index,                     // cell index
		            boolean isSelected,            // selected flag
		            boolean cellHasFocus) {        // cell has focus?
		    	// The cast holds because both lists are only ever filled with
		    	// HighlightedExplicitCombination objects built by getInitialHolesArray and moved
		    	// between the two models.
		    	HighlightedExplicitCombination comb = (HighlightedExplicitCombination)obj;
		    	// The highlight colour takes precedence over the selection colours, so a hole
		    	// covered by the newly added tests stays yellow even while selected.
		    	if (comb.highlight) {
		    		setBackground(Color.yellow);
		    		setForeground(Color.black);
		    	} else {
		    		if (isSelected) {
		    			setBackground(list.getSelectionBackground());
		    			setForeground(list.getSelectionForeground());
		    		} else {
		    			setBackground(list.getBackground());
		    			setForeground(list.getForeground());
		    		}
		    	}
		    	// The selection flag is passed on so the HTML text can be styled differently for
		    	// selected rows.
		    	setText(comb.getHtml(isSelected));
		    	
		    	return this;
		    }
		}

		private JButton addBtn;
		private JButton addAllBtn;
		private JButton removeAllBtn;
		private JButton removeBtn;
		private JButton okBtn;
		private JList<ValueCombination> notAddedHoles;
		private JList<ValueCombination> addedHoles;
		private JButton upBtn;
		private JButton downBtn;
		private JRadioButton noOrderRadio;
		private JRadioButton withOrderRadio;
		private JRadioButton maxNumberRadio;
		private JSpinner maxTestsNumber;
		private JRadioButton coverAllRadio;
		/**
		 * Replaced in addTests by a monitor whose maximum is the number of combinations to cover.
		 */
		private GraphicalProgressMonitor monitor;

		/**
		 * Lays the dialog out on a grid: row 0 holds the available list, the move buttons and the
		 * chosen list; row 1 the mode panel spanning all columns; row 2 the OK and Cancel buttons.
		 */
		private AddTestsDialog() {
			super(InteractiveTestPlanRefinementGUI.this, "Add Tests to Cover Holes", true);
			monitor = new GraphicalProgressMonitor(InteractiveTestPlanRefinementGUI.this);
			// Taken from currentHoles once, when the dialog opens; the dialog is modal, so the
			// main window cannot change the plan while it is shown.
			Vector<ValueCombination> notAddedHolesArray = getInitialHolesArray();

			setLayout(new GridBagLayout());
			GridBagConstraints constr = new GridBagConstraints();
			
			// SortedListModel copies and sorts the holes, and inserts returning holes at their
			// sorted place, so the left list keeps one stable order however holes move back and
			// forth.
			SortedListModel notAddedHolesModel = new SortedListModel(notAddedHolesArray);
			notAddedHoles = new JList<ValueCombination>(notAddedHolesModel);
			notAddedHoles.setCellRenderer(new CombinationRenderer());
			JPanel notAddedHolesPanel = getListPanel(notAddedHoles, "Available combinations");
			constr.gridx = 0;
			constr.gridy = 0;
			constr.weightx = 1;
			constr.weighty = 1;
			constr.fill = GridBagConstraints.BOTH;
			add(notAddedHolesPanel, constr);

			JPanel editBtnsPanel = getEditButtonsPanel();
			constr.gridx = 1;
			constr.gridy = 0;
			constr.weightx = 0;
			constr.weighty = 0;
			constr.fill = GridBagConstraints.VERTICAL;
			add(editBtnsPanel, constr);

			// Plain insertion order here, because Up and Down reorder this list and the order can
			// set priority in prepareCtdInput.
			OrderedListModel addedHolesModel = new OrderedListModel();
			addedHoles = new JList<ValueCombination>(addedHolesModel);
			addedHoles.setCellRenderer(new CombinationRenderer());
			JPanel addedHolesPanel = getListPanel(addedHoles, "Combinations to cover");
			// Giving both list panels the same preferred size, with equal weights, keeps them the
			// same width as the dialog is resized.
			addedHolesPanel.setPreferredSize(notAddedHolesPanel.getPreferredSize());
			
			JPanel orderBtnsPanel = new JPanel();
			orderBtnsPanel.setLayout(new BoxLayout(orderBtnsPanel, BoxLayout.Y_AXIS));
			upBtn = new JButton("Up");
			upBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					upPressed();
				}
			});
			orderBtnsPanel.add(upBtn);
			downBtn = new JButton("Down");
			downBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					downPressed();
				}
			});
			orderBtnsPanel.add(downBtn);
			addedHolesPanel.add(orderBtnsPanel, BorderLayout.EAST);
			constr.gridx = 2;
			constr.gridy = 0;
			constr.weightx = 1;
			constr.weighty = 1;
			constr.fill = GridBagConstraints.BOTH;
			add(addedHolesPanel, constr);
			
			JPanel modePanel = getModePanel();
			constr.gridx = 0;
			constr.gridy = 1;
			constr.gridwidth = GridBagConstraints.REMAINDER;
			constr.weightx = 0;
			constr.weighty = 0;
			constr.fill = GridBagConstraints.HORIZONTAL;
			add(modePanel, constr);
			
			JPanel buttonsPanel = new JPanel();
			okBtn = new JButton("OK");
			okBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// addTests runs before dispose, so its result message is shown while this
					// dialog is still open and acts as its parent.
					addTests();
					dispose();
				}
			});
			buttonsPanel.add(okBtn);

			JButton cancelBtn = new JButton("Cancel");
			cancelBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			buttonsPanel.add(cancelBtn);

			constr.gridx = 0;
			constr.gridy = 2;
			constr.gridwidth = GridBagConstraints.REMAINDER;
			constr.weightx = 0;
			constr.weighty = 0;
			constr.fill = GridBagConstraints.HORIZONTAL;
			add(buttonsPanel, constr);
			
			// Must come after every button and radio button above exists, because it touches all
			// of them; with the right list empty, OK, Remove, Up and Down start disabled.
			updateDlgButtons();

			JMenuBar menuBar = new JMenuBar();
			setJMenuBar(menuBar);
			
			JMenu helpMenu = new JMenu("Help");
			menuBar.add(helpMenu);
			
			JMenuItem helpItem = new JMenuItem("Adding tests to cover holes");
			helpMenu.add(helpItem);
			helpItem.addActionListener(new HelpItem("interactiveRefinement_addTests", this));

			pack();
		}
		
		/**
		 * Builds the two mode choices: cover every chosen hole with as few tests as possible, or
		 * add at most N tests; the N spinner and the priority radios under it are enabled only
		 * while the second choice is selected.
		 */
		private JPanel getModePanel() {
			JPanel modePanel = new JPanel();
			ButtonGroup modeGroup = new ButtonGroup();
			modePanel.setLayout(new GridBagLayout());
			
			GridBagConstraints constr = new GridBagConstraints();
			// Default mode; in this mode prepareCtdInput passes -1 as the test limit and no
			// priority order.
			coverAllRadio = new JRadioButton("Add minimum number of tests to cover all selected combinations");
			modeGroup.add(coverAllRadio);
			coverAllRadio.setSelected(true);
			coverAllRadio.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					updateDlgButtons();
				}
			});
			constr.gridx = 0;
			constr.gridy = 0;
			constr.gridwidth = GridBagConstraints.REMAINDER;
			constr.fill = GridBagConstraints.HORIZONTAL;
			modePanel.add(coverAllRadio, constr);
			
			maxNumberRadio = new JRadioButton("Add at most ");
			modeGroup.add(maxNumberRadio);
			constr.gridx = 0;
			constr.gridy = 1;
			constr.gridwidth = 1;
			constr.fill = GridBagConstraints.HORIZONTAL;
			modePanel.add(maxNumberRadio, constr);
			maxNumberRadio.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					updateDlgButtons();
				}
			});
			// Minimum 1, no maximum, step 1, so the limit read in prepareCtdInput is always a
			// positive Integer when the "at most" mode is chosen.
			maxTestsNumber = new JSpinner(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
			((JSpinner.DefaultEditor)maxTestsNumber.getEditor()).getTextField().setColumns(4);
			constr.gridx = 1;
			modePanel.add(maxTestsNumber, constr);
			JLabel maxNumberExtraTxt = new JLabel("  tests");
			constr.gridx = 2;
			modePanel.add(maxNumberExtraTxt, constr);

			constr.gridx = 0;
			constr.gridy = 2;
			constr.gridwidth = GridBagConstraints.REMAINDER;
			JPanel combinationsOrder = new JPanel();
			combinationsOrder.setLayout(new BoxLayout(combinationsOrder, BoxLayout.Y_AXIS));
			// The 20-pixel left indent, together with the etched frame, sets the ordering choices
			// visually under the "Add at most" option they belong to.
			combinationsOrder.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0), BorderFactory.createEtchedBorder()));
			ButtonGroup combinationsOrderGroup = new ButtonGroup();
			// Only the radio buttons for the two modes call updateDlgButtons; these two ordering
			// radios are read later by prepareCtdInput.
			noOrderRadio = new JRadioButton("Cover as many of the selected combinations as possible");
			noOrderRadio.setSelected(true);
			combinationsOrder.add(noOrderRadio);
			combinationsOrderGroup.add(noOrderRadio);
			withOrderRadio = new JRadioButton("Combinations appearing higher are of higher priority to cover");
			combinationsOrder.add(withOrderRadio);
			combinationsOrderGroup.add(withOrderRadio);
			modePanel.add(combinationsOrder, constr);
			
			// An empty title still draws the etched frame of a TitledBorder around the panel.
			modePanel.setBorder(new TitledBorder(""));
			
			return modePanel;
		}

		/**
		 * Creates the four move buttons; single moves act on the source list's current selection,
		 * while the "All" variants empty the source list entirely.
		 */
		private JPanel getEditButtonsPanel() {
			addBtn = new JButton("Add >");
			addBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					moveSelectedHoles(notAddedHoles, addedHoles);
				}
			});
			removeBtn = new JButton("< Remove");
			removeBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					moveSelectedHoles(addedHoles, notAddedHoles);
				}
			});
			addAllBtn = new JButton("Add All >>");
			addAllBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					moveAllHoles(notAddedHoles, addedHoles);
				}
			});
			removeAllBtn = new JButton("<< Remove All");
			removeAllBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					moveAllHoles(addedHoles, notAddedHoles);
				}
			});

			JPanel editBtnsPanel = new JPanel();
			editBtnsPanel.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridy = 0;
			c.gridx = 0;
			editBtnsPanel.add(addBtn, c);
			c.gridy++;
			editBtnsPanel.add(addAllBtn, c);
			c.gridy++;
			editBtnsPanel.add(removeAllBtn, c);
			c.gridy++;
			editBtnsPanel.add(removeBtn, c);
			editBtnsPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
			
			return editBtnsPanel;
		}
		
		/**
		 * Recomputes every enabled state from the two list sizes, their selections and the mode
		 * radios; called after each move, on each selection change in either list and when the
		 * mode changes.
		 */
		private void updateDlgButtons() {
			addBtn.setEnabled(notAddedHoles.getModel().getSize() > 0 && notAddedHoles.getSelectedIndices().length > 0);
			addAllBtn.setEnabled(notAddedHoles.getModel().getSize() > 0);
			removeAllBtn.setEnabled(addedHoles.getModel().getSize() > 0);
			removeBtn.setEnabled(addedHoles.getModel().getSize() > 0 && addedHoles.getSelectedIndices().length > 0);
			// OK requires at least one chosen hole, which also guarantees addTests has a non-empty
			// request.
			okBtn.setEnabled(addedHoles.getModel().getSize() > 0);
			upBtn.setEnabled(addedHoles.getModel().getSize() > 0 && addedHoles.getSelectedIndices().length > 0);
			downBtn.setEnabled(addedHoles.getModel().getSize() > 0 && addedHoles.getSelectedIndices().length > 0);
			
			// The ordering choice only affects the request when the number of tests is limited, so
			// it is disabled otherwise.
			noOrderRadio.setEnabled(maxNumberRadio.isSelected());
			withOrderRadio.setEnabled(maxNumberRadio.isSelected());
			maxTestsNumber.setEnabled(maxNumberRadio.isSelected());
		}
		
		/**
		 * Moves every selected item of the right list up one place and keeps the same items
		 * selected. Requires a non-empty selection, which updateDlgButtons guarantees by disabling
		 * Up otherwise. A run of selected items already starting at row 0 cannot move, so it keeps
		 * its positions and only the items after that run move. Example: selected [0,1,3,4] gives
		 * a fixed run [0,1], then rows 3 and 4 move to 2 and 3, and the new selection is
		 * [0,1,2,3].
		 */
		private void upPressed() {
			int[] selected = addedHoles.getSelectedIndices();
			int[] newSelection = new int[selected.length];
			int newSelectionIdx = 0;
			// getSelectedIndices returns ascending indices, so a selection touching the top always
			// starts with 0.
			if (selected[0] == 0) {
				for (int i = 1; ; i++) {
					if (i == selected.length) {
						// all selected items are already at the top (and can't be moved up).
						return;
					} else if (selected[i] != selected[i-1] + 1) {
						int[] indicesToMove = new int[selected.length - i];
						for (int j = 0; j < i; j++) {
							newSelection[newSelectionIdx++] = j;
						}
						for (int j = i; j < selected.length; j++) {
							indicesToMove[j - i] = selected[j];
						}
						selected = indicesToMove;
						break;
					}
				}
			}
			// Ascending order matters: each item swaps with the one above it, and a block of
			// adjacent selected items moves as a whole. Example: [2,3] first swaps row 2 with row
			// 1, then row 3 with row 2, so the block ends at rows 1 and 2 in the same order.
			for (int i = 0; i < selected.length; i++) {
				((OrderedListModel)addedHoles.getModel()).up(selected[i]);
				newSelection[newSelectionIdx++] = selected[i] - 1;
			}
			addedHoles.setSelectedIndices(newSelection);
		}
		
		/**
		 * Mirror of upPressed for moving down, filling the new selection from its end. Example
		 * with five rows and selection [1,3,4]: rows 3 and 4 already touch the bottom and stay, so
		 * newSelection ends with [3,4]; row 1 moves to row 2, giving [2,3,4].
		 */
		private void downPressed() {
			int[] selected = addedHoles.getSelectedIndices();
			int[] newSelection = new int[selected.length];
			int newSelectionIdx = selected.length - 1;
			// A selection touching the bottom ends with the last index, and the loop walks back to
			// find where that bottom run starts.
			if (selected[selected.length - 1] == addedHoles.getModel().getSize() - 1) {
				for (int i = selected.length - 2; ; i--) {
					if (i < 0) {
						// all selected items are already at the bottom (and can't be moved down).
						return;
					} else if (selected[i] != selected[i+1] - 1) {
						int[] indicesToMove = new int[i+1];
						for (int j = selected.length - 1; j > i; j--) {
							newSelection[newSelectionIdx--] = selected[j];
						}
						for (int j = i; j >= 0; j--) {
							indicesToMove[j] = selected[j];
						}
						selected = indicesToMove;
						break;
					}
				}
			}
			// move the lowest items first, so that adjacent selected items keep their order
			for (int i = selected.length - 1; i >= 0; i--) {
				((OrderedListModel)addedHoles.getModel()).down(selected[i]);
				newSelection[newSelectionIdx--] = selected[i] + 1;
			}
			addedHoles.setSelectedIndices(newSelection);
		}

		/**
		 * Runs the generation for the chosen holes, adds the resulting tests to the plan as one
		 * undoable step, marks the covered holes in both lists and reports the counts.
		 * Interrupting the computation is caught with no message; an I/O error is shown over the
		 * main window and ErrorMessageException shows its own dialog.
		 */
		private void addTests() {
			try {
				CtdInput ctdInput = prepareCtdInput();
				
				int numCombReq = addedHoles.getModel().getSize();
				// The monitor's maximum is the number of chosen combinations, which are the units
				// of progress here.
				monitor = new GraphicalProgressMonitor(this, "Calculating CTD Solution", "", numCombReq);
				// The listener set is passed into the CombinatorialTestDesign constructor, whose
				// solution is read right after it returns, so the monitor is only needed for the
				// duration of that call and is removed again.
				WeakHashSet<IProgressListener> progressMonitors = new WeakHashSet<IProgressListener>();
				progressMonitors.add(monitor);
				CombinatorialTestDesign ctd = new CombinatorialTestDesign(ctdInput, progressMonitors);
				progressMonitors.remove(monitor);

				// Takes the half of the generated solution that matches this window's path.
				List<Task> newTasks = goodPath ? ctd.solution.goodPathSolution : ctd.solution.badPathSolution;
				// Calls the window's own addTests, which records an undo entry, extends the table
				// and recomputes the holes.
				InteractiveTestPlanRefinementGUI.this.addTests(newTasks);
				// Coverage is checked against the newly generated tests only, not the whole plan;
				// the returned count is how many chosen holes those tests cover.
				int numCovCombReq = highlightCoveredCombReq(newTasks, addedHoles.getModel());
				addedHoles.repaint();
				
				// Example: 3 new tests covering 5 of 7 chosen holes gives "3 tests added, covering
				// 5 out of the 7 selected holes"; the "all" and "the selected hole" wording is
				// used when every chosen hole is covered.
				String message = "" + newTasks.size() + " test" + (newTasks.size() > 1 ? "s" : "") + " added"; 
				if (numCovCombReq < numCombReq) {
					message += ", covering " + numCovCombReq + " out of the " + numCombReq + " selected holes";
				}
				else if (numCombReq > 1) {
					message += ", covering all " + numCombReq + " selected holes";
				}
				else {
					message += ", covering the selected hole";
				}
				
				// Tests generated for the chosen holes can also cover holes left in the other
				// list, so those are checked and counted as well, but only if that list is not
				// empty.
				int numNotAdded = notAddedHoles.getModel().getSize();
				if (numNotAdded > 0) {
					int numCovNotAddedCombReq = highlightCoveredCombReq(newTasks, notAddedHoles.getModel());
					notAddedHoles.repaint();
					if (numCovNotAddedCombReq < numNotAdded) {
						message += ", and also " + numCovNotAddedCombReq + " out of the "+ numNotAdded + " holes not selected";
					}
					else if (numNotAdded > 1) {
						message += ", and also all " + numNotAdded + " holes not selected";
					}
					else {
						message += ", and also the not selected hole";
					}
				}
				
				message += " (covered holes are now highlighted in the lists)"; 
				JOptionPane.showMessageDialog(this, message, "Cover selected holes", JOptionPane.INFORMATION_MESSAGE);
			} catch (OperationInterruptedException e) {
			} catch (IOException e) {
				// I/O errors from the generation are reported with the main window as parent, not
				// this dialog.
				JOptionPane.showMessageDialog(InteractiveTestPlanRefinementGUI.this, "Error while computing tests: " + e.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			} catch (ErrorMessageException e) {
				e.showMessageDialog(this);
			} catch (LimitedVersionExceptions.DisabledFeatureException e) {
				throw new AssertionError(); // should not happen
			}
		}

		/**
		 * Builds the enhancement request from the current plan, the current requirements and the
		 * dialog settings. When every hole was moved to the right list and the order does not set
		 * priority, the explicit list is passed as null instead of naming each hole. Example: 4
		 * holes, all 4 chosen, "cover all" mode gives null; 4 holes with 3 chosen gives a list of
		 * those 3 in the right list's order.
		 */
		private CtdInput prepareCtdInput() throws IOException, ErrorMessageException {
			ArrayList<ValueCombination> explicitCombinationRequirements;
			if (notAddedHoles.getModel().getSize() > 0 || (maxNumberRadio.isSelected() && withOrderRadio.isSelected())) {
				// collect combinations only if some combination was not added, or tests are limited to certain number
				// and combinations are ordered by importance.
				explicitCombinationRequirements = new ArrayList<ValueCombination>(addedHoles.getModel().getSize());
				for (int i = 0; i < addedHoles.getModel().getSize(); i++) {
					explicitCombinationRequirements.add(addedHoles.getModel().getElementAt(i));
				}
			} else {
				explicitCombinationRequirements = null;
			}
			// Order defines priority only in "add at most N" mode with the ordered option chosen.
			boolean explicitCombinationOrderDefinesPriority = maxNumberRadio.isSelected() && withOrderRadio.isSelected();
			// -1 is passed as the limit in "cover all" mode; otherwise the spinner's value, at
			// least 1.
			Integer maxNumTests = maxNumberRadio.isSelected() ? (Integer)maxTestsNumber.getModel().getValue() : Integer.valueOf(-1);
			
			try {
				CtdInput ctdInput;
				// The two branches differ only in whether the current requirements go into the
				// good-path or the bad-path slot of the input processor; the rows of the current
				// plan are passed as its second argument in both.
				if (goodPath) {
					CombinatorialAlgorithmsInputProcessor inputProcessor = new CombinatorialAlgorithmsInputProcessor(model, currentTestPlanTableModel.getTable().getTableData(), constraints, currentCoverageRequirements, null, prevInput.getBadPathHandling(), model.getDontCares(), null);
					ctdInput = new CtdEnhancementInput(model, constraints, inputProcessor, explicitCombinationRequirements, explicitCombinationOrderDefinesPriority, maxNumTests, -1, 0, 0, null);
				} else {
					CombinatorialAlgorithmsInputProcessor inputProcessor = new CombinatorialAlgorithmsInputProcessor(model, currentTestPlanTableModel.getTable().getTableData(), constraints, null, currentCoverageRequirements, prevInput.getBadPathHandling(), model.getDontCares(), null);
					ctdInput = new CtdEnhancementInput(model, constraints, inputProcessor, explicitCombinationRequirements, explicitCombinationOrderDefinesPriority, maxNumTests, -1, 0, 0, null);
				}
				return ctdInput;
			} catch (IllegalTaskInfo.IllegalTasksEncounteredException e) {
				throw new AssertionError(); // should not happen (unless there's a bug... and then should not happen) 
			} catch (DifferentAttributesEncounteredException e) {
				throw new AssertionError(); // should not happen (unless there's a bug... and then should not happen)
			}
		}

		/**
		 * Counts, and marks, the combinations in the list that at least one of the given tests
		 * contains. The tests are turned into one BDD over all attributes; each combination
		 * becomes the conjunction of its attribute=value BDDs; a non-empty intersection of the two
		 * means some test holds every value of the combination. Marks are only ever set here,
		 * never cleared, so the count includes every list entry matched by these tests.
		 */
		private int highlightCoveredCombReq(List<Task> taskList, ListModel<ValueCombination> combinationsListModel) {
			BddTasks bddTasks = model.getTasks();
			BddJddWrapper bddPackage = bddTasks.getBddPackage();
			// Indices 0..n-1 select every attribute of the model, so the BDD describes whole
			// tests.
			int[] indices = new int[model.getAttributes().size()];
			for (int i = 0; i < model.getAttributes().size(); i++) indices[i] = i;
			BddJddWrapper.BDD tasksBdd = bddTasks.taskSetBdd(taskList, indices);
			int ret = 0;
			for (int i = 0; i < combinationsListModel.getSize(); i++) {
				HighlightedExplicitCombination comb = (HighlightedExplicitCombination)combinationsListModel.getElementAt(i);
				// Starting from TRUE makes the loop a plain conjunction. Example: a combination
				// (A=a1, B=b2) becomes TRUE ∧ [A=a1] ∧ [B=b2].
				BddJddWrapper.BDD combBdd = bddPackage.TRUE();
				for (int j = 0; j < comb.size(); j++) {
					String att = comb.getAttributeAt(j);
					String val = comb.getValueAt(j);
					combBdd = combBdd.and(bddPackage.getBddForVarValue(att, val));
				}
				// Anything other than FALSE means the intersection holds at least one test
				// covering the combination.
				if (!tasksBdd.and(combBdd).equals(bddPackage.FALSE())) {
					comb.highlight = true;
					ret++;
				}
			}
			return ret;
		}

		/**
		 * Moves each selected combination out of one list into the other; both models are
		 * OrderedListModel or its sorted subclass, so the target either appends (right list) or
		 * inserts in sorted place (left list). Removal is by equality, which ignores the highlight
		 * flag.
		 */
		private void moveSelectedHoles(JList<ValueCombination> from, JList<ValueCombination> to) {
			List<ValueCombination> selected = from.getSelectedValuesList();
			for (ValueCombination selComb : selected) {
				((OrderedListModel)from.getModel()).remove(selComb);
				((OrderedListModel)to.getModel()).add(selComb);
			}
			updateDlgButtons();
		}

		/**
		 * Takes entries from the front one by one, so moving into the right list keeps the
		 * source's order.
		 */
		private void moveAllHoles(JList<ValueCombination> from, JList<ValueCombination> to) {
			OrderedListModel fromModel = (OrderedListModel)from.getModel();
			OrderedListModel toModel = (OrderedListModel)to.getModel();
			while (fromModel.getSize() > 0) {
				ValueCombination comb = fromModel.getElementAt(0);
				toModel.add(comb);
				fromModel.remove(0);
			}
			updateDlgButtons();
		}

		/**
		 * Wraps a list in a titled, scrolling panel and registers the dialog as its selection
		 * listener so the buttons follow the selection. Multiple-interval selection allows the
		 * non-contiguous selections that upPressed and downPressed handle.
		 */
		private JPanel getListPanel(JList<ValueCombination> list, String title) {
			list.getSelectionModel().addListSelectionListener(this);
			list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			list.setLayoutOrientation(JList.VERTICAL);
			list.setVisibleRowCount(-1);
			JPanel panel = new JPanel();
			panel.add(list);
			JScrollPane scroll = new JScrollPane(panel);

			JPanel ret = new JPanel();
			ret.setLayout(new BorderLayout());
			ret.setBorder(new TitledBorder(title));
			ret.add(scroll, BorderLayout.CENTER);
			return ret;
		}

		/**
		 * Turns every hole in currentHoles into one list entry, walking hole sizes from 1 up to
		 * the maximal size. Example: holes of size 2 over attributes (A,B) with uncovered value
		 * pairs (a1,b2) and (a2,b1) give two entries. The caller sorts the result.
		 */
		private Vector<ValueCombination> getInitialHolesArray() {
			Vector<ValueCombination> notAddedHolesArray = new Vector<ValueCombination>();
			for (int i = 1; i <= currentHoles.getMaximalHoleSize(); i++) {
				SortedMap<List<String>, SortedSet<CoverageTask>> holesSizeI = currentHoles.getHolesOfSize(i);
				for (Map.Entry<List<String>, SortedSet<CoverageTask>> holesSizeIEntry : holesSizeI.entrySet()) {
					List<String> attrs = holesSizeIEntry.getKey();
					Set<CoverageTask> tasks = holesSizeIEntry.getValue();
					for (CoverageTask task : tasks) {
						notAddedHolesArray.add(new HighlightedExplicitCombination(attrs, task));
					}
				}
			}
			return notAddedHolesArray;
		}
		
		/**
		 * Fires for selection changes in either list, because getListPanel registers this dialog
		 * on both.
		 */
		@Override
		public void valueChanged(ListSelectionEvent e) {
			updateDlgButtons();
		}

		/**
		 * A combination with a mutable highlight flag; equals and hashCode are those of
		 * ValueCombination, so the flag plays no part in equality and OrderedListModel.remove
		 * finds an entry whatever its flag.
		 */
		private class HighlightedExplicitCombination extends ValueCombination {
			private boolean highlight;

			private HighlightedExplicitCombination(List<String> attributes, CoverageTask values) {
				super(attributes, values);
			}
			
			@Override
			public boolean equals(Object o) {
				return super.equals(o);
			}
			
			@Override
			public int hashCode() {
				return super.hashCode();
			}
		}
	}
	
	/**
	 * ListModel over a private copy of the given list; every change fires the matching interval or
	 * contents event so the JList repaints.
	 */
	private static class OrderedListModel extends AbstractListModel<ValueCombination> {
		protected List<ValueCombination> list;

		private OrderedListModel(List<ValueCombination> list) {
			this.list = new ArrayList<ValueCombination>(list);
		}
		
		private OrderedListModel() {
			this(new ArrayList<ValueCombination>());
		}
		
		@Override
		public ValueCombination getElementAt(int index) {
			return list.get(index);
		}

		@Override
		public int getSize() {
			return list.size();
		}

		/**
		 * Appends and fires an interval event for the new last index.
		 */
		protected void add(ValueCombination newComb) {
			list.add(newComb);
			fireIntervalAdded(this, list.size() - 1, list.size() - 1);
		}
		
		/**
		 * Removes the first element equal to the given one; the element must be present, otherwise
		 * an AssertionError is thrown.
		 */
		private void remove(ValueCombination comb) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).equals(comb)) {
					remove(i);
					return;
				}
			}
			throw new AssertionError();
		}
		
		private void remove(int i) {
			list.remove(i);
			fireIntervalRemoved(this, i, i);
		}
		
		/**
		 * Swaps row i with the row above it; does nothing for row 0.
		 */
		protected void up(int i) {
			if (i > 0) {
				ValueCombination above = list.get(i-1);
				list.set(i-1, list.get(i));
				list.set(i, above);
				fireContentsChanged(this, i-1, i);
			}
		}
		
		/**
		 * Swaps row i with the row below it; does nothing for the last row.
		 */
		protected void down(int i) {
			if (i < list.size() - 1) {
				ValueCombination below = list.get(i+1);
				list.set(i+1, list.get(i));
				list.set(i, below);
				fireContentsChanged(this, i, i+1);
			}
		}
	}
	
	/**
	 * Keeps the list in ascending compareTo order, both at construction and on every add; up and
	 * down are refused because reordering would break that order.
	 */
	private static class SortedListModel extends OrderedListModel {
		private SortedListModel(List<ValueCombination> list) {
			super(list);
			Collections.sort(this.list);
		}

		private SortedListModel() {
			super();
		}
		
		/**
		 * Linear scan to the first element not smaller than the new one and insertion before it.
		 * Example: [a,c] plus b stops at i=1 and gives [a,b,c]; an element equal to an existing
		 * one goes in front of it.
		 */
		protected void add(ValueCombination newString) {
			int i = 0;
			for (; i < list.size() && list.get(i).compareTo(newString) < 0; i++); 
			list.add(i, newString);
			fireIntervalAdded(this, i, i);
		}

		/* (non-Javadoc)
		 * @see com.ibm.focus.gui.reports.InteractiveTestPlanRefinementGUI.OrderedListModel#up(int)
		 */
		@Override
		protected void up(int i) {
			// Only the left list uses this model, and Up and Down act only on the right list.
			throw new AssertionError();
		}

		/* (non-Javadoc)
		 * @see com.ibm.focus.gui.reports.InteractiveTestPlanRefinementGUI.OrderedListModel#down(int)
		 */
		@Override
		protected void down(int i) {
			throw new AssertionError();
		}
	}
	
	
	/**
	 * One snapshot of the window's state for undo and redo: the plan rows are copied into a new
	 * list, while the holes, their full solution and the requirements are kept as the same
	 * objects.
	 */
	private static class UndoElement {
		private List<Task> testPlan;
		private SubsetHoles.OnePartSolution holes;
		/**
		 * Filled in by newUndoElement after construction, not by the constructor.
		 */
		private SubsetHoles.SubsetHolesSolution holesSolution;
		private CoverageRequirements coverageRequirements;
		private String actionDescription;

		private UndoElement(String actionDescription, List<Task> currentTestPlan, SubsetHoles.OnePartSolution currentHoles, CoverageRequirements currentCoverageRequirements) {
			testPlan = new ArrayList<Task>(currentTestPlan);
			holes = currentHoles;
			coverageRequirements = currentCoverageRequirements;
			this.actionDescription = actionDescription;
		}
	}
	
	/**
	 * Null when there are no coverage requirements, because computeHoles returns null in that
	 * case; the holes tree then shows an empty-tree message.
	 */
	private SubsetHoles.OnePartSolution currentHoles;
	private CoverageRequirements currentCoverageRequirements;
	/**
	 * A new edit clears the redo stack; undo and redo move entries between the two stacks.
	 */
	private Stack<UndoElement> undoStack;
	private Stack<UndoElement> redoStack;
	private CartesianProductAttributes attributes;
	private CartesianProductModel model;
	private CtdTestGenerationInput prevInput;
	private Restrictions constraints;
	private CoverageRequirementsPanel.CoverageRequirementsTableModel covReqTableModel;
	private TasksTable<Task> currentTestPlanTable;
	private TestPlanGUI.TestPlanTableModel currentTestPlanTableModel;
	private JButton addTestsBtn;
	private JButton removeTestsBtn;
	private JScrollPane testPlanScrollPane;
	private JButton exportButton;
	private JButton exportToRQMButton;
	private JButton addManualTestBtn;
	private JMenuItem redoMenuItem;
	private JMenuItem undoMenuItem;
	private CoverageRequirementsPanel reqsPanel;
	private JButton undoBtn;
	private JButton redoBtn;
	private JButton modifyTestBtn;

	/**
	 * Shared by the main holes tree and the tree renderer; every plan, selection or requirement
	 * change goes through its update method.
	 */
	private DynamicHolesTreeModel currentHolesTreeModel;
	private InteractiveCellRenderer currentHolesCellRenderer;
	private JButton exportHolesButton;
	/**
	 * The two-path result from which currentHoles is taken; this is what the holes export writes.
	 */
	private SubsetHoles.SubsetHolesSolution currentHolesSolution;

	private CtdSolutionWrapper solutionWrapper;

	/**
	 * Builds the window for one path of an existing CombinatorialTestDesign result. The order
	 * matters: the holes are computed from the initial plan before the holes panel is built,
	 * because that panel reads currentHoles; the undo stacks exist before any edit can be made;
	 * and updateEditMenu runs after the menu items and buttons it relabels exist. Task
	 * dependencies are rejected with an AssertionError.
	 */
	public InteractiveTestPlanRefinementGUI(CombinatorialTestDesign theData, boolean goodPath) throws IOException, ErrorMessageException {
		model = theData.input.getModel();
		UsageReportSender.sendReport(REFINEMENT_REPORT_NAME, model);

		if (theData.input.getTaskDependencies() != null) throw new AssertionError("Task dependencies are not supported in interactive refinement");
		// With negative values treated as positive there is a single path, so the window always
		// works on the good-path side.
		if (theData.input.getBadPathHandling() == CombinatorialAlgorithmsInputProcessor.BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE) {
			this.goodPath = true;
		} else {
			this.goodPath = goodPath;
		}
		
		String title = "Interactive Test Plan Modification";
		// The path suffix is only added when there are two paths to tell apart.
		if (theData.input.getBadPathHandling() != CombinatorialAlgorithmsInputProcessor.BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE) {
			if (goodPath)
				title += " - Good Path";
			else
				title += " - Bad Path";
		}
		setTitle(title);

		attributes = model.getAttributes();
		// The cast assumes the earlier run was test generation; getBadPathHandling, the
		// constraints and the input processor are all read from this input later.
		prevInput = (CtdTestGenerationInput)theData.input;
		constraints = prevInput.getConstraints();
		
		currentCoverageRequirements = makeCopyOfCoverageRequirements(goodPath ? 
				prevInput.getInputProcessor().getGoodPathCoverageGoals() : 
					prevInput.getInputProcessor().getBadPathCoverageGoals());
		
		solutionWrapper = new CtdSolutionWrapper(theData.solution, theData.input, false, theData.input.getInputProcessor());
		JPanel testPlanPanel = getTestPlanPanel(goodPath ? solutionWrapper.getGoodPathSolutionTable() : solutionWrapper.getBadPathSolutionTable(), goodPath);
		// Computes the holes for the starting plan; the tree is not refreshed here because its
		// model does not exist yet.
		testPlanModified(true, false);
		
		undoStack = new Stack<InteractiveTestPlanRefinementGUI.UndoElement>();
		redoStack = new Stack<InteractiveTestPlanRefinementGUI.UndoElement>();

		JPanel holesPanel = getHolesPanel();
		reqsPanel = getReqsPanel();
		reqsPanel.setPreferredSize(getMinimumSize());
		JSplitPane planAndHolesPanel = new JSplitPane(
				JSplitPane.HORIZONTAL_SPLIT, 
				testPlanPanel, 
				holesPanel);
		// Extra width is shared equally between plan and holes; the vertical split gives 80% of
		// extra height to the upper part.
		planAndHolesPanel.setResizeWeight(0.5);
		JSplitPane split = new JSplitPane(
				JSplitPane.VERTICAL_SPLIT, 
				planAndHolesPanel, 
				reqsPanel);
		split.setResizeWeight(0.8);
		add(split, BorderLayout.CENTER);
		
		JPanel undoRedoBtnsPanel = new JPanel();
		undoBtn = new JButton("Undo");
		undoBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				undo();
			}
		});
		undoRedoBtnsPanel.add(undoBtn);
		redoBtn = new JButton("Redo");
		redoBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				redo();
			}
		});
		undoRedoBtnsPanel.add(redoBtn);
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				verifyClose();
			}
		});
		undoRedoBtnsPanel.add(closeButton);
		add(undoRedoBtnsPanel, BorderLayout.SOUTH);
		
		// Closing the window routes through verifyClose, and DO_NOTHING_ON_CLOSE below keeps the
		// window open when the user cancels.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				verifyClose();
			}
		});
		updateButtons();

		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		
		JMenu editMenu = new JMenu("Edit");
		menuBar.add(editMenu);
		undoMenuItem = new JMenuItem("Undo\tCtrl+Z");
		// Ctrl+Z for undo; redo below uses Ctrl+Y.
		undoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, ActionEvent.CTRL_MASK));
		editMenu.add(undoMenuItem);
		undoMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				undo();
			}
		});
		redoMenuItem = new JMenuItem("Redo");
		editMenu.add(redoMenuItem);
		redoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, ActionEvent.CTRL_MASK));
		redoMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				redo();
			}
		});
		
		JMenu helpMenu = new JMenu("Help");
		menuBar.add(helpMenu);
		JMenuItem helpItem = new JMenuItem(title);
		helpItem.addActionListener(new HelpItem("interactiveRefinement", this));
		helpMenu.add(helpItem);
		
		// Both stacks are empty at this point, so undo and redo start disabled with their plain
		// labels.
		updateEditMenu();
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		pack();
		// Called after pack because the proportional form works from the split pane's current
		// size.
		split.setDividerLocation(0.75);
	}

	/**
	 * Returns a new requirements object of the type that matches the path: CoverageRequirements
	 * for good path, NegativeCoverageRequirements for bad path.
	 */
	private CoverageRequirements makeCopyOfCoverageRequirements(CoverageRequirements coverageRequirements) {
		if (goodPath)
			return new CoverageRequirements(coverageRequirements);
		else
			return new NegativeCoverageRequirements(coverageRequirements);
	}

	/**
	 * Asks whether to save before closing: No closes at once, Cancel keeps the window, Yes opens
	 * the export; the window closes only if the export reports success, or straight away when no
	 * export GUI exists.
	 */
	private void verifyClose() {
		int ret = JOptionPane.showConfirmDialog(this, "Do you wish to save the test plan before closing?", "Save test plan", JOptionPane.YES_NO_CANCEL_OPTION);
		if (ret == JOptionPane.NO_OPTION) {
			dispose(); 
			return; 
		} else if (ret == JOptionPane.CANCEL_OPTION) {
			return;
		}
		assert(ret == JOptionPane.YES_OPTION);
		if (exporterGui == null || exporterGui.export(getExportData()))
			dispose();
	}

	/**
	 * Builds the right-hand side: the coverage label, the holes tree inside a drill-down panel, a
	 * colour legend and the add-tests and export buttons. The label is handed to the tree model,
	 * which rewrites it on each update.
	 */
	private JPanel getHolesPanel() {
		JPanel holesPanel = new JPanel();
		holesPanel.setLayout(new BorderLayout(0, 4));
		holesPanel.setBorder(new TitledBorder("Coverage Holes"));

		// Placeholder text; the first update of the tree model replaces it.
		JLabel totalCoverageStatus = new JLabel("<html><br><b>Current total coverage:</b> 100% of the required interactions are covered<br><br></html>", SwingConstants.CENTER);
		currentHolesTreeModel = new MainWindowHolesModel(totalCoverageStatus);
		JTree currentHolesTree = new MaintainingExpansionTree(currentHolesTreeModel);
		// A null selection model stops tree nodes from being selected, so the tree is for viewing
		// only.
		currentHolesTree.setSelectionModel(null);
		// Uses the holes as they are now; each tree update installs a fresh visualizer for the
		// latest holes.
		currentHolesCellRenderer = new InteractiveCellRenderer(new TypedCoverageNodeVisualizer<>(currentHoles));
		
		DrillDownFrame.DrillDownPanel drillDownPanel = new DrillDownFrame.DrillDownPanel(currentHolesTree, currentHolesTreeModel.getNumLeaves(), currentHolesCellRenderer);
		drillDownPanel.setAlignmentX(0);
		holesPanel.add(drillDownPanel);
		
		JPanel legendPanel = new JPanel();
		legendPanel.setLayout(new BoxLayout(legendPanel, BoxLayout.Y_AXIS));
		legendPanel.setBorder(new TitledBorder("Legend"));
		legendPanel.add(new JLabel("<html><font color=\"blue\">Holes in current test plan</font></html>"));
		legendPanel.add(new JLabel("<html><font color=\"red\">Holes that will be introduced if selected tests are removed</font></html>"));
		
		JPanel buttonsPanel = new JPanel();
		addTestsBtn = new JButton("Add tests to cover holes...");
		addTestsBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AddTestsDialog dlg = new AddTestsDialog();
				dlg.setVisible(true);
			}
		});
		exportHolesButton = new JButton("Export");
		buttonsPanel.add(exportHolesButton);
		exportHolesButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					exportCurrentHoles();
				} catch (LimitedVersionExceptions.LimitedExportException e1) {
					GeneralExceptionHandler.showErrorMessageDialog(InteractiveTestPlanRefinementGUI.this, e1.getMessage());
				}
			}
		});
		buttonsPanel.add(addTestsBtn);
		
		JPanel ret = new JPanel();
		ret.setLayout(new BoxLayout(ret, BoxLayout.Y_AXIS));
		
		totalCoverageStatus.setAlignmentX(0);
		ret.add(totalCoverageStatus);
		holesPanel.setAlignmentX(0);
		ret.add(holesPanel);
		legendPanel.setAlignmentX(0);
		ret.add(legendPanel);
		buttonsPanel.setAlignmentX(0);
		ret.add(buttonsPanel);

		return ret;
	}
	
	/**
	 * Builds the requirements editor from a separate copy of the current requirements and
	 * registers this window to hear about edits; this window replaces currentCoverageRequirements
	 * only in onRequirementsChanged and revertState.
	 */
	private CoverageRequirementsPanel getReqsPanel() {
		String[] covReqColumns = new String[2];
		// Good-path requirements are listed by attributes, bad-path ones by combinations.
		covReqColumns[0] = goodPath ? "Attributes" : "Combinations";
		covReqColumns[1] = "Coverage Goal";
		covReqTableModel = new CoverageRequirementsPanel.CoverageRequirementsTableModel(makeCopyOfCoverageRequirements(currentCoverageRequirements), covReqColumns, false);
		CoverageRequirementsPanel covReqPanel = new CoverageRequirementsPanel(model, covReqTableModel, this, "Cover Every", false);
		covReqPanel.setBorder(new TitledBorder("Current Coverage Requirements"));
		covReqPanel.addCoverageRequirementsModificationListener(this);
		return covReqPanel;
	}

	/**
	 * Builds the plan table with its buttons. The table model reports row-count changes to
	 * tableChanged and the selection reports to valueChanged, which drives the removal preview in
	 * the holes tree. The file export button appears only when the export GUI can be built.
	 */
	private JPanel getTestPlanPanel(TestPlanSolutionTable testPlanData, boolean isGoodPath) {
		JPanel ret = new JPanel();
		ret.setLayout(new BorderLayout(0, 4));

		currentTestPlanTableModel = new TestPlanGUI.TestPlanTableModel(model, testPlanData, isGoodPath);
		currentTestPlanTableModel.addTableModelListener(this);
		currentTestPlanTable = new TasksTable<Task>(currentTestPlanTableModel, null, null, attributes, Registry.getLicenseHandler().isWatermarked());
		currentTestPlanTable.getSelectionModel().addListSelectionListener(this);
		testPlanScrollPane = new ScrollPanelwithWaterMark(currentTestPlanTable);
		
		ret.add(testPlanScrollPane, BorderLayout.CENTER);
		JPanel buttonsPanel = new JPanel();
		ret.add(buttonsPanel, BorderLayout.SOUTH);
		modifyTestBtn = new JButton("Modify Selected...");
		buttonsPanel.add(modifyTestBtn);
		modifyTestBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The button is enabled only when exactly one row is selected, see updateButtons.
				assert(currentTestPlanTable.getSelectedRowCount() == 1);

				int selectedIndex = currentTestPlanTable.getSelectedRows()[0];
				SortedTable<Task> tableModel = currentTestPlanTableModel.getTable();
				// The chosen row's test fills the dialog, and the dialog's preview leaves that
				// test out of the plan.
				Task selected = tableModel.getSelectedData(selectedIndex);
				ManualTestDialog dlg = new ManualTestDialog("Modify Test", selected);
				dlg.setVisible(true);
				// theTest stays null when the dialog was cancelled or its checks failed.
				if (dlg.theTest != null) {
					try {
						replaceTest(selectedIndex, dlg.theTest);
						currentTestPlanTable.getSelectionModel().setSelectionInterval(selectedIndex, selectedIndex); // update tree
					} catch (IOException e1) {
						JOptionPane.showMessageDialog(InteractiveTestPlanRefinementGUI.this, "I/O Error while modifying test: " + e1.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					} catch (ErrorMessageException e1) {
						e1.showMessageDialog(InteractiveTestPlanRefinementGUI.this);
					}
				}
			}
		});
		removeTestsBtn = new JButton("Remove Selected");
		buttonsPanel.add(removeTestsBtn);
		removeTestsBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { 
				// The selected tests are collected first, because removing rows changes the table
				// and its selection.
				List<Task> toRemove = new ArrayList<Task>(currentTestPlanTable.getSelectedRowCount());
				int[] selectedRows = currentTestPlanTable.getSelectedRows();
				SortedTable<Task> tableModel = currentTestPlanTableModel.getTable();
				for (int i = 0; i < currentTestPlanTable.getSelectedRowCount(); i++) {
					toRemove.add(tableModel.getSelectedData(selectedRows[i]));
				}
				try {
					removeTests(toRemove);
				} catch (Exception e1) {
					JOptionPane.showMessageDialog(InteractiveTestPlanRefinementGUI.this, "Error while updating holes: " + e1.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		addManualTestBtn = new JButton("Add a test manually...");
		addManualTestBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ManualTestDialog dlg = new ManualTestDialog("Add Test Manually");
				dlg.setVisible(true);
				if (dlg.theTest != null) {
					List<Task> list = new ArrayList<Task>(1);
					list.add(dlg.theTest);
					try {
						addTests(list);
					} catch (IOException e1) {
						JOptionPane.showMessageDialog(InteractiveTestPlanRefinementGUI.this, "Error while adding tests: " + e1.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					} catch (ErrorMessageException e1) {
						e1.showMessageDialog(InteractiveTestPlanRefinementGUI.this);
					}
				}
			}
		});
		buttonsPanel.add(addManualTestBtn);
		// Cucumber-decorated models get their own exporter; otherwise a test plan exporter is set
		// to this window's path.
		try {
			if (model.getDecoration() instanceof CucumberDecoration)
				exporter = new CucumberTestPlanExporter(model);
			else {
				exporter = new TestPlanExporter(model);
				if (goodPath)
					((TestPlanExporter)exporter).setGoodPath();
				else
					((TestPlanExporter)exporter).setBadPath();
			}
			exporterGui = new InteractiveTestPlanExporterGUI(exporter);
			exportButton = exporterGui.button;
			buttonsPanel.add(exportButton);
		} catch (LimitedVersionExceptions.LimitedExportException e2) {
			// no export button in this case
		}
		exportToRQMButton = new JButton("Export to RQM");
		exportToRQMButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					exportTestPlanToRQM();
				} catch (LimitedVersionExceptions.LimitedExportException e1) {
					GeneralExceptionHandler.showErrorMessageDialog(InteractiveTestPlanRefinementGUI.this, e1.getMessage());
				}
			}
		});
		buttonsPanel.add(exportToRQMButton);
		JButton importButton = new JButton("Import");
		importButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				importTestPlan();
			}
		});
		buttonsPanel.add(importButton);
		
		return ret;
	}

	private void exportTestPlanToRQM() throws LimitedVersionExceptions.LimitedExportException {
		// The plan goes into the good-path or the bad-path argument, depending on this window's
		// path, with null in the other.
		new RQMExporterGUIStarter(
				this, 
				model, 
				goodPath ? currentTestPlanTableModel.getTable().getTableData() : null, 
				goodPath ? null : currentTestPlanTableModel.getTable().getTableData()).startExporterGUI();
	}

	/**
	 * Opens a modal dialog to pick .trace and .csv files; OK imports them and then closes the
	 * dialog whatever the outcome. Errors are shown over the main window, while a
	 * different-attributes failure gets no message of its own here.
	 */
	private void importTestPlan() {
		final JDialog dlg = new JDialog(this, "Import Traces", true);
		Set<String> filters = new HashSet<String>(Arrays.asList(new String[] {".trace", ".csv"}));
		String description = "trace and csv files";
		final TraceSelectionPanel traceSelectionPanel = new TraceSelectionPanel(model.getDir(), false, false, filters, description);
		dlg.getContentPane().add(traceSelectionPanel, BorderLayout.CENTER);
		JPanel buttonsPanel = new JPanel();
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					importTraces(traceSelectionPanel.getFiles());
				} catch (IOException e1) {
					GeneralExceptionHandler.showErrorMessageDialog(InteractiveTestPlanRefinementGUI.this, e1.getMessage());
				} catch (ErrorMessageException e1) {
					e1.showMessageDialog(InteractiveTestPlanRefinementGUI.this);
				} catch (DifferentAttributesEncounteredException e1) {
					// ignored
				}
				dlg.dispose();
			}
		});
		buttonsPanel.add(okButton);
		JButton cancelBtn = new JButton("Cancel");
		buttonsPanel.add(cancelBtn);
		cancelBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dlg.dispose();
			}
		});
		
		dlg.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
		dlg.pack();
		dlg.setVisible(true);
	}

	/**
	 * Imports whole tests from trace files into the plan. Each legal trace line must give a value
	 * for every model attribute; the first line that does not stops the import with its line
	 * number and nothing is added. Tests on the other path are counted and skipped, illegal lines
	 * are grouped by test, and the user then chooses to add the collected tests or to replace the
	 * plan with them.
	 */
	private void importTraces(List<File> files) throws IOException, ErrorMessageException, DifferentAttributesEncounteredException {
		// Negative entries are looked for only when there are two paths and the model defines
		// negative combinations.
		TraceFileIterator traceIter = new TraceFileIterator(model , (CartesianProductRestrictions)constraints, 
				prevInput.getBadPathHandling() != CombinatorialAlgorithmsInputProcessor.BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE && !model.getNegativeCombinations().isEmpty(), 
				files, 
				new GUIDifferentAttributesReporter(this));
		// The different-attributes check is made both when opening the files and after reading
		// each line.
		if(traceIter.differentAttributesEncountered()) {
			throw new DifferentAttributesEncounteredException("Different Attributes Encountered");
		}
		// Starts from the empty set and is OR-ed with each accepted test, so a test repeated in
		// the traces is added once.
		BddJddWrapper.BDD tasksBdd = model.getBddPackage().FALSE(); // the set of tasks to add
		boolean containsBadPath = false;
		boolean containsGoodPath = false;
		TreeMap<Task, IllegalTaskInfo> illegalTasksInfo = new TreeMap<Task, IllegalTaskInfo>();
		while (traceIter.hasNext()) {
			TasksIterator.IteratedTask iteratedTask = traceIter.next();
			if(traceIter.differentAttributesEncountered()) {
				throw new DifferentAttributesEncounteredException("Different Attributes Encountered");
			}
			
			if (iteratedTask.legal) {
				TasksIterator.LegalIteratedTask legalTask = (TasksIterator.LegalIteratedTask)iteratedTask;

				// check that all attributes are present (partial traces are not supported)
				for (int i = 0; i < model.getAttributes().size(); i++) {
					// The mask maps a model attribute index to the trace's column; -1 means the
					// trace has no such column, and without a mask the order is the same.
					int ind = legalTask.mask == null ? i : legalTask.mask.getTaskEntryForModelEntry(i);
					if (ind == -1) {
						// model attribute not in file
						JOptionPane.showMessageDialog(InteractiveTestPlanRefinementGUI.this, 
								String.format("Line %d: do not support partial traces when collecting full tests from traces", legalTask.lineNumber), 
								"Import Traces", JOptionPane.ERROR_MESSAGE);
						return;
					}
					String val = legalTask.task.getValueAt(ind);
					if (val == null) {
						// value in attribute is don't-care
						JOptionPane.showMessageDialog(InteractiveTestPlanRefinementGUI.this, 
								String.format("Line %d: do not support partial traces when collecting full tests from traces", legalTask.lineNumber), 
								"Import Traces", JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				
				// A test with negative entries belongs to the bad path; only tests on this
				// window's path are OR-ed into the set, but both flags are noted for the messages
				// below.
				if (legalTask.hasNegativeEntries) {
					containsBadPath = true;
					if (!goodPath) {
						tasksBdd = tasksBdd.or(legalTask.taskBDD);
					}
				} else {
					containsGoodPath = true;
					if (goodPath) {
						tasksBdd = tasksBdd.or(legalTask.taskBDD);
					}
				}
			} else {
				TasksIterator.IllegalIteratedTask illegalTask = (TasksIterator.IllegalIteratedTask)iteratedTask;
				// The TreeMap keeps one IllegalTaskInfo per distinct illegal test, which collects
				// every file and line where that test appears.
				IllegalTaskInfo currTaskLocations = illegalTasksInfo.get(illegalTask.task);
				if (currTaskLocations == null) {
					currTaskLocations = new IllegalTaskInfo(
							illegalTask.illegalityReason, 
							illegalTask.detailedDescription, 
							illegalTask.illegalIndices, 
							illegalTask.mask);
					illegalTasksInfo.put(illegalTask.task, currTaskLocations);
				}
				currTaskLocations.addLocationInFile(illegalTask.file, illegalTask.lineNumber);
			}
		}

		if (illegalTasksInfo.size() > 0) {
			String[] choices = new String[] {"Ignore illegal tests and continue with current report", "View illegal tests", "Cancel"};
			int choice = JOptionPane.showOptionDialog(this, "Illegal tests were found. How would you like to proceed?", "Show Illegal Tests Report", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, choices, "Cancel");

			// 0 continues with the legal tests; 1 shows the illegal-tests report and then falls
			// through to the default branch, so the import stops; Cancel or closing the dialog
			// (-1) also stops it.
			switch (choice) {
			case 0 :
				// continue without showing the illegal tests report
				break;
			case 1 :
				// view illegal tests
				IllegalTasksReport data = new IllegalTasksReport(illegalTasksInfo, model);
				JFrame reportFrame = new IllegalTasksReportGUI(data);
				reportFrame.setVisible(true);
			default :
				// cancel - close dialog
				return;
			}
		}
		
		if (goodPath && containsBadPath) {
			JOptionPane.showMessageDialog(this, "Some tests in the trace are bad path (contain negative values) and will be skipped", "Bad Path Tests", JOptionPane.INFORMATION_MESSAGE);
		}
		if (!goodPath && containsGoodPath) {
			JOptionPane.showMessageDialog(this, "Some tests in the trace are good path (contain no negative values) and will be skipped", "Good Path Tests", JOptionPane.INFORMATION_MESSAGE);
		}
		// The size counts distinct tests held in the BDD, so an empty set is reported as nothing
		// to import.
		BddTasks.BDDTaskSet taskSet = model.getTasks().new BDDTaskSet(tasksBdd);
		if (taskSet.size() == 0) {
			JOptionPane.showMessageDialog(this, "Nothing to import", "Import Traces", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// "Add" maps to YES_OPTION and "Replace" to NO_OPTION; closing the dialog matches neither,
		// and nothing is changed.
		int ret = JOptionPane.showOptionDialog(this, "Add imported trace to current test plan, or replace current test plan?", "Import Tests", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] {"Add", "Replace"}, "Add");
		if (ret == JOptionPane.YES_OPTION) {
			addTests(taskSet);
			JOptionPane.showMessageDialog(this, "" + taskSet.size() + " test" + (taskSet.size() > 1 ? "s" : "") + " have been added", "Import Traces", JOptionPane.INFORMATION_MESSAGE);
		} else if (ret == JOptionPane.NO_OPTION) {
			setTests(taskSet);
			JOptionPane.showMessageDialog(this, "Test plan replaced with " + taskSet.size() + " test" + (taskSet.size() > 1 ? "s" : ""), "Import Traces", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Sets the buttons from the current holes and the table selection. Each button is checked for
	 * null because the constructor calls this, through updateCurrentHoles, before the holes panel
	 * creates addTestsBtn, and the export button is missing when export is limited.
	 */
	private void updateButtons() {
		if (addTestsBtn != null) {
			if (currentHoles != null) {
				boolean holesExist = false;
				// Hole sizes start at 1, hence i+1; the loop stops at the first size that has any
				// hole.
				for (int i = 0; i < currentHoles.getMaximalHoleSize(); i++) {
					if (currentHoles.getHolesOfSize(i+1).size() > 0) {
						holesExist = true;
						break;
					}
				}
				addTestsBtn.setEnabled(holesExist);
			} else {
				addTestsBtn.setEnabled(false);
			}
		}
		if (modifyTestBtn != null) {
			modifyTestBtn.setEnabled(currentTestPlanTable.getSelectedRowCount() == 1);
		}
		if (removeTestsBtn != null) {
			removeTestsBtn.setEnabled(currentTestPlanTable.getSelectedRowCount() > 0);
		}
		if (exportButton != null) {
			exportButton.setEnabled(currentTestPlanTable.getRowCount() > 0);
		}
		if (exportToRQMButton != null) {
			exportToRQMButton.setEnabled(currentTestPlanTable.getRowCount() > 0);
		}
	}

	/**
	 * Labels the undo and redo controls with the description on top of each stack, for example
	 * "Undo add 3 tests", and disables them when the stack is empty.
	 */
	private void updateEditMenu() {
		if (undoStack.size() > 0) {
			undoMenuItem.setText("Undo " + undoStack.peek().actionDescription);
			undoMenuItem.setEnabled(true);
			undoBtn.setText("Undo " + undoStack.peek().actionDescription);
			undoBtn.setEnabled(true);
		} else {
			undoMenuItem.setText("Undo");
			undoMenuItem.setEnabled(false);
			undoBtn.setText("Undo");
			undoBtn.setEnabled(false);
		}
		if (redoStack.size() > 0) {
			redoMenuItem.setText("Redo " + redoStack.peek().actionDescription);
			redoMenuItem.setEnabled(true);
			redoBtn.setText("Redo " + redoStack.peek().actionDescription);
			redoBtn.setEnabled(true);
		} else {
			redoMenuItem.setText("Redo");
			redoMenuItem.setEnabled(false);
			redoBtn.setText("Redo");
			redoBtn.setEnabled(false);
		}
	}

	/**
	 * Replaces the whole plan, as an import with "Replace" does; the snapshot is taken before the
	 * change so undo brings back the old plan.
	 */
	private void setTests(Collection<Task> testPlan) throws IOException, ErrorMessageException {
		addUndoElement("replace tests");
		currentTestPlanTableModel.changeData(testPlan);
		testPlanModified(true, true);
	}

	/**
	 * Replaces the row at the given table index, recorded as one undoable step.
	 */
	private void replaceTest(int index, Task newTask) throws IOException, ErrorMessageException {
		addUndoElement("modify test");
		currentTestPlanTableModel.setRow(index, newTask);
		testPlanModified(true, true);
	}

	/**
	 * Adds the given tests as one undoable step; the description counts them, for example "add 3
	 * tests".
	 */
	private void addTests(Collection<Task> testsToAdd) throws IOException, ErrorMessageException {
		addUndoElement("add " + testsToAdd.size() + " tests");
		currentTestPlanTableModel.addAll(testsToAdd);
		testPlanModified(true, true);
	}

	/**
	 * Removes the given tests as one undoable step; the snapshot is taken before the removal, so
	 * undo restores them.
	 */
	private void removeTests(Collection<Task> toRemove) throws IOException, ErrorMessageException {
		addUndoElement("remove " + toRemove.size() + " tests");
		currentTestPlanTableModel.remove(toRemove);
		testPlanModified(true, true);
	}

	/**
	 * The first flag recomputes the holes from the table; the second rebuilds the holes tree.
	 * revertState passes false and true because it restores saved holes instead of recomputing
	 * them.
	 */
	private void testPlanModified(boolean computeHoles, boolean updateHolesTable) throws IOException, ErrorMessageException {
		if (computeHoles)
			updateCurrentHoles();
		if (updateHolesTable)
			currentHolesTreeModel.update(true, currentHolesCellRenderer);
	}

	/**
	 * Keeps the plan's titled border showing the current number of rows.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		testPlanScrollPane.setBorder(new TitledBorder("Current Test Plan (" + currentTestPlanTableModel.getRowCount() + " tests)"));
	}

	/**
	 * A selection change leaves the current holes as they are; update(false) reuses the existing
	 * tree and only recomputes the preview of removing the selected rows.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		try {
			currentHolesTreeModel.update(false, currentHolesCellRenderer);
		} catch (Exception e1) {
			JOptionPane.showMessageDialog(InteractiveTestPlanRefinementGUI.this, "Error while updating holes: " + e1.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		updateButtons();
	}
	
	/**
	 * Recomputes both the full two-path holes result and the half for this path, then refreshes
	 * the buttons that depend on whether holes exist.
	 */
	private void updateCurrentHoles() throws IOException, ErrorMessageException {
		currentHolesSolution = computeHoles(currentTestPlanTableModel.getTable().getTableData());
		currentHoles = getOnePartSolution(currentHolesSolution);
		updateButtons();
	}

	/**
	 * Computes the holes that the given tests leave against the current requirements, or returns
	 * null when there are no requirements. The tests are put in a HashSet, so duplicates count
	 * once. Both branches differ only in which slot, good-path or bad-path, receives the
	 * requirements; the checked exceptions are turned into AssertionError.
	 */
	private SubsetHoles.SubsetHolesSolution computeHoles(Collection<Task> coveredTasks) throws IOException, ErrorMessageException {
		if (currentCoverageRequirements.size() > 0) {
			Set<Task> coveredTasksSet = new HashSet<Task>(coveredTasks);
			SubsetHoles.SubsetHolesInput input;
			try {
				if (goodPath) {
					CombinatorialAlgorithmsInputProcessor inputProcessor = new CombinatorialAlgorithmsInputProcessor(
							model,
							coveredTasksSet,
							constraints,
							currentCoverageRequirements,
							null,
							prevInput.getBadPathHandling(), 
							model.getDontCares(),
							null);
					input = new SubsetHoles.SubsetHolesInput(model, inputProcessor, currentCoverageRequirements, null, prevInput.getBadPathHandling(), constraints, 0.0F);
				} else {
					CombinatorialAlgorithmsInputProcessor inputProcessor = new CombinatorialAlgorithmsInputProcessor(
							model,
							coveredTasksSet,
							constraints,
							null,
							currentCoverageRequirements,
							prevInput.getBadPathHandling(), 
							model.getDontCares(),
							null);
					input = new SubsetHoles.SubsetHolesInput(model, inputProcessor, null, currentCoverageRequirements, prevInput.getBadPathHandling(), constraints, 0.0F);
				}
				SubsetHoles subsetHoles = new SubsetHoles(input, null);
				return subsetHoles.solution;
			} catch (OperationInterruptedException e) {
				throw new AssertionError(); // should not happen (unless there's a bug... and then should not happen)
			} catch (IllegalTaskInfo.IllegalTasksEncounteredException e) {
				throw new AssertionError(); // should not happen (unless there's a bug... and then should not happen) 
			} catch (DifferentAttributesEncounteredException e) {
				throw new AssertionError(); // should not happen (unless there's a bug... and then should not happen)
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Passes null through, so callers see null holes whenever no requirements are set.
	 */
	private SubsetHoles.OnePartSolution getOnePartSolution(SubsetHoles.SubsetHolesSolution solution) {
		if (solution == null) {
			return null;
		}
		return goodPath ? solution.goodPathSolution : solution.badPathSolution;
	}

	/**
	 * Called when the requirements panel reports an edit. An edit that leaves the requirements
	 * equal to the current ones records nothing; otherwise a snapshot is pushed, the new
	 * requirements are copied in and the holes and tree are recomputed.
	 */
	@Override
	public void onRequirementsChanged(CoverageRequirements reqs) {
		if (reqs.equals(currentCoverageRequirements)) return;
		addUndoElement("update requirements");
		currentCoverageRequirements = makeCopyOfCoverageRequirements(reqs);
		try {
			updateCurrentHoles();
			currentHolesTreeModel.update(true, currentHolesCellRenderer);
		} catch (Exception e1) {
			JOptionPane.showMessageDialog(InteractiveTestPlanRefinementGUI.this, "Error while updating holes: " + e1.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Records the state before an edit; any new edit empties the redo stack, so a redo after a
	 * fresh change is impossible.
	 */
	private void addUndoElement(String actionDescription) {
		undoStack.push(newUndoElement(actionDescription));
		redoStack = new Stack<UndoElement>();
		updateEditMenu();
	}
	
	/**
	 * Saves the present state on the redo stack under the same description, then restores the
	 * popped snapshot. Example: undoing "add 3 tests" restores the plan before the addition and
	 * offers "Redo add 3 tests", whose snapshot holds the plan with the three tests.
	 */
	private void undo() {
		assert(!undoStack.isEmpty());
		UndoElement undoElem = undoStack.pop();
		redoStack.push(newUndoElement(undoElem.actionDescription));
		revertState(undoElem);
		updateEditMenu();
	}

	/**
	 * Mirror of undo: saves the present state on the undo stack and restores the redo snapshot.
	 */
	private void redo() {
		assert(!redoStack.isEmpty());
		UndoElement redoElem = redoStack.pop();
		undoStack.push(newUndoElement(redoElem.actionDescription));
		revertState(redoElem);
		updateEditMenu();
	}

	/**
	 * Captures the present plan, holes, full holes result and requirements under the given
	 * description.
	 */
	private UndoElement newUndoElement(String actionDescription) {
		UndoElement elem = new UndoElement(actionDescription, currentTestPlanTableModel.getTable().getTableData(), currentHoles, currentCoverageRequirements);
		elem.holesSolution = currentHolesSolution;
		return elem;
	}

	/**
	 * Restores a snapshot: the table rows, the saved holes and requirements, then the tree,
	 * without recomputing holes, and finally refills the requirements panel so it shows the
	 * restored requirements.
	 */
	private void revertState(UndoElement state) {
		try {
			// restore the saved state
			currentTestPlanTableModel.changeData(state.testPlan);
			currentHoles = state.holes;
			currentHolesSolution = state.holesSolution;
			currentCoverageRequirements = state.coverageRequirements;
			testPlanModified(false, true);
			reqsPanel.addRequirements(currentCoverageRequirements, true);
		} catch (IOException e) {
			throw new AssertionError(); // should not happen (unless there's a bug... and then should not happen) 
		} catch (ErrorMessageException e) {
			throw new AssertionError(); // should not happen (unless there's a bug... and then should not happen) 
		}
	}
	
	/**
	 * Exports currentHolesSolution, which holds only the holes of the current plan; when the tree
	 * also shows preview nodes, the user is told those are left out.
	 */
	private void exportCurrentHoles() throws LimitedVersionExceptions.LimitedExportException {
		if(currentHolesTreeModel.treeData.hasWillBeAdded()) {
			JOptionPane.showMessageDialog(this, "Note: Only holes in the current test plan will be exported", "Export Holes", JOptionPane.INFORMATION_MESSAGE);		
		}
		SubsetHoles.SubsetHolesExporter holesExporter = new SubsetHoles.SubsetHolesExporter(currentHolesSolution, model);
		if (goodPath) 
			holesExporter.setGoodPath();
		else
			holesExporter.setBadPath();
		ExporterGUI gui = new ExporterGUI(
				this, 
				model.getParentProject(), 
				CartesianProductModelProject.ModelProjectArtifactType.HOLES_REPORTS, 
				holesExporter, 
				this);
		gui.export(getExportData());
	}

	/**
	 * Modal dialog that builds one test from one value box per model attribute and previews the
	 * holes the plan would have with it. theTest is set only when OK passes every check, so a null
	 * value means no test.
	 */
	private class ManualTestDialog extends UIUtil.CenteredDialog {
		List<JComboBox<String>> valueBoxes;
		Task theTest = null;

		private ManualTestDialog(String title) {
			this(title, null);
		}

		/**
		 * With an initial test the dialog modifies it: the boxes start on its values and the
		 * preview plan leaves it out.
		 */
		private ManualTestDialog(String title, Task initialTask) {
			super(InteractiveTestPlanRefinementGUI.this, title, true);
			valueBoxes = new ArrayList<JComboBox<String>>(model.getAttributes().size());
			
			JPanel valuesPanel = new JPanel();
			valuesPanel.setLayout(new GridBagLayout());
			valuesPanel.setBorder(new TitledBorder("Select values for all attributes"));
			GridBagConstraints constr = new GridBagConstraints();
			constr.insets = new Insets(3, 3, 3, 3);
			
			// Example: a total coverage of 87.5 is shown as 87.50%; no text when there are no
			// requirements.
			JLabel totalCoverage = new JLabel(currentHoles == null ? "" : String.format("<html><br><b>Current total coverage:</b> %.2f%%<br><br></html>)", currentHoles.getTotalCoverage()), SwingConstants.CENTER);
			final ManualTestDlgHolesModel treeModel = new ManualTestDlgHolesModel(initialTask, totalCoverage);
			final MaintainingExpansionTree tree = new MaintainingExpansionTree(treeModel);
			tree.setSelectionModel(null);
			final InteractiveCellRenderer renderer = new InteractiveCellRenderer(new TypedCoverageNodeVisualizer<>(currentHoles));
			DrillDownFrame.DrillDownPanel previewPane = new DrillDownFrame.DrillDownPanel(tree, treeModel.getNumLeaves(), renderer);

			JPanel holesPanel = new JPanel();
			holesPanel.setLayout(new BorderLayout(0, 4));
			holesPanel.setBorder(new TitledBorder("Coverage Holes - Preview"));
			holesPanel.add(previewPane);
			
			// Every value change rebuilds the preview tree for the test made from the current box
			// values.
			ActionListener updateValListener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						treeModel.update(getTask(), renderer);
					} catch (IOException e1) {
						JOptionPane.showMessageDialog(ManualTestDialog.this, e1.getMessage(), "I/O error while updating preview pane", JOptionPane.ERROR_MESSAGE);
					} catch (ErrorMessageException e1) {
						e1.showMessageDialog(ManualTestDialog.this);
					}
				}
			};
			
			for (int i = 0; i < model.getAttributes().size(); i++) {
				Attribute attr = model.getAttributes().get(i);
				JLabel attrLabel = new JLabel(attr.getName());
				constr.fill = GridBagConstraints.NONE;
				constr.anchor = GridBagConstraints.WEST; 
				constr.gridx = 0;
				constr.gridy = i;
				valuesPanel.add(attrLabel, constr);
				// The boxes are added in the model's attribute order, which getTask relies on when
				// it reads them back.
				JComboBox<String> valsBox = new JComboBox<String>(new Vector<String>(model.getAttributes().get(i).getSetOfValues()));
				valueBoxes.add(valsBox);
				constr.fill = GridBagConstraints.HORIZONTAL;
				constr.gridx = 1;
				valuesPanel.add(valsBox, constr);
				valsBox.addActionListener(updateValListener);
			}

			JScrollPane valuesScroll = new JScrollPane(valuesPanel);
			
			final JSplitPane splitPane = new JSplitPane(
					JSplitPane.HORIZONTAL_SPLIT, 
					valuesScroll, 
					holesPanel);
			splitPane.setResizeWeight(0.5);
			
			add(totalCoverage, BorderLayout.NORTH);
			add(splitPane, BorderLayout.CENTER);
			// 1.5 times the split pane's width gives the holes preview room beside the value
			// boxes; the height adds the coverage label's height.
			setPreferredSize(new Dimension((int)(splitPane.getPreferredSize().getWidth() * 1.5), (int)(splitPane.getPreferredSize().getHeight() + totalCoverage.getPreferredSize().getHeight())));
			
			JPanel buttonsPanel = new JPanel();
			JButton okBtn = new JButton("OK");
			buttonsPanel.add(okBtn);
			okBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ok();
				}
			});
			JButton cancelBtn = new JButton("Cancel");
			buttonsPanel.add(cancelBtn);
			cancelBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			add(buttonsPanel, BorderLayout.SOUTH);
			pack();
			
			// Each setSelectedItem fires the update listener, so the preview follows while the
			// values are filled in.
			if (initialTask != null) {
				for (int i = 0; i < valueBoxes.size(); i++) {
					String val = initialTask.getValueAt(i);
					valueBoxes.get(i).setSelectedItem(val);
				}
			}

			// Builds the preview once explicitly, so it exists even when no box fired a change.
			updateValListener.actionPerformed(null);
		}
		
		/**
		 * Checks the chosen values in order and closes with theTest set only if all pass: the test
		 * must be legal in the model; when both paths are created its negative combinations must
		 * fit this window's path; and a test excluded by the current constraints needs a
		 * confirmation.
		 */
		protected void ok() {
			Task task = getTask();
			BddTasks modelTasks = model.getTasks();
			if (!modelTasks.getLegalTasks().contains(task)) {
				JOptionPane.showMessageDialog(this, "Selected values correspond to a test that is excluded by the restrictions", "Illegal Test", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Only with both paths created can a test be placed on the good or the bad path.
			if (prevInput.getBadPathHandling() == CombinatorialAlgorithmsInputProcessor.BadPathHandling.CREATE_BOTH_PATHS) {
				// can determine if it's a good or bad path test.
				List<String> negativeCombinations = model.getNegativeCombinations().getValueCombinations(task);
				int numNegativeCombinations = negativeCombinations.size();
				// Good path: any negative combination rejects the test and lists the negative
				// ones. Bad path: none rejects it, and more than one asks for confirmation.
				if (goodPath) {
					if (numNegativeCombinations > 0) {
						StringBuilder msg = new StringBuilder();
						msg.append("<html>Selected values correspond to a bad path test,<br>but you are modifying the good path test plan.<br><br>");
						msg.append("The following selected combinations are negative:");
						for (String nc : negativeCombinations) {
							msg.append("<br>");
							msg.append(nc);
						}
						msg.append("</html>");
						JOptionPane.showMessageDialog(this, msg.toString(), "Bad Path Test", JOptionPane.ERROR_MESSAGE);
						return;
					}
				} else {
					if (numNegativeCombinations == 0) {
						JOptionPane.showMessageDialog(this, "Selected values correspond to a good path test, but you are modifying the bad path test plan", "Good Path Test", JOptionPane.ERROR_MESSAGE);
						return;
					}
					if (numNegativeCombinations > 1) {
						StringBuilder msg = new StringBuilder();
						msg.append("<html>Selected values contain more than one negative combination. Apply anyway?<br><br>");
						msg.append("The following selected combinations are negative:");
						for (String nc : negativeCombinations) {
							msg.append("<br>");
							msg.append(nc);
						}
						msg.append("</html>");
						int ans = JOptionPane.showConfirmDialog(this, msg.toString(), "Negative Values", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						if (ans == JOptionPane.NO_OPTION) return;
					}
				}
			}
			if (!modelTasks.getConstrainedTasks(constraints).getLegalTasks().contains(task)) {
				int ret = JOptionPane.showConfirmDialog(this, "Selected values correspond to a test that is excluded by the constraints. Apply anyway?", "Constrained Test", JOptionPane.YES_NO_OPTION);
				if (ret == JOptionPane.NO_OPTION) return;
			}
			theTest = task;
			dispose();
		}

		/**
		 * Reads one value per attribute from the boxes in attribute order and asks the model for
		 * the matching test; an ErrorMessageException there becomes an AssertionError.
		 */
		private Task getTask() throws AssertionError {
			ArrayList<String> valsArr = new ArrayList<String>(model.getAttributes().size());
			for (JComboBox<String> box : valueBoxes) {
				valsArr.add((String)box.getSelectedItem());
			}
			try {
				Task task = model.getTask(valsArr);
				return task;
			} catch (ErrorMessageException e) {
				throw new AssertionError(); // should not happen (unless there's a bug... and then should not happen) 
			}
		}
	}

	/**
	 * Tree renderer without icons whose text comes from a replaceable visualizer; the tree models
	 * install a new one at each update so nodes are drawn against the latest holes.
	 */
	private static class InteractiveCellRenderer extends DefaultTreeCellRenderer {
		private TreeNodeVisualizer visualizer;
		
		private InteractiveCellRenderer(TreeNodeVisualizer visualizer) {
			this.visualizer = visualizer;
			setOpenIcon(null);
			setClosedIcon(null);
			setLeafIcon(null);
		}

		private void setVisualizer(TreeNodeVisualizer visualizer) {
			this.visualizer = visualizer;
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean focus) {
			// The visualizer's presentation of the node is passed in place of the node itself, so
			// DefaultTreeCellRenderer draws that instead.
			return super.getTreeCellRendererComponent(tree, visualizer.getPresentation(value, sel, expanded), sel, expanded, leaf, row, focus);
		}
	}

	/**
	 * Holes tree model that can show, beside the current holes, a preview of the holes after a
	 * pending change; subclasses supply that preview. Each update tells the prechange listeners
	 * first, so a tree can save its expansion state before the structure is replaced.
	 */
	private abstract class DynamicHolesTreeModel extends SubsetHolesGUI.SubsetHolesTreeModel {
		private List<TreeModelPrechangeListener> prechangeListeners = new ArrayList<TreeModelPrechangeListener>();

		private DynamicHolesTreeModel(JLabel coverageLabel) {
			super(currentHoles, coverageLabel);
		}
		
		/**
		 * Rebuilds the tree and the coverage label. With no holes it shows an empty tree with a
		 * message. Otherwise it rebuilds the nodes when the holes may have changed, or drops
		 * earlier preview nodes, then adds the preview from computeUpdatedHoles and its coverage
		 * line, and finally announces a structure change.
		 */
		private void update(boolean existingHolesMightHaveChanged, InteractiveCellRenderer renderer) throws IOException, ErrorMessageException {
			TreeModelEvent event = new TreeModelEvent(this, new Object[] { treeData });
			for (TreeModelPrechangeListener l : prechangeListeners) {
				l.treeStructureWillChange(event);
			}

			if (currentHoles == null) {
				treeData = new ValueTupleTreeData<>(new EmptyTreeInput<>());
				renderer.setVisualizer(new EmptyTreeVisualizer("No coverage requirements given"));
				event = new TreeModelEvent(this, new Object[] { treeData });
				for (TreeModelListener l : listeners) {
					l.treeStructureChanged(event);
				}
				totalCoverageLabel.setText("");
				return;
			}

			StringBuilder totalCoverage = new StringBuilder(String.format("<html><br><b>Current total coverage:</b> %.2f%% of the required interactions are covered", currentHoles.getTotalCoverage()));
			// A tree with no children is always rebuilt, even when the caller says the existing
			// holes are unchanged.
			if (existingHolesMightHaveChanged || treeData.getChildCount() == 0) {
				treeData = new ValueTupleTreeData<>(new SubsetHoles.SubsetHolesTreeInput(currentHoles));
			} else {
				treeData.revertToExistingNodes();
			}

			renderer.setVisualizer(new TypedCoverageNodeVisualizer<>(currentHoles));
			SubsetHoles.OnePartSolution updatedHoles = computeUpdatedHoles();
			if (updatedHoles != null) {
				treeData.newNodes(new SubsetHoles.SubsetHolesTreeInput(updatedHoles));
				// Example second line: "Following your changes total coverage will be: 80.00%".
				totalCoverage.append(String.format("<br><b>Following your changes total coverage will be:</b> %.2f%%", updatedHoles.getTotalCoverage()));
			}
			totalCoverage.append("<br><br></html>");
			totalCoverageLabel.setText(totalCoverage.toString());

			event = new TreeModelEvent(this, new Object[] { treeData });
			for (TreeModelListener l : listeners) {
				l.treeStructureChanged(event);
			}
		}

		/**
		 * Returns the holes after the pending change, or null when there is none.
		 */
		protected abstract SubsetHoles.OnePartSolution computeUpdatedHoles() throws IOException, ErrorMessageException;
	
		private void addTreeModelPrechangeListener(TreeModelPrechangeListener listener) {
			prechangeListeners.add(listener);
		}
	}
	
	/**
	 * Main-window model whose preview is the holes the plan would have without the selected rows;
	 * with no row selected there is no preview.
	 */
	private class MainWindowHolesModel extends DynamicHolesTreeModel {
		private MainWindowHolesModel(JLabel coverageStatus) {
			super(coverageStatus);
		}

		@Override
		protected SubsetHoles.OnePartSolution computeUpdatedHoles() throws IOException, ErrorMessageException {
			if (currentTestPlanTable.getSelectedRowCount() == 0) 
				return null;
			
			Set<Task> testPlanWithoutSelected = new HashSet<Task>(currentTestPlanTableModel.getTable().getTableData());
			int[] selectedRows = currentTestPlanTable.getSelectedRows();
			for (int i = 0; i < currentTestPlanTable.getSelectedRowCount(); i++) {
				testPlanWithoutSelected.remove(currentTestPlanTableModel.getTable().getSelectedData(selectedRows[i]));
			}

			SubsetHoles.OnePartSolution holesWithoutSelectedSolution = getOnePartSolution(computeHoles(testPlanWithoutSelected));
			return holesWithoutSelectedSolution;
		}
	}
	
	/**
	 * Model for the manual-test dialog, whose preview is the holes of the plan with the test being
	 * built added to it.
	 */
	private class ManualTestDlgHolesModel extends DynamicHolesTreeModel {
		private Task newTask;
		private Set<Task> testPlanToAddTo;

		private ManualTestDlgHolesModel(Task taskBeingModified, JLabel coverageStatus) {
			super(coverageStatus);
			// A set copy of the plan, minus the test being modified, so the preview shows that
			// test replaced rather than added next to itself.
			testPlanToAddTo = new HashSet<Task>(currentTestPlanTableModel.getTable().getTableData());
			if (taskBeingModified != null) {
				assert testPlanToAddTo.contains(taskBeingModified);
				testPlanToAddTo.remove(taskBeingModified);
			}
		}
		
		/**
		 * Stores the test and shows an empty tree with a message when the test is illegal or
		 * belongs to the other path; only then is the normal update skipped. Those early returns
		 * do not notify the prechange listeners, so the tree has no saved state and leaves
		 * expansion unchanged.
		 */
		private void update(Task task, InteractiveCellRenderer renderer) throws IOException, ErrorMessageException {
			newTask = task;
			BddTasks modelTasks = model.getTasks();
			if (!modelTasks.getLegalTasks().contains(newTask)) {
				treeData = new ValueTupleTreeData<>(new EmptyTreeInput<>());
				renderer.setVisualizer(new EmptyTreeVisualizer("Selected values correspond to an invalid test"));
				TreeModelEvent event = new TreeModelEvent(this, new Object[] { treeData });
				for (TreeModelListener l : listeners) {
					l.treeStructureChanged(event);
				}
				return;
			}
			if (prevInput.getBadPathHandling() != CombinatorialAlgorithmsInputProcessor.BadPathHandling.TREAT_NEGATIVE_VALUES_AS_POSITIVE) {
				ValueCombinations.CombinationStatus negativeCombinationsStatus = model.getNegativeCombinations().checkValueCombinations(newTask);
				if (goodPath) {
					if (negativeCombinationsStatus != ValueCombinations.CombinationStatus.EMPTY) {
						treeData = new ValueTupleTreeData<>(new EmptyTreeInput<>());
						renderer.setVisualizer(new EmptyTreeVisualizer("Selected values correspond to a bad path test"));
						TreeModelEvent event = new TreeModelEvent(this, new Object[] { treeData });
						for (TreeModelListener l : listeners) {
							l.treeStructureChanged(event);
						}
						return;
					}
				} else {
					if (negativeCombinationsStatus == ValueCombinations.CombinationStatus.EMPTY) {
						treeData = new ValueTupleTreeData<>(new EmptyTreeInput<>());
						renderer.setVisualizer(new EmptyTreeVisualizer("Selected values correspond to a good path test"));
						TreeModelEvent event = new TreeModelEvent(this, new Object[] { treeData });
						for (TreeModelListener l : listeners) {
							l.treeStructureChanged(event);
						}
						return;
					}
				}
			}
			super.update(false, renderer);
		}

		@Override
		protected SubsetHoles.OnePartSolution computeUpdatedHoles() throws IOException, ErrorMessageException {
			// A test already in the plan changes nothing, so the holes of the plan as it stands
			// are returned.
			if (testPlanToAddTo.contains(newTask))
				return getOnePartSolution(computeHoles(testPlanToAddTo)); // this new task is equal to one of the tasks in the original test plan
			
			// The test is added only for this one computation and removed again, so
			// testPlanToAddTo stays the base plan for later updates.
			testPlanToAddTo.add(newTask);
			SubsetHoles.OnePartSolution newHoles = getOnePartSolution(computeHoles(testPlanToAddTo));
			testPlanToAddTo.remove(newTask);
			return newHoles;
		}
	}
	
	/**
	 * Called just before a tree model replaces its whole structure.
	 */
	private static interface TreeModelPrechangeListener {
		void treeStructureWillChange(TreeModelEvent event);
	}
	
	/**
	 * JTree that keeps its expanded and collapsed nodes across full rebuilds of its model: it
	 * records the state of every visible non-leaf row before the change and reapplies it
	 * afterwards by path.
	 */
	private static class MaintainingExpansionTree extends JTree implements TreeModelListener, TreeModelPrechangeListener {
		private Map<TreePath, Boolean> expansionState;

		private MaintainingExpansionTree(DynamicHolesTreeModel model) {
			super(model);
			model.addTreeModelListener(this);
			model.addTreeModelPrechangeListener(this);
		}
		
		/**
		 * Only visible rows are recorded; nodes inside collapsed branches are not rows and are not
		 * remembered.
		 */
		@Override
		public void treeStructureWillChange(TreeModelEvent e) {
			expansionState = new HashMap<TreePath, Boolean>();
			for (int i = 0; i < getRowCount(); i++) {
				TreePath path = getPathForRow(i);
				if (!treeModel.isLeaf(path.getLastPathComponent())) {
					expansionState.put(path, isExpanded(i));
				};
			}
		}

		/**
		 * Paths not seen before, such as new preview nodes, are expanded. getRowCount is read
		 * again on each pass, so children revealed by expandRow are visited in the same loop. The
		 * saved state is cleared after one use.
		 */
		@Override
		public void treeStructureChanged(TreeModelEvent e) {
			if (expansionState == null) return;
			for (int i = 0; i < getRowCount(); i++) {
				TreePath path = getPathForRow(i);
				if (!treeModel.isLeaf(path.getLastPathComponent())) {
					Boolean prevState = expansionState.get(path);
					if (prevState == null || prevState)
						expandRow(i);
				};
			}
			expansionState = null;
		}

		/**
		 * The models only announce whole-structure changes, so these finer events are not
		 * expected.
		 */
		@Override
		public void treeNodesChanged(TreeModelEvent e) {
			throw new AssertionError();
		}

		@Override
		public void treeNodesInserted(TreeModelEvent e) {
			throw new AssertionError();
		}

		@Override
		public void treeNodesRemoved(TreeModelEvent e) {
			throw new AssertionError();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.focus.gui.export.ExporterHolder#getExportData()
	 */
	@Override
	public ExporterData getExportData() {
		// Cucumber-decorated models export through the Cucumber data; others export only this
		// window's path.
		if (model.getDecoration() instanceof CucumberDecoration) {
			return solutionWrapper.getCucumberExportData();
		} else {
			return solutionWrapper.getSinglePathExportData(goodPath);
		}
	}
	
	/**
	 * Export GUI for the plan whose file chooser carries extra options: Cucumber models get an
	 * outlines option, others a description choice and an attribute-types header option. Each
	 * option writes straight to the exporter when toggled.
	 */
	private class InteractiveTestPlanExporterGUI extends ExporterGUI {
		
		InteractiveTestPlanExporterGUI(Exporter exporter) throws LimitedVersionExceptions.LimitedExportException {
			super(InteractiveTestPlanRefinementGUI.this, InteractiveTestPlanRefinementGUI.this.model.getParentProject(), CartesianProductModelProject.ModelProjectArtifactType.TESTPLANS, exporter, InteractiveTestPlanRefinementGUI.this);
			
			/* Create file chooser options */
			Box fileChooserOptions = new Box(BoxLayout.Y_AXIS);
			
			if (InteractiveTestPlanRefinementGUI.this.model.getDecoration() instanceof CucumberDecoration)
				initCucumberChooserOptions(fileChooserOptions);
			else {
				initFreeStyleOrStructuredChooserOptions(fileChooserOptions);

				final JCheckBox expAttrTypesCheckBox = new JCheckBox("Export attributes types header line");
				expAttrTypesCheckBox.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						((TestPlanExporter)exporter).setExportAttributeTypes(expAttrTypesCheckBox.isSelected());
					}
				});
				fileChooserOptions.add(expAttrTypesCheckBox);
			}
			fileChooser.setAccessory(fileChooserOptions);
		}

		// initializing file chooser options for free style or structured tests
		private void initFreeStyleOrStructuredChooserOptions(Box fileChooserOptions) {
			// no options are offered when the decoration has no triggers
			if (model.getDecoration().getNumberOfTriggers() == 0)
				return;
			
			// The two description options exclude each other: selecting one clears the other.
			// Choosing descriptions only also offers .txt beside .csv in the file chooser.
			final JCheckBox noDescriptionsCheckBox = new JCheckBox("Do not export test descriptions");
			final JCheckBox descriptionsOnlyCheckBox = new JCheckBox("Export test descriptions only");
			noDescriptionsCheckBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					((TestPlanExporter)exporter).setNoDescriptions(noDescriptionsCheckBox.isSelected());
					if (noDescriptionsCheckBox.isSelected())
						descriptionsOnlyCheckBox.setSelected(false);
				}
			});
			descriptionsOnlyCheckBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					((TestPlanExporter)exporter).setDescriptionsOnly(descriptionsOnlyCheckBox.isSelected());
					// All filters are removed first, so the chooser never shows a filter twice
					// after repeated toggling.
					for (FileFilter filter : fileChooser.getChoosableFileFilters())
						fileChooser.removeChoosableFileFilter(filter);
					if (descriptionsOnlyCheckBox.isSelected()) {
						fileChooser.addChoosableFileFilter(new FileDialogUtil.ExtensionFileFilter(".txt", "text files"));
						fileChooser.addChoosableFileFilter(new FileDialogUtil.ExtensionFileFilter(".csv", "csv files"));
						noDescriptionsCheckBox.setSelected(false);
					} else
						fileChooser.addChoosableFileFilter(new FileDialogUtil.ExtensionFileFilter(".csv", "csv files"));
				}
			});
			fileChooserOptions.add(noDescriptionsCheckBox);
			fileChooserOptions.add(descriptionsOnlyCheckBox);
		}
		
		// initializing file chooser options for cucumber tests
		private void initCucumberChooserOptions(Box fileChooserOptions) {
			// no options are offered when the decoration has no triggers
			if (model.getDecoration().getNumberOfTriggers() == 0)
				return;
			
			// Toggling sets whether the Cucumber exporter writes scenario outlines.
			final JCheckBox exportAsOutlinesCheckBox = new JCheckBox("Export as scenario outlines");
			exportAsOutlinesCheckBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					((CucumberTestPlanExporter)exporter).setExportAsOutlines(exportAsOutlinesCheckBox.isSelected());
				}
			});
			fileChooserOptions.add(exportAsOutlinesCheckBox);
		}
	}
}

/*
 * Shows a Cartesian product report as a colored, sortable table of tasks, with controls to page
 * through it, filter it and edit the model from selected rows. The frame registers with the
 * report's model for change and close events, and removes itself in dispose. Each action button
 * passes the selected row indices to the report object, then refreshes the filter columns, toggles
 * the paired button, resets the status column width and reselects the rows. onRowsSelectionChanged
 * enables or disables every action button from the report's answers about the current selection.
 * Buttons not built for the chosen combinations type stay null, and every use of them checks for
 * that first.
 */
package com.ibm.focus.gui.reports;

import static com.ibm.focus.gui.utils.GeneralExceptionHandler.showErrorMessageDialog;
import static com.ibm.focus.gui.utils.GeneralExceptionHandler.showWarningMessageDialog;

import com.ibm.contest.shared.java5.FileUtilities5;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.event.ModelEventListener;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.gui.export.ExporterGUI;
import com.ibm.focus.gui.export.ExporterHolder;
import com.ibm.focus.gui.model.CartesianProductModelScreen.CPReportCombinationsType;
import com.ibm.focus.gui.reports.TasksTable.RowSelectionListener;
import com.ibm.focus.gui.reports.TasksTable.SortListener;
import com.ibm.focus.gui.reports.ValueFilteringTable.ValueFilterListener;
import com.ibm.focus.gui.utils.AttributeSelectionsPanel;
import com.ibm.focus.gui.utils.ColorDialog;
import com.ibm.focus.gui.utils.PreferencesHandler;
import com.ibm.focus.gui.utils.UIUtil.CenteredFrame;
import com.ibm.focus.gui.utils.UnindexedSortedTableModel;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.Attributes.IndexSelector;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.cp.CartesianProductRestrictions;
import com.ibm.focus.reports.CartesianProductReport;
import com.ibm.focus.reports.CartesianProductReport.Status;
import com.ibm.focus.reports.ExplainIllegals;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedExportException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedVersionException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

class CartesianProductReportGUI extends CenteredFrame  implements ModelEventListener, Model.ModelCloseListener, RowSelectionListener, ValueFilterListener, ExporterHolder{

	/**
	 * Task count above which Show All, and Export of a paged report, first ask the user to
	 * confirm; 2,000,000 tasks means a report of 2,500,000 asks, while one of 1,500,000 goes ahead
	 * at once.
	 */
	protected static final int SIZE_THRESHOLD_FOR_VERIFYING_LONG_OPERATIONS = 2000000;
	
	/**
	 * Report being shown; it supplies the rows, the status sets, the paging state and the
	 * model-editing operations that the buttons call.
	 */
	final CartesianProductReport theData;
	private final TasksTable<Task> tasksTable;

	/**
	 * Holds the last text built by setReportTitle, which is then passed to setTitle.
	 */
	private String title;
	
	/**
	 * Each of these is created only for the combination types and report types tested in
	 * getActionPanel and is otherwise null, so every handler and listener checks for null before
	 * use.
	 */
	private JButton excludeButton, undoExcludeButton, dontCareButton, careButton, negativeButton, positiveButton,
			markNAButton, unmarkNAButton, mapRequirementsButton;
	/**
	 * defaultButton and refreshButton are always created in getViewPanel; expandButton and
	 * explainIllegalsButton may be null.
	 */
	private JButton expandButton,refreshButton, defaultButton, explainIllegalsButton;

	/**
	 * Legend colors in the same order as the legend rows and status icons: index 0 is illegal, 1
	 * partial, 2 legal. createColorLegend and paint index values() by row, so reordering these
	 * constants would mismatch colors and labels.
	 */
	private enum REPORT_COLORS  {
		REPORT_RED_COLOR ("uncovered"),
		REPORT_YELLOW_COLOR ("partial"),
		REPORT_GREEN_COLOR ("covered");
		
		 /**
		  * Preference key holding the color string that Color.decode reads; the cell renderer
		  * reads the same keys by literal.
		  */
		 String key;

		 REPORT_COLORS(String s) {
			key = s;
		}
	};
	/**
	 * Cleared by onModelClosed; after that the selection listener keeps the model-editing buttons
	 * disabled whatever rows are chosen.
	 */
	private boolean isModelOpen = true;
	/**
	 * One swatch per legend row, filled in createColorLegend and recolored from preferences on
	 * every paint.
	 */
	private JLabel[] colorLabels;
	private JLabel[] statusIconLabels;
	
	private JButton firstButton;
	private JButton prevButton;
	private JButton nextButton;
	private JButton lastButton;
	private ValueFilteringTable filtersTable;
	private JPanel navigationPanel;

	
	/**
	 * Order matters: the title is set before the table exists, the table must exist before
	 * getViewPanel builds the legend because the icon size comes from its row height, and the
	 * navigation panel must be built before it is added below. The row listener is added last, so
	 * it sees every button already assigned.
	 */
	CartesianProductReportGUI(CartesianProductReport data, CPReportCombinationsType combinationsType) {
		super();
		
		theData = data;
		theData.model.addModelEventListener(this);
		theData.model.addModelCloseListener(this);
		setReportTitle();
		
		TableCellRenderer renderer = new CPReportCellRenderer(theData);
		// The sort listener reads defaultButton, which is assigned later in this constructor by
		// getViewPanel; it only runs when a sort happens, after construction.
		tasksTable = new TasksTable<Task>(new UnindexedSortedTableModel<Task>(theData), 
				renderer, new SortListener() {
			@Override
			public void tableSorted() {
				defaultButton.setEnabled(true);
			}
		}, theData.model.getAttributes(), false)
				;
		JScrollPane scrollPane = new JScrollPane(tasksTable);
		// Sets column 0 to a square of the row height so the status icon fits.
		setWidthForStatusColumn();
		add(scrollPane, BorderLayout.CENTER);
		
		
		// The filter row above the table is added only when no selected attribute name contains a
		// space; otherwise filtersTable stays null and filtersColumnsChanged skips it.
		if (filteringEnabled()) {
			filtersTable = new ValueFilteringTable(tasksTable, theData.model, theData.getSelectedAttributes(), theData.getSelectedAuxAttributes());
			filtersTable.addSelectionChangeListener(this);
			add(filtersTable, BorderLayout.NORTH);		
		}
		
		initNavigationPanel();
		
		JPanel multiButtonsPanel = new JPanel();
		multiButtonsPanel.setLayout(new BoxLayout(multiButtonsPanel, BoxLayout.Y_AXIS));
		multiButtonsPanel.add(navigationPanel);
		multiButtonsPanel.add(getActionPanel(combinationsType));
		multiButtonsPanel.add(getViewPanel());
		add(multiButtonsPanel, BorderLayout.SOUTH);
		tasksTable.addRowSelectionListener(this);
		
		// Closing the frame calls dispose, which also unregisters the model listeners.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		pack();
		
	}
		
	/**
	 * Returns false on the first selected attribute name with a space, for example "Disk Size"; an
	 * empty selection gives true.
	 */
	private boolean filteringEnabled() {
		for (String attr : theData.getSelectedAttributes()) {
			if (attr.contains(" ")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds the action buttons for the given combinations type; ALL builds every group plus a
	 * second row, while the other types build only their own group in a single row with no
	 * separators.
	 */
	private JPanel getActionPanel(CPReportCombinationsType combinationsType) {
		JPanel actionPanel = new JPanel();
		Box actionButtonsBox = new Box(BoxLayout.Y_AXIS);
		Box row1Buttons = new Box(BoxLayout.X_AXIS);
		
		// Exclude and Undo Exclude exist only for type ALL on a report that is not of type
		// ILLEGAL.
		if (theData.reportType != CartesianProductReport.ReportType.ILLEGAL &&
				combinationsType == CPReportCombinationsType.ALL) {
			excludeButton = new JButton("Exclude");
			excludeButton.setEnabled(false);
			excludeButton.setToolTipText("Add constraints that make selected combinations illegal");
			excludeButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					excludePressed();
				}
			});
			row1Buttons.add(excludeButton);
			
			undoExcludeButton = new JButton("Undo Exclude");
			undoExcludeButton.setEnabled(false);
			undoExcludeButton.setToolTipText("Undo latest exclude operation");
			undoExcludeButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					undoExcludePressed();
				}
			});
			row1Buttons.add(undoExcludeButton);
		} else {
			excludeButton = null;
			undoExcludeButton = null;
		}
		// The separator's height is taken from undoExcludeButton, so it is added only when that
		// button exists.
		if (undoExcludeButton != null) {
			addSeparator(row1Buttons, undoExcludeButton);
		}
			
		//************************** positive/negative combinations **************************
		if (combinationsType == CPReportCombinationsType.NEGATIVE_COMBINATIONS ||
				combinationsType == CPReportCombinationsType.ALL) {
			negativeButton = new JButton("Mark as negative combination");
			negativeButton.setEnabled(false);
			negativeButton.setToolTipText("Mark the selected combinations as negative");
			negativeButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					negativePressed();
				}
			});
			row1Buttons.add(negativeButton);
			
			positiveButton = new JButton("Unmark as negative");
			positiveButton.setEnabled(false);
			positiveButton.setToolTipText("Unmark the selected combinations as negative");
			positiveButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					positivePressed();
				}
			});
			row1Buttons.add(positiveButton);
		}
		
		// With type ALL the separator follows the negative group when it exists, else the exclude
		// group; for an ILLEGAL report the exclude buttons are null, so it falls to
		// positiveButton.
		if (combinationsType == CPReportCombinationsType.ALL &&
				(undoExcludeButton != null || positiveButton != null)) {
			addSeparator(row1Buttons, positiveButton != null ? positiveButton : undoExcludeButton);	
		}
		
		//************************** don't cares **************************
		if (combinationsType == CPReportCombinationsType.DONT_CARES ||
				combinationsType == CPReportCombinationsType.ALL) {
			dontCareButton = new JButton("Mark don't care");
			dontCareButton.setEnabled(false);
			dontCareButton.setToolTipText("Mark the selected combinations as don't care for coverage");
			dontCareButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dontCarePressed();
				}
			});
			row1Buttons.add(dontCareButton);
			
			careButton = new JButton("Unmark don't care");
			careButton.setEnabled(false);
			careButton.setToolTipText("Remove don't cares for selected combinations");
			careButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					carePressed();
				}
			});
			row1Buttons.add(careButton);	
		}
		
		// careButton is always non-null here, since type ALL creates the don't-care group above.
		if (combinationsType == CPReportCombinationsType.ALL) {
			addSeparator(row1Buttons, careButton);
		}

		//************************** NA combinations **************************
		if (combinationsType == CPReportCombinationsType.NA_COMBINATIONS ||
				combinationsType == CPReportCombinationsType.ALL) {
			markNAButton = new JButton("Mark for NA");
			markNAButton.setEnabled(false);
			markNAButton.setToolTipText("Add the selected combinations as combinations to be mapped to NA values");
			markNAButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					markNAPressed();
				}
			});
			row1Buttons.add(markNAButton);
			
			unmarkNAButton = new JButton("Unmark for NA");
			unmarkNAButton.setEnabled(false);
			unmarkNAButton.setToolTipText("Remove selected combinations from set of combinations to be mapped to NA values");
			unmarkNAButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					unmarkNAPressed();
				}
			});
			row1Buttons.add(unmarkNAButton);	
		}
		
		// markNAButton and unmarkNAButton are likewise always created under type ALL, so
		// unmarkNAButton is safe to size the separator from.
		if (combinationsType == CPReportCombinationsType.ALL) {
			addSeparator(row1Buttons, unmarkNAButton);
		}

		//************************** Requirements Tracking **************************
		if (combinationsType == CPReportCombinationsType.REQ_TRACKING ||
				combinationsType == CPReportCombinationsType.ALL) {
			mapRequirementsButton = new JButton("Map to Requirements");
			mapRequirementsButton.setEnabled(false);
			mapRequirementsButton.setToolTipText("Map requirements IDs to selected combinations");
			mapRequirementsButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					mapRequirementsPressed();
				}
			});
			row1Buttons.add(mapRequirementsButton);
		}
		
		//************************** hetrogeneous buttons **************************
		
		Box row2Buttons = new Box(BoxLayout.X_AXIS);
		
		row2Buttons.add(Box.createHorizontalGlue());
		// Explain applies to report types that can contain illegal tasks: ALL, ILLEGAL and
		// ILLEGAL_PARTIALLY.
		if (combinationsType == CPReportCombinationsType.ALL &&
				(theData.reportType == CartesianProductReport.ReportType.ALL || 
				theData.reportType == CartesianProductReport.ReportType.ILLEGAL ||
				theData.reportType == CartesianProductReport.ReportType.ILLEGAL_PARTIALLY)) {
			explainIllegalsButton = new JButton("Explain illegal tasks");
			explainIllegalsButton.setEnabled(false);
			StringBuilder toolTip = new StringBuilder("Explain why these tasks are illegal");
			explainIllegalsButton.setToolTipText(toolTip.toString());
			explainIllegalsButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					explainIllegalsPressed();
				}
			});

			row2Buttons.add(explainIllegalsButton);
		} else {
			explainIllegalsButton = null;
		}
		// Expand is offered only when the report covers fewer than all attributes, since otherwise
		// there is nothing to expand to.
		if (combinationsType == CPReportCombinationsType.ALL &&
				!theData.allAttributesSelected()) {
			expandButton = new JButton("Expand");
			expandButton.setEnabled(false);
			expandButton.setToolTipText("Expand the selected task to more attributes");
			expandButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					expandPressed();
				}
			});
			row2Buttons.add(expandButton);
		} else {
			expandButton = null;
		}
		
		if (combinationsType == CPReportCombinationsType.ALL) {
			JButton exportButton = new JButton("Export");
			
			final Component owner = this;
			exportButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Confirmation is asked only for a paged report over the threshold; a report
					// not in chunks exports without asking.
					if (theData.isInChunks() && theData.getTotalSize() > SIZE_THRESHOLD_FOR_VERIFYING_LONG_OPERATIONS) {
						int ans = JOptionPane.showOptionDialog(owner, "The export process might take a long time since the report is very large. Are you sure you want to continue?", "Export Cartesian Product", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null ); 
						if (ans != JOptionPane.YES_OPTION) {
							return;
						}
					}
					CartesianProductReport.CPExporter exporter = null;
					try {
						// The exporter is an inner instance bound to this report; a
						// LimitedExportException from building it or from the export shows an
						// error and ends the action.
						exporter = theData.new CPExporter(theData.model);
						new ExporterGUI(owner, theData.model.getParentProject(), exporter.getExportedArtifactType(), exporter, CartesianProductReportGUI.this)
							.export(getExportData());
					} catch (LimitedExportException e1) {
						showErrorMessageDialog(CartesianProductReportGUI.this, e1.getMessage());
					}
				}
			});
			row2Buttons.add(exportButton);
			
			row2Buttons.add(Box.createHorizontalGlue());
		}
				
		actionButtonsBox.add(row1Buttons);
		// The second row and the 20-pixel gap above it appear only for type ALL, the only type
		// that adds buttons to it.
		if (combinationsType == CPReportCombinationsType.ALL) {
			actionButtonsBox.add(Box.createVerticalStrut(20));
			actionButtonsBox.add(row2Buttons);
		}
		actionPanel.add(actionButtonsBox);
		
		TitledBorder border = new TitledBorder("Actions");
		border.setTitleJustification(TitledBorder.CENTER);
		actionPanel.setBorder(border);

		return actionPanel;
	}
	
	/**
	 * Opens the mapping dialog preloaded with the requirements already mapped to the selected rows
	 * and the model's full requirement list. A null result from the dialog, or an empty selection,
	 * ends the action with nothing changed. On success it refreshes the columns, since mapping can
	 * change what is shown, and reselects from the first to the last selected row.
	 */
	protected void mapRequirementsPressed() {
		int[] selectedRows = tasksTable.getSelectedRows();
		if (selectedRows.length == 0) {
			return;
		}
		MapToRequirementsDialog mapReqsDialog = 
				new MapToRequirementsDialog(this, theData.getMappedRequirements(selectedRows), theData.model.getRequirementsTraceability().getRequirementsList());
		mapReqsDialog.setVisible(true);
		SortedSet<String> reqs = mapReqsDialog.getRequirements();
		// A null set means the dialog gave no answer, which differs from an empty set that is
		// passed on to mapRequirements.
		if (reqs == null) {
			return;
		}
		try {
			theData.mapRequirements(selectedRows, reqs);
		} catch (ErrorMessageException e) {
			e.showMessageDialog(this);
			return;
		}
		filtersColumnsChanged();
		setWidthForStatusColumn();
		tasksTable.setRowSelectionInterval(selectedRows[0], selectedRows[selectedRows.length - 1]);
	}

	/**
	 * Builds the View group: color legend, color dialog, sort controls and Refresh.
	 */
	private JPanel getViewPanel() {
		JPanel viewPanel = new JPanel();
		
		Box explanationPlace = new Box(BoxLayout.Y_AXIS);
	
		explanationPlace.add(createColorLegend());
		
		viewPanel.add(explanationPlace);
	
		// The dialog changes stored colors; paint reloads the legend swatches from preferences and
		// the cell renderer reads them on each draw.
		JButton colorDialogButton = new JButton("Change colors");
		colorDialogButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ColorDialog dialog = new ColorDialog(CartesianProductReportGUI.this);
				dialog.setVisible(true);
			}			
		});
		viewPanel.add(colorDialogButton);
		addSeparator(viewPanel, colorDialogButton);
			
		//sort buttons
		JButton reverseButton = new JButton("Reverse Order");
		reverseButton.setEnabled(true);
		reverseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				reverse();
			}
		});
		viewPanel.add(reverseButton);
		
		// Starts disabled and is enabled by any sort or reverse; restoring the order or changing
		// the filters disables it again.
		defaultButton = new JButton("Restore Default Order");
		defaultButton.setEnabled(false);
		defaultButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				restoreDefaultOrder();
			}
		});
		viewPanel.add(defaultButton);
		
		addSeparator(viewPanel, defaultButton);


		// Starts disabled; onModelChanged enables it when the model changes, and refresh disables
		// it once the report is rebuilt.
		refreshButton = new JButton("Refresh");
		refreshButton.setEnabled(false);
		refreshButton.setToolTipText("Update Cartesian product view following changes in the model");
		refreshButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});
		viewPanel.add(refreshButton);

	
		TitledBorder border = new TitledBorder("View");
		border.setTitleJustification(TitledBorder.CENTER);
		viewPanel.setBorder(border);

		return viewPanel;
	}
	
	/**
	 * Builds a three-row grid of icon, color swatch and text, in the same illegal, partial and
	 * legal order as REPORT_COLORS.
	 */
	private JPanel createColorLegend() {
		String[] strings = {"illegal tasks", "partially legal tasks", "legal tasks"};
		ImageIcon[] statusIcons ={
				new ImageIcon(FileUtilities5.getPath(null, "images", "x.gif").getPath()),
				new ImageIcon(FileUtilities5.getPath(null, "images", "questionmark.gif").getPath()),
				new ImageIcon(FileUtilities5.getPath(null, "images", "ok.gif").getPath())
		};
		
	    statusIconLabels = new JLabel[3];
		colorLabels = new JLabel[3];
		JPanel colorBox = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		for (int i = 0; i < 3; i++){
			// Icons are scaled to two pixels under the table row height, for example 14 by 14 for
			// 16-pixel rows, to match the status column.
			statusIconLabels[i] = new JLabel(new ImageIcon(statusIcons[i].getImage().getScaledInstance(tasksTable.getRowHeight() - 2, tasksTable.getRowHeight() - 2, Image.SCALE_SMOOTH)), JLabel.RIGHT);
			c.insets = new Insets(0,0,0,5);
			c.gridx = 0; c.gridy= i;
			colorBox.add(statusIconLabels[i], c);

			// The label's text is only spaces, so it gives the swatch a width; it is made opaque
			// below so the background color shows.
			colorLabels[i] = new JLabel("        ");
			colorLabels[i].setBackground(Color.decode(PreferencesHandler.getValue((REPORT_COLORS.values()[i]).key)));
			colorLabels[i].setOpaque(true);
			c.gridx = 1; c.gridy= i;
			colorBox.add(colorLabels[i], c);
			JLabel textLabel = new JLabel(strings[i]);
			c.gridx = 2; c.gridy= i;
			c.insets = new Insets(0,0,5,0);
			colorBox.add(textLabel, c);
		}
		
		return colorBox;
	}

	/**
	 * Builds the paging controls; each move button shifts the report's current chunk, then
	 * updateNavigationPanel resets button states and the title.
	 */
	private void initNavigationPanel() {
		navigationPanel = new JPanel();
		
		firstButton = new JButton("First");
		navigationPanel.add(firstButton);
		firstButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				theData.firstChunk();
				updateNavigationPanel();
			}
		});

		
		prevButton = new JButton("Prev");
		navigationPanel.add(prevButton);
		prevButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				theData.prevChunk();
				updateNavigationPanel();
			}
		});

		nextButton = new JButton("Next");
		navigationPanel.add(nextButton);
		nextButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				theData.nextChunk();
				updateNavigationPanel();
			}
		});

		lastButton = new JButton("Last");
		navigationPanel.add(lastButton);
		lastButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				theData.lastChunk();
				updateNavigationPanel();
			}
		});
		
		addSeparator(navigationPanel, lastButton);
		
		JButton sizeButton = new JButton("Page size");
		navigationPanel.add(sizeButton);
		final Component owner = this;
		sizeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The input dialog is seeded with the current chunk size; Cancel returns null and
				// leaves everything unchanged.
				String ans = JOptionPane.showInputDialog(owner, "Number of tasks per page:", theData.getChunkSize()); 
				if (ans == null) {
					return;
				}
				int newSize = Integer.valueOf(ans);
				theData.setChunkSize(newSize);
				// The entered text is stored as the ChunkSize preference and saved at once, so
				// reports opened later, including expanded ones, use the same page size.
				PreferencesHandler.setValue("ChunkSize", ans);
				PreferencesHandler.savePreferences();
				// The current chunk is reloaded at the new size before the title and buttons are
				// updated, so they show the new range.
				theData.refreshCurrentChunk();
				setReportTitle();
				updateNavigationPanel();
			}
		});
		
		addSeparator(navigationPanel, sizeButton);
				
		JButton showAllButton = new JButton("Show All");
		navigationPanel.add(showAllButton);
		showAllButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Here the threshold is checked against the total size only, whatever the paging
				// state; declining keeps paging as it was.
				if (theData.getTotalSize() > SIZE_THRESHOLD_FOR_VERIFYING_LONG_OPERATIONS) {
					int ans = JOptionPane.showOptionDialog(owner, "This might take a long time since the report is very large. Are you sure you want to continue?", "Show Entire Cartesian Product Report", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null ); 
					if (ans != JOptionPane.YES_OPTION) {
						return;
					}
				}
				// Once chunks are cancelled the panel is hidden; updateNavigationPanel would also
				// hide it because the report is no longer in chunks.
				navigationPanel.setVisible(false);
				theData.cancelChunks();
				setReportTitle();
			}
		});
		
		// Sets the initial visibility and button states; a report not in chunks starts with this
		// panel hidden.
		updateNavigationPanel();

		TitledBorder border = new TitledBorder("Page Navigation");
		border.setTitleJustification(TitledBorder.CENTER);
		navigationPanel.setBorder(border);
	}
	

	/**
	 * Adds a 10-pixel gap, a vertical separator as tall as the given button's preferred height,
	 * and another 10-pixel gap; the button supplies only the height and is not moved.
	 */
	private void addSeparator(JComponent toPanel, JButton afterButton) {
		toPanel.add(Box.createHorizontalStrut(10));
		
		JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
		separator.setPreferredSize(new Dimension(separator.getPreferredSize().width, afterButton.getPreferredSize().height));
		toPanel.add(separator);
		
		toPanel.add(Box.createHorizontalStrut(10));
	}

	/**
	 * First and Prev depend on there being a previous chunk, Next and Last on a next one; for
	 * example, on the first of several pages only Next and Last are enabled.
	 */
	protected void updateNavigationPanel() {
		if (!theData.isInChunks()) {
			navigationPanel.setVisible(false);
			return;
		}
		navigationPanel.setVisible(true);
		
		firstButton.setEnabled(theData.hasPrevChunk());
		prevButton.setEnabled(theData.hasPrevChunk());
		nextButton.setEnabled(theData.hasNextChunk());
		lastButton.setEnabled(theData.hasNextChunk());
		setReportTitle();
	}
	
	/**
	 * Colors each data cell by whether its row's task is in the report's illegal, legal or partial
	 * set, and hands column 0 to the status renderer.
	 */
	private static class CPReportCellRenderer extends DefaultTableCellRenderer {
		
		final CartesianProductReport theData;
		
		CPReportCellRenderer(CartesianProductReport data) {
			theData = data;
		}
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			
			if (column == 0) { //status column
				// A new status renderer is created for every status cell drawn.
				return new StatusColumnRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// The task is looked up by the view row index, so the lookup follows the report's own
			// row order.
			Task task = theData.getSelectedData(row);
			
			// Black is kept when the task is in none of the three sets; the partial set may be
			// null and is tested for that.
			Color color = Color.BLACK;		

			if (theData.getIllegal().contains(task)){
				color = Color.decode(PreferencesHandler.getValue("uncovered"));
			}else if (theData.getLegal().contains(task)){
				color = Color.decode(PreferencesHandler.getValue("covered"));
			}else{
				Set<? extends Task> neither = theData.getNeither();
				if (neither != null && neither.contains(task)) {
					color = Color.decode(PreferencesHandler.getValue("partial"));
				}
			}
			
			//check if hetrogeneous column
			if (column >= theData.getSelectedAttributes().size() + 1){
				//draw hetrogeneous columns in a lighter shade
				int posDelta = 120; int negDelta = 30; //raise dark components strongly, lower light ones slightly
				// Components under 100 rise by 120 and the rest drop by 30, so results stay within
				// 70 to 219 and Color never gets an out-of-range value; for example (200, 50, 50)
				// becomes (170, 170, 170).
				int newRed   = color.getRed()   < 100 ? color.getRed()   + posDelta  : color.getRed()   - negDelta;
				int newGreen = color.getGreen() < 100 ? color.getGreen() + posDelta  : color.getGreen() - negDelta;
				int newBlue  = color.getBlue()  < 100 ? color.getBlue()  + posDelta  : color.getBlue()  - negDelta;
				color = new Color(newRed, newGreen, newBlue);
	        }
            c.setBackground(color);
            // The reverse color is used as text normally, and as background when selected with the
            // base color as text and a bold font, so selected rows stand out.
            Color revertedColor = PreferencesHandler.getReverseColor(color);

			if (isSelected) {
                c.setBackground(revertedColor);
                c.setForeground(color);
                c.setFont(getFont().deriveFont(Font.BOLD));
			} else {
                c.setForeground(revertedColor);
			}
			
			return c;
		}
	}
	
	/**
	 * Builds the frame title from the report type, the filter flag and the paging state. Counts
	 * from the report's size getters are doubles shown with Double.toString, so a count of 1500
	 * reads as 1500.0. The partially legal part is added only when that count is above zero, and
	 * only for the entire-product title.
	 */
	private void setReportTitle() {
		String filteredString = theData.isFiltered() ? " (filtered)" : "";
		double partiallyLegalSize = theData.getNeitherSize();
		String partiallyLegalString = partiallyLegalSize > 0 ? 
				  new StringBuilder(", ").append(Double.toString(partiallyLegalSize)).append(" partially legal").toString()
						: "";
		if (!theData.isInChunks()) {
			if  (theData.reportType == CartesianProductReport.ReportType.LEGAL) {
				title = String.format("Displaying %d legal tasks%s" , theData.getRowCount(), filteredString);
			} else if  (theData.reportType == CartesianProductReport.ReportType.ILLEGAL) {
				title = String.format("Displaying %d illegal tasks%s", theData.getRowCount(), filteredString);
			} else 	if  (theData.reportType == CartesianProductReport.ReportType.LEGAL_PARTIALLY) {
				title = String.format("Displaying %d legal and partially legal tasks%s" , theData.getRowCount(), filteredString);
			} else 	if  (theData.reportType == CartesianProductReport.ReportType.ILLEGAL_PARTIALLY) {
				title = String.format("Displaying %d illegal and partially illegal tasks%s", theData.getRowCount(), filteredString);
			} else {
				title = String.format("Displaying entire Cartesian product%s: %d tasks (%s legal, %s illegal%s)", filteredString, theData.getRowCount(), Double.toString(theData.getLegalSize()),  Double.toString(theData.getIllegalSize()), partiallyLegalString );
			}
		} else {
			if  (theData.reportType == CartesianProductReport.ReportType.LEGAL) {
				// Chunk bounds are zero-based and shown one-based, so a first page with start 0
				// and end 99 reads as 1 - 100.
				title = String.format("Displaying%s legal tasks %d - %d, out of %s", filteredString, theData.getChunkStart() + 1, theData.getChunkEnd() + 1, Double.toString(theData.getTotalSize()));
			} else if  (theData.reportType == CartesianProductReport.ReportType.ILLEGAL) {
				title = String.format("Displaying%s illegal tasks %d - %d, out of %s", filteredString, theData.getChunkStart() + 1, theData.getChunkEnd() + 1, Double.toString(theData.getTotalSize()));
			} else 	if  (theData.reportType == CartesianProductReport.ReportType.LEGAL_PARTIALLY) {
				title = String.format("Displaying%s legal and partially legal tasks %d - %d, out of %s", filteredString, theData.getChunkStart() + 1, theData.getChunkEnd() + 1, Double.toString(theData.getTotalSize()));
			} else 	if (theData.reportType == CartesianProductReport.ReportType.ILLEGAL_PARTIALLY) {
				title = String.format("Displaying%s illegal and partially illegal tasks %d - %d, out of %s" , filteredString, theData.getChunkStart() + 1, theData.getChunkEnd() + 1, Double.toString(theData.getTotalSize()));
			} else {
				title = String.format("Displaying entire Cartesian product%s, tasks %d - %d, out of %s (%s legal, %s illegal%s)", filteredString, theData.getChunkStart() + 1, theData.getChunkEnd() + 1, Double.toString(theData.getTotalSize()), Double.toString(theData.getLegalSize()), Double.toString(theData.getIllegalSize()), partiallyLegalString);
			}
		}
		setTitle(title);
	}
	
	
	/**
	 * Removes don't-care marks from the selected rows; a warning returned by the report is shown
	 * but the update still proceeds. An ErrorMessageException shows its message and stops before
	 * any UI change.
	 */
	private void carePressed(){
		int[] selectedRows = tasksTable.getSelectedRows();
		if (selectedRows.length == 0)
			return;
		String warningMessage = null;
		try {
			warningMessage = theData.care(selectedRows);
		} catch (ErrorMessageException e) {
			e.showMessageDialog(this);
			return;
		}
		if (warningMessage != null) {
			showWarningMessageDialog(this, 
				warningMessage);
		}
		filtersColumnsChanged();
		// The pair is flipped by hand after the action; the next selection change recomputes both
		// from the report.
		careButton.setEnabled(false);
		dontCareButton.setEnabled(true);
		setWidthForStatusColumn();
		// Reselects the whole span from the first to the last selected index, so a selection of
		// rows 2 and 5 comes back as rows 2 to 5.
		tasksTable.setRowSelectionInterval(selectedRows[0],selectedRows[selectedRows.length-1]);
	}

	/**
	 * Marks the selected rows as don't care; a LimitedVersionException or ErrorMessageException
	 * shows a message and leaves the table and buttons untouched.
	 */
	private void dontCarePressed(){
		int[] selectedRows = tasksTable.getSelectedRows();
		if (selectedRows.length == 0)
			return;
		try {
			theData.dontCare(selectedRows);
		} catch (LimitedVersionException e) {
			showErrorMessageDialog(this, e.getMessage());
			return;
		} catch (ErrorMessageException e) {
			e.showMessageDialog(this);
			return;
		}
		filtersColumnsChanged();
		dontCareButton.setEnabled(false);
		careButton.setEnabled(true);
		setWidthForStatusColumn();
		tasksTable.setRowSelectionInterval(selectedRows[0],selectedRows[selectedRows.length-1]);
	}

	/**
	 * Unmarks the selected rows as negative, then flips the negative pair and reselects the span,
	 * following the same steps as the don't-care actions.
	 */
	private void positivePressed() {
		int[] selectedRows = tasksTable.getSelectedRows();
		if (selectedRows.length == 0)
			return;
		try {
			theData.unmarkAsNegative(selectedRows);
		} catch (ErrorMessageException e) {
			e.showMessageDialog(this);
			return;
		}
		filtersColumnsChanged();
		positiveButton.setEnabled(false);
		negativeButton.setEnabled(true);
		setWidthForStatusColumn();
		tasksTable.setRowSelectionInterval(selectedRows[0],selectedRows[selectedRows.length-1]);
	}
	
	/**
	 * Marks the selected rows as negative combinations; limited-version and error-message failures
	 * are reported and end the action early.
	 */
	private void negativePressed() {
		int[] selectedRows = tasksTable.getSelectedRows();
		if (selectedRows.length == 0)
			return;
		try {
			theData.markAsNegative(selectedRows);
		} catch (LimitedVersionException e) {
			showErrorMessageDialog(this, e.getMessage());
			return;
		} catch (ErrorMessageException e) {
			e.showMessageDialog(this);
			return;
		}
		filtersColumnsChanged();
		negativeButton.setEnabled(false);
		positiveButton.setEnabled(true);
		setWidthForStatusColumn();
		tasksTable.setRowSelectionInterval(selectedRows[0],selectedRows[selectedRows.length-1]);
	}

	/**
	 * Removes the selected rows from the NA mapping set; on an ErrorMessageException nothing else
	 * is changed.
	 */
	private void unmarkNAPressed() {
		int[] selectedRows = tasksTable.getSelectedRows();
		if (selectedRows.length == 0) {
			return;
		}
		try {
			theData.unmarkAsNAComb(selectedRows);
		} catch (ErrorMessageException e) {
			e.showMessageDialog(this);
			return;
		}
		filtersColumnsChanged();
		unmarkNAButton.setEnabled(false);
		markNAButton.setEnabled(true);
		setWidthForStatusColumn();
		tasksTable.setRowSelectionInterval(selectedRows[0],selectedRows[selectedRows.length-1]);
	}
	
	/**
	 * Adds the selected rows to the NA mapping set; both caught exceptions stop the action before
	 * the columns and buttons are updated.
	 */
	private void markNAPressed() {
		int[] selectedRows = tasksTable.getSelectedRows();
		if (selectedRows.length == 0) {
			return;
		}
		try {
			theData.markAsNAComb(selectedRows);
		} catch (LimitedVersionException e) {
			showErrorMessageDialog(this, e.getMessage());
			return;
		} catch (ErrorMessageException e) {
			e.showMessageDialog(this);
			return;
		}
		filtersColumnsChanged();
		markNAButton.setEnabled(false);
		unmarkNAButton.setEnabled(true);
		setWidthForStatusColumn();
		tasksTable.setRowSelectionInterval(selectedRows[0],selectedRows[selectedRows.length-1]);
	}
	
	/**
	 * Reverts the latest exclusion with a wait cursor, which the finally block always restores. If
	 * undoExclude raises a model change, onModelChanged would enable Refresh, so the Refresh state
	 * saved before the call is put back afterwards. An IndexOutOfBoundsException from the undo is
	 * reported as there being no restrictions to undo.
	 */
	private void undoExcludePressed(){
		
		Cursor saveCursor = getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			boolean refreshButtonState = refreshButton.isEnabled();
			theData.undoExclude();
			setReportTitle();
			// Undo stays enabled only while the model's restrictions still allow another undo.
			undoExcludeButton.setEnabled(theData.model.getRestrictions().canUndo());
			refreshButton.setEnabled(refreshButtonState);
		} catch (IndexOutOfBoundsException e) {
			showErrorMessageDialog(this,"Undo exclude failed - there are no restrictions");
			return;
		}
		finally {
			setCursor(saveCursor);
		}
	}
	
	/**
	 * Opens a dialog to choose more attributes and counters for the selected row; OK hides it and
	 * starts an ExtensionComputer on its own thread, while Cancel only hides it.
	 */
	private void expandPressed(){
		JDialog dlg = new JDialog(this, "Expand Row", true);
		
		Attributes allAttributes = theData.model.getAttributes();
		// Both panels start with the attributes the current report already uses selected.
		final AttributeSelectionsPanel attrSelectionPanel = new AttributeSelectionsPanel(allAttributes.getNames(), allAttributes.getDescriptions(), theData.getSelectedAttributes(), "Select Attributes to Expand To");
		
		Attributes auxAttributes = theData.model.getAuxVariables();
		final AttributeSelectionsPanel auxAttributesSelectionPanel = new AttributeSelectionsPanel(auxAttributes.getNames(), auxAttributes.getDescriptions(), theData.getSelectedAuxAttributes(), "Select Counters to Expand To");

		JPanel buttonsPanel = new JPanel();
		JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("Cancel");
		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dlg.setVisible(false);
				new ExtensionComputer(attrSelectionPanel.getSelections(), auxAttributesSelectionPanel.getSelections()).start();
			} 
		});
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dlg.setVisible(false);
				
			}
			
		});
		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);
		
		Box selectionPanel = new Box(BoxLayout.X_AXIS);
		selectionPanel.add(attrSelectionPanel);
		// The counter panel is shown only when the model has auxiliary variables, though its
		// selections are still passed on OK.
		if (auxAttributes.size() > 0) {
			selectionPanel.add(auxAttributesSelectionPanel);
		}

		
		dlg.add(selectionPanel, BorderLayout.CENTER);
		dlg.add(buttonsPanel, BorderLayout.SOUTH);
		dlg.pack();
		dlg.setVisible(true);
	}

	/**
	 * Builds and opens a new report over the chosen attributes, restricted using the rows selected
	 * when it runs, while the wait cursor is shown.
	 */
	private class ExtensionComputer extends Thread {
		private List<String> selectedAttributes;
		private List<String> selectedAuxAttributes;

		private ExtensionComputer(List<String> selectedAttributes, List<String> selectedAuxiliaryAttributes) {
			this.selectedAttributes = selectedAttributes;
			this.selectedAuxAttributes = selectedAuxiliaryAttributes;
		}
		
		@Override
		public void run() {
			Cursor saveCursor = getCursor();
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			try {
				CartesianProductRestrictions constraints = null;
				try {
					// Starts from a copy of the current report's filters; a limited-version
					// failure shows an error and the finally block still restores the cursor.
					constraints = theData.getFiltersCopy();
				} catch (LimitedVersionException e) {
					showErrorMessageDialog(CartesianProductReportGUI.this, e.getMessage());
					return;
				}
				// A report without filters returns null here, so fresh restrictions are taken from
				// the model instead.
				if (constraints == null) {
					constraints = (CartesianProductRestrictions) theData.model.newRestrictions();
				}
				IndexSelector indexSelector = theData.model.getAttributes().getIndexSelector(theData.getSelectedAttributes());
	            Attributes attributes = indexSelector.getSelectedAttributes();
				int[] selectedIndices = tasksTable.getSelectedRows();
				StringBuilder rest = new StringBuilder();
				// Joins one restriction per selected task with " || "; two selected tasks give "r1
				// || r2", and the whole is wrapped as "!(r1 || r2)".
				for (int i = 0; i < selectedIndices.length; ++i) {
					if (i > 0) {
						rest.append(" || ");
					}
					Task t = theData.getSelectedData(selectedIndices[i]);
					String taskRest = attributes.createRestriction(t);
					rest.append(taskRest);
				}
				String restExpr = new StringBuilder("!(").append(rest.toString()).append(")").toString();
				
				// The wrapped expression is added to the copied constraints, which only the new
				// report uses; the model's own restrictions are not touched here.
				constraints.addExclusionRestriction(false, restExpr, "");

				// The new report keeps this report's type and uses the saved ChunkSize preference
				// as its page size.
				CartesianProductReport data = 
					new CartesianProductReport(
						theData.model,
						theData.reportType,
						selectedAttributes,
						selectedAuxAttributes,
						constraints,
						PreferencesHandler.getValue("ChunkSize"));
				JFrame reportFrame = new CartesianProductReportGUI(data, CPReportCombinationsType.ALL);
				reportFrame.setVisible(true);
			} catch (IOException e) {
				// An I/O failure is shown with its message; any other exception type is not caught
				// here.
				showErrorMessageDialog(CartesianProductReportGUI.this, String.format("problem in internal file: %s", e.getMessage()));
				return;
			} catch (ErrorMessageException e) {
				e.showMessageDialog(CartesianProductReportGUI.this);
				return;
			} finally {
				setCursor(saveCursor);
			}

		}
	}
	
	/**
	 * Reversing counts as a change of order, so Restore Default Order becomes available.
	 */
	private void reverse(){
		theData.reverse();
		defaultButton.setEnabled(true);
	}

	private void restoreDefaultOrder(){
		theData.restoreOrder();
		defaultButton.setEnabled(false);
	}
	
	/**
	 * Rebuilds the whole report from the model, then refreshes the filter columns, title, Undo
	 * state, paging controls and status column width. Refresh is disabled afterwards until the
	 * model changes again. The wait cursor is restored even if the rebuild throws.
	 */
	private void refresh(){
		Cursor saveCursor = getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			theData.refreshEntireReport();
			filtersColumnsChanged();
			setReportTitle();
			refreshButton.setEnabled(false);
			if (undoExcludeButton != null) {
				undoExcludeButton.setEnabled(theData.model.getRestrictions().canUndo());
			}
			updateNavigationPanel();
			setWidthForStatusColumn();
		}
		finally {
			setCursor(saveCursor);
		}
	}
	
	/**
	 * Adds constraints that exclude the selected rows, under a wait cursor. As in undo, the
	 * Refresh state saved before the call is restored so the report's own change does not enable
	 * it. Exclude and Expand are disabled afterwards, since the selected rows no longer match what
	 * is shown; every caught failure is reported with the same message prefix.
	 */
	private void excludePressed () {
		int[] selectedIndices = tasksTable.getSelectedRows();
		Cursor saveCursor = getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		boolean refreshButtonState = refreshButton.isEnabled();
		try {
			theData.exclude(selectedIndices);
			setReportTitle();
			excludeButton.setEnabled(false);
			undoExcludeButton.setEnabled(theData.model.getRestrictions().canUndo());
			refreshButton.setEnabled(refreshButtonState);
			if(expandButton!=null)
				expandButton.setEnabled(false); 
		} catch (IOException e) {
			showErrorMessageDialog(this,"Failed to exclude lines from the model. "+e.toString());
			return;
		} catch (ErrorMessageException e) {
			showErrorMessageDialog(this,"Failed to exclude lines from the model. "+e.toString());
			return;
		} catch (LimitedVersionException e) {
			showErrorMessageDialog(this,"Failed to exclude lines from the model. "+e.toString());
			return;
		}
		finally {
			setCursor(saveCursor);
		}
	}

	/**
	 * Passes the selected tasks and the model's restrictions to ExplainIllegals and opens its
	 * result in a new frame; each task is paired with the same attribute list. No exception is
	 * caught, but the cursor is always restored.
	 */
	private void explainIllegalsPressed() {
		int[] selectedIndices = tasksTable.getSelectedRows();
		Cursor saveCursor = getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		List<Task> illegalTasks = null;
		try {
			illegalTasks = theData.getTasksAtIndices(selectedIndices);
			ExplainIllegals explanation = new ExplainIllegals(theData.model, theData.model.getRestrictions(), illegalTasks, duplicateList(illegalTasks.size(), theData.getSelectedAttributes()));
			ExplainIllegalsGUI frame = new ExplainIllegalsGUI(theData.model, explanation);
			frame.setVisible(true);
		} finally {
			setCursor(saveCursor);
		}
	}

	/**
	 * Returns a list holding the same list object the given number of times; for 3 tasks it gives
	 * [list, list, list], all one shared reference.
	 */
	private static List<List<String>> duplicateList(int times, List<String> list) {
		List<List<String>> ret = new ArrayList<List<String>>(times);
		for (int i=0; i < times; ++i) {
			ret.add(list);
		}
		return ret;
	}
	/**
	 * Recomputes every action button from the current selection; an empty selection leaves
	 * selectedIndices empty and disables all of them. Exclude and Map to Requirements both need
	 * the report to accept the rows as a valid exclusion, Explain needs them all to be illegal,
	 * and Expand needs exactly one row. Every button except the don't-care, negative and NA pairs
	 * is also held off once the model is closed.
	 */
	@Override
	public void onRowsSelectionChanged(){
		
		boolean isSelectionEmpty = tasksTable.getSelectionModel().isSelectionEmpty();
		
		boolean oneRowSelected = false;
		int[] selectedIndices = new int[0];
		if (!isSelectionEmpty) {
			selectedIndices = tasksTable.getSelectedRows();
			oneRowSelected = (selectedIndices.length == 1);
		}
		
		//handle exclude button
		if (excludeButton != null) {
			if (!isSelectionEmpty && isModelOpen && theData.isValidExclusion(selectedIndices)) {
				excludeButton.setEnabled(true);
			} else {
				excludeButton.setEnabled(false);
			}
		}
		
		// handle explainIllegals button
		if (explainIllegalsButton != null) {
			if (!isSelectionEmpty && isModelOpen) {
				explainIllegalsButton.setEnabled(theData.areIllegals(selectedIndices));
			} else {
				explainIllegalsButton.setEnabled(false);
			}
		}
		
		//handle expand button
		if (expandButton != null) {
			if (!isSelectionEmpty && isModelOpen) {
				expandButton.setEnabled(oneRowSelected);
			}else{
				expandButton.setEnabled(false);
			}	
		}
		
		// handle mapRequirements button
		if (mapRequirementsButton != null) {
			mapRequirementsButton.setEnabled(isModelOpen && !isSelectionEmpty && theData.isValidExclusion(selectedIndices));
		}
		
		//handle don't care, negative and NA buttons
		if (isSelectionEmpty){
			if (dontCareButton != null) {
				dontCareButton.setEnabled(false);
				careButton.setEnabled(false);
			}
			
			if (negativeButton != null) {
				negativeButton.setEnabled(false);
				positiveButton.setEnabled(false);
			}
			
			if (markNAButton != null) {
				markNAButton.setEnabled(false);
				unmarkNAButton.setEnabled(false);
			}
			
			
		}else{	

			// Each button in a pair is enabled independently, so a mixed selection can enable
			// both.
			if (dontCareButton != null) {
				dontCareButton.setEnabled(theData.containCares(selectedIndices));
				careButton.setEnabled(theData.containDontCares(selectedIndices));
			}
			
			// handle negative combination buttons
			if (negativeButton != null) {
				negativeButton.setEnabled(theData.containPositiveCombination(selectedIndices));
				positiveButton.setEnabled(theData.containNegativeCombination(selectedIndices));
			}
			// handle NA buttons
			if (markNAButton != null) {
				// Mark for NA needs at least one row not yet mapped to NA and no negative row in
				// the selection; for example, rows 1 and 2 where row 2 is negative leave it
				// disabled.
				markNAButton.setEnabled(theData.containNonNACombination(selectedIndices) && !theData.containNegativeCombination(selectedIndices));
				unmarkNAButton.setEnabled(theData.containNAMappingCombination(selectedIndices));
			}
		}
	}

	/**
	 * Any model change only enables Refresh; the table is not rebuilt until the user asks or the
	 * model is saved.
	 */
	@Override
	public void onModelChanged(Model model) {
		refreshButton.setEnabled(true);
	}

	@Override
	public void onModelLoaded(Model model) {
		onModelChanged(model);
	}

	/**
	 * Sets the closed flag so later selections keep model-editing buttons off, and disables those
	 * buttons now.
	 */
	@Override
	public void onModelClosed() {
		isModelOpen = false;
		if(excludeButton!=null)
			excludeButton.setEnabled(false);
		if(undoExcludeButton!=null)
			undoExcludeButton.setEnabled(false);
		
		refreshButton.setEnabled(false);
		if(expandButton!=null)
			expandButton.setEnabled(false);
		if (dontCareButton != null) {
			dontCareButton.setEnabled(false);
			careButton.setEnabled(false);
		}
		if (negativeButton != null) {
			negativeButton.setEnabled(false);
			positiveButton.setEnabled(false);
		}
		if (markNAButton != null) {
			markNAButton.setEnabled(false);
			unmarkNAButton.setEnabled(false);
		}
		if (mapRequirementsButton != null)
			mapRequirementsButton.setEnabled(false);
	}

	/**
	 * Saving the model rebuilds the report at once through refresh.
	 */
	@Override
	public void onModelSaved(Model model) {
		refresh();
	}
	
	/**
	 * Unregisters both model listeners before closing, so the model no longer calls back into this
	 * frame.
	 */
	@Override
	public void dispose() {
		if (theData != null && theData.model != null) {
			theData.model.removeModelEventListener(this);
			theData.model.removeModelCloseListener(this);
		}
		super.dispose();
	}
	
	/**
	 * Reloads legend colors from preferences on each paint, so changes made in the color dialog
	 * show without rebuilding the legend.
	 */
	@Override
	public void paint(Graphics g) {
		if (colorLabels != null) {
			for (int i = 0; i < colorLabels.length; i++) {
				colorLabels[i].setBackground(Color.decode(PreferencesHandler.getValue(REPORT_COLORS.values()[i].key)));
			}
		}
		super.paint(g);
	}

	/** Re-applies the filter row to the table's columns; a report without a filter row has none. */
	private void filtersColumnsChanged() {
		if (filtersTable != null)
			filtersTable.columnsChanged(tasksTable);
	}

	/**
	 * Applies the filter row's chosen values to the report, then updates the title and paging; the
	 * order is reset by the filter, so Restore Default Order is disabled. An IOException shows a
	 * short error and leaves the title as it was.
	 */
	@Override
	public void valueFilterSelectionChanged() {
		Map<String, Set<String>> selected = filtersTable.getSelectedValues();
		try {
			theData.setValueFilters(selected);
			setReportTitle();
			updateNavigationPanel();
			defaultButton.setEnabled(false);
		} catch (IOException e) {
			showErrorMessageDialog(this, "I/O Error");
		}
	}
	
	/**
	 * Makes column 0 as wide as a row is tall, and no wider, so it holds only the square status
	 * icon; called again after actions that refresh the columns.
	 */
	void setWidthForStatusColumn() {
		TableColumnModel tcm = tasksTable.getColumnModel();
		tcm.getColumn(0).setPreferredWidth(tasksTable.getRowHeight());
		tcm.getColumn(0).setMaxWidth(tasksTable.getRowHeight());
	}
	
	/**
	 * Draws column 0 as a scaled icon with a tooltip chosen by the row's Status value.
	 */
	private static class StatusColumnRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The cell value must be a Status; a status outside the three cases throws
			// AssertionError.
			Status status = (Status) value;
			Icon icon = null;
			String tooltip;
			switch(status) {
			case ILLEGAL:
				tooltip="Illegal combination";
				icon = new ImageIcon(FileUtilities5.getPath(null, "images", "x.gif").getPath());
				break;
			case PARTIAL:
				tooltip="Partially legal combination";
				icon = new ImageIcon(FileUtilities5.getPath(null, "images", "questionmark.gif").getPath());
				break;
			case LEGAL:
				tooltip="legal combination";
				icon = new ImageIcon(FileUtilities5.getPath(null, "images", "ok.gif").getPath());
				break;
			default:
				throw new AssertionError();
			}
			// Scaled to two pixels under the row height, as in the legend, so a 20-pixel row shows
			// an 18 by 18 icon.
			icon = new ImageIcon(((ImageIcon)icon).getImage().getScaledInstance(table.getRowHeight() - 2, table.getRowHeight() - 2, Image.SCALE_SMOOTH));
			setIcon(icon);
			setToolTipText(tooltip);
			return this;
		}
		
	}

	/**
	 * Passed to the exporter dialog when Export is pressed.
	 */
	@Override
	public ExporterData getExportData() {
		return null;
	}
}

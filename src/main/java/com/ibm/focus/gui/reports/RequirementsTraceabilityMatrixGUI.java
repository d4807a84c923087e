/*
 * Shows requirement traceability matrices as read-only tables: each row is a task numbered from 1,
 * and each later column is a requirement shown as a checkbox marking coverage. Either or both of
 * the good-path and bad-path matrices may be given, and init shows a single panel or two tabs to
 * match. The constructor stores the matrices and the model before init, because the export GUI
 * built there reads the model. Export runs one shared RTMatrixExporter once per matrix, switching
 * its data with setData between runs.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.export.ExporterData;
import com.ibm.focus.gui.export.ExporterGUI;
import com.ibm.focus.gui.export.ExporterHolder;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.reports.RequirementsTraceabilityMatrixReport;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * GUI dialog to present the Requirement Traceability Matrix Report
 * 
 * 
 */

public class RequirementsTraceabilityMatrixGUI extends UIUtil.CenteredFrame implements ExporterHolder {

	/**
	 * Non-static so the export override can read the outer good-path and bad-path matrices.
	 */
	@SuppressWarnings("serial")
	private class ReqMatrixExporterGUI extends ExporterGUI {

		private ReqMatrixExporterGUI() throws LimitedVersionExceptions.LimitedExportException {
			super(RequirementsTraceabilityMatrixGUI.this, model
					.getParentProject(), CartesianProductModelProject.ModelProjectArtifactType.REQS_REPORTS,
					new RequirementsTraceabilityMatrixReport.RTMatrixExporter(model),
					RequirementsTraceabilityMatrixGUI.this);
		}

		@Override
		public boolean export(ExporterData data, File chosenFile, String chosenFormat) {
			// With both matrices, the good path goes to the chosen file and the bad path to the
			// file from getBadPathFile. With only the bad matrix, ret stays true and only the
			// derived bad-path file is written.
			boolean ret = true;

			if (goodPathMatrix != null) {
				RequirementsTraceabilityMatrixReport.RTMatrixExporter rtme = (RequirementsTraceabilityMatrixReport.RTMatrixExporter) exporter;
				// The same exporter instance serves both runs, so setData must come right before
				// each export to choose which matrix is written.
				rtme.setData(goodPathMatrix);
				ret = super.export(data, chosenFile, chosenFormat);
			}

			if (badPathMatrix == null) { return ret; }
			ExporterGUI.FileWithFormat badPathFile = super.getBadPathFile(chosenFile, chosenFormat);
			// Returns false when no bad-path file is obtained, even though the good-path file may
			// already be written.
			if (badPathFile == null) return false;
			RequirementsTraceabilityMatrixReport.RTMatrixExporter rtme = (RequirementsTraceabilityMatrixReport.RTMatrixExporter) exporter;
			rtme.setData(badPathMatrix);
			// Because && short-circuits, the bad-path export is skipped when the good-path export
			// failed.
			ret = ret && super.export(data, badPathFile.chosenFile, badPathFile.chosenFormat);

			return ret;

		}

	};

	/**
	 * Reads the report directly instead of storing rows, so cells always reflect the report's
	 * current contents.
	 */
	private class MatrixTableModel extends DefaultTableModel {

		private RequirementsTraceabilityMatrixReport matrixReport;

		public MatrixTableModel(
				RequirementsTraceabilityMatrixReport matrixReport) {
			this.matrixReport = matrixReport;
		}

		@Override
		public int getColumnCount() {
			// One extra column for the index; for example, 3 requirements give 4 columns.
			return matrixReport.getRequirementsNames().size()+ 1;
		}

		@Override
		public String getColumnName(int column) {

			if (column == 0) {
				return "Index";
			} else {
				// Column 2 shows requirement name 1, because column 0 holds the index.
				return matrixReport.getRequirementsNames().get(column-1);
			}
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			 if(columnIndex > 0) {
				 // Boolean columns make JTable's default renderer draw a checkbox in each
				 // requirement cell.
				 return Boolean.class;
			 } else {
				 return super.getColumnClass(columnIndex);
			 }
		}

		@Override
		public int getRowCount() {
			return matrixReport != null ? matrixReport.size() : 0;
		}

		@Override
		public Object getValueAt(int row, int column) {
			if (column == 0) {
				// Rows are numbered from 1, so row 0 displays 1.
				return row+1;
			} else {
				// The requirement index is column minus 1, matching the shift in getColumnName.
				return matrixReport.requirementCoveredByTask(row, column - 1);
			}
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Keeps the checkboxes from being toggled, so the table stays read-only.
			return false;
		}

	};

	private RequirementsTraceabilityMatrixReport goodPathMatrix;
	private RequirementsTraceabilityMatrixReport badPathMatrix;
	private CartesianProductModel model;

	public RequirementsTraceabilityMatrixGUI(CartesianProductModel model,
			RequirementsTraceabilityMatrixReport goodPathMatrix,
			RequirementsTraceabilityMatrixReport badPathMatrix) {
		this.goodPathMatrix = goodPathMatrix;
		this.badPathMatrix = badPathMatrix;
		this.model = model;

		setTitle("Test plan Requirements Traceability Matrix ");
		init();
	}

	private void init() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayout(0, 1));

		JPanel goodPathMatrixPanel = null;
		JPanel badPathMatrixPanel = null;

		JTable matrixTable = null;

		if (goodPathMatrix != null) {

			goodPathMatrixPanel = new JPanel();
			goodPathMatrixPanel.setLayout(new BorderLayout(0, 0));

			goodPathMatrixPanel.setBorder(BorderFactory.createTitledBorder("Requirements Traceability Matrix"));

			matrixTable = new JTable(new MatrixTableModel(goodPathMatrix));
			goodPathMatrixPanel.add(new JScrollPane(matrixTable));

		}

		if (badPathMatrix != null) {

			badPathMatrixPanel = new JPanel();
			badPathMatrixPanel.setLayout(new BorderLayout(0, 0));

			badPathMatrixPanel.setBorder(BorderFactory.createTitledBorder("Requirements Traceability Matrix"));

			// Reuses the variable, but each table is placed in its own panel before this point.
			matrixTable = new JTable(new MatrixTableModel(badPathMatrix));
			badPathMatrixPanel.add(new JScrollPane(matrixTable));

		}

		// A missing bad-path matrix shows the good-path panel alone; a missing good-path matrix
		// shows the bad-path panel alone; with both, two tabs are used.
		if (badPathMatrix == null) {
			add(goodPathMatrixPanel, BorderLayout.CENTER);
		} else if (goodPathMatrix == null) {
			add(badPathMatrixPanel, BorderLayout.CENTER);
		} else {
			JTabbedPane tabs = new JTabbedPane();

			tabs.add("Good Path", goodPathMatrixPanel);
			tabs.add("Bad Path", badPathMatrixPanel);

			add(tabs, BorderLayout.CENTER);

			if (goodPathMatrixPanel != null) {
				// The tab pane takes the good-path panel's preferred size, so pack sizes the frame
				// to that table.
				tabs.setPreferredSize(goodPathMatrixPanel.getPreferredSize());
			}
		}

		JPanel buttonsPanel = new JPanel();

		// Adding exporter button only if allowed in current version
		try {
			// The export button appears only if this constructor does not throw
			// LimitedExportException.
			ReqMatrixExporterGUI gui = new ReqMatrixExporterGUI();
			buttonsPanel.add(gui.button);
		} catch (LimitedVersionExceptions.LimitedExportException e) {
			// Do nothing. No export button in the current version.
		}

		JButton closeBtn = new JButton("Close");

		closeBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();

			}
		});

		buttonsPanel.add(closeBtn);

		add(buttonsPanel, BorderLayout.SOUTH);

		pack();
	}

	@Override
	public ExporterData getExportData() 
	{
		// The matrix exporter gets its data through setData in the export override, not from this
		// method.
		return null;
	}
}

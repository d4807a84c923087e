/*
 * Modal dialog that lets the user replace one attribute value with several split values, edited as
 * rows of a six-column table, and hands the edited rows to registered listeners when Ok is
 * pressed. The table starts with one row built from the value being split. Add appends a blank row
 * and Delete removes the selected rows, each first committing any open cell edit. If the
 * attribute's value set contains the original value, Ok asks a ValueSplitter for the inclusions
 * and exclusions the split needs. When there are any, it opens a nested dialog that shows them as
 * HTML and can export that text to a file; otherwise the dialog closes at once.
 */
package com.ibm.focus.gui.model;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.AbstractExporter;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.gui.export.ExporterGUI;
import com.ibm.focus.gui.export.ExporterHolder;
import com.ibm.focus.gui.model.ValuesDialog.ValueWithDetails;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.gui.utils.UIUtil.TrueFalseCellEditor;
import com.ibm.focus.gui.utils.UIUtil.TrueFalseCellRenderer;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attribute.Value;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CartesianProductModelProject.ModelProjectArtifactType;
import com.ibm.focus.model.cp.ValueSplitter;
import com.ibm.focus.model.cp.ValueSplitter.Additions;
import com.ibm.focus.model.cp.requirements.RequirementsTraceability;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedExportException;
import com.ibm.focus.utils.Registry;
import com.ibm.focus.utils.TableUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

class SplitValueDialog extends UIUtil.CenteredDialog {

	private final CartesianProductModel model;
	private final String attrName;
	/**
	 * The value being split; its text names the dialog, seeds the first table row and is passed to
	 * ValueSplitter when Ok is pressed.
	 */
	private final Attribute.Value valueToSplit;
	private final JTable splitValuesTable;
	private final SplitValuesTableModel splitValuesTableData;
	private final JButton addSplitButton;
	private final JButton deleteSplitButton;

	/**
	 *
	 * Dialog that shows the additions required due to a value splitting.  The "guidelines" text passed in
	 * will be shown to the user and will also be used as the content for the exporter that will allow this text to be saved.
	 *
	 */
	static class AdditionsReporterDialog
		extends UIUtil.CenteredDialog
		implements ExporterHolder {


		/**
		 * HTML text that the label shows and that the exporter writes to the file unchanged.
		 */
		private final String additionsText;
		private final CartesianProductModelProject currentProj;

		/**
		 *
		 * Exporter used to export the guidelines text.
		 *
		 */
		private class UnknownsExporter extends AbstractExporter {

			/**
			 * Construction fails with LimitedExportException when the license handler disables all
			 * exports, so exportAdditions shows an error instead of opening the export UI.
			 */
			private UnknownsExporter(CartesianProductModel model) throws LimitedExportException {
				super(model);
				if (Registry.getLicenseHandler().disableAllExports())
					throw new LimitedExportException(Registry.getLicenseHandler());
			}

			@Override
			public ArrayList<FormatType> getSupportedFormats() {
				// HTML is the only format offered, matching the only case that export handles.
				return new ArrayList<>(Arrays.asList(FormatType.html));
			}

			@Override
			public ModelProjectArtifactType getExportedArtifactType() {
				return ModelProjectArtifactType.MISC_OTHER;
			}

			@Override
			public Path export(ExporterData data, FormatType format, String outputFile) throws IOException, ErrorMessageException {
				// The output path is resolved inside the project, and the writer is closed in
				// finally so the file is released even if writing throws.
				File projOutFile = getOutputFileInProject(outputFile);
				BufferedWriter writer = null;
				try {
					writer = new BufferedWriter(new FileWriter(projOutFile));
					switch (format) {
						case html:
							printHTML(writer);
							break;
						default:
							throw new IllegalArgumentException("unsupported format: " + format);
					}
				} finally {
					if (writer != null)
						writer.close();
				}
				return projOutFile.toPath();
			}

			private void printHTML(BufferedWriter writer) throws IOException {
				writer.write(additionsText);
			}
		}

		private AdditionsReporterDialog(Dialog owner, String message, CartesianProductModelProject proj) {
			super(owner, "Guidelines for changing the restrictions following the value split");
			this.additionsText = message;
			this.currentProj = proj;

			// The text is wrapped in <html>, so the Swing label renders it as HTML and the <br>
			// tags from getAdditionText become line breaks.
			JLabel l = new JLabel(additionsText);
			JPanel p = new JPanel();
			p.add(l);
			getContentPane().add(new JScrollPane(p), BorderLayout.CENTER);
			JButton exportButton = new JButton("Export");
			exportButton.addActionListener(new ActionListener() {

				@Override public void actionPerformed(ActionEvent e) {
					exportAdditions();
				}
			});
			JButton closeButton = new JButton("Close");

			closeButton.addActionListener(new ActionListener() {

				@Override public void actionPerformed(ActionEvent e) {
					// Also disposes the owning split dialog, because okPressed returns without
					// disposing it when this report is opened.
					dispose();
					owner.dispose();
				}
			});

			JPanel buttonsPanel = new JPanel();
			buttonsPanel.add(exportButton);
			buttonsPanel.add(closeButton);
			getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
			pack();
		}

		/**
		 * Opens an ExporterGUI for the current project with a new UnknownsExporter and runs it on
		 * getExportData's result; a license refusal becomes an error dialog.
		 */
		final void exportAdditions() {
			try {
				new ExporterGUI(this, currentProj,
						ModelProjectArtifactType.MISC_OTHER,
						new UnknownsExporter(currentProj.getModel()), this).export(getExportData());
			} catch (LimitedExportException e1) {
				GeneralExceptionHandler.showErrorMessageDialog(this, e1.getMessage());
			}
		}


		@Override
		public ExporterData getExportData() {
			return null;
		}
	}


	private static class SplitValuesTableModel extends AbstractTableModel {

		/**
		 * The table rows; the dialog adds and removes entries in this list directly and then fires
		 * the matching table events itself.
		 */
		List<ValueWithDetails> splitValues = new ArrayList<>();

		SplitValuesTableModel(Attribute.Value value, boolean neg, boolean dontCare) {
			splitValues.add(new ValueWithDetails(new Attribute.Value(value), neg, dontCare));
		}

		@Override
		public int getRowCount() {
			return splitValues.size();
		}
		@Override
		public int getColumnCount() {
			return 6;
		}
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Columns are 0 value text, 1 negative flag, 2 don't-care flag, 3 weight, 4
			// requirement IDs as text and 5 description; the flags are returned as strings.
			switch (columnIndex) {
				case 0 :
					return splitValues.get(rowIndex).value.value;
				case 1 :
					return String.valueOf(splitValues.get(rowIndex).isNegative);
				case 2 :
					return String.valueOf(splitValues.get(rowIndex).isDontCare);
				case 3 :
					return splitValues.get(rowIndex).value.weight.toString();
				case 4 :
					return RequirementsTraceability.requirementsSetToString(splitValues.get(rowIndex).value.requirementsIDs);
				case 5 :
					return splitValues.get(rowIndex).value.description;
				default :
					throw new AssertionError();
			}
		}
		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			// Every column receives a String; for the flag columns, any text other than "true"
			// (case ignored) stores false.
			switch (columnIndex) {
				case 0 :
					splitValues.get(rowIndex).value.setValue((String)value);
					break;
				case 1 :
					splitValues.get(rowIndex).isNegative = Boolean.parseBoolean((String)value);
					break;
				case 2 :
					splitValues.get(rowIndex).isDontCare = Boolean.parseBoolean((String)value);
					break;
				case 3 :
					// Text that is not an integer shows an error and leaves the previous weight unchanged.
					try {
						splitValues.get(rowIndex).value.weight = Integer.valueOf((String)value);
					} catch (NumberFormatException e) {
						GeneralExceptionHandler.showErrorMessageDialog(null, "weight must be an integer");
					}
					break;
				case 4 :
					splitValues.get(rowIndex).value.requirementsIDs = RequirementsTraceability.stringToRequirementsSet((String)value);
					break;
				case 5 :
					splitValues.get(rowIndex).value.setDescription((String)value);
					break;
				default :
					throw new AssertionError();
			}

		}
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Every cell can be edited, including those of the first row built from the original
			// value.
			return true;
		}

		@Override
		public Class<?> getColumnClass(int col) {
			switch (col) {
				case 0 :
					return String.class;
				case 1 :
					return Boolean.class;
				case 2 :
					return Boolean.class;
				case 3 :
					return String.class;
				case 4 :
					return String.class;
				case 5 :
					return String.class;
				default :
					throw new AssertionError();
			}
		}

		@Override
		public String getColumnName(int col) {
			switch (col) {
				case 0 :
					return "Value";
				case 1 :
					return "Negative Value";
				case 2 :
					return "Don't Care Value";
				case 3 :
					return "Weight";
				case 4 :
					return "Requirements (separated by commas)";
				case 5 :
					return "Description";
				default :
					throw new AssertionError();
			}

		}
	}

	private List<ValueSplitListener> listeners = new ArrayList<>();
	/**
	 * Decides in okPressed whether the split is checked for the inclusions and exclusions it
	 * requires.
	 */
	private final boolean splitValueExistsInModel;

	SplitValueDialog(Dialog owner, CartesianProductModel model, String name, Value valueToSplit
			, boolean isNegative, boolean isDontCare) {
		super(owner, "Split values for attribute " + name + ", value " + valueToSplit.value, true);
		this.model = model;
		this.attrName = name;
		this.valueToSplit = valueToSplit;
		// True when the attribute named name currently lists the value's text, computed once when
		// the dialog is built.
		this.splitValueExistsInModel = model.getAttributes().getAttributeByName(name).getSetOfValues().contains(valueToSplit.value);

		splitValuesTableData = new SplitValuesTableModel(valueToSplit, isNegative, isDontCare);
		splitValuesTable = new JTable(splitValuesTableData);
		// Multiple interval selection lets Delete remove several rows, even rows that are not next
		// to each other, in one action.
		splitValuesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		TableCellRenderer trueFalseCellRenderer = new TrueFalseCellRenderer();
		TableCellEditor trueFalseCellEditor = new TrueFalseCellEditor();

		// Columns 1 and 2 share one true/false renderer instance and one editor instance.
		TableColumn col = splitValuesTable.getColumnModel().getColumn(1);
		col.setCellRenderer(trueFalseCellRenderer);
		col.setCellEditor(trueFalseCellEditor);

		col = splitValuesTable.getColumnModel().getColumn(2);
		col.setCellRenderer(trueFalseCellRenderer);
		col.setCellEditor(trueFalseCellEditor);


		addSplitButton = new JButton("Add");
		addSplitButton.addActionListener(new ActionListener() {

			@Override public void actionPerformed(ActionEvent e) {
				addSplitValue();
			}
		});

		deleteSplitButton = new JButton("Delete");
		// Starts disabled and is then set by the selection listener below, so it follows whether
		// any row is selected.
		deleteSplitButton.setEnabled(false);
		deleteSplitButton.addActionListener(new ActionListener() {

			@Override public void actionPerformed(ActionEvent e) {
				deleteSplitValue();
			}
		});

		splitValuesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override public void valueChanged(ListSelectionEvent e) {
				// Events fired while a selection drag is still in progress are skipped; the button
				// is updated once the selection settles.
				if (e.getValueIsAdjusting())
					return;
				deleteSplitButton.setEnabled(!splitValuesTable.getSelectionModel().isSelectionEmpty());
			}
		});

		Box rightPanel = new  Box(BoxLayout.Y_AXIS);
		rightPanel.add(addSplitButton, null);
		rightPanel.add(deleteSplitButton, null);

		JButton okButton = new JButton("Ok");
		okButton.addActionListener(new ActionListener() {

			@Override public void actionPerformed(ActionEvent e) {
				okPressed();
			}
		});

		JPanel cont = new JPanel();
		cont.setLayout(new BorderLayout());
		cont.add(new JScrollPane(splitValuesTable), BorderLayout.CENTER);
		cont.add(rightPanel, BorderLayout.EAST);
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.add(okButton, null);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {

			@Override public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttonsPanel.add(cancelButton, null);
		cont.add(buttonsPanel, BorderLayout.SOUTH);

		getContentPane().add(cont);
		pack();
	}


	protected void deleteSplitValue() {
		// Commits any open cell edit first so that it is written before rows are removed and
		// indices shift.
		stopEditing();
		int [] selectedRows = splitValuesTable.getSelectedRows();
		// remove from the end so earlier indices stay valid
		for (int i = selectedRows.length -1; i >= 0; i--) {
			// Example: with rows {1, 3} selected, row 3 goes first; removing row 1 first would
			// move the old row 3 to index 2.
			splitValuesTableData.splitValues.remove(selectedRows[i]);
		}
		// Fires a full data-changed event because the removed rows need not be contiguous.
		splitValuesTableData.fireTableDataChanged();
	}


	private void addSplitValue() {
		stopEditing();
		int newIndex = splitValuesTableData.splitValues.size();
		// A new row starts with empty text and both flags false; empty text is not rejected here.
		splitValuesTableData.splitValues.add(new ValueWithDetails(new Value("", ""), false, false));
		splitValuesTableData.fireTableRowsInserted(newIndex, newIndex);
	}

	private void okPressed() {
		// Committing the open edit first means listeners see the last cell the user typed into.
		stopEditing();
		List<String> sValues = new ArrayList<>(splitValuesTableData.splitValues.size());
		for (ValueWithDetails val : splitValuesTableData.splitValues) {
			sValues.add(val.value.getValue());
		}
		// Listeners get the table's own row list, so later changes to it are visible to them.
		for (ValueSplitListener listener : listeners)
			listener.onValueSplit(splitValuesTableData.splitValues);
		if (splitValueExistsInModel) {
			final Additions additions = new ValueSplitter(model, attrName, valueToSplit.value).getRequiredAdditions();
			// When the report dialog opens, this dialog stays open; the report's Close button
			// disposes both.
			if (reportRequiredAdditions(additions))
				return;
		}
		dispose();
	}

	private boolean reportRequiredAdditions(final Additions additions) {
		// No inclusions and no exclusions means there is nothing to report, and okPressed goes on
		// to dispose the dialog.
		if (additions.getInclusions().isEmpty() && additions.getExclusions().isEmpty()) {
			return false;
		}

		// Inclusions come first, separated from the exclusions by a line break, and everything is
		// wrapped in <html> so the label renders it.
		StringBuilder message = new StringBuilder("<html>");
		if (!additions.getInclusions().isEmpty()) {
			message.append(getAdditionText(additions.getInclusions(), true));
			message.append("<br>");
		}
		if (!additions.getExclusions().isEmpty()) {
			message.append(getAdditionText(additions.getExclusions(), false));
		}
		message.append("</html>");

		new AdditionsReporterDialog(this, message.toString(), model.getParentProject()).setVisible(true);
		return true;
	}

	/**
	 * Each entry maps attribute names to tasks whose positions line up with those names. Each task
	 * is written once per split value row, followed by attrName = that split value. Example: names
	 * [A, B], task (a1, b1) and split values x, y give "A = a1,B = b1,attr = x" and "A = a1,B =
	 * b1,attr = y".
	 */
	private String getAdditionText(Map<List<String>, Set<Task>> additions, boolean include) {
		// The include flag picks the wording: inclusions read "must NOT be excluded" and
		// exclusions read "must be excluded".
		StringBuilder currentAdditions = new StringBuilder(
				"For the split values to be consistent with the original "+valueToSplit.value+" value, "
				+"the following combinations must "+(include ? "NOT " : "")+"be excluded from the model:<br>");
		for (Entry<List<String>, Set<Task>> entry : additions.entrySet()) {
			List<String> attrNames = entry.getKey();
			Set<Task> combinations = entry.getValue();
			for (Task task : combinations) {
				for (ValueWithDetails splitVal : splitValuesTableData.splitValues) {
					for (int i=0; i < task.size(); i++) {
						currentAdditions.append(attrNames.get(i)+" = "+task.getValueAt(i)+",");
					}
					currentAdditions.append(attrName+" = "+splitVal.value.value+"<br>");
				}
			}
		}
		return currentAdditions.toString();
	}



	/**
	 * Callback that receives the edited split rows when Ok is pressed, before any consistency
	 * report is shown.
	 */
	interface ValueSplitListener {
		void onValueSplit(List<ValueWithDetails> splitValues);
	}

	private void stopEditing() {
		TableUtils.stopEditing(splitValuesTable);
	}

	/**
	 * Listeners are kept and notified in registration order; a listener added twice is notified
	 * twice.
	 */
	void addValueSplitListener(ValueSplitListener listener) {
		listeners.add(listener);
	}
}

/*
 * Shows a model's coverage requirements in a table and lets the user add, edit, delete, load and
 * save them. The shared state is the coverageGoals list inside CoverageRequirementsTableModel: the
 * dialog callbacks, delete and XML load change that list directly and then fire a table event. A
 * single table model listener reacts to every such event by updating the Save button and passing
 * the list to the registered modification listeners. Editing reads the one selected row, and
 * updateRequirement later writes back to the first selected row, so the selection must not change
 * while the edit dialog is open. Saving writes every requirement to an XML file, unless the
 * license handler disables all exports.
 */
package com.ibm.focus.gui.model;

import com.ibm.focus.gui.utils.FileDialogUtil;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CoverageRequirement;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;
import com.ibm.focus.utils.XmlUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CoverageRequirementsPanel extends JPanel implements CoverageRequirementsDialog.CoverageRequirementListener {

	final Model model;
	JTable reqTable;
	private final JButton deleteButton;
	private final JButton saveReqButton;
	CoverageRequirementsTableModel tableData;

	/**
	 * Must be a JDialog or a JFrame; the dialog-opening methods cast to JFrame whenever it is not
	 * a JDialog, so any other component type fails there with a ClassCastException.
	 */
	final Component owner; 
	final String addReqDialogLabel;
	private JButton addReqButton;
	private JButton editReqButton;
	private JButton loadReqButton;
	/**
	 * Passed unchanged to every requirements dialog this panel opens.
	 */
	final boolean computeValueCombinations;

	/**
	 * Each listener is called on every table model event, not only on user edits.
	 */
	private final ArrayList<CoverageRequirementsModificationListener> listeners = new ArrayList<CoverageRequirementsModificationListener>();
	/**
	 * Extension shared by the load and save file filters.
	 */
	public static final String REQ_EXTENSION_FULL = ".ctd.req.xml";
	
	public CoverageRequirementsPanel(Model model, CoverageRequirementsTableModel data, Component owner, String label, boolean computeCombinations) {
		super(new BorderLayout());

		// Checked only when the JVM runs with assertions enabled.
		assert owner instanceof JDialog || owner instanceof JFrame;
		this.model = model;
		this.tableData = data;
		this.owner = owner;
		this.computeValueCombinations = computeCombinations;
		addReqDialogLabel = label;
		addReqButton = new JButton("Add Requirements");
		addReqButton.setMnemonic(KeyEvent.VK_A);
		addReqButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				addRequirements();
			}
		});

		editReqButton = new JButton("Edit");
		editReqButton.setMnemonic(KeyEvent.VK_E);
		// Starts disabled; the selection listener enables it only when exactly one row is
		// selected, because editRequirements reads a single selected row.
		editReqButton.setEnabled(false);
		editReqButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				editRequirements();
			}
		});

		reqTable = new JTable(data);
		reqTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// With the status column, column 0 holds the requirement object for
		// StatusTableCellRenderer, and capping its width at the row height makes it a square cell.
		if(tableData.showStatusColumn)
		{
			reqTable.getColumnModel().getColumn(0).setCellRenderer(new StatusTableCellRenderer());
			TableColumnModel tcm = reqTable.getColumnModel();
			tcm.getColumn(0).setPreferredWidth(reqTable.getRowHeight());
			tcm.getColumn(0).setMaxWidth(reqTable.getRowHeight());
		}

		deleteButton = new JButton("Delete");
		deleteButton.setEnabled(false);
		deleteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				delete();
			}
		});

		loadReqButton = new JButton("Load");
		loadReqButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				importRequirements();
			}
		});

		 saveReqButton = new JButton("Save");
		// Kept in step with the row count by the table model listener below, so Save is only
		// offered when there is something to write.
		saveReqButton.setEnabled(data.getRowCount() != 0);
		saveReqButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				try {
					exportRequirements();
				} catch (LimitedVersionExceptions.LimitedExportException e1) {
					GeneralExceptionHandler.showErrorMessageDialog(CoverageRequirementsPanel.this, e1.getMessage());
				}
			}
		});

		Box reqButtonPanel = new Box(BoxLayout.Y_AXIS);
		reqButtonPanel.add(addReqButton);
		reqButtonPanel.add(editReqButton);
		reqButtonPanel.add(deleteButton);
		reqButtonPanel.add(loadReqButton);
		reqButtonPanel.add(saveReqButton);

		reqTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) // changes are still in progress
					return;

				// enable/disable "Delete" button according to the element selection
				deleteButton.setEnabled(!reqTable.getSelectionModel().isSelectionEmpty());
				editReqButton.setEnabled(reqTable.getSelectedRowCount() == 1);
			}
		});
		
		tableData.addTableModelListener(new TableModelListener() {
			
			@Override
			public void tableChanged(TableModelEvent e) {
				// The listeners receive the live coverageGoals object, so they see later changes
				// to it as well.
				saveReqButton.setEnabled(tableData.getRowCount() != 0);
		    	for(CoverageRequirementsModificationListener listener : listeners)
		    		listener.onRequirementsChanged(tableData.coverageGoals);
			}
		});

		setBorder(BorderFactory.createTitledBorder("Select requirements"));
		add(reqButtonPanel, BorderLayout.EAST);
		add(new JScrollPane(reqTable), BorderLayout.CENTER);
		
	}

	/**
	 * Opens the dialog in add mode; new requirements come back asynchronously through
	 * onRequirementAdded, which appends them.
	 */
	void addRequirements() {
		CoverageRequirementsDialog requirementsDialog;
		if (owner instanceof JDialog)
			requirementsDialog = new PositiveCoverageRequirementsDialog((JDialog)owner, this.model, addReqDialogLabel, computeValueCombinations);
		else
			requirementsDialog = new PositiveCoverageRequirementsDialog((JFrame)owner, this.model, addReqDialogLabel, computeValueCombinations);
		requirementsDialog.addCoverageRequirementListener(this);
		requirementsDialog.setVisible(true);
	}
	
	void editRequirements()
	{
		// The selected view row is used directly as the list index; getSelectedRow returns the
		// first selected row.
		CoverageRequirement req = tableData.coverageGoals.get(reqTable.getSelectedRow());
		int selectedCoverageGoal = req.getCoverageGoal();
		int[] validSelectedIndices = req.getValidRequirementAttributesIndices();
		CoverageRequirementsDialog requirementsDialog;
		if (owner instanceof JDialog)
			requirementsDialog = new PositiveCoverageRequirementsDialog((JDialog)owner, this.model, addReqDialogLabel, computeValueCombinations, true, selectedCoverageGoal, validSelectedIndices);
		else
			requirementsDialog = new PositiveCoverageRequirementsDialog((JFrame)owner, this.model, addReqDialogLabel, computeValueCombinations, true, selectedCoverageGoal, validSelectedIndices);
		requirementsDialog.addCoverageRequirementListener(this);
		requirementsDialog.setVisible(true);

	}

	private void delete() {
		int[] selectedRows = reqTable.getSelectedRows();

		// confirm delete selected attributes
		int userReply = JOptionPane.showOptionDialog(
				this,
				String.format("Are you sure you want to delete %s?", selectedRows.length == 1 ? "this requirement" : "these requirements"),
				"delete requirements",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);
		// Any answer other than Yes, including closing the dialog, leaves the list unchanged.
		if (userReply != JOptionPane.YES_OPTION)
			return;
		// sort indexes to prevent shift problems
		Arrays.sort(selectedRows);

		// delete them. notice we do in descending order so the indexes won't shift before delete
		for (int i = selectedRows.length - 1 ; i >= 0 ; i--)
			tableData.coverageGoals.remove(selectedRows[i]);

		// A full data-changed event is used because the removed rows need not be contiguous; it
		// also notifies the modification listeners.
		tableData.fireTableDataChanged();
	}

	private void importRequirements() {
		JFileChooser reqFileChooser = new JFileChooser(model.getDir());
		reqFileChooser.setDialogTitle("Select a file");
		// Removing the accept-all filter means only files with the requirements extension are
		// listed.
		reqFileChooser.removeChoosableFileFilter(reqFileChooser.getAcceptAllFileFilter());
		reqFileChooser.addChoosableFileFilter(new CoverageRequirementsPanel.CtdRequirementsFileFilter());
		int returnVal = reqFileChooser.showOpenDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			// user canceled file open
			return;
		}
		File chosenFile = reqFileChooser.getSelectedFile();

		// open a dialog for selecting add or replace
		boolean replace = false;
		// The Add/Replace question is asked only when rows exist; with an empty table, appending
		// and replacing give the same result.
		if (!tableData.coverageGoals.isEmpty())
		{
			int option = JOptionPane.showOptionDialog(
					this,
					"Add or replace?", "How to import?",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null,
					new String[]{ "Add", "Replace" }, "Add");
			if (option == JOptionPane.CLOSED_OPTION)
				return;

			// The returned option is an index into the button array, so 0 means Add and 1 means
			// Replace; closing the dialog cancels the whole import.
			replace = option == 1;
		}
		// start waiting mode
		Cursor origCursor = this.getCursor();
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		try {
			Document doc = XmlUtils.parseDocument(chosenFile);

			// getting the root element of the requirements doc
			Element queryElement = doc.getDocumentElement();
			Node node = queryElement.getFirstChild();
			// Requirements are collected in this local collection and handed over only after the
			// whole file has parsed. Any failure part way through therefore leaves the table
			// untouched. The cast requires the model to be a CartesianProductModel.
			CoverageRequirements requirments = new CoverageRequirements((CartesianProductModel)this.model);
			while (node != null )
			{
				// Non-element children of the root, such as whitespace text and comments, are
				// skipped. Any element whose name does not match aborts the import. The root
				// element's own name is not checked.
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					Element elem = (Element)node;
					if (!elem.getNodeName().equalsIgnoreCase(getXMLNodeName()))
						throw new InvalidFileException("CTD requirements", "unexpected type in XML file: " + elem.getNodeName());

					CoverageRequirement req = null;
					try {
						req = readXML(elem);
					} catch(IllegalArgumentException e) {
						GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
						// Returning here still runs the finally block, so the wait cursor is
						// restored.
						return;
					}
					requirments.add(req);
				}
				node = node.getNextSibling();
			}
			addRequirements(requirments, replace);

		} catch (InvalidFileException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.toString());
			return;
		} catch (IOException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.toString());
			return;
		} finally {
			// end waiting mode
			this.setCursor(origCursor);
		}
	}

	/**
	 * Package-private hook used by importRequirements to turn one XML element into a requirement.
	 */
	CoverageRequirement readXML(Element elem) throws InvalidFileException {
		return new CoverageRequirement(elem, (CartesianProductModel)model);
	}

	private void exportRequirements() throws LimitedVersionExceptions.LimitedExportException {
	
		// The check runs before any dialog is shown. The exception propagates to the Save button's
		// listener, which reports it.
		if (Registry.getLicenseHandler().disableAllExports()) {
			throw new LimitedVersionExceptions.LimitedExportException(Registry.getLicenseHandler());
		}
		
		// start waiting mode
		Cursor origCursor = this.getCursor();
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		try
		{
			JFileChooser reqFileChooser = new JFileChooser(model.getDir());
			reqFileChooser.removeChoosableFileFilter(reqFileChooser.getAcceptAllFileFilter());
			reqFileChooser.addChoosableFileFilter(new CtdRequirementsFileFilter());
			File chosenFile = FileDialogUtil.verifySaveDialog(reqFileChooser, this);
			// Returning here also restores the cursor through the outer finally.
			if (chosenFile == null) {
				// user canceled file open
				return;
			}

			// The inner finally closes the writer even when XML building or printing fails; such
			// an IOException is then reported by the outer catch.
			BufferedWriter bw = new BufferedWriter(new FileWriter(chosenFile));
			try
			{
				// The header is written first with the file title, then a document whose root
				// holds one child per requirement, in table order.
				XmlUtils.writeHeader(bw, getXMLFileTitle());
				Document reqDoc = XmlUtils.getNewDocument();

				Element ctdElem = reqDoc.createElement(getXMLName());
				for(CoverageRequirement req : tableData.coverageGoals)
				{
					ctdElem.appendChild(req.toXml(reqDoc, null));
				}
				reqDoc.appendChild(ctdElem);
				XmlUtils.printWithFormat(reqDoc, bw, true);
			}
			finally
			{
				bw.close();
			}
		}
		catch (IOException e)
		{
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
		}
		finally {
			// stop waiting mode
			this.setCursor(origCursor);
		}
	}

	/**
	 * Export uses the names below, while import checks child elements only against getXMLNodeName.
	 */
	String getXMLFileTitle() {
		return "focus-ctd-requirements"; 
	}

	String getXMLName() {
		return "focus-ctd-requirement";
	}

	String getXMLNodeName() {
		return CoverageRequirement.getXMLNodeName();
	}

	@Override
	public void onRequirementAdded(CoverageRequirements reqs) {
		// Requirements coming from the add dialog are always appended, never replacing existing
		// rows.
		addRequirements(reqs, false);
	}

	@Override
	public void onRequirementUpdated(CoverageRequirement req) {
		updateRequirement(req);
	}

	/**
	 * Example: with 3 existing rows and 2 new ones, oldIndex is 3 and rows 3 to 4 are reported as
	 * inserted.
	 */
	public void addRequirements(CoverageRequirements reqs, boolean replace) {
		if (replace)
			tableData.coverageGoals.clear();
		int oldIndex = tableData.coverageGoals.size();

		for(CoverageRequirement req : reqs) {
			tableData.coverageGoals.add(req);
		}

		// oldIndex is the row count before the append; after a replace the whole table is refreshed.
		if (replace)
			tableData.fireTableDataChanged();
		else
			tableData.fireTableRowsInserted(oldIndex, tableData.coverageGoals.size() - 1);
	}
	
	void updateRequirement(CoverageRequirement req) {
		// Relies on the row that was selected when the edit dialog opened still being the first
		// selected row.
		int updatedIndex = reqTable.getSelectedRows()[0];
		tableData.coverageGoals.set(updatedIndex, req);
		tableData.fireTableRowsUpdated(updatedIndex, updatedIndex);
	}
	
	@Override  
	public void setEnabled(boolean enabled) {
		// On enable, the button states are worked out again from the current selection and row
		// count, using the same rules as the listeners. On disable, all buttons are turned off.
		if(enabled)
		{
			this.deleteButton.setEnabled(!reqTable.getSelectionModel().isSelectionEmpty());
			this.saveReqButton.setEnabled(tableData.getRowCount() != 0);
			this.editReqButton.setEnabled(reqTable.getSelectedRowCount() == 1);
		}
		else
		{
			this.deleteButton.setEnabled(false);	
			this.saveReqButton.setEnabled(false);
			this.editReqButton.setEnabled(false);
		}
		reqTable.setEnabled(enabled);
		addReqButton.setEnabled(enabled);
		loadReqButton.setEnabled(enabled);
	}

	/**
	 * Notified with the whole requirements list after every table model change.
	 */
	public interface CoverageRequirementsModificationListener
	{
		public void onRequirementsChanged(CoverageRequirements coverageRequirements);
	}
	
	/**
	 * The panel mutates coverageGoals directly and then fires the matching event itself.
	 */
	public static class CoverageRequirementsTableModel extends AbstractTableModel {

	    CoverageRequirements coverageGoals;
	    final String[] columnNames;
	    final boolean showStatusColumn;

	    public CoverageRequirementsTableModel(CoverageRequirements coverageGoals, String[] columnNames, boolean showStatusColumn) {
	        this.coverageGoals = coverageGoals;
	        this.showStatusColumn = showStatusColumn;
	        // Example: the names {"Attributes", "Goal", "Tuples"} become {"", "Attributes",
	        // "Goal", "Tuples"}, with the status column first.
	        if(showStatusColumn) {
	        	this.columnNames = new String[columnNames.length + 1];
		        this.columnNames[0] = "";
		        for(int i = 0; i < columnNames.length; i++)
		        	this.columnNames[i + 1] = columnNames[i];
	        }
	        else
	        	this.columnNames = columnNames;
	    }

	    @Override
	    public int getRowCount() {
	    	// A null list is shown as an empty table.
	    	if(coverageGoals == null)
	    		return 0;
	        return coverageGoals.size();
	    }

	    @Override
	    public int getColumnCount() {
	        return columnNames.length;
	    }

	    @Override
	    public Object getValueAt(int rowIndex, int columnIndex) {
	        CoverageRequirement req = coverageGoals.get(rowIndex);
	        // Without the status column, the columns are 0 names, 1 goal and 2 tuple count. With
	        // it, everything shifts right by one and the tuple count falls to the default branch.
	        // A tuple count of 0 shows the estimate, e.g. "120 (upper limit)"; otherwise the count
	        // is grouped, e.g. 12345 becomes "12,345".
	        switch (columnIndex   ) {
	            case 0:
	            	if(showStatusColumn)
	            		return req;
	            	else
	            		return req.getNames();
	            case 1:
	            	if(showStatusColumn)
	            		return req.getNames();
	            	else 
	            		return req.getCoverageRequirementGoal();
	            case 2:
	            	if(showStatusColumn)
	            		return req.getCoverageRequirementGoal();
	            	else if (req.numberOfValueTuples == 0)
	            		return String.format("%d (upper limit)", req.getEstimatedNumberOfValueTuples());
	            	else
	            		return new DecimalFormat("#,###").format(req.numberOfValueTuples);
	            default:
	            	if (req.numberOfValueTuples == 0)
	            		return String.format("%d (upper limit)", req.getEstimatedNumberOfValueTuples());
	            	return new DecimalFormat("#,###").format(req.numberOfValueTuples);
	        }
	    }

	    @Override
		public String getColumnName(int col) {
	    	// Columns beyond the names array get an empty header rather than an exception.
	    	return col < columnNames.length ? columnNames[col] : "";
	    }  
	
	    @Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
	            // Cells are read-only; rows change only through the panel's buttons and dialogs.
	            return false;
	    }
	}

	public static class CtdRequirementsFileFilter extends FileDialogUtil.ExtensionFileFilter {
		public CtdRequirementsFileFilter() {
			// add file extension
			super(REQ_EXTENSION_FULL, "CTD requirements file");
		}
	}
	
	/**
	 * Duplicates are not filtered, so a listener added twice is called twice per change.
	 */
	public void addCoverageRequirementsModificationListener(CoverageRequirementsModificationListener listener)
	{
		listeners.add(listener);
	}

	void removeCoverageRequirementsModificationListener(CoverageRequirementsModificationListener listener)
	{
		listeners.remove(listener);
	}

}

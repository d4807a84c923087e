/*
 * Builds a window with one tab per path report, good path always and bad path only when a report
 * is given, each listing removed tests on the left and the tests that explain the selected one on
 * the right, with matched attribute cells highlighted. Selecting a left row runs
 * explainSelectedTest, which clears and refills the right table through the shared
 * MatchedCellMarker renderer. The export buttons build data for the selected tab's report,
 * optionally narrowed to a line-number range, and pass it to an ExplanationExporterGUI in HTML or
 * CSV format.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.ExplanationData;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.gui.export.ExporterGUI;
import com.ibm.focus.gui.export.ExporterHolder;
import com.ibm.focus.gui.utils.GraphicalProgressMonitor;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.ScrollPanelwithWaterMark;
import com.ibm.focus.gui.utils.SortedTableModel;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.tasks.EnhanceSelectTask;
import com.ibm.focus.reports.ExplainRemovedTestExporter;
import com.ibm.focus.reports.ExplainRemovedTestsReport;
import com.ibm.focus.utils.IProgressListener;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;
import com.ibm.focus.utils.SortedTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows, for each removed test, the tests that explain its removal, for the good path and
 * (if present) the bad path, and allows exporting the explanations.
 */
public class ExplainRemovedTestsGUI extends UIUtil.CenteredFrame implements ExporterHolder {
    public static final String REPORT_NAME = "Explain Removed Tests";
    /** message string to add a column */
    private final String FILE_NAME_TITLE_LABEL = "File Name";
 

	/** message string to add a column */
	private final String LINE_NUMBER_TITLE_LABEL = "Line Number";
	/** good and bad path tab panels */
	private JSplitPane splitPaneGoodPath = null;
	private JSplitPane splitPaneBadPath = null;
	/** everything is placed in this JPanel */
	private JPanel contPane = null;
	/** container for export buttons */
	private JPanel buttonsPanel = new JPanel();
	/** the tabbed pane holding the good and bad path tabs */
	private final JTabbedPane tabs = new JTabbedPane();
	/**
	 * contains information about which tests explain the removed tests of the good path.
	 */
	private ExplainRemovedTestsReport explainingGoodReport;
	/** same as above report, applied to bad path */
	private ExplainRemovedTestsReport explainingBadReport;
	/** button export to html */
	private final JButton button = new JButton("Export");
	/** button export to csv */
	private final JButton expCSVButton = new JButton("Export to CSV");
	/** cartesian product model */
	private final CartesianProductModel model;
	/** progress monitor for export operation*/
    private final IProgressListener monitor;
	/** indicated if calculating the explanaions failed */
	private boolean errorOnExplain = false;

	/**
	 * The entry point to this GUI
	 * 
	 * @param goodReport
	 * @param badReport
	 */
	public ExplainRemovedTestsGUI(CartesianProductModel model, ExplainRemovedTestsReport goodReport,
			ExplainRemovedTestsReport badReport) {
		super(REPORT_NAME);
		
		// Created once and reused by every export; getExportData sets its maximum and completes it
		// on each run.
		monitor = new GraphicalProgressMonitor(this, REPORT_NAME, "", 10L);
		this.model = model;

		explainingGoodReport = goodReport;
		explainingBadReport = badReport;

		setPreferredSize(new Dimension(1000, 800));

		JMenu helpMenu = new JMenu("Help");
		JMenuItem helpItem = new JMenuItem(REPORT_NAME);
        helpItem.addActionListener(new HelpItem("explainRemovedTests", this));
		helpMenu.add(helpItem);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);

		// A null panel means explaining the first removed test failed and its error dialog was
		// already shown; the constructor then stops early, so the frame is neither filled nor made
		// visible.
		splitPaneGoodPath = preparePathPanel(explainingGoodReport);
		if (splitPaneGoodPath == null) return;
		initPaneTab(explainingGoodReport, splitPaneGoodPath, "Good Path");

		// Without a bad-path report only one tab exists, so tab index 0 is always the good path.
		if (explainingBadReport != null) {
			splitPaneBadPath = preparePathPanel(explainingBadReport);
			if (splitPaneBadPath == null) return;
			initPaneTab(explainingBadReport, splitPaneBadPath, "Bad Path");
		}
		
		add(tabs, BorderLayout.CENTER);
		setVisible(true);
		// Adding tabs to contPane moves it out of the frame's default content pane. contPane must
		// exist before prepareExporter runs, because that method adds the button row to its bottom
		// edge.
		contPane = new JPanel(new BorderLayout());
		contPane.setOpaque(true);
		contPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		contPane.add(tabs, BorderLayout.CENTER);
		setContentPane(contPane);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		prepareExporter();
		pack();
	}

	private void initPaneTab(ExplainRemovedTestsReport explainingReport,
			JSplitPane splitPaneReport, String path) {
		// With no removed tests, a placeholder message replaces the split pane, although the split
		// pane was still built.
		if (explainingReport.getRemovedTests().size() == 0)
			tabs.add(path, getEmptySplitPath("No tests were removed"));
		else
			tabs.add(path, splitPaneReport);

	}

	/**
	 * Both exporters share one extra-column list, File Name then Line Number, placed before the
	 * model attributes. If either constructor throws LimitedExportException, the rest of the block
	 * is skipped and buttonsPanel is never added to contPane, so no export button shows even when
	 * the HTML button was already put in the panel.
	 */
	private void prepareExporter() {
		try {
			ArrayList<String> additionalAttributesNotInModel = new ArrayList<String>();
			additionalAttributesNotInModel.add(FILE_NAME_TITLE_LABEL);
			additionalAttributesNotInModel.add(LINE_NUMBER_TITLE_LABEL);
			ExplanationExporterGUI explanationExporterGui = new ExplanationExporterGUI(
					additionalAttributesNotInModel, model
							.getParentProject(), true, FormatType.html);

			button.addActionListener(
						new ExplainExporterActionListener(
								explanationExporterGui));
			buttonsPanel.add(button);
			
			ExplanationExporterGUI exporterToCSVGui = new ExplanationExporterGUI(
					additionalAttributesNotInModel, model
							.getParentProject(), true, FormatType.csv);
			
			expCSVButton.addActionListener(new ExplainExporterActionListener(exporterToCSVGui));
			buttonsPanel.add(expCSVButton);
			contPane.add(buttonsPanel, BorderLayout.PAGE_END);
		} catch (LimitedVersionExceptions.LimitedExportException e) {
			// Limited exceptions are handled silently and no export buttons are added
		}					
	}

	private JTextArea getEmptySplitPath(String message) {
		Font font = new Font("Verdana", Font.BOLD, 20);
		JTextArea textArea = new JTextArea(5, 30);
		textArea.setFont(font);
		textArea.setForeground(Color.BLACK);
		textArea.setText(message);
		textArea.setEditable(false);
		return textArea;
	}

	/**
	 * Build the removed tests / explaining tests panel for one path.
	 * @param explainRedundantTestsReport 
	 * @return the split pane, or null if explaining the first test failed
	 */
	private JSplitPane preparePathPanel(ExplainRemovedTestsReport explainRedundantTestsReport) {
		List<EnhanceSelectTask> removedTests = explainRedundantTestsReport.getRemovedTests();
        List<String> modelNameWithLineNumbers = new ArrayList<String>();

		// Both tables share this column layout: file name (string), line number (int), then every
		// model attribute in model order with its computed type. Names and types must stay
		// index-aligned.
		modelNameWithLineNumbers.add(FILE_NAME_TITLE_LABEL);
		modelNameWithLineNumbers.add(LINE_NUMBER_TITLE_LABEL);
		modelNameWithLineNumbers.addAll(model.getAttributes().getNames());
        
        List<SortedTable.EntryType> entryTypes = new ArrayList<SortedTable.EntryType>();

		entryTypes.add(SortedTable.EntryType.STRING);
		entryTypes.add(SortedTable.EntryType.INT);
        entryTypes.addAll(SortedTable.computeColumnTypes(model.getAttributes().getTypes(model.getAttributes().getNames())));
		
		SortedTable<EnhanceSelectTask> removedTestsSortedTable = new SortedTable<EnhanceSelectTask>(
                modelNameWithLineNumbers, entryTypes);
		
        // Only the left table is filled here; the right one starts empty and is filled by
        // explainSelectedTest.
        removedTestsSortedTable.addAll(removedTests);
        
        SortedTable<EnhanceSelectTask> explainingTestsTable = new SortedTable<EnhanceSelectTask>(modelNameWithLineNumbers, entryTypes);
		  
        SortedTableModel<EnhanceSelectTask> removedTestsTableModel=new SortedTableModel<EnhanceSelectTask>(removedTestsSortedTable);
        SortedTableModel<EnhanceSelectTask> explainingTestsTableModel=new SortedTableModel<EnhanceSelectTask>(explainingTestsTable);
        
    	// One renderer links both tables: it finds the selected removed test in the left table and
    	// holds the cell marks for rows of the right table, so this same object is passed to
    	// explainSelectedTest.
    	final MatchedCellMarker myRenderer = new MatchedCellMarker(explainingTestsTable, removedTestsSortedTable);

    	final TasksTable<EnhanceSelectTask> leftTable = new TasksTable<EnhanceSelectTask>(removedTestsTableModel, 
    		null, null, model.getAttributes(), Registry.getLicenseHandler().isWatermarked());
        final TasksTable<EnhanceSelectTask> rightTable = new TasksTable<EnhanceSelectTask>( explainingTestsTableModel, 
                null, null, model.getAttributes(), Registry.getLicenseHandler().isWatermarked());
		// Single selection keeps one removed test explained at a time; the right table only
		// displays results, so row selection is turned off there.
		leftTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);	
		rightTable.setRowSelectionAllowed(false);
		rightTable.setDefaultRenderer(Object.class,myRenderer);
	
		JScrollPane lPane = new ScrollPanelwithWaterMark(leftTable);
		JScrollPane rPane = new ScrollPanelwithWaterMark(rightTable);
	

		//Add listeners to update the table when something is selected
		leftTable.addRowSelectionListener(new TasksTable.RowSelectionListener(){

			// A failure is shown as a dialog and recorded in errorOnExplain instead of being
			// thrown, since this listener method declares no checked exception.
			public void onRowsSelectionChanged() {
				try {
					explainSelectedTest(explainRedundantTestsReport, leftTable.getSelectedRow(), myRenderer);
				} catch (ErrorMessageException e) {
					e.showMessageDialog(ExplainRemovedTestsGUI.this);
					ExplainRemovedTestsGUI.this.errorOnExplain = true;
				}
			}			
		});

		// Selecting row 0 explains the first removed test at once, so the right table is filled
		// when the tab first appears; the errorOnExplain check below relies on that explanation
		// having run during this call.
		if (removedTests.size() != 0)
			leftTable.changeSelection(0, 0, false, false);

		if (errorOnExplain == true)
		return null;

		TitledBorder lineBorder;
		
		lineBorder = BorderFactory.createTitledBorder("Removed tests");
		lPane.setBorder(lineBorder);
		
		lineBorder = BorderFactory.createTitledBorder("Explaining tests");
		rPane.setBorder(lineBorder);
		
		JSplitPane splitPanePath = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,	lPane, rPane);
		splitPanePath.setPreferredSize(new Dimension(1500, 1200));
		// The resize weight is the right table's share of all columns, and the cast avoids integer
		// division. For example, 7 columns on each side gives 7 / 14 = 0.5, so extra width is
		// split evenly.
		double splitRatio = (double)rightTable.getColumnCount() /(rightTable.getColumnCount() + leftTable.getColumnCount());
		splitPanePath.setResizeWeight(splitRatio);
		
		return splitPanePath;

	}

	/**
	 * explain the selected redundant test (if any)
	 * 
	 * @param explainRedundantTestsReport
	 * @param selectedIndex
	 * @param myRenderer
	 * @throws ErrorMessageException
	 */
	private void explainSelectedTest(ExplainRemovedTestsReport explainRedundantTestsReport,
			int selectedIndex, MatchedCellMarker myRenderer) throws ErrorMessageException {
		/* removed tests may be 0 */
		if (explainRedundantTestsReport.getRemovedTests().size() == 0)
			return;   			

		// The wait cursor is restored in the finally block, so an exception still leaves the
		// original cursor.
		Cursor saveCursor = getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {

		int selectedTestIndex = selectedIndex;
		// -1 means no row is selected; in that case the first removed test is explained.
		if (selectedTestIndex == -1)
			selectedTestIndex = 0;

		// Clearing the right table and all marks first keeps the previous selection's results from
		// mixing with the new ones.
		myRenderer.resetData();
		SortedTable<EnhanceSelectTask> explainingTests = myRenderer.getExplainingTestsSortedTable();

		EnhanceSelectTask userSelectedTest = myRenderer.getRemovedTest(selectedTestIndex);
		HashMap<EnhanceSelectTask, Set<Integer>> cellsToMark = explainRedundantTestsReport.explainRemovedTest(userSelectedTest);
		// Only tests with at least one matched attribute become rows, but marks are recorded for
		// every returned test. A null map leaves the right table empty.
		if (cellsToMark != null) {
			for (EnhanceSelectTask test : cellsToMark.keySet()) {
				if (cellsToMark.get(test).size() > 0)//filtering empty tests
					explainingTests.getTableData().add(test);		
			}

			for (EnhanceSelectTask test : cellsToMark.keySet()) {
				myRenderer.insertExplanation(test, cellsToMark.get(test));
			}
		}

		explainingTests.refresh();
		} finally {
			setCursor(saveCursor);
		}
	}    

	/**
	 * Explains each requested line number with its own explainSelectedTests call and merges the
	 * results into one map keyed by removed test; a later entry for the same key replaces an
	 * earlier one. The loop stops when the monitor is canceled, and whatever was collected so far
	 * is still returned. The finally block completes the monitor even when explaining throws.
	 */
	public ExporterData getExportData(ArrayList<Integer> numbers, List<String> additionalAttributesNotInModel,
			boolean areAddionalAttributesInBeginning) throws ErrorMessageException {
		boolean isGoodPath = isGoodPathSelectedTab();
		ExplainRemovedTestsReport currentReport;
		if (isGoodPath)
			currentReport = explainingGoodReport;
		else
			currentReport = explainingBadReport;
		
		HashMap<EnhanceSelectTask,HashMap <EnhanceSelectTask, Set<Integer>>> explanationSet = 
			new HashMap<EnhanceSelectTask,HashMap <EnhanceSelectTask, Set<Integer>>>();
		
		monitor.onMaximumUpdated(numbers.size());
		try {
		for (int i = 0; (i < numbers.size()) && (!monitor.isCanceled()); i++) {
			ArrayList<Integer> singleTaskList = new ArrayList<Integer>();
			singleTaskList.add(numbers.get(i));
			HashMap<EnhanceSelectTask, HashMap<EnhanceSelectTask, Set<Integer>>>
				markings = currentReport.explainSelectedTests(singleTaskList);
			for (EnhanceSelectTask task : markings.keySet()) {
				explanationSet.put(task, markings.get(task));
			}
		}
		String fileNames = currentReport.getTasksFileNames();
		ExplanationData data = new ExplanationData(explanationSet, currentReport,
				additionalAttributesNotInModel, areAddionalAttributesInBeginning, fileNames);
		return data;
		} finally {
			monitor.onCompletion();
		}
	}

	/**
	 * Index 0 is the good path tab because that tab is always added first.
	 */
	private boolean isGoodPathSelectedTab() {
		if (tabs.getSelectedIndex() == 0)
			return true;
		return false;
	}
 
	/**
	 * class to mark cells that matched between two different rows
	 * together with the insertion of indices into the marking
	 *
	 */
	public class MatchedCellMarker extends DefaultTableCellRenderer {
		/**
		 * for each test T (in testsToMark),
		 * testsToCellMarks holds a set of integers. Each element e in this set implies that there was a match
		 * between two rows for attribute e.
		 */
		HashMap <EnhanceSelectTask, Set<Integer>> testsToCellMarks = new HashMap<EnhanceSelectTask, Set<Integer>>();
		/**
		 * The right-hand table whose rows are rendered; a mark is looked up by using a row index
		 * into its data.
		 */
		private final SortedTable<EnhanceSelectTask> testsToMark;
		/**
		 * The left table, used only to find the removed test at a selected row.
		 */
		private final SortedTable<EnhanceSelectTask> removedTestsTable;
		/**
		 * column index of the first model attribute; the columns before it are file name and line number
		 */
		int indexOfFirstModelAttributeColumnInTable = 2;

		public MatchedCellMarker(SortedTable<EnhanceSelectTask> explainingTestsTable,
				SortedTable<EnhanceSelectTask> removedTestsTable) {
			this.testsToMark = explainingTestsTable;
			this.removedTestsTable = removedTestsTable;
		}

		public EnhanceSelectTask getRemovedTest(int selectedTestIndex){
			return removedTestsTable.getSelectedData(selectedTestIndex);
		}
		
		public SortedTable<EnhanceSelectTask> getExplainingTestsSortedTable(){
			return testsToMark;
		}
		
		public void resetData() {
			testsToMark.getTableData().clear();
			testsToCellMarks.clear();
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			// The two leading columns are subtracted to get the attribute index, so column 5
			// becomes index 3. File name and line number cells always get the table background. An
			// attribute cell is highlighted when its index is in its row's marks, and it is left
			// unchanged when the row's test has no marks entry.
			int correspondingModelAttributeIndex = column - indexOfFirstModelAttributeColumnInTable;
			Component cellRenderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
					correspondingModelAttributeIndex);

			if (column < indexOfFirstModelAttributeColumnInTable){
				cellRenderer.setBackground(table.getBackground());
			}
			else{
				// The row number is used directly as an index into the table data, so this relies
				// on the data order matching the displayed row order.
				Set<Integer> attributeIndices = testsToCellMarks.get(testsToMark.getTableData().get(row));
				if (attributeIndices != null) {
					if (attributeIndices.contains(correspondingModelAttributeIndex))
						cellRenderer.setBackground(new Color(31, 190, 214));
					else
						cellRenderer.setBackground(table.getBackground());
				}
			}
			return cellRenderer;
		}

		/**
		 * Stores each report index shifted up by one and merges it with any earlier marks for the
		 * same test. For example, report index 0 is stored as 1, which the renderer matches at
		 * table column 1 + 2 = 3.
		 */
		public void insertExplanation(EnhanceSelectTask test, Set<Integer> indicesToAdd) {
			Set<Integer> indices = testsToCellMarks.get(test);
			if(indices == null){
				indices = new HashSet<Integer>();
				testsToCellMarks.put(test, indices);
			}
			for (Integer index : indicesToAdd) {
				indices.add(index + 1);
			}
		}
	}
	
	/**
	 * Export dialog wrapper that also carries the extra column names and whether they come first;
	 * the action listener passes both to getExportData. Each instance creates a new
	 * ExplainRemovedTestExporter for the project's model in the requested format.
	 */
	private class ExplanationExporterGUI extends ExporterGUI{

		private ArrayList<String> attributesNotInModel = null;
		private boolean areAddionalAttributesInBeginning = true;
		
		private ExplanationExporterGUI(ArrayList<String> attributesNotInModel, CartesianProductModelProject workingProj,
				boolean areAddionalAttributesInBeginning, FormatType exporterFormat) throws LimitedVersionExceptions.LimitedExportException {
			super(ExplainRemovedTestsGUI.this, workingProj, CartesianProductModelProject.ModelProjectArtifactType.EXPLANATIONS_REPORTS,
					new ExplainRemovedTestExporter(workingProj.getModel(), exporterFormat), ExplainRemovedTestsGUI.this);
			this.attributesNotInModel = attributesNotInModel;
			this.areAddionalAttributesInBeginning = areAddionalAttributesInBeginning;
		}
		
		public List<String> getAttributesNotInModel(){
			return attributesNotInModel;
		}
		
		public boolean areAddionalAttributesInBeginning(){
			return areAddionalAttributesInBeginning;
		}
	}

	public ExporterData getExportData() {
		return null;
	}
	
	/**
	 * Collects the line numbers of the selected tab's removed tests, may narrow them to a range,
	 * builds the export data and hands it to the exporter GUI. An ErrorMessageException raised
	 * while building is shown as a dialog.
	 */
	private class ExplainExporterActionListener implements ActionListener {
		ExplanationExporterGUI explainationExporterGui;
	
		public ExplainExporterActionListener(ExplanationExporterGUI explainationExporterGui){
			this.explainationExporterGui = explainationExporterGui; 
		}
				
		public void actionPerformed(ActionEvent e) {
			ArrayList<Integer> numbers = new ArrayList<Integer>();
			boolean isGoodPath = (tabs.getSelectedIndex() == 0);
			if (isGoodPath) { 
				for (EnhanceSelectTask test : explainingGoodReport
					.getRemovedTests()) {
					numbers.add(test.getLineNumber());
				}
			} else {
				for (EnhanceSelectTask test : explainingBadReport
					.getRemovedTests()) {
					numbers.add(test.getLineNumber());
				}
			}

			// At 50 or more removed tests the user chooses: Yes opens the range dialog, No exports
			// all of them, and Cancel aborts. Closing the dialog returns CLOSED_OPTION, which
			// matches neither check below, so it exports everything just like No.
			if(numbers.size() >= 50){
				int ans = JOptionPane.showOptionDialog(ExplainRemovedTestsGUI.this,
					"The export process might take long.\nDo you wish to select a several tests instead?\n(select 'No' to export all removed tests)",
					"Export Removed tests report", JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, null, null);

				if (ans == JOptionPane.CANCEL_OPTION)
					return;
				if (ans == JOptionPane.YES_OPTION) {		
					numbers = updatedSelectedNemberSelectionDialog(numbers);
					if(numbers == null){
						return;
					}
				}
			}	
			
			try {
				explainationExporterGui.export(getExportData(numbers, explainationExporterGui.getAttributesNotInModel(),
					explainationExporterGui.areAddionalAttributesInBeginning()));		
			} catch (ErrorMessageException e1) {
				e1.showMessageDialog(ExplainRemovedTestsGUI.this);
			}
		}
	
		/**
		 * One panel with two text fields is reused on each retry, so earlier input stays in the
		 * fields. The loop repeats until the range holds at least one line number or the user
		 * cancels, and the title shows the largest line number in the list.
		 */
		private ArrayList<Integer> updatedSelectedNemberSelectionDialog(ArrayList<Integer> lineNumbers){
			JTextField field1 = new JTextField("");
			JTextField field2 = new JTextField("");
			JPanel panel = new JPanel(new GridLayout(0,1));
			panel.add(new JLabel("From Line Number (including):"));
			panel.add(field1);
			panel.add(new JLabel("To Line Number (including):"));
			panel.add(field2);
			
			int max = -1;
			for(int lineNumber : lineNumbers){
				if(lineNumber > max){
					max = lineNumber;
				}
			}
			ArrayList<Integer> selectedTests = new ArrayList<Integer>();
			while(selectedTests.size() == 0){
				int result = JOptionPane.showConfirmDialog(ExplainRemovedTestsGUI.this, panel, 
						"Select a range between 1 and " + max, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				if(result!=JOptionPane.OK_OPTION){//cancel 
					return null;
				}
				// null signals unparsable input, whose dialog was already shown. An empty list
				// means a valid range matched nothing, for example 200 to 300 when the largest
				// line number is 150.
				selectedTests = getTestsInRange(lineNumbers, field1.getText(), field2.getText());
				if(selectedTests == null){//bad input was made, re-display the panel
					selectedTests = new ArrayList<Integer>();
					continue;
				}
				
				if(selectedTests.size() == 0){
					JOptionPane.showOptionDialog(ExplainRemovedTestsGUI.this,
							"No removed tests in range, increase range size or move range", "",
							JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, null, null);
				}
				else{
					break;
				}
			}
			return selectedTests;
		}
		
		/**
		 * Keeps the numbers within lower and upper, both inclusive, in their original order; for
		 * example, [3, 10, 52] with bounds 5 and 60 gives [10, 52]. A lower bound above the upper
		 * bound gives an empty list, and non-integer text shows an error and returns null.
		 */
		private ArrayList<Integer> getTestsInRange(ArrayList<Integer> numbers,String lower, String upper){
			ArrayList<Integer> testsToKeep = new ArrayList<Integer>();
			
			try{
				int lowerVal = Integer.parseInt(lower);
				int upperVal = Integer.parseInt(upper);
				for(int number : numbers){
					if ((lowerVal <= number) && (number <= upperVal)){
						testsToKeep.add(number);
					}
				}
			}catch(NumberFormatException e){
				JOptionPane.showOptionDialog(ExplainRemovedTestsGUI.this,
						"Please insert integers only", "",
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, null, null);
				return null;
			}
			return testsToKeep;
		}
	
	}
}

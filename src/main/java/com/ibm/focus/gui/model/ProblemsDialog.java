/*
 * Shows, in one dialog, every problem found in a model or in a set of restrictions, with one
 * titled, read-only table per problem source. A constructor copies the problem sources into
 * fields, and init() then calls one add method per source. Each add method builds its table only
 * when that source has problems and reports whether it added one, and init() uses those answers to
 * size the dialog. The table models are inner classes that read dialog fields such as attrProblems
 * and errorRests. Those fields are filled by the add method just before it creates its JTable, so
 * they must be set before the table first asks for rows.
 */
package com.ibm.focus.gui.model;

import com.ibm.focus.gui.utils.MultiLineCellRenderer;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.IElementWithStatus;
import com.ibm.focus.model.INamedElementWithStatus;
import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductRestriction;
import com.ibm.focus.model.cp.CoverageRequirementsAlternatives;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

//Dialog listing the problems found in a model's attributes, restrictions, coverage requirements,
//negative combinations, don't care combinations, test description triggers and model identification
public class ProblemsDialog extends UIUtil.CenteredDialog {
	
	//state for attributes problems
	private static class AttributeProblem {
		/**
		 * One table row per pair of attribute and problem text; the text is also the key into the
		 * attribute's problem-to-status map, which gives the row its Type.
		 */
		Attribute attr;
		String problem;
		
		AttributeProblem(Attribute attr, String problem) {
			this.attr = attr;
			this.problem = problem;
		}
	}
	
	//state for problems with element name
	private static class ProblemWithElementName {
		/**
		 * problemType keeps the raw Status; the table shows UNPARSED as "Error". elementName is
		 * "--" for problems that belong to the whole container rather than to a named element.
		 */
		String elementName;
		Status problemType;
		String problemStr;
		
		public ProblemWithElementName(String elementName, Status problemType, String problemStr) {
			this.elementName =  elementName;
			this.problemType = problemType;
			this.problemStr = problemStr;
		}
	}
	
	/**
	 * Reads the enclosing dialog's attrProblems list, which addAttributesProblems fills before it
	 * creates this model.
	 */
	private class AttributesTableModel extends DefaultTableModel {
		@Override
		public int getColumnCount() {
			return 3;
		}
		
		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0: return "Attribute";
			case 1: return "Type";
			case 2: return "Problem";
			default: throw new AssertionError();
			}
		}

		@Override
		public int getRowCount() {
			return attrProblems.size();
		}

		@Override
		public Object getValueAt(int row, int column) {
			Attribute attr = attrProblems.get(row).attr;
			switch (column) {
			case 0: return attr.getName();
			case 1: {
				String problem = attrProblems.get(row).problem;
				// Status is looked up again for each cell rather than stored in AttributeProblem.
				// Any status other than ERROR or WARNING ends in an AssertionError.
				Status status = attr.getProblemsStrToStatusMap().get(problem);
				if (status == Status.ERROR) return "Error";
				if (status == Status.WARNING) return "Warning";
				throw new AssertionError();
			}
			case 2: return attrProblems.get(row).problem;
			default: throw new AssertionError();
			}
		}
		
		@Override
		public boolean isCellEditable(int row, int column) {
	         return false;
	    	};
	}
	
	private class RestTableModel extends DefaultTableModel {
		@Override
		public int getColumnCount() {
			return 3;
		}
		
		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0: return "Index";
			case 1: return "Type";
			case 2: return "Problem";
			default: throw new AssertionError();
			}
		}

		@Override
		public int getRowCount() {
			return errorRests.size();
		}

		@Override
		public Object getValueAt(int row, int column) {
			// Rows come from errorRests, but the shown index is the restriction's 1-based position
			// in the full restrictions list. For example, the third restriction shows 3 even if it
			// is the first one with a problem.
			Restriction rest = errorRests.get(row);
			switch (column) {
			case 0:
				// Linear search by equals, repeated for every cell that is drawn; if two
				// restrictions are equal, the first position is shown.
				for (int i = 0; i < restrictions.size(); ++i) {
					if (restrictions.get(i).equals(rest)) {
						return (i + 1);
					}
				}
				throw new AssertionError();
			case 1:
				// Only ERROR, WARNING and UNPARSED restrictions are collected, so anything that is
				// not ERROR or UNPARSED here is a WARNING.
				return ((rest.getStatus() == Status.ERROR) || (rest.getStatus() == Status.UNPARSED)) ? "Error" : "Warning";
			case 2:
				return rest.getStatus() == Status.UNPARSED ? "Restriction contains advanced constructs that require a JDK, but a JRE is in use" : rest.getError();
			default: throw new AssertionError();
			}
		}
		
		@Override
		public boolean isCellEditable(int row, int column) {
	         return false;
	    	};
	}
	
	private class ProblemsTableModel extends DefaultTableModel {
		/**
		 * Expects both ERROR and WARNING keys in the map, because the row count and cell lookup
		 * read both lists directly.
		 */
		private Map<Status, List<String>> problems;
		
		private ProblemsTableModel(Map<Status, List<String>> problems) {
			this.problems = problems;
		}
		
		@Override
		public int getColumnCount() {
			return 2;
		}
		
		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0: return "Type";
			case 1: return "Problem";
			default: throw new AssertionError();
			}
		}

		@Override
		public int getRowCount() {
			// addProblems always passes a non-null map, so problems is null only before this
			// constructor's body runs, for example during superclass construction.
			if (problems == null) return 1;
			return  problems.get(Status.ERROR).size() + problems.get(Status.WARNING).size();
		}

		@Override
		public Object getValueAt(int row, int column) {
			switch (column) {
			case 0:
				// Errors come first, then warnings. With 2 errors and 3 warnings, rows 0 and 1 are
				// "Error" and rows 2 to 4 are "Warning".
				if (row < problems.get(Status.ERROR).size()) return "Error";
				if (row < getRowCount()) return "Warning";
				throw new AssertionError();
			case 1:
				if (row < problems.get(Status.ERROR).size())
					return problems.get(Status.ERROR).get(row);
				if (row < getRowCount()) {
					// Shifts the row past the error block; in the example above, row 3 maps to
					// warning index 1.
					int index = row - problems.get(Status.ERROR).size();
					return problems.get(Status.WARNING).get(index);
				}
				throw new AssertionError();
			default: throw new AssertionError();
			}
		}
		
		@Override
		public boolean isCellEditable(int row, int column) {
	         return false;
	    	};
	}
	
	private class ProblemsWithElementNameTableModel extends DefaultTableModel {
		
		private List<ProblemWithElementName> problemsWithElementNames;
		
		public ProblemsWithElementNameTableModel(List<ProblemWithElementName> problemsWithElementNames) {
			this.problemsWithElementNames = problemsWithElementNames;
		}
		
		@Override
		public int getColumnCount() {
			return 3;
		}
		
		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0: return "Name";
			case 1: return "Type";
			case 2: return "Problem";
			default: throw new AssertionError();
			}
		}

		@Override
		public int getRowCount() {
			// A null list is treated as an empty table.
			if (problemsWithElementNames == null) return 0;
			return problemsWithElementNames.size();
		}

		@Override
		public Object getValueAt(int row, int column) {
			ProblemWithElementName prob = problemsWithElementNames.get(row);
			switch (column) {
			case 0: return prob.elementName;
			case 1: return ((prob.problemType == Status.ERROR) || (prob.problemType == Status.UNPARSED)) ? "Error" : "Warning";
			case 2: return prob.problemStr;
			default: throw new AssertionError();
			}
		}
		
		@Override
		public boolean isCellEditable(int row, int column) {
	         return false;
	    	};
	}
	
	/**
	 * Restrictions from the restrictions list that addRestrictionsProblems selected for display;
	 * the field is replaced on each call.
	 */
	private List<Restriction> errorRests;
	/**
	 * In the restrictions-only constructor this is the only source set; every other source stays
	 * null, and init() skips null sources.
	 */
	private Restrictions restrictions;
	private CoverageRequirementsAlternatives covReqsAlts;
	private Attributes attributes;
	private ArrayList<AttributeProblem> attrProblems;
	private Map<Status, List<String>> negCombProblems;
	/**
	 * Stays null when the model has no negative coverage requirements, so init() adds no panel for
	 * them.
	 */
	private Map<Status, List<String>> negCovReqsProblems;
	private Map<Status, List<String>> dontCaresProblems;
	private Map<Status, List<String>> triggersProblems;
	private Map<Status, List<String>> modelIdProblems;
	
	/**
	 * Copies every problem source from the model, then sets the title before init() calls pack().
	 */
	public ProblemsDialog(final JFrame owner, CartesianProductModel model) {
		super(owner);
		this.attributes = model.getAttributesAndAuxVars();
		this.restrictions = model.getRestrictions();
		this.covReqsAlts = model.getCoverageRequirementsAlternatives();
		this.negCombProblems = model.getNegativeCombinations().getProblems();
		
		// The null check is on getNegativeCoverageRequirements(), while the problems are read from
		// getNegativeCoverageRequirementsAlternatives().
		if (model.getNegativeCoverageRequirements() != null) {
			this.negCovReqsProblems = model.getNegativeCoverageRequirementsAlternatives().getContainerProblems();
		}
		
		this.dontCaresProblems = model.getDontCares().getProblems();
		this.triggersProblems = model.getAllDecorationsProblems();
		this.modelIdProblems = model.getModelIdentification().getProblems();
		
		setTitle("Problems in model " + model.getName());
		init();
	}
	
	/**
	 * Shows only restriction problems, for a caller that is itself a dialog; no title is set.
	 */
	public ProblemsDialog(final JDialog owner, Restrictions restrictions) {
		super(owner);
		this.restrictions = restrictions;
		init();
	}
	
	private void init() {
		JPanel mainPanel = new JPanel();
		// A one-column grid stacks the panels top to bottom in the order they are added and gives
		// each the same height.
		mainPanel.setLayout(new GridLayout(0, 1));
		// Starts at 1 and grows by one for each table added. With two tables, the preferred height
		// is 3 times DEFAULT_TABLE_HEIGHT.
		int panelHeight = 1;
		if (attributes != null && attributes.size() > 0) {
			boolean added = addAttributesProblems(mainPanel);
			if (added) ++panelHeight;
		}
		if (restrictions != null && restrictions.size() > 0) {
			boolean added = addRestrictionsProblems(mainPanel);
			if (added) ++panelHeight;
		}
		// The short-circuit keeps the coverage-requirements method from running when there is no
		// coverage-requirements source.
		boolean added = covReqsAlts != null && addCoverageRequirementsAlternativesProblems(mainPanel);
		if (added) ++panelHeight;
		// addProblems checks for a null map itself, so these sources need no guard.
		added = addProblems(mainPanel, negCombProblems, "Problems in Negative Combinations");
		if (added) ++panelHeight;
		if (negCovReqsProblems != null) {
			added = addProblems(mainPanel, negCovReqsProblems, "Problems in Negative Coverage Requirements");
			if (added) ++panelHeight;
		}
		added = addProblems(mainPanel, dontCaresProblems, "Problems in Don't Care Combinations");
		if (added) ++panelHeight;
		added = addProblems(mainPanel, triggersProblems, "Problems in Test Description Triggers");
		if (added) ++panelHeight;
		added = addProblems(mainPanel, modelIdProblems, "Problems in Model Identification");
		if (added) ++panelHeight;
		mainPanel.setPreferredSize(new Dimension(CartesianProductModelScreen.DEFAULT_TABLE_WIDTH, CartesianProductModelScreen.DEFAULT_TABLE_HEIGHT*panelHeight));
		add(mainPanel, BorderLayout.CENTER);
		JPanel buttonsPanel = new JPanel();
		JButton closeBtn = new JButton("Close");
		closeBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Close only disposes the dialog; it does not change the model.
				dispose();
			}
		});
		buttonsPanel.add(closeBtn);
		add(buttonsPanel, BorderLayout.SOUTH);
		pack();
	}
	
	private boolean addAttributesProblems(JPanel owner) {
		Set<Attribute> attrsWithProblems = attributes.getProblems();
		// attrProblems is created only when some attribute has problems; otherwise no table reads
		// it.
		if (attrsWithProblems.isEmpty() == false) {
			attrProblems = new ArrayList<AttributeProblem>();
			// Rows follow attribute order, and within one attribute they follow the iteration
			// order of its problem map's key set.
			for(int i = 0; i < attributes.size(); i++) {
				Attribute attribute = attributes.get(i);
				if (attrsWithProblems.contains(attribute)) {
					for (String problem : attribute.getProblemsStrToStatusMap().keySet()) {
						attrProblems.add(new AttributeProblem(attribute, problem));
					}
				}
			}
			JPanel attrsPanel = new JPanel();
			attrsPanel.setLayout(new BorderLayout(0, 0));
			attrsPanel.setBorder(BorderFactory.createTitledBorder("Problems in Attributes"));
			JTable attrsTable = new JTable(new AttributesTableModel());
			attrsTable.getColumnModel().getColumn(0).setMinWidth(100);
			attrsTable.getColumnModel().getColumn(1).setMinWidth(100);
			// The wide minimum and maximum on the problem column, together with
			// AUTO_RESIZE_LAST_COLUMN, make the problem column take up any width change.
			attrsTable.getColumnModel().getColumn(2).setMinWidth(1000);
			attrsTable.getColumnModel().getColumn(0).setMaxWidth(500);
			attrsTable.getColumnModel().getColumn(1).setMaxWidth(200);
			attrsTable.getColumnModel().getColumn(2).setMaxWidth(5000);
			attrsTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
			attrsPanel.add(new JScrollPane(attrsTable));
			owner.add(attrsPanel);
			return true;
		}
		return false;

	}

	private boolean addCoverageRequirementsAlternativesProblems(JPanel owner) {
		List<ProblemWithElementName> covReqsProblems = elementsToProblemsList(covReqsAlts.getElementsWithStatus());
		// Container-level problems are listed only when no single element has a problem and the
		// container itself is not VALID. They are labelled "--" because they belong to no element.
		if (covReqsProblems.isEmpty() && (covReqsAlts.getStatus() != Status.VALID)) {
			for (Map.Entry<Status, List<String>> problemsEntry:covReqsAlts.getContainerProblems().entrySet()) {
				for (String problemStr:problemsEntry.getValue()) {
					covReqsProblems.add(new ProblemWithElementName("--", problemsEntry.getKey(), problemStr));
				}
			}
		}
		if (covReqsProblems.isEmpty()) {
			return false;
		}
		
			JPanel covReqsAltsPanel = new JPanel();
			covReqsAltsPanel.setLayout(new BorderLayout(0, 0));
			covReqsAltsPanel.setBorder(BorderFactory.createTitledBorder("Problems in Coverage Requirements"));
			JTable covReqsSetsTable = new JTable(new ProblemsWithElementNameTableModel(covReqsProblems));
			covReqsSetsTable.getColumnModel().getColumn(0).setMinWidth(100);
			covReqsSetsTable.getColumnModel().getColumn(1).setMinWidth(100);
			covReqsSetsTable.getColumnModel().getColumn(2).setMinWidth(1000);
			covReqsSetsTable.getColumnModel().getColumn(0).setMaxWidth(500);
			covReqsSetsTable.getColumnModel().getColumn(1).setMaxWidth(200);
			covReqsSetsTable.getColumnModel().getColumn(2).setMaxWidth(5000);
			covReqsSetsTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
			covReqsAltsPanel.add(new JScrollPane(covReqsSetsTable));
			owner.add(covReqsAltsPanel);
			return true;
	}
	
	/**
	 * Flattens each non-VALID element's problems by status into one row per message, keeping
	 * element order.
	 */
	private List<ProblemWithElementName> elementsToProblemsList(List<IElementWithStatus> elementsWithStatus) {
		List<ProblemWithElementName> indexedProblems = new ArrayList<ProblemWithElementName>();
		for (int i = 0; i < elementsWithStatus.size(); ++i) {
			IElementWithStatus element = elementsWithStatus.get(i);
			// The cast runs for every element, valid or not, so each element must implement
			// INamedElementWithStatus, or a ClassCastException is thrown.
			String elementName = ((INamedElementWithStatus) element).getName();
			if (element.getStatus() != Status.VALID) {
				for (Map.Entry<Status, List<String>> problemsEntry:element.getProblems().entrySet()) {
					for (String problemStr:problemsEntry.getValue()) {
						indexedProblems.add(new ProblemWithElementName(elementName, problemsEntry.getKey(), problemStr));
					}
				}
			}
		}
		return indexedProblems;
	}

	/**
	 * Collects only active restrictions whose status is ERROR, WARNING or UNPARSED. The cast
	 * requires each restriction to be a CartesianProductRestriction.
	 */
	private boolean addRestrictionsProblems(JPanel owner) {
		errorRests = new ArrayList<Restriction>();
		for (Restriction rest:restrictions) {
			boolean isActive = ((CartesianProductRestriction)rest).isActive();
			if (isActive && ((rest.getStatus() == Status.ERROR) || (rest.getStatus() == Status.WARNING) || (rest.getStatus() == Status.UNPARSED))) {
				errorRests.add(rest);
			}
		}
		if (!errorRests.isEmpty()) {
			JPanel restPanel = new JPanel();
			restPanel.setLayout(new BorderLayout(0, 0));
			restPanel.setBorder(BorderFactory.createTitledBorder("Problems in Restrictions"));
			JTable restTable = new JTable(new RestTableModel());
			restTable.getColumnModel().getColumn(0).setMinWidth(100);
			restTable.getColumnModel().getColumn(1).setMinWidth(100);
			restTable.getColumnModel().getColumn(2).setMinWidth(1000);
			restTable.getColumnModel().getColumn(0).setMaxWidth(500);
			restTable.getColumnModel().getColumn(1).setMaxWidth(200);
			restTable.getColumnModel().getColumn(2).setMaxWidth(5000);
			restTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

			 // The problem column gets a multi-line renderer because restriction error texts can
			 // run long.
			 restTable.getColumnModel().getColumn(2).setCellRenderer(new MultiLineCellRenderer());
			
			restPanel.add(new JScrollPane(restTable));
			owner.add(restPanel);
			return true;
		}
		return false;
	}
	
	private boolean addProblems(JPanel owner, Map<Status, List<String>> problems, String title) {
		// Both the ERROR and WARNING lists must be present in a non-null map; the panel is added
		// only if together they hold at least one message.
		if (problems != null && problems.get(Status.ERROR).size() + problems.get(Status.WARNING).size() > 0) {
			JPanel problemsPanel = new JPanel();
			problemsPanel.setLayout(new BorderLayout(0, 0));
			problemsPanel.setBorder(BorderFactory.createTitledBorder(title));
			JTable problemsTable = new JTable(new ProblemsTableModel(problems));
			problemsTable.getColumnModel().getColumn(0).setMinWidth(100);
			problemsTable.getColumnModel().getColumn(1).setMinWidth(1000);
			problemsTable.getColumnModel().getColumn(0).setMaxWidth(500);
			problemsTable.getColumnModel().getColumn(1).setMaxWidth(5000);
			problemsTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
			problemsPanel.add(new JScrollPane(problemsTable));
			owner.add(problemsPanel);
			return true;
		}
		return false;
	}
}

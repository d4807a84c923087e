/*
 * Builds a read-only dialog that shows which requirements a model maps to its attributes,
 * attribute values, restrictions and value combinations. The constructor reads the model's
 * restrictions. prepareData then filters each category down to the entries whose requirement set
 * is non-empty, and init adds one titled table for each non-empty category. Each table model reads
 * its rows straight from those shared lists, so the lists must be filled before init builds the
 * tables. Rows painted green mark requirements that always hold, and a legend beside the Close
 * button explains the colour.
 */
package com.ibm.focus.gui.model;

import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductIfThenRestriction;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductRestriction;
import com.ibm.focus.model.cp.CartesianProductRestrictions;
import com.ibm.focus.model.cp.ValueCombinations;
import com.ibm.focus.model.cp.requirements.RequirementsTraceability;
import com.ibm.focus.model.cp.requirements.RequirementsTraceabilityValuesCombinations;
import com.ibm.focus.model.cp.requirements.RequirementsTraceabilityValuesCombinations.ValueCombinationWithRequirements;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class ModelRequirementsSummaryDialog extends UIUtil.CenteredDialog {
	
	/**
	 * One row of the attribute-values table; the requirements are stored already formatted as a
	 * string, so the table model returns them unchanged.
	 */
	private static class AttrValueRequirements {
		String attrName;
		String valName;
		String requirements;
		public AttrValueRequirements(String attrName, String valName, String requirements) {
			super();
			this.attrName = attrName;
			this.valName = valName;
			this.requirements = requirements;
		}
	}

	
	/**
	 * Builds both display strings once, at construction, so the table model does no formatting per
	 * cell.
	 */
	public static class ValueCombWithRequirements {
		
		private String combAsString;
		private String requirements;
		
		public ValueCombWithRequirements(List<String> attrSet, 
				ValueCombinationWithRequirements vc) {
			this.requirements = RequirementsTraceability.requirementsSetToString(vc.getRequirementsIDs());
			this.combAsString = prepareCombString(attrSet,vc);
		}
		
		/**
		 * Pairs attribute i of attrSet with value i of the combination, so both must be in the
		 * same order: for attrSet [A, B] with values x and y the result is "A=x ; B=y", with the
		 * separator only between pairs. An empty attrSet gives an empty string.
		 */
		private String prepareCombString(List<String> attrSet, ValueCombinationWithRequirements vc) {
			StringBuffer combSb = new StringBuffer();
			int levelSize = attrSet.size();
			for (int i = 0; i < levelSize; ++i) {
				String attrName = attrSet.get(i);
				String val = vc.get(i);
				combSb.append(attrName + "=" + val);
				if (i < levelSize-1)
					combSb.append(" ; ");
			}
			return combSb.toString();
		}

		public String getCombAsString() {
			return combAsString;
		}

		public String getRequirements() {
			return requirements;
		}
	}
	
	/**
	 * Table for attributes with mapped requirements; every unselected row is painted green, and
	 * selected rows keep the selection colour.
	 */
	public class AttributesTable extends JTable {
		
		@Override
		public Component prepareRenderer(TableCellRenderer renderer, 
				int row, int column) {
			Component comp = super.prepareRenderer(renderer, row, column);
			if (!isRowSelected(row))
				comp.setBackground(Color.GREEN);
			return comp;
		}
	}
	
	
	/**
	 * Two read-only columns over attrsWithMappedRequirements; the requirement set is formatted
	 * again on each cell call.
	 */
	private class AttributesTableModel extends DefaultTableModel {

		@Override
		public int getColumnCount() {
			return 2; // Name, Requirements
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0: 
				return "Attribute";
			case 1:
				return "Requirements";
			default:
				throw new AssertionError();
			}
		}

		@Override
		public int getRowCount() {
			return attrsWithMappedRequirements.size();
		}

		@Override
		public Object getValueAt(int row, int column) {
			CartesianProductAttribute attr = attrsWithMappedRequirements.get(row);
			
			switch (column) {
			case 0: // Name 
				return attr.getName();
			case 1:
				return RequirementsTraceability.requirementsSetToString(attr.getRequirements());
			default:
				throw new AssertionError();
			}
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}		
	}
	
	/**
	 * Three read-only columns over valuesWithRequirements, whose requirements are already strings.
	 */
	private class AttributesValuesTableModel extends DefaultTableModel {

		@Override
		public int getColumnCount() {
			return 3; 
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0: 
				return "Attribute";
			case 1:
				return "Value";
			case 2:
				return "Requirements";
			default:
				throw new AssertionError();
			}
		}

		@Override
		public int getRowCount() {
			return valuesWithRequirements.size();
		}

		@Override
		public Object getValueAt(int row, int column) {
			AttrValueRequirements attrValReqs = valuesWithRequirements.get(row);
			
			switch (column) {
			case 0: // Name 
				return attrValReqs.attrName;
			case 1:
				return attrValReqs.valName;
			case 2:
				return attrValReqs.requirements;
			default:
				throw new AssertionError();
			}
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}		
	}
	
	/**
	 * Read-only view of vcsWithRequirements; row order follows the order in which prepareData
	 * visited the attribute-name sets and their combinations.
	 */
	private class ValuesCombinationsTableModel extends DefaultTableModel {

		@Override
		public int getColumnCount() {
			return 2; // Value Combination, Requirements
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0: 
				return "Value Combination";
			case 1:
				return "Requirements";
			default:
				throw new AssertionError();
			}
		}

		@Override
		public int getRowCount() {
			return vcsWithRequirements.size();
		}

		@Override
		public Object getValueAt(int row, int column) {
			ValueCombWithRequirements vcReqs = vcsWithRequirements.get(row);
			
			switch (column) {
			case 0: // Value combination 
				return vcReqs.combAsString;
			case 1:
				return vcReqs.requirements;
			default:
				throw new AssertionError();
			}
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}		
	}

	
	public class RestrictionTable extends JTable {
		
		@Override
		public Component prepareRenderer(TableCellRenderer renderer, 
				int row, int column) {
			Component comp = super.prepareRenderer(renderer, row, column);
				CartesianProductRestriction res = restsWithMappedRequirements.get(row);
				// Exclusions and if-and-only-if conditional restrictions count as always applying,
				// so their rows turn green to match the legend.
				boolean isAlwaysApplicable = 
						res.isExclusion() || 
						((res instanceof CartesianProductIfThenRestriction) && ((CartesianProductIfThenRestriction)res).getIff());
				
				// The renderer component is reused across cells, so rows that are not green must
				// reset to the table background, or they would keep the green left over from an
				// earlier cell.
				if (!isRowSelected(row)) {
					if (isAlwaysApplicable)
						comp.setBackground(Color.GREEN);
					else comp.setBackground(super.getBackground());
				}
			return comp;
		}
	}
	
	/**
	 * Shows each mapped restriction by its 1-based position in the model's full restriction list,
	 * not by its position in the filtered list.
	 */
	private class RestTableModel extends DefaultTableModel {

		@Override
		public int getColumnCount() {
			return 2; // Index, Requirements
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0: 
				return "Index";
			case 1:
				return "Requirements";
			default:
				throw new AssertionError();
			}
		}

		@Override
		public int getRowCount() {
			return restsWithMappedRequirements.size();
		}

		@Override
		public Object getValueAt(int row, int column) {
			CartesianProductRestriction rest = restsWithMappedRequirements.get(row);
			
			switch (column) {
			case 0: // Index  
				// Linear search with equals: if the restriction is the third in restrictions, the
				// cell shows 3 even when it is the first mapped row. Every row was taken from this
				// list, so falling through to the AssertionError means the two lists disagree.
				for (int i = 0; i < restrictions.size(); ++i){
					Restriction currentRest = restrictions.get(i);
					if (currentRest.equals(rest)) {
						return i + 1;
					}
				}
				throw new AssertionError();
			case 1:
				return RequirementsTraceability.requirementsSetToString(rest.getRequirements());
			default:
				throw new AssertionError();
			}
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}		
	}
	
	
	/**
	 * The model's full restriction list, kept so RestTableModel can compute display indices.
	 */
	private CartesianProductRestrictions restrictions;
	
	/**
	 * The four lists below are filled once by prepareData and hold only entries with at least one
	 * requirement; each one drives one table.
	 */
	private ArrayList<CartesianProductAttribute> attrsWithMappedRequirements;
	private List<AttrValueRequirements> valuesWithRequirements;
	private List<CartesianProductRestriction> restsWithMappedRequirements;
	private List<ValueCombWithRequirements> vcsWithRequirements;

	public ModelRequirementsSummaryDialog(Frame owner, 
					CartesianProductModel model) {
		super(owner);
		// Must be assigned before prepareData, which iterates it; init runs last because it
		// checks, sizes and builds tables from the prepared lists.
		this.restrictions = model.getRestrictions();
		prepareData(model);
		setTitle("Requirements Traceability Summary for Model " + model.getName());
		init();
		
	}
	
	private void prepareData(CartesianProductModel model) {
		attrsWithMappedRequirements = new ArrayList<CartesianProductAttribute>();
		valuesWithRequirements = new ArrayList<AttrValueRequirements>();
		
		// Auxiliary variables are included alongside attributes; an attribute and each of its
		// values are checked independently, so values can be listed even when their attribute has
		// no requirements.
		for (CartesianProductAttribute attr : model.getAttributesAndAuxVars()) {
			if (!attr.getRequirements().isEmpty())
				attrsWithMappedRequirements.add(attr);
			
			for (Attribute.Value val : attr.getValues()) {
				if (!val.requirementsIDs.isEmpty()) 
					valuesWithRequirements.add(
							new AttrValueRequirements(attr.name, val.value,
									RequirementsTraceability.requirementsSetToString(
											val.requirementsIDs)));
			}
		}
		
		restsWithMappedRequirements = new ArrayList<CartesianProductRestriction>();
		for (Restriction rest: restrictions) {
			// Each restriction is cast to the cartesian-product type to reach its requirement set.
			CartesianProductRestriction cpRest = (CartesianProductRestriction)rest; 
			if (!cpRest.getRequirements().isEmpty())
				restsWithMappedRequirements.add(cpRest);
		}
		
		vcsWithRequirements = new ArrayList<ValueCombWithRequirements>();
		RequirementsTraceabilityValuesCombinations reqVCs = 
				model.getRequirementsTraceability().getReqTraceabilityValueCombinations();
		// Combinations are grouped by attribute-name set; each one is cast to the subtype that
		// carries requirement IDs and paired with its set for formatting.
		for (List<String> attrSet : reqVCs.getAttributeNamesSets())
			for (ValueCombinations.ValueCombination vc : reqVCs.getValueCombinationsForAttrSet(attrSet))
				vcsWithRequirements.add(new ValueCombWithRequirements(attrSet, (ValueCombinationWithRequirements) vc));
	}
	
	private void init() {
		JPanel mainPanel = new JPanel();
		// Zero rows and one column make the grid stack the added tables vertically at equal
		// heights, one for each non-empty category.
		mainPanel.setLayout(new GridLayout(0, 1));
		
		// Starts at 1, so the panel gets one table height more than the number of tables shown:
		// with two categories present the preferred height is three times DEFAULT_TABLE_HEIGHT,
		// and with none it is one.
		int panelHeight = 1;
		
		if (!this.attrsWithMappedRequirements.isEmpty()) {
			addAttributesRequirementsTable(mainPanel);
			++panelHeight;
		}
		
		if (!this.valuesWithRequirements.isEmpty()) {
			addValuesRequirementsTable(mainPanel);
			++panelHeight;
		}
					
		
		if (!this.restsWithMappedRequirements.isEmpty()) {
			addRestrictionsRequirementsTable(mainPanel);
			++panelHeight;
		}	

		if (!this.vcsWithRequirements.isEmpty()) {
			addValueCombinationRequirementsTable(mainPanel);
			++panelHeight;
		}	
		
		
		mainPanel.setPreferredSize(
				new Dimension(CartesianProductModelScreen.DEFAULT_TABLE_WIDTH, 
						CartesianProductModelScreen.DEFAULT_TABLE_HEIGHT * panelHeight));
		
		add(mainPanel, BorderLayout.CENTER);
		
		
		// The opaque green label of spaces acts as the colour swatch; setOpaque is needed because
		// a JLabel does not paint its background otherwise.
		Box legendBox = new Box(BoxLayout.X_AXIS);
		JLabel greenLabel = new JLabel("        "); // empty text
		greenLabel.setBackground(Color.GREEN);
		greenLabel.setOpaque(true);
		legendBox.add(greenLabel);
		JLabel label = new JLabel("Requirements that always hold");
		legendBox.add(label);
		
		
		JButton closeBtn = new JButton("Close");
		closeBtn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				ModelRequirementsSummaryDialog.this.dispose();
			}
		});
		
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.add(legendBox, BorderLayout.WEST);
		buttonsPanel.add(closeBtn, BorderLayout.CENTER);
		
		add(buttonsPanel, BorderLayout.SOUTH);
		
		// Sizes the dialog from the preferred sizes set above.
		pack();
		
	}

	

	/**
	 * Unlike the other tables, this one resizes all columns when the width changes; the min and
	 * max widths keep the requirements column much wider than the combination column.
	 */
	private void addValueCombinationRequirementsTable(JPanel owner) {
		
		JPanel vcsPanel = new JPanel();
		vcsPanel.setLayout(new BorderLayout(0,0));
		vcsPanel.setBorder(BorderFactory.createTitledBorder("Requirements mapped to Value Combinations"));
		
		JTable vcsTable = new JTable(new ValuesCombinationsTableModel());
		vcsTable.getColumnModel().getColumn(0).setMinWidth(100);
		vcsTable.getColumnModel().getColumn(1).setMinWidth(1000);
		
		vcsTable.getColumnModel().getColumn(0).setMaxWidth(500);
		vcsTable.getColumnModel().getColumn(1).setMaxWidth(5000);
		
		vcsTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		
		vcsPanel.add(new JScrollPane(vcsTable));
		
		owner.add(vcsPanel);
		
	}

	/**
	 * The attribute and value columns stay between 200 and 500 pixels while the last column takes
	 * the remaining width.
	 */
	private void addValuesRequirementsTable(JPanel owner) {
		JPanel attrsValuesPanel = new JPanel();
		attrsValuesPanel.setLayout(new BorderLayout(0,0));
		attrsValuesPanel.setBorder(BorderFactory.createTitledBorder("Requirements mapped to Attributes Values"));
		
		JTable attrsValuesTable = new JTable(new AttributesValuesTableModel());
		attrsValuesTable.getColumnModel().getColumn(0).setMinWidth(200);
		attrsValuesTable.getColumnModel().getColumn(1).setMinWidth(200);
		attrsValuesTable.getColumnModel().getColumn(2).setMinWidth(1000);
		
		attrsValuesTable.getColumnModel().getColumn(0).setMaxWidth(500);
		attrsValuesTable.getColumnModel().getColumn(1).setMaxWidth(500);
		attrsValuesTable.getColumnModel().getColumn(2).setMaxWidth(5000);
		
		attrsValuesTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		
		attrsValuesPanel.add(new JScrollPane(attrsValuesTable));
		
		owner.add(attrsValuesPanel);
	}

	private void addAttributesRequirementsTable(JPanel owner) {
		JPanel attrsPanel = new JPanel();
		attrsPanel.setLayout(new BorderLayout(0,0));
		attrsPanel.setBorder(BorderFactory.createTitledBorder("Requirements mapped to Attributes"));
		
		// The subclass is created empty and its model set afterwards; the columns sized below
		// exist only once the model is installed.
		JTable attrsTable = new AttributesTable();
		attrsTable.setModel(new AttributesTableModel());
		attrsTable.getColumnModel().getColumn(0).setMinWidth(100);
		attrsTable.getColumnModel().getColumn(1).setMinWidth(1000);
		
		attrsTable.getColumnModel().getColumn(0).setMaxWidth(500);
		attrsTable.getColumnModel().getColumn(1).setMaxWidth(5000);
		
		attrsTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		
		attrsPanel.add(new JScrollPane(attrsTable));
		
		owner.add(attrsPanel);
	}

	private void addRestrictionsRequirementsTable(JPanel owner) {
		JPanel restPanel = new JPanel();
		restPanel.setLayout(new BorderLayout(0,0));
		restPanel.setBorder(BorderFactory.createTitledBorder("Requirements mapped to Restrictions"));
		
		// Uses RestrictionTable for the green highlighting of always-applicable restrictions; its
		// renderer looks up rows in the same list this model reads.
		JTable restTable = new RestrictionTable();
		restTable.setModel(new RestTableModel());
		restTable.getColumnModel().getColumn(0).setMinWidth(100);
		restTable.getColumnModel().getColumn(1).setMinWidth(1000);
		
		restTable.getColumnModel().getColumn(0).setMaxWidth(500);
		restTable.getColumnModel().getColumn(1).setMaxWidth(5000);
		
		restTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		
		restPanel.add(new JScrollPane(restTable));
		
		owner.add(restPanel);
	}

}

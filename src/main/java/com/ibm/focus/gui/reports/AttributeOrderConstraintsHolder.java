/*
 * Holds a user-edited list of attribute order constraints, each saying one attribute must appear
 * before another, along with the transitive closure derived from that list. The public button
 * opens a modal table dialog that edits a copy of the list. That dialog's add button opens a
 * second modal dialog for picking two different attribute names. On OK the copy is checked by
 * computing its closure, which throws on a cycle, and only then replaces the held list and
 * closure. addOrderConstraint and clearOrderConstraints change the same two fields directly, and
 * getAttrPartialOrder exposes the closure, keyed by each later attribute.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.Model;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class AttributeOrderConstraintsHolder {
	public final JButton button;

	private JDialog owner;
	private List<AttPair> orderConstraints;
	private Model model;
	private Attributes attributes;
	/**
	 * Maps each attribute to every attribute that must precede it, directly or through a chain. It
	 * stays null until constraints are first set or cleared, so getAttrPartialOrder can return
	 * null.
	 */
	private Map<String,Set<String>> orderClosure;
	
	/**
	 * Modal picker for one constraint. After setVisible returns, okPressed tells whether early and
	 * late hold two different selected names.
	 */
	static class AddOrderConstraintDialog extends UIUtil.CenteredDialog {
		boolean okPressed = false;
		String early, late;
		AddOrderConstraintDialog(JDialog owner, Attributes attributes) {
			super(owner,"Add Attribute Order Constraint",true);
			JPanel mainPanel = new JPanel();
			JLabel earlyLabel = new JLabel("Attribute:");
			final JComboBox<String> earlyCombo = new JComboBox<String>(attributes.getNames().toArray(new String[0]));
			JLabel lateLabel = new JLabel("must appear before attribute:");
			final JComboBox<String> lateCombo = new JComboBox<String>(attributes.getNames().toArray(new String[0]));
			mainPanel.add(earlyLabel); mainPanel.add(earlyCombo);
			mainPanel.add(lateLabel); mainPanel.add(lateCombo);
			getContentPane().add(mainPanel,BorderLayout.CENTER);
			
			JPanel buttonsPanel = new JPanel();
			JButton okButton = new JButton("OK");
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// An attribute paired with itself is refused here; the closure check would
					// otherwise report it as a cycle, because {A:{A}} contains A.
					if (earlyCombo.getSelectedItem().equals(lateCombo.getSelectedItem())){
						JOptionPane.showMessageDialog(owner,"The two attributes must be different");
						return;
					}
					okPressed = true;
					early = (String)earlyCombo.getSelectedItem();
					late = (String)lateCombo.getSelectedItem();
					AddOrderConstraintDialog.this.dispose();
					
				}
			});
			buttonsPanel.add(okButton);
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					okPressed = false;
					AddOrderConstraintDialog.this.dispose();
				}
			});
			buttonsPanel.add(cancelButton);	
			getContentPane().add(buttonsPanel,BorderLayout.SOUTH);
			pack();
		}
		
		
	}
	
	private static class AttPair {
		private final String early;
		private final String late;
		private AttPair(String early, String late){
			this.early=early;
			this.late=late;
		}
	};
	/**
	 * Modal editor over the list passed in. Add and remove change that list in place, and
	 * okPressed becomes true only when the list forms a valid partial order.
	 */
	private class AttributeOrderConstraintsDialog extends UIUtil.CenteredDialog
	{

		private boolean okPressed = false;
		private List<AttPair> constraints;
		private class ConstraintsTableModel extends AbstractTableModel {

			@Override
			public int getColumnCount() {
				return 2;
			}

			@Override
			public int getRowCount() {
				return constraints.size();
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				// Column 0 shows the earlier attribute and column 1 the later one, matching the
				// column names below.
				if (columnIndex==0) return constraints.get(rowIndex).early;
				else return constraints.get(rowIndex).late;
			}
			@Override
			public String getColumnName(int columnIndex) {
				if (columnIndex==0) return "Attribute";
				else return "Must appear before attribute";
				
			}

		}
		AttributeOrderConstraintsDialog(JDialog owner, List<AttPair> constraints)
		{
			super(owner,"Attribute Order Constraints",true);
			this.constraints = constraints;
			JPanel orderConstraintsPanel = getOrderConstraintsPanel();
			getContentPane().add(orderConstraintsPanel, BorderLayout.CENTER);
			JPanel buttonsPanel = getButtonsPanel();
			getContentPane().add(buttonsPanel,BorderLayout.SOUTH);
			pack();
		}
		
		private JPanel	getButtonsPanel(){
			JPanel ret = new JPanel();
			
			JButton okButton = new JButton("OK");
			okButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						// The closure result is discarded. The call only tests for a cycle, and on
						// a cycle it keeps the dialog open with a message instead of accepting.
						getOrderClosure(constraints);
					} catch (IllegalPartialOrderException e1) {
						JOptionPane.showMessageDialog(owner,"The constraints do not induce a partial order. A cycle exists.");
						return;
					}

					okPressed = true;
					AttributeOrderConstraintsDialog.this.dispose();
				}
			});
			ret.add(okButton);
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					okPressed = false;
					AttributeOrderConstraintsDialog.this.dispose();
				}
			});
			ret.add(cancelButton);
			return ret;
		}
		private JPanel getOrderConstraintsPanel()
		{
			JPanel			ret			= new JPanel();
			final ConstraintsTableModel tableData   = new ConstraintsTableModel();
			final JTable 	orderConstrTable = new JTable();
			orderConstrTable.setModel(tableData);
			orderConstrTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			ret.setLayout(new BorderLayout());
			ret.setOpaque(true);
			ret.add(new JScrollPane(orderConstrTable), BorderLayout.CENTER);
			
			
			ret.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			
			JPanel buttonsPanel = new JPanel();
			JButton addButton = new JButton("Add Order Constraint");
			addButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					AddOrderConstraintDialog dlg = new AddOrderConstraintDialog(owner,attributes);
					dlg.setVisible(true);
					if (dlg.okPressed) {
						constraints.add(new AttPair(dlg.early,dlg.late));
						tableData.fireTableDataChanged();
					}
					
					
				}
			});
			buttonsPanel.add(addButton);
			final JButton removeButton = new JButton("Remove Order Constraint");
			// Starts disabled. The selection listener below enables it only while a row is
			// selected, so the remove handler gets a real row index rather than -1.
			removeButton.setEnabled(false);
			removeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					constraints.remove(orderConstrTable.getSelectedRow());
					tableData.fireTableDataChanged();
				}
			});
			orderConstrTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				
				@Override
				public void valueChanged(ListSelectionEvent e) {
					// Ignores intermediate events during a mouse drag and reacts only to the
					// settled selection.
					if (	e.getValueIsAdjusting()) {
						return;
					}
					removeButton.setEnabled(!orderConstrTable.getSelectionModel().isSelectionEmpty());
					
				}
			});
			buttonsPanel.add(removeButton);
			
			ret.add(buttonsPanel,BorderLayout.SOUTH);
			return ret;
		}
		
		
	}
	public static class IllegalPartialOrderException extends Exception {
		IllegalPartialOrderException() {
			super("Inconsistent Partial Order Constraints");
		}
	}
	public AttributeOrderConstraintsHolder(JDialog owner,Model model,Attributes attributes, int mnemonic) {
		button = new JButton("Attribute Order Constraints");
		this.owner = owner;
		this.model = model;
		this.attributes = attributes;
		button.setMnemonic(mnemonic);
		button.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				showOrderConstraintsDialog();
			}
		});
		// Starts with no constraints and a null closure; the closure is built only by
		// setOrderConstraints or clearOrderConstraints.
		orderConstraints = new Vector<>();
		orderClosure = null;

	}

	public AttributeOrderConstraintsHolder(Model model) {
		this(null,model,null,0);
	}
	private void showOrderConstraintsDialog() {
		// The dialog edits a copy, so Cancel or closing the window leaves the held constraints
		// untouched.
		List<AttPair> constCopy = new Vector<AttPair>(orderConstraints);
		AttributeOrderConstraintsDialog dlg = new AttributeOrderConstraintsDialog(owner, constCopy);
		dlg.setVisible(true);
		if (dlg.okPressed) {
			try {
				// The dialog's OK handler already ran the cycle check on this same list, so this
				// call recomputes the closure and stores it without throwing.
				setOrderConstraints(dlg.constraints);
			} catch (IllegalPartialOrderException e) {
				// Impossible, already checked in dlg
			}
		}

	}
	/**
	 * Builds the predecessor closure by repeated passes until nothing changes. For example, (A
	 * before B) and (B before C) start as {B:{A}, C:{B}}, and the first pass widens C to {A,B}.
	 */
	private HashMap<String, Set<String>> getOrderClosure(
			List<AttPair> constraints)
			throws IllegalPartialOrderException {
		
		
		// First records direct predecessors keyed by the later attribute; duplicate pairs collapse
		// inside the set.
		HashMap<String, Set<String>> newOrderClosure = new HashMap<>();
		for (AttPair pair: constraints) {
			Set<String> before = newOrderClosure.get(pair.late);
			if (before==null) {
				before = new HashSet<String>();
				newOrderClosure.put(pair.late, before);
			}
			before.add(pair.early);
		}
		boolean done=false;
		// Each pass merges in the predecessors of every predecessor. The loop stops after a full
		// pass makes no change, which is reached because the sets only grow and are bounded by the
		// attribute names.
		while (!done){//Ensure transitivity
			done = true;
			for ( Map.Entry<String, Set<String>> entry: newOrderClosure.entrySet()){
				String att = entry.getKey();
				Set<String> newSet = new HashSet<String>(entry.getValue());
				for (String beforeAtt: entry.getValue()){
					Set<String> beforeBeforeAtt = newOrderClosure.get(beforeAtt);
					if (beforeBeforeAtt!=null){
						newSet.addAll(beforeBeforeAtt);
					}
				}
				// An attribute reached through its own predecessors means a cycle. With (A,B) and
				// (B,A), B's set {A} gains A's set {B}, so B is found and the exception is thrown.
				if (newSet.contains(att)) throw new IllegalPartialOrderException();
				// Only values of keys already in the map are replaced, so no keys are added during
				// the iteration. Any change forces another full pass.
				if (!newSet.equals(newOrderClosure.get(att))) {
					newOrderClosure.put(att, newSet);
					done=false;
				}
			}
		}
		return newOrderClosure;

		
	}
	/**
	 * The closure is computed first; if it throws, neither field is changed.
	 */
	private void setOrderConstraints(List<AttPair> constraints) throws IllegalPartialOrderException {

		orderClosure = getOrderClosure(constraints);
		orderConstraints = constraints;
	}
	/**
	 * Throws IllegalArgumentException unless both names exist in the model. The new pair goes into
	 * a copy, so a pair that creates a cycle leaves the held list and closure as they were.
	 */
	public void addOrderConstraint(String early,String late) throws IllegalPartialOrderException {
		if (!(model.getAttributes().containsName(early) && model.getAttributes().containsName(late)))
			throw new IllegalArgumentException("Trying to add order constraints on non-existing attributes");
		List<AttPair> tempOrderConstraints = new Vector<AttPair>(orderConstraints);
		tempOrderConstraints.add(new AttPair(early,late));
		setOrderConstraints(tempOrderConstraints);
		
	}
	/**
	 * Resets to an empty closure map rather than null, so getAttrPartialOrder returns an empty map
	 * afterwards.
	 */
	public void clearOrderConstraints(){
		orderClosure = new HashMap<String, Set<String>>();
		orderConstraints = new Vector<AttPair>();
		
	}
	public Map<String,Set<String>> getAttrPartialOrder() {
		return orderClosure;
	}

}

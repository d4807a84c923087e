/*
 * Groups the values of each chosen attribute into equivalence classes and shows them as a
 * color-coded tree. Two values share a class when the legal tasks computed for each of them,
 * projected onto all other attributes, form the same set. The constructor first fills the data map
 * with the classes for every attribute, then buildTree reads that map in the order of
 * attributeNames, so the map must be complete before the tree is built.
 */
package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.reports.TreeReport;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.tasks.Tasks;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Equivalent Values report
 *
 */
public class EquivalentValues extends TreeReport {

	/**
	 * Orders classes by the earliest position any of their values holds in the attribute's value
	 * list; with values [a, b, c, d], class {b, d} has smallest index 1 and {a, c} has 0, so {a,
	 * c} comes first.
	 */
	private static final class SmallestValueIndexComparator implements Comparator<Set<String>> {
		private final ArrayList<String> setOfValues;

		@SuppressWarnings("synthetic-access")
		private SmallestValueIndexComparator(ArrayList<String> setOfValues) {
			this.setOfValues = setOfValues;
		}

		@Override
		public int compare(Set<String> o1, Set<String> o2) {
			int smallestIndexIno1 = Integer.MAX_VALUE;
			for (String v : o1) {
				int index = setOfValues.indexOf(v);
				if (index < smallestIndexIno1) {
					smallestIndexIno1 = index;
				}
			}
			int smallestIndexIno2 = Integer.MAX_VALUE;
			for (String v : o2) {
				int index = setOfValues.indexOf(v);
				if (index < smallestIndexIno2) {
					smallestIndexIno2 = index;
				}
			}
			// An empty set keeps Integer.MAX_VALUE as its smallest index and so sorts last.
			return smallestIndexIno1 - smallestIndexIno2;
		}
	}

	public static final String REPORT_NAME = "Equivalent Values";

	private static final Color ALL_EQUIV_COLOR = Color.RED;
	private static final Color NO_EQUIV_COLOR = Color.BLUE;
	private static final Color DEFAULT_COLOR = Color.BLACK;

	private CartesianProductModel model;
	/**
	 * Maps each attribute name to its classes, already sorted by getEquivalentValues.
	 */
	private Map<String, Collection<Set<String>>> data = new HashMap<String, Collection<Set<String>>>();
	private List<String> attributeNames;

	/**
	 * @param model
	 * @param attributeNames
	 * @throws ErrorMessageException
	 */
	public EquivalentValues(CartesianProductModel model, List<String> attributeNames) throws ErrorMessageException {
		this.model = model;
		Attributes attributes = this.model.getAttributes();
		for (String attrName : attributeNames) {
			int index = attributes.getNameIndex(attrName);
			Attribute attr = attributes.get(index);
			this.data.put(attrName, getEquivalentValues(attr));
		}
		this.attributeNames = attributeNames;
		buildTree();
	}

	private void buildTree() {
		root = new ValuesNode("", DEFAULT_COLOR);
		for (String attribute : this.attributeNames) {
			DefaultMutableTreeNode attrNode = new ValuesNode(attribute, DEFAULT_COLOR);
			root.add(attrNode);
			Collection<Set<String>> eqClasses = this.data.get(attribute);
			// One class means every value gives the same projection; an attribute with only one
			// value also ends up here.
			if (eqClasses.size() == 1) {
				DefaultMutableTreeNode leaf = new ValuesNode("All values are equivalent", ALL_EQUIV_COLOR);
				attrNode.add(leaf);
			} else {
				// With several classes that are all singletons, no two values share a projection,
				// so only a summary leaf is shown.
				boolean foundNonTrivialClass = false;
				for (Set<String> cls : eqClasses) {
					if (cls.size() > 1) {
						foundNonTrivialClass = true;
						break;
					}
				}
				if (!foundNonTrivialClass) {
					DefaultMutableTreeNode leaf = new ValuesNode("No values are equivalent", NO_EQUIV_COLOR);
					attrNode.add(leaf);
				} else {
					// Each class becomes one leaf whose values are joined by " ; " in the
					// TreeSet's sorted order.
					for (Set<String> cls : eqClasses) {
						StringBuilder clsStr = new StringBuilder();
						for (Iterator<String> valIter = cls.iterator(); valIter.hasNext();) {
							clsStr.append(valIter.next());
							if (valIter.hasNext()) {
								clsStr.append(" ; ");
							}
						}
						DefaultMutableTreeNode leaf = new ValuesNode(clsStr.toString(), DEFAULT_COLOR);
						attrNode.add(leaf);
					}
				}
			}
		}
	}

	/**
	 * @param attribute
	 * @return the collection
	 * @throws ErrorMessageException
	 */
	private Collection<Set<String>> getEquivalentValues(Attribute attribute) throws ErrorMessageException {
		Map<Set<? extends Task>, Set<String>> legalTasksToValue = new HashMap<Set<? extends Task>, Set<String>>();
		// Sized for every attribute but this one, so the given attribute is expected to match
		// exactly one model attribute for all slots to be filled.
		int[] projectionIndices = new int[this.model.getAttributes().size() - 1];
		for (int i = 0, j = 0; i < this.model.getAttributes().size(); i++) {
			if (!this.model.getAttributes().get(i).equals(attribute)) {
				projectionIndices[j++] = i;
			}
		}
		ArrayList<String> setOfValues = attribute.getSetOfValues();
		for (String value : setOfValues) {
			Restrictions constr = this.model.newRestrictions();
			// The restriction is built from the negated equality expression for this value, giving
			// one constrained task set per value.
			String expr = "!(" + attribute.createEqualityExpression(value) + ")";
			try {
				constr.addExclusionRestriction(false, expr, "autoConstr");
				Tasks ct = this.model.getConstrainedTasks(constr);
				// Projecting away this attribute makes the task sets of different values
				// comparable; the set itself is the map key, so values with equal projections are
				// collected into the same TreeSet.
				Set<? extends Task> legalTasks = ct.getProjection(projectionIndices);
				Set<String> values = legalTasksToValue.get(legalTasks);
				if (values == null) {
					values = new TreeSet<String>();
					legalTasksToValue.put(legalTasks, values);
				}
				values.add(value);
			} catch (IOException e) {
				// Failures while computing constrained tasks surface as ErrorMessageException.
				throw new ErrorMessageException(e);
			}
		}
		List<Set<String>> ret = new ArrayList<Set<String>>(legalTasksToValue.values());
		// Sorting gives the classes a stable display order that follows the attribute's own value
		// order.
		Collections.sort(ret, new SmallestValueIndexComparator(setOfValues));
		return ret;
	}

	/**
	 * The text and its color for the tree nodes
	 *
	 */
	public static class ValuesNode extends DefaultMutableTreeNode {
		/** The text */
		private String text;
		private Color color;

		private ValuesNode(String text, Color color) {
			this.text = text;
			this.color = color;
		}

		@Override
		public String toString() {
			return this.text;
		}

		public Color getColor() {
			return this.color;
		}
	}

}

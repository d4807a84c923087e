package com.ibm.focus.gui.reports;

import com.ibm.focus.gui.trees.TreeNodeVisualizer;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.Restriction;
import com.ibm.focus.reports.DerivedExclusions;
import com.ibm.focus.reports.Exclusion;
import com.ibm.focus.trees.ValueTupleTreeData;
import com.ibm.focus.trees.ValueTupleTreeNode;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * This class is the graphical window for displaying the derived exclusions found in a CP model.
 * It does it by showing a tree of aggregates with drill-down possibility, by constructing a tree model
 * ({@link derivedExclusionsTreeModel}) from the computed {@link DerivedExclusions} 
 * report and displaying it by using {@link DrillDownFrame.DrillDownPanel}.
 */
public class DerivedExclusionsGUI extends UIUtil.CenteredFrame {

	/* Holds the resulting derived exclusions to be shown. */
	private DerivedExclusions data;

	/* GUI element */
	private DrillDownFrame.DrillDownPanel treePanel;

	/* Button to expand the tree. */
	private JButton expandButton;

	/* Button to collapse the tree. */
	private JButton collapseButton;

	/* The tree model built from the report. */
	private derivedExclusionsTreeModel treeModel;

	/* The renderer of the tree cells. */
	private DerivedExclusionsCellRenderer cellRenderer;

	/**
	 * This method creates the graphical window, given a report containing all derived exclusions to be displayed.
	 * First, it creates a tree model out of the report ({@link derivedExclusionsTreeModel}), and then it displays
	 * the tree model using a general {@link DrillDownFrame.DrillDownPanel}. In this model, the layer in the tree to which an exclusion
	 * belongs is the number of its attributes, i.e., the number of tasks which are mentioned in any one of the exclusion's
	 * restrictions.
	 * 
	 * @param data	All the aggregates to be displayed to the user.
	 */
	public DerivedExclusionsGUI(DerivedExclusions data) {
		super("Derived Exclusions Report");
		// This must be assigned before the tree model is built, because the model's constructor
		// reads data to build its nodes.
		this.data = data;

		// create a tree model out of the aggregates
		treeModel = new derivedExclusionsTreeModel();
		cellRenderer = new DerivedExclusionsCellRenderer();

		// and display the model
		treePanel = new DrillDownFrame.DrillDownPanel(treeModel, treeModel.getNumLeaves(), cellRenderer);

		// A non-positive row height makes JTree ask the renderer for each row's height. Exclusion
		// cells are multi-line HTML, one line per restriction, so a fixed height would clip them.
		treePanel.getTree().setRowHeight(-1);

		add(treePanel, "Center");

		/* buttons for expanding/collapsing the tree */
		JPanel buttonsPanel = new JPanel();

		expandButton = new JButton("Expand All");
		expandButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				treePanel.expandAll(expandButton, collapseButton);
			}
		});
		buttonsPanel.add(expandButton);
		collapseButton = new JButton("Collapse All");
		collapseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				treePanel.collapseAll(expandButton, collapseButton);
			}
		});
		buttonsPanel.add(collapseButton);
		add(buttonsPanel, "South");

		// Closing the window disposes the frame and releases its report.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		pack();

		// This overrides the packed size with a fixed 700 by 500 window.
		setSize(700, 500);
	}

	/**
	 * A {@link TreeNodeVisualizer} describing how to present each node in a {@link DerivedExclusions}-like {@link ValueTupleTreeData}
	 * used to build aggregate tree models.
	 * Each nodes can contain either a value tuple, an assignment of exclusion numbers to their related attributes, or the aggregated result of
	 * all value tuples and their related statistics.
	 * The relevant {@link JTree} determines the appearance of each node based on the {@link TreeNodeVisualizer}'s service methods, once for each node.
	 */
	private class DerivedExclusionsTreeVisualizer implements TreeNodeVisualizer {

		@Override
		public String getPresentation(Object node, boolean selected, boolean expanded) {

			// Only these node kinds are expected. The root returned by getRoot is the
			// ValueTupleTreeData itself and is handled by the last branch. Any other object
			// throws.
			if (node instanceof ValueTupleTreeData.ValueTuple) {
				// The cast is unchecked because instanceof cannot check the type argument of the
				// generic outer class.
				@SuppressWarnings("unchecked")
				ValueTupleTreeData<Exclusion>.ValueTuple tuple = (ValueTupleTreeData<Exclusion>.ValueTuple)node;
				// 1. Node contains a value tuple containing a derived exclusion of a layer

				return (selected ? getSelectedHTML(tuple) : getNonSelectedHTML(tuple));

			} else if (node instanceof ValueTupleTreeData.AttrList) {
				// 2. Node contains an assignment of exclusion numbers to their related attributes

				@SuppressWarnings("unchecked")
				ValueTupleTreeData<Exclusion>.AttrList attrList = (ValueTupleTreeData<Exclusion>.AttrList)node;

				// Node stores string directly
				return attrList.string;

			} else if (node instanceof ValueTupleTreeData.Level) {
				// 3. Node contains derived exclusions in a specific layer

				@SuppressWarnings("unchecked")
				ValueTupleTreeData<Exclusion>.Level level = (ValueTupleTreeData.Level)node;

				// Node contains a level
				if (level.getChildCount() > 0) {
					// interactionLevel is the number of attributes shared by the exclusions in
					// this layer. A layer with no children still gets a label.
					return String.format("Derived exclusions of %d attributes", level.interactionLevel);
				} else {
					return "No derived exclusions of " + level.interactionLevel + " attributes";
				}

			} else if (node instanceof ValueTupleTreeData) {
				// 4. Node contains all derived exclusions collectively

				if (((ValueTupleTreeData<?>)node).getChildCount() == 0) {
					// empty derived exclusions report
					return "No derived exclusions identified for the given coverage requirements";
				} else {
					// non-empty derived exclusions report
					return "<html><b>" + "Listing a total of " + data.getNumExclusions() + " derived exclusions" + "</b></html>";
				}
			} else {
				// each node should contain a meaningful object
				throw new AssertionError("Unexpected node type");
			}
		}

		/**
		 * Creates the presentation of a {@link Exclusion} object contained in the given {@link TreeNode}
		 * (in the form of {@link ValueTuple}), assuming it will be shown highlighted.
		 * 
		 * @param tuple the relevant tree node, containing a {@link Exclusion} object
		 * @return the relevant presentation as an HTML string without the PRE tags
		 */
		private String getSelectedHTML(ValueTupleTreeData<Exclusion>.ValueTuple tuple) {
			StringBuilder selHtmlSb = new StringBuilder();
			// The white text is meant to stand out against the tree's selection background.
			selHtmlSb.append("<html><font color=\"white\"><b>");

			// The j-th attribute name pairs with the task's j-th value. For example, attributes
			// [A, B] with values [1, 2] give "A=1 ; B=2". The separator goes only between entries.
			for (int j = 0; j < tuple.getAttributes().size(); j++) {
				String attrName = (String)tuple.getAttributes().get(j);
				String val = ((Exclusion)tuple.getCombination()).task.getValueAt(j);
				selHtmlSb.append(attrName + "=" + val);
				if (j < tuple.getAttributes().size() - 1) {
					selHtmlSb.append(" ; ");
				}
			}

			selHtmlSb.append("</b>");

			selHtmlSb.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;Excluded by the combination of the following restrictions:");
			for (Restriction rest : ((Exclusion)tuple.getCombination()).restrictions) {
				selHtmlSb.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;");
				selHtmlSb.append(rest.toString());
			}
			selHtmlSb.append("</font></html>");

			return selHtmlSb.toString();
		}

		/**
		 * Creates the presentation of a {@link Exclusion} object contained in the given {@link TreeNode}
		 * (in the form of {@link ValueTuple}), assuming that it will not be shown highlighted
		 * 
		 * @param tuple the relevant tree node, containing a {@link Exclusion} object
		 * @return the relevant presentation as an HTML string without the PRE tags
		 */
		private String getNonSelectedHTML(ValueTupleTreeData<Exclusion>.ValueTuple tuple) {
			StringBuilder htmlSb = new StringBuilder();
			htmlSb.append("<html><b>");
			// This builds the same layout as the selected form, but names are drawn in black and
			// values in blue.
			for (int j = 0; j < tuple.getAttributes().size(); j++) {
				String attrName = (String)tuple.getAttributes().get(j);
				String val = ((Exclusion)tuple.getCombination()).task.getValueAt(j);
				htmlSb.append("<font color=\"black\">" + attrName + "=" + "</font>" + "<font color=\"blue\">" + val + "</font>");
				if (j < tuple.getAttributes().size() - 1) {
					htmlSb.append("<font color=\"black\"> ; </font>");
				}
			}
			htmlSb.append("</b>");

			htmlSb.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;Excluded by the combination of the following restrictions:");
			for (Restriction rest : ((Exclusion)tuple.getCombination()).restrictions) {
				htmlSb.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;");
				htmlSb.append(rest.toString());
			}
			htmlSb.append("</html>");

			return htmlSb.toString();
		}
	}

	/**
	 * Conversion of the Swing tree view to the new derived exclusions report while removing cell icons and enabling coloring.
	 */
	private class DerivedExclusionsCellRenderer extends DefaultTreeCellRenderer {

		/**
		 * The {@link TreeNodeVisualizer} instance serving as a helper.
		 */
		private final DerivedExclusionsTreeVisualizer visualizer;

		/**
		 * Constructs the {@link DerivedExclusionsCellRenderer} after calling the constructor of its parent class.
		 * In addition, disables the usage of icons to denote subitem properties.
		 */
		private DerivedExclusionsCellRenderer() {
			// getPresentation runs for every node each time the tree paints, so the HTML is
			// rebuilt on every render.
			visualizer = new DerivedExclusionsTreeVisualizer();

			// set all icons to null
			setOpenIcon(null);
			setClosedIcon(null);
			setLeafIcon(null);
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
		 */
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
				int row, boolean focus) {
			// Create the HTML presentation of the nodes based on their contained object at runtime
			return super.getTreeCellRendererComponent(tree, visualizer.getPresentation(value, sel, expanded),
					sel, expanded, leaf, row, focus);
		}
	}

	/**
	 * The tree model of derived exclusions.
	 * The tree's level2 consists of the derived exclusions itself,
	 * and level1 consists of the derived exclusions per interaction layer, i.e., total of layers 1+
	 * For summary only; no further drill-down is performed.
	 */
	private class derivedExclusionsTreeModel implements TreeModel {

		/* The contents of the derived exclusions tree; only composite nodes */
		private ValueTupleTreeData<Exclusion> treeData;

		private List<TreeModelListener> listeners = new ArrayList<TreeModelListener>();

		/**
		 * Creates a tree representing the derived exclusions in the report.
		 */
		private derivedExclusionsTreeModel() {
			// The tree is built once from the report. Nothing in this model changes it afterwards,
			// so no change events are fired.
			treeData = new ValueTupleTreeData<Exclusion>(data.new DerivedExclusionsTreeDataInput());
		}

		public int getNumLeaves() {
			// return the number of tree leaves

			return treeData.getNumLeaves();
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#getRoot()
		 */
		@Override
		public Object getRoot() {
			return treeData;
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#getChild(java.lang.Object, int)
		 */
		@Override
		public Object getChild(Object parent, int index) {
			// Every node handed to this model must be a ValueTupleTreeNode, or the cast throws.
			return ((ValueTupleTreeNode)parent).getChild(index);
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#getChildCount(java.lang.Object)
		 */
		@Override
		public int getChildCount(Object parent) {
			return ((ValueTupleTreeNode)parent).getChildCount();
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#isLeaf(java.lang.Object)
		 */
		@Override
		public boolean isLeaf(Object node) {
			// leaves are the nodes without children
			if (((ValueTupleTreeNode)node).getChildCount() == 0) {
				// A node is a leaf purely by its child count, so an empty layer also shows as a
				// leaf.
				return true;
			} else {
				return false;
			}
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#valueForPathChanged(javax.swing.tree.TreePath, java.lang.Object)
		 */
		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {
			// The model is read-only. Any attempt to edit a node value fails here.
			throw new AssertionError();
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#getIndexOfChild(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int getIndexOfChild(Object parent, Object child) {
			return ((ValueTupleTreeNode)parent).getIndexOfChild(child);
		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#addTreeModelListener(javax.swing.event.TreeModelListener)
		 */
		@Override
		public void addTreeModelListener(TreeModelListener l) {
			listeners.add(l);

		}

		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#removeTreeModelListener(javax.swing.event.TreeModelListener)
		 */
		@Override
		public void removeTreeModelListener(TreeModelListener l) {
			listeners.remove(l);
		}
	}
}

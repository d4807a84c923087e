/*
 * Shows a window that compares two models from a SemanticDiff. One tab renders the changes in
 * attributes, restriction counts and value domains as HTML text. The other tab lays out trees of
 * excluded-combination differences. The constructor builds both tabs, then a bottom bar with a
 * Close button and, when the diff stopped early, a note giving the last interaction level. Each
 * exclusion tree is a JTree over a read-only SemanticDiffTreeModel that wraps a
 * ValueTupleTreeData, drawn by a SemanticDiffCellRenderer inside a DrillDownFrame.DrillDownPanel.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.gui.trees.TypedModelNodeVisualizer;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.reports.Exclusion;
import com.ibm.focus.reports.SemanticDiff;
import com.ibm.focus.trees.EmptyTreeInput;
import com.ibm.focus.trees.ValueTupleTreeData;
import com.ibm.focus.trees.ValueTupleTreeNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class SemanticDiffGUI extends UIUtil.CenteredFrame {
	/**
	 * All components are added before pack(), so the frame is sized to the preferred size of the
	 * tabs plus the bottom bar; calling pack earlier would leave later additions unsized.
	 */
	SemanticDiffGUI(final SemanticDiff diff) {
		setTitle(String.format("Model differences: %s (current), %s (other)", diff.getCurrentModelName(), diff.getOtherModelName()));
		final JTabbedPane tabs = new JTabbedPane();
		tabs.add("Changes in Attributes", getAttributesPanel(diff));
		tabs.add("Changes in Excluded Combinations", getRestrictionsPanel(diff));
		add(tabs, BorderLayout.CENTER);

		final JPanel buttonsPanel = new JPanel();
		final JButton closeButton = new JButton("Close");
		buttonsPanel.add(closeButton);
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		// The note appears only for a partial diff, and names lastInteractionLevel as the largest
		// combination size that was compared.
		if (!diff.isCompleteDiff()) {
			buttonsPanel.add(new JLabel("Note: Diff was computed only up to combinations of size " + diff.lastInteractionLevel()));
		}
		add(buttonsPanel, BorderLayout.SOUTH);
		
		// DISPOSE_ON_CLOSE makes the title-bar close behave like the Close button, releasing the
		// frame instead of just hiding it.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		pack();
	}

	/**
	 * Adapts a ValueTupleTreeData to Swing's TreeModel: the data object itself is the root, and
	 * every node is cast to ValueTupleTreeNode, so the root and all children must be such nodes or
	 * the casts throw ClassCastException.
	 */
	private class SemanticDiffTreeModel implements TreeModel { 
		private ValueTupleTreeData<Exclusion> treeData;
		/**
		 * Listeners are only stored and removed; no event is ever fired, since nothing in this
		 * model changes the tree after construction.
		 */
		protected List<TreeModelListener> listeners = new ArrayList<TreeModelListener>();

		SemanticDiffTreeModel(final ValueTupleTreeData<Exclusion> treeData) {
			this.treeData = treeData;
		}
		
		public int getNumLeaves() {
			return this.treeData.getNumLeaves();
		}
		
		@Override
		public Object getRoot() {
			return this.treeData;
		}
		
		@Override
		public Object getChild(Object parent, int index) {
			return ((ValueTupleTreeNode<Exclusion>)parent).getChild(index);
		}

		@Override
		public int getChildCount(Object parent) {
			return ((ValueTupleTreeNode<Exclusion>)parent).getChildCount();
		}

		@Override
		public boolean isLeaf(Object node) {
			// A node is a leaf exactly when it has no children, so an empty root (no exclusions)
			// is drawn as a single leaf.
			if (((ValueTupleTreeNode<Exclusion>)node).getChildCount()==0) {
				return true;
			}
			return false;
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {
			// JTree is not editable by default and none of the trees built here turn editing on,
			// so this is not expected to be called.
			throw new AssertionError();
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			return ((ValueTupleTreeNode<Exclusion>)parent).getIndexOfChild(child);
		}

		@Override
		public void addTreeModelListener(TreeModelListener l) {
			listeners.add(l);			
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l) {
			listeners.remove(l);
		}
	}
	
	/**
	 * Converts each node through a TypedModelNodeVisualizer built from the diff's common
	 * attributes, then lets DefaultTreeCellRenderer draw the result, so default selection colors
	 * and layout still apply.
	 */
	private class SemanticDiffCellRenderer extends DefaultTreeCellRenderer{
		private final TypedModelNodeVisualizer<Exclusion> visualizer;		
		
		private SemanticDiffCellRenderer(final SemanticDiff diff) {
			this.visualizer = new TypedModelNodeVisualizer<Exclusion>(diff.getCommonAttributes());
			//use empty icons
			setOpenIcon(null); 
			setClosedIcon(null);
			setLeafIcon(null);
		}
		
		@Override
		public Component getTreeCellRendererComponent(
                JTree tree,
                Object value,
                boolean sel,
                boolean expanded,
                boolean leaf,
                int row,
                boolean focus) {
			// The visualizer's presentation, chosen from the selected and expanded flags, is
			// passed to super in place of the raw node.
			return super.getTreeCellRendererComponent(tree, this.visualizer.getPresentation(value, sel, expanded), sel, expanded, leaf, row, focus);			
		}
  }
	
	/**
	 * Lays the exclusion panels side by side: the common-attributes panel is always present, and
	 * the added and removed panels join only when getRestrictionsOnUniqueFrame returns non-null.
	 * For example, with exclusions only on added attributes numPanels becomes 2, giving a
	 * two-column grid.
	 */
	private JPanel getRestrictionsPanel(final SemanticDiff diff) {
		int numPanels = 1;
		JPanel commonExcludesFrame = getRestrictionsOnCommonFrame(diff);
		commonExcludesFrame.setBorder(BorderFactory.createTitledBorder("Differences in excluded combinations on common attributes"));
		JPanel addedExcludesFrame = getRestrictionsOnUniqueFrame(diff, true);
		if (addedExcludesFrame!=null) {
			numPanels+=1;
			addedExcludesFrame.setBorder(BorderFactory.createTitledBorder("Exclusions on added attributes"));
		}
		JPanel removedExcludesFrame = getRestrictionsOnUniqueFrame(diff, false);
		if (removedExcludesFrame!=null) {
			numPanels+=1;
			removedExcludesFrame.setBorder(BorderFactory.createTitledBorder("Exclusions on removed attributes"));
		}
		// With zero rows, GridLayout derives the row count from the column count, so the panels
		// counted above fill exactly one row.
		JPanel frame = new JPanel(new GridLayout(0, numPanels));
		frame.add(commonExcludesFrame);
		if (addedExcludesFrame!=null) {
			frame.add(addedExcludesFrame);
		}
		if (removedExcludesFrame!=null) {
			frame.add(removedExcludesFrame);
		}
		return frame;
	}
	
	/**
	 * @return - a {@link JPanel} holding a {@link DrillDownFrame.DrillDownPanel} (empty if the diff is empty) capturing the differences in restrictions on common attributes.
	 */
	private JPanel getRestrictionsOnCommonFrame(final SemanticDiff diff) {
		// The tree goes in the center; the legend and expand/collapse bar go to the south only
		// when the diff has content.
		final JPanel ret = new JPanel();
		ret.setLayout(new BorderLayout());
		
		ValueTupleTreeData<Exclusion> data = diff.getExcludesDiffOnCommonAttrs();
		boolean existsDiffOnCommonAttrs = true;
		// A null result means there are no differences on common attributes. An empty tree input
		// is substituted so the JTree and DrillDownPanel still get a valid root, and the legend
		// and buttons are skipped.
		if (data==null) {
			existsDiffOnCommonAttrs = false;
			data = new ValueTupleTreeData<Exclusion>(new EmptyTreeInput<Exclusion>());
		}
		final SemanticDiffTreeModel commonTreeModel = new SemanticDiffTreeModel(data);
		final JTree diffTree = new JTree(commonTreeModel);
		final SemanticDiffCellRenderer cellRenderer = new SemanticDiffCellRenderer(diff); 
		final DrillDownFrame.DrillDownPanel drillDownPanel = new DrillDownFrame.DrillDownPanel(diffTree, commonTreeModel.getNumLeaves(), cellRenderer);
		//let each row take the height of its rendered cell
		drillDownPanel.getTree().setRowHeight(-1);
		ret.add(drillDownPanel, BorderLayout.CENTER);
		if (existsDiffOnCommonAttrs) {
			// building legend
			final JPanel legendPanel = new JPanel();
			legendPanel.setLayout(new BoxLayout(legendPanel, BoxLayout.Y_AXIS));
			legendPanel.setBorder(new TitledBorder("Legend"));
			legendPanel.add(new JLabel("<html><font color=\"red\">Excluded combinations in current model but not in other model</font></html>"));
			legendPanel.add(new JLabel("<html><b>Common attributes are marked with bold</b></html>"));

			final JPanel buttonsPanel = new JPanel();
			buttonsPanel.add(legendPanel);
			final JButton expandButton = new JButton("Expand All");
			final JButton collapseButton = new JButton("Collapse All");
			// Each handler hands both buttons to the DrillDownPanel call; the anonymous listeners
			// can reach them because they are final locals.
			expandButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					drillDownPanel.expandAll(expandButton, collapseButton);
				}
			});
			buttonsPanel.add(expandButton);
			collapseButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					drillDownPanel.collapseAll(expandButton, collapseButton);
				}
			});
			legendPanel.setAlignmentX(0);
			buttonsPanel.add(collapseButton);
			ret.add(buttonsPanel, BorderLayout.SOUTH);
		}
		return ret;
	}
	
	/**
	 * @param added - whether to show the exclusions on added attributes or the exclusions on removed attributes
	 * @return - a {@link JPanel} (or null if this set of exclusions is empty) with the tree corresponding to this set of exclusions.
	 */
	private JPanel getRestrictionsOnUniqueFrame(final SemanticDiff diff, boolean added) {
		final ValueTupleTreeData<Exclusion> data = added ? diff.getExcludesOnAddedAttrs() : diff.getExcludesOnRemovedAttrs();
		// Both null and a tree with zero leaves count as empty, so getRestrictionsPanel leaves
		// that column out.
		if (data == null || data.getNumLeaves()==0) {
			return null;
		}
		final SemanticDiffTreeModel uniqueTreeModel = new SemanticDiffTreeModel(data);
		final JPanel ret = new JPanel();
		// A vertical BoxLayout stacks the tree above its button bar; unlike the common-attributes
		// panel, no legend is added.
		ret.setLayout(new BoxLayout(ret, BoxLayout.Y_AXIS));
		final JTree diffTree = new JTree(uniqueTreeModel);
		final DrillDownFrame.DrillDownPanel drillDownPanel = new DrillDownFrame.DrillDownPanel(diffTree, uniqueTreeModel.getNumLeaves(), new SemanticDiffCellRenderer(diff));
		//let each row take the height of its rendered cell
		drillDownPanel.getTree().setRowHeight(-1);
		ret.add(drillDownPanel);

		final JPanel buttonsPanel = new JPanel();
		final JButton expandButton = new JButton("Expand All");
		final JButton collapseButton = new JButton("Collapse All");
		expandButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				drillDownPanel.expandAll(expandButton, collapseButton);
			}
		});
		buttonsPanel.add(expandButton);
		collapseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				drillDownPanel.collapseAll(expandButton, collapseButton);
			}
		});
		buttonsPanel.add(collapseButton);
		ret.add(buttonsPanel, BorderLayout.SOUTH);
		return ret;
	}
	
	private JScrollPane getAttributesPanel(final SemanticDiff diff) {
		// The report from asHtml is read-only, but its text can still be selected.
		final JEditorPane editorPane = new JEditorPane("text/html", asHtml(diff));
		editorPane.setEditable(false);
		return new JScrollPane(editorPane);
	}
	
	/**
	 * Builds the Attributes tab as one HTML document with five sections in fixed order: added
	 * attributes, removed attributes, added restrictions, removed restrictions, and value changes
	 * in common attributes. Each section prints a "No ..." line when its list, count or map is
	 * empty, and an extra break separates the sections.
	 */
	private static String asHtml(final SemanticDiff data) {
		final StringBuilder ret = new StringBuilder("<html>");
		
		//adding information about added attributes
		final List<String> addedAttrs = data.getAddedAttributes();
		if (addedAttrs.isEmpty()) {
			ret.append("<b>No attributes were added to the current model</b><br>");
		} else {
			ret.append("<b>The following attributes were added in the current model:</b><br>");
			ret.append(getHTMLforList(addedAttrs, "blue"));
		}
		ret.append("<br>");

		//adding information about removed attributes
		final List<String> removedAttrs = data.getRemovedAttributes();
		if (removedAttrs.isEmpty()) {
			ret.append("<b>No attributes were removed from the current model</b><br>");
		} else {
			ret.append("<b>The following attributes were removed from the current model:</b><br>");
			ret.append(getHTMLforList(removedAttrs, "red"));
		}
		ret.append("<br>");

		//adding information about added exclusions
		if (data.getNumAddedRestrictions()==0) {
			ret.append("<b>No restrictions were added to the current model</b><br>");
		} else {
			// The count picks singular or plural wording: 1 gives "1 restriction was added", and 3
			// gives "3 restrictions were added".
			ret.append("<b>" + data.getNumAddedRestrictions() + " restriction" + (data.getNumAddedRestrictions()==1 ? " was" : "s were") +  " added in the current model</b><br>");
		}
		ret.append("<br>");

		//adding information about removed exclusions
		if (data.getNumRemovedRestrictions()==0) {
			ret.append("<b>No restrictions were removed from the current model</b><br>");
		} else {
			ret.append("<b>" + data.getNumRemovedRestrictions() + " restriction" + (data.getNumRemovedRestrictions()==1 ? " was" : "s were") + " removed from the current model</b><br>");
		}
		ret.append("<br>");

		//adding information about changes in attributes domains
		final Map<String, SemanticDiff.ValueChanges> changedValues = data.getChangedValues();
		if (changedValues.isEmpty()) {
			ret.append("<b>No value changes were made in the common attributes</b><br>");
		} else {
			ret.append("<b>The following value changes were made in the common attributes:</b><br>");
			ret.append(getHTMLforChangedValues(changedValues));
		}

		ret.append("</html>");
		return ret.toString();
	}
	
	/**
	 * Puts each entry on its own line, padded with non-breaking spaces, inside one font tag of the
	 * given color; callers use blue for added items and red for removed ones.
	 */
	private static String getHTMLforList(final List<String> attrs, final String color) {
		final StringBuilder ret = new StringBuilder("");
		ret.append("<font color=\"" + color + "\">");
		for (final String attr : attrs) {
			ret.append("&nbsp;" + attr + "&nbsp;");
			ret.append("<br>");
		}
		ret.append("</font>");
		return ret.toString();		
	}
	
	/**
	 * For each changed attribute, writes its name in bold, then its added and removed values; a
	 * sub-heading is written only when its list is non-empty, and attributes follow the map's
	 * iteration order.
	 */
	private static String getHTMLforChangedValues(final Map<String, SemanticDiff.ValueChanges> changedValues) {
		final StringBuilder ret = new StringBuilder("");
		for (final Map.Entry<String, SemanticDiff.ValueChanges> entry : changedValues.entrySet()) {
			ret.append("<b>Attribute " + entry.getKey() + ":</b><br>");
			final List<String> addedValues = entry.getValue().getAdded();
			final List<String> removedValues = entry.getValue().getRemoved();
			if (!addedValues.isEmpty()) {
				ret.append("<i>Added Values:</i><br>");
				ret.append(getHTMLforList(addedValues, "blue"));
			}

			if (!removedValues.isEmpty()) {
				ret.append("<i>Removed Values:</i><br>");
				ret.append(getHTMLforList(removedValues, "red"));
			}
			ret.append("<br>");
		}
		return ret.toString();
	}

}

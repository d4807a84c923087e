package com.ibm.focus.gui.model;

import com.ibm.contest.shared.java5.FileUtilities5;
import com.ibm.focus.event.ModelEventListener;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.reports.CartesianProductDialog;
import com.ibm.focus.gui.trees.SelectiveTreeSelectionModel;
import com.ibm.focus.gui.trees.TreeNodeVisualizer;
import com.ibm.focus.gui.utils.FileDialogUtil;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.ValueCombinations;
import com.ibm.focus.model.cp.ValueCombinations.ValueCombination;
import com.ibm.focus.model.cp.ValueCombinations.ValueCombinationTreeInput;
import com.ibm.focus.trees.ValueTupleTreeData;
import com.ibm.focus.trees.ValueTupleTreeData.AttrList;
import com.ibm.focus.trees.ValueTupleTreeData.Level;
import com.ibm.focus.trees.ValueTupleTreeData.ValueTuple;
import com.ibm.focus.trees.ValueTupleTreeNode;
import com.ibm.focus.utils.InvalidFileException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The panel to show if you disallow certain combinations (the model disallow-tab) or
 *  forbid combinations (the model forbid-tab).
 * This is shared between the forbidden and disallowed tabs.
 */
abstract class ValueCombinationPanel extends JPanel implements ModelEventListener, TreeSelectionListener {
	
	/* =============  Tree model ============= */

	static class ValueCombinationTreeModel implements TreeModel {

		/* =============  Data ============= */

		/** data that holds the combinations set */
		private ValueTupleTreeData<ValueCombination> treeData;
		
		

		/* =============  Methods ============= */			

		/** CSTR */
		ValueCombinationTreeModel(ValueCombinationTreeInput input) {
			this.treeData = new ValueTupleTreeData<ValueCombination>(input);
		}
		
		/** sets new data */
		private void setData(ValueCombinationTreeInput input) {
			this.treeData = new ValueTupleTreeData<ValueCombination>(input);
		}
		
		/**
		 * returns number of leaves
		 */
		public int getNumLeaves() {
			return treeData.getNumLeaves();
		}
		
		/** registered tree model listeners */
		protected List<TreeModelListener> listeners = new ArrayList<TreeModelListener>();  
		
		
		@Override
		public Object getRoot() {
			return treeData;
		}

		@Override
		public Object getChild(final Object parent, final int index) {
			return ((ValueTupleTreeNode)parent).getChild(index);
		}

		@Override
		public int getChildCount(Object parent) {
			return ((ValueTupleTreeNode)parent).getChildCount();
		}

		@Override
		public boolean isLeaf(Object node) {
			// Any node without children is a leaf, including an empty Level or an empty root. The
			// renderer therefore gives those no status icon.
			if (((ValueTupleTreeNode)node).getChildCount()==0) {
				return true;
			}
			return false;
		}

		@Override //not currently in use
		public void valueForPathChanged(TreePath path, Object newValue) {
			// JTree is not editable by default and this panel does not enable editing, so this is
			// not expected to run; any edit would throw.
			throw new AssertionError();
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			return ((ValueTupleTreeNode)parent).getIndexOfChild(child);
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
	 * Visualizer
	 */
	protected static class ValueCombinationTreeVisualizer implements TreeNodeVisualizer {

		public String getPresentation(Object node, boolean selected, boolean expanded) {
			if (node instanceof ValueTuple) {
				@SuppressWarnings("unchecked")
				ValueTupleTreeData<ValueCombination>.ValueTuple tuple = (ValueTuple)node;
				return selected ? getSelectedHTML(tuple) : getNonSelectedHTML(tuple);	
			} else if (node instanceof AttrList) {
				AttrList attrList = (AttrList)node;
				return attrList.string;
			} else if (node instanceof Level) {
				Level level = (Level)node;
				if (level.getChildCount()>0) {
					// e.g. "Combinations of 2 attributes", or "No combinations of 2 attributes"
					// for an empty level.
					return "Combinations of "+level.interactionLevel+" attributes";
				} else {
					return "No combinations of "+level.interactionLevel+" attributes";
				}
			} else if (node instanceof ValueTupleTreeData) {
				@SuppressWarnings("unchecked")
				ValueTupleTreeData<ValueCombination> root = (ValueTupleTreeData<ValueCombination>)node;
				if (root.getChildCount() == 0) {
					return "No combinations defined";
				} else {
					return "root";
				}
			} else {
				throw new AssertionError("Unexpected node type");
			}
		}

		private String getSelectedHTML(ValueTupleTreeData<ValueCombination>.ValueTuple tuple) {
			StringBuilder selHtmlSb = new StringBuilder();
			// White text for the selected row, with no per-part colours. Unselected rows show
			// names in black and values in blue.
			selHtmlSb.append("<html><font color=\"white\">");
			appendSelectedCombinationText(selHtmlSb, tuple);
			selHtmlSb.append("</font></html>");
			return selHtmlSb.toString();
		}
		
		protected void appendSelectedCombinationText(StringBuilder selHtmlSb, ValueTupleTreeData<ValueCombination>.ValueTuple tuple) {
			int levelSize = tuple.getAttributes().size();
			// Attribute names and combination values are read in parallel by index, e.g.
			// attributes [a, b] and values [1, 2] give "a=1 ; b=2". The combination must be at
			// least as long as the attribute list.
			for (int i = 0; i < levelSize; i++) {
				String attrName = tuple.getAttributes().get(i);
				String val = tuple.getCombination().get(i);
				selHtmlSb.append(attrName+"="+val);
				if (i < levelSize-1) selHtmlSb.append(" ; ");
			}
		}
		
		private String getNonSelectedHTML(ValueTupleTreeData<ValueCombination>.ValueTuple tuple) {
			StringBuilder htmlSb = new StringBuilder();
			htmlSb.append("<html>");
			appendNonSelectedCombinationText(htmlSb, tuple);
			htmlSb.append("</html>");
			return htmlSb.toString();
		}

		protected void appendNonSelectedCombinationText(StringBuilder htmlSb, ValueTupleTreeData<ValueCombination>.ValueTuple tuple) {
			int levelSize = tuple.getAttributes().size();
			for (int i = 0; i < levelSize; i++) {
				String attrName = tuple.getAttributes().get(i);
				String val = tuple.getCombination().get(i);
				htmlSb.append(
						"<font color=\"black\">"+attrName+"="+
						"</font><font color=\"blue\">"+val+
						"</font>");
				if (i < levelSize-1) htmlSb.append("<font color=\"black\"> ; </font>");
			}
		}
		
	}
	
	/* =============  Data ============= */
	
	protected CartesianProductModel model;
	
	/** the combinations (disallow or forbid) */
	private ValueCombinations data;
	
	/** the panel of the TreeScrollPane */
	private JScrollPane treePanel;
	
	/** the TreeModel */
	private ValueCombinationTreeModel treeModel;
	
	/** the ValueCombinationTree */
	protected ValueCombinationTree tree;
	
	/** button to add new combination */
	private JButton addBtn;

	/** button to remove the selected combinations */
	private JButton removeBtn;
	
	protected Frame owner;

	/** button to export all the combinations into an xml file */
	private JButton exportBtn=null;
	
	/** buttons panel */
	protected final Box buttonsPanel; 
	
	/** dialog to get new combinations */
	private CartesianProductDialog dialog;

	
	/**
	 * returns the type of dialog couples to show (Forbidden or Disallowed)
	 */
	protected abstract CartesianProductModelScreen.CPReportCombinationsType getCombinationsType();

	/** CTOR */
	ValueCombinationPanel(ValueCombinations data, final CartesianProductModel model, final Frame owner) {
		super(new BorderLayout());
		this.model = model;
		this.data = data;
		this.owner = owner;
		
		treePanel = getTreePanel(data.createValueCombinationTreeInput());
		add(treePanel, BorderLayout.CENTER);

		buttonsPanel = new Box(BoxLayout.Y_AXIS);
		// add button
		String title = "Add combinations...";
		addBtn = new JButton(title);
		addBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A new dialog is created on every click. The combinations type is asked of the
				// subclass only then, not during construction.
				dialog = new CartesianProductDialog(owner, model, getCombinationsType());
				dialog.setVisible(true);
			}
		});
		addBtn.setEnabled(model.getStatus() != Status.ERROR);
		buttonsPanel.add(addBtn);
		
		// remove btn
		removeBtn = new JButton("Remove combinations");
		removeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					removeValueCombinations();
				} catch(ErrorMessageException ex) {
					GeneralExceptionHandler.showErrorMessageDialog(null, ex.getMessage());
				}
			} 
		});
		removeBtn.setEnabled(false);
		buttonsPanel.add(removeBtn);
		
		// The tree must exist before this call, since it reads the tree's selection. exportBtn is
		// still null here, so export is skipped until addImportExportButtons has run and
		// updateButtons is called again.
		updateButtons();
		add(buttonsPanel, BorderLayout.EAST);
		
		// Registered last, so model callbacks find the tree and buttons already built.
		model.addModelEventListener(this);
	}

	/**
	 * to be call for disallow-tab and forbid-tab - to add the import/export all buttons
	 */
	protected void addImportExportButtons() {
		// import button
		JButton importBtn = new JButton("Import " +data.getPresentableName());
		importBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				importValueCombinations();
			} 
		});
		buttonsPanel.add(importBtn);

		
		exportBtn = new JButton("Export "+ data.getPresentableName());
		exportBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exportValueCombinations();
			}
		});
		buttonsPanel.add(exportBtn);

	}

	
	/**
	 * Removes the selected disallow / forbidden sub-tuple rules
	 */
	private void removeValueCombinations() throws ErrorMessageException {
		// Ask the user if he is sure of deleting
		int ans = JOptionPane.showConfirmDialog(owner,
				"Are you sure you want to remove selected combinations?",
				"Remove Combinations",
				JOptionPane.YES_NO_OPTION);
		if (ans != JOptionPane.YES_OPTION) return;

		List<ValueCombination> toRemoveValueCombinations = new ArrayList<ValueCombination>();
		List<List<String>> toRemoveAttrs = new ArrayList<List<String>>();
		
		// getSelectionPaths returns null on an empty selection. This is reached only through the
		// remove button, which is enabled only while rows are selected.
		TreePath[] selections = tree.getSelectionPaths();
		for (TreePath path:selections) {
			@SuppressWarnings("unchecked")
			ValueTupleTreeData<ValueCombination>.ValueTuple dc = (ValueTuple)path.getLastPathComponent(); 

			toRemoveValueCombinations.add(dc.getCombination());
			// The attribute names are copied so the removal gets its own list, not the tuple's.
			List<String> attrs = new ArrayList<String>(dc.getAttributes().size());
			for (final String attrName:dc.getAttributes()) {
				attrs.add(attrName);
			}
			toRemoveAttrs.add(attrs);
		}

		// If validation throws, model.changed is skipped and the caller shows the message.
		data.validateAndRemoveValueCombinations(toRemoveAttrs, toRemoveValueCombinations);
		
		model.changed();
	}

	
	/**
	 * Exports all the data value combinations to an XML file
	 */
	private void exportValueCombinations() {
		JFileChooser fileChooser = new JFileChooser(model.getDir());
		// Capitalises the first letter, e.g. "forbidden" becomes "Forbidden xml file". An empty
		// presentable name would throw here.
		String title = String.valueOf(
				data.getPresentableName().substring(0, 1).toUpperCase())+
				data.getPresentableName().substring(1)+
				" xml file";
		
		// Only the extension filter is offered when saving. Import keeps the accept-all filter.
		fileChooser.removeChoosableFileFilter(fileChooser.getAcceptAllFileFilter());
		fileChooser.addChoosableFileFilter(new FileDialogUtil.ExtensionFileFilter(
				data.getXMLFileExtension(),
				title));
		
		fileChooser.setDialogTitle("Choose directory and name for the file:");
		
		File chosenFile = FileDialogUtil.verifySaveDialog(fileChooser, owner);
		// A null file means the save dialog was cancelled or not confirmed.
		if (chosenFile == null)
			return;
		
		try {
			data.toXML(chosenFile);
		} catch (IOException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, "I/O error when writing file: "+e.getMessage());
		}
	}
	
	/**
	 * Imports a user-defined data value combinations from an XML file
	 */
	private void importValueCombinations() {
		JFileChooser fileChooser = new JFileChooser(model.getDir());
		String title = String.valueOf(
				data.getPresentableName().substring(0, 1).toUpperCase())+
				data.getPresentableName().substring(1)+
				" xml file";
		
		fileChooser.setFileFilter(new FileDialogUtil.ExtensionFileFilter(
				data.getXMLFileExtension(),
				title));
		
		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION)
			return;

		boolean replace = false;
		if (!data.isEmpty()) {
			// ask if to add to the currently defined combinations, or to replace them
			int ret = JOptionPane.showOptionDialog(this,
					"Add imported combinations to current combinations, or replace them?",
					"Import Tests",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					new String[]{"Add", "Replace"},
					"Add");
			// The option index is 0 for Add, 1 for Replace, and -1 if the dialog is closed, which
			// is treated as Add. Replace clears only after the file has been read once without
			// error, and then reads it again, so a failed read keeps the current combinations.
			replace = ret == 1;
		}
		
		try {
			data.readFromXml(fileChooser.getSelectedFile());
			if (replace) {
				data.clear();
				data.readFromXml(fileChooser.getSelectedFile());
			}
		} catch (InvalidFileException e) {
			GeneralExceptionHandler.showWarningMessageDialog(this, e.getMessage());
		} catch (ErrorMessageException e) {
			e.showMessageDialog(this);
		} catch (IOException e) {
			GeneralExceptionHandler.showWarningMessageDialog(this, e.getMessage());
		}

		// Runs even when reading failed, so the tree always reflects whatever data now holds.
		model.changed();
	}

	/** builds the combinations tree inside a scroll pane */
	private JScrollPane getTreePanel(ValueCombinationTreeInput input) {
		// tree model
		treeModel = new ValueCombinationTreeModel(input);

		//  tree
		tree = new ValueCombinationTree(treeModel);
		// Without this registration the renderer's tooltips would never appear.
		ToolTipManager.sharedInstance().registerComponent(tree);

		// place the renderer
		tree.setCellRenderer(createTreeCellRenderer());

		Class<?> vectorClass = ValueTuple.class;
		// Selection is limited to the ValueTuple class, which removal relies on when casting.
		tree.setSelectionModel(new SelectiveTreeSelectionModel(vectorClass));
		tree.getSelectionModel().addTreeSelectionListener(this);

		// scroller
		JScrollPane ret = new JScrollPane(tree);
		return ret;
	}
	
	/**
	 * creates the default renderer for the couples tree.
	 */
	protected ValueCombinationCellRenderer createTreeCellRenderer() {
		return new ValueCombinationCellRenderer();
	}

	/**
	 * The renderer of the couples tree (the subclass is responsible to set the <code>visualizer</code>)
	 */
	protected static class ValueCombinationCellRenderer extends DefaultTreeCellRenderer {
		protected final ValueCombinationTreeVisualizer visualizer;

		/** CTOR */
		protected ValueCombinationCellRenderer() {
			visualizer = createVisualizer();
			
			// get rid of icons
			this.setOpenIcon(null);
			this.setClosedIcon(null);
			this.setLeafIcon(null);
		}
		
		/**
		 * to be overwritten (so can be different according to Disallow view or Forbid view)
		 */
		protected ValueCombinationTreeVisualizer createVisualizer() {
			return new ValueCombinationTreeVisualizer();
		}
		
		/** @override DefaultTreeCellRenderer */
		public Component getTreeCellRendererComponent(JTree tree, 
				Object value, boolean sel, boolean expanded, boolean leaf,
				int row, boolean focus) {
			// The visualizer's string is passed as the value, so the label shows its HTML. Super
			// resets the icon on every call, so the status icon must be set after it.
			super.getTreeCellRendererComponent(tree, visualizer.getPresentation(value, sel, expanded), sel, expanded, leaf, row, focus);
			setToolTipText(null);
			if (leaf && value instanceof ValueTuple) {
				@SuppressWarnings("unchecked")
				ValueTupleTreeData<ValueCombination>.ValueTuple vt = (ValueTuple)value;
				ValueCombination vc = vt.getCombination();
				if (vc.getStatus() == Status.ERROR) {
					setIcon(new ImageIcon(FileUtilities5.getPath(null, "images", "x-small.gif").getPath()));
					// The tooltip is shown only because the tree is registered with the
					// ToolTipManager.
					setToolTipText(vc.getProblemString(vc.getStatus()));
				} else if (vc.getStatus() == Status.WARNING) {
					setIcon(new ImageIcon(FileUtilities5.getPath(null, "images", "warning-small.gif").getPath()));
					setToolTipText(vc.getProblemString(vc.getStatus()));
				}
			}
			return this;
		}
	}
	
	/**
	 * Enables and disables buttons according to model state and tree selection
	 */
	protected void updateButtons() {
		// add button is enabled if model has no error; remove button if something is selected
		addBtn.setEnabled(model.getStatus() != Status.ERROR);
		// getSelectionRows may return null or an empty array when nothing is selected; both
		// disable removal.
		removeBtn.setEnabled(tree.getSelectionRows()!=null && tree.getSelectionRows().length>0);

		// export button is enabled if there are combinations to export
		if (exportBtn!=null) { 
			// exportBtn is null unless addImportExportButtons was called.
			exportBtn.setEnabled(!data.isEmpty());
		}
	}

	public void onModelLoaded(Model loadedModel) {
		onModelChanged(loadedModel);
	}

	/**
	 * Rebuild the tree and update errors
	 */
	public void onModelChanged(Model changedModel) {
		ValueCombinationTreeInput input = data.createValueCombinationTreeInput();
		// The data is replaced before the expansion is saved, but the JTree's rows still describe
		// the old nodes until listeners hear of the change. So saveExpansion reads the old layout,
		// and the structure event must come after it, because a structure change collapses the
		// tree.
		treeModel.setData(input);
		
		boolean saved = true;
		try {
			tree.saveExpansion();
		} catch (Exception e){
			// If saving fails, the stored state is not restored and the tree keeps whatever layout
			// the structure event leaves.
			saved = false;
		}
		
		TreeModelEvent event = new TreeModelEvent(this, new Object[] {data});
		// Listeners are fired only from here; the model itself never notifies them, so every data
		// change must go through onModelChanged.
		for (final TreeModelListener l : treeModel.listeners) { 
			l.treeStructureChanged(event);
		}

		if (saved) {
			tree.retrieveExpansion();
		}

		updateButtons();
	}

	public void onModelSaved(Model savedModel) {
	}

	public void valueChanged(TreeSelectionEvent e) {
		updateButtons();
	}

	/** tree that can keep its expansion state across structure changes */
	protected static class ValueCombinationTree extends JTree {
		
		/** expansion state of the non-leaf paths */
		private HashMap<TreePath, Boolean> expansionState;
		
		/** CTOR */
		private ValueCombinationTree(TreeModel model) {
			super(model);

		}
		/** Saves the expanded or closed state. */
		private void saveExpansion() {
			// Only non-leaf rows are recorded, since leaves cannot be expanded. Restoring finds a
			// path only if the new nodes compare equal to the old ones under TreePath equality.
			expansionState = new HashMap<TreePath, Boolean>();
			for (int i = 0; i < getRowCount(); i++) {
				TreePath path = getPathForRow(i);
				// treeModel here is JTree's own field, so it is the model given to the
				// constructor, not the outer panel's field.
				if (!treeModel.isLeaf(path.getLastPathComponent())) 
					expansionState.put(path, isExpanded(i));
			}
		}

		/** expands previously expanded nodes */
		private void retrieveExpansion() {
			if (expansionState == null) return;
			// getRowCount is re-read on every pass, so rows revealed by expandRow are visited in
			// the same loop and their children are restored too.
			for (int i = 0; i < getRowCount(); i++) {
				TreePath path = getPathForRow(i);
				if (!treeModel.isLeaf(path.getLastPathComponent())) {
					Boolean prevState = expansionState.get(path);
					// Paths with no saved state (new nodes, or nodes whose equality differs) are
					// expanded by default. Only paths saved as collapsed stay closed.
					if (prevState==null || prevState)
						expandRow(i);
				}
			}
			expansionState = null;
		}
		
	}


}

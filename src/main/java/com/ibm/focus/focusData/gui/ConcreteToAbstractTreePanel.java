/*
 * A Swing panel that shows a tree of root, attribute nodes and their value nodes, and lets the
 * user group concrete database values into named abstract values. Values can be grouped by manual
 * selection or drag and drop, by integer ranges, or by expressions. The database service supplies
 * each attribute's values in pages, value counts, null counts and range and expression queries.
 * Every selection change recomputes which buttons are enabled. Each button opens a modal dialog or
 * queries the service, then changes the shared tree model, which fires a structure-changed event
 * to the JTree. A per-attribute MappingType decides which actions remain possible, and
 * getSelections, validateSelection and getMappingItems read the final result by walking every
 * attribute under the root.
 */
package com.ibm.focus.focusData.gui;

import com.ibm.focus.focusData.utils.DbService;
import com.ibm.focus.focusData.utils.Service;
import com.ibm.focus.gui.model.AttributeValuesTreeModel;
import com.ibm.focus.gui.model.ISelectionPanel;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.RangeValue;
import com.ibm.focus.model.cp.ExpressionContainer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import model.ATCMappingWrapper;

public class ConcreteToAbstractTreePanel extends ISelectionPanel {
	/**
	 * The single model behind the JTree; attribute nodes call back into it to add or remove
	 * children so that every change fires an event the tree sees.
	 */
	private AttributeMultipleValuesTreeModel treeModel;
	private DbService dbService;

	/**
	 * NO_MAPPING is the initial state, MANUAL_MAPPING is set once values are grouped by hand, and
	 * EXPRESSION_MAPPING is set by setValuesAsViewOnly for both range and expression mappings.
	 */
	public enum MappingType {
		NO_MAPPING, MANUAL_MAPPING, EXPRESSION_MAPPING
	}

	/**
	 * In every TreePath of this tree, element 0 is the root and element 1 is the attribute node,
	 * so any path with at least two elements identifies its attribute.
	 */
	private static final int ATTRIBUTE_INDEX_IN_PATH = 1;
	private static final String ABSTRACT_NAME_EMPTY_ERROR = "Abstract Name can't be Empty";
	private static final String ABSTRACT_DIALOG_NAME = "Choose Abstract Mapping";
	private static final String MUST_CHOOSE_OTHER_ABS_NAME = "Value Name already exsist in Attribute ";
	private static final String ILLEGAL_ABSTRACT_NAME = " is Illegal abstract name";
	/**
	 * Row limit passed to each paged or matching query: fetching more values, fetching common
	 * values and every validation query.
	 */
	private static final int FETCH_SIZE = 20;
	/**
	 * A concrete value node that keeps the service's ValueInfo, so its label and its count (used
	 * as weight in getMappingItem) come from the database row. isViewOnly only changes how the
	 * renderer colours the node.
	 */
	private class SingularWithInfo extends AttributeValuesTreeModel.SingularValueNode {
		private Service.ValueInfo valueInfo;
		private boolean isViewOnly=false;
		public SingularWithInfo(String attribute,Service.ValueInfo info) {
			super(attribute,info.value);
			valueInfo = info;
		}
		
		/**
		 * The copy gets the same ValueInfo reference and attribute name, and its view-only flag
		 * starts out false again.
		 */
		@Override
		public SingularWithInfo copy() {
			return new SingularWithInfo(this.getAttributeName(), valueInfo);
		}
		
		public int getCount() {
			return valueInfo.count;
		}
		
		@Override
		public String toString() {
			return valueInfo.toString();
		}
		
		public void setViewOnly(boolean viewOnly){
			isViewOnly = viewOnly;
		}
		
		public boolean isViewOnly(){
			return isViewOnly;
		}
	}
	
	/**
	 * Every button except Expand All and Collapse All starts disabled and is enabled only by
	 * treeSelectionChanged.
	 */
	private final JButton mapToAbstract = new JButton("Map To Abstract Value");
	private final JButton fetchMore = new JButton("Fetch More Values");
	private final JButton fetchCommonVals = new JButton("Fetch Common Values");
	private final JButton addRange = new JButton("Add Range");
	private final JButton mapByExpButton = new JButton("Add Expression Mapping");
	private final JButton editExpButton = new JButton("Edit Expression Mapping");
	private final JButton validateExpButton = new JButton("Validate Expression Mappings");
	/**
	 * The checkbox is placed on the panel only when some attribute has a null node; it starts
	 * selected because null nodes are in the tree from the start.
	 */
	private final JCheckBox NullsCheckBox = new JCheckBox("Include NULL as Value");
	private JTree tree;

	public ConcreteToAbstractTreePanel(Map<String, Service.ColumnValues> attrValuesMap, DbService dbService) {
		setLayout(new BorderLayout());
		this.dbService = dbService;
		// dbService must be assigned before this line, because each MutableAttributeNode
		// constructor queries it for the attribute's null count.
		treeModel = new AttributeMultipleValuesTreeModel(attrValuesMap);
		tree = new JTree(treeModel);
		// Discontiguous selection lets several values, or several attributes, be selected at once;
		// mapToAbstract and fetchCommonVals need that.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tree.addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				treeSelectionChanged();
			}
		});
		tree.setCellRenderer(new CTATreeCellRenderer());
		// With ON_OR_INSERT, a drop onto a node reports child index -1, which isDropOn treats as
		// dropping into an abstract value. A drop between nodes reports an insert index.
		tree.setDropMode(DropMode.ON_OR_INSERT);
		tree.setDragEnabled(true);
		tree.setTransferHandler(new TreeTransferHandler());
		JScrollPane treePane = new JScrollPane(tree);
		add(treePane, BorderLayout.CENTER);
		mapToAbstract.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mapToAbstract();
			}
		});
		mapToAbstract.setEnabled(false);
		fetchMore.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fetchMore();
			}
		});
		fetchMore.setEnabled(false);
		fetchCommonVals.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fetchCommonVals();
			}
		});
		fetchCommonVals.setEnabled(false);
		addRange.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addRange();
			}
		});
		addRange.setEnabled(false);
		mapByExpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mapByExpression();
			}
		});
		mapByExpButton.setEnabled(false);
		editExpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editExpression();
			}
		});
		editExpButton.setEnabled(false);
		validateExpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				validateAttrExpressionMappings();
			}
		});
		validateExpButton.setEnabled(false);
		NullsCheckBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				NullsSelectionChange();
			}
		});
		
		JButton expandAllButton = new JButton("Expand All");
		expandAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				expandAll();
			}
		});
		expandAllButton.setVisible(true);
		expandAllButton.setEnabled(true);
		
		JButton collapseAllButton = new JButton("Collapse All");
		collapseAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				collapseAll();
			}
		});
		collapseAllButton.setVisible(true);
		collapseAllButton.setEnabled(true);

		Box buttonsBox = new Box(BoxLayout.Y_AXIS);
		buttonsBox.add(mapToAbstract);
		buttonsBox.add(fetchMore);
		buttonsBox.add(fetchCommonVals);
		buttonsBox.add(addRange);
		buttonsBox.add(mapByExpButton);
		buttonsBox.add(editExpButton);
		buttonsBox.add(validateExpButton);
		buttonsBox.add(expandAllButton);
		buttonsBox.add(collapseAllButton);

		add(buttonsBox, BorderLayout.WEST);
        // This reads the finished model, so it must run after the tree is built; it decides once
        // whether the null checkbox is shown at all.
        if(hasAttributesWithNull()) {
        	add(NullsCheckBox,BorderLayout.SOUTH);
        	NullsCheckBox.setSelected(true);
        }
	}

	/**
	 * Runs only when two or more paths are selected and all of them are attribute nodes. It asks
	 * the service for up to FETCH_SIZE values common to all chosen attribute names, then adds them
	 * to each attribute. Values an attribute already has are skipped by addFetchedValues.
	 */
	private void fetchCommonVals() {
		Cursor saveCursor = getCursor();
		setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));
		List<MutableAttributeNode> selectedAttributes = getSelectedAttributesNodes();
		if (selectedAttributes == null) {
			throw new AssertionError();
		}
		List<String> attrNames = new ArrayList<String>();
		for (MutableAttributeNode attrNode : selectedAttributes) {
			attrNames.add(attrNode.getName());
		}
		try {
			List<String> commonVals = dbService.getCommonValues(attrNames, FETCH_SIZE);
			for (MutableAttributeNode attrNode : selectedAttributes) {
				attrNode.addFetchedValues(commonVals);
			}
		} catch (Service.ServiceException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
		} finally {
			setCursor(saveCursor);
		}
		// The button is disabled even after a failed query; the next selection change enables it
		// again.
		fetchCommonVals.setEnabled(false);
	}

	/**
	 * Runs three checks on the expression mappings of one attribute. For each expression it finds
	 * whether any data matches it; with all negations combined, it finds data that matches none of
	 * them; for each pair it finds whether both match. With three expressions A, B and C this
	 * makes three single queries, one negated query and the pairs AB, AC and BC, so seven service
	 * calls.
	 */
	protected void validateAttrExpressionMappings() {
		Cursor saveCursor = getCursor();
		setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));
		MutableAttributeNode attrNode = getFirstSelectedAttribute();
		// The validate button is enabled only when a single attribute in expression mode is
		// selected, so the first selected attribute is that attribute.
		List<MultipleValuesNode> expressionNodes = attrNode.getMappingExpressionsNodes();
		try {
			List<String> expsWithNoMatchingValues = new ArrayList<String>();
			//validate empty for each expression of the attribute
			List<List<String>> allNegatedExps = new ArrayList<List<String>>();
			// Holds one OR flag per negated expression, in the same order as allNegatedExps, for
			// the combined query after the loop.
			List<Boolean> negatedExpsIsOrs = new ArrayList<Boolean>();
			for (MultipleValuesNode expNode : expressionNodes) {
				ExpressionContainer exp = expNode.getMappedExpression();
				List<String> expClauses = exp.toSQLClauses();
				List<List<String>> expressions = new ArrayList<List<String>>();
				expressions.add(expClauses);
				List<Boolean> isOrs = new ArrayList<Boolean>();
				isOrs.add(exp.isOrExpr());
				//get data for the expression
				List<String> valuesMatchingExp = dbService.getDataMatchingAllExpressions(attrNode.getName(), expressions, isOrs, FETCH_SIZE);
				//if no values, no data of the attribute matches this expression
				if (valuesMatchingExp.isEmpty()) {
					expsWithNoMatchingValues.add(expNode.getName());
				}
				// The negation is applied to a new ExpressionContainer built from exp rather than
				// to exp itself, which the abstract value node still holds.
				ExpressionContainer negExp = new ExpressionContainer(exp);
				negExp.negateExpression();
				allNegatedExps.add(negExp.toSQLClauses());
				negatedExpsIsOrs.add(negExp.isOrExpr());
			}
			//get data in the attribute that matches none of the expressions
			List<String> valsWithNoMatchingExps = dbService.getDataMatchingAllExpressions(attrNode.getName(),allNegatedExps, negatedExpsIsOrs, FETCH_SIZE);
			//validate overlapping for mappings between each two of the expressions of this attribute
			Map<String, List<String>> absValToOverlappingAbs = new HashMap<String, List<String>>();
			for (int i = 0;  i < expressionNodes.size(); i++) {
				MultipleValuesNode expNode = expressionNodes.get(i);				
				ExpressionContainer exp = expNode.getMappedExpression();
				List<String> expClauses = exp.toSQLClauses();
				List<List<String>> expressions = new ArrayList<List<String>>();
				expressions.add(expClauses);
				List<Boolean> isOrs = new ArrayList<Boolean>();
				isOrs.add(exp.isOrExpr());
				//add null's for the second expression
				expressions.add(null);
				// The lists are reused across the inner loop; slot 1 is overwritten with each
				// later expression j, so only pairs with i < j are queried.
				isOrs.add(null);
				for (int j = i + 1;  j < expressionNodes.size(); j++) {
					MultipleValuesNode otherExpNode = expressionNodes.get(j);
					ExpressionContainer otherExp = otherExpNode.getMappedExpression();					
					expressions.set(1, otherExp.toSQLClauses());
					isOrs.set(1, otherExp.isOrExpr());
					List<String> valuesMatchingExp = dbService.getDataMatchingAllExpressions(attrNode.getName(), expressions, isOrs, FETCH_SIZE);
					if (!valuesMatchingExp.isEmpty()) {
						List<String> overlapping = absValToOverlappingAbs.get(expNode.getName());
						if (overlapping  == null) {
							overlapping = new ArrayList<String>();
							absValToOverlappingAbs.put(expNode.getName(), overlapping);
						}
						overlapping.add(otherExpNode.getName());
					}
				}
			}
			
			// The dialog gets expressions that match no data, sample values that match no
			// expression, the overlap map and the attribute name.
			MappingExpressionsValidationResultsGUI resultsDialog = new MappingExpressionsValidationResultsGUI(expsWithNoMatchingValues,valsWithNoMatchingExps,absValToOverlappingAbs, attrNode.getName());
			resultsDialog.setVisible(true);
		} catch (Service.ServiceException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
		} finally {
			setCursor(saveCursor);
		}
	}

	/**
	 * Runs only when a single abstract value mapped by an expression is selected; its attribute is
	 * element 1 of that same path. The dialog is prefilled with the current name and expression.
	 * Passing the current name lets ok() accept an unchanged name despite the duplicate check.
	 */
	protected void editExpression() {
		MultipleValuesNode abstractValNode = getSelectedMultipleNode();
		MutableAttributeNode attrNode = getFirstSelectedAttribute();
		MapToAbstractByExpressionDialog abstractByExpressionDialog = new MapToAbstractByExpressionDialog("Edit Abstract Value Mapping By Expression", attrNode, abstractValNode.getName(), abstractValNode.getMappedExpression());
		abstractByExpressionDialog.setVisible(true);
		String newAbstractName = abstractByExpressionDialog.getAbstractName();
		ExpressionContainer newExpression = abstractByExpressionDialog.getExpression();
		// A null name or a null expression means the dialog was cancelled or its input was
		// rejected, so nothing changes.
		if (newAbstractName == null || newExpression == null) {
			return;
		}
		abstractValNode.editExpressionMapping(newExpression,newAbstractName);
		// The new name is recorded so that later dialogs reject it as a duplicate within this
		// attribute.
		attrNode.valueNames.add(newAbstractName);
		
	}

	protected void collapseAll() {
        // Row 0 is left expanded so the attribute rows stay visible. Collapsing a row removes its
        // descendants' rows, so the row count is read again on each pass.
        int row = 1;
        while(row < tree.getRowCount()){
            tree.collapseRow(row);
            row++;
        }		
	}

	protected void expandAll() {
		// getRowCount is re-read on each iteration, so rows revealed by expanding are reached
		// later in the same loop and the whole tree opens in one pass.
		for (int i = 0; i < tree.getRowCount();++i){
			tree.expandRow(i);
		}		
	}

	/**
	 * Each button is enabled as follows: map-to-abstract when enableMapToAbstract allows it;
	 * fetch-more for a single attribute with rows left; common-values for two or more attributes;
	 * range for a single all-integer attribute that is not manually mapped; expression for a
	 * single attribute that is not manually mapped; validate for a single attribute in expression
	 * mode; edit for a single expression-mapped abstract value.
	 */
	private void treeSelectionChanged() {
		mapToAbstract.setEnabled(enableMapToAbstract());
		MutableAttributeNode selectedAttributeNode = getSelectedAttributeNode();
		List<MutableAttributeNode> selectedAttrsNodes = getSelectedAttributesNodes();
		fetchMore.setEnabled(selectedAttributeNode != null && selectedAttributeNode.canFetchMore());
		fetchCommonVals.setEnabled(selectedAttrsNodes != null);
		addRange.setEnabled(selectedAttributeNode != null && selectedAttributeNode.isAllIntegers() &&
				selectedAttributeNode.mappingType != MappingType.MANUAL_MAPPING);
		mapByExpButton.setEnabled(selectedAttributeNode != null && selectedAttributeNode.mappingType != MappingType.MANUAL_MAPPING);
		validateExpButton.setEnabled(selectedAttributeNode != null && selectedAttributeNode.mappingType == MappingType.EXPRESSION_MAPPING);
		MultipleValuesNode selMultiNode = getSelectedMultipleNode();
		editExpButton.setEnabled(selMultiNode != null && selMultiNode.isMappedByExpression());
	}

	/**
	 * Returns true at the first attribute that holds a null node.
	 */
	private boolean hasAttributesWithNull() {
		TreeModel tree = treeModel;
		AttributeValuesTreeModel.RootNode rootNode = (AttributeValuesTreeModel.RootNode) tree.getRoot();
		for (int childInx = 0; childInx < rootNode.getChildCount(); ++childInx) {
			MutableAttributeNode attrNode = (MutableAttributeNode) rootNode.getChild(childInx);
			if(attrNode.hasNullValue()){
				return true;
			}
		}
		return false;
	}

	/**
	 * The mapping applies only when every selected path ends in a singular value under one
	 * attribute. Values already inside an abstract value still count, because their path keeps the
	 * attribute at element 1. Such values can therefore be regrouped into a new abstract value.
	 */
	private boolean enableMapToAbstract() {
		TreePath[] selectedPaths = tree.getSelectionPaths();
		if (selectedPaths == null || selectedPaths.length == 0) {
			return false;
		}
		if (!(selectedPaths[0].getLastPathComponent() instanceof AttributeValuesTreeModel.SingularValueNode)) {
			return false;
		}
		// selection must be in the same attribute
		AttributeValuesTreeModel.AttributeNode firstSelectedAttribute = (AttributeValuesTreeModel.AttributeNode) selectedPaths[0].getPath()[ATTRIBUTE_INDEX_IN_PATH];
		for (TreePath path : selectedPaths) {
			if (!(path.getLastPathComponent() instanceof AttributeValuesTreeModel.SingularValueNode)) {
				return false;
			}
			if (path.getPath()[ATTRIBUTE_INDEX_IN_PATH] != firstSelectedAttribute) {
				return false;
			}
		}
		//don't allow mapping values which are already mapped as ranges (they are only viewed)
		MutableAttributeNode selectedAttribute = (MutableAttributeNode) firstSelectedAttribute;
		if(selectedAttribute.mappingType == MappingType.EXPRESSION_MAPPING){
			return false;
		}
		return true;
	}

    /**
     * Runs only when exactly one attribute is selected. After the fetch, the button reflects
     * whether that attribute still has rows left.
     */
    private void fetchMore() {
		Cursor saveCursor = getCursor();
		setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));
		MutableAttributeNode selectedAttribute = getSelectedAttributeNode();
		if (selectedAttribute == null) {
			throw new AssertionError();
		}
		try {
			selectedAttribute.fetchMore();
		}
		catch (Service.ServiceException e) {
        	GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());   		
		}
		finally {
			setCursor(saveCursor);
		}
		fetchMore.setEnabled(selectedAttribute.canFetchMore());
	}

	/**
	 * Returns the attribute only when exactly one path is selected and it ends at an attribute
	 * node; otherwise it returns null.
	 */
	private MutableAttributeNode getSelectedAttributeNode() {
		TreePath[] selectedPaths = tree.getSelectionPaths();
		if(selectedPaths != null && selectedPaths.length==1){
			Object last = selectedPaths[0].getLastPathComponent();
			if(!(last instanceof MutableAttributeNode)){
				return null;
			}
			return (MutableAttributeNode) last;
		}
		return null;
	}

	/**
	 * Returns null for a single selection, or as soon as any selected path ends at something other
	 * than an attribute node.
	 */
	private List<MutableAttributeNode> getSelectedAttributesNodes() {
		TreePath[] selectedPaths = tree.getSelectionPaths();
		if(selectedPaths != null && selectedPaths.length > 1){
			List<MutableAttributeNode> selectedAttrs = new ArrayList<MutableAttributeNode>();
			for(int i=0; i < selectedPaths.length; i++){
				Object last = selectedPaths[i].getLastPathComponent();
				if(!(last instanceof MutableAttributeNode)){
					return null;
				}
				else{
					selectedAttrs.add((MutableAttributeNode)last);
				}
			}
			return selectedAttrs;
		}
		return null;
	}
	
	/**
	 * Returns the abstract value only when exactly one path is selected and it ends at a
	 * MultipleValuesNode.
	 */
	private MultipleValuesNode getSelectedMultipleNode(){
		TreePath[] selectedPaths = tree.getSelectionPaths();
		if(selectedPaths != null && selectedPaths.length==1){
			Object last = selectedPaths[0].getLastPathComponent();
			if(!(last instanceof MultipleValuesNode)){
				return null;
			}
			return (MultipleValuesNode) last;
		}
		return null;		
	}
	
    /**
     * The modal range dialog returns null on cancel. The weight of the range is the service's
     * average count over the range. A zero average is replaced by the default weight, so a range
     * always gets a nonzero weight. If the service fails, the method returns before anything is
     * added, and the finally block still restores the cursor.
     */
    private void addRange() {
    	MutableAttributeNode selectedAttribute = getSelectedAttributeNode();
    	MapRangeDialog rangeDialog = new MapRangeDialog(selectedAttribute);
    	rangeDialog.setVisible(true);
    	RangeValue range = rangeDialog.getRange();
    	if (range == null) {
    		return;
		}
		//compute weight (approximate) by the average of counts between boundries 
		Cursor saveCursor = getCursor();
		setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));
		int weight;
		try {
			weight = dbService.getRangeCountAverage(selectedAttribute.getName(), range.from, range.to, range.gaps);
		} catch (Service.ServiceException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			return;
		}
		finally{
			setCursor(saveCursor);
		}
		range.setWeight(weight != 0 ? weight : ATCMappingWrapper.WeightedItem.DEFAULT_WEIGHT.intValue());
    	// Adding a range switches the attribute to expression mode, in which canFetchMore is
    	// false, so the button is turned off right away.
    	fetchMore.setEnabled(false);
		selectedAttribute.addRangeMapping(range,rangeDialog.getAbstractName());
    }
    
    /**
     * Shows or hides each attribute's null node to match the checkbox. showNullNode does not add a
     * second copy, and it does not re-add a null node the user has moved into an abstract value.
     */
    private void NullsSelectionChange(){
    	boolean showNulls = NullsCheckBox.isSelected();
    	TreeModel tree = treeModel;
		AttributeValuesTreeModel.RootNode rootNode = (AttributeValuesTreeModel.RootNode) tree.getRoot();
		for (int childInx = 0; childInx < rootNode.getChildCount(); ++childInx) {
			MutableAttributeNode attrNode = (MutableAttributeNode) rootNode.getChild(childInx);
			if(attrNode.hasNullValue()) {
				attrNode.showNullNode(showNulls);
			}
		}
    }

	/**
	 * Returns null when nothing is selected or only the root is selected (path length 1).
	 * Otherwise element 1 of the first path is cast, which holds because the model builds only
	 * MutableAttributeNode children under the root.
	 */
	private MutableAttributeNode getFirstSelectedAttribute() {
		TreePath[] selectedPaths = tree.getSelectionPaths();
		if (selectedPaths == null || selectedPaths.length == 0 || selectedPaths[0].getPathCount() < ATTRIBUTE_INDEX_IN_PATH + 1) {
			return null;
		}
		MutableAttributeNode firstSelectedAttribute = (MutableAttributeNode) selectedPaths[0].getPath()[ATTRIBUTE_INDEX_IN_PATH];
		return firstSelectedAttribute;
	}

	/**
	 * The selection must be non-null and made only of SingularWithInfo nodes, or the cast fails.
	 * Callers check enableMapToAbstract first, which rules out range and expression nodes because
	 * those exist only in expression mode.
	 */
	private List<SingularWithInfo> getSelectedValues() {
		TreePath[] paths = tree.getSelectionPaths();
		List<SingularWithInfo> singulars = new ArrayList<SingularWithInfo>(
				paths.length);
		for (TreePath path : paths) {
			singulars.add((SingularWithInfo) path.getLastPathComponent());
		}
		return singulars;
	}

	private void removeSelectedValues() {
		TreePath[] paths = tree.getSelectionPaths();
		removeSingulars(paths);
	}

	/**
	 * Each node is removed from its own parent, which can be the attribute or an abstract value.
	 * Each removal fires its own structure event.
	 */
	private void removeSingulars(TreePath[] paths) {
		for (TreePath path : paths) {
			treeModel.removeChild(path.getParentPath(), path
					.getLastPathComponent());
		}
	}

	/**
	 * The attribute and the selected values are read before removal, because the removal events
	 * can change the tree's selection. The new abstract value is appended under the attribute, and
	 * its name enters valueNames through addChild. Marking the attribute manual then disables
	 * ranges and expressions for it.
	 */
	private void mapSelectedToNewAbstrarct(String abstractName) {
		MutableAttributeNode attrNode = getFirstSelectedAttribute();
		List<AttributeValuesTreeModel.SingularValueNode> concretes = new ArrayList<AttributeValuesTreeModel.SingularValueNode>();
		concretes.addAll(getSelectedValues());
		removeSelectedValues();
		MultipleValuesNode abs = new MultipleValuesNode(attrNode.getName(),abstractName,concretes);		
		treeModel.addChild(treeModel.getAttributePath(attrNode), abs);
		attrNode.mappingType = MappingType.MANUAL_MAPPING;
	}

	/**
	 * getAbstractName is null when the user cancels, and also when ok() rejected the name, because
	 * the dialog closes either way; in both cases nothing is mapped.
	 */
	private void mapToAbstract() {
		MutableAttributeNode attrNode = getFirstSelectedAttribute();
		MapToAbstractValueDialog abstractNameDialog = new MapToAbstractValueDialog(ABSTRACT_DIALOG_NAME, attrNode);
		abstractNameDialog.setVisible(true);
		String abstractName = abstractNameDialog.getAbstractName();
		if (abstractName == null) {
			return;
		}
		mapSelectedToNewAbstrarct(abstractName);
	}
	
	/**
	 * The dialog starts with no current name or expression. Each accepted expression becomes its
	 * own abstract value, and the attribute switches to expression mode, where fetching more
	 * values is not allowed.
	 */
	private void mapByExpression(){
		MutableAttributeNode attrNode = getFirstSelectedAttribute();
		MapToAbstractByExpressionDialog abstractByExpressionDialog = new MapToAbstractByExpressionDialog("Create Abstract Value Mapping By Expression", attrNode, null, null);
		abstractByExpressionDialog.setVisible(true);
		String abstractName = abstractByExpressionDialog.getAbstractName();
		ExpressionContainer expression = abstractByExpressionDialog.getExpression();
		if (abstractName == null || expression == null) {
			return;
		}
        fetchMore.setEnabled(false);
		attrNode.addExpressionMapping(expression, abstractName);
	}
	
	/**
	 * Maps each attribute name to its value names. For expression-mode attributes these are only
	 * the abstract names; otherwise they are the names of all direct children, whether concrete or
	 * abstract.
	 */
	@Override
	public Map<String, List<String>> getSelections() {
		Map<String, List<String>> attrToValue = new HashMap<String, List<String>>();
		TreeModel tree = treeModel;
		AttributeValuesTreeModel.RootNode rootNode = (AttributeValuesTreeModel.RootNode) tree.getRoot();
		for (int childInx = 0; childInx < rootNode.getChildCount(); ++childInx) {
			MutableAttributeNode attrNode = (MutableAttributeNode) rootNode.getChild(childInx);
			attrToValue.put(attrNode.getName(), attrNode.getValueNames());
		}
		return attrToValue;
	}
	
	/**
	 * Stops at the first attribute that fails. An attribute fails when an abstract value with no
	 * children gets a false result from the confirm prompt.
	 */
	@Override
	public boolean validateSelection() {
		TreeModel tree = treeModel;
		AttributeValuesTreeModel.RootNode rootNode = (AttributeValuesTreeModel.RootNode) tree.getRoot();
		for (int childInx = 0; childInx < rootNode.getChildCount(); ++childInx) {
			MutableAttributeNode attrNode = (MutableAttributeNode) rootNode.getChild(childInx);
			if(!attrNode.validate()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Collects one item per abstract value across all attributes, in tree order; concrete values
	 * left ungrouped produce no item.
	 */
	public List<ATCMappingWrapper.MappingItem> getMappingItems() {
		List<ATCMappingWrapper.MappingItem> mappingItems = new ArrayList<ATCMappingWrapper.MappingItem>();
		TreeModel tree = treeModel;
		AttributeValuesTreeModel.RootNode rootNode = (AttributeValuesTreeModel.RootNode) tree.getRoot();
		for(int childInx =0; childInx < rootNode.getChildCount(); ++childInx) {
			MutableAttributeNode attrNode = (MutableAttributeNode) rootNode.getChild(childInx);
			mappingItems.addAll(attrNode.getMappingItems());
		}
		return mappingItems;
	}
	
	/**
	 * abstractName stays null until ok() accepts a name. currAbstractName is null when creating a
	 * mapping and holds the edited name when editing one. addDialogComponents is a hook called
	 * from the constructor, and updateButton keeps OK disabled while the name field is empty.
	 */
	private class MapToAbstractValueDialog extends UIUtil.CenteredDialog {
		protected String abstractName = null;
		protected String currAbstractName;
		protected final JTextField abstractNameField = new JTextField(20);
		private static final String ABSTRACT_FIELD_NAME = "Abstract Value Name ";
		protected final JButton okButton = new JButton("OK");
		protected MutableAttributeNode attrNode;
		protected Box mainBox;

		public MapToAbstractValueDialog(String title, MutableAttributeNode attributeNode) {
			setModal(true);
			setTitle(title);
			attrNode = attributeNode;
			mainBox  = new Box(BoxLayout.Y_AXIS);
			addDialogComponents();
			add(mainBox,BorderLayout.NORTH);
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			JPanel buttonsPanel = new JPanel();
			buttonsPanel.add(okButton);
			buttonsPanel.add(cancelButton);
			add(buttonsPanel, BorderLayout.SOUTH);
			pack();
			abstractNameField.getDocument().addDocumentListener(new DocumentListener() {
				public void removeUpdate(DocumentEvent e) {
					updateButton();
				}
				public void insertUpdate(DocumentEvent e) {
					updateButton();
				}				
				public void changedUpdate(DocumentEvent e) {
					updateButton();
				}
			});
			okButton.setEnabled(false);
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// ok() may leave abstractName null after showing an error, but the dialog is
					// disposed anyway, so the caller receives null.
					ok();
					dispose();
				}
			});
		}
		
		protected void addDialogComponents(){
			mainBox.add(UIUtil.getLabeledComponent(abstractNameField,ABSTRACT_FIELD_NAME));			
		}

		protected void updateButton() {
			okButton.setEnabled(!abstractNameField.getText().isEmpty());			
		}

		/**
		 * Rejects an empty name and "NULL" in any letter case, which is the name of the null node.
		 * It also rejects a name the attribute already records, unless it equals the name being
		 * edited. For example, keeping "Low" while editing "Low" passes, but renaming it to an
		 * existing "High" is refused.
		 */
		protected void ok() {
			String absName = abstractNameField.getText();
			if(absName.isEmpty()){
				GeneralExceptionHandler.showErrorMessageDialog(this, ABSTRACT_NAME_EMPTY_ERROR);
				return;
			}
			if(absName.equalsIgnoreCase("NULL")) {
	        	GeneralExceptionHandler.showErrorMessageDialog(this, absName + ILLEGAL_ABSTRACT_NAME);
	        	return;
			}
			if(!absName.equals(currAbstractName) && attrNode.hasValue(absName)){
				GeneralExceptionHandler.showErrorMessageDialog(this, MUST_CHOOSE_OTHER_ABS_NAME);
				return;
			}			
			abstractName = absName;
		}
		
		public String getAbstractName() {
			return abstractName;
		}
	}
	
	/**
	 * Adds an expression panel below the name field. OK is enabled only when the name is non-empty
	 * and the panel reports its expression ready, and the panel's change events re-run that check.
	 */
	private class MapToAbstractByExpressionDialog extends MapToAbstractValueDialog implements SingleVariableExpressionPanel.ExpressionChangeListener{
		private ExpressionContainer expression = null;
		private SingleVariableExpressionPanel expPanel;
		private ExpressionContainer currExpression;

		public MapToAbstractByExpressionDialog(String title, MutableAttributeNode attributeNode,String currAbstractValName,ExpressionContainer currExpression) {
			super(title, attributeNode);
			this.currExpression = currExpression;
			currAbstractName = currAbstractValName;
			// The expression panel must exist before setText, because setText fires the document
			// listener and that calls the overriding updateButton, which reads expPanel.
			addExpressionDialogComponents();
			if(currAbstractValName!=null)
				abstractNameField.setText(currAbstractValName);
			validate();
			repaint();
			pack();
		}

		protected void addExpressionDialogComponents() {
			expPanel = new SingleVariableExpressionPanel(currExpression,attrNode.getName());
			expPanel.addExpressionChangeListener(this);
			mainBox.add(expPanel);
			mainBox.validate();
			mainBox.repaint();
		}
		
		protected void updateButton(){
			okButton.setEnabled(!abstractNameField.getText().isEmpty() && expPanel.isExpressionReady());			
		}
		
		/**
		 * The expression is taken only after the name passes the base checks, so a null expression
		 * means cancellation or rejection.
		 */
		protected void ok(){
			super.ok();
			if (abstractName == null) {
				return;
			}
			expression = expPanel.getExpressions();
		}
		
		public void onExpressionChanged(){
			updateButton();
		}
		
		public ExpressionContainer getExpression() {
			return expression;
		}
	}

	/**
	 * Creates one MutableAttributeNode per map entry, in the map's iteration order, from each
	 * entry's first page of values. It keeps its own listener list. Each mutation fires
	 * treeStructureChanged at the parent path rather than finer insert or remove events.
	 */
	private class AttributeMultipleValuesTreeModel extends AttributeValuesTreeModel {
		List<TreeModelListener> listeners = new ArrayList<TreeModelListener>();

		public AttributeMultipleValuesTreeModel(
				Map<String, Service.ColumnValues> attrValuesMap) {
			for (Map.Entry<String, Service.ColumnValues> entry : attrValuesMap
					.entrySet()) {
				String attributeName = entry.getKey();
				List<Service.ValueInfo> values = entry.getValue().firstFetch;
				int totalValues = entry.getValue().totalValues;
				addAttributeNode(new MutableAttributeNode(attributeName,
						values, totalValues, entry.getValue().allIntegers));
			}
		}

		public void addTreeModelListener(TreeModelListener l) {
			listeners.add(l);
		}

		public void removeTreeModelListener(TreeModelListener l) {
			listeners.remove(l);
		}

		private void structureChanged(TreeModelEvent e) {
			for (TreeModelListener l : listeners) {
				l.treeStructureChanged(e);
			}
		}

		/**
		 * The last component of parentPath must implement MutableTreeNode, which means an
		 * attribute or an abstract value.
		 */
		public void addChild(TreePath parentPath, Object child) {
			((MutableTreeNode) parentPath.getLastPathComponent())
					.addChild(child);
			TreeModelEvent e = new TreeModelEvent(child, parentPath);
			structureChanged(e);
		}

		public void addChild(TreePath parentPath, Object child, int index) {
			((MutableTreeNode) parentPath.getLastPathComponent()).addChild(
					child, index);
			TreeModelEvent e = new TreeModelEvent(child, parentPath);
			structureChanged(e);
		}

		public void removeChild(TreePath parentPath, Object child) {
			((MutableTreeNode) parentPath.getLastPathComponent())
					.removeChild(child);
			TreeModelEvent e = new TreeModelEvent(child, parentPath);
			structureChanged(e);
		}

		/**
		 * Builds the two-element path [root, attribute] that matches ATTRIBUTE_INDEX_IN_PATH.
		 */
		public TreePath getAttributePath(AttributeValuesTreeModel.AttributeNode attrNode) {
			Object[] path = { getRoot(), attrNode };
			return new TreePath(path);
		}
	}

	/**
	 * Implemented by attribute nodes and abstract value nodes, so the tree model can add or remove
	 * children without knowing which of the two it holds.
	 */
	private interface MutableTreeNode {
		public void removeChild(Object child);

		public void addChild(Object child);

		public void addChild(Object child, int index);
	}

	/**
	 * valueNames records each concrete or abstract name added under the attribute. It is used to
	 * skip duplicate fetched values and to reject duplicate abstract names. removeChild does not
	 * touch valueNames, so a name stays recorded after its node moves. nextIndex is the 1-based
	 * position of the next database row to fetch.
	 */
	public class MutableAttributeNode extends AttributeValuesTreeModel.AttributeNode implements MutableTreeNode{		
		Set<String> valueNames;
		private int totalValues;
		private int nextIndex;
		private boolean allIntegers;
		MappingType mappingType = MappingType.NO_MAPPING;
		private List<RangeValue> ranges = new ArrayList<RangeValue>();
		private List<ExpressionContainer> expressions = new ArrayList<ExpressionContainer>();
		private SingularNULL nullNode=null;

		public MutableAttributeNode(String attrName,
				List<Service.ValueInfo> values, int totalVals, boolean integers) {
			super(attrName);
			valueNames = new HashSet<String>();
			for (Service.ValueInfo valueInfo : values) {
				valueNodes.add(new SingularWithInfo(attrName, valueInfo));
				valueNames.add(valueInfo.value);
			}
			// After a first page of 20 values, nextIndex is 21, which is where the next fetch
			// starts.
			nextIndex = values.size() + 1;
			totalValues = totalVals;
			allIntegers = integers;
			int nullCount = 0;
			// If the null-count query fails, the error is shown and the count stays 0, so the
			// attribute gets no null node.
			try {
				nullCount = dbService.getNullCount(attrName);
			} catch (Service.ServiceException e) {
				GeneralExceptionHandler.showErrorMessageDialog(ConcreteToAbstractTreePanel.this, e.getMessage());
			}
			// The null node is appended directly to valueNodes, not through addChild, so "NULL"
			// does not enter valueNames here.
			if(nullCount>0){
				nullNode = new SingularNULL(attrName,nullCount);
				valueNodes.add(nullNode);
			}
		}

		public boolean hasNullValue(){
			if(nullNode!=null){
				return true;
			}
			return false;
		}

		/**
		 * When showing, it does nothing if the null node is already a direct child or sits inside
		 * any abstract value. When hiding, it removes the node only from the attribute's direct
		 * children.
		 */
		public void showNullNode(boolean showNull){
			if(!hasNullValue()){
				return;
			}
			if(showNull){
				if(valueNodes.contains(nullNode)){
					return;
				}
				for(AttributeValuesTreeModel.ValueNode valueNode : valueNodes){
					if(valueNode instanceof MultipleValuesNode && ((MultipleValuesNode)valueNode).singularValueNodes.contains(nullNode)){
						return;
					}
				}
				treeModel.addChild(treeModel.getAttributePath(this), nullNode);
			}
			else {
				treeModel.removeChild(treeModel.getAttributePath(this), nullNode);
			}
		}
		
		/**
		 * With 45 total values and pages of 20, nextIndex goes 21, 41, then 46. At that point 46 -
		 * 1 equals 45, so no rows are left. An attribute in expression mode never fetches.
		 */
		public boolean canFetchMore() {
			if (mappingType == MappingType.EXPRESSION_MAPPING || (nextIndex - 1) == totalValues) {
				return false;
			}
			return true;
		}

		public void fetchMore() throws Service.ServiceException {
			if (!canFetchMore()) {
				return;
			}
			List<Service.ValueInfo> fetchedValues = dbService.getColumnValues(attrName,
					nextIndex, FETCH_SIZE);
			// nextIndex advances by every row returned, including rows skipped below as duplicates
			// (for example values added by a common-values fetch), so the next page starts at the
			// right database position.
			nextIndex += fetchedValues.size();
			for (Service.ValueInfo valueInfo : fetchedValues) {
				if(valueNames.contains(valueInfo.value)){
					continue;
				}
				treeModel.addChild(treeModel.getAttributePath(this),new SingularWithInfo(attrName, valueInfo));
				valueNames.add(valueInfo.value);
			}
		}
		
		/**
		 * Runs one count query per value not already present, then adds the value as a node with
		 * that count.
		 */
		public void addFetchedValues(List<String> values) throws Service.ServiceException {
			for (String val : values) {
				if(valueNames.contains(val)){
					continue;
				}
				int count = dbService.getValueCount(attrName, val);
				treeModel.addChild(treeModel.getAttributePath(this),new SingularWithInfo(attrName, new Service.ValueInfo(val,count)));
				valueNames.add(val);
			}
		}

		private boolean isAllIntegers() {
			return allIntegers;
		}
		
		/**
		 * Only SingularWithInfo nodes directly under the attribute are marked; values already
		 * grouped inside an abstract value keep their flag.
		 */
		private void setValuesAsViewOnly(){
			mappingType = MappingType.EXPRESSION_MAPPING;
			for(AttributeValuesTreeModel.ValueNode valueNode : valueNodes){
				if(valueNode instanceof SingularWithInfo){
					SingularWithInfo node = (SingularWithInfo)valueNode;
					node.setViewOnly(true);
				}
			}
		}

		/**
		 * Requires an all-integer attribute. The first range switches the attribute to expression
		 * mode. A range whose name matches an existing direct child joins that child, which must
		 * be an abstract value. For example, two ranges named "Small" produce one abstract value
		 * with two range children. Any other name creates a new abstract value.
		 */
		public void addRangeMapping(RangeValue range,String abstractValName) {
			if (!allIntegers) {
				throw new AssertionError();
			}
			ranges.add(range);
			if (mappingType != MappingType.EXPRESSION_MAPPING) {
				setValuesAsViewOnly();
			}
			SingularRangeValueNode rangeNode = new SingularRangeValueNode(attrName, range);
			TreePath attrPath = treeModel.getAttributePath(this);
			//look for existing multinode with the same name
			for(AttributeValuesTreeModel.ValueNode valueNode : valueNodes){
				if(valueNode.getName().equals(abstractValName)){
					if(!(valueNode instanceof MultipleValuesNode)){
						throw new AssertionError();
					}
					treeModel.addChild(attrPath.pathByAddingChild(valueNode),rangeNode);
					return;
				}
			}
			List<AttributeValuesTreeModel.SingularValueNode> singularNodes = new ArrayList<AttributeValuesTreeModel.SingularValueNode>();
			singularNodes.add(rangeNode);
			MultipleValuesNode multiNode = new MultipleValuesNode(attrName,abstractValName,singularNodes);
			treeModel.addChild(attrPath, multiNode);
		}
		
		public List<RangeValue> getAllRanges() {
			return ranges;
		}

		/**
		 * Unlike ranges, every expression gets its own new abstract value; a repeated name is
		 * already refused by the dialog's duplicate check.
		 */
		public void addExpressionMapping(ExpressionContainer expression,String abstractValName) {
			expressions.add(expression);
			if(mappingType != MappingType.EXPRESSION_MAPPING) {
				setValuesAsViewOnly();
			}
			SingularExpressionValueNode expNode = new SingularExpressionValueNode(attrName, expression);
			//there is a new abstract value node for every mapping expression
			TreePath attrPath = treeModel.getAttributePath(this);
			List<AttributeValuesTreeModel.SingularValueNode> singularNodes = new ArrayList<AttributeValuesTreeModel.SingularValueNode>();
			singularNodes.add(expNode);
			MultipleValuesNode multiNode = new MultipleValuesNode(attrName, abstractValName, singularNodes);
			treeModel.addChild(attrPath, multiNode);
		}

		public void removeChild(Object child) {
			valueNodes.remove(child);
		}

		/**
		 * Appends at the end by delegating to the indexed version, so both paths record the
		 * child's name in valueNames.
		 */
		public void addChild(Object child) {
			addChild(child, valueNodes.size());
		}

		public void addChild(Object child, int index) {
			int insertIndex = index;
			AttributeValuesTreeModel.ValueNode childNode = (AttributeValuesTreeModel.ValueNode)child;
			valueNodes.add(insertIndex, childNode);
			valueNames.add(childNode.getName());
		}
		
		public List<String> getMultipleNames(){
			List<String> multipleNames = new ArrayList<String>();
			for (AttributeValuesTreeModel.ValueNode valueNode: valueNodes){
				if(valueNode instanceof MultipleValuesNode){
					multipleNames.add(valueNode.getName());
				}
			}
			return multipleNames;
		}
		
		public List<MultipleValuesNode> getMappingExpressionsNodes(){
			List<MultipleValuesNode> expressionNodes = new ArrayList<MultipleValuesNode>();
			for (AttributeValuesTreeModel.ValueNode valueNode: valueNodes){
				if(valueNode instanceof MultipleValuesNode  && ((MultipleValuesNode)valueNode).isMappedByExpression()){
					expressionNodes.add((MultipleValuesNode)valueNode);
				}
			}
			return expressionNodes;
			}

		/**
		 * In expression mode only abstract names are returned, because the concrete values there
		 * are view-only.
		 */
		public List<String> getValueNames() {
			if (mappingType == MappingType.EXPRESSION_MAPPING) {
				return getMultipleNames();
			}
			List<String> values = new ArrayList<String>();
			for (AttributeValuesTreeModel.ValueNode valueNode : valueNodes) {
				values.add(valueNode.getName());
			}
			return values;
		}
		
		/**
		 * Only abstract values produce mapping items; concrete values left directly under the
		 * attribute are omitted.
		 */
		public List<ATCMappingWrapper.MappingItem> getMappingItems() {
			List<ATCMappingWrapper.MappingItem> mappingItems = new ArrayList<ATCMappingWrapper.MappingItem>();
			for(int i=0; i< valueNodes.size(); ++i){
				AttributeValuesTreeModel.ValueNode valueNode = valueNodes.get(i);
				if(valueNode instanceof MultipleValuesNode ) {
					MultipleValuesNode multiValueNode = (MultipleValuesNode)valueNode;
					mappingItems.add(multiValueNode.getMappingItem());
				}
			}
			return mappingItems;
		}

		public boolean hasValue(String valueName) {
			return valueNames.contains(valueName);
		}

		@Override
		public String toString() {
			// Shows totalValues plus one when a null node exists and the checkbox is selected. For
			// example, 45 values plus a shown null node give "(46)".
			int nullVal = (hasNullValue() && NullsCheckBox.isSelected()) ? 1 : 0;
			return super.toString() + " (" + (totalValues + nullVal) + ")";
		}

		/**
		 * Returns false at the first abstract value whose own validate fails; concrete children
		 * are not checked.
		 */
		public boolean validate(){
			for(int i=0; i< valueNodes.size(); ++i){
				AttributeValuesTreeModel.ValueNode valueNode = valueNodes.get(i);
				if(valueNode instanceof MultipleValuesNode ) {
					MultipleValuesNode multiValueNode = (MultipleValuesNode)valueNode;
					if(!multiValueNode.validate()) {
						return false;
					}
				}
			}
			return true;
		}
	}
	
	/**
	 * The null node is named "NULL" and carries the database null count. getMappingItem treats it
	 * as an ordinary concrete value, and the renderer draws it red.
	 */
	private class SingularNULL extends SingularWithInfo{
		public SingularNULL(String attribute, int count) {
			super(attribute, new Service.ValueInfo("NULL", count));
		}		
	}
	
	/**
	 * Its label is the range's text. The RangeValue is kept so getMappingItem can export the
	 * bounds, gaps and weight.
	 */
	private class SingularRangeValueNode extends AttributeValuesTreeModel.SingularValueNode {
		private RangeValue range;
		public SingularRangeValueNode(String attr, RangeValue rangeValue) {
			super(attr, rangeValue.toString());
			range = rangeValue;
		}
		
	}
	
	private class SingularExpressionValueNode extends AttributeValuesTreeModel.SingularValueNode {
		private ExpressionContainer expression;
		public SingularExpressionValueNode(String attr, ExpressionContainer expression){
			super(attr,expression.toString());
			this.expression = expression;
		}
		
		/**
		 * Changes both the label and the stored expression on this same node object, so the owning
		 * abstract value sees the new expression through getMappedExpression.
		 */
		public void updateExpression(ExpressionContainer newExpression){
			valueName = newExpression.toString();
			expression = newExpression;
		}
	}

	/**
	 * An abstract value whose children are the list passed in, used by reference.
	 * isMappedByExpression is fixed at construction by the type of the first child; an empty list
	 * means not by expression.
	 */
	private class MultipleValuesNode extends AttributeValuesTreeModel.ValueNode implements MutableTreeNode {
		private static final String MAPPING_EXPRESSION_ELEM = "mapping-expr";
		List<AttributeValuesTreeModel.SingularValueNode> singularValueNodes;
		private boolean isMappedByExpression=false;
		
		public MultipleValuesNode(String attributeName, String valName,	List<AttributeValuesTreeModel.SingularValueNode> singularValues) {
			super(attributeName, valName);
			singularValueNodes = singularValues;
			if(!singularValueNodes.isEmpty() && singularValueNodes.get(0) instanceof SingularExpressionValueNode){
				isMappedByExpression = true;
			}
		}
		
		public ExpressionContainer getMappedExpression() {
			if(!isMappedByExpression){
				throw new AssertionError();
			}
			// Expression-mapped abstract values always have exactly their one expression node at
			// index 0, as addExpressionMapping builds them.
			return ((SingularExpressionValueNode)singularValueNodes.get(0)).expression;
		}
		
		public void editExpressionMapping(ExpressionContainer newExpression, String newAbstractName){
			if(!isMappedByExpression){
				throw new AssertionError();
			}
			// Renames the abstract value and updates its single expression node in place; no tree
			// event is fired here.
			valueName = newAbstractName;
			SingularExpressionValueNode expNode = ((SingularExpressionValueNode)singularValueNodes.get(0));
			expNode.updateExpression(newExpression);
		}

		@Override
		public AttributeValuesTreeModel.AttributeValuesTreeNode getChild(int index) {
			return singularValueNodes.get(index);
		}

		@Override
		public int getIndexOfChild(Object child) {
			return singularValueNodes.indexOf(child);
		}

		@Override
		public int getChildCount() {
			return singularValueNodes.size();
		}

		public void removeChild(Object child) {
			singularValueNodes.remove(child);
		}

		public void addChild(Object child) {
			singularValueNodes.add((AttributeValuesTreeModel.SingularValueNode) child);
		}

		/**
		 * The indexed insert is reached from drag-and-drop drops, which carry only
		 * SingularWithInfo nodes, so the cast holds.
		 */
		public void addChild(Object child, int index) {
			singularValueNodes.add(index,(SingularWithInfo)child);
		}

		@Override
		public String toString() {
			return super.toString() + " (" + singularValueNodes.size() + ")";
		}
		/**
		 * Converts each child into an exported item. A concrete or null node becomes its name and
		 * database count. A range becomes its bounds, gaps and weight. An expression becomes its
		 * XML under the "mapping-expr" element. The result is tagged with the attribute name and
		 * this abstract name.
		 */
		public ATCMappingWrapper.MappingItem getMappingItem() {
			List<ATCMappingWrapper.WeightedItem> concretes = new ArrayList<ATCMappingWrapper.WeightedItem>();
			for(AttributeValuesTreeModel.SingularValueNode singularNode : singularValueNodes) {
				if(singularNode instanceof SingularWithInfo){
					SingularWithInfo concreteNode = (SingularWithInfo)singularNode;
					concretes.add(new ATCMappingWrapper.WeightedConcrete(concreteNode.getName(),concreteNode.getCount()));
				}
				else if(singularNode instanceof SingularRangeValueNode){
					SingularRangeValueNode rangeNode = (SingularRangeValueNode)singularNode;
					RangeValue range = rangeNode.range;
					concretes.add(new ATCMappingWrapper.WeightedRange(range.from, range.to, range.gaps, range.getWeight().intValue()));
				}
				else if(singularNode instanceof SingularExpressionValueNode){
					SingularExpressionValueNode expNode = (SingularExpressionValueNode)singularNode;
					concretes.add(new ATCMappingWrapper.ExpressionItem(expNode.expression.toXMLString(MAPPING_EXPRESSION_ELEM)));
				}
			}
			return new ATCMappingWrapper.MappingItem(attributeName,getName(),concretes);
		}

		public boolean validate(){
			if(singularValueNodes.isEmpty()){
				// An abstract value with no children makes validation depend on the result of the
				// confirm prompt that names the attribute and the value.
				return GeneralExceptionHandler.confirm(ConcreteToAbstractTreePanel.this, "In attribute " + attributeName + " abstract value " + valueName + " is not mapped");
			}
			return true;
		}
		
		public boolean isMappedByExpression(){
			return isMappedByExpression;
		}
	}

	/**
	 * Moves selected concrete values within the tree. createTransferable saves the selected paths
	 * and wraps the node objects. importData inserts those same objects at the drop target.
	 * exportDone, on MOVE, removes them from the saved original paths.
	 */
	private class TreeTransferHandler extends TransferHandler {
		private DataFlavor concreteNodeFlavor;
		private DataFlavor[] concreteNodeFlavors = new DataFlavor[1];
		private TreePath[] toRemovePaths;

		public TreeTransferHandler() {
			try {
				// A JVM-local flavor whose class parameter is SingularWithInfo[]; the DataFlavor
				// constructor throws ClassNotFoundException if that class cannot be loaded.
				String mimeType = DataFlavor.javaJVMLocalObjectMimeType
						+ ";class=\"" + (SingularWithInfo[].class).getName()
						+ "\"";
				concreteNodeFlavor = new DataFlavor(mimeType);
				concreteNodeFlavors[0] = concreteNodeFlavor;
			} catch (ClassNotFoundException e) {
				throw new AssertionError();
			}
		}

		/**
		 * Accepts only a drop carrying exactly this flavor, with a current selection that is
		 * mappable. The drop must fall inside the same attribute as the selection. A drop onto a
		 * node is allowed only onto an abstract value, while an insert between nodes is allowed
		 * anywhere in the attribute.
		 */
		public boolean canImport(TransferHandler.TransferSupport support) {
			if (!support.isDrop()) {
				return false;
			}
			// only accept of the same flavor as ValueNode
			if (support.getDataFlavors().length != 1
					|| !support.getDataFlavors()[0].equals(concreteNodeFlavor)) {
				return false;
			}

			if (!enableMapToAbstract()) {
				return false;
			}
			JTree.DropLocation dropLocation = (JTree.DropLocation) support
					.getDropLocation();
			TreePath dropPath = dropLocation.getPath();
			// disable drop if not dropped on the same attribute node
			if (dropPath.getPathCount() < ATTRIBUTE_INDEX_IN_PATH + 1
					|| dropPath.getPathComponent(ATTRIBUTE_INDEX_IN_PATH) != getFirstSelectedAttribute()) {
				return false;
			}

			if (isDropOn(dropLocation)) {
				if (!(dropPath.getLastPathComponent() instanceof MultipleValuesNode)) {
					return false;
				}
			}
			return true;
		}

		protected Transferable createTransferable(JComponent c) {
			if (c != tree) {
				throw new AssertionError();
			}
			// Returning null cancels the drag when the selection cannot be mapped.
			if (!enableMapToAbstract()) {
				return null;
			}
			toRemovePaths = tree.getSelectionPaths();
			if(toRemovePaths == null) {
				return null;
			}
			List<SingularWithInfo> concretes = getSelectedValues();
			return new TransferableValue(concretes);
		}

		protected void exportDone(JComponent source, Transferable data,
				int action) {
			if (action == TransferHandler.MOVE) {
				removeSingulars(toRemovePaths);
			}
		}

		/**
		 * Only MOVE is offered, so exportDone always removes the originals after a completed drop.
		 */
		public int getSourceActions(JComponent c) {
			return TransferHandler.MOVE;
		}

		/**
		 * JTree reports child index -1 when the drop lands on a node rather than between nodes.
		 */
		private boolean isDropOn(JTree.DropLocation dropLocation) {
			if (dropLocation.getChildIndex() == -1) {
				return true;
			}
			return false;
		}

		public boolean importData(TransferHandler.TransferSupport support) {
			if (!canImport(support)) {
				return false;
			}

			// Extract transfer data.
			Transferable tranferable = support.getTransferable();
			SingularWithInfo[] concretes = null;
			try {
				concretes = (SingularWithInfo[]) tranferable
						.getTransferData(concreteNodeFlavor);
			} catch (UnsupportedFlavorException e) {
				GeneralExceptionHandler.showErrorMessageDialog(ConcreteToAbstractTreePanel.this, e.getMessage());
			} catch (IOException e) {
				GeneralExceptionHandler.showErrorMessageDialog(ConcreteToAbstractTreePanel.this, e.getMessage());
			}

			JTree.DropLocation dropLocation = (JTree.DropLocation) support
					.getDropLocation();
			TreePath droptPath = dropLocation.getPath();
			// Insert transfer.
			MutableAttributeNode dropAttrNode = (MutableAttributeNode) droptPath.getPathComponent(ATTRIBUTE_INDEX_IN_PATH);
			String attrName = dropAttrNode.getName();
			// A drop onto an abstract value appends in order. Inserts at one index place each
			// later node before the earlier ones: dropping A then B at index 2 leaves B at 2 and A
			// at 3.
			for (SingularWithInfo concrete : concretes) {
				concrete.setAttributeName(attrName);
				if(isDropOn(dropLocation)){
					treeModel.addChild(droptPath, concrete);
				}
				else {
					treeModel.addChild(droptPath, concrete,dropLocation.getChildIndex());
				}				
			}
			return true;
		}

		/**
		 * Holds an array of the node objects themselves; getTransferData returns that array
		 * whatever flavor is asked for.
		 */
		class TransferableValue implements Transferable {
			SingularWithInfo[] concreteValues;

			public TransferableValue(List<SingularWithInfo> nodes) {
				concreteValues = nodes.toArray(new SingularWithInfo[nodes
						.size()]);
			}

			public DataFlavor[] getTransferDataFlavors() {
				return concreteNodeFlavors;
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return flavor.equals(concreteNodeFlavor);
			}

			public Object getTransferData(DataFlavor flavor)
					throws UnsupportedFlavorException, IOException {
				return concreteValues;
			}

		}
	}
	
	/**
	 * Removes all icons and colours labels by node type. The first matching rule wins, so a null
	 * node stays red even when view-only. Blue marks attributes with rows left to fetch, and gray
	 * marks view-only values. The superclass call resets the foreground for every cell, so a
	 * colour applies only to its own node.
	 */
	private static class CTATreeCellRenderer extends DefaultTreeCellRenderer {
		public CTATreeCellRenderer() {
			super();
			setOpenIcon(null);
			setClosedIcon(null);
			setLeafIcon(null);
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			JLabel label = (JLabel) super.getTreeCellRendererComponent(tree,
					value, sel, expanded, leaf, row, hasFocus);
			if(value instanceof SingularNULL){
				label.setForeground(Color.RED);
			}
			else if (value instanceof MutableAttributeNode
					&& ((MutableAttributeNode) value).canFetchMore()) {
				label.setForeground(Color.BLUE);
			}
			else if(value instanceof SingularWithInfo && ((SingularWithInfo)value).isViewOnly()){
				label.setForeground(Color.GRAY);
			}
			return label;
		}
	}
}

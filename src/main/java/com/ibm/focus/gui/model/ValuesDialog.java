/*
 * Edits one attribute of a Cartesian product model in a modal dialog: its properties in a one-row
 * attribute table, its values with negative, don't-care, weight, requirements and description
 * columns, the counted values used instead when the type is COUNTER, and a per-value
 * abstract-to-concrete mapping given either as explicit concrete values or as an expression. Every
 * edit goes into working lists held by the dialog: values, countedValues and two mapping lists
 * kept index-aligned with values. Only ok() writes them back to the model, the requirements
 * traceability and the project's mapping wrapper. If a step there fails, ok() restores the
 * attribute's original properties and name. Split and merge open child dialogs that report back
 * through onValueSplit and onValueMerge.
 */
package com.ibm.focus.gui.model;

import com.ibm.focus.event.ModelEventListener;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.focusData.gui.SingleVariableExpressionPanel;
import com.ibm.focus.gui.model.CartesianProductModelScreen.AttributeTable;
import com.ibm.focus.gui.model.CartesianProductModelScreen.CartesianProductAttributeTableModel;
import com.ibm.focus.gui.model.MergeValuesDialog.ValueMergeListener;
import com.ibm.focus.gui.model.SplitValueDialog.ValueSplitListener;
import com.ibm.focus.gui.model.a2cMapping.ExplicitA2CMappingPanel;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.gui.utils.UIUtil.TrueFalseCellEditor;
import com.ibm.focus.gui.utils.UIUtil.TrueFalseCellRenderer;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attribute.AttributeClass;
import com.ibm.focus.model.Attribute.AttributeRequirement;
import com.ibm.focus.model.Attribute.AttributeType;
import com.ibm.focus.model.Attribute.CountedValue;
import com.ibm.focus.model.Attribute.IOType;
import com.ibm.focus.model.Attribute.Value;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.RangeValue;
import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductRestriction;
import com.ibm.focus.model.cp.ExpressionContainer;
import com.ibm.focus.model.cp.requirements.RequirementsTraceability;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedVersionException;
import com.ibm.focus.utils.TableUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import model.ATCMappingWrapper;
import model.ATCMappingWrapper.ATCMappingWrapperException;
import model.ATCMappingWrapper.MappingItem;
import model.ATCMappingWrapper.WeightedItem;

/**
 * Implements the split, merge and expression-change listener interfaces so the child dialogs and
 * the expression panel can call back into it and change the working lists.
 */
class ValuesDialog extends UIUtil.CenteredDialog implements ValueSplitListener, ValueMergeListener, SingleVariableExpressionPanel.ExpressionChangeListener {


	/**
	 * Pixel gap applied both horizontally and vertically to the BorderLayout of the content panel.
	 */
	private static final int GAP = 10;
	private final CartesianProductAttribute currAttr;
	private final CartesianProductModel currentModel;
	/**
	 * Mapping wrapper read from the parent project at construction and used by initA2CMappings;
	 * updateA2CMappings fetches the wrapper from the project again when writing.
	 */
	private final ATCMappingWrapper currA2CMapping;
	
	/**
	 * Pairs a value with its negative and don't-care flags while it is edited; the flags are
	 * mutable so table edits can toggle them in place.
	 */
	static class ValueWithDetails {
		final Attribute.Value value;
		boolean isNegative;
		boolean isDontCare;
		ValueWithDetails(Attribute.Value val, boolean neg, boolean dontCare) {
			this.value = val;
			this.isNegative = neg;
			this.isDontCare = dontCare;
		}
	}
	/**
	 * Working values in display order; row i of the values table, index i of
	 * absValsMappingExpressions and index i of absValsMappedConcretes must always describe the
	 * same value, so every insert, removal or swap touches all three lists.
	 */
	private final List<ValueWithDetails> values = new ArrayList<ValueWithDetails>();
	/**
	 * Snapshot of the values at opening, keyed by value text and built from ValueWithDetails
	 * objects separate from those in values; ok() compares each working value against it to sort
	 * values into added, changed and removed, so a value whose text was edited counts as removed
	 * under its old text and added under its new one.
	 */
	private final Map<String, ValueWithDetails> origValuesByVal = new HashMap<String, ValueWithDetails>();
	
	/**
	 * Working counted values for a COUNTER attribute; an entry is null from the moment addValue
	 * appends it until an attribute is chosen for it in the table.
	 */
	private final List<CountedValue> countedValues;
	
	/*
	 * Holds the mapping expression per abstract value (in the order of the values),
	 * or null if none is defined.
	 * It is updated when the expression panel content changes and when
	 * values are added, removed or moved.
	 */
	private List<ExpressionContainer> absValsMappingExpressions = new ArrayList<ExpressionContainer>();
	/*
	 * Holds the explicitly mapped concrete values per abstract value (in the order of the values),
	 * or an empty list if none is defined.
	 * It is updated when values are added, removed or moved.
	 */
	private List<List<ATCMappingWrapper.WeightedItem>> absValsMappedConcretes = new ArrayList<List<ATCMappingWrapper.WeightedItem>>();
	/**
	 * Offered in the attribute combo of the counted-values table; choosing it stores a
	 * CountedValue with a null attribute, and such an entry is shown with this text.
	 */
	private static final String ANY_ATTRIBUTE_TEXT = "<Any attribute>";
	private static final String NO_ATTRIBUTE_TEXT = "- Please choose an attribute -";
	private static final String NO_VALUE_TEXT = "- Please choose a value -";

	/**
	 * Column indices of the values table; getValueAt, setValueAt, getColumnName and getColumnClass
	 * all switch on them, so a new column needs a new index, a raised VALSTABLE_NUM_COLUMNS and a
	 * case in each switch.
	 */
	final static int VALSTABLE_VAL_COLUMN = 0;
	final static int VALSTABLE_ISNEG_COLUMN = 1;
	final static int VALSTABLE_ISDONTCARE_COLUMN = 2;
	final static int VALSTABLE_WEIGHT_COLUMN = 3;
	final static int VALSTABLE_REQS_COLUMN = 4;
	final static int VALSTABLE_DESCRIPTION_COLUMN = 5;	
	final static int VALSTABLE_NUM_COLUMNS = 6;

	/**
	 * Card names for the two CardLayout panels: one switches between the values table and the
	 * counted-values table, the other between the expression and explicit mapping editors.
	 */
	private static final String VALUES_TABLE_CARD_NAME = "values";
	private static final String COUNTED_VALS_TABLE_CARD_NAME = "countedValues";
	private static final String A2C_EXPRESSION_CARD_NAME = "a2cByExpression";
	private static final String A2C_EXPLICIT_CARD_NAME = "a2cExplicit";
	/**
	 * Element name passed to ExpressionContainer.toXMLString when an expression mapping is
	 * serialized for the mapping wrapper.
	 */
	private static final String MAPPING_EXPRESSION_ELEM = "mapping-expr";

	
	private final ValuesTableModel valuesTableData;
	private SingleAttributeTableModel attrTableData = null;
	private final CountedValuesTableModel countedValuesTableData;
	private final JTable valuesTable;
	private AttributeTable attrTable = null;
	private final JTable countedValuesTable;
	private final JButton deleteButton;
	private final JButton addButton;
	private final JButton addRangeButton;
	private final JButton addSetButton;
	private final JButton splitButton;
	private final JButton mergeButton;
	private final JButton moveUpButton;
	private final JButton moveDownButton;
	/**
	 * Shows the counted-values card for COUNTER attributes and the values card for all other
	 * types; updateButtonsAndContents switches it.
	 */
	private CardLayout centerPanelLayout;
	private JPanel centerPanel;
	/**
	 * Counter values as they were at opening; updateCounterAttributeValues compares countedValues
	 * against this list to find added and removed entries, so the two must be distinct lists.
	 */
	private List<CountedValue> origCountedValues;
	private CardLayout a2cPanelLayout;
	private JPanel a2cPanel;
	private SingleVariableExpressionPanel a2cByExpressionPanel;
	private ExplicitA2CMappingPanel a2cExplicitMappingPanel;
	private JRadioButton explicitMappingButton;
	private JRadioButton expressionMappingButton;
	private JRadioButton noMappingButton;
	private Box a2cMappingTypeBox;

	/**
	 * Builds the dialog; throws ErrorMessageException when the stored mapping of the attribute
	 * cannot be read or parsed.
	 */
	ValuesDialog(Frame owner, CartesianProductAttribute attr, CartesianProductModel model) throws ErrorMessageException {
		super(owner, "values for attribute: " + attr.getName(), true);
		this.currAttr = attr;
		this.currentModel = model;
		this.currA2CMapping = model.getParentProject().getAtcMapping();
		
		/*
		 * Fill attribute values
		 */
		initValuesWithDetails();
		// Must run after initValuesWithDetails, because the two mapping lists are sized and
		// indexed from values.
		initA2CMappings();
		// Fetched by two separate calls so that edits to countedValues can be diffed against
		// origCountedValues.
		countedValues = currAttr.getCountedValuesWithWildcards();
		origCountedValues = currAttr.getCountedValuesWithWildcards();
		
		// The one-row attribute table keeps name, type, class, IO type, description and
		// requirements as pending edits until ok() applies them.
		attrTableData = new SingleAttributeTableModel(currentModel, currAttr);
		attrTable = new AttributeTable(attrTableData, currentModel, false);
		attrTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Column 0 is narrowed to the row height, making it roughly square.
		attrTable.getColumnModel().getColumn(0).setMaxWidth(attrTable.getRowHeight());


		valuesTableData = new ValuesTableModel();
		// Registered as a model listener, so every model change event refreshes the values table,
		// including the ones ok() itself triggers.
		currentModel.addModelEventListener(valuesTableData);
		valuesTable = new ValuesTable(valuesTableData);
		valuesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		countedValuesTableData = new CountedValuesTableModel();
		countedValuesTable = new JTable(countedValuesTableData);

		this.addButton = new JButton("Add");
		/*
		 * Add a value
		 */
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addValue();
			}
		});

		this.deleteButton = new JButton("Delete");
		deleteButton.setEnabled(false);
		/*
		 * Delete selected values
		 */
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				delete();
			}
		});
		/*
		 * add a set of contiguous values by range
		 */
		this.addSetButton = new JButton("Add a Value Set by Range");
		addSetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addSet();
			}
		});

		/*
		 * Add a value by range
		 */
		this.addRangeButton = new JButton("Add a Ranged Value");
		addRangeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addRange();
			}
		});
		
		/*
		 * split a value
		 */
		this.splitButton = new JButton("Split Value");
		splitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				splitValue();
			}

		});
		
		/*
		 * merge 2 or more values
		 */
		this.mergeButton = new JButton("Merge Values");
		mergeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mergeValues();
			}

		});
		
		/*
		 * move up
		 */
		this.moveUpButton = new JButton("Move Up");
		moveUpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				moveUp();
			}

		});
		
		/*
		 * move down
		 */
		this.moveDownButton = new JButton("Move Down");
		moveDownButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				moveDown();
			}

		});
		
		// Boolean attributes have the fixed values true and false, so adding, ranges, merge and
		// split start disabled; updateButtonsAndContents at the end of the constructor recomputes
		// the same states from the pending type.
		if (currAttr.getType() == AttributeType.BOOLEAN) {
			addButton.setEnabled(false);
			addRangeButton.setEnabled(false);
			addSetButton.setEnabled(false);
			mergeButton.setEnabled(false);
			splitButton.setEnabled(false);
		}
		
		JButton okButton = new JButton("Ok");
		/*
		 * Ok button
		 */
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok();
			}
		});


		JButton cancelButton = new JButton("Cancel");
		/*
		 * Cancel button
		 */
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		JPanel buttonsPanel = new JPanel();
		buttonsPanel.add(okButton, null);
		buttonsPanel.add(cancelButton, null);
		// Must run after valuesTable and countedValuesTable exist, since it attaches selection
		// listeners and column editors to both.
		initValuesTables();


		JPanel cont = new JPanel();
		cont.setLayout(new BorderLayout());

		// Sizes the attribute table's scroll pane to the header height plus the single row plus 4
		// pixels, so the row is visible without spare space.
		JScrollPane scrollPane = new JScrollPane(attrTable);
		scrollPane.setPreferredSize(new Dimension(scrollPane.getPreferredSize().width,
				attrTable.getPreferredSize().height+attrTable.getTableHeader().getPreferredSize().height+4));

		cont.add(scrollPane, BorderLayout.NORTH);
		cont.add(buttonsPanel, BorderLayout.SOUTH);

		JPanel valsTablesPanel = new JPanel();

		Box rightPanel = new Box(BoxLayout.Y_AXIS);
		rightPanel.add(addButton, null); 
		rightPanel.add(deleteButton, null); 
		rightPanel.add(addRangeButton, null);
		rightPanel.add(addSetButton, null);
		rightPanel.add(Box.createVerticalStrut(30));		
		rightPanel.add(splitButton, null);
		rightPanel.add(mergeButton, null);
		rightPanel.add(Box.createVerticalStrut(30));		
		rightPanel.add(moveUpButton, null);
		rightPanel.add(moveDownButton, null);
		
		centerPanelLayout = new CardLayout();
		centerPanel = new JPanel(centerPanelLayout);
		JScrollPane valsTableScroll = new JScrollPane(valuesTable);
		centerPanel.add(valsTableScroll, VALUES_TABLE_CARD_NAME);
		centerPanel.add(new JScrollPane(countedValuesTable), COUNTED_VALS_TABLE_CARD_NAME);
		valsTablesPanel.add(centerPanel, BorderLayout.CENTER);
		valsTablesPanel.add(rightPanel, BorderLayout.EAST);
		valsTablesPanel.setBorder(new TitledBorder("Attribute Values/Counted Values"));
	
		// Panel for expression mapping
		initA2CByExpressionPanel();
		// Panel for explicit mapping
		initA2CExplicitPanel();
		a2cPanelLayout = new CardLayout();
		a2cPanel = new JPanel(a2cPanelLayout);
		a2cPanel.add(a2cByExpressionPanel, A2C_EXPRESSION_CARD_NAME);
		a2cPanel.add(a2cExplicitMappingPanel, A2C_EXPLICIT_CARD_NAME);
		
		// box with buttons to choose between the mapping types
		prepareA2CMappingTypeBox();

		Box centerPanelsBox = new Box(BoxLayout.Y_AXIS);
		centerPanelsBox.add(valsTablesPanel);
		centerPanelsBox.add(a2cMappingTypeBox);
		centerPanelsBox.add(a2cPanel);
		cont.add(centerPanelsBox, BorderLayout.CENTER);

		prepareHelpMenu();
		((BorderLayout) cont.getLayout()).setHgap(GAP);
		((BorderLayout) cont.getLayout()).setVgap(GAP);
		cont.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		getContentPane().add(cont);
		pack();
		// Selecting the first value fires the selection listener, so the mapping panels open on
		// that value's mapping.
		if (!values.isEmpty()) {
			valuesTable.getSelectionModel().setSelectionInterval(0, 0);
		}
		// Recomputed here because the type, the selection and the mapping radio buttons are all
		// settled only at this point.
		updateButtonsAndContents();
		
	}

	
	/*
	 * Set up the box with buttons to choose the mapping type
	 */
	private void prepareA2CMappingTypeBox() {
		// Builds the None / Explicit / by Expression radio buttons and picks the initial choice
		// from the stored mappings: expression if any value has an expression, otherwise explicit
		// if the type is CATEGORY or any value has concrete values, otherwise None, which also
		// hides the mapping panel. For example, a non-category attribute with no expressions and
		// only empty concrete lists starts at None.
		a2cMappingTypeBox = new Box(BoxLayout.X_AXIS);
		ButtonGroup bg = new ButtonGroup();
		explicitMappingButton = new JRadioButton("Explicit");
		// Each radio button shows its card or hides the panel and repacks so the dialog resizes to
		// the new content; the ButtonGroup keeps exactly one button selected.
		explicitMappingButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				a2cPanel.setVisible(true);
				a2cPanelLayout.show(a2cPanel, A2C_EXPLICIT_CARD_NAME);
				pack();
			}
		});
		expressionMappingButton = new JRadioButton("by Expression");
		expressionMappingButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				a2cPanel.setVisible(true);
				a2cPanelLayout.show(a2cPanel, A2C_EXPRESSION_CARD_NAME);
				pack();
			}
		});
		noMappingButton = new JRadioButton("None");
		noMappingButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				a2cPanel.setVisible(false);
				pack();
			}
		});
		bg.add(noMappingButton);
		bg.add(explicitMappingButton);
		bg.add(expressionMappingButton);
		
		JLabel label = new JLabel("Abstract to Concrete Mapping: ");
		a2cMappingTypeBox.add(label);
		a2cMappingTypeBox.add(noMappingButton);
		a2cMappingTypeBox.add(explicitMappingButton);
		a2cMappingTypeBox.add(expressionMappingButton);

		boolean mappedByExpressions = false;
		for (ExpressionContainer exp : absValsMappingExpressions) {
			if (exp != null) {
				mappedByExpressions = true;
				break;
			}
		}
		if (mappedByExpressions == false) {
			boolean nonEmptyMapping = false;
			for (List<WeightedItem> concs : absValsMappedConcretes) {
				if (!concs.isEmpty()) {
					nonEmptyMapping = true;
					break;
				}
			}		
			if (getCurrentType() != AttributeType.CATEGORY && !nonEmptyMapping) {
				// set default to none
				a2cPanel.setVisible(false);
				expressionMappingButton.setSelected(false);
				explicitMappingButton.setSelected(false);
				noMappingButton.setSelected(true);
				return;
			}
			// set default to explicit mapping
			a2cPanel.setVisible(true);
			a2cPanelLayout.show(a2cPanel, A2C_EXPLICIT_CARD_NAME);
			expressionMappingButton.setSelected(false);
			explicitMappingButton.setSelected(true);	
			noMappingButton.setSelected(false);
			return;
		}
		// Set default to Expression mapping
		a2cPanel.setVisible(true);
		a2cPanelLayout.show(a2cPanel, A2C_EXPRESSION_CARD_NAME);
		expressionMappingButton.setSelected(true);
		explicitMappingButton.setSelected(false);
	}

	/**
	 * Sizes the two mapping lists to match values, with an empty concrete list and a null
	 * expression per value, then fills them from the attribute's stored mappings, matching each
	 * mapping item to its value by the abstract value text. Expression items are parsed from their
	 * XML string; explicit items add their concretes to that value's list. Wrapper, I/O and
	 * file-format errors are rethrown wrapped in ErrorMessageException.
	 */
	private void initA2CMappings() throws ErrorMessageException {
		try {
			Map<String, Integer> absValNameToInd = new HashMap<String, Integer>();
			int i = 0;
			for (ValueWithDetails absVal : values) {
				String absValName = absVal.value.value;
				absValNameToInd.put(absValName, i++);
				absValsMappedConcretes.add(new ArrayList<ATCMappingWrapper.WeightedItem>());
				absValsMappingExpressions.add(null);
			}
			List<MappingItem> mappings = currA2CMapping.getAttributeMappings(currAttr.name);
			// With no stored mapping every value keeps an empty concrete list and a null
			// expression.
			if (mappings == null || mappings.isEmpty()) {
				return;
			}
			for (MappingItem item : mappings) {
				String absValName = item.abstractValue;
				int absValInd = absValNameToInd.get(absValName);
				if (item.isExpressionMappingItem) {
					String expXMLString = item.mappingExpressionString;
					ExpressionContainer expression = new ExpressionContainer();
					expression.fromXMLString(expXMLString);
					absValsMappingExpressions.set(absValInd, expression);
				} else {
					absValsMappedConcretes.get(absValInd).addAll(item.concretes);
				}				
			}
		} catch (ATCMappingWrapperException | IOException | InvalidFileException e) {
			throw new ErrorMessageException(e);
		}
	}

	private void initA2CByExpressionPanel() {
		// The expression panel is created with no expressions; updateButtonsAndContents loads the
		// expressions of the selected value into it.
		a2cByExpressionPanel = new SingleVariableExpressionPanel(null, currAttr.name);
		a2cByExpressionPanel.addExpressionChangeListener(this);
	}

	private void initA2CExplicitPanel() {
		a2cExplicitMappingPanel = new ExplicitA2CMappingPanel(this, null);
	}

	/*
	 * Invoked when the mapping expression panel content is changed;
	 * stores the expressions for the selected value.
	 */
	@Override
	public void onExpressionChanged() {
		// Stores the expressions under the lowest selected row, which is also the row whose
		// mapping updateButtonsAndContents loaded into the panel.
		int valueSelected = valuesTable.getSelectionModel().getMinSelectionIndex();
		absValsMappingExpressions.set(valueSelected, a2cByExpressionPanel.getExpressions());
	}

	/*
	 * Prepare a Help menu in the dialog bar.
	 */
	private void prepareHelpMenu() {
		// Each menu item opens help through HelpItem using the topic key passed to it.
		JMenuItem attrValuesItem = new JMenuItem("Attribute Values");
		attrValuesItem.addActionListener(new HelpItem("Attribute-Values-screen", this));

		JMenuItem negativeValuesItem = new JMenuItem("Negative Values");
		negativeValuesItem.addActionListener(new HelpItem("negativeValues", this));

		JMenuItem countersItem = new JMenuItem("Counter Variables");
		countersItem.addActionListener(new HelpItem("counters", this));

		JMenuItem weightsItem = new JMenuItem("Values Weights");
		weightsItem.addActionListener(new HelpItem("Weights", this));

		JMenu helpMenu = new JMenu("Help");
		helpMenu.add(attrValuesItem);
		helpMenu.add(negativeValuesItem);
		helpMenu.add(countersItem);
		helpMenu.add(weightsItem);

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(helpMenu);

		setJMenuBar(menuBar);
	}

	private void initValuesTables() {
		/*
		 * Monitor changes of selected row.
		 */
		valuesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) {
					return;
				}
				a2cStopEditing();
				attrStopEditing();
				updateButtonsAndContents();
			}
		});
		countedValuesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) {
					return;
				}
				a2cStopEditing();
				attrStopEditing();
				updateButtonsAndContents();
			}
		});

		// The counted-values attribute column edits through a combo of attribute names plus the
		// any-attribute entry; the value column renders plain text and edits through a combo
		// filled per row when editing starts.
		TableColumn col = countedValuesTable.getColumnModel().getColumn(0);
		col.setCellEditor(new AttributeSelectionEditor(currentModel));
		col = countedValuesTable.getColumnModel().getColumn(1);
		TableCellRenderer valCellRenderer = new ValueSelectionRenderer();;
		col.setCellRenderer(valCellRenderer );
		col.setCellEditor(new ValueSelectionEditor());

		// each cell will present true/false for negative values and don't care values
		// and only selecting the value will be editable.
		TableCellRenderer trueFalseCellRenderer = new TrueFalseCellRenderer();
		TableCellEditor trueFalseCellEditor = new TrueFalseCellEditor();
		col = valuesTable.getColumnModel().getColumn(VALSTABLE_ISNEG_COLUMN);
		col.setCellRenderer(trueFalseCellRenderer);
		col.setCellEditor(trueFalseCellEditor);
		col = valuesTable.getColumnModel().getColumn(VALSTABLE_ISDONTCARE_COLUMN);
		col.setCellRenderer(trueFalseCellRenderer);
		col.setCellEditor(trueFalseCellEditor);
	}

	/*
	 * Read the attribute values from the model and put them into the values list
	 * along with (negative, dontCare) details.
	 * 
	 */
	private void initValuesWithDetails() throws ErrorMessageException {
		// Flags come from the model: a value is negative if the model's negative combinations
		// contain it for this attribute, and don't-care if the model's don't-cares do.
		for (Attribute.Value val : currAttr.getPresentationValues()) {
			boolean valIsNeg = this.currentModel.getNegativeCombinations().containsValue(currAttr, val);
			boolean valIsDC = this.currentModel.getDontCares().containsValue(currAttr, val);
			this.values.add(new ValueWithDetails(new Attribute.Value(val), valIsNeg, valIsDC));
			// A second ValueWithDetails with its own new Attribute.Value goes into the snapshot,
			// so in-place edits of the working value do not reach origValuesByVal.
			this.origValuesByVal.put(val.value, new ValueWithDetails(new Attribute.Value(val), valIsNeg, valIsDC));
		}
	}

	/**
	 * Merge the selected values (at least two) to a single value.
	 * 
	 * Also process the details of merged values i.e. negative values and don't care values.   
	 */
	protected void mergeValues() {
		// Builds a proposed merged value from the selected rows and opens MergeValuesDialog with
		// it; the rows are replaced only when that dialog calls onValueMerge. The merge button is
		// enabled only when more than one row is selected.
		stopEditing();
		int[] selectedRows = valuesTable.getSelectedRows();
		/*
		 * The merged value name is a concatenation of the original values
		 */
		StringBuilder mergedValueName = new StringBuilder();
		boolean isNegative = false;
		boolean isDontCare = true;
		List<String> valuesToMerge = new ArrayList<>();
		Integer mergedWeight = 0;
		Set<String> mergedRequirements = new HashSet<>();
		/*
		 * Run on the selected rows from the last to the first.
		 */
		for (int i=selectedRows.length - 1; i >=0; i--) {
			Attribute.Value val = values.get(selectedRows[i]).value;
			valuesToMerge.add(val.value);
			mergedValueName.append(val.value + "_");
			// The weight is the sum of the selected weights; requirement IDs are unioned and
			// sorted.
			mergedWeight += val.weight;
			mergedRequirements.addAll(val.requirementsIDs);
			/*
			 * The merged item is Negative if any of the merged values is.
			 */
			isNegative = isNegative || values.get(selectedRows[i]).isNegative;
			// Don't-care holds for the merge only if every merged value is don't-care, whereas a
			// single negative value makes the merge negative.
			isDontCare = isDontCare && values.get(selectedRows[i]).isDontCare;
		}
		// When the summed weight equals the number of merged values, DEFAULT_WEIGHT is used
		// instead: three values of weight 1 sum to 3 and get DEFAULT_WEIGHT, while weights 2 and 1
		// sum to 3 for two values and keep 3.
		Value mergedValue = new Attribute.Value(mergedValueName.deleteCharAt(mergedValueName.length() - 1).toString(),
				"", 
				mergedWeight != selectedRows.length? mergedWeight : Attribute.Value.DEFAULT_WEIGHT, 
				new TreeSet<>(mergedRequirements)); 
		MergeValuesDialog dialog = new MergeValuesDialog(this, 
				currentModel, 
				currAttr.getName(),
				valuesToMerge, 
				mergedValue, 
				isNegative, 
				isDontCare);
		dialog.addValueMergeListener(this);
		dialog.setVisible(true);
	}


	/**
	 * Split the selected value
	 */
	protected void splitValue() {
		// Opens SplitValueDialog for the single selected value with its flags; the split itself
		// happens in onValueSplit. The split button is enabled only for a single selection, and
		// any other selection count throws AssertionError.
		stopEditing();
		int[] selectedRows = valuesTable.getSelectedRows();
		if (selectedRows.length != 1) {
			throw new AssertionError();
		}
		
		int splitValueInd = selectedRows[0];
		Value splitValue = values.get(splitValueInd).value;
		SplitValueDialog dialog = new SplitValueDialog(this, currentModel, currAttr.getName(), splitValue, 
				values.get(splitValueInd).isNegative, values.get(splitValueInd).isDontCare);
		dialog.addValueSplitListener(this);
		dialog.setVisible(true);
	}
	


	/**
	 * Move the selected value down
	 * One value must be selected, not the last one
	 */
	protected void moveDown() {
		// Swaps the selected value with the next one in all three parallel lists so each value
		// keeps its mapping, then reselects it at its new row, which refreshes buttons and mapping
		// panels. The asserts run only with assertions enabled; the button state in
		// updateButtonsAndContents keeps the call within range.
		stopEditing();
		assert valuesTable.getSelectionModel().isSelectionEmpty() == false;
		assert valuesTable.getSelectionModel().getMinSelectionIndex() == valuesTable.getSelectionModel().getMaxSelectionIndex();
		
		int valueSelected = valuesTable.getSelectionModel().getMinSelectionIndex();
		assert valueSelected < values.size() - 1;
		
		// Example: with rows a, b, c and b selected, after the swap the order is a, c, b and row 2
		// is selected.
		ValueWithDetails temp = values.get(valueSelected+1);
		ExpressionContainer tempExp = absValsMappingExpressions.get(valueSelected+1);
		List<WeightedItem> tempConcs = absValsMappedConcretes.get(valueSelected+1);
		values.set(valueSelected + 1, values.get(valueSelected));
		absValsMappingExpressions.set(valueSelected + 1, absValsMappingExpressions.get(valueSelected));
		absValsMappedConcretes.set(valueSelected + 1, absValsMappedConcretes.get(valueSelected));
		values.set(valueSelected, temp);
		absValsMappingExpressions.set(valueSelected, tempExp);
		absValsMappedConcretes.set(valueSelected, tempConcs);
		valuesTableData.fireTableRowsUpdated(valueSelected, valueSelected + 1); 
		valuesTable.getSelectionModel().setSelectionInterval(valueSelected + 1, valueSelected + 1); 
	}

	
	/**
	 * Move the selected value up
	 * One value must be selected, not the first one
	 */
	protected void moveUp() {
		// Mirror of moveDown: swaps the selected value with the previous one in all three parallel
		// lists and selects its new row; not allowed for the first row.
		stopEditing();
		assert valuesTable.getSelectionModel().isSelectionEmpty() == false;
		assert valuesTable.getSelectionModel().getMinSelectionIndex() == valuesTable.getSelectionModel().getMaxSelectionIndex();
		
		int valueSelected = valuesTable.getSelectionModel().getMinSelectionIndex();
		assert valueSelected > 0;
		
		ValueWithDetails temp = values.get(valueSelected-1);
		ExpressionContainer tempExp = absValsMappingExpressions.get(valueSelected-1);
		List<WeightedItem> tempConcs = absValsMappedConcretes.get(valueSelected-1);
		values.set(valueSelected - 1, values.get(valueSelected));
		absValsMappingExpressions.set(valueSelected - 1, absValsMappingExpressions.get(valueSelected));
		absValsMappedConcretes.set(valueSelected - 1, absValsMappedConcretes.get(valueSelected));
		values.set(valueSelected, temp);
		absValsMappingExpressions.set(valueSelected, tempExp);
		absValsMappedConcretes.set(valueSelected, tempConcs);
		valuesTableData.fireTableRowsUpdated(valueSelected - 1, valueSelected); 
		valuesTable.getSelectionModel().setSelectionInterval(valueSelected - 1, valueSelected - 1); 
	}


		
	/**
	 * Commits any cell or panel edit in progress so the working lists hold what the user typed
	 * before an operation reads or changes them.
	 */
	private void stopEditing() {
		attrStopEditing();
		valuesStopEditing();
		a2cStopEditing();
	}


	private void attrStopEditing() {
		TableUtils.stopEditing(attrTable);
	}


	private void valuesStopEditing() {
		TableUtils.stopEditing(valuesTable);
		TableUtils.stopEditing(countedValuesTable);
	}


	private void a2cStopEditing() {
		a2cByExpressionPanel.stopEditing();
		a2cExplicitMappingPanel.stopEditing();
	}


	/*
	 * Add a value to the list of values
	 * or a new entry to the counted values.
	 */
	private void addValue() {
		stopEditing();
		if (getCurrentType().equals(AttributeType.COUNTER)) {
			int newIndex = countedValues.size();
			countedValues.add(null);
			countedValuesTableData.fireTableRowsInserted(newIndex, newIndex);
			UsageReportSender.sendOperation("Add Counter Value", currentModel, 1);
		} else {
			int newIndex = values.size();
			values.add(new ValueWithDetails(new Attribute.Value("", ""), false, false));
			absValsMappedConcretes.add(new ArrayList<ATCMappingWrapper.WeightedItem>());
			absValsMappingExpressions.add(null);
			valuesTableData.fireTableRowsInserted(newIndex, newIndex);
			UsageReportSender.sendOperation("Add Value", currentModel, 1);
		}
	}

	/*
	 * Delete the selected entries from the values table
	 * or from the counted values table.
	 */
	private void delete() {
		stopEditing();
		if (getCurrentType() != AttributeType.COUNTER) {
			int[] selectedRows = valuesTable.getSelectedRows();
			for (int i = selectedRows.length - 1; i >= 0; i--) {
				values.remove(selectedRows[i]);
				absValsMappedConcretes.remove(selectedRows[i]);
				absValsMappingExpressions.remove(selectedRows[i]);
			}
			valuesTableData.fireTableDataChanged();
			UsageReportSender.sendOperation("Delete Value", currentModel, 1);
		} else {
			int[] selectedRows = countedValuesTable.getSelectedRows();
			for (int i = selectedRows.length - 1; i >= 0; i--) {
				countedValues.remove(selectedRows[i]);
			}
			countedValuesTableData.fireTableDataChanged();
			UsageReportSender.sendOperation("Delete Counter Value", currentModel, 1);
		}
	}

	/*
	 * Check whether there are counters that count values of the attribute
	 * being modified. If the changes remove any such value, or the attribute
	 * became a counter, ask the user and allow the change only if he agrees. 
	 */
	private boolean checkCountersRelevantToAttrChangeAndVerifyChanges() {
		List<CartesianProductAttribute> relevantCounters = currentModel.getCountersRelevantToAttrChange(currAttr);
		if (relevantCounters.size() == 0 ) {
			return true;
		}
		/*
		 * Construct the list of new values, excluding ranges - just collect
		 * the individual values.
		 */
		List<String> newValues = new ArrayList<String>();
		assert getCurrentType() != AttributeType.COUNTER;

		for (ValueWithDetails val : values) {
			// RangeValue.parse returns null for a plain value, so plain values are taken as typed
			// and ranges add all their member values.
			RangeValue range = RangeValue.parse(val.value.getValue());
			if (range == null) {
				newValues.add(val.value.getValue());
			} else {
				newValues.addAll(range.getValues());
			}
		}
		StringBuilder removedValuesNames = new StringBuilder();
		Set<String> removedValues = new HashSet<String>();
		for (CartesianProductAttribute auxAttr : relevantCounters) {
			for (CountedValue cv : currentModel.getAttributesAndAuxVars().getCountedValues(auxAttr)) {
				if (cv.getAttribute() != null && cv.getAttribute().equals(currAttr) &&
						currAttr.getType() != AttributeType.COUNTER &&
						!newValues.contains(cv.getValue()) &&
						!removedValues.contains(cv.getValue())) {
					if (removedValuesNames.length() > 0) {
						removedValuesNames.append(", ");
					}
					removedValuesNames.append(cv.getValue());
					removedValues.add(cv.getValue());
				}
			}
		}
		// ok() applies the pending type to currAttr before this check, so getType here already
		// reflects a change to COUNTER.
		if (currAttr.getType() == AttributeType.COUNTER) {
			// Option type 0 is YES_NO_OPTION, and a return of 0 means Yes.
			int ans = JOptionPane.showConfirmDialog(null, "Values of attribute " + currAttr.getName() +
					" are counted in one or more counters.\n" + 
					"Counters can only count values of regular attributes.\n" +
					"The relevant counters will be updated by removing this attribute from them.\n" +
					"Continue?" , null, 0);
		
			if (ans == 0) {
				return true;
			}
		} else {
			if (removedValuesNames.length() > 0) {
				int ans = JOptionPane.showConfirmDialog(null, "The following values are counted by counters, and will be removed: " + removedValuesNames + ".\nContinue?" , null, 0);
			
				if (ans == 0) {
					return true;
				}
			} else {
				return true;
			}
		}
		return false;
	}


	/**
	 * True when any restriction's expression lists this attribute's name among its participating
	 * attributes; each restriction is cast to CartesianProductRestriction.
	 */
	private boolean attributeParticipatesInRestrictions()
	{
		Restrictions restrictions = currentModel.getRestrictions();
		for (Restriction restriction : restrictions) {
			CartesianProductRestriction rest = (CartesianProductRestriction)restriction;
			if(rest.getBinaryExpression().getParticipatingAttributes(true).contains(currAttr.getName()))
			{
				return true;
			}
		}
		
		return false;
	}


	/**
	 * Returns true when no restriction uses the attribute, or when the user confirms the type
	 * change despite the warning.
	 */
	private boolean checkValidityOfTypeChange()
	{
		if(attributeParticipatesInRestrictions())
		{
			int ans = JOptionPane.showOptionDialog(null, "Warning: the attribute paticipates in restriction(s) that may become invalid with this change.\n Proceed with attribute type change?",
					"Attribute type change", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);

			if (ans == 0) {
				return true;
			}
			return false;
		}
		else
		{
			return true;
		}
	}
	
	
	/**
	 * Gate checked in ok() after the pending properties are applied and before the rename and the
	 * value updates.
	 */
	private boolean canUpdate() {
		return checkCountersRelevantToAttrChangeAndVerifyChanges();
	}


	/*
	 * Put the current data into the model. Only if no errors occur during this
	 * process, the table is accepted.
	 */
	private void ok() {
		stopEditing();
		boolean revert = false;
		AttributeType newType = getCurrentType();
		boolean typeChanged = isTypeChanged(); 
		// Placeholder and value-less counted entries are rejected whenever the type is COUNTER.
		if (newType == AttributeType.COUNTER){
			// A null entry is a counted row without a chosen attribute; a non-null entry with a
			// null value has an attribute but no value yet.
			for (CountedValue cv : countedValues) {
				if (cv == null) {
					JOptionPane.showMessageDialog(ValuesDialog.this, "Attribute not specified for one of the counted value entries, please select an attribute and value or delete the entry", "Counted Values", JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (cv.getValue()==null) {
					JOptionPane.showMessageDialog(ValuesDialog.this, "Value not specified for one of the counted value entries, please select a value or delete the entry", "Counted Values", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
		}
		if (!validateA2CMappings()) {
			JOptionPane.showMessageDialog(ValuesDialog.this, "One or more abstract to concrete mapping is incomplete. Please complete or delete incomplete concrete values or mapping expressions.", "Incomplete Abstract to Concrete Mapping", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			attrTableData.applyChangesWithoutRename();
			if (canUpdate()) {
				attrTableData.applyNameChanges();
				if (newType != AttributeType.COUNTER) {
					List<Attribute.Value> addedValues = new ArrayList<Attribute.Value>();
					List<Attribute.Value> removedValues = new ArrayList<Attribute.Value>();
					List<Attribute.Value> changedValues = new ArrayList<Attribute.Value>();
					Set<String> currValues = new HashSet<String>();
					boolean negOrDCChanged = false;
					/*
					 * Iterate through values presented in the dialog. They can be new,
					 * changed or with some changes in their negative or don't care properties
					 */
					for (ValueWithDetails val : values) {
						String valName = val.value.value;
						currValues.add(valName);
						boolean valIsNew = false;
						boolean origValNeg = false;
						boolean origValDontCare = false;
						// Example: originals a and b, working values a with a new weight and c,
						// gives a changed, c added, and later b removed.
						ValueWithDetails origVal = origValuesByVal.get(valName);
						if (origVal != null) {
							origValNeg = origVal.isNegative;
							origValDontCare = origVal.isDontCare; 
							// A value whose text is unchanged but whose weight, description or
							// requirements differ counts as changed.
							if (!val.value.equals(origVal.value)) {
								changedValues.add(val.value);
							}
						} else {
							valIsNew = true;
							addedValues.add(val.value);
						}
						if (val.isNegative) {
							// A flag is added to the model only when it was newly set, and removed
							// only from an existing value that had it; a validation error is shown
							// and the loop continues with the next value.
							try {
								if (valIsNew || !origValNeg) {
									currentModel.getNegativeCombinations().validateAndAddValue(currAttr, val.value);
									negOrDCChanged = true;
								}
							} catch (ErrorMessageException e) {
								GeneralExceptionHandler.showErrorMessageDialog(getContentPane(), e.getMessage());
							}
						} else {
							if (!valIsNew && origValNeg) {
								currentModel.getNegativeCombinations().removeValue(currAttr, val.value);
								negOrDCChanged = true;
							}
						}
						if (val.isDontCare) {
							try {
								if (valIsNew || !origValDontCare) {
									currentModel.getDontCares().validateAndAddValue(currAttr, val.value);
									negOrDCChanged = true;
								}
							} catch (ErrorMessageException e) {
								GeneralExceptionHandler.showErrorMessageDialog(getContentPane(), e.getMessage());
							}
						} else {
							if (!valIsNew && origValDontCare) {
								currentModel.getDontCares().removeValue(currAttr, val.value);
								negOrDCChanged = true;
							}
						}
					}
					/*
					 * Now seek original values that do not exist anymore
					 */
					for (String val : origValuesByVal.keySet()) { 
						if (!currValues.contains(val)) {
							ValueWithDetails removedVal =  origValuesByVal.get(val);
							removedValues.add(removedVal.value);
							if (removedVal.isNegative) {
								currentModel.getNegativeCombinations().removeValue(currAttr, removedVal.value);
								negOrDCChanged = true;
							}
							if (removedVal.isDontCare) {
								currentModel.getDontCares().removeValue(currAttr, removedVal.value);
								negOrDCChanged = true;
							}
						}
						
					}
					// Fires a model change only if flags changed, so that listeners see the new
					// negative and don't-care sets before the values themselves are updated.
					if (negOrDCChanged) {
						currentModel.changed();
					}
					updateValuesRequirements(addedValues, removedValues, changedValues);			
					// The full ordered list and the three change lists are passed together; the
					// requirements traceability was already updated from the same lists.
					currAttr.updateValuesFromPresentation(toValues(values), addedValues, removedValues, changedValues);
					updateA2CMappings();
					currentModel.changed(); // validates again with the new mappings
				} else {
					updateCounterAttributeValues();
				}
			} else {
				revert = true;
			}
		} catch (ErrorMessageException e) {
			e.showMessageDialog(this);
			revert = true;
		} catch (CartesianProductAttributeTableModel.RenameCanceledException e) {
			revert = true;
		} catch (LimitedVersionException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			revert = true;
		} catch (IOException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			revert = true;
		} catch (ATCMappingWrapperException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			revert = true;
		}
		if (!revert) {
			attrTableData.applyRequirementsChanges();
			dispose();
		} else {
			attrTableData.undoChangesWithoutRename();
			attrTableData.undoNameChange();
		}
	}


	/**
	 * Builds the mapping items for the attribute and replaces its stored mappings with them. With
	 * Explicit selected, each value with a non-empty concrete list gets one item; otherwise, also
	 * when None is selected, each value with an expression gets one item holding its expression
	 * serialized to XML. Values without a mapping get no item.
	 */
	private void updateA2CMappings() throws ATCMappingWrapperException {
		String attrName = currAttr.name;
		List<MappingItem> mappingItems = new ArrayList<MappingItem>();
		if (explicitMappingButton.isSelected()) {
			for (int i = 0; i < absValsMappedConcretes.size(); i++) {
				List<WeightedItem> concretes = absValsMappedConcretes.get(i);
				if (concretes != null && !concretes.isEmpty()) {
					mappingItems.add(new MappingItem(attrName, values.get(i).value.value, concretes));
				}
			}
		} else {
			for (int i = 0; i < absValsMappingExpressions.size(); i++) {
				ExpressionContainer exp = absValsMappingExpressions.get(i);
				if (exp != null) {
					String absVal = values.get(i).value.value;
					List<WeightedItem> concretes = new ArrayList<WeightedItem>();
					concretes.add(new ATCMappingWrapper.ExpressionItem(exp.toXMLString(MAPPING_EXPRESSION_ELEM)));
					mappingItems.add(new MappingItem(attrName, absVal, concretes));
				}
			}
		}
		currentModel.getParentProject().getAtcMapping().updateAttributeMappings(attrName, mappingItems);
	}


	/**
	 * Uses the same branch choice as updateA2CMappings, so only the mapping kind that would be
	 * written is checked.
	 */
	private boolean validateA2CMappings() {
		if (explicitMappingButton.isSelected()) {
			return validateExplicitMappings();
		} 
		return validateExpressionMappings();
	}


	/**
	 * An expression is incomplete when any of its part value lists is null, empty, or has an empty
	 * first entry.
	 */
	private boolean validateExpressionMappings() {
		for (ExpressionContainer exp : absValsMappingExpressions) {
			if (exp != null) {
				for (List<String> expPartValue : exp.getValues()) {
					if (expPartValue == null || expPartValue.isEmpty() || expPartValue.get(0).isEmpty()) {
						return false;
					}
				}
			}
		}
		return true;
	}


	/**
	 * A mapped concrete is incomplete when its value presentation is null or empty.
	 */
	private boolean validateExplicitMappings() {
		for (List<WeightedItem> mappedConcretes : absValsMappedConcretes) {
			for (WeightedItem conc : mappedConcretes) {
				String concValName = conc.getValuePresentation();
				if (concValName == null || concValName.isEmpty()) {
					return false;
				}
			}
		}
		return true;
	}


	/**
	 * Brings the requirements traceability in line with the value changes: added values with
	 * requirements are registered, removed values with requirements are dropped, and changed
	 * values get the set differences between old and new IDs. Example: old {R1, R2} and new {R2,
	 * R3} give added {R3} and removed {R1}; equal sets are skipped.
	 */
	private void updateValuesRequirements(List<Attribute.Value> addedValues, List<Attribute.Value> removedValues, List<Attribute.Value> changedValues) throws ErrorMessageException {
		RequirementsTraceability reqsTracking = currentModel.getRequirementsTraceability();
		for (Attribute.Value val : addedValues) {
			if (!val.requirementsIDs.isEmpty()) {
				reqsTracking.addAttributeValueWithRequirements(currAttr, val);
			}
		}

		for (Attribute.Value val : removedValues) {
			if (!val.requirementsIDs.isEmpty()) {
				reqsTracking.removeAttributeValue(currAttr, val);
			}
		}
		
		for (Attribute.Value val : changedValues) {
			// Changed values keep their text, so the snapshot lookup by text finds the original.
			Attribute.Value origVal = origValuesByVal.get(val.value).value;
			SortedSet<String> oldReqs = origVal.requirementsIDs;
			SortedSet<String> newReqs = val.requirementsIDs;
			SortedSet<String> addedReqs = new TreeSet<String>();
			addedReqs.addAll(newReqs);
			addedReqs.removeAll(oldReqs);
			SortedSet<String> removedReqs = new TreeSet<String>();
			removedReqs.addAll(oldReqs); 
			removedReqs.removeAll(newReqs);
			if (addedReqs.isEmpty() && removedReqs.isEmpty()) {
				continue;
			}
			reqsTracking.updateAttributeValueRequirements(currAttr, val, addedReqs, removedReqs);
		}
	}
	

	/**
	 * Added and removed counted values are computed with list differences based on equals; no
	 * entry is reported as changed.
	 */
	private void updateCounterAttributeValues() throws IOException, LimitedVersionException {
		List<Attribute.CountedValue> addedValues = new ArrayList<Attribute.CountedValue>(countedValues);
		addedValues.removeAll(origCountedValues);
		List<Attribute.CountedValue> removedValues = new ArrayList<CountedValue>(origCountedValues);
		removedValues.removeAll(countedValues);
		List<Attribute.CountedValue> changedValues = Collections.emptyList();
		currAttr.updateCountedValues(countedValues, addedValues, removedValues, changedValues);
	}


	private boolean isTypeChanged()
	{
		return attrTableData.isTypeChanged();
	}

	/**
	 * Return the modified attribute. 
	 */
	Attribute getAttribute() {
		return currAttr;
	}

	/**
	 * Convert the given list of values-with-additional-details to simple values list
	 */
	private static List<Value> toValues(List<ValueWithDetails> valsWithDetails) {
		List<Value> vals = new ArrayList<Attribute.Value>(valsWithDetails.size());
		for (ValueWithDetails val : valsWithDetails) {
			vals.add(val.value);
		}
		return vals;
	}


	/**
	 * Reads the result after setVisible returns; null means nothing is added. A ranged value
	 * becomes one row, shown by RangeValue.present, with empty mapping slots added so the parallel
	 * lists stay aligned.
	 */
	private void addRange() {
		stopEditing();
		AddByRangeDialog addRangeDialog = new AddByRangeDialog("Add A Ranged Value", toValues(values), this);
		addRangeDialog.setVisible(true);
		RangeValue rangedValue = addRangeDialog.getRangedValue();
		if (rangedValue == null) {
			return;
		}
		int newIndex =values.size();
		values.add(new ValueWithDetails(new Attribute.Value(rangedValue.present(), rangedValue.getDescription(),
				rangedValue.getWeight(), 
				rangedValue.getRequirementsIDs()), false, false));
		absValsMappedConcretes.add(new ArrayList<WeightedItem>());
		absValsMappingExpressions.add(null);
		valuesTableData.fireTableRowsInserted(newIndex, newIndex);
	}


	/**
	 * Adds one row per step of the range, from and to included: from 1, to 9, gaps 4 gives 1, 5
	 * and 9. The insert event spans range.count rows, so count must equal the number of loop
	 * steps.
	 */
	private void addSet() {
		stopEditing();
		AddByRangeDialog addRangeDialog = new AddByRangeDialog("Add A Set Of Values By Range", toValues(values), this);
		addRangeDialog.setVisible(true);
		RangeValue range = addRangeDialog.getRangedValue();
		if (range == null) {
			return;
		}
		int initialSize = values.size();
		for (int j = range.from;j <= range.to;j += range.gaps) {
			values.add(new ValueWithDetails(new Attribute.Value(Integer.toString(j), 
					range.getDescription(), 
					range.getWeight(), 
					range.getRequirementsIDs()), 
					false, false));
			absValsMappedConcretes.add(new ArrayList<WeightedItem>());
			absValsMappingExpressions.add(null);
		}
		valuesTableData.fireTableRowsInserted(initialSize, initialSize + range.count - 1);
	}
	
	/**
	 * Called after the pending type changes. For BOOLEAN the values are replaced by true and false
	 * with empty mappings; selecting row 0 after the mapping lists are rebuilt fires the selection
	 * listener, which reloads the mapping panels.
	 */
	void onAttributeTypeChanged() {
		AttributeType type = getCurrentType();
		boolean isEditable = !type.equals(AttributeType.BOOLEAN);
		updateButtonsAndContents();
		
		if (!isEditable) {
			values.clear();
			values.add(new ValueWithDetails(new Attribute.Value(true, ""), false, false));
			values.add(new ValueWithDetails(new Attribute.Value(false, ""), false, false));
			valuesTableData.fireTableDataChanged();
			absValsMappedConcretes.clear();
			absValsMappedConcretes.add(new ArrayList<ATCMappingWrapper.WeightedItem>());
			absValsMappedConcretes.add(new ArrayList<ATCMappingWrapper.WeightedItem>());
			absValsMappingExpressions.clear();
			absValsMappingExpressions.add(null);
			absValsMappingExpressions.add(null);
			valuesTable.getSelectionModel().setSelectionInterval(0, 0);
		}
	}



	/*
	 * Enable buttons according to
	 * - type of attribute
	 * - values selected 
	 * Also determine
	 * - which table is active
	 */
	private void updateButtonsAndContents() {
		AttributeType type = getCurrentType();
		boolean typeIsBoolean = type.equals(AttributeType.BOOLEAN);
		if (type.equals(AttributeType.COUNTER)) {
			centerPanelLayout.show(centerPanel, COUNTED_VALS_TABLE_CARD_NAME);
		} else {
			centerPanelLayout.show(centerPanel, VALUES_TABLE_CARD_NAME);
		}
		// Adding is allowed for all types except boolean.
		addButton.setEnabled(!typeIsBoolean);
		if (type == AttributeType.COUNTER) {
			deleteButton.setEnabled(!countedValuesTable.getSelectionModel().isSelectionEmpty());
			addRangeButton.setEnabled(false);
			addSetButton.setEnabled(false);
			splitButton.setEnabled(false);
			mergeButton.setEnabled(false);
			moveUpButton.setEnabled(false);
			moveDownButton.setEnabled(false);
			a2cPanel.setVisible(false);
			a2cMappingTypeBox.setVisible(false);
		} else {
			a2cMappingTypeBox.setVisible(true);
			a2cPanel.setVisible(!noMappingButton.isSelected());
			boolean someValueSelected = !valuesTable.getSelectionModel().isSelectionEmpty();
			boolean oneValueSelected = someValueSelected && (valuesTable.getSelectionModel().getMinSelectionIndex() == valuesTable.getSelectionModel().getMaxSelectionIndex());
			// The mapping panels show the lowest selected row's mapping; getMinSelectionIndex is
			// -1 when nothing is selected, so the panels are cleared instead.
			int valueSelected = valuesTable.getSelectionModel().getMinSelectionIndex();
			deleteButton.setEnabled(!typeIsBoolean && someValueSelected);
			addRangeButton.setEnabled(!typeIsBoolean);
			addSetButton.setEnabled(!typeIsBoolean);
			mergeButton.setEnabled(!typeIsBoolean && someValueSelected && !oneValueSelected);
			splitButton.setEnabled(!typeIsBoolean && oneValueSelected);
			moveUpButton.setEnabled(!typeIsBoolean  && oneValueSelected && valueSelected > 0);
			moveDownButton.setEnabled(!typeIsBoolean  && oneValueSelected && valueSelected < values.size() - 1);
			if( someValueSelected) {
				a2cByExpressionPanel.setExpressions(absValsMappingExpressions.get(valueSelected));
				a2cExplicitMappingPanel.setConcreteValues(absValsMappedConcretes.get(valueSelected));
			} else {
				a2cByExpressionPanel.setExpressions(null);
				a2cExplicitMappingPanel.setConcreteValues(null);
			}
		}
		pack();
	}


	/**
	 * Returns the type pending in the attribute table, which reaches currAttr only when ok()
	 * applies it.
	 */
	private AttributeType getCurrentType() {
		return attrTableData.type;
	}
	

	/**
	 * Values table that swaps in a requirements editor built at edit time for the column whose
	 * header is REQ_COLUMN_HEADER.
	 */
	private class ValuesTable extends JTable {
		
		private TableCellEditor requirementsEditor;
		
		public ValuesTable(ValuesTableModel valuesTableData) {
			super(valuesTableData);
			updateRequirementEditor(null);
		}

		@Override
		public TableCellEditor getCellEditor(int row, int column) {
			Object columnHeader = this.getColumnModel().getColumn(column).getHeaderValue();
			// Columns are matched by header text, so the editor follows the column even if the
			// user reorders columns.
			if (columnHeader.toString().contentEquals(ValuesDialog.REQ_COLUMN_HEADER)) {
				return getRequirementsCellEditor(row, column);
			} else return super.getCellEditor(row, column);
		}
		
		/**
		 * Builds a fresh multi-selection combo editor offering the model's requirement IDs, with
		 * the given IDs preselected or none when null, and stores it in requirementsEditor.
		 */
		private void updateRequirementEditor(ArrayList<String> currentSelectedReqIDArrList) {
			ExpressionPanel reqIDExpPanel = CartesianProductModelScreen.getreqIDExpPanel();
			List<String> reqIDList = currentModel.getRequirementsTraceability().getRequirementsList();
			DefaultComboBoxModel<String> reqIDComboBoxModel = new DefaultComboBoxModel<>(reqIDList.toArray(new String[0]));
			JComboBox<String> reqIDComboBoxButton = new JComboBox<String>(reqIDComboBoxModel);
			ExpressionPanel.ComboValuesSelectionManager reqIDSelectionManager;
			if (currentSelectedReqIDArrList == null) {
				reqIDSelectionManager = reqIDExpPanel.new ComboValuesSelectionManager(reqIDComboBoxButton, new ArrayList<String>(), "", reqIDList);
			} else {
				reqIDSelectionManager = reqIDExpPanel.new ComboValuesSelectionManager(reqIDComboBoxButton, currentSelectedReqIDArrList, "", reqIDList);
			}
			/**
			 * Create a cell renderer and a cell editor for the multi-selection combo box and associate them.
			 */
			@SuppressWarnings("rawtypes")
			ExpressionPanel.MultiComboSelectionRendererStringList renderer = reqIDExpPanel.new MultiComboSelectionRendererStringList(reqIDSelectionManager);
			@SuppressWarnings("rawtypes")
			ExpressionPanel.MultiComboSelectionEditor editor = reqIDExpPanel.new MultiComboSelectionEditor(reqIDSelectionManager);
			/**
			 * The selection manager is added as an action listener to the JComboBox, so it is invoked when the selection in the combo-box changes.
			 */
			reqIDComboBoxButton.addActionListener(reqIDSelectionManager);
			reqIDComboBoxButton.setRenderer(renderer);
			reqIDComboBoxButton.setEditable(false);
			reqIDComboBoxButton.setEditor(editor);
			this.requirementsEditor = reqIDExpPanel.new MultiComboCellEditor(reqIDComboBoxButton, reqIDSelectionManager);
		}
		
		@SuppressWarnings("unchecked")
		private TableCellEditor getRequirementsCellEditor(int row, int column) {
			Object currSelectedReqIDValuesObject = this.getValueAt(row, column);
			ArrayList<String> currSelectedReqIDValuesArrayList = new ArrayList<String>();
			if (currSelectedReqIDValuesObject instanceof String) {
				String currSelectedReqIDValuesString = (String) currSelectedReqIDValuesObject;
				currSelectedReqIDValuesArrayList = RequirementsTraceability.stringToRequirementsArrayList(currSelectedReqIDValuesString);
			} 
			updateRequirementEditor(currSelectedReqIDValuesArrayList);
			return this.requirementsEditor;
		}
	}
	
	/**
	 * Adapts the working values list to the table; writes go straight into the ValueWithDetails
	 * and its Value.
	 */
	private class ValuesTableModel extends AbstractTableModel implements ModelEventListener {
		
		@Override
		public int getRowCount() {
			return values.size();
		}
		
		@Override
		public int getColumnCount() {
			return VALSTABLE_NUM_COLUMNS;
		}
		
		@Override
		public Object getValueAt(int row, int column) {
			switch (column) {
			case VALSTABLE_VAL_COLUMN:
				return values.get(row).value.getValue();
			case VALSTABLE_ISNEG_COLUMN:
				// Flags are returned as the strings true or false, and setValueAt parses toString,
				// so both strings and Booleans are accepted back.
				return String.valueOf(values.get(row).isNegative);
			case VALSTABLE_ISDONTCARE_COLUMN:
				return String.valueOf(values.get(row).isDontCare);
			case VALSTABLE_WEIGHT_COLUMN:
				return values.get(row).value.weight;
			case VALSTABLE_REQS_COLUMN:
				return RequirementsTraceability.requirementsSetToString(values.get(row).value.requirementsIDs);
			case VALSTABLE_DESCRIPTION_COLUMN:
				return values.get(row).value.getDescription();
			default:
				throw new AssertionError();
			}
		}

		@Override
		public String getColumnName(int col) {
			switch (col) {
			case VALSTABLE_VAL_COLUMN:
				return "Attribute values";
			case VALSTABLE_ISNEG_COLUMN:
				return "Negative Value";
			case VALSTABLE_ISDONTCARE_COLUMN:
				return "Don't Care Value";
			case VALSTABLE_WEIGHT_COLUMN:
				return "Weight";
			case VALSTABLE_REQS_COLUMN:
				return REQ_COLUMN_HEADER;
			case VALSTABLE_DESCRIPTION_COLUMN:
				return "Description";
			default:
				throw new AssertionError();
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Column 3 of the attribute table holds the pending type, so value text is read-only
			// only while that type is BOOLEAN; all other columns are always editable.
			if (columnIndex == VALSTABLE_VAL_COLUMN) {
				// column 3 of the attribute table holds the attribute type
				return !attrTableData.getValueAt(rowIndex, 3).equals(AttributeType.BOOLEAN);
			}
			return true;
		}
		
		@Override
		public Class<?> getColumnClass(int col) {
			switch (col) {
			case VALSTABLE_VAL_COLUMN:
				return String.class;
			case VALSTABLE_ISNEG_COLUMN:
				return Boolean.class;
			case VALSTABLE_ISDONTCARE_COLUMN:
				return Boolean.class;
			case VALSTABLE_WEIGHT_COLUMN:
				return Integer.class;
			case VALSTABLE_REQS_COLUMN:
				return String.class;
			case VALSTABLE_DESCRIPTION_COLUMN:
				return String.class;
			default:
				throw new AssertionError();
			}
		}
		
		@Override
		public void setValueAt(Object value, int row, int col) {
			switch (col) {
			case VALSTABLE_VAL_COLUMN:
				values.get(row).value.setValue(value.toString());
				break;
			case VALSTABLE_ISNEG_COLUMN:
				values.get(row).isNegative = Boolean.parseBoolean(value.toString());
				break;
			case VALSTABLE_ISDONTCARE_COLUMN:
				values.get(row).isDontCare = Boolean.parseBoolean(value.toString());
				break;
			case VALSTABLE_WEIGHT_COLUMN:
				// The weight column's class is Integer, so the editor supplies an Integer here.
				values.get(row).value.weight = (Integer)value;
				break;
			case VALSTABLE_REQS_COLUMN:
				reqColumnValuesTableSetValueAt(value, row);
				break;
			case VALSTABLE_DESCRIPTION_COLUMN:
				values.get(row).value.setDescription(value.toString());
				break;
			default:
				throw new AssertionError();
			} 
		}

		/**
		 * A null value or the NO_REQ_FILE_IMPORTED text leaves the requirements unchanged;
		 * otherwise the comma-separated text replaces the value's requirement set.
		 */
		private void reqColumnValuesTableSetValueAt(Object value, int row) {
			if (value != null) {
				String newRequirement = value.toString();
				if (newRequirement.contentEquals(AttributeRequirement.NO_REQ_FILE_IMPORTED.toString()) == false) {
					values.get(row).value.requirementsIDs = RequirementsTraceability.stringToRequirementsSet(value.toString()); 
				}
			}
		}
		
		@Override
		public void onModelLoaded(Model model) {
			// Ignore
		}

		@Override
		public void onModelChanged(Model model) {
			this.fireTableDataChanged();
		}

		@Override
		public void onModelSaved(Model model) {
			// Ignore
			
		}
		
	}
	
	/**
	 * Two columns, attribute and value, over countedValues; a null placeholder shows the
	 * choose-an-attribute prompt and an empty value cell.
	 */
	private class CountedValuesTableModel extends AbstractTableModel {

		@Override
		public int getColumnCount() {
			return 2;
		}
		
		@Override
		public int getRowCount() {
			return countedValues.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			CountedValue val = countedValues.get(rowIndex);
			switch (columnIndex) {
			case 0:
				if (val != null) {
					if (val.getAttribute() == null) {
						return ANY_ATTRIBUTE_TEXT;
					} else {
						return val.getAttribute().getName();
					}
				}
				return NO_ATTRIBUTE_TEXT;
			case 1:
				if (val != null) {
					String value = val.getValue();
					if (value != null) {
						return value;
					}
					return NO_VALUE_TEXT;
				}
				return  "";
			default:
				throw new AssertionError();
			}
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// A null placeholder is first replaced by an entry with no attribute and no value, so
			// the switch below always has a non-null entry.
			CountedValue val = countedValues.get(rowIndex);
			if (val ==  null) {
				val =  new CountedValue(null, null);
				countedValues.set(rowIndex, val);
			}
			switch (columnIndex) {
			case 0:
				if (aValue.equals(ANY_ATTRIBUTE_TEXT)) {
					countedValues.set(rowIndex, new CountedValue(null, null));
				} else {
					// Keeps the previous value only when the attribute is the same object:
					// changing from X=1 to Y drops 1, while reselecting X keeps it. The value cell
					// is repainted since it may have been cleared.
					Attribute newAttribute = currentModel.getAttributes().get(currentModel.getAttributes().getNameIndex((String)aValue));
					String value = val.getValue();
					if (value == null || val.getAttribute() != newAttribute) {
						// a new attribute, remove any prev value
						value = null;
					}
					countedValues.set(rowIndex, new CountedValue(newAttribute, value));
				}
				fireTableCellUpdated(rowIndex, 1);
				break;
			case 1:
				countedValues.set(rowIndex, new CountedValue(val.getAttribute(), (String)aValue)); 
				break;
			default:
				throw new AssertionError();
			}
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return "Attribute";
			case 1:
				return "Value";
			default:
				throw new AssertionError();
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// An attribute value must be chosen before this can edited
			CountedValue val = countedValues.get(rowIndex);
			// The value cell stays locked until an attribute is chosen, which also lets
			// ValueSelectionEditor read a non-null entry.
			if (val == null && columnIndex == 1) {
				return false;
			}
			return true;
		}
	};
	
	/**
	 * One-row model for the edited attribute that holds pending property edits next to their
	 * originals; ok() applies the pending ones and undoes them on failure.
	 */
	class SingleAttributeTableModel extends CartesianProductAttributeTableModel {
		CartesianProductAttribute attribute;
		String name;
		AttributeType type;
		private AttributeClass attrClass;
		private IOType ioType;
		private String description;
		private SortedSet<String> requirements;
		private String origName;
		private AttributeType origType;
		private AttributeClass origAttrClass;
		private IOType origIoType;
		private String origDescription;

		SingleAttributeTableModel(CartesianProductModel model, CartesianProductAttribute attr) {
			super(model, ValuesDialog.this);
			this.attribute = attr;
			this.name = attr.getName();
			this.type = attr.getType();
			this.attrClass = attr.getAttrClass();
			this.ioType = attr.getIOType();
			this.description  = attr.getDescription();
			this.requirements = attr.getRequirements();
			this.origName = attr.getName();
			this.origType = attr.getType();
			this.origAttrClass = attr.getAttrClass();
			this.origIoType = attr.getIOType();
			this.origDescription  = attr.getDescription();
		}
				
		public void applyRequirementsChanges() {
			this.updateAttributeRequirements(attribute, requirements);
		}
		
		
		public boolean isTypeChanged() {
			return !type.equals(origType);
		}

		@Override
		public int getRowCount() {
			return 1;
		}

		@Override
		protected CartesianProductAttribute getAttributeAtRow(int row) {
			assert (row == 0);
			return attribute;
		}

		@Override
		public Object getValueAt(int row, int column) {
			// Columns 4 to 7 depend on the model's flags. With both IO and classifying: class, IO,
			// requirements, description. Classifying only: class, requirements, description. IO
			// only: IO, requirements, description. Neither: requirements, description.
			switch (column) {
			case 0:
				return null;
			case 1:
				return null;
			case 2:
				return name;
			case 3:
				return type;
			case 4:
				if (currentModel.getClassifyingAttributesEnabled()) {
					return attrClass;
				} else if (currentModel.isInputOutput()) {
					return ioType;
				} else {
					return RequirementsTraceability.requirementsSetToString(requirements);
				}
			case 5:
				if (currentModel.isInputOutput() && currentModel.getClassifyingAttributesEnabled()) {
					return ioType;
				} else if (!currentModel.isInputOutput() && !currentModel.getClassifyingAttributesEnabled()) {
					return description;
				} else {
					return RequirementsTraceability.requirementsSetToString(requirements);
				}
			case 6:
				if (currentModel.isInputOutput() && currentModel.getClassifyingAttributesEnabled()) {
					return RequirementsTraceability.requirementsSetToString(requirements);
				} else {
					return description;
				}
			case 7:
				return description;
			default:
				throw new AssertionError();
			}
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			CartesianProductAttribute changedAttribute = getAttributeAtRow(row);
			switch (col) {
			case 0:
				throw new AssertionError();
			case 1:
				throw new AssertionError();
			case 2:
				this.name = (String)value;
				break;
			case 3:
				// Picking the current type is a no-op. A change to BOOLEAN first warns that values
				// will be lost, then any type change asks about affected restrictions; declining
				// either leaves the type unchanged.
				if (type == value) {
					return;
				}
				if (type != AttributeType.BOOLEAN && value == AttributeType.BOOLEAN) {
					int option = JOptionPane.showOptionDialog(null,
							"Warning: existing values will be lost. Proceed with attribute type change?",
							"Attribute type change", 
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null, null, null);

					if (option != 0) {
						return;
					}
				}
				if (!checkValidityOfTypeChange()) {
					return;
				}
				this.type = (AttributeType) value;
				onAttributeTypeChanged();
				break;
			case 4:
				if (currentModel.getClassifyingAttributesEnabled()) {
					if (type != AttributeType.COUNTER) { // the class of a counter attribute is not changed
						this.attrClass = (AttributeClass)value;
					}
				} else if (currentModel.isInputOutput()) {
					this.ioType = (IOType) value;					
				} else {
					reqColumnSetValueAt(value, changedAttribute);
				}
				break;
			case 5:
				if (currentModel.isInputOutput() && currentModel.getClassifyingAttributesEnabled()) {
					ioType = (IOType) value;
				} else if (!currentModel.isInputOutput() && !currentModel.getClassifyingAttributesEnabled()) {
					description = (String) value;
				} else {
					reqColumnSetValueAt(value, changedAttribute);
				}				
				break;
			case 6:
				if (currentModel.isInputOutput() && currentModel.getClassifyingAttributesEnabled()) {
					reqColumnSetValueAt(value, changedAttribute);
				} else {
					description = (String)value;
				}
				break;
			case 7:
				description = (String)value;
				break;
			default:
				throw new AssertionError();
			}
			// After any edit here, edits in the other tables and panels are committed and the
			// buttons and cards refreshed for the possibly new type.
			valuesStopEditing();
			a2cStopEditing();
			updateButtonsAndContents();
		}
				
		/**
		 * Sets the pending properties on the attribute in place; the name is applied separately
		 * through applyNameChanges, which can be canceled.
		 */
		public void applyChangesWithoutRename() {
			attribute.setDescription(description);
			attribute.setIOType(ioType);
			attribute.setType(type);
			attribute.setAttrClass(attrClass);
		}
		
		public void undoChangesWithoutRename() {
			attribute.setDescription(origDescription);
			attribute.setIOType(origIoType);
			attribute.setType(origType);
			attribute.setAttrClass(origAttrClass);
		}
		
		/**
		 * Throws RenameCanceledException when the rename is canceled; ok() then restores the
		 * original properties and name.
		 */
		public void applyNameChanges() throws RenameCanceledException {
			renameAttribute(attribute, name);
		}

		public void undoNameChange() {
			attribute.setName(origName);
		}

	}
	
	/**
	 * Combo editor listing attribute names plus the any-attribute entry, built once when the
	 * editor is created.
	 */
	private static class AttributeSelectionEditor extends DefaultCellEditor {
		
		@SuppressWarnings("rawtypes")
		private AttributeSelectionEditor(Model model) {
			super(new JComboBox(getAttributeListForCounterChooser(model)));
		}
		
	};
	
	private static class ValueSelectionRenderer extends JLabel implements TableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			setText((String) value);
			return this;
		}
	};

	private class ValueSelectionEditor extends DefaultCellEditor {
		
		private ValueSelectionEditor() {
			super(new JComboBox<String>());
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			JComboBox<String> cb = (JComboBox<String>)editorComponent;
			DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>)cb.getModel();
			model.removeAllElements();
			Attribute attr = countedValues.get(row).getAttribute();
			if (attr != null) {
				for (String val : attr.getSetOfValues()) {
					model.addElement(val);
				}
			} else {
				Attributes attrs = currentModel.getAttributes();
				SortedSet<String> allVals = new TreeSet<>();
				for (int i= 0;i < attrs.size();i++) {
					Attribute attribute = attrs.get(i);
					allVals.addAll(attribute.getSetOfValues());
				}
				for (String val : allVals) {
					model.addElement(val);
				}
			}
			delegate.setValue(value);
			return editorComponent;
		}
		
	};

	/**
	 * Used both as the values table's requirements column name and by ValuesTable to recognise
	 * that column, so both stay in step.
	 */
	public final static String REQ_COLUMN_HEADER = "Requirements (separated by commas)";
	
	/**
	 * Attribute names in the model's order, with the any-attribute entry appended last.
	 */
	static String[] getAttributeListForCounterChooser(Model model) {
		ArrayList<String> ret =  model.getAttributes().getNames();
		ret.add(ANY_ATTRIBUTE_TEXT);
		return ret.toArray(new String[0]);
	}


	@Override
	public void onValueSplit(List<ValueWithDetails> splitValues) {
		int origValInd = valuesTable.getSelectedRows()[0];
		values.remove(origValInd);
		absValsMappedConcretes.remove(origValInd);
		absValsMappingExpressions.remove(origValInd);
		values.addAll(splitValues);
		for (int i = 0; i < splitValues.size(); i++) {
			absValsMappedConcretes.add(new ArrayList<ATCMappingWrapper.WeightedItem>());
			absValsMappingExpressions.add(null);
		}
		valuesTableData.fireTableDataChanged(); 
		UsageReportSender.sendOperation("Split Value", currentModel, splitValues.size());
		
	}


	@Override
	public void onValueMerge(Value mergedValue, boolean isNegative, boolean isDontCare) {
		int[] selectedRows = valuesTable.getSelectedRows();
		for (int i=selectedRows.length - 1; i >=0; i--) {
			values.remove(selectedRows[i]);
			absValsMappedConcretes.remove(selectedRows[i]);
			absValsMappingExpressions.remove(selectedRows[i]);
		}
		values.add(new ValueWithDetails(mergedValue, isNegative, isDontCare));
		absValsMappedConcretes.add(new ArrayList<ATCMappingWrapper.WeightedItem>());
		absValsMappingExpressions.add(null);
		valuesTableData.fireTableDataChanged(); 
		UsageReportSender.sendOperation("Merge Values", currentModel, selectedRows.length);
	}

}

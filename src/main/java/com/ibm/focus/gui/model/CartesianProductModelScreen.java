/*
 * Builds the Swing screen for editing a Cartesian-product model: a tabbed pane whose first tab
 * holds the attribute table and its buttons, a north bar with the description field and report
 * buttons, and a south status bar. The screen and its table model both listen to the model, and
 * each change refreshes button states, per-tab error or warning icons and the table rows. The
 * nested table model maps column indexes to attribute fields, which shift with the classify and
 * input/output flags. AttributeTable picks a matching editor per column and draws names as
 * expandable value trees. Copy fills three buffers that paste replays under the new names.
 */
package com.ibm.focus.gui.model;

import com.ibm.contest.shared.java5.FileUtilities5;
import com.ibm.focus.app.MainFrame;
import com.ibm.focus.event.ModelEventListener;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.model.decoration.DecorationPanel;
import com.ibm.focus.gui.reports.CartesianProductDialog;
import com.ibm.focus.gui.reports.CombinatorialTestDesignDialog;
import com.ibm.focus.gui.reports.ComputeComplexityDialog;
import com.ibm.focus.gui.reports.RequirementsDisplayDialog;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.gui.utils.VisualizersHandler;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CartesianProductRestriction;
import com.ibm.focus.model.cp.ValueCombinations;
import com.ibm.focus.model.cp.decoration.Decoration;
import com.ibm.focus.model.cp.requirements.RequirementsTraceability;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.TableUtils;
import com.ibm.focus.visualization.IVisualizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import model.ATCValueMapping;

import org.w3c.dom.DOMException;

/**
 * Listens to its model from the constructor on. selectedRows is a shared snapshot written by the
 * selection listener, showPopupMenu and copyPerformed, and read by the edit, delete, move and copy
 * actions. The buttons for those actions are enabled only when the snapshot fits them; for
 * example, Edit is enabled only for exactly one row.
 */
public class CartesianProductModelScreen extends JPanel implements ModelEventListener {

	// The model project currently represented by this screen
	private CartesianProductModelProject currentModelProject;

	// The model currently represented by this screen
	private static CartesianProductModel currentModel;

	// The directory that this model is stored in
	private File workingDir;
	// The parent frame for this screen
	private final MainFrame frame;

	// The table model for the attributes table
	private CartesianProductAttributeTableModel tableData;

	// The attributes table
	private final AttributeTable attrTable;

	// Attributes copied by copy button or menu
	private List<CartesianProductAttribute> buffer;

	// Negative combinations of the copied attributes
	private Map<List<String>, SortedSet<ValueCombinations.ValueCombination>> negative_combination_buffer;

	// Value mappings of the copied attributes
	private Map<String, Collection<ATCValueMapping>> valueMappingsBuffer;

	// The restriction panel
	private RestrictionPanel restrictionPanel;

	// The input-output model checkbox
	private final JCheckBox inputOutputButton;

	// The enable classification of attributes checkbox
	private final JCheckBox classifyAttributesButton;

	// The add attribute button
	private final JButton addButton;

	// The create copy button
	private final JButton createCopyButton;

	// The edit button
	private final JButton editButton;

	// The delete button
	private final JButton deleteButton;

	// The selected rows
	private int[] selectedRows;

	// The up button
	private final JButton upButton;

	// The down button
	private final JButton downButton;

	/**
	 * Selects which kinds of combinations a report dialog shows; within this file only ALL is
	 * passed, when viewModel opens the combinations dialog.
	 */
	public static enum CPReportCombinationsType {
		NEGATIVE_COMBINATIONS, DONT_CARES, REQ_TRACKING, NA_COMBINATIONS, ALL
	}

	/**
	 * Gives each tab's position in tabbedPane, because setIconAt addresses tabs by index only. The
	 * numbers must follow the order of the tabbedPane.add calls in the constructor, where position
	 * 9 holds the panel added under the Test Generation name, which TRIGGERS_TAB refers to.
	 */
	private static enum Tab {
		ATTRIBUTES_TAB(0), RESTRICTIONS_TAB(1), COV_REQS_SETS_TAB(2), NEG_COMB_TAB(3), NEG_COV_REQS_TAB(4), DONT_CARES_TAB(5), WEIGHTS_TAB(
				6), REQTRACK_COMBS_TAB(7), NAMAP_COMBS_TAB(8), TRIGGERS_TAB(9), MODEL_ID_TAB(10);

		private int tab;

		private Tab(int index) {
			this.tab = index;
		}

		int getTab() {
			return tab;
		}
	}

	// The visualization of the attributes as a graph button
	private JButton visualizeAttributesButton = null;

	// Provides the available visualizers
	private VisualizersHandler visualizersHandler = null;

	// Popup menu for Copy & Paste actions
	private final JPopupMenu jPopupMenu = new JPopupMenu();

	// Panel with Model buttons
	private Box modelPanel;

	// Model description text field
	private JTextField modelDescription = null;

	// The view model button
	private JButton viewModelButton = null;

	// The visualization of the model as a table button
	private JButton visualizeModelButton = null;

	// The runCTD Button
	private JButton runCTDButton = null;

	// The compute complexity button
	private JButton computeComplexityButton = null;

	// The model requirements display button
	private JButton requirementsDisplayButton = null;

	// Signals if interface shows input-output model
	private boolean ioColumnShown;

	// Warnings/Errors
	private JButton problemsBtn;

	// Status message
	private JLabel statusMsg;

	// The default table size
	public final static int DEFAULT_TABLE_WIDTH = ((int) (Toolkit.getDefaultToolkit().getScreenSize().width * .7f));
	/**
	 * Both sizes are fixed once, at class load, from the screen size: on a 1920x1080 screen the
	 * width is 1344 and the height 216 pixels.
	 */
	public final static int DEFAULT_TABLE_HEIGHT = ((int) (Toolkit.getDefaultToolkit().getScreenSize().height * .20f));
	private static final String ATTRIBUTES_TAB_NAME = "Attributes";
	private static final String RESTRICTIONS_TAB_NAME = "Restrictions";
	private static final String NEGATIVE_COMBS_TAB_NAME = "Negative Combinations";
	private static final String NAMAPPING_COMBS_TAB_NAME = "NA Mapping Combinations";
	private static final String DONT_CARES_TAB_NAME = "Don't Cares";
	private static final String REQ_TRACK_COMBS_TAB_NAME = "Requirements Traceability";
	private static final String TEST_DESCS_TAB_NAME = "Test Generation";
	private static final String COV_REQS_SETS_TAB_NAME = "Coverage Requirements";
	private static final String NEG_COV_REQS_TAB_NAME = "Negative Coverage Requirements";
	private static final String WEIGHTS_TAB_NAME = "Weights";
	private static final String MODEL_IDENTIFICATION_TAB_NAME = "Model Identification";

	/**
	 * Public, and returned as the header for whichever index the requirements column takes (4, 5
	 * or 6), depending on the classify and input/output flags.
	 */
	public static final String REQUIREMENTS_COLUMN_NAME = "Requirements (separated by commas)";

	/**
	 * Copy and paste are shared Action objects, so enabling or disabling them here changes the
	 * popup items and the Ctrl+C and Ctrl+V bindings together.
	 */
	private final Action copyAction = new AbstractAction() {

		public void actionPerformed(ActionEvent e) {
			copyPerformed();
			return;
		}
	};

	private final Action pasteAction = new AbstractAction() {

		public void actionPerformed(ActionEvent e) {
			pastePerformed();
			return;
		}
	};

	/**
	 * Returns the same instance on every call, so a caller that adds it to a menu gets the enabled
	 * state this screen maintains.
	 */
	public Action getCopyAction() {
		return copyAction;
	}

	public Action getPasteAction() {
		return pasteAction;
	}

	private JPanel statusBar;
	/**
	 * True only while the constructor runs. The checkbox listeners pass it to the model setters,
	 * so the model receives true for the initial check states set by the constructor and false for
	 * later user changes.
	 */
	private boolean creatingNewModel;
	private ValueCombinationPanel dontCaresPanel;
	private ValueCombinationPanel negativeCombinationsPanel;
	private ValueCombinationPanel naMappingCombinationsPanel;
	private RequirementsTraceabilityCombinationPanel reqTrackCombinationsPanel;
	private DecorationPanel decorationPanel;
	private JTabbedPane tabbedPane;
	private ImageIcon errorTabIcon = new ImageIcon(FileUtilities5.getPath(null, "images", "x-small.gif").getPath());
	private ImageIcon warningTabIcon = new ImageIcon(FileUtilities5.getPath(null, "images", "warning-small.gif")
			.getPath());
	private CoverageRequirementsAlternativesPanel covReqsSetsPanel;
	private NegativeValuesRequirementsPanel negCovReqsPanel;
	private AttributesValuesWeightsPanel weightsPanel;
	private ModelIdentificationPanel modelIdentificationPanel = null;

	/**
	 * Construction order matters. The restrictions panel exists before initModelPanel runs, and
	 * its updateModelButtons call happens while attrTable is still null, which leaves the report
	 * buttons disabled. The checkboxes are set from the model while creatingNewModel is still
	 * true, and the flag is cleared only at the end.
	 */
	public CartesianProductModelScreen(CartesianProductModelProject modelProject, MainFrame mainFrame) {
		super(new BorderLayout());
		currentModelProject = modelProject;
		// currentModel is a static field, so each new screen replaces the model seen by every
		// instance, by AttributeTable.updateRequirementEditor and by getreqIDExpPanel.
		currentModel = modelProject.getModel();
		workingDir = modelProject.getModelProjectFolder();
		frame = mainFrame;
		creatingNewModel = true;
		currentModel.addModelEventListener(this);

		try {
			// Any of these failures is shown to the user and leaves visualizersHandler null; the
			// screen is still built, only without the attribute graph and model table buttons.
			visualizersHandler = VisualizersHandler.getHandler();
		} catch (IllegalAccessException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, "IllegalAccessException: " + e.getMessage());
		} catch (InstantiationException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, "InstantiationException: " + e.getMessage());
		} catch (ClassNotFoundException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, "ClassNotFoundException: " + e.getMessage());
		} catch (DOMException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, "DOMException: " + e.getMessage());
		} catch (IOException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, "IOException: " + e.getMessage());
		}

		// Create the restrictions panel
		restrictionPanel = new EditableRestrictionsPanel(frame, currentModel, workingDir, visualizersHandler);

		// Build the model panel and the status bar
		initModelPanel();

		// Initialize the table displaying the attributes
		tableData = new CartesianProductAttributeTableModel(currentModel, this);
		// The third argument turns on showValues, so column 2 draws each named attribute as a tree
		// of its values.
		attrTable = new AttributeTable(tableData, currentModel, true);
		attrTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// With this client property JTable stops any cell edit when focus moves out of the table,
		// so a typed value is not left pending in an editor.
		attrTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(new JScrollPane(attrTable), BorderLayout.CENTER);

		// Monitor table selection changes, enable/disable buttons accordingly
		attrTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events of a drag selection are ignored; the buttons update once,
				// when the selection settles.
				if (e.getValueIsAdjusting())
					return;
				boolean isSelected = !attrTable.getSelectionModel().isSelectionEmpty();
				boolean oneRowSelected = false;
				boolean continuousRowsSelected = false;
				if (isSelected) {
					// JTable returns the selected rows in ascending order, which the contiguity
					// test below relies on.
					selectedRows = attrTable.getSelectedRows();
					oneRowSelected = selectedRows.length == 1;
					continuousRowsSelected = true;
					// The run is contiguous when each row is one more than the one before: {2,3,4}
					// enables Move Up and Move Down, while {2,4} disables them. A single row
					// counts as contiguous.
					for (int i = 0; i < selectedRows.length - 1; i++) {
						if (selectedRows[i] + 1 != selectedRows[i + 1]) {
							continuousRowsSelected = false;
							break;
						}
					}
				}
				// Delete and Create a Copy need any selection, Edit needs exactly one row, and the
				// move buttons need one unbroken run.
				deleteButton.setEnabled(isSelected);
				createCopyButton.setEnabled(isSelected);
				editButton.setEnabled(oneRowSelected);
				upButton.setEnabled(continuousRowsSelected);
				downButton.setEnabled(continuousRowsSelected);
			}

		});

		// Both press and release are forwarded, because depending on the platform the popup
		// trigger is reported on one or the other; showPopupMenu tests isPopupTrigger itself.
		attrTable.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				showPopupMenu(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showPopupMenu(e);
			}

		});

		// Create the actions for the keys
		copyAction.putValue(Action.NAME, "Copy Attribute");
		copyAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control C"));
		// The binding sits in the input map used when focus is on the table or on a component
		// inside it, and maps the key to an action-map entry holding copyAction.
		attrTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("control C"),
				"CTRL_C");
		attrTable.getActionMap().put("CTRL_C", copyAction);

		pasteAction.putValue(Action.NAME, "Paste Attribute");
		pasteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control V"));
		attrTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("control V"),
				"CTRL_V");
		attrTable.getActionMap().put("CTRL_V", pasteAction);

		// Set the table preferred size
		Dimension preferredSize = attrTable.getPreferredScrollableViewportSize();
		// The width and height are replaced by the screen-based defaults, and a copy of the result
		// becomes the table's minimum size.
		preferredSize.width = DEFAULT_TABLE_WIDTH;
		preferredSize.height = DEFAULT_TABLE_HEIGHT;
		attrTable.setMinimumSize(new Dimension(preferredSize));

		// Add copy and paste to pop-up menu
		jPopupMenu.add(copyAction);
		jPopupMenu.add(pasteAction);

		// buffer is still null in a new screen, so paste starts disabled until the first copy.
		pasteAction.setEnabled(buffer != null);

		// Create the input/output model checkbox
		inputOutputButton = new JCheckBox("input/output model");
		inputOutputButton.setMnemonic(KeyEvent.VK_I);
		inputOutputButton.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// Stop editing the attributes table
				stopEditing();

				// The column count and names depend on this flag, so fireTableStructureChanged
				// must follow the model update; any open edit was stopped first because the
				// columns are about to be rebuilt.
				ioColumnShown = e.getStateChange() == ItemEvent.SELECTED;
				frame.setInputOutputOptions(ioColumnShown);
				currentModel.setInputOutput(ioColumnShown, creatingNewModel);

				// Fire table model change event
				tableData.fireTableStructureChanged();
				return;
			}

		});

		// Create the enable classifying attributes checkbox
		classifyAttributesButton = new JCheckBox("Enable classifying attributes");
		classifyAttributesButton.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// Adds or removes the Attribute Class column. As with the input/output box, the
				// structure change rebuilds the columns, and AttributeTable.tableChanged
				// reinstalls its special renderers.
				boolean enabled = e.getStateChange() == ItemEvent.SELECTED;
				currentModel.setClassifyingAttributesEnabled(enabled, creatingNewModel);

				// Fire table model change event
				tableData.fireTableStructureChanged();
				return;
			}
		});

		// Create the Add Attribute button
		addButton = new JButton("Add Attribute");
		addButton.setMnemonic(KeyEvent.VK_A);
		addButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				addAttribute();
				return;
			}
		});

		// Create the edit button (enabled only when exactly one element is selected)
		editButton = new JButton("Edit Attribute");
		editButton.setMnemonic(KeyEvent.VK_E);
		editButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				showValues();
				return;
			}
		});

		// Create the delete button (enabled only when there are selected elements)
		deleteButton = new JButton("Delete Attribute");
		deleteButton.setMnemonic(KeyEvent.VK_D);
		deleteButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				deleteAttribute();
				return;
			}

		});

		// Create the Copy button (enabled only when there are selected elements)
		createCopyButton = new JButton("Create a Copy");
		createCopyButton.setMnemonic(KeyEvent.VK_C);
		createCopyButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Copy and paste run back to back and duplicate the selection. The copy buffers
				// are overwritten, so a later paste repeats this duplication.
				copyPerformed();
				pastePerformed();
				return;
			}

		});

		// Create the Move Up button (enabled only when consecutive rows are selected)
		upButton = new JButton("Move Up");
		upButton.setMnemonic(KeyEvent.VK_U);
		upButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				moveUp();
				return;
			}

		});

		// Create the Move Down button (enabled only when consecutive rows are selected)
		downButton = new JButton("Move Down");
		// Mnemonic W, since D already belongs to Delete Attribute.
		downButton.setMnemonic(KeyEvent.VK_W);
		downButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				moveDown();
				return;
			}

		});

		// Create the Expand All button
		JButton expandAllButton = new JButton("Show All Values");
		expandAllButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Only the expansion flags change; each tree applies its flag the next time it is
				// rendered.
				attrTable.expandAll();
				return;
			}

		});

		// Create the Collapse All button
		JButton collapseAllButton = new JButton("Hide All Values");
		collapseAllButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				attrTable.collapseAll();
				return;
			}

		});

		// Create the attributes graph visualization button
		if (visualizersHandler != null) {
			// The graph button exists only when a graph visualizer is available, so it may stay
			// null; the layout below and updateModelButtons test for that.
			final IVisualizer vis = visualizersHandler.getAttributesVisualizer(VisualizersHandler.VisType.GRAPH);
			if (vis != null) {
				visualizeAttributesButton = new JButton("Show Attributes Graph");
				visualizeAttributesButton.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						visualizeAttributes(vis);
						return;
					}
				});
			}
		}

		// Create the "Define not-applicable value" button
		JButton defineNAValBtn = new JButton("Define not-applicable value");
		defineNAValBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				defineNAVal();
			}
		});

		defineNAValBtn.setEnabled(true);

		// Arrange buttons
		Box buttonPanel = new Box(BoxLayout.Y_AXIS);
		buttonPanel.add(classifyAttributesButton);
		buttonPanel.add(inputOutputButton);

		buttonPanel.add(Box.createVerticalStrut(30));
		buttonPanel.add(addButton);
		buttonPanel.add(editButton);
		buttonPanel.add(deleteButton);
		buttonPanel.add(createCopyButton);
		buttonPanel.add(upButton);
		buttonPanel.add(downButton);
		buttonPanel.add(Box.createVerticalStrut(10));
		buttonPanel.add(expandAllButton);
		buttonPanel.add(collapseAllButton);

		if (visualizeAttributesButton != null) {
			buttonPanel.add(Box.createVerticalStrut(10));
			buttonPanel.add(visualizeAttributesButton);
		}

		buttonPanel.add(Box.createVerticalStrut(10));
		buttonPanel.add(defineNAValBtn);

		mainPanel.add(buttonPanel, BorderLayout.EAST);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// These panels receive the same model as the attribute table; each is created after the
		// table and placed in a tab below.
		covReqsSetsPanel = new CoverageRequirementsAlternativesPanel(frame, currentModel);
		negCovReqsPanel = new NegativeValuesRequirementsPanel(currentModel, frame);
		// Create the panel for don't cares
		dontCaresPanel = new DontCareCombinationPanel(currentModel.getDontCares(), currentModel, frame);
		negativeCombinationsPanel = new NegativeCombinationPanel(currentModel.getNegativeCombinations(), currentModel,
				frame);
		naMappingCombinationsPanel = new NAMappingCombinationsPanel(currentModel.getNAMappingCombinations(),
				currentModel, frame);
		reqTrackCombinationsPanel = new RequirementsTraceabilityCombinationPanel(currentModel
				.getRequirementsTraceability().getReqTraceabilityValueCombinations(), currentModel, frame);
		decorationPanel = new DecorationPanel(currentModel, frame);
		weightsPanel = new AttributesValuesWeightsPanel(frame, currentModel);
		modelIdentificationPanel = new ModelIdentificationPanel(frame, currentModel);

		// Build the tabbed pane
		tabbedPane = new JTabbedPane();
		// The insertion order fixes the tab positions listed in the Tab enum; changing the order
		// here means changing those numbers too.
		tabbedPane.add(ATTRIBUTES_TAB_NAME, mainPanel);
		tabbedPane.add(RESTRICTIONS_TAB_NAME, restrictionPanel);
		tabbedPane.add(COV_REQS_SETS_TAB_NAME, covReqsSetsPanel);
		tabbedPane.add(NEGATIVE_COMBS_TAB_NAME, negativeCombinationsPanel);
		tabbedPane.add(NEG_COV_REQS_TAB_NAME, negCovReqsPanel);
		tabbedPane.add(DONT_CARES_TAB_NAME, dontCaresPanel);
		tabbedPane.add(WEIGHTS_TAB_NAME, weightsPanel);
		tabbedPane.add(REQ_TRACK_COMBS_TAB_NAME, reqTrackCombinationsPanel);
		tabbedPane.add(NAMAPPING_COMBS_TAB_NAME, naMappingCombinationsPanel);
		tabbedPane.add(TEST_DESCS_TAB_NAME, decorationPanel);
		tabbedPane.add(MODEL_IDENTIFICATION_TAB_NAME, modelIdentificationPanel);
		add(tabbedPane, BorderLayout.CENTER);

		addButton.setEnabled(true);
		inputOutputButton.setEnabled(true);
		// ioColumnShown is read from the model before setSelected, so the listener fired by a
		// state change writes the same value back, with creatingNewModel still true.
		ioColumnShown = currentModel.isInputOutput();
		frame.setInputOutputOptions(currentModel.isInputOutput());
		inputOutputButton.setSelected(ioColumnShown);
		classifyAttributesButton.setEnabled(true);
		classifyAttributesButton.setSelected(currentModel.getClassifyingAttributesEnabled());
		// No row is selected yet, so the row buttons start disabled; the selection listener
		// enables them later.
		deleteButton.setEnabled(false);
		editButton.setEnabled(false);
		createCopyButton.setEnabled(false);
		upButton.setEnabled(false);
		downButton.setEnabled(false);
		statusBar.setVisible(true);
		// From here on, checkbox changes reach the model with creatingNewModel false.
		this.creatingNewModel = false;
		this.setOpaque(true);
		this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Resizes the owning frame to fit the new screen.
		frame.pack();
	}

	/**
	 * The dialog's OK button writes the chosen value to the model; this method does nothing after
	 * showing the dialog.
	 */
	protected void defineNAVal() {
		(new NAValDialog(frame, currentModel)).setVisible(true);
	}

	/**
	 * Lets the user choose one candidate value as the not-applicable value for the whole model. OK
	 * stores the combo selection and closes; Cancel closes without touching the model.
	 */
	static class NAValDialog extends UIUtil.CenteredDialog {

		// Keeps track of the selected value
		final JComboBox<String> values;

		NAValDialog(Frame owner, final CartesianProductModel model) {
			super(owner, "Select a value to represent the Not-Applicable case");

			// Add the combo box of candidate not-applicable values
			values = new JComboBox<String>(model.getCandidateValuesForNAVal().toArray(new String[0]));
			// The stored value is preselected only if it is one of the candidates. Otherwise the
			// non-editable combo keeps its first item selected, and with no candidates nothing is
			// selected.
			String selected = model.getNotApplicableValue();
			if (selected != null) {
				values.setSelectedItem(selected);
			}

			JPanel valPanel = new JPanel();
			valPanel.add(new JLabel("<html>A single not-applicable value<br>for the entire model</html>"));
			valPanel.add(values);
			getContentPane().add(valPanel, BorderLayout.CENTER);

			JPanel buttonsPanel = new JPanel();

			// Add the OK button
			JButton okButton = new JButton("Ok");
			okButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// getSelectedItem returns null when the candidate list is empty, and that null
					// is handed to the model.
					model.setNotApplicableValue((String) values.getSelectedItem());
					NAValDialog.this.dispose();
				}
			});

			// Add the Cancel button
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					NAValDialog.this.dispose();
				}
			});

			buttonsPanel.add(okButton);
			buttonsPanel.add(cancelButton);

			// Prepare menu bar
			JMenuItem ddHelpItem = new JMenuItem("Not-applicable value");
			ddHelpItem.addActionListener(new HelpItem("NAValue", this));

			JMenu helpMenu = new JMenu("Help");
			helpMenu.setMnemonic(KeyEvent.VK_H);
			helpMenu.add(ddHelpItem);

			JMenuBar menuBar = new JMenuBar();
			menuBar.add(helpMenu);

			setJMenuBar(menuBar);

			getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
			pack();
		}
	}

	/**
	 * The wait cursor is set before the usage report and the visualization. The finally block
	 * restores the earlier cursor on success and also after either caught exception, even though
	 * the catch blocks return.
	 */
	protected void visualizeAttributes(IVisualizer vis) {
		vis.setModel(currentModel);

		// Set visualization in progress state
		Cursor origCursor = this.getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		UsageReportSender.sendReport("Visualize Attributes as Graph", currentModel);

		try {
			vis.createAndShow();
		} catch (IOException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			return;
		} catch (ErrorMessageException e) {
			e.showMessageDialog(this);
			return;
		} finally {
			// Back to the original state
			setCursor(origCursor);
		}
	}

	public CartesianProductModelProject getCurrentModelProject() {
		return currentModelProject;
	}

	// / UTILS ///

	// Adds an attribute to the model
	private void addAttribute() {
		// Ends any open edit first, so a pending value reaches the model before the attribute list
		// changes. Errors from the model are shown, and the table is refreshed and its last row
		// selected in every case.
		stopEditing();
		try {
			currentModel.addAttribute();
		} catch (LimitedVersionExceptions.LimitedVersionException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
		} catch (IOException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
		}
		tableData.fireTableDataChanged();
		attrTable.getSelectionModel().setSelectionInterval(attrTable.getRowCount() - 1, attrTable.getRowCount() - 1);
		return;
	}

	// Shows the selected attribute and value data
	void showValues() {
		stopEditing();

		// Relies on exactly one selected row, which the Edit button's enabling ensures; the assert
		// is checked only when assertions are on.
		assert (selectedRows.length == 1);
		int selectedRow = selectedRows[0];
		CartesianProductAttribute attr = tableData.getAttributeAtRow(selectedRow);
		try {
			ValuesDialog dialog = new ValuesDialog(frame, attr, currentModel);
			dialog.setVisible(true);
			// This refresh and reselection run after setVisible returns, which for a modal dialog
			// means after the user closes it.
			tableData.fireTableRowsUpdated(selectedRow, selectedRow);
			attrTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
		} catch (ErrorMessageException e) {
			e.showMessageDialog(frame);
		}
		return;
	}

	// Deletes the selected elements from the table and fires the proper event
	private void deleteAttribute() {
		stopEditing();

		// Sort the selected rows in increasing order to process them from bottom to
		// top. This ensures that the numbering of the upper rows does not change while
		// the bottom ones are processed. Otherwise, the actual row to be deleted will
		// be off by the number of previous deletions.
		Arrays.sort(selectedRows);
		// One confirmation covers the whole selection; declining returns before anything is
		// deleted.
		int userReply = JOptionPane
				.showOptionDialog(
						this,
						"Are you sure you want to delete this attribute?\nNote that deleted attributes will be removed from coverage requirements as well.",
						"delete attribute", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (userReply != JOptionPane.YES_OPTION) {
			return;
		}
		// prevRow and firstInInterval are positions in selectedRows, not table rows. They delimit
		// the current run of adjacent deleted rows, so one fireTableRowsDeleted covers each run.
		// Example with rows [1,2,5]: row 5 is deleted, then row 2, and since 5 is not 2+1, rows
		// 5..5 are reported. Row 1 follows, and the call after the loop reports rows 1..2.
		int prevRow = -1, firstInInterval = -1;
		// The table items need to be removed from bottom to top, so that the
		// attributes that are
		// deleted exist in the rows indicated by selecetedRows until they are deleted.
		// The method of continuity check requires that the selection is processed for
		// consecutive ranges of rows.
		for (int selectedRow = selectedRows.length - 1; selectedRow >= 0; selectedRow--) {
			CartesianProductAttribute attr = tableData.getAttributeAtRow(selectedRows[selectedRow]);
			// Counters that count this attribute's values trigger a second, per-attribute
			// confirmation that lists their names separated by commas.
			List<CartesianProductAttribute> relevantCounters = currentModel.getCountersRelevantToAttrChange(attr);
			if (!relevantCounters.isEmpty()) {
				String counters = "";
				for (CartesianProductAttribute counter : relevantCounters) {
					if (counters.length() > 0)
						counters += ", ";
					counters += counter.getName();
				}
				userReply = JOptionPane.showOptionDialog(this, "Values of attribute " + attr.getName()
						+ " are counted by the following counters: " + counters
						+ ".\nAre you sure you want to delete this attribute?", "delete attribute", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, null, null);
				if (userReply != JOptionPane.YES_OPTION) {
					// Users answered no, so let's sent deletion events for the currently selected
					// valid continuos sequences
					if (prevRow != -1)
						tableData.fireTableRowsDeleted(selectedRows[prevRow], selectedRows[firstInInterval]);
					// A declined attribute stays and breaks adjacency, so the pending run is
					// reported above and tracking restarts with the next row.
					prevRow = -1;
					firstInInterval = -1;
					continue;
				}
			}
			try {
				// Rows are processed from the bottom up, so selectedRows[selectedRow] still
				// indexes the intended attribute.
				currentModel.deleteAttribute(selectedRows[selectedRow]);
			} catch (IOException e) {
				GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			}
			// A gap between this row and the previously deleted one closes the earlier run and
			// starts a new one at this position.
			if (prevRow != -1 && selectedRows[prevRow] != selectedRows[selectedRow] + 1) {
				tableData.fireTableRowsDeleted(selectedRows[prevRow], selectedRows[firstInInterval]);
				firstInInterval = selectedRow;
			}
			if (prevRow == -1)
				firstInInterval = selectedRow;
			prevRow = selectedRow;
		}
		// This fires the deletion event for the case in which selection of consecutive
		// rows starts at the beginning of the table
		if (firstInInterval != -1)
			tableData.fireTableRowsDeleted(selectedRows[0], selectedRows[firstInInterval]);
		// Clearing the selection makes the selection listener disable the row buttons.
		attrTable.getSelectionModel().clearSelection();
	}

	private void initModelPanel() {
		// Runs inside the constructor before attrTable is assigned. It builds the north bar, with
		// the description field and report buttons, and the south status bar.
		modelPanel = new Box(BoxLayout.X_AXIS);

		// Model description
		modelDescription = new JTextField();
		String currentDesc = currentModel.getDescription();
		if (currentDesc != null && currentDesc.length() > 0) {
			modelDescription.setText(currentDesc);
		}
		modelDescription.setEditable(true);
		// The typed description reaches the model only through stopEditing, which is called here
		// on focus loss and at the start of most actions.
		modelDescription.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
			}

			@Override
			public void focusLost(FocusEvent e) {
				stopEditing();
			}
		});
		JScrollPane descriptionPane = new JScrollPane(modelDescription);
		descriptionPane.setBorder(BorderFactory.createTitledBorder("Model Description"));

		modelPanel.add(descriptionPane);
		modelPanel.add(Box.createHorizontalStrut(30));

		// Initialize the table visualizer
		if (visualizersHandler != null) {
			// The table button is created only when such a visualizer exists; otherwise it remains
			// null and is checked before each use.
			final IVisualizer vis = visualizersHandler.getModelVisualizer(VisualizersHandler.VisType.TABLE);
			if (vis != null) {
				visualizeModelButton = new JButton("Show Model as Table");
				visualizeModelButton.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						visualizeModel(vis);
						return;
					}
				});
			}
		}

		// Add a view model button
		viewModelButton = new JButton("View Model Combinations");
		viewModelButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				viewModel();
				return;
			}
		});

		// Add a Run CTD button
		runCTDButton = new JButton("Run CTD");
		runCTDButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				runCTD();
				return;
			}
		});

		// Add a Show Complexity button
		computeComplexityButton = new JButton("Show Complexity");
		computeComplexityButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				computeComplexity();
				return;
			}
		});

		// Add requirements display button
		requirementsDisplayButton = new JButton("View Model Requirements");
		// Enabled only while the model has requirements traceability data; onModelChanged
		// recomputes this on every change.
		requirementsDisplayButton.setEnabled(false);
		if (!currentModel.getRequirementsTraceability().isEmpty()) {
			requirementsDisplayButton.setEnabled(true);
		}
		requirementsDisplayButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				requirementsDisplay();
				return;
			}
		});

		// Update the buttons according to the model status
		updateModelButtons();

		// Add the buttons to the model panel
		modelPanel.add(requirementsDisplayButton);
		modelPanel.add(Box.createHorizontalStrut(20));
		modelPanel.add(computeComplexityButton);
		modelPanel.add(Box.createHorizontalStrut(20));
		// Button order in the bar is requirements, complexity, the optional table visualization,
		// view combinations and Run CTD, separated by struts.
		if (visualizeModelButton != null) {
			modelPanel.add(visualizeModelButton);
			modelPanel.add(Box.createHorizontalStrut(20));
		}
		modelPanel.add(viewModelButton);
		modelPanel.add(Box.createHorizontalStrut(20));
		modelPanel.add(runCTDButton);
		// Finally, add all to the panel containing the model parts
		modelPanel.add(Box.createHorizontalStrut(30));
		add(modelPanel, BorderLayout.NORTH);

		// Set status bar
		if (statusBar != null) {
			// Removes an earlier status bar before building a new one; in the constructor the
			// field is still null.
			remove(statusBar);
		}
		statusBar = new JPanel();
		statusBar.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 0));
		statusMsg = new JLabel();
		statusBar.add(statusMsg);
		problemsBtn = new JButton("Problems");
		problemsBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Opens the model's problem list as a modal dialog; onModelChanged shows this
				// button only while the model is not VALID.
				JDialog problems = new ProblemsDialog(frame, currentModel);
				problems.setModal(true);
				problems.setVisible(true);
			}

		});
		statusBar.add(problemsBtn);
		add(statusBar, BorderLayout.SOUTH);
	}

	private void pastePerformed() {
		// Replays the copy buffers. Each buffered attribute is added again with addCopy, and the
		// returned copy's name is recorded per original name, so the negative combinations and
		// value mappings can be re-keyed. If attribute A is pasted as B, A's combinations are
		// added under [B] and its mappings under B.
		Map<String, String> attrCopiedNames = new HashMap<String, String>();
		if (buffer != null) {
			try {
				for (CartesianProductAttribute attr : buffer) {
					CartesianProductAttribute copiedAttr = currentModel.getAttributesAndAuxVars().addCopy(attr);
					attrCopiedNames.put(attr.getName(), copiedAttr.getName());
				}
				// If addCopy throws partway, the copies already added remain, this table refresh
				// is skipped and the error is shown.
				tableData.fireTableDataChanged();
			} catch (LimitedVersionExceptions.LimitedVersionException e) {
				GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			} catch (IOException e) {
				GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			}
		}
		if (negative_combination_buffer != null) {
			try {
				for (Map.Entry<List<String>, SortedSet<ValueCombinations.ValueCombination>> entry : negative_combination_buffer
						.entrySet()) {
					List<ValueCombinations.ValueCombination> valuesList = new ArrayList<ValueCombinations.ValueCombination>(
							entry.getValue());

					List<String> copiedAttrName = new ArrayList<String>();
					// Each key holds a single name, as copyPerformed builds it, so only element 0
					// is translated.
					copiedAttrName.add(attrCopiedNames.get((entry.getKey()).get(0)));
					// A validation error stops this loop, and the combinations not yet added are
					// skipped.
					currentModel.getNegativeCombinations().validateAndAddValueCombination(copiedAttrName, valuesList);
				}
			} catch (ErrorMessageException e) {
				GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			}
		}
		if (valueMappingsBuffer != null) {
			for (Map.Entry<String, Collection<ATCValueMapping>> entry : valueMappingsBuffer.entrySet()) {
				// Each mapping is replaced by a copy under the copied attribute's name, so the
				// original attribute's mappings (shared with valueMappingsBuffer) stay as they are.
				List<ATCValueMapping> valuesList = new ArrayList<ATCValueMapping>(entry.getValue());
				String copiedAttrName = attrCopiedNames.get(entry.getKey());
				Map<String, ATCValueMapping> addedValues = new HashMap<String, ATCValueMapping>();
				for (int i = 0; i < valuesList.size(); i++) {
					// The copy takes the new attribute name and keeps the abstract value, which is
					// also its key in addedValues.
					valuesList.set(i, valuesList.get(i).copy(copiedAttrName, valuesList.get(i).getAbstractValue()));
					addedValues.put(valuesList.get(i).getAbstractValue(), valuesList.get(i));
				}
				// All mappings for one copied attribute are handed over in a single call.
				currentModel.getParentProject().getAtcMapping().addAttrMappingValue(copiedAttrName, addedValues);
			}
		}
	}

	// Swaps the selected element with the one above it
	private void moveUp() {
		// Moves the contiguous selected block up one row as a unit; the move buttons are enabled
		// only for such a block. Example: rows 2..4 become 1..3, rows 1..4 are repainted and the
		// selection follows the block. A block that starts at row 0 stays where it is.
		stopEditing();
		int from = selectedRows[0];
		int to = selectedRows[selectedRows.length - 1];
		if (from > 0) {
			try {
				currentModel.moveUp(from, to);
			} catch (IOException e) {
				GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			}
			tableData.fireTableRowsUpdated(from - 1, to);
			// The selection is moved even when the model raised an I/O error, which is shown
			// above.
			attrTable.getSelectionModel().setSelectionInterval(from - 1, to - 1);
		}
	}

	// Swaps the selected element with the one below it
	private void moveDown() {
		// Mirror of moveUp: rows 2..4 become 3..5 and rows 2..5 are repainted. A block that ends
		// at the last row stays where it is.
		stopEditing();
		int from = selectedRows[0];
		int to = selectedRows[selectedRows.length - 1];
		if (to < attrTable.getRowCount() - 1) {
			try {
				currentModel.moveDown(from, to);
			} catch (IOException e) {
				GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			}
			tableData.fireTableRowsUpdated(from, to + 1);
			attrTable.getSelectionModel().setSelectionInterval(from + 1, to + 1);
		}
	}

	// Updates the model buttons
	private void updateModelButtons() {
		// Run CTD and Show Complexity need a status other than ERROR, while viewing and both
		// visualizer buttons need isReadyForViewOperations. All of them also need a positive total
		// combination count and at least one table row. A null attrTable, as during the
		// constructor's initModelPanel, disables them all.
		boolean enabled = (currentModel.getStatus() != Status.ERROR
				&& (currentModel.getTotalCombinationsCount() > 0) && (attrTable != null) && (attrTable
				.getRowCount() > 0));
		boolean enabledForView = (currentModel.isReadyForViewOperations()
				&& (currentModel.getTotalCombinationsCount() > 0) && (attrTable != null) && (attrTable.getRowCount() > 0));
		viewModelButton.setEnabled(enabledForView);
		runCTDButton.setEnabled(enabled);
		computeComplexityButton.setEnabled(enabled);
		if (visualizeModelButton != null) {
			visualizeModelButton.setEnabled(enabledForView);
		}
		if (visualizeAttributesButton != null) {
			visualizeAttributesButton.setEnabled(enabledForView);
		}
	}

	// Displays the model
	private void viewModel() {
		// Opens the combinations dialog with every kind of combination (ALL).
		stopEditing();
		CartesianProductDialog dialog = new CartesianProductDialog(frame, currentModel,
				CartesianProductModelScreen.CPReportCombinationsType.ALL);
		dialog.setVisible(true);
		return;
	}

	private void visualizeModel(IVisualizer visualizer) {
		stopEditing();
		// Open edits are committed first, so the visualizer reads the current model; the cursor
		// handling matches visualizeAttributes.
		visualizer.setModel(currentModel);

		// Set visualization in progress state
		Cursor origCursor = this.getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		UsageReportSender.sendReport("Visualize Model as Table", currentModel);

		try {
			visualizer.createAndShow();
		} catch (IOException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			return;
		} catch (ErrorMessageException e) {
			e.showMessageDialog(this);
			return;
		} finally {
			// Back to the original state
			setCursor(origCursor);
		}
	}

	// Run CTD on the model
	private void runCTD() {
		stopEditing();

		// The design dialog opens only when checkAndWarnForIncompleteTriggers returns true.
		if (!checkAndWarnForIncompleteTriggers()) {
			return;
		}

		CombinatorialTestDesignDialog dialog = new CombinatorialTestDesignDialog(frame, currentModel);
		dialog.setVisible(true);
		return;
	}

	// Displays the model requirements
	private void requirementsDisplay() {
		stopEditing();

		RequirementsDisplayDialog dialog = new RequirementsDisplayDialog(frame, currentModel);
		dialog.setVisible(true);
		return;
	}

	// Automatically compute and display complexity metrics on the model
	private void computeComplexity() {
		stopEditing();

		ComputeComplexityDialog dialog = new ComputeComplexityDialog(frame, currentModel);
		dialog.setVisible(true);
		return;
	}

	public boolean checkAndWarnForIncompleteTriggers() {
		// Returns true without asking when the decoration is empty, has type TCNAME or reports no
		// unused attributes. Otherwise a warning lists the unused attributes and the user decides.
		if (currentModel.getDecoration().isEmpty()) {
			return true;
		}
		if (currentModel.getDecoration().getDecorationType() == Decoration.DecorationType.TCNAME) {
			// don't care about unused attributes in this case
			return true;
		}
		Set<String> unusedAttributes = currentModel.getDecoration().getUnusedAttributes();
		if (unusedAttributes.isEmpty()) {
			return true;
		}
		// if we've reached here, there are some problems. Warn user
		String[] contCancelStrings = { "Continue to Report", "Cancel" };
		// With custom options the result is the chosen option's index. 'Continue to Report' (0)
		// equals OK_OPTION and returns true; Cancel (1) or closing the dialog (CLOSED_OPTION, -1)
		// returns false.
		int shouldContinue = JOptionPane.showOptionDialog(this,
				DecorationPanel.buildUnusedAttrsMsg(unusedAttributes), "Attributes Status", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE, null, contCancelStrings, null);
		if (shouldContinue == JOptionPane.OK_OPTION) {
			return true;
		} else {
			return false;
		}
	}

	// Pops up the appropriate menu
	private void showPopupMenu(MouseEvent e) {
		// selectedRows and the copy action's enabled state are refreshed on every press and
		// release, even when no popup follows. The popup is skipped while a cell is being edited.
		selectedRows = attrTable.getSelectedRows();
		copyAction.setEnabled(selectedRows.length > 0);
		if (!e.isPopupTrigger() || attrTable.isEditing()) {
			return;
		}
		// Paste is enabled once any copy has filled buffer.
		pasteAction.setEnabled(buffer != null);
		jPopupMenu.show(attrTable, e.getX(), e.getY());
		return;
	}

	public void copyPerformed() {
		// Needs at least one selected row; the assert is checked only when assertions are on.
		// Table row i is the attribute at index i of getAttributesAndAuxVars, the list the table
		// model reads, so rows index it directly. Each call replaces all three buffers.
		selectedRows = attrTable.getSelectedRows();
		assert (selectedRows.length > 0);
		buffer = new ArrayList<CartesianProductAttribute>(selectedRows.length);
		for (int i = 0; i < selectedRows.length; i++) {
			buffer.add(currentModel.getAttributesAndAuxVars().get(selectedRows[i]));
		}
		// put all negative values into list
		negative_combination_buffer = new HashMap<List<String>, SortedSet<ValueCombinations.ValueCombination>>();
		for (int i = 0; i < buffer.size(); i++) {
			List<String> attrNameList = new ArrayList<String>();
			attrNameList.add(buffer.get(i).getName());
			// Only combinations defined on exactly this one attribute are looked up; combinations
			// over several attributes are not buffered.
			SortedSet<ValueCombinations.ValueCombination> value = currentModel.getNegativeCombinations()
					.getValueCombinationsForAttrSet(attrNameList);
			if (value != null) {
				negative_combination_buffer.put(attrNameList, value);
			}
		}
		valueMappingsBuffer = new HashMap<String, Collection<ATCValueMapping>>();
		for (int i = 0; i < buffer.size(); i++) {
			String attrName = buffer.get(i).getName();
			Collection<ATCValueMapping> attrMappingValue = currentModel.getParentProject().getAtcMapping()
					.getAttrMappingValue(attrName);
			// Attributes without a mapping get no entry, so paste skips them.
			if (attrMappingValue != null)
				valueMappingsBuffer.put(attrName, attrMappingValue);
		}

		pasteAction.setEnabled(true);
		return;
	}

	// Handles ModelChanged events
	public void onModelChanged(Model model) {

		// Update the buttons and the status according to the model
		requirementsDisplayButton.setEnabled(false);
		// Runs on every model change and on load. Button states are recomputed first. A VALID
		// model then clears the tab icons and hides the problems button, while any other status
		// sets each tab's icon from the status of its own model part.
		if (!(currentModel.getRequirementsTraceability().isEmpty())) {
			requirementsDisplayButton.setEnabled(true);
		}
		updateModelButtons();
		if (currentModel.getStatus() == Status.VALID) {
			statusMsg.setText("");
			problemsBtn.setVisible(false);
			tabbedPane.setIconAt(Tab.ATTRIBUTES_TAB.getTab(), null);
			tabbedPane.setIconAt(Tab.RESTRICTIONS_TAB.getTab(), null);
			tabbedPane.setIconAt(Tab.COV_REQS_SETS_TAB.getTab(), null);
			tabbedPane.setIconAt(Tab.NEG_COMB_TAB.getTab(), null);
			tabbedPane.setIconAt(Tab.NEG_COV_REQS_TAB.getTab(), null);
			tabbedPane.setIconAt(Tab.DONT_CARES_TAB.getTab(), null);
			tabbedPane.setIconAt(Tab.TRIGGERS_TAB.getTab(), null);
			tabbedPane.setIconAt(Tab.WEIGHTS_TAB.getTab(), null);
			tabbedPane.setIconAt(Tab.REQTRACK_COMBS_TAB.getTab(), null);
			tabbedPane.setIconAt(Tab.MODEL_ID_TAB.getTab(), null);
		} else {
			// Errors outrank warnings: setIcon shows the error icon whenever the error flag is
			// set, whatever the warning flag says.
			setIcon(Tab.ATTRIBUTES_TAB.getTab(), !(currentModel.getAttributesAndAuxVars().getErrors().isEmpty()),
					currentModel.getAttributesAndAuxVars().hasWarnings());
			setIcon(Tab.RESTRICTIONS_TAB.getTab(), !(currentModel.getRestrictions().isValid()),
					currentModel.getRestrictions().hasWarnings());
			setIcon(Tab.COV_REQS_SETS_TAB.getTab(),
					(currentModel.getCoverageRequirementsAlternatives().getStatus() == Status.ERROR),
					(currentModel.getCoverageRequirementsAlternatives().getStatus() == Status.WARNING));
			setIcon(Tab.NEG_COMB_TAB.getTab(),
					(currentModel.getNegativeCombinations().getStatus() == Status.ERROR),
					(currentModel.getNegativeCombinations().getStatus() == Status.WARNING));
			setIcon(Tab.NEG_COV_REQS_TAB.getTab(),
					(currentModel.getNegativeCoverageRequirementsAlternatives().getStatus() == Status.ERROR),
					(currentModel.getNegativeCoverageRequirementsAlternatives().getStatus() == Status.WARNING));
			setIcon(Tab.DONT_CARES_TAB.getTab(), (currentModel.getDontCares().getStatus() == Status.ERROR),
					(currentModel.getDontCares().getStatus() == Status.WARNING));
			// The test-generation tab combines the default decoration status of three decoration
			// types. Any ERROR gives the error icon; otherwise any WARNING gives the warning icon.
			setIcon(
					Tab.TRIGGERS_TAB.getTab(),
					(currentModel.getDefaultDecorationStatus(Decoration.DecorationType.FREESTYLE) == Status.ERROR)
							|| (currentModel.getDefaultDecorationStatus(Decoration.DecorationType.STRUCTURED) == Status.ERROR)
							|| (currentModel.getDefaultDecorationStatus(Decoration.DecorationType.CUCUMBER) == Status.ERROR),
					(currentModel.getDefaultDecorationStatus(Decoration.DecorationType.FREESTYLE) == Status.WARNING)
							|| (currentModel.getDefaultDecorationStatus(Decoration.DecorationType.STRUCTURED) == Status.WARNING)
							|| (currentModel.getDefaultDecorationStatus(Decoration.DecorationType.CUCUMBER) == Status.WARNING));
			setIcon(Tab.REQTRACK_COMBS_TAB.getTab(),
					(currentModel.getRequirementsTraceability().getStatus() == Status.ERROR),
					(currentModel.getRequirementsTraceability().getStatus() == Status.WARNING));
			setIcon(Tab.WEIGHTS_TAB.getTab(), false, false); // the weights tab never shows an icon
			setIcon(Tab.MODEL_ID_TAB.getTab(),
					(currentModel.getModelIdentification().getStatus() == Status.ERROR),
					(currentModel.getModelIdentification().getStatus() == Status.WARNING));
			// A WARNING model reads 'Warnings exist in the model...'; any other non-VALID status
			// reads 'Errors exist...'.
			statusMsg.setText((currentModel.getStatus() == Status.WARNING ? "Warnings" : "Errors")
					+ " exist in the model. For a list of all problems click here:");
			problemsBtn.setVisible(true);
		}

		return;

	}

	/**
	 * Shows at most one icon per tab, preferring the error icon over the warning icon.
	 */
	private void setIcon(int tab, boolean hasErrors, boolean hasWarnings) {
		if (hasErrors) {
			tabbedPane.setIconAt(tab, errorTabIcon);
		} else if (hasWarnings) {
			tabbedPane.setIconAt(tab, warningTabIcon);
		} else {
			// Note that the icon must be explicitly set to null. If it stays as it was
			// before, it continues to exist even though it is not relevant anymore
			tabbedPane.setIconAt(tab, null);
		}
	}

	public void onModelLoaded(Model model) {
		// A loaded model is shown the same way as a changed one.
		onModelChanged(model);
		return;
	}

	public void onModelSaved(Model model) {
		// Nothing to do
		return;
	}

	public void stopEditing() {

		// The null checks cover calls made before the constructor has built the table or the model
		// panel.
		if (attrTable != null) {
			TableUtils.stopEditing(attrTable);
		}

		restrictionPanel.stopEditing();

		if (modelPanel != null) {
			// A null model description counts as empty, so an empty field against no description
			// is no change and nothing is written.
			String desc = modelDescription.getText();
			String modelDesc = currentModel.getDescription();
			if (desc != null && !desc.equals(modelDesc == null ? "" : modelDesc)) {
				// Text containing '--' is refused with a message. The model keeps its old
				// description while the field keeps the typed text, so the message repeats on each
				// later call until the text changes.
				if (desc.contains("--")) {
					GeneralExceptionHandler.showErrorMessageDialog(this,
							"Model description cannot contain the sequence --");
				} else {
					currentModel.setDescription(desc);
				}
			}
		}
		return;
	}

	/**
	 * Table model over the model's list of attributes and auxiliary variables, where row i is
	 * attribute i. Columns 0 to 3 are fixed (status, index, name, type), and the rest shift with
	 * the classify and input/output flags. Edits go through setValueAt, which asks the user about
	 * risky changes and then notifies the model. As a model listener it refreshes all rows on each
	 * change.
	 */
	static class CartesianProductAttributeTableModel extends AbstractTableModel implements ModelEventListener {

		/**
		 * Thrown by renameAttribute when the user cancels; setValueAt catches it and leaves the
		 * row unchanged.
		 */
		static class RenameCanceledException extends Exception {
		}

		// The attribute list
		private CartesianProductAttributes attributes;

		// The parent component
		private Component parent;

		// The model currently represented by this screen
		private CartesianProductModel model;

		public CartesianProductAttributeTableModel(CartesianProductModel model, Component parent) {
			// The list reference is taken once here; rows and counted values are read through it.
			this.attributes = model.getAttributesAndAuxVars();
			this.model = model;
			this.parent = parent;

			// Now add this object as one of the model's listeners
			model.addModelEventListener(this);
		}

		public int getRowCount() {
			return this.attributes.size();
		}

		CartesianProductAttribute getAttributeAtRow(int row) {
			return this.attributes.get(row);
		}

		public int getColumnCount() {
			// Six base columns plus one per enabled flag: 6 with neither flag, 7 with one and 8
			// with both, matching the cases in getColumnName and getValueAt.
			int count = 6;
			if (model.getClassifyingAttributesEnabled()) {
				count++;
			}
			if (model.isInputOutput()) {
				count++;
			}
			return count;
		}

		public String getColumnName(int col) {
			// Layouts: with neither flag, 4 is requirements and 5 description. With classify only,
			// 4 is class, 5 requirements, 6 description. With input/output only, 4 is I/O type, 5
			// requirements, 6 description. With both, 4 is class, 5 I/O type, 6 requirements, 7
			// description. getValueAt and setValueAt follow the same layout.
			switch (col) {
			case 0:
				return "";
			case 1:
				return "Index";
			case 2:
				return "Attribute";
			case 3:
				return "Type";
			case 4:
				if (model.getClassifyingAttributesEnabled()) {
					return "Attribute Class";
				} else if (model.isInputOutput()) {
					return "I/O Type";
				} else {
					return REQUIREMENTS_COLUMN_NAME;
				}
			case 5:
				if (model.isInputOutput() && model.getClassifyingAttributesEnabled()) {
					return "I/O Type";
				} else if (!model.isInputOutput() && !model.getClassifyingAttributesEnabled()) {
					return "Description";
				} else {
					return REQUIREMENTS_COLUMN_NAME;
				}
			case 6:
				if (model.isInputOutput() && model.getClassifyingAttributesEnabled()) {
					return REQUIREMENTS_COLUMN_NAME; // we do not have this column only when both are disabled.
				} else {
					return "Description";
				}
			case 7:
				return "Description";
			default:
				throw new AssertionError(); // should never get here
			}
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// The status and index columns are read-only; all others are editable.
			if (columnIndex > 1) {
				return true;
			} else {
				return false;
			}
		}

		public Object getValueAt(int row, int column) {
			// Columns 0 and 2 both return the attribute object, which the status renderer and the
			// name-tree renderer receive as the cell value; the index shown is 1-based.
			CartesianProductAttribute attr = getAttributeAtRow(row);
			switch (column) {
			case 0:
				return attr;
			case 1:
				return Integer.valueOf(row + 1);
			case 2:
				return attr;
			case 3:
				return attr.getType();
			case 4:
				if (model.getClassifyingAttributesEnabled()) {
					return attr.getAttrClass();
				} else if (model.isInputOutput()) {
					return attr.getIOType();
				} else {
					// Requirements are shown as a string and parsed back by reqColumnSetValueAt.
					return RequirementsTraceability.requirementsSetToString(attr.getRequirements());
				}
			case 5:
				if (model.isInputOutput() && model.getClassifyingAttributesEnabled()) {
					return attr.getIOType();
				} else if (!model.isInputOutput() && !model.getClassifyingAttributesEnabled()) {
					return attr.getDescription();
				} else {
					return RequirementsTraceability.requirementsSetToString(attr.getRequirements());
				}
			case 6:
				if (model.isInputOutput() && model.getClassifyingAttributesEnabled()) {
					return RequirementsTraceability.requirementsSetToString(attr.getRequirements());
				} else {
					return attr.getDescription();
				}
			case 7:
				return attr.getDescription();
			default:
				throw new AssertionError(); // should never get here
			}
		}

		public void setValueAt(Object value, int row, int col) {
			// Dispatches by column using the layout of getColumnName. The model is notified and
			// the row repainted only when a branch reports a change. A declined confirmation or a
			// canceled rename returns with nothing written, and I/O, validation and
			// limited-version errors are shown and also return early.
			CartesianProductAttribute changedAttribute = getAttributeAtRow(row);
			boolean changed = false;
			try {
				switch (col) {
				case 2:
					// Only a String is taken as a new name; it comes from the default editor used
					// for unnamed attributes or from the tree's root node. Any other value, such as
					// the attribute object returned by the tree editor, leaves the row unchanged.
					if (value instanceof String) {
						try {
							changed = renameAttribute(changedAttribute, (String) value);
						} catch (RenameCanceledException e) {
							return;
						}
					} else {
						return;
					}
					break;
				case 3:
					// Three checks run in order, and each 'no' aborts: values would be dropped
					// when a valued attribute becomes BOOLEAN or COUNTER, the attribute appears in
					// a restriction, or counters count its values.
					Attribute.AttributeType newType = (Attribute.AttributeType) value;
					if (changedAttribute.getType() != newType) {
						if (changedAttribute.getSetOfValues().size() > 0
								&& (newType == Attribute.AttributeType.BOOLEAN || newType == Attribute.AttributeType.COUNTER)) {
							int option = JOptionPane.showOptionDialog(null,
									"Warning: existing values will be lost. Proceed with attribute type change?",
									"Attribute type change", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
									null, null, null);
							if (option != JOptionPane.YES_OPTION) {
								return;
							}
						}
						if (attributeParticipatesInRestrictions(changedAttribute)) {
							int option = JOptionPane
									.showOptionDialog(
											null,
											"Warning: the attribute paticipates in restriction(s) that may become invalid with this change.\n"
													+ " Proceed with attribute type change?", "Attribute type change",
											JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
							if (option != JOptionPane.YES_OPTION) {
								return;
							}
						}
						// An empty list of new values makes every counted value of this attribute
						// count as removed in the warning.
						if (checkCountersRelevantToAttrChangeAndVerifyChanges(changedAttribute, new ArrayList<String>())) {
							Attribute.AttributeType oldType = changedAttribute.getType();
							try {
								changedAttribute.setTypeWithValidation(newType);
								changed = true;
							} catch (LimitedVersionExceptions.LimitedVersionException e) {
								GeneralExceptionHandler.showErrorMessageDialog(null, e.getMessage());
								// On a limited-version failure the old type is restored through
								// the same validating setter.
								changedAttribute.setTypeWithValidation(oldType);
							}
						}
					}
					break;
				case 4:
					if (model.getClassifyingAttributesEnabled()) {
						// Class edits are ignored for COUNTER attributes and when the chosen class
						// is already the current one.
						if (changedAttribute.getAttrClass() != value
								&& changedAttribute.getType() != Attribute.AttributeType.COUNTER) {
							changedAttribute.setAttrClass((Attribute.AttributeClass) value);
							changed = true;
						}
					} else if (model.isInputOutput()) {
						changed = changedAttribute.setIOField((Attribute.IOType) value);
					} else {
						changed = reqColumnSetValueAt(value, changedAttribute);
					}
					break;
				case 5:
					if (model.isInputOutput() && model.getClassifyingAttributesEnabled()) {
						changed = changedAttribute.setIOField((Attribute.IOType) value);
					} else if (!model.isInputOutput() && !model.getClassifyingAttributesEnabled()) {
						changed = changedAttribute.setDescriptionField((String) value);
					} else {
						changed = reqColumnSetValueAt(value, changedAttribute);
					}
					break;
				case 6:
					if (model.isInputOutput() && model.getClassifyingAttributesEnabled()) {
						changed = reqColumnSetValueAt(value, changedAttribute);
					} else {
						changed = changedAttribute.setDescriptionField((String) value);
					}
					break;
				case 7:
					changed = changedAttribute.setDescriptionField((String) value);
					break;
				default:
					throw new IllegalArgumentException();
				}
				if (changed) {
					// Only edits that report a change notify the model; an unchanged value, such
					// as a rename to the same name, leaves the model untouched.
					model.attributesChanged();
					model.changed();
					fireTableRowsUpdated(row, row);
				}
				return;
			} catch (IOException e) {
				GeneralExceptionHandler.showErrorMessageDialog(null, e.getMessage());
				return;
			} catch (ErrorMessageException e) {
				e.showMessageDialog(parent);
				return;
			} catch (LimitedVersionExceptions.LimitedVersionException e) {
				GeneralExceptionHandler.showErrorMessageDialog(null, e.getMessage());
				return;
			}
		}

		protected boolean reqColumnSetValueAt(Object value, CartesianProductAttribute changedAttribute) {
			boolean changed;

			if (value != null) { // note - newRequirement may be empty and we want the changes to propagate
				String newRequirement = value.toString();
				// The placeholder text shown when no requirements file was imported is not a
				// requirement, so selecting it changes nothing; an empty string is still parsed
				// and applied.
				if (newRequirement.contentEquals(Attribute.AttributeRequirement.NO_REQ_FILE_IMPORTED.toString())) {
					changed = false;
				} else {
					changed = updateAttributeRequirements(changedAttribute,
							RequirementsTraceability.stringToRequirementsSet(newRequirement));
				}
			} else {
				changed = false;
			}

			return changed;
		}

		protected boolean updateAttributeRequirements(CartesianProductAttribute changedAttribute,
				SortedSet<String> newRequirements) {
			boolean updated;

			// The traceability data decides the returned change flag; the attribute's own set is
			// replaced either way.
			updated = model.getRequirementsTraceability().updateAttributeRequirements(changedAttribute,
					newRequirements);
			changedAttribute.setRequirements(newRequirements);

			return updated;
		}

		boolean renameAttribute(CartesianProductAttribute changedAttribute, String newName)
				throws RenameCanceledException {
			// Returns false for an unchanged name, throws RenameCanceledException when the user
			// cancels, and otherwise renames and returns true. Model parts other than the table
			// are updated only when the user agrees and the new name is a valid Java identifier.
			String oldName = changedAttribute.getName();
			if (oldName.equals(newName)) {
				return false; // not changed as renamed to original name
			}
			// true if we should rename string values inside restrictions, false otherwise
			boolean renameRestrictions = false;
			boolean renameInModelParts;
			// determine whether parts of model other than attribute table reference
			// attributes
			boolean noRestrictions = (model.getRestrictions() == null || model.getRestrictions().size() == 0);
			// With no restrictions, no non-empty description decoration, an empty TCNAME default
			// decoration and no coverage or negative coverage requirements, the rename happens
			// without asking and other parts are not updated.
			if (noRestrictions && !(model.hasNonEmptyDescriptionsDecoration())
					&& (model.isDefaultDecorationEmpty(Decoration.DecorationType.TCNAME))
					&& (((model.getCoverageRequirementsAlternatives()).size()) == 0)
					&& ((model.getNegativeCoverageRequirements().size()) == 0)) {
				renameInModelParts = false;
			} else {
				// Ask the user whether to update the rest of the model
				if (oldName.equals("")) {
					// A previously unnamed attribute is renamed without a question, and other
					// parts are left as they are.
					renameInModelParts = false;
				} else {
					try {
						// A valid identifier leads to a yes/no/cancel question about updating the
						// model. An invalid one jumps to the catch block's warning, where
						// confirming renames only the attribute.
						Attribute.testStringAsJavaVariable(newName); // may throw exception
						int answer = JOptionPane.showConfirmDialog(null, // update rest of model
								"Try to automatically update the model to reflect attribute rename?",
								"Rename Attribute", JOptionPane.YES_NO_CANCEL_OPTION);
						if (answer == JOptionPane.YES_OPTION) {
							renameInModelParts = true;
							renameRestrictions = true;
						} else if (answer == JOptionPane.NO_OPTION) {
							renameInModelParts = false;
							renameRestrictions = false;
						} else {
							throw new RenameCanceledException(); // user canceled
						}
					} catch (ErrorMessageException e) { // new name is not a valid java variable
						int answer = JOptionPane
								.showConfirmDialog(
										null,
										"The new name is not a valid Java identifier.\nThe attribute will contain an error if changed, and other model parts cannot be automatically updated.\nAre you sure you want to perform this rename?",
										"Rename Attribute", JOptionPane.YES_NO_OPTION);
						if (answer == JOptionPane.YES_OPTION) {
							renameInModelParts = false;
						} else { // they did not confirm
							throw new RenameCanceledException();
						}
					}
				}
			}
			if (renameInModelParts) {
				// before considering model validity without attribute, do sanity check on new
				// name
				try {
					Attribute.testStringAsJavaVariable(newName);
				} catch (ErrorMessageException e) {
					JOptionPane.showConfirmDialog(null, "The attribute name is not a valid Java identifier.");
				}
				if (!noRestrictions) {
					// if there are restrictions and they're invalid, warn user
					if (!model.getRestrictions().isValid()) {
						// YES_OPTION and OK_OPTION share the value 0, so Yes keeps
						// renameRestrictions true, No clears it and Cancel aborts. Closing the
						// dialog matches no branch and leaves the flag as it was.
						int answer = JOptionPane
								.showConfirmDialog(
										null,
										"An error exists in the restrictions before renaming.\nTry to rename attribute in restrictions anyway?",
										"Validation Error", JOptionPane.YES_NO_CANCEL_OPTION);
						if (answer == JOptionPane.OK_OPTION) {
							// user says try and fix anyway, proceed
						} else if (answer == JOptionPane.NO_OPTION) {
							// user says not to try and use it
							renameRestrictions = false;
						} else if (answer == JOptionPane.CANCEL_OPTION) { // they said cancel
							throw new RenameCanceledException();
						}
					}
				}
			}
			changedAttribute.setName(newName);
			// The model receives both names and the two flags decided above, after the attribute
			// already carries the new name.
			model.updateFollowingAttributeRename(oldName, newName, renameInModelParts, renameRestrictions);
			return true;
		}

		private boolean attributeParticipatesInRestrictions(CartesianProductAttribute attr) {
			// Each restriction is cast to CartesianProductRestriction, and the names of its
			// expression's participating attributes are searched for this attribute's name.
			Restrictions restrictions = model.getRestrictions();
			for (Restriction restriction : restrictions) {
				CartesianProductRestriction rest = (CartesianProductRestriction) restriction;
				if (rest.getBinaryExpression().getParticipatingAttributes(true).contains(attr.getName())) {
					return true;
				}
			}
			return false;
		}

		private boolean checkCountersRelevantToAttrChangeAndVerifyChanges(Attribute attr, List<String> newValues) {
			// Returns true when no counter is affected or the user confirms. For a COUNTER
			// attribute it always asks, since the message says its counters will drop it.
			// Otherwise it lists, once each, the counted values of this attribute that are missing
			// from newValues ('red, blue' when those are counted and newValues is empty), and asks
			// only if that list is non-empty.
			List<CartesianProductAttribute> relevantCounters = model.getCountersRelevantToAttrChange(attr);
			if (relevantCounters.size() == 0) {
				return true;
			}
			StringBuilder removedValuesNames = new StringBuilder();
			Set<String> removedValues = new HashSet<String>();
			for (CartesianProductAttribute auxAttr : relevantCounters) {
				for (Attribute.CountedValue cv : attributes.getCountedValues(auxAttr)) {
					if (cv.getAttribute() != null) {
						if (cv.getAttribute().equals(attr)) {
							if (!attr.isCounter()) {
								if (!newValues.contains(cv.getValue())) {
									if (!removedValues.contains(cv.getValue())) {
										if (removedValuesNames.length() > 0) {
											removedValuesNames.append(", ");
										}
										removedValuesNames.append(cv.getValue());
										removedValues.add(cv.getValue());
									}
								}
							}
						}
					}
				}
			}
			if (attr.getType() == Attribute.AttributeType.COUNTER) {
				int ans = JOptionPane.showConfirmDialog(null, "Values of attribute " + attr.getName()
						+ " are counted in one or more counters.\n"
						+ "Counters can only count values of regular attributes.\n"
						+ "The relevant counters will be updated by removing this attribute from them.\n" + "Continue?",
						null, JOptionPane.YES_NO_OPTION);
				if (ans == JOptionPane.YES_OPTION) {
					return true;
				}
				return false;
			} else {
				if (removedValuesNames.length() > 0) {
					int ans = JOptionPane.showConfirmDialog(null,
							"The following values are counted by counters, and will be removed: " + removedValuesNames
									+ ".\n" + "Continue?", null, JOptionPane.YES_NO_OPTION);
					if (ans == JOptionPane.YES_OPTION) {
						return true;
					}
					return false;
				}
				return true;
			}
		}

		// ////// ModelEventListener interface /////////////////////////

		@Override
		public void onModelLoaded(Model model) {
			return;
		}

		@Override
		public void onModelChanged(Model model) {
			// Any model change refreshes every row, since the event carries only the model and not
			// which attributes changed.
			fireTableDataChanged();
			return;
		}

		@Override
		public void onModelSaved(Model model) {
			return;
		}

	}

	// //////////// Attribute Table ////////////

	static class AttributeTable extends JTable {

		// The cell editor for the attribute's type column
		private final TableCellEditor typeEditor;

		// The cell editor for the attribute's requirements column
		private TableCellEditor requirementsEditor;

		// The cell editor for the attribute's I/O type column
		private final TableCellEditor ioTypeEditor;

		// The cell editor for the attribute's class column
		private final TableCellEditor attrClassEditor;

		// The cell editor for the attribute's description column
		private final TableCellEditor descriptionEditor;

		// The cell renderer for attribute's status
		private final TableCellRenderer statusRenderer;

		// The model owning the table this renderer is used for
		final CartesianProductModel model;

		/**
		 * When true, column 2 draws and edits each named attribute as a tree of its values instead
		 * of plain text.
		 */
		private boolean showValues;

		// used by the renderers of attribute names to signal whether they are expanded
		private Map<Attribute, Boolean> isExpanded;

		// The panel from which the list of requirements IDs is set
		private final ExpressionPanel reqIDExpPanel;

		public AttributeTable(CartesianProductAttributeTableModel tableData, CartesianProductModel model,
				boolean showValues) {
			// Editors are built once, except the requirements editor, which
			// getRequirementsCellEditor rebuilds for each edit with the cell's current IDs. The
			// column 0 and 2 renderers are installed by resetSpecialColumns, which tableChanged
			// repeats after structure changes, because JTable then recreates its columns.
			super(tableData);
			this.model = model;
			this.showValues = showValues;

			// Create the type combo box (the 'values' editor is created ad hoc)
			typeEditor = new DefaultCellEditor(new JComboBox(Attribute.AttributeType.values()));

			// Create the ExpressionPanel from which a dummy ComboBox of requirements IDs
			// will be taken
			reqIDExpPanel = new ExpressionPanel(model, "", "", "", "", "", "", false, "", "", "");

			// Create a cell editor that also contains a combo box showing requirement IDs

			updateRequirementEditor(null); // 'null' starts with no requirement IDs selected.

			// The requirements editor is built from a multi-selection combo box rather than
			// a plain DefaultCellEditor, so that items can be selected and deselected.

			// Create the I/O type combo box
			ioTypeEditor = new DefaultCellEditor(new JComboBox(Attribute.IOType.values()));

			// Create the Attribute Class combo box
			attrClassEditor = new DefaultCellEditor(new JComboBox(Attribute.AttributeClass.values()));

			// Create the description text field
			descriptionEditor = new DefaultCellEditor(new JTextField());

			// Create the status renderer
			statusRenderer = new StatusTableCellRenderer();

			// Shared by all name trees of this table; entries are keyed by attribute object and
			// persist across renders.
			isExpanded = new HashMap<Attribute, Boolean>();
			// Perform update
			resetSpecialColumns();

			// Update index column sizing
			setIndexColumnWidth();

			// Column positions must stay fixed, because the renderers, widths and editors here are
			// chosen by column index.
			getTableHeader().setReorderingAllowed(false);
		}

		private void updateRequirementEditor(ArrayList<String> currentSelectedReqIDArrList) {

			// Creation of the simple ComboBox from the list of relevant expressions
			List<String> reqIDList = currentModel.getRequirementsTraceability().getRequirementsList();
			// Every requirement ID known to the traceability data of the static currentModel
			// becomes an option. The given list seeds the selection, and null means none.
			DefaultComboBoxModel<String> reqIDComboBoxModel = new DefaultComboBoxModel<String>(
					reqIDList.toArray(new String[0]));
			JComboBox<String> reqIDComboBoxButton = new JComboBox<String>(reqIDComboBoxModel);
			// create the selection manager and tweak the combo box:
			ExpressionPanel.ComboValuesSelectionManager reqIDSelectionManager;
			if (currentSelectedReqIDArrList == null) {
				// no current selection is given, so start with an empty one
				reqIDSelectionManager = reqIDExpPanel.new ComboValuesSelectionManager(reqIDComboBoxButton,
						new ArrayList<String>(), "", reqIDList);
			} else {
				reqIDSelectionManager = reqIDExpPanel.new ComboValuesSelectionManager(reqIDComboBoxButton,
						currentSelectedReqIDArrList, "", reqIDList);
			}
			ExpressionPanel.MultiComboSelectionRendererStringList renderer = reqIDExpPanel.new MultiComboSelectionRendererStringList(
					reqIDSelectionManager);
			ExpressionPanel.MultiComboSelectionEditor editor = reqIDExpPanel.new MultiComboSelectionEditor(
					reqIDSelectionManager);
			reqIDComboBoxButton.addActionListener(reqIDSelectionManager);
			reqIDComboBoxButton.setRenderer(renderer);
			reqIDComboBoxButton.setEditable(false); // not a text editor
			reqIDComboBoxButton.setEditor(editor);
			// The wrapped combo and its selection manager become the editor returned for
			// requirements cells; each call discards the previous one.
			requirementsEditor = reqIDExpPanel.new MultiComboCellEditor(reqIDComboBoxButton, reqIDSelectionManager);

		}

		private void expandAll() {
			Attributes atts = model.getAttributesAndAuxVars();
			// Only flags are set; repaint then makes each tree read its flag in setAttribute and
			// resize its row.
			for (int i = 0; i < atts.size(); i++) {
				isExpanded.put(atts.get(i), true);
			}
			repaint();
		}

		private void collapseAll() {
			Attributes atts = model.getAttributesAndAuxVars();
			for (int i = 0; i < atts.size(); i++) {
				isExpanded.put(atts.get(i), false);
			}
			repaint();
		}

		private void resetSpecialColumns() {

			// Set the renderers of the status and attribute columns
			getColumnModel().getColumn(0).setCellRenderer(statusRenderer);
			// Capping the width at the row height keeps the status column square.
			getColumnModel().getColumn(0).setMaxWidth(getRowHeight());
			if (showValues) {
				AttributeValuesTreeRenderer renderer = this.new AttributeValuesTreeRenderer();
				getColumnModel().getColumn(2).setCellRenderer(renderer);
			}
		}

		private void setIndexColumnWidth() {

			// Find the width of one 'a'
			JLabel oneLetter = new JLabel("a");
			// The font is taken from the default renderer's component, so the measurement matches
			// the table's cell text.
			Font tableCellFont = getDefaultRenderer(Object.class).getTableCellRendererComponent(this, null, false,
					false, 0, 0).getFont();
			oneLetter.setFont(tableCellFont);
			// Widths are multiples of one 'a': minimum 4, preferred 10 and maximum 20 letters.
			// With a 7-pixel letter that is 28, 70 and 140 pixels.
			int oneLetterWidth = oneLetter.getPreferredSize().width;

			// Update the column width
			TableColumn indexColumn = getColumnModel().getColumn(1);
			indexColumn.setMinWidth(oneLetterWidth * 4);
			indexColumn.setPreferredWidth(oneLetterWidth * 10);
			indexColumn.setMaxWidth(oneLetterWidth * 20);
			return;
		}

		public void tableChanged(TableModelEvent e) {

			// Delegate to super
			super.tableChanged(e);

			// Reset the special columns when the structure may have changed
			if (e.getFirstRow() == -1) {
				// A first row of -1 (TableModelEvent.HEADER_ROW) marks a structure change, after
				// which JTable has rebuilt its columns without the custom renderers.
				resetSpecialColumns();
			}
			repaint();
			return;
		}

		public TableCellEditor getCellEditor(int row, int column) {

			// Check the model content
			boolean isClassifyingAttributesEnabled = model.getClassifyingAttributesEnabled();
			boolean isInputOutput = model.isInputOutput();

			// Return the appropriate editor
			switch (column) {
			case 0:
				// isCellEditable refuses columns 0 and 1, so asking for their editor is treated as
				// impossible.
				throw new AssertionError();
			case 1:
				throw new AssertionError();
			case 2:
				Attribute attr = model.getAttributesAndAuxVars().get(row);
				// A named attribute gets a new tree editor on each call. An unnamed one gets the
				// default text editor, whose String result setValueAt takes as the new name.
				if (this.showValues && attr.getName().length() > 0) {
					return new AttributeValuesTreeRenderer();
				} else {
					return super.getCellEditor(row, column);
				}
			case 3:
				return typeEditor;
			case 4:
				if (isClassifyingAttributesEnabled) {
					return attrClassEditor;
				} else if (isInputOutput) {
					return ioTypeEditor;
				} else {
					return getRequirementsCellEditor(row, column);
				}
			case 5:
				if (isInputOutput && isClassifyingAttributesEnabled) {
					return ioTypeEditor;
				} else if ((!isInputOutput && isClassifyingAttributesEnabled)
						|| (isInputOutput && !isClassifyingAttributesEnabled)) {
					return getRequirementsCellEditor(row, column);
				} else {
					return descriptionEditor;
				}
			case 6:
				if (isInputOutput && isClassifyingAttributesEnabled) {
					return getRequirementsCellEditor(row, column);
				} else {
					return descriptionEditor;
				}
			default:
				// Column 7 exists only with both flags set; it holds the description and uses the
				// default editor.
				return super.getCellEditor(row, column);
			}
		}

		private TableCellEditor getRequirementsCellEditor(int row, int column) {
			// Reads the cell's display string, parses it into IDs and rebuilds requirementsEditor
			// with them preselected; a non-String value leaves the selection empty.
			Object currSelectedReqIDValuesObject = getValueAt(row, column);
			ArrayList<String> currSelectedReqIDValuesArrayList = new ArrayList<String>();
			if (currSelectedReqIDValuesObject instanceof String) {
				String currSelectedReqIDValuesString = (String) currSelectedReqIDValuesObject;
				// turn the current selection string into an arrayList
				currSelectedReqIDValuesArrayList = RequirementsTraceability
						.stringToRequirementsArrayList(currSelectedReqIDValuesString);
			}
			updateRequirementEditor(currSelectedReqIDValuesArrayList); // Update the requirements editor
			return requirementsEditor;
		}

		/**
		 * One object both renders and edits column 2, using separate trees, so rendering other
		 * rows never reconfigures the tree being edited. The editor value is the attribute object,
		 * which setValueAt ignores; renames arrive instead through AttrNode.setUserObject.
		 */
		private class AttributeValuesTreeRenderer extends AbstractCellEditor implements TableCellRenderer,
				TableCellEditor {

			private AttributeAndValuesTree renderer;
			private AttributeAndValuesTree editor;

			private AttributeValuesTreeRenderer() {
				renderer = new AttributeAndValuesTree();
				editor = new AttributeAndValuesTree();
			}

			public Component getTableCellRendererComponent(JTable tbl, Object value, boolean isSelected,
					boolean hasFocus, int rowIdx, int column) {
				CartesianProductAttribute attr = (CartesianProductAttribute) value;
				if (attr.getName() != null && attr.getName().length() > 0) {
					renderer.setAttribute(attr, isSelected, hasFocus, tbl, rowIdx);
					// The row takes the tree's preferred height, so an expanded attribute gets a
					// taller row. setRowHeight is called only when the height differs, because
					// each call relays out and repaints the table.
					if (renderer.getPreferredSize().height != tbl.getRowHeight(rowIdx)) {
						tbl.setRowHeight(rowIdx, renderer.getPreferredSize().height);
					}
					return renderer;
				} else {
					// An unnamed attribute renders as an empty label.
					return new JLabel();
				}
			}

			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIdx,
					int column) {
				// hasFocus is passed as true, so the tree being edited shows the focus border.
				editor.setAttribute((CartesianProductAttribute) value, isSelected, true, table, rowIdx);
				return editor;
			}

			public Object getCellEditorValue() {
				return editor.attr;
			}
		}

		// renders and acts as editor for attribute name
		class AttributeAndValuesTree extends JTree {

			// The actual attribute
			CartesianProductAttribute attr;

			// Table values
			JTable table;
			/**
			 * Set by setAttribute each time the tree is used for a row; the listeners below read
			 * the table and row from these fields.
			 */
			int tableRow;

			private AttributeAndValuesTree() {
				super();
				addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {

					public void valueChanged(javax.swing.event.TreeSelectionEvent e) {
						// Keep the table row of this tree selected
						if (table != null) {
							// Clicking inside the tree keeps its table row selected.
							table.getSelectionModel().setSelectionInterval(tableRow, tableRow);
						}
					}

				});
				setToggleClickCount(0); // when clicking the root node, now only the handle toggles the expansion, not
										// the click itself
				setShowsRootHandles(true);
				setEditable(true); // makes it call getEditor() for the cell upon click.
				return;
			}

			private void setAttribute(CartesianProductAttribute attr, boolean isSelected, boolean hasFocus, JTable table,
					int row) {
				// One tree object is reused for every row, so its model, colors, border, renderer
				// and editor are rebuilt on each call.
				this.attr = attr;
				this.table = table;
				tableRow = row;

				// Set the tree model based on the attribute
				TreeNode root = new AttrNode(attr);
				setModel(new DefaultTreeModel(root));
				Boolean expanded = isExpanded.get(attr);
				// A missing entry means collapsed. The expandRow or collapseRow call below goes
				// through setExpandedState, which stores the resulting state for this attribute.
				if (expanded == null) {
					expanded = false; // default
					isExpanded.put(attr, true); // also marks that the attribute is present
				}
				if (expanded) {
					this.expandRow(0);
				} else {
					this.collapseRow(0);
				}

				// Colors follow the table's selection colors, so the tree matches its row.
				if (isSelected) {
					setForeground(table.getSelectionForeground());
					setBackground(table.getSelectionBackground());
				} else {
					setForeground(table.getForeground());
					setBackground(table.getBackground());
				}

				if (hasFocus) {
					setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
				} else {
					setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
				}

				// The renderer receives the colors set just above, so the node labels match the
				// row's selection state.
				AttributeOrValueRenderer renderer = new AttributeOrValueRenderer(super.getBackground(),
						super.getForeground());
				setCellRenderer(renderer);
				// This editor edits only the root, which holds the attribute name.
				setCellEditor(new AttributeNameEditor(this, renderer));
				return;
			}

			@Override
			protected void setExpandedState(TreePath path, boolean state) {
				// Only the root can change state, since value nodes are leaves; a deeper path is
				// treated as impossible. The state is recorded in isExpanded, and the row is
				// resized to the tree's new height.
				super.setExpandedState(path, state);
				if (path.getPath().length > 1) {
					throw new AssertionError();
				}
				boolean expanded = state;
				isExpanded.put(attr, expanded);
				if (getPreferredSize().height != table.getRowHeight(tableRow)) {
					table.setRowHeight(tableRow, getPreferredSize().height);
				}
			}

			// The node for the expression tree
			class AttrNode extends DefaultMutableTreeNode {

				/**
				 * Root node holding the attribute. A counter gets no children, and any other
				 * attribute gets one leaf per presentation value. Each leaf overrides
				 * setUserObject, so an edit renames that value on the attribute instead of storing
				 * the text.
				 */
				public AttrNode(CartesianProductAttribute attr) {

					// Call super with the user object
					super(attr);

					try {
						if (attr.isCounter()) {
							return;
						}
						// Build the child nodes
						ArrayList<Attribute.Value> values = attr.getPresentationValues();
						for (final Attribute.Value val : values) {
							add(new DefaultMutableTreeNode(val) {

								@Override
								public void setUserObject(Object value) {
									// The clone keeps the old state before setName changes val in
									// place, so changeValue receives both the old and the renamed
									// value.
									Attribute.Value oldValue = val.clone();
									Attribute.Value newValue = val;
									newValue.setName((String) value);
									try {
										AttributeAndValuesTree.this.attr.changeValue(oldValue, newValue);
									} catch (ErrorMessageException e) {
										e.showMessageDialog(table);
									}

								}
							});
						}
					} catch (ErrorMessageException e) {
						// A failure while reading values is shown and leaves the node with the
						// children added so far.
						e.showMessageDialog(AttributeAndValuesTree.this);
					}
				}

				/**
				 * The node's user object is never replaced, so toString keeps reading the
				 * attribute's current name after a rename.
				 */
				@Override
				public void setUserObject(Object value) {
					// A name typed on the root renames the attribute through the table model
					table.getModel().setValueAt(value, tableRow, 2);
				}

				@Override
				public String toString() {
					// Draws the root label as the attribute's name, or as empty text when there is
					// no user object.
					if (userObject == null) {
						return "";
					} else {
						return ((Attribute) userObject).getName();
					}
				}
			}

			// Renderer based on default implementation
			private class AttributeOrValueRenderer extends DefaultTreeCellRenderer {

				/**
				 * Icons are removed, and the non-selected text and background take the tree's
				 * colors.
				 */
				private AttributeOrValueRenderer(Color background, Color foreground) {
					super();
					// Remove icons
					setOpenIcon(null);
					setClosedIcon(null);
					setLeafIcon(null);
					setTextNonSelectionColor(foreground);
					setForeground(foreground);
					setBackgroundNonSelectionColor(background);
				}

			}

			/**
			 * Editor that lets only the root node be edited, started by a single left click on its
			 * label, and edits the name as plain text.
			 */
			class AttributeNameEditor extends DefaultTreeCellEditor {

				public AttributeNameEditor(JTree editorTree, DefaultTreeCellRenderer renderer) {
					super(editorTree, renderer, null);
				}

				@Override
				public boolean isCellEditable(EventObject event) {
					// set tree to source of mouse event to allow having several trees in the same
					// table
					boolean returnValue = super.isCellEditable(event);
					// Several trees share one table, so the editor is pointed at the tree that
					// sent the event. For mouse events, editing is then allowed only on a node
					// without a parent, which is the root.
					if (returnValue && event != null && event.getSource() instanceof JTree) {
						setTree((JTree) event.getSource());

						// if it's the root, can be edited (return true), else return false.
						if (event instanceof MouseEvent) {
							TreePath path = tree.getPathForLocation(((MouseEvent) event).getX(),
									((MouseEvent) event).getY());
							if (path != null) {
								Object node = path.getLastPathComponent();

								if ((node != null) && node instanceof TreeNode) {
									TreeNode treeNode = (TreeNode) node;
									returnValue = (treeNode.getParent() == null);
								}
							}
						}
					}
					return returnValue;
				}

				@Override
				protected boolean canEditImmediately(EventObject event) {
					// Any left click on the node's label starts editing at once, whereas the
					// default tree editor waits for more than two clicks.
					if ((event instanceof MouseEvent) && SwingUtilities.isLeftMouseButton((MouseEvent) event)) {
						MouseEvent me = (MouseEvent) event;
						if ((me.getClickCount() > 0) && inHitRegion(me.getX(), me.getY())) {
							return true;
						}
						return false;
					}
					// A null event requests editing right away
					if (event == null) {
						return true;
					}
					return false;
				}

				@Override
				protected TreeCellEditor createTreeCellEditor() {
					Border aBorder = UIManager.getBorder("Tree.editorBorder");

					DefaultCellEditor editor = new DefaultCellEditor(new DefaultTreeCellEditor.DefaultTextField(
							aBorder)) {

						@Override
						public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected,
								boolean expanded, boolean leaf, int row) {
							// Edit the plain attribute name
							if (value instanceof CartesianProductAttribute) {
								// The text field gets the attribute's name, not the attribute
								// object.
								value = ((CartesianProductAttribute) value).getName();
							}
							return super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
						}
					};
					// One click starts editing in the text field itself.
					editor.setClickCountToStart(1);
					return editor;
				}
			}

		}
	}

	public static ExpressionPanel getreqIDExpPanel() {
		// Builds a new panel on every call over the static currentModel, that is, the model of the
		// most recently constructed screen.
		ExpressionPanel newExpPanel = new ExpressionPanel(currentModel, "", "", "", "", "", "", false, "", "", "");
		return newExpPanel;
	}

}

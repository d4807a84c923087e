/*
 * Shows a model's coverage requirements alternatives in a five-column table, with a column of
 * buttons on the right for adding, editing, deleting and duplicating entries, and with Ctrl+C,
 * Ctrl+V and a popup menu for copy and paste. The inner table model reads and writes the shared
 * covReqsAlts collection directly, so every structural change must be followed by a matching table
 * event. The selection listener and showPopupMenu cache the selected rows in selectedRows, which
 * edit, delete and copy then use. Each change made through the panel ends in
 * onPanelCovRequirementsAlternativesChanged, which raises a flag around model.changed(). If the
 * model calls back into onModelChanged, that flag stops a full table refresh on top of the precise
 * row events this panel has already fired.
 */
package com.ibm.focus.gui.model;

import com.ibm.focus.event.ModelEventListener;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.CoverageRequirementsAlternatives;
import com.ibm.focus.utils.TableUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

public class CoverageRequirementsAlternativesPanel extends JPanel implements
		ModelEventListener {
	/**
	 * Model column indices. getValueAt, getColumnName, setValueAt and setWidth all switch on
	 * these, and NUM_COLUMNS must stay one past the last index.
	 */
	protected static final int STATUS_COLUMN = 0;
    protected static final int ID_COLUMN = 1;
    protected static final int ISDEFAULT_COLUMN = 2;
    protected static final int NAME_COLUMN = 3;
    protected static final int DESCRIPTION_COLUMN = 4;
    protected static final int NUM_COLUMNS = 5;
    private static final String COV_REQS_ALT_PANELNAME = "Coverage Requirements Alternative";
	/**
	 * Shared with the model. It can be null until the model has one: onModelChanged adopts the
	 * model's collection once, and addNewCoverageRequirementsAlternative creates one on demand.
	 */
	public CoverageRequirementsAlternatives covReqsAlts;
	private CartesianProductModel model;
	public final CoverageRequirementsAlternativesTableModel tableData;
	public final JTable covReqsAltsTable;
	private JButton deleteButton;
	private JButton editButton;
	private JButton CreateCopyButton;
	public final Box rightPanel = new Box(BoxLayout.Y_AXIS);
	public final Window parentWindow;
	/**
	 * Filled by the selection listener only when the selection is non-empty, and by every mouse
	 * press or release. When the selection is cleared, it keeps the previous rows.
	 */
	private int[] selectedRows;
	private final String panelName;
	/**
	 * Holds the objects returned by covReqsAlts.get at copy time. It stays null until the first
	 * copy, which pastePerformed and showPopupMenu both check.
	 */
	private ArrayList<CoverageRequirements> buffer;
	private final JPopupMenu jPopupMenu = new JPopupMenu();
	private final Action copyAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			copyPerformed();
		}
	};
	private final Action pasteAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			pastePerformed();
		}
	};
	/**
	 * True only while this panel's own call to model.changed() is running; onModelChanged reads
	 * it.
	 */
	private boolean covReqsAltsOriginatedModelChangeInProgress = false;
	
	/**
	 * Builds the table, then stacks the Add, Edit, Delete and "Create a Copy" buttons top to
	 * bottom in rightPanel. It registers itself as a model listener last, once all fields used by
	 * the callbacks exist.
	 */
	public CoverageRequirementsAlternativesPanel(Window parent, CartesianProductModel model) {

		parentWindow = parent;
        this.model = model;
        covReqsAlts = model.getCoverageRequirementsAlternatives();
        panelName = COV_REQS_ALT_PANELNAME;

        tableData = new CoverageRequirementsAlternativesTableModel();
        covReqsAltsTable = new JTable();
        covReqsAltsTable.setModel(tableData);
        covReqsAltsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // getValueAt returns the whole CoverageRequirements object for this column, so the
        // renderer receives the alternative itself rather than a string.
        covReqsAltsTable.getColumnModel().getColumn(STATUS_COLUMN).setCellRenderer(new StatusTableCellRenderer());
        // setWidth addresses columns by view index using the model constants, so those indices
        // only line up while columns cannot be moved.
        covReqsAltsTable.getTableHeader().setReorderingAllowed(false);

        addAddButton();
        addEditButton();
        addDeleteButton();
        addCopyPasteButtons();
        setSelectionListener();
        setWidth();

        Dimension preferred = covReqsAltsTable.getPreferredScrollableViewportSize();
        preferred.height = CartesianProductModelScreen.DEFAULT_TABLE_HEIGHT;

        setLayout(new BorderLayout());
        setOpaque(true);
        add(new JLabel("Coverage Requirements"), BorderLayout.NORTH);
        add(rightPanel, BorderLayout.EAST);
        add(new JScrollPane(covReqsAltsTable), BorderLayout.CENTER);
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        model.addModelEventListener(this);
	}

	private void onPanelCovRequirementsAlternativesChanged() {
        // The flag is set before and cleared after the call, so only notifications raised inside
        // model.changed() are treated as self-originated.
        covReqsAltsOriginatedModelChangeInProgress = true;
        model.changed();
        covReqsAltsOriginatedModelChangeInProgress = false;
    }
	
	/**
	 * The rows must be in ascending order. For example, with {1, 3}, index 3 is removed first and
	 * index 1 stays valid; removing 1 first would shift the old row 3 down to 2. No table event is
	 * fired here, so delete() follows up with fireTableDataChanged.
	 */
	public void deleteSelectedCoverageRequirementsAlternatives(int[] rows) {
        // remove the selected entries from the alternatives.
        // important that we remove from the end first so that the indeces of the smaller
        // elements remain unaffected
        for (int i = rows.length - 1; i >= 0; i--) {
            covReqsAlts.remove(rows[i]);
        }

        onPanelCovRequirementsAlternativesChanged();
        covReqsAltsTable.getSelectionModel().clearSelection();
    }
	
	public void editSelectedCoverageRequirementsAlternative(int row) {
		CoverageRequirements selectedCovReqs = covReqsAlts.get(row);
		// The default is tracked by name. Recording it before the dialog lets a rename made in the
		// dialog be re-applied as the default name afterwards.
		boolean isDefault = selectedCovReqs.getName().
				equals(covReqsAlts.getDefaultCoverageRequirementsAlternativeName());
		
		// The cast requires the parent window to be a JFrame, otherwise it throws
		// ClassCastException. The dialog is application modal, so setVisible blocks until it
		// closes and the default check below runs after editing is done.
		CoverageRequirementsAlternativeEditorDialog editorDialog =
				new CoverageRequirementsAlternativeEditorDialog((JFrame)parentWindow, 
						selectedCovReqs);
		editorDialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        editorDialog.setVisible(true);
        if (isDefault){
        	covReqsAlts.setDefaultCoverageReqsAlternative(selectedCovReqs.getName());
        }
    }
	
	protected void addAddButton() {
        JButton addButton = new JButton(new StringBuilder().append("Add ").toString() +
                panelName);
        addButton.setMnemonic(KeyEvent.VK_X);
        // Adding selects the new last row, and the selection listener updates selectedRows
        // synchronously. That is why edit() then opens the new row rather than a previously
        // selected one.
        addButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
            	addNewCoverageRequirementsAlternative();
            	edit();
            }
        });
        addButton.setEnabled(true);
        rightPanel.add(addButton);
    }

    public void addEditButton() {
        editButton = new JButton(new StringBuilder().append("Edit ").toString() + panelName);
        editButton.setMnemonic(KeyEvent.VK_E);
        // Stays disabled until exactly one row is selected, which matches the single-row assertion
        // in edit().
        editButton.setEnabled(false);
        editButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                edit();
            }
        });
        rightPanel.add(editButton);
    }

    public void addDeleteButton() {
        deleteButton = new JButton(new StringBuilder().append("Delete ").toString() +
                panelName);
        deleteButton.setMnemonic(KeyEvent.VK_D);
        // Deletion works on whatever rows are selected, so the button is off until the selection
        // is non-empty.
        deleteButton.setEnabled(false);
        deleteButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                delete();
            }
        });
        rightPanel.add(deleteButton);
    }

    public void addCopyPasteButtons() {
    	// Button
        CreateCopyButton = new JButton("Create a Copy");
        CreateCopyButton.setEnabled(false);
        // Copy followed by paste appends duplicates of the selected rows at the end of the table.
        // It also leaves them in the buffer, so a later Ctrl+V adds them again.
        CreateCopyButton.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		copyPerformed();
                pastePerformed();
        	}
        });
        rightPanel.add(CreateCopyButton);
        // Keyboard
        copyAction.setEnabled(false);
        copyAction.putValue(Action.NAME, new StringBuilder().append("copy").
        		toString() + " " + panelName);
        copyAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C,
                ActionEvent.CTRL_MASK));
        // Bound in the table's ancestor-of-focused-component map, so the shortcut works while the
        // table or a component inside it, such as a cell editor, has focus.
        covReqsAltsTable.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(
                KeyEvent.VK_C, ActionEvent.CTRL_MASK), "CTRL_C");
        covReqsAltsTable.getActionMap().put("CTRL_C", copyAction);
        jPopupMenu.add(copyAction);
        // Paste starts disabled and is enabled by copyPerformed, or by showPopupMenu once the
        // buffer is non-null.
        pasteAction.setEnabled(false);
        pasteAction.putValue(Action.NAME, new StringBuilder().append("paste").toString()
        		+ " " + panelName);
        pasteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V,
                ActionEvent.CTRL_MASK));
        covReqsAltsTable.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(
                KeyEvent.VK_V, ActionEvent.CTRL_MASK), "CTRL_V");
        covReqsAltsTable.getActionMap().put("CTRL_V", pasteAction);
        jPopupMenu.add(pasteAction);
        // Mouse
        covReqsAltsTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                showPopupMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopupMenu(e);
            }
        });
    }

    public void setSelectionListener() {
        covReqsAltsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                // Skips intermediate events during a mouse drag and only acts on the final
                // selection.
                if (e.getValueIsAdjusting()) {
                    return;
                }

                boolean isSelectionEmpty = covReqsAltsTable.getSelectionModel().isSelectionEmpty();
                boolean oneRowSelected = false;
                if (!isSelectionEmpty) {
                    selectedRows = covReqsAltsTable.getSelectedRows();
                    oneRowSelected = selectedRows.length == 1;
                }
                deleteButton.setEnabled(!isSelectionEmpty);
                CreateCopyButton.setEnabled(!isSelectionEmpty);
                copyAction.setEnabled(!isSelectionEmpty);
                editButton.setEnabled(oneRowSelected);
            }
        });
    }

    /**
     * All widths are scaled from the pixel width of "a" in the table cell font. For example, at 7
     * px the ID column is 14, Default? is 21, Name is 280 and Description is 420. The status
     * column is fixed to the row height, which gives a square cell.
     */
    public void setWidth() {
        // calculate the width based on a one-letter column
        JLabel oneLetter = new JLabel("a");
        // Asks the default Object renderer for its component to get the font the cells actually
        // use.
        Font tableCellFont = (Font) covReqsAltsTable.getDefaultRenderer(
                Object.class).getTableCellRendererComponent(
                covReqsAltsTable, null, false, false, 0, 0).getFont();
        oneLetter.setFont(tableCellFont);
        int oneLetterWidth = oneLetter.getPreferredSize().width;
        // set width of ID column to double that
        TableColumnModel tcm = covReqsAltsTable.getColumnModel();
        tcm.getColumn(ID_COLUMN).setPreferredWidth(oneLetterWidth * 2);

        tcm.getColumn(0).setPreferredWidth(covReqsAltsTable.getRowHeight());
        tcm.getColumn(0).setMaxWidth(covReqsAltsTable.getRowHeight());

        tcm.getColumn(ISDEFAULT_COLUMN).setPreferredWidth(oneLetterWidth * 3);

        // set width of name column to 40 times more (oneLetter is NOT a representative number)
        tcm.getColumn(NAME_COLUMN).setPreferredWidth(oneLetterWidth * 40);

        // set width of description column to 60 times the size of one letter
        tcm.getColumn(DESCRIPTION_COLUMN).setPreferredWidth(oneLetterWidth * 60);

        // set width of table to the default table width
        Dimension preferred = covReqsAltsTable.getPreferredScrollableViewportSize();
        preferred.width = CartesianProductModelScreen.DEFAULT_TABLE_WIDTH;
    }

    /**
     * Before the add, size() is the index the new row will get: with 3 rows, newIndex is 3 and
     * rows 3..3 are reported as inserted. Storing the collection back in the model matters when it
     * has just been created here.
     */
    void addNewCoverageRequirementsAlternative() {
        // Ends any cell edit first, so a pending editor value is not written into a row after the
        // table has changed.
        stopEditing();
        if (covReqsAlts == null) {
            covReqsAlts = model.newCoverageRequirementsAlternatives();
        }
        int newIndex = covReqsAlts.size();
        covReqsAlts.addNewCoverageRequirementsAlternative();
        tableData.fireTableRowsInserted(newIndex, newIndex);
        model.setCoverageRequirementsAlternatives(covReqsAlts);
        onPanelCovRequirementsAlternativesChanged();
        // Selects the new row, which updates selectedRows through the listener and enables Edit.
        covReqsAltsTable.getSelectionModel().setSelectionInterval(covReqsAlts.size() - 1,
                covReqsAlts.size() - 1);
    }

    /**
     * Uses the single cached row. The assertions are only checked when the JVM runs with
     * assertions enabled.
     */
    private void edit() {
        stopEditing();
        assert (selectedRows.length == 1);

        assert (covReqsAlts != null);
        int row = selectedRows[0];
        editSelectedCoverageRequirementsAlternative(row);
        onPanelCovRequirementsAlternativesChanged();
        // The edit dialog can change the name and description, so the row is repainted and its
        // selection restored.
        tableData.fireTableRowsUpdated(row, row);
        covReqsAltsTable.getSelectionModel().setSelectionInterval(row, row);
    }

    private void delete() {
        stopEditing();
        // deleteSelectedCoverageRequirementsAlternatives relies on ascending order.
        Arrays.sort(selectedRows);

        assert (covReqsAlts != null);
        // Passing null for options and the initial value shows the standard Yes/No buttons. Any
        // reply other than Yes, including closing the dialog, leaves the data untouched.
        int userReply = JOptionPane.showOptionDialog(this,
        		String.format("Are you sure you want to delete this %s?",
        				panelName.toLowerCase()),
        		String.format("delete %s", panelName.toLowerCase()),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null, null, null);
        if (userReply != JOptionPane.YES_OPTION) {
            return;
        }
        deleteSelectedCoverageRequirementsAlternatives(selectedRows);
        // The removed rows can be scattered, so the whole table is refreshed rather than
        // individual ranges.
        tableData.fireTableDataChanged();
        onPanelCovRequirementsAlternativesChanged();
    }

    private void copyPerformed() {
        stopEditing();
        assert (covReqsAlts != null);
        // Replaces any earlier buffer, so a paste adds only the latest copied rows.
        buffer = new ArrayList<CoverageRequirements>(selectedRows.length);
        for (int i = 0; i < selectedRows.length; i++) {
            buffer.add(covReqsAlts.get(selectedRows[i]));
        }
        CreateCopyButton.setEnabled(true);
        pasteAction.setEnabled(true);
    }

    /**
     * Each buffered entry goes through covReqsAlts.addCopy and is appended at the end. For
     * example, with 4 rows and 2 buffered entries, rows 4..5 are reported as inserted.
     */
    private void pastePerformed() {
        if (buffer != null) {
            int oldSize = covReqsAlts.size();
            for (CoverageRequirements reqsSet : buffer) {
                covReqsAlts.addCopy(reqsSet);
            }
            tableData.fireTableRowsInserted( oldSize, oldSize + buffer.size() - 1 );
            onPanelCovRequirementsAlternativesChanged();
        }
    }
    
    /**
     * Reads covReqsAlts live on every call, with no copy of its own. An empty or null collection
     * shows as zero rows.
     */
    public class CoverageRequirementsAlternativesTableModel extends AbstractTableModel {

		@Override
		public int getRowCount() {
			if (covReqsAlts == null) {
	            return 0;
	        } else {
	            return covReqsAlts.size();
	        }
		}

		@Override
		public int getColumnCount() {
			return NUM_COLUMNS;
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Declaring Boolean makes JTable use its checkbox renderer and editor for the Default?
			// column.
			if (columnIndex == ISDEFAULT_COLUMN) {
        				return Boolean.class;
        			}
			return super.getColumnClass(columnIndex);
		}
		
		@Override
		public Object getValueAt(int row, int column) {
			CoverageRequirements reqsAlt = covReqsAlts.get(row);
			switch (column) {
                case STATUS_COLUMN:
                    return reqsAlt;
                case ID_COLUMN:
                    // Index is shown 1-based: row 0 displays 1.
                    return row + 1;
                case ISDEFAULT_COLUMN:
                    return reqsAlt.getName().equals(
                    		covReqsAlts.getDefaultCoverageRequirementsAlternativeName());
                case NAME_COLUMN:
                	return reqsAlt.getName();
                case DESCRIPTION_COLUMN:
                	return reqsAlt.getDescription();
                default:
                    throw new AssertionError();
            }
		}
		
		@Override
        public String getColumnName(int col) {
            switch (col) {
                case STATUS_COLUMN:
                	return "";
                case ID_COLUMN:
                    return "Index";
                case ISDEFAULT_COLUMN:
                    // this means: This coverage requirement is the DEFAULT coverage requirement.
                    return "Default?";
                case NAME_COLUMN:
                    return "Name";
                case DESCRIPTION_COLUMN:
                    return "Description";
                default:
                    throw new AssertionError();
            }
        }

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only the Status and Index cells are read-only; Default?, Name and Description can be
			// edited in place.
			if (columnIndex == ID_COLUMN || columnIndex == STATUS_COLUMN) {
                return false;
            } else {
                return true;
            }
		}
		
		@Override
		public void setValueAt(Object value, int row, int col) {
			switch (col) {
	            case STATUS_COLUMN:
                case ID_COLUMN:
                    throw new AssertionError();
                case NAME_COLUMN: {
                	String name = (String) value;
					String oldName = covReqsAlts.get(row).getName();
					if (!name.equals(oldName)) {
						covReqsAlts.renameCoverageRequirementsAlternative(oldName, name);
						if (covReqsAlts.getDefaultCoverageRequirementsAlternativeName().equals(oldName)){
							covReqsAlts.setDefaultCoverageReqsAlternative(name);
						}
					}
                    break;
                }
                case ISDEFAULT_COLUMN:
                	if (value == Boolean.TRUE) {
						covReqsAlts.setDefaultCoverageReqsAlternative(covReqsAlts.get(row).getName());
					}
					for (int i = 0; i < getRowCount(); ++i) {
						fireTableCellUpdated(i,ISDEFAULT_COLUMN);
					}
					break;
                case DESCRIPTION_COLUMN: {
                	covReqsAlts.get(row).setDescription((String) value);
                	break;
                }
                default:
                    throw new AssertionError();
            }
			// Every accepted edit, including an unchanged name, ends by notifying the model.
			onPanelCovRequirementsAlternativesChanged();
		}
    
	}
	
	/**
	 * Delegates to TableUtils.stopEditing. Every add, edit, delete and copy calls this first, so
	 * any in-place cell edit is ended before rows change.
	 */
	void stopEditing() {
        TableUtils.stopEditing(covReqsAltsTable);
    }

    private void showPopupMenu(MouseEvent e) {
        // Runs on every press and release, not only on popup triggers, so copy and selectedRows
        // follow clicks in the table.
        selectedRows = covReqsAltsTable.getSelectedRows();
        copyAction.setEnabled(selectedRows.length > 0);
        if (!e.isPopupTrigger()) {
            return;
        }
        // Paste is offered as soon as anything has been copied, whatever the current selection.
        pasteAction.setEnabled(buffer != null);
        jPopupMenu.show(covReqsAltsTable, e.getX(), e.getY());
    }

	@Override
	public void onModelLoaded(Model model) {
		onModelChanged(model);
	}

	@Override
	public void onModelChanged(Model model) {
		CartesianProductModel cpModel = (CartesianProductModel) model;
        // Only adopts the model's collection while the panel has none. A collection the panel
        // already holds is never replaced here.
        if (cpModel.getCoverageRequirementsAlternatives() != null && covReqsAlts == null) {
            covReqsAlts = cpModel.getCoverageRequirementsAlternatives();
        }
        if (!covReqsAltsOriginatedModelChangeInProgress) {
            tableData.fireTableDataChanged();
        }
	}

	@Override
	public void onModelSaved(Model model) {
	}
	
}

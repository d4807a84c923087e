package com.ibm.focus.gui.model;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.reports.Query;
import com.ibm.focus.gui.utils.FileDialogUtil;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.importers.JavaCodeRestrictionsImporter;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.cp.CartesianProductExclusionRestriction;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductRestriction;
import com.ibm.focus.model.cp.CartesianProductRestrictions;
import com.ibm.focus.model.cp.requirements.RequirementsTraceability;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.FoCuSLogger;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;
import com.ibm.focus.utils.TableUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public abstract class RestrictionPanel extends JPanel{
    
    
    protected static final int STATUS_COLUMN = 0;
    protected static final int ID_COLUMN = 1;
    protected static final int ISACTIVE_COLUMN = 2;
    protected static final int NAME_COLUMN = 3;
    protected static final int TYPE_COLUMN = 4;
    protected static final int REQUIREMENTS_COLUMN = 5;
    protected static final int EXPRESSION_COLUMN = 6;
    protected static final int NUM_COLUMNS = 7;
    
    private Logger logger = Logger.getLogger("com.ibm.focus.gui.model");
    
    File workingDir;// maybe should be in utils?
    
    // TODO: generalize to models with restrictions?
    
	/**
	 * Contains all model restrictions. May be <code>null</code> 
	 * if no (directly-defined) restrictions exist (even if some 
	 * auto-generated restrictions exist).
	 */
	public CartesianProductRestrictions restrictions;
    protected final RestrictionTableModel tableData;
    protected final AutoGenRestrictionTableModel autoGenRestsTableData;      //allows to hold the auto-generated restrictions table, which is different then the table of all restrictions

    protected final RestrictionTable restTable;
    protected final JTable autoGenRestsTable;
    private JButton deleteButton;
    private JButton editButton;
    private JButton CreateCopyButton;
    
    private JButton exportButton;
    private JButton importButton;
    private JButton upButton;
    private JButton downButton;
    
    
    public final Box rightPanel = new Box(BoxLayout.Y_AXIS);
    
    public final Window parentWindow;
        
    /**
     * Holds the rows last read from restTable. It is not cleared when the selection becomes empty.
     */
    private int[] selectedRows; // TODO a selection model should be utilized
    private final String panelName;
    private ArrayList<Restriction> buffer; // for implementing the copy and paste in the panels  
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
	
   
    
    public RestrictionPanel(Window parent, File workDir, CartesianProductRestrictions rests,
            String panel, List<String> requirementList) {
        parentWindow = parent;
        workingDir = workDir;
        restrictions = rests;
        panelName = panel;
        tableData = new RestrictionTableModel();
		 autoGenRestsTableData = new AutoGenRestrictionTableModel();
		 
        
        restTable = new RestrictionTable();
        restTable.setModel(tableData);  
    	restTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    	    	
    	restTable.getColumnModel().getColumn(STATUS_COLUMN).setCellRenderer(new StatusTableCellRenderer());
    	// Locking column order keeps view column indices equal to model indices. getCellEditor and
    	// prepareRenderer compare view columns against the column constants.
    	restTable.getTableHeader().setReorderingAllowed(false);  //lock the columns (to disable the movement of columns in the table).
    	
          	
    	
    	 autoGenRestsTable = new JTable();
    	 autoGenRestsTable.setModel(autoGenRestsTableData);
    	 autoGenRestsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    	 
    	autoGenRestsTable.getColumnModel().getColumn(STATUS_COLUMN).setCellRenderer(new StatusTableCellRenderer());
    	autoGenRestsTable.getTableHeader().setReorderingAllowed(false);  //lock the columns (to disable the movement of columns in the table).
    	
    	
    }
    
    public abstract Model getModel();
    
    public abstract boolean isPanelEditable();
    
    public abstract void onPanelRestrictionsChanged();
    
    /**
	 * Deletes selected restrictions from <code>restrictions</code>.
	 * This method should only be called after verifying that the currently selected restrictions
	 * are present in <code>restrictions</code>.
	 */
    public abstract void deleteSelectedRestrictions(int[] selectedRests);
    
    public abstract void editSelectedRestriction(int selectedRest);
	
	/** Creates a button for adding excluded query*/
	protected void addAddExclusionButton() {
		JButton addButton = new JButton("Add Exclusion " + panelName);
		addButton.setMnemonic(KeyEvent.VK_X);
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					addRestrictions(true);
				} catch (LimitedVersionExceptions.LimitedVersionException e1) {
					GeneralExceptionHandler.showErrorMessageDialog(null, e1.getMessage());
				}
			}
		});

		addButton.setEnabled(true);
		rightPanel.add(addButton);
	}

	/** Creates a button for adding general restrictions*/
	protected void addAddIfThenButton() {
		JButton addButton = new JButton("Add If-Then " + panelName);
		addButton.setMnemonic(KeyEvent.VK_I);
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					addRestrictions(false);
					selectedRows = new int[] {tableData.getRowCount() - 1};
					edit();
				} catch (LimitedVersionExceptions.LimitedVersionException e1) {
					GeneralExceptionHandler.showErrorMessageDialog(null, e1.getMessage());
				}
			}
		});
		addButton.setEnabled(true);
		rightPanel.add(addButton);
	}

    /**
	 * Adds an edit button.
	 */
    public void addEditButton() {
    	editButton = new JButton("Edit " + panelName);
		editButton.setMnemonic(KeyEvent.VK_E);
		editButton.setEnabled(false);
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				edit();
			}
		});
		rightPanel.add(editButton);
    }
	
	/** Creates a button that activates a dialog for deleting all selected rows*/
    public void addDeleteButton() {
		deleteButton = new JButton("Delete " + panelName);
		deleteButton.setMnemonic(KeyEvent.VK_D);
		deleteButton.setEnabled(false);
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				delete();
			}
		});
		rightPanel.add(deleteButton);
    }
    
    /**
	 * Adds copy and paste buttons.
	 */
    public void addCopyPasteButtons() {
    	CreateCopyButton = new JButton("Create a Copy");
    	CreateCopyButton.setEnabled(false);
    	// Create a Copy copies the selected rows and pastes them straight away at the end of the
    	// list.
    	CreateCopyButton.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			copyPerformed(); 
    			pastePerformed();}});
        rightPanel.add(CreateCopyButton);
        
      //Defining the table copy as a pop-up menu action - this is the right click action in the table
        copyAction.setEnabled(false);
		copyAction.putValue(Action.NAME, "copy " + panelName);
		copyAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control C"));
		restTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("control C"), "CTRL_C");
		restTable.getActionMap().put("CTRL_C", copyAction);
		jPopupMenu.add(copyAction);
		
		//Defining the table paste as a pop-up menu action -this is the right click action in the table
        pasteAction.setEnabled(false);
        pasteAction.putValue(Action.NAME, "paste " + panelName);
        pasteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control V"));
        restTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("control V"), "CTRL_V");
        restTable.getActionMap().put("CTRL_V", pasteAction);
        jPopupMenu.add(pasteAction);
        restTable.addMouseListener(new MouseAdapter() {
    		// Both press and release are handled because the popup trigger comes on press on some
    		// platforms and on release on others.
    		public void mousePressed(MouseEvent e) {showPopupMenu(e);}
    		public void mouseReleased(MouseEvent e) {showPopupMenu(e);}});
    }
    	 
    /**
	 * Adds Up and Down buttons.
	 */
    public void addUpAndDownButtons() {
    	upButton = new JButton("Move Up");
		upButton.setMnemonic(KeyEvent.VK_U);
		upButton.setEnabled(false);
		upButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				moveUp();
			}
		});

		downButton = new JButton("Move Down");
		// Alt+W, since Alt+D belongs to Delete.
		downButton.setMnemonic(KeyEvent.VK_W);
		downButton.setEnabled(false);
		downButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				moveDown();
			}
		});
		rightPanel.add(upButton);
		rightPanel.add(downButton);
    }
    
    /**
	 * Adds import and export buttons.
	 */
    
    public void addImportExportButtons(){
    	importButton = new JButton("Import " +  panelName + "s");
    	importButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openConstraintsFromFile();
			}
		});

    	exportButton = new JButton("Export " + panelName + "s");

		exportButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					saveConstraintsToFile();
				} catch (LimitedVersionExceptions.LimitedExportException e) {
					GeneralExceptionHandler.showErrorMessageDialog(RestrictionPanel.this, e.getMessage());
				}	
			}

		});
		
		rightPanel.add(Box.createVerticalStrut(30));
		rightPanel.add(importButton);
		rightPanel.add(exportButton);
    }
    
    /**
	 * Sets the selection listener for the panel's restrictions table 
	 */
    public void setSelectionListeners() {
        restTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
    		public void valueChanged(ListSelectionEvent e) {
    			if (e.getValueIsAdjusting()) {
    				// only want to respond once user has finished with selection
    				return;
    			}
    			boolean isSelectionEmpty = restTable.getSelectionModel().isSelectionEmpty();
    			boolean oneRowSelected = false;
    			boolean continuousRowsSelected = false;
    			if (!isSelectionEmpty) {
    				selectedRows = restTable.getSelectedRows();
    				oneRowSelected = selectedRows.length == 1;
    				continuousRowsSelected = true;
    				// Up and Down act on the span from the first to the last selected row, so they
    				// are enabled only for a contiguous block. Rows {2,3,4} qualify; {2,4} do not.
    				for (int i = 0; i < selectedRows.length - 1; i++) {
    					if (selectedRows[i] + 1 != selectedRows[i + 1]) {
    						continuousRowsSelected = false;
    						break;
    					}
    				}
    			}
    			// Delete, copy and Create a Copy need any selection; Edit needs exactly one row.
    			deleteButton.setEnabled(!isSelectionEmpty);
    			CreateCopyButton.setEnabled(!isSelectionEmpty);
    			copyAction.setEnabled(!isSelectionEmpty);
    			editButton.setEnabled(oneRowSelected);
    			upButton.setEnabled(continuousRowsSelected);
    			downButton.setEnabled(continuousRowsSelected);
    			
    		}
    	});
    }
    
   public void setWidth(JTable table) {
	   
	    JLabel oneLetter = new JLabel("a");
	    
		//TODO: use a more reliable way to get the font that is used for display
		Font tableCellFont = table.getDefaultRenderer(Object.class).getTableCellRendererComponent(table, null, false, false, 0, 0).getFont();
		oneLetter.setFont(tableCellFont);
		
		int oneLetterWidth = oneLetter.getPreferredSize().width;

		int indexFix = 0; // fix for bad decision to include an index column in the restrictions table but not in the autoGeneratedRestrictions
		int exprIndexFix = 0; // fix for bad decision to include both index column & requirements column in the restrictions table but
		 // only the index column in the autoGeneratedRestrictions _and_ that o be between requirements and expression columns

		if (! (table instanceof RestrictionTable) ) {
			// Table is not restTable, so it must be the autoRestrTable
			indexFix = -1;
			exprIndexFix = -2; 
		}
		// First, set all the minimal metrics
		TableColumnModel tcm = table.getColumnModel();
		
		// ID column
		tcm.getColumn(ID_COLUMN).setPreferredWidth(oneLetterWidth*4);
		
		// Capped at the row height so the status cell stays square.
		tcm.getColumn(STATUS_COLUMN).setPreferredWidth(table.getRowHeight());
		tcm.getColumn(STATUS_COLUMN).setMaxWidth(table.getRowHeight());
		
		if (indexFix == 0) {
			tcm.getColumn(ISACTIVE_COLUMN).setPreferredWidth(oneLetterWidth*6);
			
			tcm.getColumn(REQUIREMENTS_COLUMN).setPreferredWidth(oneLetterWidth*20);
		}
		
		tcm.getColumn(NAME_COLUMN + indexFix).setPreferredWidth(oneLetterWidth*20);
		tcm.getColumn(TYPE_COLUMN + indexFix).setPreferredWidth(oneLetterWidth*12);
		// Expression gets what is left of the default width after 42 letter widths. That is the
		// sum 4 + 6 + 20 + 12 of the index, active, name and type widths set here.
		tcm.getColumn(EXPRESSION_COLUMN + exprIndexFix).setPreferredWidth(CartesianProductModelScreen.DEFAULT_TABLE_WIDTH - oneLetterWidth*42);
		
		
		// Then, set the appropriate prefferredSize
		
		Dimension preferred = table.getPreferredScrollableViewportSize();
		preferred.width = CartesianProductModelScreen.DEFAULT_TABLE_WIDTH;
	}
   
	/**
	 * Adds a new restriction of the specified type.
	 * @param exclusion
	 * @return The added restriction
	 * @throws LimitedVersionException 
	 */
	Restriction addRestrictions(boolean exclusion) throws LimitedVersionExceptions.LimitedVersionException {
		stopEditing();
		// Restrictions are created on the first add if none exist yet.
		if (restrictions == null) {
			restrictions = (CartesianProductRestrictions) getModel().newRestrictions();
		}

		// Read before adding, so it is the index of the new row: with 4 rows, the new one is row
		// 4.
		int newIndex =  restrictions.nonAutoRestrictionsSize();
		Restriction rest = restrictions.addNewRestriction(exclusion);
		tableData.fireTableRowsInserted(newIndex, newIndex);
		
		onPanelRestrictionsChanged();
		return rest;
	}
	
	private void edit() {
		stopEditing();
		Arrays.sort(selectedRows);
		assert selectedRows.length == 1;
		assert restrictions != null;
		int row = selectedRows[0];
		editSelectedRestriction(row);
		// Keeps the edited row selected after editing.
		restTable.getSelectionModel().setSelectionInterval(row, row);
	}
	
	/**
	 * delete button's actions
	 */
	private void delete() {

		stopEditing();
		// Sorted so the rows can be reported to the table from last to first.
		Arrays.sort(selectedRows);		
		assert(restrictions != null);
		 
		// may have more than one restriction selected
		int userReply = JOptionPane.showOptionDialog(this,
				String.format("Are you sure you want to delete this %s?", panelName.toLowerCase()), 
				String.format("delete %s", panelName.toLowerCase()),
				JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null, null, null);
		if (userReply != JOptionPane.YES_OPTION) {
			return;
		}
		
		deleteSelectedRestrictions(selectedRows);
		
		for (int i = selectedRows.length - 1; i >= 0; i--) {
			tableData.fireTableRowsDeleted(selectedRows[i], selectedRows[i]);
		}
		onPanelRestrictionsChanged();
	}
	
    private void copyPerformed() {
    	//Creates a copy of the restriction that the user chose.
		stopEditing();   //in case fast typer is pressing before typing is done
		assert restrictions != null;
		
		// Holds the restrictions from the selected rows, in selection order. It is kept until the
		// next copy, so it can be pasted more than once.
		buffer = new ArrayList<Restriction>(selectedRows.length);
		for (int i = 0; i < selectedRows.length; i++) {
			buffer.add(restrictions.get(selectedRows[i]));
		}
		
		CreateCopyButton.setEnabled(true);
		pasteAction.setEnabled(true);
    }
    
    private void pastePerformed() {  
	   if (buffer != null) {
		   // Size before pasting. n buffered restrictions appear as rows oldSize to oldSize + n -
		   // 1, so 4 rows plus 2 pasted gives rows 4 and 5.
		   int oldSize = restrictions.nonAutoRestrictionsSize();
		   try {
			   restrictions.addAll(buffer);
			   tableData.fireTableRowsInserted(oldSize, oldSize + buffer.size() - 1);
		   }
		   catch (IOException e) {
			   GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			   tableData.fireTableDataChanged();
		   }
		   onPanelRestrictionsChanged();
		   
	   }
   }
	
    /**
	 * Move action to change the order of selected rows.
	 * 
	 * For moving up, the row above the selection is shifted below it.
	 * For moving down, the row below the selection is shifted above it.
	 */    
	private void moveUp() {
		stopEditing();
		// Moving up shifts the row above the block to below it. With rows 3..5 selected, the old
		// row 2 ends at 5, rows 2..5 are repainted and the selection becomes 2..4.
		int from = selectedRows[0];
		int to = selectedRows[selectedRows.length - 1];

		// A block that starts at row 0 cannot move up, so nothing happens.
		if (from > 0) {
			restrictions.up(from, to);
			tableData.fireTableRowsUpdated(from - 1, to);
			
			onPanelRestrictionsChanged();
			restTable.getSelectionModel().setSelectionInterval(from - 1, to - 1);
			upButton.requestFocusInWindow();
		}
	}

    private void moveDown() {
		stopEditing();
		int from = selectedRows[0];
		int to = selectedRows[selectedRows.length - 1];
		// A block ending at the last row cannot move down. With rows 3..5 selected, the old row 6
		// moves to 3 and the selection becomes 4..6.
		if (to < restTable.getRowCount() - 1) {
			restrictions.down(from, to);
			tableData.fireTableRowsUpdated(from, to + 1);
			
			onPanelRestrictionsChanged();
			restTable.getSelectionModel().setSelectionInterval(from + 1, to + 1);
			downButton.requestFocusInWindow();
		}
	}

    public class RestrictionTable extends JTable {
	  /**
	   * Replaced each time a requirements cell starts editing.
	   */
	  private TableCellEditor requirementsEditor;
	    /* override the prepareRenderer method to change the color for disabled rows
	     */
        @Override
        public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
	    	
	        Component comp =  super.prepareRenderer(renderer, row, column);
	        // Selected rows keep the selection colour; only unselected rows show their active
	        // state.
	        if (!isRowSelected(row)) {
	            boolean isActive = (Boolean)getValueAt(row, ISACTIVE_COLUMN);
	            if (isActive) {
	                comp.setBackground(super.getBackground());
	            }
	            else {
	                // Inactive restrictions are shaded light gray across the whole row.
	                comp.setBackground(Color.LIGHT_GRAY);
	            }
	        }
	        return comp;
	    }
        
       // update the Cell Editor
       @Override
        public TableCellEditor getCellEditor(int row, int column) {
            if (column == REQUIREMENTS_COLUMN) {
                // For the requirement column, get the updated Editor and return it.
                return getRequirementsCellEditor(row, column);
            }
            else {
                // For all other columns, simply return the default Editor.
                return super.getCellEditor(row, column);
            }
        }
       
    // get the requirement' Cell Editor
       private TableCellEditor getRequirementsCellEditor(int row, int column){
			//find which value to display
		    // Its needed to read the current requirements and send the chosen one to be selected in the JCombo function 
			Object currSelectedReqIDValuesObject = getValueAt(row, column);
			// Stays empty when the cell value is not a String, so no requirement is preselected.
			ArrayList<String> currSelectedReqIDValuesArrayList = new ArrayList<String>();

			if (currSelectedReqIDValuesObject instanceof String){
				String currSelectedReqIDValuesString = (String)currSelectedReqIDValuesObject;
				currSelectedReqIDValuesArrayList = RequirementsTraceability.stringToRequirementsArrayList(currSelectedReqIDValuesString);
			}
		
            // Create a new CellEditor and return it.
			updateRequirementEditor(currSelectedReqIDValuesArrayList);
            return requirementsEditor;

    }
        
   // reset your Cell Editor 
    private void updateRequirementEditor(ArrayList<String> currentSelectedReqIDArrList) {
	   
	   // Builds a fresh combo box and editor on each call. It lists every requirement of the model
	   // and preselects the given ones.
	   ExpressionPanel reqIDExpPanel = CartesianProductModelScreen.getreqIDExpPanel();
	   List<String> requirementsList = restrictions.getModel().getRequirementsTraceability().getRequirementsList();
	   
	   // Create a combo box holding all the requirements.
     DefaultComboBoxModel<String> reqIDComboBoxModel = new DefaultComboBoxModel<String>(requirementsList.toArray(new String[0]));
	   JComboBox<String> reqIDComboBoxButton = new JComboBox<String>(reqIDComboBoxModel);
	   
	   ExpressionPanel.ComboValuesSelectionManager reqIDSelectionManager;
	   if (currentSelectedReqIDArrList == null){ // if no requirement was chosen yet
		   reqIDSelectionManager = reqIDExpPanel.new ComboValuesSelectionManager(reqIDComboBoxButton, new ArrayList<String>(), "", requirementsList);
	   }
	   else { // selecting the requirement that was previously chosen
		   reqIDSelectionManager = reqIDExpPanel.new ComboValuesSelectionManager(reqIDComboBoxButton, currentSelectedReqIDArrList, "", requirementsList);
	   }
	   
	   ExpressionPanel.MultiComboSelectionRendererStringList renderer = reqIDExpPanel.new MultiComboSelectionRendererStringList(reqIDSelectionManager);  
	   ExpressionPanel.MultiComboSelectionEditor editor = reqIDExpPanel.new MultiComboSelectionEditor(reqIDSelectionManager);  
	   reqIDComboBoxButton.addActionListener(reqIDSelectionManager); 
	   reqIDComboBoxButton.setRenderer(renderer);
	   reqIDComboBoxButton.setEditable(false);
	   reqIDComboBoxButton.setEditor(editor);  
	
	    requirementsEditor = reqIDExpPanel.new MultiComboCellEditor(reqIDComboBoxButton, reqIDSelectionManager);  
   }
      
    }    
    
    /**
     * Shows only the directly-defined restrictions; row i is restrictions.get(i).
     */
    public class RestrictionTableModel extends AbstractTableModel {
	     @Override
		public int getRowCount() {
	        // Without restrictions the table is empty.
	        if (restrictions == null) {
	            return 0;
	        }
	        
			return  restrictions.nonAutoRestrictionsSize();
	     }

	     @Override
		public int getColumnCount() {
	    	 return NUM_COLUMNS;   		 
	     }

	     @Override
		public Class<?> getColumnClass(int columnIndex) {
	        if (columnIndex == ISACTIVE_COLUMN) {
	            return Boolean.class;
	        }
	        return super.getColumnClass(columnIndex);
	     }
        
	     @Override
		public Object getValueAt(int row, int column) {
			CartesianProductRestriction res = getRestrictionAtIndex(row);
	    	 switch (column) {
	    	 case STATUS_COLUMN:
	    		 return res;
	    	 case ID_COLUMN:
	    	     return getRestrictionTableIndex(row);	
	    	 case ISACTIVE_COLUMN :
	    	     return res.isActive();
	    	 case NAME_COLUMN :
	    	     return res.getName();
	    	 case TYPE_COLUMN :
	    		 return res.getPresentableType();
	    	 case REQUIREMENTS_COLUMN:
	    		 return RequirementsTraceability.requirementsSetToString(res.getRequirements());
	    	 case EXPRESSION_COLUMN:
	    		 return res.getPresentableExpression();
	    	 default:
	    		 throw new AssertionError();
	    	 }
	     }
	     

	     /**
			 * Converts a restriction list index to an index for displaying in the restriction table.
		 * @return The index as viewed by the user in the restrictions table.
		 */
		protected int getRestrictionTableIndex(int typeSublistIndex) {
			// Display indices are 1-based: list index 0 shows as 1.
			return typeSublistIndex + 1;
		}
		
		protected CartesianProductRestriction getRestrictionAtIndex(int index) {
	        return (CartesianProductRestriction) restrictions.get(index);
		}
		
	     @Override
		public String getColumnName(int col) {

	    	 switch (col) {
	    	 case STATUS_COLUMN:
	    	     return "";
	    	 case ISACTIVE_COLUMN :
	    		 return "Active?";
	    	 case ID_COLUMN :
	    		 return "Index";
	    	 case NAME_COLUMN:
	    		 return "Description";
	    	 case TYPE_COLUMN:
	    		 return "Type";
	    	 case REQUIREMENTS_COLUMN:
	    		 return "Requirements (separated by commas)";
	    	 case EXPRESSION_COLUMN:
	    		 return "Expression";
	    	 default:
	    		 throw new AssertionError();
	    	 }
	     }
	     
	     @Override
		public boolean isCellEditable(int rowIndex,int columnIndex){
	        // Index, status and type are read-only. The expression is editable only for
	        // exclusions. Nothing is editable when the panel is not.
	        return (isPanelEditable()
	    			&& (columnIndex != ID_COLUMN) && (columnIndex != STATUS_COLUMN) && (columnIndex != TYPE_COLUMN)
					&& !(columnIndex == EXPRESSION_COLUMN && !restrictions.get(rowIndex).isExclusion()));
	     }

	     @Override
		public void setValueAt(Object value, int row, int col) {
	    	 CartesianProductRestriction res = getRestrictionAtIndex(row);
	    	 switch (col) {
	    	 // Status, index and type are never editable per isCellEditable, so a write to them is
	    	 // a programming error.
	    	 case STATUS_COLUMN:
	    	 case ID_COLUMN:
	    	 case TYPE_COLUMN:
	    		 throw new AssertionError();
	    	 case ISACTIVE_COLUMN:
	    	     // The whole row is repainted because the active flag sets the background of every
	    	     // cell in it.
	    	     res.setActive(((Boolean)value).booleanValue());
	    	     fireTableRowsUpdated(row, row);
	    	     break;
	    	 case NAME_COLUMN:
	    		 restrictions.get(row).setName((String)value);
	    		 break;
	    	 case REQUIREMENTS_COLUMN:
	    		 reqColumnSetValueAt(value, res);
				 break;
	    	 case EXPRESSION_COLUMN:
	    		 String newExprVal = (String)value;
	    		 // Kept to tell a first expression apart from a change to an existing one.
	    		 String oldExpr = res.getExpression();  //save the old expression in case of auto exclusion
	    		 try {
	    			 res.setExpression(newExprVal);
	    		 } catch (IOException e) {
					GeneralExceptionHandler.showErrorMessageDialog(RestrictionPanel.this, e.getMessage());
					break;

				}
	    		 if (oldExpr.length() == 0){   //adding an expression to a restriction that didn't have one before is an exclusion action
						UsageReportSender.sendRestriction("Exclusion", "manually", getModel(), res.toUsageReport());
				 }
				 else if (!(oldExpr.equals(newExprVal))) { // changing the expression in the exclusion
					// The cast relies on isCellEditable allowing expression edits only for
					// exclusion restrictions.
					CartesianProductExclusionRestriction cpRest = (CartesianProductExclusionRestriction) res;
					// A hand-edited auto exclusion loses its auto flag and is reported as a manual
					// exclusion.
					if (cpRest.isAutoExclusion()) {
						cpRest.setAutoExclusion(false);
						UsageReportSender.sendRestriction("Exclusion", "manually", getModel(), cpRest.toUsageReport());
					}
				 }
				break;
	    	 default:
	    		 throw new AssertionError();
	    	 }
	    	 fireTableCellUpdated(row, col);
	    	 onPanelRestrictionsChanged();
	    	}
		 
	     private void reqColumnSetValueAt(Object value, CartesianProductRestriction changedAttribute){
		   // A null value leaves the requirements unchanged. So does the placeholder shown when no
		   // requirements file was imported.
		   if (value != null) {
			   String newRequirement = value.toString();
			    if (!newRequirement.contentEquals(Attribute.AttributeRequirement.NO_REQ_FILE_IMPORTED.toString())){
				    updateRestrictionRequirements(changedAttribute, RequirementsTraceability.stringToRequirementsSet(newRequirement)); 
			    }
		    } 
	     }  
	     private void updateRestrictionRequirements(CartesianProductRestriction res, SortedSet<String> newReqs) {
			SortedSet<String> oldReqs = res.getRequirements();
			// Set differences: old {A, B} and new {B, C} give added {C} and removed {A}.
			SortedSet<String> addedReqs = new TreeSet<String>();
			addedReqs.addAll(newReqs);
			addedReqs.removeAll(oldReqs);
			SortedSet<String> removedReqs = new TreeSet<String>();
			removedReqs.addAll(oldReqs);
			removedReqs.removeAll(newReqs);
			// Nothing to record when the old and new sets are equal.
			if (addedReqs.isEmpty() && removedReqs.isEmpty()) {
				return;
			}
			((CartesianProductModel)RestrictionPanel.this.getModel()).getRequirementsTraceability().updateRestrictionRequirements(res, addedReqs, removedReqs);
			res.setRequirements(newReqs);
		}
	        
	}   
    
    public class AutoGenRestrictionTableModel extends RestrictionTableModel {
    	
    	public AutoGenRestrictionTableModel() {
			//Inherits from basic restridction table info
		}
    	
    	@Override
		public int getRowCount() {
	        if (RestrictionPanel.this.restrictions == null) {
	            return 0;
	        }
	        return restrictions.autoGeneratedRestrictionsSize();
	     }

	     @Override
		public int getColumnCount() {
	    	 // 7 - 2 = 5 columns.
	    	 return super.getColumnCount() - 2; // the active and requirements columns are not shown
	     }

	     @Override
		public Class<?> getColumnClass(int columnIndex) {
	        // Convert the index into a RestrictionTableModel index (skips the active and requirements columns)
	    	if (columnIndex < 2) {
	    		return super.getColumnClass(columnIndex);
	    	}
	    	else if (columnIndex < 5) {
	    		return super.getColumnClass(columnIndex + 1);
	    	}
	    	else {
	    		return super.getColumnClass(columnIndex + 2);
	    	}
	     }
        
	     /**
	      * Maps this table's five columns onto the full model's seven. Columns 0 and 1 (status,
	      * index) pass through, 2 and 3 become name and type (3, 4), and 4 becomes expression (6).
	      * The active and requirements columns are skipped.
	      */
	     @Override
		public Object getValueAt(int row, int column) {
	    	// Convert the index into a RestrictionTableModel index (skips the active and requirements columns)
	    	if (column < 2) {
	    		return super.getValueAt(row, column);
	    	}
	    	else if (column < 4) {
	    		return super.getValueAt(row, column + 1);
	    	}
	    	return super.getValueAt(row, column + 2);	
	     }
	     
		/**
		 * Uses the same column mapping as getValueAt, so the headers line up with the values.
		 */
		@Override
		public String getColumnName(int col) {
			// Convert the index into a RestrictionTableModel index (skips the active and requirements columns)
	    	if (col < 2) {
	    		return super.getColumnName(col);
	    	}
	    	else if (col < 4) {
	    		return super.getColumnName(col + 1);
	    	}
	    	else {
	    		return super.getColumnName(col + 2);
	    	}
		 }
	    	
	    @Override
		protected int getRestrictionTableIndex(int typeSublistIndex) {
			return super.getRestrictionTableIndex(typeSublistIndex) + restrictions.nonAutoRestrictionsSize();			
		}
		
	    @Override
	     protected CartesianProductRestriction getRestrictionAtIndex(int index) {
	    	return restrictions.getAutoGeneratedRestrictionAt(index);
	     }
	    
	    @Override
		public boolean isCellEditable(int rowIndex,int columnIndex){
	        return false;
	     }
    //TODO override value set if editable
    }	
    
    /**
	 * Checks whether the model restrictions are valid.
	 * @return true iff all restrictions are valid 
	 */
	public boolean validateRestrictions() {
		// Requires restrictions to be non-null.
		return restrictions.isValid();
	}
	
	 void addConstraintsFromFile(File chosenFile, boolean replace)
			throws IOException, InvalidFileException, ErrorMessageException {
		String chosenFileName = chosenFile.getName();
		Restrictions queryCons;
		Query.FileFilter filter;
		Model model = getModel();

		filter = new Query.FileFilter();
		if (filter.accept(chosenFile)) {
			queryCons = model.newRestrictions();
			queryCons.addFromXML(chosenFile);

		} else if (chosenFileName.endsWith(".txt")) {
			queryCons = model.newRestrictions();
			queryCons.addFromText(chosenFile);
		} else if (chosenFileName.endsWith("java")) {
			if (!(model instanceof CartesianProductModel)) {
				throw new AssertionError();
			}

			JavaCodeRestrictionsImporter importer;
			try {
				importer = new JavaCodeRestrictionsImporter(chosenFile, ((CartesianProductModel)model).isInputOutput());
			} catch (JavaCodeRestrictionsImporter.SyntaxErrorException e) {
				throw new ErrorMessageException("Syntax error in source file. "
						+ "No restrictions were generated.");
			}

			queryCons = model.newRestrictions();
			Restrictions newRestrictions = importer.extractRestrictions(model.getAttributes());
			queryCons.addAll(newRestrictions);

			// Each warning is logged separately; the user sees one dialog pointing at the log
			// file.
			if (!importer.getWarnings().isEmpty()) {
				for (String w:importer.getWarnings()) {
					logger.log(Level.WARNING, w);
				}

				JOptionPane.showMessageDialog(this, "Note: parts of the code were skipped when "
						+ "extracting restrictions. See FoCuS log at "
						+ FoCuSLogger.getLoggerPath() + " for more details." ,
						"Skipped code", JOptionPane.INFORMATION_MESSAGE);
			}

			
		} else {
			throw new InvalidFileException("illegal file extension: " + chosenFileName);
		}
		if (queryCons.size() == 0) {
			// In add mode an empty import changes nothing.
			if (! replace) {
				JOptionPane.showMessageDialog(this, "No restrictions were generated.");
				return;
			}
			
			int ans = JOptionPane.showConfirmDialog(this, "No restrictions were generated. "
					+ "Delete existing ones?", "No restrictions generated",
					JOptionPane.YES_NO_OPTION);
			// Only an explicit Yes replaces the existing restrictions with none. Closing the
			// prompt keeps them.
			if (ans != JOptionPane.YES_OPTION) {
				return;
			}
		}
		
		addRestrictions(queryCons, replace);
		// Report on all the imported restrictions
		for (Restriction r:queryCons) {
			UsageReportSender.sendRestriction(r.getPresentableType(), "importRestrictions",
					model, r.toUsageReport());
		}
	}

	/**
	 * @param rest : The new restrictions (PRECONDITION: NOT NULL)
	 * @param replace true if replace, false if add
	 * @return whether the restrictions were replaced
	 */
	public boolean addRestrictions(Restrictions rest, boolean replace) throws IOException, ErrorMessageException {
		// With no restrictions yet, adding is the same as replacing, and true is returned.
		boolean shouldReplace = (restrictions == null) || replace;
		
		if (restrictions == null) {
			restrictions = (CartesianProductRestrictions)getModel().newRestrictions();
		}
		if (shouldReplace) {
			restrictions.clear();
		}
		
		restrictions.addAll(rest);
		
		// Both tables read from restrictions, so both are refreshed.
		tableData.fireTableDataChanged();
		autoGenRestsTableData.fireTableDataChanged();
		return shouldReplace;
	}
	
	/**
	 * Saves the restrictions to the specified file.
	 * @param file
	 * @throws IOException 
	 */
	private void saveConstraintsToXml(File file) throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(file));
		try {
			restrictions.toXML(bw);
		}
		finally {
			bw.close();
		}
	}
	
	/**
	 * Saves the model restrictions to the specified file.
	 * @param file
	 * @throws IOException 
	 */
	private void saveConstraintsToText(File file) throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(file));
		try {
			restrictions.toText(bw);
		}
		finally {
			bw.close();
		}
	}
	
	
	/**
	 * Stops editing model inputs panel's tables.
	 * 
	 * This should be called before event handlers which may produce warnings, 
	 * or else the warnings will be repeated until the table editing has stopped.
	 */
	void stopEditing() {
		TableUtils.stopEditing(restTable);
		TableUtils.stopEditing(autoGenRestsTable);
	}

	/**
	 * Returns the model restrictions that are being displayed on the screen
	 * @return
	 */
	private Restrictions getRestrictions() {
		// An empty restriction set is treated the same as none.
		if ((restrictions != null) && (restrictions.size() != 0))
			return restrictions;
		return null;
	}

	/**
	 * Saves restrictions into an xml or text file.
	 */
	private void saveConstraintsToFile() throws LimitedVersionExceptions.LimitedExportException {
		// Export is refused before any dialog when the license disables all exports.
		if (Registry.getLicenseHandler().disableAllExports()) {
			throw new LimitedVersionExceptions.LimitedExportException(Registry.getLicenseHandler());
		}
		stopEditing();
		Cursor origCursor = this.getCursor();
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		
		// getRestrictions returns null for an empty set, so an empty list leads to the "no
		// restrictions" message.
		if ((getRestrictions() != null)  && (getRestrictions().size() >= 1) ) {
			JFileChooser fileChooser = new JFileChooser(workingDir);
			fileChooser.removeChoosableFileFilter(fileChooser.getAcceptAllFileFilter());
			fileChooser.addChoosableFileFilter(new Query.FileFilter());
			fileChooser.addChoosableFileFilter(new FileDialogUtil.ExtensionFileFilter(".txt", "restrictions text files"));

			fileChooser.setDialogTitle("Choose directory and name for the file:");
			
			File chosenFile = FileDialogUtil.verifySaveDialog(fileChooser, parentWindow);
			
			// The dialog was cancelled, so the cursor is restored and nothing is written.
			if (chosenFile == null) {
				this.setCursor(origCursor);
				return;
			}
			
			try {
				// Names ending in .txt are written as text; any other name is written as XML.
				if (chosenFile.getName().endsWith(".txt")) {
					saveConstraintsToText(chosenFile);
				}
				else {
					saveConstraintsToXml(chosenFile);
				}

			}
			catch (IOException e) {
				GeneralExceptionHandler.showErrorMessageDialog(parentWindow, e.getMessage());
			} 
			finally { 
				this.setCursor(origCursor); 
			}

			return;
		}
		
		GeneralExceptionHandler.showErrorMessageDialog(parentWindow, "There are no restrictions");
		this.setCursor(origCursor); 
		
	}
	
	/**
	 * Gets restrictions from an XML or a text file. 
	 */
	private void openConstraintsFromFile() {

    	stopEditing();
    	JFileChooser queryChooser = new JFileChooser(workingDir);    	
    	
    	// Only restriction file formats are offered, not all files.
    	queryChooser.removeChoosableFileFilter(queryChooser.getAcceptAllFileFilter());
    	
    	queryChooser.addChoosableFileFilter(new AllQueriesFileFilter());
    	if (getModel() instanceof CartesianProductModel) {
    		queryChooser.addChoosableFileFilter(new FileDialogUtil.ExtensionFileFilter(".java", "Java files"));
    	}
    	queryChooser.addChoosableFileFilter(new FileDialogUtil.ExtensionFileFilter(".txt", "restrictions text files"));
    	
    	queryChooser.setDialogTitle("Select a restrictions file");

    	int returnVal = queryChooser.showOpenDialog(parentWindow);
    	if (returnVal == JFileChooser.APPROVE_OPTION) {
    		// user selected a file
    		File chosenFile = queryChooser.getSelectedFile();
    		Cursor origCursor = this.getCursor();
    		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    		
    		// the second option ("Replace") is used when no queries exist yet
    		int option = JOptionPane.NO_OPTION;
    		try {
    			// ask whether to add or replace (if some queries exist)
    			if (restTable.getRowCount() > 0) {
    				String[] ops = {"Add", "Replace"};
    				option = JOptionPane.showOptionDialog(parentWindow, "Add or replace?", "How to import?",
    						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
    						ops, ops[0]);
    				// Closing the dialog cancels the import; the finally block still restores the
    				// cursor.
    				if (option == JOptionPane.CLOSED_OPTION) {
    					return;
    				}
    			}
    			
    			// NO_OPTION is the index of "Replace". Replace is therefore used when the user
    			// picks it, or by default when the table is empty.
    			addConstraintsFromFile(chosenFile, (option == JOptionPane.NO_OPTION));
    			onPanelRestrictionsChanged();
    			
    		} catch (IOException e) {
    			GeneralExceptionHandler.showErrorMessageDialog(parentWindow, e.getMessage());
    		} catch (InvalidFileException e) {
    			GeneralExceptionHandler.showErrorMessageDialog(parentWindow, e.getMessage());
    		}
    		catch (ErrorMessageException e) {
    			e.showMessageDialog(parentWindow);
    		}
    		finally {
    			this.setCursor(origCursor);
    		}
    	}
    }
	
    private void showPopupMenu(MouseEvent e){
		// Selection and copy state are refreshed on every press and release, even when no popup
		// follows.
		selectedRows = restTable.getSelectedRows();
		copyAction.setEnabled(selectedRows.length > 0);
		if (!e.isPopupTrigger()) {
			return;
		}
		// Paste stays disabled until something has been copied.
		pasteAction.setEnabled(buffer != null);
		jPopupMenu.show(restTable, e.getX(), e.getY());
    }

}

package gui;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import model.ATCBelvoDexHandler;
import model.ATCExplicitValueMapping;
import model.ATCModel;
import model.ATCValueMapping;
import model.AbstractToConcreteMapping;
import model.Attribute;

import com.ibm.focus.gui.utils.GeneralExceptionHandler;

/**
 * UI For an abstract model Visualisation: A table with the range of values
 * of every attribute in the model.
 */
public class AbstractModelScreen extends JPanel {
	
	private final Window owner; //frame to be a modal parent of dialogs
	//current model is set by owner
	private ATCModel atcModel;
	
	//Table's column indexes
	static final int ATTR_TABLE_ATTR_COL = 0;
	static final int ATTR_TABLE_VAL_COL = 1;
	static final int ATTR_TABLE_COLS_NUMBER = 2;
	//Table columns names
	static final String ATTR_TABLE_VAL_COL_NAME = "Value";
	static final String ATTR_TABLE_ATTR_COL_NAME = "Attribute";
	
	
	AttributesTableModel tableModel; 
	JTable attributesTable;
	JButton mappingButton;
	JButton copyButton;
	JButton pasteButton;
	
	/**
	 * Set only by copyPerformed, and never to an empty mapping. Null until the first successful
	 * copy.
	 */
	ATCValueMapping toCopy = null;
	
	/**
	 * Snapshot taken at construction; mappings registered with the handler afterwards are not
	 * listed.
	 */
	List<CustomATCWithName> belvoDex;
	public static class CustomATCWithName {
		public AbstractToConcreteMapping customMapping;
		public String name;
		public CustomATCWithName(AbstractToConcreteMapping mapping, String mappingName){
			customMapping = mapping;
			name = mappingName;
		}
	}
	
	/**
	 * @param model the model to visualise  
	 * @param owner frame to be the owner of any dialog this component will hold (dialogs are modal relative to the frame)*/
	public AbstractModelScreen(ATCModel model, final Window owner) {
		super(new BorderLayout());
		this.owner = owner;
		atcModel = model;
		initBelvoDex();
		mappingButton = new JButton("Edit Mapping");
		mappingButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				editMapping();
			}
			
		});
		// All three buttons stay disabled until the selection listener sees a row.
		mappingButton.setEnabled(false);
		copyButton = new JButton("Copy Mapping");
		copyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				copyPerformed();
			}
		});
		copyButton.setEnabled(false);
		pasteButton = new JButton("Paste Mapping");
		pasteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pastePerfomred();
			}
		});
		pasteButton.setEnabled(false);
		tableModel = new AttributesTableModel();
		attributesTable = new JTable(tableModel);
		// Single selection makes getSelectedRow the only row every action needs to read.
		attributesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		attributesTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						final int selectedRow = attributesTable.getSelectedRow();
						final boolean canConfigureValue = selectedRow >= 0 && !tableModel.isAttribute(selectedRow);
						mappingButton.setEnabled(canConfigureValue);
						copyButton.setEnabled(canConfigureValue);
						// Paste also needs something already copied.
						pasteButton.setEnabled(canConfigureValue && toCopy != null);
					}
				});
		
		//add table to screen
		Box buttonsPanel = new Box(BoxLayout.Y_AXIS);
		buttonsPanel.add(mappingButton);
		buttonsPanel.add(copyButton);
		buttonsPanel.add(pasteButton);
		this.add(new JScrollPane(attributesTable,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.WEST);
		this.add(buttonsPanel, BorderLayout.EAST);
	}
	
	private void initBelvoDex(){
		belvoDex = new ArrayList<CustomATCWithName>();
		Map<String, AbstractToConcreteMapping> availableBelvoDex = 
			ATCBelvoDexHandler.getInstance().getNamedBelvoDex(); 
		for(Map.Entry<String, AbstractToConcreteMapping> mapping : 
														availableBelvoDex.entrySet()) {
			belvoDex.add(new CustomATCWithName(mapping.getValue(), 
															 mapping.getKey()));
		}
	}

	protected void pastePerfomred() {
		ATCValueMapping currentMapping = 
			tableModel.getMappingAt(attributesTable.getSelectedRow());
		// Only a non-empty mapping prompts. Any answer but OK, including No, Cancel or closing the
		// dialog, leaves the current mapping untouched.
		if(!currentMapping.isEmpty()){
			int ans = JOptionPane.showConfirmDialog(this, 
					"Abstract value " + currentMapping.getAbstractValue() +
						" alread mapped. Pasting will cause current mapping to be lost");
			if(ans != JOptionPane.OK_OPTION){
				return;
			}
		}
		// The copied mapping is retargeted to the selected attribute and abstract value before
		// being added.
		atcModel.addATCValueMapping(toCopy.copy(currentMapping.getAttributeName(),
						currentMapping.getAbstractValue()));
	}

	protected void copyPerformed() {
		 ATCValueMapping mapping = 
			tableModel.getMappingAt(attributesTable.getSelectedRow());
		 // Refusing empty mappings keeps toCopy from ever holding one.
		 if(mapping.isEmpty()){
			GeneralExceptionHandler.showErrorMessageDialog(this, 
					"Abstract value " +
					mapping.getAbstractValue() + " is not mapped to concrete values");
			 return;
		 }
		 toCopy = mapping;
	}

	
	/**
	 * When clicking "Edit", this function is called
	 * to present a dialog in which the user can configure
	 * the currently chosen attribute's values.
	 */
	void editMapping() {
		//get currently selected abstract value mapping
		ATCValueMapping mapping =
			tableModel.getMappingAt(attributesTable.getSelectedRow());
		ConcreteValuesDialog dialog =
			new ConcreteValuesDialog(owner, mapping, belvoDex, atcModel);
		dialog.setVisible(true);
	}

	/* TableModel for model visualisation.
	 * Here, from the model, we construct a table.
	 * This is all very primitive. */
	private class AttributesTableModel extends AbstractTableModel {
		
		/**
		 * Flat list: each attribute's name row is followed by its value rows. With A[x,y] and B[z]
		 * the rows are A,x,y,B,z and attributeIndicies is {0,3}.
		 */
		private List<String> tableData;
		private Set<Integer> attributeIndicies;

		private static final String EMPTY_CELL = "";
		
		public AttributesTableModel() {
			tableData = new ArrayList<String>();
			attributeIndicies = new HashSet<Integer>();
			//trusting attributes array to be immutable
			int attrIndex = 0;
			for (Attribute attribute : atcModel.getAttributes()) {
				attributeIndicies.add(attrIndex);
				tableData.add(attribute.getName());
				attrIndex++;
				List<String> values = attribute.getValues();
				tableData.addAll(values);
				attrIndex+=values.size();
			}
		}
			
		
		public int getRowCount() {
			return tableData.size();
		}

		public int getColumnCount() {
			return ATTR_TABLE_COLS_NUMBER;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			// Name rows fill only the attribute column and value rows only the value column; the
			// other cell is blank.
			if ((columnIndex == ATTR_TABLE_ATTR_COL && attributeIndicies.contains(rowIndex))
				|| (columnIndex == ATTR_TABLE_VAL_COL && !attributeIndicies.contains(rowIndex)))
				return tableData.get(rowIndex);
			return EMPTY_CELL;
		}
		
		public String getColumnName(int column) {
			if (column == ATTR_TABLE_ATTR_COL)
				return ATTR_TABLE_ATTR_COL_NAME;
			else if (column == ATTR_TABLE_VAL_COL)
				return ATTR_TABLE_VAL_COL_NAME;
			else
				throw new AssertionError();
		}
		
		/**
		 * @return The class of all objects presented in this table model is String
		 */
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}
		
		boolean isAttribute(int index){
			return attributeIndicies.contains(index);
		}
		
		/**assert not attribute
		 * @return The mapping of a value at abstract value concrete values are configured for.
		 * The mapping can be constant, weighted etc.*/
		ATCValueMapping getMappingAt(int index){
			// Callers must pass a value row, never an attribute name row.
			assert !isAttribute(index);
			ATCValueMapping mapping =
				atcModel.getMapping(getAttributeName(index),
							tableData.get(index));
			// The new mapping is not added to the model here; it is only returned.
			if (mapping == null){
				//null equivalently represents an empty concrete
				//values mapping for this table
				ATCExplicitValueMapping newMapping =
					new ATCExplicitValueMapping(getAttributeName(index), tableData.get(index));
				mapping = newMapping;
			}
			
			return mapping;
		}



		/**assert not attribute
		 * @param index The index of any value in the concrete values field 
		 * @return The attribute this value belongs to*/
		private String getAttributeName(int index) {
			// assuming tableData is ordered (each attribute row first, then its values)
			int wantedAttributeIndex = 0;
			// Picks the largest attribute row at or before index. With rows A,x,y,B,z, index 4
			// resolves to 3, "B". Starting from 0 relies on row 0 always being an attribute row.
			// The set's iteration order does not matter.
			for (int attrIndex : attributeIndicies) {
				if (attrIndex <= index && attrIndex > wantedAttributeIndex)
					wantedAttributeIndex = attrIndex;
			}
			return tableData.get(wantedAttributeIndex);
		}
		
	}
	
}

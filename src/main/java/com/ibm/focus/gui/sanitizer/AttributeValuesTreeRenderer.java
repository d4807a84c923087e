/*
 * Acts as both the cell renderer and the cell editor for table cells whose values are Attribute
 * objects, handing painting to one AbstractAttrValsTree and editing to another. Each call loads
 * the cell's attribute into the matching tree and returns that tree as the component, and the
 * edited value reported back to the table is the editor tree's current attr.
 */
package com.ibm.focus.gui.sanitizer;

import com.ibm.focus.model.Attribute;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

class AttributeValuesTreeRenderer extends AbstractCellEditor implements TableCellRenderer, TableCellEditor
{
	private AbstractAttrValsTree renderer;
	private AbstractAttrValsTree editor;
	AttributeValuesTreeRenderer(AbstractAttrValsTree renderer, AbstractAttrValsTree editor) {
		this.renderer = renderer;
		this.editor = editor;
	}
	
	/* *************************************** */
	/* *************** METHODS *************** */
	/* *************************************** */
	
	//TableCellRenderer methods:
		/* (non-Javadoc)
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		public Component getTableCellRendererComponent(JTable tbl, Object value,
				boolean isSelected, boolean hasFocus, int rowIdx, int column) {
			Attribute attr = (Attribute)value;
			// An attribute with a null or empty name is drawn as a blank label, so no tree appears
			// and the row height is not touched.
			if ( (attr.getName()!= null) && (attr.getName().length()>0)) {
		          ((AbstractAttrValsTree)renderer).setAttribute( attr, isSelected, hasFocus, tbl );
		          // The height is set only when it differs, so repeated paints do not resize the
		          // row each time; a taller tree grows the row and a shorter one shrinks it.
		          if ( ((AbstractAttrValsTree)renderer).getPreferredSize().height != tbl.getRowHeight(rowIdx)) {
		              tbl.setRowHeight(rowIdx, ((AbstractAttrValsTree)renderer).getPreferredSize().height );
		            }
		          return this.renderer;
		    }else{
		         return new JLabel();
		    }
		}
	
	//TableCellEditor methods:
		/* (non-Javadoc)
		 * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean, int, int)
		 */
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int rowIdx, int column) {
			// The editor is always set up as focused, and unlike rendering it skips the name check
			// and the row-height adjustment.
			editor.setAttribute( (Attribute)value, isSelected, true, table );
		    return this.editor;
		}

		/* (non-Javadoc)
		 * @see javax.swing.CellEditor#getCellEditorValue()
		 */
		public Object getCellEditorValue() {
			return ((AbstractAttrValsTree)editor).attr;
		}
}

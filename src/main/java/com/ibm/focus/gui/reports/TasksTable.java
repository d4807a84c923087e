/*
 * Shows the rows of a SortedTableModel in a tooltip-capable table, and turns a single click on a
 * column header into a sort of the matching model column, after which an optional SortListener is
 * told. One renderer can be set to draw every cell in place of the per-column defaults. In
 * watermark mode the table and each rendered cell are non-opaque, so whatever is painted behind
 * them shows through, and selected rows get a blue foreground.
 */
package com.ibm.focus.gui.reports;

import com.ibm.contest.shared.java5.focusutils.RowData;
import com.ibm.focus.gui.utils.SortedTableModel;
import com.ibm.focus.gui.utils.ToolTipTable;
import com.ibm.focus.model.Attributes;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

/**
 * A table of Tasks data. 
 *
 */
public class TasksTable<T extends RowData> extends ToolTipTable 
{
    /**
     * Told after a header click has actually reordered the rows, that is only when sortData
     * reports that the column was sorted.
     */
    public interface SortListener
    {
        public void tableSorted();
    }
    
	/**
	 * When set, this one renderer draws every cell; when null, the table's own per-column
	 * renderers are used.
	 */
	private TableCellRenderer celRenderer;
    
    /**
     * whether to add water mark to the table.
     */
    private boolean withWatermark;

	/**
	 * Creates a new instance.
	 */
    public TasksTable( 
            SortedTableModel<T> model, 
            TableCellRenderer renderer,
            SortListener sortListener,
            Attributes attrs,
            boolean withWatermark )
    {
        super(model, attrs);
        celRenderer = renderer;
        this.withWatermark = withWatermark;
        // A null sortListener is accepted: header clicks still sort, but nobody is notified.
        addMouseListenerToHeader(sortListener);
        if(withWatermark) {
            setOpaque(false); //makes this table transparent
        }
    }// constructor()
    
    public void setTableCellRenderer(TableCellRenderer renderer) {
        celRenderer = renderer;
    }
    
    public TableCellRenderer getCellRenderer(int row, int column) {
    	if (celRenderer == null) return super.getCellRenderer(row, column);
    	return celRenderer;
    }
    
    @SuppressWarnings("unchecked")
    public SortedTableModel<T> getModel() 
    {
        return ((SortedTableModel<T>)super.getModel());
    }
    
    public static interface RowSelectionListener{
    	public void onRowsSelectionChanged();
    }

    /**
     * Adjusting events are skipped, so the listener runs once per finished selection change rather
     * than on each step of a mouse drag.
     */
    void addRowSelectionListener(final RowSelectionListener comp) {
        ListSelectionModel rowSM = getSelectionModel();
        rowSM.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				 if (!e.getValueIsAdjusting())
					 comp.onRowsSelectionChanged();
			}
        });
    }
    
    private void addMouseListenerToHeader(final SortListener sortListener) {
        getTableHeader().addMouseListener( new MouseAdapter(){
            private final SortListener sortListener_;
            {
               sortListener_ = sortListener; 
            }
            @Override
            public void mouseClicked(MouseEvent e) {
                SortedTableModel<T> tm = getModel();
                if (!tm.isSortingEnabled()) 
                	return;

                // The click's x position gives a view column, which is mapped to the model index
                // because columns may have been dragged into a new order; -1 means the click fell
                // outside every column.
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column = convertColumnIndexToModel(viewColumn);
                if (e.getClickCount() == 1 && column != -1) {
                	Cursor origCursor = getCursor();
                	setCursor(new Cursor(Cursor.WAIT_CURSOR));
                	boolean columnSorted = tm.sortData(column);
                	if(columnSorted && sortListener_ != null) {
                	    sortListener_.tableSorted();
                	}
                	setCursor(origCursor);
                }
           }
        });
    }
    
    /**
     * The table stretches to the viewport only while its preferred width is narrower. For example,
     * a preferred width of 400 in a 600-wide parent gives true, while 800 gives false and keeps
     * the full width so it can scroll.
     */
    public boolean getScrollableTracksViewportWidth() {
        if( getPreferredSize().width < getParent().getWidth() ) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public Component prepareRenderer(
            TableCellRenderer renderer,
            int row,
            int column)    
    {
        Component c = super.prepareRenderer(renderer, row, column);
        if(c instanceof JComponent && withWatermark) {
            ((JComponent)c).setOpaque(false);
        }
        if(withWatermark)
        {
            if (isRowSelected(row)) {
                c.setForeground(Color.BLUE);
            } else {
                // Renderer components are reused from cell to cell, so unselected rows must reset
                // the foreground or they would keep the blue set for a selected row.
                c.setForeground(super.getForeground());
            }
        }
        
        return c;
    }
}// class TasksTable

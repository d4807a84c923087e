/*
 * Renders table cells whose text spans several lines, splitting on the system line separator. Each
 * call to getTableCellRendererComponent returns a fresh LineBreakCellRenderer. When painted, that
 * renderer draws each line with TextLayout and then enlarges the table's row height and the
 * column's minimum width to fit the drawn text. Because of this, painting a cell also changes the
 * table's layout.
 */
package com.ibm.focus.gui.utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * allows a rendering of a multi line cell - it treats the system line separator as delimiter.
 * 
 */

public class MultiLineCellRenderer
 extends JPanel
 implements TableCellRenderer {

		JTextField field = new JTextField();

		/**
		 * creates new cell renderer
		 * 
		 */
		public MultiLineCellRenderer() {
			field.setEditable(false);
			field.setBorder(null);
			setLayout(new BorderLayout());
			add(field, BorderLayout.CENTER);
			field = new JTextField();
		}

		/**
		 * Calls value.toString(), so cell values must be non-null; this panel itself is never
		 * returned as the renderer.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,int row, int column) 
		{
			return new LineBreakCellRenderer(value.toString(), table, row, column, isSelected);
		}

		private class LineBreakCellRenderer
		 extends DefaultTableCellRenderer {
				private String text;
				protected int rowIndex;
				protected int colIndex;
				protected JTable table;
				protected Font font;

				private LineBreakCellRenderer (String cellText, JTable cellTable, int row, int column, boolean isSelected) {
					super();
					this.text = cellText;
					this.rowIndex = row;
					this.colIndex = column;
					this.table = cellTable;
					// A fixed 14pt SansSerif font is used regardless of the table's font.
					this.font = new Font("SansSerif", Font.PLAIN,14);					
					if (isSelected) {
						setForeground(this.table.getSelectionForeground());
						setBackground(this.table.getSelectionBackground());
					}	
				}

				public void paintComponent( final Graphics graphics ) {
					super.paintComponent(graphics);
					float drawPosY = 0;
					float drawPosX = 0;

					Graphics2D g2d = (Graphics2D) graphics;
					String eol = System.getProperty("line.separator");
					if (this.text != null && this.text.length() > 0) {
						FontRenderContext frc = g2d.getFontRenderContext();
						int i = 0;
	
						while ( i < this.text.length() ) {
							int nextIndex = this.text.indexOf(eol, i);
							// indexOf returns -1 when no separator remains, which fails nextIndex
							// >= i and sends the remainder to the tail block.
							if (nextIndex >= i && nextIndex < this.text.length()) {
								String currentText = this.text.substring(i, nextIndex);
								// TextLayout rejects an empty string, so a blank line is measured
								// using the separator text to still take up a line's height.
								TextLayout layout = new TextLayout( currentText.isEmpty() ? eol : currentText, font, frc );
								// Baselines stack up: with ascent 13, descent 3 and leading 1,
								// line one is drawn at y=13 and line two at y=30, ending at y=34.
								drawPosY += layout.getAscent();
								drawPosX = drawPosX > layout.getAdvance() ? drawPosX : layout.getAdvance();
								layout.draw(g2d, 0, drawPosY);
								drawPosY += layout.getDescent() + layout.getLeading();
								// Skips the whole separator, which may be two characters, e.g.
								// "\r\n".
								i = nextIndex + eol.length();
							}
							else {
								break;
							}
						}
						// Draws text after the last separator; text ending in a separator adds no
						// extra blank line.
						if (i < this.text.length()) {
							String currentText = this.text.substring(i, this.text.length());
							TextLayout layout = new TextLayout( currentText, font, frc );
							drawPosY += layout.getAscent();
							drawPosX = drawPosX > layout.getAdvance() ? drawPosX : layout.getAdvance();
							layout.draw(g2d, 0, drawPosY);
							drawPosY += layout.getDescent() + layout.getLeading();
						}
						int currentHeight = this.table.getRowHeight(this.rowIndex);
						int newHeight = (int)drawPosY;
						// Rows only ever grow: a taller cell raises the row height, and shorter
						// text never reduces it.
						if (newHeight > currentHeight) {
							this.table.setRowHeight(this.rowIndex, newHeight);
						}
						
						// Sets the column's minimum width to the widest line's advance each time a
						// cell in that column is painted.
						this.table.getColumnModel().getColumn(colIndex).setMinWidth((int)drawPosX);
					}
					
				}
		}
}

/*
 * Holds shared Swing helpers: sizing and centering windows on their screen, frame and dialog bases
 * that re-center after pack, tooltip wrapping, a true/false cell renderer and editor, and a scroll
 * pane factory that adds a watermark depending on the license handler. It also builds
 * labeled-component boxes. The centering rule in setWindowPosition is used by both window bases
 * and by SelectionDialog.
 */
package com.ibm.focus.gui.utils;

import com.ibm.focus.utils.Registry;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

public final class UIUtil {

    /**
     * Sets the size and location of the window.
     * The location is determined by the size of the screen and window.
     * @param window - the window for which position is set.
     */
    public static void setWindowPosition(Window window) {
        GraphicsEnvironment envir = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // The bounds describe the screen the window is on. They are then clipped to the maximum
        // window bounds, which leave out areas such as task bars.
        Rectangle bounds = window.getGraphicsConfiguration().getBounds();
        
        bounds.width = Math.min(bounds.width, envir.getMaximumWindowBounds().width);
        bounds.height = Math.min(bounds.height, envir.getMaximumWindowBounds().height);
        
        int width = Math.min(window.getWidth(), (int)(bounds.width*0.9));
        // Example: a 1920 by 1040 usable area allows at most 1728 by 884. A 1000-pixel-tall window
        // therefore becomes 884 tall and is placed at y (1040-884)/2 = 78 plus the screen's y
        // offset.
        int height = Math.min(window.getHeight(), (int)(bounds.height*0.85));
        
        // Halving the leftover space centers the window, and adding bounds.x and bounds.y places
        // it on the window's own screen when there are several screens.
        int windowPosX = ((bounds.width - width)/2) + bounds.x;
        int windowPosY = ((bounds.height - height)/2) + bounds.y;
                
        window.setSize(width, height);
        window.setLocation(windowPosX, windowPosY);
    }

    /**
     * This class allows getting a JFrame located in the center of the screen, with max 85% high and 90% wide.
     */
    public static class CenteredFrame extends JFrame {

        public CenteredFrame() throws HeadlessException {
            super();
        }

        public CenteredFrame(GraphicsConfiguration gc) {
            super(gc);
        }

        public CenteredFrame(String title) throws HeadlessException {
            super(title);
        }

        public CenteredFrame(String title, GraphicsConfiguration gc) {
            super(title, gc);
        }
        
        @Override
        public void pack() {
            super.pack();
            // Re-centering after pack lets the size chosen by the layout be clamped to the screen
            // limits.
            UIUtil.setWindowPosition(this);
        }
        
    }
    
    /**
     * This class allows getting a JDialog located in the center of the screen, with max 85% high and 90% wide.
     */
    public static class CenteredDialog extends JDialog {

        
        public CenteredDialog() {
            super();
        }

        public CenteredDialog(Frame owner) {
            super(owner);
        }

        public CenteredDialog(Dialog owner) {
            super(owner);
        }

        public CenteredDialog(Frame owner, boolean modal) {
            super(owner, modal);
        }

        public CenteredDialog(Frame owner, String title) {
            super(owner, title);
        }

        public CenteredDialog(Dialog owner, boolean modal) {
            super(owner, modal);
        }

        public CenteredDialog(Dialog owner, String title) {
            super(owner, title);
        }

        public CenteredDialog(Frame owner, String title, boolean modal) {
            super(owner, title, modal);
        }

        public CenteredDialog(Dialog owner, String title, boolean modal) {
            super(owner, title, modal);
        }

        public CenteredDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
            super(owner, title, modal, gc);
        }

        public CenteredDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) {
            super(owner, title, modal, gc);
        }

        /**
         * The counter and the saved cursor are read and changed only while holding this lock.
         */
        private final Object cursorLock = new Object();
        private int activeComputations = 0;	// number of report threads of this dialog currently running
        private Cursor idleCursor;			// cursor to restore when the last running computation ends

        /** Shows the wait cursor; the first of overlapping computations saves the cursor shown before it. */
        protected void beginWaitCursor() {
            synchronized (cursorLock) {
                // Example with two overlapping computations: the first call moves the count from 0
                // to 1 and saves the current cursor, and the second moves it from 1 to 2. The ends
                // take it from 2 to 1 with no change, then from 1 to 0, which restores the saved
                // cursor. Each begin must be paired with exactly one end, or the cursor is never
                // restored.
                if (activeComputations++ == 0)
                    idleCursor = getCursor();
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
            }
        }

        /** Restores the saved cursor when the last of overlapping computations ends. */
        protected void endWaitCursor() {
            synchronized (cursorLock) {
                if (--activeComputations == 0)
                    setCursor(idleCursor);
            }
        }

        public CenteredDialog(String title, boolean modal) {
            // Delegating to the no-argument constructor gives the dialog no owner; the title and
            // modality are set afterwards.
            this();
            setTitle(title);
            setModal(modal);
        }
        
        @Override
        public void pack() {
            super.pack();
            UIUtil.setWindowPosition(this);
        }
    }
    
    
    public static String createPrettyTooltip(String tooltip) {
        if (tooltip == null)
            return null;
        // Tooltips wider than 70% of the screen width get wrapped; on a 1920-pixel screen the
        // limit is 1344 pixels.
        int screenWidth = (int)(Toolkit.getDefaultToolkit().getScreenSize().width*0.7f);
        UIDefaults uidefs = UIManager.getLookAndFeelDefaults();
        Font font = uidefs.getFont("ToolTip.font");
        
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // A 1x1 off-screen image supplies a Graphics2D for measuring text in the look and feel's
        // tooltip font without any visible component. It is disposed once the width is known.
        Graphics2D g2d = ge.createGraphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));
        FontMetrics fontMetrics = g2d.getFontMetrics(font);
        int tooltipWidth = fontMetrics.stringWidth(tooltip);
        g2d.dispose();
        if (tooltipWidth > screenWidth) {
            // Swing renders tooltip text that starts with html as HTML, and the paragraph width
            // makes long text wrap at the screen limit.
            return new StringBuilder("<html><p width=\"").append(screenWidth).append("\">").append(tooltip).
                    append("</p></html>").toString();
        }
        return tooltip;
    }
    



    public static class TrueFalseCellRenderer extends JLabel implements TableCellRenderer {
        

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // Values must be Strings, as the cast requires. The same label instance is reused for
            // every cell, and selection and focus are not shown.
            this.setText((String) value);
            return this;
        }

    }



    public static class TrueFalseCellEditor extends DefaultCellEditor {
        /**
         * The array is shared by every editor instance, and the combo box offers exactly these two
         * strings.
         */
        static String[] values = { "true", "false" };

        public TrueFalseCellEditor() {
            super(new JComboBox(values));
        }
    }
    
    public static JScrollPane getScrollPane(Component component) {
        
        JScrollPane scrollPane;
        
        // When the license handler reports a watermark, ScrollPanelwithWaterMark wraps the
        // component; otherwise a plain JScrollPane does.
        if (Registry.getLicenseHandler().isWatermarked())
            scrollPane = new ScrollPanelwithWaterMark( component );
        
        else 
            scrollPane = new JScrollPane( component );
        
        return scrollPane;
        
    }
    
    @SuppressWarnings("javadoc")
    public static Box getLabeledComponent( Component comp , String label){

        JLabel labelField = new JLabel(label);
        // The label text also becomes the component's name, so the component can later be found by
        // name. The label sits to the left of the component in a horizontal box.
        comp.setName(label);
        Box fieldBox = new Box(BoxLayout.X_AXIS);
        fieldBox.add(labelField);
        fieldBox.add(comp);
        return fieldBox;
    }
    
    
}

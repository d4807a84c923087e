/*
 * Window and widget helpers. CenteredFrame and CenteredDialog override pack so that every pack
 * first computes the preferred size and then passes the window to setWindowPosition, which shrinks
 * it to fit the screen and centres it. createPrettyTooltip measures text in the look-and-feel
 * tooltip font and wraps long text in HTML. The remaining members build a read-only text cell
 * renderer and a label plus text field row.
 */
package gui.utils;

import java.awt.Component;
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
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

public final class UIUtil {

	/**
	 * Caps the window at 90% of the usable width and 85% of the usable height, then centres it.
	 * Example: screen 1920x1080 at (0,0), usable area 1920x1040, window 2000x1000 gives width
	 * min(2000, 1728) = 1728 and height min(1000, 884) = 884, placed at x = 96 and y = 78.
	 */
	public static void setWindowPosition(final Window window) {
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		final Rectangle bounds = window.getGraphicsConfiguration().getBounds();
		
		// Screen bounds are reduced to the maximum window bounds the environment reports, so the
		// 90% and 85% limits apply to the usable area rather than the full screen.
		bounds.width = Math.min(bounds.width, env.getMaximumWindowBounds().width);
		bounds.height = Math.min(bounds.height, env.getMaximumWindowBounds().height);
		
		final int width = Math.min(window.getWidth(), (int) (bounds.width * 0.9));
		final int height = Math.min(window.getHeight(), (int) (bounds.height * 0.85));
		
		// Adding bounds.x and bounds.y centres the window on the screen it belongs to, not on the
		// origin of the whole desktop.
		final int windowPosX = (int) (bounds.width - width) / 2 + bounds.x;
		final int windowPosY = (int) (bounds.height - height) / 2 + bounds.y;
		
		window.setSize(width, height);
		window.setLocation(windowPosX, windowPosY);
	}
	
	
	
	/**
	 * Centered JFrame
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
			
			UIUtil.setWindowPosition(this);
		}

	}
	
	/**
	 * Centered JDialog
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

		public CenteredDialog(String title, boolean modal) {
			// JDialog has no (String, boolean) constructor, so title and modality are set after
			// the no-owner constructor runs.
			this();
			setTitle(title);
			setModal(modal);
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
		
		public CenteredDialog(Window owner, boolean modal) {
			// The Window-owner constructor takes no modal flag, so modality is applied afterwards.
			super(owner);
			setModal(modal);
		}

		public CenteredDialog(Window owner, String title, boolean modal) {
			super(owner, title);
			setModal(modal);
		}

		@Override
		public void pack() {
			super.pack();
			UIUtil.setWindowPosition(this);
		}
		

	}
	
	public static String createPrettyTooltip(String tooltip) {
		// 70% of the screen width is both the threshold for wrapping and the wrap width used in
		// the HTML.
		final int screenWidth = (int) (0.7f * Toolkit.getDefaultToolkit().getScreenSize().width);
		final UIDefaults uidefs = UIManager.getLookAndFeelDefaults();
		final Font font = uidefs.getFont("ToolTip.font");
		
		final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
	    // A 1x1 off-screen image supplies a Graphics2D for font measurement without needing a
	    // visible component; it is disposed right after measuring.
	    Graphics2D g2d = ge.createGraphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));
	    FontMetrics fontMetrics = g2d.getFontMetrics(font);
		final int tooltipWidth = fontMetrics.stringWidth(tooltip);
		g2d.dispose();

		// Example: on a 1920-pixel screen the limit is 1344, so a tooltip measuring 1500 pixels is
		// wrapped in a paragraph 1344 wide and Swing breaks it into lines, while shorter text is
		// returned as is.
		if (tooltipWidth > screenWidth)
        {      
            String html = "<html><p width=\"" + screenWidth + "\">" + tooltip + "</p></html>";
            return html;
        }
        else {
            return tooltip; 
        }
		       
	}

	public static class TrueFalseCellRenderer extends JLabel implements TableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// The same label instance is returned for every cell, with only its text changed, as
			// Swing renderers are normally reused.
			setText((String) value);
			return this;
		}
	
	}
	
	/**
	 * Creates a horizontal Box containing a label followed by a text field.
	 * 
	 * @param field the text field to put in the new Box 
	 * @param label the label to put in the new Box
	 * @return a Box.
	 */
	public static Box getLabeledFeild(JTextField field, String label){
		JLabel labelField = new JLabel(label);
		// The field is named after its label text, so it can be found by that name later.
		field.setName(label);
		Box fieldBox = new Box(BoxLayout.X_AXIS);
		fieldBox.add(labelField);
		fieldBox.add(field);
		return fieldBox;
	}
}

package com.ibm.focus.gui.utils;

import com.ibm.contest.shared.java5.FileUtilities5;
import com.ibm.focus.utils.Registry;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JScrollPane;

/**
 * A scroll pane that paints a watermark image behind its content when running a watermarked version
 * 
 * 
 */
public class ScrollPanelwithWaterMark  extends JScrollPane {
	
	private static final long serialVersionUID = 1L;

	/** is the GUI enabled for a limited version of the product */
	private static boolean isWatermarkedVersion = Registry.getLicenseHandler().isWatermarked();

	/** the watermark image */
	private BufferedImage backgroundImage;

	/**
	 * Creates a scroll pane
	 * 
	 * @param component
	 *            the component to display in the scroll pane
	 */
	public ScrollPanelwithWaterMark(Component component) {
		super(component);
		// The license flag is read once when the class loads and is shared by all instances. An
		// unreadable image fails construction with an AssertionError. The pane and viewport become
		// non-opaque so the image behind shows through.
		if (isWatermarkedVersion) {
			try {
				this.backgroundImage = ImageIO.read(FileUtilities5.getPath(null, "images", Registry.getLicenseHandler().isEducationVersion() ? "wm.png" : "wm2.png" ));
			} catch (IOException e) {
				throw new AssertionError(e.getMessage());
			}
			this.setOpaque(false);
			this.getViewport().setOpaque(false);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The image is drawn first, centered, and normal painting goes over it. Example: a 400x300
		// image in a 600x500 pane is drawn at (100, 100); a smaller pane gives negative offsets
		// and crops the image evenly.
		if (isWatermarkedVersion) {
			int imageWidth = backgroundImage.getWidth();
			int imageHeight = backgroundImage.getHeight();
			Dimension d = this.getSize();
			int x = (d.width - imageWidth) / 2;
			int y = (d.height - imageHeight) / 2;
			g.drawImage(backgroundImage, x, y, null, null);
		}
		super.paintComponent(g);
	}
	
}

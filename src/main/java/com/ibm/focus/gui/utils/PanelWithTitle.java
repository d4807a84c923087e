package com.ibm.focus.gui.utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A panel which adds a title and subtitles 
 * 
 *
 */
public class PanelWithTitle extends JPanel {

	/**
	 * the content panel
	 */
	public Component panel;
	
	/**
	 * title panel
	 */
	protected JPanel titlePanel;
	
	/**
	 * create new titled panel
	 * @param panel
	 * @param title
	 * @param subtitle
	 */
	public PanelWithTitle(Component panel, String title, String subtitle) {
		// A null subtitle becomes a label reading three spaces and "null".
		this(panel, title, new String[] {subtitle});
	}
	
	/**
	 * create new titled panel
	 * @param panel
	 * @param title
	 * @param subtitles
	 */
	public PanelWithTitle(Component panel, String title, String[] subtitles) {
		super(new BorderLayout());
		
		this.panel = panel;
		
		add(panel, BorderLayout.CENTER);
		
		// The title area is a white vertical stack with a 10-pixel empty border; subclasses add
		// further components to it through titlePanel.
		this.titlePanel = new JPanel();
		this.titlePanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		this.titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));
		this.titlePanel.setBackground(Color.white);

		JLabel titleLabel = new JLabel(title);
		Font defFont = titleLabel.getFont();
		// The title is bold and 6 points above the label's default size. Subtitles are plain, 4
		// points above it, and indented by three spaces.
		titleLabel.setFont(new Font(defFont.getName(), Font.BOLD, defFont.getSize() + 6));
		this.titlePanel.add(titleLabel);
		
		// subtitles must not be null; an empty array shows the title alone.
		for (String subtitle : subtitles) {
			JLabel subtitleLabel = new JLabel("   " + subtitle);
			subtitleLabel.setFont(new Font(defFont.getName(), Font.PLAIN, defFont.getSize() + 4));
			this.titlePanel.add(subtitleLabel);
		}
				
		add(this.titlePanel, BorderLayout.NORTH);
	}
}

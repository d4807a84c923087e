package com.ibm.focus.gui.utils;

import java.awt.Component;
import java.util.List;

import javax.swing.JRadioButton;

/**
 * A panel which adds a title, subtitle and radio buttons
 * 
 *
 */
public class PanelWithTitleAndRadioButtons extends PanelWithTitle {

	/**
	 * create new titled panel with a group of radio buttons
	 * @param panel
	 * @param title
	 * @param subtitle
	 * @param radioButtons
	 */
	public PanelWithTitleAndRadioButtons(Component panel, String title, String subtitle, List<JRadioButton> radioButtons) {
		this(panel, title, new String[] {subtitle}, radioButtons);
	}
	
	/**
	 * create new titled panel with a group of radio buttons
	 * @param panel
	 * @param title
	 * @param subtitles
	 * @param radioButtons
	 */
	public PanelWithTitleAndRadioButtons(Component panel, String title, String[] subtitles, List<JRadioButton> radioButtons) {
		// Buttons go below the subtitles in the vertical title stack, in list order. radioButtons
		// must not be null, and the buttons are not put in a ButtonGroup here.
		super(panel, title, subtitles);

		// add radio buttons
		for (JRadioButton button : radioButtons) {
			this.titlePanel.add(button);
		}
	}
}

package com.ibm.focus.gui.utils;

import javax.swing.JMenuItem;

/**
 * Menu item that is enabled or disabled according to the running version of the tool (full or limited)
 */

public class LicenseDependantJMenuItem extends JMenuItem {

	/**
	 * @param text
	 * @param isVisible
	 */
	public LicenseDependantJMenuItem(String text, boolean isVisible) {
		// isVisible only enables or disables the item; when false, the item stays shown, disabled,
		// with the full-version suffix.
		super();
		setEnabled(isVisible);
		if (isVisible) {
			setText(text);
		} 
		else {
			setText(text + " (available only in full version)");
		}
	}

}

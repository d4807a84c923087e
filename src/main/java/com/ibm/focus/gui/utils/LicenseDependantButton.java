package com.ibm.focus.gui.utils;

import javax.swing.JButton;

/**
 * Button that is enabled or disabled according to the running version of the tool (full or limited)
 */

public class LicenseDependantButton extends JButton {
	/**
	 * isVisible sets the enabled state only; when false, the button stays shown, disabled, with a
	 * suffix.
	 */
	public LicenseDependantButton (String text, boolean isVisible) {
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

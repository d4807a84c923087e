package com.ibm.focus.gui.utils;

import com.ibm.focus.utils.Registry;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Confirmer dialog that appears only in case the tool is running as educational (limited) version.
 */

public class LicenseConfirmer {

	/**
	 * Asks the user to agree to the education-only usage terms when running the education version
	 * 
	 * @param parent
	 * @return the option selected, or YES_OPTION when not running the education version
	 */
	public static int getConfirmation(Component parent) {
		// The result is an index into the options array. "I Agree" is 0, which equals YES_OPTION,
		// so both branches share one meaning; closing the dialog returns CLOSED_OPTION.
		if (Registry.getLicenseHandler().isEducationVersion()) {
			return JOptionPane.showOptionDialog(parent,	"You are using a limited version of IBM FOCUS for education purposes only.\n" +
		             "By pressing 'I Agree' you are committing to generate the report for education purposes only and not for use for a client.",
			    		"Limited Version Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
					new String[] {"I Agree", "I Disagree"}, "I Agree");
		} else {
			return JOptionPane.YES_OPTION;
		}
	}
}

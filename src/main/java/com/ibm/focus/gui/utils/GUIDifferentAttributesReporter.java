/*
 * Handles the callback for attributes found in an input file but absent from the model. A caution
 * about line breaks is shown whenever description or name columns appear, and then the user is
 * asked about the attribute names not seen before. reportedAttributes lives as long as the
 * instance, so each name is asked about at most once across all files; a cancel is signalled by
 * throwing DifferentAttributesEncounteredException.
 */
package com.ibm.focus.gui.utils;

import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IReportDifferentAttributes;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 * Reports encountered different attributes to the user in the GUI and lets
 * the user continue or cancel
 */
public class GUIDifferentAttributesReporter implements
		IReportDifferentAttributes {

	private Component owner;
	/**
	 * Never cleared; names are compared by exact string equality.
	 */
	private ArrayList<String> reportedAttributes; // keep track for not duplicate
													// reporting
	private static final String TEST_DESC_HEADER_NAME = "Test Description";
	private static final String PRECOND_HEADER_NAME = "Preconditions";
	private static final String STEPS_HEADER_NAME = "Test Steps";
	private static final String EXPECTED_HEADER_NAME = "Expected Results";
	private static final String TCNAME_HEADER_NAME = "Test Case Name";

	public GUIDifferentAttributesReporter(Component owner) {
		this.owner = owner;
		this.reportedAttributes = new ArrayList<String>();
	}

	/**
	 * The caution appears for Test Description or Test Case Name alone, or for Expected Results,
	 * Test Steps and Preconditions together. Example: only Test Steps and Preconditions shows no
	 * caution. Unlike the question below, the caution is not tracked and can repeat on every call.
	 */
	@Override
	public void reportDifferentAttributes(ArrayList<String> differentAttributes,
			File file) throws DifferentAttributesEncounteredException {
		// important to warn user about this
		if (differentAttributes.contains(TEST_DESC_HEADER_NAME)
				|| (differentAttributes.contains(EXPECTED_HEADER_NAME)
						&& differentAttributes.contains(STEPS_HEADER_NAME)
						&& differentAttributes.contains(PRECOND_HEADER_NAME))
				|| differentAttributes.contains(TCNAME_HEADER_NAME)) {
			JOptionPane
					.showMessageDialog(
							owner,
							"The input file contains test descriptions column/s or test case name column.\n"
									+ " If these column/s contain line breaks then parsing this file will fail.\n"
									+ " In that case please remove the test descriptions column/s from the input test cases.");
		}
		String difAttrString = "";

		boolean newAttrExist = false;

		// for any attributes appear for the first time
		for (String attr : differentAttributes) {
			if (!reportedAttributes.contains(attr)) {
				difAttrString += attr + " ";
				reportedAttributes.add(attr);

				newAttrExist = true;
			}
		}

		if (newAttrExist) {
			String[] choices = { "Ignore the above attributes and continue",
					"Cancel" };
			int choice = JOptionPane
					.showOptionDialog(
							owner,
							"The following attributes appear in the file \""
									+ file.getName()
									+ "\" you provided but are not part of the model:\n"
									+ difAttrString
									+ "\nHow would you like to proceed?",
							"Warning", JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, choices,
							"Cancel");
			// Only the first choice (index 0) equals YES_OPTION; Cancel (1) or closing the dialog
			// (CLOSED_OPTION) falls to default and throws.
			switch (choice) {
			// continue
			case JOptionPane.YES_OPTION:
				return;
				// cancel
			default:
				throw new DifferentAttributesEncounteredException(
						"Different Attributes Encountered");
			}

		}

	}

}

package com.ibm.focus.gui.rqm;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.rqm.RQMExporter;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;

import java.awt.Frame;
import java.util.List;

import javax.swing.JOptionPane;

public class RQMExporterGUIStarter {

	/** Component which used as owner for modal dialog */
	private final Frame owner;
	private final CartesianProductModel model;
	private final List<Task> goodPath;
	private final List<Task> badPath;
	private final List<String> goodPathDescriptions;
	private final List<String> badPathDescriptions;


	/**
	 * Creates an exporter which should create test cases based on the pass no pass path
	 *
	 * @param owner
	 * @param model
	 * @param goodPath
	 * @param badPath
	 */
	public RQMExporterGUIStarter(
			Frame owner,
			final CartesianProductModel model,
			List<Task> goodPath,
			List<Task> badPath
			) throws LimitedVersionExceptions.LimitedExportException {
		// This form refuses to build when the license handler disables all exports, so the GUI is
		// never opened in that case.
		if(Registry.getLicenseHandler().disableAllExports()){
			throw new LimitedVersionExceptions.LimitedExportException(Registry.getLicenseHandler());
		}

		this.owner = owner;
		this.model = model;
		this.goodPath = goodPath;
		this.badPath = badPath;
		// No descriptions are given in this form, so null is passed on to RQMExporterGUI.
		this.goodPathDescriptions = null;
		this.badPathDescriptions = null;
	}

	/**
	 * Creates an exporter which should create test cases based on the pass no pass path
	 *
	 * @param owner
	 * @param model
	 * @param goodPath
	 * @param badPath
	 */
	public RQMExporterGUIStarter(
			Frame owner,
			final CartesianProductModel model,
			List<Task> goodPath,
			List<Task> badPath,
			List<String> goodPathDescriptions,
			List<String> badPathDescriptions) {
		this.owner = owner;
		this.model = model;
		this.goodPath = goodPath;
		this.badPath = badPath;
		this.goodPathDescriptions = goodPathDescriptions;
		this.badPathDescriptions = badPathDescriptions;
	}


	/** Starts the GUI for Exporting to RQM */
	public void startExporterGUI() {
		String rqmAuxDataFilesDir = model.getAuxDataFilesFolderPath();
		RQMExporter.ExportAs exportAs = null;

		Attributes modelAttributes = model.getAttributes();
		boolean hasFunctionalAttributes = false;
		boolean hasEnvAttributes = false;
		boolean allUnclassfiedAttributes = true;

		// Filter cases where the user has at least one of the attributes having an attrClass != NONE
		if ( rqmAuxDataFilesDir == null ) {
			// exportAs ends up as the kind of the last classified attribute. The loop stops with
			// an error as soon as both environment and non-environment classes have been seen.
			for ( int i = 0 ; i < modelAttributes.size() ; i++ ) {
				Attribute.AttributeClass attrClass = modelAttributes.get(i).getAttrClass();
				if ( attrClass != Attribute.AttributeClass.NONE ) {
					allUnclassfiedAttributes = false;
					if (attrClass == Attribute.AttributeClass.ENVIRONMENT_PRE_CONDITION) {
						hasEnvAttributes = true;
						exportAs = RQMExporter.ExportAs.TESTENVS;
					} else {
						hasFunctionalAttributes = true;
						exportAs = RQMExporter.ExportAs.TESTCASES;
					}
				}
				if(hasEnvAttributes && hasFunctionalAttributes) {
					GeneralExceptionHandler.showErrorMessageDialog(owner, "Currently cannot export to RQM test cases that contain both environment and non-environment attributes");
					return;
				}
			}
			// This also holds for a model with no attributes, so the user is asked in that case
			// too.
			if ( allUnclassfiedAttributes ) {
				String[] options = {"RQM Test Cases", "RQM Test Environments"};
				int userReply = JOptionPane.showOptionDialog(
						owner, // parent component
						"Export FoCuS test cases as:", // dialog message
						"Export Options", // title
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null, // icon
						options, // button label list
						null); // default button title
				// The reply is the index in options, so 0 is test cases and 1 is environments.
				// Closing the dialog gives CLOSED_OPTION, which cancels like any other reply.
				if ( userReply == 0 ) {
					exportAs = RQMExporter.ExportAs.TESTCASES;
				} else {
					if ( userReply == 1 ) {
						exportAs = RQMExporter.ExportAs.TESTENVS;
					} else {
						// Cancel export
						return;
					}
				}
			}
		} else {
			exportAs = RQMExporter.ExportAs.TERS;
		}

		// Create the GUI
		final RQMExporterGUI gui = new RQMExporterGUI(owner, model, goodPath, badPath, goodPathDescriptions, badPathDescriptions, exportAs);
		gui.setVisible(true);
	}
	
}

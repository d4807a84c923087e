/*
 * Builds a decision tree that explains which tasks of a Cartesian product model are legal, over
 * the attributes the user ticks, and opens it in a drill-down frame. The protected methods are
 * hooks for the superclass, which also supplies pruningThreshold and attOrderConstraintsHolder.
 * The attributeSelectionsPanel field stays null until getAttrSelectionPanel creates it, so that
 * method must run before createReport or getSelectedAttributesRelevantForOrderConstraints.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.utils.AttributeSelectionsPanel;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.reports.DecisionTree;
import com.ibm.focus.reports.ID3;
import com.ibm.focus.usage.UsageReportSender;

import java.awt.Cursor;
import java.awt.Frame;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * This dialog presents an option to create a decision tree for legal tasks
 */
@SuppressWarnings("serial")
public class LegalTasksDecisionTreeDialog extends DecisionTreeDialog {
	/** A component that chooses the attributes to include in the tree */
	private AttributeSelectionsPanel attributeSelectionsPanel;

	/**
	 * Constructor
	 * 
	 * @param owner
	 *            the owner of the dialog
	 * @param model
	 *            the model to work on
	 */
	public LegalTasksDecisionTreeDialog(Frame owner, CartesianProductModel model) throws ErrorMessageException {
		super(owner, model);
	}

	protected void createReport() {
		Cursor saveCursor = getCursor();
		Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
		// The wait cursor shows while the tree is built, and the finally block puts the saved
		// cursor back on every exit, including the early returns from the catch blocks.
		setCursor(waitCursor);
		DecisionTree dt = null;
		// The usage report is sent before the build, so attempts that fail are reported too.
		UsageReportSender.sendReport("Legal Tasks Decision Tree", model);
		try {
			// Only the user's selections are split on, while the full list of model attribute
			// names is passed as well, along with the order constraints from the superclass.
			dt = new DecisionTree(model, attributeSelectionsPanel.getSelections(), null, model.getAttributes()
			        .getNames(), pruningThreshold, null, attOrderConstraintsHolder.getAttrPartialOrder(), false, true);
		} catch (ErrorMessageException e) {
			e.showMessageDialog(this);
			return;
		} catch (IllegalArgumentException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			return;
		} catch (ID3.NotAFunctionException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this,
			        "Some tasks are partially legal, and can not be displayed as a decision tree.");
			return;
		} finally {
			setCursor(saveCursor);
		}

		// Reached only when the tree was built, because every failure returns first, and by then
		// the cursor has already been restored.
		new DrillDownFrame(dt, model.getParentProject(), new DecisionTreeCellRenderer(), true).setVisible(true);
	}

	protected JPanel getAttrSelectionPanel() throws ErrorMessageException {
		Attributes modelAttributes = model.getAttributes();
		// The panel is kept in a field because createReport and
		// getSelectedAttributesRelevantForOrderConstraints read its selections later.
		attributeSelectionsPanel = new AttributeSelectionsPanel(modelAttributes.getNames(), modelAttributes
		        .getDescriptions(), "Select attributes");
		return attributeSelectionsPanel;
	}

	protected JPanel getReportTypePanel() {
		return null;
	}

	protected List<String> getSelectedAttributesRelevantForOrderConstraints() {
		return attributeSelectionsPanel.getSelections();
	}
	
	protected JMenuItem getHelpMenuItem() {
		JMenuItem item = new JMenuItem("Legal Tasks Decision Tree Generation");
		item.addActionListener(new HelpItem("LegalTasksDecisionTreeReport", this));
		return item;
	}

	@Override
	protected Attributes getAttributesRelevantToOrderConstraints() {
		// This returns every model attribute, unlike the user's selections returned just above.
		return model.getAttributes();
	}
}

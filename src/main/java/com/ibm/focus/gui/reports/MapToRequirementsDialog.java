package com.ibm.focus.gui.reports;

import com.ibm.focus.gui.model.CartesianProductModelScreen;
import com.ibm.focus.gui.model.ExpressionPanel;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.cp.requirements.RequirementsTraceability;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * This class is used to display a mapping of requirements to combinations table.
 * It is used so the user can edit requirement IDs of combinations. Once the user is done with editing,
 * The selected requirements are returned by the dialog (and therefore saved).
 */
class MapToRequirementsDialog extends UIUtil.CenteredDialog {
	/**
	 * Stays null after Cancel, after closing the window, or when the editor value is the
	 * no-requirements-file marker. It is set only by approve.
	 */
	private SortedSet<String> newValue = null;
	private TableCellEditor requirementsEditor;
	private List<String> requirementsList;

	/**
	 * Class C'tor. Initializes a dialog to map requirements to a combination
	 * 
	 * @param parent
	 *            the dialog parent component
	 * @param selectedReq
	 *            The currently mapped(selected)  to the cell the dialog relates to
	 * @param requirements
	 *            A list containing all requirements from a requirements file
	 */
	MapToRequirementsDialog(Frame parent, Collection<String> selectedReq, List<String> requirements) {
		// The dialog is modal, so a caller that shows it blocks until OK or Cancel disposes it,
		// and can then read getRequirements.
		super(parent, "Map Requirements to Combinations", true);
        // Must be assigned before setRequirementsPanel runs, because that method builds the combo
        // box model from this list.
        this.requirementsList = requirements;

		Container cont = getContentPane();
		cont.add(new JLabel("Select requirements: "), BorderLayout.NORTH);
	
		// Add static requirements panel
        setRequirementsPanel(new ArrayList<String>(selectedReq));
	
    	// Panel to store the edit boxes
		int hgap = 200;
		int vgap = 200;
		JPanel boxesPanel = new JPanel();
        boxesPanel.add(new JLabel("Requirements"));
    	// The editor component comes from a throwaway JTable at row 0, column 0.
    	// requirementsEditor must already be set, which is why the panel is built first.
    	boxesPanel.add(requirementsEditor.getTableCellEditorComponent(new JTable(), 0, true, 0, 0), null);
		cont.add(boxesPanel);


		JPanel buttonsPanel = new JPanel();
		JButton okButton = new JButton("Ok");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				approve();
			}
		});
		buttonsPanel.add(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttonsPanel.add(cancelButton);
		cont.add(buttonsPanel, BorderLayout.SOUTH);

		this.setLocation(100, 100);
		pack();
	}
	
	/**
	 * Reads the editor's current value as text. The no-requirements-file marker leaves newValue
	 * null. Any other text is trimmed and parsed into a sorted set of requirement IDs.
	 */
	private void approve() {
		String selectedReqs = requirementsEditor.getCellEditorValue().toString();
		if(!selectedReqs.contentEquals(Attribute.AttributeRequirement.NO_REQ_FILE_IMPORTED.toString()))
			newValue = RequirementsTraceability.stringToRequirementsSet(selectedReqs.trim());
		dispose();
	}

	/**
	 * Returns null unless OK was pressed with a real selection.
	 */
	SortedSet<String> getRequirements() {
		return newValue;
	}
    
    /**
	 * This method is called to set the requirements panel, so that the user can view all requirements
	 * and select which he wants to map to a combination. currentSelectedReqIDArrList holds the
	 * requirement IDs that are currently selected.
	 */
    private void setRequirementsPanel(ArrayList<String> currentSelectedReqIDArrList){
        // The combo lists every entry of requirementsList. The selection manager starts from the
        // current selection, or from an empty list when that is null.
        final ExpressionPanel reqIDExpPanel = CartesianProductModelScreen.getreqIDExpPanel();
        DefaultComboBoxModel<String> reqIDComboBoxModel = new DefaultComboBoxModel<String>(requirementsList.toArray(new String[0]));
        final JComboBox<String> reqIDComboBoxButton = new JComboBox<String>(reqIDComboBoxModel);

		final ExpressionPanel.ComboValuesSelectionManager reqIDSelectionManager;
		if (currentSelectedReqIDArrList == null){
			reqIDSelectionManager = reqIDExpPanel.new ComboValuesSelectionManager(reqIDComboBoxButton, new ArrayList<>(), "", requirementsList);
		}
		else{
			reqIDSelectionManager = reqIDExpPanel.new ComboValuesSelectionManager(reqIDComboBoxButton, currentSelectedReqIDArrList, "", requirementsList);
		}
		final ExpressionPanel.MultiComboSelectionRendererStringList renderer = reqIDExpPanel.new MultiComboSelectionRendererStringList(reqIDSelectionManager);
		final ExpressionPanel.MultiComboSelectionEditor editor = reqIDExpPanel.new MultiComboSelectionEditor(reqIDSelectionManager);
		// The listener, renderer, editor and cell editor all share reqIDSelectionManager, so they
		// read and change one selection state.
		reqIDComboBoxButton.addActionListener(reqIDSelectionManager);
		reqIDComboBoxButton.setRenderer(renderer);
		reqIDComboBoxButton.setEditable(true);
		reqIDComboBoxButton.setEditor(editor);
        requirementsEditor = reqIDExpPanel.new MultiComboCellEditor(reqIDComboBoxButton, reqIDSelectionManager);
    }
}

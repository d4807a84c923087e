/*
 * Shows each requirement from the model's traceability data with its complexity, in a bordered
 * two-column table inside a non-resizable dialog. The constructor sends a usage report and then
 * builds the content with computeRequirementsPanel. That method gathers complexities in the same
 * order as the requirements, then adds a header row through createColumns and one row per
 * requirement through createTableContent.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.requirements.RequirementTraceability;
import com.ibm.focus.usage.UsageReportSender;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class RequirementsDisplayDialog extends UIUtil.CenteredDialog {
	
	private static final long serialVersionUID = -4070849034993012277L;

	private static final int COLUMNS_AMOUNT = 2;

	private static final int GRID_HORIZONTAL_GAP = 80;
	
	private static final int GRID_VERTICAL_GAP = 40;
	
	private CartesianProductModel model;
	
	private static final String MODEL_REQUIREMENTS = "Model Requirements";
	
	public RequirementsDisplayDialog(Frame owner, CartesianProductModel model) {
		super(owner);
		this.model = model;
		setTitle(MODEL_REQUIREMENTS);
		setResizable(false);
		
		UsageReportSender.sendReport(MODEL_REQUIREMENTS, model);
		
		getContentPane().setLayout(new BorderLayout());
		
		Box requirementsPanel = computeRequirementsPanel();
		getContentPane().add(requirementsPanel, BorderLayout.CENTER);
		
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		pack();
	}

	private Box computeRequirementsPanel() {
		Box factorsBox = new Box(BoxLayout.Y_AXIS);
	
		// The list must hold at least one entry, because its first element is read to tell whether
		// a requirements file was imported.
		List<String> requirements = model.getRequirementsTraceability()
				    .getRequirementsList();
		
		List<String> requirementsComplexities = new ArrayList<>();
		//If no Req file was imported the first req is NO_REQ_FILE_IMPORTED, otherwise the list holds the requirement ids
		if(!requirements.get(0).contentEquals(Attribute.AttributeRequirement.NO_REQ_FILE_IMPORTED.toString()))
		{
			for(String requirementName : requirements)
			{
				// Each id is looked up in the tracking map and cast, so the complexities stay
				// index-aligned with the requirements.
				String complexity = ((RequirementTraceability) model.getRequirementsTraceability().getRequirementsTracking()
												.get(requirementName))
												.getRequirementNode()
												.getComplexity();
				requirementsComplexities.add(complexity);
			}
		}
		else	//NO_REQ_FILE_IMPORTED, then attribute does not have a requirement. complexity list will have single empty member (won't print complexity)
			requirementsComplexities.add("");
        
        // The header row goes first, then a separator, then the data rows.
        createColumns(factorsBox);
        factorsBox.add(new JSeparator());
        createTableContent(factorsBox, requirements, requirementsComplexities);
        factorsBox.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        
        return factorsBox;
	}
	
	private void createTableContent(Box factorsBox, List<String> requirements, List<String> requirementsComplexities) {
		// Each index reads both lists, so there must be a complexity for every requirement, and in
		// the no-file case only one empty entry exists.
		for (int i = 0; i < requirements.size(); i++) {
            JPanel requirementsPanel = new JPanel(new GridLayout(1, COLUMNS_AMOUNT, GRID_HORIZONTAL_GAP, GRID_VERTICAL_GAP));
            
            JLabel requirementLabel = new JLabel(requirements.get(i), SwingConstants.CENTER);
            JLabel requirementComplexityLabel = new JLabel(requirementsComplexities.get(i), SwingConstants.CENTER);
           
            requirementsPanel.add(requirementLabel);
            requirementsPanel.add(requirementComplexityLabel);
            
            requirementsPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            factorsBox.add(requirementsPanel);
            factorsBox.add(new JSeparator());
        }
	}
	
	private void createColumns(Box factorsBox) {
		// The header grid has COLUMNS_AMOUNT + 1 = 3 cells while each row has 2, and with only two
		// labels added the third header cell stays empty.
		JPanel factorPanel = new JPanel(new GridLayout(1, COLUMNS_AMOUNT + 1, GRID_HORIZONTAL_GAP, GRID_VERTICAL_GAP));
        JLabel reqJLabel = setBigFontSize(new JLabel("Requirement", SwingConstants.CENTER));
        factorPanel.add(reqJLabel);
        JLabel complJLabel = setBigFontSize(new JLabel("Complexity", SwingConstants.CENTER));
        factorPanel.add(complJLabel);
        
        factorPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        factorsBox.add(factorPanel);
	}
	
	private JLabel setBigFontSize(JLabel label)
	{
		// A 12-point font becomes 18-point bold, and the cast truncates, so 13 gives 19.
		label.setFont(new Font(label.getFont().getFontName(), Font.BOLD, (int)(label.getFont().getSize() * 1.5)));
		return label;
	}
}

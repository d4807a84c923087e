/*
 * Shows a model's complexity report: a headline with the total classification, a header row, and
 * one row per factor giving its value, range and classification. Each classification is colored
 * green for "Low", dark red for "High" and yellow for anything else. The constructor sends a usage
 * report, builds the report box from model.getComplexity(), appends the button row to that box and
 * packs. Two buttons open further dialogs on the model's complexity, owned by the parent frame.
 * Close disposes only this dialog.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.ModelComplexity;
import com.ibm.focus.usage.UsageReportSender;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class ComputeComplexityDialog extends UIUtil.CenteredDialog {

	private static final long serialVersionUID = -68642153146876690L;
	private static final String MODEL_COMPLEXITY = "Model Complexity";
	protected CartesianProductModel model;
	protected Frame parentFrame;

	public ComputeComplexityDialog(Frame owner, CartesianProductModel model) {
		super(owner);
		setTitle(MODEL_COMPLEXITY);

		setResizable(false);

		// The report is sent before any content is built, and it uses the constructor argument
		// because the model field is not assigned yet.
		UsageReportSender.sendReport(MODEL_COMPLEXITY, model);
		
		this.model = model;
		// Kept so that the follow-up dialogs opened by the buttons are owned by the frame rather
		// than by this dialog.
		parentFrame = owner;
		getContentPane().setLayout(new BorderLayout());
		JPanel buttonPanel = buttonsPanel();
		Box complexityPanel = getComputeComplexityPanel();
		// The box uses a BoxLayout, which ignores the BorderLayout constraint, so the button panel
		// is simply appended below the last factor row.
		complexityPanel.add(buttonPanel, BorderLayout.CENTER);

		getContentPane().add(complexityPanel, BorderLayout.CENTER);
		// An empty menu bar is installed; nothing is added to it.
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		pack();
	}
	
	private JPanel buttonsPanel(){
		JPanel buttonPanel = new JPanel();
		JSeparator separator = new JSeparator();
		Box buttonBox = new Box(BoxLayout.X_AXIS);

		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.add(separator, BorderLayout.NORTH);

		buttonBox.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));
		
		JButton cancelButton = createCancleButton();
		
		JButton showMaximumOfRestrictionsButton = createShowMaximumOfRestrictionsButton();
		
		JButton showMaximumOfAttributesButton = createShowMaximumOfAttributesButton();

		// The buttons are placed left to right: attributes, restrictions, then Close. The whole
		// box sits at the panel's EAST edge, so the row is right-aligned under the separator.
		buttonBox.add(showMaximumOfAttributesButton);
		buttonBox.add(Box.createHorizontalStrut(5));
		buttonBox.add(showMaximumOfRestrictionsButton);
		buttonBox.add(Box.createHorizontalStrut(5));
		buttonBox.add(cancelButton);
		buttonPanel.add(buttonBox, BorderLayout.EAST);
		
		return buttonPanel;
	}

	private JButton createCancleButton() {
		JButton cancelButton = new JButton("Close");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		return cancelButton;
	}

	private JButton createShowMaximumOfRestrictionsButton() {
		JButton showMaximumOfRestrictionsButton = new JButton("Show restrictions with maximum number of attributes");
		showMaximumOfRestrictionsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// model.getComplexity() is called again on each click, so the dialog reflects the
				// model at click time, not at construction.
				RestrictionsWithMaximumAttributesDialog dialog = new RestrictionsWithMaximumAttributesDialog
					(parentFrame, model.getComplexity());
				dialog.setVisible(true);
			}
		});
		return showMaximumOfRestrictionsButton;
	}

	private JButton createShowMaximumOfAttributesButton() {
		JButton showMaximumOfAttributesButton = new JButton("Show attributes with maximum number of values");
		showMaximumOfAttributesButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AttributesWithMaximumValuesDialog dialog = new AttributesWithMaximumValuesDialog
					(parentFrame, model.getComplexity());
				dialog.setVisible(true);
			}
		});
		return showMaximumOfAttributesButton;
	}
	
	/**
	 * Matches exact strings: "Low" gives (0,128,0) and "High" gives (139,0,0). Every other string
	 * gives (204,204,0). classify must not be null because equals is called on it.
	 */
	private Color classifyColor(String classify){
		if( classify.equals("Low") )
			return new Color(0, 128, 0);
		else if( classify.equals("High") )
			return new Color(139, 0, 0);
		else
			return new Color(204, 204, 0);
		}
	
	/**
	 * Stacks the title, a separator, the column header, another separator and the factor rows. It
	 * is protected, so a subclass can replace the whole content while the constructor still
	 * appends the buttons.
	 */
	protected Box getComputeComplexityPanel() {
		ModelComplexity complexity = model.getComplexity();
		Box factorsBox = new Box(BoxLayout.Y_AXIS);
		List<String> factors = complexity.getFactorsRepresentations();
		List<String> ranges = complexity.getRanges();
		List<String> classifies = complexity.getClassifications();
		List<String> values = complexity.getFactorValues();

		createTitle(complexity, factorsBox);
		factorsBox.add(new JSeparator());
		createColumns(factorsBox);
		factorsBox.add(new JSeparator());
		createTableContent(factorsBox, factors, values, ranges, classifies);

		factorsBox.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		return factorsBox;
	}

	private void createTableContent(Box factorsBox, List<String> factors,
			List<String> values, List<String> ranges, List<String> classifies) {
		// The four lists are read at the same index i. The row count follows factors.size(), so
		// values, ranges and classifies need at least that many entries. An empty factors list
		// leaves only the header.
		for( int i = 0; i < factors.size(); i++ ){
			JPanel factorPanel = new JPanel(new GridLayout(1, 4));
			JLabel label = new JLabel(factors.get(i));
			JLabel value = new JLabel(values.get(i), SwingConstants.CENTER);
			JLabel classify = createClassifyLabelWithColor(classifies.get(i));
			factorPanel.add(label);
			factorPanel.add(value);
			// Cell order is factor, value, range, classification, which matches the header built
			// in createColumns.
			factorPanel.add(new JLabel(ranges.get(i), SwingConstants.CENTER));
			factorPanel.add(classify);
			factorsBox.add(factorPanel);
			factorsBox.add(new JSeparator());
		}
	}

	private void createColumns(Box factorsBox) {
		JPanel factorPanel = new JPanel(new GridLayout(1, 4));
		factorPanel.add(setBigFontSize(new JLabel("Factors")));
		factorPanel.add(setBigFontSize(new JLabel("Values", SwingConstants.CENTER)));
		factorPanel.add(setBigFontSize(new JLabel("Ranges", SwingConstants.CENTER)));
		factorPanel.add(setBigFontSize(new JLabel("Complexity", SwingConstants.CENTER)));
		factorsBox.add(factorPanel);
	}

	private void createTitle(ModelComplexity complexity, Box factorsBox) {
		JPanel factorPanel = new JPanel();
		factorPanel.setBackground(Color.WHITE);
		factorPanel.add(setLargeFontSize(new JLabel(
				"The Complexity is")));
		// The label already has a 1.5x bold font from createClassifyLabelWithColor, and
		// setLargeFontSize doubles the current size. For example, 12 becomes 18 and then 36.
		factorPanel.add(setLargeFontSize(createClassifyLabelWithColor(complexity
				.computeTotalComplexity())));

		factorsBox.add(factorPanel);
	}

	private JLabel setBigFontSize(JLabel label) {
		// The cast truncates: 12 gives 18, and 13 gives 19 rather than 19.5.
		label.setFont(new Font(label.getFont().getFontName(), Font.BOLD,
				(int)(label.getFont().getSize() * 1.5)));
		return label;
	}

	private JLabel setLargeFontSize(JLabel label) {
		label.setFont(new Font(label.getFont().getFontName(), Font.BOLD, label
				.getFont().getSize() * 2));
		return label;
	}
	
	private JLabel createClassifyLabelWithColor(String classifies) {
		JLabel classify = new JLabel(classifies, SwingConstants.CENTER);
		classify.setForeground(classifyColor(classifies));
		classify.setFont(new Font(classify.getFont().getFontName(), Font.BOLD, (int)(classify.getFont().getSize() * 1.5)));
		return classify;
	}
}

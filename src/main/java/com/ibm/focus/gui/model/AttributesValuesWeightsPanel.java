/*
 * Swing panel that shows each attribute of a cartesian product model as a radio button labelled
 * with its value weights, and lets the user edit the selected attribute's weights in a dialog or
 * load weights from an XML file. The panel listens to the model and rebuilds all buttons on every
 * model change. The exception is changes the panel triggers itself: it sets
 * weightsOriginatedModelChangeInProgress around its own model.changed() calls and retitles the
 * affected buttons directly. The dialog edits a local Integer array in which -1 marks a blank cell
 * and 1 is the default. It writes that array back to the attribute only when Ok is pressed.
 */
package com.ibm.focus.gui.model;

import com.ibm.focus.event.ModelEventListener;
import com.ibm.focus.gui.utils.FileDialogUtil;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.cp.AttributesValuesWeights;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.TableUtils;
import com.ibm.focus.utils.XmlUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A panel for representing the attributes and defining weights over their
 * values.
 */
@SuppressWarnings("serial")
public class AttributesValuesWeightsPanel extends JPanel implements
		ModelEventListener {

	private CartesianProductModel model;

	/**
	 * Reassigned in onModelChanged on every model event, including events raised by this panel's
	 * own edits, so later reads see the model's current attribute list.
	 */
	private CartesianProductAttributes attributes;

	/**
	 * addWeights casts this to JFrame, so it must be a JFrame whenever Define Weights is pressed.
	 */
	public final Window parentWindow;

	/**
	 * Name of the attribute whose button was last picked; set to the first attribute on each
	 * rebuild, or "" when there are no attributes.
	 */
	private String selectedAttributeForWeight;

	private JRadioButton selectedAttributeButtonForWeight;

	/**
	 * True while this panel is itself calling model.changed(); onModelChanged then skips the
	 * rebuild so the button selection survives.
	 */
	private boolean weightsOriginatedModelChangeInProgress = false;

	private ButtonGroup attributesGroup;

	private Box attributesPanel;

	public final static String WEIGHTS_EXTENSION_FULL = ".ctd.weights.xml";

	/**
	 * Attribute name to radio button, rebuilt with the buttons; importWeights uses it to retitle
	 * buttons without rebuilding them.
	 */
	private Map<String, JRadioButton> attributeWeightButtons;

	private final JButton weightsButton;

	/**
	 * Build a panel to display the attributes and their values, and to
	 * support defining weights over the values.
	 * 
	 * @param parent
	 *            used as a parent for dialogs
	 * @param model
	 *            a cartesian product model
	 */
	public AttributesValuesWeightsPanel(Window parent,
			final CartesianProductModel model) {
		super();
		this.parentWindow = parent;
		this.model = model;
		this.attributes = model.getAttributes();
		this.setLayout(new BorderLayout());
		attributesGroup = new ButtonGroup();
		attributesPanel = new Box(BoxLayout.Y_AXIS);
		buildAttributeButtons();
		this.add(new JScrollPane(attributesPanel), BorderLayout.CENTER);

		// set weights on an attribute
		JPanel weightsButtonsPanel = new JPanel();
		weightsButton = new JButton("Define Weights");
		weightsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addWeights(selectedAttributeForWeight,
						selectedAttributeButtonForWeight);
			}
		});

		// With no attributes there is nothing to select, so Define Weights starts disabled;
		// onModelChanged re-evaluates this.
		weightsButton.setEnabled(attributes.size() > 0);
		weightsButtonsPanel.add(weightsButton);
		weightsButtonsPanel.add(Box.createHorizontalStrut(10));
		JButton loadButton = new JButton("Load");
		loadButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				importWeights();
			}
		});
		weightsButtonsPanel.add(loadButton);
		this.add(weightsButtonsPanel, BorderLayout.SOUTH);

		this.add(new JLabel("Weights"), BorderLayout.NORTH);

		this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Registered last so a model event cannot reach a half-built panel.
		model.addModelEventListener(this);
	}
	/**
	 * Creates one radio button per attribute, in model order, and adds each to the button group,
	 * the box and the name map. The first button is selected and recorded as the current choice.
	 * Each button's listener updates the two selection fields that the Define Weights action
	 * reads.
	 */
	private void buildAttributeButtons() {
		this.attributeWeightButtons = new HashMap<String, JRadioButton>(
				attributes.size());
		this.selectedAttributeForWeight = attributes.size() > 0 ? attributes
				.get(0).getName() : "";
		for (int i = 0; i < attributes.size(); i++) {

			CartesianProductAttribute attr = attributes.get(i);

			final String attrName = attr.getName();
			// The title includes the current weights when the attribute has them, so a rebuild
			// keeps showing previously defined weights.
			final String buttonTitle = getWeightButtonTitle(attrName,
					attr.getSetOfValues(), attr.getValuesWeights());
			final JRadioButton attrButton = new JRadioButton(
					buttonTitle);
			if (i == 0) {
				selectedAttributeButtonForWeight = attrButton;
				attrButton.setSelected(true);
			} else {
				attrButton.setSelected(false);
			}
			attrButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					selectedAttributeForWeight = attrName;
					selectedAttributeButtonForWeight = attrButton;
				}
			});
			attributesGroup.add(attrButton);
			attributesPanel.add(attrButton);
			attributeWeightButtons.put(attrName, attrButton);
		}

		// Buttons may be added or removed after the panel is shown, so the layout is revalidated
		// here.
		repaint();
		validate();
	}

	/**
	 * Lets the user pick a weights file, applies it to the model as one self-originated change,
	 * then refreshes every button title. Parse, read or version errors are shown in an error
	 * dialog and leave the titles as they were.
	 */
	private void importWeights() {

		JFileChooser weightsFileChooser = new JFileChooser(model.getDir());
		weightsFileChooser.setDialogTitle("Select a file");
		// With the accept-all filter removed, only files matching the weights extension are
		// offered.
		weightsFileChooser.removeChoosableFileFilter(weightsFileChooser
				.getAcceptAllFileFilter());
		weightsFileChooser.addChoosableFileFilter(new CtdWeightsFileFilter());
		int returnVal = weightsFileChooser
				.showOpenDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File chosenFile = weightsFileChooser.getSelectedFile();
		Document doc;
		try {
			doc = XmlUtils.parseDocument(chosenFile);
			Element queryElement = doc.getDocumentElement();
			// The flag is reset in finally, so a failed read cannot leave onModelChanged
			// permanently suppressed.
			this.weightsOriginatedModelChangeInProgress = true;
			try {
				AttributesValuesWeights.readWeightsFromOldXML(queryElement, model);
				model.changed();
			} finally {
				this.weightsOriginatedModelChangeInProgress = false;
			}
			// The buttons were not rebuilt during this change, so their titles are updated here.
			// This iterates the attributes field that onModelChanged just refreshed.
			for (CartesianProductAttribute attr : attributes) {

				final String attrName = attr.getName();
				final JRadioButton attrButton = attributeWeightButtons
						.get(attrName);
				attrButton.setText(getWeightButtonTitle(attrName,
						attr.getSetOfValues(), attr.getValuesWeights()));
			}

		} catch (InvalidFileException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.toString());
		} catch (IOException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.toString());
		} catch (LimitedVersionExceptions.LimitedVersionException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.toString());
		}
	}

	/**
	 * Opens the weights dialog for the attribute chosen by radio button; the dialog updates both
	 * the model and this button's title itself.
	 */
	private void addWeights(String attrName, final JRadioButton attrButton) {
		ValuesWeightsDialog valuesDialog = new ValuesWeightsDialog(
				(JFrame) parentWindow, attrName, attrButton);
		valuesDialog.setVisible(true);
	}

	/** A dialog for defining weights on attribute's values */
	@SuppressWarnings("serial")
	private class ValuesWeightsDialog extends UIUtil.CenteredDialog {

		private final String attrName;

		private final JRadioButton attrButton;

		private final JTable valuesTable;

		private final ValuesTableModel valuesTableData;

		/**
		 * Parallel to values; 1 is the default, -1 means a cell blanked by Clear Weights.
		 */
		private final Integer[] weights;

		private final ArrayList<String> values;

		ValuesWeightsDialog(JFrame owner, String name,
				final JRadioButton button) {
			super(owner, "Define weights for the values of " + name, true);
			this.attrName = name;
			this.attrButton = button;

			CartesianProductAttribute attribute = attributes.get(attributes
					.getNameIndex(attrName));
			this.values = attribute.getSetOfValues();
			weights = new Integer[values.size()];
			// Existing weights are copied element by element, so edits stay local until Ok;
			// without weights every value starts at 1.
			if (attribute.hasValuesWeights()) {
				List<Integer> attrWeights = attribute.getValuesWeights();
				for (int i = 0; i < weights.length; i++) {
					weights[i] = attrWeights.get(i);
				}
			} else {
				Arrays.fill(weights, 1);
			}

			Container main = getContentPane();
			this.valuesTableData = new ValuesTableModel();
			valuesTable = new JTable(valuesTableData);
			main.add(new JScrollPane(valuesTable), BorderLayout.CENTER);
			JPanel buttonsPanel = new JPanel();
			JButton okButton = new JButton("Ok");
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Applies the table contents to the model, then closes the dialog.
					ValuesWeightsDialog.this.updateWeights();
					ValuesWeightsDialog.this.dispose();
				}
			});
			buttonsPanel.add(okButton);
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ValuesWeightsDialog.this.dispose();
				}
			});
			buttonsPanel.add(cancelButton);
			JButton clearButton = new JButton("Clear Weights");
			clearButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ValuesWeightsDialog.this.clearWeights();
				}
			});
			buttonsPanel.add(clearButton);
			main.add(buttonsPanel, BorderLayout.SOUTH);
			JMenuItem helpItem = new JMenuItem("Defining Weights");
			helpItem.addActionListener(new HelpItem("CTDWeights", this));
			JMenu helpMenu = new JMenu("Help");
			helpMenu.setMnemonic(KeyEvent.VK_H);
			helpMenu.add(helpItem);
			JMenuBar menuBar = new JMenuBar();
			menuBar.add(helpMenu);
			setJMenuBar(menuBar);
			this.pack();
		}

		/**
		 * Commits the table to the attribute. Each non-1 weight counts as a real weight and each
		 * -1 as a blank. A mix of the two is rejected: for example, [2, -1, 1] stops with an
		 * error. If no real weight exists, the attribute's weights are cleared. For example, [1,
		 * 1, 1] and [-1, -1] both clear, and [3, 1, 2] is stored.
		 */
		private void updateWeights() {

			// An edit still open in the table would otherwise not reach the weights array before
			// it is checked.
			TableUtils.stopEditing(valuesTable);

			// verify that either
			// weights are set for all the values of the attribute, or
			// weights are not set
			boolean emptyEncountered = false, weightEncountered = false;
			for (int weight : weights) {
				if (weight == -1) {
					emptyEncountered = true;
				} else if (weight != 1) {
					weightEncountered = true;
				}
				if (emptyEncountered && weightEncountered) {
					// someone has defined only a few weights for the values of
					// the current attribute; complain
					GeneralExceptionHandler.showErrorMessageDialog(this,
							"Weights must be defined for all values");
					return;
				}
			}

			CartesianProductAttribute attr = attributes
					.getAttributeByName(attrName);

			// Set so the model change below does not trigger a rebuild of the radio buttons; the
			// title of this one button is updated directly instead.
			weightsOriginatedModelChangeInProgress = true;

			if (weightEncountered) {
				try {
					attr.setValuesWeights(weights);
				} catch (IOException e) {
					GeneralExceptionHandler.showErrorMessageDialog(this,
							e.toString());
				} catch (LimitedVersionExceptions.LimitedVersionException e) {
					GeneralExceptionHandler.showErrorMessageDialog(this,
							e.toString());
				}

				// The title is built from the attribute's weights after the set call, so it shows
				// what the attribute actually holds.
				attrButton.setText(getWeightButtonTitle(attrName, values,
						attr.getValuesWeights()));
			} else {
				attr.clearWeights();
				attrButton.setText(attrName);
			}
			model.changed();
			weightsOriginatedModelChangeInProgress = false;

		}

		/**
		 * Blanks every weight (-1, displayed as an empty cell); pressing Ok afterwards clears the
		 * attribute's weights, because no real weight remains.
		 */
		private void clearWeights() {
			TableUtils.stopEditing(valuesTable);
			Arrays.fill(weights, -1);
			valuesTableData.fireTableDataChanged();
		}

		/**
		 * Two-column view over values and weights: column 0 shows the value and cannot be edited,
		 * column 1 shows the weight, blank when it is -1.
		 */
		private class ValuesTableModel extends AbstractTableModel {

			public ValuesTableModel() {

			}

			@Override
			public int getRowCount() {
				return values.size();
			}

			@Override
			public int getColumnCount() {
				return 2;
			}

			@Override
			public Object getValueAt(int row, int column) {
				switch (column) {
				case 0:
					return values.get(row);
				case 1:
					if (weights[row] == -1) {
						return "";
					} else {
						return weights[row];
					}
				default:
					throw new AssertionError();
				}
			}

			@Override
			public String getColumnName(int col) {
				switch (col) {
				case 0:
					return "Value";
				case 1:
					return "Weight";
				default:
					throw new AssertionError();
				}
			}

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				if (columnIndex == 1) {
					return true;
				} else {
					return false;
				}
			}

			/**
			 * Only integers above zero are stored: "5" sets the weight to 5, while "0", "-2",
			 * "abc" or a non-String value show an error and keep the previous weight.
			 */
			@Override
			public void setValueAt(Object value, int row, int col) {
				switch (col) {
				case 0:
					// not editable
					throw new AssertionError();
				case 1:
					Integer weight;
					try {
						weight = Integer.parseInt((String) value);
					} catch (ClassCastException e) {
						GeneralExceptionHandler.showErrorMessageDialog(
								ValuesWeightsDialog.this,
								"weight must be a positive integer");
						return;
					} catch (NumberFormatException e) {
						GeneralExceptionHandler.showErrorMessageDialog(
								ValuesWeightsDialog.this,
								"weight must be a positive integer");
						return;
					}
					if (weight <= 0) {
						GeneralExceptionHandler.showErrorMessageDialog(
								ValuesWeightsDialog.this,
								"weight must be a positive integer");
						return;
					}
					weights[row] = weight;
					break;
				default:
					throw new AssertionError();
				}
			}
		}
	}

	/**
	 * Builds a label such as "color    weights: red:2 blue:1" from parallel value and weight
	 * lists; with null weights it is just the attribute name.
	 */
	private String getWeightButtonTitle(String attrName, ArrayList<String> values, List<Integer> weights) {
		StringBuilder buttonTitle = new StringBuilder(attrName);
		if (weights != null) {
			buttonTitle.append("    weights:");
			for (int j = 0; j < values.size(); j++) {
				buttonTitle.append(String.format(" %s:%d", values.get(j), weights.get(j)));
			}
		}
		return buttonTitle.toString();
	}

	@Override
	public void onModelLoaded(Model model) {
		onModelChanged(model);
	}

	@Override
	public void onModelChanged(Model model) {
		// The cast assumes this listener is registered only on a cartesian product model.
		CartesianProductModel cpModel = (CartesianProductModel) model;
        // Taken again on every change: with counters the model returns a copy of its attributes.
        attributes = cpModel.getAttributes();
		// During this panel's own weight edits the buttons are left in place; otherwise all of
		// them are discarded and rebuilt from the fresh attributes.
		if (!weightsOriginatedModelChangeInProgress) {
			this.clearAttributeButtons();
			buildAttributeButtons();
			weightsButton.setEnabled(attributes.size() > 0);
		}
	}

	/**
	 * Detaches every current button from the group and the box; buildAttributeButtons then
	 * replaces the name map.
	 */
	private void clearAttributeButtons() {
		for (JRadioButton attrButton : attributeWeightButtons.values()) {
			attributesGroup.remove(attrButton);
			attributesPanel.remove(attrButton);
		}
	}

	@Override
	public void onModelSaved(Model model) {
	}

	/**
	 * File chooser filter that accepts only files with the weights extension.
	 */
	static class CtdWeightsFileFilter extends FileDialogUtil.ExtensionFileFilter {
		public CtdWeightsFileFilter() {
			super(WEIGHTS_EXTENSION_FULL, "CTD Weights file");
		}
	}
}

/*
 * Shows one check box per attribute name in a scroll pane, with All and Clear buttons to its left,
 * inside a titled border. The constructor builds the boxes through prepareTable, then checks
 * either the given indices or every box. The forced-selection constructor then disables the boxes
 * it names, and these stay checked because selectAll and reset only touch enabled boxes. Callers
 * read the state back as names, as whitespace-split name lists, or through the isPartial and
 * isEmpty flags. Registered listeners are called on every change event raised by any box.
 */
package com.ibm.focus.gui.utils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Graphical representation of attributes as a list of check boxes, with buttons for
 * selecting all or clearing the selection.
 */
public class AttributeSelectionsPanel extends JPanel {

	/**
	 * One box per attribute, in list order; a box's text is its attribute name, and every lookup
	 * by name matches against it.
	 */
	private JCheckBox[] boxes;
	int rowsNum;
	private final ArrayList<AttributeSelectionPanelListener> listeners = new ArrayList<AttributeSelectionPanelListener>();
	
	
	public void addAttributeSelectionPanelListener(AttributeSelectionPanelListener attributeSelectionPanelListener){
		listeners.add(attributeSelectionPanelListener);
	}
	
	public void removeAttributeSelectionPanelListener(AttributeSelectionPanelListener attributeSelectionPanelListener){
		listeners.remove(attributeSelectionPanelListener);
	}
	
	public AttributeSelectionsPanel(final ArrayList<String> attributeNames, final ArrayList<String> attributeDescriptions, String title) {
		this(attributeNames, attributeDescriptions, title, null);
	}

	/**
	 * A null selectedAttributesIndices checks every box; otherwise only the listed positions are
	 * checked.
	 */
	public AttributeSelectionsPanel(
			final ArrayList<String> attributeNames,
			final ArrayList<String> attributeDescriptions,
			String title,
			int[] selectedAttributesIndices) {
		super(new BorderLayout());

		// Must be set before prepareTable, which sizes the boxes array and its loop from rowsNum.
		rowsNum = attributeNames.size();

		JScrollPane tablePane = new JScrollPane(prepareTable(attributeNames, attributeDescriptions));

		JButton selectAllButton = new JButton("All");
		selectAllButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectAll();
			}
		});

		JButton resetButton = new JButton("Clear");
		resetButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				reset();
			}
		});

		Box buttonsPanel = new Box(BoxLayout.Y_AXIS);
		buttonsPanel.add(selectAllButton);
		buttonsPanel.add(resetButton);

		add(tablePane, BorderLayout.CENTER);
		add(buttonsPanel, BorderLayout.WEST);

		setBorder(BorderFactory.createTitledBorder(title));

		if (selectedAttributesIndices != null) {
			selectPart(selectedAttributesIndices);
		} else {
			selectAll();
		}
	}

	/**
	 * The delegated constructor has already checked all boxes, so disabling a box here freezes it
	 * in the checked state. Clear and All skip disabled boxes, but setSelections still changes
	 * them.
	 */
	public AttributeSelectionsPanel(final ArrayList<String> attributeNames, final ArrayList<String> attributeDescriptions, 
											List<String> forcedSelectedAttributes, String title) {
		this(attributeNames, attributeDescriptions, title);

		for (int i = 0; i<rowsNum; ++i) {
			if (forcedSelectedAttributes.contains(boxes[i].getText())) {
				boxes[i].setEnabled(false);
			}
		}
	}

	public List<String> getSelections() {

		List<String> selectionsVector = new ArrayList<String>(rowsNum);

		for (int i = 0; i < rowsNum; i++) {
			if (boxes[i].isSelected()) {
				selectionsVector.add(boxes[i].getText());
			}
		}

		return selectionsVector;
	}
	
	// Returns the selected names, each split on whitespace into a list of names.
	public List<List<String>> getSelectionLists() {

		List<List<String>> selectionsVector = new ArrayList<List<String>>(rowsNum);

		for (int i = 0; i < rowsNum; i++) {
			if (boxes[i].isSelected()) {
				String combination = boxes[i].getText();
				List<String> combList = new ArrayList<String>();
				if (combination.contains(" ")) {
					// For the text "a  b" the split gives ["a", "b"]. For " a b" the leading empty
					// token is dropped by the length check, leaving ["a", "b"].
					String[] names = combination.split("\\s+");
					for (String name : names) {
						if (name.length() != 0) {
							combList.add(name);
						}
					}
				} else {
					combList.add(combination);
				}
				selectionsVector.add(combList);
			}
		}

		return selectionsVector;
	}	

	/**
	 * @param selected
	 *            names of attributes that are selected
	 */
	public void setSelections(List<String> selected) {

		// Matching is by exact box text, and disabled boxes are updated too. Names in selected
		// with no matching box are ignored.
		for (int i = 0; i < rowsNum; i++) {
			
			if (selected.contains(boxes[i].getText())) {
				boxes[i].setSelected(true);
			} else {
				boxes[i].setSelected(false);
			}
		}
	}

	public void reset() {
		for (int i = 0; i < rowsNum; i++) {
			// Disabled (forced) boxes keep their current state.
			if (boxes[i].isEnabled()) {
				boxes[i].setSelected(false);
			}
		}
	}

	private void selectAll() {
		for (int i = 0; i < rowsNum; i++) {
			if (boxes[i].isEnabled()) {
				boxes[i].setSelected(true);
			}
		}
	}

	private void selectPart(int[] selectedIndices) {

		for (int i = 0; i < selectedIndices.length; i++) {
			boxes[selectedIndices[i]].setSelected(true);
		}
	}

	/**
	 * True as soon as one box is unchecked; with no boxes at all it returns false.
	 */
	public boolean isPartial() {

		for (JCheckBox box : boxes) {
			if (!box.isSelected()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * With no boxes at all this returns true.
	 */
	public boolean isEmpty() {

		for (JCheckBox box : boxes) {
			if (box.isSelected()) {
				return false;
			}
		}

		return true;
	}

	private Box prepareTable(final ArrayList<String> attributeNames, final ArrayList<String> descriptions) {
		Box panel = new Box(BoxLayout.Y_AXIS);
		boxes = new JCheckBox[rowsNum];
		// One shared listener for all boxes forwards each change event to every registered
		// listener. No listener can be registered before the constructor returns, so the initial
		// selection notifies nobody.
		ChangeListener changeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				for (AttributeSelectionPanelListener attributeSelectionPanelListener : listeners){
					attributeSelectionPanelListener.onSelectionChanged();
				}
			}
		};
		for (int i = 0; i < rowsNum; i++) {
			boxes[i] = new JCheckBox(attributeNames.get(i));
			// With a non-null list, descriptions needs at least rowsNum entries; null or empty
			// entries leave that box without a tooltip.
			if (descriptions != null) {
				String desc = descriptions.get(i);
				if (desc != null && desc.length() > 0) {
					boxes[i].setToolTipText(UIUtil.createPrettyTooltip(desc));
				}
			}
			boxes[i].addChangeListener(changeListener);
			panel.add(boxes[i]);
		}
		return panel;
	}
}

/*
 * Shared base for the decision tree and decision table setup dialogs. It stacks a pruning slider,
 * a subclass-supplied attribute selection panel, an optional report type panel and a button row,
 * then adds a Help menu built from the subclass's item. The constructor calls several abstract
 * hooks before any subclass constructor body or field initializer has run, so those hooks must not
 * depend on subclass fields. Create Report first runs checkOrderConstraints and calls createReport
 * only if that check passes.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.cp.CartesianProductModel;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class handles features that are common for all decision trees (in FoCuS, decision trees and decision tables). 
 */
abstract class DecisionTreeDialog extends UIUtil.CenteredDialog
{
    /**
     * Taken from the model once at construction; later changes to the model are not re-read here.
     */
    protected Attributes							attributes;
    protected final AttributeOrderConstraintsHolder	attOrderConstraintsHolder;
    protected final CartesianProductModel			model;	
    
    // Pruning

    protected int pruningThreshold = 0;
    /**
     * The slider runs from 0 to 50. It starts from pruningThreshold, which is already 0 because
     * field initializers run in declaration order.
     */
    private JSlider pruningSlider = new JSlider(0, 50, pruningThreshold);
    /**
     * The field is 4 columns wide, which fits the longest text, "50%".
     */
    private JTextField pruningField = new JTextField(Integer.toString(pruningThreshold) + '%', 4);



    /**
     * Constructor
     */
    DecisionTreeDialog(Frame owner, CartesianProductModel model) throws ErrorMessageException
    {
        super(owner);
        setTitle("Prepare decision tree report");
        this.model = model;
        attributes = model.getAttributes();
        Container main = getContentPane();
        main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));

        // Pruning panel
        JPanel pruningPanel = new JPanel();
        pruningPanel.add(pruningSlider);
        pruningPanel.add(pruningField);
        pruningPanel.setBorder(BorderFactory.createTitledBorder("Select pruning level (%) "));
        main.add(pruningPanel);
        
        // Selected attributes
        JPanel attSelectionPanel = getAttrSelectionPanel();
        main.add(attSelectionPanel);
        
        JPanel legalInputsPanel = getReportTypePanel();
        // A subclass may return null to omit the report type section.
        if(legalInputsPanel != null){
        	main.add(legalInputsPanel);
        }
        
        JButton createButton = new JButton("Create Report");
        createButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // If the check fails, including when the user declines the confirmation, no report
                // is created.
                if (!checkOrderConstraints()) return;
                createReport();
            }
        });

        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {dispose();}
        });
        
        // Inter-attribute constraints list
        attOrderConstraintsHolder = new AttributeOrderConstraintsHolder(this, model, getAttributesRelevantToOrderConstraints(), 
                                                                            KeyEvent.VK_O);

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.add(createButton);
        buttonsPanel.add(closeButton);
        buttonsPanel.add(attOrderConstraintsHolder.button);
        main.add(buttonsPanel);
        
        // The field is read-only, so it can only change through the slider listener.
        pruningField.setEditable(false);
        pruningSlider.addChangeListener(new ChangeListener()
            {
                @Override
                public void stateChanged(ChangeEvent e)
                {
                    // Keeps pruningThreshold in step with the slider, so subclasses read the
                    // current level in createReport. For example, moving the slider to 25 stores
                    // 25 and shows "25%".
                    pruningThreshold = pruningSlider.getValue();
                    pruningField.setText(Integer.toString(pruningThreshold) + '%');
                }
            });

        JMenuItem ddHelpItem = getHelpMenuItem();
        
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        helpMenu.add(ddHelpItem);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);

        pack();
        
    } // Constructor
    
    
    protected abstract Attributes getAttributesRelevantToOrderConstraints();
    protected abstract JMenuItem getHelpMenuItem();
    protected abstract JPanel getReportTypePanel();
    protected abstract JPanel getAttrSelectionPanel() throws ErrorMessageException;
    protected abstract void createReport();
    protected abstract List<String> getSelectedAttributesRelevantForOrderConstraints();

	/**
	 * Returns true when no partial order exists or when every attribute named in one is selected.
	 * Otherwise it returns the user's answer to a single confirmation, no matter how many
	 * attributes are missing.
	 */
	protected boolean checkOrderConstraints()
	{
        Map<String, Set<String>> partialOrder = attOrderConstraintsHolder.getAttrPartialOrder();
        Set<String> constrAttrs = new HashSet<String>();
        
        // Check if the attributes that are used in order constraints are also selected for the tree
        if (partialOrder == null) return true;
        
        // Make a list of input attributes that have order constraints, check that all of them are selected 
        for (Map.Entry<String, Set<String>> entry : partialOrder.entrySet())
        {
            // Both sides of each constraint count. For example, {A -> {B, C}} yields the set {A,
            // B, C}, and duplicates collapse in the HashSet.
            constrAttrs.add(entry.getKey());
            constrAttrs.addAll(entry.getValue());
        }
        
        for (String constrAttr : constrAttrs)
        {
            // The selected list is fetched again on each iteration. Membership is tested by exact
            // string match.
            if (getSelectedAttributesRelevantForOrderConstraints().contains(constrAttr))
            {
                // This attribute is selected
            }
            else
            {
                // There's a constrained input-attribute that wasn't selected - ask the user if it's okay not to select it
                return GeneralExceptionHandler.confirm(this, "There are order constraints on input attributes that are not selected");
            } // if not selected
        } // while iterating over the constrained input attributes

        // Reached when every constrained attribute is selected, or when the partial order map is
        // empty.
        return true;
	} // checkOrderConstraints    
    
} // class DecisionTreeDialog

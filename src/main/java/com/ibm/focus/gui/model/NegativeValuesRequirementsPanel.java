/*
 * Builds the bad path requirements box, where the user picks automatic negative coverage
 * requirements or a manual list. The manual list is edited through a
 * NegativeCoverageRequirementsPanel that shares this panel's table model. The radio buttons toggle
 * the manual panel and call updateNegativeAutoCoverageGoals, which stores the auto flag in the
 * model's NegativeCoverageRequirementsAlternatives. Edits are pushed to the model with
 * model.changed(), and the panel also listens to that model. Two flags stop the loop: one
 * suppresses table events fired while onModelChanged runs, the other suppresses table refreshes
 * for changes that started here.
 */
package com.ibm.focus.gui.model;

import com.ibm.focus.event.ModelEventListener;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.NegativeCoverageRequirementsAlternatives;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class NegativeValuesRequirementsPanel extends Box implements ModelEventListener
{
    /**
     * Its selection is compared with the stored auto flag to tell a real switch from a repeated
     * click.
     */
    private final JRadioButton autoNegValsRequirementsButton;
    /**
     * Shared with manualReqPanel and backed by the model's negative requirements list, so edits in
     * the manual panel arrive here as table events.
     */
    private final CoverageRequirementsPanel.CoverageRequirementsTableModel tableData;
    private NegativeCoverageRequirementsAlternatives negativeCoverageRequirements;
    
    /**
     * True only while onPanelNegCovRequirementsChanged is inside model.changed(). onModelChanged
     * then skips refiring the table.
     */
    private boolean negCovReqsOriginatedModelChangeInProgress = false;
  
    /**
     * True while onModelChanged runs, so table events it fires are not pushed back to the model.
     */
    private boolean modelChangedInProgress = false;

    private CartesianProductModel model;
    private final NegativeCoverageRequirementsPanel manualReqPanel;
    private final JRadioButton manualRequirementsButton;
    
    // *****************************************************************************************************************
    // CONSTRUCTORS
    // *****************************************************************************************************************
    public NegativeValuesRequirementsPanel(CartesianProductModel model, JFrame owner)
    {
        super(BoxLayout.Y_AXIS);
        
        this.model = model;
        
        // creating common data structures and panels:
        this.negativeCoverageRequirements = model.getNegativeCoverageRequirementsAlternatives();
        
        tableData = new CoverageRequirementsPanel.CoverageRequirementsTableModel(negativeCoverageRequirements.getNegativeCoverageRequirements(), CoverageRequirements.COV_REQS_BADPATH_COLUMNS, true);
        // Every table change, including rows added or edited in the manual panel, is forwarded to
        // the model unless onModelChanged fired it.
        tableData.addTableModelListener(new TableModelListener(){
			@Override
			public void tableChanged(TableModelEvent e) {
				onPanelNegCovRequirementsChanged();
			}
        });
        
        JPanel badPathBox = new JPanel(new GridBagLayout());
        ButtonGroup badPathGroup = new ButtonGroup();

        badPathBox.setBorder(BorderFactory
                .createCompoundBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0), BorderFactory.createEtchedBorder()));
        badPathBox.setAlignmentX(Component.LEFT_ALIGNMENT);

        autoNegValsRequirementsButton = new JRadioButton("Automatic coverage requirements for bad path (cover all negative combinations)");
        // The auto and manual buttons share one ButtonGroup and start from the same stored flag,
        // so exactly one of them is selected.
        autoNegValsRequirementsButton.setSelected(negativeCoverageRequirements.isAutoCoverageRequirements());
        badPathGroup.add(autoNegValsRequirementsButton);
        GridBagConstraints autoConstr = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
        badPathBox.add(autoNegValsRequirementsButton, autoConstr);

        manualRequirementsButton = new JRadioButton("Manual coverage requirements for bad path");
        manualRequirementsButton.setSelected(!negativeCoverageRequirements.isAutoCoverageRequirements());
        badPathGroup.add(manualRequirementsButton);
        GridBagConstraints manualConstr = new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
        badPathBox.add(manualRequirementsButton, manualConstr);

        // Passing true means the dialog's addRequirement, given this CartesianProductModel, starts
        // a LegalCombinationsComputer instead of notifying listeners directly.
        manualReqPanel = new NegativeCoverageRequirementsPanel(model, tableData, owner, "Interaction level", true);
        manualReqPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0), 
                                                                             BorderFactory.createEtchedBorder()));
        GridBagConstraints manualReqConstr = new GridBagConstraints(0, 2, 1, 1, 1.0, 0, GridBagConstraints.WEST, 
                                                                        GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 0), 0, 0);
        // The manual list can be edited only in manual mode.
        manualReqPanel.setEnabled(!negativeCoverageRequirements.isAutoCoverageRequirements());
        badPathBox.add(manualReqPanel, manualReqConstr);

        autoNegValsRequirementsButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Disabling happens before the check. If the user then declines the switch,
                // updateNegativeAutoCoverageGoals enables the panel again.
                manualReqPanel.setEnabled(false);
                updateNegativeAutoCoverageGoals();
            }
        });
        
        manualRequirementsButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                manualReqPanel.setEnabled(true);
                updateNegativeAutoCoverageGoals();
            }
        });
        
        // Manual mode is offered only when the model has negative combinations. onModelChanged
        // checks this again on every change.
        manualRequirementsButton.setEnabled(!model.getNegativeCombinations().isEmpty());

        add(badPathBox);
        
        setAlignmentX(Component.LEFT_ALIGNMENT);
        setBorder(BorderFactory.createTitledBorder("Select bad path requirements"));
        model.addModelEventListener(this);        
    }

    void updateNegativeAutoCoverageGoals()
    {
        boolean oldIsAuto = negativeCoverageRequirements.isAutoCoverageRequirements();
        // Clicking the button that is already selected fires this action but changes nothing.
        if(oldIsAuto == autoNegValsRequirementsButton.isSelected())
        {
            // nothing to do! No change!
            return;            
        }

        // If we switch to 'automatic coverage requirements for bad path' (i.e., oldIsAuto == false)
        //      and there are requirements already specified in the table
        // => ask the user if he/she is sure to do the change and to lose his/her current requirements.
        if( !oldIsAuto && 
            (autoNegValsRequirementsButton.isSelected()) &&
            !negativeCoverageRequirements.getNegativeCoverageRequirements().isEmpty() 
          )
        {
            // The confirmation appears only when switching from manual to auto with a non-empty
            // list. Switching to manual, or from an empty list, needs no confirmation.
            int userReply = JOptionPane.showOptionDialog(this,
                "Are you sure you want to switch to automatic coverage requirements? Manual requirements will be lost.",
                "Switch to Automatic Coverage Requirements for Bad Path", 
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
            
            // Any answer but Yes, including closing the prompt, restores the manual selection and
            // returns before the stored flag is touched.
            if(userReply != JOptionPane.YES_OPTION)
            {
                // reset the panel content
                manualReqPanel.setEnabled(true);
                manualRequirementsButton.setSelected(true);
                autoNegValsRequirementsButton.setSelected(false);
                return;
            }
        }
        
        // otherwise we already know that we are switching... 
        negativeCoverageRequirements.setAutoCoverageRequirements(autoNegValsRequirementsButton.isSelected());
        if(autoNegValsRequirementsButton.isSelected())
        {
            // This event also reaches the table listener above, which calls
            // onPanelNegCovRequirementsChanged. The call after this block then runs it a second
            // time.
            tableData.fireTableDataChanged();
        }
        
        // now propagate the model update:
        onPanelNegCovRequirementsChanged();
    }
    
    private void onPanelNegCovRequirementsChanged()
    {
        // Breaks the loop in which onModelChanged refires the table, the table listener calls
        // model.changed(), and the model calls onModelChanged again.
        if(modelChangedInProgress)
        {
            return;
        }
        
        // Set around model.changed() so that any onModelChanged call made during it leaves the
        // table alone.
        negCovReqsOriginatedModelChangeInProgress = true;
        model.changed();
        negCovReqsOriginatedModelChangeInProgress = false;
    }
    
    // *****************************************************************************************************************
    // IMPLEMENTING ModelEventListener INTERFACE
    // *****************************************************************************************************************
    @Override
    public void onModelLoaded(Model model)
    {
        // A loaded model is handled exactly like a changed one.
        onModelChanged(model);    
    }

    @Override
    public void onModelChanged(Model model_)
    {
        // Set before fireTableDataChanged below, so the resulting table events return early in
        // onPanelNegCovRequirementsChanged.
        modelChangedInProgress = true;
        
        CartesianProductModel cpModel = (CartesianProductModel)model_;
        // get the negative coverage requirements from the model:
        if(cpModel.getNegativeCoverageRequirementsAlternatives() != null && negativeCoverageRequirements == null)
        {
            this.negativeCoverageRequirements = cpModel.getNegativeCoverageRequirementsAlternatives();
        }
        
        manualRequirementsButton.setEnabled(!cpModel.getNegativeCombinations().isEmpty());
       
        // if change model was not initiated by NegativeCovReqs, then update the panel data:
        if(!negCovReqsOriginatedModelChangeInProgress)
        {
            // Refreshes the table only for changes made elsewhere.
            tableData.fireTableDataChanged();
        }
        modelChangedInProgress = false;
    }
    
    @Override
    public void onModelSaved(Model model)
    {
        // do nothing 
    }

}

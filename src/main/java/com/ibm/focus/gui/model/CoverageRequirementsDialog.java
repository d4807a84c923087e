/*
 * Lays out a modal "Select coverage requirements" dialog for adding or editing coverage
 * requirements. It builds a labelled area at the top whose buttonPanel is left for subclasses to
 * fill, a bottom row of buttons, and a Help menu. Subclasses supply addRequirement and
 * updateRequirement. In add mode, "Add" calls addRequirement and "Close" disposes the dialog. In
 * edit mode, "Ok" disposes only when updateRequirement returns true, and "Cancel" disposes.
 * LegalCombinationsComputer builds a CoverageRequirements on its own thread and passes it to each
 * registered listener.
 */
package com.ibm.focus.gui.model;

import com.ibm.focus.gui.utils.GraphicalProgressMonitor;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CoverageRequirement;
import com.ibm.focus.model.cp.CoverageRequirements;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

abstract class CoverageRequirementsDialog extends UIUtil.CenteredDialog {

    Vector<Integer> goals;
    JComboBox<Integer> coverageGoalField;
    Model model;
    Attributes attributes;
    /**
     * Captured at construction and passed unchanged to addRequirement or updateRequirement on each
     * click.
     */
    private boolean computeValueCombinations;
    private JButton addButton;
    private JButton editButton;
    JPanel buttonPanel;
    JPanel coverPanel;
    GraphicalProgressMonitor progressListener = null;
    /**
     * LegalCombinationsComputer calls these listeners on its own thread, not on the thread that
     * registered them.
     */
    final ArrayList<CoverageRequirementListener> listeners = new ArrayList<>();

    public interface CoverageRequirementListener {
        void onRequirementAdded(CoverageRequirements reqs);
        void onRequirementUpdated(CoverageRequirement req);
    }

    abstract void addRequirement(boolean computeValueCombinations);
    
    abstract boolean updateRequirement(boolean computeValueCombinations);

    /**
     * The four-argument constructors open the dialog in add mode, with editMode false.
     */
    CoverageRequirementsDialog(JDialog owner, Model model, String ownerComboBoxName,
            boolean loadInstances) {
        this(owner, model, ownerComboBoxName, loadInstances, false);
    }

    CoverageRequirementsDialog(JFrame owner, Model model, String ownerComboBoxName,
            boolean loadInstances) {
        this(owner, model, ownerComboBoxName, loadInstances, false);
    }

    CoverageRequirementsDialog(JDialog owner, Model model, String ownerComboBoxName,
            boolean loadInstances, boolean editMode) {
        super(owner, "Select coverage requirements", true);
        init(model, ownerComboBoxName, loadInstances, editMode);

        // Created after init, so the monitor is still null while the layout is being built.
        progressListener = new GraphicalProgressMonitor(this);
    }

    CoverageRequirementsDialog(JFrame owner, Model model, String ownerComboBoxName,
            boolean computeValueCombinations, boolean editMode) {
        super(owner, "Select coverage requirements", true);
        init(model, ownerComboBoxName, computeValueCombinations, editMode);

        progressListener = new GraphicalProgressMonitor(this);
    }

    /**
     * editMode decides the pair of bottom buttons: Add/Close or Ok/Cancel. pack() runs last, after
     * the menu bar is set, so the dialog is sized to all of its components.
     */
    private void init(Model model, String ownerComboBoxName, boolean computeValueCombinations, boolean editMode) {
        this.model = model;
        this.attributes             = model.getAttributes();
        this.computeValueCombinations = computeValueCombinations;

        Container main = getContentPane();

        coverPanel = new JPanel();
        coverPanel.add(new JLabel( ownerComboBoxName ));
        buttonPanel = new JPanel();
        coverPanel.add( buttonPanel );
        coverPanel.setBorder( BorderFactory.createEtchedBorder() );
        main.add( coverPanel, BorderLayout.NORTH );

        JPanel buttonsPanel = new JPanel();
        if (!editMode){
            addButton = new JButton("Add");
            addButton.addActionListener(new ActionListener() {
        
                public void actionPerformed(ActionEvent e) {
                    addRequirement(computeValueCombinations);
                }
            });
            buttonsPanel.add(addButton);
        } else {
            editButton = new JButton("Ok");
            editButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The dialog stays open when updateRequirement returns false, so the user can
                    // correct the input.
                    if (updateRequirement(computeValueCombinations)) {
                        dispose();
                    }
                }
            });
            
            buttonsPanel.add(editButton);
        }
       
        // the close/cancel button
        JButton closeButton;
        if (!editMode){
        	closeButton = new JButton("Close");
        } else {
        	closeButton = new JButton("Cancel");
        }
        closeButton.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        buttonsPanel.add(closeButton);
            
            
            main.add(buttonsPanel, BorderLayout.SOUTH);

            // the Help Menu
            JMenuItem helpItem = new JMenuItem("Adding Requirements");
            helpItem.addActionListener(new HelpItem("CTDRequirements", this));
            JMenu helpMenu = new JMenu("Help");
            helpMenu.setMnemonic(KeyEvent.VK_H);
            helpMenu.add(helpItem);
            // the Menu Bar
            JMenuBar menuBar = new JMenuBar();
            menuBar.add(helpMenu);
            setJMenuBar(menuBar);

            pack();
    }

    /**
     * Each instance computes one requirement. The model must be a CartesianProductModel, or the
     * cast in run throws ClassCastException.
     */
    class LegalCombinationsComputer extends Thread {
        private final CoverageRequirement req;
        
        LegalCombinationsComputer( CoverageRequirement req){
           this.req = req;
        }

        @Override
        public void run(){
            
            CoverageRequirements reqs = new CoverageRequirements( req, (CartesianProductModel) CoverageRequirementsDialog.this.model);
            
            // Each registered listener receives the same CoverageRequirements instance, in
            // registration order.
            for( CoverageRequirementListener listener : CoverageRequirementsDialog.this.listeners ){
                listener.onRequirementAdded( reqs );
            }
        }
    }

    public void addCoverageRequirementListener( CoverageRequirementListener coverageRequirementListener ){
        listeners.add( coverageRequirementListener);
    }

    void removeCoverageRequirementListener( CoverageRequirementListener coverageRequirementListener ){
        listeners.remove( coverageRequirementListener);
    }

    
}

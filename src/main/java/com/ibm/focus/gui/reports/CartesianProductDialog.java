/*
 * Lets the user choose which model attributes and counters to include and which tasks to keep
 * (all, legal or illegal, optionally with partial ones), then builds a Cartesian product report
 * and opens it in its own window. The radio buttons, checkboxes and selection-panel callbacks keep
 * the `type` field current, so building the report only reads fields. The report is built on a
 * separate thread from the current selections, the model, the report type and the "ChunkSize"
 * preference. Because the dialog listens to the model, a change or load rebuilds both selection
 * panels from the new attributes.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.event.ModelEventListener;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.model.CartesianProductModelScreen;
import com.ibm.focus.gui.utils.AttributeSelectionPanelListener;
import com.ibm.focus.gui.utils.AttributeSelectionsPanel;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.LicenseConfirmer;
import com.ibm.focus.gui.utils.PreferencesHandler;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.reports.CartesianProductReport;
import com.ibm.focus.usage.UsageReportSender;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog class that prepares the data for display as a Cartesian product view
 */
public class CartesianProductDialog extends UIUtil.CenteredDialog implements AttributeSelectionPanelListener, ModelEventListener {
    // BEGIN widgets
    private final JRadioButton allButton = new JRadioButton("Show entire Cartesian product", true);
    private final JRadioButton legalButton = new JRadioButton("Show LEGAL tasks only", false);
    private final JRadioButton illegalButton = new JRadioButton("Show ILLEGAL tasks only", false);
    private final JCheckBox includePartiallyLegal = new JCheckBox("Including partially legal");
    private final JCheckBox includePartiallyIllegal = new JCheckBox("Including partially illegal");
    private AttributeSelectionsPanel attributeSelectionsPanel;
    private final JButton createButton;

    // END widgets
    private final CartesianProductModel model;
    /**
     * Report filter passed to the report builder. The widget listeners update it as they fire, so
     * it always matches the visible choices; it starts as ALL, matching the initially selected
     * `allButton`.
     */
    private CartesianProductReport.ReportType type = CartesianProductReport.ReportType.ALL;

    /**
     * Built even when the model has no counters; it is then never shown, but its selections are
     * still read when the report is built.
     */
    private AttributeSelectionsPanel auxAttributesSelectionPanel;

    private JPanel filteringNotePanel;
    private CartesianProductModelScreen.CPReportCombinationsType combinationsType;
    /**
     * Holds the most recently opened report window; each build replaces it.
     */
    private JFrame reportFrame;

    /**
     * Constructor
     *
     * @param owner            owner for modal
     * @param model            model on which to operate
     * @param combinationsType the type of combinations to present in the table
     */
    public CartesianProductDialog(Frame owner, CartesianProductModel model,
                                  CartesianProductModelScreen.CPReportCombinationsType combinationsType) {
        super(owner);
        this.setTitle("Prepare Cartesian product view");
        this.model = model;
        // Registers the dialog for the model change, save and load callbacks handled at the end of
        // the class.
        this.model.addModelEventListener(this);
        this.combinationsType = combinationsType;
        Box topPanel = new Box(BoxLayout.X_AXIS);
        Box mainPanel = new Box(BoxLayout.Y_AXIS);

        ButtonGroup reportTypes = new ButtonGroup();
        allButton.setMnemonic(KeyEvent.VK_C);
        allButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clearing both checkboxes does not overwrite `type`, because their change
                // listeners act only while the matching radio button is selected.
                type = CartesianProductReport.ReportType.ALL;
                includePartiallyLegal.setSelected(false);
                includePartiallyIllegal.setSelected(false);
            }
        });
        legalButton.setMnemonic(KeyEvent.VK_G);
        legalButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Going from ILLEGAL to LEGAL while "partially legal" is still ticked gives
                // LEGAL_PARTIALLY at once. Clearing the illegal checkbox afterwards leaves `type`
                // alone, since `illegalButton` is no longer selected.
                if (includePartiallyLegal.isSelected()) {
                    type = CartesianProductReport.ReportType.LEGAL_PARTIALLY;
                } else {
                    type = CartesianProductReport.ReportType.LEGAL;
                }
                includePartiallyIllegal.setSelected(false);
            }
        });

        illegalButton.setMnemonic(KeyEvent.VK_I);
        illegalButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (includePartiallyIllegal.isSelected()) {
                    type = CartesianProductReport.ReportType.ILLEGAL_PARTIALLY;
                } else {
                    type = CartesianProductReport.ReportType.ILLEGAL;
                }
                includePartiallyLegal.setSelected(false);
            }
        });
        // Both checkboxes start disabled. `onSelectionChanged` enables them only while the
        // attribute selection is partial.
        includePartiallyLegal.setEnabled(false);
        // Handles ticking or unticking the checkbox after "legal" is already chosen. Example: with
        // LEGAL selected, ticking it gives LEGAL_PARTIALLY and unticking it gives LEGAL back; with
        // ALL selected, `type` stays ALL.
        includePartiallyLegal.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (legalButton.isSelected()) {
                    if (includePartiallyLegal.isSelected()) {
                        type = CartesianProductReport.ReportType.LEGAL_PARTIALLY;
                    } else {
                        type = CartesianProductReport.ReportType.LEGAL;
                    }
                }
            }
        });
        includePartiallyIllegal.setEnabled(false);
        includePartiallyIllegal.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (illegalButton.isSelected()) {
                    if (includePartiallyIllegal.isSelected()) {
                        type = CartesianProductReport.ReportType.ILLEGAL_PARTIALLY;
                    } else {
                        type = CartesianProductReport.ReportType.ILLEGAL;
                    }
                }
            }
        });
        // Putting the three buttons in one group makes their selection exclusive. The checkbox
        // listeners rely on this when they test `isSelected` on their radio button.
        reportTypes.add(allButton);
        reportTypes.add(legalButton);
        reportTypes.add(illegalButton);

        JPanel reportTypePanel = new JPanel(new GridBagLayout());
        // One column with five rows, all anchored west. The left inset of 20 on rows 2 and 4
        // indents each checkbox under its radio button.
        GridBagConstraints constrains0 = new GridBagConstraints(0, 0, 1, 1, 0., 0., GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0);

        GridBagConstraints constrains1 = new GridBagConstraints(0, 1, 1, 1, 0., 0., GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0);

        GridBagConstraints constrains2 = new GridBagConstraints(0, 2, 1, 1, 0., 0., GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(2, 20, 2, 2), 0, 0);

        GridBagConstraints constrains3 = new GridBagConstraints(0, 3, 1, 1, 0., 0., GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0);

        GridBagConstraints constrains4 = new GridBagConstraints(0, 4, 1, 1, 0., 0., GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(2, 20, 2, 2), 0, 0);

        reportTypePanel.add(allButton, constrains0);
        reportTypePanel.add(legalButton, constrains1);
        reportTypePanel.add(includePartiallyLegal, constrains2);
        reportTypePanel.add(illegalButton, constrains3);
        reportTypePanel.add(includePartiallyIllegal, constrains4);
        reportTypePanel.setBorder(BorderFactory.createEtchedBorder());




        Attributes modelAttributes = model.getAttributes();
        attributeSelectionsPanel = new AttributeSelectionsPanel(modelAttributes.getNames(),
                modelAttributes.getDescriptions(), "Select attributes to view");
        attributeSelectionsPanel.addAttributeSelectionPanelListener(this);

        createButton = new JButton("Create Report");
        createButton.setMnemonic(KeyEvent.VK_R);
        createButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                createReport();
            }
        });
        JButton closeButton = new JButton("Close");
        closeButton.setMnemonic(KeyEvent.VK_L);
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.add(createButton);
        buttonsPanel.add(closeButton);

        topPanel.add(attributeSelectionsPanel);

        Attributes auxAttributes = model.getAuxVariables();
        auxAttributesSelectionPanel = new AttributeSelectionsPanel(auxAttributes.getNames(),
                auxAttributes.getDescriptions(), "Select counters to view");
        // The counters panel is added to the layout only when the model has at least one counter.
        if (auxAttributes.size() > 0) {
            topPanel.add(auxAttributesSelectionPanel);
        }
        topPanel.add(reportTypePanel);
        mainPanel.add(topPanel);
        JLabel filteringDisabledNote =
                new JLabel("<html><font color=\"red\">Note: Since attributes with spaces in the names are chosen," +
                        " filtering the CP report will be disabled</font></html>");
        filteringNotePanel = new JPanel();
        filteringNotePanel.add(filteringDisabledNote);
        // Must run after `attributeSelectionsPanel` exists, because the check reads its
        // selections.
        filteringNotePanel.setVisible(attributesWithSpacesSelected());
        mainPanel.add(filteringNotePanel);
        mainPanel.add(buttonsPanel);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        this.getContentPane().add(mainPanel);

        JMenuItem ddHelpItem = new JMenuItem("Cartesian Product Report");
        ddHelpItem.addActionListener(new HelpItem("CPReport", this));

        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        helpMenu.add(ddHelpItem);

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(helpMenu);

        setJMenuBar(menuBar);
        this.pack();
    }


    /**
     * Anything other than OK from the license confirmation stops here, before usage is reported or
     * any computation starts.
     */
    private void createReport() {
        if (LicenseConfirmer.getConfirmation(this) != JOptionPane.OK_OPTION) {
            return;
        }
        UsageReportSender.sendReport("Cartesian Product", model);
        (new CPComputer()).start();
    }

    /**
     * Runs off the event dispatch thread, so the dialog stays responsive while a large product is
     * computed.
     */
    private class CPComputer extends Thread {
        public void run() {
            // The previous cursor is saved so the finally block can restore it when the last
            // running computation ends, whether the build succeeds or fails.
            beginWaitCursor();
            try {
                // The report reads the selections and `type` at the moment the thread runs, not
                // when the button was pressed.
                CartesianProductReport data = new CartesianProductReport(model, type,
                        attributeSelectionsPanel.getSelections(),
                        auxAttributesSelectionPanel.getSelections(), PreferencesHandler.getValue("ChunkSize"));
                reportFrame = new CartesianProductReportGUI(data, combinationsType);
                reportFrame.setVisible(true);
            } catch (IOException e) {
            	// Internal file errors are shown in a dialog whose text is "problem in internal
            	// file: " followed by the exception message.
            	GeneralExceptionHandler.showErrorMessageDialog(CartesianProductDialog.this, 
                        String.format("problem in internal file: %s", e.getMessage()));
            } catch (ErrorMessageException e) {
                // The exception supplies its own message dialog, with this dialog as the parent.
                e.showMessageDialog(CartesianProductDialog.this);
            } finally {
                endWaitCursor();
            }
        }
    }

    @Override
    public void onSelectionChanged() {
        // "Partial" means some, but not all, attributes are selected. With every attribute
        // selected, the partial options have nothing to add, so they are cleared and disabled.
        boolean allAttributesSelected = !this.attributeSelectionsPanel.isPartial();
        if(allAttributesSelected) {
            // Clearing a checkbox fires its change listener. Example: with LEGAL_PARTIALLY active,
            // selecting all attributes unticks "partially legal", and its listener resets `type`
            // to LEGAL.
            this.includePartiallyIllegal.setSelected(false);
        }
        this.includePartiallyIllegal.setEnabled(!allAttributesSelected);
        if(allAttributesSelected) {
            this.includePartiallyLegal.setSelected(false);
        }
        this.includePartiallyLegal.setEnabled(!allAttributesSelected);
        // An empty attribute selection disables report creation, so `CPComputer` only runs with at
        // least one attribute chosen.
        this.createButton.setEnabled(!this.attributeSelectionsPanel.isEmpty());
        this.filteringNotePanel.setVisible(attributesWithSpacesSelected());
    }

    /**
     * Returns true at the first selected name that contains a space character. An empty selection
     * gives false.
     */
    private boolean attributesWithSpacesSelected() {
        for (String attr : this.attributeSelectionsPanel.getSelections()){
            if (attr.contains(" ")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onModelChanged(Model newModel) {
        // The old selection and whether it was partial are read before the old panel is removed,
        // so they can be carried over to the rebuilt panel.
        List<String> selections = this.attributeSelectionsPanel.getSelections();
        boolean isPartial = this.attributeSelectionsPanel.isPartial();
        Container parent = this.attributeSelectionsPanel.getParent();
        parent.remove(this.attributeSelectionsPanel);
        Attributes modelAttributes = newModel.getAttributes();
        this.attributeSelectionsPanel = new AttributeSelectionsPanel(modelAttributes.getNames(),
                modelAttributes.getDescriptions(), "");
        // Index 0 puts the new panel back in the first position of the top row, ahead of the
        // counters and report-type panels.
        parent.add(this.attributeSelectionsPanel, 0);
        this.attributeSelectionsPanel.addAttributeSelectionPanelListener(this);
        // Selections are copied over only when the old panel had a partial selection. Otherwise
        // the new panel keeps the selection it was constructed with.
        if(isPartial) {
            this.attributeSelectionsPanel.setSelections(selections);
        }
        // The counters panel is rebuilt the same way, second in the parent, and shown only while
        // the model has counters.
        List<String> auxSelections = this.auxAttributesSelectionPanel.getSelections();
        boolean isAuxPartial = this.auxAttributesSelectionPanel.isPartial();
        parent.remove(this.auxAttributesSelectionPanel);
        Attributes auxAttributes = this.model.getAuxVariables();
        this.auxAttributesSelectionPanel = new AttributeSelectionsPanel(auxAttributes.getNames(),
                auxAttributes.getDescriptions(), "Select counters to view");
        if (auxAttributes.size() > 0) {
            parent.add(this.auxAttributesSelectionPanel, 1);
        }
        if (isAuxPartial) {
            this.auxAttributesSelectionPanel.setSelections(auxSelections);
        }
        // Repacks because the new panels may have a different size from the old ones.
        this.pack();
    }

    @Override
    public void onModelSaved(Model newModel) {
    }

    /**
     * A load is handled exactly like a change; the selection panels are rebuilt from the new
     * model's attributes. A save needs no action, so `onModelSaved` is left empty.
     */
    @Override
    public void onModelLoaded(Model newModel) {
        this.onModelChanged(newModel);
    }
}

/*
 * Shows a dialog where the user picks which input and output attributes to analyse and which
 * relation types to report, then opens the report window. The constructor builds one checkbox per
 * InputOutputRelationType, two attribute selection panels, Generate and Close buttons and a Help
 * menu. Every checkbox change, and every attribute selection change reported through
 * onSelectionChanged, recomputes through enableGenerateButton whether Generate is enabled.
 * Pressing Generate runs generate, which collects the checked types, builds an InputOutputReport
 * from the current selections and shows an InputOutputReportGUI.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.utils.AttributeSelectionPanelListener;
import com.ibm.focus.gui.utils.AttributeSelectionsPanel;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.reports.InputOutputReport;
import com.ibm.focus.usage.UsageReportSender;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog for generating Input/Output reports.
 *
 */
public class InputOutputReportDialog extends UIUtil.CenteredDialog implements AttributeSelectionPanelListener {
    /**
     * The model whose attributes fill the selection panels and which each generated report
     * analyses.
     */
    private final CartesianProductModel model;
    
    /** The checkboxes in their original order. */
    private final EnumMap<InputOutputRelationType, JCheckBox> checkBoxes;
    
    /**
     * Assigned once in the constructor; both must be assigned before enableGenerateButton runs,
     * since it reads their selections.
     */
    private AttributeSelectionsPanel inputAttributeSelectionsPanel,
                                     outputAttributeSelectionsPanel;
    private JButton generateButton;
    
    /**
     * Constructor -- creates the checkboxes, the attribute selection panels and the buttons.
     * @param owner the owning frame, for centering
     * @param model the model to report on
     */
    public InputOutputReportDialog(Frame owner, CartesianProductModel model) {
        super(owner, "input/output relations dialog");
        this.model = model;
        
        // Make checkboxes; all initially checked
        checkBoxes = new EnumMap<InputOutputRelationType, JCheckBox>(InputOutputRelationType.class);
        Box boxesPanel = new Box(BoxLayout.Y_AXIS);
        for (InputOutputRelationType r : InputOutputRelationType.values()) {
            final JCheckBox box = r.makeCheckBox();
            // The listener reads generateButton when an event fires, not when the listener is
            // created, so it uses the button assigned after this loop.
            box.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    generateButton.setEnabled(enableGenerateButton());
                }});
            
            checkBoxes.put(r, box);
            boxesPanel.add(box);
        }
        
        // Create the GUI
        generateButton = new JButton("Generate");
        generateButton.setMnemonic(KeyEvent.VK_G);
        generateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                generate();
            }});

        JButton close = new JButton("Close");
        close.setMnemonic(KeyEvent.VK_C);
        close.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }});

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.add(generateButton);
        buttonsPanel.add(close);
        
        final Box attributeSelectionBox = new Box(BoxLayout.Y_AXIS);
        
        // Get input attribute definitions and create selection panel
        
        Attributes inputAttributes = model.getAttributes().getByType(Attribute.IOType.INPUT);
        inputAttributeSelectionsPanel = new AttributeSelectionsPanel(inputAttributes.getNames(), 
                inputAttributes.getDescriptions(), "Select Input Attributes");
        inputAttributeSelectionsPanel.addAttributeSelectionPanelListener(this);
        
        // Get output attribute definitions and create selection panel
        
        Attributes outputAttributes = model.getAttributes().getByType(Attribute.IOType.OUTPUT);
        outputAttributeSelectionsPanel = new AttributeSelectionsPanel(outputAttributes.getNames(),
                outputAttributes.getDescriptions(), "Select Output Attributes");
        outputAttributeSelectionsPanel.addAttributeSelectionPanelListener(this);
        
        attributeSelectionBox.add(inputAttributeSelectionsPanel);
        attributeSelectionBox.add(outputAttributeSelectionsPanel);
        
        Container cont = getContentPane();
        cont.add(attributeSelectionBox, BorderLayout.WEST);
        cont.add(boxesPanel, BorderLayout.CENTER);
        cont.add(buttonsPanel, BorderLayout.SOUTH);
        
        final JMenuItem ddHelpItem = new JMenuItem("InputOutput Report Generation");
        ddHelpItem.addActionListener(new HelpItem("InputOutput_Report", this));
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        helpMenu.add(ddHelpItem);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);

        // pack sizes the dialog to its contents before it is placed at the fixed position 200,
        // 200.
        pack();
        setLocation(200, 200);
    }
    
    /**
     * Generates the actual report from all checked checkboxes.
     */
    private void generate() {
        // The cursor is restored in finally, so it returns to normal whether the report opens or
        // an error is shown.
        Cursor saveCursor = getCursor();
        setCursor(new Cursor(Cursor.WAIT_CURSOR));

        // Usage is reported before the selections are read, so it is sent even when building the
        // report fails.
        UsageReportSender.sendReport("Input Output", model);
        
        EnumSet<InputOutputRelationType> selectedTypes = EnumSet.noneOf(InputOutputRelationType.class);
        // Only checked boxes are collected; because EnumSet keeps declaration order, the report
        // window receives the types in the enum's order no matter when the boxes were toggled.
        for (Map.Entry<InputOutputRelationType, JCheckBox> typeBox : checkBoxes.entrySet()) {
            if (typeBox.getValue().isSelected())
                selectedTypes.add(typeBox.getKey());
        }

        // Create new instance of the data object and the GUI window with the
        // selected report tabs.
        try {
            // The report data is built from the panel selections as they stand when Generate is
            // pressed.
            InputOutputReport
                dataGenerator = new InputOutputReport(model, inputAttributeSelectionsPanel.getSelections(),
                                          outputAttributeSelectionsPanel.getSelections(), null);
            InputOutputReportGUI gui = new InputOutputReportGUI(selectedTypes, dataGenerator);
            gui.setVisible(true);
        } catch (IOException e) {
            // An IOException is shown with a fixed prefix, while an ErrorMessageException shows
            // its own dialog; in both cases this dialog stays open for another try.
            GeneralExceptionHandler.showErrorMessageDialog(this, String.format(
                    "problem in internal file: %s", e.getMessage()));
        } catch (ErrorMessageException e) {
            e.showMessageDialog(this);
        } finally {
            setCursor(saveCursor);
        }
    }
    
    /**
     * Applies these rules in order: at least one relation type is checked; at least one attribute
     * of either kind is selected; ILLEGAL_INPUT needs an input attribute and ILLEGAL_OUTPUT needs
     * an output attribute; any of the three mapping relations needs both kinds. For example, with
     * only UNUSED checked and only inputs selected the result is true, but also checking
     * ONE_TO_ONE makes it false.
     */
    private boolean enableGenerateButton() {
        if (checkBoxes != null) {
            // Don't enable if no report type is selected.
            boolean aReportSelected = false;  // Start with this assumption
            for (InputOutputRelationType type : InputOutputRelationType.values()) {
                // A type with no box in the map counts as selected, which ends the search early.
                if (checkBoxes.get(type) == null ||
                        checkBoxes.get(type).isSelected()) {
                    aReportSelected = true;
                    break;  // Just one report chosen is enough
                }
            }
            if (aReportSelected == false) {
                return false;
            }
        }
        List<String> selectedInputAttrs = inputAttributeSelectionsPanel.getSelections();
        List<String> selectedOutputAttrs = outputAttributeSelectionsPanel.getSelections();
        // Don't enable if no attributes selected
        if (selectedInputAttrs.isEmpty() && selectedOutputAttrs.isEmpty()) {
            return false;
        }
        // Don't enable if illegal input or output combinations are chosen but not selected attributes of the associated kind is
        if ((checkBoxes.get(InputOutputRelationType.ILLEGAL_INPUT).isSelected() && selectedInputAttrs.isEmpty())
           || checkBoxes.get(InputOutputRelationType.ILLEGAL_OUTPUT).isSelected() && selectedOutputAttrs.isEmpty()) {
            return false;
        }
        // Don't enable if the input/output reports are only possible if both input and output attributes are selected 
        if ((selectedInputAttrs.isEmpty() || selectedOutputAttrs.isEmpty())
           && (checkBoxes.get(InputOutputRelationType.ONE_TO_MANY).isSelected() 
           || checkBoxes.get(InputOutputRelationType.MANY_TO_ONE).isSelected()
           || checkBoxes.get(InputOutputRelationType.ONE_TO_ONE).isSelected())) {
            return false;
        }
        return true;
    }

    /**
     * This gets called whenever the selection in the list box changes
     */
    @Override
    public void onSelectionChanged() {
        // Called by both attribute selection panels, since the constructor registers this dialog
        // with each of them.
        generateButton.setEnabled(enableGenerateButton());
    }

}

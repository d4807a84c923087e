/*
 * A dialog where the user picks model attributes and builds an Equivalent Values report on them.
 * The attribute panel's listener enables Create Report on each selection change while the
 * selection is non-empty. Create Report sends a usage report, builds an EquivalentValues object
 * from the selected names under a wait cursor and opens it in a separate EquivalentValuesGUI
 * frame. The dialog stays open, so more reports can be made.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.utils.AttributeSelectionPanelListener;
import com.ibm.focus.gui.utils.AttributeSelectionsPanel;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.reports.EquivalentValues;
import com.ibm.focus.usage.UsageReportSender;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/** dialog to select attributes to report on equivalent values */
public class EquivalentValuesDialog extends UIUtil.CenteredDialog {

    private CartesianProductModel model;
    private AttributeSelectionsPanel attrSelectionPanel;

    public EquivalentValuesDialog(JFrame owner, CartesianProductModel model) {
        super(owner, "Equivalent Values view");

        this.model = model;

        Box mainPanel = new Box(BoxLayout.Y_AXIS);
        JPanel buttonsPanel = new JPanel();

        // action buttons
        final JButton createButton = new JButton("Create Report");
        createButton.setMnemonic(KeyEvent.VK_R);
        createButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                createReport();
            }

        });
        buttonsPanel.add(createButton);

        final JButton closeButton = new JButton("Close");
        closeButton.setMnemonic(KeyEvent.VK_L);
        closeButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }

        });
        buttonsPanel.add(closeButton);

        // for attribute selection
        attrSelectionPanel = new AttributeSelectionsPanel(model.getAttributes().getNames(), model.getAttributes()
                .getDescriptions(), "Select Attributes");
        // Fires on every selection change and keeps Create Report enabled only while at least one
        // attribute is selected.
        attrSelectionPanel.addAttributeSelectionPanelListener(new AttributeSelectionPanelListener() {

            @Override
            public void onSelectionChanged() {
                createButton.setEnabled(!attrSelectionPanel.isEmpty());
            }
        });

        mainPanel.add(attrSelectionPanel);
        mainPanel.add(buttonsPanel);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        getContentPane().add(mainPanel);

        // Closing the window disposes the dialog rather than hiding it.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // create help menu
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);

        JMenuItem helpItem = new JMenuItem("Equivalent Values Report");

        helpItem.addActionListener(new HelpItem("EquivalentValuesReport", this));
        helpMenu.add(helpItem);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);

        pack();
    }

    /** creates the equivalent values report for the selected attributes and shows it. */
    private void createReport() {

        // The usage report is sent before the report is built, so it is sent even when building
        // fails.
        UsageReportSender.sendReport("Equivalent Values", model);

        // Saved before the try so the finally block can put the cursor back, even when building
        // the report throws.
        Cursor saveCursor = getCursor();
        try {

            // Set the cursor
            setCursor(new Cursor(Cursor.WAIT_CURSOR));

            // Create the report
            List<String> selectedAttrs = attrSelectionPanel.getSelections();
            // Builds the report from the model and the attribute names that are selected at the
            // moment of the click.
            EquivalentValues report = new EquivalentValues(model, selectedAttrs);

            // Create and show the report GUI
            EquivalentValuesGUI reportFrame = new EquivalentValuesGUI(model, report);
            reportFrame.setVisible(true);
        } catch (ErrorMessageException e) {
            // An ErrorMessageException from building the report or its frame is shown as a message
            // dialog over this dialog, and no frame opens.
            e.showMessageDialog(this);
        } finally {
            // Reset the cursor
            setCursor(saveCursor);
        }
    }
}

/*
 * A dialog that explains why some negative combinations were dropped from a generated bad-path
 * test plan and asks whether to go on. ExplainIllegals supplies an HTML text, which is shown
 * read-only in a scroll pane under three bold header lines. The flag read by isContinueToReport
 * turns true only when Continue to Report is pressed. Abort and closing the window both leave it
 * false, so a caller reads it after the dialog has closed to decide whether to show the report.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.reports.ExplainIllegals;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ExplainIllegalNegativeCombinationsDialog extends UIUtil.CenteredDialog {

    private final ExplainIllegals illegalNCsExplanations;
    /**
     * Starts false, so any way of closing other than Continue counts as abort.
     */
    private boolean continueToReport = false;

    public ExplainIllegalNegativeCombinationsDialog(Frame owner, ExplainIllegals data) {
        super(owner);
        setTitle("Illegal Negative Combinations Explanations");
        illegalNCsExplanations = data;
        initExplainIllegalsFrame();
    }

    private final void initExplainIllegalsFrame() {
        //create the HTML panel
        JEditorPane editorPane = new JEditorPane("text/html", illegalNCsExplanations.asHtml());
        editorPane.setEditable(false);
        Container contentPane = getContentPane();
        contentPane.add(new JScrollPane(editorPane),BorderLayout.CENTER);

        //create message labels
        Box messageBox = new Box(BoxLayout.Y_AXIS);
        JLabel messageLabel = new JLabel("Some negative combinations have been removed from the generated bad path test plan");
        JLabel messageLabel2 = new JLabel("due to interactions between negative combinations and the model restrictions.");
        JLabel messageLabel3 = new JLabel("See explanation below.");
        messageLabel.setFont(new Font("SansSerif", Font.BOLD, 16));
        messageLabel2.setFont(new Font("SansSerif", Font.BOLD, 16));
        messageLabel3.setFont(new Font("SansSerif", Font.BOLD, 16));
        messageBox.add(messageLabel);
        messageBox.add(messageLabel2);
        messageBox.add(messageLabel3);
        contentPane.add(messageBox, BorderLayout.NORTH);


        // continue and abort buttons
        JPanel buttonsPanel = new JPanel();

        final JButton contButton = new JButton("Continue to Report");
        buttonsPanel.add(contButton);
        contButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Set before dispose so a caller that checks the flag after the dialog closes sees
                // true.
                continueToReport = true;
                dispose();
            }
        });

        final JButton closeButton = new JButton("Abort");
        buttonsPanel.add(closeButton);
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Leaves continueToReport false.
                dispose();
            }
        });

        contentPane.add(buttonsPanel, BorderLayout.SOUTH);

        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    	pack();
    	// The fixed 1000x600 size overrides the packed size.
    	setSize(1000, 600);

    }

    /**
     * @return true if user indicated to continue to the report even though negative combinations were removed.
     */
    public boolean isContinueToReport() {
        // Meaningful only after the dialog has closed; before that it is false.
        return continueToReport;
    }

}

/*
 * Reads a help text file and shows it in a modal-style dialog built on UIUtil.CenteredDialog. The
 * outer object keeps the file, the owner window and one cached HelpScreen; the inner HelpScreen
 * reads the outer file and parent while it builds itself. actionPerformed shows the dialog with an
 * "Ok" button, while getHelpScreen hands back the dialog built with a "Continue" button. Whichever
 * of the two runs first creates the cached dialog, and the other then reuses it. If reading the
 * file fails, actionPerformed throws the dialog away so the next click tries again.
 */
package com.ibm.focus.gui.utils;

import com.ibm.contest.shared.java5.FileUtilities5;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * When provided with a path to a help text file this class reads the file and presents the content in a dialog.
 * 
 */
public class HelpItem implements ActionListener {
    private static final String CONTINUE = "Continue";
    private static final String HELP = "Help";
    /**
     * Resolved once in the constructor; HelpScreen.init reads it every time a new dialog is built.
     */
    File file;
    /**
     * Must be a JDialog or JFrame; this picks which HelpScreen constructor is used and is the
     * owner for error dialogs.
     */
    Component parent;
    static final int HELP_LEFT_MARGINE = 10;
    /**
     * Cached dialog, created lazily and reused until a failed load clears it.
     */
    HelpScreen helpScreen;

    private HelpItem(String itemName) {
        // Looks up itemName under the "help" resource folder through FileUtilities5.
        this.file = FileUtilities5.getPath(null, "help", itemName);
    }

    private HelpItem(File file) {
        this.file = file;
    }

    public HelpItem(String itemName, JFrame parent) {
        this(itemName);
        this.parent = parent;
    }

    public HelpItem(String itemName, JDialog parent) {
        this(itemName);
        this.parent = parent;
    }

    public HelpItem(File file, JDialog parent) {
        this(file);
        this.parent = parent;
    }

    public HelpItem(File file, JFrame parent) {
        this(file);
        this.parent = parent;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        if (helpScreen == null) {
            if (parent instanceof JDialog)
                helpScreen = new HelpScreen((JDialog) parent, HELP);
            if (parent instanceof JFrame)
                helpScreen = new HelpScreen((JFrame) parent, HELP);
        }
        // init returns early on a missing or unreadable file, leaving loaded false; disposing and
        // nulling here makes the next action rebuild and re-read the file.
        if (!helpScreen.loaded) {
            helpScreen.dispose();
            helpScreen = null;
            return;
        }
        helpScreen.setVisible(true);
    }

    /**
     * Unlike actionPerformed, this neither checks loaded nor shows the dialog; the caller decides
     * when to make it visible.
     */
    public JDialog getHelpScreen() {
        if (helpScreen == null) {
            if (parent instanceof JDialog)
                helpScreen = new HelpScreen((JDialog) parent, HELP, CONTINUE);
            if (parent instanceof JFrame)
                helpScreen = new HelpScreen((JFrame) parent, HELP, CONTINUE);
        }
        return helpScreen;

    }

    class HelpScreen extends UIUtil.CenteredDialog {
        private JTextArea helpTextArea;
        /**
         * Default "Ok" button; the three-argument constructors replace it before init wires the
         * listener, so only the final button gets one.
         */
        private JButton continueButton = new JButton("Ok");
        /**
         * Becomes true only as init's last step, so any early return leaves it false.
         */
        private boolean loaded;

        public HelpScreen(JDialog owner, String title) {
            super(owner, title);
            this.init();
        }

        public HelpScreen(JFrame owner, String title) {
            super(owner, title);
            this.init();
        }

        public HelpScreen(JDialog owner, String title, String buttonText) {
            super(owner, title);
            this.continueButton = new JButton(buttonText);
            this.init();
        }

        public HelpScreen(JFrame owner, String title, String buttonText) {
            super(owner, title);
            this.continueButton = new JButton(buttonText);
            this.init();
        }

        private void init() {
            this.helpTextArea = new JTextArea();
            try {
                BufferedReader inText;
                try {
                    inText = new BufferedReader(new FileReader(file));
                } catch (FileNotFoundException e) {
                    // Reports only the file name, then returns before any component is added.
                    GeneralExceptionHandler.showErrorMessageDialog(parent, "File Not Found: " + file.getName());
                    return;
                }
                try {
                    String line;
                    while ((line = inText.readLine()) != null)
                        this.helpTextArea.append(String.format("%s%n", line));
                } finally {
                    inText.close();
                }
            } catch (IOException e) {
                GeneralExceptionHandler.unexpected(parent, e);
                return;
            }

            this.helpTextArea.setMaximumSize(new Dimension(500, 400));
            // Scrolls the view back to the top after appending, which would otherwise leave the
            // caret at the end.
            this.helpTextArea.setCaretPosition(0);
            this.helpTextArea.setLineWrap(true);
            this.helpTextArea.setWrapStyleWord(true);
            Insets margin = new Insets(0, HELP_LEFT_MARGINE, 0, 0);
            this.helpTextArea.setMargin(margin);
            this.helpTextArea.setEditable(false);

            // The same text area is passed to FontPanel and also wrapped in the scroll pane below.
            this.getContentPane().add(new FontPanel(this.helpTextArea), BorderLayout.NORTH);
            this.getContentPane().add(new JScrollPane(this.helpTextArea), BorderLayout.CENTER);

            this.continueButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    HelpScreen.this.dispose();
                }
            });

            JPanel buttonsPanel = new JPanel();
            buttonsPanel.add(this.continueButton);
            this.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
            // pack lays out the components, then setSize forces a fixed 600x600 dialog regardless
            // of the packed size.
            this.pack();
            this.setSize(600, 600);
            this.loaded = true;

        }
    };

}

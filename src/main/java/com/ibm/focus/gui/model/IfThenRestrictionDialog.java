/*
 * A modal dialog for editing one if-then restriction of a Cartesian product model. It loads the
 * restriction's if and then expressions into two expression panels side by side, with an iff
 * checkbox above them and a read-only text preview below. Refresh View builds throwaway expression
 * containers from the panels and only updates the preview text. OK validates both panels, then
 * refills the restriction's own containers, stores the iff flag and the expression, notifies the
 * registered listeners, may report usage, and closes the dialog. Cancel closes the dialog without
 * writing anything back.
 */
package com.ibm.focus.gui.model;

import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.cp.CartesianProductIfThenRestriction;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.ExpressionContainer;
import com.ibm.focus.usage.UsageReportSender;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

/**
 * Edits the restriction in place. Callers learn of a saved change only through the listeners
 * registered here, not through a return value.
 */
class IfThenRestrictionDialog extends UIUtil.CenteredDialog {
    private CartesianProductModel model = null;
    /**
     * The restriction being edited, looked up once in the constructor. ok writes into it directly.
     */
    private CartesianProductIfThenRestriction currentRestriction = null;

    private ExpressionPanel ifExprPanel;
    private ExpressionPanel thenExprPanel;
    private JButton okButton;
    private JCheckBox iffButton;

    /**
     * Listeners called by ok after a save, in the order they were added.
     */
    private final ArrayList<IfThenRestrictionActionListener> listeners = new ArrayList<IfThenRestrictionActionListener>();
    private JButton refreshButton;
    private JTextArea textArea;

    /**
     * restrictionIndex is checked only by an assert, so it is skipped when assertions are off. The
     * element at that index must be a CartesianProductIfThenRestriction, or the cast throws
     * ClassCastException.
     */
    IfThenRestrictionDialog(Frame owner, CartesianProductModel model, Restrictions restrictions, int restrictionIndex) {
        super(owner, true);
        this.model = model;
        setTitle("Define If-Then Restriction");
        setLayout(new BorderLayout(5,5));
        assert restrictionIndex >= 0;
        currentRestriction = (CartesianProductIfThenRestriction) restrictions.get(restrictionIndex);
        iffButton = new JCheckBox("If And Only If - create a bi-directional restriction", currentRestriction.getIff());
        Box labelsBox = new Box(BoxLayout.Y_AXIS);
        labelsBox.add(iffButton);
        add(labelsBox, BorderLayout.NORTH);
        ExpressionContainer currentIfExpr = currentRestriction.getIfExpr();
        // The panel gets the negated or-flag of the stored if expression. refreshView and ok read
        // the user's choice back through isOrExpression.
        ifExprPanel = new ExpressionPanel(model,
                "If Expression",
                "AND condition between expressions",
                "OR condition between expressions",
                "",
                "Add Expression",
                "Delete Expression",
                !currentRestriction.isIfExprOr(),
                "expression",
                "Copy Expression", "Paste Expression");
        // A restriction without an if expression yet gets an empty table, so a new restriction
        // opens blank.
        if (currentIfExpr != null) {
            ifExprPanel.createExpressionsTable(currentIfExpr.getNumExpressions(),
                    currentIfExpr.getAttrNames(),
                    currentIfExpr.getOperations(),
                    currentIfExpr.getValues());
        }
        else {
            ifExprPanel.createExpressionsTable();
        }

        ExpressionContainer currentThenExpr = currentRestriction.getThenExpr();
        // Built the same way as the if panel, but from the stored then expression and its or-flag.
        thenExprPanel = new ExpressionPanel(model,
                "Then Expression",
                "AND condition between expressions",
                "OR condition between expressions",
                "",
                "Add Expression",
                "Delete Expression",
                !currentRestriction.isThenExprOr(),
                "expression",
                "Copy Expression", "Paste Expression");
        if (currentThenExpr!= null) {
            thenExprPanel.createExpressionsTable(currentThenExpr.getNumExpressions(),
                    currentThenExpr.getAttrNames(),
                    currentThenExpr.getOperations(),
                    currentThenExpr.getValues());
        }
        else {
            thenExprPanel.createExpressionsTable();
        }

        // A resize weight of 0.5 shares extra width equally between the if and then panels.
        JSplitPane top = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, ifExprPanel, thenExprPanel);
        top.setResizeWeight(0.5);

        refreshButton = new JButton("Refresh View");
        refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refreshView();
            }
        });

        // The preview starts from the stored restriction, not from the panels. It only changes
        // when Refresh View is pressed.
        textArea = new JTextArea(currentRestriction.getPresentableExpression());
        textArea.setEditable(false);
        // Stays focusable while read-only, so the user can still select and copy the preview text.
        textArea.setFocusable(true);

        textArea.setFont(new Font(Font.SANS_SERIF,Font.PLAIN, 16));
        JScrollPane areaScrollPane = new JScrollPane(textArea);
        areaScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);

        final JLabel label = new JLabel("View resulting restriction:");
        label.setFont(new Font(Font.SANS_SERIF,Font.BOLD, 16));
        JPanel leftPane = new JPanel();
        leftPane.setLayout(new BoxLayout(leftPane, BoxLayout.PAGE_AXIS));
        leftPane.add(label);
        leftPane.add(areaScrollPane);
        JPanel presentation = new JPanel();
        presentation.setLayout(new BoxLayout(presentation, BoxLayout.LINE_AXIS));
        presentation.add(leftPane);
        presentation.add(Box.createRigidArea(new Dimension(10, 0)));
        presentation.add(refreshButton);


        // A resize weight of 0.8 gives the expression panels 80% of any extra height and the
        // preview 20%.
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, presentation);
        add(splitPane, BorderLayout.CENTER);
        splitPane.setResizeWeight(0.8);

        okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ok();
            }
        } );
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancel only disposes. Panel edits are never copied into currentRestriction, so
                // the restriction stays unchanged.
                dispose();
            }
        } );
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.add(okButton);
        buttonsPanel.add(cancelButton);
        add(buttonsPanel, BorderLayout.SOUTH);

        JMenuItem ddHelpItem = new JMenuItem("If-Then Restrictions");
        // Opens the help topic keyed "IfThenRestrictions", with this dialog as its parent.
        ddHelpItem.addActionListener(new HelpItem("IfThenRestrictions", this));

        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        helpMenu.add(ddHelpItem);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);
        pack();
    }

    /**
     * Rebuilds the preview text from what the panels hold now. It runs no validation, so
     * incomplete rows can appear in the text.
     */
    private void refreshView() {
        // Ends any active table edit first, so the value still being typed is part of what is
        // read.
        ifExprPanel.stopEditing();
        thenExprPanel.stopEditing();
        boolean ifOr, thenOr;
        ifOr = ifExprPanel.isOrExpression();
        thenOr = thenExprPanel.isOrExpression();
        // New containers keep the preview from changing the stored restriction. Only ok writes to
        // the stored restriction.
        ExpressionContainer curIfExpr = new ExpressionContainer();
        ExpressionContainer curThenExpr = new ExpressionContainer();
        ifExprPanel.setExpressions(curIfExpr);
        thenExprPanel.setExpressions(curThenExpr);
        curIfExpr.setOr(ifOr);
        curThenExpr.setOr(thenOr);
        boolean iff = iffButton.isSelected();
        textArea.setText(CartesianProductIfThenRestriction.getPresentableExpression(curIfExpr, curThenExpr, iff, model));
    }

    /**
     * Commits the dialog's contents to currentRestriction. If validation fails, it returns with
     * the dialog still open and nothing changed.
     */
    private void ok() {
        ifExprPanel.stopEditing();
        thenExprPanel.stopEditing();
        boolean okToSave = verifyData();
        if (!okToSave) {
            return;
        }
        boolean ifOr, thenOr, isNew, iffChanged;
        ifOr = ifExprPanel.isOrExpression();
        thenOr = thenExprPanel.isOrExpression();
        // An empty stored expression string counts as a new restriction. This is read before
        // setExpression replaces the string.
        isNew = (currentRestriction.getExpression().length() == 0);
        // XOR is true only when the checkbox differs from the stored flag. For example, stored
        // false and checked true gives true, while both true gives false.
        iffChanged = currentRestriction.getIff() ^ iffButton.isSelected();
        ExpressionContainer curIfExpr = currentRestriction.getIfExpr();
        ExpressionContainer curThenExpr = currentRestriction.getThenExpr();
        // The restriction's own containers are emptied and refilled from the panels, not replaced
        // with new objects.
        curIfExpr.clearExpression();
        curThenExpr.clearExpression();
        ifExprPanel.setExpressions(curIfExpr);
        thenExprPanel.setExpressions(curThenExpr);
        curIfExpr.setOr(ifOr);
        curThenExpr.setOr(thenOr);
        currentRestriction.setIff(iffButton.isSelected());
        // If setExpression throws IOException, the message is shown. Execution then continues:
        // listeners are still notified and the dialog still closes.
        try {
            currentRestriction.setExpression(curIfExpr, curThenExpr, null);
        } catch (IOException e) {
            GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
        }

        for (IfThenRestrictionActionListener listener : listeners) {
            listener.onIfThenRestrictionChanged();
        }

        // Usage is reported only for new restrictions or when the iff flag was toggled
        if (isNew || iffChanged) {
            UsageReportSender.sendRestriction(currentRestriction.getPresentableType(), "manually", model, currentRestriction.toUsageReport());
        }

        dispose();
    }

    /**
     * Checks the if panel first, then the then panel. The first problem found shows one message
     * and returns false, so the user sees at most one error per OK press.
     */
    private boolean verifyData() {
        ExpressionPanel.ExpressionError validValue;

        validValue = ifExprPanel.verifyExpressions();
        switch (validValue) {
            case VALID:
                break;
            case EMPTY_VALUE:
                GeneralExceptionHandler.showErrorMessageDialog(this, "Value in If expression cannot be empty");
                return false;
            case TYPE_OP_MISMATCH:
                GeneralExceptionHandler.showErrorMessageDialog(this, "Wrong operation for attribute type in If expression");
                return false;
            case EMPTY_EXPR:
                GeneralExceptionHandler.showErrorMessageDialog(this, "Empty If expression");
                return false;
            case MISSING_ATTRS:
                GeneralExceptionHandler.showErrorMessageDialog(this, "If expression refers to attributes which do not exist");
                return false;
            // Any ExpressionError value not listed above fails loudly instead of being treated as
            // valid.
            default:
                throw new AssertionError();
        }

        validValue = thenExprPanel.verifyExpressions();
        switch (validValue) {
            case VALID:
                break;
            case EMPTY_VALUE:
                GeneralExceptionHandler.showErrorMessageDialog(this, "Value in Then expression cannot be empty");
                return false;
            case TYPE_OP_MISMATCH:
                GeneralExceptionHandler.showErrorMessageDialog(this, "Wrong operation for attribute type in Then expression");
                return false;
            case EMPTY_EXPR:
                GeneralExceptionHandler.showErrorMessageDialog(this, "Empty Then expression");
                return false;
            case MISSING_ATTRS:
                GeneralExceptionHandler.showErrorMessageDialog(this, "Then expression refers to attributes which do not exist");
                return false;
            default:
                throw new AssertionError();
        }

        return true;
    }


    /**
     * Callback for dialog owners. ok calls onIfThenRestrictionChanged on each registered listener.
     */
    interface IfThenRestrictionActionListener {
        public void onIfThenRestrictionChanged();
        public void onIfThenRestrictionAdded();
    }

    /**
     * ArrayList allows duplicates, so a listener added twice is notified twice.
     */
    void addIfThenRestrictionListener(IfThenRestrictionActionListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes only the first matching entry, matched by equals. An unknown listener is ignored.
     */
    void removeIfThenRestrictionListener(IfThenRestrictionActionListener listener) {
        listeners.remove(listener);
    }
}

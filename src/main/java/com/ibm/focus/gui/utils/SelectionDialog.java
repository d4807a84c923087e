/*
 * Builds a modal dialog around a selection panel with Ok and Cancel buttons, leaving the top
 * region and the Ok action to subclasses. Ok shows a wait cursor while okCallback runs, and Cancel
 * disposes the dialog.
 */
package com.ibm.focus.gui.utils;

import com.ibm.focus.gui.model.ISelectionPanel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public abstract class SelectionDialog extends UIUtil.CenteredDialog {

    
    protected ISelectionPanel selectionPanel;
    protected final JButton okButton = new JButton("Ok");
    protected final JButton cancelButton = new JButton("Cancel");

	public SelectionDialog(ISelectionPanel selectionPanel, String title) {
        super(title, true);
        this.selectionPanel = selectionPanel;
        
        // Create the buttons panel .
        okButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                // The cursor shown before the click is saved so it can be put back once okCallback
                // returns.
                Cursor origCursor = getCursor();
                
				setCursor(new Cursor(Cursor.WAIT_CURSOR));
                
				okCallback();
                
				setCursor(origCursor);
            }

        });
        
        cancelButton.addActionListener(new ActionListener() {
            
            @Override
			public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.add(okButton);
        buttonsPanel.add(cancelButton);
        
        JPanel mainPanel = new JPanel(new BorderLayout());
        
        // This abstract hook runs inside the superclass constructor, so a subclass's own field
        // initializers have not run yet when it is called.
        this.addToMainPanelNorth(mainPanel);
        
        mainPanel.add(selectionPanel, BorderLayout.CENTER);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
        
        this.add(mainPanel);
        setSize(600, 600);
        // The 600 by 600 size is clamped to 90% of the screen's width and 85% of its height, then
        // centered. On a 1920-pixel-wide screen at x 0, the width stays 600 and the left edge
        // lands at 660.
        UIUtil.setWindowPosition(SelectionDialog.this);
	}
	
	protected abstract void addToMainPanelNorth(JPanel mainPanel);

	protected abstract void okCallback();

}

/*
 * Base for fixed-size text dialogs. The constructor gets the text from the subclass's getText for
 * a ModelComplexity, shows it read-only in a scrolling 20 by 50 text area, puts a Close button at
 * the bottom right, and packs the window to fit.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.cp.ModelComplexity;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

abstract class TextFromComplexityDataDialog extends UIUtil.CenteredDialog {

	private static final long serialVersionUID = 8353932440653115865L;
	
	public TextFromComplexityDataDialog(Frame owner, ModelComplexity complexity, String title) {
		super(owner);
		setTitle(title);
		// With resizing disabled, pack sets the final size from the text area's row and column
		// counts.
		setResizable(false);
		getContentPane().setLayout(new BorderLayout());
		JPanel buttonPanel = buttonsPanel();
		JScrollPane scroll = createTextBox(complexity);
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		
		pack();
	
	}
	
	/**
	 * This is called during the superclass constructor, through createTextBox, before any subclass
	 * field initializers run. Implementations should therefore depend only on the argument.
	 */
	abstract String getText(ModelComplexity complexity);
	
	
	private JScrollPane createTextBox(ModelComplexity complexity) {
		JTextArea txtArea = new JTextArea(20, 50);
		txtArea.setText(getText(complexity));
		txtArea.setFont(new Font("Ariel", Font.PLAIN, 14));
		txtArea.setEditable(false);
		JScrollPane scroll = new JScrollPane(txtArea);
		return scroll;
		
		
	}

	/**
	 * A separator runs along the top, with the padded button row aligned to the east edge.
	 */
	private JPanel buttonsPanel() {
		JPanel buttonPanel = new JPanel();
		JSeparator separator = new JSeparator();
		Box buttonBox = new Box(BoxLayout.X_AXIS);
		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.add(separator, BorderLayout.NORTH);
		buttonBox.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));

		JButton cancelButton = createCancleButton();
		buttonBox.add(cancelButton);		

		buttonPanel.add(buttonBox, BorderLayout.EAST);
		return buttonPanel;
	}

	/**
	 * The button is labelled Close and disposes the dialog. Nothing is saved or returned to the
	 * owner.
	 */
	private JButton createCancleButton() {
		JButton cancelButton = new JButton("Close");
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();

			}
		});
		return cancelButton;
	}

}

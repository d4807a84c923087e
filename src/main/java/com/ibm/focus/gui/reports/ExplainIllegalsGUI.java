/*
 * Shows an ExplainIllegals report in a window: the report's HTML is rendered read-only in a
 * scrolling pane, with a button row underneath that holds an export button and a Close button. The
 * constructor stores the report and the model's parent project before initExplainIllegalsFrame
 * runs, because that method reads both fields to build the whole window in one pass.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.export.ExporterData;
import com.ibm.focus.gui.export.ExporterGUI;
import com.ibm.focus.gui.export.ExporterHolder;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.reports.ExplainIllegals;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ExplainIllegalsGUI extends UIUtil.CenteredFrame implements
		ExporterHolder {
	
	private static class ExplainIllegalsExporterGUI extends ExporterGUI {
		
		/**
		 * Hands the report's own exporter to ExporterGUI, filed under explanation reports, with
		 * this frame passed both as the parent window and as the export holder.
		 */
		private ExplainIllegalsExporterGUI(ExplainIllegalsGUI gui, ExplainIllegals data, CartesianProductModelProject workingProj) 
				throws LimitedVersionExceptions.LimitedExportException{
			super(gui, workingProj, CartesianProductModelProject.ModelProjectArtifactType.EXPLANATIONS_REPORTS, data.getExporter(), gui);
		}
	}


	private final ExplainIllegals _data;

	private final CartesianProductModelProject _workingProj;

	private JButton _closeButton;

	private JPanel _buttonsPanel;

	/**
	 * @param model the model to which the illegal explanation data refers to
	 * @param data the data that will be displayed on the screen
	 */
	public ExplainIllegalsGUI(CartesianProductModel model, ExplainIllegals data) {
		super("Illegal task explanations");
		this._data = data;
		
		this._workingProj = model.getParentProject();
		
		initExplainIllegalsFrame();
	}

	private final void initExplainIllegalsFrame() {
		JEditorPane editorPane = new JEditorPane("text/html", _data.asHtml());
		editorPane.setEditable(false);
		Container contentPane = getContentPane();
		contentPane.add(new JScrollPane(editorPane), BorderLayout.CENTER);
		
		_buttonsPanel = new JPanel();
		
		// If the exporter constructor throws LimitedExportException, the exception is swallowed
		// and only the Close button appears in the row.
		try {
			ExplainIllegalsExporterGUI gui = new ExplainIllegalsExporterGUI(this, _data, this._workingProj);
			_buttonsPanel.add(gui.button);
		} catch (LimitedVersionExceptions.LimitedExportException e1) {}
		
		_closeButton = new JButton("Close");
		_buttonsPanel.add(_closeButton);
		
		_closeButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				dispose();
			}
			
		});
		
		contentPane.add(_buttonsPanel, BorderLayout.SOUTH);
		
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// pack lays out the components first, and setSize then replaces the packed size with a
		// fixed 1000 by 600 window.
		pack();
		setSize(1000,600);
	}

	public ExporterData getExportData() {	
		return null;
	}

}

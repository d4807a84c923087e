package com.ibm.focus.focusData.gui;

import com.ibm.focus.gui.utils.UIUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * Modal report of expression-mapping problems for one column: abstract values with no matching DB
 * values, DB values with no matching expression, and pairs of overlapping abstract values.
 */
public class MappingExpressionsValidationResultsGUI extends UIUtil.CenteredDialog {
	
	private List<String> absValuesWithNoMatchingValues;
	private List<String> valuesWithNoMatchingExpressions;
	private Map<String, List<String>> absValueToOverlappingAbsValues;
	
	
	public MappingExpressionsValidationResultsGUI(List<String> absValuesWithNoMatchingValues, List<String> valuesWithNoMatchingExpressions, Map<String, List<String>> absValueToOverlappingAbsValues, String columnName) {
		// Create the dialog as a modal dialog, titled with the column name
		super("Mapping Expressions Validation Results for Column " + columnName, true);
		
		// Save the data
		this.absValuesWithNoMatchingValues = absValuesWithNoMatchingValues;
		this.valuesWithNoMatchingExpressions = valuesWithNoMatchingExpressions;
		this.absValueToOverlappingAbsValues = absValueToOverlappingAbsValues;
		
		// Create the editor pane
		String html = prepareHtml();
		JEditorPane editorPane = new JEditorPane("text/html", html);
		editorPane.setEditable(false);
		
		// Link objects
		Container contentPane = getContentPane();
		contentPane.add(new JScrollPane(editorPane), BorderLayout.CENTER);
		
		// Add close button
		JPanel buttonsPanel = new JPanel();
		JButton closeButton = new JButton("Close");
		buttonsPanel.add(closeButton);
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		contentPane.add(buttonsPanel, BorderLayout.SOUTH);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
		pack();
		// The fixed 1000x600 size replaces the packed size, so long lists scroll inside the pane.
		setSize(1000, 600);
	}
	
	
	/** Prepare HTML code to be displayed in editor pane */
	private String prepareHtml() {
		StringBuilder ret = new StringBuilder("<html>");
		
		// The single success message is shown only when all three collections are empty. Otherwise
		// each non-empty one gets its own section.
		if (absValuesWithNoMatchingValues.isEmpty() && absValueToOverlappingAbsValues.isEmpty() && valuesWithNoMatchingExpressions.isEmpty()) {
			ret.append("<b>All expression mappings for this column are valid.</b>");
		} else {
			// Add a section for abstract values with no match
			if (!absValuesWithNoMatchingValues.isEmpty()) {
				// Numbering restarts at 1 in each section. Each item renders as
				// "&nbsp;1.&nbsp;value" followed by a blank line.
				int i = 1;
				ret.append("<b>The following abstract values' expressions do not have any matching values in the DB:</b><br><br>");
				for (String absValue : absValuesWithNoMatchingValues) {
					ret.append("&nbsp;").append(i++).append(".&nbsp;");
					ret.append(absValue);
					ret.append("<br><br>");
				}
				
				// Add some space
				ret.append("<br><br>");
			}
			
			// Add a section for values with no match
			if (!valuesWithNoMatchingExpressions.isEmpty()) {
				int i = 1;
				ret.append("<b>The following concrete values in the DB do not match any mapping expression (there may be more such values):</b><br><br>");
				for (String value : valuesWithNoMatchingExpressions) {
					ret.append("&nbsp;").append(i++).append(".&nbsp;");
					ret.append(escapeHtml(String.valueOf(value)));
					ret.append("<br><br>");
				}
				
				// Add some space
				ret.append("<br><br>");
			}
			
			// Add a section for abstract values with overlapping expressions
			if (!absValueToOverlappingAbsValues.isEmpty()) {
				int i = 1;
				ret.append("<b>The following abstract values pairs have overlapping expressions:</b><br><br>");
				// Each key/value combination gets its own number, so a key with two overlapping
				// values gives two lines. If a pair is listed under both keys, it appears twice.
				for (Map.Entry<String, List<String>> overlappingEntry : absValueToOverlappingAbsValues.entrySet()) {
					String absVal1 = overlappingEntry.getKey();
					for (String absVal2 : overlappingEntry.getValue()) {
						ret.append("&nbsp;").append(i++).append(".&nbsp;");
						ret.append(absVal1 + " and " + absVal2);
						ret.append("<br><br>");
					}
				}
				
				// Add some space
				ret.append("<br><br>");
			}
		}
		
		ret.append("</html>");
		return ret.toString();
	}
	
	
	/** Replace HTML special characters so the text is displayed literally */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}

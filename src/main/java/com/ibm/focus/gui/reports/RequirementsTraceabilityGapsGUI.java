/*
 * Builds a window that lists the requirements the test plan does not cover, shown as an HTML page
 * with an export button and a Close button. The constructor stores the gap list and the owning
 * project, then initExplainIllegalsFrame renders the HTML from prepareHtml in a read-only pane.
 * The same HTML string goes to ReqGapsExporterGUI, whose ReqGapsExporter writes exactly that text
 * to a file in the project. If building the export GUI throws LimitedExportException, the window
 * shows only the Close button.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.AbstractExporter;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.gui.export.ExporterGUI;
import com.ibm.focus.gui.export.ExporterHolder;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 *
 * This class is building the GUI dialog that displays the Coverage Report of
 * the Test Plan.
 *
 *
 */
@SuppressWarnings("serial")
public class RequirementsTraceabilityGapsGUI extends UIUtil.CenteredFrame implements ExporterHolder {

	/**
	 * Requirement texts in display order; an empty list produces the "all covered" message, and a
	 * null list would throw NullPointerException in prepareHtml.
	 */
	private final List<String> reqGaps;
	/**
	 * Must be assigned before initExplainIllegalsFrame runs, because the export GUI built there
	 * needs the project.
	 */
	private final CartesianProductModelProject workingProj;

	private JButton closeButton;
	private JPanel buttonsPanel;

	@SuppressWarnings("serial")
	private static class ReqGapsExporterGUI extends ExporterGUI
	{
		private ReqGapsExporterGUI(RequirementsTraceabilityGapsGUI gui, String htmlData, CartesianProductModelProject workingProj) throws LimitedVersionExceptions.LimitedExportException
		{
			// The exporter is built with the HTML already rendered, so an export saves what the
			// window shows rather than rebuilding it.
			super(gui, workingProj, CartesianProductModelProject.ModelProjectArtifactType.REQS_REPORTS, new ReqGapsExporter(workingProj.getModel(), htmlData), gui);
		}
	}
	/**
	 * Constructor
	 */
	public RequirementsTraceabilityGapsGUI(CartesianProductModel model, List<String> reqGaps)
	{
		super("Requirements Gaps");
				
		this.reqGaps = reqGaps;
		// Both fields are set before the build method is called, since prepareHtml reads reqGaps
		// and the export GUI reads workingProj.
		workingProj = model.getParentProject();
		
		initExplainIllegalsFrame();
	}

	/*
	 * This is the main "building" method. It is called from the constructor.
	 */
	private final void initExplainIllegalsFrame()
	{
		final String html = prepareHtml();
		
		// The "text/html" content type makes the pane render the tags instead of showing them as
		// text.
		final JEditorPane editorPane = new JEditorPane("text/html", html);
		editorPane.setEditable(false);
		Container contentPane = getContentPane();
		contentPane.add(new JScrollPane(editorPane), BorderLayout.CENTER);
		
		buttonsPanel = new JPanel();
		
		// Adding exporter button only if allowed in current version
		try	{
			// Constructing the export GUI is what raises LimitedExportException, so the button is
			// added only when construction succeeds.
			ReqGapsExporterGUI gui = new ReqGapsExporterGUI(this, html, workingProj);
			buttonsPanel.add(gui.button);
		} catch (LimitedVersionExceptions.LimitedExportException e)	{
			// Do nothing. No export button in the current version.
		}

		closeButton = new JButton("Close");

		buttonsPanel.add(closeButton);
		closeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();	
			}
		});

		contentPane.add(buttonsPanel, BorderLayout.SOUTH);		
		// Closing the window from its title bar disposes it, the same as the Close button.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.pack();
		// Called after pack, so the window always opens at 1000 by 600 whatever size the content
		// would prefer.
		this.setSize(1000, 600);
	}
	
	/**
	 * Numbers gaps from 1. Requirement text is inserted into the HTML as-is. Two gaps "A" and "B"
	 * give "&nbsp;1.&nbsp;A<br><br>&nbsp;2.&nbsp;B<br><br>" inside the html tags.
	 */
	private String prepareHtml()
	{
		StringBuilder ret = new StringBuilder("<html>");
		
		if (!reqGaps.isEmpty()) {
			int i = 1;

			ret.append("<b>The following requirements are not covered by the test plan:</b><br><br>");
			
			for (String req : reqGaps) {
				ret.append("&nbsp;"+(i++)+".&nbsp;");
				ret.append(req);
				ret.append("<br><br>");
			}
		}
		else {
			ret.append("<b>All requirements are covered by the test plan</b>");
		}
		
		ret.append("</html>");
		return ret.toString();
	}

	@Override
	public ExporterData getExportData() {
		// ReqGapsExporter.export never reads its data argument, because it writes the HTML it was
		// built with.
		return null;
	}
	
	public static class ReqGapsExporter extends AbstractExporter
	{
		/**
		 * The full HTML document, from the opening to the closing html tag.
		 */
		private String htmlData;
		
		public ReqGapsExporter(CartesianProductModel model, String htmlData)
		{
			super(model);
			this.htmlData = htmlData;
		}
		
		@Override
		public List<FormatType> getSupportedFormats()
		{
			// Returns a new list each call, holding only html, which is the one format export
			// accepts.
			return new ArrayList<FormatType>(Arrays.asList(FormatType.html));
		}

		@Override
		public Path export(ExporterData data, FormatType format, String outputFile) throws IOException, ErrorMessageException
		{
			// The base class turns the requested name into the file that is actually written and
			// whose path is returned.
			File projOutFile = getOutputFileInProject(outputFile);
			BufferedWriter writer = null;
			
			try	{
				// FileWriter creates or truncates the file at this point, so a request for an
				// unsupported format still leaves an empty file behind.
				writer = new BufferedWriter(new FileWriter(projOutFile));
				
				switch (format)
				{
					case html:
						writer.write(htmlData);
						break;
					default:
						// Only html gets past this switch; any other format throws after the file
						// has been opened.
						throw new IllegalArgumentException("unsupported format: "+format);
				}
			} finally {
				// The writer is null only when opening the file failed; otherwise it is closed
				// even if the write or the switch threw.
				if (writer != null)	{
					writer.close();
				}
			}

			return projOutFile.toPath();
		}

		@Override
		public CartesianProductModelProject.ModelProjectArtifactType getExportedArtifactType()
		{
			return CartesianProductModelProject.ModelProjectArtifactType.REQS_REPORTS;
		}
		
	}
}

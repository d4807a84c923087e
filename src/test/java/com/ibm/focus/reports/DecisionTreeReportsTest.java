package com.ibm.focus.reports;

import static com.ibm.focus.app.MainFrameTest.find;
import static org.junit.Assert.assertEquals;

import com.ibm.focus.ReportGenerator;
import com.ibm.focus.ReportGenerator.IODecisionTreeReportType;
import com.ibm.focus.export.Exporter;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.gui.reports.AttributeOrderConstraintsHolder;
import com.ibm.focus.gui.reports.InputOutputDecisionTreeDialog;
import com.ibm.focus.gui.utils.AttributeSelectionsPanel;
import com.ibm.focus.model.cp.CartesianProductModel;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The decision tree reports and their exports. On the shop model (Safari only on Mac) the legal
 * tasks tree splits on browser first, which separates most tasks, and then on os under Safari. In
 * the io model z is on exactly when x is a, and the inputs b, q are excluded.
 */
public class DecisionTreeReportsTest extends AbstractReportsTest {

	/** Legal Tasks Decision Tree, exported the way its window does, in each of the four formats. */
	@Test
	public void legalTasksDecisionTree() throws Exception {
		CartesianProductModel model = open("shop").model;
		List<String> attrs = model.getAttributes().getNames();
		DecisionTree dt = new DecisionTree(model, attrs, null, attrs, 0, null,
				new AttributeOrderConstraintsHolder(model).getAttrPartialOrder(), false, true);
		Exporter exporter = dt.getExporter(model);

		assertEquals(Arrays.asList("\"Root\"",
				"\"\",\"browser=Chrome\"", "\"\",\"\",\"Legal (6/6)\"",
				"\"\",\"browser=Firefox\"", "\"\",\"\",\"Legal (6/6)\"",
				"\"\",\"browser=Safari\"",
				"\"\",\"\",\"os=Linux\"", "\"\",\"\",\"\",\"Illegal (2/2)\"",
				"\"\",\"\",\"os=Mac\"", "\"\",\"\",\"\",\"Legal (2/2)\"",
				"\"\",\"\",\"os=Windows\"", "\"\",\"\",\"\",\"Illegal (2/2)\""),
				lines(exporter.export(null, FormatType.csv, "legal.csv")));
		// java and c assert that no illegal path is taken
		assertEquals(new TreeSet<String>(Arrays.asList(
				"assert( ! ( (browser.equals(\"Safari\")) && (os.equals(\"Linux\")) ) );",
				"assert( ! ( (browser.equals(\"Safari\")) && (os.equals(\"Windows\")) ) );")),
				new TreeSet<String>(lines(exporter.export(null, FormatType.java, "legal.java"))));
		assertEquals(new TreeSet<String>(Arrays.asList(
				"assert( ! ( (strcmp(browser, \"Safari\") == 0) && (strcmp(os, \"Linux\") == 0) ) );",
				"assert( ! ( (strcmp(browser, \"Safari\") == 0) && (strcmp(os, \"Windows\") == 0) ) );")),
				new TreeSet<String>(lines(exporter.export(null, FormatType.c, "legal.c"))));
		String html = new String(Files.readAllBytes(exporter.export(null, FormatType.html, "legal.html")));
		assertEquals(2, html.split("Illegal \\(2/2\\)", -1).length - 1);
		assertEquals(2, html.split("#ff0000", -1).length - 1);

		File misc = new File(new File(model.getDir(), "reports"), "misc");
		assertEquals(new TreeSet<String>(Arrays.asList("legal.c", "legal.csv", "legal.html", "legal.java")),
				new TreeSet<String>(Arrays.asList(misc.list())));
	}

	/** Input/Output Decision Tree: input to output, the legal inputs, and the full tree. */
	@Test
	public void inputOutputDecisionTree() throws Exception {
		ReportGenerator rg = open("io");
		File misc = new File(new File(rg.model.getDir(), "reports"), "misc");

		rg.generateInputOutputDecisionTreeReport(new File("io.java"), 0, FormatType.java, IODecisionTreeReportType.InputToOutput);
		assertEquals(Arrays.asList("if (x.equals(\"a\")) {", "z = \"on\";", "}",
				"else if (x.equals(\"b\")) {", "z = \"off\";", "}"),
				lines(new File(misc, "io.java").toPath()));

		rg.generateInputOutputDecisionTreeReport(new File("legal.java"), 0, FormatType.java, IODecisionTreeReportType.LegalInputs);
		assertEquals(Arrays.asList("assert( ! ( (x.equals(\"b\")) && (y.equals(\"q\")) ) );"),
				lines(new File(misc, "legal.java").toPath()));

		rg.generateInputOutputDecisionTreeReport(new File("full.java"), 0, FormatType.java, IODecisionTreeReportType.FullTree);
		assertEquals(Arrays.asList("if (x.equals(\"a\")) {", "z = \"on\";", "}",
				"else if (x.equals(\"b\")) {",
				"if (y.equals(\"p\")) {", "z = \"off\";", "}",
				"else if (y.equals(\"q\")) {", "assert(false);", "}",
				"}"),
				lines(new File(misc, "full.java").toPath()));
	}

	/**
	 * Separate Trees in the Input/Output Decision Tree window names the tree that can not be built:
	 * on y alone p gives both on and off; on x alone b is legal only with p.
	 */
	@Test
	public void separateTreesMessages() throws Exception {
		CartesianProductModel model = open("io").model;
		assertEquals("The same assignment to the input attributes can result in different output values", separateTreesMessage(model, "y"));
		assertEquals("Some input combinations are partially legal, and can not be displayed as a decision tree.", separateTreesMessage(model, "x"));
	}

	/** The message that Create Report shows for Separate Trees on the one input, without the line naming the log. */
	private static String separateTreesMessage(CartesianProductModel model, String input) throws Exception {
		InputOutputDecisionTreeDialog dialog = new InputOutputDecisionTreeDialog(null, model);
		find(dialog, AttributeSelectionsPanel.class).get(0).setSelections(Arrays.asList(input));
		for (AbstractButton button : find(dialog, AbstractButton.class))
			if (button.getText().startsWith("Separate Trees") || button.getText().equals("Create Report"))
				SwingUtilities.invokeLater(button::doClick);
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				for (JOptionPane pane : w.isShowing() ? find(w, JOptionPane.class) : new ArrayList<JOptionPane>()) {
					SwingUtilities.invokeAndWait(w::dispose);
					return pane.getMessage().toString().split("\\.\\R")[0];
				}
		}
		throw new AssertionError("no message");
	}
}

/*
 * Drives Run-menu report windows through their own Swing controls on the event dispatch thread,
 * then checks the plan, model or report state that results. The helpers walk the component tree to
 * find components by type or buttons by exact label. They also poll Window.getWindows() up to 200
 * times at 100 ms intervals, about 20 seconds, for a showing frame or dialog with a given title.
 * Clicks that open a dialog are queued with invokeLater, so the test thread does not wait on the
 * click and can poll for the dialog it opens. Checks that must run after queued events use
 * invokeAndWait. tearDown disposes every window and deletes the copied selection plan, so no
 * window is left over for the next test.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.reports.run.RunMenuTestBase;
import com.ibm.focus.gui.model.CartesianProductModelScreen;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.reports.CartesianProductReport;
import com.ibm.focus.reports.CombinatorialTestDesign;
import com.ibm.focus.reports.ctdInputs.CtdEnhancementInput;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Run windows driven through their own buttons (needs a display). */
public class RunWindowsTest extends RunMenuTestBase {

	/**
	 * Gives each test a fresh folder that is removed after it; the import test writes its trace
	 * file there.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Depth-first search over every descendant of root, root itself excluded, returning matches in
	 * tree order. A match that is also a container is searched further, so nested matches appear
	 * too. The list is empty when nothing matches.
	 */
	private static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			// Every container is descended into, including ones that matched the type, so nothing
			// nested is skipped.
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	/**
	 * Takes the first AbstractButton in find's order whose label equals text exactly, so check
	 * boxes and toggles count as well as push buttons. A missing label fails the test with an
	 * AssertionError that names it, rather than returning null.
	 */
	private static AbstractButton button(Container root, String text) {
		for (AbstractButton b : find(root, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Shows the refinement window of the plan; tables gets its tables that hold the whole plan. */
	private static InteractiveTestPlanRefinementGUI showRefinement(CombinatorialTestDesign ctd, List<JTable> tables) throws Exception {
		// Read before the window opens; only tables with exactly this many rows are collected
		// below.
		final int planSize = ctd.solution.goodPathSolution.size();
		// A one-element array lets the lambda hand the window back to the calling thread, since
		// captured locals must be effectively final.
		final InteractiveTestPlanRefinementGUI[] window = new InteractiveTestPlanRefinementGUI[1];
		// invokeAndWait returns only after the window is built, shown and its tables collected, so
		// the caller can use both at once.
		SwingUtilities.invokeAndWait(() -> {
			try {
				window[0] = new InteractiveTestPlanRefinementGUI(ctd, true);
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions, so a constructor failure is rethrown
				// unchecked; invokeAndWait then reports it to the caller as an
				// InvocationTargetException.
				throw new AssertionError(e);
			}
			window[0].setVisible(true);
			// Tables are picked by row count alone; tests use tables.get(0), the first such table
			// in tree order.
			for (JTable t : find(window[0].getContentPane(), JTable.class)) {
				if (t.getRowCount() == planSize) {
					tables.add(t);
				}
			}
		});
		return window[0];
	}

	private static Window shownWindow(String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				// Only Frames are matched, so a dialog with the same title is ignored here;
				// shownDialog below covers dialogs.
				if (w.isShowing() && w instanceof Frame && title.equals(((Frame) w).getTitle())) {
					return w;
				}
			}
			// Sleeps on the test thread, never on the event thread, so the window being waited for
			// can still appear.
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + title);
	}

	private static Dialog shownDialog(String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof Dialog && title.equals(((Dialog) w).getTitle())) {
					return (Dialog) w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	/** The plan chosen outside the project is copied into reportsInputs, where the selection reads it. */
	@Test
	public void testSelectionDialogReadsPlanFromOutsideTheProject() throws Exception {
		final CartesianProductModel model = openModel("shop");
		// The plan lives outside the project; the assertion below checks that it was copied in.
		final File plan = new File(RUN_MENU_DIR, "selectionPlan.csv");
		// the test plan window reads the visualizers list that the runnable folder ships beside focus.jar
		System.setProperty("focus.visualizers", "src/main/dist/lib/visualizers.xml");
		// The dialog has no owner frame; everything from building it to the click runs in one
		// event-thread task.
		SwingUtilities.invokeAndWait(() -> {
			CTDTestSelectionDialog dialog = new CTDTestSelectionDialog((Frame) null, model);
			// as Browse does: the chosen file goes into the field and enables Create Report
			find(dialog.getContentPane(), JTextField.class).get(0).setText(plan.getAbsolutePath());
			// Enabled by hand, since no Browse click happens here to enable it.
			button(dialog.getContentPane(), "Create Report").setEnabled(true);
			button(dialog.getContentPane(), "Create Report").doClick();
		});
		// Waiting for this frame also makes sure the report was created before the copy is
		// checked.
		shownWindow("Displaying Selected Tests");
		// tearDown deletes this copy, so a later run cannot pass on a file left from an earlier
		// one.
		Assert.assertTrue(input("shop", plan.getName()).isFile());
	}

	/** Remove Selected takes the selected test out of the plan and can be undone. */
	@Test
	public void refinementRemovesSelectedTest() throws Exception {
		CartesianProductModel model = openModel("shop");
		// Builds the plan from the model with an empty list of input files.
		final CombinatorialTestDesign ctd = new CombinatorialTestDesign(new CtdEnhancementInput(model, null,
				input(model, Collections.<File>emptyList()), null, false, -1, -1, 0, 0, null), null);
		final int planSize = ctd.solution.goodPathSolution.size();
		final List<JTable> tables = new ArrayList<JTable>();
		final InteractiveTestPlanRefinementGUI window = showRefinement(ctd, tables);
		SwingUtilities.invokeAndWait(() -> {
			// Selects the first row of the first table that holds the whole plan.
			tables.get(0).setRowSelectionInterval(0, 0);
			button(window.getContentPane(), "Remove Selected").doClick();
		});
		// A second invokeAndWait runs after any events that the click queued, so the checks see
		// the window's updated state.
		SwingUtilities.invokeAndWait(() -> {
			Assert.assertEquals(planSize - 1, tables.get(0).getRowCount());
			// The lookup itself fails if no button carries this label; one removed row yields the
			// count 1 in it.
			Assert.assertEquals("Undo remove 1 tests", button(window.getContentPane(), "Undo remove 1 tests").getText());
		});
	}

	/** A value unticked in the filter row stays unticked after marking a row rebuilds the filters, so ticking it again brings its rows back. */
	@Test
	public void cartesianProductFilterKeepsUntickedValueAfterMarking() throws Exception {
		final CartesianProductModel model = openModel("shop");
		// The report covers all combinations over every attribute name of the model.
		final CartesianProductReport report = new CartesianProductReport(model, CartesianProductReport.ReportType.ALL,
				model.getAttributes().getNames(), Collections.<String>emptyList(), null);
		SwingUtilities.invokeAndWait(() -> {
			CartesianProductReportGUI window = new CartesianProductReportGUI(report, CartesianProductModelScreen.CPReportCombinationsType.ALL);
			ValueFilteringTable filters = find(window.getContentPane(), ValueFilteringTable.class).get(0);
			JTable tasks = find(window.getContentPane(), TasksTable.class).get(0);
			// Row count taken before any filtering, as the baseline for the final check.
			int allRows = tasks.getRowCount();
			// column 1 filters payment, whose first value is Cash
			JComboBox<?> payment = (JComboBox<?>) filters.getCellRenderer(0, 1);
			// Selecting the first value toggles it; the next line shows that it is then unticked.
			payment.setSelectedItem(payment.getItemAt(0));
			Assert.assertFalse(filters.getSelectedValues().get("payment").contains("Cash"));
			tasks.setRowSelectionInterval(0, 0);
			// Marking rebuilds the filter row; the rest checks that the untick survives the
			// rebuild.
			button(window.getContentPane(), "Mark don't care").doClick();
			// Fetched again after the rebuild rather than reusing the earlier reference.
			payment = (JComboBox<?>) filters.getCellRenderer(0, 1);
			// Selecting Cash a second time ticks it back on.
			payment.setSelectedItem(payment.getItemAt(0));
			Assert.assertTrue(filters.getSelectedValues().get("payment").contains("Cash"));
			// Ticking Cash again must restore every row counted before filtering.
			Assert.assertEquals(allRows, tasks.getRowCount());
		});
	}

	/** With "card type" shown the report has no filter row; marking a row still updates its buttons and selection, and Refresh rebuilds the report. */
	@Test
	public void cartesianProductWithoutFilterRowMarksAndRefreshes() throws Exception {
		final CartesianProductModel model = openModel("spaced");
		final CartesianProductReport report = new CartesianProductReport(model, CartesianProductReport.ReportType.ALL,
				model.getAttributes().getNames(), Collections.<String>emptyList(), null);
		SwingUtilities.invokeAndWait(() -> {
			CartesianProductReportGUI window = new CartesianProductReportGUI(report, CartesianProductModelScreen.CPReportCombinationsType.ALL);
			JTable tasks = find(window.getContentPane(), TasksTable.class).get(0);
			tasks.setRowSelectionInterval(0, 0);
			button(window.getContentPane(), "Mark don't care").doClick();
			// The report records index 0 as a don't-care combination right after the click, within
			// the same event-thread task.
			Assert.assertTrue(report.isDontCareCombination(0));
			Assert.assertTrue(button(window.getContentPane(), "Unmark don't care").isEnabled());
			Assert.assertTrue(tasks.isRowSelected(0));
			button(window.getContentPane(), "Refresh").doClick();
			// Refresh being disabled afterwards shows that it ran.
			Assert.assertFalse(button(window.getContentPane(), "Refresh").isEnabled());
		});
	}

	/** A counter deleted from the model while the Cartesian product dialog is open leaves the dialog's list of counters. */
	@Test
	public void cartesianProductDialogDropsDeletedCounter() throws Exception {
		final CartesianProductModel model = openModel("spaced");
		SwingUtilities.invokeAndWait(() -> {
			CartesianProductDialog dialog = new CartesianProductDialog((Frame) null, model, CartesianProductModelScreen.CPReportCombinationsType.ALL);
			try {
				// Deletes the second auxiliary variable; per the checks below that is gifts, while
				// mails stays.
				model.deleteAttribute(model.getAuxVariables().get(1));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			// The boxes are read in the same event-thread task right after this call, so the
			// dialog must update while changed() runs and not in a later event.
			model.changed();
			List<String> boxes = new ArrayList<String>();
			for (JCheckBox box : find(dialog.getContentPane(), JCheckBox.class)) {
				boxes.add(box.getText());
			}
			Assert.assertTrue(boxes.contains("mails"));
			Assert.assertFalse(boxes.contains("gifts"));
		});
	}

	/** Closing the Add or Replace question of Import, instead of answering it, leaves the plan as it was. */
	@Test
	public void refinementImportClosedQuestionKeepsPlan() throws Exception {
		CartesianProductModel model = openModel("shop");
		final CombinatorialTestDesign ctd = new CombinatorialTestDesign(new CtdEnhancementInput(model, null,
				input(model, Collections.<File>emptyList()), null, false, -1, -1, 0, 0, null), null);
		final int planSize = ctd.solution.goodPathSolution.size();
		// Fresh temporary folder holding one trace file with a header line and one line of values.
		final File traces = tmp.newFolder();
		Files.write(new File(traces, "one.trace").toPath(),
				"<traceHeader=payment,delivery,amount,gift>\nCard Courier 10 true\n".getBytes(StandardCharsets.UTF_8));
		final List<JTable> tables = new ArrayList<JTable>();
		final InteractiveTestPlanRefinementGUI window = showRefinement(ctd, tables);
		// Queued with invokeLater so this thread is not held by the Import dialog and can poll for
		// it.
		SwingUtilities.invokeLater(() -> button(window.getContentPane(), "Import").doClick());
		final Dialog importDialog = shownDialog("Import Traces");
		SwingUtilities.invokeAndWait(() -> {
			try {
				// Points the trace panel at the temporary folder.
				find(importDialog, TraceSelectionPanel.class).get(0).refreshData(traces);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Queued for the same reason: OK opens the Add or Replace question.
		SwingUtilities.invokeLater(() -> button(importDialog, "OK").doClick());
		final Dialog question = shownDialog("Import Tests");
		// Sends the same event as the title-bar close button, so the question gets no answer.
		SwingUtilities.invokeAndWait(() -> question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING)));
		// the import ends by closing its dialog; a message shown on the way is closed too
		for (int i = 0; i < 200 && importDialog.isShowing(); i++) {
			for (Window w : Window.getWindows()) {
				if (w != importDialog && w.isShowing() && w instanceof Dialog) {
					// Queued with invokeLater, not invokeAndWait, so a dialog that blocks its
					// event handler cannot hold this loop.
					SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
				}
			}
			Thread.sleep(100);
		}
		// The same row count as before the import means nothing was added or replaced.
		SwingUtilities.invokeAndWait(() -> Assert.assertEquals(planSize, tables.get(0).getRowCount()));
	}

	@After
	public void tearDown() throws Exception {
		// Disposes every window known to AWT, including those opened by the windows under test.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
		// Removes the copy made by the selection test; for the other tests the file is absent,
		// delete() just returns false and nothing fails.
		input("shop", "selectionPlan.csv").delete();
	}
}

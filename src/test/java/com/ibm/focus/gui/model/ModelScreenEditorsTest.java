/*
 * Drives the model screen's Swing editors directly, on models built from scratch or opened with
 * ModelScreenRestrictionsTest.openShop. Where needed, the screen's private static currentModel is
 * set by reflection before the editors are built. Buttons are found by their text, and clicks that
 * open a modal dialog are queued with invokeLater so the test thread stays free to find and answer
 * that dialog. showing and clickAndChoose poll Window.getWindows for the expected component, and
 * an empty invokeAndWait flushes queued events before assertions. Results are checked on the
 * in-memory model or after save and reopen.
 */
package com.ibm.focus.gui.model;

import com.ibm.focus.AbstractTest;
import com.ibm.focus.gui.model.decoration.DecorationPanel;
import com.ibm.focus.model.Attribute.AttributeType;
import com.ibm.focus.model.Attribute.CountedValue;
import com.ibm.focus.model.Attribute.Value;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.decoration.Decoration.DecorationType;
import com.ibm.focus.model.cp.decoration.StructuredDecoration;
import com.ibm.focus.model.cp.decoration.Trigger;
import com.ibm.focus.model.ModelScreenRestrictionsTest;
import com.ibm.focus.utils.Registry;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs of the model screen whose logic lives in its Swing classes: renaming in the attribute tree,
 * the Weights tab's attribute list, and Save / Load of *.ctd.req.xml in the coverage requirements
 * editor. Needs a display.
 */
public class ModelScreenEditorsTest extends AbstractTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void testValueAndAttributeAreRenamedInTheAttributeTree() throws Exception {
		CartesianProductModelProject project = new CartesianProductModelProject(new File(tmp.getRoot(), "tree"), "app",
				"func", Registry.getLicenseHandler(), TestingReportMode.TEST);
		CartesianProductModel model = project.getModel();
		model.addAttribute();
		CartesianProductAttribute color = model.getAttributes().get(0);
		color.setName("color");
		List<Value> values = Arrays.asList(new Value("red", ""), new Value("dark", ""));
		color.updateValuesFromPresentation(values, values, new ArrayList<Value>(), new ArrayList<Value>());
		// A static field, so set is called with a null instance.
		Field current = CartesianProductModelScreen.class.getDeclaredField("currentModel");
		current.setAccessible(true);
		current.set(null, model);
		// The editor is built and edited on the event thread, which returns before save runs.
		SwingUtilities.invokeAndWait(() -> {
			CartesianProductModelScreen.AttributeTable table = new CartesianProductModelScreen.AttributeTable(
					new CartesianProductModelScreen.CartesianProductAttributeTableModel(model, null), model, true);
			// Column 2 of row 0 must open a JTree editor, as the cast requires.
			table.editCellAt(0, 2);
			JTree tree = (JTree) table.getEditorComponent();
			// Expanding row 0, the attribute, shows its values as rows 1 and 2 (red, dark), so row
			// 2 renames dark to navy and row 0 renames the attribute to paint, giving paint[red,
			// navy].
			tree.expandRow(0);
			typeInTree(tree, 2, "navy");
			typeInTree(tree, 0, "paint");
			// Stopping the cell edit commits the tree's changes to the attribute.
			table.getCellEditor().stopCellEditing();
		});
		project.save(false);
		CartesianProductAttribute reopened = ModelScreenRestrictionsTest.reopen(project.getModelProjectFolder())
				.getModel().getAttributes().get(0);
		Assert.assertEquals("paint[red, navy]", reopened.getName() + reopened.getSetOfValues());
	}

	/** F2 on a tree row, the new text, then Enter. */
	private static void typeInTree(JTree tree, int row, String text) {
		// The assertion fails fast if the row is not editable, before find looks for the editor's
		// field.
		tree.startEditingAtPath(tree.getPathForRow(row));
		Assert.assertTrue(tree.isEditing());
		// The first text field inside the tree is its cell editor.
		find(tree, JTextField.class).get(0).setText(text);
		tree.stopEditing();
	}

	@Test
	public void testWeightsTabListsAttributesAddedLater() throws Exception {
		CartesianProductModel model = new CartesianProductModelProject(new File(tmp.getRoot(), "weights"), "app", "func",
				Registry.getLicenseHandler(), TestingReportMode.TEST).getModel();
		model.addAttribute();
		model.addAttribute();
		model.getAttributesAndAuxVars().get(0).setName("color");
		model.getAttributesAndAuxVars().get(1).setName("cnt");
		// cnt becomes a counter; the expected list leaves it out.
		model.getAttributesAndAuxVars().get(1).setTypeWithValidation(AttributeType.COUNTER);
		AttributesValuesWeightsPanel panel = new AttributesValuesWeightsPanel(null, model);
		// size is added after the panel exists, so it must reach the panel through model.changed.
		model.addAttribute();
		model.getAttributesAndAuxVars().get(2).setName("size");
		model.changed();
		List<String> listed = new ArrayList<>();
		// One radio button per listed attribute, in order.
		for (AbstractButton b : find(panel, javax.swing.JRadioButton.class)) {
			listed.add(b.getText());
		}
		Assert.assertEquals(Arrays.asList("color", "size"), listed);
	}

	@Test
	public void testCoverageRequirementsAreSavedToAndLoadedFromAFile() throws Exception {
		CartesianProductModel model = ModelScreenRestrictionsTest.openShop(tmp.getRoot(), "shop.model").getModel();
		// A copy of the first alternative is edited, so the model's own requirements stay as they
		// are.
		CoverageRequirements every2 = model.getCoverageRequirementsAlternatives().get(0);
		CoverageRequirementsPanel saving = panel(model, new CoverageRequirements(model, every2));
		File file = new File(tmp.getRoot(), "pairs");
		clickAndChoose(saving, "Save", file);
		// The saved file gets REQ_EXTENSION_FULL appended to the chosen name, so loading uses the
		// full name.
		file = new File(tmp.getRoot(), "pairs" + CoverageRequirementsPanel.REQ_EXTENSION_FULL);
		// An empty set that the Load button fills.
		CoverageRequirements loaded = new CoverageRequirements(model);
		clickAndChoose(panel(model, loaded), "Load", file);
		Assert.assertEquals(1, loaded.size());
		Assert.assertEquals(every2.get(0).getCoverageGoal() + " " + every2.get(0).getAttributesInGoal(),
				loaded.get(0).getCoverageGoal() + " " + loaded.get(0).getAttributesInGoal());
	}

	@Test
	public void testCreateACopyOfARestrictionLeavesTheModelToBeSaved() throws Exception {
		CartesianProductModelProject project = ModelScreenRestrictionsTest.openShop(tmp.getRoot(), "shop.model");
		CartesianProductModel model = project.getModel();
		model.getRestrictions().addNewRestriction(true).setExpression("size == 1");
		// Saving first makes the model start saved, so the copy is what marks it unsaved.
		project.save(false);
		EditableRestrictionsPanel panel = new EditableRestrictionsPanel(null, model, tmp.getRoot(), null);
		SwingUtilities.invokeAndWait(() -> {
			// Row 0 is selected so Create a Copy acts on the one restriction.
			panel.restTable.getSelectionModel().setSelectionInterval(0, 0);
			for (AbstractButton b : find(panel, AbstractButton.class)) {
				if ("Create a Copy".equals(b.getText())) {
					b.doClick();
				}
			}
		});
		Assert.assertEquals(2, model.getRestrictions().size());
		Assert.assertFalse(model.checkIfSaved());
	}

	@Test
	public void testOkWithAnUnchosenCountedEntryKeepsTheCountedValues() throws Exception {
		CartesianProductModel model = ModelScreenRestrictionsTest.openShop(tmp.getRoot(), "shop.model").getModel();
		model.addAttribute();
		CartesianProductAttribute reds = model.getAttributesAndAuxVars().get(4);
		reds.setName("reds");
		reds.setTypeWithValidation(AttributeType.COUNTER);
		// One counted value, red of the first attribute; the expected text names that attribute
		// color.
		List<CountedValue> counted = Arrays.asList(new CountedValue(model.getAttributes().get(0), "red"));
		reds.updateCountedValues(counted, counted, new ArrayList<CountedValue>(), new ArrayList<CountedValue>());
		Field current = CartesianProductModelScreen.class.getDeclaredField("currentModel");
		current.setAccessible(true);
		current.set(null, model);
		ValuesDialog dialog = new ValuesDialog(null, reds, model);
		// Queued, not awaited: Ok opens an option pane, which the loop below waits for; Add leaves
		// a new entry unchosen before Ok.
		SwingUtilities.invokeLater(() -> {
			for (AbstractButton b : find(dialog.getContentPane(), AbstractButton.class)) {
				if ("Add".equals(b.getText())) {
					b.doClick();
				}
			}
			for (AbstractButton b : find(dialog.getContentPane(), AbstractButton.class)) {
				if ("Ok".equals(b.getText())) {
					b.doClick();
				}
			}
		});
		List<JOptionPane> shown = new ArrayList<>();
		// Polls up to 50 times 100 ms for a showing window that holds an option pane.
		for (int i = 0; i < 50 && shown.isEmpty(); i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w.isShowing()) {
					shown.addAll(find(w, JOptionPane.class));
				}
			}
		}
		Assert.assertEquals(1, shown.size());
		// The pane's first button answers it.
		SwingUtilities.invokeAndWait(() -> find(shown.get(0), AbstractButton.class).get(0).doClick());
		// After the answer the counter still holds exactly the one red entry.
		CountedValue kept = reds.getCountedValuesWithWildcards().get(0);
		Assert.assertEquals("1 color red", reds.getCountedValuesWithWildcards().size() + " "
				+ kept.getAttribute().getName() + " " + kept.getValue());
	}

	/** Types "ten" in the first row's Weight cell, presses Ok and closes the error it brings. */
	private static void okAfterANonNumericWeight(Container pane) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JTable table = find(pane, JTable.class).get(0);
			// Column 3 is the Weight cell; "ten" is left in its editor without committing.
			table.editCellAt(0, 3);
			((JTextField) table.getEditorComponent()).setText("ten");
		});
		clickLater(pane, "Ok");
		// The error Ok brings is found by its JOptionPane.
		Window prompt = showing(JOptionPane.class);
		SwingUtilities.invokeAndWait(() -> find(prompt, AbstractButton.class).get(0).doClick());
		// Flushes the queue so whatever Ok does after the error has run before the caller asserts.
		SwingUtilities.invokeAndWait(() -> { });
	}

	@Test
	public void testOkAfterANonNumericMergedWeightMergesWithTheWeightBefore() throws Exception {
		CartesianProductModel model = ModelScreenRestrictionsTest.openShop(tmp.getRoot(), "shop.model").getModel();
		// The merged value starts with weight 5, which the listener must report unchanged.
		Value merged = new Value("red_navy", "", 5, new TreeSet<String>());
		MergeValuesDialog dialog = new MergeValuesDialog(null, model, "color", Arrays.asList("red", "navy"), merged,
				false, true);
		List<Integer> mergedWeights = new ArrayList<>();
		dialog.addValueMergeListener((value, isNegative, isDontCare) -> mergedWeights.add(value.weight));
		okAfterANonNumericWeight(dialog.getContentPane());
		Assert.assertEquals(Arrays.asList(5), mergedWeights);
	}

	@Test
	public void testOkAfterANonNumericSplitWeightSplitsWithTheWeightBefore() throws Exception {
		CartesianProductModel model = ModelScreenRestrictionsTest.openShop(tmp.getRoot(), "shop.model").getModel();
		SplitValueDialog dialog = new SplitValueDialog(null, model, "color",
				new Value("purple", "", 5, new TreeSet<String>()), false, false);
		List<Integer> splitWeights = new ArrayList<>();
		// Records the weight of the first value the split produces.
		dialog.addValueSplitListener(values -> splitWeights.add(values.get(0).value.weight));
		okAfterANonNumericWeight(dialog.getContentPane());
		Assert.assertEquals(Arrays.asList(5), splitWeights);
	}

	@Test
	public void testClosingTheTriggerTypeChangePromptKeepsTheTemplate() throws Exception {
		CartesianProductModel model = ModelScreenRestrictionsTest.openShop(tmp.getRoot(), "descriptions.model").getModel();
		// Switched before the panel is built, so the panel shows the structured decoration.
		model.switchToStructuredDecoration();
		DecorationPanel panel = new DecorationPanel(model, null);
		// Row 1 is selected, matching getTrigger(1) checked at the end.
		SwingUtilities.invokeAndWait(() -> find(panel, JTable.class).get(0).setRowSelectionInterval(1, 1));
		clickLater(panel, "Edit Trigger");
		Window triggerDialog = showing(JComboBox.class);
		SwingUtilities.invokeAndWait(() -> find(triggerDialog, JComboBox.class).get(0)
				.setSelectedItem(StructuredDecoration.TriggerType.PRECONDITIONS));
		clickLater(triggerDialog, "OK");
		Window prompt = showing(JOptionPane.class);
		// A WINDOW_CLOSING event closes the prompt as the title-bar close would, without any of
		// its buttons.
		SwingUtilities.invokeAndWait(() -> prompt.dispatchEvent(new WindowEvent(prompt, WindowEvent.WINDOW_CLOSING)));
		SwingUtilities.invokeAndWait(triggerDialog::dispose);
		Trigger steps = model.getDefaultDecoration(DecorationType.STRUCTURED).getTrigger(1);
		// Trigger 1 must still be steps with a template over color only.
		Assert.assertEquals("steps[color]", steps.getName() + new TreeSet<>(steps.getTemplate().getAttributeNames()));
	}

	@Test
	public void testReplacingByAFileThatIsNotXmlKeepsTheDontCares() throws Exception {
		CartesianProductModel model = ModelScreenRestrictionsTest.openShop(tmp.getRoot(), "shop.model").getModel();
		model.getDontCares().readFromXml(new File(TESTS_DATA_DIR, "modelScreen/dontcares.dont.care.xml"));
		DontCareCombinationPanel panel = new DontCareCombinationPanel(model.getDontCares(), model, null);
		File notes = tmp.newFile("notes.dont.care.xml");
		// The name has the don't-care extension but the content is plain text, not XML.
		Files.write(notes.toPath(), "size=1 express=false\n".getBytes(StandardCharsets.UTF_8));
		clickAndChoose(panel, "Import don't cares", notes);
		// The Replace answer leads to the warning pane awaited after the flush.
		clickLater(showing(JOptionPane.class), "Replace");
		SwingUtilities.invokeAndWait(() -> { });
		Window warning = showing(JOptionPane.class);
		SwingUtilities.invokeAndWait(() -> warning.dispatchEvent(new WindowEvent(warning, WindowEvent.WINDOW_CLOSING)));
		SwingUtilities.invokeAndWait(() -> { });
		// The combination expected here is the one loaded from dontcares.dont.care.xml above.
		Assert.assertEquals("[[1, false]]", String.valueOf(model.getDontCares()
				.getValueCombinationsForAttrSet(Arrays.asList("size", "express"))));
	}

	/**
	 * Queues a click on every button with that text; nothing waits for the clicks to run.
	 */
	private static void clickLater(Container panel, String button) {
		for (AbstractButton b : find(panel, AbstractButton.class)) {
			if (button.equals(b.getText())) {
				SwingUtilities.invokeLater(b::doClick);
			}
		}
	}

	/** Waits for a window that shows a component of the given type. */
	private static Window showing(Class<?> type) throws Exception {
		// Sleeps before each check, up to 50 times 100 ms, about five seconds.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && !find(w, type).isEmpty()) {
					return w;
				}
			}
		}
		throw new AssertionError("no window with " + type.getSimpleName());
	}

	private static CoverageRequirementsPanel panel(CartesianProductModel model, CoverageRequirements reqs) {
		// A fresh JDialog serves as the panel's dialog argument; the trailing flag is true as for
		// the goal-path editor.
		return new CoverageRequirementsPanel(model, new CoverageRequirementsPanel.CoverageRequirementsTableModel(reqs,
				CoverageRequirements.COV_REQS_GOODPATH_COLUMNS, true), new JDialog(), "Cover Every", true);
	}

	/** Clicks the panel's button and picks the file in the file chooser that it opens. */
	private static void clickAndChoose(Container panel, String button, File file) throws Exception {
		for (AbstractButton b : find(panel, AbstractButton.class)) {
			if (button.equals(b.getText())) {
				// Fails with the button's text if it is disabled, since a disabled click would
				// open no chooser.
				Assert.assertTrue(button, b.isEnabled());
				SwingUtilities.invokeLater(b::doClick);
			}
		}
		// Up to 100 tries of 100 ms, about ten seconds, for the chooser to show.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				// Hidden windows are skipped so a disposed chooser is not reused.
				List<JFileChooser> choosers = w.isShowing() ? find(w, JFileChooser.class) : new ArrayList<>();
				if (!choosers.isEmpty()) {
					SwingUtilities.invokeAndWait(() -> {
						choosers.get(0).setSelectedFile(file);
						// approveSelection closes the chooser as the chooser's approve button
						// would, with the file already selected.
						choosers.get(0).approveSelection();
					});
					// Flushes the queue so the save or load that follows the choice is done before
					// returning.
					SwingUtilities.invokeAndWait(() -> { });
					return;
				}
			}
		}
		Assert.fail("no file chooser");
	}

	/**
	 * Unlike a children-only walk, the component passed in is tested too, so a window or pane can
	 * match itself; matches are in pre-order.
	 */
	private static <T> List<T> find(Component c, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(c)) {
			found.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}
}

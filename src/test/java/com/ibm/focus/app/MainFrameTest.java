/*
 * Drives MainFrame through its menus on the Swing event thread and checks the files and the window
 * state each action leaves. Each test opens a frame, empty or on a copy of the test model placed
 * in a project folder. Clicks are queued on the event thread, and the test waits for them to be
 * handled. Dialogs and conditions that appear later are polled for, with a time limit. After each
 * test every window is disposed, so dialogs from one test cannot be found by the next.
 */
package com.ibm.focus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.focus.AbstractTest;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.PreferencesHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main window's File and Help menus, driven as a user would (needs a display, e.g. Xvfb). The
 * program finds its files next to focus.jar, which the tests do not have, so they point at the
 * shipped copies in src/main/dist.
 */
public class MainFrameTest extends AbstractTest {
	/**
	 * A fresh folder per test holds the project folders, models and input files, and is removed
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set by start; window never returns it when looking for dialogs.
	 */
	private MainFrame frame;

	/**
	 * These properties are read when MainFrame is built, so they are set once before any test.
	 * Their relative paths resolve against the working directory, so the tests must run from the
	 * project root.
	 */
	@BeforeClass
	public static void useShippedFiles() {
		System.setProperty("focus.importers", "src/main/dist/lib/importers.xml");
		System.setProperty("focus.visualizers", "src/main/dist/lib/visualizers.xml");
		System.setProperty("focus.styleFile", "src/main/dist/lib/models_style.xsl");
		// recent files and preferences
		if (System.getProperty("focus.outdir") == null)
			System.setProperty("focus.outdir", new File("target").getAbsolutePath());
	}

	@After
	public void closeWindows() throws Exception {
		// Disposal runs on the event thread, as Swing requires for touching components.
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
	}

	@Test
	public void mainWindowBuildsItsMenus() throws Exception {
		start(null);
		// texts of the menu bar gives its top-level menus in their order.
		assertEquals("[File, View, Run, Help]", texts(frame.getJMenuBar()).toString());
		assertFalse(item("View").isEnabled());
		// With no model open, every item that acts on a model must be disabled.
		for (String needsModel : new String[] { "Save", "Save Project As", "Rename Project", "View as HTML", "Add Inputs to Model Project", "Close Model" })
			assertFalse(needsModel, item("File", needsModel).isEnabled());
		// one item for each importer of importers.xml; Database is added to a model only through From Database
		assertEquals("[From CSV, From Detailed Search, From JSON, From Java Code, From Database, From RQM]", texts(item("File", "Import")).toString());
		// Add to Model has its own list: two entries that Import lacks come first, and nothing
		// follows From Database.
		assertEquals("[From Another Model, From CSV, From Detailed Search, From JSON, From Java Code, From Model in Git/GitHub, From Database]",
				texts(item("File", "Add to Model")).toString());
	}

	@Test
	public void newCreatesAProjectFolderWithItsModel() throws Exception {
		start(null);
		click("File", "New");
		File folder = new File(tmp.getRoot(), "Shop");
		choose(folder);
		// The title changes only after the model has loaded, which can be after the click returns,
		// so the test polls for it.
		waitFor(() -> frame.getTitle().startsWith("Model : Shop"));
		assertTrue(new File(folder, "FOCUS.project").isFile());
		assertTrue(read(new File(folder, "Shop.model")).contains("<focus-model"));
		assertTrue(item("File", "Close Model").isEnabled());
	}

	@Test
	public void openImportsALooseModelIntoAProjectAndRecentFilesOpenItAgain() throws Exception {
		File loose = new File(tmp.getRoot(), "pairs.model");
		// The model is copied outside any project folder, so Open must offer to import it into a
		// project.
		Files.copy(Paths.get(TESTS_DATA_DIR, "mainFrame/pairs.model"), loose.toPath());
		start(null);
		click("File", "Open", "Model");
		choose(loose);
		press(optionPane(), "OK"); // the model is not within a model project
		// The importer dialog is found by its exact title.
		press(window(w -> w instanceof Dialog && "Model Project Importer".equals(((Dialog)w).getTitle())), "Ok");
		waitFor(() -> frame.getTitle().startsWith("Model : pairs"));
		// The import puts the project folder beside the loose file and names it after the model,
		// so tmp/pairs.model becomes tmp/pairs/pairs.model.
		File inProject = new File(tmp.getRoot(), "pairs/pairs.model");
		assertTrue(new File(inProject.getParentFile(), "FOCUS.project").isFile());

		click("File", "Close Model");
		waitFor(() -> !frame.getTitle().startsWith("Model : "));
		// The recent files list lives under focus.outdir, and its first line must be the model
		// that was just closed.
		List<String> recent = Files.readAllLines(new File(System.getProperty("focus.outdir"), "FoCuSRecentFiles").toPath());
		assertEquals(inProject.getAbsolutePath(), recent.get(0));
		// Open lists recent models as items named by their absolute paths, so clicking that item
		// reopens the model.
		click("File", "Open", inProject.getAbsolutePath());
		waitFor(() -> frame.getTitle().startsWith("Model : pairs"));
	}

	@Test
	public void saveWritesTheEditedModel() throws Exception {
		File model = project("pairs");
		start(model);
		// Changing the description marks the model as changed, which is what enables Save.
		editDescription("edited description");
		assertTrue(item("File", "Save").isEnabled());
		click("File", "Save");
		// Save disables itself once the model is written, so waiting for that means the file is
		// complete.
		waitFor(() -> !item("File", "Save").isEnabled());
		// The description is stored in the model file as an XML comment.
		assertTrue(read(model).contains("<!--edited description-->"));
	}

	@Test
	public void saveProjectAsWritesTheModelIntoANewProjectFolder() throws Exception {
		start(project("pairs"));
		click("File", "Save Project As");
		File copy = new File(tmp.getRoot(), "copy");
		choose(copy);
		waitFor(() -> frame.getTitle().startsWith("Model : copy"));
		assertTrue(new File(copy, "FOCUS.project").isFile());
		// The restriction name from the test model shows that the copy kept the model content.
		assertTrue(read(new File(copy, "copy.model")).contains("name=\"no Safari off MacOS\""));
		// The original project is left in place; only Rename Project removes it.
		assertTrue(new File(tmp.getRoot(), "pairs/pairs.model").isFile());
		assertScreenAsAfterOpen();
	}

	@Test
	public void renameProjectRenamesTheFolderAndItsModel() throws Exception {
		start(project("pairs"));
		click("File", "Rename Project");
		choose(new File(tmp.getRoot(), "renamed"));
		waitFor(() -> frame.getTitle().startsWith("Model : renamed"));
		assertTrue(new File(tmp.getRoot(), "renamed/renamed.model").isFile());
		// The old folder no longer exists, so the project was moved rather than copied.
		assertFalse(new File(tmp.getRoot(), "pairs").exists());
		// the model now names another file and is unsaved until saved there
		assertTrue(item("File", "Save").isEnabled());
		assertScreenAsAfterOpen();
	}

	@Test
	public void closeModelReturnsToTheEmptyWindow() throws Exception {
		start(project("pairs"));
		// View is enabled only while a model is open, so it is checked before and after closing.
		assertTrue(item("View").isEnabled());
		click("File", "Close Model");
		waitFor(() -> !frame.getTitle().startsWith("Model : "));
		assertFalse(item("View").isEnabled());
		assertFalse(item("File", "Close Model").isEnabled());
		assertFalse(item("File", "Save Project As").isEnabled());
	}

	@Test
	public void addInputsCopiesTheChosenFilesIntoTheProject() throws Exception {
		File model = project("pairs");
		File input = tmp.newFile("trace.csv");
		// Writing in UTF-8 matches read, so the comparison below is of the same text.
		Files.write(input.toPath(), "os,browser\nLinux,Firefox\n".getBytes(StandardCharsets.UTF_8));
		start(model);
		click("File", "Add Inputs to Model Project");
		// The selection dialog is found by its title prefix. Add opens a file chooser, and OK
		// copies the chosen files.
		Window dialog = window(w -> w instanceof Dialog && ((Dialog)w).getTitle().startsWith("Select "));
		press(dialog, "Add");
		choose(input);
		press(dialog, "OK");
		// The input must land byte for byte in reportsInputs beside the model.
		assertEquals(read(input), read(new File(model.getParentFile(), "reportsInputs/trace.csv")));
	}

	@Test
	public void viewAsHtmlWritesTheModelStyledByTheShippedStyleSheet() throws Exception {
		File model = project("pairs");
		start(model);
		// BrowserLaunch picks the platform by os.name: on "Mac OS X" without Apple's classes it says
		// in a dialog that it could not launch the browser, so no browser starts on the test machine
		String os = System.getProperty("os.name");
		// The real os.name is put back in the finally block, so later code and tests see the
		// actual platform.
		System.setProperty("os.name", "Mac OS X");
		try {
			click("File", "View as HTML");
		} finally {
			System.setProperty("os.name", os);
		}
		// This dismisses the dialog that says the browser could not be launched.
		press(optionPane(), "OK");
		// View as HTML leaves pairs.xml and a copy of the style sheet beside the model.
		File xml = new File(model.getParentFile(), "pairs.xml");
		assertTrue(new File(model.getParentFile(), "models_style.xsl").isFile());
		TransformerFactory factory = TransformerFactory.newInstance();
		StringWriter html = new StringWriter();
		// getAssociatedStylesheet follows the xml-stylesheet instruction in pairs.xml, so the HTML
		// is produced with the copied style sheet, as a browser showing the file would.
		factory.newTransformer(factory.getAssociatedStylesheet(new StreamSource(xml), null, null, null)).transform(new StreamSource(xml),
				new StreamResult(html));
		// The expected fragments are an attribute cell, a value, the restriction name, the default
		// test plan label, and a row listing os and browser followed by 2.
		for (String shown : new String[] { "<td>browser</td>", "Safari", "no Safari off MacOS", "pairs (default)", "<td>os, browser</td><td>2</td>" })
			assertTrue(shown, html.toString().contains(shown));
	}

	@Test
	public void settingsKeepTheChosenColourInThePreferencesFile() throws Exception {
		start(null);
		click("File", "Settings");
		final Window dialog = window(w -> w instanceof Dialog && "Color scheme".equals(((Dialog)w).getTitle()));
		// An unusual colour, so that a default or leftover value cannot match by chance.
		final Color chosen = new Color(0x12, 0x34, 0x56);
		// The radio button and the colour chooser are changed on the event thread, as Swing
		// requires.
		SwingUtilities.invokeAndWait(() -> {
			for (JRadioButton button : find(dialog, JRadioButton.class))
				if (button.getText().startsWith("Partial"))
					button.doClick();
			find(dialog, JColorChooser.class).get(0).setColor(chosen);
		});
		press(dialog, "Ok");
		// The value in memory is overwritten before reloading, so the assertion passes only if the
		// colour was read back from the preferences file.
		PreferencesHandler.setValue(PreferencesHandler.PARTIAL, "0");
		PreferencesHandler.loadFromFile();
		// The colour is stored as the decimal of getRGB, which includes full alpha: 0xFF123456
		// gives -15584170.
		assertEquals(String.valueOf(chosen.getRGB()), PreferencesHandler.getValue(PreferencesHandler.PARTIAL));
	}

	@Test
	public void exitAsksToSaveChangesAndCancelKeepsTheModelOpen() throws Exception {
		File model = project("pairs");
		start(model);
		editDescription("unsaved");
		click("File", "Exit");
		press(optionPane(), "Yes"); // confirms the exit
		// After the exit is confirmed, a second option pane asks whether to save the changes.
		Window ask = optionPane();
		assertEquals("Save Changes?", find(ask, JOptionPane.class).get(0).getMessage());
		// Cancel in the save prompt aborts the whole exit.
		press(ask, "Cancel");
		assertTrue(frame.isShowing());
		// Nothing was saved, so the model file still has its old description.
		assertFalse(read(model).contains("unsaved"));
	}

	@Test
	public void helpMenuTopicsShowTheirShippedText() throws Exception {
		start(null);
		// each topic names help/<topic> in the working folder; in the runnable folder that is src/main/dist/help
		Field topicFile = HelpItem.class.getDeclaredField("file");
		topicFile.setAccessible(true);
		List<File> shipped = new ArrayList<File>();
		List<JMenuItem> items = children(item("Help"));
		// items grows while the loop walks it, so items of submenus at any depth are appended and
		// visited too.
		for (int i = 0; i < items.size(); i++)
			if (items.get(i) instanceof JMenu)
				items.addAll(children(items.get(i)));
		for (JMenuItem item : items)
			for (ActionListener listener : item.getActionListeners())
				if (listener instanceof HelpItem)
					shipped.add(new File("src/main/dist", ((File)topicFile.get(listener)).getPath()));
		// The count covers every HelpItem found in Help and in all of its submenus.
		assertEquals(16, shipped.size());
		for (final File file : shipped) {
			String text = read(file).trim();
			assertFalse(file.getPath(), text.isEmpty());
			// Each help screen is built on the event thread, and its text area must show the
			// file's trimmed text.
			JDialog screen = onEdt(() -> new HelpItem(file, frame).getHelpScreen());
			assertEquals(file.getPath(), text, find(screen, JTextArea.class).get(0).getText().trim());
		}
	}

	/** Create a Copy of an attribute with value mappings leaves the original's mappings under its own name in the saved project. */
	@Test
	public void createACopyOfAnAttributeKeepsItsValueMappings() throws Exception {
		File dir = tmp.newFolder("shop");
		new File(dir, "atc").mkdir();
		for (String file : new String[] { "FOCUS.project", "shop.model", "atc/shop_mapping.atc" })
			Files.copy(Paths.get(TESTS_DATA_DIR, "runMenu/shop", file), new File(dir, file).toPath());
		start(new File(dir, "shop.model"));
		SwingUtilities.invokeAndWait(() -> {
			// This selects the first row of the showing table whose first Attribute value is
			// payment, so that Create a Copy acts on that attribute.
			for (JTable table : find(frame.getContentPane(), JTable.class))
				if (table.isShowing() && "payment".equals(table.getValueAt(0, table.getColumnModel().getColumnIndex("Attribute")).toString()))
					table.setRowSelectionInterval(0, 0);
		});
		// Each enabled Create a Copy button is clicked through doClick, so any modal dialog it
		// opens does not block the test thread.
		for (AbstractButton button : find(frame.getContentPane(), AbstractButton.class))
			if ("Create a Copy".equals(button.getText()) && button.isEnabled())
				doClick(button);
		click("File", "Save");
		waitFor(() -> !item("File", "Save").isEnabled());
		String atc = read(new File(dir, "atc/shop_mapping.atc"));
		// Card must be mapped under both the original payment and its copy payment_1.
		assertTrue(atc, atc.contains("abstractValue=\"Card\" attributeName=\"payment\""));
		assertTrue(atc, atc.contains("abstractValue=\"Card\" attributeName=\"payment_1\""));
	}

	// ---------------------------------------------------------------- helpers

	private void start(final File model) throws Exception {
		// The frame is built and shown on the event thread, and onEdt hands it back to the test
		// thread.
		frame = onEdt(() -> {
			MainFrame created = new MainFrame(model);
			created.setVisible(true);
			// painted here once, so that a failing cell renderer fails the test
			created.getContentPane().paint(new BufferedImage(created.getWidth(), created.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
			return created;
		});
	}

	/** The model buttons of the valid test model are enabled and no Problems button shows, as after Open. */
	private void assertScreenAsAfterOpen() throws Exception {
		// Button states are read on the event thread so that they reflect all the updates already
		// queued.
		List<String> usable = onEdt(() -> {
			List<String> texts = new ArrayList<String>();
			for (AbstractButton button : find(frame.getContentPane(), AbstractButton.class))
				if (button.isVisible() && button.isEnabled())
					texts.add(button.getText());
			return texts;
		});
		assertTrue(usable.toString(), usable.containsAll(Arrays.asList("View Model Combinations", "Run CTD", "Show Complexity")));
		assertFalse(usable.contains("Problems"));
	}

	/** A copy of the test model in a model project folder of the same name. */
	private File project(String name) throws IOException {
		File dir = tmp.newFolder(name);
		// An empty FOCUS.project file is enough to make the folder a model project.
		new File(dir, "FOCUS.project").createNewFile();
		File model = new File(dir, name + ".model");
		Files.copy(Paths.get(TESTS_DATA_DIR, "mainFrame/pairs.model"), model.toPath());
		return model;
	}

	/** Types into the model description; leaving the field commits it. */
	private void editDescription(final String text) throws Exception {
		// The description field is found by its text in the test model. Calling focusLost directly
		// commits the edit without needing real keyboard focus.
		SwingUtilities.invokeAndWait(() -> {
			for (JTextField field : find(frame.getContentPane(), JTextField.class))
				if ("browser pairs".equals(field.getText())) {
					field.setText(text);
					for (FocusListener listener : field.getFocusListeners())
						listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
				}
		});
	}

	private static String read(File file) throws IOException {
		// Files are compared as UTF-8 text.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Walks the menu path one text at a time. If two children share a text, the last one is taken,
	 * and a missing text fails with an AssertionError that names it.
	 */
	private JMenuItem item(String... path) {
		MenuElement current = frame.getJMenuBar();
		for (String text : path) {
			MenuElement next = null;
			for (JMenuItem item : children(current))
				if (text.equals(item.getText()))
					next = item;
			if (next == null)
				throw new AssertionError("no menu item " + text);
			current = next;
		}
		return (JMenuItem)current;
	}

	/** The menus of a menu bar or the items of a menu. */
	private static List<JMenuItem> children(MenuElement parent) {
		List<JMenuItem> items = new ArrayList<JMenuItem>();
		// A JMenu keeps its items in its popup, which getMenuComponents returns, while a menu
		// bar's menus are its own components.
		for (Component component : parent instanceof JMenu ? ((JMenu)parent).getMenuComponents() : ((Container)parent).getComponents())
			if (component instanceof JMenuItem)
				items.add((JMenuItem)component);
		return items;
	}

	private static List<String> texts(MenuElement parent) {
		List<String> texts = new ArrayList<String>();
		for (JMenuItem item : children(parent))
			texts.add(item.getText());
		return texts;
	}

	private void click(String... path) throws Exception {
		JMenuItem item = item(path);
		// doClick on a disabled item fires no action, so this check turns a silent no-op into a
		// clear failure instead of a later timeout.
		assertTrue(item.getText() + " enabled", item.isEnabled());
		doClick(item);
	}

	/**
	 * Clicks later on the event thread and returns once the click is handled or has opened a modal
	 * window (whose event loop then runs the empty task).
	 */
	private static void doClick(final AbstractButton button) throws Exception {
		// invokeLater is used rather than invokeAndWait, because a click that opens a modal dialog
		// would not return until the dialog closed.
		SwingUtilities.invokeLater(() -> button.doClick());
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	private static <T> T onEdt(final Callable<T> task) throws Exception {
		// The result leaves the lambda through a final list, since a lambda can only capture
		// effectively final variables.
		final List<T> result = new ArrayList<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.add(task.call());
			} catch (Exception e) {
				// Checked exceptions are wrapped, and invokeAndWait rethrows them inside an
				// InvocationTargetException.
				throw new RuntimeException(e);
			}
		});
		return result.get(0);
	}

	private static List<Window> showing() {
		List<Window> windows = new ArrayList<Window>();
		// getWindows can also return windows that are hidden or disposed, so only the showing ones
		// are kept.
		for (Window window : Window.getWindows())
			if (window.isShowing())
				windows.add(window);
		return windows;
	}

	private Window window(Predicate<Window> wanted) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about ten seconds, skipping the main frame.
		for (int i = 0; i < 200; i++) {
			for (Window window : showing())
				if (window != frame && wanted.test(window))
					return window;
			Thread.sleep(50);
		}
		throw new AssertionError("window not shown");
	}

	private Window optionPane() throws InterruptedException {
		// Any showing window with a JOptionPane anywhere inside counts as the option pane.
		return window(w -> !find(w, JOptionPane.class).isEmpty());
	}

	private void choose(final File file) throws Exception {
		final JFileChooser chooser = find(window(w -> !find(w, JFileChooser.class).isEmpty()), JFileChooser.class).get(0);
		// Both setters are called so that single- and multi-selection choosers get the file.
		// approveSelection then acts as the approve button, and it runs later because approving
		// may open a modal dialog.
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(file);
			chooser.setSelectedFiles(new File[] { file });
			chooser.approveSelection();
		});
		// The empty task returns once the approval has been handled or has opened a modal window.
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	private static void press(Window window, String text) throws Exception {
		// The first button whose text matches exactly is clicked; if none matches, the press fails
		// with the missing text.
		for (AbstractButton button : find(window, AbstractButton.class))
			if (text.equals(button.getText())) {
				doClick(button);
				return;
			}
		throw new AssertionError("no button " + text);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Waits up to about ten seconds. The condition is checked once more afterwards, so one
		// that becomes true on the last try still passes.
		for (int i = 0; i < 200 && !condition.call(); i++)
			Thread.sleep(50);
		assertTrue("condition not met in time", condition.call());
	}

	/** The components of the type anywhere inside the container; the other window tests use it too. */
	public static <T> List<T> find(Container container, Class<T> type) {
		// Searches depth-first through nested containers, and a window is itself a container, so
		// this also reaches dialog contents.
		List<T> found = new ArrayList<T>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container)child, type));
		}
		return found;
	}
}

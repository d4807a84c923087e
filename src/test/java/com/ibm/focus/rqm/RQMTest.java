/*
 * Drives the RQM importer, exporter and utilities, and the Import from RQM and export dialogs,
 * against an RQMServer run in this JVM. Class setup creates a key store and points the JVM trust
 * store properties at it, restoring them afterward. Each test starts a new server on a free port,
 * seeds it by PUTting the records of records.txt, and stops it and disposes every window when
 * done. Imported projects go to a per-test temporary folder. Dialog tests poll for showing
 * components on the event thread and click them there.
 */
package com.ibm.focus.rqm;

import static com.ibm.focus.app.MainFrameTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.AbstractTest;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.reports.CombinatorialTestDesignDialog;
import com.ibm.focus.gui.rqm.RQMImporterGUI;
import com.ibm.focus.gui.utils.PreferencesHandler;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.reports.run.RunMenuTestBase;
import com.ibm.focus.utils.Registry;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import rqmserver.RQMServer;

/**
 * The RQM jobs against the stand-in server, seeded with a catalog (Operating System, and Browser
 * under Software), two test cases, test plans "Release 1" (both) and "Release 2", two
 * configurations and three TERs (two of them in Release 1).
 */
public class RQMTest extends AbstractTest {

	/**
	 * Used both to create the key store and as the JVM trust store password.
	 */
	private static final String STORE_PASSWORD = "changeit";

	/**
	 * Class-level, so the key store is created once for all tests and deleted after the last one.
	 */
	@ClassRule
	public static TemporaryFolder keyDir = new TemporaryFolder();

	/**
	 * Per-test folder, so project names such as env and ters never meet files of another test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static File keyStore;
	/**
	 * Values of the two trust store properties before trustStandIn, index 0 for the store and 1
	 * for its password, as restoreTrustSettings expects; null means the property was unset.
	 */
	private static String[] trustSettings;
	/**
	 * Replaced in every startAndSeedServer, so no records carry over from one test to the next.
	 */
	private RQMServer server;
	/**
	 * Connection of the user holding Test Lead and Focus Admin, built only after the server has
	 * started.
	 */
	private RQMUtils.RQMDetails details;
	/**
	 * Resource URL prefix read from the server; the seeded records and the expected map files and
	 * TER URLs are built from it.
	 */
	private String prefix;
	/**
	 * Not final: the space test changes it before restarting, and details() and openImportDialog
	 * read it from here.
	 */
	private String projectArea = "FocusProj";

	@BeforeClass
	public static void trustStandIn() throws Exception {
		keyStore = new File(keyDir.getRoot(), "rqm.p12");
		RQMServer.createKeyStore(keyStore, STORE_PASSWORD);
		// The old values are saved before they are overwritten, so restoreTrustSettings can put
		// them back.
		trustSettings = new String[] {System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword")};
		System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
	}

	@AfterClass
	public static void restoreTrustSettings() {
		// System.setProperty throws on a null value, so a property that was unset is cleared
		// instead of set.
		String[] keys = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"};
		for (int i = 0; i < keys.length; i++) {
			if (trustSettings[i] == null) {
				System.clearProperty(keys[i]);
			} else {
				System.setProperty(keys[i], trustSettings[i]);
			}
		}
	}

	@Before
	public void startAndSeedServer() throws Exception {
		// The port actually used is read later through getPort, by details() and by the dialog
		// fields.
		server = new RQMServer(0, keyStore, STORE_PASSWORD, "qm", projectArea, 2);
		// Only this user has Focus Admin; testExportNeedsFocusAdminRole relies on the other user
		// lacking it.
		server.addUser("alice", "secret", "Test Lead", "Focus Admin");
		server.addUser("bob", "secret", "Tester");
		server.start();
		// Must follow start, since details() reads the server's port.
		details = details("alice", "secret");
		RQMUtils rqm = new RQMUtils(details);
		prefix = rqm.getRqmResourcesUrlPrefix();
		// Each line is a resource path, one space, then an XML body; {P} in the body becomes the
		// prefix, so references between records point at this server.
		for (String line : Files.readAllLines(Paths.get(TESTS_DATA_DIR, "rqm", "records.txt"))) {
			HttpPut put = new HttpPut(prefix + line.substring(0, line.indexOf(' ')));
			put.setEntity(new StringEntity(line.substring(line.indexOf(' ') + 1).replace("{P}", prefix), ContentType.APPLICATION_XML));
			HttpResponse response = rqm.getHttpClient().execute(put);
			// The response body is consumed so the client's connection can be reused for the next
			// PUT.
			EntityUtils.consume(response.getEntity());
			// Each record must be created new; any other status fails the setup.
			assertEquals(201, response.getStatusLine().getStatusCode());
		}
		rqm.logout();
	}

	@After
	public void stopServer() throws Exception {
		// Dialogs opened by a test are disposed on the event thread, so later searches over
		// Window.getWindows cannot find them.
		server.stop();
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	private RQMUtils.RQMDetails details(String user, String password) {
		// Every connection targets test plan Release 1; only user and password vary between
		// callers.
		return new RQMUtils.RQMDetails("localhost", server.getPort(), projectArea, "qm", user, password, "Release 1");
	}

	private CartesianProductModelProject importEnvironmentModel(RQMImporter importer, String name) throws Exception {
		// Saved so its model file exists on disk, where importTersModel and the dialogs pass it as
		// the master model.
		CartesianProductModelProject project = importer.importEnvironmentModel(null, new File(tmp.getRoot(), name), null);
		project.save(false);
		return project;
	}

	private CartesianProductModelProject importTersModel() throws Exception {
		// The TERs import needs the environment model's saved file as master, so that import runs
		// first with its own importer.
		File master = importEnvironmentModel(new RQMImporter(details, Registry.getLicenseHandler(), TestingReportMode.TEST), "env").getModel().getFile();
		RQMImporter importer = new RQMImporter(details, Registry.getLicenseHandler(), TestingReportMode.TEST);
		// Called with an empty category map; the import must finish without warnings.
		CartesianProductModelProject project = importer.importTersModel(null, new File(tmp.getRoot(), "ters"), master, new HashMap<String, Set<String>>(), true);
		assertFalse(importer.isWarningsDuringImport());
		return project;
	}

	private static List<Task> tasks(CartesianProductModel model, String[]... rows) throws Exception {
		List<Task> tasks = new ArrayList<Task>();
		for (String[] row : rows) {
			// Rows go through the model's task generator, so they must hold the model's value
			// names in attribute order.
			tasks.add(model.getTasks().getTaskGenerator().generateTask(Arrays.asList(row)));
		}
		return tasks;
	}

	private static File rqmData(CartesianProductModelProject project) {
		return project.getArtifactSubFolder(CartesianProductModelProject.ModelProjectArtifactType.RQM_DATA);
	}

	/** A button's or menu item's text, an option pane's message, else the component's name. */
	private static String label(Component c) {
		return c instanceof AbstractButton ? ((AbstractButton) c).getText()
				: c instanceof JOptionPane ? String.valueOf(((JOptionPane) c).getMessage()) : c.getName();
	}

	/** The first showing component of the type whose label starts with the given text, waited for up to 20 seconds. */
	private static <T extends Component> T showing(Class<T> type, String label) throws Exception {
		List<T> found = new ArrayList<T>();
		// 200 polls of 100 ms give the 20 seconds; components are searched on the event thread,
		// and a null label becomes "null" rather than throwing.
		for (int i = 0; i < 200 && found.isEmpty(); i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					for (T c : find(w, type)) {
						if (c.isShowing() && String.valueOf(label(c)).startsWith(label)) {
							found.add(c);
						}
					}
				}
			});
		}
		if (found.isEmpty()) {
			throw new AssertionError("nothing showing: " + label);
		}
		return found.get(0);
	}

	private static void click(String label) throws Exception {
		AbstractButton button = showing(AbstractButton.class, label);
		// invokeLater rather than invokeAndWait: a click that opens a modal dialog would otherwise
		// block this thread until the dialog closed.
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Waits up to 20 seconds for the condition, read on the event thread. */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		// Array so the event-thread lambda can hand its result back; the last read decides the
		// assertion.
		boolean[] met = {false};
		for (int i = 0; i < 200 && !met[0]; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> met[0] = condition.getAsBoolean());
		}
		assertTrue(met[0]);
	}

	/**
	 * Opens Import from RQM with no saved test plan or categories the first time, fills its model
	 * files and the stand-in's connection details, and returns the dialog.
	 */
	private RQMImporterGUI openImportDialog(boolean clearPreferences, File newProject, File masterModel) throws Exception {
		// Removing the saved test plan, category and value keys makes the dialog open with nothing
		// remembered; callers checking what is remembered across openings pass false.
		if (clearPreferences) {
			for (Object key : Collections.list(PreferencesHandler.getKeys())) {
				if (key.equals("Test Plan:") || ((String) key).startsWith("Category ") || ((String) key).startsWith("Value ")) {
					PreferencesHandler.getInstance().remove(key);
				}
			}
		}
		// Holder so the dialog created on the event thread can be returned.
		RQMImporterGUI[] dialog = new RQMImporterGUI[1];
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = new RQMImporterGUI(null);
			dialog[0].setVisible(true);
		});
		// the model files first: the connection fields, filled after them, make the dialog read them
		String[][] fields = {{"Model File:", newProject.getPath()}, {"Model File:", masterModel.getPath()}, {"RQM server:", "localhost"},
				{"RQM port:", String.valueOf(server.getPort())}, {"Context:", "qm"}, {"Project area:", projectArea}, {"User name:", "alice"},
				{"Password:", "secret"}};
		SwingUtilities.invokeAndWait(() -> {
			// Both model file fields share one name, so they are told apart by their order: the
			// new project first, then the master model.
			List<JTextField> modelFiles = new ArrayList<JTextField>();
			for (JTextField text : find(dialog[0], JTextField.class)) {
				if ("Model File:".equals(text.getName())) {
					modelFiles.add(text);
				}
			}
			for (int i = 0; i < fields.length; i++) {
				(i < 2 ? modelFiles.get(i) : named(dialog[0], JTextField.class, fields[i][0])).setText(fields[i][1]);
			}
		});
		return dialog[0];
	}

	/** The dialog's component of the type with the given name. */
	private static <T extends Component> T named(Window window, Class<T> type, String name) {
		for (T c : find(window, type)) {
			if (name.equals(c.getName())) {
				return c;
			}
		}
		throw new AssertionError("no " + name);
	}

	/** Clicks the dialog's Fetch buttons, the test plan's first, then the categories', each once it is enabled. */
	private static void clickFetchButtons(Window dialog) throws Exception {
		// Collected in component order, which puts the test plan's Fetch first.
		List<JButton> fetch = new ArrayList<JButton>();
		SwingUtilities.invokeAndWait(() -> {
			for (JButton button : find(dialog, JButton.class)) {
				if ("Fetch".equals(button.getText())) {
					fetch.add(button);
				}
			}
		});
		for (JButton button : fetch) {
			// Each button is clicked only once it is enabled, waiting up to 20 seconds for it.
			waitFor(button::isEnabled);
			SwingUtilities.invokeLater(button::doClick);
		}
	}

	@Test
	public void testImportEnvironmentModel() throws Exception {
		RQMImporter importer = new RQMImporter(details, Registry.getLicenseHandler(), TestingReportMode.TEST);
		CartesianProductModel model = importEnvironmentModel(importer, "env").getModel();

		// Catalog names become attribute names with the space replaced by an underscore, and each
		// attribute gains the value non-applicable.
		assertEquals(Arrays.asList("Operating_System", "Browser"), model.getAttributes().getNames());
		assertEquals(Arrays.asList("Linux", "Windows_10", "non-applicable"), model.getAttributes().get(0).getSetOfValues());
		assertEquals(Arrays.asList("Chrome", "Firefox", "non-applicable"), model.getAttributes().get(1).getSetOfValues());
		// Software has only the child Browser and no values of its own, so it is reported as an
		// attribute without values.
		assertEquals(Collections.singleton("Software"), importer.getAttrsWithoutValues());
	}

	@Test
	public void testImportTersModel() throws Exception {
		CartesianProductModelProject project = importTersModel();

		assertEquals(Arrays.asList("TestCase", "Operating_System", "Browser"), project.getModel().getAttributes().getNames());
		assertEquals(Arrays.asList("Login_test", "Logout_test"), project.getModel().getAttributes().get(0).getSetOfValues());
		// One trace line per TER of Release 1, each ending in a space; the TER of Release 2 is
		// left out.
		List<String> trace = Files.readAllLines(new File(rqmData(project), "rqmters.trace").toPath());
		assertEquals("<traceHeader=TestCase,Operating_System,Browser>", trace.get(0));
		assertEquals(new HashSet<String>(Arrays.asList("Login_test Windows_10 Firefox ", "Logout_test Linux non-applicable ")),
				new HashSet<String>(trace.subList(1, trace.size())));
		// rqm_tcmap.txt maps each TestCase value to its test case URL; rqm_termap.txt starts each
		// line with a TER URL.
		assertEquals(new HashSet<String>(Arrays.asList("Login_test " + prefix + "testcase/tc1", "Logout_test " + prefix + "testcase/tc2")),
				new HashSet<String>(Files.readAllLines(new File(rqmData(project), "rqm_tcmap.txt").toPath())));
		Set<String> terUrls = new TreeSet<String>();
		for (String line : Files.readAllLines(new File(rqmData(project), "rqm_termap.txt").toPath())) {
			terUrls.add(line.split(" ")[0]);
		}
		assertEquals(new TreeSet<String>(Arrays.asList(prefix + "executionworkitem/ter1", prefix + "executionworkitem/ter2")), terUrls);
	}

	/** A project area whose name has a space: its test plan's URL holds %20, which the TER feed condition must keep. */
	@Test
	public void testImportTersModelOfProjectAreaWithSpace() throws Exception {
		// The seeded server is stopped first; startAndSeedServer then builds and seeds a new one
		// under the new area name.
		server.stop();
		projectArea = "Lab Area";
		startAndSeedServer();
		testImportTersModel();
	}

	@Test
	public void testExportTestCases() throws Exception {
		CartesianProductModel model = importEnvironmentModel(new RQMImporter(details, Registry.getLicenseHandler(), TestingReportMode.TEST), "env").getModel();
		List<Task> tests = tasks(model, new String[] {"Windows_10", "Firefox"}, new String[] {"Linux", "non-applicable"});
		Map<String, Set<String>> categories = Collections.singletonMap("Priority", Collections.singleton("High"));
		int[][] addedUpdatedIgnored = new int[3][];
		// Three exports of the same two tests: the first adds both, the second finds both existing
		// and ignores them, and the third, with override true, updates them.
		boolean[] override = {false, false, true};
		for (int i = 0; i < 3; i++) {
			RQMExporter exporter = new RQMExporter(details, model, "env", true, override[i], false);
			exporter.exportResult(tests, null, null, null, RQMExporter.ExportAs.TESTCASES, Arrays.asList("Operating_System"), model.getAttributes(), null, categories, null, null);
			addedUpdatedIgnored[i] = new int[] {exporter.getNumAddedRecords(), exporter.getNumUpdatedRecords(), exporter.getNumIgnoredRecords()};
		}

		assertEquals(Arrays.asList(2, 0, 0), Arrays.asList(addedUpdatedIgnored[0][0], addedUpdatedIgnored[0][1], addedUpdatedIgnored[0][2]));
		assertEquals(Arrays.asList(0, 0, 2), Arrays.asList(addedUpdatedIgnored[1][0], addedUpdatedIgnored[1][1], addedUpdatedIgnored[1][2]));
		assertEquals(Arrays.asList(0, 2, 0), Arrays.asList(addedUpdatedIgnored[2][0], addedUpdatedIgnored[2][1], addedUpdatedIgnored[2][2]));
		// Exported test cases carry the model name env as the value of category FoCuS_CTD_Model.
		assertEquals(Collections.singleton("env"), new RQMUtils(details).readTestCaseCategories(null).getCategoryValues("FoCuS_CTD_Model"));
	}

	/**
	 * The shop project's CTD window opens with concrete values (Card as VISA or AMEX, Courier as UPS). Its Export to.. >
	 * Export to RQM, as RQM Test Cases, writes every test of the plan.
	 */
	@Test
	public void testExportTestCasesOfPlanShownWithConcreteValues() throws Exception {
		CartesianProductModel model = RunMenuTestBase.openModel("shop");
		// the plan window reads the visualizers list that the runnable folder ships beside focus.jar
		System.setProperty("focus.visualizers", "src/main/dist/lib/visualizers.xml");
		SwingUtilities.invokeLater(() -> new CombinatorialTestDesignDialog(null, model).setVisible(true));
		click("Create Report");
		AbstractButton exportTo = showing(AbstractButton.class, "Export to..");
		// A mouse press is dispatched to Export to.. to open its menu, whose items are then
		// clicked.
		SwingUtilities.invokeLater(() -> exportTo.dispatchEvent(new MouseEvent(exportTo, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false)));
		click("Export to RQM");
		click("RQM Test Cases");
		// names from a template; the fields filled after it enable Export to RQM
		click("Advanced >>");
		String[][] fields = {{"RQM server:", "localhost"}, {"RQM port:", String.valueOf(server.getPort())}, {"Context:", "qm"},
				{"Project area:", projectArea}, {"User name:", "alice"}, {"Password:", "secret"}};
		for (String[] field : fields) {
			JTextField text = showing(JTextField.class, field[0]);
			SwingUtilities.invokeAndWait(() -> text.setText(field[1]));
		}
		// the dialog's button: the menu item clicked above stays in its popup
		SwingUtilities.invokeLater(showing(JButton.class, "Export to RQM")::doClick);
		// The confirmation reads "You are about to export N ...", so word index 5 is N; the final
		// message must report that same number added.
		int tests = Integer.parseInt(String.valueOf(showing(JOptionPane.class, "You are about to export ").getMessage()).split(" ")[5]);
		click("Yes");
		assertEquals(String.format("Export to RQM completed sucessfully. %d test cases added, 0 records already existing", tests),
				showing(JOptionPane.class, "Export to RQM completed").getMessage());
	}

	@Test
	public void testExportTestEnvironments() throws Exception {
		CartesianProductModel model = importEnvironmentModel(new RQMImporter(details, Registry.getLicenseHandler(), TestingReportMode.TEST), "env").getModel();
		// Exported as environments, the two tests become configurations titled by both attributes.
		RQMExporter exporter = new RQMExporter(details, model, "env", true, false, false);
		exporter.exportResult(tasks(model, new String[] {"Windows_10", "Chrome"}, new String[] {"Linux", "Firefox"}), null, null, null,
				RQMExporter.ExportAs.TESTENVS, Arrays.asList("Operating_System", "Browser"), model.getAttributes(), null, null, null, null);
		assertEquals(2, exporter.getNumAddedRecords());

		final RQMUtils rqm = new RQMUtils(details);
		rqm.readRQMCatalogResourcesNew(null);
		final Set<Map<String, String>> configurations = new HashSet<Map<String, String>>();
		// Collects each configuration's attribute map into a set, so the check ignores feed order.
		new RQMUtils.RQMResourceFeedReader("configuration", "test environments", rqm) {
			@Override
			protected void parseResourceNode(Node resourceElement, String url, String title) throws IOException {
				configurations.add(rqm.parseConfigurationNodeAttributes((Element) resourceElement));
			}
		}.readFeedToResourceMap(null);
		Map<String, String> win10Chrome = new HashMap<String, String>();
		win10Chrome.put("Operating_System", "Windows_10");
		win10Chrome.put("Browser", "Chrome");
		Map<String, String> linuxFirefox = new HashMap<String, String>();
		linuxFirefox.put("Operating_System", "Linux");
		linuxFirefox.put("Browser", "Firefox");
		Map<String, String> win10Firefox = new HashMap<String, String>();
		win10Firefox.put("Operating_System", "Windows_10");
		win10Firefox.put("Browser", "Firefox");
		// The two new configurations plus the two seeded ones: Windows_10 with Firefox, and Linux
		// with no browser.
		assertEquals(new HashSet<Map<String, String>>(Arrays.asList(win10Chrome, linuxFirefox, win10Firefox, Collections.singletonMap("Operating_System", "Linux"))),
				configurations);
	}

	/** Exports two tests of the TERs model as TERs titled by the given attribute. */
	private RQMExporter exportTers(String titleAttribute) throws Exception {
		CartesianProductModelProject project = importTersModel();
		CartesianProductModel model = project.getModel();
		String rqmDataDir = rqmData(project).getPath();
		RQMExporter exporter = new RQMExporter(details, model, "ters", true, false, true);
		// Right after import, the check of the recorded TERs must return null.
		assertNull(exporter.verifyTERsStillExist(rqmDataDir));
		exporter.exportResult(tasks(model, new String[] {"Login_test", "Windows_10", "Firefox"}, new String[] {"Logout_test", "Linux", "Chrome"}), null, null, null,
				RQMExporter.ExportAs.TERS, Arrays.asList(titleAttribute), model.getAttributes(), rqmDataDir, new HashMap<String, Set<String>>(), null, null);
		return exporter;
	}

	@Test
	public void testExportTers() throws Exception {
		// two TERs and one configuration: Windows_10 with Firefox reuses the existing one
		assertEquals(3, exportTers("Operating_System").getNumAddedRecords());
	}

	/** TERs named by their test case only: the new configuration's name has no attribute of the title. */
	@Test
	public void testExportTersNamedByTestCase() throws Exception {
		// Same count as when titled by Operating_System: two TERs and one new configuration.
		assertEquals(3, exportTers("TestCase").getNumAddedRecords());
	}

	/** The fetched test plans and categories of Import from RQM are listed once each after two imports and reopenings. */
	@Test
	public void testImportDialogKeepsFetchedListsThroughImports() throws Exception {
		File master = importEnvironmentModel(new RQMImporter(details, Registry.getLicenseHandler(), TestingReportMode.TEST), "env").getModel().getFile();
		RQMImporterGUI dialog = openImportDialog(true, new File(tmp.getRoot(), "ters0"), master);
		JComboBox<?> testPlans = named(dialog, JComboBox.class, "Test Plan:");
		JComboBox<?> values = named(dialog, JComboBox.class, "Value 1");
		clickFetchButtons(dialog);
		// Two test plans and two Priority values must arrive before Release 1 can be selected.
		waitFor(() -> testPlans.getItemCount() == 2 && values.getItemCount() == 2);
		SwingUtilities.invokeAndWait(() -> testPlans.setSelectedItem("Release 1"));
		for (int i = 1; i <= 2; i++) {
			click("Import From RQM");
			// Logout_test, of priority Low, is left out with a warning
			showing(JOptionPane.class, "Note: Warnings encountered");
			click("OK");
			RQMImporterGUI importing = dialog;
			// Waits until the dialog has closed before the next one opens, without clearing
			// preferences.
			waitFor(() -> !importing.isDisplayable());
			dialog = openImportDialog(false, new File(tmp.getRoot(), "ters" + i), master);
		}

		List<List<Object>> lists = new ArrayList<List<Object>>();
		for (String name : new String[] {"Test Plan:", "Category 1", "Value 1"}) {
			JComboBox<?> combo = named(dialog, JComboBox.class, name);
			List<Object> list = new ArrayList<Object>();
			SwingUtilities.invokeAndWait(() -> {
				list.add(combo.getSelectedItem());
				for (int i = 0; i < combo.getItemCount(); i++) {
					list.add(combo.getItemAt(i));
				}
			});
			lists.add(list);
		}
		// Each list starts with its selected item, then its items; every fetched name must appear
		// once, not once per import.
		assertEquals(Arrays.asList(Arrays.asList("Release 1", "Release 1", "Release 2"), Arrays.asList("Priority", "Priority"),
				Arrays.asList("High", "High", "Low")), lists);
	}

	/** A category row removed after an import of Import from RQM stays removed when the dialog is opened again. */
	@Test
	public void testImportDialogForgetsRowRemovedAfterImport() throws Exception {
		File master = importEnvironmentModel(new RQMImporter(details, Registry.getLicenseHandler(), TestingReportMode.TEST), "env").getModel().getFile();
		RQMImporterGUI dialog = openImportDialog(true, new File(tmp.getRoot(), "ters"), master);
		click("Add Row");
		// Five combo boxes: the test plan and two category rows of a category and a value each.
		waitFor(() -> find(dialog, JComboBox.class).size() == 5);
		SwingUtilities.invokeAndWait(() -> {
			named(dialog, JComboBox.class, "Test Plan:").setSelectedItem("Release 1");
			for (int i = 1; i <= 2; i++) {
				named(dialog, JComboBox.class, "Category " + i).setSelectedItem("Priority");
				named(dialog, JComboBox.class, "Value " + i).setSelectedItem("Medium");
			}
		});
		// no test case has priority Medium: the import asks whether to create the model anyway
		click("Import From RQM");
		JOptionPane asked = showing(JOptionPane.class, "No test cases");
		click("Cancel");
		// Remove Row waits until the question is gone, so it clicks the dialog's own button.
		waitFor(() -> !asked.isShowing());
		click("Remove Row");
		click("Import From RQM");
		showing(JOptionPane.class, "No test cases");
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});

		// Opened without clearing preferences, so only what was saved at the last import comes
		// back.
		RQMImporterGUI reopened = openImportDialog(false, new File(tmp.getRoot(), "ters"), master);
		List<String> rows = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			for (JComboBox<?> combo : find(reopened, JComboBox.class)) {
				rows.add(combo.getName());
			}
		});
		assertEquals(Arrays.asList("Test Plan:", "Category 1", "Value 1"), rows);
	}

	/** Fetch in Import from RQM fills the test plan list and the category row on the event thread. */
	@Test
	public void testImportDialogFetchesOnEventThread() throws Exception {
		RQMImporterGUI dialog = openImportDialog(true, new File(tmp.getRoot(), "ters"), new File(tmp.getRoot(), "env.model"));
		JComboBox<?> testPlans = named(dialog, JComboBox.class, "Test Plan:");
		JComboBox<?> categories = named(dialog, JComboBox.class, "Category 1");
		// Synchronized because listeners may run on any thread; a singleton true means every event
		// arrived on the event thread and at least one arrived.
		Set<Boolean> onEventThread = Collections.synchronizedSet(new HashSet<Boolean>());
		ListDataListener listener = new ListDataListener() {
			@Override
			public void intervalAdded(ListDataEvent e) {
				onEventThread.add(SwingUtilities.isEventDispatchThread());
			}
			@Override
			public void intervalRemoved(ListDataEvent e) {
				onEventThread.add(SwingUtilities.isEventDispatchThread());
			}
			@Override
			public void contentsChanged(ListDataEvent e) {
				onEventThread.add(SwingUtilities.isEventDispatchThread());
			}
		};
		SwingUtilities.invokeAndWait(() -> {
			testPlans.getModel().addListDataListener(listener);
			categories.getModel().addListDataListener(listener);
		});
		clickFetchButtons(dialog);
		// The category list holds the one category, Priority.
		waitFor(() -> testPlans.getItemCount() == 2 && categories.getItemCount() == 1);
		assertEquals(Collections.singleton(true), onEventThread);
	}

	@Test
	public void testReadTestPlanNames() throws Exception {
		// Both seeded test plans are read, whatever their order.
		assertEquals(new TreeSet<String>(Arrays.asList("Release 1", "Release 2")), new RQMUtils(details).readTestPlanNames(null));
	}

	@Test
	public void testReadTestCaseCategories() throws Exception {
		RQMUtils.RQMTestCaseCategories categories = new RQMUtils(details).readTestCaseCategories(null);
		// Priority, with values High and Low, is the only category seeded.
		assertEquals(Collections.singleton("Priority"), categories.getCategoryNames());
		assertEquals(new TreeSet<String>(Arrays.asList("High", "Low")), categories.getCategoryValues("Priority"));
	}

	@Test(expected = ErrorMessageException.class)
	public void testWrongPasswordIsRefused() throws Exception {
		// Refused in the constructor, so logging in fails before any request.
		new RQMUtils(details("alice", "wrong"));
	}

	@Test(expected = ErrorMessageException.class)
	public void testExportNeedsFocusAdminRole() throws Exception {
		// This user has only the Tester role, so building an exporter must fail.
		new RQMExporter(details("bob", "secret"), null, "env", true, false, false);
	}
}

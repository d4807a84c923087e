/*
 * Runs the database import jobs once per parameter row, PostgreSQL and MySQL, each row giving a
 * label, the key that names its connection settings and a schema. createTable skips the run when
 * no url is set, derives the connection details from the url and rebuilds a small table with three
 * rows before every test. select stands in for the import dialog's column and value choices,
 * importProject pushes them into a DatabaseImporter by reflection and creates a project in the
 * temporary folder, and the tests check the saved model, adding a column with a value mapping,
 * test design and hole analysis seeded with the table's rows, and the stored credentials.
 */
package com.ibm.focus.focusData;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.AbstractTest;
import com.ibm.focus.focusData.importers.DatabaseImporter;
import com.ibm.focus.focusData.utils.DbAttribute;
import com.ibm.focus.focusData.utils.DbDetails;
import com.ibm.focus.focusData.utils.DbService;
import com.ibm.focus.focusData.utils.DbsCredentialsHandler;
import com.ibm.focus.focusData.utils.DbsCredentialsHandler.DbCredentials;
import com.ibm.focus.focusData.utils.Service.ColumnInfo;
import com.ibm.focus.focusData.utils.Service.ColumnValues;
import com.ibm.focus.focusData.utils.Service.ValueInfo;
import com.ibm.focus.model.AttributeData;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.tasks.CoverageTask;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor.BadPathHandling;
import com.ibm.focus.reports.CombinatorialTestDesign;
import com.ibm.focus.reports.SubsetHoles;
import com.ibm.focus.reports.ctdInputs.CtdEnhancementInput;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import model.ATCMappingWrapper.MappingItem;
import model.ATCMappingWrapper.WeightedConcrete;
import model.ATCMappingWrapper.WeightedItem;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * The database jobs against PostgreSQL and MySQL/MariaDB on this machine. The database of each is
 * named by focus.test.pg.url / focus.test.mysql.url (or FOCUS_TEST_PG_URL / FOCUS_TEST_MYSQL_URL),
 * e.g. jdbc:postgresql://localhost:5432/focustest, with .user and .password beside it; without the
 * url the tests of that database are skipped. The user's choices in the dialogs are made in code.
 */
@RunWith(Parameterized.class)
public class DatabaseJobsTest extends AbstractTest {

	private static final String TABLE = "focus_shop";
	/**
	 * Attribute names are the table name, a dollar sign and the column name, the form
	 * DbAttribute.getAttributeName gives and the assertions compare against.
	 */
	private static final String COLOR = TABLE + "$color", SIZE = TABLE + "$size", GRADE = TABLE + "$grade";

	@Parameterized.Parameters(name = "{0}")
	public static Object[][] databases() {
		// Each row is dbms label, settings key and schema; the name pattern puts the label into
		// each test's name.
		return new Object[][] { { "PostgreSQL", "pg", "public" }, { "MySQL", "mysql", null } };
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final String dbms, key;
	/**
	 * Not final: for MySQL the null schema is replaced in createTable by the database name.
	 */
	private String schema;
	private String url, user, password;
	private DbDetails dbDetails;

	public DatabaseJobsTest(String dbms, String key, String schema) {
		this.dbms = dbms;
		this.key = key;
		this.schema = schema;
	}

	/**
	 * A system property wins over the environment variable, which wins over dflt; the variable
	 * name is the property upper-cased with dots as underscores, so focus.test.pg.url becomes
	 * FOCUS_TEST_PG_URL.
	 */
	private static String setting(String name, String dflt) {
		String env = System.getenv(name.toUpperCase().replace('.', '_'));
		return System.getProperty(name, env != null ? env : dflt);
	}

	/** Makes the table afresh: id is the key, three rows of existing tests, a NULL in remark. */
	@Before
	public void createTable() throws Exception {
		url = setting("focus.test." + key + ".url", null);
		// Assume marks the test skipped instead of failed when the database is not configured.
		Assume.assumeTrue("focus.test." + key + ".url is not set", url != null);
		user = setting("focus.test." + key + ".user", "focus");
		password = setting("focus.test." + key + ".password", "focuspw");
		URI uri = URI.create(url.substring("jdbc:".length()));
		// MySQL has no schemas: the user types the database name there
		schema = schema != null ? schema : uri.getPath().substring(1);
		dbDetails = new DbDetails(dbms, uri.getHost(), uri.getPort(), uri.getPath().substring(1), user, password, schema, false);
		try (Connection c = DriverManager.getConnection(url, user, password); Statement st = c.createStatement()) {
			// Dropping first means each test starts from the same three rows whatever earlier runs
			// left.
			st.execute("DROP TABLE IF EXISTS " + TABLE);
			st.execute("CREATE TABLE " + TABLE + " (id INT PRIMARY KEY, color VARCHAR(10), size INT, qty SMALLINT, grade CHAR(1), remark TEXT)");
			// Row 2 leaves remark NULL; the color, size and grade values are the ones the
			// pair-coverage tests reason about.
			Object[][] rows = { { 1, "red", 1, 5, "A", "x" }, { 2, "blue", 2, 5, "A", null }, { 3, "red", 2, 7, "B", "y" } };
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + TABLE + " VALUES (?, ?, ?, ?, ?, ?)")) {
				for (Object[] row : rows) {
					for (int i = 0; i < row.length; i++)
						ps.setObject(i + 1, row[i]);
					ps.executeUpdate();
				}
			}
		}
	}

	/** What DatabaseImporterGUI hands on when the user picks these columns and keeps all values. */
	private static class Selection {
		/**
		 * Parallel to values: entry i of attributes owns the value set at index i.
		 */
		final List<AttributeData> attributes = new ArrayList<>();
		final List<SortedSet<String>> values = new ArrayList<>();
		/**
		 * Keyed by attribute name, table$column, as the lookups with SIZE show.
		 */
		Map<String, ColumnValues> columnValues;
	}

	/**
	 * Keeps the offered columns named in columns whose attribute is not already in existing, in
	 * the database's column order rather than the argument order, then fetches their values in one
	 * call; each column's values go into a TreeSet, so they are sorted and duplicates collapse.
	 */
	private Selection select(DbService dbService, List<String> existing, String... columns) throws Exception {
		List<ColumnInfo> offered = dbService.getAllDataSourceColumns().get(TABLE);
		List<ColumnInfo> chosen = new ArrayList<>();
		for (ColumnInfo info : offered)
			if (Arrays.asList(columns).contains(info.name) && !existing.contains(DbAttribute.getAttributeName(TABLE, info.name)))
				chosen.add(info);
		Selection selection = new Selection();
		selection.columnValues = dbService.getColumnsValues(Collections.singletonMap(TABLE, chosen), 20);
		for (ColumnInfo info : chosen) {
			String name = DbAttribute.getAttributeName(TABLE, info.name);
			selection.attributes.add(new AttributeData(name, "", "", AttributeData.Type.STRING, AttributeData.IOType.NEITHER));
			SortedSet<String> values = new TreeSet<>();
			for (ValueInfo value : selection.columnValues.get(name).firstFetch)
				values.add(value.value);
			selection.values.add(values);
		}
		return selection;
	}

	/** File > Import > From Database, with the given columns and all their values. */
	private CartesianProductModelProject importProject(String... columns) throws Exception {
		// An empty existing list filters nothing, as for a new project.
		Selection selection = select(new DbService(dbDetails), Collections.<String>emptyList(), columns);
		// what DatabaseImporter.prepare takes from the dialog
		DatabaseImporter importer = new DatabaseImporter();
		// The strings must match DatabaseImporter's declared field names; getDeclaredField throws
		// NoSuchFieldException if one is renamed there. The empty c2aMappings list means no value
		// mappings.
		Object[][] fields = { { "attributes", selection.attributes }, { "values", selection.values }, { "c2aMappings", new ArrayList<MappingItem>() } };
		for (Object[] field : fields) {
			Field f = DatabaseImporter.class.getDeclaredField((String) field[0]);
			f.setAccessible(true);
			f.set(importer, field[1]);
		}
		// The project folder is shop under the temporary root; later tests reopen that same
		// folder.
		return new CartesianProductModelProject(new File(tmp.getRoot(), "shop"), importer, "", Registry.getLicenseHandler(), TestingReportMode.TEST);
	}

	private static List<String> valuesOf(CartesianProductModel model, String attribute) {
		// Looks the attribute up by name and returns its values in stored order.
		return model.getAttributes().get(model.getAttributes().getNameIndex(attribute)).getSetOfValues();
	}

	@Test
	public void importFromDatabase() throws Exception {
		// the key column is not offered; the integer and character columns of both databases are
		List<String> offered = new ArrayList<>();
		for (ColumnInfo info : new DbService(dbDetails).getAllDataSourceColumns().get(TABLE))
			offered.add(info.name + ":" + info.type);
		// The id key column is absent; SMALLINT qty maps to int, and CHAR(1) grade and TEXT remark
		// map to String on both databases.
		Assert.assertEquals(Arrays.asList("color:String", "size:int", "qty:int", "grade:String", "remark:String"), offered);

		importProject("color", "size", "grade");
		// The project returned by importProject is not kept: the model is read back from the
		// folder, so the assertions cover what was written to disk.
		CartesianProductModel model = new CartesianProductModelProject(new File(tmp.getRoot(), "shop"), false,
				Registry.getLicenseHandler(), TestingReportMode.TEST).getModel();
		Assert.assertEquals(Arrays.asList(COLOR, SIZE, GRADE), model.getAttributes().getNames());
		// Sorted by the TreeSet in select, so blue precedes red.
		Assert.assertEquals(Arrays.asList("blue", "red"), valuesOf(model, COLOR));
		// Integer columns come through as the strings 1 and 2.
		Assert.assertEquals(Arrays.asList("1", "2"), valuesOf(model, SIZE));
	}

	@Test
	public void addToModelFromDatabase() throws Exception {
		CartesianProductModelProject project = importProject("color");
		DbService dbService = new DbService(dbDetails);
		// color is in the model already, so only size is added; the user maps size 1 to "small"
		Selection selection = select(dbService, project.getModel().getAttributes().getNames(), "color", "size");
		List<WeightedItem> concretes = new ArrayList<>();
		// One concrete for size 1, carrying the count the database reported for it.
		for (ValueInfo value : selection.columnValues.get(SIZE).firstFetch)
			if (value.value.equals("1"))
				concretes.add(new WeightedConcrete(value.value, value.count));
		// Replaces the fetched values 1 and 2 with 2 and small; small is tied to the concrete 1 by
		// the mapping passed next.
		selection.values.set(0, new TreeSet<>(Arrays.asList("2", "small")));
		project.mergeAttributesImportedFromDB(selection.attributes, selection.values,
				Collections.singletonList(new MappingItem(SIZE, "small", concretes)));
		project.save(false);

		// Reopening after save checks the merge and mapping as persisted, not only in memory.
		project = new CartesianProductModelProject(new File(tmp.getRoot(), "shop"), false, Registry.getLicenseHandler(), TestingReportMode.TEST);
		Assert.assertEquals(Arrays.asList(COLOR, SIZE), project.getModel().getAttributes().getNames());
		Assert.assertEquals(Arrays.asList("2", "small"), valuesOf(project.getModel(), SIZE));
		// The first concrete behind small must be the database value 1.
		Assert.assertEquals("1", ((WeightedConcrete) project.getAttributeMappingsAsMap(SIZE).get("small").concretes.get(0)).concreteValue);
	}

	@Test
	public void combinatorialTestDesignWithExistingTestsFromDatabase() throws Exception {
		CartesianProductModel model = importProject("color", "size", "grade").getModel();
		// Passing dbDetails is what ties the run to the table's rows.
		CombinatorialAlgorithmsInputProcessor input = new CombinatorialAlgorithmsInputProcessor(model, dbDetails, false, null,
				model.getDefaultCoverageRequirements(), model.getNegativeCoverageRequirements(), BadPathHandling.CREATE_BOTH_PATHS,
				model.getDontCares(), null);
		CombinatorialTestDesign ctd = new CombinatorialTestDesign(new CtdEnhancementInput(model, null, input, null, false, -1, -1, 0, 0, null), null);
		// the rows (red,1,A) (blue,2,A) (red,2,B) cover all pairs but those of one more test
		Assert.assertEquals(1, ctd.solution.goodPathSolution.size());
		Task added = ctd.solution.goodPathSolution.get(0);
		Assert.assertEquals(Arrays.asList("blue", "1", "B"), Arrays.asList(added.getValueAt(0), added.getValueAt(1), added.getValueAt(2)));
	}

	@Test
	public void holeAnalysisWithExistingTestsFromDatabase() throws Exception {
		CartesianProductModel model = importProject("color", "size", "grade").getModel();
		CombinatorialAlgorithmsInputProcessor input = new CombinatorialAlgorithmsInputProcessor(model, dbDetails, false, null,
				model.getDefaultCoverageRequirements(), model.getNegativeCoverageRequirements(), BadPathHandling.CREATE_BOTH_PATHS,
				model.getDontCares(), null);
		SubsetHoles.OnePartSolution holes = new SubsetHoles(new SubsetHoles.SubsetHolesInput(model, input, model.getDefaultCoverageRequirements(),
				model.getNegativeCoverageRequirements(), BadPathHandling.CREATE_BOTH_PATHS, null, 0), null).solution.goodPathSolution;
		// the pairs the three rows miss
		Set<String> uncovered = new HashSet<>();
		// Keys are the attribute lists of each hole; each string is the attribute list and the
		// hole's values, joined by an equals sign.
		for (Map.Entry<List<String>, SortedSet<CoverageTask>> entry : holes.getHolesOfSize(2).entrySet())
			for (CoverageTask hole : entry.getValue())
				uncovered.add(entry.getKey() + "=" + hole.getValues());
		// The same three missing pairs traced in the test above.
		Assert.assertEquals(new HashSet<>(Arrays.asList("[" + COLOR + ", " + SIZE + "]=[blue, 1]", "[" + COLOR + ", " + GRADE + "]=[blue, B]",
				"[" + SIZE + ", " + GRADE + "]=[1, B]")), uncovered);
	}

	@Test
	public void credentialsKeptWithoutPassword() throws Exception {
		File file = new File(tmp.getRoot(), "dbCredentials.xml");
		// Points the credentials file into the temporary folder; the property is cleared in
		// finally so later tests are unaffected.
		System.setProperty("focus.dbCredentials", file.getPath());
		try {
			URI uri = URI.create(url.substring("jdbc:".length()));
			// No password is passed, and the port goes in as a string.
			new DbsCredentialsHandler().addCredentials(new DbCredentials("shop", dbms, uri.getHost(), String.valueOf(uri.getPort()),
					uri.getPath().substring(1), user, schema, false));
			// read back as DbCredentialsBox does, with the password typed in
			DbCredentials saved = new DbsCredentialsHandler().getDbCredentials().get(0);
			// The port is parsed back from the stored string; the password comes from the
			// settings, not from the file.
			DbDetails details = new DbDetails(saved.dbms, saved.host, Integer.parseInt(saved.port), saved.dbName, saved.userName,
					password, saved.schema, saved.integratedSecurity);
			// Connecting with the restored details proves the stored fields suffice apart from the
			// password.
			Assert.assertTrue(new DbService(details).getAllDataSourceColumns().containsKey(TABLE));
			// The saved file, read as UTF-8, must not contain the password text.
			Assert.assertFalse(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(password));
		} finally {
			System.clearProperty("focus.dbCredentials");
		}
	}
}

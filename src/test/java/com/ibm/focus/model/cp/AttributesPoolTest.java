/*
 * Before each test, fills the placeholders of a pool-backed model from the server URL, opens it
 * and pushes all attributes into the pool. The tests then check that reopening fetches matching
 * documents, that saving an edited attribute raises only its revision, and that committing to Git
 * updates the pool and records the new revision in the committed model. attribute finds an
 * attribute by name and fails the test when none matches.
 */
package com.ibm.focus.model.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.focus.AbstractTest;
import com.ibm.focus.model.Attribute.Value;
import com.ibm.focus.modelsDB.GitModelsTest;
import com.ibm.focus.modelsDB.git.GitAPIWrapper.GitConnectionDetails;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A model whose attributes are kept in an attributes pool on a CouchDB server, named by
 * focus.test.couchdb.url (or FOCUS_TEST_COUCHDB_URL), e.g. http://127.0.0.1:5984; without it the tests
 * skip. Each test uses databases of its own.
 */
public class AttributesPoolTest extends AbstractTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File folder;
	private CartesianProductModelProject project;

	@Before
	public void fillPoolFromModel() throws Exception {
		String env = System.getenv("FOCUS_TEST_COUCHDB_URL");
		// The system property wins, and the environment variable serves only as its default. With
		// neither set, Assume skips the test instead of failing it.
		String url = System.getProperty("focus.test.couchdb.url", env);
		Assume.assumeTrue("focus.test.couchdb.url is not set", url != null);
		URI server = URI.create(url);
		folder = tmp.newFolder("Shop");
		// The database name ends in System.nanoTime, so each setup writes to a new database and
		// tests never share documents.
		String model = new String(Files.readAllBytes(Paths.get(TESTS_DATA_DIR, "pool", "Shop", "Shop.model")), StandardCharsets.UTF_8)
				.replace("@HOST@", server.getHost()).replace("@PORT@", String.valueOf(server.getPort()))
				.replace("@PROTOCOL@", server.getScheme()).replace("@DB@", "focus" + System.nanoTime());
		Files.write(new File(folder, "Shop.model").toPath(), model.getBytes(StandardCharsets.UTF_8));
		project = open();
		// the attributes become documents of the pool; the saved model keeps their ids and revisions
		project.getModel().updateAllAttributesToPool();
	}

	private CartesianProductModelProject open() throws Exception {
		return new CartesianProductModelProject(folder, false, Registry.getLicenseHandler(), TestingReportMode.TEST);
	}

	private static CartesianProductAttribute attribute(CartesianProductModel model, String name) {
		for (CartesianProductAttribute attr : model.getAttributesAndAuxVars()) {
			if (attr.getName().equals(name)) {
				return attr;
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void testOpenModelUsingPool() throws Exception {
		CartesianProductModel model = open().getModel();

		AttributesPoolAccessor pool = model.getAttributesPoolAccessor();
		assertNotNull(pool);
		assertEquals(3, model.getAttributesAndAuxVars().size());
		for (CartesianProductAttribute attr : model.getAttributesAndAuxVars()) {
			// Each attribute of the reopened model holds its document's pool id and revision, and
			// that document must match it by name and type.
			CartesianProductAttribute document = pool.fetchAttributeByIdAndRevision(attr.poolId, attr.getRevision(), null);
			assertEquals(attr.getName(), document.getName());
			assertEquals(attr.getType(), document.getType());
			if (attr.isCounter()) {
				// stored without walking from the counted values into the model
				assertEquals(attr.getCountedValuesWithWildcards().size(), document.getCountedValuesWithWildcards().size());
			} else {
				assertEquals(attr.getValues(), document.getValues());
			}
		}
	}

	@Test
	public void testChangeAttributeAndSave() throws Exception {
		CartesianProductModel model = project.getModel();
		CartesianProductAttribute payment = attribute(model, "payment");
		List<Value> values = new ArrayList<Value>(payment.getValues());
		values.add(new Value("voucher", ""));
		// The attribute changes only through updateValues, which receives a copy of its values
		// with voucher appended.
		payment.updateValues(values);

		project.save(false);

		CartesianProductAttribute document = model.getAttributesPoolAccessor().fetchAttributeById(payment.poolId, null);
		// CouchDB revisions start with a count of writes, so 2- means one update after the
		// document was created in setup.
		assertTrue(document.getRevision(), document.getRevision().startsWith("2-"));
		assertEquals("[card, cash, voucher]", document.getSetOfValues().toString());
		CartesianProductModel saved = open().getModel();
		assertEquals(document.getRevision(), attribute(saved, "payment").getRevision());
		// The reopened model holds the pool's new revision for payment, while the untouched
		// delivery stays at its first revision.
		assertTrue(attribute(saved, "delivery").getRevision().startsWith("1-"));
	}

	@Test
	public void testRegisterToGitUpdatesPool() throws Exception {
		File work = GitModelsTest.cloneOfNewOrigin(tmp.newFolder("origin.git"), tmp.newFolder("work"));
		CartesianProductAttribute payment = attribute(project.getModel(), "payment");
		payment.setDescriptionField("paid at checkout");

		// The commit is expected to update the pool as well, so the description set above reaches
		// the document and raises it to revision 2.
		project.commitProjectToGit(new GitConnectionDetails(work.getPath(), "tester", "pw"), "", "");

		CartesianProductAttribute document = project.getModel().getAttributesPoolAccessor().fetchAttributeById(payment.poolId, null);
		assertEquals("paid at checkout", document.getDescription());
		assertTrue(document.getRevision(), document.getRevision().startsWith("2-"));
		try (Git git = Git.open(new File(tmp.getRoot(), "origin.git"))) {
			Repository repo = git.getRepository();
			// Reads the model file from master in the origin repository rather than the working
			// clone, and that file must name the new revision.
			String committed = new String(repo.open(repo.resolve("master:Shop/Shop/Shop.model")).getBytes(), StandardCharsets.UTF_8);
			assertTrue(committed.contains("revision=\"" + document.getRevision() + "\""));
		}
	}
}

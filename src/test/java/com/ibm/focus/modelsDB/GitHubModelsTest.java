/*
 * Tests registering a model project with a GitHub-style server that runs locally over HTTPS, then
 * finding it by tag or by an identification field and extracting it again. Class setup creates a
 * PKCS12 key store with RQMServer.createKeyStore, points the JVM trust store at it and rebuilds
 * the default HTTPS socket factory. Class teardown puts back the earlier trust settings. Each test
 * starts its own server with one repository and one user token, and opens a fresh copy of the Shop
 * project through GitModelsTest.openProject. The server's repository is then read directly with
 * JGit.
 */
package com.ibm.focus.modelsDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ibm.focus.AbstractTest;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.ModelIdentification;
import com.ibm.focus.modelsDB.SearchModelsDB.ModelInfo;
import com.ibm.focus.modelsDB.github.GitHubAPIWrapper;
import com.ibm.focus.modelsDB.github.GitHubAPIWrapper.GitHubConnectionDetails;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.util.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import githubserver.GitHubServer;
import rqmserver.RQMServer;

/**
 * Register, search and add a model with GitHub, against the stand-in server of stubs/githubserver,
 * whose certificate is trusted through javax.net.ssl.trustStore.
 */
public class GitHubModelsTest extends AbstractTest {

	/**
	 * Used both to create the key store and as the trust store password, so the two always match.
	 */
	private static final String STORE_PASSWORD = "changeit";

	@ClassRule
	public static TemporaryFolder keyDir = new TemporaryFolder();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static File keyStore;
	/**
	 * Index 0 holds the earlier trust store path and index 1 its password, in the same order as
	 * the keys in restoreTrustSettings; null means the property was unset.
	 */
	private static String[] trustSettings;
	private GitHubServer server;
	private File repos;
	private GitHubConnectionDetails details;
	private CartesianProductModelProject project;

	@BeforeClass
	public static void trustStandIn() throws Exception {
		keyStore = new File(keyDir.getRoot(), "github.p12");
		RQMServer.createKeyStore(keyStore, STORE_PASSWORD);
		// Saved before the properties are overwritten, or restoreTrustSettings could not put them
		// back.
		trustSettings = new String[] {System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword")};
		System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
		// Without a new factory, connections could keep one made before these properties were set
		// and reject the server's certificate.
		newHttpsSocketFactory();
	}

	/** HTTPS connections keep the first socket factory the JVM made; a new one reads the trust store settings. */
	private static void newHttpsSocketFactory() throws GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLS");
		// Null managers make the context build its trust from the platform defaults, which are now
		// the properties set above.
		context.init(null, null, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	@AfterClass
	public static void restoreTrustSettings() throws GeneralSecurityException {
		String[] keys = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"};
		for (int i = 0; i < keys.length; i++) {
			// System.setProperty throws NullPointerException on a null value, so an unset property
			// is cleared instead.
			if (trustSettings[i] == null) {
				System.clearProperty(keys[i]);
			} else {
				System.setProperty(keys[i], trustSettings[i]);
			}
		}
		// Rebuilt again so later test classes stop trusting this key store.
		newHttpsSocketFactory();
	}

	@Before
	public void setUp() throws Exception {
		repos = tmp.newFolder("repos");
		// Created with port 0, so the real port is read back with getPort once the server has
		// started.
		server = new GitHubServer(0, repos, keyStore, STORE_PASSWORD);
		server.createRepository("acme", "models");
		server.addUser("token1", "alice", "Alice", "alice@example.com");
		server.start();
		// The token must be the one given to addUser, and the owner and repository names must
		// match createRepository.
		details = new GitHubConnectionDetails("localhost:" + server.getPort(), "token1", "acme", "models", "");
		project = GitModelsTest.openProject(TESTS_DATA_DIR + "modelsDB/Shop", tmp.newFolder("Shop"));
	}

	@After
	public void stopServer() {
		// Stopped after every test so the next test starts a new server with an empty repository.
		server.stop();
	}

	@Test
	public void testRegisterModel() throws Exception {
		project.commitProjectToGitHub(details, "", "");

		try (Git git = Git.open(new File(repos, "acme/models.git")); RevWalk walk = new RevWalk(git.getRepository())) {
			// resolve on "branch:path" returns null when the file is missing from that commit's
			// tree, which fails the assertion.
			assertNotNull(git.getRepository().resolve("master:Shop/Shop/Shop.model"));
			assertNotNull(git.getRepository().resolve("master:README.md"));
			List<Ref> tags = git.tagList().call();
			assertEquals(1, tags.size());
			String message = walk.parseTag(tags.get(0).getObjectId()).getFullMessage();
			// The annotated tag's message is the model identification as XML; its model tag comes
			// from the Shop test data.
			assertEquals("@Shop @Pay", ModelIdentification.readFromXMLString(message).getModelTag());
			// The tag must point at the tip of master, which is the registration commit.
			assertEquals(git.getRepository().resolve("master"), walk.parseTag(tags.get(0).getObjectId()).getObject());
		}
	}

	@Test
	public void testSearchAndOpenModel() throws Exception {
		project.commitProjectToGitHub(details, "", "");

		List<ModelInfo> found = GitHubAPIWrapper.searchModelsByTag(details, "@Shop*", null, true);
		assertEquals(1, found.size());
		assertEquals("Shop", found.get(0).getModelName());
		File dir = tmp.newFolder("found");
		// The project folder appears as found/Shop, which is what the next line opens.
		GitHubAPIWrapper.extractModelProjectContents(details, found.get(0), dir.getPath(), false);

		CartesianProductModelProject opened = new CartesianProductModelProject(new File(dir, "Shop"), false,
				Registry.getLicenseHandler(), TestingReportMode.TEST);
		assertEquals("[payment, delivery]", opened.getModel().getAttributes().getNames().toString());
	}

	@Test
	public void testAddFromModelInGitHub() throws Exception {
		project.commitProjectToGitHub(details, "", "");

		List<ModelInfo> found = GitHubAPIWrapper.searchModelsByTag(details, null, Collections.singletonMap("Application Function", "Pay"), false);
		// getModelFile below reads state left by this call, so it works only after the extraction.
		GitHubAPIWrapper.extractModelProjectContents(details, found.get(0), "", true);

		// the main window loads the model to add from the folder of the extracted model file
		CartesianProductModelProject loaded = new CartesianProductModelProject(GitHubAPIWrapper.getModelFile().getParentFile(), false,
				Registry.getLicenseHandler(), TestingReportMode.TEST);
		assertEquals("[payment, delivery]", loaded.getModel().getAttributes().getNames().toString());
		// The extraction folder lies outside the temporary folder rule, so it is deleted here.
		FileUtils.delete(loaded.getModelProjectFolder(), FileUtils.RECURSIVE);
	}
}

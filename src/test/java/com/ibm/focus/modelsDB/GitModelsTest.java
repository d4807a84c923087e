/*
 * Tests registering, searching and extracting a model project through Git. Each test gets a bare
 * origin with one commit on master and a clone of it. The connection details point at that clone,
 * and registration commits there and pushes to origin. The tests check the origin's tree and tag,
 * check that an uncommitted edit in the clone survives, check that a failed push leaves the
 * clone's HEAD unchanged, and check that search finds the model and extraction yields a project
 * that opens.
 */
package com.ibm.focus.modelsDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.ibm.contest.shared.files.FileUtil;
import com.ibm.focus.AbstractTest;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.ModelIdentification;
import com.ibm.focus.modelsDB.SearchModelsDB.ModelInfo;
import com.ibm.focus.modelsDB.git.GitAPIWrapper;
import com.ibm.focus.modelsDB.git.GitAPIWrapper.GitConnectionDetails;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.util.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Register, search and add a model with Git: the user's local repository, whose origin is a bare
 * repository on this machine.
 */
public class GitModelsTest extends AbstractTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File origin;
	private File work;
	private GitConnectionDetails details;
	private CartesianProductModelProject project;

	@Before
	public void setUp() throws Exception {
		origin = tmp.newFolder("origin.git");
		work = cloneOfNewOrigin(origin, tmp.newFolder("work"));
		// The details name the working clone, not the origin; the user name and password are
		// passed to the wrapper.
		details = new GitConnectionDetails(work.getPath(), "tester", "pw");
		project = openProject(TESTS_DATA_DIR + "modelsDB/Shop", tmp.newFolder("Shop"));
	}

	/** Makes a bare origin with a first commit on master, and the user's clone of it. */
	public static File cloneOfNewOrigin(File origin, File work) throws Exception {
		// The bare repository is closed at once because only the clone below needs it.
		Git.init().setBare(true).setDirectory(origin).call().close();
		try (Git git = Git.cloneRepository().setURI(origin.toURI().toString()).setDirectory(work).call()) {
			Files.write(new File(work, "README.md").toPath(), "models\n".getBytes(StandardCharsets.UTF_8));
			git.add().addFilepattern("README.md").call();
			PersonIdent ident = new PersonIdent("owner", "owner@localhost");
			// Without this first commit the origin would have no master branch to pull from. A
			// fixed author and committer keep the commit from depending on the user's Git
			// configuration.
			git.commit().setMessage("init").setAuthor(ident).setCommitter(ident).call();
			// Gives the origin its master branch, which registration later pulls and pushes.
			git.push().call();
		}
		return work;
	}

	/**
	 * Package-private so GitHubModelsTest can share it. Working on a copy keeps files the project
	 * writes out of the test data.
	 */
	static CartesianProductModelProject openProject(String source, File folder) throws Exception {
		FileUtil.copyDirectory(new File(source), folder);
		return new CartesianProductModelProject(folder, false, Registry.getLicenseHandler(), TestingReportMode.TEST);
	}

	@Test
	public void testRegisterModel() throws Exception {
		// a local change to the work tree is stashed around the pull and comes back
		File readme = new File(work, "README.md");
		// An uncommitted change to a tracked file, which the pull during registration must not
		// lose.
		Files.write(readme.toPath(), "local edit\n".getBytes(StandardCharsets.UTF_8));

		project.commitProjectToGit(details, "", "");

		try (Git git = Git.open(origin); RevWalk walk = new RevWalk(git.getRepository())) {
			assertNotNull(git.getRepository().resolve("master:Shop/Shop/Shop.model"));
			List<Ref> tags = git.tagList().call();
			assertEquals(1, tags.size());
			String message = walk.parseTag(tags.get(0).getObjectId()).getFullMessage();
			assertEquals("@Shop @Pay", ModelIdentification.readFromXMLString(message).getModelTag());
			assertEquals(git.getRepository().resolve("master"), walk.parseTag(tags.get(0).getObjectId()).getObject());
		}
		// The edit is back in the work tree after registration.
		assertEquals("local edit\n", new String(Files.readAllBytes(readme.toPath()), StandardCharsets.UTF_8));
	}

	/** The origin can no longer be reached: the registration fails and the local commit is undone. */
	@Test
	public void testRegisterModelWithOriginGone() throws Exception {
		// With the origin deleted, the pull or push during registration fails.
		FileUtils.delete(origin, FileUtils.RECURSIVE);
		try (Git git = Git.open(work)) {
			// HEAD before registration, compared with HEAD after the failure.
			ObjectId head = git.getRepository().resolve("HEAD");
			try {
				project.commitProjectToGit(details, "", "");
				// fail throws AssertionError, which the IOException handler below does not catch.
				fail("registered without the origin");
			} catch (IOException e) {
				// An equal HEAD means the local commit made for the registration was undone.
				assertEquals(head, git.getRepository().resolve("HEAD"));
			}
		}
	}

	@Test
	public void testSearchAndOpenModel() throws Exception {
		project.commitProjectToGit(details, "", "");

		// The pattern matches tags starting with "@Shop"; exactly one model is expected.
		List<ModelInfo> found = GitAPIWrapper.searchModelsByTag(details, "@Shop*", null, true);
		assertEquals(1, found.size());
		assertEquals("Shop", found.get(0).getModelName());
		File dir = tmp.newFolder("found");
		// The project folder appears as found/Shop, which the next line opens.
		GitAPIWrapper.extractModelProjectContents(details, found.get(0), dir.getPath(), false);

		CartesianProductModelProject opened = new CartesianProductModelProject(new File(dir, "Shop"), false,
				Registry.getLicenseHandler(), TestingReportMode.TEST);
		assertEquals("[payment, delivery]", opened.getModel().getAttributes().getNames().toString());
	}

	@Test
	public void testAddFromModelInGit() throws Exception {
		project.commitProjectToGit(details, "", "");

		List<ModelInfo> found = GitAPIWrapper.searchModelsByTag(details, null, Collections.singletonMap("Application Function", "Pay"), false);
		// getModelFile below reads state left by this call, so it works only after the extraction.
		GitAPIWrapper.extractModelProjectContents(details, found.get(0), "", true);

		// the main window loads the model to add from the folder of the extracted model file
		CartesianProductModelProject loaded = new CartesianProductModelProject(GitAPIWrapper.getModelFile().getParentFile(), false,
				Registry.getLicenseHandler(), TestingReportMode.TEST);
		assertEquals("[payment, delivery]", loaded.getModel().getAttributes().getNames().toString());
		// The extraction folder lies outside the temporary folder rule, so it is deleted here.
		FileUtils.delete(loaded.getModelProjectFolder(), FileUtils.RECURSIVE);
	}
}

/*
 * Stores and retrieves model projects in a local Git working copy through JGit. A search reads
 * each annotated tag whose message parses as model identification XML and matches it against a
 * full tag pattern or against per-field patterns. A matching tag's commit, together with the first
 * .model file that commit changed, becomes a ModelInfo. Extraction writes the files that commit
 * changed under the application/model folder to a target location or to temp files, and keeps the
 * .model file in a static field that getModelFile returns. Committing copies a project folder into
 * the working tree, commits it, tags HEAD with the identification XML, then pulls with rebase and
 * pushes.
 */
package com.ibm.focus.modelsDB.git;

import com.ibm.contest.shared.files.FileUtil;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.ModelIdentification;
import com.ibm.focus.model.cp.ModelIdentification.ModelIdentificationField;
import com.ibm.focus.modelsDB.SearchModelsDB.ModelInfo;
import com.ibm.focus.utils.InvalidFileException;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.RebaseCommand;
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.api.errors.ConcurrentRefUpdateException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidTagNameException;
import org.eclipse.jgit.api.errors.NoFilepatternException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.api.errors.StashApplyFailureException;
import org.eclipse.jgit.api.errors.WrongRepositoryStateException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.AmbiguousObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.errors.RevisionSyntaxException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.HttpTransport;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.transport.http.HttpConnection;
import org.eclipse.jgit.transport.http.HttpConnectionFactory;
import org.eclipse.jgit.transport.http.JDKHttpConnectionFactory;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.FileUtils;

public class GitAPIWrapper {

	/**
	 * Shared by every call. It is set by writeProjFileContents whenever a .model file is written,
	 * so getModelFile must be called after an extraction and before another extraction replaces
	 * it.
	 */
	private static File modelFile = null;
	private static final String PATH_SEPERATOR = File.separator;
	

	/**
	 * Path is the working-tree root of a local clone; user and pass serve only as credentials for
	 * pull and push.
	 */
	public static class GitConnectionDetails {
		private String path;
		private String user;
		private String pass;

		public GitConnectionDetails(String path, String user, String pass) {
			this.path = path;
			this.user = user;
			this.pass = pass;
		}
	}

	private static Repository getRepository(GitConnectionDetails conDetails) throws IOException {
		return new RepositoryBuilder()
				.setGitDir(new File(conDetails.path + PATH_SEPERATOR + ".git" + PATH_SEPERATOR))
				.readEnvironment() // scan environment GIT_* variables
				.findGitDir() // scan up the file system tree
				.build();
	}

	/**
	 * Reads the file straight from the working tree on disk with the platform charset, not from
	 * any commit.
	 */
	public static String getGitFileContents(GitConnectionDetails conDetails, String repoFilePath) throws IOException {
		
		return new String(Files.readAllBytes(Paths.get(conDetails.path + PATH_SEPERATOR +repoFilePath)));
	}

	public static List<ModelInfo> searchModelsByTag(GitConnectionDetails conDetails, 
			String fullTagStr, Map<String,String> partialTagFields, boolean showOnlyLastCommit) throws IOException {
		List<ModelInfo> resultModels = new ArrayList<ModelInfo>();

		Repository repo = getRepository(conDetails);
		Git git = new Git(repo);
		List<Ref> tagList = new ArrayList<>();
		try {
			// A failed tag listing is only printed and leaves the list empty, so the search then
			// returns no models.
			tagList = git.tagList().call();
		} catch (GitAPIException e) {
			e.printStackTrace();
		}
		RevWalk revWalk = new RevWalk(repo);
		for (Ref tag : tagList) {

			String massage = getMessageFromTag(repo, tag);

			// The angle-bracket check is a cheap filter for XML messages. Tags whose message
			// cannot be read come back as an empty message and are skipped.
			if(!"".equals(massage) && massage.contains("<") && massage.contains(">")) {
				ModelIdentification tagModelId = readModelIdentificationFromTagMessage(massage);
				if (tagMatchesQuery(tagModelId,fullTagStr,partialTagFields)) {
					// parseCommit follows an annotated tag object to the commit it points at, and
					// that commit's author time becomes the model date.
					RevCommit commit = revWalk.parseCommit(tag.getObjectId());
					Date commitDate = commit.getAuthorIdent().getWhen();
					String path = getModelFilePath(git,commit);

					if (!"".equals(path)) {
						// The model name is the .model file name without folder or extension, e.g.
						// app/Shop/Shop.model gives Shop. commit.getName() is the full hex commit
						// id, which extraction later resolves.
						ModelInfo info = new ModelInfo(
								path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")),
								tagModelId.getModelTag(), commit.getName(), commitDate, tagModelId.getApplicationName());

						resultModels.add(info);
					}
				}
			}
		}
		revWalk.close();
		git.close();
		repo.close();
		if (showOnlyLastCommit) {
			resultModels = filterByNewestDateTag(resultModels);
		}
		return resultModels;
	}

	private static String getModelFilePath(Git git, RevCommit commit) {
		List<DiffEntry> listDiffs = createDiff(git, commit);

		for (DiffEntry de : listDiffs) {
			String filePath = de.getNewPath();
			// Only the first changed .model path in diff order counts. A commit that changes none
			// yields "" and the caller drops the tag.
			if (filePath.endsWith(".model")) {
				return filePath;
			}
		}
		return "";
	}

	private static List<DiffEntry> createDiff(Git git, RevCommit commit) {

		RevTree tree;
		try {
			tree = commit.getTree();
			// Diffs against the first parent only. For a root commit, getParent(0) throws
			// ArrayIndexOutOfBoundsException, which is caught below, so a root commit yields an
			// empty diff like any read failure.
			ObjectId parentCommitTree = git.getRepository().resolve(commit.getParent(0).getName() + "^{tree}");

			if ((tree == null) || (parentCommitTree == null)) {
				return new ArrayList<>();
			}
			CanonicalTreeParser oldTreeIter = new CanonicalTreeParser();
			CanonicalTreeParser newTreeIter = new CanonicalTreeParser();

			// The reader is only needed while the parsers load the two trees; the diff command
			// then reads from the parsers.
			try (ObjectReader reader = git.getRepository().newObjectReader()) {
				newTreeIter.reset(reader, tree);
				oldTreeIter.reset(reader, parentCommitTree);
			}
			return git.diff().setOldTree(oldTreeIter).setNewTree(newTreeIter).call();
		} catch (GitAPIException | IOException | ArrayIndexOutOfBoundsException e) {
			return new ArrayList<>();
		}
	}

	private static String getMessageFromTag(Repository repo, Ref rev) {
		try {
			RevWalk revWalk = new RevWalk(repo);
			// parseTag fails with an IOException subtype when the ref points at a commit rather
			// than a tag object, which maps to an empty message.
			String message = revWalk.parseTag(rev.getObjectId()).getFullMessage();
			revWalk.close();
			return message;
		} catch (IOException e) {
			return "";
		}
	}

	private static List<ModelInfo> filterByNewestDateTag(List<ModelInfo> resultModels) {
		
		// Sorts in place, newest first, so distinct below keeps the newest commit for each tag and
		// model name pair; e.g. two commits of Shop under the same tag reduce to the later one.
		Collections.sort(resultModels, new Comparator<ModelInfo>() {
			public int compare(ModelInfo o1, ModelInfo o2) {
				// dates are stored as formatted text, so compare them chronologically
				SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
				try {
					return df.parse(o2.getLastCommitDate()).compareTo(df.parse(o1.getLastCommitDate()));
				} catch (ParseException e) {
					// Text that fails to parse falls back to descending string order of the
					// formatted dates.
					return o2.getLastCommitDate().compareTo(o1.getLastCommitDate());
				}
			}
		});
		return distinct(resultModels);
	}

	/**
	 * Keeps the first occurrence of each value under equals and preserves order; contains makes
	 * this quadratic in the list size.
	 */
	private static <T> List<T> distinct(List<T> l) {
		List<T> result = new ArrayList<>();
		for (T e : l) {
			if (!result.contains(e)) {
				result.add(e);
			}
		}
		return result;
	}

	public static void extractModelProjectContents(GitConnectionDetails conDetails, ModelInfo modelVerToExtract,
			String targetLocation, Boolean isTempFile) throws IOException {
		Repository repo = getRepository(conDetails);
		Git git = new Git(repo);
		RevWalk revWalk = new RevWalk(repo);
		TreeWalk treeWalk = new TreeWalk(repo);
		try {
			String modelProjectPathPrefix = buildGitHubModelProjPathPrefix(modelVerToExtract.getApplicationName(),
					modelVerToExtract.getModelName()) + File.separator;
			// The prefix becomes application/model/ with forward slashes, the form JGit uses for
			// tree paths.
			modelProjectPathPrefix = modelProjectPathPrefix.replaceAll("\\\\", "/");  //In windows
			ObjectId commitId = ObjectId.fromString(modelVerToExtract.getModelLocationID());
			RevCommit commit = revWalk.parseCommit(commitId);
			RevTree tree = commit.getTree();
			treeWalk.addTree(tree);
			treeWalk.setRecursive(true);

			List<String> files = getCommitFiles(git, commit);

			// Walks every file in the commit's full tree but writes only those under the prefix
			// that the commit itself changed against its parent; project files it left unchanged
			// are not written.
			while (treeWalk.next()) {  
				if (treeWalk.getPathString().contains(modelProjectPathPrefix)) {
					if (files.contains(treeWalk.getPathString())) {
						ObjectId objectId = treeWalk.getObjectId(0);
						ObjectLoader loader = repo.open(objectId);
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						loader.copyTo(out);
						// Bytes are decoded with the platform default charset.
						String contentsDecoded = new String(out.toByteArray());
						// Strips the application name's length from the front, e.g.
						// app/Shop/Shop.model becomes /Shop/Shop.model and is written to
						// targetLocation followed by "//Shop/Shop.model".
						String pathWithoutAppName = treeWalk.getPathString()
								.substring(modelVerToExtract.getApplicationName().length());
						writeProjFileContents(targetLocation + "/" + pathWithoutAppName, contentsDecoded, isTempFile);
					}
				}
			}
		} finally {
			treeWalk.close();
			revWalk.close();
			git.close();
			repo.close();
		}
	}
	
	private static List<String> getCommitFiles(Git git, RevCommit commit) {
		List<DiffEntry> listDiffs = createDiff(git, commit);
		List<String> files = new ArrayList<>();
		for (DiffEntry de : listDiffs) {
			files.add(de.getNewPath());

		}
		return files;
	}


	private static void writeProjFileContents(String localFilePath, String fileContents, Boolean isTempFile)
			throws IOException {

		BufferedWriter bw = null;
		try {
			File localFile = null;
			if (isTempFile && localFilePath.endsWith(".model")) {
				// A project is read from a folder holding <folder name>.model, so the model file
				// gets a temporary folder of its own.
				File tempDir = Files.createTempDirectory("tmp").toFile();
				localFile = new File(tempDir, tempDir.getName() + ".model");
				localFile.deleteOnExit();
			} else if (isTempFile) {
				// With a temp file, localFilePath is ignored and each other file goes to a fresh
				// temp file. Only the .model file stays reachable, through getModelFile.
				localFile = File.createTempFile("tmp", ".tmp");
				localFile.deleteOnExit();
			} else {
				localFile = new File(localFilePath);
			}
			// The .model path is recorded whether or not a temp file was used, so getModelFile
			// returns the model file written most recently.
			if (localFilePath.endsWith(".model")) {
				modelFile = localFile;
			}
			// Creates missing parent folders for the regular target path; temp locations already
			// exist.
			localFile.getParentFile().mkdirs();
			bw = new BufferedWriter(new FileWriter(localFile));
			bw.write(fileContents);
		} finally {
			if (bw != null) {
				bw.flush();
				bw.close();
			}
		}
	}

	public static File getModelFile() {
		return modelFile;
	}


	/**
	 * A non-empty full tag string takes priority and must match the whole model tag, with *
	 * standing for any text. Otherwise each identification field named in partialTagFields must
	 * match its pattern in full. Unnamed fields and map keys absent from the tag add no condition,
	 * so an empty map matches every tag.
	 */
	private static boolean tagMatchesQuery(ModelIdentification tagModelId, String fullTagStr, Map<String, String> partialTagFields) {

		if (tagModelId == null) {
			return false;
		}
		if ((fullTagStr != null) && (!fullTagStr.isEmpty())) {
			return Pattern.compile(replaceAsterisks(fullTagStr)).matcher(tagModelId.getModelTag()).matches();
		}

		for (ModelIdentificationField field : tagModelId.getIdentificationFields()) {
			if (partialTagFields.containsKey(field.getFieldName())) {
				String fieldValue = replaceAsterisks(partialTagFields.get(field.getFieldName()));
				if (!Pattern.compile(fieldValue).matcher(field.getFieldValue()).matches()) {
					return false;
				}
			}
		}

		return true;
	}

	private static String replaceAsterisks(String s) {
		StringBuilder res = new StringBuilder("");
		// Quotes each literal run and joins the runs with .*, e.g. a*b becomes \Qa\E.*\Qb\E.* and
		// the trailing .* is cut. Splitting with -1 keeps empty runs, so a leading or trailing *
		// still becomes .*.
		for (String literal : s.split("\\*", -1)) {
			res.append(Pattern.quote(literal) + ".*");
		}
		return res.toString().substring(0, res.length() - 2);
	}

	/**
	 * Unreadable or invalid XML maps to null, which tagMatchesQuery treats as no match.
	 */
	private static ModelIdentification readModelIdentificationFromTagMessage(String message) {
		if (message.equals("")) {
			return null;
		}
		try {
			return ModelIdentification.readFromXMLString(message);
		} catch (IOException e) {
			return null;
		} catch (InvalidFileException e) {
			return null;
		}
	}

	/**
	 * The tag message is the model's identification XML, which lets searchModelsByTag find this
	 * version later.
	 */
	public static void commitModelProject(GitConnectionDetails conDetails, CartesianProductModelProject modelProj, String authorName, String authorMail) throws IOException {
		CartesianProductModel model = modelProj.getModel();

		commitModelFile(conDetails, model.getModelIdentification().getApplicationName(), model.getName(),
				modelProj.getModelProjectFolder().getAbsolutePath(), model.getModelIdentification().toXMLString(), authorName, authorMail);

	}

	public static void commitModelFile(GitConnectionDetails conDetails, String applicationName, String modelName,
			String modelProjFolderPathLocal, String tagValue, String authorName, String authorMail) throws IOException {
		try (Repository repository = getRepository(conDetails);
				Git git = new Git(repository)) {

			// Copies the local project folder into application/<folder name> under the working
			// tree and returns that folder.
			File ModelProjectPathInRepository = copyFilesToRepository(modelProjFolderPathLocal, applicationName, git);
			// Makes the folder path relative to the working-tree root, because add takes a
			// repository-relative pattern.
			String PathToCommit = FileUtils.relativizePath(git.getRepository().getDirectory().getParentFile().getPath(), ModelProjectPathInRepository.getPath(), File.separator, false);
			PathToCommit = PathToCommit.replaceAll("\\\\", "/"); //In windows
			git.add().addFilepattern(PathToCommit).call();

			String modelProjGithubPath = buildGitHubModelProjPathPrefix(applicationName, modelName);

			PersonIdent ident = createPersonIdent(repository, authorName, authorMail);
			git.commit().setMessage("Committing model project " + modelProjGithubPath).setAuthor(ident).call();
			
			// The tag is created after the commit so that it lands on the new HEAD; gitPush then
			// sends it with the other tags.
			createTag(tagValue, repository, git, ident);
			gitPush(conDetails, git);

		} catch (NoFilepatternException e) {
			// Git failures reach callers as IOException, with the cause kept.
			throw new IOException(e.getMessage(), e);
		} catch (GitAPIException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public static void gitPush(GitConnectionDetails conDetails, Git git) throws GitAPIException, WrongRepositoryStateException, NoHeadException, StashApplyFailureException, RevisionSyntaxException, AmbiguousObjectException, IncorrectObjectTypeException, IOException {
		// Stashes uncommitted changes before the pull and a possible hard reset. When there is
		// nothing to stash the result is null, and the final pop then applies nothing.
		RevCommit stash = git.stashCreate().call();
		final HttpConnectionFactory cf = disableSSLVerify();
		final UsernamePasswordCredentialsProvider provider = new UsernamePasswordCredentialsProvider(conDetails.user, conDetails.pass);
		try {
			PushCommand push = git.push();
			// The callback installs the factory as HttpTransport's static connection factory when
			// the push opens its transport; the pull does not go through it.
			push.setTransportConfigCallback(new TransportConfigCallback(){
				@Override
				public void configure(Transport transport) {
					HttpTransport.setConnectionFactory(cf);
				}
			});

			// Rebases the local commit onto the remote master with the same credentials. An
			// unsuccessful result is turned into an exception so that the rollback below runs.
			PullResult pullResults = git.pull().setRebase(true).setRemoteBranchName("master").setCredentialsProvider(provider).call();
			if (!pullResults.isSuccessful()) {
				throw new GitAPIException("Have merge conflict") {};
			}
			// Pushes all branches and all tags, which carries the tag made by createTag.
			push = push.setPushAll();
			push.setPushTags().setCredentialsProvider((CredentialsProvider) provider).call();
		} catch (GitAPIException e) {	
			// Rollback aborts a rebase left in progress, then hard-resets one commit back, which
			// removes the commit the caller just made. The error is rethrown as IOException with
			// only its message.
			if (git.getRepository().getRepositoryState().isRebasing()) {
				git.rebase().setOperation(RebaseCommand.Operation.ABORT).call();
			}
			git.reset().setMode(ResetType.HARD).setRef("HEAD~").call();
			throw new IOException(e.getMessage());
		} finally {						
			// Runs after success or failure, so stashed changes are restored after the push or the
			// reset.
			gitStashPop(git, stash);
		}
	}

	/**
	 * Both create overloads return a JDK connection for the URL, through the proxy when one is
	 * given.
	 */
	private static HttpConnectionFactory disableSSLVerify() {
		return new HttpConnectionFactory() {

			@Override
			public HttpConnection create(URL url) throws IOException {
				return create(url, null);
			}

			@Override
			public HttpConnection create(URL url, Proxy proxy) throws IOException {
				HttpConnection connection = new JDKHttpConnectionFactory().create(url, proxy);
				return connection;
			}

		};
	}

	private static void createTag(String tagValue, Repository repository, Git git, PersonIdent ident)
			throws AmbiguousObjectException, IncorrectObjectTypeException, IOException, MissingObjectException,
			GitAPIException, ConcurrentRefUpdateException, InvalidTagNameException, NoHeadException {
		RevWalk revWalk = new RevWalk(repository);

		AnyObjectId headId = repository.resolve(Constants.HEAD);
		RevCommit headCommit = revWalk.parseCommit(headId);
		// The tag name is "tag" followed by HEAD's full commit id, so each commit gets at most one
		// such name.
		git.tag().setName("tag" + headCommit.getName()).setMessage(tagValue).setTagger(ident).call();
		revWalk.close();
	}

	/**
	 * For both name and email, the order of preference is a non-empty argument, then user.name or
	 * user.email from the repository config, then a fixed default. An empty config value is kept
	 * as it is.
	 */
	public static PersonIdent createPersonIdent(Repository repository, String authorName, String authorMail) {
		String name = repository.getConfig().getString("user", null, "name");
		if ((authorName != null) && (!authorName.isEmpty())) {
			name = authorName;
		}
		String email = repository.getConfig().getString("user", null, "email");
		if ((authorMail != null) && (!authorMail.isEmpty())) {
			email = authorMail;
		}
		name = setDefaultStringValue(name, "unknown user");
		email = setDefaultStringValue(email, "unknown@email.com");

		PersonIdent ident = new PersonIdent(name, email);
		return ident;
	}

	private static String setDefaultStringValue(String s, String value) {
		String sret = s;
		if (sret == null) {
			sret = value;
		}
		return sret;
	}

	private static File copyFilesToRepository(String modelProjFolderPathLocal, String applicationName, Git git) throws IOException {
		File ModelProjectPath = new File(modelProjFolderPathLocal);
		File ModelProjectPathInRepository = new File(git.getRepository().getDirectory().getParent() +PATH_SEPERATOR + 
				buildGitHubModelProjPathPrefix(applicationName, ModelProjectPath.getName()));

		if (!ModelProjectPathInRepository.exists()) {
			ModelProjectPathInRepository.mkdirs();
		}

		FileUtil.copyDirectory(ModelProjectPath, ModelProjectPathInRepository);
		return ModelProjectPathInRepository;
	}

	private static void gitStashPop(Git git, RevCommit stash) throws GitAPIException, WrongRepositoryStateException, NoHeadException, StashApplyFailureException, RevisionSyntaxException, AmbiguousObjectException, IncorrectObjectTypeException, IOException {
		// Applies only while the stash made in gitPush is still listed. Apply and drop act on the
		// newest stash entry, which is that stash unless another one was pushed after it.
		for (RevCommit curr : git.stashList().call()) {
			if (curr.equals(stash)) {
				git.stashApply().call();
				git.stashDrop().call();
			}
		}
	}

	private static String buildGitHubModelProjPathPrefix(String applicationName, String modelName) {
		// Uses the platform separator, so callers that compare the result with Git paths first
		// replace backslashes with /.
		return applicationName + PATH_SEPERATOR + modelName;
	}
}

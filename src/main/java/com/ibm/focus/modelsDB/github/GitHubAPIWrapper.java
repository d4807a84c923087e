package com.ibm.focus.modelsDB.github;

import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.ModelIdentification;
import com.ibm.focus.model.cp.ModelIdentification.ModelIdentificationField;
import com.ibm.focus.modelsDB.SearchModelsDB.ModelInfo;
import com.ibm.focus.utils.InvalidFileException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.egit.github.core.Blob;
import org.eclipse.egit.github.core.Commit;
import org.eclipse.egit.github.core.CommitUser;
import org.eclipse.egit.github.core.Reference;
import org.eclipse.egit.github.core.Repository;
import org.eclipse.egit.github.core.RepositoryBranch;
import org.eclipse.egit.github.core.RepositoryCommit;
import org.eclipse.egit.github.core.RepositoryContents;
import org.eclipse.egit.github.core.Tag;
import org.eclipse.egit.github.core.Tree;
import org.eclipse.egit.github.core.TreeEntry;
import org.eclipse.egit.github.core.TypedResource;
import org.eclipse.egit.github.core.User;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.CommitService;
import org.eclipse.egit.github.core.service.ContentsService;
import org.eclipse.egit.github.core.service.DataService;
import org.eclipse.egit.github.core.service.RepositoryService;
import org.eclipse.egit.github.core.service.UserService;

/**
 * Git Hub API Wrapper
 */
public class GitHubAPIWrapper {

	public static final String MASTER_BRANCH_NAME = "master";

	// Stores the pointer to the model file (git-hub) (if locally checked out)
	private static File modelFile = null;

	/**
	 * The enclosing class reads these fields directly. A null or empty branch name becomes master.
	 */
	public static class GitHubConnectionDetails {
		private String hostname;
		private String authToken;
		private String repoOwner;
		private String repoName;
		private String branchName;

		public GitHubConnectionDetails(String hostname, String authToken, String repoOwner,
				String repoName, String branchName) {
			this.hostname = hostname;
			this.authToken = authToken;
			this.repoOwner = repoOwner;
			this.repoName = repoName;
			// Defaulting to master branch in case no value has been set
			if (branchName == null || branchName.isEmpty()) {
				this.branchName = MASTER_BRANCH_NAME;
			} else {
				this.branchName = branchName;
			}
		}
	}

	/*
	 * This method accepts the connection details (hostname, token) and returns
	 * a client for interacting with github
	 *
	 * @param conDetails
	 *
	 * @result Returns a Client
	 */
	private static GitHubClient getClient(GitHubConnectionDetails conDetails) {
		GitHubClient client = new GitHubClient(conDetails.hostname);
		client.setOAuth2Token(conDetails.authToken);
		return client;
	}

	/*
	 * This method accepts as input a file path in the repository and gives back
	 * the file contents
	 *
	 * @param repoFilePath
	 *
	 * @result Returns a String
	 */
	public static String getGitHubFileContents(GitHubConnectionDetails conDetails,
			String repoFilePath) throws IOException {
		GitHubClient client = getClient(conDetails);

		RepositoryService repoService = new RepositoryService(client);
		Repository repo = repoService.getRepository(conDetails.repoOwner, conDetails.repoName);

		ContentsService contentService = new ContentsService(client);
		// do not use getContents if you want to use the data service!
		// repository blobs are different than git blobs.
		List<RepositoryContents> repContentsList = contentService.getContents(repo, repoFilePath);

		// Only the first entry is used. A path with no contents makes get(0) throw.
		RepositoryContents content = repContentsList.get(0);

		String fileContents = content.getContent();
		// Decoding file contents from base64
		String valueDecoded = new String(Base64.decodeBase64(fileContents.getBytes()));
		return valueDecoded;
	}

	/*
	 * @param fullTagStr : The full model tag to match, '*' matches anything
	 * 
	 * @param partialTagFields: partial tagStr with attribute fields
	 * 
	 * 
	 * @return returns List of ModelInfo -- {Model Name, Model Tag, Tree Sha,
	 * Last Commit Date, Application Name}
	 */
	public static List<ModelInfo> searchModelsByTag(GitHubConnectionDetails conDetails,
			String fullTagStr, Map<String, String> partialTagFields, boolean showOnlyLastCommit)
			throws IOException {
		List<ModelInfo> resultModels = new ArrayList<ModelInfo>();

		GitHubClient client = getClient(conDetails);
		RepositoryService repoService = new RepositoryService(client);
		Repository repo = repoService.getRepository(conDetails.repoOwner, conDetails.repoName);
		DataService dataService = new DataService(client);
		// Iterating over all references (branches, tags, user names etc..) in
		// github repo. Each value corresponds to a reference (Branch / tag /etc
		// ..) in github repo.
		for (Reference ref : dataService.getReferences(repo)) {
			// Checking if reference type is tag and if tag matches the
			// parameters
			if (!ref.getObject().getType().equals("tag")) {
				continue;
			}

			Tag tag = dataService.getTag(repo, ref.getObject().getSha());

			// Tags without a branch name belong to the master branch
			String tagBranch = null;
			// Tag names look like "<path with spaces as ##>;;&&<branch>", as built in
			// commitModelFile. The four characters of ";;&&" are skipped, so "A/M/M.model;;&&dev"
			// gives branch "dev". A name without the separator counts as master.
			int branchSepInd = tag.getTag().indexOf(";;&&");
			if (branchSepInd != -1) {
				tagBranch = tag.getTag().substring(branchSepInd + 4); // +4 for
																		// the
																		// ;;&&
																		// separator
			} else {
				tagBranch = MASTER_BRANCH_NAME;
			}

			if (!tagBranch.equals(conDetails.branchName)) {
				continue;
			}

			// The result is null when the message is not readable model-identification XML.
			// tagMatchesQuery rejects null, so such tags are skipped.
			ModelIdentification tagModelId = readModelIdentificationFromTagMessage(tag.getMessage());

			if (!tagMatchesQuery(tagModelId, fullTagStr, partialTagFields)) {
				continue;
			}

			// The first ";;" ends the path. Turning "##" back into spaces restores the committed
			// path, e.g. "My##App/M/M.model" becomes "My App/M/M.model".
			int sepInd = tag.getTag().indexOf(";;");
			String path = tag.getTag().substring(0, sepInd);
			path = path.replaceAll("##", " ");
			// Getting the commit corresponding to the tag in order to get
			// commit information (date of commit, etc)
			String commitKey = tag.getObject().getSha();
			Commit commit = dataService.getCommit(repo, commitKey);

			Date commitDate = commit.getAuthor().getDate();

			// The model name is the text between the last "/" and the last ".". For "My
			// App/M/M.model" that is "M".
			ModelInfo info = new ModelInfo(path.substring(path.lastIndexOf("/") + 1,
					path.lastIndexOf(".")), tagModelId.getModelTag(),
					commit.getTree().getSha(), commitDate, tagModelId.getApplicationName());

			resultModels.add(info);

		}
		if (showOnlyLastCommit) {
			resultModels = filterByNewestDateTag(resultModels);
		}

		return resultModels;
	}

	/*
	 * This method gets a list of ModelInfo and keeps for every model the entry
	 * with the newest commit date.
	 * 
	 * @param resultModels: list of ModelInfo s
	 * 
	 * @Return models filtered by newest commit date
	 */
	private static List<ModelInfo> filterByNewestDateTag(List<ModelInfo> resultModels) {
		// Result models sorted from newest commit to older commit
		Collections.sort(resultModels, new Comparator<ModelInfo>() {

			@Override
			public int compare(ModelInfo o1, ModelInfo o2) {

				// Arguments are reversed for descending order, so the newest commit comes first.
				SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
				try {
					return df.parse(o2.getLastCommitDate()).compareTo(df.parse(o1.getLastCommitDate()));
				} catch (ParseException e) {
					return o2.getLastCommitDate().compareTo(o1.getLastCommitDate());
				}
			}
		});

		// returning distinct values (meaning, newest date for each model)
		return distinct(resultModels);
	}

	/*
	 * This method get an empty list and adds to it non duplicate entries of the
	 * input list
	 * 
	 * @param List.
	 * 
	 * @Return List without the duplicate values.
	 */
	private static <T> List<T> distinct(List<T> l) {
		List<T> result = new ArrayList<T>();

		for (T e : l) {
			// contains scans the result list for every element. It relies on T.equals, and the
			// first occurrence wins.
			if (!result.contains(e))
				result.add(e);
		}

		return result;
	}

	/*
	 * This method Extracts all model project contents into an existing folder
	 * in the local machine file system.
	 * 
	 * @param modelVerToExtract: The model version to be extracted.
	 * 
	 * @parm targetLocation: Location where the model project files will be
	 * written.
	 */
	public static void extractModelProjectContents(GitHubConnectionDetails conDetails,
			ModelInfo modelVerToExtract, String targetLocation, Boolean isTempFile)
			throws IOException {
		GitHubClient client = getClient(conDetails);
		RepositoryService repoService = new RepositoryService(client);
		Repository repo = repoService.getRepository(conDetails.repoOwner, conDetails.repoName);
		DataService dataService = new DataService(client);
		String modelProjectPathPrefix = buildGitHubModelProjPathPrefix(
				modelVerToExtract.getApplicationName(), modelVerToExtract.getModelName()) + "/";

		// ModelInfo returned by the search query contains the tree
		Tree treeFromCommit = dataService.getTree(repo, modelVerToExtract.getModelLocationID(),
				true /* return all files */);
		for (TreeEntry entry : treeFromCommit.getTree()) {
			// Looping over all files in the model project
			if (!entry.getPath().startsWith(modelProjectPathPrefix) || !entry.getType().equals("blob")) {
				continue;
			}
			Blob blob = dataService.getBlob(repo, entry.getSha());
			String fileContents = blob.getContent();
			// Decoding file contents from base64
			String contentsDecoded = new String(Base64.decodeBase64(fileContents.getBytes()));
			// Only the application name is removed, so the leading "/" stays. "App/M/M.model"
			// becomes "/M/M.model", written under targetLocation + "/" + that.
			String pathWithoutAppName = entry.getPath().substring(
					modelVerToExtract.getApplicationName().length());
			// Writing file. Creating any non-existing directories.
			writeProjFileContents(targetLocation + "/" + pathWithoutAppName, contentsDecoded,
					isTempFile);
		}
	}

	/*
	 * This method writes the project file contents to the local target folder.
	 * 
	 * @param localFilePath: where to write the file
	 * 
	 * @param fileContents : the sring that represents the file's contents
	 */
	private static void writeProjFileContents(String localFilePath, String fileContents,
			Boolean isTempFile) throws IOException {
		BufferedWriter bw = null;
		try {
			File localFile;
			// isTempFile must be non-null because it is unboxed. When true, each other file goes to
			// a new temp file and localFilePath is used only for the ".model" checks.
			if (isTempFile && localFilePath.endsWith(".model")) {
				// A project is read from a folder holding <folder name>.model, so the model file
				// gets a temporary folder of its own.
				File tempDir = Files.createTempDirectory("tmp").toFile();
				localFile = new File(tempDir, tempDir.getName() + ".model");
				localFile.deleteOnExit();
			} else if (isTempFile) {
				localFile = File.createTempFile("tempFile", ".tmp");
				localFile.deleteOnExit();
			} else {
				localFile = new File(localFilePath);
			}

			// Remember where the model file was written
			if (localFilePath.endsWith(".model")) {
				// This is a static value shared by all calls. The last ".model" file written is
				// the one getModelFile returns.
				modelFile = localFile;
			}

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

	/*
	 * Returns the model file
	 * 
	 * @Return pointer to model file.
	 */
	public static File getModelFile() {
		return modelFile;
	}

	/*
	 * This method accepts as input the modelBlobSha
	 * 
	 * @param modelBlobSha
	 * 
	 * @result Returns the model blob contents
	 */
	public static String getModelFileContents(GitHubConnectionDetails conDetails, String modelBlobSha)
			throws IOException {
		GitHubClient client = getClient(conDetails);

		RepositoryService repoService = new RepositoryService(client);
		Repository repo = repoService.getRepository(conDetails.repoOwner, conDetails.repoName);

		DataService dataService = new DataService(client);
		Blob blob = dataService.getBlob(repo, modelBlobSha);

		String fileContents = blob.getContent();
		// Decoding file contents from base64
		String valueDecoded = new String(Base64.decodeBase64(fileContents.getBytes()));

		return valueDecoded;

	}

	/*
	 * This method verifies whether tag value follows the query conditions.
	 * 
	 * @param tagModelId: deserialized tag model identification.
	 * 
	 * @param fullTagStr: Full tag string, if given all application attribute
	 * fields will be ignored.
	 * 
	 * @param partialTagFields: the user specified tag fields.
	 * 
	 * @return boolean
	 */
	private static boolean tagMatchesQuery(ModelIdentification tagModelId, String fullTagStr,
			Map<String, String> partialTagFields) {
		if (tagModelId == null) {
			return false;
		}

		// A non-empty fullTagStr decides the match alone, and partialTagFields is then ignored.
		// Otherwise partialTagFields must be non-null whenever the tag has fields.
		if (fullTagStr != null && !fullTagStr.isEmpty()) {
			// The whole tag must match, not just a part of it.
			return Pattern.compile(replaceAsterisks(fullTagStr)).matcher(tagModelId.getModelTag())
					.matches();
		}

		// Only fields named in the map are checked. Fields missing from the map never reject a
		// tag, so an empty map matches every readable tag.
		for (ModelIdentificationField field : tagModelId.getIdentificationFields()) {
			if (partialTagFields.containsKey(field.getFieldName())) {
				// Replacing * with anything symbol '.*'
				String fieldValue = partialTagFields.get(field.getFieldName());
				fieldValue = replaceAsterisks(fieldValue);

				if (!Pattern.compile(fieldValue).matcher(field.getFieldValue()).matches()) {
					return false;
				}
			}
		}

		return true;
	}

	private static String replaceAsterisks(String s) {
		// res = regex expression
		StringBuilder res = new StringBuilder("");
		// The limit of -1 keeps trailing empty pieces. "a*" therefore splits into "a" and "", and
		// the asterisk still becomes ".*". Each piece is quoted, so regex characters in it match
		// literally.
		for (String literal : s.split("\\*", -1)) {
			// Preventing character chains to be interpreted as special chars
			res.append(Pattern.quote(literal) + ".*");
		}

		// This drops the ".*" added after the last piece. For example, "a*b" becomes
		// "\Qa\E.*\Qb\E". Because matches() needs a whole-string match, a value without "*" must
		// equal the field exactly.
		return res.toString().substring(0, res.length() - 2);
	}

	/*
	 * This method parses the tag message into a Model Identification.
	 * 
	 * @param message: String in XML format of Model Identification
	 * 
	 * @return Returns the Model Identification, or null if it cannot be read
	 */
	private static ModelIdentification readModelIdentificationFromTagMessage(String message) {
		try {
			return ModelIdentification.readFromXMLString(message);
		} catch (IOException e) {
			// TODO: handle error
			return null;
		} catch (InvalidFileException e) {
			return null;
		}
	}

	/*
	 * This method commits the Model project into the github repository This
	 * function also creates a tag and points the tag to the new commit object.
	 * The tag message should be in xml format
	 * 
	 * @param modelProj : Cartesian product model project
	 * 
	 * @param authorName: User commit name (github username)
	 * 
	 * @parm authorMail: User email address, must be different from Null.
	 */
	public static void commitModelProject(GitHubConnectionDetails conDetails,
			CartesianProductModelProject modelProj, String authorName, String authorMail)
			throws IOException {
		CartesianProductModel model = modelProj.getModel();
		commitModelFile(conDetails, model.getModelIdentification().getApplicationName(),
				model.getName(), modelProj.getModelProjectFolder().getAbsolutePath(), model
						.getModelIdentification().toXMLString(), authorName, authorMail);
	}

	/*
	 * This method commits the Model project into the github repository
	 * 
	 * @param applicationName: application name
	 * 
	 * @param: modelName: Model Name
	 * 
	 * @param authorName: User commit name (github username)
	 * 
	 * @parm authorMail: User email address, must be different from Null.
	 * 
	 * @modelProjFolderPathLocal: Path to the location of the model project in
	 * the local machine's file system
	 * 
	 * @tagValue: The message that corresponds to the tag. Should be in XML
	 * format
	 */
	public static void commitModelFile(GitHubConnectionDetails conDetails, String applicationName,
			String modelName, String modelProjFolderPathLocal, String tagValue, String authorName,
			String authorMail) throws IOException {
		GitHubClient client = getClient(conDetails);

		RepositoryService repositoryService = new RepositoryService(client);
		Repository repository = repositoryService.getRepository(conDetails.repoOwner,
				conDetails.repoName);

		CommitService commitService = new CommitService(client);
		DataService dataService = new DataService(client);

		RepositoryBranch repBranch = null;
		for (RepositoryBranch branch : repositoryService.getBranches(repository)) {
			if (branch.getName().equals(conDetails.branchName)) {
				repBranch = branch;
			}
		}

		if (repBranch == null) {
			throw new IOException("Branch " + conDetails.branchName
					+ " doesn't exist in repository " + conDetails.repoOwner + "/"
					+ conDetails.repoName);
		}

		// Gets the most recent commit from the branch
		String baseCommitSha = repBranch.getCommit().getSha();
		RepositoryCommit baseCommit = commitService.getCommit(repository, baseCommitSha);
		String treeSha = baseCommit.getSha();
		Tree baseTree = dataService.getTree(repository, treeSha);

		// Building up the file names to be created
		String modelProjGithubPath = buildGitHubModelProjPathPrefix(applicationName, modelName);

		// Iterating on all files under model project
		Collection<TreeEntry> entries = buildModelProjectFilesTreeEntries(new File(
				modelProjFolderPathLocal), modelProjGithubPath, dataService, repository);

		// Creating a new tree in the repository
		Tree newTree = dataService.createTree(repository, entries, baseTree.getSha());

		// Committing the new tree to the branch
		Commit commit = new Commit();
		commit.setMessage("Committing model project " + modelProjGithubPath);
		commit.setTree(newTree);

		UserService userService = new UserService(client);
		User user = userService.getUser();
		CommitUser author = new CommitUser();

		// A null or empty author name falls back to the GitHub profile name of the token's user.
		if (authorName == null || authorName.isEmpty()) {
			author.setName(user.getName());
		} else {
			author.setName(authorName);
		}

		String email;
		if (authorMail == null || authorMail.isEmpty()) {
			email = user.getEmail();
		} else {
			email = authorMail;
		}

		// An email is required. This exception comes after blobs and the tree were created but
		// before the commit, so the branch is left unchanged.
		if (email != null) {
			author.setEmail(email);
		} else {
			throw new IOException(
					"Setting an email in GitHub user profile is mandatory for model registration.");
		}

		// Set the committer information for new commit.
		Calendar now = Calendar.getInstance();
		author.setDate(now.getTime());
		commit.setAuthor(author);
		// The same user and timestamp are used for author, committer and tagger.
		commit.setCommitter(author);

		List<Commit> parentCommits = new ArrayList<Commit>();
		parentCommits.add(new Commit().setSha(baseCommitSha));
		commit.setParents(parentCommits);

		Commit newCommit = dataService.createCommit(repository, commit);

		// Using TypedResource, obtaining created commit
		TypedResource commitResource = new TypedResource();
		commitResource.setSha(newCommit.getSha());
		commitResource.setType(TypedResource.TYPE_COMMIT);
		commitResource.setUrl(newCommit.getUrl());

		Tag commitTag = new Tag();
		commitTag.setMessage(tagValue);

		String modelFilePathInGitHub = modelProjGithubPath + "/" + modelName + ".model";
		String branchNameForTag = "&&" + conDetails.branchName.replaceAll(" ", "##");
		// This produces the name that searchModelsByTag parses. For example, "My App/M/M.model" on
		// branch "dev" becomes "My##App/M/M.model;;&&dev". Spaces become "##" so the name contains
		// none.
		commitTag.setTag(modelFilePathInGitHub.replaceAll(" ", "##") + ";;" + branchNameForTag);
		commitTag.setObject(commitResource);
		commitTag.setTagger(author);

		Tag newTag = dataService.createTag(repository, commitTag);

		// Using TypedResource we got the newly created tag using the newTag
		// message
		TypedResource tagResource = new TypedResource();
		tagResource.setSha(newTag.getSha());
		tagResource.setType(TypedResource.TYPE_TAG);
		tagResource.setUrl(newTag.getUrl());

		Reference tagRef = new Reference();

		tagRef.setObject(tagResource);
		// add a short tag to the commit
		tagRef.setRef("refs/tags/" + TypedResource.TYPE_TAG + newCommit.getSha());
		dataService.createReference(repository, tagRef);

		// Since the reference branchName is the branch, getting it in order to
		// edit commitResource as the new commit of the branch
		Reference branchRef = dataService.getReference(repository, "heads/" + conDetails.branchName);
		branchRef.setObject(commitResource);
		// With force set to false, the branch head moves to the new commit only if it descends
		// from the current head.
		dataService.editReference(repository, branchRef, false);

	}

	/*
	 * This method aggregates all TreeEntries from project files contained under
	 * the model's project folder.
	 * 
	 * @param modelProjectFolder the model project File.
	 * 
	 * @param githubFilePathPrefix the prefix for the path of all files in the
	 * model project. In this context it will be model name.
	 * 
	 * @param dataService
	 * 
	 * @param repository
	 * 
	 * @return Returns a collection<TreeEntry> of project files
	 */
	private static Collection<TreeEntry> buildModelProjectFilesTreeEntries(File modelProjectFolder,
			String githubFilePathPrefix, DataService dataService, Repository repository)
			throws IOException {
		Collection<TreeEntry> filesTreeEntries = new ArrayList<TreeEntry>();
		File[] filesInFolder = modelProjectFolder.listFiles();

		// Iterating on 'data folder' - contents of .model file, instances,etc
		if (filesInFolder == null) {
			// The folder does not exist - it is safe to return here
			return filesTreeEntries;
		}

		for (File projFile : filesInFolder) {
			if (projFile.isDirectory()) {

				// Iterating over sub folders.
				filesTreeEntries.addAll(buildModelProjectFilesTreeEntries(projFile,
						githubFilePathPrefix + "/" + projFile.getName(), dataService, repository));
				continue;
			}

			// Creating the blob for the file in git hub
			String projFileContents = readFile(projFile.getAbsolutePath());

			String projFileContentsEncoded = new String(Base64.encodeBase64(projFileContents
					.getBytes()));
			Blob blob = new Blob();
			blob.setContent(projFileContentsEncoded).setEncoding(Blob.ENCODING_BASE64);

			try {
				// A createBlob failure is rethrown as a new IOException with the message below.
				String blobSha = dataService.createBlob(repository, blob);

				// Creating tree entry with relative path of file - used in Tree
				// creation
				TreeEntry projFileTreeEntry = new TreeEntry();
				projFileTreeEntry.setPath(githubFilePathPrefix + "/" + projFile.getName());
				projFileTreeEntry.setMode(TreeEntry.MODE_BLOB);
				projFileTreeEntry.setType(TreeEntry.TYPE_BLOB);
				projFileTreeEntry.setSha(blobSha);
				projFileTreeEntry.setSize(blob.getContent().length());
				filesTreeEntries.add(projFileTreeEntry);
			} catch (IOException e) {

				// disable pull requests in the repo
				throw new IOException("Cannot commit to github repository " + repository.getName()
						+ ". Please disable pull rquests in your repositry settings.");
			}
		}

		return filesTreeEntries;
	}

	/*
	 * This method builds up the name of the model project folder
	 * 
	 * @param applicationName the application name
	 * 
	 * @param modelName the model name
	 * 
	 * @return a string that represents the models naming scheme
	 */
	private static String buildGitHubModelProjPathPrefix(String applicationName, String modelName) {
		return applicationName + "/" + modelName;
	}

	/*
	 * This method reads contents of file
	 * 
	 * @param commitFileNamePath: the path of the file to read
	 * 
	 * 
	 * @return Contents in File as a String
	 */
	private static String readFile(String commitFileNamePath) throws IOException {
		BufferedReader br = null;

		StringBuilder contents = new StringBuilder();

		try {
			br = new BufferedReader(new FileReader(new File(commitFileNamePath)));
			String line = br.readLine();

			while (line != null) {
				// Every line, including the last, ends with the platform line separator. The
				// uploaded content can therefore differ from the file in line endings and in a
				// final newline. An empty file gives "".
				contents.append(line + System.getProperty("line.separator"));
				line = br.readLine();
			}

		} finally {
			if (br != null) {
				br.close();
			}
		}

		return contents.toString();

	}

}

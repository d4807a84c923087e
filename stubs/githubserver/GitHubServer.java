/*
 * Stands in for a GitHub (Enterprise) server's REST API under the prefix /api/v3, for the calls the
 * egit client org.eclipse.egit.github.core 2.1.5 makes from com.ibm.focus.modelsDB.github.GitHubAPIWrapper:
 * GET /user; GET /repos/{owner}/{repo}, its branches and commits/{sha}; and under git/: GET refs,
 * refs/{ref}, tags/{sha}, commits/{sha}, trees/{sha}[?recursive=1], blobs/{sha}; POST blobs, trees,
 * commits, tags, refs, and refs/{ref} (an edit, with "force"). Each repository is a bare Git repository
 * <root>/<owner>/<repo>.git, kept through JGit. Requests carry "Authorization: token <token>".
 *
 * Run: java githubserver.GitHubServer <port> <root> <keystore.p12> <storepass> <owner/repo>
 * <token>:<login>:<name>:<email>... The key store is made with keytool when it does not exist;
 * clients trust it with -Djavax.net.ssl.trustStore=<keystore.p12> -Djavax.net.ssl.trustStorePassword=<storepass>.
 * A repository that does not exist is created with a first commit on master, as GitHub does for a new
 * repository started with a README.
 */
package githubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import rqmserver.RQMServer;

public class GitHubServer {

	private static final Pattern REPO_PATH = Pattern.compile("/repos/([^/]+)/([^/]+)(/.*)?");

	private final HttpsServer server;
	private final File root;
	/** token -&gt; {login, name, email} */
	private final Map<String, String[]> users = new HashMap<String, String[]>();

	public GitHubServer(int port, File root, File keyStore, String storePassword) throws IOException, GeneralSecurityException {
		this.root = root;
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, storePassword.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, storePassword.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/api/v3", this::handle);
	}

	public static void main(String[] args) throws Exception {
		RQMServer.createKeyStore(new File(args[2]), args[3]);
		GitHubServer s = new GitHubServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), args[3]);
		String[] repo = args[4].split("/");
		s.createRepository(repo[0], repo[1]);
		for (int i = 5; i < args.length; i++) {
			String[] u = args[i].split(":", 4);
			s.addUser(u[0], u[1], u[2], u[3]);
		}
		s.start();
		System.out.println("GitHub stand-in on https://localhost:" + s.getPort() + "/api/v3");
	}

	public void addUser(String token, String login, String name, String email) {
		users.put(token, new String[] {login, name, email});
	}

	/** Creates the bare repository with a README commit on master, unless it exists. */
	public void createRepository(String owner, String name) throws IOException {
		File dir = new File(root, owner + "/" + name + ".git");
		if (dir.exists()) {
			return;
		}
		try (Repository repo = new FileRepository(dir); ObjectInserter ins = repo.newObjectInserter()) {
			repo.create(true);
			DirCache index = DirCache.newInCore();
			DirCacheBuilder b = index.builder();
			DirCacheEntry readme = new DirCacheEntry("README.md");
			readme.setFileMode(FileMode.REGULAR_FILE);
			readme.setObjectId(ins.insert(Constants.OBJ_BLOB, ("# " + name + "\n").getBytes(StandardCharsets.UTF_8)));
			b.add(readme);
			b.finish();
			CommitBuilder c = new CommitBuilder();
			PersonIdent ident = new PersonIdent(owner, owner + "@localhost");
			c.setTreeId(index.writeTree(ins));
			c.setAuthor(ident);
			c.setCommitter(ident);
			c.setMessage("Initial commit");
			ObjectId id = ins.insert(c);
			ins.flush();
			RefUpdate u = repo.updateRef("refs/heads/master");
			u.setNewObjectId(id);
			u.update();
		}
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// Any request without a known token gets 401 here, reads included, unlike GitHub,
			// which answers reads of public repositories without a token.
			String[] user = auth == null || !auth.startsWith("token ") ? null : users.get(auth.substring(6));
			if (user == null) {
				send(ex, 401, message("Bad credentials"));
				return;
			}
			String path = ex.getRequestURI().getPath().substring("/api/v3".length());
			String method = ex.getRequestMethod();
			// Only a POST body is read; any other method that is not GET goes to post with a null
			// body and ends in 422 or 404, unlike GitHub, which edits references by PATCH and
			// deletes them by DELETE.
			JsonObject body = method.equals("POST") ? JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject() : null;
			if (path.equals("/user") && method.equals("GET")) {
				send(ex, 200, user(user[0], user[1], user[2]));
				return;
			}
			Matcher m = REPO_PATH.matcher(path);
			File dir = m.matches() ? new File(root, m.group(1) + "/" + m.group(2) + ".git") : null;
			if (dir == null || !dir.isDirectory()) {
				send(ex, 404, message("Not Found"));
				return;
			}
			String base = "https://" + ex.getRequestHeaders().getFirst("Host") + "/api/v3/repos/" + m.group(1) + "/" + m.group(2);
			String rest = m.group(3) == null ? "" : m.group(3);
			try (Repository repo = new FileRepository(dir); RevWalk walk = new RevWalk(repo); ObjectInserter ins = repo.newObjectInserter()) {
				Api api = new Api(repo, walk, ins, base);
				JsonElement result = method.equals("GET") ? api.get(m.group(1), m.group(2), rest, ex.getRequestURI().getQuery()) : api.post(rest, body);
				ins.flush();
				if (result == null) {
					send(ex, 404, message("Not Found"));
				} else {
					send(ex, method.equals("POST") && !rest.startsWith("/git/refs/") ? 201 : 200, result);
				}
			}
		} catch (RuntimeException | IOException e) {
			// invalid requests, unknown objects and refused ref updates
			send(ex, 422, message(String.valueOf(e.getMessage())));
		}
	}

	/** The REST resources of one repository. */
	private static class Api {
		private final Repository repo;
		private final RevWalk walk;
		private final ObjectInserter ins;
		private final String base;

		Api(Repository repo, RevWalk walk, ObjectInserter ins, String base) {
			this.repo = repo;
			this.walk = walk;
			this.ins = ins;
			this.base = base;
		}

		JsonElement get(String owner, String name, String rest, String query) throws IOException {
			if (rest.isEmpty()) {
				JsonObject o = new JsonObject();
				o.addProperty("name", name);
				o.add("owner", user(owner, null, null));
				o.addProperty("url", base);
				return o;
			}
			// The branch list here, and the ref list below, come back whole in one response with
			// the query's page parameters ignored, unlike GitHub, which pages list results.
			if (rest.equals("/branches")) {
				JsonArray a = new JsonArray();
				for (Ref r : repo.getRefDatabase().getRefsByPrefix(Constants.R_HEADS)) {
					JsonObject b = new JsonObject();
					b.addProperty("name", r.getName().substring(Constants.R_HEADS.length()));
					b.add("commit", typed("commit", r.getObjectId()));
					a.add(b);
				}
				return a;
			}
			if (rest.startsWith("/commits/")) {
				RevCommit c = walk.parseCommit(ObjectId.fromString(rest.substring(9)));
				JsonObject o = new JsonObject();
				o.addProperty("sha", c.name());
				o.addProperty("url", base + "/commits/" + c.name());
				o.add("commit", commit(c));
				return o;
			}
			if (rest.equals("/git/refs")) {
				JsonArray a = new JsonArray();
				for (Ref r : repo.getRefDatabase().getRefsByPrefix(Constants.R_REFS)) {
					a.add(ref(r));
				}
				return a;
			}
			if (rest.startsWith("/git/refs/")) {
				Ref r = repo.exactRef("refs/" + rest.substring(10));
				return r == null ? null : ref(r);
			}
			if (rest.startsWith("/git/tags/")) {
				return tag(walk.parseTag(ObjectId.fromString(rest.substring(10))));
			}
			if (rest.startsWith("/git/commits/")) {
				return commit(walk.parseCommit(ObjectId.fromString(rest.substring(13))));
			}
			if (rest.startsWith("/git/trees/")) {
				// Only the exact query recursive=1 makes the listing recursive, so recursive=true
				// or a query with any other parameter gives the top level alone, unlike GitHub,
				// which recurses for any value of recursive.
				return tree(walk.parseTree(ObjectId.fromString(rest.substring(11))), "recursive=1".equals(query));
			}
			if (rest.startsWith("/git/blobs/")) {
				ObjectLoader l = repo.open(ObjectId.fromString(rest.substring(11)), Constants.OBJ_BLOB);
				JsonObject o = new JsonObject();
				o.addProperty("sha", rest.substring(11));
				o.addProperty("size", l.getSize());
				o.addProperty("encoding", "base64");
				o.addProperty("content", Base64.getEncoder().encodeToString(l.getBytes()));
				return o;
			}
			return null;
		}

		JsonElement post(String rest, JsonObject body) throws IOException {
			switch (rest) {
			case "/git/blobs": {
				String content = body.get("content").getAsString();
				byte[] bytes = "base64".equals(str(body, "encoding")) ? Base64.getMimeDecoder().decode(content) : content.getBytes(StandardCharsets.UTF_8);
				JsonObject o = new JsonObject();
				ObjectId id = ins.insert(Constants.OBJ_BLOB, bytes);
				o.addProperty("sha", id.name());
				o.addProperty("url", base + "/git/blobs/" + id.name());
				return o;
			}
			case "/git/trees": {
				// entries of the base tree, overlaid by the posted ones (paths may hold '/')
				Map<String, DirCacheEntry> entries = new TreeMap<String, DirCacheEntry>();
				if (str(body, "base_tree") != null) {
					try (TreeWalk tw = new TreeWalk(repo)) {
						tw.addTree(walk.parseTree(ObjectId.fromString(str(body, "base_tree"))));
						tw.setRecursive(true);
						while (tw.next()) {
							entries.put(tw.getPathString(), entry(tw.getPathString(), tw.getFileMode(0), tw.getObjectId(0)));
						}
					}
				}
				for (JsonElement e : body.getAsJsonArray("tree")) {
					JsonObject t = e.getAsJsonObject();
					// An entry whose sha is null falls back to its content and ends in 422 when
					// content is absent too, unlike GitHub, where a null sha removes that path
					// from the base tree.
					ObjectId id = str(t, "sha") != null ? ObjectId.fromString(str(t, "sha"))
							: ins.insert(Constants.OBJ_BLOB, str(t, "content").getBytes(StandardCharsets.UTF_8));
					entries.put(str(t, "path"), entry(str(t, "path"), FileMode.fromBits(Integer.parseInt(str(t, "mode"), 8)), id));
				}
				DirCache index = DirCache.newInCore();
				DirCacheBuilder b = index.builder();
				for (DirCacheEntry e : entries.values()) {
					b.add(e);
				}
				b.finish();
				ObjectId treeId = index.writeTree(ins);
				ins.flush();
				return tree(walk.parseTree(treeId), false);
			}
			case "/git/commits": {
				CommitBuilder c = new CommitBuilder();
				c.setTreeId(ObjectId.fromString(body.get("tree").getAsString()));
				for (JsonElement p : body.getAsJsonArray("parents")) {
					c.addParentId(ObjectId.fromString(p.getAsString()));
				}
				c.setAuthor(person(body.getAsJsonObject("author")));
				c.setCommitter(person(body.has("committer") ? body.getAsJsonObject("committer") : body.getAsJsonObject("author")));
				c.setMessage(body.get("message").getAsString());
				ObjectId id = ins.insert(c);
				ins.flush();
				return commit(walk.parseCommit(id));
			}
			case "/git/tags": {
				TagBuilder t = new TagBuilder();
				t.setTag(body.get("tag").getAsString());
				t.setMessage(body.get("message").getAsString());
				ObjectId object = ObjectId.fromString(body.get("object").getAsString());
				t.setObjectId(object, repo.open(object).getType());
				t.setTagger(person(body.getAsJsonObject("tagger")));
				ObjectId id = ins.insert(t);
				ins.flush();
				return tag(walk.parseTag(id));
			}
			case "/git/refs":
				return updateRef(body.get("ref").getAsString(), body.get("sha").getAsString(), false, true);
			default:
				if (rest.startsWith("/git/refs/")) {
					return updateRef("refs/" + rest.substring(10), body.get("sha").getAsString(), body.has("force") && body.get("force").getAsBoolean(), false);
				}
				return null;
			}
		}

		private JsonElement updateRef(String name, String sha, boolean force, boolean create) throws IOException {
			Ref old = repo.exactRef(name);
			if (create == (old != null)) {
				if (old == null) {
					return null;
				}
				throw new IllegalStateException("Reference already exists");
			}
			RefUpdate u = repo.updateRef(name);
			u.setNewObjectId(ObjectId.fromString(sha));
			u.setForceUpdate(force);
			RefUpdate.Result r = u.update(walk);
			if (r == RefUpdate.Result.REJECTED || r == RefUpdate.Result.LOCK_FAILURE || r == RefUpdate.Result.IO_FAILURE) {
				throw new IllegalStateException("Update is not a fast forward");
			}
			return ref(repo.exactRef(name));
		}

		private JsonObject ref(Ref r) throws IOException {
			JsonObject o = new JsonObject();
			o.addProperty("ref", r.getName());
			o.addProperty("url", base + "/git/" + r.getName());
			int type = repo.open(r.getObjectId()).getType();
			o.add("object", typed(Constants.typeString(type), r.getObjectId()));
			return o;
		}

		private JsonObject typed(String type, ObjectId id) {
			JsonObject o = new JsonObject();
			o.addProperty("type", type);
			o.addProperty("sha", id.name());
			o.addProperty("url", base + (type.equals("commit") ? "/git/commits/" : "/git/" + type + "s/") + id.name());
			return o;
		}

		private JsonObject tag(RevTag t) {
			JsonObject o = new JsonObject();
			o.addProperty("sha", t.name());
			o.addProperty("url", base + "/git/tags/" + t.name());
			o.addProperty("tag", t.getTagName());
			o.addProperty("message", t.getFullMessage());
			o.add("tagger", person(t.getTaggerIdent()));
			o.add("object", typed(Constants.typeString(t.getObject().getType()), t.getObject()));
			return o;
		}

		private JsonObject commit(RevCommit c) throws IOException {
			walk.parseBody(c);
			JsonObject o = new JsonObject();
			o.addProperty("sha", c.name());
			o.addProperty("url", base + "/git/commits/" + c.name());
			o.addProperty("message", c.getFullMessage());
			o.add("author", person(c.getAuthorIdent()));
			o.add("committer", person(c.getCommitterIdent()));
			JsonObject tree = new JsonObject();
			tree.addProperty("sha", c.getTree().name());
			tree.addProperty("url", base + "/git/trees/" + c.getTree().name());
			o.add("tree", tree);
			JsonArray parents = new JsonArray();
			for (RevCommit p : c.getParents()) {
				JsonObject po = new JsonObject();
				po.addProperty("sha", p.name());
				po.addProperty("url", base + "/git/commits/" + p.name());
				parents.add(po);
			}
			o.add("parents", parents);
			return o;
		}

		private JsonObject tree(RevTree t, boolean recursive) throws IOException {
			JsonArray a = new JsonArray();
			try (TreeWalk tw = new TreeWalk(repo)) {
				tw.addTree(t);
				while (tw.next()) {
					boolean isTree = tw.getFileMode(0) == FileMode.TREE;
					JsonObject e = new JsonObject();
					e.addProperty("path", tw.getPathString());
					e.addProperty("mode", String.format("%06o", tw.getRawMode(0)));
					e.addProperty("type", isTree ? "tree" : "blob");
					e.addProperty("sha", tw.getObjectId(0).name());
					e.addProperty("url", base + (isTree ? "/git/trees/" : "/git/blobs/") + tw.getObjectId(0).name());
					if (!isTree) {
						e.addProperty("size", repo.open(tw.getObjectId(0)).getSize());
					}
					a.add(e);
					if (isTree && recursive) {
						tw.enterSubtree();
					}
				}
			}
			JsonObject o = new JsonObject();
			o.addProperty("sha", t.name());
			o.addProperty("url", base + "/git/trees/" + t.name());
			o.add("tree", a);
			return o;
		}

		private static DirCacheEntry entry(String path, FileMode mode, ObjectId id) {
			DirCacheEntry e = new DirCacheEntry(path);
			e.setFileMode(mode);
			e.setObjectId(id);
			return e;
		}
	}

	private static String str(JsonObject o, String name) {
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
	}

	private static SimpleDateFormat dateFormat() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	private static PersonIdent person(JsonObject p) {
		try {
			Date when = p.has("date") ? dateFormat().parse(p.get("date").getAsString()) : new Date();
			return new PersonIdent(p.get("name").getAsString(), p.get("email").getAsString(), when, TimeZone.getTimeZone("UTC"));
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException("Invalid date " + p.get("date"));
		}
	}

	private static JsonObject person(PersonIdent p) {
		JsonObject o = new JsonObject();
		o.addProperty("name", p.getName());
		o.addProperty("email", p.getEmailAddress());
		o.addProperty("date", dateFormat().format(p.getWhen()));
		return o;
	}

	private static JsonObject user(String login, String name, String email) {
		JsonObject o = new JsonObject();
		o.addProperty("login", login);
		o.addProperty("name", name);
		o.addProperty("email", email);
		return o;
	}

	private static JsonObject message(String text) {
		JsonObject o = new JsonObject();
		o.addProperty("message", text);
		return o;
	}

	private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}

/*
 * Holds a logged-in HTTP session with a test management server and reads one project area's
 * resources through it. The constructor logs in, and every later call uses that one client and its
 * session cookie. readRQMObject fetches and parses one XML record, and RQMResourceFeedReader walks
 * paged Atom feeds through it, passing each entry to a subclass callback that fills local
 * collections. readRQMCatalogResourcesNew builds the catalog that parseConfigurationNodeAttributes
 * and terOrEnvToTask read, so it must run before them. readTestPlanNames and
 * readTestCaseCategories log out in a finally block, which closes the client, so either call ends
 * the session.
 */
package com.ibm.focus.rqm;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.tasks.Tasks;
import com.ibm.focus.utils.IProgressListener;
import com.ibm.focus.utils.OperationInterruptedException;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A session with an RQM (Jazz) server: form login, the reportable REST resources of one project
 * area, its lab resource catalog and the conversions between RQM records and FOCUS tasks.
 * The server's certificate is trusted through the JVM's settings (javax.net.ssl.trustStore).
 */
public class RQMUtils {

	private static final Logger logger = Logger.getLogger("com.ibm.focus.rqm");

	/**
	 * When true, logHeader logs every response's status and headers and readRQMObject logs every
	 * body; it is static, so it applies to all instances at once.
	 */
	static boolean verbose = false;

	/**
	 * Header whose value the login steps test: "authrequired" means the session is not logged in,
	 * and "authfailed" means j_security_check rejected the credentials.
	 */
	private static final String AUTH_MSG_HEADER = "X-com-ibm-team-repository-web-auth-msg";
	/**
	 * Resource type of the lab resource catalog feed, and also the path segment that catalogSuffix
	 * looks for in URLs.
	 */
	private static final String CATALOG_TYPE = "labresourceattribute";
	/**
	 * Used both as the category type scope matched in readTestCaseCategories and as the model
	 * attribute name that terOrEnvToTask treats as the test case.
	 */
	private static final String TEST_CASE_ATTR = "TestCase";
	/**
	 * Value given to a catalog attribute that a record leaves out; the model must define it for
	 * that attribute, or terOrEnvToTask throws.
	 */
	private static final String NON_APPLICABLE = "non-applicable";

	private final RQMDetails details;
	private final String baseUrl;
	private final CloseableHttpClient httpClient;
	/**
	 * Set only by readRQMCatalogResourcesNew; parseConfigurationNodeAttributes and terOrEnvToTask
	 * dereference it, so calling them first throws a NullPointerException.
	 */
	private RQMCatalogResources catalog = null;
	/**
	 * Cache for getTestPlanUrl; it stays null when the plan is not found, so a failed lookup reads
	 * the feed again on the next call.
	 */
	private String testPlanUrl = null;

	/**
	 * Connection and selection settings: server, port and domain form the base URL, user and
	 * password the form login, projectAreaAlias the resource path, and testPlan the title that
	 * getTestPlanUrl matches.
	 */
	public static class RQMDetails {
		final String server;
		final int port;
		final String projectAreaAlias;
		final String domain;
		final String user;
		final String password;
		final String testPlan;

		public RQMDetails(String server, int port, String projectAreaAlias, String domain, String user, String password, String testPlan) {
			this.server = server;
			this.port = port;
			this.projectAreaAlias = projectAreaAlias;
			this.domain = domain;
			this.user = user;
			this.password = password;
			this.testPlan = testPlan;
		}
	}

	static class RQMEnvironment {
		final Task task;
		final String envURL;
		final String title;

		RQMEnvironment(Task task, String envURL, String title) {
			this.task = task;
			this.envURL = envURL;
			this.title = title;
		}
	}

	/**
	 * Logs in with the Jazz form authentication: the identity page answers "authrequired" until
	 * j_security_check accepts the user, after which the session cookie is kept by the client.
	 */
	public RQMUtils(RQMDetails details) throws IOException, ErrorMessageException {
		this.details = details;
		baseUrl = String.format("https://%s:%d/%s", details.server, details.port, details.domain);
		// The cookie store keeps the session cookie that the login sets, and every later request
		// depends on it being sent.
		httpClient = HttpClients.custom().useSystemProperties().setDefaultCookieStore(new BasicCookieStore()).build();
		String identityUrl = baseUrl + "/authenticated/identity";
		// A server that already answers the identity request without "authrequired" needs no
		// login, and the constructor returns with the client open.
		if (!isAuthRequired(identityUrl)) {
			return;
		}
		HttpPost post = new HttpPost(baseUrl + "/j_security_check");
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("j_username", details.user));
		form.add(new BasicNameValuePair("j_password", details.password));
		post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		HttpResponse response = httpClient.execute(post);
		logHeader(response, post.getURI().toURL());
		// Consuming the entity releases the connection before the identity check reuses the
		// client.
		EntityUtils.consume(response.getEntity());
		Header authMsg = response.getFirstHeader(AUTH_MSG_HEADER);
		// A failed login is caught either by the header or by the identity page still asking for a
		// login; the client is closed before throwing, so a failed constructor leaves no open
		// client.
		if ((authMsg != null && authMsg.getValue().equals("authfailed")) || isAuthRequired(identityUrl)) {
			httpClient.close();
			throw new ErrorMessageException(String.format("Login to RQM server %s failed for user %s.%nPlease check the user name and password", details.server, details.user));
		}
	}

	/**
	 * Returns true only for the "authrequired" header; any other non-200 status is an IOException
	 * rather than a login request, and a 200 without that header means the session is logged in.
	 */
	private boolean isAuthRequired(String identityUrl) throws IOException {
		HttpGet get = new HttpGet(identityUrl);
		HttpResponse response = httpClient.execute(get);
		logHeader(response, get.getURI().toURL());
		EntityUtils.consume(response.getEntity());
		Header authMsg = response.getFirstHeader(AUTH_MSG_HEADER);
		if (authMsg != null && authMsg.getValue().equals("authrequired")) {
			return true;
		}
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new IOException(String.format("Unexpected return code %d when accessing %s", response.getStatusLine().getStatusCode(), identityUrl));
		}
		return false;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public String getRqmResourcesUrlPrefix() throws IOException {
		// URLEncoder turns spaces into '+', which a URL path does not read as a space, so '+' is
		// changed to %20; for example, alias "My Project" becomes My%20Project.
		return String.format("%s/service/com.ibm.rqm.integration.service.IIntegrationService/resources/%s/", baseUrl,
				URLEncoder.encode(details.projectAreaAlias, "UTF-8").replace("+", "%20"));
	}

	public void logout() throws IOException {
		try {
			// The client is closed in finally even when this request fails, so the object cannot
			// send further requests after logout.
			HttpPost post = new HttpPost(baseUrl + "/service/com.ibm.team.repository.service.internal.ILogoutRestService");
			HttpResponse response = httpClient.execute(post);
			logHeader(response, post.getURI().toURL());
			EntityUtils.consume(response.getEntity());
		} finally {
			httpClient.close();
		}
	}

	static void logHeader(HttpResponse response, URL url) {
		if (!verbose) {
			return;
		}
		// One log entry holds the URL and status line, followed by each header on its own indented
		// line.
		StringBuilder sb = new StringBuilder(String.format("%s: %s%n", url, response.getStatusLine()));
		for (Header header : response.getAllHeaders()) {
			sb.append(String.format("  %s: %s%n", header.getName(), header.getValue()));
		}
		logger.log(Level.INFO, sb.toString());
	}

	/**
	 * GETs an XML record. An unreadable record gives null, or an IOException when it must exist.
	 */
	Document readRQMObject(String url, String what, boolean logContent, boolean mustExist) throws IOException {
		HttpGet get = new HttpGet(url);
		HttpResponse response = httpClient.execute(get);
		logHeader(response, get.getURI().toURL());
		// A response without an entity counts as an empty body; with status 200 that empty text
		// still reaches the parser and fails there as a SAXException.
		String content = (response.getEntity() == null) ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		if (logContent || verbose) {
			logger.log(Level.INFO, content);
		}
		int rc = response.getStatusLine().getStatusCode();
		String error = null;
		Document doc = null;
		// A non-200 status skips parsing, and its message then follows the same mustExist rule as
		// a parse failure.
		if (rc != 200) {
			error = String.format("Unexpected return code %d when reading %s at %s", rc, what, url);
		} else {
			try {
				DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
				//Do not resolve external entities in server responses
				fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
				fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// Turning off the external DTD as well keeps a DOCTYPE in a response from making
				// the parser fetch files or URLs.
				fact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// The factory is not namespace-aware, so node names keep their prefixes, and
				// localName strips them when matching.
				doc = fact.newDocumentBuilder().parse(new InputSource(new StringReader(content)));
			} catch (ParserConfigurationException e) {
				error = String.format("Unable to read %s at %s: %s", what, url, e.getMessage());
			} catch (SAXException e) {
				error = String.format("Unable to read %s at %s: %s", what, url, e.getMessage());
			}
		}
		if (error != null) {
			// Without mustExist the error is only logged and null is returned, so such callers
			// must check for null.
			if (mustExist) {
				throw new IOException(error);
			}
			logger.log(Level.WARNING, error);
		}
		return doc;
	}

	private static String localName(Node node) {
		// indexOf gives -1 when there is no colon, so substring(0) keeps the whole name;
		// "rqm:title" gives "title" and "title" stays "title".
		String name = node.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	private static Element childElement(Node parent, String localName) {
		// Only direct children are searched, and the first matching element wins.
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && localName(child).equals(localName)) {
				return (Element) child;
			}
		}
		return null;
	}

	private static String childText(Node parent, String localName) {
		Element child = childElement(parent, localName);
		// Returns null when the child is absent, which callers use to tell a missing element from
		// an empty one.
		return child == null ? null : child.getTextContent().trim();
	}

	public String getTestPlanUrl() throws IOException {
		if (testPlanUrl == null) {
			final String name = details.testPlan;
			// The feed is read to its end, but only the first entry whose title equals testPlan
			// exactly is kept, because the callback checks testPlanUrl first.
			RQMResourceFeedReader reader = new RQMResourceFeedReader("testplan", "test plans", this) {
				@Override
				protected void parseResourceNode(Node resourceElement, String url, String title) {
					if (testPlanUrl == null && title.equals(name)) {
						testPlanUrl = url;
					}
				}
			};
			try {
				reader.readFeedToResourceMap(null);
			} catch (OperationInterruptedException e) {
				throw new AssertionError(e); //no progress listener, so nothing can cancel
			}
			// Reached only after the whole feed has been scanned without a match.
			if (testPlanUrl == null) {
				throw new IOException(String.format("Test plan %s was not found in RQM project area %s", name, details.projectAreaAlias));
			}
		}
		return testPlanUrl;
	}

	/**
	 * The test plan feed filtered to the plan named in the details; its content lists the plan's test cases.
	 */
	public String buildTestPlanFeedUrl() throws IOException {
		// The whole fields expression, brackets and quotes included, is URL-encoded as one query
		// value; this method only builds the URL and sends nothing.
		return getRqmResourcesUrlPrefix() + "testplan?fields=" + URLEncoder.encode("feed/entry/content/testplan[title='" + details.testPlan + "']/*", "UTF-8");
	}

	public Set<String> readTestPlanNames(IProgressListener progressListener) throws IOException, OperationInterruptedException {
		// A TreeSet returns the titles sorted, and plans with the same title appear once.
		final Set<String> names = new TreeSet<String>();
		try {
			new RQMResourceFeedReader("testplan", "test plans", this) {
				@Override
				protected void parseResourceNode(Node resourceElement, String url, String title) {
					names.add(title);
				}
			}.readFeedToResourceMap(progressListener);
			return names;
		} finally {
			// Completion is reported and the session ended even on cancel or failure; since logout
			// closes the client, this object cannot read again afterwards.
			if (progressListener != null)
				progressListener.onCompletion();
			logout();
		}
	}

	public RQMTestCaseCategories readTestCaseCategories(IProgressListener progressListener) throws IOException, OperationInterruptedException {
		final RQMTestCaseCategories categories = new RQMTestCaseCategories();
		// Filled by the first feed pass with type URL to title, so the second pass can turn each
		// category's type link into a type name.
		final Map<String, String> typeNamesByUrl = new HashMap<String, String>();
		try {
			new RQMResourceFeedReader("categoryType", "category types", this) {
				@Override
				protected void parseResourceNode(Node resourceElement, String url, String title) {
					// Only types scoped to TestCase are kept; each gets an empty value set at
					// once, so a type with no categories still shows up with no values.
					if (TEST_CASE_ATTR.equals(childText(resourceElement, "scope"))) {
						typeNamesByUrl.put(url, title);
						categories.valuesByName.put(title, new TreeSet<String>());
					}
				}
			}.readFeedToResourceMap(progressListener);
			// This pass must follow the first because it depends on typeNamesByUrl.
			new RQMResourceFeedReader("category", "categories", this) {
				@Override
				protected void parseResourceNode(Node resourceElement, String url, String title) {
					Element type = childElement(resourceElement, "categoryType");
					// A category matches only when its type href string equals the id of a kept
					// type entry; categories of other scopes or with no type are skipped.
					String typeName = (type == null) ? null : typeNamesByUrl.get(type.getAttribute("href"));
					if (typeName != null) {
						categories.valuesByName.get(typeName).add(title);
					}
				}
			}.readFeedToResourceMap(progressListener);
			return categories;
		} finally {
			if (progressListener != null)
				progressListener.onCompletion();
			logout();
		}
	}

	/**
	 * Reads the lab resource catalog. Attribute entries carry an XML name and a parent (the root,
	 * e.g. Machine, or another attribute); value entries carry only a parent attribute. The catalog
	 * is kept for parseConfigurationNodeAttributes and terOrEnvToTask.
	 */
	public RQMCatalogResources readRQMCatalogResourcesNew(IProgressListener progressListener) throws IOException, OperationInterruptedException {
		// Keyed by the URL part after the catalog type, in feed order, which both passes below
		// keep.
		final Map<String, Element> nodesBySuffix = new LinkedHashMap<String, Element>();
		final Map<String, String> titlesBySuffix = new HashMap<String, String>();
		new RQMResourceFeedReader(CATALOG_TYPE, "RQM catalog", this) {
			@Override
			protected void parseResourceNode(Node resourceElement, String url, String title) {
				// An entry whose id lacks the catalog segment is stored under a null key, and a
				// repeated suffix replaces the earlier entry.
				String suffix = catalogSuffix(url);
				nodesBySuffix.put(suffix, (Element) resourceElement);
				titlesBySuffix.put(suffix, title);
			}
		}.readFeedToResourceMap(progressListener);

		RQMCatalogResources resources = new RQMCatalogResources();
		// Every entry, attribute or value, is recorded, so parseConfigurationNodeAttributes can
		// tell a known non-value part from an unknown type.
		resources.allSuffixes.addAll(nodesBySuffix.keySet());
		Map<String, RQMCatalogAttribute> attrsBySuffix = new HashMap<String, RQMCatalogAttribute>();
		for (Map.Entry<String, Element> node : nodesBySuffix.entrySet()) {
			if (!isAttributeNode(node.getValue())) {
				continue;
			}
			LinkedList<String> path = new LinkedList<String>();
			// Climbs parent links while the node is an attribute, adding each name at the front,
			// so the path runs from the topmost attribute down; Version under OS under the root
			// gives [OS, Version], and the walk stops at the root or at a parent outside the feed.
			for (Element attrNode = node.getValue(); attrNode != null && isAttributeNode(attrNode); attrNode = nodesBySuffix.get(parentSuffix(attrNode))) {
				path.addFirst(childText(attrNode, "name"));
			}
			RQMCatalogAttribute attr = new RQMCatalogAttribute(titlesBySuffix.get(node.getKey()), path);
			attrsBySuffix.put(node.getKey(), attr);
			// An attribute whose converted title equals an earlier one replaces it here.
			resources.attributesByFocusName.put(attr.getFocusAttributeName(), attr);
			// The last path element is the attribute's own XML name.
			resources.suffixesByXmlName.put(path.getLast(), node.getKey());
		}
		// A separate pass is needed because a value entry may come before its attribute in the
		// feed.
		for (Map.Entry<String, Element> node : nodesBySuffix.entrySet()) {
			RQMCatalogAttribute attr = attrsBySuffix.get(parentSuffix(node.getValue()));
			// Only non-attribute entries whose parent is an attribute become values; child
			// attributes are skipped here.
			if (attr != null && !isAttributeNode(node.getValue())) {
				// Titles are converted the same way as attribute names, so "Windows 10" is stored
				// as "Windows_10"; two titles that convert alike keep only the later resource.
				String focusValue = RQMCatalogAttribute.rqmValueToFocusValue(titlesBySuffix.get(node.getKey()));
				attr.resourcesByFocusValue.put(focusValue, new RQMCatalogResource(node.getKey()));
				// Each value suffix maps to {attribute name, value}, the pair
				// parseConfigurationNodeAttributes returns.
				resources.valuesBySuffix.put(node.getKey(), new String[] {attr.getFocusAttributeName(), focusValue});
			}
		}
		// Replaces any earlier catalog, so later lookups use this reading.
		catalog = resources;
		return resources;
	}

	private static String catalogSuffix(String url) {
		int index = url.lastIndexOf(CATALOG_TYPE + "/");
		// Takes the text after the last "labresourceattribute/", so ".../labresourceattribute/abc"
		// gives "abc"; a URL without that segment gives null.
		return (index < 0) ? null : url.substring(index + CATALOG_TYPE.length() + 1);
	}

	private static boolean isAttributeNode(Element node) {
		// An attribute needs both a name and a parent inside the catalog; a root has no catalog
		// parent and a value entry has no name.
		return childText(node, "name") != null && parentSuffix(node) != null;
	}

	private static String parentSuffix(Element node) {
		Element parent = childElement(node, "parent");
		// getAttribute returns an empty string when href is missing, which then gives a null
		// suffix.
		return (parent == null) ? null : catalogSuffix(parent.getAttribute("href"));
	}

	/**
	 * Maps FOCUS attribute names to FOCUS values for the catalog values a configuration uses.
	 * Parts typed by the root or by an attribute itself carry no value.
	 */
	public Map<String, String> parseConfigurationNodeAttributes(Element configuration) throws IOException {
		Map<String, String> attrsValues = new HashMap<String, String>();
		// Descendants at any depth are scanned in document order, and only configurationPart
		// elements are used.
		NodeList elements = configuration.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			if (!localName(elements.item(i)).equals("configurationPart")) {
				continue;
			}
			String type = ((Element) elements.item(i)).getAttribute("type");
			String suffix = catalogSuffix(type);
			String[] attrAndValue = catalog.valuesBySuffix.get(suffix);
			// A type with no value mapping is an error when unknown to the catalog, and is skipped
			// when it is a root or an attribute.
			if (attrAndValue == null) {
				if (!catalog.allSuffixes.contains(suffix)) {
					throw new IOException("Configuration part type is not in the RQM catalog: " + type);
				}
				continue;
			}
			// The same attribute appearing again with the same value is accepted; a different
			// value throws.
			String previous = attrsValues.put(attrAndValue[0], attrAndValue[1]);
			if (previous != null && !previous.equals(attrAndValue[1])) {
				throw new IOException(String.format("Configuration has two values for attribute %s: %s and %s", attrAndValue[0], previous, attrAndValue[1]));
			}
		}
		return attrsValues;
	}

	/**
	 * Builds the task of a TER (the map holds "TestCase") or of an environment over the model
	 * attributes that are "TestCase" or in the catalog, in model order. A catalog attribute the
	 * record leaves out takes "non-applicable". Returns null when the record sets an attribute the
	 * model lacks, or sets no catalog attribute of the model.
	 */
	public Task terOrEnvToTask(Map<String, String> attrsValues, CartesianProductModel model) throws ErrorMessageException, Tasks.IllegalRepresentationException {
		Attributes attributes = model.getAttributes();
		List<String> values = new ArrayList<String>();
		// Holds, for each kept value, the model position of its attribute, filled in step with
		// values.
		int[] indices = new int[attributes.size()];
		boolean envValueFound = false;
		int numUsed = 0;
		for (int i = 0; i < attributes.size(); i++) {
			String name = attributes.get(i).getName();
			String value = attrsValues.get(name);
			// A test case attribute is kept only when the record gives it a value, and it never
			// sets envValueFound.
			if (name.equals(TEST_CASE_ATTR)) {
				if (value == null) {
					continue;
				}
			} else if (catalog.getCatalogAttributeByFocusName(name) == null) {
				continue;
			} else if (value == null) {
				value = NON_APPLICABLE;
			} else {
				envValueFound = true;
			}
			// The value must be one the model defines for the attribute; this includes
			// "non-applicable" when it was filled in.
			if (!attributes.get(i).getSetOfValues().contains(value)) {
				throw new ErrorMessageException(String.format("Value %s is not defined for attribute %s in the model", value, name));
			}
			// Only keys present in the map are counted, so a filled-in "non-applicable" does not
			// count.
			if (attrsValues.containsKey(name)) {
				numUsed++;
			}
			values.add(value);
			indices[values.size() - 1] = i;
		}
		// A smaller count means some key matched no kept attribute; for map {TestCase, OS,
		// Browser} with no Browser in the model, numUsed is 2 against size 3, so null is returned.
		if (!envValueFound || numUsed < attrsValues.size()) {
			return null;
		}
		// The index array is cut to the number of kept values so it lines up with values.
		return model.getTasks().getTaskGenerator().generateTask(values, Arrays.copyOf(indices, values.size()));
	}

	/**
	 * Groups the tasks by their flow attribute values, keeping the order in which groups first appear.
	 */
	public Map<Task, List<Task>> groupTasksByFlowAttributes(CartesianProductModel model, List<Task> tasks, int[] flowIdx) {
		// The projector keeps only the attributes at flowIdx, so tasks equal on those attributes
		// share one key through Task's equals and hashCode.
		Tasks.GenericTaskProjector projector = model.getTasks().getProjector(flowIdx);
		Map<Task, List<Task>> groups = new LinkedHashMap<Task, List<Task>>();
		for (Task task : tasks) {
			Task key = projector.project(task);
			List<Task> group = groups.get(key);
			if (group == null) {
				group = new ArrayList<Task>();
				groups.put(key, group);
			}
			group.add(task);
		}
		return groups;
	}

	static class RQMCatalogResources {
		private final Map<String, RQMCatalogAttribute> attributesByFocusName = new LinkedHashMap<String, RQMCatalogAttribute>();
		/**
		 * Maps an attribute's XML name (the last element of its path) to its catalog suffix.
		 */
		private final Map<String, String> suffixesByXmlName = new HashMap<String, String>();
		/**
		 * Maps a value entry's suffix to the pair {attribute name, value}.
		 */
		private final Map<String, String[]> valuesBySuffix = new HashMap<String, String[]>();
		/**
		 * Suffix of every catalog entry, attributes and values alike.
		 */
		private final Set<String> allSuffixes = new HashSet<String>();

		Iterable<RQMCatalogAttribute> getCatalogAttributes() {
			return attributesByFocusName.values();
		}

		RQMCatalogAttribute getCatalogAttributeByFocusName(String focusName) {
			return attributesByFocusName.get(focusName);
		}

		String getSuffixByXmlName(String xmlName) {
			return suffixesByXmlName.get(xmlName);
		}

	}

	static class RQMCatalogResource {
		private final String urlSuffix;

		RQMCatalogResource(String urlSuffix) {
			this.urlSuffix = urlSuffix;
		}

		String getUrlSuffix() {
			return urlSuffix;
		}
	}

	static class RQMCatalogAttribute {
		private final String attributeName;
		/**
		 * XML names from the topmost attribute down to this one.
		 */
		private final List<String> pathForConfXml;
		private final Map<String, RQMCatalogResource> resourcesByFocusValue = new LinkedHashMap<String, RQMCatalogResource>();

		RQMCatalogAttribute(String attributeName, List<String> pathForConfXml) {
			this.attributeName = attributeName;
			this.pathForConfXml = pathForConfXml;
		}

		String getAttributeName() {
			return attributeName;
		}

		String getFocusAttributeName() {
			return rqmValueToFocusValue(attributeName);
		}

		Set<String> getFocusValues() {
			return resourcesByFocusValue.keySet();
		}

		List<String> getAttributePathForConfXml() {
			return pathForConfXml;
		}

		RQMCatalogResource getResourceForFocusValue(String focusValue) {
			return resourcesByFocusValue.get(focusValue);
		}

		/**
		 * FOCUS traces separate values by spaces, so spaces become underscores.
		 */
		static String rqmValueToFocusValue(String rqmValue) {
			// Trims before replacing, so " Red Hat " becomes "Red_Hat".
			return rqmValue.trim().replace(' ', '_');
		}

		static String focusValueToRQMValue(String focusValue) {
			// Every underscore becomes a space, including any that were in the server value, so
			// "my_os" comes back as "my os".
			return focusValue.replace('_', ' ');
		}
	}

	public static class RQMTestCaseCategories {
		private final Map<String, SortedSet<String>> valuesByName = new HashMap<String, SortedSet<String>>();

		public SortedSet<String> getCategoryNames() {
			// Returns a sorted copy, so changing it does not change the stored names.
			return new TreeSet<String>(valuesByName.keySet());
		}

		public SortedSet<String> getCategoryValues(String categoryName) {
			SortedSet<String> values = valuesByName.get(categoryName);
			// An unknown name gives a new empty set; a known name gives the stored set itself.
			return (values == null) ? new TreeSet<String>() : values;
		}
	}

	/**
	 * Reads a paged Atom feed of one resource type, following the "next" links, and hands every
	 * entry's resource element to parseResourceNode. An entry without embedded content is read
	 * from its own URL.
	 */
	abstract static class RQMResourceFeedReader {
		private final String resourceType;
		private final String description;
		private final RQMUtils rqmUtils;

		protected RQMResourceFeedReader(String resourceType, String description, RQMUtils rqmUtils) {
			this.resourceType = resourceType;
			this.description = description;
			this.rqmUtils = rqmUtils;
		}

		protected abstract void parseResourceNode(Node resourceElement, String url, String title) throws IOException;

		protected String buildInitialFeedUrl() throws IOException {
			// The default is the resource prefix plus the type, with no query.
			return rqmUtils.getRqmResourcesUrlPrefix() + resourceType;
		}

		public void readFeedToResourceMap(IProgressListener progressListener) throws IOException, OperationInterruptedException {
			String feedUrl = buildInitialFeedUrl();
			int page = 0;
			while (feedUrl != null) {
				// Cancellation is checked once per page, before the page is read, not between
				// entries.
				if (progressListener != null && progressListener.isCanceled()) {
					throw new OperationInterruptedException("User interrupted operation");
				}
				if (progressListener != null) {
					progressListener.onNoteUpdated(String.format("Reading %s (page %d)", description, ++page));
				}
				// mustExist is true, so a failing page throws instead of returning null.
				Element feed = rqmUtils.readRQMObject(feedUrl, description, false, true).getDocumentElement();
				// Cleared so the loop ends unless this page carries a "next" link; when there are
				// several, the last one is used.
				feedUrl = null;
				for (Node child = feed.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					if (localName(child).equals("link") && ((Element) child).getAttribute("rel").equals("next")) {
						feedUrl = ((Element) child).getAttribute("href");
					} else if (localName(child).equals("entry")) {
						String url = childText(child, "id");
						Element content = childElement(child, "content");
						Node resource = (content == null) ? null : content.getFirstChild();
						// Skips whitespace and other non-element nodes to reach the embedded
						// resource element.
						while (resource != null && resource.getNodeType() != Node.ELEMENT_NODE) {
							resource = resource.getNextSibling();
						}
						if (resource == null) {
							// An entry without embedded content costs one extra GET of its own
							// URL.
							resource = rqmUtils.readRQMObject(url, description, false, true).getDocumentElement();
						}
						parseResourceNode(resource, url, childText(child, "title"));
					}
				}
			}
		}
	}

	/**
	 * Finds the FoCuS_CTD_Model category type of one scope (e.g. TestCase).
	 */
	static class CategoryTypesFeedReader extends RQMResourceFeedReader {
		private final String scope;
		private String focusCatTypeUrl = null;

		CategoryTypesFeedReader(String scope, RQMUtils rqmUtils) {
			super("categoryType", "category types", rqmUtils);
			this.scope = scope;
		}

		@Override
		protected void parseResourceNode(Node resourceElement, String url, String title) {
			// A later matching entry replaces an earlier one, so the last match in the feed wins,
			// and null remains when none matches.
			if (title.equals("FoCuS_CTD_Model") && scope.equals(childText(resourceElement, "scope"))) {
				focusCatTypeUrl = url;
			}
		}

		String getFocusCatTypeUrl() {
			return focusCatTypeUrl;
		}
	}
}

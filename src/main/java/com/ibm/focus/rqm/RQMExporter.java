/*
 * Exports combinatorial model tasks to an RQM server as test cases, test environments or test
 * execution records (TERs), each built as an XML document and PUT to a resource URL made from the
 * model name and a hash of the task. Construction builds an RQMUtils from the connection details
 * and checks that the user holds a Focus Admin role. exportResult then picks a TitleConstructor
 * and an ObjectExporter subclass and makes sure a model category exists. It feeds the good-path
 * and bad-path tasks through the exporter and logs out at the end. All exporters share the outer
 * counters and warning flag, which callers read through the getters afterwards; TER export also
 * reads a test-case-to-URL map file and links each TER to an existing or newly exported
 * environment.
 */
package com.ibm.focus.rqm;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.tasks.Tasks;
import com.ibm.focus.utils.IProgressListener;
import com.ibm.focus.utils.OperationInterruptedException;
import com.ibm.focus.utils.Template;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The counters grow across every exportResult call on one instance and are never reset; only the
 * warning flag is cleared at the start of each export.
 */
public class RQMExporter {

	private Logger logger = Logger.getLogger("com.ibm.focus.rqm");

	private final RQMUtils rqmUtils;
	private final RQMUtils.RQMDetails rqmDetails;
	/**
	 * Base of every resource URL built here: object, category and category type URLs are this
	 * prefix plus a type segment and an id, e.g. prefix + "testcase/" + id.
	 */
	private final String rqmResourcesUrlPrefix;

	private final CartesianProductModel model;
	private final String modelName;
	private final boolean userOwner;
	private final boolean overrideExistingRecords;

	/**
	 * Only putRQMObject calls that pass updateCounts=true move these counters, so category PUTs
	 * are not counted, while environments exported on behalf of TERs are added to the same totals
	 * as the TERs.
	 */
	private int numAddedRecords = 0;
	private int numUpdatedRecords = 0;
	private int numIgnoredRecords = 0;
	/**
	 * Set by EnvironmentsFeedReader when it skips a configuration it cannot map back to a model
	 * task.
	 */
	private boolean warningsDuringExport;

	/**
	 * When true, TER export first reads every existing configuration from RQM and links a TER to a
	 * matching one instead of exporting a new environment.
	 */
	private final boolean reuseExistingEnvsForTers;

	public static final String REPORT_TESTS_NAME = "Export Test Cases to RQM";
	public static final String REPORT_ENVS_NAME = "Export Environments to RQM";
	public static final String REPORT_TERS_NAME = "Export TERs to RQM";


	/**
	 * Chooses which ObjectExporter handles the tasks; the text is used only in messages.
	 */
	public enum ExportAs {
		TESTCASES("test cases"),
		TESTENVS("test environments"),
		TERS("test execution records");

		String textForMessages;

		private ExportAs(String textForMessages) {
			this.textForMessages = textForMessages;
		}

		@Override
		public String toString() {
			return textForMessages;
		}
	}

	/**
	 * Element name and display key of the rich-text description block that writeDescriptionSection
	 * adds to a test case.
	 */
	private final static String TEST_DESC_SECTION_ID = "com.ibm.rqm.planning.editor.section.caseTestDescription";
	private final static String TEST_DESC_SECTION_NAME = "RQM-KEY-TC-TEST-DESCRIPTION-TITLE";

	/**
	 * Makes network calls: the role check below runs before any export can start and throws
	 * ErrorMessageException when the user lacks the Focus Admin role.
	 */
	public RQMExporter(RQMUtils.RQMDetails details, CartesianProductModel model, String name, boolean putUserAsOwner, boolean overrideRecords, boolean reuseEnvsForTers) throws IOException, ErrorMessageException {
		rqmDetails = details;
		this.model = model;
		modelName = name;
		userOwner = putUserAsOwner;
		overrideExistingRecords = overrideRecords;
		reuseExistingEnvsForTers = reuseEnvsForTers;
		rqmUtils = new RQMUtils(rqmDetails);
		rqmResourcesUrlPrefix = rqmUtils.getRqmResourcesUrlPrefix();

		verifyUserRole();
	}

	/**
	 * Test cases get a title that starts with the model name, id and path marker; environments and
	 * TERs use only the attrsInTitle values joined by underscores.
	 */
	public void exportResult(List<Task> goodPathTestCases, List<Task> badPathTestCases, List<String> goodPathDescriptions, List<String> badPathDescriptions, ExportAs exportAs, List<String> attrsInTitle, Attributes attrsInTasks, String rqmAuxDataFilesDir, Map<String, Set<String>> categoriesMap, List<String> flowAttrNames, IProgressListener progressListener) throws ErrorMessageException, IOException, OperationInterruptedException {
		TitleConstructor titleConstructor;
		if (exportAs == ExportAs.TESTCASES) {
			titleConstructor = new TestCaseBasicTitleConstructor(attrsInTitle, attrsInTasks);
		} else {
			titleConstructor = new BasicTitleConstructor(attrsInTitle, attrsInTasks);
		}
		exportResult(goodPathTestCases, badPathTestCases, goodPathDescriptions, badPathDescriptions, exportAs, titleConstructor, attrsInTasks, rqmAuxDataFilesDir, categoriesMap, flowAttrNames, progressListener);
	}

	/**
	 * Builds every title from a Template text instead, for any ExportAs.
	 */
	public void exportResult(List<Task> goodPathTestCases, List<Task> badPathTestCases, List<String> goodPathDescriptions, List<String> badPathDescriptions, ExportAs exportAs, String titleConstructionTemplate, Attributes attrsInTasks, String rqmAuxDataFilesDir, Map<String, Set<String>> categoriesMap, List<String> flowAttrNames, IProgressListener progressListener) throws ErrorMessageException, IOException, OperationInterruptedException {
		exportResult(goodPathTestCases, badPathTestCases, goodPathDescriptions, badPathDescriptions, exportAs, new TemplateTitleConstructor(titleConstructionTemplate, attrsInTasks), attrsInTasks, rqmAuxDataFilesDir, categoriesMap, flowAttrNames, progressListener);
	}

	/**
	 * The exporter is built before anything is written because EnvironmentExporter and TERExporter
	 * read the RQM catalog, feeds and map files in their constructors and throw there when
	 * something is undefined or missing. The finally block logs out whether the export succeeds,
	 * fails or is cancelled.
	 */
	private void exportResult(List<Task> goodPathTestCases, List<Task> badPathTestCases, List<String> goodPathDescriptions, List<String> badPathDescriptions, ExportAs exportAs, TitleConstructor titleConstructor, Attributes attrsInTasks, String rqmAuxDataFilesDir, Map<String, Set<String>> categoriesMap, List<String> flowAttrNames, IProgressListener progressListener) throws ErrorMessageException, IOException, OperationInterruptedException {
		try {
			// Cleared before the exporter is built, because TERExporter's reading of existing
			// environments can set it.
			warningsDuringExport = false;
			ObjectExporter exporter;
			if (exportAs == ExportAs.TESTCASES) {
				exporter = new TestCaseExporter(titleConstructor, attrsInTasks, categoriesMap, flowAttrNames);
			} else if (exportAs == ExportAs.TESTENVS) {
				exporter = new EnvironmentExporter(titleConstructor, attrsInTasks, progressListener);
			} else {
				exporter = new TERExporter(titleConstructor, attrsInTasks, rqmAuxDataFilesDir, progressListener);
			}

			createCategoryForModel(exportAs, progressListener);

			// Grouping applies only to test cases with flow attributes. Good-path tasks are marked
			// GOOD only when bad-path tasks exist too; e.g. 5 good and 0 bad tasks are exported
			// with NONE, so their titles and descriptions carry no path marker.
			if (flowAttrNames == null || exportAs != ExportAs.TESTCASES) {
				//Regular, non-grouped test plan
				exportOneTestPlan(exporter, goodPathTestCases, goodPathDescriptions, (badPathTestCases != null && badPathTestCases.size() > 0) ? GoodBadPath.GOOD : GoodBadPath.NONE, progressListener);
				exportOneTestPlan(exporter, badPathTestCases, badPathDescriptions, GoodBadPath.BAD, progressListener);
			} else {
				//Grouped by flow attributes test plan
				exportGroupedTestPlan((TestCaseExporter)exporter, goodPathTestCases, goodPathDescriptions, (badPathTestCases != null && badPathTestCases.size() > 0) ? GoodBadPath.GOOD : GoodBadPath.NONE, attrsInTasks, flowAttrNames, progressListener);
				exportGroupedTestPlan((TestCaseExporter)exporter, badPathTestCases, badPathDescriptions, GoodBadPath.BAD, attrsInTasks, flowAttrNames, progressListener);
			}
		} finally {
			rqmUtils.logout();
		}
	}

	/**
	 * Each group becomes one RQM test case. The index i counts groups, not tasks, so the progress
	 * maximum is the group count and descriptions are read per group.
	 */
	private void exportGroupedTestPlan(TestCaseExporter exporter, List<Task> result, List<String> tasksDescriptions, GoodBadPath goodPath, Attributes attrsInTasks, List<String> flowAttrNames, IProgressListener progressListener) throws OperationInterruptedException, IOException {

		if (result == null || result.isEmpty()) {
			return;
		}

		// Positions of the flow attributes within the task attributes; tasks sharing values at
		// these positions end up in the same group.
		int[] flowAttributesIndices = attrsInTasks.getIndexSelector(flowAttrNames).getSelectedIndices();
		Map<Task,List<Task>> tasksGroupedByFlow = rqmUtils.groupTasksByFlowAttributes(model, result, flowAttributesIndices);

		if (progressListener != null) {
			progressListener.onRefresh(String.format("Exporting FOCUS test cases%s grouped by flow attributes", goodPath.toString()), "", tasksGroupedByFlow.size(), false);
		}

		int i=0;
		for (Map.Entry<Task, List<Task>> flowTaskEntry : tasksGroupedByFlow.entrySet()) {

			if (progressListener != null && progressListener.isCanceled()) {
				throw new OperationInterruptedException("User interrupted operation");
			}

			// When given, tasksDescriptions needs an entry for each group, taken in the map's
			// iteration order.
			String description = tasksDescriptions == null ? null : tasksDescriptions.get(i);
			exporter.exportFlowObject(i, flowTaskEntry.getValue(), description, goodPath);
			if (progressListener != null) {
				progressListener.onProgressUpdated(i+1);
			}
			i++;
		}
	}


	/**
	 * Reads rqm_termap.txt in the given directory line by line, treats the text before the first
	 * space as a TER URL and GETs it. Returns the first URL that answers 404, or null when every
	 * listed TER still exists. A missing map file or any I/O failure logs out before rethrowing;
	 * on success the session is left open.
	 */
	public String verifyTERsStillExist(String rqmAuxDataFilesDir) throws IOException {
		File dirFile = new File(rqmAuxDataFilesDir);
		File mapFile = new File(dirFile, "rqm_termap.txt");
		BufferedReader br = null;
		String missingTERUrl = null;
		try {
			if (!mapFile.exists()) {
				throw new IOException("Map file for TERs to URL doesn't exist at " + mapFile.getAbsolutePath());
			}
			br = new BufferedReader(new FileReader(mapFile));
			String line = br.readLine();
			String[] lineItems;
			String url;
			while (line != null) {
				//The url is the first space-separated item of the line
				lineItems = line.split(" ");
				url = lineItems[0];

				//Check if record still exists
				if (!checkIfRecordExists(url)) {
					missingTERUrl = url;
					break;
				}

				line = br.readLine();
			}
		} catch (IOException e) {
			rqmUtils.logout();
			throw e;
		} finally {
			if (br != null) {
				br.close();
			}
		}
		return missingTERUrl;
	}


	/**
	 * Exports the tasks one by one, passing each task's position as the counter used in titles,
	 * e.g. the third task gets id 2. Cancellation is checked before each task, so records written
	 * before a cancel stay in RQM.
	 */
	private void exportOneTestPlan(ObjectExporter exporter, List<Task> result, List<String> tasksDescriptions, GoodBadPath goodPath, IProgressListener progressListener) throws OperationInterruptedException, IOException {

		if (result == null || result.size() <= 0) {
			return;
		}

		if (progressListener != null) {
			progressListener.onRefresh(String.format("Exporting FOCUS test cases%s", goodPath.toString()), "", result.size(), false);
		}

		for (int i=0; i<result.size(); i++) {

			if (progressListener != null && progressListener.isCanceled()) {
				throw new OperationInterruptedException("User interrupted operation");
			}

			// When given, tasksDescriptions needs an entry for every task position.
			String description = tasksDescriptions == null ? null : tasksDescriptions.get(i);
			exporter.exportObject(i, result.get(i), description, goodPath);

			if (progressListener != null) {
				progressListener.onProgressUpdated(i+1);
			}
		}
	}

	/**
	 * Makes sure RQM has a category type titled FoCuS_CTD_Model for the scope and a category value
	 * named after the model under it, so the category element written by
	 * ObjectExporter.exportObject refers to existing entries. Environments skip this and get no
	 * category type or value.
	 */
	private void createCategoryForModel(ExportAs exportAs, IProgressListener progressListener) throws IOException, OperationInterruptedException {

		String scope;
		switch (exportAs) {
		case TESTCASES:
			scope = "TestCase";
			break;
		case TESTENVS:
			return;
		case TERS:
		default:
			scope = "TestcaseExecutionRecord";
		}
		// A type found by the feed reader is reused with its own URL; only when none is found is a
		// new type PUT at a fixed URL built from the scope.
		String catTypeUrl = checkIfCategoryTypeExists(scope, progressListener);
		StringBuilder putText = new StringBuilder("");

		if (catTypeUrl == null) {
			catTypeUrl = getCategoryTypeUrl(scope);
			//Construct the category type XML
			putText.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			putText.append("<categoryType xmlns=\"http://jazz.net/xmlns/alm/qm/v0.1/\" xmlns:ns4=\"http://purl.org/dc/elements/1.1/\" xmlns:ns5=\"http://jazz.net/xmlns/alm/v0.1/\">");
			putText.append(String.format("<ns4:identifier>%s</ns4:identifier>", escapeXml(catTypeUrl)));
			putText.append("<ns4:title>FoCuS_CTD_Model</ns4:title>");
			putText.append(String.format("<scope>%s</scope>", scope));
			putText.append("<required>false</required>");
			putText.append("<multiSelectable>false</multiSelectable>");
			putText.append("</categoryType>");
			putRQMObject(catTypeUrl, putText, false);
		}

		// The category value URL depends only on the model name and scope, so a second export of
		// the same model finds it and skips the PUT.
		String catValUrl = getCategoryValueUrl(scope);

		if (!checkIfRecordExists(catValUrl)) {
			//Construct the category XML
			putText = new StringBuilder("");
			putText.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			putText.append("<category xmlns=\"http://jazz.net/xmlns/alm/qm/v0.1/\" xmlns:ns4=\"http://purl.org/dc/elements/1.1/\" xmlns:ns5=\"http://jazz.net/xmlns/alm/v0.1/\">");
			putText.append(String.format("<ns4:identifier>%s</ns4:identifier>", escapeXml(catValUrl)));
			putText.append(String.format("<ns4:title>%s</ns4:title>", escapeXml(modelName)));
			putText.append(String.format("<categoryType href=\"%s\" />", escapeXml(catTypeUrl)));
			putText.append("</category>");
			putRQMObject(catValUrl, putText, false);
		}
	}

	/**
	 * Scans the category types feed for the scope and returns the URL of the FoCuS type, or null
	 * when none was found, which makes the caller create one.
	 */
	private String checkIfCategoryTypeExists(String scope, IProgressListener progressListener) throws IOException, OperationInterruptedException {
		if (progressListener != null) {
			progressListener.onRefresh(String.format("Reading existing category types%n to search for FoCuS_CTD_Model category type"), "", 100, true);
		}
		RQMUtils.CategoryTypesFeedReader catTypesReader = new RQMUtils.CategoryTypesFeedReader(scope, rqmUtils);
		catTypesReader.readFeedToResourceMap(progressListener);
		return catTypesReader.getFocusCatTypeUrl();
	}

	/**
	 * Spaces become underscores before URL encoding; e.g. model "Bank Transfer" with scope
	 * TestCase gives prefix + "category/Bank_Transfer_TestCase", and other reserved characters are
	 * percent-encoded, such as "&" as "%26".
	 */
	private String getCategoryValueUrl(String scope) throws IOException {
		String encodedModelName = URLEncoder.encode(modelName.replaceAll(" ", "_"), "UTF-8");
		return rqmResourcesUrlPrefix + "category/" + encodedModelName + "_" + scope;
	}

	private String getCategoryTypeUrl(String scope) {
		return rqmResourcesUrlPrefix + "categoryType/focus_ctd_model_" + scope;
	}

	/**
	 * Replaces the five XML special characters with entity references so values can sit in element
	 * text and double-quoted attributes without breaking the document; e.g. a<b & "c" becomes
	 * a&lt;b &amp; &quot;c&quot;. A null input gives null, which String.format prints as the text
	 * null.
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * PUTs the XML body and reads the status. A 201 means created and counts as added; a 200
	 * counts as updated only when existing records are overridden and counting is on. Every other
	 * combination, including a 200 without both flags, raises IOException, so one failed record
	 * stops the whole export. The response body is consumed first so the connection can be reused.
	 */
	private void putRQMObject(String resourceUrl, StringBuilder putText, boolean updateCounts) throws IOException {
		StringEntity entity = new StringEntity(putText.toString(), "UTF-8");
		entity.setContentType("application/xml");
		HttpPut put = new HttpPut(resourceUrl);
		put.addHeader("Content-Type", "application/xml;charset=UTF-8");
		put.setEntity(entity);
		if (RQMUtils.verbose) {
			logger.log(Level.INFO, String.format("Exporting to url %s%n",  resourceUrl));
			logger.log(Level.INFO, putText.toString());
		}
		HttpResponse response = rqmUtils.getHttpClient().execute(put);
		EntityUtils.consume(response.getEntity());
		int rc = response.getStatusLine().getStatusCode();
		if (rc == 201) {
			//Created
			if (updateCounts) {
				numAddedRecords++;
			}
		} else if (rc == 200 && overrideExistingRecords && updateCounts) {
			//OK
			numUpdatedRecords++;
		} else {
			throw new IOException("Unexpected response code when exporting records to RQM: " + rc);
		}
	}

	/**
	 * Walks from rootservices to the QM catalog, then to the project area, and GETs the user's
	 * member document at projectUrl/members/user.
	 */
	private void verifyUserRole() throws IOException, ErrorMessageException {
		String memberUrl = String.format("%s/members/%s", findProjectUrl(findQMCatalogUrl()), rqmDetails.user);

		HttpGet get = new HttpGet(memberUrl);
		HttpResponse response = rqmUtils.getHttpClient().execute(get);
		RQMUtils.logHeader(response, get.getURI().toURL());
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new IOException(String.format("Unexpected return code %d when accesing %s", response.getStatusLine().getStatusCode(), memberUrl));
		}
		String userRoles = EntityUtils.toString(response.getEntity()).toLowerCase();
		// The role check is a substring test on the lowercased body that accepts the role name
		// written with %20, + or a plain space between the words.
		if (!userRoles.contains("focus%20admin") && !userRoles.contains("focus+admin") && !userRoles.contains("focus admin")) {
			throw new ErrorMessageException(String.format("Only users having the 'Focus Admin' role can perform this export.%nPlease contact your RQM admin to configure the appropriate role"));
		}
	}


	private String findQMCatalogUrl() throws IOException {
		String resourceUrl = String.format("https://%s:%d/%s/rootservices", rqmDetails.server, rqmDetails.port, rqmDetails.domain);
		HttpGet get = new HttpGet(resourceUrl);
		HttpResponse response = rqmUtils.getHttpClient().execute(get);
		RQMUtils.logHeader(response, get.getURI().toURL());
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new IOException(String.format("Unexpected return code %d when accesing %s", response.getStatusLine().getStatusCode(), resourceUrl));
		}
		DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
		Document doc;
		try {
			//Do not resolve external entities in server responses
			fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			fact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = fact.newDocumentBuilder();
			doc = builder.parse(response.getEntity().getContent(), null);
		} catch (ParserConfigurationException e) {
			throw new IOException("Unable to read RQM root services: " + e.getMessage());
		} catch (SAXException e) {
			throw new IOException("Unable to read RQM root services: " + e.getMessage());
		}
		Element servicesElement = doc.getDocumentElement();
		NodeList qmService = servicesElement.getElementsByTagName("oslc_qm:qmServiceProviders");
		if (qmService != null && qmService.getLength() >= 1) {
			Node node = qmService.item(0);
			while (node != null) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element elem = (Element)node;
					String catalog = elem.getAttribute("rdf:resource");
					if (catalog != null && catalog.length() > 0) {
						return catalog;
					}
				}
				node = node.getNextSibling();
			}
			throw new IOException("Unable to retrieve Quality Management services catalog from RQM root services");
		}
		throw new IOException("Unable to retrieve Quality Management services catalog from RQM root services");
	}

	/**
	 * Searches every element whose name ends with ServiceProvider for one whose title, with spaces
	 * removed, equals the project area alias with spaces removed, e.g. alias "My Project" matches
	 * title "MyProject", and returns that provider's details rdf:resource.
	 */
	private String findProjectUrl(String qmCatalogUrl) throws IOException {
		HttpGet get = new HttpGet(qmCatalogUrl);
		HttpResponse response = rqmUtils.getHttpClient().execute(get);
		RQMUtils.logHeader(response, get.getURI().toURL());
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new IOException(String.format("Unexpected return code %d when accesing %s", response.getStatusLine().getStatusCode(), qmCatalogUrl));
		}
		DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
		Document doc;
		try {
			//Do not resolve external entities in server responses
			fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			fact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = fact.newDocumentBuilder();
			doc = builder.parse(response.getEntity().getContent(), null);
		} catch (ParserConfigurationException e) {
			throw new IOException("Unable to read RQM qm catalog: " + e.getMessage());
		} catch (SAXException e) {
			throw new IOException("Unable to read RQM qm catalog: " + e.getMessage());
		}
		Element servicesElement = doc.getDocumentElement();
		NodeList qmProjects = servicesElement.getElementsByTagName("*");
		if (qmProjects == null || qmProjects.getLength() < 1) {
			throw new IOException("Unable to retrieve project from RQM qm catalog");
		}
		for (int i = 0; i < qmProjects.getLength(); i++) {
			Node node = qmProjects.item(i);
			if (!node.getNodeName().endsWith("ServiceProvider")) {
				continue;
			}
			boolean foundUrlNode = false;
			String currentUrl = null;
			boolean isProject = false;
			// Title and details may come in either order: the two flags remember which has been
			// seen, and the URL is returned as soon as both match. A title that does not match
			// abandons this provider.
			Node son = node.getFirstChild();
			while (son != null) {
				if (son.getNodeName().contains("title")) {
					if (!son.getTextContent().replace(" ", "").equals(rqmDetails.projectAreaAlias.replace(" ", ""))) {
						break;
					} else {
						isProject = true;
						if (foundUrlNode) {
							if (currentUrl == null || currentUrl.length() == 0) {
								throw new IOException("Unable to retrieve project url from RQM qm catalog");
							} else {
								return currentUrl;
							}
						}
					}
				} else if (son.getNodeName().contains("details")) {
					foundUrlNode = true;
					if (son.getNodeType() != Node.ELEMENT_NODE) {
						throw new IOException("Unexpected format in qm catalog");
					} else {
						Element elem = (Element)son;
						currentUrl = elem.getAttribute("rdf:resource");
						if (isProject) {
							if (currentUrl == null || currentUrl.length() == 0) {
								throw new IOException("Unable to retrieve project url from RQM qm catalog");
							} else {
								return currentUrl;
							}
						}
					}
				}
				son = son.getNextSibling();
			}
		}
		throw new IOException("Unable to retrieve project url from RQM qm catalog");
	}


	/**
	 * Only a 404 counts as absent; any other status, including an authorization or server error,
	 * is treated as an existing record.
	 */
	private boolean checkIfRecordExists(String resourceUrl) throws IOException {
		HttpGet get = new HttpGet(resourceUrl);
		HttpResponse response = rqmUtils.getHttpClient().execute(get);
		EntityUtils.consume(response.getEntity());

		return ! (response.getStatusLine().getStatusCode() == 404);
	}



	/**
	 * Exports each task as an RQM configuration (test environment). The constructor checks every
	 * attribute and value against the RQM catalog and throws before anything is written when one
	 * is undefined; the catalog it reads then serves the lookups in writeAttributes.
	 */
	private class EnvironmentExporter extends ObjectExporter {

		/**
		 * Summaries longer than this are cut to exactly 250 characters.
		 */
		private static final int RQM_MAX_SUMMARY_LENGTH = 250;

		RQMUtils.RQMCatalogResources resources = null;


		EnvironmentExporter(TitleConstructor titleConstructor, Attributes taskAttributes, IProgressListener progressListener) throws ErrorMessageException, IOException, OperationInterruptedException {
			super("configuration", titleConstructor, taskAttributes);

			verifyResources(progressListener);
		}

		@Override
		void exportBody(StringBuilder builder, Task t, String title, String description, GoodBadPath badPathStatus) throws IOException {
			builder.append(String.format("<name>%s</name>", escapeXml(title)));
			builder.append(String.format("<summary>%s</summary>", escapeXml(buildSummary(t))));
			builder.append(String.format("<configurationParts><configurationPart type=\"%slabresourceattribute/Machine\">", escapeXml(rqmResourcesUrlPrefix)));

			writeAttributes(builder, t);

			builder.append("</configurationPart></configurationParts>");
		}

		/**
		 * Joins name=value pairs for all attributes with ", " after converting both through
		 * focusValueToRQMValue, giving e.g. OS=Linux, DB=Oracle. Truncation may cut a pair in the
		 * middle.
		 */
		private String buildSummary(Task t) {
			StringBuilder summary = new StringBuilder("");
			String attrName, value;
			for (int i=0; i<t.size(); i++) {
				attrName = RQMUtils.RQMCatalogAttribute.focusValueToRQMValue(taskAttributes.get(i).getName());
				value = RQMUtils.RQMCatalogAttribute.focusValueToRQMValue(t.getValueAt(i));
				summary.append(attrName + "=" + value);
				if (i < t.size() - 1) {
					summary.append(", ");
				}
			}
			if (summary.length() > RQM_MAX_SUMMARY_LENGTH) {
				summary.delete(RQM_MAX_SUMMARY_LENGTH, summary.length());
			}
			return summary.toString();
		}

		/**
		 * Each attribute's catalog entry gives a path of XML attribute names, and the value's
		 * catalog URL suffix is stored at the end of that path, so attributes sharing a path
		 * prefix nest under the same node. verifyResources has already checked these attribute
		 * names and values against the catalog.
		 */
		private void writeAttributes(StringBuilder builder, Task t) throws IOException {
			RQMTestEnvironment testEnv = new RQMTestEnvironment();
			//Build environment out of task
			for (int i=0; i<t.size(); i++) {
				String attrFocusName = taskAttributes.get(i).getName();
				String valFocusName = t.getValueAt(i);
				if (valFocusName.equals("non-applicable")) {
					continue;
				}
				RQMUtils.RQMCatalogAttribute catAttr = resources.getCatalogAttributeByFocusName(attrFocusName);
				List<String> xmlAttrName = catAttr.getAttributePathForConfXml();
				testEnv.addValueByPath(xmlAttrName, catAttr.getResourceForFocusValue(valFocusName).getUrlSuffix());
			}
			//Write environment as XML
			buildAttributesXmlRec(builder, testEnv.getRootAttributes());
		}

		/**
		 * Writes one <attributes> level: for each attribute one configurationPart per value
		 * suffix, and under each of those the whole child level again, so children repeat under
		 * every value. An empty level writes nothing and returns ""; otherwise it returns null,
		 * and callers use only the builder.
		 */
		private String buildAttributesXmlRec(StringBuilder builder, Collection<RQMTestEnvAttribute> attributes) throws IOException {
			if (attributes == null || attributes.isEmpty()) {
				return "";
			}
			String xmlAttrName;
			Set<String> valuesSuffixes;
			builder.append("<attributes>");
			for (RQMTestEnvAttribute attrAndValues : attributes) {
				xmlAttrName = attrAndValues.getXmlName();
				valuesSuffixes = attrAndValues.getValues();
				if (valuesSuffixes.isEmpty()) {
					//Attribute has no values of its own: use the catalog's suffix for it
					valuesSuffixes = new HashSet<String>();
					String suffix = resources.getSuffixByXmlName(xmlAttrName);
					if (suffix == null) {
						throw new IOException("Attribute " + xmlAttrName + " appears in environment xml path but is not otherwise referenced in catalog");
					}
					valuesSuffixes.add(suffix);
				}
				builder.append(String.format("<attribute name=\"%s\" type=\"ConfigurationPartType\">", escapeXml(xmlAttrName)));
				for (String valueSuffix : valuesSuffixes) {
					builder.append(String.format("<configurationPart type=\"%slabresourceattribute/%s\">", escapeXml(rqmResourcesUrlPrefix), escapeXml(valueSuffix)));
					buildAttributesXmlRec(builder, attrAndValues.getChildAttributes());
					builder.append("</configurationPart>");
				}
				builder.append("</attribute>");
			}
			builder.append("</attributes>");
			return null;
		}

		/**
		 * Reads the catalog and checks each attribute: one missing from the catalog is recorded
		 * with an empty value set, and each value other than non-applicable that the catalog lacks
		 * is added to its attribute's set. On any undefined entry the details are logged and the
		 * error counts attributes, e.g. 1 gives "1 attribute has" and 3 gives "3 attributes have".
		 */
		private void verifyResources(IProgressListener progressListener) throws ErrorMessageException, IOException, OperationInterruptedException {

			if (progressListener != null) {
				progressListener.onRefresh(String.format("Verifying that attributes and values are defined%n in the RQM catalog"), "", 100, true);
			}

			resources = rqmUtils.readRQMCatalogResourcesNew(progressListener);

			// Progress counts values, so the maximum is the sum of all attributes' value counts;
			// an update that would reach the maximum is left to onCompletion.
			int currentProgress = 0, maxProgress = 0;
			if (progressListener != null) {
				int totalNumValues = 0;
				for (int i=0; i<taskAttributes.size(); i++) {
					totalNumValues += taskAttributes.get(i).getSetOfValues().size();
				}
				maxProgress = totalNumValues;
				progressListener.onMaximumUpdated(maxProgress);
			}

			Map<String, Set<String>> undefinedAttrsAndValues = new HashMap<String, Set<String>>();

			for (int i=0; i<taskAttributes.size(); i++) {

				Attribute attr = taskAttributes.get(i);
				String attrFocusName = attr.getName();

				if (progressListener != null && progressListener.isCanceled()) {
					throw new OperationInterruptedException("User interrupted operation");
				}

				RQMUtils.RQMCatalogAttribute catAttr = resources.getCatalogAttributeByFocusName(attrFocusName);

				if (catAttr != null) {
					Set<String> values = catAttr.getFocusValues();

					for (String val : attr.getSetOfValues()) {
						if (val.equals("non-applicable")) {
							continue;
						}

						if (!values.contains(val)) {
							addUndefinedValue(undefinedAttrsAndValues, attrFocusName, val);
						}
					}
				} else {
					//Attribute does not exist in catalog at all
					undefinedAttrsAndValues.put(attrFocusName, new HashSet<String>());
				}

				if (progressListener != null) {
					currentProgress += attr.getSetOfValues().size();
					if (currentProgress < maxProgress) {
						progressListener.onProgressUpdated(currentProgress);
					}
				}
			}

			if (progressListener != null) {
				progressListener.onCompletion();
			}

			if (undefinedAttrsAndValues.isEmpty()) {
				return;
			}

			logUndefinedElements(undefinedAttrsAndValues);

			int numUndefined = undefinedAttrsAndValues.size();
			throw new ErrorMessageException(String.format("%d attribute%s %s undefined values in the RQM resources catalog", numUndefined, (numUndefined == 1) ? "" : "s", (numUndefined == 1) ? "has" : "have"));
		}

		/**
		 * Creates the attribute's set on first use, so the attribute is one entry of the map
		 * however many of its values are missing.
		 */
		private void addUndefinedValue(Map<String, Set<String>> undefinedAttrsAndValues, String attrName, String val) {
			Set<String> currAttrVals = undefinedAttrsAndValues.get(attrName);
			if (currAttrVals == null) {
				currAttrVals = new HashSet<String>();
				undefinedAttrsAndValues.put(attrName, currAttrVals);
			}
			currAttrVals.add(val);
		}

		/**
		 * An empty set marks a whole attribute as missing; otherwise its values follow, each with
		 * a trailing comma, e.g. "Attribute OS has the following values missing from the catalog:
		 * Mac,Solaris,".
		 */
		private void logUndefinedElements(Map<String, Set<String>> undefinedAttrsAndValues) {
			StringBuilder errMessage = new StringBuilder();
			for (Map.Entry<String, Set<String>> entry : undefinedAttrsAndValues.entrySet()) {
				String attrName = entry.getKey();
				Set<String> valNames = entry.getValue();
				if (valNames.isEmpty()) {
					errMessage.append(String.format("Attribute %s is missing from the resources catalog%n", attrName));
					continue;
				}
				errMessage.append(String.format("Attribute %s has the following values missing from the catalog: ", attrName));
				for (String val : valNames) {
					errMessage.append(val + ",");
				}
				errMessage.append(String.format("%n"));
			}
			logger.log(Level.SEVERE, errMessage.toString());
		}

	}

	/**
	 * Builds a title from the task's values at the attrsInTitle positions, converted through
	 * focusValueToRQMValue and joined by underscores; e.g. values Linux and Oracle give
	 * Linux_Oracle.
	 */
	private class BasicTitleConstructor implements TitleConstructor {
		protected List<String> attrsInTitle;
		protected int[] attrsInTitleIndices;

		protected BasicTitleConstructor(List<String> attrsInTitle, Attributes taskAttributes) {
			this.attrsInTitle = attrsInTitle;
			// Indices are positions in taskAttributes and must match the layout of the tasks later
			// passed to buildObjectTitle.
			this.attrsInTitleIndices = taskAttributes.getNameIndices(attrsInTitle);
		}

		/**
		 * Copies the name list and the index array, so setTaskAttributes on the copy leaves the
		 * original untouched.
		 */
		protected BasicTitleConstructor(BasicTitleConstructor other) {
			attrsInTitle = new ArrayList<String>(other.attrsInTitle);
			attrsInTitleIndices = Arrays.copyOf(other.attrsInTitleIndices, other.attrsInTitleIndices.length);
		}

		@Override
		public void setTaskAttributes(Attributes taskAttributes) {
			// This narrows the list in place, which is why TERExporter builds a copy first. The
			// title constructor of the TERs themselves keeps its full attribute list. If nothing
			// is left, all attributes of the narrower set are used. Indices are then recomputed
			// against the narrower attribute set.
			attrsInTitle.retainAll(taskAttributes.getNames());
			if (attrsInTitle.isEmpty()) {
				attrsInTitle.addAll(taskAttributes.getNames());
			}
			attrsInTitleIndices = taskAttributes.getNameIndices(attrsInTitle);
		}

		@Override
		public String buildObjectTitle(int id, Task t, GoodBadPath badPathStatus) {
			StringBuilder title = new StringBuilder("");
			String val;
			for (int i=0; i<attrsInTitleIndices.length; i++) {
					val = t.getValueAt(attrsInTitleIndices[i]);
					title.append(RQMUtils.RQMCatalogAttribute.focusValueToRQMValue(val) + "_");
			}
			// Drops the underscore added after the last value.
			title.deleteCharAt(title.length() - 1);

			return title.toString();
		}
	}

	/**
	 * Prefixes the basic title with model name, id and path marker; e.g. model Bank, id 3, GOOD
	 * and values Linux, Oracle give Bank_3_goodPath_Linux_Oracle. With NONE the marker and its
	 * underscore are left out.
	 */
	private class TestCaseBasicTitleConstructor extends BasicTitleConstructor {

		protected TestCaseBasicTitleConstructor(List<String> attrsInTitle, Attributes taskAttributes) {
			super(attrsInTitle, taskAttributes);
		}

		@Override
		public String buildObjectTitle(int id, Task t, GoodBadPath badPathStatus) {
			StringBuilder title = new StringBuilder(String.format("%s_%d", modelName, id));
			if (badPathStatus == GoodBadPath.GOOD) {
				title.append("_goodPath");
			} else if (badPathStatus == GoodBadPath.BAD) {
				title.append("_badPath");
			}
			title.append("_" + super.buildObjectTitle(id, t, badPathStatus));

			return title.toString();
		}
	}

	/**
	 * Fills a Template text with the task's values, the id, the model name and the path marker to
	 * produce the title.
	 */
	private class TemplateTitleConstructor implements TitleConstructor {
		private Template template;
		private Attributes taskAttributes;

		private TemplateTitleConstructor(String titleConstructionTemplate, Attributes taskAttributes) {
			template = new Template();
			template.updateText(titleConstructionTemplate);
			this.taskAttributes = taskAttributes;
		}

		/**
		 * Copies only the template text; taskAttributes stays null until setTaskAttributes is
		 * called, which TERExporter does right after copying.
		 */
		private TemplateTitleConstructor(TemplateTitleConstructor other) {
			this.template = new Template(other.template.toString());
		}

		@Override
		public void setTaskAttributes(Attributes taskAttributes) {
			this.taskAttributes = taskAttributes;
		}

		@Override
		public String buildObjectTitle(int id, Task task,
				GoodBadPath badPathStatus) {
			StringBuilder test = new StringBuilder();
			String val;
			// Values in task order, converted to their RQM form, as createOneTest takes them.
			String[] taskLineSB = new String[task.size()];
			List<String> dummyCategoryName = new ArrayList<String>();
			List<String> dummyCategoryValue = new ArrayList<String>();

			for (int i = 0; i < task.size(); i++) {
				val = task.getValueAt(i);
				taskLineSB[i] = RQMUtils.RQMCatalogAttribute.focusValueToRQMValue(val);
			}

			String goodBadPath = null;
			if (badPathStatus == GoodBadPath.GOOD) {
				goodBadPath = "goodPath";
			} else if (badPathStatus == GoodBadPath.BAD) {
				goodBadPath = "badPath";
			}

			// A title takes no requirements, scores or priorities: empty lists.
			template.createOneTest(taskAttributes, new ArrayList<String>(), id, modelName, null, goodBadPath,
					taskLineSB, test, new ArrayList<Integer>(), new ArrayList<Integer>());

			return test.toString();
		}
	}

	/**
	 * setTaskAttributes re-targets a constructor to a narrower attribute set, as TERExporter does
	 * for environments; buildObjectTitle takes the export counter, the task and its path status.
	 */
	interface TitleConstructor {
		public void setTaskAttributes(Attributes taskAttributes);
		public String buildObjectTitle(int id, Task t, GoodBadPath badPathStatus);
	}

	/**
	 * Exports each task as a TER (executionworkitem) linking three resources: the test case named
	 * by the task's TestCase value, an environment made of the task's catalog-known attributes,
	 * and the project's test plan. The environment is an existing one with the same projected
	 * values or one exported on the fly through an inner EnvironmentExporter.
	 */
	private class TERExporter extends ObjectExporter {

		/**
		 * Set by exportObject just before super.exportObject runs, and read by exportBody during
		 * that call.
		 */
		private RQMUtils.RQMEnvironment currEnv = null;

		private final Map<Task, RQMUtils.RQMEnvironment> existingEnvironments;
		private final EnvironmentExporter envExporter;
		private final Tasks.GenericTaskProjector envProjector;
		private final Map<String, String> testCaseNameToUrl;
		private final int tcAttrIndex;
		private final String testPlanUrl;

		private TitleConstructor envTitleConstructor;

		TERExporter(TitleConstructor titleConstructor, Attributes taskAttributes, String rqmAuxDataFilesDir, IProgressListener progressListener) throws ClientProtocolException, IOException, OperationInterruptedException, ErrorMessageException {
			super("executionworkitem", titleConstructor, taskAttributes);

			// The TestCase value names the RQM test case each TER runs and is looked up in the
			// rqm_tcmap.txt map.
			tcAttrIndex = taskAttributes.getNames().indexOf("TestCase");
			if (tcAttrIndex < 0) {
				throw new IOException("Exporting as TERs and TestCase attribute does not exist.");
			}

			// Environment attributes are those the catalog knows. EnvironmentExporter reads the
			// catalog again and checks their values, throwing before any export when one is
			// undefined.
			List<String> envAttrsNames = getEnvAttributes(progressListener);
			Attributes envAttributes = taskAttributes.getIndexSelector(envAttrsNames).getSelectedAttributes();
			if (titleConstructor instanceof BasicTitleConstructor) {
				envTitleConstructor = new BasicTitleConstructor((BasicTitleConstructor)this.titleConstructor);
			} else {
				envTitleConstructor = new TemplateTitleConstructor((TemplateTitleConstructor)this.titleConstructor);
			}
			envTitleConstructor.setTaskAttributes(envAttributes);
			envExporter = new EnvironmentExporter(envTitleConstructor, envAttributes, progressListener);

			List<String> extraAttrNames = taskAttributes.getNames();
			extraAttrNames.removeAll(envAttrsNames);
			extraAttrNames.remove("TestCase");
			// The projector maps a full TER task to its environment part, using the environment
			// attributes' positions in taskAttributes.
			int[] indices = taskAttributes.getNameIndices(envAttrsNames);
			envProjector = model.getTasks().getProjector(indices);

			testPlanUrl = rqmUtils.getTestPlanUrl();

			testCaseNameToUrl = readTestCasesMapFile(rqmAuxDataFilesDir);

			// The map of existing environments is keyed by environment task, so reuse needs an
			// existing configuration whose values equal the projection for the same attributes.
			if (reuseExistingEnvsForTers) {
				if (progressListener != null) {
					progressListener.onRefresh(String.format("Reading existing test environments%n to be used in exported TERs"), "", 100, true);
				}

				EnvironmentsFeedReader envReader = new EnvironmentsFeedReader();
				envReader.readFeedToResourceMap(progressListener);

				existingEnvironments = envReader.getEnvironments();
			} else {
				existingEnvironments = new HashMap<Task, RQMUtils.RQMEnvironment>();
			}
		}


		/**
		 * Returns, in task attribute order, the names of attributes found in the RQM catalog.
		 * Progress advances one per attribute, with the last step left to onCompletion.
		 */
		private List<String> getEnvAttributes(IProgressListener progressListener) throws IOException, OperationInterruptedException {
			if (progressListener != null) {
				progressListener.onRefresh(String.format("Checking which model attributes are defined%n in the RQM catalog"), "", 100, true);
			}

			RQMUtils.RQMCatalogResources resources = rqmUtils.readRQMCatalogResourcesNew(progressListener);

			int currentProgress = 0, maxProgress = 0;
			if (progressListener != null) {
				maxProgress = taskAttributes.size();
				progressListener.onMaximumUpdated(maxProgress);
			}

			List<String> envAttrs = new ArrayList<String>();
			for (int i=0; i<taskAttributes.size(); i++) {

				Attribute attr = taskAttributes.get(i);
				String attrFocusName = attr.getName();

				if (progressListener != null && progressListener.isCanceled()) {
					throw new OperationInterruptedException("User interrupted operation");
				}

				RQMUtils.RQMCatalogAttribute catAttr = resources.getCatalogAttributeByFocusName(attrFocusName);

				if (catAttr != null) {
					envAttrs.add(attrFocusName);
				}

				if (progressListener != null && ++currentProgress < maxProgress) {
					progressListener.onProgressUpdated(currentProgress);
				}
			}

			if (progressListener != null) {
				progressListener.onCompletion();
			}

			return envAttrs;
		}


		/**
		 * Each line holding "https" is split at its first occurrence: the trimmed text before it
		 * is the test case name and the rest is the URL. Other lines are printed to standard
		 * output with their zero-based line number. A later line with the same name replaces an
		 * earlier one.
		 */
		private Map<String, String> readTestCasesMapFile(String rqmAuxDataFilesDir) throws IOException {
			Map<String, String> tcNameToUrlMap = new HashMap<String, String>();
			File dirFile = new File(rqmAuxDataFilesDir);
			File mapFile = new File(dirFile, "rqm_tcmap.txt");
			BufferedReader br = null;
			if (!mapFile.exists()) {
				throw new IOException("Map file for test case name to URL doesn't exist at " + mapFile.getAbsolutePath());
			}
			try {
				br = new BufferedReader(new FileReader(mapFile));
				String line = br.readLine();
				String name, url;
				int i = 0;
				while (line != null) {
					if (line.indexOf("https") >= 0) {
						//Record line holds the test case name followed by its https URL
						name = line.substring(0, line.indexOf("https")).trim();
						url = line.substring(line.indexOf("https")).trim();
						tcNameToUrlMap.put(name, url);
					} else {
						System.out.println("Line #" + i + ":");
						System.out.println(line);
					}
					line = br.readLine();
					i++;
				}
			} finally {
				if (br != null) {
					br.close();
				}
			}

			return tcNameToUrlMap;
		}


		@Override
		void exportBody(StringBuilder builder, Task t, String title, String description, GoodBadPath badPathStatus) throws IOException {
			String tcName = t.getValueAt(tcAttrIndex);
			String tcUrl = testCaseNameToUrl.get(tcName);
			builder.append(String.format("<%s href=\"%s\"/>", "testcase", escapeXml(tcUrl)));
			builder.append(String.format("<%s href=\"%s\"/>", "configuration", escapeXml(currEnv.envURL)));
			builder.append(String.format("<%s href=\"%s\"/>", "testplan", escapeXml(testPlanUrl)));
		}

		@Override
		String exportObject(int counter, Task t, String description, GoodBadPath badPathStatus) throws IOException {
			Task terEnvTask = envProjector.project(t);
			currEnv = existingEnvironments.get(terEnvTask);
			if (currEnv == null) {
				//Environment not among the known existing ones. Export it.
				String currEnvURL = envExporter.exportObject(counter, terEnvTask, null, GoodBadPath.NONE);
				String currEnvTitle = envTitleConstructor.buildObjectTitle(counter, terEnvTask, GoodBadPath.NONE);
				currEnv = new RQMUtils.RQMEnvironment(terEnvTask, currEnvURL, currEnvTitle);
			}
			return super.exportObject(counter, t, description, badPathStatus);
		}

		@Override
		protected boolean checkExistingAndShouldIgnore(String resourceUrl) throws IOException {
			if (checkIfRecordExists(resourceUrl)) {
				logger.log(Level.WARNING, "TER with this URL already exists " + resourceUrl);
				return true;
			}
			return false;
		}

		@Override
		protected String buildObjectTitle(int counter, Task t, GoodBadPath badPathStatus) {
			return RQMUtils.RQMCatalogAttribute.focusValueToRQMValue(t.getValueAt(tcAttrIndex)) + "_" + super.buildObjectTitle(counter, t, badPathStatus);
		}
	}


	/**
	 * Shared flow of all three record kinds: derive a stable resource URL from the task, skip or
	 * overwrite an existing record, write header, identifier, title, description and category, let
	 * the subclass write its body, then PUT. objectTag is both the XML root element and the URL
	 * segment, such as testcase or configuration.
	 */
	private abstract class ObjectExporter {
		protected final Attributes taskAttributes;
		private final String objectTag;
		protected TitleConstructor titleConstructor;


		ObjectExporter(String objTag, TitleConstructor titleConstructor, Attributes taskAttributes) {
			objectTag = objTag;
			this.titleConstructor = titleConstructor;
			this.taskAttributes = taskAttributes;
		}

		abstract void exportBody(StringBuilder builder, Task t, String title, String description, GoodBadPath badPathStatus) throws IOException;

		/**
		 * ns4 is the Dublin Core elements namespace used for identifier, title and description;
		 * ns5 carries the state and owner elements of test cases.
		 */
		void writeHeader(StringBuilder builder) {
			builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").
			append("<" + objectTag + " xmlns=\"http://jazz.net/xmlns/alm/qm/v0.1/\"").
			append(" xmlns:" + "ns4" + "=\"http://purl.org/dc/elements/1.1/\" xmlns:" + "ns5" + "=\"http://jazz.net/xmlns/alm/v0.1/\">");
		}

		/**
		 * Hashes the string of name:value_ pairs for all attributes, e.g. OS:Linux_DB:Oracle_, so
		 * the same task always maps to the same id and a re-export reaches the same record. The
		 * hash can be negative, giving an id such as Bank_-123.
		 */
		private int getUniqueId(Task t) {
			StringBuilder taskValue = new StringBuilder("");
			String attrName;
			for (int i=0; i<t.size(); i++) {
				attrName = taskAttributes.get(i).getName();
				taskValue.append(attrName + ":" + t.getValueAt(i) + "_");
			}

			return taskValue.toString().hashCode();
		}

		/**
		 * The id is the URL-encoded model name with spaces as underscores plus the task hash, and
		 * the resource URL is prefix + objectTag + "/" + id. The URL is returned whether or not
		 * the record was written, so TER export can link an environment skipped because it already
		 * exists.
		 */
		String exportObject(int counter, Task t, String description, GoodBadPath badPathStatus) throws IOException {

			String objectId = String.format("%s_%d", URLEncoder.encode(modelName.replaceAll(" ", "_"), "UTF-8"), getUniqueId(t));
			String resourceUrl = String.format("%s%s/%s", rqmResourcesUrlPrefix, objectTag, objectId);
			if (checkExistingAndShouldIgnore(resourceUrl)) {
				return resourceUrl;
			}
			StringBuilder putText = new StringBuilder("");
			writeHeader(putText);

			putText.append(String.format("<ns4:identifier>%s</ns4:identifier>", escapeXml(resourceUrl)));
			String title = buildObjectTitle(counter, t, badPathStatus);
			putText.append(String.format("<ns4:title>%s</ns4:title>", escapeXml(title)));
			// The description names the model and, when the export separates good and bad paths,
			// which path the task belongs to.
			putText.append(String.format("<ns4:description>Origin - the CTD model %s, automatically exported from the FOCUS tool%s</ns4:description>", escapeXml(modelName), (badPathStatus == GoodBadPath.NONE) ? "" : ((badPathStatus == GoodBadPath.GOOD) ? ", good path" : ", bad path")) );
			// The term matches the title of the category type created in createCategoryForModel,
			// and the value is the model name used for the category value.
			putText.append(String.format("<category term=\"FoCuS_CTD_Model\" value=\"%s\"/>", escapeXml(modelName)));

			exportBody(putText, t, title, description, badPathStatus);

			putText.append("</" + objectTag + ">");
			putRQMObject(resourceUrl, putText, true);

			return resourceUrl;
		}

		protected String buildObjectTitle(int counter, Task t, GoodBadPath badPathStatus) {
			return titleConstructor.buildObjectTitle(counter, t, badPathStatus);
		}

		/**
		 * With overrideExistingRecords set no GET is made and the record is always PUT; otherwise
		 * an existing record is left untouched and counted as ignored.
		 */
		protected boolean checkExistingAndShouldIgnore(String resourceUrl) throws IOException {
			if (!overrideExistingRecords && checkIfRecordExists(resourceUrl)) {
				numIgnoredRecords++;
				return true;
			}
			return false;
		}
	}

	/**
	 * Writes RQM test cases whose body holds state, owner, categories, an optional description and
	 * rich-text tables of attribute values. In grouped mode one test case stands for a whole group
	 * of tasks sharing their flow attribute values.
	 */
	private class TestCaseExporter extends ObjectExporter {

		/**
		 * All these lists hold positions in taskAttributes. allAttrs holds every position;
		 * flowAttrs and dataAttrs split them by membership in the flow attribute names and stay
		 * empty when no names are given.
		 */
		private final List<Integer> preConditionAttrs = new ArrayList<Integer>();
		private final List<Integer> expectedResultsAttrs = new ArrayList<Integer>();
		private final List<Integer> allAttrs = new ArrayList<Integer>();

		private final Map<String, Set<String>> categoriesMap;
		private final List<String> taskAttrsDescriptions = new ArrayList<String>();

		private List<Task> flowTasksGroup = null;
		private final List<Integer> flowAttrs = new ArrayList<Integer>();
		private final List<Integer> dataAttrs = new ArrayList<Integer>();


		TestCaseExporter(TitleConstructor titleConstructor, Attributes taskAttributes, Map<String, Set<String>> categoriesMap, List<String> flowAttrNames) {
			super("testcase", titleConstructor, taskAttributes);
			this.categoriesMap = categoriesMap;

			Attribute attr;
			for (int i=0; i<taskAttributes.size(); i++) {
				attr = taskAttributes.get(i);
				allAttrs.add(i);
				if (flowAttrNames != null) {
					if (flowAttrNames.contains(attr.getName())) {
						flowAttrs.add(i);
					} else {
						dataAttrs.add(i);
					}
				}
				taskAttrsDescriptions.add(attr.getDescription());
				if (attr.getAttrClass() == Attribute.AttributeClass.ENVIRONMENT_PRE_CONDITION || attr.getAttrClass() == Attribute.AttributeClass.STATE_PRE_CONDITION) {
					preConditionAttrs.add(i);
				}
			}
		}

		/**
		 * The group's first task supplies the resource id, title and flow values, so the group's
		 * record depends on which task comes first. flowTasksGroup is set only during this call,
		 * which makes exportBody write the grouped section instead of the plain data table.
		 */
		public void exportFlowObject(int i, List<Task> fullTasks, String description, GoodBadPath goodPath) throws IOException {
			flowTasksGroup = fullTasks;
			exportObject(i, flowTasksGroup.get(0), description, goodPath);
			flowTasksGroup = null;
		}

		@Override
		void exportBody(StringBuilder builder, Task t, String title, String description, GoodBadPath badPathStatus) throws IOException {
			builder.append("<locked>false</locked>");
			builder.append("<ns5:state>com.ibm.rqm.planning.common.new</ns5:state>");
			// The owner is the exporting user when userOwner is set, otherwise the literal
			// unassigned.
			builder.append(String.format("<ns5:owner>%s</ns5:owner>", userOwner ? escapeXml(rqmDetails.user) : "unassigned"));

			writeCategories(builder);

			// The description is appended unescaped inside an XHTML div, so it has to be
			// well-formed markup or text without XML special characters.
			if (description != null && description.trim().length() > 0) {
				writeDescriptionSection(builder, description);
			}
			if (!preConditionAttrs.isEmpty())
				writeSection(builder, t, preConditionAttrs, "com.ibm.rqm.planning.editor.section.testCasePreCondition", "RQM-KEY-TC-PRE-COND-TITLE");
			if (!expectedResultsAttrs.isEmpty())
				writeSection(builder, t, expectedResultsAttrs, "com.ibm.rqm.planning.editor.section.testCaseExpectedResults", "RQM-KEY-TC-EXP-RESULTS-TITLE");

			// Grouped mode replaces the full data table with the per-flow section.
			if (flowTasksGroup != null) {
				writeFlowSection(builder);
			} else {
				writeSection(builder, t, allAttrs, "FoCuS_data", "FoCuS CTD Data");
			}
		}

		private void writeDescriptionSection(StringBuilder builder, String description) {
			builder.append(String.format("<%s extensionDisplayName=\"%s\" type=\"qm:richtext\"><div xmlns=\"http://www.w3.org/1999/xhtml\">", TEST_DESC_SECTION_ID, TEST_DESC_SECTION_NAME));
			builder.append(description);
			builder.append(String.format("</div></%s>", TEST_DESC_SECTION_ID));
		}

		/**
		 * Writes one table of flow attribute values taken from the first task, which the whole
		 * group shares, then one table of data attribute values per task.
		 */
		private void writeFlowSection(StringBuilder builder) {
			builder.append(String.format("<%s extensionDisplayName=\"%s\" type=\"qm:richtext\"><div xmlns=\"http://www.w3.org/1999/xhtml\"><p>", "FoCuS_data_by_flow", "FoCuS CTD Data Grouped by Flow Attributes"));
			writeTableInSection(builder, flowTasksGroup.get(0), flowAttrs);
			for (Task flowTask : flowTasksGroup) {
				writeTableInSection(builder, flowTask, dataAttrs);
			}
			builder.append(String.format("</p></div></%s>", "FoCuS_data_by_flow"));
		}

		/**
		 * Writes one category element per value, so a category with three values gives three
		 * elements with the same term.
		 */
		private void writeCategories(StringBuilder builder) {
			Set<String> catSet;
			for (Map.Entry<String, Set<String>> cat : categoriesMap.entrySet()) {
				String catName = cat.getKey();
				catSet = cat.getValue();
				for (String catValue: catSet) {
					builder.append(String.format("<category value=\"%s\" term=\"%s\"/>", escapeXml(catValue), escapeXml(catName)));
				}
			}
		}

		private void writeSection(StringBuilder builder, Task t, List<Integer> attrsIndices, String sectionId, String sectionName) {
			builder.append(String.format("<%s extensionDisplayName=\"%s\" type=\"qm:richtext\"><div xmlns=\"http://www.w3.org/1999/xhtml\"><p>", sectionId, sectionName));
			writeTableInSection(builder, t, attrsIndices);
			builder.append(String.format("</p></div></%s>", sectionId));
		}

		/**
		 * A description column appears only when at least one row has a non-blank description, and
		 * then every row gets that cell. Value descriptions are read by position, in the order of
		 * attrsIndices.
		 */
		private void writeTableInSection(StringBuilder builder, Task t, List<Integer> attrsIndices) {
			boolean needAttrDescCol = sectionHasAttributeDescriptions(attrsIndices);
			List<String> sectionValueDescs = getSectionValueDescriptions(attrsIndices, t);
			boolean needValueDescCol = false;
			for (String desc : sectionValueDescs) {
				if (desc != null && desc.trim().length() > 0) {
					needValueDescCol = true;
					break;
				}
			}

			builder.append(String.format("<table border=\"1\"><tr><th>Attribute</th>%s<th>Value</th>%s</tr>", (needAttrDescCol ? "<th>Attribute Description</th>" : "") , (needValueDescCol ? "<th>Value Description</th>" : "") ));
			Attribute attr;
			int i = 0;
			for (Integer ind : attrsIndices) {
				attr = taskAttributes.get(ind);
				String attrDesc = taskAttrsDescriptions.get(ind);
				String value = t.getValueAt(ind);
				String valueDesc = sectionValueDescs.get(i++);
				builder.append(String.format("<tr><td>%s</td>%s<td>%s</td>%s</tr>", escapeXml(attr.getName()),
						(needAttrDescCol ? ("<td>" + escapeXml(attrDesc) + "</td>") : ""), escapeXml(value), (needValueDescCol ? ("<td>" + escapeXml(valueDesc) + "</td>") : "")));
			}
			builder.append("</table>");
		}

		/**
		 * For each index, takes the description of the first defined value whose text equals the
		 * task's value.
		 */
		private List<String> getSectionValueDescriptions(List<Integer> attrsIndices, Task t) {
			List<String> valueDescs = new ArrayList<String>();
			Attribute attr;
			for (Integer ind : attrsIndices) {
				attr = taskAttributes.get(ind);
				String value = t.getValueAt(ind);
				for (Attribute.Value val : attr.getValues()) {
					if (val.getValue().equals(value)) {
						valueDescs.add(val.getDescription());
						break;
					}
				}
			}
			return valueDescs;
		}

		private boolean sectionHasAttributeDescriptions(List<Integer> attrsIndices) {
			for (Integer ind : attrsIndices) {
				String attrDesc = taskAttrsDescriptions.get(ind);
				if (attrDesc != null && attrDesc.trim().length() > 0) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Tree of environment attributes keyed by XML name, built from catalog paths so that values
	 * sharing a path prefix land under one root; e.g. paths [OS, Version] and [OS, Edition] give
	 * one OS root with two children.
	 */
	private class RQMTestEnvironment {
		private Map<String, RQMTestEnvAttribute> rootAttributes = new HashMap<String, RQMTestEnvAttribute>();

		/**
		 * Creates missing nodes along the path and adds the suffix only at its last node; the path
		 * needs at least one element.
		 */
		void addValueByPath(List<String> attrPath, String valueSuffix) {
			RQMTestEnvAttribute currAttribute = rootAttributes.get(attrPath.get(0));
			if (currAttribute == null) {
				currAttribute = new RQMTestEnvAttribute(attrPath.get(0));
				rootAttributes.put(currAttribute.getXmlName(), currAttribute);
			}
			String childXmlName;
			RQMTestEnvAttribute childAttribute;
			for (int i=1; i<attrPath.size(); i++) {
				childXmlName = attrPath.get(i);
				childAttribute = currAttribute.getChildByName(childXmlName);
				if (childAttribute == null) {
					childAttribute = new RQMTestEnvAttribute(childXmlName);
					currAttribute.addChildAttribute(childAttribute);
				}
				currAttribute = childAttribute;
			}
			currAttribute.addValue(valueSuffix);
		}

		Collection<RQMTestEnvAttribute> getRootAttributes() {
			return rootAttributes.values();
		}
	}

	private class RQMTestEnvAttribute {
		private String xmlName;
		/**
		 * A set, so a suffix added twice is written once.
		 */
		private Set<String> values = new HashSet<String>();
		private Map<String, RQMTestEnvAttribute> childAttributes;

		protected RQMTestEnvAttribute(String xmlName) {
			childAttributes = new HashMap<String, RQMTestEnvAttribute>();
			this.xmlName = xmlName;
		}

		void addValue(String value) {
			values.add(value);
		}

		void addChildAttribute(RQMTestEnvAttribute childAttribute) {
			childAttributes.put(childAttribute.getXmlName(), childAttribute);
		}

		String getXmlName() {
			return xmlName;
		}

		Set<String> getValues() {
			return values;
		}

		Collection<RQMTestEnvAttribute> getChildAttributes() {
			return childAttributes.values();
		}

		RQMTestEnvAttribute getChildByName(String name) {
			return childAttributes.get(name);
		}
	}


	/**
	 * Collects existing RQM configurations as model tasks, so TERExporter can find one whose
	 * values equal a projected TER task.
	 */
	private class EnvironmentsFeedReader extends RQMUtils.RQMResourceFeedReader {

		Map<Task,RQMUtils.RQMEnvironment> envs = new HashMap<Task,RQMUtils.RQMEnvironment>();

		protected EnvironmentsFeedReader() {
			super("configuration", "test environments", rqmUtils);
		}

		@Override
		protected void parseResourceNode(Node envNode, String envURL, String title) throws IOException {
			Map<String, String> envAttrsValues = null;
			try {
				envAttrsValues = rqmUtils.parseConfigurationNodeAttributes((Element) envNode);
			} catch (IOException e1) {
				logger.log(Level.WARNING, "Configuration ignored - contains missing/invalid values - " + envURL + "\n" + e1.getMessage());
				warningsDuringExport = true;
				return;
			}

			if (envAttrsValues == null || envAttrsValues.isEmpty()) {
				return;
			}

			String envTitle = null;
			NodeList envChildNodes = envNode.getChildNodes();
			Node childNode;
			for (int j=0; j<envChildNodes.getLength(); j++) {
				childNode = envChildNodes.item(j);
				// Takes the text of the first child whose name contains title.
				if (childNode.getNodeName().contains("title")) {
					envTitle = childNode.getFirstChild().getNodeValue();
					break;
				}
			}
			if (envTitle == null) {
				throw new IOException("Missing Env Title");
			}

			Task envTask = null;
			try {
				envTask = rqmUtils.terOrEnvToTask(envAttrsValues, model);
			} catch (ErrorMessageException e) {
				logger.log(Level.WARNING, "Configuration ignored - contains invalid values - " + envURL + "\n" + e.getMessage());
				warningsDuringExport = true;
				return;
			} catch (Tasks.IllegalRepresentationException e) {
				logger.log(Level.WARNING, "Configuration ignored - contains invalid values - " + envURL + "\n" + e.getMessage());
				warningsDuringExport = true;
				return;
			}
			if (envTask != null) {
				envs.put(envTask, new RQMUtils.RQMEnvironment(envTask, envURL, envTitle));
			}
		}

		@Override
		protected String buildInitialFeedUrl() throws IOException {
			// The fields parameter asks the feed for the configuration content of each entry.
			return rqmResourcesUrlPrefix + "configuration" + "?fields=feed/entry/content/configuration/*";
		}

		Map<Task,RQMUtils.RQMEnvironment> getEnvironments() {
			return envs;
		}

	}

	/**
	 * Totals accumulate over every exportResult call on this instance.
	 */
	public int getNumAddedRecords() {
		return numAddedRecords;
	}

	public int getNumUpdatedRecords() {
		return numUpdatedRecords;
	}

	public int getNumIgnoredRecords() {
		return numIgnoredRecords;
	}

	public boolean isWarningsDuringExport() {
		return warningsDuringExport;
	}

	/**
	 * The text is appended to progress messages, e.g. Exporting FOCUS test cases for good path;
	 * NONE adds nothing.
	 */
	enum GoodBadPath {
		NONE(""), GOOD(" for good path"), BAD(" for bad path");

		String representation;

		private GoodBadPath(String rep) {
			representation = rep;
		}

		@Override
		public String toString() {
			return representation;
		}
	}

}

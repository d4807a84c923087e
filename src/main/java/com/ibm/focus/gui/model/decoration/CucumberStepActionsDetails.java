/*
 * Loads a catalog of Cucumber step actions once, through a lazily created single instance. It
 * reads up to two locations from cucumber.config next to focus.jar. It then loads the step-type
 * JSON and the regular-expression JSON, each by HTTP GET, or by treating the text as a file path
 * when the GET fails. With no configured location, it reads fixed entries inside CucumberSteps.jar
 * instead. The constructor runs these steps in order: config, actions, expressions, version. An
 * IOException from either fetch shows a warning and sets isUnavailable, and the steps after it do
 * not run. The parsed data is kept in a category list and two maps keyed by category name, which
 * the package-level getters read.
 */
package com.ibm.focus.gui.model.decoration;

import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.utils.JarPathLocator;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

class CucumberStepActionsDetails {
	/**
	 * Taken from the first line of the config; null means StepType.json is read from
	 * CucumberSteps.jar.
	 */
	private String fetchStepsURL = null;
	/**
	 * Taken from the second line of the config; null means RegularExp.json is read from
	 * CucumberSteps.jar.
	 */
	private String fetchRegExpsURL = null;

	static class ActionDetails{
		String actionName;
		String categoryName;
		String actionText;
		boolean isDataType;
		/**
		 * Names from the action's "parameter" entries; empty names are dropped.
		 */
		List<String> actionParametersNames;

		public ActionDetails(String actionName, String categoryName, String actionText, boolean isDataType, List<String> actionParametersNames) {
			super();
			this.actionName = actionName;
			this.categoryName = categoryName;
			this.actionText = actionText;
			this.isDataType = isDataType;
			this.actionParametersNames = actionParametersNames;
		}
	}

	/**
	 * Category names in the order they appear in the JSON. getActionDetails also searches
	 * categories in this order when no category is given.
	 */
	private List<String> categoryNames = new ArrayList<>();
	/**
	 * Category name to its action names, in file order. A repeated action name is listed again.
	 */
	private Map<String, List<String>> actionCategoryToNames = new HashMap<>();
	/**
	 * Category name to action name to details. A repeated action name in the same category
	 * overwrites the earlier details.
	 */
	private Map<String, Map<String, ActionDetails>> actionCatNameToNameToDetails = new HashMap<>();
	private List<String> regularExpressions = new ArrayList<>();
	/**
	 * Set when the constructor catches an IOException from one of the fetches.
	 */
	private boolean isUnavailable = false;
	private String otfaVersionString = null;

	/**
	 * Built by the first getInstance call; the fetches happen only on the call that creates it.
	 */
	private static CucumberStepActionsDetails instance = null;

	private static final String CUCUMBER_URL_CONFIG_MSG = "\nCucumber URL can be configured in 'lib/cucumber.config' file.\n" +
			"Without an accessible URL cucumber triggers cannot be created or edited.";
	private static final String STEPS_JSON_FILE_NAME = "StepType.json";
	private static final String REGEXPS_JSON_FILE_NAME = "RegularExp.json";
	private static final String OTFAVER_TXT_FILE_NAME = "OTFAVersion.txt";

	public static CucumberStepActionsDetails getInstance(){
		// The first call does file and network I/O and may show a warning dialog.
		if (instance == null){
			instance = new CucumberStepActionsDetails();
		}

		return instance;
	}

	public static boolean isUnavailable(){
		// Calling this also triggers the load if it has not happened yet.
		return getInstance().isUnavailable;
	}

	private CucumberStepActionsDetails(){
		try {
			// Must run first, because both fetches choose their source from the URLs it sets.
			getConfiguredURLs();
			fetchActions();
			fetchRegularExpressions();
			fetchOTFAVer();
		} catch (ClientProtocolException e) {
			GeneralExceptionHandler.showWarningMessageDialog(null, "Exception Occurred while accessing cucumber REST API: "+e.getMessage()+CUCUMBER_URL_CONFIG_MSG);
			isUnavailable = true;
		} catch (IOException e) {
			GeneralExceptionHandler.showWarningMessageDialog(null, "Exception Occurred while accessing cucumber REST API: "+e.getMessage()+CUCUMBER_URL_CONFIG_MSG);
			isUnavailable = true;
		}
	}

	private void fetchOTFAVer() {
		JarFile cucumberJarFile = null;
		InputStream otfaFileIS = null;
		BufferedReader br = null;
		try {
			try {
				// Looks beside focus.jar first. Any failure to locate that jar falls back to
				// CucumberSteps.jar in the working directory.
				cucumberJarFile = new JarFile(new File(JarPathLocator.getPath("focus.jar").getParentFile(), "CucumberSteps.jar"));
			} catch (Exception e) {
				cucumberJarFile = new JarFile(new File("CucumberSteps.jar"));
			}

			JarEntry otfaVerFileEntry = cucumberJarFile.getJarEntry(OTFAVER_TXT_FILE_NAME);
			// A missing entry leaves the version null, and it is reported as "?".
			if (otfaVerFileEntry == null){
				return;
			}

			otfaFileIS = cucumberJarFile.getInputStream(otfaVerFileEntry);
			br = new BufferedReader(new InputStreamReader(otfaFileIS));
			// Only the first line is kept as the version.
			otfaVersionString = br.readLine();

		} catch (IOException e) {
			// A missing or unreadable jar leaves the version unknown without a warning.
			return;
		} finally {
			if (otfaFileIS != null) {
				try {
					otfaFileIS.close();
				} catch (IOException e) {
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
			if (cucumberJarFile != null) {
				try {
					cucumberJarFile.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void getConfiguredURLs(){
		String confFileName = null;
		try {
			// If focus.jar can't be located, cucumber.config is looked up in the working
			// directory.
			confFileName = new File(JarPathLocator.getPath("focus.jar").getParentFile(), "cucumber.config").getAbsolutePath();
		} catch (IOException e) {
			confFileName = "cucumber.config";
		}
		File confFile = new File(confFileName);
		// With no config file, both URLs stay null and both fetches use the jar.
		if (! confFile.isFile()){
			return;
		}

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(confFile));
			String line = br.readLine();
			// An empty file leaves both URLs null; a one-line file sets only the steps URL.
			if (line == null){
				return;
			}
			fetchStepsURL = line.trim();
			line = br.readLine();
			if (line == null){
				return;
			}
			fetchRegExpsURL = line.trim();
		} catch (IOException e) {
			return;
		}
		finally {
			if (br != null){
				try {
					br.close();
				} catch (IOException e) {}
			}
		}
	}

	private void fetchRegularExpressions() throws ClientProtocolException, IOException {
		HttpGet get = null;
		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		InputStream responseContents = null;
		JarFile cucumberJarFile = null;
		try {
			if (fetchRegExpsURL != null){
				try {
					get = new HttpGet(fetchRegExpsURL);
					client = HttpClients.createDefault();
					response = client.execute(get);
					// A non-200 status consumes the body to release the connection, then throws.
					// That IOException is caught by the handler just below, so the same text is
					// then opened as a local file.
					if (response.getStatusLine().getStatusCode() != 200){
						EntityUtils.consume(response.getEntity());
						throw new IOException(String.format("Unexpected return code %d when accesing %s", response.getStatusLine().getStatusCode(), fetchRegExpsURL));
					}
					responseContents = response.getEntity().getContent();
				} catch (Exception e) {
					// no URL, assume that this is a file
					File regexpsFile = new File(fetchRegExpsURL);
					// A FileNotFoundException here reaches the constructor and marks the catalog
					// unavailable.
					responseContents = new FileInputStream(regexpsFile);
				}
			}
			else{
				try {
					cucumberJarFile = new JarFile(new File(JarPathLocator.getPath("focus.jar").getParentFile(), "CucumberSteps.jar"));
				} catch (Exception e) {
					cucumberJarFile = new JarFile(new File("CucumberSteps.jar"));
				}
				JarEntry stepsFileEntry = cucumberJarFile.getJarEntry(REGEXPS_JSON_FILE_NAME);
				// A jar without this entry throws, which marks the catalog unavailable.
				if (stepsFileEntry == null){
					throw new IOException("CucumberSteps.jar in lib folder does not contain "+REGEXPS_JSON_FILE_NAME);
				}
				responseContents = cucumberJarFile.getInputStream(stepsFileEntry);
			}
			parseRegExpressionsJSON(responseContents);
		} finally {
			// Closes the content stream, the response, the jar and the client, whichever were
			// opened.
			if (responseContents != null) {
				try {
					responseContents.close();
				} catch (IOException e) {
				}
			}
			if(response != null){
				response.close();
			}
			if (cucumberJarFile != null){
				cucumberJarFile.close();
			}
			if(client != null){
				client.close();
			}
		}
	}

	private void parseRegExpressionsJSON(InputStream responseContents) throws IOException {
		JSONObject mainObject = JSONObject.parse(responseContents);
		// Expects {"expressions":{"expression":[{"name":...}, ...]}}.
		JSONObject expressionsObject = (JSONObject) mainObject.get("expressions");
		JSONArray expressionsArray = (JSONArray) expressionsObject.get("expression");

		for(Object expObj : expressionsArray){
			JSONObject exp = (JSONObject)expObj;
			// Each name is stored wrapped in quotes and braces; a name date becomes "{date}",
			// quotes included.
			regularExpressions.add("\"{"+(String) exp.get("name")+"}\"");
		}
	}

	private void fetchActions() throws ClientProtocolException, IOException {
		JarFile cucumberJarFile = null;
		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		InputStream responseContents = null;
		try {
			if (fetchStepsURL != null){
				try {
					HttpGet get = new HttpGet(fetchStepsURL);
					client = HttpClients.createDefault();
					response = client.execute(get);
					// Same handling as in fetchRegularExpressions: a non-200 status also ends in
					// opening the text as a file.
					if (response.getStatusLine().getStatusCode() != 200){
						EntityUtils.consume(response.getEntity());
						throw new IOException(String.format("Unexpected return code %d when accesing %s", response.getStatusLine().getStatusCode(), fetchStepsURL));
					}
					responseContents = response.getEntity().getContent();
				} catch (Exception e) {
					// no URL, assume that this is a file
					File actionsFile = new File(fetchStepsURL);
					responseContents = new FileInputStream(actionsFile);
				}
			}
			else{
				try {
					cucumberJarFile = new JarFile(new File(JarPathLocator.getPath("focus.jar").getParentFile(), "CucumberSteps.jar"));
				} catch (Exception e) {
					cucumberJarFile = new JarFile(new File("CucumberSteps.jar"));
				}
				JarEntry stepsFileEntry = cucumberJarFile.getJarEntry(STEPS_JSON_FILE_NAME);
				if (stepsFileEntry == null){
					throw new IOException("CucumberSteps.jar in lib folder does not contain "+STEPS_JSON_FILE_NAME);
				}
				responseContents = cucumberJarFile.getInputStream(stepsFileEntry);
			}
			parseActionsJSON(responseContents);
		} finally {
			if (responseContents != null){
				try {
					responseContents.close();
				} catch (IOException e) {
				}
			}
			if (response != null){
				response.close();
			}
			if (cucumberJarFile != null){
				cucumberJarFile.close();
			}
			if (client != null){
				client.close();
			}
		}
	}

	private void parseActionsJSON(InputStream responseContents) throws IOException {
		JSONObject mainObject = JSONObject.parse(responseContents);
		JSONObject categoriesObject = (JSONObject) mainObject.get("categories");
		// Expects {"categories":{"category":[...]}}, and reads each category in array order.
		JSONArray categoriesArray = (JSONArray) categoriesObject.get("category");

		for(Object cat : categoriesArray){
			readActionCategory((JSONObject) cat);
		}
	}

	private void readActionCategory(JSONObject cat) {
		String catName = (String) cat.get("name");
		categoryNames.add(catName);
		// A repeated category name replaces its name list but keeps its details map, and appears
		// twice in categoryNames.
		actionCategoryToNames.put(catName, new ArrayList<String>());
		JSONObject typesObj = (JSONObject) cat.get("types");
		Object stepTypesObj = typesObj.get("step_type");
		// "step_type" may be an array or a single object; both forms are read.
		if (stepTypesObj instanceof JSONArray){
			JSONArray stepTypesArr = (JSONArray)stepTypesObj;
			for(Object action : stepTypesArr){
				readAction((JSONObject) action, catName);
			}
		}
		else{
			readAction((JSONObject) stepTypesObj, catName);
		}
	}


	private void readAction(JSONObject stepType, String catName) {
		String name = (String) stepType.get("name");
		actionCategoryToNames.get(catName).add(name);
		String text = (String) stepType.get("text");
		String isDataTypeStr = (String)stepType.get("dataType");
		// Only the string "true", in any letter case, sets the flag; a missing or other value
		// gives false.
		boolean isDataType = isDataTypeStr!= null && isDataTypeStr.equalsIgnoreCase("true");
		List<String> paramNames = readActionParameters(stepType);
		// The inner map is created when the first action of a category is read.
		if (!actionCatNameToNameToDetails.containsKey(catName)){
			actionCatNameToNameToDetails.put(catName, new HashMap<String, ActionDetails>());
		}
		actionCatNameToNameToDetails.get(catName).put(name, new ActionDetails(name, catName, text, isDataType, paramNames));
	}

	private List<String> readActionParameters(JSONObject stepType) {
		List<String> paramNames = new ArrayList<>();
		Object paramsObj = stepType.get("parameter");
		// "parameter" may be an array, a single object, or absent; absent gives an empty list.
		if (paramsObj instanceof JSONArray){
			JSONArray paramsArr = (JSONArray)paramsObj;
			for (Object paramObj : paramsArr){
				JSONObject param = (JSONObject) paramObj;
				String name = (String) param.get("name");
				if (! name.isEmpty()){
					paramNames.add(name);
				}
			}
		}
		else if (paramsObj != null){
			//a single parameter
			JSONObject param = (JSONObject)paramsObj;
			String name = (String) param.get("name");
			if (! name.isEmpty()){
				paramNames.add(name);
			}
		}
		return paramNames;
	}

	/**
	 * Returns the live field rather than a copy, so callers' changes affect the shared instance.
	 */
	List<String> getCategoryNames() {
		return categoryNames;
	}

	List<String> getRegularExpressions() {
		return regularExpressions;
	}

	List<String> getActionNamesForCategory(String catName) {
		// Null for a category that was never loaded.
		List<String> actionsList = actionCategoryToNames.get(catName);
		return actionsList;
	}
	ActionDetails getActionDetails(String category, String actionName) {
		String catName = category;
		// With no category, categories are searched in load order and the first one listing the
		// action wins. For an action in both "Web" and "Mobile", whichever was loaded first is
		// used.
		if (catName == null || catName.isEmpty()){
			// look for the action in all categories
			for (String cat : categoryNames){
				if ( actionCategoryToNames.get(cat).contains(actionName)){
					catName = cat;
					break;
				}
			}
		}

		// Null when no category matched or the action isn't in the one found.
		if (catName != null && actionCatNameToNameToDetails.containsKey(catName)){
			return actionCatNameToNameToDetails.get(catName).get(actionName);
		}
		return null;
	}

	String getCucumberStepsOTFAVersion() {
		// "?" when the version line could not be read.
		return (otfaVersionString != null) ? otfaVersionString: "?";
	}
}

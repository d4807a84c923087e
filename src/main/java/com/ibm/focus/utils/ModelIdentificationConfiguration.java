/*
 * Keeps one lazily created, process-wide list of model identification fields, read from a JSON
 * document. The source is a file or URL remembered in preferences; if either preference is
 * missing, a default file beside the code location is used. Loading happens in the constructor: an
 * IOException there is logged, shown as a warning, and leaves both lists empty, which isEmpty
 * reports. loadConfigFromFile and loadFromURL can be called later to replace the contents, and
 * they record the new source in preferences only after a successful parse.
 */
package com.ibm.focus.utils;

import com.ibm.focus.app.Focus;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.PreferencesHandler;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ModelIdentificationConfiguration {
	
	private static final String MODELID_CONFIG_PATH_OR_URL = "ModelIdConfigFileOrURL";
	/**
	 * Stored as the string "true" or "false" and read back with Boolean.valueOf.
	 */
	private static final String MODELID_CONFIG_IS_FILE = "ModelIdConfigIsFile";
	
	/**
	 * fieldValuesOptions is null when the field's JSON has no "values" key, and a possibly empty
	 * list otherwise.
	 */
	public static class ModelIdentificationConfigurationField{
		private String fieldName;
		private boolean isPartOfTag;
		private boolean isMandatory;
		private List<String> fieldValuesOptions;
		
		public ModelIdentificationConfigurationField(String fieldName, boolean isPartOfTag, boolean isMandatory, List<String> fieldValuesOptions) {
			this.fieldName = fieldName;
			this.isPartOfTag = isPartOfTag;
			this.isMandatory = isMandatory;
			this.fieldValuesOptions = fieldValuesOptions;
		}

		public String getFieldName() {
			return fieldName;
		}

		public boolean isPartOfTag() {
			return isPartOfTag;
		}

		public boolean isMandatory() {
			return isMandatory;
		}
		
		public List<String> getFieldValuesOptions() {
			return fieldValuesOptions;
		}
		
	}
	
	//singleton
	private static ModelIdentificationConfiguration instance = null;
	
	/**
	 * This list and the names list run in parallel: every parsed field appends to both in the same
	 * order, and both are always cleared together.
	 */
	private List<ModelIdentificationConfigurationField> identificationConfigurationFields =  new ArrayList<ModelIdentificationConfigurationField>();
	private List<String> identificationFieldsNames =  new ArrayList<String>();

	/**
	 * The first call triggers loading, so it may read a file, make an HTTP request or show a
	 * warning dialog.
	 */
	public static ModelIdentificationConfiguration getInstance() {
		if (instance==null)
			instance = new ModelIdentificationConfiguration();
		return instance;
	}
	
	/**
	 * Only IOException is handled here. Clearing the lists drops any fields parsed before the
	 * failure.
	 */
	private ModelIdentificationConfiguration() {
		try {
			loadInitialConfiguration();
		} catch (IOException e) {
			Logger.getLogger("com.ibm.focus.utils").log(Level.WARNING, "Error while reading model identification configuration file/url: "+e.getMessage());
			GeneralExceptionHandler.showWarningMessageDialog(null, "Error reading Model Identification configuration file/url. Proceeding without model identification feature.");
			identificationConfigurationFields.clear();
			identificationFieldsNames.clear();
		}
	}
	
	private void loadInitialConfiguration() throws IOException {
		String configFileOrUrlValue = PreferencesHandler.getValue(MODELID_CONFIG_PATH_OR_URL);
		String isFileStr = PreferencesHandler.getValue(MODELID_CONFIG_IS_FILE);
		// The fallback path parses the default file directly and writes no preferences. If no such
		// file exists the configuration simply stays empty, with no error.
		if ((configFileOrUrlValue == null) || (isFileStr == null)){
			File configFile = getConfigFile();
			if (configFile == null) {
				return;
			}
			
			parseConfigFile(configFile);
		}
		else if (Boolean.valueOf(isFileStr)){
			loadConfigFromFile(configFileOrUrlValue);
		}
		else
			loadFromURL(configFileOrUrlValue);
	}

	private void parseConfigFile(File configFile) throws IOException {
		InputStream fis = null;
		try {
			fis = new FileInputStream(configFile);
			parseConfigJSONInput(fis);
		} finally {
			if (fis!=null)
				fis.close();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void parseConfigJSONInput(InputStream is) throws IOException {
		// Expects a top-level object whose "tag-fields" array holds one object per field, e.g.
		// {"tag-fields":[{"name":"team","partOfTagName":"yes"}]}.
		JSONObject mainObject = JSONObject.parse(is);	
		
		JSONArray fieldsArray = (JSONArray)mainObject.get("tag-fields");
		
		for(Object field:fieldsArray) {
			readIdentificationField((JSONObject)field);
		}
	}
	
	/**
	 * Rules: partOfTag is true only for "yes" in any case. mandatory is true for "yes", false for
	 * any other present value, and equals partOfTag when the key is absent. Example:
	 * {"name":"a","partOfTagName":"YES"} gives partOfTag true and mandatory true.
	 */
	private void readIdentificationField(JSONObject field) {
		String name = (String)field.get("name");
		String partOfTagStr = (String)field.get("partOfTagName");
		boolean partOfTag = false;
		if (partOfTagStr != null && partOfTagStr.equalsIgnoreCase("yes"))
			partOfTag = true;
		String mandatoryStr = (String)field.get("mandatory");
		boolean mandatory = false;
		if (mandatoryStr != null && mandatoryStr.equalsIgnoreCase("yes"))
			mandatory = true;
		else if (mandatoryStr != null){
			mandatory = false;
		} else {
			mandatory = partOfTag;
		}
		
		List<String> valuesOptions = readFieldValuesOptions(field);
		
		identificationConfigurationFields.add(new ModelIdentificationConfigurationField(name, partOfTag, mandatory, valuesOptions));
		identificationFieldsNames.add(name);
	}
	
	@SuppressWarnings("unchecked")
	private List<String> readFieldValuesOptions(JSONObject field) {
		Object optionsObj = field.get("values");
		if (optionsObj == null)
			return null;
		JSONArray optionsArr = (JSONArray)optionsObj;
		List<String> options = new ArrayList<String>();
		for(Object optionObj:optionsArr) {
			JSONObject option = (JSONObject)optionObj;
			String name = (String)option.get("name");
			if (!name.isEmpty())
				options.add(name);
		}
		
		return options;
	}
	
	/**
	 * Looks for modelIdentConfig.json in the directory containing the code source of the Focus
	 * class. If that location cannot be turned into a URI, the name is resolved against the
	 * working directory. Returns null unless the path is an existing regular file.
	 */
	private File getConfigFile() {
		String confFileName = null;
		try {
			File jarPath = new File(Focus.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			confFileName = new File(jarPath.getParentFile(), "modelIdentConfig.json").getAbsolutePath();
		} catch (URISyntaxException e1) {
			confFileName = "modelIdentConfig.json";
		}
		
		File confFile = new File(confFileName);
		if (!confFile.isFile())
			return null;
		
		return confFile;
	}
	
	public boolean isEmpty() {
		return identificationConfigurationFields.isEmpty();
	}
	
	public List<ModelIdentificationConfigurationField> getIdentificationConfigurationFields() {
		// Returns the internal list itself, so changes made by a caller change this configuration.
		return identificationConfigurationFields;
	}

	/**
	 * The lists are cleared before parsing, so a failing parse leaves them empty or partly filled.
	 * The exception also skips the preference update below, leaving the previous source recorded.
	 */
	public void loadConfigFromFile(String filePath) throws IOException {
		File confFile = new File(filePath);
		identificationConfigurationFields.clear();
		identificationFieldsNames.clear();
		parseConfigFile(confFile);	
		
		PreferencesHandler.setValue(MODELID_CONFIG_PATH_OR_URL, filePath);
		PreferencesHandler.setValue(MODELID_CONFIG_IS_FILE, "true");
		PreferencesHandler.savePreferences();
	}

	/**
	 * Any status other than 200 becomes an IOException after the response body is drained. The
	 * stream, response and client are closed in the finally block, and the URL is saved to
	 * preferences only when parsing succeeds.
	 */
	public void loadFromURL(String url) throws IOException {
		identificationConfigurationFields.clear();
		identificationFieldsNames.clear();
		HttpGet get = new HttpGet(url);
		CloseableHttpClient client = HttpClients.createDefault();
		CloseableHttpResponse response = null;
		InputStream responseContents = null;
		try {
			response = client.execute(get);
			if (response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK) {
				// Draining the entity before throwing lets the connection be released.
				EntityUtils.consume(response.getEntity());
				throw new IOException(String.format("Unexpected return code %d when accesing %s", response.getStatusLine().getStatusCode(),url));
			}
			responseContents = response.getEntity().getContent();
			parseConfigJSONInput(responseContents);
		} finally {
			if (responseContents != null) {
				try {
					// A close failure on the stream is ignored so it cannot replace an earlier
					// exception; the later response and client closes can still throw.
					responseContents.close();
				} catch (IOException e) {
					// Do nothing
				}
			}
			if (response != null) {
				response.close();
			}
			client.close();
		}
		
		PreferencesHandler.setValue(MODELID_CONFIG_PATH_OR_URL, url);
		PreferencesHandler.setValue(MODELID_CONFIG_IS_FILE, "false");
		PreferencesHandler.savePreferences();
		
	}

	public List<String> getIdentificationConfigurationFieldsNames() {
		return identificationFieldsNames;
	}
}

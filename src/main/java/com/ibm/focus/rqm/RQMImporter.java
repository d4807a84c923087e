/*
 * Builds Cartesian product models from data read through RQMUtils, by two public entry points.
 * importEnvironmentModel turns catalog attributes into model attributes, drops values named in
 * black-list files, adds a "non-applicable" value to each and marks it as a don't care.
 * importTersModel reads the test plan's test cases (optionally filtered by category) into a
 * leading TestCase attribute, appends the attributes and restrictions of an existing master model,
 * then turns each TER in the plan's execution work item feed into a task and writes trace and
 * mapping files to the project's RQM_DATA folder. Both calls reset warningsDuringImport, while
 * attrsWithoutValues keeps growing across calls, and both log out of rqmUtils in a finally block
 * whether or not they succeed.
 */
package com.ibm.focus.rqm;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.importer.CartesianProductImporter;
import com.ibm.focus.importer.ImporterException;
import com.ibm.focus.importer.ImporterRestrictions;
import com.ibm.focus.importer.ModelInfo;
import com.ibm.focus.importer.TriggerData;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.AttributeData;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CartesianProductRestrictions;
import com.ibm.focus.model.cp.DontCareCombinations;
import com.ibm.focus.model.tasks.Tasks;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.ILicenseHandler;
import com.ibm.focus.utils.IProgressListener;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.OperationInterruptedException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RQMImporter {

	/**
	 * Shared with the nested TERFeedReader, which logs the TERs it skips through this logger.
	 */
	private Logger logger = Logger.getLogger("com.ibm.focus.rqm");
	
	public static final String REPORT_ENVS_NAME = "Import Environments from RQM";
	public static final String REPORT_FULL_NAME = "Import All from RQM and create extended model";
	/**
	 * The one helper used for every remote read in this class; each import logs it out when it
	 * finishes.
	 */
	private final RQMUtils rqmUtils;
	
	/**
	 * Set only inside importTersModel; writeTersTraceFile and writeURLObjectMappingFile resolve
	 * their output files against it, so they must run after it is set.
	 */
	private String dirForAuxFiles;
	
	/**
	 * Minimal importer that hands precomputed, index-parallel attribute and value lists to a model
	 * project; most hooks do nothing or return null. It keeps the given lists by reference, so
	 * later changes to them are visible through its getters.
	 */
	static class RQMCPImporter implements CartesianProductImporter {

		private List<AttributeData> attributes = null;
		private List<SortedSet<String>> values = null;
		
		RQMCPImporter(List<AttributeData> attributes, List<SortedSet<String>> values) {
			this.attributes = attributes;
			this.values = values;
		}
		
		@Override
		public ModelInfo initAndGetModelInfo(File[] rootDirsOrFiles) {
			return null;
		}

		@Override
		public void verifyCompatibleInput(File[] rootDirsOrFiles)
				throws ImporterException {
			//do nothing
		}

		@Override
		public boolean prepare(File modelFile) throws ImporterException {
			//do nothing
			return true;
		}

		@Override
		public Set<String> getWarnings() {
			return null;
		}

		@Override
		public String getImporterDescription() {
			return "Import from RQM Environment";
		}

		@Override
		public List<AttributeData> getAttributes() {
			return attributes;
		}

		@Override
		public List<SortedSet<String>> getValues() {
			return values;
		}

		@Override
		public Map<String, Set<String>> getValuesDependencies(int index) {
			return null;
		}

		@Override
		public Set<String> getNegativeValues(int index) {
			return null;
		}

		@Override
		public boolean isInputOutput() {
			return false;
		}

		@Override
		public ImporterRestrictions getRestrictions() {
			return null;
		}

		/**
		 * A single interaction level of 2, used together with the one attribute group below, asks
		 * for pairwise coverage.
		 */
		@Override
		public List<Integer> getCoverageRequirementsInteractionLevels() {
			ArrayList<Integer> levels = new ArrayList<Integer>();
			levels.add(2);
			return levels;
		}

		/**
		 * One group holding every attribute name, e.g. attributes OS, Browser, DB give [[OS,
		 * Browser, DB]], so pairs are required across all attributes.
		 */
		@Override
		public List<List<String>> getCoverageRequirementsAttributesNames() {
			List<List<String>> attrNamesLists = new ArrayList<List<String>>();
			List<String> allAttrNames = new ArrayList<String>();
			for (AttributeData attr : attributes) {
				allAttrNames.add(attr.name);
			}
			attrNamesLists.add(allAttrNames);
			return attrNamesLists;
		}

		@Override
		public Map<String, List<Integer>> getAttributesValuesWeights() {
			// An empty map means no attribute values carry weights.
			return Collections.emptyMap();
		}

		@Override
		public List<TriggerData> getTriggers() {
			return null;
		}

		@Override
		public boolean needInput() {
			return false;
		}

	}

	/**
	 * 
	 * @throws IOException 
	 * @throws ErrorMessageException 
	 */
	public RQMImporter(RQMUtils.RQMDetails rqmDetails, ILicenseHandler licenseHandler, UsageReportSender.ReportMode usageReportMode) throws IOException, ErrorMessageException {
		rqmUtils = new RQMUtils(rqmDetails);
		this.licenseHandler = licenseHandler;
		this.usageReportMode = usageReportMode;
	}
	
	/**
	 * Filled by importEnvironmentModel with names of catalog attributes left with no values;
	 * nothing in this class clears it, so it accumulates across imports on the same instance.
	 */
	private Set<String> attrsWithoutValues = new HashSet<String>();
	
	/**
	 * Reset at the start of each import and set true whenever a test case or TER is skipped, so it
	 * describes only the latest import.
	 */
	private boolean warningsDuringImport;
	private final ILicenseHandler licenseHandler;
	private final UsageReportSender.ReportMode usageReportMode;
	
	
	/**
	 * Import only the environment model without the tasks.
	 * 
	 * @param fileForNewModelProject The FOCUS project that will be created after finishing the import.
	 * @param blackListFile the file containing the black list of values to ignore
	 * @return
	 * @throws IOException
	 * @throws ErrorMessageException 
	 * @throws OperationInterruptedException 
	 * @throws Tasks.IllegalRepresentationException 
	 * @throws LimitedVersionException 
	 */
	public CartesianProductModelProject importEnvironmentModel(IProgressListener progressListener, File fileForNewModelProject, File blackListFile) throws IOException, ErrorMessageException, OperationInterruptedException, Tasks.IllegalRepresentationException, LimitedVersionExceptions.LimitedVersionException{
		try {
			// Parsed before anything is read remotely, so a missing black-list file fails the
			// import with an IOException first.
			Map<String, List<String>> ignoredAttrValues = parseBlackList(blackListFile);
			List<AttributeData> attributes = new ArrayList<AttributeData>();
			List<SortedSet<String>> values = new ArrayList<SortedSet<String>>();
			warningsDuringImport = false;		
			if (progressListener != null){
				progressListener.onRefresh(String.format("Importing environment model" + "from %n RQM catalog"), "", 100, true);
			}
			RQMUtils.RQMCatalogResources rqmResources = rqmUtils.readRQMCatalogResourcesNew(progressListener);
			for (RQMUtils.RQMCatalogAttribute catAttr : rqmResources.getCatalogAttributes()){
				String rqmAttrName = catAttr.getAttributeName();
				// A TreeSet sorts the catalog values and drops duplicates before black-listed
				// values are removed.
				SortedSet<String> attrValues = new TreeSet<String>();
				attrValues.addAll(catAttr.getFocusValues());
				// The black list is keyed by the catalog attribute name, not by the converted name
				// used for the model attribute below.
				List<String> valuesToIgnore = ignoredAttrValues.get(rqmAttrName);
				if (valuesToIgnore != null){
					for (String val : valuesToIgnore ){						
						attrValues.remove(val);
					}
				}
				// An attribute whose every value was black-listed, or that had none, is left out
				// of the model and only its name is recorded.
				if (attrValues.isEmpty()){
					attrsWithoutValues.add(rqmAttrName);
					continue;
				}
				// Each kept attribute gets the extra value; e.g. {Linux, Windows} becomes {Linux,
				// Windows, non-applicable}, and addNonApplicableDontCares later excludes it from
				// tests.
				attrValues.add("non-applicable");
				AttributeData attr = new AttributeData(catAttr.getFocusAttributeName(), "", "", AttributeData.Type.STRING, AttributeData.IOType.NEITHER);
				// attributes and values are appended together so index i refers to the same
				// attribute in both lists.
				attributes.add(attr);
				values.add(attrValues);
			}
			
			RQMCPImporter importer = new RQMCPImporter(attributes, values);
			CartesianProductModelProject modelProj = null; 
			try {
				modelProj = new CartesianProductModelProject(fileForNewModelProject, importer, "", licenseHandler, usageReportMode);
			} catch (ImporterException e) {
				// RQMCPImporter never throws ImporterException, so reaching this means a broken
				// invariant rather than bad input.
				throw new AssertionError(e);
			}
			// Needs the built model's tasks and don't cares, and assumes its attributes are in the
			// same order as the lists.
			addNonApplicableDontCares(modelProj.getModel(), attributes, values);
			
			return modelProj;
		}
		finally {
			// Runs on success and on any exception, so the listener is always completed and the
			// session always ended.
			if (progressListener != null)
				progressListener.onCompletion();
			rqmUtils.logout();
		}
	}
	
	/**
	 * Each non-empty line of the black list file is the name of a file (relative to the black list file's folder)
	 * pointing to an automatically generated RQM file of attribute values.
	 * 
	 * @param blackListFile
	 * @return 
	 * @throws IOException 
	 */
	private Map<String, List<String>> parseBlackList(File blackListFile) throws IOException {
		
		// With no black-list file the result is an empty map and nothing is ignored.
		Map<String,List<String>> blackList = new HashMap<String, List<String>>();
		BufferedReader br = null;
		if (blackListFile == null)
			return blackList;
		if (!blackListFile.exists()){
			throw new IOException("The following file (containing names of files with values to be ignored) doesn't exist: " + blackListFile.getAbsolutePath());
		}
		try {
			br = new BufferedReader(new FileReader(blackListFile));
			String nextFileName = br.readLine();
			while (nextFileName != null){
				String name = nextFileName.trim();
				if (!name.isEmpty()){
					// Each listed name is resolved relative to the folder that contains the
					// black-list file; blank lines are skipped.
					File file = new File(blackListFile.getParentFile(), name);
					if (!file.exists()){
						throw new IOException("The following file containing attribute values to be ignored doesn't exist: " + file.getAbsolutePath());
					}
					Map<String, List<String>> ignoredAttrValues = getBlackListForOneAttribute(file);
					// Entries are keyed by attribute name, so a later file for the same attribute
					// replaces the earlier list instead of merging with it.
					blackList.putAll(ignoredAttrValues);
				}
				nextFileName = br.readLine();
			}
			return blackList;
		}		
		finally {
		    if (br != null)
		    	br.close();
		}		
	}


	private Map<String, List<String>> getBlackListForOneAttribute(File file)
			throws IOException {
		Map<String, List<String>> blackList = new HashMap<String, List<String>>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String attrName = null;
			String line = br.readLine(); //this line is a header for the file - name of the attribute
			int lineNumber = 1;
			if (line == null){
				return blackList;
			}
			attrName = extractLegacyFromCSVFile(line, file.getName(),lineNumber);
			line = br.readLine();
			lineNumber++;
			// A file with only the attribute-name line yields no entry.
			if (line == null){
				return blackList;
			}
			line = br.readLine(); // the second line is a header for the values column
			List<String> legacyValues = new ArrayList<String>();			
			while (line != null){
				lineNumber++;
				// lineNumber counts from 3 here, matching the physical line used in error
				// messages.
				legacyValues.add(extractLegacyFromCSVFile(line, file.getName(),lineNumber));
				line = br.readLine();
			}
			// An attribute with a header but no values is not added, so nothing is removed for it.
			if (! legacyValues.isEmpty()){
				blackList.put(attrName, legacyValues);
			}
			return blackList;
		}		
		finally {
		    if (br != null)
		    	br.close();
		}			
	}

	/**
	 * This method extracts the first comma separated field of a line in the RQM auto generated file,
	 * without surrounding quotes.
	 * @param line
	 * @param fileName 
	 * @param lineNumber 
	 * @return the first field of the line
	 * @throws IOException 
	 */
	private String extractLegacyFromCSVFile(String line, String fileName, int lineNumber) throws IOException {
		// Rejects a line with no comma and also one whose comma is first (empty first field), both
		// with an IOException naming the line and file.
		int ind = line.indexOf(',');
		if (ind <= 0){
			throw new IOException(String.format("Unexpected file format at line %d in file %s", lineNumber, fileName));
		}
		String val = line.substring(0, ind);
		// Quotes are stripped only when present at both ends, e.g. "\"Linux\",3" gives Linux while
		// "Linux,3" is returned as is.
		if (val.startsWith("\"") && val.endsWith("\"")){
			val = val.substring(1,val.length()-1);
		}
		return val;
	}
	

	/**
	 * 
	 * @param progressListener
	 * @param fileForNewModelProject
	 * @param masterModelFile Existing master environment model file.
	 * @return
	 * @throws IOException
	 * @throws ErrorMessageException
	 * @throws OperationInterruptedException
	 * @throws InvalidFileException
	 * @throws Tasks.IllegalRepresentationException 
	 * @throws LimitedVersionException 
	 */
	public CartesianProductModelProject importTersModel(IProgressListener progressListener,
			File fileForNewModelProject, File masterModelFile, Map<String,Set<String>> categoriesFilter, boolean isAndCondition)
							throws IOException, ErrorMessageException, OperationInterruptedException, InvalidFileException, Tasks.IllegalRepresentationException, LimitedVersionExceptions.LimitedVersionException {
		try {
			List<AttributeData> attributes = new ArrayList<AttributeData>();
			List<SortedSet<String>> values = new ArrayList<SortedSet<String>>();
			warningsDuringImport = false;
			if (progressListener != null){
				progressListener.onRefresh(String.format("Reading RQM catalog"), "", 100, true);
			}
			rqmUtils.readRQMCatalogResourcesNew(progressListener); 
			if (progressListener != null){
				progressListener.onRefresh(String.format("Extending environment model %n to TERs model"), "", 100, true);
			}
			// The master model is loaded from its file; its attributes and restrictions are copied
			// into the new model below.
			CartesianProductModel masterModel = new CartesianProductModel(null, masterModelFile, false, licenseHandler, usageReportMode);
			CartesianProductModelProject modelProj = new CartesianProductModelProject(fileForNewModelProject, true, licenseHandler, usageReportMode);
			// The RQM_DATA folder is created and its path stored before importTestCases, which
			// writes rqm_tcmap.txt into it.
			modelProj.createAndGetArtifactSubFolder(CartesianProductModelProject.ModelProjectArtifactType.RQM_DATA);
			dirForAuxFiles = modelProj.getArtifactSubFolderPath(CartesianProductModelProject.ModelProjectArtifactType.RQM_DATA);
			// Inserts the TestCase attribute at index 0 of both lists, so it precedes the master
			// attributes appended next.
			Map<String, String> testCases = importTestCases(progressListener, attributes, values, categoriesFilter, isAndCondition);
			for (int i=0 ; i < masterModel.getAttributes().size(); i++) {
				Attribute envAttr = masterModel.getAttributes().get(i);
				SortedSet<String> attrValues = new TreeSet<String>();
				// Master values are copied as they are and no "non-applicable" is added here; only
				// master attributes that already contain that value get a don't care below.
				attrValues.addAll(envAttr.getSetOfValues());
				AttributeData attrData = new AttributeData(envAttr.getName(), "", "", AttributeData.Type.STRING, AttributeData.IOType.NEITHER);
				attributes.add(attrData);
				values.add(attrValues);
			}
			
			RQMCPImporter importer = new RQMCPImporter(attributes, values);
			CartesianProductModel model = null;
			try {
				// Replaces the project's model with one built from the TestCase plus master
				// attribute lists.
				modelProj.overrideModelFromImporter(importer, "");
				model = modelProj.getModel();
			} catch (ImporterException e) {
				throw new AssertionError(e); //we never throw ImporterException from our importer instance, so we should never get it from model project
			}
			
			model.setAuxDataFilesFolderPath(dirForAuxFiles);
			
			// Must follow overrideModelFromImporter, because it writes into the restrictions of
			// the newly built model.
			copyRestrictionsFromMasterModel(model, masterModel);
						
			addNonApplicableDontCares(model, attributes, values);
			// Runs last, because turning TERs into tasks needs the final model's attributes and
			// the href-to-name map of test cases.
			importTERsData(progressListener, model, testCases);
			
			return modelProj;
		}
		finally {
			if (progressListener != null)
				progressListener.onCompletion();
			rqmUtils.logout();
		}
	}


	private void copyRestrictionsFromMasterModel(CartesianProductModel model,
			CartesianProductModel masterModel) {
		// A fresh restrictions object of the new model is filled by merging the master's
		// restrictions into it.
		CartesianProductRestrictions newRestrictions = (CartesianProductRestrictions)model.newRestrictions();
		try {
			newRestrictions.merge(masterModel.getRestrictions(), null);
		} catch (LimitedVersionExceptions.LimitedVersionException e) {
			//we should have the capacity for master model restrictions
			throw new AssertionError();
		}
	}

	private Map<String, String> importTestCases(IProgressListener progressListener, List<AttributeData> attributes,
			List<SortedSet<String>> values, Map<String,Set<String>> categoriesFilter, boolean isAndCondition) throws ClientProtocolException,
			OperationInterruptedException, IOException {
		Map<String, String> testCases = readTestCases(progressListener, categoriesFilter, isAndCondition);
		SortedSet<String> testCasesNames = new TreeSet<String>();
		testCasesNames.addAll(testCases.values());
		// Values are the sorted distinct names, so two test cases whose normalized titles match
		// become one value.
		AttributeData attr = new AttributeData("TestCase", "", "", AttributeData.Type.STRING, AttributeData.IOType.NEITHER);
		attributes.add(0,attr);
		values.add(0,testCasesNames);
		// Each line of the file is "<name> <href>", letting a test case value be traced back to
		// its href.
		writeURLObjectMappingFile("rqm_tcmap.txt", testCases);
		return testCases;
	}


	private void importTERsData(IProgressListener progressListener,
			CartesianProductModel model, Map<String, String> testCases)
			throws IOException, OperationInterruptedException {
		if (progressListener != null){
			progressListener.onRefresh("Importing TERs from RQM", "", 100, true);
		}
		
		// The reader looks up each TER's test case by href in testCases, so only test cases kept
		// by readTestCases can produce tasks.
		TERFeedReader terReader = new TERFeedReader(model, testCases);
		terReader.readFeedToResourceMap(progressListener);
		
		// The TER map is read only after the whole feed has been consumed by
		// readFeedToResourceMap.
		Map<Task, String> ters = terReader.getTers();
		ArrayList<String> attrNames = model.getAttributes().getNames();
		writeTersTraceFile(ters.keySet(), attrNames);
		// Each line here is "<TER URL> <task text>", the reverse order of rqm_tcmap.txt, because
		// writeURLObjectMappingFile writes map value then key.
		writeURLObjectMappingFile("rqm_termap.txt", ters);
	}

	/**
	 * Feed reader for "executionworkitem" resources that turns each TER's test case and
	 * configuration into a task of the model and collects them with their URLs.
	 */
	private class TERFeedReader extends RQMUtils.RQMResourceFeedReader {

		private Map<Task, String> ters = new HashMap<Task, String>();
		/**
		 * Caches each configuration href's attribute map, including null after a failed read, so
		 * every configuration is fetched at most once.
		 */
		private Map<String,Map<String,String>> testEnvsReadByURL = new HashMap<String, Map<String,String>>();
		private CartesianProductModel model = null; 
		private Map<String, String> testCaseNamesByURL = null;

		protected TERFeedReader(CartesianProductModel model, Map<String, String> testCaseNamesByURL) {
			super("executionworkitem", "test plan TERs", rqmUtils);
			this.model = model;
			this.testCaseNamesByURL = testCaseNamesByURL;
		}


		@Override
		protected void parseResourceNode(Node terNode, String terURL,
				String title) throws IOException {
			String testCaseName = null;
			Map<String,String> terAttrsValues = null;
			NodeList childNodes = terNode.getChildNodes();
			for (int j = 0; j < childNodes.getLength(); j++) {
				Node childNode = childNodes.item(j);
				// Node names are matched with contains, so prefixed element names such as
				// "x:testcase" also match.
				if (childNode.getNodeName().contains("testcase")) {
					NamedNodeMap nodesMap = childNode.getAttributes();
					String href = nodesMap.getNamedItem("href")
							.getNodeValue();
					// Null when the test case was filtered out or unreadable in readTestCases,
					// which makes this TER be skipped below.
					testCaseName = testCaseNamesByURL.get(href);				
				} else if (childNode.getNodeName().contains("configuration")) {
					NamedNodeMap nodesMap = childNode.getAttributes();
					String href = nodesMap.getNamedItem("href")
							.getNodeValue();
					// The cached map object is shared by every TER using this configuration, so
					// the TestCase entry put into it below is overwritten for each TER.
					if (testEnvsReadByURL.containsKey(href)){
						terAttrsValues = testEnvsReadByURL.get(href);
					}
					else{
						try {
							// A failed read leaves terAttrsValues null, and that null is cached so
							// the same href is not requested again.
							terAttrsValues = readTestEnvironment(href);
						} catch (IOException e) {
							//ignore, we should handle null map again when it is put on testEnvsReadByURL.
						}							
						testEnvsReadByURL.put(href, terAttrsValues);
					}
				}
			}
			if ((terAttrsValues == null) ||(testCaseName == null)){
				// When both parts are missing, the message names only the test case.
				final String warnMsg = String.format("TER ignored - %s is missing or invalid (for test plan) in TER %s", (testCaseName == null? "Test case" : "Configuration"), terURL);
				logger.log(Level.WARNING, warnMsg);
				warningsDuringImport = true;	
				return;
			} else{
				// The key must equal the name of the TestCase attribute created in importTestCases
				// for the task conversion to find it.
				terAttrsValues.put("TestCase", testCaseName);
			}
			Task terTask = null;
			try {
				// Either conversion failure skips only this TER with a warning; the feed keeps
				// being read.
				terTask = rqmUtils.terOrEnvToTask(terAttrsValues, model);
			} catch (ErrorMessageException e) {
				logger.log(Level.WARNING, "TER ignored - TER contains invalid values for either test case or configuration - " + terURL +
						"\n" + e.getMessage());
				warningsDuringImport = true;	
				return;
			} catch (Tasks.IllegalRepresentationException e) {
				logger.log(Level.WARNING, "TER ignored - TER contains invalid values for either test case or configuration - " + terURL +
						"\n" + e.getMessage());
				warningsDuringImport = true;	
				return;
			}
			if (terTask != null){
				ters.put(terTask, terURL);
			}
		}


		/**
		 * This method reads the environment XML at the given href and converts it to a map of attribute names and values.
		 * 
		 * @param href
		 * @return environment attributes map, or null if the environment could not be read
		 * @throws ClientProtocolException
		 * @throws IOException
		 */
		private Map<String,String> readTestEnvironment(String href) throws ClientProtocolException, IOException {
			// A null document is passed on as null, which parseResourceNode treats as an invalid
			// configuration.
			Document doc = rqmUtils.readRQMObject(href, "test environment", false, false);
			if (doc == null)
				return null;
			Element configurationNode = doc.getDocumentElement();
			return rqmUtils.parseConfigurationNodeAttributes(configurationNode);	
		}
		
		@Override
		protected String buildInitialFeedUrl() throws IOException {
			String testPlanUrl = rqmUtils.getTestPlanUrl();
			//The condition of url request is testplan[TEST_PLAN_URL]
			String encodedCondPrefStr = URLEncoder.encode("(*|testplan[@href='", "UTF-8");
			String encodedCondPostStr = URLEncoder.encode("'])", "UTF-8");
			String encodedCondStr = encodedCondPrefStr + URLEncoder.encode(testPlanUrl, "UTF-8") + encodedCondPostStr;
						
			return rqmUtils.getRqmResourcesUrlPrefix() + "executionworkitem?fields=feed/entry/content/executionworkitem/" + encodedCondStr;
		}

		Map<Task, String> getTers() {
			return ters;
		}

	}


	private Map<String, String> readTestCases(IProgressListener progressListener, 
			Map<String,Set<String>> categoriesFilter, boolean isAndCondition) throws OperationInterruptedException,
			ClientProtocolException, IOException {
		Map<String,String> testCases = new HashMap<String, String>();
		
		if (progressListener != null){
			progressListener.onProgressUpdated(10, "Retrieving the RQM test plan");
		}
		// Test cases are taken only from the first "content" element's first child named like
		// "testplan"; without one the import fails with an IOException.
		String testPlanUrl = rqmUtils.buildTestPlanFeedUrl();
		Document doc = rqmUtils.readRQMObject(testPlanUrl, "test plan", false, true);

		if (progressListener != null){
			progressListener.onRefresh("Importing the test plan test cases", "", 100, true);
		}
		
		Element feedElement = doc.getDocumentElement();
		Node contentNode = feedElement.getElementsByTagName("content").item(0);
		Node testPlanNode = contentNode.getFirstChild();
		while (testPlanNode != null && !testPlanNode.getNodeName().contains("testplan")){
			testPlanNode = testPlanNode.getNextSibling();
		}
		if (testPlanNode == null){
			throw new IOException("No testPlan node in test plan feed");
		}
		NodeList testCaseNodes = testPlanNode.getChildNodes();
		int currentProgress = 0;
		if (progressListener != null) {
			// The maximum counts every child node, including non-test-case nodes such as text,
			// since progress is advanced once per child.
			int numNodes = testCaseNodes.getLength();
			progressListener.onMaximumUpdated(numNodes);
		}
		for (int i=0; i < testCaseNodes.getLength(); i++) {
			// Cancellation is checked before each child, so a cancel stops the import between
			// remote reads.
			if (progressListener != null && progressListener.isCanceled()){
				throw new OperationInterruptedException("User interrupted operation");
			}
			Node testCaseNode = testCaseNodes.item(i);
			if (progressListener != null) {
				currentProgress++;
				progressListener.onProgressUpdated(currentProgress);
			}
			if (testCaseNode.getNodeName().contains("testcase")) {
				NamedNodeMap nodesMap = testCaseNode.getAttributes();
				String href = nodesMap.getNamedItem("href")
						.getNodeValue();
				// A null name means unreadable, untitled or filtered out; the href is logged and
				// left out of the map.
				String name = readTestCaseNameIfNotFiltered(href, categoriesFilter, isAndCondition);
				if (name == null){
					logger.log(Level.WARNING,"Test case does not exist or has been filtered out " + href);
					warningsDuringImport = true;
				} else {
					// Keyed by href so TERFeedReader can find the name from the testcase href
					// inside each TER.
					testCases.put(href, name);
				}
			}
		}
		return testCases;
	}


	/**
	 * This method returns the name of test case with the given href 
	 * only if categoriesFilter is empty OR
	 * the test case categories match categoriesFilter (every filter value under AND condition, at least one under OR condition).
	 * 
	 * @param href
	 * @param categoriesFilter
	 * @return null if the test case could not be read, has no title or is filtered out
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private String readTestCaseNameIfNotFiltered(String href, Map<String,Set<String>> categoriesFilter, boolean isAndCondition) throws ClientProtocolException, IOException {
		Document doc = rqmUtils.readRQMObject(href, "test case", false, false);
		if (doc == null)
			return null;
		Element testCaseNode = doc.getDocumentElement();
		NodeList childNodes = testCaseNode.getChildNodes();
		String title = null;
		for (int j = 0; j < childNodes.getLength(); j++) {
			Node childNode = childNodes.item(j);
			// The first child named like "title" supplies the name, taken from its first child's
			// text.
			if (childNode.getNodeName().contains("title")) {
				title = childNode.getFirstChild().getNodeValue();
				break;
			} 
		}
		if (title == null){
			return null;
		} else {
			// Untitled test cases are rejected before the filter is checked.
			if (filterOutTestCase(testCaseNode,categoriesFilter,isAndCondition)){
				return null;
			} else {
				return RQMUtils.RQMCatalogAttribute.rqmValueToFocusValue(title); //normalize values so that they won't contain special characters.
			}
		}
	}


	/**
	 * Returns true when the test case should be dropped. An empty filter keeps everything;
	 * otherwise the test case's category elements are grouped as term to set of values and checked
	 * against each filter category, under AND or OR.
	 */
	private boolean filterOutTestCase(Element testCaseNode, Map<String, Set<String>> categoriesFilter, boolean isAndCondition) {
		if (categoriesFilter.isEmpty()){
			return false;
		}
		Map<String, Set<String>> testCaseCatValues = new HashMap<String, Set<String>>();
		NodeList childNodes = testCaseNode.getChildNodes();
		for (int j = 0; j < childNodes.getLength(); j++) {
			Node childNode = childNodes.item(j);
			if (childNode.getNodeName().contains("category")) {
				NamedNodeMap nodesMap = childNode.getAttributes();
				String catName = nodesMap.getNamedItem("term")
						.getNodeValue();
				String catVal = nodesMap.getNamedItem("value")
						.getNodeValue();
				Set<String> catValues = testCaseCatValues.get(catName);
				if (catValues == null){
					catValues = new HashSet<String>();
					testCaseCatValues.put(catName, catValues);
				}
				catValues.add(catVal);
			}
		}
		//iterating over categories in filter
		boolean atLeastOneFound = false;
		for (Map.Entry<String, Set<String>> filterEntry : categoriesFilter.entrySet()){
			String filterCatName = filterEntry.getKey();
			Set<String> filterCatValues = filterEntry.getValue();
			Set<String> tcCatValues = testCaseCatValues.get(filterCatName);
			// Under AND a missing category drops the test case at once; under OR that category
			// simply cannot contribute a match.
			if (tcCatValues == null){
				if (isAndCondition){
					return true; // test case lacks the filter category - filtered out
				}
				else {
					//Nothing was found so far in OR condition.
					continue;
				}
			}
			//Test case category contains an entry for filter category
			for (String filterVal : filterCatValues){
				boolean filterValFoundInTC = false;
				//checking that filterVal found in test case category
				for (String tcVal : tcCatValues){
					// Matching is by substring, e.g. filter value High matches a test case value
					// Very High.
					if (tcVal.contains(filterVal)){
						filterValFoundInTC = true;
						break;
					}
				}
				if (filterValFoundInTC){
					atLeastOneFound = true;
					if (! isAndCondition){
						// Under OR the first matching value keeps the test case.
						return false; //OR condition is satisfied (no filtering out)
					}
				} else {
					//not found.
					if (isAndCondition){
						// Under AND any filter value with no matching test case value drops it.
						return true; // AND condition not satisfied for the given filter value - test case filtered out.
					} else {
						//in OR condition, we'll continue iterating and looking for matching value.
					}
				}
			}		
		}
		// Reached under OR when nothing matched, so it is dropped; under AND it is dropped only if
		// no value was checked, e.g. when every filter category has an empty value set.
		return (!atLeastOneFound);
	}

	/**
	 * This method adds dont cares so that no task contains a "non-applicable" value.
	 * Alternatively, it would be better to alter the model so that no attribute contains a "non-applicable" value,
	 * but this would create complications around editing the model.
	 * @param model
	 * @param attributes
	 * @param values
	 * @throws Tasks.IllegalRepresentationException
	 * @throws LimitedVersionException
	 * @throws ErrorMessageException
	 */
	private void addNonApplicableDontCares(CartesianProductModel model, List<AttributeData> attributes, List<SortedSet<String>> values) throws Tasks.IllegalRepresentationException, LimitedVersionExceptions.LimitedVersionException, ErrorMessageException {
		// For each attribute whose value set holds "non-applicable", generates a one-value task
		// for that attribute index and adds it as a don't care, e.g. attributes OS and Browser
		// both holding it give two single-attribute combinations. The tuple and indices array are
		// reused for each attribute.
		DontCareCombinations dontCares = model.getDontCares();
		Tasks.TaskGenerator<? extends Task> taskGen = model.getTasks().getTaskGenerator();
		ArrayList<String> tuple = new ArrayList<String>(1);
		tuple.add("non-applicable");
		int [] indices = new int[1];
		for (int i=0; i < attributes.size(); i++){
			if (values.get(i).contains("non-applicable")){
				indices[0] = i;
				Task attrTask = taskGen.generateTask(tuple, indices);
				dontCares.addValueCombinations(Arrays.asList(i), Arrays.asList(attrTask));
			}
		}
	}


	private void writeTersTraceFile(Set<Task> terTasks, ArrayList<String> attrNames) throws IOException {
		String traceFileName = "rqmters.trace";
		File dirFile = new File(dirForAuxFiles);
		File csvFile = new File(dirFile, traceFileName);
		BufferedWriter bw = null;
		try{
			bw = new BufferedWriter(new FileWriter(csvFile));
			// Header line has the form <traceHeader=TestCase,OS,...>; attrNames.get(0) needs at
			// least one attribute, which the TestCase attribute provides here.
			bw.write(String.format("<traceHeader=%s",attrNames.get(0)));
			for (int i=1; i < attrNames.size(); i++){
				bw.write(String.format(",%s",attrNames.get(i)));
			}
			bw.write(">");
			bw.newLine();
			// Each task is written as its values each followed by a space, in the iteration order
			// of the key set.
			for (Task ter : terTasks){
				for (int j=0; j < ter.size(); j++){
					bw.write(String.format("%s ", ter.getValueAt(j)));
				}
				bw.newLine();
			}
		}		
		finally {
		    // A failing flush is ignored, but close can still throw an IOException to the caller.
		    if (bw != null) {
		    	try {
		    		bw.flush();
		    	}
		    	catch (Exception e) {}
		    	bw.close();
		    }		    
		}
		
	}


	private void writeURLObjectMappingFile(String fileName, Map<? extends Object,String> objectToURLMap) throws IOException {
		File dirFile = new File(dirForAuxFiles);
		File mapFile = new File(dirFile, fileName);
		BufferedWriter bw = null;
		try{
			bw = new BufferedWriter(new FileWriter(mapFile));
			for (Map.Entry<? extends Object,String> entry: objectToURLMap.entrySet()){
				// Writes map value then key, so line order depends on which side of the map holds
				// the URL.
				bw.write(entry.getValue() + " " + entry.getKey().toString());
				bw.newLine();
			}
		}		
		finally {
		    if (bw != null) {
		    	try {
		    		bw.flush();
		    	}
		    	catch (Exception e) {}
		    	bw.close();
		    }		    
		}
	}
	
	
	
	/**
	 * Returns the live set, so callers see and can change the importer's own collection.
	 */
	public Set<String> getAttrsWithoutValues() {
		return attrsWithoutValues ;
	}
	
	/**
	 * Reflects only the most recent import, since each import clears it first.
	 */
	public boolean isWarningsDuringImport(){
		return warningsDuringImport;
	}
}

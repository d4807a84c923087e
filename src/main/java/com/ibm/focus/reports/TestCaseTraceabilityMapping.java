/*
 * Turns a test plan into feature-file text, posts it to a remote test-case service over HTTPS, and
 * records the IDs the service assigns. Good-path tasks come first and bad-path tasks after them,
 * and the index where bad-path tasks start is passed to the model's decoration to build the text.
 * A 200 reply is parsed for one ID per task. Those IDs are written into a CSV mapping file next to
 * each task's attribute values, and only after that is the feature file itself saved. The HTTP
 * client, response and response stream are closed in finally whatever happens.
 */
package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject.ModelProjectArtifactType;
import com.ibm.focus.model.cp.decoration.CucumberDecoration.CucumberDecorationInfo;
import com.ibm.focus.utils.FileUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class TestCaseTraceabilityMapping
{
	/**
	 * The mapping file name is the feature file name plus this suffix, e.g. "login.feature" gives
	 * "login.feature.almmapping.csv".
	 */
	private static final String ALM_MAPPING_FILE_SUFFIX = ".almmapping.csv";
	private static final String ALMID_COLUMN_NAME = "ALMID";
	
	/**
	 * Values used only to build the request URL in buildLoadFeatureToALMURL, and the token sent as
	 * a request header in preparePostRequest.
	 */
	public static class ALMConnectionParameters
	{
		private String hostName;
		private String port;
		private String clientName;
		private String clientApplicationName;
		private String userName;
		private String token;
		
		public ALMConnectionParameters(String hostName, String port, String clientName, String clientApplicationName, String userName, String token)
		{
			this.hostName = hostName;
			this.port = port;
			this.clientName = clientName;
			this.clientApplicationName = clientApplicationName;
			this.userName = userName;
			this.token = token;
		}
	}
	
	public void createTestCasesToALMMapping(ALMConnectionParameters almConnectionParams, List<Task> goodPathSolution, List<Task> badPathSolution, String featureFileName, CartesianProductModel model) throws IOException, ErrorMessageException
	
	{
		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		InputStream responseContents = null;
		try
		{
			List<Task> allTestplanTasks = new ArrayList<>();
			// Null solutions count as empty lists, so either path may be missing.
			if (goodPathSolution != null)
			{
				allTestplanTasks.addAll(goodPathSolution);
			}
			// Equals the number of good-path tasks, e.g. three good and two bad tasks give indexes
			// 0 to 2 for good, 3 and 4 for bad, and a value of 3.
			int firstBadPathIndex = allTestplanTasks.size();
			if (badPathSolution != null)
			{
				allTestplanTasks.addAll(badPathSolution);
			}
			
			String featureFileContents = getFeatureFileContents(model, allTestplanTasks, firstBadPathIndex);
			
			String url = buildLoadFeatureToALMURL(almConnectionParams, featureFileName);
			
			HttpPost post = preparePostRequest(url, almConnectionParams.token, featureFileContents);
					
			client = HttpClients.createDefault();
			response = client.execute(post);
			// On any status other than 200 the body is consumed and an IOException carrying the
			// code and URL is thrown, so no files are written.
			if (response.getStatusLine().getStatusCode() != 200)
			{
				EntityUtils.consume(response.getEntity());
				throw new IOException(String.format("Failed to load feature file to ALM. Unexpected return code %d when accesing %s", response.getStatusLine().getStatusCode(), url));
			}
			
			responseContents = response.getEntity().getContent();
			// IDs are matched to tasks by position, so the reply's order must follow
			// allTestplanTasks.
			List<String> testPlanALMIds = parseLoadFeatureResponse(responseContents);
			// The mapping file is written first; if it fails, the feature file is not saved
			// either.
			writeALMMappingFile(model, featureFileName, allTestplanTasks, testPlanALMIds);
			writeFeatureFile(model, featureFileName, featureFileContents);
			
			
			
			
		}
		finally
		{
			if (responseContents != null)
			{
				try
				{
					responseContents.close();
				} catch (IOException e)
				{
				}
			}
			if (response != null)
			{
				response.close();
			}
			
			if (client != null)
			{
				client.close();
			}
		}
	}

	
	private void writeFeatureFile(CartesianProductModel model, String featureFileName, String featureFileContents) throws IOException
	{
		// Uses getArtifactSubFolder rather than the creating variant; it runs after
		// writeALMMappingFile, which has called createAndGetArtifactSubFolder for the same folder.
		File featureFile = new File(model.getParentProject().getArtifactSubFolder(ModelProjectArtifactType.FEATURE_FILES),featureFileName);
		BufferedWriter writer = null;
		try
		{
			writer = new BufferedWriter(new FileWriter(featureFile));
			
			writer.write(featureFileContents);	
			writer.flush();
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.flush();
					writer.close();
				}
				catch(Exception e)
				{					
				}
			}
		}
	}
	
	private String getFeatureFileContents(CartesianProductModel model, List<Task> allTestplanTasks, int firstBadPathIndex)
	{
		// The decoration receives all tasks, the bad-path start index, and per-task requirement
		// strings and rankings. The cast throws ClassCastException if the model's decoration
		// returns another info type.
		CucumberDecorationInfo decInfo = (CucumberDecorationInfo)model.getDecoration().processTestPlan(allTestplanTasks, null, firstBadPathIndex, model.getRequirementsTraceability().computeRequirementsStrings(allTestplanTasks), model.getRequirementsTraceability().computeRankings(allTestplanTasks));
		StringBuilder sb = new StringBuilder();
		String modelTagString = model.getModelTagForCucumber(); 
		// The model tag line goes first and only when it is non-empty.
		if (modelTagString != null && !modelTagString.isEmpty())
		{
			sb.append(modelTagString);
			// Uses the platform line separator, so the text and the posted bytes differ between
			// operating systems.
			sb.append(System.getProperty("line.separator"));
		}
		for (String description :  decInfo.getDescriptions())
		{
			sb.append(description);
			sb.append(System.getProperty("line.separator"));
		}
		
		return sb.toString();
	}
	
	private void writeALMMappingFile(CartesianProductModel model, String featureFileName, List<Task> testplan, List<String> testPlanALMIds) throws IOException, ErrorMessageException
	{
		File featuresFolder = model.getParentProject().createAndGetArtifactSubFolder(ModelProjectArtifactType.FEATURE_FILES);
		File mappingFile = new File(featuresFolder,featureFileName + ALM_MAPPING_FILE_SUFFIX);
		BufferedWriter writer = null;
		try
		{
			writer = new BufferedWriter(new FileWriter(mappingFile));
			
			// The byte order mark precedes the header row.
			FileUtil.writeByteOrderMark(writer);
			
			// Header: the ID column, then every attribute name of the model.
			FileUtil.writeCSVFieldDelimited(writer, ALMID_COLUMN_NAME, false);
			for (String attrName : model.getAttributes().getNames())
			{
				FileUtil.writeCSVFieldDelimited(writer, attrName, false);
			}
			writer.newLine();
			
			for (int row = 0; row < testplan.size(); row++)
			{
				Task rowTask = testplan.get(row);
				// Throws IndexOutOfBoundsException if the reply held fewer IDs than there are
				// tasks.
				String taskALMID = testPlanALMIds.get(row);
				FileUtil.writeCSVFieldDelimited(writer, taskALMID, false);
				
				// Task values are written by position, so cell j lines up with the j-th attribute
				// name in the header.
				for (int j = 0; j < rowTask.size(); j++)
				{
					String val = rowTask.getValueAt(j);
					FileUtil.writeCSVFieldDelimited(writer, val,false);
				}
				writer.newLine();
			}
			writer.flush();
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch(Exception e)
				{					
				}
			}
		}
	}

	private List<String> parseLoadFeatureResponse(InputStream responseContents) throws IOException
	{
		List<String> ids = new ArrayList<>();
		// Expects an object whose "objs" array holds objects with a string "id". A missing "objs"
		// gives null and fails in the loop.
		JSONObject mainObject = JSONObject.parse(responseContents);
		JSONArray objsArray = (JSONArray) mainObject.get("objs");
		for (Object obj : objsArray)
		{
			JSONObject jsonObj = (JSONObject) obj;
			ids.add((String)jsonObj.get("id"));
		}
		return ids;
	}

	private HttpPost preparePostRequest(String url, String token, String featureFileContents) throws UnsupportedEncodingException
	{
		// Base64 output has no quotes or backslashes, so it can be placed directly inside the JSON
		// string literal below without escaping.
		String featureFileContentsEncoded = new String(Base64.encodeBase64(featureFileContents.getBytes()));
		
		HttpPost post = new HttpPost(url);
		post.addHeader("accept","application/json");
		post.addHeader("token",token);
		post.addHeader("Content-Type","application/json");
		
		// Example: contents "abc" produce the body {"featurefilecontents": "YWJj"}.
		String postContents = "{\"featurefilecontents\": \"" + featureFileContentsEncoded + "\"}";
		StringEntity contentsEntity = new StringEntity(postContents);
		contentsEntity.setContentType("application/json");
		post.setEntity(contentsEntity);
		return post;
	}
	
	private String buildLoadFeatureToALMURL(ALMConnectionParameters almConnectionParams, String featureFileName)
	{
		// Host and port are inserted as given. The other segments are percent-encoded, e.g. client
		// name "My Client" becomes My%20Client in the path.
		return "https://" + almConnectionParams.hostName + ":" + almConnectionParams.port + "/gtia/ignite/tooladapter/" + encodePathSegment(almConnectionParams.clientName) + "/" + encodePathSegment(almConnectionParams.clientApplicationName) + "/" + encodePathSegment(almConnectionParams.userName) + "/testcases/" + encodePathSegment(featureFileName) + "/load";
	}

	private static String encodePathSegment(String segment)
	{
		try
		{
			// URLEncoder uses form encoding, where a space becomes "+", so "+" is turned into %20
			// for a path segment. A literal "+" in the input was already encoded as %2B, so it is
			// not affected.
			return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			throw new IllegalStateException(e);
		}
	}

}

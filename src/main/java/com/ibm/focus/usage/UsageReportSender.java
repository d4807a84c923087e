package com.ibm.focus.usage;

import com.ibm.contest.shared.UsageReporterThread;
import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.gui.utils.UsageUtils;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.reports.TestPlanAlternatives;
import com.ibm.focus.utils.Registry;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class UsageReportSender sends usage reports to the usage server.
 */
public class UsageReportSender {
	/**
	 * The report modes.
	 */
	public static class ReportMode {

		/** The mode. */
		private String mode;

		/** The Graphical user interface mode. */
		public static final ReportMode GUI = new ReportMode("GUI");

		/** The API mode. */
		public static final ReportMode API = new ReportMode("API");

		/** The the Graphical user interface mode in educational license. */
		public static final ReportMode EDU_GUI = new ReportMode("EDU_GUI");

		/** The the Web user interface mode in educational license. */
		public static final ReportMode EDU_WEB = new ReportMode("EDU_WEB");

		/** The Web user interface mode. */
		public static final ReportMode WEB = new ReportMode("WEB");

		/** The undefined mode. */
		public static final ReportMode UNDEFINED = new ReportMode("UNDEFINED");

		/**
		 * Instantiates a new report mode with string representation.
		 * 
		 * @param mode the mode string.
		 */
		protected ReportMode(String mode) {
			// This string is what toString returns and what reports send as the "mode" value.
			this.mode = mode;
		}

		/**
		 * Gets the string representation.
		 * 
		 * @return the string representation.
		 */
		@Override
		public String toString() {
			return mode;
		}
	}

	/**
	 * Send a report.
	 * 
	 * @param name the name of the report.
	 * @param model for which the report is generated.
	 */
	public static void sendReport(String name, Model model) {
		Map<String, String> usageParams = new HashMap<String, String>();

		String userName, mode, modelPath, usageTargetType;
		// A null model means a report not tied to a model: user, mode and target come from the
		// registry's license handler, and modelPath is sent as an empty string.
		if (model == null) {
			// report without target model
			userName = Registry.getLicenseHandler().getUserName();
			mode = UsageUtils.getGUIUsageReportMode(Registry.getLicenseHandler()).toString();
			modelPath = "";
			usageTargetType = Registry.getLicenseHandler().getUsageReportTarget().toString();
		} else {
			// report with target model
			userName = model.getLicenseHandler().getUserName();
			mode = model.getUsageReportMode().toString();
			// The model is identified on the server by the absolute path derived with the ".model"
			// suffix.
			modelPath = model.getDerivativePath(".model").getAbsolutePath();
			usageTargetType = model.getLicenseHandler().getUsageReportTarget().toString();
		}

		usageParams.put("userName", userName);
		usageParams.put("reportName", name);
		usageParams.put("mode", mode);
		usageParams.put("modelPath", modelPath);
		// Taken from the JVM's os.name property at send time.
		usageParams.put("operatingSystem", System.getProperty("os.name"));

		// Each report runs on its own new thread, so this method returns without waiting for the
		// server; failures go to the shared handler, which only logs the message.
		UsageReporterThread t = new UsageReporterThread(usageTargetType, null, "focus_reports.php", usageParams,
				FoCuSUsageReporterExceptionHandler.getHandler());
		t.start();
	}

	/**
	 * Send an operation report.
	 * 
	 * @param name the name of the operation report.
	 * @param model for which the report is generated.
	 * @param numItems num items.
	 */
	public static void sendOperation(String name, Model model, int numItems) {
		Map<String, String> usageParams = new HashMap<String, String>();

		String userName, modelPath, usageTargetType;
		if (model == null) {
			// report without target model
			userName = Registry.getLicenseHandler().getUserName();
			modelPath = "";
			usageTargetType = Registry.getLicenseHandler().getUsageReportTarget().toString();
		} else {
			// report with target model
			userName = model.getLicenseHandler().getUserName();
			modelPath = model.getDerivativePath(".model").getAbsolutePath();
			usageTargetType = model.getLicenseHandler().getUsageReportTarget().toString();
		}

		usageParams.put("userName", userName);
		usageParams.put("operationName", name);
		// Sent as a decimal string, e.g. 42 becomes "42".
		usageParams.put("numItems", Integer.toString(numItems));
		usageParams.put("modelPath", modelPath);

		UsageReporterThread t = new UsageReporterThread(usageTargetType, null, "focus_operations.php", usageParams,
				FoCuSUsageReporterExceptionHandler.getHandler());
		t.start();
	}

	/**
	 * Send a restriction log.
	 * 
	 * @param type The type of the restriction. Values: Restrictions, AutoRestrictions or AvoidList.
	 * @param origin The origin of the add restrictions. Values: File (xml), Excel, SharePoint, API or GUI.
	 * @param model to which the add request was made to.
	 * @param expr The string representation of restrictions in XML format.
	 */
	public static void sendRestriction(String type, String origin, Model model, String expr) {
		// An empty expression sends nothing and starts no thread; a null expression throws
		// NullPointerException here.
		if (expr.length() == 0) {
			// no restrictions to send
			return;
		}

		Map<String, String> usageParams = new HashMap<String, String>();

		// Unlike sendReport and sendOperation, this method needs a non-null model.
		usageParams.put("userName", model.getLicenseHandler().getUserName());
		usageParams.put("restrictionType", type);
		usageParams.put("origin", origin);
		usageParams.put("restrictionXML", expr);
		usageParams.put("mode", model.getUsageReportMode().toString());
		usageParams.put("modelPath", model.getDerivativePath(".model").getAbsolutePath());
		usageParams.put("operatingSystem", System.getProperty("os.name"));

		UsageReporterThread t = new UsageReporterThread(model.getLicenseHandler().getUsageReportTarget().toString(),
				null, "focus_restrictions.php", usageParams,
				FoCuSUsageReporterExceptionHandler.getHandler());
		t.start();
	}

	/**
	 * Send model XML.
	 * 
	 * @param model to send.
	 * @param modelDoc the string representation of model in XML format.
	 */
	public static void sendModelXML(Model model, String modelDoc) {
		Map<String, String> usageParams = new HashMap<String, String>();

		usageParams.put("userName", model.getLicenseHandler().getUserName());
		usageParams.put("modelPath", model.getDerivativePath(".model").getAbsolutePath());
		usageParams.put("mode", model.getUsageReportMode().toString());
		usageParams.put("operatingSystem", System.getProperty("os.name"));
		usageParams.put("modelXML", modelDoc);

		UsageReporterThread t = new UsageReporterThread(model.getLicenseHandler().getUsageReportTarget().toString(),
				null, "focus_models_xml.php", usageParams,
				FoCuSUsageReporterExceptionHandler.getHandler());
		t.start();
	}

	/**
	 * Send model report.
	 * 
	 * @param model to send.
	 * @param importedFromJava true if the model is Java imported, false otherwise.
	 */
	public static void sendModel(Model model, boolean importedFromJava) {
		Map<String, String> usageParams = new HashMap<String, String>();

		usageParams.put("userName", model.getLicenseHandler().getUserName());
		usageParams.put("modelPath", model.getDerivativePath(".model").getAbsolutePath());
		// The cast requires a CartesianProductModel, otherwise ClassCastException; the count is a
		// double, so it is sent as Double.toString gives it, e.g. "120.0" or "1.0E12".
		usageParams.put("modelSize", Double.toString(((CartesianProductModel) model).getTotalCombinationsCount()));
		if (importedFromJava)
			usageParams.put("modelType", "javaImport");
		else
			usageParams.put("modelType", "manual");
		// Flags use each endpoint's own format: "1"/"0" here, "TRUE"/"FALSE" for goodPath in test
		// plan reports.
		usageParams.put("isIO", ((CartesianProductModel) model).isInputOutput() ? "1" : "0");
		Restrictions rests = model.getRestrictions();
		// When the model has no restrictions object, the numRest key is left out rather than sent
		// as zero.
		if (rests != null)
			usageParams.put("numRest", Integer.toString(rests.size()));
		usageParams.put("numAttrs", Integer.toString(model.getAttributes().size()));
		usageParams.put("mode", model.getUsageReportMode().toString());
		usageParams.put("operatingSystem", System.getProperty("os.name"));

		UsageReporterThread t = new UsageReporterThread(model.getLicenseHandler().getUsageReportTarget().toString(),
				null, "focus_models.php", usageParams,
				FoCuSUsageReporterExceptionHandler.getHandler());
		t.start();
	}

	/**
	 * Send test plan.
	 * 
	 * @param alternatives for the test plan.
	 * @param goodPath true for good, false otherwise.
	 */
	public static void sendTestPlanAlternatives(TestPlanAlternatives alternatives, boolean goodPath) {
		Map<String, String> usageParams = new HashMap<String, String>();

		usageParams.put("userName", alternatives.getModel().getLicenseHandler().getUserName());
		usageParams.put("modelPath", alternatives
				.getModel().getDerivativePath(".model").getAbsolutePath());
		usageParams.put("goodPath", goodPath ? "TRUE" : "FALSE");
		usageParams.put("numExistingTests", Integer.toString(alternatives.getExistingTestsCount(goodPath)));
		usageParams.put("coverageExisting", Double.toString(alternatives.getCoverage(goodPath)));

		// Each size key is present only when that alternative was computed, so the server sees
		// missing keys for the rest.
		if (alternatives.getComputeCtd()) {
			List<Task> solution = goodPath ? alternatives.getCtdResult().solution.goodPathSolution
					: alternatives.getCtdResult().solution.badPathSolution;
			usageParams.put("fromScratchSize", Integer.toString(solution.size()));
		}

		if (alternatives.getComputeTestSelection()) {
			List<Task> solution = goodPath ? alternatives.getSelectionResult().solution.goodPathSolution
					: alternatives.getSelectionResult().solution.badPathSolution;
			usageParams.put("testSelectionSize", Integer.toString(solution.size()));
		}

		if (alternatives.getComputeEnhancement()) {
			int solutionSize = alternatives.getEnhancementResultSize(goodPath);
			usageParams.put("enhancementSize", Integer.toString(solutionSize));
		}

		if (alternatives.getComputeEnhanceSelect()) {
			List<Task> solution = goodPath ? alternatives.getEnhanceSelectResult().solution.goodPathSolution
					: alternatives.getEnhanceSelectResult().solution.badPathSolution;
			int numExisting = alternatives.getNumExistingInEnhanceSelectResult(goodPath);
			// Example: an enhance-select solution of 12 tests with 5 existing gives 7 new.
			int numNew = solution.size() - numExisting;
			usageParams.put("numExistingInEnhanceSelect", Integer.toString(numExisting));
			usageParams.put("numNewInEnhanceSelect", Integer.toString(numNew));
		}

		UsageReporterThread t = new UsageReporterThread(
				alternatives.getModel().getLicenseHandler().getUsageReportTarget().toString(), null,
				"focus_test_plans.php", usageParams,
				FoCuSUsageReporterExceptionHandler.getHandler());
		t.start();
	}

	/**
	 * Check if connection to server is available.
	 * 
	 * @return {@code UsageReportTargetType.DB} if available or {@code UsageReportTargetType.NONE} otherwise.
	 */
	public static LicenseFileGenerator.UsageReportTargetType connectionAvailable() {
		// Only an HTTP 200 reply counts as reachable; any other status, or any IOException such as
		// a refused connection, yields NONE.
		try {
			StringBuffer str = new StringBuffer(System.getProperty("focus.usage.url", "http://usage-server.example/star/"));
			// construct the URL
			String query = str.toString();
			URL url = new URL(query);
			// open the HTTP connection
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) { // server is reachable
				// close the connection
				connection.disconnect();
				return LicenseFileGenerator.UsageReportTargetType.DB;
			} else
				return LicenseFileGenerator.UsageReportTargetType.NONE;
		} catch (IOException err) {
			return LicenseFileGenerator.UsageReportTargetType.NONE;
		}
	}
}

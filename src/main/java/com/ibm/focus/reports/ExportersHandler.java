/*
 * Loads test-plan exporters listed in an XML registry file. For each exporter element the class is
 * loaded by name, checked to implement TestPlanExporter, created through its no-argument
 * constructor and stored with its declared name. When no registry file is found the handler holds
 * no exporters.
 */
package com.ibm.focus.reports;

import com.ibm.focus.exporter.TestPlanExporter;
import com.ibm.focus.utils.JarPathLocator;
import com.ibm.focus.utils.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExportersHandler {
	private static final String TEST_PLAN_TYPE = "TestPlan";

	private Map<TestPlanExporter, String> exporters = new HashMap<TestPlanExporter, String>();

	public ExportersHandler() throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		File exporterListFile = getExportersRegisteryFile();

		if (exporterListFile == null) { // No exporter list
			return;
		}

		Document doc = XmlUtils.parseDocument(exporterListFile);
		Element mainElement = doc.getDocumentElement();

		// Each exporter element must carry name, class and type attributes, and its type must be
		// TestPlan or construction fails.
		NodeList exportersElement = mainElement.getElementsByTagName("exporter");
		for (int i = 0; i < exportersElement.getLength(); i++) {
			NamedNodeMap exporterAttributes = exportersElement.item(i).getAttributes();

			Node exporterNameNode = exporterAttributes.getNamedItem("name");
			String exporterName = exporterNameNode.getNodeValue();

			Node classNameNode = exporterAttributes.getNamedItem("class");
			String exporterClassName = classNameNode.getNodeValue();

			Node typeNode = exporterAttributes.getNamedItem("type");
			String type = typeNode.getNodeValue();

			if (!type.equals(TEST_PLAN_TYPE)) {
				throw new IllegalArgumentException("The provided exporter type " + type + " is not supported");
			}

			Class<?> cl = Class.forName(exporterClassName);

			Class<?> inter = TestPlanExporter.class;
			if (!inter.isAssignableFrom(cl)) {
				throw new IllegalArgumentException("The provided exporter class " + cl.getName()
						+ " does not implement the interface corresponding to its declared type");
			}

			TestPlanExporter exporter = (TestPlanExporter) cl.newInstance();

			exporters.put(exporter, exporterName);
		}
	}

	public List<TestPlanExporter> getTestPlanExporters() {
		// Returns a new list, so callers can change it without touching the map; its order follows
		// the HashMap and is not fixed.
		return new ArrayList<TestPlanExporter>(exporters.keySet());
	}

	public String getExporterName(TestPlanExporter exporter) {
		return exporters.get(exporter);
	}

	/**
	 * A set focus.exporters system property replaces the default exporters.xml beside focus.jar; a
	 * jar that cannot be located or a path that is not a regular file gives null.
	 */
	private File getExportersRegisteryFile() {
		String resultFileName = System.getProperty("focus.exporters");
		if (resultFileName == null) {
			try {
				resultFileName = new File(JarPathLocator.getPath("focus.jar").getParentFile(), "exporters.xml").getAbsolutePath();
			} catch (IOException e) {
				return null;
			}
		}

		File result = new File(resultFileName);
		if (!result.isFile()) {
			return null;
		} else {
			return result;
		}
	}
}

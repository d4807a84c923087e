package com.ibm.focus.model;

import com.ibm.focus.importer.CartesianProductImporter;
import com.ibm.focus.importer.Importer;
import com.ibm.focus.utils.JarPathLocator;
import com.ibm.focus.utils.XmlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Manages the importers that are used for creating models out of
 * external descriptions of project
 *
 *
 */
public class ImportersHandler {

	private static final String CARTESIAN_PRODUCT_TYPE = "CartesianProduct";

	private Map<CartesianProductImporter, String> importers = new LinkedHashMap<>();

	/**
	 * Creates the importers handler according to importers file
	 *
	 * @throws IOException an error has occurred when reading the importers file
	 * @throws ClassNotFoundException the class that described in the file wasn't found
	 * @throws IllegalAccessException can't access the class that described in the file
	 * @throws InstantiationException the class that described in the file can't be instantiated
	 */
	public ImportersHandler() throws IOException,
									 ClassNotFoundException,
									 IllegalAccessException,
									 InstantiationException {
		File importerListFile = getImportersRegisteryFile();

		// obtain document and get the providers element
		Document doc = XmlUtils.parseDocument(importerListFile);
		Element mainElement = doc.getDocumentElement();

		NodeList importersElement = mainElement.getElementsByTagName("importer");

		for (int i = 0; i<importersElement.getLength(); i++){
			NamedNodeMap importerAttributes = importersElement.item(i).getAttributes();

			Node importerNameNode = importerAttributes.getNamedItem("name");
			String importerName = importerNameNode.getNodeValue();

			Node classNameNode = importerAttributes.getNamedItem("class");
			String importerClassName = classNameNode.getNodeValue();

			Node typeNode = importerAttributes.getNamedItem("type");
			String type = typeNode.getNodeValue();

			// Fail if the importer type is not a supported one
			if (!type.equals(CARTESIAN_PRODUCT_TYPE)){
				throw new IllegalArgumentException("The provided importer type " + type + " is not supported");
			}

			Class<?> cl = Class.forName(importerClassName);
			Class<?> inter = CartesianProductImporter.class;
			if (!inter.isAssignableFrom(cl)){
				throw new IllegalArgumentException("The provided importer class " + cl.getName() + " does not implement the interface corresponding to its declared type");
			}
			CartesianProductImporter importer = (CartesianProductImporter) cl.newInstance();
			importers.put(importer, importerName);
		}
	}

	public List<CartesianProductImporter> getCartesianProductImporters(){
		return new ArrayList<>(importers.keySet());
	}

	public File getHelpFile(String importerName) throws IOException{
		File importerHelpFolder = new File(getImportersRegisteryFile().getParentFile(), "importers");

		return new File(importerHelpFolder, String.format("%s-help", importerName));
	}

	public String getImporterName(Importer importer) {
		return importers.get(importer);
	}


	private File getImportersRegisteryFile() throws IOException {
		String resultFileName = System.getProperty("focus.importers");
		if (resultFileName == null) {
			try {
				resultFileName = new File(JarPathLocator.getPath("focus.jar").getParentFile(), "importers.xml").getAbsolutePath();
			} catch (IOException e) {
				throw new FileNotFoundException("importers.xml file not found");
			}
		}


		File result = new File(resultFileName);

		if (!result.isFile()){
			throw new FileNotFoundException("importers XML registery file not found");
		}

		return result;
	}
}

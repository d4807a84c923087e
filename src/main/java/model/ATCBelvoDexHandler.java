package model;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.ibm.focus.utils.XmlUtils;

/**
 * Singleton Handler for creating and serving Custom ATC Mappings (defined by
 * the End User) that can be used by {@link ATCCustomValueMapping}.
 * 
 * The creation of this handler occurs at the run time. Custom mappings are
 * expected to be found in the Custom Mappings Registry file specified by the
 * system property: "belvoDexDir".
 */
public class ATCBelvoDexHandler {
	private Map<String, AbstractToConcreteMapping> mappings;
	private static ATCBelvoDexHandler instance = null;

	/**
	 * Created on first call. Any failure while loading the registry is rethrown as an
	 * AssertionError, so callers never handle the checked exceptions themselves.
	 */
	public static ATCBelvoDexHandler getInstance() {
		if(instance == null) {
			try {
				instance = new ATCBelvoDexHandler();
			} catch (ClassNotFoundException e) {
				// we shouldn't get any of this exceptions
				throw new AssertionError(e);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			} catch (InstantiationException e) {
				throw new AssertionError(e);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
		return instance;
	}

	private ATCBelvoDexHandler() throws IOException,
			ClassNotFoundException, IllegalAccessException,
			InstantiationException {
		this.mappings = new HashMap<>();

		File mappingsListFile = getBelvoDexRegistryFile();
		// If the property is unset or does not name a regular file, the handler keeps an empty map
		// and every lookup by name returns null.
		if (mappingsListFile == null) {
			return;
		}
		Document doc = XmlUtils.parseDocument(mappingsListFile);
		Element mainElement = doc.getDocumentElement();

		// getElementsByTagName matches customMapping elements at any depth, not only direct
		// children of the root.
		NodeList mappingsList = mainElement.getElementsByTagName("customMapping");

		for (int i = 0; i < mappingsList.getLength(); i++) {
			NamedNodeMap mappingAttributes = mappingsList.item(i)
					.getAttributes();
			// get name of the mapping
			Node mappingNameNode = mappingAttributes.getNamedItem("name");
			// Every customMapping element must carry both a "name" and a "class" attribute.
			String mappingName = mappingNameNode.getNodeValue();
			// get full-qualified class name of the mapping (from classpath)
			Node mappingClassNameNode = mappingAttributes.getNamedItem("class");
			String mappingClassName = mappingClassNameNode.getNodeValue();

			// check if the class implements AbstractToConcreteMapping interface
			Class<?> cl = Class.forName(mappingClassName);
			Class<?> inter = AbstractToConcreteMapping.class;
			// The interface is checked before instantiation, so a wrong class fails with this
			// message instead of a ClassCastException.
			if (!inter.isAssignableFrom(cl)) {
				throw new IllegalArgumentException(
						"the provided Custom Mapping " + mappingClassName
								+ " doesn't implement "
								+ "AbstractToConcreteMapping interface !");
			}

			// instantiate the custom mapping class
			AbstractToConcreteMapping mapping = (AbstractToConcreteMapping) cl
					.newInstance();

			// A repeated name replaces the earlier instance, so the last entry in document order
			// wins.
			this.mappings.put(mappingName, mapping);
		}
	}

	/**
	 * @return a reference to the map that contains the loaded custom mappings
	 *         (the returned Map contains pairs of the form (mappingName,
	 *         mappingInstance) ).
	 */
	public Map<String, AbstractToConcreteMapping> getNamedBelvoDex() {
		// This is the live map held by the singleton, so changes made through it are seen by every
		// user.
		return this.mappings;
	}

	/**
	 * 
	 * @return a File representing the file containing the instructions of 
	 * how to create the custom mappings (by means of a XML document).
	 */
	private File getBelvoDexRegistryFile() {
		// The property must name the registry file itself, because a directory path is rejected by
		// isFile below.
		String dir = System.getProperty("belvoDexDir");
		if (dir == null)
			return null;

		File registryFile = new File(dir);
		if (!registryFile.isFile())
			return null;
		return registryFile;
	}
}

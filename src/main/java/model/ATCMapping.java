package model;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.ibm.focus.utils.XmlUtils;

/**
 * Represents the set of {@link ATCValueMapping}s grouped by attribute. The
 * ATCMapping class should contain a set of mappings so that each mapping links
 * an abstract value to its list of possible concrete values.
 */
public class ATCMapping {

	public ATCMapping() {
		valueMappings = new HashMap<String, Map<String, ATCValueMapping>>();
	}

	/**
	 * Mappings. the first string refers to the attribute and the second string
	 * refers to each abstract value defined.
	 */
	private Map<String, Map<String, ATCValueMapping>> valueMappings;

	/**
	 * This reverse index from concrete to abstract value is built on first use and rebuilt after
	 * mappings are added or removed; only explicit mappings contribute to it.
	 */
	private Map<String, Map<String, String>> explicitConcreteToAbstract = null;

	/**
	 * Loads the ATC mapping from an .atc file.
	 * 
	 * @throws IOException
	 */
	public ATCMapping(File atcFile) throws IOException {
		this();
		Document atcDocument = XmlUtils.parseDocument(atcFile);
		Element atcElement = atcDocument.getDocumentElement();
		// Only direct children of the root are read, and unknown element names are ignored.
		for (Node node = atcElement.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.getNodeName().equals("ATC-explicit-value-mapping")) {
				ATCValueMapping valMapping = new ATCExplicitValueMapping(
						(Element) node);
				addATCValueMapping(valMapping);
			} else if (node.getNodeName().equals("ATC-custom-value-mapping")) {
				ATCValueMapping valMapping = new ATCCustomValueMapping(
						(Element) node);
				addATCValueMapping(valMapping);
			} else if (node.getNodeName().equals(
					"ATC-value-mapping-by-expression")) {
				ATCValueMapping valMapping = new ATCValueMappingByExpression(
						(Element) node);
				addATCValueMapping(valMapping);
			}
		}
	}

	public boolean isEmpty() {
		return valueMappings.isEmpty();
	}

	/**
	 * Adds a mapping that corresponds to the given attr name.
	 * 
	 * @param attrName
	 * @param addedValues
	 */
	public void addAttributeMappings(String attrName,
			Map<String, ATCValueMapping> addedValues) {
		// This replaces any existing map for the attribute. The given map is stored as is, not
		// copied.
		this.valueMappings.put(attrName, addedValues);
		explicitConcreteToAbstract = null;
	}

	/**
	 * Adds a value mapping to the ATC mapping model.
	 * <ul>
	 * <li>If an attribute existed before in the map and the given value mapping
	 * refers to that attribute, the value mapping is added to its list of abs
	 * values</li>
	 * <li>If the value mapping is used for the attribute while that attribute
	 * mapping does not exist, the attribute name is added to the list of ATC
	 * mapping attributes.</li>
	 * </ul>
	 * This algorithm ensures uniqueness of representation of attributes and
	 * their value mapping.
	 * 
	 * @param valueMapping
	 *            the {@link ATCValueMapping} to be added
	 */
	public void addATCValueMapping(ATCValueMapping valueMapping) {
		// The inner map is created on first use. A second mapping with the same attribute and
		// abstract value replaces the first.
		if (!this.valueMappings.containsKey((valueMapping.getAttributeName()))) {
			valueMappings.put(valueMapping.getAttributeName(),
					new HashMap<String, ATCValueMapping>());
		}
		this.valueMappings.get(valueMapping.getAttributeName()).put(
				valueMapping.getAbstractValue(), valueMapping);
		explicitConcreteToAbstract = null;
	}

	public void removeATCValueMapping(String attribute, String value) {
		if (valueMappings.containsKey(attribute)) {
			if (valueMappings.get(attribute).containsKey(value)) {
				valueMappings.get(attribute).remove(value);
				explicitConcreteToAbstract = null;
			}
		}

	}

	/**
	 * 
	 * @param attributeName
	 * @param value
	 * @param concreteValuesCount
	 * @return the concrete values for the given abstract value, or null if no
	 *         mapping exists for it.
	 */
	public List<String> getConcreteValues(String attributeName, String value,
			int concreteValuesCount) {
		if (this.valueMappings.containsKey(attributeName)) {
			if (this.valueMappings.get(attributeName).containsKey(value)) {
				// An explicit mapping with no values also yields null here, the same as a missing
				// mapping.
				return this.valueMappings.get(attributeName).get(value)
						.getConcreteValues(concreteValuesCount);
			}
		}
		return null;
	}

	/**
	 * @param attribute
	 * @param value
	 * @return the value mapping corresponding to the couple (attribute, value)
	 *         or null if such an attribute does not exist.
	 */
	public ATCValueMapping getValueMapping(String attribute, String value) {
		if (valueMappings.get(attribute) != null)
			return valueMappings.get(attribute).get(value);
		return null;
	}

	/**
	 * @param attrName
	 * @return the {@link ATCValueMapping}s of a certain attribute as
	 *         represented in the ATC or null if such an attribute does not
	 *         exist.
	 */
	public Collection<ATCValueMapping> getAttributeMappings(String attrName) {
		if (valueMappings.get(attrName) != null)
			return valueMappings.get(attrName).values();
		return null;
	}

	/**
	 * @param attrName
	 *            the name of the attribute for which to retrieve the ATC value
	 *            mappings.
	 * @return the {@link Map} of a certain attribute name and its the
	 *         {@link ATCValueMapping}s or null if such an attribute does not
	 *         exist in this ATC model.
	 */
	public Map<String, ATCValueMapping> getValueMappingOfAttribute(
			String attrName) {
		if (valueMappings.get(attrName) != null)
			return valueMappings.get(attrName);
		return null;
	}

	/**
	 * Call this method to save an {@link ATCValueMapping} configuration to a
	 * file. This method converts the in memory defined
	 * {@link ATCValueMapping}s and store in the XML document element.
	 * 
	 * @param file
	 *            the file in which to print the ATC Mapping model.
	 * @throws IOException
	 */
	public void save(File file) throws IOException {
		// The writer is closed in finally even if serialization fails. The header is written
		// before the document body.
		BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		try {
			XmlUtils.writeHeader(writer, "FoCuS-ATC");

			Document atcDocument = XmlUtils.getNewDocument();
			toXML(atcDocument);

			// copies the content to the opened file.
			XmlUtils.printWithFormat(atcDocument, writer, true);
		} finally {
			writer.close();
		}
	}

	public String getAbstractValue(String attribute, String concreteValue) {
		if (explicitConcreteToAbstract == null)
			computeExplicitCTA();
		Map<String, String> attributeMapping = explicitConcreteToAbstract
				.get(attribute);
		// A concrete value with no known abstract value is returned as itself.
		if (attributeMapping != null
				&& attributeMapping.get(concreteValue) != null)
			return attributeMapping.get(concreteValue);
		return concreteValue;
	}

	/**
	 * Get the expression mappings of an attribute expression mapping
	 */
	public Map<String, String> getAttributeExpressionMappings(String attribute) {
		Map<String, String> absValToExpression = new HashMap<String, String>();
		Map<String, ATCValueMapping> attrMappings = valueMappings.get(attribute);
		if (attrMappings != null) {
			for (Map.Entry<String, ATCValueMapping> absValueEntry : attrMappings
					.entrySet()) {
				String abstractValue = absValueEntry.getKey();
				ATCValueMapping atcMapping = absValueEntry.getValue();
				// Only expression mappings contribute. An unknown attribute yields an empty map,
				// never null.
				if (atcMapping instanceof ATCValueMappingByExpression) {
					String expString = ((ATCValueMappingByExpression) atcMapping)
							.getExpressionString();
					absValToExpression.put(abstractValue, expString);
				}
			}
			return absValToExpression;
		}
		return absValToExpression;
	}

	/**
	 * Updates explicitConcreteToAbstract map according to the current mapping.
	 */
	private void computeExplicitCTA() {
		this.explicitConcreteToAbstract = new HashMap<String, Map<String, String>>();
		for (Map.Entry<String, Map<String, ATCValueMapping>> attributeEntry : valueMappings
				.entrySet()) {
			String attribute = attributeEntry.getKey();
			Map<String, String> attributeMapping = new HashMap<String, String>();
			for (Map.Entry<String, ATCValueMapping> valueEntry : attributeEntry
					.getValue().entrySet()) {
				String abstractValue = valueEntry.getKey();
				ATCValueMapping atcMapping = valueEntry.getValue();
				if (atcMapping instanceof ATCExplicitValueMapping) {
					Set<String> concretes = ((ATCExplicitValueMapping) atcMapping)
							.getAllConcretes();
					// If two abstract values of one attribute share a concrete value, whichever is
					// visited last wins, and HashMap visiting order is not defined.
					for (String concrete : concretes) {
						attributeMapping.put(concrete, abstractValue);
					}
				}
			}
			this.explicitConcreteToAbstract.put(attribute, attributeMapping);
		}

	}

	/**
	 * Prints a value mapping into an XML Element that can be added to a XML
	 * Document and then printed and saved into a *.atc file
	 * 
	 * @param testplanATCDoc
	 *            XML Document to which this ATC Mapping is to be serialized
	 * @throws IOException
	 */
	private void toXML(Document testplanATCDoc) throws IOException {
		Element mappingElem = testplanATCDoc.createElement("ATC-mapping");
		// iterate over the attributes and their ValueMappings
		for (Map<String, ATCValueMapping> attrMappings : valueMappings.values()) {
			for (ATCValueMapping valMapping : attrMappings.values()) {
				mappingElem.appendChild(valMapping.toXML(testplanATCDoc));
			}
		}
		testplanATCDoc.appendChild(mappingElem);
	}

	/**
	 * Remove the mappings from the Map<String, ATCValueMapping> for the given
	 * attr
	 */
	public void clearAttributeMappings(String attrName) {
		this.valueMappings.remove(attrName);
		explicitConcreteToAbstract = null;
	}

	/**
	 * Removes a map for the specified attribute.
	 */
	public Map<String, ATCValueMapping> removeAttributeMappings(String attrName) {
		// This removes the same entry as clearAttributeMappings, but also returns the removed map,
		// or null if the attribute had none.
		explicitConcreteToAbstract = null;
		return this.valueMappings.remove(attrName);
	}
}

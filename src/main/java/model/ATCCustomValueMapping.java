package model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Concrete extension of a {@link ATCValueMapping} that refers to a Custom
 * Mapping (defined by the user) that can be used to map abstract values to
 * concrete ones.
 */
public class ATCCustomValueMapping extends ATCValueMapping {

	private AbstractToConcreteMapping mapping;
	private String modelName;
	/**
	 * the custom mapping Name as it is registered at the custom mappings registry file.
	 */
	private String mappingName;

	public ATCCustomValueMapping(String modelName, String attr, String val,
			AbstractToConcreteMapping valueMapping, String name) {
		super(attr, val);
		this.mapping = valueMapping;
		this.modelName = modelName;
		this.mappingName = name;
	}

	/**
	 * The instance is resolved by name from the registry. If the name is not registered there,
	 * mapping is left null.
	 */
	public ATCCustomValueMapping(Element valMappingElem) {
		super(valMappingElem);
		this.modelName = valMappingElem.getAttribute("customMappingModel");
		this.mappingName = valMappingElem.getAttribute("customMappingName");
		// get the mapping instance from the custom mappings handler

		this.mapping = ATCBelvoDexHandler.getInstance()
				.getNamedBelvoDex().get(mappingName);
	}

	public String getName() {
		return mappingName;
	}

	@Override
	public List<String> getConcreteValues(int concreteValuesCount) {
		List<String> concreteValues = new ArrayList<String>(
				concreteValuesCount);
		// Each value is requested separately from the custom mapping, and a null answer falls back
		// to the abstract value.
		for (int i = 0; i < concreteValuesCount; i++) {
			String concreteValue = getConcreteValue();
			concreteValues
					.add((concreteValue == null) ? getAbstractValue()
							: concreteValue);
		}
		return concreteValues;
	}

	@Override
	public String getConcreteValue() {
		if (mapping == null) {
			return getAbstractValue();
		}
		return mapping.getConcreteValue(modelName, getAttributeName(),
				getAbstractValue());
	}

	@Override
	protected String getXMLValueMappingElemName() {
		return "ATC-custom-value-mapping";
	}

	@Override
	public ATCValueMapping copy(String attr, String val) {
		// The copy shares the same custom mapping instance, model name and mapping name.
		return new ATCCustomValueMapping(modelName, attr, val, mapping,
				mappingName);
	}

	@Override
	public boolean isEmpty() {
		// This is always non-empty because values come from the custom mapping rather than from a
		// stored list.
		return false;
	}

	@Override
	public Element toXML(Document testplanATCDoc) throws IOException {
		Element valMappingElem = super.toXML(testplanATCDoc);
		// These two attributes are the ones the Element constructor reads back.
		valMappingElem.setAttribute("customMappingModel", modelName);
		valMappingElem.setAttribute("customMappingName", mappingName);
		return valMappingElem;
	}

}

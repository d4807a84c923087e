package model;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Used as a helper to get the concrete representation for the user-defined
 * abstract values.
 * 
 * @see ATCMapping
 */
public class ATCExtractor {

	private ATCMapping mappings;

	/**
	 * Loads the ATC mapping from the given file.
	 * 
	 * @param atcFile
	 */
	public ATCExtractor(File atcFile) throws IOException {
		// The whole file is parsed once, and later lookups use the in-memory model.
		mappings = new ATCMapping(atcFile);

	}

	/**
	 * @return a concrete string value for a specific abstract value
	 */
	public String getRandomConcreteValue(String attribute, String abstractValue) {
		ATCValueMapping mapping = mappings.getValueMapping(attribute,
				abstractValue);
		// An unmapped pair passes through unchanged, so the abstract value serves as its own
		// concrete value.
		if (mapping == null) {
			return abstractValue;
		}
		return mapping.getConcreteValue();
	}

	public String getAbstractValue(String attribute, String concreteValue) {
		return mappings.getAbstractValue(attribute, concreteValue);
	}

	/**
	 * Get the expression mappings of an attribute expression mapping
	 */
	public Map<String, String> getAttributeExpressionMappings(String attribute) {
		return mappings.getAttributeExpressionMappings(attribute);
	}

}

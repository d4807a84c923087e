package com.ibm.focus.model.cp;

import java.util.HashSet;
import java.util.Set;

/**
 * POJO document in the old format, listing the models that inherit an attribute.
 */
public class AttributeInheritedByOldDocument {

	public String _id;
	public String _rev = null;

	/**
	 * Holds model names only, with no revisions, and keeps no duplicates.
	 */
	private Set<String> inheritedModels;

	public AttributeInheritedByOldDocument(String id) {
		_id = id;
		this.inheritedModels = new HashSet<String>();
	}

}

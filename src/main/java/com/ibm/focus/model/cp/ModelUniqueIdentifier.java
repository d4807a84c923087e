/*
 * Immutable-looking key made of a model name, a model tag and an application name, with equality
 * and hashing over all three strings so instances can serve as map or set keys. The constructor
 * turns any null argument into an empty string, while the setters store whatever they are given.
 */
package com.ibm.focus.model.cp;

import java.util.Objects;

public class ModelUniqueIdentifier {
	private String modelName;
	private String modelTag;
	private String applicationName;

	/**
	 * A null argument becomes "", so a freshly built identifier holds no null fields for equals to
	 * dereference.
	 */
	public ModelUniqueIdentifier(String modelName,
			String modelTag, String applicationName) {
		if (modelName != null) {
			this.modelName = modelName;
		} else {
			this.modelName = "";
		}

		if (modelTag != null) {
			this.modelTag = modelTag;
		} else {
			this.modelTag = "";
		}

		if (applicationName != null) {
			this.applicationName = applicationName;
		} else {
			this.applicationName = "";
		}
	}

	public String getModelName() {
		return modelName;
	}

	public String getModelTag() {
		return modelTag;
	}

	public String getApplicationName() {
		return applicationName;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		// isAssignableFrom also accepts subclasses, so a subclass instance can compare equal to a
		// plain identifier.
		if (!ModelUniqueIdentifier.class.isAssignableFrom(obj.getClass())) {
			return false;
		}

		ModelUniqueIdentifier other = (ModelUniqueIdentifier) obj;
		if (modelName.equals(other.modelName)
				&& modelTag.equals(other.modelTag)
				&& applicationName
						.equals(other.applicationName))
			return true;
		else
			return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields equals compares, so equal identifiers get equal hash codes.
		return Objects.hash(modelName, modelTag, applicationName);
	}

	/**
	 * Any setter changes hashCode, so an identifier held as a hash key should be removed before
	 * the change and re-added afterwards.
	 */
	public void setModelName(String newModelName) {
		this.modelName = newModelName;
	}

	public void setModelTag(String newModelTag) {
		this.modelTag = newModelTag;
	}

	public void setApplicationName(String newAppName) {
		this.applicationName = newAppName;
	}
}

/*
 * Holds a serializable ModelInfo record for one tagged model version found by a repository search:
 * model name, tag, commit id used as its location, commit date as text and application name.
 * Equality and hashing use only the tag and the name, so a caller can collapse several commits of
 * the same model into one entry.
 */
package com.ibm.focus.modelsDB;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SearchModelsDB {
	
	   /**
     * This class represents additional information about a model version which was
     * found by the query (model version is a SHA1 commit in GitHub/ModelDB repo)
     */
    public static class ModelInfo implements Serializable {
	private String modelName;
	private String modelTag;
	private String modelLocationID;
	private String lastCommitDate;
	private String applicationName;

	public ModelInfo() {}
	public ModelInfo(String modelName, String modelTag, String modelLocation, Date lastCommitDate, String applicationName) {
	    this.modelName = modelName;
	    this.modelTag = modelTag;
	    this.modelLocationID = modelLocation;
	    // The date is kept as text (day, short month name in the default locale, year, time to the
	    // second), so sorting must parse it back with this same pattern.
	    SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
	    this.lastCommitDate = df.format(lastCommitDate);
	    this.applicationName = applicationName;
	}
	public String getModelName() {
	    return modelName;
	}
	public String getModelTag() {
	    return modelTag;
	}
	public String getModelLocationID() {
	    return modelLocationID;
	}	
	public String getLastCommitDate() {
	    return lastCommitDate;
	}
	public String getApplicationName() {
	    return applicationName;
	}
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
	    if (!ModelInfo.class.isAssignableFrom(obj.getClass())) {
	        return false;
	    }
	    final ModelInfo other = (ModelInfo) obj;
	    if (this.modelTag == null ? other.modelTag != null : !this.modelTag.equals(other.modelTag)) {
	        return false;
	    }
	    if (this.modelName == null ? other.modelName != null : !this.modelName.equals(other.modelName)) {
	    	return false;
	    }
	    return true;
	}
	
	@Override
	public int hashCode() {
	    // Hashes the same two fields that equals compares, so equal records always give equal
	    // hashes.
	    return java.util.Objects.hash(modelTag, modelName);
	}

    }

}

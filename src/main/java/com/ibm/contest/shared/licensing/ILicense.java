/*
 * Read-only view of a license: version, type, licensee, signature, feature names and a details
 * table keyed by string.
 */
package com.ibm.contest.shared.licensing;

import java.util.Hashtable;

public interface ILicense {

	Hashtable<String, Object> getDetails();

	String getVersion();

	String getType();

	String getLicensee();

	String getSignature();
	
	String[] getFeatures();

}

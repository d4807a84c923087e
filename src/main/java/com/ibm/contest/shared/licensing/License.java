/*
 * Serializable license record with six fields. The no-argument constructor leaves every field
 * null, while the XmlLicense constructor copies each field reference from that object, so the
 * features array and details table are shared with it. toString joins the scalar fields, a grouped
 * feature list and the details table for display.
 */
package com.ibm.contest.shared.licensing;

import java.io.Serializable;
import java.util.Hashtable;

public class License implements ILicense, Serializable {

	private static final long serialVersionUID = 1;

	private Hashtable<String, Object> hashDetails;

	private String version;

	private String type;

	private String licensee;
	
	private String signature;
	
	private String[] features;

	public License() {
	}

	public License(XmlLicense xmlLicense) {
		hashDetails = xmlLicense.hashDetails;
		version = xmlLicense.version;
		type = xmlLicense.type;
		licensee = xmlLicense.licensee;
		signature = xmlLicense.signature;
		features = xmlLicense.features;
	}

	public Hashtable<String, Object> getDetails() {
		return hashDetails;
	}

	public String getVersion() {
		return version;
	}

	public String getType() {
		return type;
	}

	public String getLicensee() {
		return licensee;
	}

	public String getSignature() {
		return signature;
	}
	
	public String[] getFeatures() {
		return features;
	}
	
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(version);
		stringBuilder.append(StringTable.OBJECT_SEPARATOR);
		stringBuilder.append(type);
		stringBuilder.append(StringTable.OBJECT_SEPARATOR);
		stringBuilder.append(licensee);
		stringBuilder.append(StringTable.OBJECT_SEPARATOR);
		stringBuilder.append(signature);
		stringBuilder.append(StringTable.OBJECT_SEPARATOR);
		// The features group is skipped when the array is null or empty; ["a","b"] gives
		// "FEATURES(a,b,)" with a trailing comma inside, while no features leaves two adjacent
		// commas, as in "1.0,t,l,s,,{...}".
		if ((features != null) && (features.length > 0)) {
			stringBuilder.append(StringTable.FEATURES);
			stringBuilder.append(StringTable.OBJECT_GROUP_START);
			for (String feature : features) {
				stringBuilder.append(feature);
				stringBuilder.append(StringTable.OBJECT_SEPARATOR);
			}
			stringBuilder.append(StringTable.OBJECT_GROUP_END);
		}
		stringBuilder.append(StringTable.OBJECT_SEPARATOR);
		// Requires hashDetails to be non-null, since toString is called on it directly.
		stringBuilder.append(hashDetails.toString());
		
		return stringBuilder.toString();
	}
}

/*
 * Mutable token contract: a type string, a feature array and a free-form auxiliary object, each
 * with a getter and a setter.
 */
package com.ibm.contest.shared.licensing;

public interface ILicenseToken {
	
	public Object getAuxInfo();

	public void setAuxInfo(Object info);

	public String getType();

	public void setType(String type);

	public String[] getFeatures();

	public void setFeatures(String[] features);

}

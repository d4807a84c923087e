/*
 * Serializable admin request carrying one organization string, set at construction and returned by
 * getOrganization without any check on its value.
 */
package com.ibm.contest.shared.licensing;

import java.io.Serializable;

public class GetLicenseObjectRequest implements IGetLicenseObjectRequest, Serializable {

	private static final long serialVersionUID = 1;

	private String organization;

	public GetLicenseObjectRequest(String organization) {
		this.organization = organization;
	}

	public String getOrganization() {
		return organization;
	}
}

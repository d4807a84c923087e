/*
 * Serializable license request carrying one token, fixed at construction and returned unchanged by
 * getLicenseToken.
 */
package com.ibm.contest.shared.licensing;

import java.io.Serializable;

public class PingLicenseRequest implements IPingLicenseRequest, Serializable {
	
	private static final long serialVersionUID = 1;
	
	private ILicenseToken token;
	
	public PingLicenseRequest(ILicenseToken token) {
		this.token = token;
	}
	
	public ILicenseToken getLicenseToken() {
		return token;
	}

	
}

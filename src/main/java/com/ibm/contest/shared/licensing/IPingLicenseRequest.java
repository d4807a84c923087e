/*
 * License request type that identifies a token through getLicenseToken.
 */
package com.ibm.contest.shared.licensing;

public interface IPingLicenseRequest extends ILicenseRequest {

	ILicenseToken getLicenseToken();
	
}

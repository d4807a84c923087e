/*
 * License request type that names the token being handed back, through getLicenseToken.
 */
package com.ibm.contest.shared.licensing;

public interface IDiscardLicenseRequest extends ILicenseRequest {
	
	ILicenseToken getLicenseToken();

}

/*
 * Reply to a license request, carrying a license token and a details payload besides the IResponse
 * error fields.
 */
package com.ibm.contest.shared.licensing;

public interface ILicenseResponse extends IResponse {
	
	ILicenseToken getLicenseToken();

	Object getDetails();
}

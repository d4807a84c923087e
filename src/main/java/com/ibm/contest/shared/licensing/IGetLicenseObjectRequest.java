/*
 * Admin request type whose only data is an organization name, read through getOrganization.
 */
package com.ibm.contest.shared.licensing;

public interface IGetLicenseObjectRequest extends IAdminRequest {

	String getOrganization();

}

/*
 * Subtype of IRequest for license-token traffic, kept apart from the admin requests; declares no
 * methods.
 */
package com.ibm.contest.shared.licensing;

public interface ILicenseRequest extends IRequest {
	
}

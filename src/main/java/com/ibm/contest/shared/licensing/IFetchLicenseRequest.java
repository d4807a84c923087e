/*
 * License request contract exposing who asks, for which organization and application, and at what
 * time.
 */
package com.ibm.contest.shared.licensing;

import java.util.Date;

public interface IFetchLicenseRequest extends ILicenseRequest {

	String getSessionId();
	
	String getOrganization();
	
	String getApplication();

	String getUsername();
	
	String getSeatId();
	
	Date getRequestTime();
}

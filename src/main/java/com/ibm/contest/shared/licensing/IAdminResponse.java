/*
 * Response type for admin requests, adding an untyped details payload to the error fields of
 * IResponse.
 */
package com.ibm.contest.shared.licensing;

public interface IAdminResponse extends IResponse {

	Object getDetails();
}

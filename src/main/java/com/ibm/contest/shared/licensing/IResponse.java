/*
 * Common reply contract: an error code from the nested ServerError enum plus a free-text message;
 * IResponse itself extends IRequest, so a response also counts as a request type.
 */
package com.ibm.contest.shared.licensing;

public interface IResponse extends IRequest {
	
	public static enum ServerError {
		
		ERROR_NONE, 
		ERROR_EXCEED_THRESHOLD, 
		ERROR_EXPIRED, 
		ERROR_SEAT_NOT_REGISTERED,
		ERROR_INVALID_ORGANIZATION, 
		ERROR_NO_LICENSES_INSTALLED, 
		ERROR_INVALID_TOKEN, 
		ERROR_NO_CORRESPONDING_LICENSE
	}
	
	ServerError getError();

	String getErrorMessage();

}

package com.ibm.focus.licensing.client;

import com.ibm.contest.shared.licensing.ILicenseResponse;
import com.ibm.contest.shared.licensing.ILicenseToken;

import java.util.Date;

/**
 * Client interface for sending license requests to the License server.
 */
public interface ILicenseClientAPI extends IClientAPI {
	/**
	 * Fetch a License from the server
	 * @param sessionId : the session Id
	 * @param seatId : the seat id on which the license is to be fetched
	 * @param organization : the organization to which the requester belong
	 * @param application : the name of the application requiring the License
	 * @param username : the name of the user requiring the License
	 * @param requestTime : the time at which the License acquisition is requested
	 * @throws LicenseClientAPIException
	 */
	public abstract ILicenseResponse fetchLicense(String sessionId, String seatId, String organization,
			String application, String username, Date requestTime) throws LicenseClientAPIException;

	/**
	 * Discard a previously obtained License
	 * @param token : the token to discard
	 * @throws LicenseClientAPIException
	 */
	public abstract ILicenseResponse discardLicense(ILicenseToken token) throws LicenseClientAPIException;
	
	/**
	 * Ping the server with the given token
	 * @param token : the token to ping with
	 * @throws LicenseClientAPIException
	 */
	public ILicenseResponse ping(ILicenseToken token) throws LicenseClientAPIException;

}

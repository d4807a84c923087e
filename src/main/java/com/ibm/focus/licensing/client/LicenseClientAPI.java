package com.ibm.focus.licensing.client;

import com.ibm.contest.shared.licensing.DiscardLicenseRequest;
import com.ibm.contest.shared.licensing.FetchLicenseRequest;
import com.ibm.contest.shared.licensing.ILicenseRequest;
import com.ibm.contest.shared.licensing.ILicenseResponse;
import com.ibm.contest.shared.licensing.ILicenseToken;
import com.ibm.contest.shared.licensing.PingLicenseRequest;
import com.ibm.contest.shared.licensing.Util;

import java.io.Serializable;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client for sending license requests to the License server.
 */
public class LicenseClientAPI implements ILicenseClientAPI, Serializable{

	/**
	 * The serialized state is only serverAddress and serverPort; no connection or logger is held
	 * in fields.
	 */
	private static final long serialVersionUID = 1L;
	private String serverAddress;
	private int serverPort;
	
	/**
	 * Sends a license request to the server
	 * @param request the request to be sent
	 * @return the response from the server
	 * @throws LicenseClientAPIException
	 */
	protected ILicenseResponse sendLicenseRequest(ILicenseRequest request) throws LicenseClientAPIException {
		ILicenseResponse response = null;
		try{
			// A reply that is not an ILicenseResponse raises ClassCastException, which the catch
			// below also wraps. A null reply is returned as null.
			response = (ILicenseResponse)Util.sendRequest(request, serverAddress, serverPort);
		}catch (Exception e) {
			// Unlike the admin client, failures are logged at SEVERE before rethrowing. The
			// message has the address but not the port.
			Logger.getLogger("com.ibm.focus.licensing.client").log(Level.SEVERE, "Error while sending request to server " + this.serverAddress + ":" + e.getMessage());
			throw new LicenseClientAPIException(e);
		}
		return response;
	}
	
	/**
	 * Only the endpoint is stored; nothing is sent until a command is called.
	 */
	public LicenseClientAPI(String serverAddress, int serverPort){
		this.serverAddress = serverAddress;
		this.serverPort = serverPort;
	}
	
	// ************************************************************
	// 			Commands
	// ************************************************************
	
	/*
	 * @see com.ibm.focus.licensing.client.ILicenseClientAPI#fetchLicense(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.Date)
	 */
	public ILicenseResponse fetchLicense(String sessionId, String seatId, String organization,
			String application, String username, Date requestTime)
			throws LicenseClientAPIException{
		// Arguments go into the request in declared order and are not checked for null here.
		return this.sendLicenseRequest(new FetchLicenseRequest(sessionId, seatId, organization, application, username, requestTime));
	}
	
	/*
	 * @see com.ibm.focus.licensing.client.ILicenseClientAPI#discardLicense(com.ibm.contest.shared.licensing.ILicenseToken)
	 */
	public ILicenseResponse discardLicense(ILicenseToken token) throws LicenseClientAPIException{
		return this.sendLicenseRequest(new DiscardLicenseRequest(token));
	}

	/**
	 * Gets the server's address to which the client is connected
	 */
	public String getServerAddress(){
		return this.serverAddress;
	}
	
	/**
	 * Gets the server's port to which the client is connected
	 */
	public int getServerPort(){
		return this.serverPort;
	}


	/*
	 * @see com.ibm.focus.licensing.client.ILicenseClientAPI#ping(com.ibm.contest.shared.licensing.ILicenseToken)
	 */
	public ILicenseResponse ping(ILicenseToken token) throws LicenseClientAPIException {
		return this.sendLicenseRequest(new PingLicenseRequest(token));
	}

}

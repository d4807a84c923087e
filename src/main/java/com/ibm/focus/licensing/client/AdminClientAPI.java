package com.ibm.focus.licensing.client;

import com.ibm.contest.shared.licensing.FlushAllLogsRequest;
import com.ibm.contest.shared.licensing.GetConnectedClientsRequest;
import com.ibm.contest.shared.licensing.GetDispatchedTokenCountRequest;
import com.ibm.contest.shared.licensing.GetLicenseObjectRequest;
import com.ibm.contest.shared.licensing.GetLicensesListRequest;
import com.ibm.contest.shared.licensing.IAdminRequest;
import com.ibm.contest.shared.licensing.IAdminResponse;
import com.ibm.contest.shared.licensing.ReloadLicenseRequest;
import com.ibm.contest.shared.licensing.SetLogLevelRequest;
import com.ibm.contest.shared.licensing.TerminateServerRequest;
import com.ibm.contest.shared.licensing.Util;

import java.util.logging.Level;

/**
 * The admin API to connect to the License server.<br/>
 * The possible commands are:
 * 	-  terminateServer : causes the License server to kill itself
 *  - reloadLicenses : asks the License server to reload its licenses
 */
public class AdminClientAPI implements IAdminClientAPI {
	
	private String serverAddress;
	private int serverPort;
	
	/**
	 * Sends an admin request to the server
	 * @param request the request to be sent
	 * @return the response from the server
	 * @throws AdminClientAPIException
	 */
	protected IAdminResponse sendAdminRequest(IAdminRequest request) throws AdminClientAPIException {
		IAdminResponse response = null;
		try{
			// Every failure is wrapped in AdminClientAPIException, including a ClassCastException
			// when the reply is not an IAdminResponse. A null reply passes the cast and is
			// returned as null.
			response = (IAdminResponse)Util.sendRequest(request, serverAddress, serverPort);
		}catch (Exception e) {
			throw new AdminClientAPIException(e);
		}
		return response;
	}
	
	/**
	 * Only the address and port are stored; no connection is opened here, and every command goes
	 * out through sendAdminRequest.
	 */
	public AdminClientAPI(String serverAddress, int serverPort){
		this.serverAddress = serverAddress;
		this.serverPort = serverPort;
	}
	
	// ************************************************************
	// 			Commands
	// ************************************************************
	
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
	 * @see com.ibm.focus.licensing.client.IAdminClientAPI#terminateServer()
	 */
	public IAdminResponse terminateServer() throws AdminClientAPIException{
		// Once the server exits, later commands on this client fail with AdminClientAPIException.
		return this.sendAdminRequest(new TerminateServerRequest());
	}
	
	/*
	 * @see com.ibm.focus.licensing.client.IAdminClientAPI#reloadLicenses()
	 */
	public IAdminResponse reloadLicenses() throws AdminClientAPIException{
		return this.sendAdminRequest(new ReloadLicenseRequest());
	}
	
	/**
	 * This command and the ones below are not declared in IAdminClientAPI, so callers need an
	 * AdminClientAPI reference to use them.
	 */
	public IAdminResponse getDispatchedTokenCount() throws AdminClientAPIException {
		return this.sendAdminRequest(new GetDispatchedTokenCountRequest());
	}	
	
	public IAdminResponse getLicenseObject(String organization) throws AdminClientAPIException {
		return this.sendAdminRequest(new GetLicenseObjectRequest(organization));
	}	
	
	public IAdminResponse getLicensesList() throws AdminClientAPIException {
		return this.sendAdminRequest(new GetLicensesListRequest());
	}		
	
	/**
	 * The logger name and level are passed on unchanged and not checked here.
	 */
	public IAdminResponse setLogLevel(String loggerName, Level logLevel) throws AdminClientAPIException {
		return this.sendAdminRequest(new SetLogLevelRequest(loggerName, logLevel));
	}		
	
	public IAdminResponse getConnectedClients() throws AdminClientAPIException{
		return this.sendAdminRequest(new GetConnectedClientsRequest());
	}
	
	public IAdminResponse flushAllLogs() throws AdminClientAPIException{
		return this.sendAdminRequest(new FlushAllLogsRequest());
	}	
}

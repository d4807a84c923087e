package com.ibm.focus.licensing.client;

import com.ibm.contest.shared.licensing.IAdminResponse;

/**
 * The admin API to connect to the License server.<br/>
 * The possible commands are:
 * 	-  terminateServer : causes the License server to kill itself
 *  - reloadLicenses : asks the License server to reload its licenses
 */
public interface IAdminClientAPI extends IClientAPI{
	/**
	 * Ask the License server to exit safely
	 * @return a termination confirmation object
	 * @throws AdminClientAPIException
	 */
	public abstract IAdminResponse terminateServer() throws AdminClientAPIException;

	/**
	 * Ask the License server to reload all the licenses known by the system
	 * @return a licenses reload confirmation object
	 * @throws AdminClientAPIException
	 */
	public abstract IAdminResponse reloadLicenses() throws AdminClientAPIException;
}

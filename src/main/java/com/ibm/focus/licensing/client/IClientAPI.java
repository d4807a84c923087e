package com.ibm.focus.licensing.client;

/**
 * Both admin and license clients expose the endpoint every request is sent to.
 */
public interface IClientAPI {
	/**
	 * Return the address of the server to which the client is connected
	 */
	public String getServerAddress();
	
	/**
	 * Return the port of the server to which the client is connected
	 */
	public int getServerPort();
}

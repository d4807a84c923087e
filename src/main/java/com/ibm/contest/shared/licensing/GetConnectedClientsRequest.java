/*
 * Serializable admin request with no fields; its IGetConnectedClientsRequest type alone carries
 * the meaning.
 */
package com.ibm.contest.shared.licensing;

import java.io.Serializable;

public class GetConnectedClientsRequest implements IGetConnectedClientsRequest, Serializable {

	private static final long serialVersionUID = 1;

}

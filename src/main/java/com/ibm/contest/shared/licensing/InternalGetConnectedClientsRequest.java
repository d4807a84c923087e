/*
 * Serializable license request with no fields, implementing ILicenseRequest directly; its class
 * alone carries the meaning.
 */
package com.ibm.contest.shared.licensing;

import java.io.Serializable;

public class InternalGetConnectedClientsRequest implements ILicenseRequest, Serializable {
	
	private static final long serialVersionUID = 1;
	
}

/*
 * Serializable admin request with no fields; its IGetDispatchedTokenCountRequest type alone
 * carries the meaning.
 */
package com.ibm.contest.shared.licensing;

import java.io.Serializable;

public class GetDispatchedTokenCountRequest implements IGetDispatchedTokenCountRequest, Serializable {

	private static final long serialVersionUID = 1;
	
}

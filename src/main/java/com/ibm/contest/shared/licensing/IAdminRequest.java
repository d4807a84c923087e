/*
 * Subtype of IRequest that groups the administrative request types and declares no methods.
 */
package com.ibm.contest.shared.licensing;

public interface IAdminRequest extends IRequest {
	
}

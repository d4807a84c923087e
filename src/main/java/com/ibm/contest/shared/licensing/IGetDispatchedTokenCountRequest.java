/*
 * Admin request subtype with no methods; implementing it alone marks a request.
 */
package com.ibm.contest.shared.licensing;

public interface IGetDispatchedTokenCountRequest extends IAdminRequest {

}

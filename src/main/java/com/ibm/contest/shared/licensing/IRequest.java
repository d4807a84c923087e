/*
 * Root of the request and response interfaces here, which extend it directly or through another
 * interface; it declares no methods.
 */
package com.ibm.contest.shared.licensing;

public interface IRequest {

}

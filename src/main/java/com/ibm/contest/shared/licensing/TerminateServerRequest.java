/*
 * Serializable admin request with no fields; its ITerminateServerRequest type alone carries the
 * meaning.
 */
package com.ibm.contest.shared.licensing;

import java.io.Serializable;

public class TerminateServerRequest implements ITerminateServerRequest, Serializable {

	private static final long serialVersionUID = 1;

}

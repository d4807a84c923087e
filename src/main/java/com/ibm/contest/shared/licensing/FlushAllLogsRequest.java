/*
 * Serializable admin request with no fields; its IFlushLogRequest type alone carries the meaning.
 */
package com.ibm.contest.shared.licensing;

import java.io.Serializable;

public class FlushAllLogsRequest implements IFlushLogRequest, Serializable {
	
	private static final long serialVersionUID = 1;
	
}

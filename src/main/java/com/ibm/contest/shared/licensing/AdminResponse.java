/*
 * Immutable reply to an administrative request: the constructor stores an error code, an error
 * text and a details payload, the getters return them unchanged, and toString renders the code
 * plus the details for logging.
 */
package com.ibm.contest.shared.licensing;

import java.io.Serializable;

public class AdminResponse implements IAdminResponse, Serializable {
	
	private static final long serialVersionUID = 1;
	
	private ServerError error;

	private String errorMessage;

	private Object details;

	public AdminResponse(ServerError error, String errorMessage,
			Object details) {
		this.error = error;
		this.errorMessage = errorMessage;
		this.details = details;
	}
	
	public int getMessageId() {
		return 0;
	}

	public ServerError getError() {
		return error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Object getDetails() {
		return details;
	}
	
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		builder.append(StringTable.ERROR);
		builder.append(error);
		
		// errorMessage is not printed; with error ERROR_NONE and details "5" the result is "ERROR:
		// ERROR_NONE: (5)", and with null details it is just "ERROR: ERROR_NONE".
		if (details != null) {
			builder.append(StringTable.OBJECT_SUFFIX);
			builder.append(StringTable.OBJECT_GROUP_START);
			builder.append(details.toString());
			builder.append(StringTable.OBJECT_GROUP_END);
		}
		
		return builder.toString();
	}
}

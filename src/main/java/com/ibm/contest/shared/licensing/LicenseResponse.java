/*
 * Immutable reply to a license request holding a token, an error code, a message and a details
 * object; the getters return them as given, and toString builds a log line from the error, the
 * token's type, features and aux info, and the details, leaving out the message.
 */
package com.ibm.contest.shared.licensing;

import java.io.Serializable;

public class LicenseResponse implements ILicenseResponse, Serializable {

	private static final long serialVersionUID = 1;

	private ILicenseToken token;
	
	private ServerError error;

	private String errorMessage;

	private Object details;

	public LicenseResponse(ILicenseToken token, ServerError error,
			String errorMessage, Object details) {
		this.token = token;
		this.error = error;
		this.errorMessage = errorMessage;
		this.details = details;
	}

	public ILicenseToken getLicenseToken() {
		return token;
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
		
		// The token part appears only for a non-null token; type "basic" with features ["f"] and
		// no aux info gives ": basic TOKEN_FEATURES(f,)" after the error text.
		if (token != null) {
			builder.append(StringTable.OBJECT_SUFFIX);
			builder.append(token.getType());
			builder.append(StringTable.BLANK);
			if ((token.getFeatures() != null) && (token.getFeatures().length > 0)) {
				builder.append(StringTable.TOKEN_FEATURES);
				builder.append(StringTable.OBJECT_GROUP_START);
				for (String feature : token.getFeatures()) {
					builder.append(feature.toString());
					builder.append(StringTable.OBJECT_SEPARATOR);
				}
				builder.append(StringTable.OBJECT_GROUP_END);
			}
			// Aux info is shown through its own toString, so a FetchLicenseRequest stored here
			// prints its comma-joined summary inside the parentheses.
			if (token.getAuxInfo() != null) {
				builder.append(StringTable.TOKEN_AUX);
				builder.append(StringTable.OBJECT_GROUP_START);
				builder.append(token.getAuxInfo().toString());
				builder.append(StringTable.OBJECT_GROUP_END);
			}
		}
		
		if (details != null) {
			builder.append(StringTable.OBJECT_SUFFIX);
			builder.append(StringTable.DETAILS);
			builder.append(StringTable.OBJECT_GROUP_START);
			builder.append(details.toString());
			builder.append(StringTable.OBJECT_GROUP_END);
		}
		
		return builder.toString();
	}

}

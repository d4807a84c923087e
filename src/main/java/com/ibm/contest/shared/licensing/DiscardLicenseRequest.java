/*
 * Request that hands back a license token, carrying only that token; its toString describes the
 * token through the fetch request stored as the token's auxiliary info, when there is one.
 */
package com.ibm.contest.shared.licensing;

import java.io.Serializable;

public class DiscardLicenseRequest implements IDiscardLicenseRequest, Serializable {

	private static final long serialVersionUID = 1;

	private ILicenseToken token;

	public DiscardLicenseRequest(ILicenseToken token) {
		this.token = token;
	}

	public ILicenseToken getLicenseToken() {
		return token;
	}

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // This default Object text (class name and hash) is what gets returned when the token is
        // null or its aux info is not a fetch request.
        stringBuilder.append(super.toString());
        if ((token != null) && (token.getAuxInfo() instanceof IFetchLicenseRequest)) {
            IFetchLicenseRequest fetchLicenseRequest = (IFetchLicenseRequest) token.getAuxInfo();
            // A new builder replaces the old one, so the output holds only session, seat,
            // organization, application and request time joined by commas, without the default
            // text or the username.
            stringBuilder = new StringBuilder();
            stringBuilder.append(fetchLicenseRequest.getSessionId());
            stringBuilder.append(StringTable.OBJECT_SEPARATOR);
            stringBuilder.append(fetchLicenseRequest.getSeatId());
            stringBuilder.append(StringTable.OBJECT_SEPARATOR);
            stringBuilder.append(fetchLicenseRequest.getOrganization());
            stringBuilder.append(StringTable.OBJECT_SEPARATOR);
            stringBuilder.append(fetchLicenseRequest.getApplication());
            stringBuilder.append(StringTable.OBJECT_SEPARATOR);
            stringBuilder.append(fetchLicenseRequest.getRequestTime());
        }

        return stringBuilder.toString();
    }
}

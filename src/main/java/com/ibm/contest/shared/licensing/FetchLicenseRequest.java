/*
 * Value object describing one request for a license token: who asks (session, seat, user), for
 * which organization and application, and when; the constructor sets all six values once and the
 * getters read them back.
 */
package com.ibm.contest.shared.licensing;

import java.io.Serializable;
import java.util.Date;

public class FetchLicenseRequest implements IFetchLicenseRequest, Serializable {
	
	private static final long serialVersionUID = 1;
	
	/**
	 * The fields are protected, so a subclass can read or change them directly even though there
	 * are no setters.
	 */
	protected String sessionId;
	
	protected String seatId;
	
	protected String organization;
	
	protected String application;
	
	protected String username;
	
	protected Date requestTime;
	
	public FetchLicenseRequest(String sessionId, String seatId,
			String organization, String application, String username,
			Date requestTime) {
		this.sessionId = sessionId;
		this.seatId = seatId;
		this.organization = organization;
		this.application = application;
		this.username = username;
		this.requestTime = requestTime;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getOrganization() {
		return organization;
	}

	public String getApplication() {
		return application;
	}

	public String getUsername() {
		return username;
	}

	public Date getRequestTime() {
		return requestTime;
	}
	
	public String getSeatId() {
		return seatId;
	}
	
	/**
	 * Comma-joined summary without the username; null fields print as "null" and the date uses
	 * Date.toString, e.g. "s1,seat2,org,app,<date>".
	 */
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(getSessionId());
		stringBuilder.append(StringTable.OBJECT_SEPARATOR);
		stringBuilder.append(getSeatId());
		stringBuilder.append(StringTable.OBJECT_SEPARATOR);
		stringBuilder.append(getOrganization());
		stringBuilder.append(StringTable.OBJECT_SEPARATOR);
		stringBuilder.append(getApplication());
		stringBuilder.append(StringTable.OBJECT_SEPARATOR);
		stringBuilder.append(getRequestTime());

        return stringBuilder.toString();
	}
}

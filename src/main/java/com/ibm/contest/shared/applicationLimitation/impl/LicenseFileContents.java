/*
 * Immutable holder for the fields decoded from a license file. The two shorter constructors chain
 * into the full one, filling the fields they omit with null and the port with -1. Expiration is
 * copied on the way in and on every read, so no caller can change the stored Date.
 * functionalityEnablement is the only reference field that must be non-null.
 */
package com.ibm.contest.shared.applicationLimitation.impl;

import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator;

import java.security.InvalidParameterException;
import java.util.Date;

/**
 * unmodifiable class
 */
public class LicenseFileContents {
    private final Date expiration;
	private final String functionalityEnablement;
	private final String licenseText;
    /**
     * The version of the license file.
     */
    private final int version;
    private final String userName;
    private final LicenseFileGenerator.UsageReportTargetType usageReportTarget;
    private final String licenseServerHostName;
    /**
     * -1 when the license carries no server port.
     */
    private final int licenseServerPort;

	public LicenseFileContents(final Date expiration,
	                           final String functionalityEnablement,
	                           final String licenseText,
	                           final int version) {
		this(expiration, functionalityEnablement, licenseText, null, null, null, -1, version);
	}
	                           
	public LicenseFileContents(final Date expiration,
	                           final String functionalityEnablement,
	                           final String licenseText,
                               final String userName,
                               final LicenseFileGenerator.UsageReportTargetType usageReportTargetType,
                               final int version) {
		this(expiration, functionalityEnablement, licenseText, userName, usageReportTargetType, null, -1, version);
	}

    public LicenseFileContents(final Date expiration,
                               final String functionalityEnablement,
                               final String licenseText,
                               final String userName,
                               final LicenseFileGenerator.UsageReportTargetType usageReportTargetType,
                               final String licenseServerHostName,
                               final int licenseServerPort,
                               final int version) {
		if (functionalityEnablement == null) {
			throw new InvalidParameterException(); 
		}
        if (expiration == null) {
        	this.expiration = null;
        } else {
        	// Copy, because Date is mutable and keeping the caller's instance would let later
        	// edits change this license.
        	this.expiration = new Date(expiration.getTime());
        }
        this.functionalityEnablement = functionalityEnablement;
        this.licenseText = licenseText;
        this.userName = userName;
        this.usageReportTarget = usageReportTargetType;
        this.licenseServerHostName = licenseServerHostName;
        this.licenseServerPort = licenseServerPort;
        this.version = version;
	}

	public Date getExpiration() {
    	if (expiration == null) {
    		return null;
    	} else { 
            // A fresh copy on each call, for the same reason.
            return new Date(expiration.getTime());
    	}
    }

    public String getFunctionalityEnablement() {
		return functionalityEnablement;
	}

	public String getLicenseText() {
		return licenseText;
	}

	public int getVersion() {
		return version;
	}

    public String getUserName() {
		return userName;
	}

    public LicenseFileGenerator.UsageReportTargetType getUsageReportTarget() {
        return usageReportTarget;
    }

    public String getLicenseServerHostName() {
        return licenseServerHostName;
    }

    public int getLicenseServerPort() {
        return licenseServerPort;
    }
}

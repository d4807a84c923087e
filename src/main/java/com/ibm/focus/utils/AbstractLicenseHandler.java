package com.ibm.focus.utils;

import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator;

import java.util.Date;

/**
 * The Class AbstractLicenseHandler, holds the basic information about the license user name and usage reporting target.
 */
public abstract class AbstractLicenseHandler implements ILicenseHandler {
	/** The boolean property if the license is internal. */
	protected boolean isInternal;

	/** The boolean property if the license is a Web license. */
	protected boolean isWebLicense;

	/** The boolean property if the license is a data license. */
	protected boolean isDataLicense;

	/** The boolean property if the license has expiration date. */
	protected boolean hasExpirationDate;

	/** The user name. */
	protected String userName;

	/** The usage report target. */
	protected LicenseFileGenerator.UsageReportTargetType usageReportTarget;

	// standard license texts
	/** The standard external license text. */
	final static String externalLicenseStandardText = "IBM, the IBM logo, and ibm.com are trademarks or registered trademarks of International Business Machines Corp.,<br>"
			+ "registered in many jurisdictions worldwide. Other product and service names might be trademarks of IBM or other companies.<br>"
			+ "A current list of IBM trademarks is available on the Web at \"Copyright and trademark information\" at www.trademarks.example/legal/copytrade.shtml.<br><br>"
			+ "This Program is licensed under the terms of the license agreement accompanying the Program.<br>"
			+ "This license agreement may be either located in a Program directory folder or library identified as \"License\" or \"Non_IBM_License\",<br>"
			+ "if applicable, or provided as a printed license agreement. Please read this agreement carefully before using the Program.<br>"
			+ "By using the Program, you agree to these terms.<br><br>";

	/** The link to the education material. */
	final static String educationWebLink = "https://wiki.example/focus-training";
	
	/** The default education license text. */
	final static String educationLicenseDefaultText = "This is a limited version of IBM FOCUS for education purpose only<br>"
			+ "In order to obtain the full version you must first complete the <a href=\""
			+ educationWebLink
			+ "\">IBM FOCUS training and final assignment</a><br><br>";

	/** The default internal license text. */
	final static String internalLicenseDefaultText = "IBM INTERNAL USE ONLY";

	/** The MILLISECONDS per week. */
	final static long MILLISECONDS_WEEK = 1000 * 60 * 60 * 24 * 7;


	/**
	 * Instantiates a new abstract license handler.
	 * 
	 * @param isInternal boolean value if the license is internal.
	 * @param isWebLicense the boolean property if the license is a Web license.
	 * @param isDataLicense the boolean property if the license is a data license.
	 * @param expirationDate expiration date of the license
	 * @param userName the user name.
	 * @param target the usage report target.
	 */
	AbstractLicenseHandler(boolean isInternal, boolean isWebLicense, boolean isDataLicense, Date expirationDate,
			String userName, LicenseFileGenerator.UsageReportTargetType target) {
		// The constructor is package-private, so only classes in com.ibm.focus.utils can extend
		// this handler.
		this.isInternal = isInternal;
		this.isWebLicense = isWebLicense;
		this.isDataLicense = isDataLicense;
		// A null expirationDate means no expiration; only whether a date was given is kept, not
		// the date itself.
		this.hasExpirationDate = expirationDate != null;
		// Stored as given, null included; UsageReportSender puts this value straight into every
		// report's userName parameter.
		this.userName = userName;
		// UsageReportSender calls toString on this target for every report thread, so a handler
		// with a null target throws when it reports usage.
		this.usageReportTarget = target;
	}

	// getters

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasExpirationDate() {
		return hasExpirationDate;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDataLicense() {
		return isDataLicense;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isInternal() {
		return isInternal;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isWebLicense() {
		return isWebLicense;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUserName() {
		return userName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LicenseFileGenerator.UsageReportTargetType getUsageReportTarget() {
		// Callers use this to decide where usage reports go; connectionAvailable in
		// UsageReportSender returns DB or NONE.
		return usageReportTarget;
	}

	/** Suffix used in UI for unavailable functionality in this license */
	public static final String AVAILABLE_ONLY_IF_FULL_VERSION = " (available only in full version)";
}

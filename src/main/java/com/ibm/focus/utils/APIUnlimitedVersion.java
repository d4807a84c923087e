package com.ibm.focus.utils;

import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator;

/**
 * The implementation of the API unlimited version of the application.
 */
public class APIUnlimitedVersion extends UnlimitedVersion {
	/**
	 * Instantiates a new unlimited API version.
	 */
	public APIUnlimitedVersion(String userName, LicenseFileGenerator.UsageReportTargetType reportType) {
		// The three flags and the null are fixed for this version; only the user name and report
		// target vary.
		super(false, true, false, null, userName, reportType);
	}
}

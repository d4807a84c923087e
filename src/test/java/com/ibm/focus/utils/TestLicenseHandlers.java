package com.ibm.focus.utils;

import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator;

/**
 * License handlers built in test code from the program's own handler classes, whose constructors
 * only this package can call. No license file is read or written.
 */
public class TestLicenseHandlers {

	public static ILicenseHandler education(String userName, LicenseFileGenerator.UsageReportTargetType target) {
		return new LimitedVersion4Education(false, false, false, null, userName, target);
	}
}

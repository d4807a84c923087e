/*
 * Base for limited licenses, fixing them as limited and watermarked and passing internal, web,
 * data, expiry, user and usage-report settings to AbstractLicenseHandler.
 */
package com.ibm.focus.utils;

import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator;

import java.util.Date;

public abstract class LimitedVersion extends AbstractLicenseHandler {

	@Override
	public boolean isLimitedVersion() {
		return true;
	}

	LimitedVersion(boolean isInternal, boolean isWeb, boolean isData,
			Date expirationDate, String userName, LicenseFileGenerator.UsageReportTargetType usageReportTarget) {
		super(isInternal, isWeb, isData, expirationDate, userName, usageReportTarget);
	}
	
	@Override
	public boolean isWatermarked() {
		return true;
	}

}

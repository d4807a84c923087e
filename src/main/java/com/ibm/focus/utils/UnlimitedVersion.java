/*
 * A license handler for an unrestricted edition. Every limit query returns Integer.MAX_VALUE, and
 * every disable or edition-flag query returns false. The license details given to the
 * package-private constructor (internal, web and data flags, expiration date, user name,
 * usage-report target) pass to the base class unchanged.
 */
package com.ibm.focus.utils;

import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator;

import java.util.Date;

public class UnlimitedVersion extends AbstractLicenseHandler {

    public static final String unlimitedInternal = "Unlimited, internal";
    public static final String unlimitedExternal = "Unlimited, external";
    public static final String webInternal = "Web, internal";
    public static final String unlimitedClientNetwork = "Unlimited, client network";
    public static final String unlimitedEnablement =  "No limitation";

	@Override
	public boolean isLimitedVersion() {
		// Reporting false marks this handler as the no-limit case, which is consistent with the
		// MAX_VALUE caps and false disable flags below.
		return false;
	}

	UnlimitedVersion(boolean isInternal, boolean  isWeb, boolean isData, Date expirationDate, String userName,
                     LicenseFileGenerator.UsageReportTargetType usageReportTarget) {
		// Only the limit and feature answers are fixed here; the license details are handed to the
		// base class as given.
		super(isInternal, isWeb,isData, expirationDate, userName,usageReportTarget);

	}

	

	@Override
	public int getMaxAttributes() {
		// Integer.MAX_VALUE acts as an effectively unbounded cap; the same value is used for
		// values per attribute, counters and restrictions.
		return Integer.MAX_VALUE;
	}

	@Override
	public int getMaxValuesPerAttribute() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getMaxCounters() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean disableDontCares() {
		// A false result from any disable method leaves that feature enabled.
		return false;
	}

	@Override
	public boolean disableTestDescriptions() {
		return false;
	}

	@Override
	public boolean disableTestPlanAlternatives() {
		return false;
	}

	@Override
	public boolean disableImports() {
		return false;
	}

	@Override
	public int getMaxRestrictions() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean disableCTD() {
		return false;
	}

	@Override
	public boolean isEducationVersion() {
		return false;
	}

    @Override
    public boolean isAcademicVersion() {
        return false;
    }

    @Override
	public boolean disableSaveModel() {
		return false;
	}

	@Override
	public boolean disableAllExports() {
		return false;
	}

    @Override
    public boolean isWatermarked() {
        return false;
    }
}

/*
 * Academic limited license: each size limit is Integer.MAX_VALUE and each feature check returns
 * false except disableAllExports, which returns true; it reports academic, not education.
 */
package com.ibm.focus.utils;

import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator;

import java.util.Date;

public class LimitedVersion4Academy extends LimitedVersion {   
	
	/**
	 * Display labels for the non-web and web academic variants.
	 */
	public static final String academicEnablement = "Limited Academic";
	public static final String academicWebEnablement = "Limited Academic Web";
	

	LimitedVersion4Academy(boolean isInternal, boolean isWeb, boolean isData,
			Date expirationDate, String userName, LicenseFileGenerator.UsageReportTargetType usageReportTarget) {
		super(isInternal, isWeb, isData, expirationDate, userName, usageReportTarget);
	}

	@Override
	public int getMaxAttributes() {
		// The largest int, so no attribute count can exceed this limit.
		return Integer.MAX_VALUE;
	}

	@Override
	public int getMaxCounters() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getMaxValuesPerAttribute() {
		return Integer.MAX_VALUE;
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
	public boolean disableDontCares() {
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
	public boolean isEducationVersion() {
		return false;
	}

	/**
	 * With isEducationVersion returning false, this marks the academic variant.
	 */
	@Override
	public boolean isAcademicVersion() {
		return true;
	}
	
	@Override
	public boolean disableSaveModel() {
		return false;
	}
	
	@Override
	public boolean disableAllExports() {
		// The only feature this class turns off, so every export is blocked.
		return true;
	}
}

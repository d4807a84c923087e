package com.ibm.focus.utils;

import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator;

/**
 * Describes what a license allows. The limited versions answer every question with a fixed value.
 */
public interface ILicenseHandler {
	// currently, can be limited academy or education
	boolean isLimitedVersion();
	
	// can be limited education or limited education web
	boolean isEducationVersion();

	// can be limited academy  or limited academy web
	boolean isAcademicVersion();
	
	// can be internal, for example, research-team.
	boolean isInternal();

	// can be academic-web or education-web. they are sub-types of limited
	boolean isWebLicense();

	// can be limited data.
	boolean isDataLicense();

	// defines if take as is is permitted. if watermarked, it is not.
	boolean isWatermarked();

	// whether the certificate has an expiration date
	boolean hasExpirationDate();
	
	// max limits
	int getMaxAttributes();
	/**
	 * The limited versions return Integer.MAX_VALUE here, which leaves these counts uncapped.
	 */
	int getMaxValuesPerAttribute();
	int getMaxCounters();
	int getMaxRestrictions();

	// disabled limits 
	boolean disableDontCares();
	/**
	 * Each disable method returns true to turn its feature off.
	 */
	boolean disableTestDescriptions();
	boolean disableTestPlanAlternatives();
	boolean disableImports();
	boolean disableCTD();
	boolean disableSaveModel();
	
	boolean disableAllExports();
	
	String getUserName();

	LicenseFileGenerator.UsageReportTargetType getUsageReportTarget();

}

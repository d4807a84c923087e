/*
 * Wraps an ILicenseHandler so that every license query is forwarded unchanged to the wrapped
 * handler, except the usage report target, which returns the value fixed at construction. Tests
 * use it to force reporting to a chosen target, or to turn it off, without editing license files.
 */
package com.ibm.focus.license;

import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator;
import com.ibm.focus.utils.ILicenseHandler;

public class TestLicenseHandlerWrapper implements ILicenseHandler{
	
	/**
	 * This value replaces the wrapped handler's own target. Neither field is ever reassigned after
	 * construction.
	 */
	private LicenseFileGenerator.UsageReportTargetType overrideUsageTarget;
	private ILicenseHandler licenseHandler;
	
	public TestLicenseHandlerWrapper(LicenseFileGenerator.UsageReportTargetType overrideUsageTarget, ILicenseHandler licenseHandler) {
		this.overrideUsageTarget = overrideUsageTarget;
		this.licenseHandler = licenseHandler;
	}
	
	@Override
	public boolean isLimitedVersion() {
		return licenseHandler.isLimitedVersion();
	}

	@Override
	public boolean isEducationVersion() {
		return licenseHandler.isEducationVersion();
	}
	
	@Override
	public boolean isAcademicVersion() {
		return licenseHandler.isAcademicVersion();
	}

	@Override
	public boolean isInternal() {
		return licenseHandler.isInternal();
	}

	@Override
	public boolean isWebLicense() {
		return licenseHandler.isWebLicense();
	}

	@Override
	public boolean isDataLicense() {
		return licenseHandler.isDataLicense();
	}

	@Override
	public boolean isWatermarked() {
		return licenseHandler.isWatermarked();
	}

	@Override
	public boolean hasExpirationDate() {
		return licenseHandler.hasExpirationDate();
	}

	@Override
	public int getMaxAttributes() {
		return licenseHandler.getMaxAttributes();
	}

	@Override
	public int getMaxValuesPerAttribute() {
		return licenseHandler.getMaxValuesPerAttribute();
	}

	@Override
	public int getMaxCounters() {
		return licenseHandler.getMaxCounters();
	}

	@Override
	public int getMaxRestrictions() {
		return licenseHandler.getMaxRestrictions();
	}

	@Override
	public boolean disableDontCares() {
		return licenseHandler.disableDontCares();
	}

	@Override
	public boolean disableTestDescriptions() {
		return licenseHandler.disableTestDescriptions();
	}

	@Override
	public boolean disableTestPlanAlternatives() {
		return licenseHandler.disableTestPlanAlternatives();
	}

	@Override
	public boolean disableImports() {
		return licenseHandler.disableImports();
	}

	@Override
	public boolean disableCTD() {
		return licenseHandler.disableCTD();
	}

	@Override
	public boolean disableSaveModel() {
		return licenseHandler.disableSaveModel();
	}

	@Override
	public boolean disableAllExports() {
		return licenseHandler.disableAllExports();
	}

	@Override
	public String getUserName() {
		// The user name still comes from the wrapped license, so the usage rows and the tests'
		// queries use the same key.
		return licenseHandler.getUserName();
	}

	@Override
	public LicenseFileGenerator.UsageReportTargetType getUsageReportTarget() {
		// The wrapped handler's target is never consulted.
		return overrideUsageTarget;
	}

}

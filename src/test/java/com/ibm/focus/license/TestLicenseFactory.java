/*
 * Builds license handlers the same way as LicenseFactory, then wraps each one in
 * TestLicenseHandlerWrapper so that its usage report target is the one the caller chooses rather
 * than the one the license carries. The overload that takes a name resolves it to a file and hands
 * it to the File overload. The boolean overload fixes the target to NONE.
 */
package com.ibm.focus.license;

import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator;
import com.ibm.focus.utils.ILicenseHandler;
import com.ibm.focus.utils.LicenseFactory;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.io.File;
import java.io.IOException;

/**
 * factory that overrides the usage report targets
 */
public class TestLicenseFactory extends LicenseFactory {

	public static ILicenseHandler getLicenseHandler (String licenseFileName, LicenseFileGenerator.UsageReportTargetType usageTarget) throws LimitationException, LimitedVersionExceptions.LicenseExpiredException, LimitedVersionExceptions.InternalLicenseException, LimitedVersionExceptions.ClientNetworkLicenseException {
		File licenseFile;
		try {
			// A file that cannot be resolved is rethrown as a LimitationException, so callers of
			// this overload see the same exception family as the File overload.
			licenseFile = getLicenseFile(licenseFileName);
		} catch (IOException e) {
			throw new LimitationException(e);
		}
		return getLicenseHandler(licenseFile, usageTarget);
	}

	/**
	 * Get the license according to the license file and override the usage target
	 * @param usageTarget set the usage target as defined 
	 */
	public static ILicenseHandler getLicenseHandler (File licenseFile, LicenseFileGenerator.UsageReportTargetType usageTarget) throws  LimitedVersionExceptions.LicenseExpiredException, LimitedVersionExceptions.InternalLicenseException, LimitationException, LimitedVersionExceptions.ClientNetworkLicenseException {
		// The real handler is built first, so license expiry and validity checks still apply. Only
		// the usage target is replaced.
		ILicenseHandler handler = LicenseFactory.getLicenseHandler(licenseFile);
		return new TestLicenseHandlerWrapper(usageTarget, handler);
	}

	/**
	 * get the license handler with no usage report target
	 */
	public static ILicenseHandler getLicenseHandler(boolean displayLicenseText) throws LimitationException, LimitedVersionExceptions.LicenseExpiredException, LimitedVersionExceptions.InternalLicenseException, LimitedVersionExceptions.ClientNetworkLicenseException {
			ILicenseHandler handler = LicenseFactory.getLicenseHandler(displayLicenseText);
			return new TestLicenseHandlerWrapper(LicenseFileGenerator.UsageReportTargetType.NONE, handler);
	}
}

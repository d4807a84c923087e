/*
 * Gives the test classes that extend it a shared setup. Once per class it sets the file.encoding
 * and focus.license system properties, then registers a license handler with usage reporting set
 * to NONE, unless the registry already holds one.
 */
package com.ibm.focus;

import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator;
import com.ibm.focus.license.TestLicenseHandlerWrapper;
import com.ibm.focus.utils.APIUnlimitedVersion;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;

import org.junit.BeforeClass;

public abstract class AbstractTest {
	
    /**
     * Adds two report-mode constants, TEST and TEST_EDU, by calling the inherited constructor that
     * takes a mode name.
     */
    public static class TestingReportMode extends UsageReportSender.ReportMode {

        protected TestingReportMode(String mode) {
            super(mode);
        }

        public static final UsageReportSender.ReportMode TEST = new TestingReportMode("TEST");
        public static final UsageReportSender.ReportMode TEST_EDU = new TestingReportMode("TEST_EDU");
    };
    
	/**
	 * This path is relative, so it resolves against the working directory, and the tests expect to
	 * run from the project root.
	 */
	protected static String TESTS_DATA_DIR = "src/test/resources/testsData/";
    static protected final String STANDARD_FILE_SUFFIX = ".standard";
    protected static final String TEST_LICENSE_FILE = "target/nouser.dat";
    
    public static void initLicenseAndNoUsage()
            throws LimitedVersionExceptions.LicenseExpiredException, LimitedVersionExceptions.InternalLicenseException,
            LimitationException, LimitedVersionExceptions.ClientNetworkLicenseException {

            // The null check lets every test class and every per-test setUp call this again and
            // again; only the first call installs a handler, and later calls keep it.
            if (Registry.getLicenseHandler() == null) {
                // do not report usage in the tests
                // built in test code from the program's own handler classes; no license file is read
                Registry.setLicenseHandler(new TestLicenseHandlerWrapper(LicenseFileGenerator.UsageReportTargetType.NONE,
                        new APIUnlimitedVersion("nouser", LicenseFileGenerator.UsageReportTargetType.NONE)));
            }

        }
	
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        System.setProperty("file.encoding", "US-ASCII");
        System.setProperty("focus.license", TEST_LICENSE_FILE);
        initLicenseAndNoUsage();
	}

}

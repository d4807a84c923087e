/*
 * Answers license queries from the one license file given at construction. Every getter re-reads
 * and decrypts the whole file through a LicenseFileReader, so nothing is cached and a changed file
 * is seen on the next call. A null result from the reader becomes a bare LimitationException. The
 * parser returns null for a malformed file or one that fails its padding or checksum check.
 * IOException and any RuntimeException are wrapped in a LimitationException, so callers only ever
 * see that exception type.
 */
package com.ibm.contest.shared.applicationLimitation.impl;

import com.ibm.contest.shared.applicationLimitation.IApplicationLimitation;
import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ApplicationLimitation implements IApplicationLimitation {

    /**
     * Built from versionsKeyNum, which the reader passes on to its MessageDecrypter.
     */
    private LicenseFileReader licenseFileReader;
    private File licenseFile = null;

    public ApplicationLimitation(File licenseFile, int versionsKeyNum) {
        // A null file is rejected here rather than on the first query.
        if (licenseFile == null) throw new InvalidParameterException();
        this.licenseFile = licenseFile;
        licenseFileReader = new LicenseFileReader(versionsKeyNum);
    }

    @Override
    public ExpirationStatus checkExpiry() throws LimitationException {
        try {
            final LicenseFileContents licenseFileContents = licenseFileReader.readLicenseFile(licenseFile);

            if (licenseFileContents==null) throw new LimitationException();

            // A license that stores no expiration date never expires.
            if (licenseFileContents.getExpiration() == null) {
                return ExpirationStatus.NOT_EXPIRED;
            }

            final Calendar now = new GregorianCalendar();
            final Calendar expiry = new GregorianCalendar();
            expiry.setTime(licenseFileContents.getExpiration());

            // after is false at the exact expiry instant, so the license expires only strictly
            // later. With an expiry of 12:00:00.000 it is still NOT_EXPIRED during that
            // millisecond.
            if (now.after(expiry)) {
                return ExpirationStatus.EXPIRED;
            } else {
                return ExpirationStatus.NOT_EXPIRED;
            }
        } catch (IOException e) {
            throw new LimitationException(e);
        } catch (RuntimeException e) {
            // This also covers an IllegalArgumentException from the parser when the stored
            // usage-report target name matches no enum constant.
            throw new LimitationException(e);
        }
    }

    @Override
    public Date getExpirationDateOrNull() throws LimitationException {
        try {
            final LicenseFileContents licenseFileContents = licenseFileReader.readLicenseFile(licenseFile);

            if (licenseFileContents==null) throw new LimitationException();

            // Null when the license has no expiration; otherwise a fresh copy from
            // LicenseFileContents.
            return licenseFileContents.getExpiration();
        } catch (IOException e) {
            throw new LimitationException(e);
        } catch (RuntimeException e) {
            throw new LimitationException(e);
        }
    }

    @Override
    public String getFunctionalityEnablement() throws LimitationException {
        try {
            final LicenseFileContents licenseFileContents = licenseFileReader.readLicenseFile(licenseFile);

            if (licenseFileContents==null) throw new LimitationException();

            return licenseFileContents.getFunctionalityEnablement();
        } catch (IOException e) {
            throw new LimitationException(e);
        } catch (RuntimeException e) {
            throw new LimitationException(e);
        }
    }


    @Override
    public String getLicenseTextOrNull() throws LimitationException {
        try {
            final LicenseFileContents licenseFileContents = licenseFileReader.readLicenseFile(licenseFile);

            if (licenseFileContents==null) throw new LimitationException();

            // Null for version 0 files, which carry no license text.
            return licenseFileContents.getLicenseText();
        } catch (IOException e) {
            throw new LimitationException(e);
        } catch (RuntimeException e) {
            throw new LimitationException(e);
        }
    }


    public String getUserName() throws LimitationException {
        try {
            final LicenseFileContents licenseFileContents = licenseFileReader.readLicenseFile(licenseFile);

            if (licenseFileContents==null) throw new LimitationException();

            // Null unless the file's version is above 1, or when the stored string was empty.
            return licenseFileContents.getUserName();
        } catch (IOException e) {
            throw new LimitationException(e);
        } catch (RuntimeException e) {
            throw new LimitationException(e);
        }
    }

    public LicenseFileGenerator.UsageReportTargetType getUsageReportTarget() throws LimitationException {
        try {
            final LicenseFileContents licenseFileContents = licenseFileReader.readLicenseFile(licenseFile);

            if (licenseFileContents==null) throw new LimitationException();

            // Null unless the file's version is above 1 and it names a target.
            return licenseFileContents.getUsageReportTarget();
        } catch (IOException e) {
            throw new LimitationException(e);
        } catch (RuntimeException e) {
            throw new LimitationException(e);
        }
    }

    public String getLicenseServerHostName() throws LimitationException {
        try {
            final LicenseFileContents licenseFileContents = licenseFileReader.readLicenseFile(licenseFile);

            if (licenseFileContents == null) {
                throw new LimitationException();
            }

            // Null unless the file's version is above 2.
            return licenseFileContents.getLicenseServerHostName();
        } catch (IOException e) {
            throw new LimitationException(e);
        } catch (RuntimeException e) {
            throw new LimitationException(e);
        }
    }

    public int getLicenseServerPort() throws LimitationException {
        try {
            final LicenseFileContents licenseFileContents = licenseFileReader.readLicenseFile(licenseFile);

            if (licenseFileContents == null) {
                throw new LimitationException();
            }

            // -1 unless the file's version is above 2, in which case the port read from the file
            // is returned.
            return licenseFileContents.getLicenseServerPort();
        } catch (IOException e) {
            throw new LimitationException(e);
        } catch (RuntimeException e) {
            throw new LimitationException(e);
        }
    }
}

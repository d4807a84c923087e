package com.ibm.contest.shared.applicationLimitation.licenseFileGenerator;

import com.ibm.contest.shared.applicationLimitation.impl.LicenseFileContents;
import com.ibm.contest.shared.applicationLimitation.impl.security.Keys;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class supports license file generation.  This class assumes that a specific
 * encryption technique will be guaranteed for a given version of the MessageGenerator
 * and a given version of the MessageDecryptor/LicenseFileContentsParser.
 * The encryption dependencies could be eliminated by including key values and 
 * encryption details in the binary license file that is generated.
 */
public class LicenseFileGenerator {

	public enum UsageReportTargetType {
			DB, FILE, NONE
	}


	
	private final MessageGenerator messageGenerator;
	private final MessageEncrypter messageEncrypter;

	static final String userName = null;
	public static String getUsername(){
	    return userName;
	  }
	
	
	private static UsageReportTargetType usageReportTargetType = null;

	/**
	 * Primary constructor, not for test/dev use
	 * @param key is a constant such as Keys.CcrtKey
	 */
	public LicenseFileGenerator(int key) {
		this.messageGenerator = new MessageGenerator();	
		this.messageEncrypter = new MessageEncrypter(key);
	}

	/**
	 * This should be used for test/development purposes only.  In a real 
	 * environment, we do not want to accidentally overwrite a license file.
	 * @throws IOException if the file is inaccessible
	 * 
	 * */
	public static void main(String[] args) throws IOException {

		int key = Keys.FocusKey;

		{ // Development/Test use only
			
			Calendar cal = new GregorianCalendar(2014,5,30);
			
			Date expirationDate = cal.getTime();
			
			String functionalityEnablement = "No limitation";
			String licenseText = null;
			
			generateFile(key, expirationDate, functionalityEnablement, licenseText);
		}
	}

	private static void generateFile(int key, Date expirationDate,
			String functionalityEnablement, String licenseText)
			throws IOException {
		
		File licenseFile = new File("license.dat");
		usageReportTargetType = UsageReportTargetType.DB;
		final int version = 1 + 1;
		
		LicenseFileContents defaultLicenseFileContents = new LicenseFileContents(
				expirationDate, functionalityEnablement, licenseText, userName, 
				usageReportTargetType, version);
		
		LicenseFileGenerator licenseFileGenerator = new LicenseFileGenerator(key);
		
		licenseFileGenerator.writeLicenseFile(licenseFile, defaultLicenseFileContents);
	}


	/**
	 * Generates a license file with the provided contents
	 * @param licenseFile
	 * @param licenseFileContents
	 * @throws IOException
	 */
	public void writeLicenseFile(File licenseFile, LicenseFileContents licenseFileContents) throws IOException {
		DataOutputStream output = new DataOutputStream(
				new BufferedOutputStream(new FileOutputStream(licenseFile)));
		try {
			byte[] data = generateFileContents(licenseFileContents);
			output.write(data);
			output.flush();
		} finally {
			output.close();
		}
	}

	public byte[] generateFileContents(LicenseFileContents licenseFileContents) throws IOException {
		if (licenseFileContents == null) {
			throw new IllegalArgumentException();
		}
		byte[] generatedMessage = messageGenerator.generateMessage(licenseFileContents);
		byte[] encryptedData = messageEncrypter.encryptMessage(generatedMessage);
		return encryptedData;
	}

	
}

package com.ibm.contest.shared.applicationLimitation.licenseFileGenerator;

import com.ibm.contest.shared.applicationLimitation.impl.LicenseFileContents;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * This class is for use only by classes dealing with license file handling.
 * This class is used to generate a message to be written into a license file.
 * The coordinating class LicenseFileContentsParser should generally be invertible, i.e., 
 * for some version X, 
 * 		if X is a MessageGenerator (e.g. file writer) then X is LicenseFileContentsParser (i.e. file reader) and vice versa.
 * <p> For stackables of the same version, this is generally a stable condition
 * 		unless some type of adaptive behavior is used and captured in the instance 
 * 		of generating a given license message.
 */
public class MessageGenerator {

	/**
	 * Main method to generate a license message.
	 * @param licenseFileContents
	 * @return the generated license message
	 * @throws IOException
	 */
	public byte[] generateMessage(LicenseFileContents licenseFileContents) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		addVersionPart(dos, licenseFileContents.getVersion());
		addExpirationPart(dos, licenseFileContents.getExpiration());
		addStringData(dos, licenseFileContents.getFunctionalityEnablement());
		if (licenseFileContents.getVersion()>0) {
			addStringData(dos, licenseFileContents.getLicenseText());
		}
		if (licenseFileContents.getVersion()>1) {
			addStringData(dos, licenseFileContents.getUserName());
			LicenseFileGenerator.UsageReportTargetType usageReportTarget = licenseFileContents.getUsageReportTarget();
			if (usageReportTarget!=null) {
				addStringData(dos, licenseFileContents.getUsageReportTarget().name());
			} else {
				addStringData(dos, null);
			}
		}
		if (licenseFileContents.getVersion()>2) {
			addStringData(dos, licenseFileContents.getLicenseServerHostName());
			addPortPart(dos, licenseFileContents.getLicenseServerPort());
		}
		MessageSecurityHelper.addPadding(dos);
		dos.flush();
		MessageSecurityHelper.addChecksum(dos, bos.toByteArray());
		dos.flush();
		
		return bos.toByteArray();
	}


	private void addVersionPart(DataOutputStream dos, int version) throws IOException {
		// version part marker
		dos.writeByte(1);
		dos.writeByte(version);
	}
	
	private void addExpirationPart(DataOutputStream dos, Date expiration) throws IOException {
		if (expiration==null) {
			// no expiration date
			dos.writeByte(0);
		} else {
			// expiration date follows as an 8-byte long
			dos.writeByte(8);
			dos.writeLong(expiration.getTime());
		}
	}

	private void addStringData(DataOutputStream dos, String data) throws IOException {
		if (data==null) {
			dos.writeInt(0);
		} else {
			dos.writeInt(data.length());
			dos.writeChars(data);
		}
	}

	/**
	 * This method should be remain private as license file contents should be built using
	 * the LicenseFileContents class and LicenseFileGenerator interface.
	 * @param dos
	 * @param port
	 * @throws IOException
	 */
	private void addPortPart(DataOutputStream dos, int port) throws IOException {
		// port follows as a 4-byte int
		dos.writeByte(4);
		dos.writeInt(port);
	}

}

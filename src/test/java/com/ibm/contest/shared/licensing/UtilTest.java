/*
 * Round-trips one sample License through the two file formats Util reads: an XML file that Util
 * writes itself, and a Java-serialized file written here with ObjectOutputStream and read back as
 * bytes. Both checks compare toString output, so a field that toString leaves out is not checked.
 */
package com.ibm.contest.shared.licensing;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static License sampleLicense() {
		XmlLicense xmlLicense = new XmlLicense();
		xmlLicense.version = "1";
		xmlLicense.type = "evaluation";
		xmlLicense.licensee = "Example Org";
		xmlLicense.signature = "none";
		xmlLicense.features = new String[] {"ctd", "reports"};
		xmlLicense.hashDetails.put("seats", "2");
		return new License(xmlLicense);
	}

	@Test
	public void testXmlLicenseFile() throws Exception {
		License license = sampleLicense();
		Util.writeXmlLicenseFile(folder.getRoot().getPath(), "license.xml", license);
		License read = Util.createLicenseFromXml(new File(folder.getRoot(), "license.xml"));
		// The expected text has version, type, licensee and signature in the order sampleLicense
		// sets them, then each feature followed by a comma, then the hashDetails map.
		assertEquals("1,evaluation,Example Org,none,FEATURES(ctd,reports,),{seats=2}", read.toString());
	}

	@Test
	public void testBinaryLicenseFile() throws Exception {
		File file = folder.newFile("license.lic");
		ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(file));
		output.writeObject(sampleLicense());
		output.close();
		License read = Util.createLicenseFromBytes(Util.readBinaryLicenseFile(file.getPath()));
		assertEquals(sampleLicense().toString(), read.toString());
	}
}

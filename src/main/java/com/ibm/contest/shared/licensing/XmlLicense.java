/*
 * Carries a License's fields as public JAXB elements, so Util can write them to an XML file and,
 * after parsing, rebuild a License from them.
 */
package com.ibm.contest.shared.licensing;

import java.util.Hashtable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class XmlLicense {

	@XmlElement public Hashtable<String, Object> hashDetails;
	@XmlElement public String version;
	@XmlElement public String type;
	@XmlElement public String licensee;
	@XmlElement public String signature;
	@XmlElement public String[] features;

	/**
	 * JAXB needs this no-argument constructor to create the object when reading XML.
	 */
	public XmlLicense() {
		this.hashDetails = new Hashtable<String, Object>();
	}

	public XmlLicense(License license) throws LicenseException {
		this.hashDetails = license.getDetails();
		this.version = license.getVersion();
		this.licensee = license.getLicensee();
		this.signature = license.getSignature();
		this.features = license.getFeatures();
		this.type = license.getType();
	}
} //END CLASS XmlLicense

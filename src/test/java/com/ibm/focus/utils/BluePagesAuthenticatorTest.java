/*
 * Checks directory login against an in-memory LDAP server started once for the class on a free
 * port, holding one user entry with a password. The server's address replaces focus.ldap.url for
 * the class, and the earlier value is put back afterwards. One test logs in with the stored
 * password and one with another.
 */
package com.ibm.focus.utils;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Intranet login against a directory on this machine (the in-memory LDAP server), which the setting
 * focus.ldap.url points at.
 */
public class BluePagesAuthenticatorTest {
	private static InMemoryDirectoryServer directory;
	private static String ldapUrlProperty;

	@BeforeClass
	public static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		directory = new InMemoryDirectoryServer(config);
		// The base entry has to exist before entries beneath it can be added.
		directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		directory.add("dn: uid=jdoe,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe", "cn: J Doe",
				"sn: Doe", "mail: jdoe@example.com", "userPassword: s3cret");
		directory.startListening();
		// Saved before it is overwritten so stopDirectory can restore it, or clear it if it was
		// unset.
		ldapUrlProperty = System.getProperty("focus.ldap.url");
		System.setProperty("focus.ldap.url", "ldap://127.0.0.1:" + directory.getListenPort() + "/dc=example,dc=com");
	}

	@AfterClass
	public static void stopDirectory() {
		// true also closes connections still open.
		directory.shutDown(true);
		if (ldapUrlProperty == null)
			System.clearProperty("focus.ldap.url");
		else
			System.setProperty("focus.ldap.url", ldapUrlProperty);
	}

	@Test
	public void testAcceptsRightPassword() {
		// The login name given is the entry's mail attribute.
		Assert.assertTrue(BluePagesAuthenticator.authenticate("jdoe@example.com", "s3cret".toCharArray(),
				BluePagesAuthenticator.BASE_DN));
	}

	@Test
	public void testRefusesWrongPassword() {
		Assert.assertFalse(BluePagesAuthenticator.authenticate("jdoe@example.com", "wrong".toCharArray(),
				BluePagesAuthenticator.BASE_DN));
	}
}

package com.ibm.focus.utils;

import com.ibm.swat.password.cwa2;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.StartTlsResponse;

/**
 * This class is an implementation for a client to authenticate against a Corporate Authentication such as Blue Pages.
 */
public class BluePagesAuthenticator {
	public static final String BASE_DN = "O=IBM.COM";
	private static final String HOST = "localhost";
	private static final String PORT = "389";
	/** The directory and its base DN; the setting focus.ldap.url names it (cwa2 binds against the same). */
	private static final String URL = System.getProperty("focus.ldap.url", "ldap://" + HOST + ":" + PORT + "/" + BASE_DN);

	private static boolean isInitialized = false;

	private static Logger logger = Logger.getLogger("com.ibm.focus.utils");

	/**
	 * The main method. This main is for testing purposes only.
	 * 
	 * @param args the main method arguments
	 */
	public static void main(String[] args) {

		// Expects exactly two arguments, user name then password; anything else prints usage and
		// exits.
		if (args.length != 2) {
			System.err.println("Usage: BluePagesAuthenticator [user name] [password]");
			return;
		}
		String userName = args[0];
		String password = args[1];
		boolean isAuthenticated = BluePagesAuthenticator.authenticate(userName, password.toCharArray(), BASE_DN);
		System.out.println("Authenticated=" + isAuthenticated);
	}

	private static Hashtable<Object, Object> getAnonymousEnv() {
		Hashtable<Object, Object> env = new Hashtable<Object, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, URL);
		// Next to explicitly say "no authentication is used"
		env.put(Context.SECURITY_AUTHENTICATION, "none");
		return env;
	}

	/**
	 * Authenticate against BluePages server
	 * 
	 * @param username the username of the user in bluepages format. The String is in US encoding.
	 * @param password the password
	 * @param baseDN the directory name in LDAP, e.g "O=IBM.COM" for BluePages
	 * @return boolean true if the user was successfully authenticated, and false otherwise.
	 */
	public static boolean authenticate(String username, char[] password, String baseDN) {
		cwa2 authentication = new cwa2();
		// Only result code 0 counts as authenticated; any other code returns false.
		int code = authentication.authenticate(username, new String(password)).getCode();
		if (code == 0)
			return true;
		return false;
	}

	private static void initTrustStore() throws IOException {
		// Set TrustStore so that we can have TLS access.
		// If "javax.net.ssl.trustStore" and "javax.net.ssl.trustStorePassword" are not set, set them.
		String ldapTrustStore = System.getProperty("javax.net.ssl.trustStore");
		// Existing properties are kept and only missing ones are set; these are JVM-wide, so they
		// affect every later TLS connection in the process.
		if (ldapTrustStore == null) {
			// The trust store file is expected in the same directory as focus.jar.
			ldapTrustStore = new File(JarPathLocator.getPath("focus.jar").getParentFile(), "LdapTrustStore.jks")
					.getAbsolutePath();
			System.setProperty("javax.net.ssl.trustStore", ldapTrustStore);
		}
		String ldapTrustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword");
		if (ldapTrustStorePassword == null) {
			ldapTrustStorePassword = "<TRUSTSTORE_PASSWORD>";
			System.setProperty("javax.net.ssl.trustStorePassword", ldapTrustStorePassword);
		}

		// Set only after both trust store properties are present.
		isInitialized = true;
	}

	/**
	 * Close failures are logged at SEVERE and not rethrown, so a caller's remaining cleanup still
	 * runs.
	 */
	private static void closeSRE(NamingEnumeration<SearchResult> sre) {
		if (sre != null) {
			try {
				sre.close();
			} catch (NamingException ne) {
				logger.log(Level.SEVERE, "Error occured while closing Blue Pages LDAP anonymous connection "
						+ ne.toString());
			}
		}
	}

	private static void closeContext(DirContext context) {
		if (context != null) {
			try {
				context.close();
			} catch (NamingException ne) {
				logger.log(Level.SEVERE, "Error occured while closing Blue Pages LDAP context " + ne.toString());
			}
		}
	}

	private static void closeTLS(StartTlsResponse tls) {
		if (tls != null) {
			try {
				tls.close();
			} catch (IOException ne) {
				logger.log(Level.SEVERE, "Error occured while closing Blue Pages LDAP TLS connection " + ne.toString());
			}
		}
	}
}

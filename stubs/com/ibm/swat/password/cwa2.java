/*
 * Stand-in for the internal corporate-directory password library (com.ibm.swat.password.cwa2),
 * which is not published. It does the same job with a real LDAP simple bind: it looks the user up
 * by uid or mail under the directory that the system property focus.ldap.url names (an LDAP URL
 * with the base DN, default ldap://localhost:389/O=IBM.COM), then binds as that entry with the
 * password. Only the members BluePagesAuthenticator calls are here.
 */
package com.ibm.swat.password;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class cwa2 {

	/** Result of an authentication: code 0 accepted, 1 refused, 2 the directory could not be used. */
	public static class ReturnCode {
		private final int code;
		private final String message;

		ReturnCode(int code, String message) {
			this.code = code;
			this.message = message;
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}
	}

	public ReturnCode authenticate(String user, String password) {
		// an empty password would be an unauthenticated bind, which LDAP servers accept
		if (user == null || user.isEmpty() || password == null || password.isEmpty())
			return new ReturnCode(1, "user and password are required");
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, System.getProperty("focus.ldap.url", "ldap://localhost:389/O=IBM.COM"));
		String dn;
		try {
			DirContext anonymous = new InitialDirContext(env);
			try {
				SearchControls controls = new SearchControls();
				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				controls.setReturningAttributes(new String[0]);
				NamingEnumeration<SearchResult> results = anonymous.search("", "(|(uid={0})(mail={0}))",
						new Object[] { user }, controls);
				if (!results.hasMore())
					return new ReturnCode(1, "no such user");
				dn = results.next().getNameInNamespace();
				results.close();
			} finally {
				anonymous.close();
			}
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, dn);
			env.put(Context.SECURITY_CREDENTIALS, password);
			new InitialDirContext(env).close();
			return new ReturnCode(0, "authenticated");
		} catch (AuthenticationException e) {
			return new ReturnCode(1, "wrong password");
		} catch (NamingException e) {
			return new ReturnCode(2, e.toString());
		}
	}
}

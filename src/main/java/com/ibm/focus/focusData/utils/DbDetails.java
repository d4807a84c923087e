/*
 * Bundles the settings for one database connection into protected fields that DbService reads
 * directly. These are an id built from dbms, host, port and name, the login credentials, and the
 * schema name.
 */
package com.ibm.focus.focusData.utils;

import com.ibm.focus.focusData.DataExplorerApi.Credentials;
import com.ibm.focus.focusData.DataExplorerApi.DatabaseId;

public class DbDetails {
	protected DatabaseId dbId;
	protected Credentials credentials;
	protected String schemaName;
	
	public DbDetails(String dbms, String host, int port, String dbName, String userName, String password, String schemaName, boolean integratedSecurity) {
		this.dbId = new DatabaseId(dbms, host, port, dbName);
		this.credentials = new Credentials(userName, password, integratedSecurity);
		this.schemaName = schemaName;
	}
	
	/**
	 * This inner class is not static, so creating one needs an enclosing DbDetails.
	 */
	public class DBDetailsException extends Exception {

		public DBDetailsException(String msg) {
			super(msg);
		}
	}
}

/*
 * Maps a DBMS name to its accessor subclass by exact, case-sensitive match; unknown names return
 * null and a null name throws NullPointerException.
 */
package com.ibm.focus.focusData.DataExplorer.dbms.accessors;

public class DataAccessorFactory {
	
	public static IDataAccessor createDataAccessor(String dbms) {
		if (dbms.equals("DB2"))
			return new Db2DataAccessor();
		else
		if (dbms.equals("Oracle"))
			return new OracleDataAccessor();
		else
		if (dbms.equals("PostgreSQL"))
			return new PostgreSqlDataAccessor();
		else
		if (dbms.equals("MS SQL Server"))
			return new MsSqlDataAccessor();
		else if (dbms.equals("MySQL"))
			return new MySQLDataAccessor();
		return null;
	}
}

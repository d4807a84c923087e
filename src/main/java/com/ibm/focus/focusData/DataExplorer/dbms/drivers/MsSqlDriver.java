/*
 * Describes SQL Server to the driver factory: construction loads the Microsoft JDBC driver class
 * or throws ClassNotFoundException.
 */
package com.ibm.focus.focusData.DataExplorer.dbms.drivers;

import com.ibm.focus.focusData.DataExplorerApi.Credentials;
import com.ibm.focus.focusData.DataExplorerApi.DatabaseId;

class MsSqlDriver implements IDbmsDriver {

    public MsSqlDriver() throws ClassNotFoundException {
        Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
    }

    @Override
    public String getDbmsType() {
        return "MS SQL Server";
    }

    @Override
    public String getConnectionUrl(DatabaseId dbId, Credentials credentials) {
        return "jdbc:sqlserver://" + dbId.Host + ":" + dbId.Port + ";databaseName=" + dbId.Name
                + ";integratedSecurity=" + String.valueOf(credentials.isIntegratedSecurity);
    }

}

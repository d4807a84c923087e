/*
 * Describes PostgreSQL to the driver factory: construction loads the PostgreSQL JDBC driver class
 * or throws ClassNotFoundException.
 */
package com.ibm.focus.focusData.DataExplorer.dbms.drivers;

import com.ibm.focus.focusData.DataExplorerApi.Credentials;
import com.ibm.focus.focusData.DataExplorerApi.DatabaseId;

class PostgreSqlDriver implements IDbmsDriver {

    public PostgreSqlDriver() throws ClassNotFoundException {
        Class.forName("org.postgresql.Driver");
    }

    @Override
    public String getDbmsType() {
        return "PostgreSQL";
    }

    @Override
    public String getConnectionUrl(DatabaseId dbId, Credentials credentials) {
        return "jdbc:postgresql://" + dbId.Host + ":" + dbId.Port + "/" + dbId.Name;
    }

}

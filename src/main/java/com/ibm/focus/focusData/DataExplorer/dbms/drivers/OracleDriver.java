/*
 * Describes Oracle to the driver factory: construction loads the Oracle JDBC driver class or
 * throws ClassNotFoundException.
 */
package com.ibm.focus.focusData.DataExplorer.dbms.drivers;

import com.ibm.focus.focusData.DataExplorerApi.Credentials;
import com.ibm.focus.focusData.DataExplorerApi.DatabaseId;

class OracleDriver implements IDbmsDriver {

    public OracleDriver() throws ClassNotFoundException {
        Class.forName("oracle.jdbc.driver.OracleDriver");
    }

    @Override
    public String getDbmsType() {
        return "Oracle";
    }

    @Override
    public String getConnectionUrl(DatabaseId dbId, Credentials credentials) {
        // Uses the thin-driver host:port:name form, in which name is read as the SID; credentials
        // are ignored.
        return "jdbc:oracle:thin:@" + dbId.Host + ":" + dbId.Port + ":" + dbId.Name;
    }

}

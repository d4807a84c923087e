package com.ibm.focus.focusData.DataExplorer.dbms.drivers;

import com.ibm.focus.focusData.DataExplorerApi.Credentials;
import com.ibm.focus.focusData.DataExplorerApi.DatabaseId;

public class MySQLDriver implements IDbmsDriver {

    public MySQLDriver() throws ClassNotFoundException {
        Class.forName("com.mysql.jdbc.Driver");
    }

    @Override
    public String getDbmsType() {
        return "MySQL";
    }

    @Override
    public String getConnectionUrl(DatabaseId dbId, Credentials credentials) {
        // Every URL disables SSL and turns on auto-reconnect; the credentials argument is not
        // used. The metadata calls pass a null database (MySQL has no schemas), which the driver
        // takes as the connection's database only with nullDatabaseMeansCurrent.
        return "jdbc:mysql://" + dbId.Host + ":" + dbId.Port + "/" + dbId.Name + "?autoReconnect=true&useSSL=false&nullDatabaseMeansCurrent=true";
    }

}

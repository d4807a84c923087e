package com.ibm.focus.focusData.DataExplorer.dbms.drivers;

import com.ibm.focus.focusData.DataExplorerApi.Credentials;
import com.ibm.focus.focusData.DataExplorerApi.DatabaseId;

class Db2Driver implements IDbmsDriver {

    /**
     * Throws when the DB2 JDBC class is absent, so the factory then leaves DB2 unregistered.
     */
    public Db2Driver() throws ClassNotFoundException {
        Class.forName("com.ibm.db2.jcc.DB2Driver");
    }

    @Override
    public String getDbmsType() {
        return "DB2";
    }

    @Override
    public String getConnectionUrl(DatabaseId dbId, Credentials credentials) {
        return "jdbc:db2://" + dbId.Host + ":" + dbId.Port + "/" + dbId.Name;
    }

}

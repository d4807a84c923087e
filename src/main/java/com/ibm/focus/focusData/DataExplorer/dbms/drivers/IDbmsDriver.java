/*
 * Contract for DBMS drivers: a type name that keys the factory's registry, and a JDBC URL builder.
 */
package com.ibm.focus.focusData.DataExplorer.dbms.drivers;

import com.ibm.focus.focusData.DataExplorerApi.Credentials;
import com.ibm.focus.focusData.DataExplorerApi.DatabaseId;

public interface IDbmsDriver {
    public String getDbmsType();
    public String getConnectionUrl(DatabaseId dbId, Credentials credentials);
}

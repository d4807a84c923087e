/*
 * Builds, once at class load, a registry of driver objects keyed by their DBMS type names, with a
 * separate list keeping the registration order. A driver whose constructor throws, for example
 * because its JDBC class is not on the class path, is silently left out, so getDriver then rejects
 * that type with a DataExplorerException.
 */
package com.ibm.focus.focusData.DataExplorer.dbms.drivers;

import com.ibm.focus.focusData.DataExplorerApi.DataExplorerException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DbmsDriverFactory {

    private static final List<String> dbmsTypes = new LinkedList<String>();
    private static final Map<String, IDbmsDriver> drivers = new HashMap<String, IDbmsDriver>();

    static {
        // The order of these calls fixes the order of the names getDbmsTypes returns.
        registerDriver(Db2Driver.class);
        registerDriver(PostgreSqlDriver.class);
        registerDriver(OracleDriver.class);
        registerDriver(MsSqlDriver.class);
        registerDriver(MySQLDriver.class);
    }
    
    private static void registerDriver(Class<?> driverClass) {
        try {
            IDbmsDriver driver = (IDbmsDriver)driverClass.newInstance();
            // The type name is read twice from the same instance, once for the list and once as
            // the map key.
            dbmsTypes.add(driver.getDbmsType());
            drivers.put(driver.getDbmsType(), driver);
        } catch (Exception e) {
            // there's no driver for this DBMS on the class path
        }
    }

    public static List<String> getDbmsTypes() { return dbmsTypes; }
    
    public static IDbmsDriver getDriver(String dbms) throws DataExplorerException {
        IDbmsDriver driver = drivers.get(dbms);
        if (driver == null)
            throw new DataExplorerException("Unsupported DBMS type: " + dbms);
        return driver;
    }

}

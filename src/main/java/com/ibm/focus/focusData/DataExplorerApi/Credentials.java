/*
 * Holds the login details passed to drivers; username and password are fixed at construction,
 * while the integrated-security flag stays mutable.
 */
package com.ibm.focus.focusData.DataExplorerApi;

public class Credentials {

    public Credentials(String username, String password, boolean isIntegratedSecurity) {
        this.Username = username;
        this.Password = password;
        this.isIntegratedSecurity = isIntegratedSecurity;
    }

    public final String Username;
    public final String Password;
    public boolean isIntegratedSecurity;

}

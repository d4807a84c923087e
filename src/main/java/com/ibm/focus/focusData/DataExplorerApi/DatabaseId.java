/*
 * Immutable identity of a database, made of DBMS type, host, port and name. It can serve as a hash
 * key because equals and hashCode use the same four fields, and a field that is null on both sides
 * counts as equal.
 */
package com.ibm.focus.focusData.DataExplorerApi;

public class DatabaseId {

    public DatabaseId(String dbms, String host, int port, String dbName) {
        this.Dbms = dbms;
        this.Host = host;
        this.Port = port;
        this.Name = dbName;
    }

    public final String     Dbms;
    public final String     Host;
    public final int        Port;
    public final String     Name;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field hashes as 0. Each field is folded in as result = 31 * result + h, in one
        // fixed order, so equal ids give equal hashes.
        result = prime * result + ((Dbms == null) ? 0 : Dbms.hashCode());
        result = prime * result + ((Host == null) ? 0 : Host.hashCode());
        result = prime * result + ((Name == null) ? 0 : Name.hashCode());
        result = prime * result + Port;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes, so an instance of a subclass never equals a DatabaseId.
        if (getClass() != obj.getClass())
            return false;
        DatabaseId other = (DatabaseId) obj;
        if (Dbms == null) {
            if (other.Dbms != null)
                return false;
        } else if (!Dbms.equals(other.Dbms))
            return false;
        if (Host == null) {
            if (other.Host != null)
                return false;
        } else if (!Host.equals(other.Host))
            return false;
        if (Name == null) {
            if (other.Name != null)
                return false;
        } else if (!Name.equals(other.Name))
            return false;
        if (Port != other.Port)
            return false;
        return true;
    }
    
    @Override
    public String toString() {
        return this.Dbms + "://" + this.Host + ":" + this.Port + "/" + this.Name;
    }

}

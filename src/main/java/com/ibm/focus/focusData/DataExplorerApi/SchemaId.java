/*
 * Identifies a schema by its database and name as a value key. Ids built separately are equal when
 * both parts match, and toString joins the database's text and the name with a slash.
 */
package com.ibm.focus.focusData.DataExplorerApi;

import java.util.Objects;

/**
 * A schema of a database. Name is null where the DBMS has no schemas (MySQL).
 */
public class SchemaId {

    public SchemaId(DatabaseId dbId, String name) {
        this.DbId = dbId;
        this.Name = name;
    }

    public final DatabaseId DbId;
    public final String     Name;

    @Override
    public int hashCode() {
        return Objects.hash(DbId, Name);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        SchemaId other = (SchemaId) obj;
        // A null Name equals only another null Name in the same database.
        return Objects.equals(DbId, other.DbId) && Objects.equals(Name, other.Name);
    }

    @Override
    public String toString() {
        // String concatenation prints a null Name as null, so a schemaless database's id ends in
        // /null.
        return this.DbId + "/" + this.Name;
    }

}

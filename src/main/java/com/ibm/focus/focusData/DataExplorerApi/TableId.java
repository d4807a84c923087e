package com.ibm.focus.focusData.DataExplorerApi;

import java.util.Objects;

/**
 * A table of a schema; equal ids may be built apart, so it is a value key.
 */
public class TableId {

    public TableId(SchemaId schemaId, String name) {
        this.SchemaId = schemaId;
        this.Name = name;
    }

    public final SchemaId   SchemaId;
    public final String     Name;

    @Override
    public int hashCode() {
        return Objects.hash(SchemaId, Name);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        TableId other = (TableId) obj;
        return Objects.equals(SchemaId, other.SchemaId) && Objects.equals(Name, other.Name);
    }

    @Override
    public String toString() {
        return this.SchemaId + "/" + this.Name;
    }

}

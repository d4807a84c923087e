/*
 * Identifies a column by its table and name as a value key, so ids built apart compare equal.
 * toString chains the table's text with the column name.
 */
package com.ibm.focus.focusData.DataExplorerApi;

import java.util.Objects;

/**
 * A column of a table.
 */
public class ColumnId {

    public ColumnId(TableId tableId, String name) {
        this.TableId = tableId;
        this.Name = name;
    }

    public final TableId    TableId;
    public final String     Name;

    @Override
    public int hashCode() {
        return Objects.hash(TableId, Name);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        ColumnId other = (ColumnId) obj;
        // Objects.equals lets a null table or name match only another null.
        return Objects.equals(TableId, other.TableId) && Objects.equals(Name, other.Name);
    }

    @Override
    public String toString() {
        // For example, a table whose text ends in /t and the column c give text ending in /t/c.
        return this.TableId + "/" + this.Name;
    }

}

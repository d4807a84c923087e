/*
 * Mutable record of one column: its id, its type name, two key flags and a further column id held
 * in PrimaryKeyId.
 */
package com.ibm.focus.focusData.DataExplorerApi;

public class ColumnDescriptor {
    
    public ColumnId Id;
    public String Type;
    public boolean isPrimaryKey;
    public boolean isForeignKey;
    public ColumnId PrimaryKeyId;
    
    public ColumnDescriptor(ColumnId id, String type, boolean isPrimaryKey, boolean isForeignKey, ColumnId primaryKeyId) {
        this.Id = id;
        this.Type = type;
        this.isPrimaryKey = isPrimaryKey;
        this.isForeignKey = isForeignKey;
        this.PrimaryKeyId = primaryKeyId;
    }
    
    @Override
    public String toString() { return "Column Id=" + this.Id + ", Type=" + this.Type + ", isPrimaryKey=" + this.isPrimaryKey + ", isForeignKey=" + this.isForeignKey + "]"; }
    
}

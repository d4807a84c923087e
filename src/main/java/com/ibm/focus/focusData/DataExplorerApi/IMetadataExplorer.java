package com.ibm.focus.focusData.DataExplorerApi;

import java.util.List;

/**
 * The metadata explorer is the entry point to the database metadata actions.
 * Ids are used to identify specific database objects, such as schemas, tables and columns.
 *
 */
public interface IMetadataExplorer {
    
    public List<String> getDbmsProviders();
    
    /**
     * Ids nest: schema ids come from a database id, table ids from a schema id, column ids from a
     * table id.
     */
    public List<SchemaId> getSchemaIds(DatabaseId databaseId, Credentials credentials) throws DataExplorerException;
    
    public List<TableId> getTableIds(SchemaId schemaId, Credentials credentials) throws DataExplorerException;
    
    public List<ColumnId> getColumnIds(TableId tableId, Credentials credentials) throws DataExplorerException;
    
    public List<ColumnDescriptor> getColumnDescriptors(TableId tableId, Credentials credentials) throws DataExplorerException;

}

/*
 * Runs column-level data queries by delegating each one to a database accessor. Every public query
 * checks its arguments, creates an accessor for the DBMS named by the column's database and stores
 * it as the latest accessor and in a list. It then resolves the column's metadata through a new
 * MetadataExplorer and hands the call to the accessor. getDataSet also groups the requested
 * columns by table and records the foreign-key links between those tables. The latest accessor and
 * the list are shared by every query, dispose and finalize.
 */
package com.ibm.focus.focusData.DataExplorer;

import com.ibm.focus.focusData.DataExplorer.dbms.accessors.DataAccessorFactory;
import com.ibm.focus.focusData.DataExplorer.dbms.accessors.IDataAccessor;
import com.ibm.focus.focusData.DataExplorerApi.ColumnDescriptor;
import com.ibm.focus.focusData.DataExplorerApi.ColumnId;
import com.ibm.focus.focusData.DataExplorerApi.Credentials;
import com.ibm.focus.focusData.DataExplorerApi.DataExplorerException;
import com.ibm.focus.focusData.DataExplorerApi.DatabaseId;
import com.ibm.focus.focusData.DataExplorerApi.IDataExplorer;
import com.ibm.focus.focusData.DataExplorerApi.IMetadataExplorer;
import com.ibm.focus.focusData.DataExplorerApi.SchemaId;
import com.ibm.focus.focusData.DataExplorerApi.TableId;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Answers data queries on database columns. Every public method builds a new accessor for the
 * column's DBMS, so disposeLastDataSet() acts only on the accessor from the most recent call,
 * while dispose() also releases the accessors of earlier calls.
 */
public class DataExplorer implements IDataExplorer
{
    /**
     * Replaced by every public query, so it always points at the accessor from the most recent
     * call; disposeLastDataSet acts only on this one.
     */
    private IDataAccessor dataAccessor = null;
    /**
     * Keeps every accessor created since the last dispose, so none is lost when dataAccessor is
     * overwritten; it grows by one per query until dispose clears it.
     */
    private final List<IDataAccessor> createdAccessors = new LinkedList<IDataAccessor>();
    
	/**
	 * Builds per-table column lists and foreign-key dependency nodes from the metadata, then asks
	 * a single accessor for one combined result set.
	 */
	public ResultSet getDataSet(List<ColumnId> columnIds, Credentials credentials) throws DataExplorerException, SQLException
	{
		// An empty column list is rejected the same way as a null one, with a
		// NullPointerException.
		if (columnIds == null || columnIds.isEmpty() || (credentials == null))
		{
			throw new NullPointerException();
		}
		
		Map<TableId, TableDescriptor> tableDescriptors = getTableDescriptors(columnIds, credentials);
		if (tableDescriptors.isEmpty())
		{
			throw new DataExplorerException("Empty tableDescriptors map.");
		}
		// Any table's database can be used here, because getTableDescriptors has already thrown if
		// the columns span more than one schema or database.
		TableId aTable = tableDescriptors.keySet().iterator().next();
		DatabaseId dbId = aTable.SchemaId.DbId;
        dataAccessor  = DataAccessorFactory.createDataAccessor(dbId.Dbms);
        // The accessor is recorded before the metadata lookup and the delegated call, so dispose
        // still releases it if either of them throws.
        createdAccessors.add(dataAccessor);
		
        
        Map<TableId, List<ColumnDescriptor>> tableColumns = new HashMap<TableId, List<ColumnDescriptor>>();
        List<DependencyNode> tableDependencies = new LinkedList<DependencyNode>();
        // Columns stay grouped under their own table, while the dependency nodes of all tables are
        // merged into one flat list for the accessor.
        for (Map.Entry<TableId, TableDescriptor> tableEntry : tableDescriptors.entrySet()) {
        	TableDescriptor tableDescriptor = tableEntry.getValue();
        	tableColumns.put(tableEntry.getKey(), tableDescriptor.ColumnDescriptors);
        	if (!tableDescriptor.DependencyNodes.isEmpty())
        	{
        		tableDependencies.addAll(tableDescriptor.DependencyNodes);
        	}
        }

        return dataAccessor.getDataSet(dbId, credentials, tableColumns, tableDependencies);
	}


	public int getDistinctValuesCount(ColumnId columnId, Credentials credentials) throws DataExplorerException, SQLException 
	{
		if (columnId == null || (credentials == null))
		{
			throw new NullPointerException();
		}
		
		// The database comes from the column's own table → schema → database chain, so no metadata
		// lookup is needed to pick the DBMS.
		DatabaseId dbId = columnId.TableId.SchemaId.DbId;
        dataAccessor  = DataAccessorFactory.createDataAccessor(dbId.Dbms);
        createdAccessors.add(dataAccessor);

        return dataAccessor.getDistinctValuesCount(dbId, credentials, getColumnDescriptor(columnId, credentials)); 
	}

	public ResultSet getDataCount(ColumnId columnId, Credentials credentials) throws DataExplorerException, SQLException 
	{
		if (columnId == null || (credentials == null))
		{
			throw new NullPointerException();
		}

		DatabaseId dbId = columnId.TableId.SchemaId.DbId;
        dataAccessor  = DataAccessorFactory.createDataAccessor(dbId.Dbms);
        createdAccessors.add(dataAccessor);

        return dataAccessor.getDataCount(dbId, credentials, getColumnDescriptor(columnId, credentials));
	}

    public ResultSet getDataCount(ColumnId columnId, Credentials credentials, int from, int to) throws SQLException, DataExplorerException {
		if (columnId == null || (credentials == null))
		{
			throw new NullPointerException();
		}

		// Needs a non-empty range that ends above zero: from=0,to=10 passes; from=5,to=5 fails;
		// from=-5,to=0 fails on to<=0; from=-5,to=3 passes.
		if (from >= to || to <= 0)
		{
			throw new IllegalArgumentException();
		}
		
		DatabaseId dbId = columnId.TableId.SchemaId.DbId;
        dataAccessor  = DataAccessorFactory.createDataAccessor(dbId.Dbms);
        createdAccessors.add(dataAccessor);
		
		return dataAccessor.getDataCount(dbId, credentials, getColumnDescriptor(columnId, credentials), from, to);
	}
	
    /**
     * Clears the latest data set, then disposes the latest accessor, then disposes every other
     * recorded accessor. The identity check skips the latest one so that it is not disposed twice.
     * Finally the list is emptied.
     */
    public void dispose() {
    	disposeLastDataSet();
		if (dataAccessor != null)
		{
			dataAccessor.dispose();
		}
		for (IDataAccessor accessor : createdAccessors)
		{
			if (accessor != dataAccessor)
			{
				accessor.dispose();
			}
		}
		createdAccessors.clear();
    }
    
	public int getValueCount(ColumnId columnId, Credentials credentials, String value) throws DataExplorerException, SQLException 
	{
		if (columnId == null || (credentials == null))
		{
			throw new NullPointerException();
		}
		
		DatabaseId dbId = columnId.TableId.SchemaId.DbId;
        dataAccessor  = DataAccessorFactory.createDataAccessor(dbId.Dbms);
        createdAccessors.add(dataAccessor);

        return dataAccessor.getValueCount(dbId, credentials, getColumnDescriptor(columnId, credentials), value);
	}
    
	/**
	 * expClauses, isOrExpression and fetchSize are passed to the accessor without being checked
	 * here.
	 */
	public List<String> getDataMatchingAllExpressions(ColumnId columnId, Credentials credentials, List<List<String>> expClauses, List<Boolean> isOrExpression, int fetchSize) throws DataExplorerException, SQLException
	{
        if (columnId == null || (credentials == null))
        {
            throw new NullPointerException();
        }

        DatabaseId dbId = columnId.TableId.SchemaId.DbId;
        dataAccessor  = DataAccessorFactory.createDataAccessor(dbId.Dbms);
        createdAccessors.add(dataAccessor);

        return dataAccessor.getDataMatchingAllExpressions(dbId, credentials, getColumnDescriptor(columnId, credentials), expClauses, isOrExpression, fetchSize);
	}

	public int getRangeCountAverage(ColumnId columnId, Credentials credentials, int from, int to, int gaps) throws DataExplorerException, SQLException
	{
        if (columnId == null || (credentials == null))
        {
            throw new NullPointerException();
        }
        
        // Only from >= to is rejected here; unlike the ranged getDataCount, a to of zero or below
        // is accepted, and gaps is not checked.
        if ( from >= to )
        {
            throw new IllegalArgumentException();
        }

        DatabaseId dbId = columnId.TableId.SchemaId.DbId;
        dataAccessor  = DataAccessorFactory.createDataAccessor(dbId.Dbms);
        createdAccessors.add(dataAccessor);

        return dataAccessor.getRangeCountAverage(dbId, credentials, getColumnDescriptor(columnId, credentials), from, to, gaps); 
	}

	public int getNullCount(ColumnId columnId, Credentials credentials) throws DataExplorerException, SQLException
	{
        if (columnId == null || (credentials == null))
        {
            throw new NullPointerException();
        }

        DatabaseId dbId = columnId.TableId.SchemaId.DbId;
        dataAccessor  = DataAccessorFactory.createDataAccessor(dbId.Dbms);
        createdAccessors.add(dataAccessor);

        return dataAccessor.getNullCount(dbId, credentials, getColumnDescriptor(columnId, credentials));
	}
    
    /**
     * Does nothing before the first query; afterwards it affects only the accessor from the most
     * recent call.
     */
    public void disposeLastDataSet()
    {
        if (dataAccessor != null)
        {
            dataAccessor.disposeLastDataSet();
        }
    }
    
	public List<String> getCommonData(List<ColumnId> columnIds, Credentials credentials, int fetchSize) throws DataExplorerException, SQLException
	{
		if (columnIds == null || columnIds.isEmpty() || (credentials == null))
		{
			throw new NullPointerException();
		}
		
		// A fetch size of zero or less is rejected; for example, 0 throws
		// IllegalArgumentException.
		if (fetchSize <= 0)
		{
			throw new IllegalArgumentException();
		}
		
		// The DBMS is taken from the first column only; each column is then resolved through its
		// own table's metadata, one lookup per column, so three columns of one table fetch that
		// table's metadata three times.
		DatabaseId dbId = columnIds.get(0).TableId.SchemaId.DbId;
        dataAccessor  = DataAccessorFactory.createDataAccessor(dbId.Dbms);
        createdAccessors.add(dataAccessor);
        
        List<ColumnDescriptor> columnDescs = new ArrayList<ColumnDescriptor>();
        for (ColumnId colId : columnIds)
        {
        	columnDescs.add(getColumnDescriptor(colId, credentials));
        }
        
        return dataAccessor.getCommonData(dbId, credentials, columnDescs, fetchSize);
	}
	
	/*
	 * Private helper methods
	 */
	
    private class TableDescriptor
    {
    	/**
    	 * Table the columns belong to; it matches the map key under which the descriptor is
    	 * stored.
    	 */
    	public final TableId TableId;
    	/**
    	 * Requested columns of this table, in the order they appear in the caller's list.
    	 */
    	public final List<ColumnDescriptor> ColumnDescriptors;
    	/**
    	 * Foreign-key links from this table to other tables requested in the same call.
    	 */
    	public final List<DependencyNode> DependencyNodes;
    	
        public TableDescriptor(TableId tableId)
        {
        	TableId = tableId;

        	ColumnDescriptors = new LinkedList<ColumnDescriptor>();
        	DependencyNodes = new LinkedList<DependencyNode>();
        }
    }

    /**
     * Fetches the full column metadata of the column's table with a fresh MetadataExplorer, then
     * picks out the requested column.
     */
    private ColumnDescriptor getColumnDescriptor(ColumnId columnId, Credentials credentials) throws DataExplorerException
    {
        IMetadataExplorer mde = new MetadataExplorer();
        List<ColumnDescriptor> columnDescriptors = mde.getColumnDescriptors(columnId.TableId, credentials);

        return findColumnDescriptor(columnId, columnDescriptors);
    }

    /**
     * First pass: checks that all columns share one database and schema, loads each table's
     * metadata once, and adds each requested column to its table's descriptor. Second pass: adds
     * dependency nodes for foreign keys between requested tables.
     */
    private Map<TableId, TableDescriptor> getTableDescriptors(List<ColumnId> columnIds, Credentials credentials) throws DataExplorerException
    {
        IMetadataExplorer mde = new MetadataExplorer();
        
        DatabaseId theDbId = null;
        SchemaId theSchemaId = null;
        Map<TableId, List<ColumnDescriptor>> allColumns = new HashMap<TableId, List<ColumnDescriptor>>();
        
        Map<TableId, TableDescriptor> tableDescriptors = new HashMap<TableId, TableDescriptor>();
        for (ColumnId columnId : columnIds)
        {
            TableId tableId = columnId.TableId;
            SchemaId schemaId = tableId.SchemaId;
            DatabaseId dbId = schemaId.DbId;
            // The first column fixes the database and schema that every later column must share.
            if (theDbId == null)
            {
            	theDbId = dbId;
            	theSchemaId = schemaId;
            }
            // Compares references, not equals, so a column whose DatabaseId or SchemaId is an
            // equal but separate object also raises this exception.
            if ((theDbId != dbId) || (theSchemaId != schemaId))
            {
                throw new DataExplorerException("Tables of different schemas / databases are not supported in a single call.");
            }
        	
            // Metadata is cached per table, so a table with several requested columns is queried
            // only once.
            List<ColumnDescriptor> tableColumns = allColumns.get(tableId);
            if (tableColumns == null)
            {
            	tableColumns = mde.getColumnDescriptors(tableId, credentials);
            	allColumns.put(tableId, tableColumns);
            }

            TableDescriptor tableDescriptor = tableDescriptors.get(tableId);
            if (tableDescriptor == null)
            {
            	tableDescriptor = new TableDescriptor(tableId);
                tableDescriptors.put(tableId, tableDescriptor);
            }
            
            ColumnDescriptor columnDescriptor = findColumnDescriptor(columnId, tableColumns);
            tableDescriptor.ColumnDescriptors.add(columnDescriptor);
        }
        
        // Example: if columns come from ORDERS and CUSTOMERS, and ORDERS.CUST_ID references
        // CUSTOMERS.ID, ORDERS gets the node (ORDERS.CUST_ID, CUSTOMERS.ID). A foreign key of
        // ORDERS that points at a table not requested in this call is ignored.
        for (TableId tableId : tableDescriptors.keySet())
        {
        	for (ColumnDescriptor columnDescriptor : getForeignKeys(tableId, allColumns))
        	{
        		if (columnDescriptor.isForeignKey)
        		{
        			TableId primaryTableId = columnDescriptor.PrimaryKeyId.TableId;
        			if (tableDescriptors.containsKey(primaryTableId))
        			{
                        TableDescriptor tableDescriptor = tableDescriptors.get(tableId);
        				tableDescriptor.DependencyNodes.add(new DependencyNode(columnDescriptor.Id, columnDescriptor.PrimaryKeyId));
        			}
        		}
        	}
        }
        
        return tableDescriptors;
    }

    /**
     * Scans all columns of the table's cached metadata, including columns that were not requested;
     * the table must already be in allColumns.
     */
    private List<ColumnDescriptor> getForeignKeys(TableId tableId, Map<TableId, List<ColumnDescriptor>> allColumns)
    {
    	List<ColumnDescriptor> foreignKeys = new LinkedList<ColumnDescriptor>();
        for (ColumnDescriptor columnDescriptor : allColumns.get(tableId))
        {
            if (columnDescriptor.isForeignKey)
        	{
        		foreignKeys.add(columnDescriptor);
        	}
        }
        return foreignKeys;
    }
    
    /**
     * Linear search using equals on the descriptor's Id; returns the first match, or throws if the
     * table has no such column.
     */
    private ColumnDescriptor findColumnDescriptor(ColumnId columnId, List<ColumnDescriptor> tableColumns) throws DataExplorerException
    {
        for (ColumnDescriptor column : tableColumns)
        {
         if (column.Id.equals(columnId))
            {
                return column;
            }
        }
        throw new DataExplorerException("Column " + columnId.toString() + " was not found.");
    }
    
    /**
     * Releases the accessors through dispose when the object is garbage-collected without an
     * explicit dispose call.
     */
    @Override
    protected void finalize() throws Throwable {
    	dispose();
    }

    
}

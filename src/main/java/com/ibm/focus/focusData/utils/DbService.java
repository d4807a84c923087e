/*
 * Answers database questions: which tables and typed columns a schema has, which table$column
 * names really exist, row data for chosen columns, and per-column value counts. The constructor
 * resolves the schema once through the metadata explorer, and every later call builds table ids
 * from that schemaId. Each data query stores a fresh DataExplorer in dataExplorer and most release
 * it in a finally block through dispose. getData leaves it open on success because the returned
 * ResultSet is still read, so its caller must call dispose. Attribute names are split into table
 * and column by DbAttribute.
 */
package com.ibm.focus.focusData.utils;

import com.ibm.focus.focusData.DataExplorer.DataExplorer;
import com.ibm.focus.focusData.DataExplorer.MetadataExplorer;
import com.ibm.focus.focusData.DataExplorerApi.ColumnDescriptor;
import com.ibm.focus.focusData.DataExplorerApi.ColumnId;
import com.ibm.focus.focusData.DataExplorerApi.Credentials;
import com.ibm.focus.focusData.DataExplorerApi.DataExplorerException;
import com.ibm.focus.focusData.DataExplorerApi.IDataExplorer;
import com.ibm.focus.focusData.DataExplorerApi.IMetadataExplorer;
import com.ibm.focus.focusData.DataExplorerApi.SchemaId;
import com.ibm.focus.focusData.DataExplorerApi.TableId;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbService extends Service {

	private DbDetails dbDetails;

	private IMetadataExplorer metadataExplorer;
	/**
	 * Set by each query method and released by dispose. After a successful getData it stays set
	 * until the caller disposes.
	 */
	private IDataExplorer dataExplorer;
	private SchemaId schemaId;
	private final static String SCHEMA_NOT_FOUND = "Schema wasn't found in the Database";

	public DbService(DbDetails dbDetails) throws ServiceException {
		// A null in any part of dbDetails fails with NullPointerException before any connection is
		// attempted.
		if (dbDetails == null || dbDetails.credentials == null
				|| dbDetails.schemaName == null || dbDetails.dbId == null)
			throw new NullPointerException();
		this.dbDetails = dbDetails;

		this.metadataExplorer = new MetadataExplorer();
		List<SchemaId> schemaIds = null;
		try {
			schemaIds = metadataExplorer.getSchemaIds(dbDetails.dbId,
					dbDetails.credentials);
		} catch (DataExplorerException e) {
			throw new ServiceException(e.getMessage());
		}
		for (SchemaId schema : schemaIds) {
			// Schema names are compared with equals, so case matters, and the first match wins.
			if (schema.Name.equals(dbDetails.schemaName)) {
				schemaId = schema;
				break;
			}
		}
		// For MySQL a missing schema is not an error: fall back to a schema id without a name
		if (schemaId == null && dbDetails.dbId.Dbms.equals("MySQL")){
			schemaId = new SchemaId(dbDetails.dbId, null);
			
		}
		// Any other DBMS with no matching schema stops here, so a finished service outside the
		// MySQL case always holds a non-null schemaId.
		if (schemaId == null && !dbDetails.dbId.Dbms.equals("MySQL")){
			throw new ServiceException(SCHEMA_NOT_FOUND);
		}
		
	}
	
	@Override
	public Map<String, List<ColumnInfo>> getAllDataSourceColumns() throws ServiceException{
		// Maps each table in the schema to its supported columns. A table whose columns are all
		// keys or of unmapped types maps to an empty list.
		Map<String, List<ColumnInfo>> tableNameToColInfos = new HashMap<>();
		try {
			List<TableId> tableIds = metadataExplorer.getTableIds(schemaId, dbDetails.credentials);
			for(TableId tableId : tableIds){
				tableNameToColInfos.put(tableId.Name, getColumnInfos(tableId));
			}
			return tableNameToColInfos;
		} catch (DataExplorerException e) {
			throw new ServiceException(e.getMessage());
		}
		
	}

	private ColumnId getColumnId(String attributeName) {
		// Ids are rebuilt from the name alone within the resolved schema. A name without a dollar
		// throws from getColumnName.
		String tableName = DbAttribute.getTableName(attributeName);
		String columnName = DbAttribute.getColumnName(attributeName);
		TableId tableId = new TableId(schemaId, tableName);
		return new ColumnId(tableId, columnName);
	}

	public ResultSet getData(List<String> attributeNames)
			throws ServiceException {
		List<ColumnId> columnIds = new ArrayList<ColumnId>();
		for (String attributeName : attributeNames) {
			columnIds.add(getColumnId(attributeName));
		}

		// a new DataExplorer is created for every query
		dataExplorer = new DataExplorer();
		try {
			ResultSet rs = dataExplorer.getDataSet(columnIds,
					dbDetails.credentials);
			// On success the explorer is kept, because the caller still reads rs. On failure it is
			// disposed before the error is wrapped.
			return rs;
		} catch (DataExplorerException e) {
			dispose();
			throw new ServiceException(e.getMessage());
		} catch (SQLException e) {
			dispose();
			throw new ServiceException(e.getMessage());
		}
	}

	public void dispose() {
		// Clearing the field means every call after the first does nothing until another query
		// opens an explorer.
		if (dataExplorer != null) {
			dataExplorer.dispose();
			dataExplorer = null;
		}
	}

	@Override
	public List<ValueInfo> getColumnValues(String attributeName, int from,
			int size) throws ServiceException {
		List<ValueInfo> values = new ArrayList<>();
		ColumnId columnId = getColumnId(attributeName);

		dataExplorer = new DataExplorer();
		try {
			// Column 1 holds a value and column 2 its count. The range is inclusive: from 1 with
			// size 50 asks for rows 1 to 50, the same start that getColumnValuesInfo uses for its
			// first page.
			ResultSet rs = dataExplorer.getDataCount(columnId,
					dbDetails.credentials, from, from + size - 1);
			while (rs.next()) {
				String val = rs.getString(1);
				int count = rs.getInt(2);
				values.add(new ValueInfo(val, count));
			}
			
		} catch (SQLException e) {
			throw new ServiceException(e.getMessage());
		} catch (DataExplorerException e) {
			throw new ServiceException(e.getMessage());
		} finally {
			// All pairs are copied into values before the finally block disposes the explorer,
			// whether or not reading succeeded.
			dispose();
		}
		
		return values;
	}

	@Override
	public List<String> getCommonValues(List<String> attributeNames, int size)
			throws ServiceException {

		List<ColumnId> columns = new ArrayList<ColumnId>();
		for (String attrName : attributeNames) {
			columns.add(getColumnId(attrName));
		}

		dataExplorer = new DataExplorer();
		try {
			// All columns go to the explorer in one call along with size, and the explorer is
			// released in every case.
			List<String> commonValues = dataExplorer.getCommonData(columns,
					dbDetails.credentials, size);
			return commonValues;
		} catch (SQLException e) {
			throw new ServiceException(e.getMessage());
		} catch (DataExplorerException e) {
			throw new ServiceException(e.getMessage());
		} finally {
			dispose();
		}
	}

	public int getRangeCountAverage(String attributeName, int from, int to, int gaps) throws ServiceException{
		ColumnId columnId = getColumnId(attributeName);
		dataExplorer = new DataExplorer();
		try{
			// from, to and gaps are passed through unchanged; only the column id is built here.
			return dataExplorer.getRangeCountAverage(columnId, dbDetails.credentials, from, to, gaps);
		} catch (SQLException e) {
			throw new ServiceException(e.getMessage());
		} catch (DataExplorerException e) {
			throw new ServiceException(e.getMessage());
		} finally {
			dispose();
		}
	}
	

	@Override
	public Map<String, ColumnValues> getColumnsValues(Map<String, List<ColumnInfo>> selectedColumnInfos, int size)
			throws ServiceException {
		Map<String, ColumnValues> attributeToValues = new HashMap<>();
		// One explorer serves every column in the loop. getColumnValuesInfo frees each page's data
		// set but keeps the explorer for the next column.
		dataExplorer = new DataExplorer();

		try {
			
			for (Map.Entry<String, List<ColumnInfo>> entry: selectedColumnInfos.entrySet()) {
				String tableName = entry.getKey();
				
				for (ColumnInfo columnInfo : entry.getValue()) {
					ColumnId columnId = getColumnId(tableName, columnInfo.name); 
					// The page covers rows 1 to size, while totalValues is the column's distinct
					// count taken separately and stored beside it.
					int totalValues = dataExplorer.getDistinctValuesCount(columnId, dbDetails.credentials);
					
					List<ValueInfo> firstPage = getColumnValuesInfo(columnId, dbDetails.credentials, size);
					// The key is rebuilt as table$column, so it matches the attribute names used
					// by the other methods.
					attributeToValues.put(DbAttribute.getAttributeName(tableName, columnInfo.name), new ColumnValues(firstPage, totalValues, columnInfo.type == ColumnType.INT));
				}
			}
			
		} catch (SQLException e) {
			throw new ServiceException(e.getMessage());
		} catch (DataExplorerException e) {
			throw new ServiceException(e.getMessage());
		} finally {
			dispose();
		}
		return attributeToValues;
	}

	/**
	 * Same as the one-argument form, for callers that already hold the table and column
	 * separately.
	 */
	private ColumnId getColumnId(String tableName, String name) {
		TableId tableId = new TableId(schemaId, tableName);
		return new ColumnId(tableId, name);
	}

	public int getNullCount(String attributeName) throws ServiceException {
		ColumnId columnId = getColumnId(attributeName);
		dataExplorer = new DataExplorer();
		try {
			// Only the column id is built here. The count comes from the explorer, which is
			// released afterwards.
			return dataExplorer.getNullCount(columnId, dbDetails.credentials);
		} catch (SQLException e) {
			throw new ServiceException(e.getMessage());
		} catch (DataExplorerException e) {
			throw new ServiceException(e.getMessage());
		} finally {
			dispose();
		}
	}

	@Override
	public int getValueCount(String attributeName, String value) throws ServiceException {
		ColumnId columnId = getColumnId(attributeName);
		dataExplorer = new DataExplorer();
		try {
			return dataExplorer.getValueCount(columnId, dbDetails.credentials, value);
		} catch (SQLException e) {
			throw new ServiceException(e.getMessage());
		} catch (DataExplorerException e) {
			throw new ServiceException(e.getMessage());
		} finally {
			dispose();
		}
	}
	
	@Override
	public List<String> getDataMatchingAllExpressions(String attributeName,
			List<List<String>> expClauses, List<Boolean> isOrExpression, int fetchSize) throws ServiceException {

		ColumnId columnId = getColumnId(attributeName);
		dataExplorer = new DataExplorer();
		try {
			// The clause lists and their flags go to the explorer unchanged, together with
			// fetchSize.
			return dataExplorer.getDataMatchingAllExpressions(columnId, dbDetails.credentials, expClauses, isOrExpression, fetchSize);
		} catch (SQLException e) {
			throw new ServiceException(e.getMessage());
		} catch (DataExplorerException e) {
			throw new ServiceException(e.getMessage());
		} finally {
			dispose();
		}
	}
	

	/**
	 * Needs an explorer already opened by the caller and throws AssertionError without one. It
	 * frees only the last data set, so the caller's explorer can still query further columns.
	 */
	private List<ValueInfo> getColumnValuesInfo(ColumnId columnId, Credentials credentials, int size) throws SQLException, DataExplorerException {
		if (dataExplorer == null)
			throw new AssertionError();
		List<ValueInfo> values = new ArrayList<>();
		ResultSet rs = dataExplorer.getDataCount(columnId,
				credentials, 1, size);
		while (rs.next()) {
			String val = rs.getString(1);
			int count = rs.getInt(2);
			values.add(new ValueInfo(val, count));
		}
		dataExplorer.disposeLastDataSet();
		
		return values;
	}

	/**
	 * Keeps each name that is a legal table$column whose table is in the schema and whose column
	 * is in that table, preserving input order and duplicates. Each table's column names are
	 * fetched once and cached in tableToCols. For example, [a$x, bad, a$q, z$y], where only table
	 * a exists and it has column x, gives [a$x].
	 */
	public List<String> filterAttributeNamesExistingInDB(List<String> attributeNames) throws ServiceException {
		List<TableId> tableIds = null;
		try {
			tableIds = metadataExplorer.getTableIds(schemaId, dbDetails.credentials);
		} catch (DataExplorerException e) {
			throw new ServiceException(e.getMessage());
		}
		Set<String> tableNames = new HashSet<>();
		for (TableId tableId : tableIds) {
			tableNames.add(tableId.Name);
		}
		
		Map<String, Set<String>> tableToCols = new HashMap<>();
		
		List<String> subsetExistingInDB = new ArrayList<>();
		for (String attrName : attributeNames) {
			if(!DbAttribute.isLegalAttribute(attrName))
				continue;
			String tableName = DbAttribute.getTableName(attrName);
			String columnName = DbAttribute.getColumnName(attrName);
			if(!tableNames.contains(tableName))
				continue;
			if (!tableToCols.containsKey(tableName)) {
				try {
					TableId tableId = new TableId(schemaId, tableName);
					tableToCols.put(tableName, getTableColumnNames(tableId));
				} catch (DataExplorerException e) {
					throw new ServiceException(e.getMessage());
				}
			}
			if (!tableToCols.get(tableName).contains(columnName))
				continue;
			subsetExistingInDB.add(attrName);
		}
		return subsetExistingInDB;
	}

	private Set<String> getTableColumnNames(TableId tableId) throws DataExplorerException {
		Set<String> columnNames = new HashSet<>();
		for (ColumnId columnId : metadataExplorer.getColumnIds(tableId, dbDetails.credentials)) {
			columnNames.add(columnId.Name);
		}
		return columnNames;
	}

	private List<ColumnInfo> getColumnInfos(TableId tableId) throws DataExplorerException {
		
		// Ids and descriptors are paired by position, so the two lists must agree in length and
		// order, and a length mismatch throws AssertionError.
		List<ColumnId> columnIds = metadataExplorer.getColumnIds(tableId, dbDetails.credentials);
		List<ColumnDescriptor> columnDescs = metadataExplorer.getColumnDescriptors(tableId, dbDetails.credentials);
		if (columnIds.size() != columnDescs.size())
			throw new AssertionError();
		
		List<ColumnInfo> columnInfos = new ArrayList<>(); 
		for (int i=0; i<columnIds.size(); i++) {
			ColumnId columnId = columnIds.get(i);
			ColumnDescriptor descriptor = columnDescs.get(i);
			if(isSupportedColumn(descriptor)){
				String columnName = columnId.Name;
				ColumnType type = getColumnType(descriptor.Type);
				// A null type means the column's database type is not mapped, and the column is
				// left out.
				if (type != null)
					columnInfos.add(new ColumnInfo(columnName, type));
			}
		}

		return columnInfos;
	}

	private boolean isSupportedColumn(ColumnDescriptor colDescriptor) {
		// Primary and foreign key columns are excluded from the columns offered.
		if (colDescriptor.isForeignKey || colDescriptor.isPrimaryKey)
			return false;
		return true;
	}
	
	private ColumnType getColumnType(String dbType) {
		
		// Matching ignores case. Any type starting with "char" or "varchar", such as
		// "VARCHAR(20)", bpchar (PostgreSQL) and text map to STRING. integer, int (MySQL), int4
		// and int2 (PostgreSQL), bit, tinyint and smallint map to INT, and every other type returns
		// null, which drops the column.
		String dbTypeIgnoreCase = dbType.toLowerCase();
		if(dbTypeIgnoreCase.startsWith("char") || dbTypeIgnoreCase.startsWith("varchar") || dbTypeIgnoreCase.equals("bpchar") || dbTypeIgnoreCase.equals("text"))
			return ColumnType.STRING;
		if(dbTypeIgnoreCase.equals("integer") || dbTypeIgnoreCase.equals("int") || dbTypeIgnoreCase.equals("int4") || dbTypeIgnoreCase.equals("int2") || dbTypeIgnoreCase.equals("bit") || dbTypeIgnoreCase.equals("tinyint") || dbTypeIgnoreCase.equals("smallint"))
			return ColumnType.INT;
		return null;
	}
	
	public static List<String> getDbmsProviders() {
		// A throwaway MetadataExplorer lists the DBMS names, so no DbService instance is needed.
		return new MetadataExplorer().getDbmsProviders(); 
	}
}

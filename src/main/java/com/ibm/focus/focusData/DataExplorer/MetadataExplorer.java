/*
 * Answers metadata questions about a relational database over JDBC: which DBMS types exist, which
 * schemas a database has, which tables a schema has, and which columns a table has, with SQL type
 * and key details. Each lookup first checks its identifiers and credentials. It then opens its own
 * read-only connection through openConnection, reads a DatabaseMetaData result set by fixed column
 * positions, and closes the result set and connection in a finally block. getColumnDescriptors
 * also reads the table's primary keys and imported keys on the same metadata and joins them to the
 * columns by name. No state is kept between calls.
 */
package com.ibm.focus.focusData.DataExplorer;

import com.ibm.focus.focusData.DataExplorer.dbms.drivers.DbmsDriverFactory;
import com.ibm.focus.focusData.DataExplorer.dbms.drivers.IDbmsDriver;
import com.ibm.focus.focusData.DataExplorerApi.ColumnDescriptor;
import com.ibm.focus.focusData.DataExplorerApi.ColumnId;
import com.ibm.focus.focusData.DataExplorerApi.Credentials;
import com.ibm.focus.focusData.DataExplorerApi.DataExplorerException;
import com.ibm.focus.focusData.DataExplorerApi.DatabaseId;
import com.ibm.focus.focusData.DataExplorerApi.IMetadataExplorer;
import com.ibm.focus.focusData.DataExplorerApi.SchemaId;
import com.ibm.focus.focusData.DataExplorerApi.TableId;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no fields, so every lookup opens and closes its own connection and nothing carries over
 * from one call to the next.
 */
public class MetadataExplorer implements IMetadataExplorer {

	@Override
	public List<String> getDbmsProviders() {
		// The list comes straight from the same driver factory that openConnection asks for a
		// driver by dbId.Dbms.
		return DbmsDriverFactory.getDbmsTypes();
	}

	/**
	 * Open a read-only connection to a database. Note: caller should close the
	 * connection.
	 * 
	 * @param dbId
	 * @param credentials
	 * @return
	 * @throws DataExplorerException
	 */
	private Connection openConnection(DatabaseId dbId, Credentials credentials) throws DataExplorerException {
		IDbmsDriver driver = DbmsDriverFactory.getDriver(dbId.Dbms);
		// Declared outside the try so the failure message below can name it; it is still null if
		// getConnectionUrl throws.
		String connectionUrl = null;
		try {
			long s = System.currentTimeMillis();
			connectionUrl = driver.getConnectionUrl(dbId, credentials);
			Connection connection = DriverManager.getConnection(connectionUrl, credentials.Username,
					credentials.Password);
			// If read-only mode cannot be set, the connection is closed before the error is
			// rethrown, so it does not leak. A close failure is ignored so that the original
			// SQLException reaches the outer catch.
			try {
				connection.setReadOnly(true);
			} catch (SQLException ex) {
				try {
					connection.close();
				} catch (SQLException closeError) {
				}
				throw ex;
			}

			long e = System.currentTimeMillis();
			Logger.getLogger("com.ibm.focus.focusData.DataExplorer")
					.log(Level.FINE,
							"Open connection took " + String.valueOf(e - s)
									+ " mSec\n");
			return connection;
		} catch (SQLException e) {
			// Every SQLException from building the URL, connecting or setting read-only ends here
			// as a DataExplorerException carrying the driver's message.
			throw new DataExplorerException(
					"Failed to establish a connection to " + connectionUrl + "with error: " + e.getMessage());
		}
	}

	/*
	 * Get Schema IDs of a database
	 */
	@Override
	public List<SchemaId> getSchemaIds(DatabaseId dbId, Credentials credentials) throws DataExplorerException {
		// Missing parts are reported as NullPointerException before any connection is opened; a
		// port of 0 counts as missing.
		if (dbId == null || dbId.Dbms == null || dbId.Host == null || dbId.Port == 0 || dbId.Name == null) {
			throw new NullPointerException();
		}
		validateCredentials(credentials);
		// TABLE_SCHEM column of DatabaseMetaData.getSchemas()
		int schemaNameIndex = 1;
		// Opened outside the try: if this throws, there is nothing to close. Once it succeeds, the
		// finally block owns the close.
		Connection connection = openConnection(dbId, credentials);
		ResultSet schemas = null;
		try {
			long s = System.currentTimeMillis();
			DatabaseMetaData databaseMetaData = connection.getMetaData();
			schemas = databaseMetaData.getSchemas();
			List<SchemaId> schemaIds = new LinkedList<SchemaId>();
			// A database with no schemas yields an empty list, not an error.
			while (schemas.next()) {
				schemaIds.add(new SchemaId(dbId, schemas.getString(schemaNameIndex)));
			}
			long e = System.currentTimeMillis();
			Logger.getLogger("com.ibm.focus.focusData.DataExplorer")
					.log(Level.FINE,
							"getSchemaIds took " + String.valueOf(e - s)
									+ " mSec\n");
			return schemaIds;
		} catch (SQLException e) {
			throw new DataExplorerException("Failed to fetch Schema IDs of the Database " + dbId.toString()
					+ " with error: " + e.getMessage());
		} finally {
			// Close errors are swallowed so they replace neither the returned list nor the
			// DataExplorerException.
			try {
				if (schemas != null) {
					schemas.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Rejects a null object, username or password with NullPointerException; empty strings pass.
	 */
	private void validateCredentials(Credentials credentials) {
		if (credentials == null || credentials.Username == null || credentials.Password == null) {
			throw new NullPointerException();
		}
	}

	@Override
	public List<TableId> getTableIds(SchemaId schemaId, Credentials credentials) throws DataExplorerException {
		// Only the schema and its DbId are required; a null schemaId.Name reaches getTables, where
		// JDBC reads a null schema pattern as no schema filter.
		if (schemaId == null || schemaId.DbId == null) {
			throw new NullPointerException();
		}

		validateCredentials(credentials);
		// TABLE_NAME column of DatabaseMetaData.getTables()
		int tableNameIndex = 3;
		// Only TABLE types are requested, so VIEW
		// and other types will NOT get added to the list.
		String types[] = { "TABLE" };
		Connection connection = openConnection(schemaId.DbId, credentials);
		ResultSet tables = null;

		try {
			long s = System.currentTimeMillis();
			// retrieve tables of the schema
			DatabaseMetaData databaseMetaData = connection.getMetaData();
			// A null catalog and a null table pattern mean no filtering on those. The schema name
			// is a LIKE pattern, so "_" or "%" in it act as wildcards.
			tables = databaseMetaData.getTables(null, schemaId.Name, null, types);

			List<TableId> tableIds = new LinkedList<TableId>();
			while (tables.next()) {
				tableIds.add(new TableId(schemaId, tables.getString(tableNameIndex)));
			}
			long e = System.currentTimeMillis();
			Logger.getLogger("com.ibm.focus.focusData.DataExplorer")
					.log(Level.FINE,
							"getTableIds took " + String.valueOf(e - s)
									+ " mSec\n");
			return tableIds;
		} catch (SQLException e) {
			// Unlike getSchemaIds, the driver's error text is not added to the message.
			throw new DataExplorerException(
					"Failed to fetch Table IDs of the Schema " + schemaId.toString());
		} finally {
			try {
				if (tables != null) {
					tables.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Lists every schema of schemaId's database through getSchemaIds, which uses a fresh
	 * connection. It returns on the first entry that SchemaId.equals accepts and throws
	 * DataExplorerException otherwise. Null parts fail inside getSchemaIds.
	 */
	private void validateSchemaExists(SchemaId schemaId, Credentials credentials) throws DataExplorerException {
		Logger.getLogger("com.ibm.focus.focusData.DataExplorer").log(Level.FINE, "validateSchemaExists start\n");
		List<SchemaId> schemaList = getSchemaIds(schemaId.DbId, credentials);
		for (SchemaId currentId : schemaList) {
			if (currentId.equals(schemaId)) {
				return;
			}
		}
		// Reached only when no schema matched, so this entry marks the not-found path.
		Logger.getLogger("com.ibm.focus.focusData.DataExplorer").log(Level.FINE, "validateSchemaExists end\n");
		throw new DataExplorerException(
				"Schema " + schemaId.Name + " was not found at " + schemaId.DbId.toString());
	}

	@Override
	public List<ColumnId> getColumnIds(TableId tableId, Credentials credentials) throws DataExplorerException {
		if (tableId == null || tableId.SchemaId == null || tableId.Name == null) {
			throw new NullPointerException();
		}
		validateCredentials(credentials);

		// COLUMN_NAME column of DatabaseMetaData.getColumns()
		int columnNameIndex = 4;
		Connection connection = openConnection(tableId.SchemaId.DbId, credentials);
		ResultSet columns = null;

		try {
			long s = System.currentTimeMillis();
			// retrieve columns of the table
			DatabaseMetaData databaseMetaData = connection.getMetaData();
			// A null column pattern returns every column. JDBC orders the rows by catalog, schema,
			// table and ordinal position.
			columns = databaseMetaData.getColumns(null, tableId.SchemaId.Name, tableId.Name, null);
			List<ColumnId> tableIds = new LinkedList<ColumnId>();
			while (columns.next()) {
				tableIds.add(new ColumnId(tableId, columns.getString(columnNameIndex)));
			}
			long e = System.currentTimeMillis();
			Logger.getLogger("com.ibm.focus.focusData.DataExplorer")
					.log(Level.FINE,
							"getColumnIds took " + String.valueOf(e - s)
									+ " mSec\n");
			return tableIds;
		} catch (SQLException e) {
			throw new DataExplorerException(
					"Failed to fetch Column IDs of the Table " + tableId.toString());
		} finally {
			try {
				if (columns != null) {
					columns.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Same scan as validateSchemaExists, over getTableIds. That list holds only TABLE types, so a
	 * view of the same name is reported as not found.
	 */
	private void validateTableExists(TableId tableId, Credentials credentials) throws DataExplorerException {
		List<TableId> tableList = getTableIds(tableId.SchemaId, credentials);
		for (TableId currentId : tableList) {
			if (currentId.equals(tableId)) {
				return;
			}
		}
		throw new DataExplorerException(
				"Table " + tableId.Name + " was not found at " + tableId.SchemaId.toString());
	}

	@Override
	public List<ColumnDescriptor> getColumnDescriptors(TableId tableId, Credentials credentials)
			throws DataExplorerException {
		if (tableId == null || tableId.SchemaId == null || tableId.Name == null) {
			throw new NullPointerException();
		}
		validateCredentials(credentials);
		// COLUMN_NAME and TYPE_NAME columns of DatabaseMetaData.getColumns()
		int columnNameIndex = 4;
		// TYPE_NAME holds the database's own type name, which is passed unchanged into the
		// descriptor as sqlType.
		int columnTypeNameIndex = 6;

		String tableName = tableId.Name;
		String schemaName = tableId.SchemaId.Name;

		Connection connection = openConnection(tableId.SchemaId.DbId, credentials);
		ResultSet columns = null;
		try {
			long s = System.currentTimeMillis();
			DatabaseMetaData databaseMetaData = connection.getMetaData();
			// Both key lookups run before getColumns and close their own result sets, so only the
			// columns result set is still open when the finally block runs.
			Set<String> primaryKeyNames = getPrimaryKeys(databaseMetaData, schemaName, tableName);
			Map<String, ColumnId> foreignKeys = getForeignKeyReferences(databaseMetaData,
					tableId.SchemaId, tableName);
			columns = databaseMetaData.getColumns(null, schemaName, tableName, null);
			List<ColumnDescriptor> descriptors = new LinkedList<ColumnDescriptor>();
			while (columns.next()) {
				String columnName = columns.getString(columnNameIndex);
				String sqlType = columns.getString(columnTypeNameIndex);
				// The join is by exact column name. If the key set holds "ID" and the map holds
				// "DEPT_ID" to HR.DEPT.ID, then column ID gets primaryKey true, and DEPT_ID gets
				// isForeignKey true with primaryKeyId HR.DEPT.ID. One column can be both.
				boolean primaryKey = primaryKeyNames.contains(columnName);
				ColumnId primaryKeyId = foreignKeys.get(columnName);
				ColumnId columnId = new ColumnId(tableId, columnName);
				boolean isForeignKey = (primaryKeyId != null);
				ColumnDescriptor columnDescriptor = new ColumnDescriptor(columnId, sqlType, primaryKey, isForeignKey,
						primaryKeyId);
				descriptors.add(columnDescriptor);
			}
			long e = System.currentTimeMillis();
			Logger.getLogger("com.ibm.focus.focusData.DataExplorer")
					.log(Level.FINE,
							"getColumnDescriptors took " + String.valueOf(e - s)
									+ " mSec\n");
			return descriptors;
		} catch (SQLException e) {
			throw new DataExplorerException(
					"Failed to fetch Column properties of the Table: " + tableId.toString());
		} finally {
			try {
				if (columns != null) {
					columns.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Get column names of primary keys of the table
	 * 
	 * @param databaseMetaData
	 * @param schemaName
	 * @param tableName
	 * @return
	 * @throws DataExplorerException
	 */
	private Set<String> getPrimaryKeys(DatabaseMetaData databaseMetaData, String schemaName, String tableName)
			throws DataExplorerException {
		// COLUMN_NAME column of DatabaseMetaData.getPrimaryKeys()
		int columnNameIndex = 4;
		// A set, so a composite key yields one entry per column and repeated rows collapse.
		Set<String> primaryKeyNames = new HashSet<String>();

		ResultSet primaryKeys = null;
		try {
			// The connection belongs to the caller: this method closes only its own result set. A
			// null catalog means no catalog filter.
			primaryKeys = databaseMetaData.getPrimaryKeys(null, schemaName, tableName);
			while (primaryKeys.next()) {
				primaryKeyNames.add(primaryKeys.getString(columnNameIndex));
			}
			return primaryKeyNames;
		} catch (SQLException e) {
			// The driver's error text is dropped; getColumnDescriptors lets this exception pass
			// through unchanged.
			throw new DataExplorerException("Unable to extract primary keys of the table: " + schemaName + "."
					+ tableName);
		} finally {
			try {
				if (primaryKeys != null) {
					primaryKeys.close();
				}
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * getForeignKeyReferences
	 * 
	 * @param databaseMetaData
	 *            which is used to extract the foreign keys
	 * @param schemaId
	 *            which is used to extract the foreign keys
	 * @param tableName
	 *            which is used to extract the foreign keys
	 * @return map from foreign key column name to the referenced primary key column id.
	 * @throws DataExplorerException
	 */
	private Map<String, ColumnId> getForeignKeyReferences(DatabaseMetaData databaseMetaData,
			SchemaId schemaId, String tableName) throws DataExplorerException {
		// Column positions in getImportedKeys rows: 2 is PKTABLE_SCHEM, 3 is PKTABLE_NAME, 4 is
		// PKCOLUMN_NAME and 8 is FKCOLUMN_NAME.
		int pkSchemaNameIndex = 2;
		int pkTableNameIndex = 3;
		int pkColumnNameIndex = 4;
		int fkColumnNameIndex = 8;
		String pkColumn, fkColumn, pkTable;

		Map<String, ColumnId> foreignKeyMap = new HashMap<String, ColumnId>();
		ResultSet foreignKeys = null;
		try {
			// getImportedKeys returns one row per column of each foreign key in this table, naming
			// the primary-key column that it references.
			foreignKeys = databaseMetaData.getImportedKeys(null, schemaId.Name, tableName);
			while (foreignKeys.next()) {
				String pkSchema = foreignKeys.getString(pkSchemaNameIndex);
				pkTable = foreignKeys.getString(pkTableNameIndex);
				pkColumn = foreignKeys.getString(pkColumnNameIndex);
				fkColumn = foreignKeys.getString(fkColumnNameIndex);
				// The referenced table id is built in the referenced table's schema, or in the given
				// schemaId when the driver reports none. If one column appears in
				// several imported keys, the last row read replaces the earlier ones.
				SchemaId pkSchemaId = (pkSchema == null) ? schemaId : new SchemaId(schemaId.DbId, pkSchema);
				// For a row with PKTABLE_SCHEM "HR", PKTABLE_NAME "DEPT", PKCOLUMN_NAME "ID" and
				// FKCOLUMN_NAME "DEPT_ID", this stores "DEPT_ID" mapped to
				// ColumnId(TableId(SchemaId(dbId, "HR"), "DEPT"), "ID").
				foreignKeyMap.put(fkColumn, new ColumnId(new TableId(pkSchemaId, pkTable), pkColumn));
			}
			return foreignKeyMap;
		} catch (SQLException e) {
			throw new DataExplorerException("Unable to extract foreign keys of the table: " + schemaId.toString()
					+ "." + tableName);
		} finally {
			try {
				if (foreignKeys != null) {
					foreignKeys.close();
				}
			} catch (SQLException e) {
			}
		}
	}

}

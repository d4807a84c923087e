/*
 * Runs read-only JDBC profiling queries against one database, such as value-frequency rankings,
 * null, value and distinct counts, range averages, values common to several columns and values
 * matching expression lists. Each public method opens the connection on first use, builds SQL text
 * through the protected create methods, and runs it through executeQuery, which keeps the single
 * open statement and result set in fields. While that result set is set, every public query method
 * throws, so callers must call disposeLastDataSet between queries, even after methods that return
 * an int or a list. Subclasses supply the main data query, the count query and per-type column
 * translation.
 */
package com.ibm.focus.focusData.DataExplorer.dbms.accessors;

import com.ibm.focus.focusData.DataExplorer.DependencyNode;
import com.ibm.focus.focusData.DataExplorer.dbms.drivers.DbmsDriverFactory;
import com.ibm.focus.focusData.DataExplorer.dbms.drivers.IDbmsDriver;
import com.ibm.focus.focusData.DataExplorerApi.ColumnDescriptor;
import com.ibm.focus.focusData.DataExplorerApi.ColumnId;
import com.ibm.focus.focusData.DataExplorerApi.Credentials;
import com.ibm.focus.focusData.DataExplorerApi.DataExplorerException;
import com.ibm.focus.focusData.DataExplorerApi.DatabaseId;
import com.ibm.focus.focusData.DataExplorerApi.TableId;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DataAccessor implements IDataAccessor {
	/**
	 * Date and time pattern strings available to subclasses; this class itself does not read them.
	 */
	protected static final String dateFormat="MM/DD/YYYY";
	protected static final String timeFormat="hh:mm:ss";
	
	/***************************************************************************
	 * Lifecycle management
	 */
	
	private Connection connection=null;
	/**
	 * The one open statement and its result set; a non-null lastDataSet makes every public query
	 * method refuse to run until disposeLastDataSet clears it.
	 */
	private Statement lastDataStatement=null;
	private ResultSet lastDataSet=null;

	// Opens a connection
	private Connection openConnection(DatabaseId dbId, Credentials credentials) throws SQLException, DataExplorerException {
		// Get the DBMS-specific driver
		IDbmsDriver driver=null;
		// The driver is chosen from dbId.Dbms, and it alone decides the URL format for that DBMS.
		driver=DbmsDriverFactory.getDriver(dbId.Dbms);
		
		// Obtain the connection URL from the driver
		String connectionUrl=driver.getConnectionUrl(dbId, credentials);
		
		// Open the JDBC connection
		connection=DriverManager.getConnection(connectionUrl, credentials.Username, credentials.Password);
		// setReadOnly is a hint to the JDBC driver that this connection will not modify data.
		connection.setReadOnly(true);
		return connection;
	}
	
	@Override
	public ResultSet getDataSet(DatabaseId dbId, Credentials credentials, Map<TableId, List<ColumnDescriptor>> tableColumns, List<DependencyNode> tableDependencies)
			throws SQLException, DataExplorerException {

		// Only one result set may be live at a time, because executeQuery overwrites the statement
		// and result-set fields.
		if (lastDataSet!=null)
			throw new DataExplorerException("Undisposed Data Set is detected. Dispose the Set before getting a new one.");

		// The connection is opened once and then reused; dbId and credentials passed to later
		// calls are ignored while a connection exists.
		if (connection==null) connection=openConnection(dbId, credentials);
		
		// Build the query
		String query=createDataQuery(tableColumns, tableDependencies);
		
		// Execute and set indicate that the last result set hasn't been disposed yet
		return executeQuery(query);
	}

	@Override
	public ResultSet getDataCount(DatabaseId dbId, Credentials credentials, ColumnDescriptor columnDescriptor) throws SQLException, DataExplorerException {
		if (lastDataSet!=null)
			throw new DataExplorerException("Undisposed Data Set is detected. Dispose the Set before getting a new one.");

		if (connection==null) connection=openConnection(dbId, credentials);
		
		// Build the query
		String query=createDataCountQuery(columnDescriptor);
		
		// Execute and set indicate that the last result set hasn't been disposed yet
		return executeQuery(query);
	}
	
	@Override
	public int getRangeCountAverage(DatabaseId dbId, Credentials credentials, ColumnDescriptor columnDescriptor, int from, int to, int gaps)
			throws SQLException, DataExplorerException {
		if (lastDataSet!=null)
			throw new DataExplorerException("Undisposed Data Set is detected. Dispose the Set before getting a new one.");

		if (connection==null) connection=openConnection(dbId, credentials);
		
		// Example with from=0, to=100, gaps=10: only values 0, 10, 20 … 100 pass MOD(col - 0, 10)
		// = 0, each such value is grouped with its row count, and the outer AVG averages those
		// counts.
		String query=createRangeCountAverage(columnDescriptor, from, to, gaps);
		ResultSet rs=executeQuery(query);
		// No row yields 0; the result set stays registered, so the caller must still dispose it.
		if (!rs.next())
			return 0;
		
		// AVG returns SQL NULL when no value matched, and JDBC getInt turns NULL into 0.
		return rs.getInt(1);
	}
	
	@Override
	public int getNullCount(DatabaseId dbId, Credentials credentials, ColumnDescriptor columnDescriptor) throws DataExplorerException, SQLException {
		if (lastDataSet!=null)
			throw new DataExplorerException("Undisposed Data Set is detected. Dispose the Set before getting a new one.");

		if (connection==null) connection=openConnection(dbId, credentials);
		
		String query=createNullCountQuery(columnDescriptor);
		ResultSet rs=executeQuery(query);
		// Column 2 is the COUNT, since the query selects the column and then COUNT(*); no null
		// rows means no group and a result of 0.
		if (rs.next())
			return rs.getInt(2);		
		
		return 0;
	}

	@Override
	public int getValueCount(DatabaseId dbId, Credentials credentials, ColumnDescriptor columnDescriptor, String value)
			throws DataExplorerException, SQLException {
		if (lastDataSet!=null)
			throw new DataExplorerException("Undisposed Data Set is detected. Dispose the Set before getting a new one.");

		if (connection==null) connection=openConnection(dbId, credentials);
		
		String query=createValueCountQuery(columnDescriptor, value);
		ResultSet rs=executeQuery(query);
		// Column 2 is the COUNT; a value that never occurs gives no row and 0. A null value is
		// appended as the text null inside the quotes.
		if (rs.next())
			return rs.getInt(2);
		
		return 0;
	}

	@Override
	public List<String> getDataMatchingAllExpressions(DatabaseId dbId, Credentials credentials, ColumnDescriptor columnDescriptor, List<List<String>> expClauses, List<Boolean> isOrExpression, int fetchSize) 
		throws DataExplorerException, SQLException {
		if (lastDataSet!=null)
			throw new DataExplorerException("Undisposed Data Set is detected. Dispose the Set before getting a new one.");

		if (connection==null) connection=openConnection(dbId, credentials);
		
		String query=createDataMatchingAllExpsQuery(columnDescriptor, expClauses, isOrExpression, fetchSize);
		ResultSet rs=executeQuery(query);
		List<String> results=new ArrayList<String>();
		// Duplicates are dropped with a linear scan per row, keeping first-seen order; the SQL
		// itself has no DISTINCT, so repeats arrive from the database.
		while (rs.next()) {
			boolean isExist=false;
			for (String tempRes:results)
				if (tempRes.equals(rs.getString(1))) {
					isExist=true;
					break;
				}
			if (!isExist)
				results.add(rs.getString(1));
		}
		return results;		
	}

	protected String createDataMatchingAllExpsQuery(ColumnDescriptor columnDescriptor, List<List<String>> expClauses, List<Boolean> isOrExpression, int fetchSize) {
		String columnName=buildColumnName(columnDescriptor);
		// Example: clauses [[">5", "<10"], ["<>7"]] with isOrExpression [false, false] give WHERE
		// ((col >5) AND (col <10)) AND ((col <>7)) FETCH FIRST n ROWS ONLY. isOrExpression must
		// have at least as many entries as expClauses.
		StringBuilder query=new StringBuilder("SELECT ").append(columnName).append("\n");
		query.append("FROM ").append(buildTableString(columnDescriptor.Id.TableId, true)).append("\n");		
		query.append("WHERE (\n");
		for (int i=0; i<expClauses.size(); i++) {
			if (i>0) {
				query.append("AND ");
			}
			query.append("(").append(createOneExpressionCondition(expClauses.get(i), isOrExpression.get(i), columnName)).append(")\n");
		}
		query.append(") FETCH FIRST ").append(fetchSize).append(" ROWS ONLY");
		return query.toString();
	}
	
	private String createOneExpressionCondition(List<String> oneExpClauses, Boolean isOrExpression, String columnName) {
		StringBuilder cond=new StringBuilder();
		for (int i=0; i<oneExpClauses.size(); i++) {
			if (i>0) {
				// isOrExpression is unboxed here, so a null entry throws NullPointerException.
				cond.append(isOrExpression?" OR ":" AND ");
			}
			// Clause text is appended raw after the column name, so each clause must start with
			// its own operator, e.g. "LIKE 'A%'".
			cond.append("(").append(columnName).append(" ").append(oneExpClauses.get(i)).append(")");
		}
		return cond.toString();
	}
	
	@Override
	public ResultSet getDataCount(DatabaseId dbId, Credentials credentials, ColumnDescriptor columnDescriptor, int from, int to) throws SQLException, DataExplorerException {
		if (lastDataSet!=null)
			throw new DataExplorerException("Undisposed Data Set is detected. Dispose the Set before getting a new one.");

		if (connection==null) connection=openConnection(dbId, credentials);
		
		// Build the query
		String query=createDataCountQuery(columnDescriptor, from, to);
		
		// Execute and set indicate that the last result set hasn't been disposed yet
		return executeQuery(query);
	}	
	
	@Override
	public int getDistinctValuesCount(DatabaseId dbId, Credentials credentials, ColumnDescriptor columnDescriptor)
			throws SQLException, DataExplorerException {
		if (lastDataSet!=null)
			throw new DataExplorerException("Undisposed Data Set is detected. Dispose the Set before getting a new one.");

		if (connection==null) connection=openConnection(dbId, credentials);
		
		String query=createDistinctCountQuery(columnDescriptor);
		ResultSet rs=executeQuery(query);
		if (!rs.next())
			return 0;

		return rs.getInt(1);
	}
	
	// Prepares and executes query
	private ResultSet executeQuery(String query) throws SQLException {
		try {
			// The statement is stored before execution so the failure path can close it too.
			this.lastDataStatement=connection.createStatement();
			
			Logger.getLogger("com.ibm.focus.focusData.DataExplorer").log(Level.FINE, "Data select statement:\n"+query+"\n");
			// Execute query
			long s=System.currentTimeMillis();
			// Assigning lastDataSet marks it as undisposed for the guards in the public methods.
			this.lastDataSet=lastDataStatement.executeQuery(query);
			long e=System.currentTimeMillis();
			Logger.getLogger("com.ibm.focus.focusData.DataExplorer").log(Level.FINE, "Query executed in "+String.valueOf(e-s)+" mSec\n");
		} catch (SQLException e) {
			// Clearing both fields on failure keeps a failed query from blocking the next call.
			disposeLastDataSet();
			throw e;
		}

		return lastDataSet;
	}
	
	/**
	 * Disposes last data set obtained from this data accessor
	 */
	@Override
	public void disposeLastDataSet() {
		try {
			// Close errors are swallowed; if close throws, the field keeps its reference.
			if (lastDataSet!=null) { lastDataSet.close(); lastDataSet=null; }
		} catch (Exception e){}
		try {
			if (lastDataStatement!=null) { lastDataStatement.close(); lastDataStatement=null; }
		} catch (Exception e){}
	}
	
	/***************************************************************************
	 * Query generation
	 */
	
	protected abstract String createDataQuery(Map<TableId, List<ColumnDescriptor>> tableColumns, Collection<DependencyNode> tableDependencies); 
	
	protected abstract String createDataCountQuery(ColumnDescriptor columnDescriptor);
	
	/**
	 * Ranks non-null values by frequency, most frequent first, and keeps ranks from..to inclusive;
	 * from=1, to=10 returns the ten most common values with their counts. The outer select uses
	 * the bare column name because the derived table Z exposes the column unqualified.
	 */
	protected String createDataCountQuery(ColumnDescriptor columnDescriptor, int from, int to) {
		String fullColumnName=buildColumnName(columnDescriptor);
		String columnName=columnDescriptor.Id.Name;	
		StringBuilder query=new StringBuilder("SELECT Z.").append(columnName).append(", ").append("Z.COUNT FROM (").append("\n");
		query.append("SELECT ROW_NUMBER() OVER(ORDER BY COUNT DESC) AS THEROWNUM, ").append(fullColumnName).append(", COUNT(*) AS COUNT ");
		query.append("FROM ");
		query.append(buildTableString(columnDescriptor.Id.TableId, true)).append("\n");
		query.append("WHERE ").append(fullColumnName).append(" IS NOT NULL\n");
		query.append("GROUP BY ").append(fullColumnName).append(" ORDER BY COUNT DESC) AS Z\n");
		query.append("WHERE Z.THEROWNUM BETWEEN ").append(from).append(" AND ").append(to);
		return query.toString();
	}
	
	/**
	 * COUNT(DISTINCT ...) ignores NULLs, so nulls add nothing to the result.
	 */
	protected String createDistinctCountQuery(ColumnDescriptor columnDescriptor) {
		StringBuilder query=new StringBuilder("SELECT ");
		query.append("COUNT(DISTINCT ").append(buildColumnName(columnDescriptor)).append(") ");
		query.append("FROM ");
		query.append(buildTableString(columnDescriptor.Id.TableId, true)).append("\n");
		return query.toString();
	}
	
	protected String createRangeCountAverage(ColumnDescriptor columnDescriptor, int from, int to, int gaps) {
		String columnName=buildColumnName(columnDescriptor);
		StringBuilder query=new StringBuilder("SELECT AVG(COUNT) FROM (\n");
		query.append("SELECT ").append(columnName).append(", COUNT(*) AS COUNT FROM ").append(buildTableString(columnDescriptor.Id.TableId, true)).append("\n");
		query.append("WHERE ").append(columnName).append(" BETWEEN ").append(from).append(" AND ").append(to);
		query.append(" AND MOD(").append(columnName).append(" - ").append(from).append(", ").append(gaps).append(") = 0\n");
		query.append("GROUP BY ").append(columnName).append(")");	
		return query.toString();		
	}

	/**
	 * Grouping by the column puts all null rows in one group, so the query returns at most one row
	 * whose second column is the null count.
	 */
	protected String createNullCountQuery(ColumnDescriptor columnDescriptor) {		
		String columnName=buildColumnName(columnDescriptor);
		StringBuilder query=new StringBuilder("SELECT ").append(columnName).append(", ").append("COUNT(*) AS COUNT\n");
		query.append("FROM ").append(buildTableString(columnDescriptor.Id.TableId, true)).append("\n");
		query.append("WHERE ").append(columnName).append(" IS NULL\n");
		query.append("GROUP BY ").append(columnName);
		return query.toString();
	}
	
	protected String createValueCountQuery(ColumnDescriptor columnDescriptor, String value) {		
		String columnName=buildColumnName(columnDescriptor);
		// Double single quotes so the value stays a literal
		String escapedValue=value==null ? null : value.replace("'", "''");
		StringBuilder query=new StringBuilder("SELECT ").append(columnName).append(", ").append("COUNT(*) AS COUNT\n");
		query.append("FROM ").append(buildTableString(columnDescriptor.Id.TableId, true)).append("\n");
		// The escaped value is wrapped in single quotes, so the comparison is always against a
		// string literal.
		query.append("WHERE ").append(columnName).append("=").append("'").append(escapedValue).append("'\n");
		query.append("GROUP BY ").append(columnName);		
		return query.toString();
	}
	
	@Override
	public List<String> getCommonData(DatabaseId dbId, Credentials credentials, List<ColumnDescriptor> columnDescs, int fetchSize) throws DataExplorerException, SQLException {
		if (lastDataSet!=null)
			throw new DataExplorerException("Undisposed Data Set is detected. Dispose the Set before getting a new one.");

		if (connection==null) connection=openConnection(dbId, credentials);
		
		String query=createCommonDataQuery(columnDescs);
		ResultSet rs=executeQuery(query);
		List<String> results=new ArrayList<String>();
		// The limit is applied on the client: the row is fetched first, then the size is checked,
		// and fetchSize 0 yields an empty list.
		while (rs.next() && results.size()<fetchSize) {
			results.add(rs.getString(1));
		}
		return results;		
	}
	
	protected String createCommonDataQuery(List<ColumnDescriptor> columnDescs) {
		// Example for columns S.T1.A and S.T2.B: SELECT S.T1.A FROM S.T1 INTERSECT SELECT S.T2.B
		// FROM S.T2, giving distinct values present in every listed column; one column gives a
		// plain select.
		int numColumnsToIntersect=columnDescs.size();
		StringBuilder query=new StringBuilder("");
		for (int i=0; i<numColumnsToIntersect; i++) {
			ColumnDescriptor colDesc=columnDescs.get(i);
			String columnName=buildColumnName(colDesc);
			if (i>0) query.append("\nINTERSECT\n");
			query.append("SELECT ").append(columnName).append(" FROM ").append(buildTableString(colDesc.Id.TableId, true));
		}
		return query.toString();
	}
	
	/**
	 * Concatenates the columns of every table, comma separated, translating where the type
	 * requires it; translated columns also get a TABLE_COLUMN alias.
	 */
	protected StringBuilder buildColumnsString(Map<TableId, List<ColumnDescriptor>> tableColumns, boolean prependSchemaName) {
		StringBuilder query=new StringBuilder();
		
		int i=0;
		for (Map.Entry<TableId, List<ColumnDescriptor>> tableEntry: tableColumns.entrySet()) {
			if (i++!=0) query.append(", ");			
			query.append(buildColumnsString(tableEntry.getValue(), getNamingConvention(prependSchemaName), false, true));
		}

		return query;
	}

	/**
	 * false selects table-qualified names, not bare column names.
	 */
	private static ColumnNamingConvention getNamingConvention(boolean prependSchemaName) {
		return prependSchemaName ?
			ColumnNamingConvention.PREPEND_SCHEMA_NAME :
			ColumnNamingConvention.PREPEND_TABLE_NAME;
	}

	protected StringBuilder buildColumnsString(Collection<ColumnDescriptor> columnDescriptors, ColumnNamingConvention namingConvention, boolean appendAlias, boolean performTranslation) {
		StringBuilder columnsString=new StringBuilder();
		
		int i=0;
		for (ColumnDescriptor columnDescriptor: columnDescriptors) {
			if (i++!=0) columnsString.append(", ");
			columnsString.append(getColumnName(columnDescriptor, namingConvention, appendAlias, performTranslation));
		}
		
		return columnsString;
	}

	/**
	 * An alias is forced whenever a translation happens, so the result column keeps a predictable
	 * TABLE_COLUMN name instead of an expression.
	 */
	private String getColumnName(ColumnDescriptor columnDescriptor, ColumnNamingConvention namingConvention, boolean appendAlias, boolean performTranslation) {
		String columnName=longNameNoDb(columnDescriptor.Id, namingConvention);
		
		String dataType=columnDescriptor.Type.toUpperCase();
		boolean requiresTranslation=doesRequireTranslation(dataType);
		if (performTranslation && requiresTranslation) {
			columnName=translateColumnString(columnName, dataType);
		}

		if (appendAlias || (performTranslation && requiresTranslation)) {
			columnName=columnName+" AS "+getColumnAlias(columnDescriptor.Id);
		}
		
		return columnName;
	}
	
	/**
	 * Translates but never adds an alias, so the result can go into WHERE, GROUP BY and COUNT
	 * expressions.
	 */
	protected String buildColumnName(ColumnDescriptor columnDescriptor, boolean prependSchemaName) {
		String columnName=longNameNoDb(columnDescriptor.Id, getNamingConvention(prependSchemaName));
		String dataType=columnDescriptor.Type.toUpperCase();
		if (doesRequireTranslation(dataType)) {
			columnName=translateColumnString(columnName, dataType);
		}
		return columnName;
	}
	
	protected String buildColumnName(ColumnDescriptor columnDescriptor) {
		return buildColumnName(columnDescriptor, true);
	}
	
	private static String getColumnAlias(ColumnId columnId) {
		// Example: table ORDERS, column ID gives ORDERS_ID.
		return columnId.TableId.Name+'_'+columnId.Name;
	}

	protected abstract boolean doesRequireTranslation(String dataType);
	protected abstract String translateColumnString(String columnName, String dataType);

	protected StringBuilder buildTablesString(Map<TableId, List<ColumnDescriptor>> tableColumns, boolean prependSchemaName) {
		StringBuilder query=new StringBuilder();
		
		int i=0;
		for (Map.Entry<TableId, List<ColumnDescriptor>> tableEntry: tableColumns.entrySet()) {
			TableId tableId=tableEntry.getKey();
			if (i++!=0) query.append(',');
			query.append(buildTableString(tableId, prependSchemaName));
		}		
		
		return query;
	}
	
	/**
	 * With prependSchemaName false the bare table name is used, even when the table has a schema.
	 */
	protected static String buildTableString(TableId tableId, boolean prependSchemaName) {
		if (prependSchemaName)
			return longNameNoDb(tableId);
		return tableId.Name;
	}
	
	/**
	 * Produces FK=PK equalities joined by AND, skipping any dependency whose primary-key table is
	 * not a key of tableColumns; an empty StringBuilder results when nothing qualifies.
	 */
	protected static StringBuilder buildReferentialIntegrityConstraintsString(Collection<DependencyNode> dependencies, Map<TableId, List<ColumnDescriptor>> tableColumns, boolean prependSchemaName) {
		StringBuilder constraints=new StringBuilder();
		
		int i=0;
		for (DependencyNode dependency: dependencies) {
			TableId foreignTableId=dependency.PrimaryKey.TableId;
			// If involved table is not in the output,
			if (!tableColumns.containsKey(foreignTableId))
				// don't output this constraint
				continue;

			if (i++!=0) constraints.append(" AND ");
			String foreignKeyName=getColumnName(dependency.ForeignKey, prependSchemaName);
			String primaryKeyName=getColumnName(dependency.PrimaryKey, prependSchemaName);
			constraints.append(foreignKeyName+"="+primaryKeyName);
		}		
		
		return constraints;		
	}
	private static String getColumnName(ColumnId columnId, boolean prependSchemaName) {
		return longNameNoDb(columnId, getNamingConvention(prependSchemaName));
	}	
	
	/**
	 * Each dependency yields PK NOT IN (SELECT fk FROM schema.table) joined by AND;
	 * prependSchemaName only affects the primary-key side, since the subselect always uses the
	 * bare foreign-key column and the schema-qualified table.
	 */
	protected static StringBuilder buildUniqueDependenciesConstraintsString(Collection<DependencyNode> uniqueDependencies, boolean prependSchemaName) {
		StringBuilder constraints=new StringBuilder();
		
		int i=0;
		for (DependencyNode dependency: uniqueDependencies) {
			if (i++!=0) constraints.append(" AND ");
			constraints.append(longNameNoDb(dependency.PrimaryKey, getNamingConvention(prependSchemaName))+" NOT IN ");
			constraints.append("(SELECT "+dependency.ForeignKey.Name);
			constraints.append(" FROM "+longNameNoDb(dependency.ForeignKey.TableId)+")");
		}
		
		return constraints;
	}
	
	private static String longNameNoDb(TableId tableId) {
		// A null schema name yields the bare table name.
		if (tableId.SchemaId.Name==null)
			return tableId.Name;
		return tableId.SchemaId.Name+'.'+tableId.Name;
	}
	
	private static String longNameNoDb(ColumnId columnId, ColumnNamingConvention namingConvention) {
		TableId tableId=columnId.TableId;
		StringBuilder name=new StringBuilder();
		// Example for schema S, table T, column C: PREPEND_SCHEMA_NAME gives S.T.C (T.C when the
		// schema name is null), PREPEND_TABLE_NAME gives T.C, COLUMN_NAME_ONLY gives C,
		// COLUMN_ALIAS gives T_C.
		switch (namingConvention) {
		case PREPEND_SCHEMA_NAME:
			if (tableId.SchemaId.Name!=null)
				name.append(tableId.SchemaId.Name+'.');
			name.append(tableId.Name+'.');
			name.append(columnId.Name);
			break;
		case PREPEND_TABLE_NAME:
			name.append(tableId.Name+'.');
			name.append(columnId.Name);
			break;
		case COLUMN_NAME_ONLY:
			name.append(columnId.Name);
			break;
		case COLUMN_ALIAS:
			name.append(getColumnAlias(columnId));
			break;
		// Reached only for a constant not listed above.
		default:
			return null;
		}
		return name.toString();
	}
	
	/**
	 * Releases all resources associated with this data accessor
	 */
	@Override
	public void dispose() {
		// The result set and statement are closed before the connection that owns them.
		disposeLastDataSet();
		try {
			if (connection!=null){ connection.close(); connection=null; }
		} catch (Exception e) {}
	}	

	@Override
	protected void finalize() throws Throwable {
		// Fallback release when an instance is collected without an explicit dispose call.
		dispose();
	}

	/**
	 * Controls how longNameNoDb qualifies a column name.
	 */
	protected enum ColumnNamingConvention {
		PREPEND_SCHEMA_NAME,
		PREPEND_TABLE_NAME,
		COLUMN_NAME_ONLY,
		COLUMN_ALIAS;
	}
	
}

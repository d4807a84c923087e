/*
 * Declares the operations a database accessor offers. Each call takes a database id and
 * credentials rather than relying on a stored connection target. Results come back as a JDBC
 * ResultSet, an int count, or a list of string values. disposeLastDataSet and dispose take no
 * arguments, so whatever they release must be state the implementation keeps between calls.
 */
package com.ibm.focus.focusData.DataExplorer.dbms.accessors;

import com.ibm.focus.focusData.DataExplorer.DependencyNode;
import com.ibm.focus.focusData.DataExplorerApi.ColumnDescriptor;
import com.ibm.focus.focusData.DataExplorerApi.Credentials;
import com.ibm.focus.focusData.DataExplorerApi.DataExplorerException;
import com.ibm.focus.focusData.DataExplorerApi.DatabaseId;
import com.ibm.focus.focusData.DataExplorerApi.TableId;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDataAccessor {

	/**
	 * Columns arrive grouped by their table, together with dependency nodes between those tables.
	 * Every method here can throw both SQLException and DataExplorerException, so callers must
	 * handle both.
	 */
	ResultSet getDataSet(DatabaseId databaseId, Credentials credentials,
		Map<TableId, List<ColumnDescriptor>> columnsByTable, final List<DependencyNode> tableDependencies) throws SQLException, DataExplorerException;
	ResultSet getDataCount(DatabaseId databaseId, Credentials credentials, 
		ColumnDescriptor columnDescriptor) throws SQLException, DataExplorerException;
	int getDistinctValuesCount(DatabaseId databaseId, Credentials credentials, 
		ColumnDescriptor columnDescriptor) throws SQLException, DataExplorerException;
	/**
	 * This overload of getDataCount adds a rank window, fromRank to toRank, to the plain
	 * per-column count.
	 */
	ResultSet getDataCount(DatabaseId databaseId, Credentials credentials, 
		ColumnDescriptor columnDescriptor, int fromRank, int toRank) throws SQLException, DataExplorerException;	
	/**
	 * Unlike the ResultSet-returning overloads, this takes the total row count as an extra input
	 * and reduces the window to a single int.
	 */
	int getRangeCountAverage(DatabaseId databaseId, Credentials credentials, 
		ColumnDescriptor columnDescriptor, int fromRank, int toRank, int totalRowCount) throws SQLException, DataExplorerException;	
	int getNullCount(DatabaseId databaseId, Credentials credentials,
		ColumnDescriptor columnDescriptor) throws DataExplorerException, SQLException;
	int getValueCount(DatabaseId databaseId, Credentials credentials,
		ColumnDescriptor columnDescriptor, String value) throws DataExplorerException, SQLException;
	void disposeLastDataSet();
	void dispose();
	/**
	 * Both list-returning lookups take a maxCount bound on the values they return.
	 */
	List<String> getDataMatchingAllExpressions(final DatabaseId databaseId,	final Credentials credentials,
		final ColumnDescriptor columnDescriptor, final List<List<String>> columnValuesForExpressions,
		final List<Boolean> exclusionFlags, final int maxCount) throws DataExplorerException, SQLException;
	List<String> getCommonData(final DatabaseId databaseId, final Credentials credentials,
		final List<ColumnDescriptor> columnDescriptors, final int maxCount) throws DataExplorerException, SQLException;

}

/*
 * Builds Oracle SQL text for the DataAccessor base class. It produces a data query filtered by
 * table dependencies when any exist, a per-value count, and a ranked count window using
 * OFFSET/FETCH. DATE and TIMESTAMP columns are wrapped in to_char. Column names are built with the
 * false flag throughout, including through the one-argument buildColumnName override. Table names
 * are built with true in the first two queries and with false in the ranked query.
 */
package com.ibm.focus.focusData.DataExplorer.dbms.accessors;

import com.ibm.focus.focusData.DataExplorer.DependencyNode;
import com.ibm.focus.focusData.DataExplorerApi.ColumnDescriptor;
import com.ibm.focus.focusData.DataExplorerApi.TableId;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class OracleDataAccessor extends DataAccessor {
		
	@Override
	protected String createDataQuery(
		Map<TableId, List<ColumnDescriptor>> tableColumns, final Collection<DependencyNode> tableDependencies) {
		final StringBuilder query = new StringBuilder("SELECT ");
		// The column list passes false while the FROM list passes true, whereas the DB2, SQL
		// Server and PostgreSQL accessors pass true to both.
		query.append(buildColumnsString(tableColumns, false) + "\n");
		query.append("FROM ");
		query.append(buildTablesString(tableColumns, true) + "\n");
		// The WHERE clause appears only when at least one dependency is given.
		if(tableDependencies.size() != 0) {
			final StringBuilder referentialIntegrityConstraintsString = new StringBuilder();
			referentialIntegrityConstraintsString.append(
				buildReferentialIntegrityConstraintsString(tableDependencies, tableColumns, true));
			
			query.append("WHERE ");
			query.append(referentialIntegrityConstraintsString);
		}
		return query.toString();
	}	
	
	@Override
	protected String createDataCountQuery(final ColumnDescriptor columnDescriptor) {
		final StringBuilder query = new StringBuilder("SELECT ");
		// The same built column expression feeds SELECT and GROUP BY so they match.
		final String columnName = buildColumnName(columnDescriptor, false);
		query.append(columnName);
		query.append(", COUNT(*)\n");
		query.append("FROM ");
		query.append(buildTableString(columnDescriptor.Id.TableId, true) + "\n");
		query.append("GROUP BY " + columnName);
		return query.toString();
	}
	
	@Override
	protected String createDataCountQuery(final ColumnDescriptor columnDescriptor,
		final int rank1, final int rank2) {
		final String fullColumnName = buildColumnName(columnDescriptor, false);
		final StringBuilder query = new StringBuilder("SELECT " + fullColumnName + ", " +
			"COUNT(*) COUNT FROM ");
		query.append(buildTableString(columnDescriptor.Id.TableId, false) + "\n");
		query.append("WHERE " + fullColumnName + " IS NOT NULL\n");
		query.append("GROUP BY " + fullColumnName + "\n");
		query.append("ORDER BY COUNT DESC\n");
		// Ranks are one-based and inclusive. For example, rank1=1 and rank2=10 gives "offset 0
		// rows fetch next 10 rows only", the ten most frequent non-null values. Rows with tied
		// counts come back in no fixed order.
		query.append("offset "+ (rank1 - 1) + " rows fetch next " + (rank2-rank1+1) + " rows only");
		return query.toString();
	}
	
	@Override
	protected boolean doesRequireTranslation(final String dataType) {
		// Data type matching is exact and case-sensitive.
		if(dataType.equals("DATE") ||
			dataType.equals("TIMESTAMP")) {
			return true;
		}
		return false;
	}
	
	@Override
	protected String translateColumnString(final String columnName, final String dataType) {
		if(dataType.equals("DATE")) {
			return "to_char(" + columnName + ",'" + "MM/DD/YYYY" + "')";
		}
		else if(dataType.equals("TIMESTAMP")) {
			// TIMESTAMP appends the time of day to the same date pattern used for DATE.
			return "to_char(" + columnName + ",'" + "MM/DD/YYYY" + " " + "hh:mi:ss" + "')";
		}
		return columnName;
	}
	
	/**
	 * Routes the one-argument form to the false variant, so any caller of
	 * buildColumnName(ColumnDescriptor) gets the same names these queries use.
	 */
	@Override
	protected String buildColumnName(final ColumnDescriptor columnDescriptor) {
		return buildColumnName(columnDescriptor, false);
	}
	
}

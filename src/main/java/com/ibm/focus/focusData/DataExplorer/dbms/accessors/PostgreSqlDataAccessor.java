/*
 * Builds PostgreSQL query text for the DataAccessor base class, and MySQLDataAccessor inherits all
 * of it except the ranked count. It produces a data query filtered by table dependencies when any
 * exist, and a per-value count. It also produces a ranked window built from nested derived tables
 * numbered by ROW_NUMBER over descending count. BOOL, DATE and TIMESTAMP columns are translated to
 * text: booleans through a CASE expression, dates and timestamps through to_char.
 */
package com.ibm.focus.focusData.DataExplorer.dbms.accessors;

import com.ibm.focus.focusData.DataExplorer.DependencyNode;
import com.ibm.focus.focusData.DataExplorerApi.ColumnDescriptor;
import com.ibm.focus.focusData.DataExplorerApi.TableId;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class PostgreSqlDataAccessor extends DataAccessor {
	
	@Override
	protected String createDataQuery(
		Map<TableId, List<ColumnDescriptor>> tableColumns, 
		final Collection<DependencyNode> tableDependencies) {
		
		final StringBuilder query = new StringBuilder("SELECT ");
		query.append(buildColumnsString(tableColumns, true) + "\n");
		query.append("FROM ");
		query.append(buildTablesString(tableColumns, true) + "\n");
		// An empty dependency collection omits the WHERE keyword.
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
		// One built expression serves SELECT and GROUP BY so the grouping matches the output
		// column.
		final String columnName = buildColumnName(columnDescriptor, true);
		query.append(columnName);
		query.append(", COUNT(*)\n");
		query.append("FROM ");
		query.append(buildTableString(columnDescriptor.Id.TableId, true) + "\n");
		query.append("GROUP BY " + columnName);
		return query.toString();
	}
	
	// Ranks the non-null values by their count and keeps the ranks from left to right
	@Override
	protected String createDataCountQuery(final ColumnDescriptor columnDescriptor, final int left, final int right) {
		final String fullColumnName = buildColumnName(columnDescriptor, true);
		// The outer selects refer to the column through the aliases Q, Y and Z, which expose only
		// its bare name. They therefore use Id.Name, not the built name.
		final String columnName = columnDescriptor.Id.Name;
		final StringBuilder query = new StringBuilder(
			"SELECT Q." + columnName + ", Q.COUNT, Q.THEROWNUM FROM " +
			"(SELECT ROW_NUMBER() OVER(ORDER BY Y.COUNT DESC) AS THEROWNUM, Y." + columnName + ",Y.COUNT FROM " +
			"(SELECT Z." + columnName + ", Z.COUNT FROM (" + "\n");
		query.append("SELECT " + fullColumnName + ", COUNT(*) AS COUNT ");
		query.append("FROM ");
		query.append(buildTableString(columnDescriptor.Id.TableId, true) + "\n");
		// Nulls are filtered out before ranking, so they never occupy a rank.
		query.append("WHERE " + fullColumnName + " IS NOT NULL\n");
		query.append("GROUP BY " + fullColumnName + ") AS Z) AS Y) AS Q\n");
		// The bounds are inclusive: left=1 and right=5 returns the five most frequent values. Tied
		// counts receive distinct row numbers in no fixed order.
		query.append("WHERE Q.THEROWNUM BETWEEN "  + left + " AND " + right);
		return query.toString();
	}
		
	@Override
	protected boolean doesRequireTranslation(final String dataType) {
		// MySQLDataAccessor inherits this check unchanged, so BOOL, DATE and TIMESTAMP are also
		// translated there.
		if(dataType.equals("BOOL") ||
			dataType.equals("DATE") ||
			dataType.equals("TIMESTAMP")) {
			return true;
		}
		return false;
	}
	
	@Override
	protected String translateColumnString(final String columnName, final String dataType) {
		if(dataType.equals("BOOL")) {
			// Only a true value yields 'true'. Both false and NULL fall to the else branch,
			// because NULL = true is not true, so a null boolean reads back as 'false'.
			return "case when " + columnName + " = true then 'true' else 'false' end";
		}
		else if(dataType.equals("DATE")) {
			return "to_char(" + columnName + ",'" + "MM/DD/YYYY" + "')";
		}
		else if(dataType.equals("TIMESTAMP")) {
			// TIMESTAMP adds the time of day after the same date pattern used for DATE.
			return "to_char(" + columnName + ",'" + "MM/DD/YYYY" + " " + "hh:mi:ss" + "')";
		}
		return columnName;
	}
}

/*
 * Reuses every query and type translation of the PostgreSQL accessor except the ranked count
 * query, which it replaces with a LIMIT/OFFSET form over grouped non-null values.
 */
package com.ibm.focus.focusData.DataExplorer.dbms.accessors;

import com.ibm.focus.focusData.DataExplorerApi.ColumnDescriptor;

public class MySQLDataAccessor extends PostgreSqlDataAccessor {
	
	@Override
	protected String createDataCountQuery(final ColumnDescriptor columnDescriptor, 
		final int left, final int right) {
		final String fullColumnName = buildColumnName(columnDescriptor, false);
		final StringBuilder query = new StringBuilder("SELECT " + fullColumnName + ", " +
			"COUNT(*) COUNT FROM ");
		query.append(buildTableString(columnDescriptor.Id.TableId, false) + "\n");
		query.append("WHERE " + fullColumnName + " IS NOT NULL\n");
		query.append("GROUP BY " + fullColumnName + "\n");
		query.append("ORDER BY COUNT DESC\n");
		// For left=11 and right=20 this emits LIMIT 10 OFFSET 10, giving the 11th to 20th rows by
		// descending count.
		query.append("LIMIT " + (right - left + 1) + "\n");
		query.append("OFFSET " + (left - 1));
		return query.toString();
	}
}

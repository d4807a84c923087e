/*
 * Builds the DB2 SQL text that the DataAccessor base class needs: a data query over the requested
 * tables' columns, and a query counting rows per distinct value of one column. The data query gets
 * a WHERE clause built from the table dependencies, but only when dependencies exist.
 * doesRequireTranslation picks out DATE and TIMESTAMP columns, and translateColumnString wraps
 * such a column in VARCHAR_FORMAT so it comes back as text.
 */
package com.ibm.focus.focusData.DataExplorer.dbms.accessors;

import com.ibm.focus.focusData.DataExplorer.DependencyNode;
import com.ibm.focus.focusData.DataExplorerApi.ColumnDescriptor;
import com.ibm.focus.focusData.DataExplorerApi.TableId;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Db2DataAccessor extends DataAccessor {
		
	@Override
	protected String createDataQuery(
		Map<TableId, List<ColumnDescriptor>> tableColumns, final Collection<DependencyNode> tableDependencies) {
				
		final StringBuilder query = new StringBuilder("SELECT ");
		query.append(buildColumnsString(tableColumns, true) + "\n");
		query.append("FROM ");
		query.append(buildTablesString(tableColumns, true) + "\n");
		// An empty dependency collection leaves out the WHERE keyword entirely, so no empty
		// condition is emitted.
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
		// The column expression is built once and used in both SELECT and GROUP BY, so the two
		// match exactly. The result has one (value, count) row per distinct value, and nulls form
		// their own group.
		final String columnName = buildColumnName(columnDescriptor, true);
		query.append(columnName);
		query.append(", COUNT(*)\n");
		query.append("FROM ");
		query.append(buildTableString(columnDescriptor.Id.TableId, true) + "\n");
		query.append("GROUP BY " + columnName);
		return query.toString();
	}
		
	@Override
	protected boolean doesRequireTranslation(final String dataType) {
		// Matching uses case-sensitive equals: "date" would not match, and a null dataType throws
		// NullPointerException.
		if(dataType.equals("DATE") || 
			dataType.equals("TIMESTAMP")) {
			return true;
		}
		return false;
	}
	
	// Date and timestamp columns are read back as formatted text
	@Override
	protected String translateColumnString(final String columnName, final String dataType) {
		if(dataType.equals("DATE")) {
			return "VARCHAR_FORMAT(" + columnName + ",'" + "MM/DD/YYYY" + "')";
		}
		else if(dataType.equals("TIMESTAMP")) {
			return "VARCHAR_FORMAT(" + columnName + ",'" + "MM/DD/YYYY" + " " + "HH:MI:SS" + "')";
		}
		// Any other data type is returned as the bare column name.
		return columnName;
	}
}

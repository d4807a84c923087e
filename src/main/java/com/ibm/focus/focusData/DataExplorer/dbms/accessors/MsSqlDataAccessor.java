/*
 * Builds SQL Server query text for the DataAccessor base class: a data query filtered by table
 * dependencies when any exist, a per-value count, and a count restricted to a window of popularity
 * ranks. The ranked form nests derived tables. The innermost query groups non-null values, Z and Y
 * pass its rows through, and Y's select numbers them with ROW_NUMBER by descending count. The
 * outer Q layer then keeps a numbered range. DATE, TIME and TIMESTAMP columns are converted to
 * varchar text.
 */
package com.ibm.focus.focusData.DataExplorer.dbms.accessors;

import com.ibm.focus.focusData.DataExplorer.DependencyNode;
import com.ibm.focus.focusData.DataExplorerApi.ColumnDescriptor;
import com.ibm.focus.focusData.DataExplorerApi.TableId;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MsSqlDataAccessor extends DataAccessor {
	
	@Override
	protected String createDataQuery(
		Map<TableId, List<ColumnDescriptor>> tableColumns, final Collection<DependencyNode> tableDependencies) {
		final StringBuilder query = new StringBuilder("SELECT ");
		query.append(buildColumnsString(tableColumns, true) + "\n");
		query.append("FROM ");
		query.append(buildTablesString(tableColumns, true) + "\n");
		// With no dependencies the WHERE keyword is skipped, leaving an unfiltered FROM list.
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
		// Using one built expression in both SELECT and GROUP BY keeps the two identical.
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
	protected String createDataCountQuery(final ColumnDescriptor columnDescriptor, 
		final int left, final int right) {
		final String fullColumnName = buildColumnName(columnDescriptor, true);
		// The outer layers reach the grouped column through the aliases Q, Y and Z, which expose
		// it under its bare name. That is why Id.Name is used there instead of the built column
		// name.
		final String columnName = columnDescriptor.Id.Name;
		final StringBuilder query = new StringBuilder(
			"SELECT Q." + columnName + ", Q.COUNT, Q.THEROWNUM FROM " +
			"(SELECT ROW_NUMBER() OVER(ORDER BY Y.COUNT DESC) AS THEROWNUM, Y." + columnName + ",Y.COUNT FROM " +
			"(SELECT Z." + columnName + ", Z.COUNT FROM (" + "\n");
		query.append("SELECT " + fullColumnName + ", COUNT(*) AS COUNT ");
		query.append("FROM ");
		query.append(buildTableString(columnDescriptor.Id.TableId, true) + "\n");
		// Nulls are excluded before ranking, so a null group never takes a rank.
		query.append("WHERE " + fullColumnName + " IS NOT NULL\n");
		query.append("GROUP BY " + fullColumnName + ") AS Z) AS Y) AS Q\n");
		// BETWEEN is inclusive. For example, left=11 and right=20 returns ranks 11 through 20, ten
		// rows, and left greater than right returns nothing. ROW_NUMBER gives tied counts distinct
		// numbers in no fixed order, so ties at a boundary may split between windows.
		query.append("WHERE Q.THEROWNUM BETWEEN "  + left + " AND " + right);
		return query.toString();
	}
	
	@Override
	protected boolean doesRequireTranslation(final String dataType) {
		// TIME is translated here, unlike the DB2 and Oracle accessors.
		if(dataType.equals("DATE") || 
			dataType.equals("TIME") ||
			dataType.equals("TIMESTAMP")) {
			return true;
		}
		return false;
	}
	
	// Style 101 is mm/dd/yyyy, style 108 is hh:mi:ss
	@Override
	protected String translateColumnString(final String columnName, final String dataType) {
		if(dataType.equals("DATE")) {
			return "convert(varchar," + columnName + "," + 101 + ")";
		}
		else if(dataType.equals("TIME")) {
			return "convert(varchar," + columnName + "," + 108  + ")";
		}
		else if(dataType.equals("TIMESTAMP")) {
			// TIMESTAMP joins the style-101 date text and the style-108 time text with a single
			// space.
			return "convert(varchar," + columnName + "," + 101  + ")" + 
					" + ' ' + " + "convert(varchar," + columnName + "," + 108  + ")";
		}
		return columnName;
	}
}

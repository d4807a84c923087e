/*
 * Immutable pair linking a foreign-key column to the primary-key column it references, built by
 * DataExplorer for getDataSet.
 */
package com.ibm.focus.focusData.DataExplorer;

import com.ibm.focus.focusData.DataExplorerApi.ColumnId;

public class DependencyNode
{
	public final ColumnId ForeignKey;
	public final ColumnId PrimaryKey;
	
    public DependencyNode(ColumnId foreignKey, ColumnId primaryKey)
	{
		super();
		ForeignKey     = foreignKey;
		PrimaryKey	   = primaryKey;
	}
}

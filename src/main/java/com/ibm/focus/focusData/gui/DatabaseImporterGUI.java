/*
 * Drives a two-step import from a database. startImport shows the credentials dialog and takes the
 * connected service and its table-to-columns map. It then drops columns whose type is not STRING
 * or INT, and, when existing attribute names were given, columns that are already present. Next it
 * shows an attribute selection dialog and then a value selection dialog, in that order. Each step
 * narrows selectedTableToColumns, so values are fetched only for the chosen columns. After a true
 * return, getSelectedAttributes and getSelectedValues are parallel lists (entry i of one belongs
 * to entry i of the other), and getC2AMappings holds the value panel's mappings.
 */
package com.ibm.focus.focusData.gui;

import com.ibm.focus.focusData.utils.DbAttribute;
import com.ibm.focus.focusData.utils.DbService;
import com.ibm.focus.focusData.utils.Service.ColumnInfo;
import com.ibm.focus.focusData.utils.Service.ColumnType;
import com.ibm.focus.focusData.utils.Service.ColumnValues;
import com.ibm.focus.focusData.utils.Service.ServiceException;
import com.ibm.focus.gui.model.AttributeValuesSelectionTreePanel;
import com.ibm.focus.model.AttributeData;
import com.ibm.focus.model.AttributeData.IOType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import model.ATCMappingWrapper.MappingItem;

public class DatabaseImporterGUI
{
	/**
	 * Null selects the standalone "Importer" title and skips the filter. Otherwise each column's
	 * DbAttribute.getAttributeName(table, column) is looked up here, and a match removes the
	 * column.
	 */
	private List<String>							existingAttributes;
	private DbCredentialsDialog						dbCredentialsDialog;
	/**
	 * Table name mapped to its remaining columns. The lists come from the credentials dialog and
	 * are pruned in place by each filter.
	 */
	private Map<String, List<ColumnInfo>>			selectedTableToColumns;
	private List<MappingItem>						c2aMappings;
	private ArrayList<AttributeData>				selectedAttributes;
	/**
	 * Sorted values for each attribute, kept at the same index as its AttributeData in
	 * selectedAttributes.
	 */
	private ArrayList<SortedSet<String>>			selectedValues;

	private static final String						VALUE_SELECTION_TITLE		= "Select values to import";
	private static final String						ATTRIBUTRE_SELECTION_TITLE	= "Select attributes to import";

	/*
	 * TODO add support for those types when needed
	 */
	private static final List<ColumnType>			SUPPORTED_TYPES				=
					Arrays.asList(ColumnType.STRING, ColumnType.INT);

	/* if we don't want to spend too much time on the table that contain all the
	 * values that the first -ex- 20 column contains (consider a column with
	 * 10k values unique values under the FetchMaxLimit limit*/
	private static final Integer						FIRST_FETCH_SIZE			=
					20;

	public DatabaseImporterGUI(List<String> existingAttributes)
	{
		this.existingAttributes = existingAttributes;
		if (existingAttributes == null)
		{
			dbCredentialsDialog = new DbCredentialsDialog("Importer from Database");
		}
		else
		{
			dbCredentialsDialog = new DbCredentialsDialog("Add from Database");
		}

	}

	public boolean startImport() throws ServiceException
	{
		dbCredentialsDialog.setVisible(true);

		DbService dbService = dbCredentialsDialog.getDbService();

		if (dbService == null)
		{
			/* user canceled, or the DB credentials were wrong */
			return false;
		}

		selectedTableToColumns = dbCredentialsDialog.getTableToCols();
		if (selectedTableToColumns == null)
		{
			return false;
		}

		// Type filtering runs before any dialog, so unsupported columns never appear in the
		// selection tree.
		removeUnsupportedColumnTypes();

		if (existingAttributes != null)
		{
			filterOutExistingAttributes();
		}

		// Short-circuit order makes the value dialog open only after the attribute dialog returns
		// true; cancelling either one makes startImport return false.
		if (selectedTableToColumns == null || !showAttributeSelection() || !showValueSelection())
		{
			return false;
		}

		return true;
	}

	private void filterOutExistingAttributes()
	{

		for (Entry<String, List<ColumnInfo>> tableEntry : selectedTableToColumns.entrySet())
		{
			String tableName = tableEntry.getKey();

			Iterator<ColumnInfo> it = tableEntry.getValue().iterator();
			while (it.hasNext())
			{
				// Removal goes through the iterator, so the list is changed safely while being
				// walked. Example: for table T and column C, the combined name from
				// getAttributeName(T, C) is checked against the existing names.
				if (existingAttributes.contains(DbAttribute.getAttributeName(tableName, it.next().name)))
				{
					it.remove();
				}
			}

		}
	}

	/**
	 * remove columns that their types is not supported
	 * 
	 */
	private void removeUnsupportedColumnTypes()
	{
		for (List<ColumnInfo> columnInfos : selectedTableToColumns.values())
		{

			Iterator<ColumnInfo> it = columnInfos.iterator();
			while (it.hasNext())
			{
				if (!SUPPORTED_TYPES.contains(it.next().type))
				{
					it.remove();
				}

			}
		}
	}

	private boolean showAttributeSelection()
	{
		Map<String, List<String>> allColumns = new HashMap<>();

		// The tree is built from names only; the ColumnInfo objects stay in selectedTableToColumns
		// and are matched back by name.
		for (Entry<String, List<ColumnInfo>> tableEnry : selectedTableToColumns.entrySet())
		{
			List<String> columnNames = columnInfosToNames(tableEnry.getValue());
			allColumns.put(tableEnry.getKey(), columnNames);
		}

		AttributeValuesSelectionTreePanel selectionTreePanel = new AttributeValuesSelectionTreePanel(allColumns);

		SelectionDialogDatabase attributeSelection =
						new SelectionDialogDatabase(selectionTreePanel, ATTRIBUTRE_SELECTION_TITLE, true);

		attributeSelection.setVisible(true);

		Map<String, List<String>> selectedColumnNames = attributeSelection.getSelections();
		if (selectedColumnNames == null)
		{
			return false;
		}

		// Only tables that appear in the selection are kept. Replacing the map at the end drops
		// every other table entirely.
		Map<String, List<ColumnInfo>> selectedColumns = new HashMap<>();
		for (Entry<String, List<String>> entry : selectedColumnNames.entrySet())
		{
			String tableName = entry.getKey();

			List<ColumnInfo> columnInfos = selectedTableToColumns.get(tableName);
			// Reuses and prunes the same ColumnInfo list rather than copying it, so column types
			// survive into the value step.
			applySelection(columnInfos, entry.getValue());
			selectedColumns.put(tableName, columnInfos);
		}

		selectedTableToColumns = selectedColumns;
		return true;
	}

	private List<String> columnInfosToNames(List<ColumnInfo> columnInfos)
	{
		List<String> columnNames = new ArrayList<>(columnInfos.size());
		for (ColumnInfo columnInfo : columnInfos)
		{
			columnNames.add(columnInfo.name);
		}
		return columnNames;
	}

	private void applySelection(List<ColumnInfo> colInfos, List<String> selectedColNames)
	{
		// A set gives a constant-time lookup per column, and duplicate names collapse.
		Set<String> selectedCols = new HashSet<>(selectedColNames);
		Iterator<ColumnInfo> it = colInfos.iterator();
		while (it.hasNext())
		{
			String columnName = it.next().name;
			if (!selectedCols.contains(columnName))
			{
				it.remove();
			}
		}
	}

	private boolean showValueSelection() throws ServiceException
	{
		DbService dbService = dbCredentialsDialog.getDbService();

		Map<String, ColumnValues> columnToValue = null;

		// At most FIRST_FETCH_SIZE values are fetched per column here. The panel also receives the
		// service itself.
		columnToValue =
						dbService.getColumnsValues(selectedTableToColumns,
								FIRST_FETCH_SIZE);

		ConcreteToAbstractTreePanel CTATreePanel = new ConcreteToAbstractTreePanel(columnToValue, dbService);

		SelectionDialogDatabase valueSelection =
						new SelectionDialogDatabase(CTATreePanel, VALUE_SELECTION_TITLE, false);

		valueSelection.setVisible(true);

		Map<String, List<String>> selectedAttributeToValue = valueSelection.getSelections();

		if (selectedAttributeToValue == null)
		{
			return false;
		}

		c2aMappings = CTATreePanel.getMappingItems();

		selectedAttributes = new ArrayList<>();
		selectedValues = new ArrayList<>();

		// Walks the pruned columns rather than the dialog's result, so every chosen column gets an
		// attribute. A column with no chosen values gets an empty set. Each attribute is created
		// as STRING with IOType NEITHER, even for INT columns. The TreeSet sorts the values and
		// removes duplicates.
		for (Entry<String, List<ColumnInfo>> tableEntry : selectedTableToColumns.entrySet())
		{
			String tableName = tableEntry.getKey();

			for (ColumnInfo columnInfo : tableEntry.getValue())
			{
				String attributeName = DbAttribute.getAttributeName(tableName, columnInfo.name);

				selectedAttributes.add(new AttributeData(attributeName, "", "", AttributeData.Type.STRING, IOType.NEITHER));

				SortedSet<String> attrValues =
								selectedAttributeToValue.containsKey(attributeName) ? new TreeSet<>(
												selectedAttributeToValue.get(attributeName)) : new TreeSet<>();
				selectedValues.add(attrValues);

			}
		}

		return true;
	}

	public List<MappingItem> getC2AMappings()
	{
		return c2aMappings;
	}

	public ArrayList<AttributeData> getSelectedAttributes()
	{
		return selectedAttributes;
	}

	public ArrayList<SortedSet<String>> getSelectedValues()
	{
		return selectedValues;
	}
}

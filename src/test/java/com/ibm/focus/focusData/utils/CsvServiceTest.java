/*
 * Checks CsvService over two CSV files from the shared test resources: each file is a table named
 * after it, and the test covers column names and types, value listing and counts, values common to
 * two columns, and filtering by LIKE expressions.
 */
package com.ibm.focus.focusData.utils;

import static org.junit.Assert.assertEquals;

import com.ibm.focus.focusData.utils.Service.ColumnInfo;
import com.ibm.focus.focusData.utils.Service.ColumnType;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class CsvServiceTest {

	/**
	 * Absolute so the file paths do not depend on how the service resolves relative ones.
	 */
	private static final File DIR = new File("src/test/resources/shared/csv").getAbsoluteFile();

	@Test
	public void testColumnsAndValues() throws Exception {
		CsvService service = new CsvService(Arrays.asList(new File(DIR, "fish.csv"), new File(DIR, "computers.csv")));

		ColumnInfo weight = service.getAllDataSourceColumns().get("fish").get(0);
		assertEquals("FishWeight", weight.name);
		assertEquals(ColumnType.INT, weight.type);
		assertEquals(ColumnType.STRING, service.getAllDataSourceColumns().get("fish").get(3).type);
		// Columns are addressed as file name, dollar sign and column; each value prints with its
		// count in parentheses.
		assertEquals("[Salmon (2), Tuna (1)]", service.getColumnValues("fish$FishType", 0, 2).toString());
		assertEquals(2, service.getValueCount("fish$FishType", "Salmon"));
		assertEquals(Collections.singletonList("silver"),
				service.getCommonValues(Arrays.asList("computers$Color", "fish$FishColor"), 5));
		// Of the GPU column's values, only TeSla is expected back for these two expression groups
		// and flags.
		assertEquals(Collections.singletonList("TeSla"), service.getDataMatchingAllExpressions("computers$GPU",
				Arrays.asList(Arrays.asList("LIKE '%S%'", "LIKE '%L%'"), Arrays.asList("LIKE 'T%'", "LIKE '%a'")),
				Arrays.asList(true, false), 20));
	}
}

/*
 * Abstract back end for data import: subclasses list tables and columns, page through distinct
 * column values with counts, find values shared by several columns, count one value, and return
 * values that match expression clauses. The nested classes carry these results.
 */
package com.ibm.focus.focusData.utils;

import java.util.List;
import java.util.Map;

public abstract class Service {
	
	/**
	 * Being a non-static inner class, it can only be created with an enclosing Service instance,
	 * such as inside a subclass method.
	 */
	public class ServiceException extends Exception {
        private static final long serialVersionUID = 1L;
        
        public ServiceException(String message) {
            super(message);
        }
    }
	
	public enum ColumnType{
		/**
		 * These overrides make STRING print as "String" and INT print as "int" rather than as the
		 * constant names.
		 */
		STRING {@Override public String toString() {return "String";}},
		INT {@Override public String toString() {return "int";}}
	}
	
	public static class ColumnInfo{
		public String name;
		public ColumnType type;
		
		public ColumnInfo(String name_, ColumnType type_){
			this.name = name_;
			this.type = type_;
		}
	}
	
	public static class ValueInfo{
		public String value;
		public int count;
		
		public ValueInfo(String val, int count) {
			this.value = val;
			this.count = count;
		}
		
		public String toString() {
			// For example, "red (4)"; importer data compares values by this text, so the same
			// value with a different count is not treated as a duplicate.
			return this.value + " (" + count + ")";
		}
	}
	
	public static class ColumnValues{
		public List<ValueInfo> firstFetch;
		/**
		 * The count of distinct values overall, which may exceed the number of entries in
		 * firstFetch.
		 */
		public int totalValues;
		public boolean allIntegers;
		
		public ColumnValues(List<ValueInfo> firstValues, int valuesCount, boolean integers) {
			this.firstFetch = firstValues;
			this.totalValues = valuesCount;
			this.allIntegers = integers;
		}
	}
	
	public abstract Map<String, List<ColumnInfo>> getAllDataSourceColumns() throws ServiceException;
	
	public abstract List<ValueInfo> getColumnValues(String attrName, int from, int size) throws ServiceException;
	public abstract List<String> getCommonValues(List<String> attrNames, int size) throws ServiceException;
	public abstract Map<String, ColumnValues> getColumnsValues(Map<String, List<ColumnInfo>> selectedColumnInfos, int size) throws ServiceException;
	
	public abstract int getValueCount(String attrName, String value) throws ServiceException;
	/**
	 * expressions and isOrs are parallel: each inner list holds one expression's SQL clauses, and
	 * its flag tells whether they are ORed; size caps the result, and callers use 1 to test
	 * existence.
	 */
	public abstract List<String> getDataMatchingAllExpressions(
			String attrName, List<List<String>> expressions, List<Boolean> isOrs, int size) throws ServiceException;
	
}

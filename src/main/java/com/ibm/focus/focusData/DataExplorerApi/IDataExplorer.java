package com.ibm.focus.focusData.DataExplorerApi;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Every query takes Credentials on each call; none is passed to the explorer any other way here.
 */
public interface IDataExplorer {
    
    /**
     * A JDBC ResultSet stays open until closed, so one returned here holds database resources
     * until released.
     */
    public ResultSet getDataSet(List<ColumnId> columnIds, Credentials credentials) throws DataExplorerException, SQLException;
    
    /**
     * Returns a dataset containing one column with the count for each unique column id's value.
     * NULLs are counted too.
     * @param columnId
     * @return
     */
    public ResultSet getDataCount(ColumnId columnId, Credentials credentials) throws DataExplorerException, SQLException;
    
    /**
     * 
     * @param columnId
     * @param credentials
     * @param rangesCount count of ranges
     * @param bucketsPerRangeCount number of buckets for each range
     * @return
     * @throws SQLException
     */
    public ResultSet getDataCount(ColumnId columnId, Credentials credentials, int rangesCount, int bucketsPerRangeCount) throws SQLException, DataExplorerException;
    
    public int getDistinctValuesCount(ColumnId columnId, Credentials credentials) throws DataExplorerException, SQLException;
    
    /**
     *  Method used to return the ranges average value
     * @param columnId
     * @param credentials
     * @param rangesCount
     * @param bucketsPerRangeCount
     * @param rangeNumber
     * @return
     */
    public int getRangeCountAverage(ColumnId columnId, Credentials credentials, int rangesCount, int bucketsPerRangeCount, int rangeNumber) throws DataExplorerException, SQLException;
    public int getNullCount(ColumnId columnId, Credentials credentials) throws DataExplorerException, SQLException;
    /**
     * Method used to return the count of a value
     * @param columnId
     * @param credentials
     * @param value
     * @return
     */
    public int getValueCount(ColumnId columnId, Credentials credentials, String value) throws DataExplorerException, SQLException;
    
    public void disposeLastDataSet();
    
    public void dispose();
    
    /**
     * Method used to return data matching all expressions for specific column Id
     */
    public List<String> getDataMatchingAllExpressions(ColumnId columnId, Credentials credentials, List<List<String>> valuesSubset, List<Boolean> negations, int resultCountLimit) throws DataExplorerException, SQLException;
    
    /**
     * Method used to return common data for specific columns
     */
    public List<String> getCommonData(List<ColumnId> ColumnIds, Credentials credentials, int maxCommonValues) throws DataExplorerException, SQLException;

}

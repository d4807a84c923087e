/*
 * Checked exception for data explorer failures, such as the factory rejecting an unknown DBMS
 * type.
 */
package com.ibm.focus.focusData.DataExplorerApi;

public class DataExplorerException extends Exception {

    private static final long serialVersionUID = 1L;
    
    public DataExplorerException() { super(); }
    public DataExplorerException(String errorMessage) { super(errorMessage); }

}

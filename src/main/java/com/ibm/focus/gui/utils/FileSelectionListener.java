/*
 * Callback interface for a file selection change, taking no arguments.
 */
package com.ibm.focus.gui.utils;

public interface FileSelectionListener {

	void onSelectionChanged();
	
}

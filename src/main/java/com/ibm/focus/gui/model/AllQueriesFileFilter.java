/*
 * File-chooser filter that accepts exactly what Query.FileFilter accepts, listed as restrictions
 * files (*.xml).
 */
package com.ibm.focus.gui.model;

import com.ibm.focus.gui.reports.Query;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class AllQueriesFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {		
		return (new Query.FileFilter().accept(f));	
	}

	@Override
	public String getDescription() {
		return "restrictions files (*.xml)";
	}

}

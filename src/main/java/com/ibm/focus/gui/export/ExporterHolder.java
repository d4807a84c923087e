/*
 * Supplies the data that ExporterGUI exports when its controls fire.
 */
package com.ibm.focus.gui.export;

import com.ibm.focus.export.ExporterData;

public interface ExporterHolder {

	public ExporterData getExportData();
}

/*
 * Importer service backed by CSV files: it installs a CsvService over the given files and tags the
 * data source as CSV.
 */
package com.ibm.focus.focusData.utils;

import com.ibm.focus.model.cp.CartesianProductModelProject;

import java.io.File;
import java.util.List;

public class FocusDataCsvImporterService extends FocusDataImporterService{
	
	public FocusDataCsvImporterService(CartesianProductModelProject modelProj, List<File> CsvFiles) 
			throws Service.ServiceException {
		super(modelProj);
		this.service = new CsvService(CsvFiles);
		this.dataSource = DataSource.CSV;
	}
}

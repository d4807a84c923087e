/*
 * Importer service backed by a database: it installs a DbService for the given details and tags
 * the source DATABASE.
 */
package com.ibm.focus.focusData.utils;

import com.ibm.focus.model.cp.CartesianProductModelProject;

public class FocusDataDBImporterService extends FocusDataImporterService{

	public FocusDataDBImporterService(CartesianProductModelProject modelProj, DbDetails dbDetails) 
			throws Service.ServiceException {
		super(modelProj);
		this.service = new DbService(dbDetails);
		this.dataSource = DataSource.DATABASE;
	}
}

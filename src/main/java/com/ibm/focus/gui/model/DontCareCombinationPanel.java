/*
 * Value-combination panel for don't-care combinations: it reports the DONT_CARES type to the base
 * panel and adds import and export buttons once the base constructor has run.
 */
package com.ibm.focus.gui.model;

import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.ValueCombinations;

import java.awt.Frame;

class DontCareCombinationPanel extends ValueCombinationPanel {
	
	@Override
	protected CartesianProductModelScreen.CPReportCombinationsType getCombinationsType() { return CartesianProductModelScreen.CPReportCombinationsType.DONT_CARES; }

	DontCareCombinationPanel(ValueCombinations data, CartesianProductModel model, Frame owner) {
		super(data, model, owner);
		addImportExportButtons();
	}
}

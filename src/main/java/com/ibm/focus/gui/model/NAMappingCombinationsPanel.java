/*
 * Negative-combination panel for not-applicable combinations: it reports NA_COMBINATIONS as its
 * type and, through an empty override of the hook, adds no import or export buttons.
 */
package com.ibm.focus.gui.model;

import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.ValueCombinations;

import java.awt.Frame;

public class NAMappingCombinationsPanel extends NegativeCombinationPanel {

	public NAMappingCombinationsPanel(ValueCombinations data, CartesianProductModel model,
			Frame owner) {
		super(data, model, owner);
	}

	@Override
	protected void addImportExportButtons() {
		// no such operations supported for not-applicable conditions
	}

	@Override
	protected CartesianProductModelScreen.CPReportCombinationsType getCombinationsType() {
		return CartesianProductModelScreen.CPReportCombinationsType.NA_COMBINATIONS;
	}

}

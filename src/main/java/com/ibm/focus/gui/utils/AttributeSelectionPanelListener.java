/*
 * Callback that AttributeSelectionsPanel invokes when a check box changes.
 */
package com.ibm.focus.gui.utils;

public interface AttributeSelectionPanelListener {
	public void onSelectionChanged();
}

/*
 * Configures the shared extension filter for ".model" files labelled "model files".
 */
package com.ibm.focus.gui.utils;

public class ModelFileFilter extends FileDialogUtil.ExtensionFileFilter {

	public ModelFileFilter() {
		super(".model", "model files");
	}
}

/*
 * Callback interface told when a Model is loaded, changed or saved.
 */
package com.ibm.focus.event;

import com.ibm.focus.model.Model;

public interface ModelEventListener {
    public void onModelLoaded(Model model);
    public void onModelChanged(Model model);
    public void onModelSaved(Model model);
}

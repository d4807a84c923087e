/*
 * Keeps parallel model and revision lists, where the revision at each index belongs to the model
 * at that index; each method finds a model with indexOf and reads or edits that position.
 */
package com.ibm.focus.model.cp;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO document listing the models that inherit an attribute, together with
 * the revision for each model.
 *
 */
public class AttributeInheritedByDocument {

	public String _id;
	public String _rev = null;

	private List<ModelUniqueIdentifier> inheritedModels;
	private List<String> revisionForEachModel;

	public AttributeInheritedByDocument(String id) {
		this._id = id;
		this.inheritedModels = new ArrayList<ModelUniqueIdentifier>();
		this.revisionForEachModel = new ArrayList<String>();
	}

	public void addModel(ModelUniqueIdentifier model, String revision) {
		inheritedModels.add(model);
		revisionForEachModel.add(revision);
	}

	public void removeModel(ModelUniqueIdentifier model) {
		int index = inheritedModels.indexOf(model);
		// An unlisted model gives index -1, so remove throws IndexOutOfBoundsException; both lists
		// must drop the same index to stay aligned.
		inheritedModels.remove(index);
		revisionForEachModel.remove(index);
	}

	public void updateModelRevision(ModelUniqueIdentifier model, String revision) {
		int index = inheritedModels.indexOf(model);
		revisionForEachModel.set(index, revision);
	}

	public List<ModelUniqueIdentifier> getInheritedModels() {
		return inheritedModels;
	}

	public String getRevisionForInhertiedModel(ModelUniqueIdentifier model) {
		int index = inheritedModels.indexOf(model);
		return revisionForEachModel.get(index);
	}

	public void migrateTag(ModelUniqueIdentifier model) {
		// The entry to replace is the one with the same model and application names but an empty
		// middle field; it is swapped in place, so its revision stays paired.
		ModelUniqueIdentifier prevModel = new ModelUniqueIdentifier(
				model.getModelName(), "", model.getApplicationName());
		int index = inheritedModels.indexOf(prevModel);

		inheritedModels.set(index, model);
	}

}

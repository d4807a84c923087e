/*
 * Holds the ordered coverage requirements alternatives of one CartesianProductModel, the name of
 * the default alternative and container-level problems listed by status. Alternatives are read
 * from XML child elements and written back by toXML in list order. A name-to-alternative map is
 * built lazily on lookup and rebuilt by validate, and each mutator here that changes membership or
 * names sets it to null so the next lookup rebuilds it. append and merge both go through
 * importFrom, which copies filtered alternatives into this collection, while sanitize copies every
 * alternative into another model under numbered names.
 */
package com.ibm.focus.model.cp;

import com.ibm.focus.model.IElementWithStatus;
import com.ibm.focus.model.IElementWithStatusContainer;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Status;
import com.ibm.focus.utils.CreateACopyUtils;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.SetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CoverageRequirementsAlternatives implements IElementWithStatusContainer {

	/**
	 * Lazy cache from name to the first alternative in the list with that name; null means it must
	 * be rebuilt by computeNamesMapAndValidateNames before use.
	 */
	private Map<String, CoverageRequirements> coverageRequirementsAlternativesByName = null;
	
	protected List<CoverageRequirements> coverageRequirementsAlternatives = new ArrayList<>();
	/**
	 * May name no alternative in the list, in which case getDefaultCoverageRequirementsAlternative
	 * returns null rather than falling back to the first one.
	 */
	private String defaultCoverageReqsAlternative = null;
	protected CartesianProductModel model;
	private Status status = Status.VALID;
	/**
	 * Only ERROR and WARNING lists are created, by the constructor, and addProblem looks up its
	 * list by status.
	 */
	private Map<Status, List<String>> problems;
	
	static final String COV_REQS_ALTERNATIVES_NODE = "coverage-reqs-sets";
	static final String DEFAULT_COV_REQS_ATT = "defaultCoverageRequirementsSet";
	
	public CoverageRequirementsAlternatives(CartesianProductModel model) {
		this.model = model;
		problems = new HashMap<Status, List<String>>();		
		problems.put(Status.ERROR, new ArrayList<String>());
		problems.put(Status.WARNING, new ArrayList<String>());
	}
	
	
	/**
	 * Child nodes are taken in document order and only when their node name matches the
	 * CoverageRequirements node name ignoring case, so text and comment nodes are skipped and the
	 * cast below is applied only to matching nodes.
	 */
	public CoverageRequirementsAlternatives(Element elem, CartesianProductModel model) throws InvalidFileException {
		this(model);
		
		if (elem.hasAttribute(DEFAULT_COV_REQS_ATT)) { 
			this.defaultCoverageReqsAlternative = elem.getAttribute(DEFAULT_COV_REQS_ATT);
		} 
		for (Node childNode = elem.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
			if (childNode.getNodeName().equalsIgnoreCase(CoverageRequirements.getXMLNodeName())) {				
				CoverageRequirements reqs = newCoverageRequirementsFromXML((Element) childNode);
				this.coverageRequirementsAlternatives.add(reqs);
			}	
		}	
	}


	/**
	 * Overridable so a subclass can build its own CoverageRequirements type from the same element.
	 */
	protected CoverageRequirements newCoverageRequirementsFromXML(Element covReqsElem) throws InvalidFileException {
		return new CoverageRequirements(covReqsElem, model);
	}
	
	
	/**
	 * Returns null for an unknown name; when names are duplicated the first alternative in the
	 * list is returned.
	 */
	public CoverageRequirements getCoverageRequirementsAlternativeByName(String covReqsName) {
		if (this.coverageRequirementsAlternativesByName == null) {
			computeNamesMapAndValidateNames();
		}
		return this.coverageRequirementsAlternativesByName.get(covReqsName);		
	}
	
	
	/**
	 * The first alternative with a name keeps the map entry, and each later one with that name
	 * adds an error to itself and to that first one. For names A, B, A, A the map is {A, B}, the
	 * first A gets two errors, and each later A gets one. Because lookups call this too, status
	 * can become ERROR outside validate.
	 */
	private void computeNamesMapAndValidateNames() {		
		this.coverageRequirementsAlternativesByName  = new HashMap<>();
		for (CoverageRequirements reqsAlt : coverageRequirementsAlternatives) {
			String name = reqsAlt.getName();
			CoverageRequirements prevSameName = this.coverageRequirementsAlternativesByName.get(name);
			if (prevSameName != null) {
				prevSameName.addProblem(Status.ERROR, "Duplicate coverage requirements alternatives names: " + name);
				reqsAlt.addProblem(Status.ERROR, "Duplicate coverage requirements alternatives names: " + name);
				this.status = Status.ERROR;
			} else {
				this.coverageRequirementsAlternativesByName.put(name, reqsAlt);
			}
		}		
	}


	/**
	 * An explicit default name is looked up in the map and gives null if absent; with no default
	 * name the first alternative is returned, and null when the list is empty.
	 */
	public CoverageRequirements getDefaultCoverageRequirementsAlternative() {
		if (this.coverageRequirementsAlternativesByName == null) {
			computeNamesMapAndValidateNames();
		}
		if (this.defaultCoverageReqsAlternative != null) {
			return this.coverageRequirementsAlternativesByName.get(defaultCoverageReqsAlternative);
		} else {
			if (! this.coverageRequirementsAlternatives.isEmpty()) {
				return this.coverageRequirementsAlternatives.get(0);
			}
		}		
		return null;
	}
	
	public String getDefaultCoverageRequirementsAlternativeName() {
		return this.defaultCoverageReqsAlternative;
	}
	
	/**
	 * Problems are cleared and status reset first, then each alternative's status is folded in
	 * with Status.updateStatus, and the name check runs last and can only raise status to ERROR.
	 */
	Status validate() {		
		clearProblems();
		status = Status.VALID;		

		// An empty list is valid for a model with no attributes or auxiliary variables.
		if (coverageRequirementsAlternatives.isEmpty() && model.getAttributesAndAuxVars().size() > 0) {
			addProblem(Status.ERROR, "No coverage requirements have been defined for this model.");
		}
		
		for (CoverageRequirements reqs : coverageRequirementsAlternatives) {
			Status reqsStatus = reqs.validate();
			status = Status.updateStatus(status, reqsStatus);
		}
				
		// Rebuilt on every validation so names changed since the last lookup are checked again.
		computeNamesMapAndValidateNames();
		return status;
	}
	
	
	public Status getStatus() {
		return this.status;
	}

	
	protected String getXMLNodeName() {
		return COV_REQS_ALTERNATIVES_NODE;
	}
	
	
	public void toXML(Element modelElem, Document modelDoc, RenameData renameData) {
		Element covReqsAlternativesElem = modelDoc.createElement(getXMLNodeName());
		addCovReqsAlternativesXMLAttributes(covReqsAlternativesElem);
		
		for (CoverageRequirements covReqs : this.coverageRequirementsAlternatives) {
			covReqs.toXml(covReqsAlternativesElem, modelDoc, renameData);
		}
		
		modelElem.appendChild(covReqsAlternativesElem);
	}


	protected void addCovReqsAlternativesXMLAttributes(Element covReqsAlternativesElem) {
		if (this.defaultCoverageReqsAlternative != null) { 
			covReqsAlternativesElem.setAttribute(DEFAULT_COV_REQS_ATT, this.defaultCoverageReqsAlternative);
		}		
	}


	public int size() {
		return this.coverageRequirementsAlternatives.size();
	}


	/**
	 * The first alternative added while no default is set becomes the default.
	 */
	public void addNewCoverageRequirementsAlternative() {
		CoverageRequirements newAlt = createNewAlternative();
		coverageRequirementsAlternatives.add(newAlt);
		coverageRequirementsAlternativesByName = null;
		if (this.defaultCoverageReqsAlternative == null) {
			this.defaultCoverageReqsAlternative = newAlt.getName();
		}
	}

		
	public void addCoverageRequirementsAlternative(CoverageRequirements reqsAlt) {
		coverageRequirementsAlternatives.add(reqsAlt);
		coverageRequirementsAlternativesByName = null;
		if (this.defaultCoverageReqsAlternative == null) {
			this.defaultCoverageReqsAlternative = reqsAlt.getName();
		}		
	}


	protected CoverageRequirements createNewAlternative() {		
		return new CoverageRequirements(model);
	}


	public CoverageRequirements get(int i) {
		return coverageRequirementsAlternatives.get(i);
	}


	public void setDefaultCoverageReqsAlternative(String defaultCoverageReqsAlternative) {
		this.defaultCoverageReqsAlternative = defaultCoverageReqsAlternative;
	}


	/**
	 * If the removed alternative was the default, the default moves to the new first alternative,
	 * or to null once the list is empty; for [A, B, C] with default B, remove(1) makes A the
	 * default.
	 */
	public void remove(int i) {
		CoverageRequirements removedReqs =  coverageRequirementsAlternatives.remove(i);
		if (removedReqs != null && removedReqs.getName().equals(this.defaultCoverageReqsAlternative)) {
			if (coverageRequirementsAlternatives.isEmpty()) {
				this.defaultCoverageReqsAlternative = null;
			} else {
				this.defaultCoverageReqsAlternative = coverageRequirementsAlternatives.get(0).getName();
			}
		}
		coverageRequirementsAlternativesByName = null;		
	}


	/**
	 * The copy is named against all current names, the original included, before it joins the
	 * list, so its name differs from theirs; unlike the add methods it never sets the default.
	 */
	public CoverageRequirements addCopy(CoverageRequirements reqsAlt) {
		CoverageRequirements copy = new CoverageRequirements(model, reqsAlt);
		copy.setName(CreateACopyUtils.calcCopiedName(reqsAlt.getName(), getCoverageRequirementsAlternativesNames()));
		coverageRequirementsAlternatives.add(copy);
		coverageRequirementsAlternativesByName = null;
		
		return copy;
	}


	private List<String> getCoverageRequirementsAlternativesNames() {
		List<String> names = new ArrayList<String>();
		for (CoverageRequirements reqs : coverageRequirementsAlternatives) {
			names.add(reqs.getName());
		}		
		return names;
	}
	
	public String[] getCoverageRequirementsAlternativesNamesArray() {
		return getCoverageRequirementsAlternativesNames().toArray(new String[0]);
	}

    @Override
    public List<IElementWithStatus> getElementsWithStatus() {
    	// A new list is returned, so adding to or removing from it leaves this collection
    	// unchanged.
    	List<IElementWithStatus> retList = new ArrayList<>(coverageRequirementsAlternatives); 
        return retList;
    }

    @Override
    public Map<Status, List<String>> getContainerProblems() {
        return problems;
    }


	public void removeAttributeFromCoverageRequirements(CartesianProductAttribute attr) {
		for (CoverageRequirements reqs : coverageRequirementsAlternatives) {
			reqs.removeAttributeFromCoverageRequirements(attr);
		}		
	}


	public void renameAttribute(String oldName, String newName) {
		for (CoverageRequirements reqs : coverageRequirementsAlternatives) {
			reqs.renameAttribute(oldName, newName);
		}
		
	}

		
	public void append(CoverageRequirementsAlternatives appendedCoverageRequirementsAlternatives, Set<String> selectedAttributeNames, Map<String, CartesianProductAttribute> renamedAttributes) {		
		importFrom(appendedCoverageRequirementsAlternatives, selectedAttributeNames, renamedAttributes, false);		
	}
	
	
	/**
	 * A null selection imports every alternative; otherwise an alternative is skipped when
	 * SetUtils.containsOne rejects its participating attributes against the selected names. When
	 * merging, an alternative equal to one already here, including ones imported earlier in this
	 * loop, is skipped too.
	 */
	public void importFrom(CoverageRequirementsAlternatives importedCoverageRequirementsAlternatives, Set<String> selectedAttributeNames, Map<String, CartesianProductAttribute> renamedAttributes, boolean isMerge) {		
		for (CoverageRequirements alternativeToImport : importedCoverageRequirementsAlternatives.coverageRequirementsAlternatives) {
			if ((selectedAttributeNames != null && !SetUtils.containsOne(alternativeToImport.getParticipatingAttributes(), selectedAttributeNames)) ||
				(isMerge && alternativeAlreadyExists(alternativeToImport))) {
				continue;
			}

			// A copy of the imported alternative gets the renames and the description, and the
			// collection gets the copy made from it by addCopy.
			CoverageRequirements importCopy = new CoverageRequirements(alternativeToImport.getModel(), alternativeToImport);
			if (renamedAttributes != null) {
				importCopy.modifyWithRenamedAttributes(renamedAttributes);
			}
			importCopy.setDescription(getDescription(importCopy));
			addCopy(importCopy);
		}
		
		// The imported default name is only taken when this collection has no default of its own.
		if (this.defaultCoverageReqsAlternative == null) {
			setDefaultCoverageReqsAlternative(importedCoverageRequirementsAlternatives.defaultCoverageReqsAlternative);
		}		
	}
	
	/**
	 * Relies on CoverageRequirements.equals for the comparison.
	 */
	private boolean alternativeAlreadyExists(CoverageRequirements alternativeToImport) {
		for (CoverageRequirements currAlt : coverageRequirementsAlternatives) {
			if (currAlt.equals(alternativeToImport) ) {
				return true;
			}
		}
		
		return false;
	}


	/**
	 * For model "Bank" and description "edge cases" this gives "Imported from Bank: edge cases"; a
	 * model name starting with "tmp" is replaced by a fixed phrase.
	 */
	private String getDescription(CoverageRequirements reqsToAppend) {
		StringBuilder description = new StringBuilder("Imported from ");
		String modelName = reqsToAppend.getModel().getName();
		if (modelName.startsWith("tmp")) {
			description.append("model in version control");
		} else {
			description.append(modelName);
		}
			
		if (!reqsToAppend.getDescription().isEmpty()) {
			description.append(": " + reqsToAppend.getDescription());
		}
		return description.toString();
	}


	public void merge(CoverageRequirementsAlternatives mergedCoverageRequirementsAlternatives, Set<String> selectedAttributeNames) {
		importFrom(mergedCoverageRequirementsAlternatives, selectedAttributeNames, null, true);
	}


	/**
	 * Status can only be raised here; problemStatus must be a status with a list in problems.
	 */
	public void addProblem(Status problemStatus, String problemStr) {
		this.problems.get(problemStatus).add(problemStr);
		status = Status.updateStatus(status, problemStatus);		
	}

	
	private void clearProblems() {
		for (List<String> problemSet : problems.values()) {
			problemSet.clear();
		}
	}


	/**
	 * Alternatives are added to newModel's collection, not this one, and renamed by position. The
	 * default is mapped to the new name of the alternative whose old name matches it, overriding
	 * the default that the first add sets when newModel had none.
	 */
	public void sanitize(RenameData renameData, CartesianProductModel newModel) {
		CoverageRequirementsAlternatives newCovAlts = newModel.getCoverageRequirementsAlternatives();
		
		int altIndex = 0;
		for (CoverageRequirements reqs : coverageRequirementsAlternatives) {
			String sanitizedAltName = getSanitizedCovReqsAlternativeName(altIndex);
			CoverageRequirements sanitizedReqs = new CoverageRequirements(newModel, reqs, renameData, sanitizedAltName);
			newCovAlts.addCoverageRequirementsAlternative(sanitizedReqs);
			if (defaultCoverageReqsAlternative != null && defaultCoverageReqsAlternative.equals(reqs.getName())) {
				newCovAlts.setDefaultCoverageReqsAlternative(sanitizedAltName);				
			}
			
			altIndex++;
		}
		
	}

	
	/**
	 * altIndex is zero-based, so index 0 gives "Coverage Requirements 1".
	 */
	private String getSanitizedCovReqsAlternativeName(int altIndex) {
		return new StringBuilder().append("Coverage Requirements ").append(
							String.valueOf(altIndex+1)).toString();
	}


	/**
	 * Only the first alternative with oldName is renamed, an unknown oldName changes nothing, and
	 * the default name follows the rename.
	 */
	public void renameCoverageRequirementsAlternative(String oldName, String newName) {
		CoverageRequirements reqsAlt = null;
		for (CoverageRequirements reqs : coverageRequirementsAlternatives) {
			if (reqs.getName().equals(oldName)) {
				reqsAlt = reqs;
				break;
			}
		}
		
		if (reqsAlt == null) { 
			return;
		}
		
		reqsAlt.setName(newName);
		if (oldName.equals(this.defaultCoverageReqsAlternative)) {
			this.defaultCoverageReqsAlternative = newName;
		}
		this.coverageRequirementsAlternativesByName = null;
	}

}

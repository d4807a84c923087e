/*
 * Holds requirements made of positive attributes and negative combinations, leaving storage and
 * XML handling to CoverageRequirements and supplying NegativeCoverageRequirement instances for
 * loading, copying and sanitized copying. importFrom is the shared path for append and merge. It
 * filters each source requirement by the selected attribute names, skips it when merging if an
 * equal one is already held, and applies renames when they are given. It then copies the
 * requirement into this set.
 */
package com.ibm.focus.model.cp;

import com.ibm.focus.model.RenameData;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.SetUtils;

import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * CoverageRequirements that support positive and negative combinations.
 */
public class NegativeCoverageRequirements extends CoverageRequirements {

    public NegativeCoverageRequirements(CartesianProductModel model) {
        super(model);
    }

    public NegativeCoverageRequirements(CoverageRequirements other) {
        super(other);
    }

    public NegativeCoverageRequirements(Element covReqsNode, CartesianProductModel model) throws InvalidFileException {
        super(covReqsNode, model);
    }

    public NegativeCoverageRequirements(CartesianProductModel newModel, NegativeCoverageRequirements negReqs,
                                        RenameData renameData, String sanitizedName) {
        super(newModel, negReqs, renameData, sanitizedName);
    }

    @Override
    protected CoverageRequirement newCoverageRequirementFromXML(Element covReqElem) throws InvalidFileException {
        // Each requirement element in the XML becomes a NegativeCoverageRequirement.
        return new NegativeCoverageRequirement(covReqElem, model);
    }

    @Override
    protected void checkEmpty(){
    }

    @Override
    protected CoverageRequirement createCopyOf(CoverageRequirement req){
        // The cast requires every requirement passed here to be a NegativeCoverageRequirement.
        return new NegativeCoverageRequirement(model, (NegativeCoverageRequirement)req);
    }

    @Override
    protected CoverageRequirement createSanitizedCopyOf(CoverageRequirement req, RenameData renameData){
        return new NegativeCoverageRequirement(model, (NegativeCoverageRequirement)req, renameData);
    }

    public void append(NegativeCoverageRequirements negativeCoverageRequirements, Set<String> selectedAttributeNames,
                       Map<String, CartesianProductAttribute> renamedAttributes) {
        importFrom(negativeCoverageRequirements, selectedAttributeNames, renamedAttributes, false);
    }

    public void importFrom(NegativeCoverageRequirements negativeCoverageRequirements, Set<String> selectedAttributeNames,
                           Map<String, CartesianProductAttribute> renamedAttributes, boolean isMerge) {

        for (CoverageRequirement reqToImport : negativeCoverageRequirements.getRequirements()) {
            NegativeCoverageRequirement negReqToImport = (NegativeCoverageRequirement) reqToImport;
            // A null selection imports every requirement; otherwise only the positive attribute
            // names are tested against the selection with SetUtils.containsOne.
            if (selectedAttributeNames == null || SetUtils.containsOne(negReqToImport.attributeNames, selectedAttributeNames)) {

                // Only merges skip requirements equal to one already held; append adds duplicates.
                if (!isMerge || !requirementAlreadyExists(reqToImport)) {
                    if (renamedAttributes != null) {
                        // Renames are applied to a copy in the source model, and the copy added
                        // here is taken from it.
                        negReqToImport = new NegativeCoverageRequirement(negReqToImport.model, negReqToImport);
                        negReqToImport.modifyWithRenamedAttributes(renamedAttributes);
                    }

                    // The added copy is built against this set's model, not the source's.
                    add(createCopyOf(negReqToImport));
                }
            }
        }
    }

    private boolean requirementAlreadyExists(CoverageRequirement reqToImport) {
        for (CoverageRequirement currReq : getRequirements()) {
            // Equality is decided by the held requirement's equals method, which for negative
            // requirements also compares the combinations in order.
            if (currReq.equals(reqToImport)) {
                return true;
            }
        }

        return false;
    }

    public void merge(NegativeCoverageRequirements negativeCoverageRequirements, Set<String> selectedAttributeNames) {
        importFrom(negativeCoverageRequirements, selectedAttributeNames, null, true);
    }
}

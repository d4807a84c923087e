package com.ibm.focus.model.cp;

import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.NegativeCombinations.NegativeChangeListener;
import com.ibm.focus.model.cp.ValueCombinations.ValueCombination;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.XmlUtils;
import com.ibm.focus.utils.XmlUtils.MissingAttrBehavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Negative Coverage Requirements alternatives
 * Only supports one alternative, automatic by default
 */
public class NegativeCoverageRequirementsAlternatives 
		   extends CoverageRequirementsAlternatives	implements NegativeChangeListener
{

	static final String NEG_COV_REQS_ALTERNATIVES_NODE = "neg-coverage-reqs-sets";
	static final String NEG_SINGLE_ALT_NAME = "SingleNegativeCoverageRequirementsSet";
	private static final String IS_AUTO_COV_REQS_ATT = "isAutoNegCoverageRequirements";
	private boolean isAutoCoverageRequirements = true; 
	
	/**
	 * Builds the single automatic alternative. It must be named before it is made the default and
	 * before it is filled, because both of those steps look it up by NEG_SINGLE_ALT_NAME.
	 */
	public NegativeCoverageRequirementsAlternatives(CartesianProductModel model) 
	{
		super(model);
		addNewCoverageRequirementsAlternative();
		get(0).setName(NEG_SINGLE_ALT_NAME);
		setDefaultCoverageReqsAlternative(NEG_SINGLE_ALT_NAME);
		updateAutoNegReqs();
		// The listener is registered last, so change callbacks only arrive once the single
		// alternative exists and has been filled.
		model.getNegativeCombinations().addListener(this);
	}
	
	/**
	 * Clears and rebuilds the single alternative, so repeated calls never stack duplicates. It
	 * adds one NegativeCoverageRequirement per attribute-name set of the model's negative
	 * combinations, each holding that set as the only entry of its list. With no negative
	 * combinations, the alternative ends up empty.
	 */
	private void updateAutoNegReqs() 
	{
		CoverageRequirements autoNegReqs = getCoverageRequirementsAlternativeByName(NEG_SINGLE_ALT_NAME);
		autoNegReqs.clear();
		for (List<String> attrSet : model.getNegativeCombinations().getAttributeNamesSets())
		{
			List<List<String>> combAttrSet = new ArrayList<List<String>>(1);
			combAttrSet.add(attrSet);
			autoNegReqs.add(new NegativeCoverageRequirement(1, combAttrSet, null, model));
		}
	}
	
	public NegativeCoverageRequirementsAlternatives(Element elem, CartesianProductModel model) 
			throws InvalidFileException
	{
		super(elem, model);
		// A file without this attribute is read as automatic.
		isAutoCoverageRequirements = XmlUtils.readBooleanXmlAttr(elem, IS_AUTO_COV_REQS_ATT, MissingAttrBehavior.TRUE);
		// Automatic requirements are generated from the negative combinations, so only manual ones
		// are checked for gaps.
		if (!isAutoCoverageRequirements)
		{	// warn about combinations not covered by the negative requirements
			checkUncoveredNegativeCombinations();
		}
		model.getNegativeCombinations().addListener(this);
	}
	
    @Override
    protected String getXMLNodeName()
    {
    	return NEG_COV_REQS_ALTERNATIVES_NODE;
    }
    
    public NegativeCoverageRequirements getNegativeCoverageRequirements() 
    {
    	// The cast holds because createNewAlternative and newCoverageRequirementsFromXML only ever
    	// produce NegativeCoverageRequirements.
    	NegativeCoverageRequirements negSet = (NegativeCoverageRequirements)getDefaultCoverageRequirementsAlternative();
    	return negSet;
    }
    
    // auto coverage requirements
    public boolean isAutoCoverageRequirements()
    {
    	return isAutoCoverageRequirements;
    }
    
    /**
     * Turning automatic mode on discards the current requirements and regenerates them. Turning it
     * off keeps the current requirements as they are.
     */
    public void setAutoCoverageRequirements(boolean isAutoCoverageRequirements) 
    {
    	this.isAutoCoverageRequirements = isAutoCoverageRequirements;
    	if (isAutoCoverageRequirements)
    	{
    		updateAutoNegReqs();
    	}
    }

    // private methods
    // is this combination covered by a non-erroneous negative requirement?
	private boolean isCombinationCovered(List<String> attrs) 
    {
		CoverageRequirements negReqs = getCoverageRequirementsAlternativeByName(NEG_SINGLE_ALT_NAME);
    	for (CoverageRequirement req : negReqs)
		{
    		if (!req.getStatus().equals(Status.ERROR))
            {
	    		NegativeCoverageRequirement negReq = (NegativeCoverageRequirement)req;
				if (negReq.isAttributesCoveredByNegative(attrs)) return true; 
            }
		}
		return false;
	}
    
    // NegativeCombinations.NegativeChangeListener interface
    @Override
	public void onNegativeCombinationsAdded(List<String> attrs,
											List<ValueCombination> vc) 
	{
    	// update auto reqs
    	if (this.isAutoCoverageRequirements)
    	{
    		updateAutoNegReqs();
    	}
	}

	@Override
	public void onNegativeCombinationRemoved(List<String> attrs,
			 								 ValueCombination vcomb) 
	{
		// update auto reqs
		if (isAutoCoverageRequirements)
		{
			updateAutoNegReqs();
		}
	}

	// abstract methods from parent
	@Override
    public Map<Status, List<String>> getContainerProblems() 
    {
    	NegativeCoverageRequirements negReq = 
    			(NegativeCoverageRequirements)getDefaultCoverageRequirementsAlternative();
    	
    	// Both keys are seeded so that addAll never runs on a missing list. A problem under any
    	// Status other than ERROR or WARNING would make problems.get return null here.
    	Map<Status, List<String>> problems = new HashMap<Status, List<String>>();
    	problems.put(Status.ERROR, new ArrayList<String>());
    	problems.put(Status.WARNING, new ArrayList<String>());
    	
    	// get super problems
    	for (Entry<Status, List<String>> problemsEntry : super.getContainerProblems().entrySet())
    	{
    		problems.get(problemsEntry.getKey()).addAll(problemsEntry.getValue());
    	}
    	
    	// get negative-combinations problems
    	for (Entry<Status, List<String>> problemsEntry : negReq.getProblems().entrySet())
    	{
    		problems.get(problemsEntry.getKey()).addAll(problemsEntry.getValue());
    	}
    	
    	return problems;
    }

    @Override
    protected void addCovReqsAlternativesXMLAttributes(Element covReqsAltsElem) 
    {
    	super.addCovReqsAlternativesXMLAttributes(covReqsAltsElem);
    	// Written so that reading the file back restores the same mode.
    	covReqsAltsElem.setAttribute(IS_AUTO_COV_REQS_ATT, 
    								 Boolean.toString(isAutoCoverageRequirements));
    }

	@Override
	protected CoverageRequirements newCoverageRequirementsFromXML(Element covReqsElem) 
		throws InvalidFileException 
    {
		return new NegativeCoverageRequirements(covReqsElem, model);
    }

	@Override
	protected CoverageRequirements createNewAlternative() 
	{
		return new NegativeCoverageRequirements(model);
    }

	/**
	 * Rename an attribute. If automatic negative requirements, recompute them instead
	 * @param oldName name to be changed
	 * @param newName new name to be used
	 */
	@Override
	public void renameAttribute(String oldName, String newName) 
	{
		// In automatic mode the requirements are regenerated from the model's negative
		// combinations, so they carry whatever names those combinations hold at this point.
		if (isAutoCoverageRequirements) updateAutoNegReqs();
		else super.renameAttribute(oldName, newName);
	}

	/**
	 * Append coverage requirement alternatives into this one according to the given mapping
	 * @param appendedCoverageRequirementsAlternatives		appended coverage-requirements-alternatives
	 * @param selectedAttributeNames						names of the selected attributes
	 * @param renamedAttributes								map of attributes indexed by their new name (mapped by the original name)
	 */
	@Override
	public void append(CoverageRequirementsAlternatives appendedCoverageRequirementsAlternatives,
					   Set<String> selectedAttributeNames,
					   Map<String, CartesianProductAttribute> renamedAttributes) 
	{
		// In automatic mode the appended alternatives are ignored and the requirements are
		// regenerated. In manual mode the argument must be a
		// NegativeCoverageRequirementsAlternatives, or the cast fails.
		if (isAutoCoverageRequirements) updateAutoNegReqs();
	   	else getNegativeCoverageRequirements().append(((NegativeCoverageRequirementsAlternatives)appendedCoverageRequirementsAlternatives).getNegativeCoverageRequirements(), selectedAttributeNames, renamedAttributes);
	}

	/**
	 * Merge coverage requirements alternatives into this one
	 * @param mergedCoverageRequirementsAlternatives		merged coverage-requirements-alternatives
	 * @param selectedAttributeNames						names of the selected attributes
	 */
	@Override
	public void merge(CoverageRequirementsAlternatives mergedCoverageRequirementsAlternatives,
				  Set<String> selectedAttributeNames) 
	{
		// Same rule as append: automatic mode regenerates and ignores the argument, and manual
		// mode casts it.
		if (isAutoCoverageRequirements) updateAutoNegReqs();
		else getNegativeCoverageRequirements().merge(((NegativeCoverageRequirementsAlternatives)mergedCoverageRequirementsAlternatives).getNegativeCoverageRequirements(), selectedAttributeNames);
	}

	@Override
	Status validate()
	{
		// Parent validation runs first, so getStatus below also reflects the coverage warnings
		// added after it.
		super.validate();
		if (!isAutoCoverageRequirements)
		{// verify legal combinations are covered
			checkUncoveredNegativeCombinations();
		}
		return getStatus();
	}

	private void checkUncoveredNegativeCombinations() 
	{
		for (List<String> attrs : model.getNegativeCombinations().getAttributeNamesForLegalCombinations())
		{
			if (!isCombinationCovered(attrs))
			{
				addProblem(Status.WARNING, getCovarageWarning(attrs));
			}
		}
	}

	/**
	 * attrs must not be empty, because attrs.get(0) is read unconditionally. For example, ["A",
	 * "B"] gives "The combination of attributes : 'A, B' is not covered by negative coverage
	 * requirements".
	 */
	private static String getCovarageWarning(List<String> attrs) 
	{
		String warningMessage = "The combination of attributes : ";
		warningMessage += "'" + attrs.get(0);
		for (int i = 1; i < attrs.size(); i++)
		{
			warningMessage += ", " + attrs.get(i);
		}
		warningMessage += "' is not covered by negative coverage requirements";
		return warningMessage;
	}

	/**
	 * Sanitize the negative coverage requirement given the original model and the rename data
	 * @param renameData	data resulting from advanced refactoring operation
	 * @param newModel		model to set the sanitized requirements in
	 */
	@Override
	public void sanitize(RenameData renameData, CartesianProductModel newModel) 
	{
		// In automatic mode the new model regenerates its requirements from its own negative
		// combinations, and renameData is not used.
		if (isAutoCoverageRequirements) 
		{
			newModel.getNegativeCoverageRequirementsAlternatives().updateAutoNegReqs();
			return;
		}
		
		NegativeCoverageRequirements negReqs = getNegativeCoverageRequirements();
		// create sanitized alternative
		newModel.getNegativeCoverageRequirementsAlternatives().setAutoCoverageRequirements(false);
		NegativeCoverageRequirements sanNegReqs = new NegativeCoverageRequirements(newModel, negReqs, renameData, NEG_SINGLE_ALT_NAME);
		// set this sanitized alternative in new modified model
		newModel.getNegativeCoverageRequirementsAlternatives().coverageRequirementsAlternatives.set(0, sanNegReqs);
	}

}

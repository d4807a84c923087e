package com.ibm.focus.model.cp;

import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.IElementWithStatus;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Status;
import com.ibm.focus.utils.InvalidFileException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents a coverage requirement. 
 * Contained within a projection. 
 * Contains goal and relevant attributes
 * MODEL DEPENDANT 
 */
public class CoverageRequirement implements IElementWithStatus  {

	/**
	 * goal tagged with the requirement
	 */
	int coverageGoal;
	/**
	 * Attribute indices in the atributes table
	 */
	int[] requirementAttributesIndices;

	/**
	 * names of the attributes in the coverage requirement
	 */
	protected List<String> attributeNames;

	/**
	 * An iterator, that goes over the options in the requirement.
	 * The returned values are boolean array, where each index represents an entry in the requirement,
	 * and has an indication whether the attribute will be taken, in the "true" value
	 * The iterator iterates over all the combinations of goal entries, starting from:
	 * <ul>
	 * <li>[true,true,...,true,false,false,false,...,false] (goal number of trues) 
	 * <li>[true,true,...,false,true,false,false,...,false]
	 * </ul>
	 */
	public static class RequirementIterator implements Iterator<boolean[]>{

		/**
		 * boolean to keep the status of taking or not the relevant attribute
		 */
		private boolean[] takeAttr;
		/**
		 * leftmost0 and leftmost1 are indices, to keep the pointers calculated in the iterator.
		 */
		private int leftmost0 = 0, leftmost1, numAttrInReq;
		private boolean first=true;
		private int goal;

		public RequirementIterator(int coverageGoal, int totalEntries, int numAttr) {
			goal = coverageGoal;
			takeAttr = new boolean[totalEntries];
			numAttrInReq = numAttr;
			init();
		}

		/**
		 * leftmost0 holds the index of the first true, and leftmost1 the length of the run of
		 * trues that starts there. goal must not exceed totalEntries, or this loop writes past the
		 * array.
		 */
		private void init() {
			leftmost1 = goal;
			for (int i = 0; i < goal; i++) {
				takeAttr[i] = true;
			}
		}

		@Override
		public boolean hasNext(){
			// first result or 0<goal<number of attrs
			if (first || (goal!=0 && leftmost0<numAttrInReq-goal)){
				// A goal of 0 yields exactly one array, with every entry false.
				return true;
			}
			return false;
		}

		/**
		 * The first next() call, returns the just-initiated array. For every next call after it, the array is updated
		 */
		@Override
		public boolean[] next() {
			if (first){
				first = false;
				return takeAttr;
			}
			// Each step moves the last true of the leading run one place right, then packs the
			// run's other trues back to index 0. Example, goal 2 of 4 entries: TTFF, TFTF, FTTF,
			// TFFT, FTFT, FFTT, which is six arrays in all. next() must not be called after
			// hasNext() returns false.
			takeAttr[leftmost0+leftmost1-1] = false;
			takeAttr[leftmost0+leftmost1] = true;
			// Both branches end with indices below leftmost1-1 true and the rest up to the moved
			// entry false. Each branch writes only the entries that actually change, so its true
			// and false ranges never overlap.
			if (leftmost0>=leftmost1-1){
				for (int i=0; i<leftmost1-1; i++){
					takeAttr[i]=true;
				}
				for (int i=leftmost0;i<leftmost0+leftmost1-1;i++){
					takeAttr[i]=false;
				}
			}
			else{
				for (int i=0; i<leftmost0; i++){
					takeAttr[i]=true;
				}
				for (int i=leftmost1-1;i<leftmost0+leftmost1-1;i++){
					takeAttr[i]=false;
				}
			}
			// If more than one true was packed, the new run starts at 0 with one fewer entry.
			// Otherwise the single true moved right, so the run now starts one place later and
			// absorbs any trues it now touches.
			if (leftmost1>1){
				leftmost1--;
				leftmost0 = 0;
			}
			else{
				leftmost0++;
				for (int i=leftmost0+1;i<numAttrInReq;i++){
					if (!takeAttr[i]) break;
					leftmost1++;
				}
			}
			// The same array is returned on every call and changed by the next call, so a caller
			// that keeps a result has to copy it.
			return takeAttr;
		}

		@Override
		public void remove(){
			throw new UnsupportedOperationException();
		}

	}

	/*
	 * The coverage requirement has a state only after set to a model
	 * the model is equivalent to a "setter" that changes the states, therefore Coverage requirement and its subclasses are mutable;
	 */
	CartesianProductModel model = null;
	private boolean allAttrsSelected = false;
	Status status = Status.VALID;
	Map<Status, List<String>> problems;
	private final String ALL_ATTRS_SELECTED_WARN_MSG = "All attributes were selected when defining, but now model has additional attributes";
	private static final String COVERAGE_REQ_NODE = "coverage-req";
	static final String COVERAGE_GOAL_NODE = "coverage-goal", COVERAGE_GOAL_VALUE = "coverage-goal-val";

	private long totalNumberOfAttributeTuples = -1;
	public long numberOfValueTuples = 0;
	private long estimatedNumberOfValueTuples = -1;

	protected CoverageRequirement(){}
	/**
	 * Constructor with parameters, most general. Used from other constructors
	 * @param goal
	 * @param attrNames
	 * @param model
	 */
	public CoverageRequirement(int goal, List<String> attrNames, CartesianProductModel model){
		this.coverageGoal = goal;
		this.attributeNames = attrNames;
		this.model = model;
		checkAndInitialize();
	}

	/**
	 * The problem lists are rebuilt empty and status is reset to VALID before the checks run.
	 * model must be set whenever attributeNames is non-null.
	 */
	protected void checkAndInitialize(){
		status = Status.VALID;
		problems = new HashMap<Status, List<String>>();
		problems.put(Status.ERROR, new ArrayList<String>());
		problems.put(Status.WARNING, new ArrayList<String>());
		checkCoverageGoal();
		if (attributeNames!=null){
			// allAttrsSelected is set before checkRequirementAttributes runs and only when the
			// counts match, so the added-attributes warning can come only from a later validate().
			// Both this check and the warning count getAttributes() only.
			allAttrsSelected = model.getAttributes().size()==attributeNames.size();
			checkRequirementAttributes();
			this.requirementAttributesIndices = this.model.getAttributes().getNameIndices(attributeNames);
		}
		else {
			attributeNames = new ArrayList<String>();
			this.requirementAttributesIndices= new int[0];
		}
	}

	private void checkRequirementAttributes() {
		if (attributeNames.size()<coverageGoal){
			status = Status.ERROR;
			problems.get(Status.ERROR).add("Coverage goal should be less than or equal to number of selected attributes");
		}
		checkEmptyAttributes();
		Attributes attrs = model.getAttributes();
		List<String> names = attrs.getNames();
		for (String name:attributeNames){
			if (!names.contains(name)){
				status = Status.ERROR;
				problems.get(Status.ERROR).add(new StringBuilder("Attribute ").append(name).append(" does not exist in the model").toString());
			}
		}
		// warn if all attributes were selected but the model has gained attributes since
		if (allAttrsSelected && attrs.size()>attributeNames.size()){
			problems.get(Status.WARNING).add(ALL_ATTRS_SELECTED_WARN_MSG);
			status= Status.updateStatus(status, Status.WARNING);
		}
	}

	protected void checkEmptyAttributes(){
		if (attributeNames.size()==0){
			status = Status.ERROR;
			problems.get(Status.ERROR).add("Coverage requirement is empty - no attributes selected.");
		}
	}

	/**
	 * constructor from xml
	 * @param coverReqElem - the subtree of the requirement
	 * @param model - the model that contains it
	 * @throws InvalidFileException 
	 */
	public CoverageRequirement(Element coverReqElem, CartesianProductModel model) throws InvalidFileException{
		this.model = model;
		// -1 marks a missing coverage-goal element, which checkCoverageGoal then reports as an
		// error. A missing or non-numeric goal value fails the whole load.
		coverageGoal = -1;
		attributeNames = new ArrayList<String>();
		Element elem;
		String value;
		for (Node node = coverReqElem.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Text and comment nodes are skipped. Element names match case-insensitively, and any
			// other element name fails the whole load.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				elem = (Element) node;
				if (elem.getNodeName().equalsIgnoreCase("attribute")) {
					attributeNames.add(elem.getAttribute("name"));
				} else if (elem.getNodeName().equalsIgnoreCase(COVERAGE_GOAL_NODE)) {
					value = elem.getAttribute(COVERAGE_GOAL_VALUE);
					try {
						coverageGoal = Integer.valueOf(value);
					} catch (NumberFormatException e) {
						throw new InvalidFileException("CTD requirements",
								new StringBuilder("invalid coverage goal value: ").append(value).toString());
					}
				} else {
					throw new InvalidFileException("CTD requirements", 
							new StringBuilder("unexpected type in XML file: ").append(elem.getNodeName()).toString());
				}
			}
		}
		checkAndInitialize();
	}

	/**
	 * Copy constructor
	 * Used for deep (hard) copy
	 * @param model
	 * @param req
	 */
	public CoverageRequirement(CartesianProductModel model, CoverageRequirement req){
		this.model = model;
		// The list is copied so that later edits to this requirement leave req unchanged.
		attributeNames = new ArrayList<String>(req.attributeNames);
		coverageGoal = req.coverageGoal;
		checkAndInitialize();
	}

	/**
	 * Copy constructor, usage when copying requirements from other model with possibly different attribute names
	 * @param model
	 * @param req
	 * @param renameData
	 */
	public CoverageRequirement(CartesianProductModel model, CoverageRequirement req, RenameData renameData){
		this.model = model;
		attributeNames = new ArrayList<String>(req.attributeNames.size());
		for (String attrName:req.attributeNames){
			attributeNames.add(renameData.getNewAttrName(attrName));
		}
		coverageGoal = req.coverageGoal;
		checkAndInitialize();
	}

	public int getCoverageGoal(){
		return coverageGoal;
	}

	public String getCoverageRequirementGoal() {
		return String.format("every %d attributes", coverageGoal);
	}

	void checkCoverageGoal() {
		if (coverageGoal<1){
			status = Status.ERROR;
			problems.get(Status.ERROR).add("Coverage goal should be at least 1");
		}
	}

	public String getNames(){
		String res = "";
		for (String name:attributeNames){
			// The result starts with a space, for example " a b" for attributes a and b.
			res = String.format("%s %s", res, name);
		}
		return res;
	}

	public List<String> getAttributesInGoal() {
		return Collections.unmodifiableList(attributeNames);
	}
	/**
	 * gets the name of the node of the requirement for xml writing
	 * @return
	 */
	public static String getXMLNodeName(){
		return COVERAGE_REQ_NODE;
	}
	/**
	 * Parse the requirement to xml
	 * @param doc
	 * @param renameData 
	 * @return
	 */
	public Element toXml(Document doc, RenameData renameData) {
		Element goalElem = doc.createElement(getXMLNodeName());
		for (String name : attributeNames) {
			Element attrElem = doc.createElement("attribute");
			if (renameData!=null){
				name = renameData.getNewAttrName(name);
			}
			attrElem.setAttribute("name", name);
			goalElem.appendChild(attrElem);
		}
		Element coverElem = doc.createElement(COVERAGE_GOAL_NODE);
		coverElem.setAttribute(COVERAGE_GOAL_VALUE, String.valueOf(getCoverageGoal()));
		goalElem.appendChild(coverElem);
		return goalElem;
	}


	int[] calculateNumberOfValues(){
		Attributes attrs = model.getAttributes();
		getRequirementAttributesIndices();
		int[] numValues = new int[this.requirementAttributesIndices.length];
		for (int i=0; i<this.requirementAttributesIndices.length; i++){
			numValues[i] = attrs.get(this.requirementAttributesIndices[i]).getSetOfValues().size();
		}
		return numValues;
	}
	/**
	 * Calculates the number of value tuples needed to fulfill the requirement
	 * @return
	 */
	long calculateTuplesUpperLimit() {
		// Sums, over every choice of goal attributes, the product of their value counts. Example:
		// value counts 2, 3 and 4 with goal 2 give 6 + 8 + 12 = 26. The product and the sum are
		// both held in a long.
		long result = 0;
		int[] numValues = calculateNumberOfValues();
		RequirementIterator iter = requirementsIterator();
		while(iter.hasNext()){
			boolean[] takeAttr = iter.next();
			long currentOptions = 1;
			for (int i=0; i<takeAttr.length; i++){
				if (takeAttr[i]){
					currentOptions*=numValues[i];
				}
			}
			result+=currentOptions;
		}
		return result;
	}

	public List<Integer> getRequirementAttributeIndexAsList(final int index) {
		getRequirementAttributesIndices(); // make sure that attributeNames.size() == requirementAttributesIndices.length
		final List<Integer> result = new ArrayList<Integer>(1);
		// The result is an empty list when the requirement has no attributes. Otherwise index must
		// be in range.
		if (requirementAttributesIndices.length!=0){
		result.add(requirementAttributesIndices[index]);}
		return result;
	}
	List<String> getRequirementAttributeNameAsList(final int index) {
		final List<String> result = new ArrayList<String>(1);
		if (attributeNames.size()!=0){
		result.add(attributeNames.get(index));}
		return result;
	}
	/**
	 * Calculates the number of attributes participating in the requirement
	 * @return number of attributes in the requirement
	 */
	public int getNumberOfAttributesInRequirement(){
		return attributeNames.size();
	}
	/**
	 * gets number of entries to check - indices of attributes in case of CTDGoal, or entries in case of triple
	 * @return number of entries
	 */
	protected int getTotalNumberOfEntriesInGoal(){
		return getNumberOfAttributesInRequirement();
	}
	/**
	 * Gets the indices of the attributes in the attributes table
	 * @return
	 */
	public int[] getRequirementAttributesIndices(){
		// Null means removal or renaming cleared the cache, so the indices are looked up again
		// from the current names.
		if (requirementAttributesIndices==null){
			requirementAttributesIndices = model.getAttributes().getNameIndices(attributeNames);
		}
		return requirementAttributesIndices;
	}
	/**
	 * Gets the indices of the relevant attributes in the original model, for which
	 * there are no problems (if the requirement is erroneous)
	 * @return
	 */
	public int[] getValidRequirementAttributesIndices() {
		List<Integer> validIndices = new ArrayList<Integer>();
		for (String attrName:attributeNames){
			// Names for which -1 is returned are skipped, so the array can be shorter than
			// attributeNames.
			int ind = model.getAttributes().getNameIndex(attrName);
			if (ind!=-1){
				validIndices.add(ind);
			}
		}
		int[] validIndicesArr = new int[validIndices.size()];
		for (int i=0;i<validIndices.size();i++){
			validIndicesArr[i]=validIndices.get(i);
		}
		return validIndicesArr;
	}
	/**
	 * Method to create the requirement iterator, for the current requirement
	 * @return
	 */
	public RequirementIterator requirementsIterator(){
		return new RequirementIterator(coverageGoal, getTotalNumberOfEntriesInGoal(), getNumberOfAttributesInRequirement());
	}

	/**
	 * Number of goal tuples calculation: the number of ways to choose goal attributes out of the requirement's attributes
	 * @param goal - number of attributes in tuple
	 * @return
	 */
	long calculateNumberOfAttributeTuples(int goal){
		getRequirementAttributesIndices();
		// With no attributes the count is 1, whatever the goal.
		if (requirementAttributesIndices.length==0){
			return 1;
		}
		double n_k = 1;
		// Computes n!/(n-goal)!/goal! in doubles, and Math.round absorbs the rounding. Example: 5
		// attributes with goal 2 give 5*4/2 = 10. A goal larger than the count multiplies by 0 and
		// yields 0. A goal of 0 or below yields 1.
		for (int i=requirementAttributesIndices.length;i>requirementAttributesIndices.length-goal;i--){
			n_k*=i;
		}
		double k = factorial(goal);
		return Math.round(n_k/k);
	}

	@Override
	public Status getStatus() {
		return status;
	}

	/**
	 * Calculates the factorial
	 * @param n
	 * @return
	 */
	double factorial(double n) {
		if (n<=1){
			return 1;
		}
		return n*factorial(n-1);
	}

	@Override
	public Map<Status, List<String>> getProblems() {
		// The map is a new one, but its lists are read-only views, so they still show later
		// changes to the problems.
		Map<Status, List<String>> res = new HashMap<Status, List<String>>(problems.size());
		for (Map.Entry<Status, List<String>> problemType:problems.entrySet()){
			res.put(problemType.getKey(), Collections.unmodifiableList(problemType.getValue()));
		}
		return res;
	}
	/**
	 * Should be called to validate the requirement in a model
	 * The function is used for consistency verification, if the requirement is created independently from the model 
	 * @return
	 */
	Status validate() {
		// The problem lists are cleared in place, so maps already returned by getProblems() see
		// them emptied.
		if (model==null){
			throw new RuntimeException("Model should be defined");
		}
		for (List<String> problemsSet:problems.values()){
			problemsSet.clear();
		}
		status = Status.VALID;
		checkCoverageGoal();
		checkRequirementAttributes();
		return status;
	}

	public CoverageRequirement createCoverageRequirementForGoal(int goal){
		return new CoverageRequirement(goal, new ArrayList<String>(attributeNames), model);
	}

	public long getEstimatedNumberOfValueTuples(){
		if (estimatedNumberOfValueTuples ==-1){
			estimatedNumberOfValueTuples = calculateTuplesUpperLimit();
		}
		return estimatedNumberOfValueTuples;
	}

	/**
	 * gets number of attribute tuples required for the requirement.
	 * uses caching.
	 * @return
	 */
	public long getNumAttributeTuples(){
		if (totalNumberOfAttributeTuples ==-1){
			totalNumberOfAttributeTuples = calculateNumberOfAttributeTuples(coverageGoal);
		}
		return totalNumberOfAttributeTuples;
	}
	/**
	 * Removes the selected attribute from the requirement
	 * resets indices and numbers of tuples
	 * @param attr
	 */
	public void removeAttributeFromRequirement(CartesianProductAttribute attr){
		// The indices and both tuple counts depend on the attribute list, so they are cleared and
		// recomputed on the next access.
		attributeNames.remove(attr.name);
		requirementAttributesIndices=null;
		totalNumberOfAttributeTuples =-1;
		numberOfValueTuples = 0;
		estimatedNumberOfValueTuples =-1;
	}
	/**
	 * Updates a requirement with new name for relevant attribute
	 * @param oldName
	 * @param newName
	 */
	public void renameAttribute(String oldName, String newName) {
		int attrInd = attributeNames.indexOf(oldName);
		if (attrInd!=-1){
			attributeNames.set(attrInd, newName);
		}
	}
	/**
	 * Modifies a requirement with old and new mapping of names
	 * @param renamedAttributes
	 */
	public void modifyWithRenamedAttributes(
			Map<String, CartesianProductAttribute> renamedAttributes) {
		String newName;
		for (String oldName: renamedAttributes.keySet()){
			newName = renamedAttributes.get(oldName).getName();
			renameAttribute(oldName, newName);
		}
		// renameAttribute leaves the indices alone, so they are cleared here once, after all
		// renames.
		requirementAttributesIndices = null;

	}
	/**
	 * equality tests if the goal is the same and the same attributes are in place
	 */
	@Override
	public boolean equals(Object o) {
		if (this==o){
			return true;
		}
		if (o==null){
			return false;
		}
		// Classes must match exactly, so a subclass instance never equals a base instance.
		// Attribute order counts.
		if (getClass()!=o.getClass()){
			return false;
		}
		CoverageRequirement other = (CoverageRequirement) o;
		if (other.coverageGoal==this.coverageGoal && other.attributeNames.equals(this.attributeNames)){
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return 31*coverageGoal + (attributeNames==null ? 0 : attributeNames.hashCode());
	}

	public void setCoverageGoal(int coverageGoal) {
		this.coverageGoal = coverageGoal;
		totalNumberOfAttributeTuples = -1;
		estimatedNumberOfValueTuples = -1;
		checkAndInitialize();
	}

	public void setAttributeNames(List<String> attributeNames) {
		this.attributeNames = attributeNames;
		totalNumberOfAttributeTuples = -1;
		estimatedNumberOfValueTuples = -1;
		checkAndInitialize();
	}



}

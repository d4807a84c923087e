/*
 * Keeps one traceability record per requirement, keyed by the requirement's full-name string, and
 * links each record to attributes, attribute values, restrictions and multi-attribute value
 * combinations of a Cartesian product model. Edits come in through the add, remove and update
 * methods and through listener callbacks from the shared values-combinations holder. Each of these
 * turns an old and a new ID set into added and removed sets and applies them record by record,
 * creating a record when an unknown ID is added. The same records drive XML output, per-task
 * coverage strings, ranks and scores, and the requirements-gaps HTML report.
 */
package com.ibm.focus.model.cp.requirements;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.AbstractExporter;
import com.ibm.focus.export.ExporterData;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.model.Attribute.AttributeRequirement;
import com.ibm.focus.model.Attribute.Value;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject.ModelProjectArtifactType;
import com.ibm.focus.model.cp.CartesianProductRestriction;
import com.ibm.focus.model.cp.ValueCombinations.ValueCombination;
import com.ibm.focus.model.cp.requirements.RequirementNode.Complexity;
import com.ibm.focus.model.cp.requirements.RequirementsTraceabilityValuesCombinations.ReqTrackingCombinationsChangeListener;
import com.ibm.focus.model.cp.requirements.RequirementsTraceabilityValuesCombinations.ValueCombinationWithRequirements;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;
import com.ibm.focus.utils.InvalidFileException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Registers as the combinations holder's listener, so combination edits made there are mirrored
 * into the per-requirement records here.
 */
public class RequirementsTraceability implements
		ReqTrackingCombinationsChangeListener {
	private CartesianProductModel model;

	/**
	 * Reused buffer: getRequirementsList clears and refills it on every call and returns this same
	 * instance, so a list held by a caller changes on the next call.
	 */
	private List<String> requirementsList = new ArrayList<>();

	/**
	 * Records are created lazily when a mapping names an ID that has no record yet; such records
	 * start without a RequirementNode until parsed requirements are attached.
	 */
	private Map<String, RequirementTraceability> requirementsTrackings = new HashMap<>();

	private RequirementsTraceabilityValuesCombinations valuesCombinationsWithRequirements;

	public static final String REQID_ATT = "ID";

	public static final String REQ_TRACK_ELEMENT = "requirement";

	public static final String GAPS_REPORT_NAME = "ReqTraceGaps";

	/**
	 * Stays VALID until validate() copies the combinations holder's status into it.
	 */
	private Status status = Status.VALID;

	/**
	 * The combinations holder is built for the same model, and this object is registered with it
	 * so that later combination changes call back into this class.
	 */
	public RequirementsTraceability(CartesianProductModel model)
			throws IOException {
		this.model = model;
		this.valuesCombinationsWithRequirements = new RequirementsTraceabilityValuesCombinations(
				model);
		this.valuesCombinationsWithRequirements.addListener(this);
	}

	/**
	 * The order matters: combinations are read first, then attribute and restriction mappings
	 * create records by bare ID, and last the parsed nodes are attached to those records or added
	 * as unmapped ones; without the last step, records made from bare IDs would have no
	 * RequirementNode.
	 */
	public RequirementsTraceability(CartesianProductModel model,
			List<Element> reqTrackCombElems,
			Map<String, RequirementNode> parsedRequirements)
			throws InvalidFileException, ErrorMessageException, IOException {
		this(model);

		for (Element reqTrackElem : reqTrackCombElems) {
			valuesCombinationsWithRequirements
					.readValueCombinationFromXml(reqTrackElem);
		}

		for (CartesianProductAttribute attr : model.getAttributesAndAuxVars()) {
			addAttributeRequirements(attr.name, attr.getRequirements());
		}

		for (Restriction rest : model.getRestrictions()) {
			// Each restriction of this model is cast to CartesianProductRestriction, so any other
			// Restriction type here ends in a ClassCastException.
			CartesianProductRestriction cpRest = (CartesianProductRestriction) rest;
			addRestrictionRequirements(cpRest, cpRest.getRequirements());
		}

		addUnmappedRequirements(parsedRequirements, true);
	}

	/**
	 * A null map is a no-op. When a node's full name already has a record, its node is swapped in
	 * only if toReplaceRequirementData is true and its mappings stay; otherwise a new, unmapped
	 * record is stored under its getRequirementID().
	 */
	private void addUnmappedRequirements(
			Map<String, RequirementNode> parsedRequirements,
			boolean toReplaceRequirementData) {
		if (parsedRequirements == null)
			return;

		RequirementTraceability reqTrace;
		for (RequirementNode reqNode : parsedRequirements.values()) {
			String reqNodeFullName = reqNode.toString();
			reqTrace = requirementsTrackings.get(reqNodeFullName);
			if (reqTrace != null) {
				if (toReplaceRequirementData)
					reqTrace.setRequirementNode(reqNode);
				continue;
			}

			reqTrace = new RequirementTraceability(model, reqNode);
			requirementsTrackings.put(reqTrace.getRequirementID(), reqTrace);
		}
	}

	/**
	 * Clears the model's mapped requirements, every record's mappings, the record map and the
	 * combinations before adding the parsed nodes; because the map is already empty, the replace
	 * flag never meets an existing record. model.changed() then signals the new state.
	 */
	public void replaceRequirements(
			Map<String, RequirementNode> parsedRequirements) {
		model.clearMappedRequirements();
		for (RequirementTraceability reqTrace : requirementsTrackings.values()) {
			reqTrace.clearAllMappings();
		}
		requirementsTrackings.clear();
		valuesCombinationsWithRequirements.clear();
		addUnmappedRequirements(parsedRequirements, true);
		model.changed();
	}

	/**
	 * Existing records keep their mappings: with toIgnore true the old node is kept, with false
	 * only the node is replaced. model.changed() runs for any non-null map, even when nothing was
	 * added.
	 */
	public void appendRequirements(
			Map<String, RequirementNode> parsedRequirements,
			boolean toIgnore) {
		if (parsedRequirements == null)
			return;

		for (RequirementNode reqNode : parsedRequirements.values()) {
			String reqNodeFullName = reqNode.toString();
			RequirementTraceability conflictedReqTrac = requirementsTrackings
					.get(reqNodeFullName);
			if (conflictedReqTrac != null) {
				if (!toIgnore)
					conflictedReqTrac.setRequirementNode(reqNode);
				continue;
			}

			requirementsTrackings.put(reqNode.toString(),
					new RequirementTraceability(model, reqNode));
		}
		model.changed();
	}

	/**
	 * Returns true as soon as one node's full name already has a record; a null map has no
	 * conflicts.
	 */
	public boolean containsConflicts(
			Map<String, RequirementNode> requirementsToTest) {
		if (requirementsToTest == null)
			return false;

		RequirementTraceability conflictedReqTrac;
		for (RequirementNode reqNode : requirementsToTest.values()) {
			String reqNodeFullName = reqNode.toString();
			conflictedReqTrac = requirementsTrackings.get(reqNodeFullName);
			if (conflictedReqTrac != null)
				return true;
		}
		return false;
	}

	/**
	 * A null node is ignored and a duplicate full name throws IOException. Unlike
	 * appendRequirements, this does not call model.changed().
	 */
	public void addRequirementToCollection(RequirementNode reqNode)
			throws IOException {
		if (reqNode != null) {
			RequirementTraceability reqTrace = requirementsTrackings.get(reqNode
					.toString());
			if (reqTrace != null) {
				throw new IOException("The requirement already exists!");
			}
			requirementsTrackings.put(reqNode.toString(),
					new RequirementTraceability(model, reqNode));
		}
	}

	/**
	 * Joins IDs with commas in the collection's iteration order: {"R1","R2"} gives "R1,R2", and an
	 * empty collection gives "".
	 */
	public static String requirementsSetToString(
			Collection<String> requirementsIDs) {
		StringBuffer sb = new StringBuffer();
		for (String reqID : requirementsIDs)
			sb.append(reqID).append(",");

		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1); // remove the last ','

		return sb.toString();
	}

	/**
	 * The string must be non-null since split is called on it. Pieces are trimmed, blanks dropped,
	 * and the TreeSet sorts and removes duplicates: " R2, R1,,R2" becomes {R1, R2}.
	 */
	public static SortedSet<String> stringToRequirementsSet(String reqsString) {
		SortedSet<String> reqsIDs = new TreeSet<String>();
		for (String reqID : reqsString.split(",")) {

			if (!reqID.trim().isEmpty()) {
				reqsIDs.add(reqID.trim());
			}
		}
		return reqsIDs;
	}

	/**
	 * Same parsing as stringToRequirementsSet, but input order and duplicates are kept: " R2,
	 * R1,,R2" becomes [R2, R1, R2].
	 */
	public static ArrayList<String> stringToRequirementsArrayList(
			String reqsString) {
		ArrayList<String> reqsIDs = new ArrayList<>();
		for (String reqID : reqsString.split(",")) {

			if (!reqID.trim().isEmpty()) {
				reqsIDs.add(reqID.trim());
			}
		}
		return reqsIDs;
	}

	/**
	 * Diffs the attribute's current set against the new one: old {A,B} and new {B,C} give added
	 * {C} and removed {A}. Returns false when both are empty. Only the records are updated here;
	 * the attribute's own set is only read.
	 */
	public boolean updateAttributeRequirements(
			CartesianProductAttribute changedAttribute,
			SortedSet<String> newRequirements) {

		SortedSet<String> oldReqs = changedAttribute.getRequirements();

		SortedSet<String> addedReqs = new TreeSet<String>();
		addedReqs.addAll(newRequirements);
		addedReqs.removeAll(oldReqs);

		SortedSet<String> removedReqs = new TreeSet<String>();
		removedReqs.addAll(oldReqs);
		removedReqs.removeAll(newRequirements);

		if (addedReqs.isEmpty() && removedReqs.isEmpty())
			return false;

		addAttributeRequirements(changedAttribute.name, addedReqs);
		removeAttributeRequirements(changedAttribute.name, removedReqs);
		return true;
	}

	/**
	 * An unknown ID gets a fresh record built from the bare ID, so mapping a requirement that was
	 * never imported still tracks it.
	 */
	public void addAttributeRequirements(String attrName,
			SortedSet<String> reqs) {
		for (String reqID : reqs) {
			RequirementTraceability reqTrack = requirementsTrackings
					.get(reqID);
			if (reqTrack == null) {
				reqTrack = new RequirementTraceability(model, reqID);
				requirementsTrackings.put(reqID, reqTrack);
			}
			reqTrack.addMappedAttribute(attrName);
		}
	}

	/**
	 * Unknown IDs are skipped, and a record stays in the map even when this leaves it with no
	 * mappings.
	 */
	private void removeAttributeRequirements(String attrName,
			SortedSet<String> reqs) {
		for (String reqID : reqs) {
			RequirementTraceability reqTrack = requirementsTrackings
					.get(reqID);
			if (reqTrack == null)
				continue;

			reqTrack.removeMappedAttribute(attrName);
		}
	}

	/**
	 * Creates records on demand like addAttributeRequirements, but maps the specific value of the
	 * attribute rather than the attribute as a whole.
	 */
	public void addAttributeValueRequirements(
			CartesianProductAttribute attr, Value value,
			SortedSet<String> requirementsIDs) throws ErrorMessageException {
		for (String reqID : requirementsIDs) {
			RequirementTraceability reqTrack = requirementsTrackings
					.get(reqID);
			if (reqTrack == null) {
				reqTrack = new RequirementTraceability(model, reqID);
				requirementsTrackings.put(reqID, reqTrack);
			}
			reqTrack.addMappedAttributeValue(attr, value);
		}
	}

	/**
	 * Unknown IDs are skipped; records are never removed from the map here.
	 */
	public void removeAttributeValueFromRequirements(
			CartesianProductAttribute attr, Value value,
			SortedSet<String> requirementsIDs) {
		for (String reqID : requirementsIDs) {
			RequirementTraceability reqTrack = requirementsTrackings
					.get(reqID);
			if (reqTrack == null)
				continue;

			reqTrack.removeMappedAttributeValue(attr, value);
		}
	}

	/**
	 * After the records are updated, the value is also passed to the combinations holder through
	 * validateAndAddValue.
	 */
	public void updateAttributeValueRequirements(
			CartesianProductAttribute attr, Value value,
			SortedSet<String> addedReqs, SortedSet<String> removedReqs)
			throws ErrorMessageException {

		addAttributeValueRequirements(attr, value, addedReqs);
		removeAttributeValueFromRequirements(attr, value, removedReqs);
		valuesCombinationsWithRequirements.validateAndAddValue(attr, value);
	}

	/**
	 * Additions are applied before removals; an ID present in both sets therefore ends up unmapped
	 * from the restriction.
	 */
	public void updateRestrictionRequirements(CartesianProductRestriction res,
			SortedSet<String> addedReqs, SortedSet<String> removedReqs) {
		addRestrictionRequirements(res, addedReqs);
		removeRestrictionRequirements(res, removedReqs);
	}

	/**
	 * Creates missing records from the bare ID, as the attribute variant does.
	 */
	private void addRestrictionRequirements(CartesianProductRestriction res,
			SortedSet<String> reqs) {
		for (String reqID : reqs) {
			RequirementTraceability reqTrack = requirementsTrackings
					.get(reqID);
			if (reqTrack == null) {
				reqTrack = new RequirementTraceability(model, reqID);
				requirementsTrackings.put(reqID, reqTrack);
			}
			reqTrack.addMappedRestriction(res);
		}
	}

	private void removeRestrictionRequirements(CartesianProductRestriction res,
			SortedSet<String> reqs) {
		for (String reqID : reqs) {
			RequirementTraceability reqTrack = requirementsTrackings
					.get(reqID);
			if (reqTrack == null)
				continue;

			reqTrack.removeMappedRestriction(res);
		}
	}

	/**
	 * Maps the restriction to every ID in its current requirement set.
	 */
	public void addRestriction(CartesianProductRestriction rest) {
		addRestrictionRequirements(rest, rest.getRequirements());
	}

	/**
	 * Uses the restriction's current requirement set, so it has to run before that set is changed,
	 * or the old IDs stay mapped.
	 */
	public void removeRestriction(CartesianProductRestriction rest) {
		removeRestrictionRequirements(rest, rest.getRequirements());
	}

	/**
	 * Writes the value combinations first and then the requirements collection under the same
	 * model element.
	 */
	public void toXML(Element modelElem, Document modelDoc,
			RenameData renameData) {
		valuesCombinationsWithRequirements.toXML(modelElem, modelDoc,
				renameData);
		requirementsCollectionToXML(modelElem, modelDoc);
	}

	/**
	 * Writes nothing when there are no records. If any node throws DOMException, the method
	 * returns before the collection element is attached, so none of the collection is written.
	 */
	private void requirementsCollectionToXML(Element parentElem,
			Document modelDoc) {
		if (requirementsTrackings.isEmpty())
			return;

		Element reqColElem = modelDoc
				.createElement("requirements-collection");
		for (RequirementTraceability reqTrac : requirementsTrackings.values()) {
			RequirementNode reqNode = reqTrac.getRequirementNode();
			try {
				Element reqNodeElem = reqNode.toXML(modelDoc);
				reqColElem.appendChild(reqNodeElem);
			} catch (DOMException e) {
				e.printStackTrace();
				return;
			}
		}
		parentElem.appendChild(reqColElem);
	}

	/**
	 * Adds one requirement element with an ID attribute per ID, in the set's sorted order.
	 */
	public static void requirementsToXML(Element parentElem, Document modelDoc,
			SortedSet<String> reqs) {
		for (String reqID : reqs) {
			Element reqElem = modelDoc
					.createElement(RequirementsTraceability.REQ_TRACK_ELEMENT);
			reqElem.setAttribute(REQID_ATT, reqID);

			parentElem.appendChild(reqElem);
		}
	}

	/**
	 * Scans only direct children and matches the element name case-insensitively; the TreeSet
	 * sorts the IDs and drops duplicates.
	 */
	public static SortedSet<String> readRequirementsFromXMLElement(
			Element parentElem) {
		SortedSet<String> reqs = new TreeSet<String>();
		for (Node node = parentElem.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.getNodeName().equalsIgnoreCase(REQ_TRACK_ELEMENT)) {
				String reqID = ((Element) node).getAttribute(REQID_ATT);
				reqs.add(reqID);
			}
		}
		return reqs;
	}

	public RequirementsTraceabilityValuesCombinations getReqTraceabilityValueCombinations() {
		return this.valuesCombinationsWithRequirements;
	}

	public Status getStatus() {

		return status;
	}

	public Map<Status, List<String>> getProblems() {
		return valuesCombinationsWithRequirements.getProblems();
	}

	/**
	 * Status is only refreshed here, so getStatus reports the result of the last validate() call.
	 */
	public void validate() {
		valuesCombinationsWithRequirements.validate();
		status = valuesCombinationsWithRequirements.getStatus();
	}

	/**
	 * Unmaps the value from every record named in its own requirementsIDs, then drops it from the
	 * combinations holder.
	 */
	public void removeAttributeValue(CartesianProductAttribute attr,
			Value value) {
		removeAttributeValueFromRequirements(attr, value, value.requirementsIDs);
		valuesCombinationsWithRequirements.removeValue(attr, value);
	}

	/**
	 * Diffs the old and new ID sets of the changed combination: old {R1} and new {R1,R2} give
	 * added {R2} and removed {}. A one-attribute combination is treated as a value mapping, other
	 * sizes as combination mappings.
	 */
	@Override
	public void onReqTrackCombinationAddedOrChanged(
			List<String> attrSet, ValueCombination vc, SortedSet<String> oldRequirements) throws ErrorMessageException {
		ValueCombinationWithRequirements vcWithReqs = (ValueCombinationWithRequirements) vc;
		SortedSet<String> newRequirements = vcWithReqs.getRequirementsIDs();

		SortedSet<String> addedReqs = new TreeSet<String>();
		addedReqs.addAll(newRequirements);
		addedReqs.removeAll(oldRequirements);

		SortedSet<String> removedReqs = new TreeSet<String>();
		removedReqs.addAll(oldRequirements);
		removedReqs.removeAll(newRequirements);

		// A single-attribute combination maps its requirements onto the
		// attribute's value itself
		if (attrSet.size() == 1) {
			// Throws ErrorMessageException when the attribute is unknown or when vc.get(0) does
			// not resolve to a value of it.
			if (!model.getAttributesAndAuxVars().containsName(attrSet.get(0)))
				throw new ErrorMessageException("Attribute " + attrSet.get(0)
						+ " doesn't appear in attributes list");

			CartesianProductAttribute attr = model.getAttributesAndAuxVars()
					.getAttributeByName(attrSet.get(0));
			// The value is resolved through getValueOrRangePresentation, and the attribute's own
			// value requirements are set to the full new set before the records are diffed.
			Value val = attr.getValueOrRangePresentation(vc.get(0));
			if (val != null) {
				attr.updateValueRequirements(vc.get(0), newRequirements);
				addAttributeValueRequirements(attr, val, addedReqs);
				removeAttributeValueFromRequirements(attr, val, removedReqs);
				return;
			}
			throw new ErrorMessageException("Value " + vc.get(0)
					+ " was not defined for attribute " + attrSet.get(0));
		}
		addValueCombinationRequirements(attrSet, vc, addedReqs);
		removeValueCombinationFromRequirements(attrSet, vc, removedReqs);
	}

	/**
	 * Unknown IDs are skipped; records stay in the map.
	 */
	private void removeValueCombinationFromRequirements(
			List<String> attrSet, ValueCombination vc, SortedSet<String> reqs) {
		for (String reqID : reqs) {
			RequirementTraceability reqTrack = requirementsTrackings
					.get(reqID);
			if (reqTrack == null)
				continue;

			reqTrack.removeMappedValueCombination(attrSet, vc);
		}

	}

	/**
	 * Creates missing records from the bare ID before mapping the attribute list and combination
	 * to them.
	 */
	private void addValueCombinationRequirements(
			List<String> attrSet, ValueCombination vc, SortedSet<String> reqs) throws ErrorMessageException {
		for (String reqID : reqs) {
			RequirementTraceability reqTrack = requirementsTrackings
					.get(reqID);
			if (reqTrack == null) {
				reqTrack = new RequirementTraceability(model, reqID);
				requirementsTrackings.put(reqID, reqTrack);
			}
			reqTrack.addMappedValueCombination(attrSet, vc);
		}
	}

	/**
	 * attrs and vcList are parallel lists whose entries at the same index belong together. For a
	 * one-attribute combination, the value's requirements are set to an empty set and then every
	 * ID of the combination is unmapped from that value; other combinations are unmapped as
	 * combinations.
	 */
	@Override
	public void onReqTrackCombinationsRemoved(List<List<String>> attrs, List<ValueCombination> vcList) {
		for (int i = 0; i < attrs.size(); i++) {
		    List<String> attrSet = attrs.get(i);
		    ValueCombinationWithRequirements vc = (ValueCombinationWithRequirements)vcList.get(i);
			SortedSet<String> vcReqs = vc.getRequirementsIDs();
			if(attrSet.size() == 1) {
				CartesianProductAttribute attr = model.getAttributesAndAuxVars()
						.getAttributeByName(attrSet.get(0));
				Value val = attr.getValue(vc.get(0));
				SortedSet<String> emptyReqs = new TreeSet<String>();
				attr.updateValueRequirements(vc.get(0), emptyReqs);
				removeAttributeValueFromRequirements(attr, val, vcReqs);
			}
			else
				removeValueCombinationFromRequirements(attrSet, vc, vcReqs);
		}
	}

	/**
	 * Maps the value to each ID it already carries, then registers it with the combinations
	 * holder.
	 */
	public void addAttributeValueWithRequirements(
			CartesianProductAttribute attr, Value value) throws ErrorMessageException {
		addAttributeValueRequirements(attr, value, value.requirementsIDs);
		valuesCombinationsWithRequirements.validateAndAddValue(attr, value);
	}

	public boolean isEmpty() {
		return requirementsTrackings.isEmpty();
	}

	/**
	 * Returns one comma-joined string per task, in test-plan order, each built by
	 * getTaskCoveredRequirementsString.
	 */
	public List<String> computeRequirementsStrings(List<Task> testPlan) {
		List<String> tasksCoveredRequirements = new ArrayList<String>(testPlan.size());
		for (Task t : testPlan) {
			String coveredReqs = getTaskCoveredRequirementsString(t);
			tasksCoveredRequirements.add(coveredReqs);
		}
		return tasksCoveredRequirements;
	}

	/**
	 * Records without a RequirementNode are left out, so their IDs are missing from the map;
	 * getTaskCoveredRequirementsComplexityValue turns that into -1.
	 */
	private Map<String, Integer> buildReqToComplexityValueMap() {
		Map<String, Integer> reqToComplexityValueMap = new HashMap<>();
		for (RequirementTraceability reqTrac : requirementsTrackings.values()) {
			RequirementNode reqNode = reqTrac.getRequirementNode();
			if (reqNode != null) {
				int reqNodeComplexityValue = reqTrac.getRequirementNode().getComplexityValue();
				reqToComplexityValueMap.put(reqNode.toString(), reqNodeComplexityValue);
			}
		}
		return reqToComplexityValueMap;
	}

	/**
	 * Like the complexity map, this skips records with no node, and getTaskCoveredRequirementsRank
	 * returns -1 for a task covering such a record.
	 */
	private Map<String, Integer> buildReqToRankMap() {
		Map<String, Integer> reqToRankMap = new HashMap<>();
		for (RequirementTraceability reqTrac : requirementsTrackings.values()) {
			RequirementNode reqNode = reqTrac.getRequirementNode();
			if (reqNode != null) {
				int reqNodeRanking = reqNode.toRank();
				reqToRankMap.put(reqNode.toString(), reqNodeRanking);
			}
		}
		return reqToRankMap;
	}

	/**
	 * Returns null when there are no records. The rank map is built once and shared by every task.
	 */
	public List<Integer> computeRankings(List<Task> testPlan) {
		if (requirementsTrackings.isEmpty())
			return null;

		Map<String, Integer> reqToRankMap = buildReqToRankMap();

		List<Integer> tasksCoveredRequirementsRanking = new ArrayList<Integer>(testPlan.size());
		for (Task currTask : testPlan) {
			Integer rank = getTaskCoveredRequirementsRank(currTask, reqToRankMap);
			tasksCoveredRequirementsRanking.add(rank);
		}

		return tasksCoveredRequirementsRanking;
	}

	/**
	 * Each task's score is its highest covered complexity times the number of items it alone
	 * covers, e.g. complexity 3 and 4 uniquely covered gives 12; a complexity of -1 makes the
	 * score negative. The complexity map is rebuilt for every task.
	 */
	public List<Integer> computeScores(CombinatorialAlgorithmsInputProcessor inputProcessor, List<Task> testPlan, boolean isGoodPath) {

		List<Integer> tasksCoveredRequirementsScores = new ArrayList<Integer>(testPlan.size());
		for (Task currTask : testPlan) {
			int maxComplexityValue = getTaskCoveredRequirementsComplexityValue(currTask);
			int coveredNum = inputProcessor.getNumUniquelyCovered(currTask, testPlan, null, isGoodPath);
			tasksCoveredRequirementsScores.add(maxComplexityValue * coveredNum);
		}

		return tasksCoveredRequirementsScores;
	}

	/**
	 * Covered IDs are collected in a TreeSet, so the string is sorted and has no duplicates.
	 */
	public String getTaskCoveredRequirementsString(Task t) {
		SortedSet<String> coveredReqs = new TreeSet<String>();
		for (RequirementTraceability rt : requirementsTrackings.values()) {
			if (rt.isCoveredByTask(t)) {
				coveredReqs.add(rt.getRequirementID());
			}
		}
		return RequirementsTraceability.requirementsSetToString(coveredReqs);
	}

	/**
	 * Starts from the Simple complexity value, so a task covering nothing, or only lower values,
	 * gets that floor. Returns -1 at once if a covered record has no node in the map.
	 */
	public int getTaskCoveredRequirementsComplexityValue(Task t) {
		Map<String, Integer> reqToComplexityValueMap = buildReqToComplexityValueMap();

		Integer curComplexityValue;
		int max = Complexity.Simple.getValue();
		for (RequirementTraceability rt : requirementsTrackings.values()) {
			if (rt.isCoveredByTask(t)) {
				curComplexityValue = reqToComplexityValueMap.get(rt.getRequirementID());
				if (curComplexityValue != null) {
					if (max < curComplexityValue)
						max = curComplexityValue;
				} else {
					return -1;
				}
			}
		}
		return max;
	}

	/**
	 * Starts from the largest rank in the map and keeps the smallest covered one: ranks {A:2, B:5,
	 * C:7} with A and C covered gives 7, then 2. A task covering nothing gets the largest rank.
	 * The map must be non-empty for Collections.max.
	 */
	public Integer getTaskCoveredRequirementsRank(Task t, Map<String, Integer> reqToRankMap) {
		Integer curRanking;
		int min = Collections.max(reqToRankMap.values());
		for (RequirementTraceability rt : requirementsTrackings.values()) {
			if (rt.isCoveredByTask(t)) {
				curRanking = reqToRankMap.get(rt.getRequirementID());
				if (curRanking != null) {
					if (min > curRanking)
						min = curRanking;
				} else {
					return -1;
				}
			}
		}
		return min;
	}

	/**
	 * Unlike the string form, each list follows the record map's iteration order and is not
	 * sorted.
	 */
	public List<List<String>> computeRequirementsAsLists(List<Task> testPlan) {
		List<List<String>> tasksCoveredRequirements = new ArrayList<List<String>>(testPlan.size());
		for (Task t : testPlan) {
			List<String> coveredReqs = new ArrayList<String>();
			for (RequirementTraceability rt : requirementsTrackings.values()) {
				if (rt.isCoveredByTask(t)) {
					coveredReqs.add(rt.getRequirementID());
				}
			}
			tasksCoveredRequirements.add(coveredReqs);
		}
		return tasksCoveredRequirements;
	}

	/**
	 * Returns a new list, so callers can change it without touching the record map; the order is
	 * the map's iteration order.
	 */
	public List<String> getAllRequirementsIDs() {
		return new ArrayList<String>(requirementsTrackings.keySet());
	}

	public List<String> getNonAlwaysApplicableRequirementsIDs() {
		List<String> nonAAReqs = new ArrayList<String>();
		for (RequirementTraceability req : requirementsTrackings.values()) {
			if (!req.isAlwaysApplicable())
				nonAAReqs.add(req.getRequirementID());
		}
		return nonAAReqs;
	}

	/**
	 * A null plan is skipped and always-applicable requirements are ignored on both sides:
	 * non-always-applicable {R1,R2,R3} with only R2 covered gives [R1, R3].
	 */
	public List<String> computeRequirementsGaps( List<Task> goodPathTestPlan,  List<Task> badPathTestPlan) {
		Set<String> coveredReqs = new HashSet<String>();
		if (goodPathTestPlan != null) {
			for (Task t : goodPathTestPlan) {
				for (RequirementTraceability rt : requirementsTrackings.values()) {
					if (!rt.isAlwaysApplicable() && rt.isCoveredByTask(t))
						coveredReqs.add(rt.getRequirementID());
				}
			}
		}
		if (badPathTestPlan != null) {
			for (Task t : badPathTestPlan) {
				for (RequirementTraceability rt : requirementsTrackings.values()) {
					if (!rt.isAlwaysApplicable() && rt.isCoveredByTask(t))
						coveredReqs.add(rt.getRequirementID());
				}
			}
		}
		List<String> reqGaps = this.getNonAlwaysApplicableRequirementsIDs();
		reqGaps.removeAll(coveredReqs);

		return reqGaps;
	}

	/**
	 * Gaps are computed once here and fixed inside the exporter.
	 */
	public RequirementsGapsExporter getRequirementsGapsExporter( List<Task> goodPathTestPlan,  List<Task> badPathTestPlan) {
		return new RequirementsGapsExporter(model,
				this.computeRequirementsGaps(goodPathTestPlan, badPathTestPlan));
	}

	/**
	 * The HTML is built in the constructor, so later changes to the requirements do not show up in
	 * an exporter that already exists.
	 */
	public static class RequirementsGapsExporter extends AbstractExporter {
		private List<String> reqGaps;
		private String htmlData;

		public RequirementsGapsExporter(CartesianProductModel model,
				List<String> reqGaps) {
			super(model);
			this.reqGaps = reqGaps;
			htmlData = prepareHtml();
		}

		/**
		 * Numbers the gaps from 1 with non-breaking spaces around each number, or writes a single
		 * all-covered line when the list is empty.
		 */
		private String prepareHtml() {
			StringBuilder ret = new StringBuilder("<html>");
			if (!reqGaps.isEmpty()) {
				int i = 1;
				ret.append("<b>The following requirements are not "
						+ "covered by the test plan:</b><br><br>");
				for (String req : reqGaps) {
					ret.append("&nbsp;" + (i++) + ".&nbsp;");
					ret.append(req);
					ret.append("<br><br>");
				}
			} else
				ret.append("<b>All requirements are covered by the "
						+ "test plan</b>");
			ret.append("</html>");
			return ret.toString();
		}

		@Override
		public List<FormatType> getSupportedFormats() {
			return new ArrayList<FormatType>(Arrays.asList(FormatType.html));
		}

		/**
		 * Only html is written; any other format throws IllegalArgumentException after the output
		 * file has been opened. The writer is closed in finally whether or not the write fails.
		 */
		@Override
		public Path export(ExporterData data, FormatType format,
				String outputFileName) throws IOException, ErrorMessageException {
			File projOutFile = getOutputFileInProject(outputFileName);
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new FileWriter(projOutFile));

				switch (format) {
				case html:
					writer.write(htmlData);
					break;
				default:
					throw new IllegalArgumentException(
							"unsupported format: " + format);
				}
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
			return projOutFile.toPath();
		}

		@Override
		public ModelProjectArtifactType getExportedArtifactType() {
			return ModelProjectArtifactType.REQS_REPORTS;
		}
	}

	/**
	 * Looks the attribute up by newName, so the model must already carry the new name. Each mapped
	 * ID, on the attribute or on one of its values, must have a record, or an AssertionError is
	 * thrown. Combinations are renamed only when renameInModelParts is true.
	 */
	public void renameAttribute(String oldName, String newName,
			boolean renameInModelParts) {
		CartesianProductAttribute attr = model.getAttributesAndAuxVars()
				.getAttributeByName(newName);
		Set<String> mappedRequirements = attr.getRequirements();
		if (renameInModelParts)
			this.valuesCombinationsWithRequirements.renameAttribute(oldName,
					newName);
		RequirementTraceability reqTrack;
		for (String req : mappedRequirements) {
			reqTrack = requirementsTrackings.get(req);
			if (reqTrack == null)
				throw new AssertionError();
			reqTrack.renameAttribute(oldName, newName, renameInModelParts);
		}

		for (Value attrValue : attr.getValues()) {
			for (String req : attrValue.requirementsIDs) {
				reqTrack = requirementsTrackings.get(req);
				if (reqTrack == null)
					throw new AssertionError();
				reqTrack.renameAttribute(oldName, newName, renameInModelParts);
			}
		}
	}

	/**
	 * Every ID mapped to the attribute must have a record, or an AssertionError is thrown. Only
	 * values that carry requirements go through removeAttributeValue, which also drops them from
	 * the combinations holder.
	 */
	public void removeAttribute(CartesianProductAttribute attr) {
		RequirementTraceability reqTrack;
		for (String req : attr.getRequirements()) {
			reqTrack = requirementsTrackings.get(req);
			if (reqTrack == null)
				throw new AssertionError();
			reqTrack.removeAttribute(attr.name);
		}
		for (Value attrValue : attr.getValues()) {
			if (!attrValue.requirementsIDs.isEmpty())
				this.removeAttributeValue(attr, attrValue);
		}
	}

	/**
	 * Combinations are appended using the selection and rename maps. Records from the other
	 * instance are added by reference, and only for IDs not already present; existing records and
	 * their mappings win.
	 */
	public void append(
			RequirementsTraceability requirementsTraceabilityToAppend,
			Map<String, List<String>> selectedAttrsAndValues,
			Map<String, CartesianProductAttribute> renamedAttributes) {
		valuesCombinationsWithRequirements.append(requirementsTraceabilityToAppend.valuesCombinationsWithRequirements,
				selectedAttrsAndValues, renamedAttributes);
		RequirementTraceability reqTraceToAppend;
		String reqTraceToAppendID;
		for (Iterator<RequirementTraceability> it = requirementsTraceabilityToAppend.requirementsTrackings.values().iterator(); it
				.hasNext();) {
			reqTraceToAppend = it.next();
			reqTraceToAppendID = reqTraceToAppend.getRequirementID();
			if (!requirementsTrackings.containsKey(reqTraceToAppendID))
				requirementsTrackings.put(reqTraceToAppendID, reqTraceToAppend);
		}
	}

	/**
	 * Only the value combinations are merged; the record map is left unchanged.
	 */
	public void merge(
			RequirementsTraceability requirementsTraceabilityToMerge,
			Map<String, List<String>> selectedAttrsAndValues) {
		valuesCombinationsWithRequirements.merge(requirementsTraceabilityToMerge.valuesCombinationsWithRequirements, selectedAttrsAndValues);
	}

	/**
	 * Returns the sorted IDs, or a single NO_REQ_FILE_IMPORTED placeholder when there are no
	 * records.
	 */
	public List<String> getRequirementsList() {
		requirementsList.clear();
		if (!requirementsTrackings.isEmpty()) {
			for (RequirementTraceability reqTrace : requirementsTrackings
					.values()) {
				requirementsList.add(reqTrace.getRequirementID());
			}
		} else {
			requirementsList.add(AttributeRequirement.NO_REQ_FILE_IMPORTED
					.toString());
		}
		Collections.sort(requirementsList);
		return requirementsList;
	}

	/**
	 * Returns the live map, so changes made by callers change this object's state directly.
	 */
	public Map<String, RequirementTraceability> getRequirementsTracking() {
		return requirementsTrackings;
	}

	/**
	 * The model's mappings are cleared even when no record exists, and in that case null is
	 * returned without model.changed(). Otherwise the record's mappings are cleared and the ID is
	 * removed from every stored combination before the record leaves the map and is returned.
	 */
	public RequirementTraceability removeRequirement(
			String requirementFullName) {
		model.clearMappedRequirement(requirementFullName);
		if (requirementsTrackings.get(requirementFullName) == null)
			return null;

		requirementsTrackings.get(requirementFullName)
				.clearAllMappings();
		Map<List<String>, SortedSet<ValueCombination>> valCombs = valuesCombinationsWithRequirements
				.getValueCombinationsByAttrList();
		ValueCombinationWithRequirements vc;
		for (Map.Entry<List<String>, SortedSet<ValueCombination>> entry : valCombs
				.entrySet()) {
			for (Iterator<ValueCombination> combIter = entry.getValue()
					.iterator(); combIter.hasNext();) {
				vc = (ValueCombinationWithRequirements) combIter
						.next();
				vc.removeRequirement(requirementFullName);
			}
		}
		model.changed();
		RequirementTraceability ret = requirementsTrackings
				.remove(requirementFullName);
		return ret;
	}
}

/*
 * Reads a cartesian-product model from a database by way of a GUI dialog. prepare shows the dialog
 * and, when the user completes it, keeps the chosen attributes, value sets and mapping items in
 * fields that the getters return. Most other interface methods return null, false or empty
 * results. As a result, the data comes from the selected attributes, their values and one pairwise
 * coverage requirement. prepare must have returned true before getAttributes, getValues or
 * getCoverageRequirementsAttributesNames give anything but null.
 */
package com.ibm.focus.focusData.importers;

import com.ibm.focus.focusData.gui.DatabaseImporterGUI;
import com.ibm.focus.focusData.utils.Service;
import com.ibm.focus.importer.CartesianProductImporter;
import com.ibm.focus.importer.ImporterException;
import com.ibm.focus.importer.ImporterRestrictions;
import com.ibm.focus.importer.ModelInfo;
import com.ibm.focus.importer.TriggerData;
import com.ibm.focus.model.AttributeData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import model.ATCMappingWrapper;

public class DatabaseImporter implements CartesianProductImporter {

	/**
	 * These three fields are filled only by a successful prepare and stay null before that.
	 */
	private List<AttributeData> attributes;
	private List<SortedSet<String>> values;
	private List<ATCMappingWrapper.MappingItem> c2aMappings;
	public static final String NULLValName = "NULL";

	@Override
	public ModelInfo initAndGetModelInfo(File[] rootDirsOrFiles) {
		return null;
	}

	@Override
	public boolean prepare(File modelFile) throws ImporterException {

		DatabaseImporterGUI dbImporterGUI = new DatabaseImporterGUI(null);

		try {
			// When startImport returns false, prepare returns false without reading any
			// selections, so the fields keep their earlier values.
			if(!dbImporterGUI.startImport())
				return false;
		} catch (Service.ServiceException e1) {
			// Service errors from the dialog are wrapped so callers only have to handle
			// ImporterException.
			throw new ImporterException(e1);
		}
		// The selections are read only after startImport succeeds, so they reflect a completed
		// dialog.
		c2aMappings = dbImporterGUI.getC2AMappings();
		attributes = dbImporterGUI.getSelectedAttributes();
		values = dbImporterGUI.getSelectedValues();
		return true;
	}

	public List<ATCMappingWrapper.MappingItem> getC2AMappings(){
		return c2aMappings;
	}
	
	@Override
	public Set<String> getWarnings() {
		return null;
	}

	@Override
	public String getImporterDescription() {
		return "Database Importer";
	}

	@Override
	public void verifyCompatibleInput(File[] rootDirsOrFiles)
			throws ImporterException {
	}

	@Override
	public List<AttributeData> getAttributes() {
		return attributes;
	}

	@Override
	public List<SortedSet<String>> getValues() {
		return values;
	}

	@Override
	public Map<String, Set<String>> getValuesDependencies(int attrIndex) {
		return null;
	}

	@Override
	public Set<String> getNegativeValues(int attrIndex) {
		return null;
	}

	@Override
	public boolean isInputOutput() {
		return false;
	}

	@Override
	public ImporterRestrictions getRestrictions() {
		return null;
	}

	@Override
	public List<Integer> getCoverageRequirementsInteractionLevels() {
		ArrayList<Integer> levels = new ArrayList<>();
		// A single level of 2 asks for pairwise coverage. It pairs with the single attribute-name
		// list built below.
		levels.add(2);
		return levels;
	}

	@Override
	public List<List<String>> getCoverageRequirementsAttributesNames() {
		// Builds one requirement over every selected attribute, in selection order. For example,
		// attributes A, B and C give [[A, B, C]], covered at the level 2 set above. This iterates
		// attributes, so prepare must have filled it first.
		List<String> attributeNames = new ArrayList<>(attributes.size());
		for (AttributeData attrData : attributes)
			attributeNames.add(attrData.name);
		List<List<String>> coverageAttrNames = new ArrayList<>();
		coverageAttrNames.add(attributeNames);
		return coverageAttrNames;
	}
	
	@Override
	public Map<String, List<Integer>> getAttributesValuesWeights() {
		// Returns an empty map rather than null, meaning no value carries a weight.
		return Collections.emptyMap();
	}

	@Override
	public List<TriggerData> getTriggers() {
		return null;
	}

	@Override
	public boolean needInput() {
		return false;
	}
}

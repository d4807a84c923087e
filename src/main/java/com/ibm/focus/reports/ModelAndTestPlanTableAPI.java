package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.ValueCombinations;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Provides the data of 2-attribute tables: per pair of attributes
 * and per pair of values (getValuesTableData), with result data classes
 * for each.
 *
 */
public class ModelAndTestPlanTableAPI {
	private CartesianProductModel model;
	private CtdSolutionWrapper solution; //can be null in case there is no solution yet

	public static class AttributesPairData
	{
		public Double relevantLegalPercentage;
		public Double relevantCoveredPercentage;
		public boolean haveRelevantPairs;

		public AttributesPairData(Double relevantLegalPercentage,
				Double relevantCoveredPercentage,
				boolean haveRelevantPairs) {
			this.relevantLegalPercentage = relevantLegalPercentage;
			this.relevantCoveredPercentage = relevantCoveredPercentage;
			this.haveRelevantPairs = haveRelevantPairs;
		}

		@Override
		public String toString() {
			return "Legal: " + this.relevantLegalPercentage
					+ "% Covered: " + this.relevantCoveredPercentage
					+ "% haveRelevant? " + this.haveRelevantPairs;
		}
	}

	public static class ValuesPairData
	{
		public boolean isLegal;
		public boolean isCovered;
		public boolean isRelevantForPath; 

		public ValuesPairData(boolean isLegal, boolean isCovered, boolean isRelevantForPath) {
			this.isLegal = isLegal;
			this.isCovered = isCovered;
			this.isRelevantForPath = isRelevantForPath;
		}

		@Override
		public String toString() {
			return "Legal? " + isLegal + " Covered? " + isCovered + " Relevant? " + isRelevantForPath;
		}
	}


	public ModelAndTestPlanTableAPI(CartesianProductModel model, CtdSolutionWrapper solution) {
		this.model = model;
		this.solution = solution;
	}


	/**
	 * Return a 2-dim map, from Pair of attributes to the data of each pair.
	 * Only for pairs of attributes only! no more, not less.
	 * Every string is an attribute in the model.
	 * To get the name of an attribute by its index, use model's API.
	 * @param isForGoodPath
	 * @return
	 * @throws ErrorMessageException 
	 * @throws IOException 
	 */
	public Map<List<String>, AttributesPairData> getAttributesTableData(boolean isForGoodPath) throws IOException, ErrorMessageException {
		// Keys are ordered pairs with the lower model index first, so a reversed pair is not
		// found. Four attributes give 6 entries.
		Map<List<String>, AttributesPairData> tableData = new HashMap<>();

		int numAttrs = model.getAttributes().size();

		for (int i=0; i<numAttrs; i++) {
			String attr1Name = model.getAttributes().get(i).name;
			for (int j=i+1; j<numAttrs; j++) {
				String attr2Name = model.getAttributes().get(j).name;
				List<String> attrsPair = Arrays.asList(attr1Name, attr2Name);
				AttributesPairData pairData = calcAttributesPairData(i, j, attr1Name, attr2Name, isForGoodPath);
				tableData.put(attrsPair, pairData);
			}
		}

		return tableData;
	}

	//Returns a pair <LegalPercentage, CoveredPercentage> where each percentage is in [0,100]
	//may return <0.0, 0.0, false> as we might encounter pairs not relevant for path
	//at the 3rd index in result
	private AttributesPairData calcAttributesPairData(
			int attr1Index, int attr2Index,
			String attr1Name, String attr2Name, boolean isForGoodPath) throws IOException, ErrorMessageException {

		// A full report is built for every pair, so the cost grows with the square of the
		// attribute count.
		CartesianProductReport report = new CartesianProductReport(model, CartesianProductReport.ReportType.ALL,
				Arrays.asList(attr1Name, attr2Name), Collections.emptyList(), null);

		double totalRelevantPairs = 0.0;
		double numRelevantLegalPairs = 0.0;
		double numRelevantCoveredPairs = 0.0;

		// Without a solution, coverage is null and neither pairs count as legal. With 9 legal, 3
		// neither and 4 illegal pairs, the result is 12 / 16 * 100 = 75.0. A report with no pairs
		// gives 0/0, which is NaN.
		if (solution == null) {
			//No solution yet, return simple percentage of relevant pairs.
			//note that when solution is null, then every pair is relevant
			numRelevantLegalPairs = report.getLegalSize() + report.getNeitherSize();
			totalRelevantPairs = numRelevantLegalPairs + report.getIllegalSize();
			return new AttributesPairData(numRelevantLegalPairs / totalRelevantPairs * 100,
					null, true); //true - always have relevant pairs here
		}
		else {
			int[] attrIndicesArr = new int[] {attr1Index, attr2Index};
			
			//iterate over legal pairs.
			for (Task valuePair : report.getLegal()) {
				if (isRelevantPair(valuePair, attr1Index, attr2Index, isForGoodPath)) {
					totalRelevantPairs++;
					numRelevantLegalPairs++;

					if (solution.isCoveredInSolution(valuePair, attrIndicesArr, isForGoodPath)) {
						numRelevantCoveredPairs++;
					}
				}
			}
			//iterate over neither pairs.
			for (Task valuePair : report.getNeither()) {
				if (isRelevantPair(valuePair, attr1Index, attr2Index, isForGoodPath)) {
					totalRelevantPairs++;
					numRelevantLegalPairs++;

					if (solution.isCoveredInSolution(valuePair, attrIndicesArr,isForGoodPath)) {
						numRelevantCoveredPairs++;
					}
				}
			}
			//iterate over illegal pairs.
			for (Task valuePair : report.getIllegal()) {
				if (isRelevantPair(valuePair, attr1Index, attr2Index, isForGoodPath)) {
					totalRelevantPairs++;
				}
			}

			// Prevents 0/0 when no pair is relevant for the chosen path.
			if (totalRelevantPairs == 0) {
				// no pairs relevant for the path were found in the report
				return new AttributesPairData(0.0, 0.0, false);
			}

			Double legalPercent = numRelevantLegalPairs / totalRelevantPairs * 100;
			// If every relevant pair is illegal, none can be covered and this is 0.
			Double coveredPercent = numRelevantLegalPairs == 0 ? 0.0
					: numRelevantCoveredPairs / numRelevantLegalPairs * 100;
			return new AttributesPairData(legalPercent, coveredPercent, true);
		}
	}

	/**
	 * The report task holds only the two chosen values, at positions 0 and 1. Here i and j are
	 * their indices in the model.
	 */
	private boolean isRelevantPair(Task valuePair, int i, int j, boolean isForGoodPath) {
		List<Integer> attrsPairIndices = Arrays.asList(i, j);

		ValueCombinations.CombinationStatus status =
				model.getNegativeCombinations().checkValueCombination(
						Arrays.asList(
								valuePair.getValueAt(0),
								valuePair.getValueAt(1)
								),
						attrsPairIndices, null
				);

		// The good path keeps only pairs with status EMPTY; the bad path keeps only
		// SINGLE_COMBINATION. Any other status is relevant to neither path.
		if ( (isForGoodPath && status == ValueCombinations.CombinationStatus.EMPTY) //good path
				|| 	(!isForGoodPath && status == ValueCombinations.CombinationStatus.SINGLE_COMBINATION) //bad path
				) {
			return true;
		}
		return false;
	}

	/**
	 * Returns Map of values->legality/coverage to display.
	 * @param attr1Name
	 * @param attr2Name
	 * @param isForGoodPath
	 * @return
	 * @throws IOException
	 * @throws ErrorMessageException
	 */
	public Map<List<String>, ValuesPairData> getValuesTableData(String attr1Name, String attr2Name, boolean isForGoodPath)
			throws IOException, ErrorMessageException
	{
		Map<List<String>, ValuesPairData> tableData = new HashMap<>();

		CartesianProductReport report = new CartesianProductReport(model, CartesianProductReport.ReportType.ALL,
				Arrays.asList(attr1Name, attr2Name), Collections.emptyList(), null);

		int attr1Index = model.getAttributes().getNameIndex(attr1Name);
		int attr2Index = model.getAttributes().getNameIndex(attr2Name);
		int[] attrIndicesArr = new int[] {attr1Index, attr2Index};

		//iterate over legal pairs.
		for (Task valuePair : report.getLegal()) {
			boolean isCovered = false;
			if (solution != null) {
				isCovered = solution.isCoveredInSolution(valuePair, attrIndicesArr, isForGoodPath);
			}
			// Without a solution, every pair is relevant and none is covered.
			boolean pairRelevantForPath = solution == null ? true :
				isRelevantPair(valuePair, attr1Index, attr2Index, isForGoodPath);
			ValuesPairData pairData = new ValuesPairData(true, isCovered, pairRelevantForPath);
			tableData.put(Arrays.asList(valuePair.getValueAt(0), valuePair.getValueAt(1)), pairData);
		}
		//iterate over neither pairs.
		for (Task valuePair : report.getNeither()) {
			boolean isCovered = false;
			if (solution != null) {
				isCovered = solution.isCoveredInSolution(valuePair, attrIndicesArr,isForGoodPath);
			}
			boolean pairRelevantForPath = solution == null ? true :
				isRelevantPair(valuePair, attr1Index, attr2Index, isForGoodPath);
			ValuesPairData pairData = new ValuesPairData(true, isCovered, pairRelevantForPath);
			tableData.put(Arrays.asList(valuePair.getValueAt(0), valuePair.getValueAt(1)), pairData);
		}
		//iterate over illegal pairs.
		for (Task valuePair : report.getIllegal()) {
			boolean pairRelevantForPath = solution == null ? true :
				isRelevantPair(valuePair, attr1Index, attr2Index, isForGoodPath);
			ValuesPairData pairData = new ValuesPairData(false, false, pairRelevantForPath);
			tableData.put(Arrays.asList(valuePair.getValueAt(0), valuePair.getValueAt(1)), pairData);		
		}

		return tableData;
	}

}

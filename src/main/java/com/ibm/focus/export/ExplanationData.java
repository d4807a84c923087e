package com.ibm.focus.export;

import com.ibm.focus.model.tasks.EnhanceSelectTask;
import com.ibm.focus.reports.ExplainRemovedTestsReport;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Data for explaining what happened during test trimming/test minimization
 *
 */
public class ExplanationData extends ExporterData {
	/**
	 * Keyed by removed task, then by a task that covers it, mapping to a set of integers. Every
	 * field may be null.
	 */
	private HashMap<EnhanceSelectTask, HashMap<EnhanceSelectTask,Set<Integer>>> removedTestsExplanations = null;
	private ExplainRemovedTestsReport explainingRemovedTestsReport = null;
	private List<String> additionalAttributesNotInModel = null;
	/**
	 * This default is always overwritten, since the only constructor assigns every field.
	 */
	private boolean areAttributesOutsideModelInBeginning = true;
	private String testsFilesNames = null;
	
	/**
	 * @param removedTestsExplanations - explanations of each removed task: which test covers the removed tests and why
	 * @param explainingRedundantTestsReport - why the remaining tests have the enhanced select constraint that they have
	 * @param additionalAttributesNotInModel - a list of attributes that are a result from reading a trace file. 
	 * 											These do not belong to the model and might be in the beginning or end of tasks
	 * @param areAddionalAttributesInBeginning - whether the additional attributes are at the beginning of the tasks
	 * @param testFileName - name of the tests files that were read
	 */
	public ExplanationData(HashMap<EnhanceSelectTask, HashMap<EnhanceSelectTask, Set<Integer>>> removedTestsExplanations, 
			ExplainRemovedTestsReport explainingRedundantTestsReport,
			List<String> additionalAttributesNotInModel, boolean areAddionalAttributesInBeginning, String testFileName) {
		// Arguments are stored as given, without copies, so later changes by the caller show
		// through the getters.
		this.removedTestsExplanations = removedTestsExplanations;
		this.explainingRemovedTestsReport = explainingRedundantTestsReport;
		this.additionalAttributesNotInModel = additionalAttributesNotInModel;
		this.areAttributesOutsideModelInBeginning = areAddionalAttributesInBeginning;	
		this.testsFilesNames = testFileName;
	}
	
	/**
	 * Returns the stored map itself, so callers can change this object's data through it.
	 */
	public HashMap<EnhanceSelectTask, HashMap<EnhanceSelectTask, Set<Integer>>> getExplanations() {
		return removedTestsExplanations;
	}
	
	public ExplainRemovedTestsReport getExplainRedundantTestsReport() {
		return explainingRemovedTestsReport;
	}
	
	public List<String> getAttributesNotInModel() {
		return additionalAttributesNotInModel;
	}
	
	public boolean areAttributesOutsideModelInBeginning() {
		return areAttributesOutsideModelInBeginning;
	}
	
	public String getTestFileName() {
		return testsFilesNames;
	}
}

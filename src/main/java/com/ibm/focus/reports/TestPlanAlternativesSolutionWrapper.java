/*
 * Wraps a TestPlanAlternatives result, building at construction one solution wrapper for each
 * alternative the result actually computed: CTD from scratch, test selection, enhancement,
 * enhance-select and modify-enhance-select. Wrappers for alternatives that were not computed stay
 * null. Their getters expose them, and the two export-data methods gather each wrapper's
 * single-path data, once with true and once with false, into one TestPlanAlternativesExporterData,
 * using null for absent wrappers. Exporter lookup is passed straight to the wrapped result.
 */
package com.ibm.focus.reports;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.reports.TestPlanAlternatives.TestPlanAlternativesExporter;
import com.ibm.focus.reports.TestPlanAlternatives.TestPlanAlternativesExporterData;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedExportException;

import java.io.IOException;

public class TestPlanAlternativesSolutionWrapper
{
	/**
	 * Each wrapper field stays null unless initWrappers finds its alternative computed, so callers
	 * of the getters must expect null.
	 */
	private CtdSolutionWrapper ctdFromScratchWrapper = null; 
	private EnhanceSelectCtdSolutionWrapper testSelectionWrapper = null;
	private CtdSolutionWrapper enhancementWrapper = null;
	private EnhanceSelectCtdSolutionWrapper enhanceSelectWrapper = null;
	private EnhanceSelectCtdSolutionWrapper modifyEnhanceSelectWrapper = null;
	private TestPlanAlternatives solution;
	
	/**
	 * Wrappers are built eagerly, so IO and attribute-mismatch errors from their construction
	 * surface from this constructor.
	 */
	public TestPlanAlternativesSolutionWrapper(TestPlanAlternatives solution, boolean replaceWithConcreteValues) throws IOException, ErrorMessageException, DifferentAttributesEncounteredException
	{
		this.solution = solution;
		initWrappers(replaceWithConcreteValues);
	}
	
	private void initWrappers(boolean replaceWithConcreteValues) throws IOException, ErrorMessageException, DifferentAttributesEncounteredException
	{
		if (solution.getComputeCtd())
		{
			// Built from the result's solution and input plus the input processor shared by the
			// whole result.
			ctdFromScratchWrapper = new CtdSolutionWrapper(solution.getCtdResult().solution, solution.getCtdResult().input, replaceWithConcreteValues, solution.getInputProcessor());
		}
		
		if (solution.getComputeTestSelection())
		{
			// Unlike the other enhance-select wrappers, this one is built from the whole selection
			// result and takes no input processor here.
			testSelectionWrapper = new EnhanceSelectCtdSolutionWrapper(solution.getSelectionResult(), replaceWithConcreteValues);
		}
		
		if (solution.getComputeEnhancement())
		{
			enhancementWrapper = new CtdSolutionWrapper(solution.getEnhancementResult().solution, solution.getEnhancementResult().input, replaceWithConcreteValues, solution.getInputProcessor());
		}
		
		if (solution.getComputeEnhanceSelect())
		{
			// Receives both the result's own input processor and the shared one from the wrapped
			// result.
			enhanceSelectWrapper = new EnhanceSelectCtdSolutionWrapper(solution.getEnhanceSelectResult().solution, replaceWithConcreteValues, solution.getEnhanceSelectResult().inputProcessor, solution.getInputProcessor());
		}
		
		// No compute flag gates this wrapper. It is built when either modified count is positive,
		// e.g. counts 0 and 2 build it, while 0 and 0 leave it null. It uses the input processor
		// that includes modifications.
		if (solution.getNumModifiedInModifyEnhanceSelectResult(true) > 0 || solution.getNumModifiedInModifyEnhanceSelectResult(false) > 0)
		{
			modifyEnhanceSelectWrapper = new EnhanceSelectCtdSolutionWrapper(solution.getModifyEnhanceSelectResult().solution, replaceWithConcreteValues, solution.getModifyEnhanceSelectResult().inputProcessor, solution.getInputProcessorWithModify());
		}
	}
	
	public CtdSolutionWrapper getCtdFromScratchWrapper()
	{
		return ctdFromScratchWrapper;
	}
	
	public EnhanceSelectCtdSolutionWrapper getTestSelectionWrapper()
	{
		return testSelectionWrapper;
	}
	
	public CtdSolutionWrapper getEnhancementWrapper()
	{
		return enhancementWrapper;
	}
	
	public EnhanceSelectCtdSolutionWrapper getEnhanceSelectWrapper()
	{
		return enhanceSelectWrapper;
	}
	
	public EnhanceSelectCtdSolutionWrapper getModifyEnhanceSelectWrapper()
	{
		return modifyEnhanceSelectWrapper;
	}
	
	/**
	 * Ten arguments: the five wrappers in fixed order with true, then the same five with false.
	 * This order must match the parameter order of TestPlanAlternativesExporterData.
	 */
	public TestPlanAlternativesExporterData getExportData()
	{
		return new TestPlanAlternativesExporterData(
			ctdFromScratchWrapper != null ? ctdFromScratchWrapper.getSinglePathExportData(true): null,
			testSelectionWrapper != null ? testSelectionWrapper.getSinglePathExportData(true): null,
			enhancementWrapper != null ? enhancementWrapper.getSinglePathExportData(true): null,
			enhanceSelectWrapper != null ? enhanceSelectWrapper.getSinglePathExportData(true): null,
			modifyEnhanceSelectWrapper != null ? modifyEnhanceSelectWrapper.getSinglePathExportData(true): null,
			ctdFromScratchWrapper != null ? ctdFromScratchWrapper.getSinglePathExportData(false): null,
			testSelectionWrapper != null ? testSelectionWrapper.getSinglePathExportData(false): null,
			enhancementWrapper != null ? enhancementWrapper.getSinglePathExportData(false): null,
			enhanceSelectWrapper != null ? enhanceSelectWrapper.getSinglePathExportData(false): null,
			modifyEnhanceSelectWrapper != null ? modifyEnhanceSelectWrapper.getSinglePathExportData(false): null
		);
	}
	
	/**
	 * Same layout and null handling as getExportData, but each wrapper supplies its cucumber
	 * variant of the single-path data.
	 */
	public TestPlanAlternativesExporterData getCucumberExportData()
	{
		return new TestPlanAlternativesExporterData(
				ctdFromScratchWrapper != null ? ctdFromScratchWrapper.getSinglePathCucumberExportData(true): null,
				testSelectionWrapper != null ? testSelectionWrapper.getSinglePathCucumberExportData(true): null,
				enhancementWrapper != null ? enhancementWrapper.getSinglePathCucumberExportData(true): null,
				enhanceSelectWrapper != null ? enhanceSelectWrapper.getSinglePathCucumberExportData(true): null,
				modifyEnhanceSelectWrapper != null ? modifyEnhanceSelectWrapper.getSinglePathCucumberExportData(true): null,
				ctdFromScratchWrapper != null ? ctdFromScratchWrapper.getSinglePathCucumberExportData(false): null,
				testSelectionWrapper != null ? testSelectionWrapper.getSinglePathCucumberExportData(false): null,
				enhancementWrapper != null ? enhancementWrapper.getSinglePathCucumberExportData(false): null,
				enhanceSelectWrapper != null ? enhanceSelectWrapper.getSinglePathCucumberExportData(false): null,
				modifyEnhanceSelectWrapper != null ? modifyEnhanceSelectWrapper.getSinglePathCucumberExportData(false): null
			);
	}
	
	/**
	 * Delegates to the wrapped result and may throw LimitedExportException from there.
	 */
	public TestPlanAlternativesExporter getExporter(boolean isExportFeatures) throws LimitedExportException
	{
		return solution.getExporter(isExportFeatures);
	}
	
}

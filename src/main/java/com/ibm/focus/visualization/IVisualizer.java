/*
 * Visualizers receive properties, a Cartesian product model and a test plan through setters, and
 * createAndShow declares IOException and ErrorMessageException.
 */
package com.ibm.focus.visualization;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public interface IVisualizer {
	public void setProperties(Properties prop);
	public void setModel(CartesianProductModel model);
	
	/**
	 * The flag travels with the full plan and the chosen tests together.
	 */
	public void setTestPlan(CombinatorialAlgorithmsInputProcessor fullTestPlan, List<Task> tests, boolean includeRestrictedCombinations);

	public void createAndShow() throws IOException, ErrorMessageException;

	
}

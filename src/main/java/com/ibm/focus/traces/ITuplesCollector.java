package com.ibm.focus.traces;

import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.reports.CombinatorialAlgorithmsInputProcessor;

import java.util.Map;

/**
 * This is an interface used to collect tuples. 
 * Each reader implementation will collect the corresponding tuple type for each task according to
 * each implementation's task semantics. 
 *
 */
public interface ITuplesCollector {
	/**
	 * gets the collected tuples so far. 
	 * @return A mapping between tuples and the corresponding BDD.
	 * @param considerNegativeValues Whether negative combinations should be handled
	 */
	Map<CombinatorialAlgorithmsInputProcessor.CoverageAttributeTuple, BddJddWrapper.BDD> getTuples(boolean considerNegativeValues);
	/**
	 * Returns a BDD representing the full tasks in the tests. 
	 * @param considerNegativeValues Whether negative combinations should be handled
	 * @return
	 */
	BddJddWrapper.BDD getFullTasks(boolean considerNegativeValues);

}

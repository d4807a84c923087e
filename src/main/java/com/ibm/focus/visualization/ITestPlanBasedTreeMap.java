/*
 * Declares a subtype of IVisualizer; implementations gain no extra methods here.
 */
package com.ibm.focus.visualization;

public interface ITestPlanBasedTreeMap extends IVisualizer {
	
}

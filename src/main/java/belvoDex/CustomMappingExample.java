/*
 * Produces concrete values by joining the attribute, "::", the abstract value and a per-instance
 * call counter.
 */
package belvoDex;

import model.AbstractToConcreteMapping;

public class CustomMappingExample implements AbstractToConcreteMapping {
	/************************************************
	 * Interface implementation
	 ************************************************/
	int counter = 0;
	final static int N = 100;
	public String getConcreteValue(String modelName,
			String attribute, String abstactValue) {

		// Counter runs 1 through 101, then wraps back to 1.
		counter = counter <= N ? counter + 1 : 1;

		return attribute + "::" + abstactValue + counter;
	}
}

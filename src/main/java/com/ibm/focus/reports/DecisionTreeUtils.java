/*
 * Pairs each row's input values with an output label and gives each distinct label an index. Rows
 * read the enclosing instance's tables, so setOutputs may run after rows are created but must run
 * before output() or numOutputs() is called.
 */
package com.ibm.focus.reports;

import com.ibm.contest.shared.java5.focusutils.DrillDownUnit;

import java.util.HashMap;
import java.util.List;

class DecisionTreeUtils {
	HashMap< String, Integer > outputsToIndex = new HashMap<String, Integer>();
	String[] outputs;
	
	DecisionTreeUtils() {
		
	}
	
	DecisionTreeUtils(List<String> out) {
		setOutputs(out);
	}
	
	/**
	 * The index is the list position: ["Illegal", "Legal"] gives Legal the index 1.
	 */
	void setOutputs(List<String> out) {
		outputs = out.toArray(new String[out.size()]);
		
		for (int i = 0 ; i < out.size() ; i++) {
			outputsToIndex.put(out.get(i), i);
		}
	}

	InOutAttributes createInOut(List<String> in, String out) {
		return new InOutAttributes(in, out);
	}
	
	class InOutAttributes implements DrillDownUnit {
		List<String>     inputs;
		String          output;
		
		InOutAttributes(List<String> in, String out) {
			inputs          = in;
			output          = out;
		}
		
		@Override
		public String getAttrVal(int attr) {
			// attr is a position in this row's input list, not a model attribute index.
			return inputs.get(attr);
		}

		@Override
		public int numOutputs() {
			return outputs.length;
		}

		@Override
		public int output() {
			return outputsToIndex.get(output);
		}
		
		public DecisionTreeUtils getUtils() {
			return DecisionTreeUtils.this;
		}
	}
}

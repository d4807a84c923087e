package com.ibm.focus.model.cp;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.model.Attribute;

import java.util.List;
import java.util.Map;

import org.sat4j.core.VecInt;

/**
 * ModelValuesClause
 * 
 * Builds a SAT clause from model attribute values, using the binary
 * representation of each value.
 */

public class ModelValuesClause {
	/**
	 * The SAT clause.
	 */
	private VecInt clause;
	private CartesianProductModel model;
	
	/**
	 * The j-th task value belongs to the j-th attribute name. Each value is looked up by its
	 * string in the attribute's value set.
	 */
	public ModelValuesClause(CartesianProductModel model, List<String> attributes, Task task, boolean sign) {
		this.model = model;
		clause = new VecInt();
		for (int j = 0; j < attributes.size(); j++) {
			CartesianProductAttributes attrs = model.getAttributes();
			int attrIdx = attrs.getNameIndex(attributes.get(j));
			Attribute attribute = attrs.get(attrIdx);
			String attr = attribute.getName();
			add(sign, attr, task.getValueAt(j));
		}
	}
	
	ModelValuesClause(CartesianProductModel model) {
		this.model = model;
		clause = new VecInt();
	}
	
	ModelValuesClause(CartesianProductModel model, int[] attrIndices, List<Integer> values, boolean sign) {
		this.model = model;
		clause = new VecInt();
		for (int j = 0; j < attrIndices.length; j++) {
			int valIdx = values.get(j);
			int attrIdx = attrIndices[j];
			CartesianProductAttributes attrs = model.getAttributes();
			Attribute attribute = attrs.get(attrIdx);
			String attr = attribute.getName();
			// Values are indices into the attribute's set of values.
			String val = (String) attribute.getSetOfValues().get(valIdx);
			add(sign, attr, val);
		}
	}

	VecInt getClause() {
		return clause;
	}

	private void add(boolean sign, String attr, String val) {
		int attrIdx = model.getAttributes().getNameIndex(attr);
		CartesianProductAttribute attribute = model.getAttributes().get(attrIdx);
		// A value not found in the set gives -1, which is passed on unchecked to the binary
		// representation.
		int valIdx = attribute.getSetOfValues().indexOf(val);
		Map<Integer, Boolean> valBinRep = model.getBddPackage().getBinaryRepresentation(attr, valIdx);
		for (Map.Entry<Integer, Boolean> entry : valBinRep.entrySet()) {
			// Since SAT-4j expects literal indices to be > 0.
			int literalId = entry.getKey() + 1;
			// The actual requested assignment depends on whether this clause
			// is positive or a negative, and on each bit being encoded.
			int literalSign = (entry.getValue() ? 1 : -1) * (sign ? 1 : -1);
			// Example: bit variable 3 set to true in a positive clause gives literal 4. In a
			// negative clause it gives -4. A false bit with a negative clause gives +4.
			clause.push(literalId * literalSign);
		}
	}
}

/*
 * Builds a four-attribute model through the same calls the Attributes tab and its values dialog
 * make, saves the project, reopens it from disk and compares a text dump of the reopened model
 * with the expected state. The first test covers names, types, weighted and described values,
 * negative and don't-care values, a counter, reordering, and the NA, classifying and input/output
 * switches. The second test checks the name given to a repeated copy. setValues plays the dialog's
 * Ok, and dump prints one line per attribute plus a summary line.
 */
package com.ibm.focus.model;

import com.ibm.focus.AbstractTest;
import com.ibm.focus.model.Attribute.AttributeClass;
import com.ibm.focus.model.Attribute.AttributeType;
import com.ibm.focus.model.Attribute.CountedValue;
import com.ibm.focus.model.Attribute.IOType;
import com.ibm.focus.model.Attribute.Value;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Attributes tab and its values dialog, through the model calls their buttons make, ending with
 * File > Save and opening the project again.
 */
public class ModelScreenAttributesTest extends AbstractTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void testAttributeEditsAreSavedAndReadBack() throws Exception {
		File folder = new File(tmp.getRoot(), "shop");
		CartesianProductModelProject project = new CartesianProductModelProject(folder, "app", "func",
				Registry.getLicenseHandler(), TestingReportMode.TEST);
		CartesianProductModel model = project.getModel();
		CartesianProductAttributes attrs = model.getAttributesAndAuxVars();
		for (int i = 0; i < 4; i++) {
			model.addAttribute();
		}
		CartesianProductAttribute color = attrs.get(0);
		color.setName("color");
		// The first Value carries the description warm and weight 3, while navy and green get
		// weight 1, as the dump's red|warm|3, navy|neg|1 and green|dc|1 show.
		setValues(color, new Value("red", "warm", null, 3, null), new Value("navy", ""), new Value("green", ""));
		// Indexes 1 and 2 of the presentation values are navy and green, in the order passed to
		// setValues, so navy becomes negative and green a don't care.
		model.getNegativeCombinations().validateAndAddValue(color, color.getPresentationValues().get(1));
		model.getDontCares().validateAndAddValue(color, color.getPresentationValues().get(2));
		CartesianProductAttribute size = attrs.get(1);
		size.setName("size");
		size.setTypeWithValidation(AttributeType.INT);
		// The range text is kept as typed, so the dump expects "1 to 5 by 2 's" verbatim with
		// weight 2.
		setValues(size, new Value("1 to 5 by 2 's", "odd", null, 2, null), new Value("10", ""));
		CartesianProductAttribute express = attrs.get(2);
		express.setName("express");
		express.setTypeWithValidation(AttributeType.BOOLEAN);
		express.setIOType(IOType.OUTPUT);
		express.setAttrClass(AttributeClass.STATE_PRE_CONDITION);
		CartesianProductAttribute cnt = attrs.get(3);
		cnt.setName("cnt");
		cnt.setTypeWithValidation(AttributeType.COUNTER);
		// The null attribute makes a wildcard counted value, printed as * next to color=red.
		cnt.updateCountedValues(Arrays.asList(new CountedValue(color, "red"), new CountedValue(null, "true")), null,
				null, null);
		// Create a Copy, Delete Attribute, and Move Up to the top: the counter ends above what it counts
		model.deleteAttribute(attrs.addCopy(size));
		// Moves cnt one step at a time from index 3 to 0: past express at i = 3, past size at 2
		// and past color at 1, giving cnt, color, size, express.
		for (int i = 3; i > 0; i--) {
			model.moveUp(i, i);
		}
		model.setNotApplicableValue("green");
		model.setClassifyingAttributesEnabled(true, false);
		model.setInputOutput(true, false);
		project.save(false);

		CartesianProductModel reopened = new CartesianProductModelProject(folder, false, Registry.getLicenseHandler(),
				TestingReportMode.TEST).getModel();
		// The expected status is taken from the model before saving, so the status must survive
		// the round trip rather than match a fixed value.
		Assert.assertEquals("cnt COUNTER NONE NEITHER: color=red *=true\n"
				+ "color STRING NONE NEITHER: red|warm|3 navy|neg|1 green|dc|1\n"
				+ "size INT NONE NEITHER: 1 to 5 by 2 's|odd|2 10||1\n"
				+ "express BOOLEAN STATE_PRE_CONDITION OUTPUT: true||1 false||1\n"
				+ "NA=green classifying=true io=true status=" + model.getStatus(), dump(reopened));
	}

	/** Create a Copy of an attribute whose first copy was moved up above it: the new copy gets a name of its own. */
	@Test
	public void testCopyOfAttributeBelowItsCopy() throws Exception {
		CartesianProductModel model = new CartesianProductModelProject(new File(tmp.getRoot(), "shop"), "app", "func",
				Registry.getLicenseHandler(), TestingReportMode.TEST).getModel();
		CartesianProductAttributes attrs = model.getAttributesAndAuxVars();
		model.addAttribute();
		attrs.get(0).setName("size");
		attrs.addCopy(attrs.get(0));
		model.moveUp(1, 1);
		// After the move the first copy sits at index 0 and the original at 1, so copying the
		// original must skip the name the first copy holds.
		Assert.assertEquals("size_2", attrs.addCopy(attrs.get(1)).getName());
	}

	/** What the values dialog's Ok passes for values that are all new. */
	private static void setValues(CartesianProductAttribute attr, Value... values) throws Exception {
		// A mutable list of the varargs; the same list goes in as both of the first two arguments,
		// with two empty lists after them.
		List<Value> list = new ArrayList<>(Arrays.asList(values));
		attr.updateValuesFromPresentation(list, list, new ArrayList<Value>(), new ArrayList<Value>());
	}

	private static String dump(CartesianProductModel model) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (CartesianProductAttribute a : model.getAttributesAndAuxVars()) {
			sb.append(a.getName()).append(' ').append(a.getType().name()).append(' ').append(a.getAttrClass().name())
					.append(' ').append(a.getIOType().name()).append(':');
			if (a.isCounter()) {
				for (CountedValue cv : a.getCountedValuesWithWildcards()) {
					sb.append(' ').append(cv.getAttribute() == null ? "*" : cv.getAttribute().getName()).append('=')
							.append(cv.getValue());
				}
			} else {
				for (Value v : a.getPresentationValues()) {
					// A value that is both negative and don't care prints only neg, and the
					// description shows only when neither applies.
					String flag = model.getNegativeCombinations().containsValue(a, v) ? "neg"
							: model.getDontCares().containsValue(a, v) ? "dc" : v.description;
					sb.append(' ').append(v.value).append('|').append(flag).append('|').append(v.weight);
				}
			}
			sb.append('\n');
		}
		return sb.append("NA=").append(model.getNotApplicableValue()).append(" classifying=")
				.append(model.getClassifyingAttributesEnabled()).append(" io=").append(model.isInputOutput())
				.append(" status=").append(model.getStatus()).toString();
	}
}

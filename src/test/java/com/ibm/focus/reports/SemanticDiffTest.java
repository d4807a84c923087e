package com.ibm.focus.reports;

import static org.junit.Assert.assertEquals;

import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.trees.ValueTupleTreeData;
import com.ibm.focus.trees.ValueTupleTreeNode;
import com.ibm.focus.utils.Registry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Compare with Another Model: the shop model (Safari only on Mac) against shop2, which has a
 * fourth attribute lang and excludes Safari only on Linux and Chrome of size 2 on Mac.
 */
public class SemanticDiffTest extends AbstractReportsTest {

	@Test
	public void compareWithAnotherModel() throws Exception {
		CartesianProductModel current = open("shop").model;
		// the other model is loaded without a project, as the dialog does
		CartesianProductModel other = new CartesianProductModel(null, copyProject("shop2"), false,
				Registry.getLicenseHandler(), TestingReportMode.TEST);
		SemanticDiff diff = new SemanticDiff(current, other);

		assertEquals(Collections.emptyList(), diff.getAddedAttributes());
		assertEquals(Arrays.asList("lang"), diff.getRemovedAttributes());
		assertEquals(new TreeSet<String>(Arrays.asList("os", "browser", "size")), new TreeSet<String>(diff.getCommonAttributes()));
		assertEquals(1, diff.getNumAddedRestrictions());
		assertEquals(2, diff.getNumRemovedRestrictions());

		// Windows with Safari is excluded only in the current model, Mac, Chrome, 2 only in the other
		TreeSet<String> added = new TreeSet<String>();
		TreeSet<String> removed = new TreeSet<String>();
		collect(diff.getExcludesDiffOnCommonAttrs(), added, removed);
		assertEquals(new TreeSet<String>(Arrays.asList("[os, browser]=[Windows, Safari]")), added);
		assertEquals(new TreeSet<String>(Arrays.asList("[os, browser, size]=[Mac, Chrome, 2]")), removed);
	}

	private static void collect(ValueTupleTreeNode node, TreeSet<String> added, TreeSet<String> removed) {
		if (node instanceof ValueTupleTreeData.ValueTuple) {
			ValueTupleTreeData<?>.ValueTuple tuple = (ValueTupleTreeData<?>.ValueTuple) node;
			List<String> values = tuple.getCombination().getValues();
			String text = tuple.getAttributes() + "=" + values;
			if (tuple.willBeAdded()) {
				added.add(text);
			}
			if (tuple.willBeRemoved()) {
				removed.add(text);
			}
			return;
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			collect(node.getChild(i), added, removed);
		}
	}
}

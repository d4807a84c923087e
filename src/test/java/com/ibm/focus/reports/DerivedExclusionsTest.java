package com.ibm.focus.reports;

import static org.junit.Assert.assertEquals;

import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.cp.CartesianProductModel;

import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Derived Exclusions on the chain model: a1 needs b1 and b1 forbids c1, so the pair a1, c1 is
 * excluded although no single restriction excludes it.
 */
public class DerivedExclusionsTest extends AbstractReportsTest {

	@Test
	public void derivedExclusions() throws Exception {
		CartesianProductModel model = open("chain").model;
		DerivedExclusions report = new DerivedExclusions(model, model.getDefaultCoverageRequirements());

		assertEquals(1, report.getNumExclusions());
		List<String> attrs = Arrays.asList("A", "C");
		SortedSet<Exclusion> exclusions = report.getData().get(1).get(attrs);
		assertEquals(1, exclusions.size());
		Exclusion exclusion = exclusions.first();
		assertEquals(Arrays.asList("a1", "c1"), exclusion.getValues());
		TreeSet<String> names = new TreeSet<String>();
		for (Restriction r : exclusion.restrictions) {
			names.add(r.getName());
		}
		assertEquals(new TreeSet<String>(Arrays.asList("a1 needs b1", "b1 forbids c1")), names);
	}
}

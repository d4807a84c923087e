/*
 * JUnit tests that load small Cartesian product models from the negativeCombinations test data and
 * drive their NegativeCombinations list. testAddAndSaveNC adds single values, pairs and triples
 * and expects a lone range member to be refused. It checks the result with verifyNCState before
 * and after a save and reload, then removes every entry and checks that the empty list also
 * survives a reload. testNAREstrictionsForNC adds negative combinations, then marks values as not
 * applicable and checks restriction and illegal task counts after each step.
 */
package com.ibm.focus.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.contest.shared.files.FileUtil;
import com.ibm.focus.AbstractTest;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.NegativeCombinations;
import com.ibm.focus.model.cp.ValueCombinations;
import com.ibm.focus.model.cp.ValueCombinations.ValueCombination;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedVersionException;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

import org.junit.After;
import org.junit.Test;

public class NegativeCombinationsTest extends AbstractTest {
	/**
	 * Each model sits in its own subdirectory of this folder, in a file named after the model with
	 * a .model suffix.
	 */
	private static final String TEST_DIR = TESTS_DATA_DIR + "negativeCombinations";
	private static final String SIMPLE_MODEL_NAME = "simple";
	private static final String SIMPLE_NA_MODEL_NAME = "simple_na";

	private final File simpleModelDir = new File(TEST_DIR, SIMPLE_MODEL_NAME);
	private final File simpleModelFile = new File(simpleModelDir, SIMPLE_MODEL_NAME + ".model");

	private final File simpleNAModelDir = new File(TEST_DIR, SIMPLE_NA_MODEL_NAME);
	private final File simpleNAModelFile = new File(simpleNAModelDir, SIMPLE_NA_MODEL_NAME + ".model");


	/**
	 * Message fragments expected from ErrorMessageException when a single value inside a range is
	 * added to, or removed from, the negative list.
	 */
	private final String ERROR_RANGE = "Values that are part of a range cannot be marked as negative";
	private final String ERROR_RANGE2 = "Values that are part of a range cannot be marked as not negative";

	/**
	 * Target of the save in testAddAndSaveNC; tearDown deletes it after every test.
	 */
	private static final File OUTPUT_DIR = new File(TEST_DIR, "output");


	/**
	 * Test adding and removing value combinations to the negative list.
	 * @throws IOException
	 * @throws InvalidFileException
	 * @throws ErrorMessageException
	 * @throws LimitedVersionException
	 */
	@Test
	public void testAddAndSaveNC() throws IOException, InvalidFileException, LimitedVersionException, ErrorMessageException {

		// A freshly loaded simple model must start with no negative combinations.
		CartesianProductModel model = new CartesianProductModel(null, simpleModelFile, false, Registry.getLicenseHandler(), TestingReportMode.TEST);
		NegativeCombinations negativeCombinations = model.getNegativeCombinations();
		assertTrue(negativeCombinations.isEmpty());

		// Attributes are taken by position; verifyNCState expects these positions to carry the
		// names a0, a1 and a2.
		CartesianProductAttribute attr0 = model.getAttributes().get(0);
		CartesianProductAttribute attr1 = model.getAttributes().get(1);
		CartesianProductAttribute attr2 = model.getAttributes().get(2);
		CartesianProductAttribute attr3 = model.getAttributes().get(3);

		// add a single value, then try adding a value from a2's range
		negativeCombinations.addValue(attr0, "black");
		List<String> attrSet = new ArrayList<String>(1);
		List<String> values = new ArrayList<String>(1);
		attrSet.add(attr2.getName());
		// "10" is a member of "10 to 16 by 3 's", the range value of a2 used later in this test,
		// so adding it alone is expected to fail with ERROR_RANGE.
		values.add("10");
		try {
			negativeCombinations.validateAndAddValueCombination(attrSet , Collections.singletonList(new ValueCombinations.ValueCombination(values)));
		} catch (ErrorMessageException e) {
			assertTrue(e.getMessage().contains(ERROR_RANGE));
		}

		// add a single pair
		attrSet = new ArrayList<String>(2);
		attrSet.add(attr0.getName());
		attrSet.add(attr1.getName());
		values = new ArrayList<String>(2);
		values.add("white");
		values.add("false");
		ValueCombination vc = new ValueCombinations.ValueCombination(values);
		// Attribute names and values pair up by index, here a0 = white and a1 = false; marking a
		// combination negative adds no restriction.
		negativeCombinations.validateAndAddValueCombination(attrSet, Collections.singletonList(vc));
		assertTrue(model.getRestrictions().size() == 0);

		// add another single pair
		values.clear();
		values.add("green");
		values.add("false");
		vc = new ValueCombinations.ValueCombination(values);
		negativeCombinations.validateAndAddValueCombination(attrSet, Collections.singletonList(vc));

		// add a triple
		attrSet = new ArrayList<String>(3);
		attrSet.add(attr0.getName());
		attrSet.add(attr1.getName());
		attrSet.add(attr2.getName());
		values = new ArrayList<String>(3);
		values.add("white");
		values.add("true");
		values.add("0");
		vc = new ValueCombinations.ValueCombination(values);
		// A three-attribute combination goes into its own attribute set, separate from the pair
		// set above.
		negativeCombinations.validateAndAddValueCombination(attrSet, Collections.singletonList(vc));
		assertTrue(model.getRestrictions().size() == 0);

		// add a single
		negativeCombinations.addValue(attr3, "no");
		assertTrue(model.getRestrictions().size() == 0);
		assertTrue(model.getTasks().getIllegalTasks().size() == 0);

		// add a second triple
		values.clear();
		values.add("white");
		values.add("true");
		// The whole range value is accepted as one value of a combination, while the single member
		// "10" was refused earlier.
		values.add("10 to 16 by 3 's");
		vc = new ValueCombinations.ValueCombination(values);
		negativeCombinations.validateAndAddValueCombination(attrSet, Collections.singletonList(vc));
		assertTrue(model.getRestrictions().size() == 0);
		assertTrue(model.getTasks().getIllegalTasks().size() == 0);

		// Checked once in memory here and again after reload, so the same expectations cover both
		// the live model and the saved file.
		verifyNCState(model);

		//save load and check again
		assertTrue(OUTPUT_DIR .exists() || OUTPUT_DIR.mkdir());
		File outputFile = new File(OUTPUT_DIR, SIMPLE_MODEL_NAME + ".model");
		// Redirects the save to the output directory so the data model under the test data folder
		// is left untouched.
		model.setFile(outputFile);
		model.save(false);
		model = new CartesianProductModel(null, outputFile, false, Registry.getLicenseHandler(), TestingReportMode.TEST);

		verifyNCState(model);

		attr0 = model.getAttributes().get(0);
		attr1 = model.getAttributes().get(1);
		attr2 = model.getAttributes().get(2);
		attr3 = model.getAttributes().get(3);
		negativeCombinations = model.getNegativeCombinations();

		// validateAndRemoveValueCombinations takes parallel lists: attrs.get(i) names the
		// attributes for vcs.get(i).
		List<List<String>> attrs = new ArrayList<List<String>>(1);
		List<ValueCombination> vcs = new ArrayList<ValueCombination>(1);
		attrSet = new ArrayList<String>(1);
		attrSet.add(attr2.getName());
		values.clear();
		values.add("10");
		vc = new ValueCombinations.ValueCombination(values);
		attrs.add(attrSet);
		vcs.add(vc);
		try {
			// Removing the range member "10" on its own is expected to fail with ERROR_RANGE2.
			negativeCombinations.validateAndRemoveValueCombinations(attrs, vcs);
		} catch (ErrorMessageException e) {
			assertTrue(e.getMessage().contains(ERROR_RANGE2));
		}

		// remove all value combinations
		attrs.clear();
		vcs.clear();
		attrSet = new ArrayList<String>(1);
		attrSet.add(attr0.getName());
		values = new ArrayList<String>(1);
		values.add("black");
		vc = new ValueCombinations.ValueCombination(values);
		attrs.add(attrSet);
		vcs.add(vc);

		// add a single pair
		attrSet = new ArrayList<String>(2);
		values.clear();
		attrSet.add(attr0.getName());
		attrSet.add(attr1.getName());
		values.add("white");
		values.add("false");
		vc = new ValueCombinations.ValueCombination(values);
		attrs.add(attrSet);
		vcs.add(vc);

		// add another single pair
		values.clear();
		values.add("green");
		values.add("false");
		vc = new ValueCombinations.ValueCombination(values);
		// The same a0/a1 list object is appended a second time so that index 2 of attrs matches
		// the green/false combination.
		attrs.add(attrSet);
		vcs.add(vc);

		// add a triple
		attrSet = new ArrayList<String>(3);
		attrSet.add(attr0.getName());
		attrSet.add(attr1.getName());
		attrSet.add(attr2.getName());
		values.clear();
		values.add("white");
		values.add("true");
		values.add("0");
		vc = new ValueCombinations.ValueCombination(values);
		attrs.add(attrSet);
		vcs.add(vc);

		// add a second triple
		values.clear();
		values.add("white");
		values.add("true");
		values.add("10 to 16 by 3 's");
		vc = new ValueCombinations.ValueCombination(values);
		attrs.add(attrSet);
		vcs.add(vc);

		// add a single
		attrSet = new ArrayList<String>(1);
		attrSet.add(attr3.getName());
		values.clear();
		values.add("no");
		vc = new ValueCombinations.ValueCombination(values);
		attrs.add(attrSet);
		vcs.add(vc);

		// A single call removes all six entries, after which the list is empty and still no
		// restrictions exist.
		negativeCombinations.validateAndRemoveValueCombinations(attrs, vcs);
		assertTrue(negativeCombinations.isEmpty());
		assertTrue(model.getRestrictions().size() == 0);

		//save load and check again
		model.save(false);
		model = new CartesianProductModel(null, outputFile, false, Registry.getLicenseHandler(), TestingReportMode.TEST);
		assertTrue(model.getNegativeCombinations().isEmpty());
		assertTrue(model.getRestrictions().size() == 0);
	}

	/**
	 * Asserts the layout built by testAddAndSaveNC: a0 appears in three attribute sets (sizes 1, 2
	 * and 3), a1 in two (sizes 2 and 3) and a2 in one (size 3). Each name sits at the index
	 * matching its attribute's position. The a3 single "no" is not inspected here.
	 */
	private void verifyNCState(CartesianProductModel model) {
		NegativeCombinations negativeCombinations = model.getNegativeCombinations();
		assertFalse(negativeCombinations.isEmpty());
		CartesianProductAttribute attr0 = model.getAttributes().get(0);
		CartesianProductAttribute attr1 = model.getAttributes().get(1);
		CartesianProductAttribute attr2 = model.getAttributes().get(2);

		Collection<List<String>> attr0Sets = negativeCombinations.getAttrSetsIncludingAttr(attr0);
		// One set each of size 1 (black), 2 (a0, a1) and 3 (a0, a1, a2).
		assertEquals(attr0Sets.size(), 3);
		SortedSet<ValueCombination> vcs;
		boolean firstSetFound = false;
		boolean secondSetFound = false;
		boolean thirdSetFound = false;
		for (List<String> attr0Set : attr0Sets) {
			assertTrue(attr0Set.get(0).equals("a0"));
			// Each set is recognised by its size; any other size fails through the AssertionError
			// below.
			if (attr0Set.size() == 1) {
				firstSetFound = true;
				vcs = negativeCombinations.getValueCombinationsForAttrSet(attr0Set);
				assertEquals(vcs.size(), 1);
				for (ValueCombination vc : vcs) {
					assertTrue(vc.contains("black"));
				}
			} else if (attr0Set.size() == 2) {
				secondSetFound = true;
				vcs = negativeCombinations.getValueCombinationsForAttrSet(attr0Set);
				// Two pairs, white/false and green/false, were added for a0 and a1.
				assertEquals(vcs.size(), 2);
				for (ValueCombination vc : vcs) {
					assertTrue(vc.contains("white") || vc.contains("green"));
					assertFalse(vc.contains("black") || vc.contains("blue"));
				}
			} else if (attr0Set.size() == 3) {
				thirdSetFound = true;
				vcs = negativeCombinations.getValueCombinationsForAttrSet(attr0Set);
				// Two triples share white and true and differ only in the a2 value, 0 or the
				// range.
				assertEquals(vcs.size(), 2);
				for (ValueCombination vc : vcs) {
					assertTrue(vc.contains("white"));
					assertFalse(vc.contains("black") || vc.contains("blue") || vc.contains("green"));
				}
			} else {
				throw new AssertionError();
			}
		}
		// Every expected set must have been seen, not just the ones present.
		assertTrue(firstSetFound && secondSetFound && thirdSetFound);

		Collection<List<String>> attr1Sets = negativeCombinations.getAttrSetsIncludingAttr(attr1);
		assertEquals(attr1Sets.size(), 2);
		firstSetFound = false;
		secondSetFound = false;
		for (List<String> attr1Set : attr1Sets) {
			// a1 is the second attribute in every set that holds it, so index 1 is checked.
			assertTrue(attr1Set.get(1).equals("a1"));
			if (attr1Set.size() == 2) {
				firstSetFound = true;
				vcs = negativeCombinations.getValueCombinationsForAttrSet(attr1Set);
				assertEquals(vcs.size(), 2);
				for (ValueCombination vc : vcs) {
					assertTrue(vc.contains("false"));
					assertFalse(vc.contains("true"));
				}
			} else if (attr1Set.size() == 3) {
				secondSetFound = true;
				vcs = negativeCombinations.getValueCombinationsForAttrSet(attr1Set);
				assertEquals(vcs.size(), 2);
				for (ValueCombination vc : vcs) {
					assertFalse(vc.contains("false"));
					assertTrue(vc.contains("true"));
				}
			}
			else {
				throw new AssertionError();
			}
		}
		assertTrue(firstSetFound && secondSetFound);

		Collection<List<String>> attr2Sets = negativeCombinations.getAttrSetsIncludingAttr(attr2);
		assertEquals(attr2Sets.size(), 1);
		firstSetFound = false;
		for (List<String> attr2Set : attr2Sets) {
			// a2 only occurs in the triple set, at index 2.
			assertTrue(attr2Set.get(2).equals("a2"));
			if (attr2Set.size() == 3) {
				firstSetFound = true;
				vcs = negativeCombinations.getValueCombinationsForAttrSet(attr2Set);
				assertEquals(vcs.size(), 2);
				for (ValueCombination vc : vcs) {
					assertTrue(vc.contains("0") || vc.contains("10 to 16 by 3 's"));
				}
			}
			else {
				throw new AssertionError();
			}
		}
		assertTrue(firstSetFound);
	}

	/**
	 * Tests that the Restrictions and Illegal Tasks are created correctly.
	 * @throws IOException
	 * @throws InvalidFileException
	 * @throws ErrorMessageException
	 * @throws LimitedVersionException
	 */
	@Test
	public void testNAREstrictionsForNC() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException {
		// Uses the simple_na model, whose data the expected counts below depend on.
		CartesianProductModel model = new CartesianProductModel(null, simpleNAModelFile, false, Registry.getLicenseHandler(), TestingReportMode.TEST);
		NegativeCombinations negativeCombinations = model.getNegativeCombinations();
		assertTrue(negativeCombinations.isEmpty());

		CartesianProductAttribute attr0 = model.getAttributes().get(0);
		CartesianProductAttribute attr1 = model.getAttributes().get(1);
		CartesianProductAttribute attr2 = model.getAttributes().get(2);

		// add a single value of a0
		negativeCombinations.addValue(attr0, "black");
		List<String> attrSet = new ArrayList<String>(1);
		List<String> values = new ArrayList<String>(1);
		attrSet.add(attr2.getName());
		values.add("0");

		// add a single value of a2
		negativeCombinations.validateAndAddValueCombination(attrSet , Collections.singletonList(new ValueCombinations.ValueCombination(values)));
		assertTrue(model.getRestrictions().size() == 0);
		assertTrue(model.getTasks().getIllegalTasks().size() == 0);

		// add a single pair
		attrSet = new ArrayList<String>(2);
		attrSet.add(attr0.getName());
		attrSet.add(attr1.getName());
		values = new ArrayList<String>(2);
		values.add("white");
		values.add("false");
		ValueCombination vc = new ValueCombinations.ValueCombination(values);
		negativeCombinations.validateAndAddValueCombination(attrSet, Collections.singletonList(vc));
		assertTrue(model.getRestrictions().size() == 0);
		assertTrue(model.getTasks().getIllegalTasks().size() == 0);

		// change the "black" value to an NA value
		model.setNotApplicableValue("NA");
		// Marks a0 = black as making a3 not applicable; the restriction and illegal task counts
		// below are the values expected for this model's data.
		model.setNAAtrributes(Collections.singletonList("a0"), new ValueCombination(Collections.singletonList("black")), Collections.singletonList("a3"));

		assertTrue(model.getRestrictions().size() == 1);
		assertTrue(model.getTasks().getIllegalTasks().size() == 24);

		// change the "0" value to an NA value
		model.setNAAtrributes(Collections.singletonList("a2"), new ValueCombination(Collections.singletonList("0")), Arrays.asList("a0", "a3"));
		assertTrue(model.getRestrictions().size() == 3);
		assertTrue(model.getTasks().getIllegalTasks().size() == 48);
	}

	@After
	public void tearDown() {
		FileUtil.delete(OUTPUT_DIR);
	}
}

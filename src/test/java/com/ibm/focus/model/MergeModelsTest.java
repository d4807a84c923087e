/*
 * Exercises the two ways CartesianProductModel combines a second model into a first one. With
 * append, the expected results give clashing names a suffix such as a_1 or countFalses_1. With
 * merge, the expected results fold same-named attributes together and join their values and
 * ranges. Each test loads .model files from the mergeModels test data directory, combines them
 * through appendModels or mergeModels, and then inspects the shared model field, which those
 * helpers overwrite, so a test must call its helper before reading that field. The assertions
 * cover attribute order and values, ranges, restriction text, don't-care sets read by reflection,
 * counter contents, decoration triggers, and coverage requirements compared against stored
 * expected-result models.
 */
package com.ibm.focus.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.focus.AbstractTest;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.exceptions.ModelMergeException;
import com.ibm.focus.model.Attribute.CountedValue;
import com.ibm.focus.model.Attribute.Value;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CoverageRequirement;
import com.ibm.focus.model.cp.CoverageRequirements;
import com.ibm.focus.model.cp.CoverageRequirementsAlternatives;
import com.ibm.focus.model.cp.DontCareCombinations;
import com.ibm.focus.model.cp.NegativeCoverageRequirement;
import com.ibm.focus.model.cp.ValueCombinations;
import com.ibm.focus.model.cp.ValueCombinations.ValueCombination;
import com.ibm.focus.model.cp.decoration.Decoration;
import com.ibm.focus.model.cp.decoration.FreeTextTriggerCondition;
import com.ibm.focus.model.cp.decoration.StructuredTriggerCondition;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedVersionException;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Extends AbstractTest, which supplies TESTS_DATA_DIR and the initLicenseAndNoUsage call used in
 * setUp. Every fixture is read from files, so the names, values and counts expected by the
 * assertions are tied to the contents of those .model files.
 */
public class MergeModelsTest extends AbstractTest {

    /**
     * Base directory for every fixture; each file is opened as new File(TEST_DIR, name +
     * ".model"), so for example the constant below named original resolves to original.model in
     * this directory.
     */
    private static final String TEST_DIR = TESTS_DATA_DIR + "mergeModels";

    /**
     * Fixture base names: original and appended feed appendModels, merged1 and merged2 feed
     * mergeModels, and the two result names hold the expected coverage requirements that the
     * append and merge requirement tests compare against.
     */
    private static final String originalModel = "original";
    private static final String appendedModel = "appended";
    private static final String merge1Model = "merged1";
    private static final String merge2Model = "merged2";
    private static final String appendedResultModel = "modelAfterAppend";
    private static final String mergedResultModel = "modelAfterMerge";
    /**
     * Result of the last append or merge: the helpers store the first loaded model here and then
     * combine the second into it, so after the call it holds the combined model. JUnit 4 builds a
     * fresh test-class instance per test method, so the value never carries over between tests.
     */
    private CartesianProductModel model;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, ahead of any model construction; every model constructor in this
        // class is handed Registry.getLicenseHandler() as an argument.
        initLicenseAndNoUsage();
    }

    /**
     * A helper method that appends the appended model to the original model
     * with all options enabled.
     * 
     * @throws IOException
     * @throws InvalidFileException
     * @throws ErrorMessageException
     * @throws LimitedVersionException
     */
    private void appendModels() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException {
        // Eight flags, all set, and null in the last position, which the partial tests fill with a
        // map from attribute name to selected values; the same options are built in mergeModels,
        // testIllegalMerge and testAppendTheSameModelWithWildCardCounters.
        CartesianProductModel.AppendMergeModelOptions options = new CartesianProductModel.AppendMergeModelOptions(true,
                true, true, true, true, true, true, true, null);
        // Delegates so the default tests and testPartialAppend share one load-and-append path and
        // differ only in the options passed.
        appendModels(options);
    }

    /**
     * A helper method that appends the appended model to the original model
     * using the given options.
     * 
     * @throws IOException
     * @throws InvalidFileException
     * @throws ErrorMessageException
     * @throws LimitedVersionException
     */
    private void appendModels(CartesianProductModel.AppendMergeModelOptions options)
            throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException {

        // Both inputs are parsed from disk on every call, so each test starts from freshly read
        // models and nothing changed by an earlier append is seen again.
        File originalFile = new File(TEST_DIR, originalModel + ".model");
        File appendedFile = new File(TEST_DIR, appendedModel + ".model");

        // Only the first model is kept in the field, because the tests read their results from the
        // receiver of append; model2 serves only as the source and is dropped when this method
        // returns.
        model = new CartesianProductModel(null, originalFile, Registry.getLicenseHandler(), TestingReportMode.TEST);
        CartesianProductModel model2 = new CartesianProductModel(null, appendedFile,
                Registry.getLicenseHandler(), TestingReportMode.TEST);

        // After this call the tests read model's attributes, restrictions, don't cares, counters
        // and decoration; names such as a_1, b_111 and b_11 in those assertions show how clashes
        // with the appended model were resolved.
        model.append(model2, options);

    }
    
    /**
     * A helper method that merges the second model into the first one with
     * all options enabled.
     * 
     * @throws IOException
     * @throws InvalidFileException
     * @throws ErrorMessageException
     * @throws LimitedVersionException
     * @throws ModelMergeException
     */
    private void mergeModels() throws IOException, InvalidFileException, ErrorMessageException, ModelMergeException, LimitedVersionException {
        // Same flag set as appendModels, so the merge and append tests differ only in their
        // fixtures and in the call that combines the two models.
        CartesianProductModel.AppendMergeModelOptions options = new CartesianProductModel.AppendMergeModelOptions(true,
                true, true, true, true, true, true, true, null);
        mergeModels(options);
    }

    /**
     * A helper method that merges the second model into the first one using
     * the given options.
     * 
     * @throws IOException
     * @throws InvalidFileException
     * @throws ErrorMessageException
     * @throws LimitedVersionException
     * @throws ModelMergeException
     */
    private void mergeModels(CartesianProductModel.AppendMergeModelOptions options)
            throws IOException, InvalidFileException, ErrorMessageException, ModelMergeException, LimitedVersionException {

        // merged1.model is the target and merged2.model the source; testIllegalMerge reuses
        // merged1 as its target against the merged_w_exception files.
        File merge1File = new File(TEST_DIR, merge1Model + ".model");
        File merge2File = new File(TEST_DIR, merge2Model + ".model");

        // Only the receiver of merge is kept in the field. testMergeAttributes expects it to end
        // with 7 entries, one more (b11) than the 6 left by the selective merge in
        // testPartialMerge.
        model = new CartesianProductModel(null, merge1File, Registry.getLicenseHandler(), TestingReportMode.TEST);
        CartesianProductModel mergedModel = new CartesianProductModel(null, merge2File,
                Registry.getLicenseHandler(), TestingReportMode.TEST);

        // Unlike append, merge declares ModelMergeException, which testIllegalMerge provokes with
        // conflicting inputs and checks by message suffix.
        model.merge(mergedModel, options);

    }

    /**
     * Check that merging models with mismatching attributes reports the
     * expected error message
     */
    @SuppressWarnings("unused")
    @Test
    public void testIllegalMerge() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException {

        // Builds its own models instead of calling mergeModels, because each step pairs the same
        // merged1 target with a different conflicting source file.
        File merge1File = new File(TEST_DIR, merge1Model + ".model");
        File mergeExcepFile = new File(TEST_DIR, "merged_w_exception1.model");

        model = new CartesianProductModel(null, merge1File, Registry.getLicenseHandler(), TestingReportMode.TEST);
        CartesianProductModel mergedModel = new CartesianProductModel(null, mergeExcepFile,
                Registry.getLicenseHandler(), TestingReportMode.TEST);

        // Created once and reused for all five merge attempts below.
        CartesianProductModel.AppendMergeModelOptions options = new CartesianProductModel.AppendMergeModelOptions(true,
                true, true, true, true, true, true, true, null);

        // Each try block checks only the end of the exception message, so the text before that
        // suffix, such as the name of the conflicting attribute, can change without affecting the
        // test.
        try {
            // Check type mismatch
            model.merge(mergedModel, options);

        } catch (ModelMergeException e) {
            // Expected for merged_w_exception1.model, which is checked for a shared attribute
            // whose type differs between the two models.
            Assert.assertTrue(e.getMessage().endsWith("but different types were found in both models."));
        }

        // A new source model is loaded for each case, while the target in the model field is not
        // reloaded between attempts.
        mergeExcepFile = new File(TEST_DIR, "merged_w_exception2.model");
        mergedModel = new CartesianProductModel(null, mergeExcepFile, Registry.getLicenseHandler(),
                TestingReportMode.TEST);
        try {
            // Check attribute class mismatch
            model.merge(mergedModel, options);

        } catch (ModelMergeException e) {
            // Second case: the suffix names a class conflict rather than a type conflict, so each
            // fixture is tied to one specific message.
            Assert.assertTrue(e.getMessage().endsWith("but different classes were found in both models."));
        }

        mergeExcepFile = new File(TEST_DIR, "merged_w_exception3.model");
        mergedModel = new CartesianProductModel(null, mergeExcepFile, Registry.getLicenseHandler(),
                TestingReportMode.TEST);
        try {
            // Check Input vs. Output attribute mismatch
            model.merge(mergedModel, options);
            
        } catch (ModelMergeException e) {
            // Third case: the message reports a conflict between input and output attributes.
            Assert.assertTrue(e.getMessage().endsWith("but different I/O types were found in both models."));
        }
        
        mergeExcepFile = new File(TEST_DIR, "merged_w_exception4.model");
        mergedModel = new CartesianProductModel(null, mergeExcepFile, Registry.getLicenseHandler(),
                TestingReportMode.TEST);
        try {
            // Check negative values mismatch
            model.merge(mergedModel, options);
            
        } catch (ModelMergeException e) {
            // This suffix starts with '>', so it also pins the character that closes the text in
            // front of it.
            Assert.assertTrue(e.getMessage().endsWith("> but different negative values were found in both models."));
        }

        mergeExcepFile = new File(TEST_DIR, "merged_w_exception5.model");
        mergedModel = new CartesianProductModel(null, mergeExcepFile, Registry.getLicenseHandler(),
                TestingReportMode.TEST);
        try {
            // Check unsupported merge gap
            model.merge(mergedModel, options);
            
        } catch (ModelMergeException e) {
            // Last case: the message states that merge gaps greater than 1 are refused, so this
            // fixture must produce a gap above that limit.
            Assert.assertTrue(e.getMessage().endsWith("Merge gaps of more than 1 are currently not supported."));
        }
    }
    
    /**
     * Check that attributes of the result model are the expected
     */
    @Test
    public void testMergeAttributes() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException, ModelMergeException {

        // Uses the merge with all flags set. getAttributesAndAuxVars also returns auxiliary
        // entries such as the counters countFalses and wildCardCounter, which count toward the
        // total below.
        mergeModels();
        CartesianProductAttributes attributes = model.getAttributesAndAuxVars();

        // Seven entries; testPartialMerge expects the first six in the same order, so b11 at index
        // 6 is the entry that only the full merge adds.
        assertEquals(7, attributes.size());

        // checking names
        assertEquals("a", attributes.get(0).getName());
        assertEquals("b", attributes.get(1).getName());
        assertEquals("b1", attributes.get(2).getName());
        assertEquals("countFalses", attributes.get(3).getName());
        assertEquals("wildCardCounter", attributes.get(4).getName());
        assertEquals("regular", attributes.get(5).getName());
        assertEquals("b11", attributes.get(6).getName());

        // checking ranges' values. Should be merged according to the range scheme
        CartesianProductAttribute attrA = attributes.get(0);
        // getValues lists the individual values of every range in range order rather than numeric
        // order.
        List<Value> aValues = attrA.getValues();

        // Worked count: 16 = 5 values from 1 to 5 by 1, 5 from 11 to 15 by 1, 3 from 21 to 25 by 2
        // (21, 23, 25) and 3 from 6 to 10 by 2 (6, 8, 10), matching the range set asserted in
        // testMergeRanges.
        assertEquals(16, aValues.size());
        assertEquals("1", aValues.get(0).getValue());
        assertEquals("2", aValues.get(1).getValue());
        assertEquals("3", aValues.get(2).getValue());
        assertEquals("4", aValues.get(3).getValue());
        assertEquals("5", aValues.get(4).getValue());
        assertEquals("11", aValues.get(5).getValue());
        assertEquals("12", aValues.get(6).getValue());
        assertEquals("13", aValues.get(7).getValue());
        assertEquals("14", aValues.get(8).getValue());
        assertEquals("15", aValues.get(9).getValue());
        assertEquals("21", aValues.get(10).getValue());        
        assertEquals("23", aValues.get(11).getValue());
        assertEquals("25", aValues.get(12).getValue());
        // 6, 8 and 10 come after 25 because the 6 to 10 range is last in the range set, so these
        // indices follow range order, not the numeric order of the values.
        assertEquals("6", aValues.get(13).getValue());
        assertEquals("8", aValues.get(14).getValue());
        assertEquals("10", aValues.get(15).getValue());

        //checking regular (non-range) values. Should be merged
        CartesianProductAttribute attrB = attributes.get(1);
        List<Value> bValues = attrB.getValues();

        // Exactly two values, true then false, remain for b after the merge.
        assertEquals(2, bValues.size());
        assertEquals("true", bValues.get(0).getValue());
        assertEquals("false", bValues.get(1).getValue());

        //checking another regular attribute
        CartesianProductAttribute attrRegular = attributes.get(5);
        // Only the first six values of regular are checked; the list size is not asserted, so
        // extra trailing values would not fail this test.
        List<Value> regularValues = attrRegular.getValues();
        
        assertEquals("1", regularValues.get(0).getValue());
        assertEquals("2", regularValues.get(1).getValue());
        assertEquals("3", regularValues.get(2).getValue());
        assertEquals("a", regularValues.get(3).getValue());
        assertEquals("b", regularValues.get(4).getValue());
        assertEquals("c", regularValues.get(5).getValue()); //the order is important!!
    }
    
    /**
     * Check the range attributes are set the same as the expected
     */
    @Test
    public void testMergeRanges() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException, ModelMergeException {
        
        mergeModels();
        // Reads the first entry of getAttributes rather than getAttributesAndAuxVars; its range
        // set accounts for the 16 values of a checked in testMergeAttributes.
        CartesianProductAttribute a = model.getAttributes().get(0);
        // Each range prints as "start to end by step 's" in stored order; testPartialMerge passes
        // its selected ranges in exactly this string form.
        assertEquals("[1 to 5 by 1 's, 11 to 15 by 1 's, 21 to 25 by 2 's, 6 to 10 by 2 's]", a.getRangesSet().toString());
    }

    /**
     * Check that each of the restrictions were merged and changed
     */
    @Test
    public void testMergeRestrictions() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException, ModelMergeException {
        mergeModels();
        // Restrictions are compared by their expression text, so whitespace and operator spelling
        // in the fixture files matter.
        Restrictions restrictions = model.getRestrictions();
        
        // Five expressions in total; the last two mention b11, and testPartialMerge expects only
        // the first four of these.
        assertEquals("countFalses == 2 && !b", restrictions.get(0).getExpression());
        assertEquals("a==1 && b1", restrictions.get(1).getExpression());
        assertEquals("!b && !b1", restrictions.get(2).getExpression());
        assertEquals("a==2 && b11", restrictions.get(3).getExpression());
        assertEquals("b && b11", restrictions.get(4).getExpression());

    }

    /**
     * Check that each of the don't cares were merged and changed
     */
    @SuppressWarnings("unchecked")
    @Test
    public void testMergeDontCares() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException, 
    IllegalArgumentException, IllegalAccessException, ModelMergeException {
        mergeModels();

        // extract from the don't cares the value combination fields that are private and have no get
        // method. So we use reflection as a quick work around
        DontCareCombinations ds = model.getDontCares();
        // Both stay null unless the reflection loop below finds a field with a matching name, so a
        // renamed field fails at assertNotNull instead of at a cast.
        SortedMap<Integer, List<List<String>>> dontCareSetsBySize = null;
        Map<List<String>, SortedSet<ValueCombination>> dontCares = null;

        CartesianProductAttributes attributes = model.getAttributesAndAuxVars();

        // Only the fields declared on ValueCombinations are scanned, and Field.get then requires
        // ds to be an instance of that class, so the don't-care object is read through fields
        // declared there.
        Field[] fieldsVC = ValueCombinations.class.getDeclaredFields();
        // Scans every declared field; the two names are matched exactly, and any other field is
        // ignored.
        for (int i = 0; i < fieldsVC.length; i++) {

            if ("valueCombinationsBySize".equals(fieldsVC[i].getName())) {
                // setAccessible(true) lets the test read the private field; the unchecked casts
                // assume the generic types given in the declarations above.
                fieldsVC[i].setAccessible(true);
                dontCareSetsBySize = (SortedMap<Integer, List<List<String>>>) fieldsVC[i].get(ds);
            } else if ("valueCombinationsByAttrList".equals(fieldsVC[i].getName())) {
                fieldsVC[i].setAccessible(true);
                dontCares = (Map<List<String>, SortedSet<ValueCombination>>) fieldsVC[i].get(ds);
            }
        }

        // Names are read back from the result rather than written out, so the keys below follow
        // whatever names the merge assigned, for example index 6 is b11.
        String a = attributes.get(0).getName();
        String b = attributes.get(1).getName();
        String b1 = attributes.get(2).getName();
        String b11 = attributes.get(6).getName();

        // Check values saved by attrList
        assertNotNull(dontCares);
        assertNotNull(dontCareSetsBySize);

        // Keys are lists compared by List.equals, which looks at content and order, so [a, b] and
        // [b, a] are different keys; the ArrayList copies simply build keys equal to the stored
        // ones.
        assertTrue(dontCares.containsKey(new ArrayList<String>(Arrays.asList(b1))));
        assertTrue(dontCares.containsKey(new ArrayList<String>(Arrays.asList(a, b))));
        assertTrue(dontCares.containsKey(new ArrayList<String>(Arrays.asList(b11))));
        assertTrue(dontCares.containsKey(new ArrayList<String>(Arrays.asList(a, b, b11))));

        // Each value is a SortedSet of combinations printed with toString in the set's sort order,
        // so for [a, b] the three combinations [1, false], [3, true] and [4, false] must appear in
        // that order.
        assertEquals("[[true]]", dontCares.get(new ArrayList<String>(Arrays.asList(b1))).toString());
        assertEquals("[[false]]", dontCares.get(new ArrayList<String>(Arrays.asList(b11))).toString());
        assertEquals("[[1, false], [3, true], [4, false]]",
                dontCares.get(new ArrayList<String>(Arrays.asList(a, b))).toString());

        // Check values saved by size
        List<List<String>> oneDC = dontCareSetsBySize.get(1);
        // dontCareSetsBySize groups name lists by length: size 1 holds [b11] and [b1], size 2
        // holds [a, b], and size 3 holds [a, b, b11]. These are the same four lists as the keys
        // checked above.
        assertTrue(oneDC.contains(Arrays.asList(b11)));
        assertTrue(oneDC.contains(Arrays.asList(b1)));
        assertTrue(oneDC.size() == 2);

        List<List<String>> twoDC = dontCareSetsBySize.get(2);
        assertTrue(twoDC.contains(Arrays.asList(a, b)));
        assertTrue(twoDC.size() == 1);

        List<List<String>> threeDC = dontCareSetsBySize.get(3);
        assertTrue(threeDC.contains(Arrays.asList(a, b, b11)));
        assertTrue(threeDC.size() == 1);
    }


    /**
     * Check that attributes of the result model are the expected
     */
    @Test
    public void testAppendAttributes() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException {

        appendModels();
        CartesianProductAttributes attributes = model.getAttributesAndAuxVars();

        // Ten entries, against seven after the full merge: append keeps both models' entries side
        // by side, and the clashing names from appended.model carry suffixes such as a_1 and
        // countFalses_1.
        assertEquals(10, attributes.size());

        // checking names
        assertEquals("a", attributes.get(0).getName());
        assertEquals("b", attributes.get(1).getName());
        assertEquals("b_1", attributes.get(2).getName());
        // Indices 3 and 4 are asserted out of order here: countFalses is at 3 and countTrues at 4.
        assertEquals("countTrues", attributes.get(4).getName());
        assertEquals("countFalses", attributes.get(3).getName());
        assertEquals("wildCardCounter", attributes.get(5).getName());
        assertEquals("a_1", attributes.get(6).getName());
        // b_111 and b_11 are the renamed attributes from appended.model; the restrictions,
        // counters and decoration checks below refer to them by these names.
        assertEquals("b_111", attributes.get(7).getName());
        assertEquals("b_11", attributes.get(8).getName());
        assertEquals("countFalses_1", attributes.get(9).getName());

    }

    /**
     * Check that each of the restrictions were appended and changed
     */
    @Test
    public void testAppendRestrictions() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException {
        
        appendModels();
        Restrictions restrictions = model.getRestrictions();
        
        // The first three expressions use the names of original.model, and the last two use the
        // renamed a_1, b_111 and b_11.
        assertEquals("countTrues == 3 || !b", restrictions.get(0).getExpression());
        assertEquals("a || !b_1", restrictions.get(1).getExpression());
        assertEquals("b || b_1", restrictions.get(2).getExpression());
        assertEquals("a_1 || !b_111", restrictions.get(3).getExpression());
        assertEquals("b_111 || b_11", restrictions.get(4).getExpression());

    }

    /**
     * Check that each of the don't cares were appended and changed
     */
    @SuppressWarnings("unchecked")
    @Test
    public void testAppendDontCares() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException, 
    IllegalArgumentException, IllegalAccessException {
        appendModels();

        // extract from the don't cares the value combination fields that are private and have no get
        // method. So we use reflection as a quick work around
        DontCareCombinations ds = model.getDontCares();
        SortedMap<Integer, List<List<String>>> dontCareSetsBySize = null;
        Map<List<String>, SortedSet<ValueCombination>> dontCares = null;

        CartesianProductAttributes attributes = model.getAttributesAndAuxVars();

        // Same reflection lookup as testMergeDontCares, so both methods depend on the same two
        // field names in ValueCombinations.
        Field[] fieldsVC = ValueCombinations.class.getDeclaredFields();
        for (int i = 0; i < fieldsVC.length; i++) {

            if ("valueCombinationsBySize".equals(fieldsVC[i].getName())) {
                fieldsVC[i].setAccessible(true);
                dontCareSetsBySize = (SortedMap<Integer, List<List<String>>>) fieldsVC[i].get(ds);
            } else if ("valueCombinationsByAttrList".equals(fieldsVC[i].getName())) {
                fieldsVC[i].setAccessible(true);
                dontCares = (Map<List<String>, SortedSet<ValueCombination>>) fieldsVC[i].get(ds);
            }
        }

        CartesianProductAttribute a = attributes.get(0);
        CartesianProductAttribute b = attributes.get(1);
        CartesianProductAttribute b1 = attributes.get(2);
        CartesianProductAttribute a1 = attributes.get(6);
        CartesianProductAttribute b111 = attributes.get(7);
        CartesianProductAttribute b11 = attributes.get(8);

        // Check values saved by attrList
        assertNotNull(dontCares);
        assertNotNull(dontCareSetsBySize);

        assertTrue(dontCares.containsKey(new ArrayList<String>(Arrays.asList(b1.getName()))));
        assertTrue(dontCares.containsKey(new ArrayList<String>(Arrays.asList(a1.getName(), b111.getName()))));
        assertTrue(dontCares.containsKey(new ArrayList<String>(Arrays.asList(b11.getName()))));
        assertTrue(dontCares.containsKey(new ArrayList<String>(Arrays.asList(a.getName(), b.getName()))));
        // No key joins [a, b] with b_1, whereas the merge result has a three-name key [a, b, b11];
        // here the don't-care sets of the two models stay separate.
        assertFalse(dontCares.containsKey(new ArrayList<String>(Arrays.asList(a.getName(), b.getName(), b1.getName()))));

        assertEquals("[[true]]", dontCares.get(new ArrayList<String>(Arrays.asList(b1.getName()))).toString());
        // [a_1, b_111] holds the same single combination [true, false] as [a, b] below, carried
        // over under the renamed attributes.
        assertEquals("[[true, false]]", dontCares.get(new ArrayList<String>(Arrays.asList(a1.getName(), b111.getName()))).toString());
        assertEquals("[[false]]", dontCares.get(new ArrayList<String>(Arrays.asList(b11.getName()))).toString());
        assertEquals("[[true, false]]", dontCares.get(new ArrayList<String>(Arrays.asList(a.getName(), b.getName()))).toString());

        // Check values saved by size
        assertTrue("[[b_1], [b_11]]".equals(dontCareSetsBySize.get(1).toString())
                || "[[b_11], [b_1]]".equals(dontCareSetsBySize.get(1).toString()));
        // Like the size-1 check above, this accepts either order of the two lists in the group, so
        // only which lists are present is fixed.
        assertTrue("[[a_1, b_111], [a, b]]".equals(dontCareSetsBySize.get(2).toString())
                || "[[a, b], [a_1, b_111]]".equals(dontCareSetsBySize.get(2).toString()));
    }

    /**
     * Check counters' correctness.
     * 
     * @throws IOException
     * @throws InvalidFileException
     * @throws ErrorMessageException
     * @throws LimitedVersionException
     */
    @Test
    public void testAppendCounters() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException {

        appendModels();
        CartesianProductAttributes attributes = model.getAttributesAndAuxVars();

        // check the original counter - it counts {a, b, b_1}
        CartesianProductAttribute countFalses = attributes.get(3);
        // getCountedValues returns the counter's entries in order; the counter at index 3 still
        // refers to a, b and b_1 after the append.
        List<CountedValue> countedValues = attributes.getCountedValues(countFalses);

        assertEquals("a", countedValues.get(0).getAttribute().getName());
        assertEquals("b", countedValues.get(1).getAttribute().getName());
        assertEquals("b_1", countedValues.get(2).getAttribute().getName());

        // check the appended counter - it counts {a_1, b_111, b_11}
        CartesianProductAttribute countFalses1 = attributes.get(9);
        // The counter at index 9, countFalses_1, refers only to the renamed attributes a_1, b_111
        // and b_11.
        countedValues = attributes.getCountedValues(countFalses1);

        assertEquals("a_1", countedValues.get(0).getAttribute().getName());
        assertEquals("b_111", countedValues.get(1).getAttribute().getName());
        assertEquals("b_11", countedValues.get(2).getAttribute().getName());
    }

    /**
     * Test the case of appending a subset of the attribute values of a model
     * 
     * @throws IOException
     * @throws InvalidFileException
     * @throws ErrorMessageException
     * @throws LimitedVersionException
     */
    @SuppressWarnings("unused")
    @Test
    public void testPartialAppend() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException {

        // Maps an attribute name to the values chosen for the partial append; the same vals list
        // object is stored under both a and b.
        Map<String, List<String>> selected = new HashMap<String, List<String>>();
        List<String> vals = new ArrayList<String>();

        vals.add("true");
        vals.add("false");
        selected.put("a", vals);
        selected.put("b", vals);

        // Same eight flags as the default path, with the selection map in the last position
        // instead of null.
        CartesianProductModel.AppendMergeModelOptions options = new CartesianProductModel.AppendMergeModelOptions(true,
                true, true, true, true, true, true, true, selected);
        appendModels(options);

        // get the resulting model
        CartesianProductAttributes attributes = model.getAttributesAndAuxVars();

        // Eight entries, against ten for the full append: b_111 and countFalses_1 are absent, and
        // b_11 moves to index 7.
        assertEquals(8, attributes.size());

        // checking names
        assertEquals("a", attributes.get(0).getName());
        assertEquals("b", attributes.get(1).getName());
        assertEquals("b_1", attributes.get(2).getName());
        assertEquals("countTrues", attributes.get(4).getName());
        assertEquals("countFalses", attributes.get(3).getName());
        assertEquals("wildCardCounter", attributes.get(5).getName());
        assertEquals("a_1", attributes.get(6).getName());
        assertEquals("b_11", attributes.get(7).getName());

        // check restrictions have been appended and changed accordingly
        Restrictions restrictions = model.getRestrictions();
        // Still five restrictions; the last two read a_1 || !b_11 and b_11 || b_11, where the full
        // append gives a_1 || !b_111 and b_111 || b_11.
        assertEquals(5, restrictions.size());
        assertEquals("countTrues == 3 || !b", restrictions.get(0).getExpression());
        assertEquals("a || !b_1", restrictions.get(1).getExpression());
        assertEquals("b || b_1", restrictions.get(2).getExpression());
        assertEquals("a_1 || !b_11", restrictions.get(3).getExpression());
        assertEquals("b_11 || b_11", restrictions.get(4).getExpression());

        // check decoration
        Decoration decoration = model.getDecoration();
        // Five triggers, one fewer than the full append in testAppendDecoration, where index 3 is
        // a trigger on b_11 and the a_1 trigger sits at index 4.
        assertEquals(5, decoration.getNumberOfTriggers());
        // The casts assume that triggers 0, 1 and 3 hold structured conditions and triggers 2 and
        // 4 hold free-text ones; any other order in the result fails with ClassCastException.
        assertEquals("a", ((StructuredTriggerCondition) decoration.getTrigger(0).getTriggerCondition()).getAttrAt(0));
        assertEquals("b", ((StructuredTriggerCondition) decoration.getTrigger(1).getTriggerCondition()).getAttrAt(0));
        assertEquals("a_1", ((StructuredTriggerCondition) decoration.getTrigger(3).getTriggerCondition()).getAttrAt(0));
        // The template text embeds the attribute name, so the appended trigger's failure template
        // reads a_1 rather than a.
        assertEquals("Verify setup for <att_name = a>", decoration.getTrigger(0).getTemplate().toString());
        assertEquals("Verify failure for <att_name = a_1>", decoration.getTrigger(3).getTemplate().toString());
        assertEquals("(b ^ b_1) == true",
                ((FreeTextTriggerCondition) decoration.getTrigger(2).getTriggerCondition()).getExpression());
        assertEquals("(b_11 ^ b_11) == true",
                ((FreeTextTriggerCondition) decoration.getTrigger(4).getTriggerCondition()).getExpression());
        assertEquals("Check XOR", decoration.getTrigger(2).getTemplate().toString());
        assertEquals("Check xor", decoration.getTrigger(4).getTemplate().toString());

    }


    /**
     * Test the case of merging a subset of the attribute values of a model
     * 
     * @throws IOException
     * @throws InvalidFileException
     * @throws ErrorMessageException
     * @throws LimitedVersionException
     * @throws ModelMergeException
     */
    @SuppressWarnings("unused")
    @Test
    public void testPartialMerge() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException, ModelMergeException {

        Map<String, List<String>> selected = new HashMap<String, List<String>>();
        List<String> vals1 = new ArrayList<String>();
        List<String> vals2 = new ArrayList<String>();

        // vals1 selects three ranges of a in the string form printed by getRangesSet, and vals2
        // selects three plain values of regular.
        vals1.add("2 to 5 by 1 's");
        vals1.add("6 to 10 by 2 's");
        vals1.add("12 to 14 by 1 's");
        selected.put("a", vals1);
        
        vals2.add("a");
        vals2.add("b");
        vals2.add("c");
        selected.put("regular", vals2);

        CartesianProductModel.AppendMergeModelOptions options = new CartesianProductModel.AppendMergeModelOptions(true,
                true, true, true, true, true, true, true, selected);
        mergeModels(options);

        // get the resulting model
        CartesianProductAttributes attributes = model.getAttributesAndAuxVars();

        // Six entries, against seven after the full merge; b11 is not present when this selection
        // is given.
        assertEquals(6, attributes.size());

        // checking names
        assertEquals("a", attributes.get(0).getName());
        assertEquals("b", attributes.get(1).getName());
        assertEquals("b1", attributes.get(2).getName());
        assertEquals("countFalses", attributes.get(3).getName());
        assertEquals("wildCardCounter", attributes.get(4).getName());
        assertEquals("regular", attributes.get(5).getName());

        // check restrictions have been merged and changed accordingly
        Restrictions restrictions = model.getRestrictions();
        // Four restrictions; b && b11, the fifth in the full merge, is absent, while a==2 && b11
        // is still expected at index 3.
        assertEquals(4, restrictions.size());
        assertEquals("countFalses == 2 && !b", restrictions.get(0).getExpression());
        assertEquals("a==1 && b1", restrictions.get(1).getExpression());
        assertEquals("!b && !b1", restrictions.get(2).getExpression());
        assertEquals("a==2 && b11", restrictions.get(3).getExpression());
        
        // check don't-cares have been handled accordingly
        assertEquals(3, model.getDontCares().getAttributeNamesSets().size());

        
        // check decoration
        Decoration decoration = model.getDecoration();
        // Four triggers, against the full merge in testMergeDecoration, which also has the (b ^
        // b11) free-text trigger at index 4. The don't-care check above likewise expects three
        // name sets, where the full merge has four keys.
        assertEquals(4, decoration.getNumberOfTriggers());
        assertEquals("a", ((StructuredTriggerCondition) decoration.getTrigger(0).getTriggerCondition()).getAttrAt(0));
        assertEquals("b", ((StructuredTriggerCondition) decoration.getTrigger(1).getTriggerCondition()).getAttrAt(0));
        assertEquals("a", ((StructuredTriggerCondition) decoration.getTrigger(3).getTriggerCondition()).getAttrAt(0));
        assertEquals("Verify setup for <att_name = a>", decoration.getTrigger(0).getTemplate().toString());
        assertEquals("Verify failure for <att_name = a>", decoration.getTrigger(3).getTemplate().toString());
        assertEquals("(b ^ b1) == true",
                ((FreeTextTriggerCondition) decoration.getTrigger(2).getTriggerCondition()).getExpression());
        assertEquals("Check XOR", decoration.getTrigger(2).getTemplate().toString());
        // Trigger 1's template is plain text with no attribute placeholder, unlike the templates
        // of triggers 0 and 3.
        assertEquals("Verify failure", decoration.getTrigger(1).getTemplate().toString());

    }

    
    /**
     * Check counters' correctness, including the wildCardCounters.
     * 
     * @throws IOException
     * @throws InvalidFileException
     * @throws ErrorMessageException
     * @throws LimitedVersionException
     * @throws ModelMergeException
     */
    @Test
    public void testMergeCounters() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException, ModelMergeException {

        mergeModels();
        CartesianProductAttributes attributes = model.getAttributesAndAuxVars();

        //original counter in the model. Checks counters merge
        CartesianProductAttribute counter = attributes.get(3);
        // Four entries, with b at both position 0 and position 3, so a counter's list can name the
        // same attribute more than once; index 3 is countFalses in the merge result.
        List<CountedValue> countedValues = attributes.getCountedValues(counter);

        assertEquals("b", countedValues.get(0).getAttribute().getName());
        assertEquals("b1", countedValues.get(1).getAttribute().getName());
        assertEquals("b11", countedValues.get(2).getAttribute().getName());
        assertEquals("b", countedValues.get(3).getAttribute().getName());

        //original wildCardCounter in the model.
        CartesianProductAttribute wildCardCounter = attributes.get(4);
        // The wildCardCounter at index 4 shares its first three entries with countFalses but ends
        // with a instead of b.
        countedValues = attributes.getCountedValues(wildCardCounter);

        assertEquals("b", countedValues.get(0).getAttribute().getName());
        assertEquals("b1", countedValues.get(1).getAttribute().getName());
        assertEquals("b11", countedValues.get(2).getAttribute().getName());
        assertEquals("a", countedValues.get(3).getAttribute().getName());
    }


    /**
     * Check the wildCardCounter appending - to make sure that it is supported.
     * The original wildCardCounter in the model counts {a, b, b_1} and should
     * have {a_1, b_111, b_11} appended.
     * 
     * @throws IOException
     * @throws InvalidFileException
     * @throws ErrorMessageException
     * @throws LimitedVersionException
     */
    @Test
    public void testAppendWildCardCounters() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException {

        appendModels();
        CartesianProductAttributes attributes = model.getAttributesAndAuxVars();

        //original wildCardCounter in the model.
        CartesianProductAttribute wildCardCounter = attributes.get(5);
        List<CountedValue> countedValues = attributes.getCountedValues(wildCardCounter);

        // Six entries: a, b and b_1 from original.model, then a_1, b_111 and b_11 from
        // appended.model, in that order.
        assertEquals(6, countedValues.size());

        assertEquals("a", countedValues.get(0).getAttribute().getName());
        assertEquals("b", countedValues.get(1).getAttribute().getName());
        assertEquals("b_1", countedValues.get(2).getAttribute().getName());
        assertEquals("a_1", countedValues.get(3).getAttribute().getName());
        assertEquals("b_111", countedValues.get(4).getAttribute().getName());
        assertEquals("b_11", countedValues.get(5).getAttribute().getName());
    }

    /**
     * Check the wildCardCounter appending - to make sure that cases of auxiliary
     * variable dependencies are supported. Test case: the original model is 
     * appended to itself - in this setup, the original wildCardCounter that counts
     * {a, b, b_1} should have the auxiliary variable b_1 appended, i.e. results 
     * in a wildCardCounter that counts {a, b, b_1, a_1, b_11, b_1_1}.
     * 
     * @throws IOException
     * @throws InvalidFileException
     * @throws ErrorMessageException
     * @throws LimitedVersionException
     */
    @Test
    public void testAppendTheSameModelWithWildCardCounters() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException {

        // Both File objects name original.model, but two separate models are parsed, so append
        // receives a source object distinct from its receiver.
        File originalFile = new File(TEST_DIR, originalModel + ".model");
        File appendedFile = new File(TEST_DIR, originalModel + ".model");

        model = new CartesianProductModel(null, originalFile, Registry.getLicenseHandler(), TestingReportMode.TEST);
        CartesianProductModel model2 = new CartesianProductModel(null, appendedFile,
                Registry.getLicenseHandler(), TestingReportMode.TEST);

        CartesianProductModel.AppendMergeModelOptions options = new CartesianProductModel.AppendMergeModelOptions(true,
                true, true, true, true, true, true, true, null);
        // The model is appended to a second copy of itself: the assertions expect a, b and b_1
        // from the second copy to become a_1, b_11 and b_1_1.
        model.append(model2, options);

        CartesianProductAttributes attributes = model.getAttributesAndAuxVars();

        //original wildCardCounter in the model.
        CartesianProductAttribute wildCardCounter = attributes.get(5);
        List<CountedValue> countedValues = attributes.getCountedValues(wildCardCounter);

        assertEquals(6, countedValues.size());

        assertEquals("a", countedValues.get(0).getAttribute().getName());
        assertEquals("b", countedValues.get(1).getAttribute().getName());
        assertEquals("b_1", countedValues.get(2).getAttribute().getName());
        assertEquals("a_1", countedValues.get(3).getAttribute().getName());
        assertEquals("b_11", countedValues.get(4).getAttribute().getName());
        assertEquals("b_1_1", countedValues.get(5).getAttribute().getName());
    }

  
    /**
     * Check the decoration appending - to make sure attribute, trigger and template 
     * names have been set accordingly
     * 
     * @throws IOException
     * @throws InvalidFileException
     * @throws ErrorMessageException
     * @throws LimitedVersionException
     */
    @Test
    public void testAppendDecoration() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException {

        appendModels();

        // check decoration
        Decoration decoration = model.getDecoration();

        // Indices run up to 5: structured triggers on a, b, b_11 and a_1 are at 0, 1, 3 and 4, and
        // free-text triggers are at 2 and 5.
        assertEquals("a", ((StructuredTriggerCondition) decoration.getTrigger(0).getTriggerCondition()).getAttrAt(0));
        assertEquals("b", ((StructuredTriggerCondition) decoration.getTrigger(1).getTriggerCondition()).getAttrAt(0));
        assertEquals("b_11", ((StructuredTriggerCondition) decoration.getTrigger(3).getTriggerCondition()).getAttrAt(0));
        assertEquals("a_1", ((StructuredTriggerCondition) decoration.getTrigger(4).getTriggerCondition()).getAttrAt(0));
        assertEquals("Verify setup for <att_name = a>", decoration.getTrigger(0).getTemplate().toString());
        assertEquals("Verify failure for <att_name = a_1>", decoration.getTrigger(4).getTemplate().toString());
        assertEquals("(b ^ b_1) == true",
                ((FreeTextTriggerCondition) decoration.getTrigger(2).getTriggerCondition()).getExpression());
        assertEquals("(b_111 ^ b_11) == true",
                ((FreeTextTriggerCondition) decoration.getTrigger(5).getTriggerCondition()).getExpression());
        assertEquals("Check XOR", decoration.getTrigger(2).getTemplate().toString());
        assertEquals("Check xor", decoration.getTrigger(5).getTemplate().toString());

    }

    /**
     * Check the decoration merge - to make sure models have been merged accordingly
     * 
     * @throws IOException
     * @throws InvalidFileException
     * @throws ErrorMessageException
     * @throws LimitedVersionException
     * @throws ModelMergeException
     */
    @Test
    public void testMergeDecoration() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionException, ModelMergeException {

        mergeModels();

        // check decoration
        Decoration decoration = model.getDecoration();

        // Trigger 3 is again a structured trigger on a, with no renamed copy, because merge keeps
        // shared names; trigger 4's free-text condition uses b and b11.
        assertEquals("a", ((StructuredTriggerCondition) decoration.getTrigger(0).getTriggerCondition()).getAttrAt(0));
        assertEquals("b", ((StructuredTriggerCondition) decoration.getTrigger(1).getTriggerCondition()).getAttrAt(0));
        assertEquals("a", ((StructuredTriggerCondition) decoration.getTrigger(3).getTriggerCondition()).getAttrAt(0));
        assertEquals("Verify setup for <att_name = a>", decoration.getTrigger(0).getTemplate().toString());
        assertEquals("Verify failure for <att_name = a>", decoration.getTrigger(3).getTemplate().toString());
        assertEquals("(b ^ b1) == true",
                ((FreeTextTriggerCondition) decoration.getTrigger(2).getTriggerCondition()).getExpression());
        assertEquals("(b ^ b11) == true",
                ((FreeTextTriggerCondition) decoration.getTrigger(4).getTriggerCondition()).getExpression());
        assertEquals("Check XOR", decoration.getTrigger(2).getTemplate().toString());
        assertEquals("Check xor", decoration.getTrigger(4).getTemplate().toString());
    }

    
    @Test
    public void testAppendCoverageRequirements() throws IOException, InvalidFileException, ErrorMessageException,
            LimitedVersionException {
        appendModels();
        // The expected coverage requirements come from a stored result model and are compared
        // through the helper methods below, not through equals on the requirement collections.
        File appendedResFile = new File(TEST_DIR, appendedResultModel + ".model");
        CartesianProductModel expectedAppendResultModel = new CartesianProductModel(null, appendedResFile,
                Registry.getLicenseHandler(), TestingReportMode.TEST);

        // Both positive and negative alternatives must match; each check walks the alternatives,
        // then the requirement sets, then the single requirements, and stops at the first
        // difference.
        assertTrue(coverageReqsAlternativesAreEqual(model.getCoverageRequirementsAlternatives(),
                expectedAppendResultModel.getCoverageRequirementsAlternatives()));
        assertTrue(coverageReqsAlternativesAreEqual(model.getNegativeCoverageRequirementsAlternatives(),
                expectedAppendResultModel.getNegativeCoverageRequirementsAlternatives()));
    }
    
    @Test
    public void testMergeCoverageRequirements() throws IOException, InvalidFileException, ErrorMessageException,
            LimitedVersionException, ModelMergeException {
        mergeModels();
        // Same comparison as the append variant, against modelAfterMerge.model as the expected
        // result.
        File mergedResFile = new File(TEST_DIR, mergedResultModel + ".model");
        CartesianProductModel expectedMergeResultModel = new CartesianProductModel(null, mergedResFile,
                Registry.getLicenseHandler(), TestingReportMode.TEST);

        assertTrue(coverageReqsAlternativesAreEqual(model.getCoverageRequirementsAlternatives(),
                expectedMergeResultModel.getCoverageRequirementsAlternatives()));
        assertTrue(coverageReqsAlternativesAreEqual(model.getNegativeCoverageRequirementsAlternatives(),
                expectedMergeResultModel.getNegativeCoverageRequirementsAlternatives()));
    }

    private boolean coverageReqsAlternativesAreEqual(CoverageRequirementsAlternatives actual,
            CoverageRequirementsAlternatives expected) {
        // Sizes are compared first so that the index loop never calls expected.get past its end;
        // the comparison is positional, so the same alternatives in a different order count as
        // unequal.
        if (actual.size() != expected.size()) {
            return false;
        }

        for (int i = 0; i < actual.size(); i++) {
            if (!coverageRequirementsAreEqual(actual.get(i), expected.get(i))) {
                return false;
            }
        }

        return true;
    }

    private boolean coverageRequirementsAreEqual(CoverageRequirements actual, CoverageRequirements expected) {
        // Name and description are compared by calling equals on actual's values, so actual must
        // return a non-null name and description; a size mismatch returns false before the loop
        // indexes expected.
        if (!(actual.getName().equals(expected.getName())
                && actual.getDescription().equals(expected.getDescription())) || actual.size() != expected.size()) {
            return false;
        }

        for (int i = 0; i < actual.size(); i++) {
            if (!coverageRequirementEqual(actual.get(i), expected.get(i))) {
                return false;
            }
        }

        return true;
    }

    private boolean coverageRequirementEqual(CoverageRequirement actual, CoverageRequirement expected) {
        // Goals are compared with !=, and the names then with equals.
        if (actual.getCoverageGoal() != expected.getCoverageGoal()) {
            return false;
        }

        if (!actual.getNames().equals(expected.getNames())) {
            return false;
        }

        // check the negative requirement
        if (actual instanceof NegativeCoverageRequirement) {
            // Reached only when actual is negative: expected must be negative too, and its
            // combinations in goal must be equal to actual's by equals.
            if (!(expected instanceof NegativeCoverageRequirement)) {
                return false;
            }

            if (!((NegativeCoverageRequirement) actual).getCombinationsInGoal()
                    .equals(((NegativeCoverageRequirement) expected).getCombinationsInGoal())) {
                return false;
            }
        }

        return true;
    }
}

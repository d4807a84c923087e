/*
 * Checks that a ranged value survives a save and reload of a Cartesian product model. The test
 * builds a one-attribute model holding a range from 1 to 11 by 2, a string value and a plain
 * number, and marks only the range in the negative combinations. It checks that state, saves,
 * reopens the same file and checks it again with the same helper. tearDown deletes the model file
 * after each test so that runs don't share it.
 */
package com.ibm.focus.model;

import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.files.FileUtil;
import com.ibm.focus.AbstractTest;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RangesTest extends AbstractTest {

    private static final String TEST_DIR = TESTS_DATA_DIR + "ranges";

    // Model names and paths
    private static final String RANGES_MODEL_NAME = "ranges";

    private final File modelFile = new File(TEST_DIR, RANGES_MODEL_NAME + ".model");

    private static final String RANGED_ATTR_NAME = "rangedAttr";
    private static final String RANGED_ATTR_VALUE = "1 to 11 by 2 's";
    private static final String NON_RANGED_ATTR_VALUE = "12";
    private static final String STRING_ATTR_VALUE = "notANumber";

    private static final String RANGED_ATTR_VALUE_DESC = "a ranged attribute value";
    private static final String NON_RANGED_ATTR_VALUE_DESC = "a non ranged attribute value";
    private static final String STRING_ATTR_VALUE_DESC = "a string attribute value";

    @Before
    public void setUp() throws LimitationException, LimitedVersionExceptions.LicenseExpiredException,
            LimitedVersionExceptions.InternalLicenseException, LimitedVersionExceptions.ClientNetworkLicenseException {
        initLicenseAndNoUsage();
    }

    @Test
    public void testAddingAndSavingARange() throws IOException, InvalidFileException, ErrorMessageException,
            LimitedVersionExceptions.LimitedVersionException {

        // create the model

        CartesianProductModel model = new CartesianProductModel(null, modelFile, true, Registry.getLicenseHandler(),
                TestingReportMode.TEST);
        model.addAttribute();
        // The newly added attribute is the model's only one, at index 0.
        CartesianProductAttribute attr = model.getAttributes().get(0);
        attr.setName(RANGED_ATTR_NAME);
        // The range runs from 1 to 11 with a step of 2; verifyAttrState expects it to show as
        // RANGED_ATTR_VALUE.
        RangeValue range = new RangeValue("1", "11", "2", RANGED_ATTR_VALUE_DESC,
                Attribute.Value.DEFAULT_WEIGHT.toString(), "");
        attr.addRangedValue(range, true);
        // put it in negative combinations
        model.getNegativeCombinations().addValue(attr, range.present());
        attr.addValue(
                new Attribute.Value(STRING_ATTR_VALUE, STRING_ATTR_VALUE_DESC, null, Attribute.Value.DEFAULT_WEIGHT, null));
        attr.addValue(
                new Attribute.Value(NON_RANGED_ATTR_VALUE, NON_RANGED_ATTR_VALUE_DESC, null, Attribute.Value.DEFAULT_WEIGHT, null));

        // The state is checked before saving, so a failure after the reload points at persistence
        // rather than at building the model.
        verifyAttrState(model, model.getAttributes().get(0));

        // save and reopen

        model.save(false);

        // A fresh model is read from the saved file, and the attribute must come back as the only
        // one.
        model = new CartesianProductModel(null, modelFile, false, Registry.getLicenseHandler(),
                TestingReportMode.TEST);
        Assert.assertTrue(model.getAttributes().size() == 1);

        verifyAttrState(model, model.getAttributes().get(0));
    }

    void verifyAttrState(CartesianProductModel model, CartesianProductAttribute attr) throws ErrorMessageException {
        // verify state

        Assert.assertTrue(attr.getName().equals(RANGED_ATTR_NAME));

        // The whole range counts as one presentation value, so the count is 3 and not one entry
        // per number the range covers.
        Assert.assertTrue(attr.getPresentationValues().size() == 3);

        // Presentation order follows insertion order: the range first, then the string value, then
        // the plain number.
        Assert.assertTrue(attr.getPresentationValues().get(0).getValue().equals(RANGED_ATTR_VALUE));
        Assert.assertTrue(attr.getPresentationValues().get(0).getDescription().equals(RANGED_ATTR_VALUE_DESC));
        Assert.assertTrue(model.getNegativeCombinations().containsValue(attr, attr.getPresentationValues().get(0)));

        Assert.assertTrue(attr.getPresentationValues().get(1).getValue().equals(STRING_ATTR_VALUE));
        Assert.assertTrue(attr.getPresentationValues().get(1).getDescription().equals(STRING_ATTR_VALUE_DESC));
        // Only the range was added to the negative combinations, so neither of the other two
        // values may be found there.
        Assert.assertTrue(!model.getNegativeCombinations().containsValue(attr, attr.getPresentationValues().get(1)));

        Assert.assertTrue(attr.getPresentationValues().get(2).getValue().equals(NON_RANGED_ATTR_VALUE));
        Assert.assertTrue(attr.getPresentationValues().get(2).getDescription().equals(NON_RANGED_ATTR_VALUE_DESC));
        Assert.assertTrue(!model.getNegativeCombinations().containsValue(attr, attr.getPresentationValues().get(2)));
    }

    @After
    public void tearDown() {
        FileUtil.delete(modelFile);
    }

}

package com.ibm.focus.model.cp.decoration;

import com.ibm.focus.model.cp.CartesianProductModel;

/**
 * This class represents the test case name as a FreeStyle Decoration
 */
public class TestCaseNameDecoration extends FreeStyleDecoration {

    /**
     * The decoration name
     */
    public static final String TCNAME_DECORATION = "testCaseName";

    /**
     * Build the Decoration object
     * @param decoration_name the name of the decoration
     * @param model the model to which this decoration belongs
     */
    public TestCaseNameDecoration(CartesianProductModel model, String decoration_name) {
        super(model,decoration_name);
    }

    /**
     * Return the decoration type
     */
    @Override
    public DecorationType getDecorationType() {
        // Reports TCNAME so this decoration can be told apart from other free-style decorations.
        return DecorationType.TCNAME;
    }
}

/*
 * Checked exception whose message is the given text prefixed with a fixed notice about a
 * model-merge failure.
 */
package com.ibm.focus.exceptions;

public class ModelMergeException extends Exception {

    private static final long serialVersionUID = 1918086286735672050L;

    public ModelMergeException(String message) {
        super(new StringBuilder().append(
                "An exception occured while merging models: ").append(message).toString());
    }

}

/*
 * Exposes a combination's values, which tuple equality and hashing in the tree compare.
 */
package com.ibm.focus.trees;

import java.util.List;

public interface ValueCombination {
    List<String> getValues();
}

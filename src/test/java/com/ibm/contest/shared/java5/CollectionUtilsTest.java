/*
 * Checks that after makeValuesUnmodifiable, the collection fetched again from the map rejects add
 * with UnsupportedOperationException, while the original list still accepted an add before the
 * call.
 */
package com.ibm.contest.shared.java5;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class CollectionUtilsTest {

    @Test
    public void testMakeValuesUnmodifiable() {
        Map<String, Collection<String>> m = new HashMap<String, Collection<String>>();
        Collection<String> l = new LinkedList<String>();
        m.put("a", l);
        l = m.get("a");
        l.add("b");
        
        CollectionUtils.makeValuesUnmodifiable(m);

        // Refetching is needed because the earlier reference still points to the modifiable list.
        l = m.get("a");

        Exception e = null;
        try {
            l.add("b");
        } catch (UnsupportedOperationException e1) {
            e = e1;
        }
        Assert.assertNotNull(e);
    }
}

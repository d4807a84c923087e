package com.ibm.contest.shared.java5;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

/**
 * The methods of this class all throw NullPointerException, if the collection
 * or array parameters are null.
 *
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Converts a collection of lists to a 2-dimm array.
     *
     * <p>The row length is taken from the first list.</p>
     *
     * @param c The collection of lists. Must have exactly the same size.
     * @return the 2-dimm array, or an empty array if {@code c} is empty.
     */
    public static String[][] convertToTwoDimmArray(Collection<? extends List<String>> c) {

        // An empty collection yields zero rows.
        if (c.isEmpty()) {
            return new String[0][];
        }

        String[][] data = null;
        int i = 0;
        for (List<String> ls : c) {
            if (data == null) {
                // Every row length comes from the first list. Later lists must not be longer, and
                // shorter ones leave null at the end of their row.
                data = new String[c.size()][ls.size()];
            }
            int k = 0;

            for (String s : ls) {
                data[i][k++] = s;
            }

            i++;
        }

        return data;
    }

    /**
     * Moves the cursor back by steps positions. With fewer elements before the cursor, previous()
     * throws NoSuchElementException.
     */
    public static void goBack(ListIterator<?> iter, int steps) {
        for (int i = 0; i < steps; i++) {
            iter.previous();
        }
    }

    public static void removeBack(ListIterator<?> iter, int howMany) {
        for (int i = 0; i < howMany; i++) {
            // remove() needs a preceding previous() or next() call, so each removal must directly
            // follow its previous().
            iter.previous();
            iter.remove();
        }
    }

    public static <E> void insert(ListIterator<E> iter, List<E> elementsToInsert) {
        for (E e : elementsToInsert) {
            // Each add() inserts before the cursor and moves past it, so the elements keep their
            // order and the cursor ends after them.
            iter.add(e);
        }
    }

    /**
     * Checks if {@code sublist} content is contained by {@code list}.
     *
     * An empty {@code sublist} <u>is considered</u> to be contained in a
     * {@code list}.
     *
     * @param list The list to check if contains {@code sublist}
     * @param sublist The list to verify if it's contained by {@code list}. May
     * be empty.
     * @return whether all elements of {@code sublist} appear in {@code list}
     * in the same order
     */
    public static <E> boolean containsAllByOrder(List<E> list, List<E> sublist) {

        // Two empty lists count as containing: the loop below never runs and the sublist is
        // exhausted.
        if (list.isEmpty() && !sublist.isEmpty()) {
            return false;
        }

        Iterator<E> listIterator = list.iterator();
        Iterator<E> sublistIterator = sublist.iterator();
        while (listIterator.hasNext() && sublistIterator.hasNext()) {
            E listObject = listIterator.next();
            E paramObject = sublistIterator.next();

            // Each sublist element is matched at the first equal list element after the previous
            // match. For example, in [a,b,c], [a,c] matches and [c,a] does not.
            while (!listObject.equals(paramObject)) {
                // advance the list iterator
                if (!listIterator.hasNext()) {
                    return false;
                }
                listObject = listIterator.next();
            }
        }

        // True only if every sublist element was matched.
        return !sublistIterator.hasNext();
    }

    /**
     * Turns in-place all the collection values to
     * {@link Collections#unmodifiableCollection(Collection)}.
     *
     * @param <K>
     * @param <E>
     * @param map
     */
    public static <K, E> void makeValuesUnmodifiable(
            Map<K, Collection<E>> map) {
        for (Map.Entry<K, Collection<E>> entry : map.entrySet()) {
            // Replaced in place through the entry, so keys and map size stay the same. Changes
            // made through the original collection still show.
            entry.setValue(Collections.unmodifiableCollection(entry.getValue()));
        }
    }

    /**
     * @param p
     * @return The map that is a result of converting the properties {@link Map}
     *         to {@link String} instances.
     */
    public static Map<String, String> propertiesToStringMap(Properties p) {
        Map<String, String> m = new HashMap<String, String>(p.size());

        for (Map.Entry<Object, Object> e : p.entrySet()) {
            // A non-String key or value throws ClassCastException. Values held only in the
            // Properties defaults are not copied.
            m.put((String) e.getKey(), (String) e.getValue());
        }

        return m;
    }
}

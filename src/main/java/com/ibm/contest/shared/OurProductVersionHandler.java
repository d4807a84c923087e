package com.ibm.contest.shared;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Contains routines for getting information about the version of this product.
 *
 */
public abstract class OurProductVersionHandler {

    /** Pattern matching the printed version information. */
    public static final String VERSION_PRINT_PATTERN =
        ", version " +
        "(\\d++(?:\\.\\d++)*+)" +
        "\\s++build\\: (.{14,}+)" +
        "\\s++(?:\\(([a-zA-Z0-9 ]*+)\\)\\s++)?" +
        "\\(c\\) Copyright.*\\s++";

    /** Representation of a version number, allowing comparison to another version number  */
    public static class VersionNumber implements Comparable<VersionNumber> {

        /** List<Integer> of version number's components, from left to right */
        private final List<Integer> components = new LinkedList<Integer>();

        /**
         * @param str the version number to be parsed
         * @exception IllegalArgumentException if the given version number does not
         *         fit the syntax requested.
         */
        public VersionNumber(String str) {
            // Dots are returned as tokens too (third argument true), so numbers and delimiters
            // alternate and empty parts show up. "1..2" yields 1, ".", ".", and the second dot
            // fails to parse as a number.
            StringTokenizer st = new StringTokenizer(str, ".", true);
            while (st.hasMoreTokens()) {
                String numberToken = st.nextToken();
                try {
                    // Integer.valueOf accepts a leading minus sign, so "-1" parses and has to be
                    // rejected explicitly.
                    Integer i = Integer.valueOf(numberToken);
                    if (i.intValue() < 0)
                        throw new IllegalArgumentException("negative number not allowed in version number");
                    components.add(i);
                } catch (NumberFormatException e) {
                    // Tokens are never empty, so charAt(0) always exists. A dot here means a
                    // delimiter where a number was expected.
                    char c = numberToken.charAt(0);
                    String msg;
                    if (c == '.') {
                        if (components.isEmpty())
                            msg = "version number must not begin with delimiter";
                        else
                            msg = "two consecutive dots not allowed in version number";
                    } else {
                        msg = "not an integer: " + numberToken;
                    }
                    throw new IllegalArgumentException(msg);
                }
                // Normal exit: the string ended right after a number.
                if (!st.hasMoreTokens()) {
                    return;
                }
                String nextToken = st.nextToken();
                // must be a dot
                assert nextToken.equals(".");
            }
            // reached only if the string is empty or ends with a dot
            String msg;
            if (components.isEmpty())
                msg = "empty version number";
            else
                msg = "version number must not end with delimiter";
            throw new IllegalArgumentException(msg);
        }

        /**
         * Components are compared left to right. When one list is a prefix of the other, the
         * shorter one is smaller, so 1.2 < 1.2.0 and the two are not equal.
         */
        @Override
        public int compareTo(VersionNumber otherVN) {
            Iterator<Integer> thisIter = components.iterator();
            Iterator<Integer> otherIter = otherVN.components.iterator();
            int compareValue;
            do {
                if (!thisIter.hasNext()) {
                    if (otherIter.hasNext())
                        return -1;
                    else
                        return 0;
                }
                if (!otherIter.hasNext())
                    return 1;
                // Stops at the first differing component, compared numerically: 1.10 > 1.9 because
                // 10 > 9.
                compareValue = thisIter.next().compareTo(otherIter.next());
            } while (compareValue == 0);
            return compareValue;
        }

        @Override
        public boolean equals(Object o) {
            // Agrees with compareTo and hashCode: two instances are equal exactly when their
            // component lists are equal.
            if ((o instanceof VersionNumber) &&
                (compareTo((VersionNumber)o) == 0))
                return true;
            else
                return false;
        }

        @Override
        public int hashCode() {
            return components.hashCode();
        }
    }

    /**
     * Print the version information to the screen.
     */
    public void printVersionInfo() {
        for (String line : getVersionInfo())
            System.out.println(line);
    }

    /**
     * The lines that printVersionInfo prints, one per element, in order.
     */
    public abstract String[] getVersionInfo();
}

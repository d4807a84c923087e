package com.ibm.contest.shared;

/**
 * Handle retrieveing the version of Java currently running.
 * Both integer and float formats are returned.
 *
 */
public class JavaVersionHandler {

    /**
     * The version number as an integer.
     * This field ignores the "minor" version number.
     * For example, for Java 1.6.0_04, the field equals 6.
     */
    public static int versionInt;

    /**
     * The version number as a float, parsed from the first 3
     * characters of the version string (or from a leading major
     * number of two or more digits), or -1 if unknown.
     */
    public static float versionFloat;

    static {
        // Both fields are set once, when the class loads; -1 in either means the version could not
        // be determined.
        String s = System.getProperty("java.version");
        if (s == null) {
            new Exception("Property java.version not found").printStackTrace();
            versionFloat = -1;
        } else {
            int length = s.length();
            int digits = 0;
            while (digits < length && Character.isDigit(s.charAt(digits)))
                digits++;
            // A leading major number of two or more digits ("11.0.2", "17") is used as is.
            // Otherwise accepted: at least 3 characters, a dot at index 1, and, if longer, a dot
            // at index 3. "1.6.0_04" passes.
            if (digits >= 2) {
                versionFloat = Integer.parseInt(s.substring(0, digits));
            } else if (length < 3 ||
                s.charAt(1) != '.' ||
                (length > 3 && s.charAt(3) != '.')) {

                // expected forms are "1.X.Y..." or "X.Y..."

                new Exception("unexpected format of java.version string: " +
                              s)
                    .printStackTrace();
                versionFloat = -1;
            } else {
                // set versionFloat
                float versionFloat_ = -1;
                try {
                    // Only the first 3 characters are parsed: "1.6.0_04" gives 1.6 and "8.0.1"
                    // gives 8.0.
                    versionFloat_ = Float.parseFloat(s.substring(0, 3));
                } catch (NumberFormatException e) {
                    new Exception("unexpected format of java.version string: " +
                                  s)
                        .printStackTrace();
                    versionFloat_ = -1;
                }
                versionFloat = versionFloat_;
            }
        }

        // now set versionInt
        {
            // The 0.95 and 0.05 offsets absorb float rounding before truncation. 1.6 gives (1.6 -
            // 0.95) * 10 = 6.5, which truncates to 6; 8.0 + 0.05 truncates to 8. Exactly 1.0, or
            // anything from 2 up to 4.95, yields -1.
            if (versionFloat == -1)
                versionInt = -1;
            else if (1 < versionFloat && versionFloat < 2) {
                // old version number style: 1.?.?.?
                // return the digit after the first dot
                versionInt = (int)((versionFloat - (float)0.95) * 10);
            }
            else if (versionFloat > 4.95F) {
                // new version number style: ?.?.?
                // return the integer part
                versionInt = (int)(versionFloat + (float)0.05);
            } else {
                new Exception("unexpected version number: " +
                              versionFloat)
                    .printStackTrace();
                versionInt = -1;
            }
        }
    }
}

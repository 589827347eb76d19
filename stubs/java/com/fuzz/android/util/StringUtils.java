// Replacement for the com.fuzz.android toolkit's StringUtils, written from this app's calls.
package com.fuzz.android.util;

import com.google.common.base.Joiner;

import java.util.Collection;

/**
 * String helpers.
 */
public class StringUtils {

    public static boolean stringNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean stringNotNullOrEmpty(String s) {
        return !stringNullOrEmpty(s);
    }

    /** Returns s, or "" for null. */
    public static String stringSanitize(String s) {
        return s == null ? "" : s;
    }

    /** Joins the items' string values with the separator, e.g. [12, 45] and "," give "12,45". */
    public static String join(Collection<?> items, String separator) {
        return Joiner.on(separator).useForNull("null").join(items);
    }

    /** Upper-cases the first letter, e.g. "monday" gives "Monday". */
    public static String capitalizeFirstLetter(String s) {
        if (stringNullOrEmpty(s)) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}

// Replacement for the com.fuzz.android toolkit's StringUtils, written from this app's calls.
package com.fuzz.android.util;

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
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }

    /** Upper-cases the first letter, e.g. "monday" gives "Monday". */
    public static String capitalizeFirstLetter(String s) {
        if (stringNullOrEmpty(s)) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}

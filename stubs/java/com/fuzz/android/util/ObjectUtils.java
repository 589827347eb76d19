// Replacement for the com.fuzz.android toolkit's ObjectUtils, written from this app's calls.
package com.fuzz.android.util;

public class ObjectUtils {

    /** Null-safe equals: two nulls are equal. */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

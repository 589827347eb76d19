// Replacement for the com.fuzz.android toolkit's NullUtils, written from this app's calls.
package com.fuzz.android.util;

public class NullUtils {

    public static boolean objectNotNull(Object o) {
        return o != null;
    }
}

// Replacement for the com.fuzz.android toolkit's ClassUtil, written from this app's calls.
package com.fuzz.android.util;

public class ClassUtil {

    /** The fully qualified name of the class, as Class.forName takes it. */
    public static String getPackageClassName(Class<?> c) {
        return c.getName();
    }
}

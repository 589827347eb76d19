// Replacement for the com.fuzz.android toolkit's Bundler, written from this app's calls.
package com.fuzz.android.powerinflater.bundle;

import android.os.Bundle;

import com.fuzz.android.powerinflater.view.PowerInflater;

import java.lang.reflect.Field;

/**
 * Fills a target's {@link PIArg} fields from a bundle.
 */
public class Bundler {

    /**
     * Sets each {@link PIArg} field to the bundle's value named like the field (or its argName).
     * Fields whose name the bundle lacks keep their value; a null bundle changes nothing.
     */
    public static void loadBundle(Object target, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        for (Class<?> c : PowerInflater.hierarchy(target)) {
            for (Field f : c.getDeclaredFields()) {
                PIArg a = f.getAnnotation(PIArg.class);
                if (a == null) {
                    continue;
                }
                String key = a.argName().isEmpty() ? f.getName() : a.argName();
                if (bundle.containsKey(key)) {
                    PowerInflater.setField(f, target, bundle.get(key));
                }
            }
        }
    }
}

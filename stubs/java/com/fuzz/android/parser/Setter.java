// Replacement for the com.fuzz.android toolkit's parser Setter, written from this app's calls.
package com.fuzz.android.parser;

/**
 * Sets the field a JSON key names on the object being parsed.
 */
public interface Setter {
    void set(Object value);
}

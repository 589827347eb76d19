// Replacement for the com.fuzz.android toolkit's parser FieldParsible, written from this app's
// calls.
package com.fuzz.android.parser;

/**
 * An object that parses some JSON keys itself. The parser asks it first for every key; returning
 * true means the key is handled (usually through {@code setter.set(value)}), false leaves the key
 * to the parser.
 */
public interface FieldParsible {
    boolean parseField(String key, Setter setter, Object value);
}
